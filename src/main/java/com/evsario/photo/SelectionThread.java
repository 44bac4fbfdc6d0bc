/*
 * Loads the cloud providers in the background, marks as visible those whose itemId is in ids, and
 * hands the list to the activity before loading their images.
 */
package com.evsario.photo;

import com.evsario.photo.activity.ListOfSomethingActivity;

import app.adapters.IndexedItem;
import app.adapters.ListItem;

import java.util.ArrayList;

public class SelectionThread extends Thread 
{   
	private ListOfSomethingActivity activity = null;
	ArrayList ids = null;
    
    public SelectionThread(ListOfSomethingActivity act, ArrayList ids) 
    {     
          activity = act; 
          this.ids = ids;
    }
    
    @Override
    public void run()
    {
  	  	ArrayList list = AppState.storageHelper.getCloudProviders();
    	
  	  	for (Object o : list)
    	{
    		ListItem item = (ListItem)o;
  	  		if (ids.indexOf(item.itemId) != -1)
  	  		{
  	  			item.visible = true;
  	  		}
    	}
  	  	
	  	activity.applyNewList(list);

	  	
  		// Slideshow modes 1 and 4 only redraw the list; any other mode loads each provider's cloud
  		// images in turn and redraws after each one.
  		if (AppState.slideshowMode == 1 ||
  				AppState.slideshowMode == 4)
  		{
		  	activity.invalidateList(false);
  		}
	  	else
	  	{
		  	for (Object o : list)
		    {
				AppState.storageHelper.loadCloudImages((IndexedItem)o);
				activity.invalidateList(false);
		    }
	  	}
    }
}
