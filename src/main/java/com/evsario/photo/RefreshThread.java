/*
 * Loads tag summaries in the background, marks as visible the rows whose itemId is in ids, and
 * hands the list to the activity. It then loads each row's image request, redrawing the list
 * periodically and once more at the end.
 */
package com.evsario.photo;

import com.evsario.photo.activity.ListOfSomethingActivity;

import app.adapters.ListItem;
import app.adapters.TextValueItem;

import java.util.ArrayList;

public class RefreshThread extends Thread {   
    private ListOfSomethingActivity activity = null;
    ArrayList ids = null;
    
    public RefreshThread(ListOfSomethingActivity act, ArrayList ids) 
    {     
          activity = act; 
          this.ids = ids;
    }
    
    @Override
    public void run()
    {
    	ArrayList list = AppState.storageHelper.getTagSummaries(true, true);
    	for (Object o : list)
    	{
    		ListItem item = (ListItem)o;
  	  		if (ids.indexOf(item.itemId) != -1)
  	  		{
  	  			item.visible = true;
  	  		}
    	}
    	
	  	activity.applyNewList(list);
	  	int i = 0;
	  	for (Object o : list)
	    {
			AppState.storageHelper.loadImageRequest((TextValueItem)o);			
			// The first redraw comes after the twelfth row and then after every eleventh, because
			// i restarts at 0 and is incremented right after the reset.
			if (i > 10)
			{
				activity.invalidateList(false);
				i = 0;
			}
			i++;
	    }
	  	activity.invalidateList(false);
    }
}
