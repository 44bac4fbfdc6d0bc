/*
 * Tracks thumbnail ids in a recent-id cache fed by addToCache and in pendingIds, which holds the
 * ids already handed out by getPendingThumbnails. That method takes the newest cache id, excludes
 * all pending ids and queries up to n unprocessed images. It tries images without a Thumbnail row
 * first and, if there are none, those with one, which it flags as measured. Every returned index
 * is then added to pendingIds.
 */
package com.evsario.photo;

import app.adapters.ThumbnailItem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ThumbnailQueue
{
	public BoundedMap cache = new BoundedMap(20);
	public HashSet pendingIds = new HashSet();

	public Integer firstId = 0;
	public Integer lastId = 0;

	public void addToCache(Integer id)
	{
		synchronized (cache)
		{
			// Ids that are already pending are not cached.
			if (!cache.containsKey(id))
			{
				if (!pendingIds.contains(id))
					cache.put(id, "");

			} else
			{
				cache.get(id);
			}
		}
	}

	public ArrayList getPendingThumbnails(int n)
	{
		// getRecentIds removes the id it returns from the cache, so each recent id narrows at most
		// one query.
		ArrayList thumbs = getRecentIds(1);
		String val = null;
		String val2 = null;

		if (thumbs != null && thumbs.size() > 0)
		{
			Integer id = (Integer) thumbs.get(0);
			val2 = id.toString();
		}

		synchronized (pendingIds)
		{
			Iterator iter = pendingIds.iterator();
			ArrayList arr = new ArrayList();

			while (iter.hasNext())
			{
				arr.add((Integer) iter.next());
			}

			if (arr.size() > 0)
			{
				val = Utils.joinIds(arr);
			}
		}
		// When the database cannot be opened, an empty list is returned and pendingIds is left
		// unchanged.
		if (!AppState.storageHelper.ensureDatabaseOpen())
			return new ArrayList();
		
		// With pending ids 4 and 7 and recent id 9, the query can return only image 9, and only if
		// it is neither 4 nor 7; without a recent id any unpending image qualifies.
		String query1 = "select " + Utils.getImageColumns() + " from Image left outer join Thumbnail on Image._ID=Thumbnail.ImageID, CloudProvider where Thumbnail.ImageID is null and Image.CloudProviderID = CloudProvider._ID and IsProcessed=0 "
		+ (val == null ? "" : " and Image._ID not in (" + val + ")")
		+ (val2 == null ? "" : " and Image._ID in (" + val2 + ")")
		+ " limit " + n;
		
		ArrayList pending = AppState.storageHelper.queryImages(query1, false);
		
		if (pending.size() == 0)
		{
			String query2 = "select " + Utils.getImageColumns() + " from Image, CloudProvider, Thumbnail where Image._ID = Thumbnail.ImageID and Image.CloudProviderID = CloudProvider._ID and IsProcessed=0 "
			+ (val == null ? "" : " and Image._ID not in (" + val + ")")
			+ (val2 == null ? "" : " and Image._ID in (" + val2 + ")")
			+ " limit " + n;
			pending = AppState.storageHelper.queryImages(query2, false);
			for (Object o: pending)
			{
				ThumbnailItem item = (ThumbnailItem)o;
				item.measured = true;
			}
		}
		
		synchronized (pendingIds)
		{
			for (Object o: pending)
			{
				ThumbnailItem item = (ThumbnailItem)o;
				pendingIds.add(item.index);
			}
		}
		
		return pending;
	}
	
	public ArrayList getRecentIds(int n)
	{
		ArrayList ids = new ArrayList();
		synchronized (cache)
		{			
			if (cache.size() == 0)
				return ids;
			
			Set set = cache.entrySet();
			Map.Entry[] entries = new Map.Entry[cache.size()];
			set.toArray(entries);
			
			// Takes the last n entries of the set, e.g. size 5 with n 1 gives only index 4, and
			// removes them from the cache afterwards.
			int first = set.size() - n;
			
			if (first < 0)
				first = 0;
			
			synchronized (pendingIds)
			{
				for (int i=first; i<set.size(); i++)
				{
					ids.add((Integer)entries[i].getKey());
				}
			}
		}
		
		removeAllFromCache(ids);
		return ids;
	}
	
	public void removeFromCache(Integer id)
	{
		if (id == null)
			return;
		
		synchronized (cache)
		{
			cache.remove(id);
		}
	}
	
	public void removeAllFromCache(ArrayList ids)
	{
		if (ids == null)
			return;
		
		Iterator iter = ids.iterator();
		
		
		while (iter.hasNext())
		{
			Integer id = (Integer)iter.next();
			removeFromCache(id);
		}
	}
}
