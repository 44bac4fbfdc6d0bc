/*
 * Runs off the UI thread to rebuild the quick-link list through AppGlobals.databaseHelper, then
 * sets each link's thumbnailInfo by a lookup chosen by its pageSize. The broadcast goes out only
 * after every link has been processed, so receivers can read thumbnails straight away.
 */
package com.evsario.photo;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;

/**
 * Reloads the quick links, fills each link's thumbnail, and only then broadcasts
 * "com.evsario.photo.quicklinksloaded".
 */
public class QuickLinksLoader extends Thread
{
	@Override
	public void run()
	{
		AppGlobals.databaseHelper.loadQuickLinks();
		ArrayList<ImageInfo> al = new ArrayList<ImageInfo>();
		// Iterates a copy of the list, but the ImageInfo objects themselves are shared, so the
		// thumbnails written here land on the entries in uiState.quickLinks.
		al.addAll(AppGlobals.uiState.quickLinks);

		for (int i = 0; i < al.size(); i++)
		{
			ImageInfo ii = al.get(i);

			// Kinds 1 and 5 are looked up by path, kinds 2, 3, 4 and 6 by rank; each of 1, 2 and 3
			// first tries a stored thumbnail and falls back to the first matching image, and any
			// other pageSize is left untouched.
			if (ii.pageSize == 1 || ii.pageSize == 5)
			{
				ImageRef thumbnailInfo = AppGlobals.databaseHelper.getFolderThumbnail(ii.path);
				if (thumbnailInfo == null)
				{
					thumbnailInfo = AppGlobals.databaseHelper.getFirstImageInFolder(ii.path);
					ii.thumbnailInfo.copyFrom(thumbnailInfo);
				}
				else
				{
					ii.thumbnailInfo.copyFrom(thumbnailInfo);
				}
			}
			else if (ii.pageSize == 2)
			{
				ImageRef thumbnailInfo = AppGlobals.databaseHelper.getAlbumThumbnail(ii.rank);
				if (thumbnailInfo == null)
				{
					thumbnailInfo = AppGlobals.databaseHelper.getFirstImageInAlbum(ii.rank);
					ii.thumbnailInfo.copyFrom(thumbnailInfo);
				}
				else
				{
					ii.thumbnailInfo.copyFrom(thumbnailInfo);
				}
			}
			else if (ii.pageSize == 3)
			{
				ImageRef thumbnailInfo = AppGlobals.databaseHelper.getTagThumbnail(ii.rank);
				if (thumbnailInfo == null)
				{
					thumbnailInfo = AppGlobals.databaseHelper.getFirstImageInTag(ii.rank);
					ii.thumbnailInfo.copyFrom(thumbnailInfo);
				}
				else
				{
					ii.thumbnailInfo.copyFrom(thumbnailInfo);
				}
			}
			else if (ii.pageSize == 4)
			{
				// Kinds 4 and 6 have no stored-thumbnail lookup and always take the first matching
				// image.
				ImageRef thumbnailInfo = AppGlobals.databaseHelper.getFirstImageByRating(ii.rank);
				ii.thumbnailInfo.copyFrom(thumbnailInfo);
			}
			else if (ii.pageSize == 6)
			{
				ii.thumbnailInfo.copyFrom(AppGlobals.databaseHelper.getFirstImageInCloudFolder(ii.rank, ii.path != null ? ii.path : ""));
			}
		}
		Intent i = new Intent("com.evsario.photo.quicklinksloaded");
		LocalBroadcastManager.getInstance(AppGlobals.appContext).sendBroadcast(i);
	}
}
