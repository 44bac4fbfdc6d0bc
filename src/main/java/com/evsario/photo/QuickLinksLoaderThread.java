/*
 * Reloads the quick links, resolves a preview image for each and announces completion with a local
 * broadcast. Requests are copied out of the shared list under its lock, so storage queries run
 * without holding it. Kinds 1, 5, 2 and 3 try the stored thumbnail first and fall back to the
 * first image; kinds 4 and 6 look up the first image directly.
 */
package com.evsario.photo;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;

public class QuickLinksLoaderThread extends Thread
{
	public QuickLinksLoaderThread()
	{
	}
		
	@Override
	public void run()
	{				
		AppState.storageHelper.loadQuickLinks();
		
		ArrayList<QuickLinkRequest> qlRequests = new ArrayList<QuickLinkRequest>();
		
		synchronized (AppState.uiState.quickLinks)
		{
			qlRequests.addAll(AppState.uiState.quickLinks);
		}
		
		for (int i = 0; i < qlRequests.size(); i++)
		{
			QuickLinkRequest req = qlRequests.get(i);
			if (req != null)
			{
				// Other kinds, and null entries, keep their result as constructed.
				if (req.kind == 1 || req.kind == 5)
				{
					ImageResult iref = AppState.storageHelper.getFolderThumbnail(req.path);
					if (iref == null)
					{
						req.result.copyFrom(AppState.storageHelper.getFirstImageInFolder(req.path));
					} else
					{
						req.result.copyFrom(iref);
					}
				} else if (req.kind == 2)
				{
					ImageResult iref = AppState.storageHelper.getAlbumThumbnail(req.id);
					if (iref == null)
					{
						req.result.copyFrom(AppState.storageHelper.getFirstImageInAlbum(req.id));
					} else
					{
						req.result.copyFrom(iref);
					}
				} else if (req.kind == 3)
				{
					ImageResult iref = AppState.storageHelper.getTagThumbnail(req.id);
					if (iref == null)
					{
						req.result.copyFrom(AppState.storageHelper.getFirstImageInTag(req.id));
					} else
					{
						req.result.copyFrom(iref);
					}
				} else if (req.kind == 4)
				{
					req.result.copyFrom(AppState.storageHelper.getFirstImageByRating(req.id));
				}else if (req.kind == 6)
				{
					// A null path is passed as an empty string.
					req.result.copyFrom(AppState.storageHelper.getFirstImageInCloudFolder(req.id, req.path == null ? "" : req.path));
				}
			}
			
		}
		
		Intent intent = new Intent("com.evsario.photo.quicklinksloaded");
		
	    // Sent once every request has been processed, whatever each lookup returned.
	    LocalBroadcastManager.getInstance(AppState.appContext).sendBroadcast(intent);
	}
}
