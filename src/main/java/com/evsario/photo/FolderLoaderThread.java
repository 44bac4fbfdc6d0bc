/*
 * Loads the protected folder list and each folder's preview off the UI thread, then passes the
 * filled list to the activity; applyNewList runs on this worker thread.
 */
package com.evsario.photo;

import com.evsario.photo.activity.ListOfSomethingActivity;

import app.adapters.ListItem;

import java.util.ArrayList;

public class FolderLoaderThread extends Thread
{
	private ListOfSomethingActivity activity;
	
	public FolderLoaderThread(ListOfSomethingActivity activity)
	{
		this.activity = activity;
		
	}
	
    @Override
	public void run()
	{
		ArrayList<ListItem> items = AppState.storageHelper.getProtectedFolders();
		for (ListItem item : items)
		{
			AppState.storageHelper.loadProtectedFolderPreview(item);
		}
		
		activity.applyNewList(items);
	}
}
