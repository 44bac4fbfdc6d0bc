/*
 * Removes expired recycle-bin items. It loads every Image row with a DeleteDate and picks those
 * whose archiveId timestamp is older than cacheExpiryHours, or all of them when "clearAll" is set.
 * It deletes the chosen items and broadcasts once; when nothing is chosen, no broadcast is sent.
 */
package com.evsario.photo.Services;

import android.app.IntentService;
import android.content.Intent;

import app.adapters.ThumbnailItem;

import com.evsario.photo.AppSettings;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;

public class RecycleBinCleanerService extends IntentService
{
	public RecycleBinCleanerService()
	{
		super("RecycleBinCleanerService");
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (AppSettings.recycleBinEnabled == false)
			return;
		
		boolean clearAllRB = false;
		if (intent != null)
			clearAllRB = intent.getBooleanExtra("clearAll", false);
		
		ArrayList<ThumbnailItem> allRecycledItems = null;
		try
		{
			// A runtime failure of the query is printed and treated like an empty result, so the
			// service returns without deleting anything.
			allRecycledItems = AppSettings.database.loadImagesFromQuery("select * from Image where DeleteDate is not null", null);
		} catch (RuntimeException e)
		{
			e.printStackTrace();
		}
		
		if (allRecycledItems == null)
			return;
		
		ArrayList<ThumbnailItem> toBeDeletedItems = new ArrayList<ThumbnailItem>();
		
		for (ThumbnailItem i : allRecycledItems)
		{
			// With cacheExpiryHours of 24, the limit is 86,400,000 ms. The long literal makes the
			// product a long.
			if (clearAllRB || ((System.currentTimeMillis() - i.archiveId) > AppSettings.cacheExpiryHours * 3600000L))
			{
				toBeDeletedItems.add(i);
			}
		}
		
		if (toBeDeletedItems.size() > 0)
		{
			AppSettings.database.deleteItems(toBeDeletedItems);
			
			Intent doneIntent = new Intent("com.evsario.photo.recycleBinImagesDeleted");
			LocalBroadcastManager.getInstance(AppSettings.appContext).sendBroadcast(doneIntent);
		}

		
	}
	
	
}
