/*
 * Loads the child albums of one album, then fills in each album's preview and last-modified date
 * before handing the list to the activity. Item counts load afterwards, and each album's
 * pending-load marker is cleared under its own lock.
 */
package com.evsario.photo;

import gallery.AlbumItem;
import com.evsario.photo.activity.ListOfSomethingActivity;

import java.util.ArrayList;

public class AlbumLoaderThread extends Thread
{
	private int albumIndex = 0;
	private ListOfSomethingActivity activity;
	
	public AlbumLoaderThread(ListOfSomethingActivity activity_, int albumIndex_)
	{
		activity = activity_;
		albumIndex = albumIndex_;
	}
	
	@Override
	public void run()
	{
		ArrayList<AlbumItem> albums = new ArrayList<AlbumItem>();
		AppGlobals.databaseHelper.loadChildAlbums(albums, albumIndex);

		for (AlbumItem album : albums)
		{
			AppGlobals.databaseHelper.loadAlbumPreview(album);
		}
		
		
		for (AlbumItem album : albums)
		{
			AppGlobals.databaseHelper.loadLastModifiedDate(album);
		}
		
		// The list is shown before item counts load, so counts appear through the invalidations
		// that follow.
		activity.applyNewList(albums);		
		
		for (AlbumItem album : albums)
		{
			if (album.sizeValue == 1)
			{
				AppGlobals.databaseHelper.countItemsByType(album);
			}
			
			synchronized (album)
			{
				album.pendingLoad = null;
			}
			
			// Redraws after each album, so results show one album at a time.
			activity.invalidateList(true);
		}
	}
}
