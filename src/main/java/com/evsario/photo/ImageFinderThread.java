/*
 * Loads the item list for one tab on a background thread and hands it to the activity. Every
 * hand-off carries a request id, so the activity can drop results from a load that has been
 * replaced. run holds a class-wide lock, so only one scan body executes at a time, keeps the
 * shared AppState scan counters and calls runScan. runScan uses bucketId to choose between
 * loadItemsForTab for the local database and loadItems for a cloud provider. Both loaders check
 * isStillCurrent between steps and return null once the request is stale, passing their rows
 * through persistItems before updateIfCurrent.
 */
package com.evsario.photo;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evsario.Native.NativeMethods;
import com.evsario.photo.AppState.ViewCategory;
import com.evsario.photo.activity.ListOfSomethingActivity;

import app.adapters.ItemWithChildren;
import app.adapters.ListItem;
import app.adapters.SerializableItem;
import app.adapters.ThumbnailItem;
import app.adapters.ThumbnailItem.MediaType;
import app.database.ImageDatabase;
import app.database.ImageDatabaseHelper;
import app.drive.FolderItem;
import app.cloud.SmbFileOps;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

/**
 * Background worker that loads the items of one tab, from the local database or a cloud provider,
 * and hands them to the activity.
 */
public class ImageFinderThread extends Thread
{
	private ListOfSomethingActivity activity;
	/**
	 * Sent with every call back into the activity; isStillCurrent asks the activity whether this
	 * id is still its current request.
	 */
	private final long requestId;
	public ViewCategory tabType;
	private String query;
	/**
	 * Zero selects the local database in runScan; any other value is looked up as a cloud
	 * provider, and a failed lookup also falls back to the local path.
	 */
	public int bucketId;
	/**
	 * Parent id used only for storage type 2; null is replaced with "root" in loadItems.
	 */
	public String rootFolder;
	/**
	 * For the local nested-folder tab a non-null value means list that folder's subfolders; for
	 * providers it is the parent path and runScan normalises it first.
	 */
	public String folderPath;
	/**
	 * Item indexes that runScan marks as selected in provider results; null skips the marking.
	 */
	public ArrayList excludedIds = null;
	
	public int albumFlags = 0;
	/**
	 * Static, so the scan bodies of all instances run one after another.
	 */
	private static final Object LOCK = new Object();
	
	/**
	 * Builds a scan worker for one media query plus the request id that guards against stale results.
	 */
	public ImageFinderThread(ViewCategory type, ListOfSomethingActivity act, String query, int bucketId, long requestId)
	{
		activity = act;
		this.query = query;
		tabType = type;
		this.bucketId = bucketId;
		this.requestId = requestId;
	}
	
	/**
	 * Inserts items with one memory-pressure retry before giving up on the batch.
	 */
	public static void insertWithRetry(ArrayList arr)
	{
		// Two attempts at most: after an OutOfMemoryError the first attempt trims session memory
		// and retries, and a second failure ends the loop without rethrowing.
		for (int i = 0; i <= 1; i++)
		{
			try
			{
				Utils.insertItems(arr);
				break;
			} catch (OutOfMemoryError e)
			{
				if (i >= 1)
					break;
				AppState.sessionHelper.trimMemory();
			}
		}
	}
	
	/**
	 * Checks whether this worker still owns the visible list and should continue building results for it.
	 */
	private boolean isStillCurrent()
	{
		return activity.isCurrentRequest(requestId);
	}
	
	/**
	 * Populates the current tab from the local database or a cloud provider,
	 * broadcasting the loading state around the work.
	 */
	private void runScan()
	{

		ArrayList arr = null;
		ImageDatabaseHelper.PhotoInfo cloudProvider = null;
		// providerType is 0 when bucketId is 0 or no provider is found, otherwise the provider's
		// size field; 1, 2 and 3 go to loadItems, and any other value leaves arr null so nothing
		// is inserted.
		int providerType = (bucketId == 0) ? 0 : (cloudProvider = AppState.storageHelper.getCloudProvider(bucketId)) != null ? cloudProvider.size : 0;

		// Listeners get working=true here and working=false in the finally block, so the loading
		// state is cleared even when a loader throws.
		Intent intent = new Intent("com.evsario.photo.loadingimages");
		intent.putExtra("loadingImagesWorking", true);
		LocalBroadcastManager.getInstance(AppState.appContext).sendBroadcast(intent);

		try
		{
			if (providerType == 0)
			{
				arr = loadItemsForTab();
			} else if (providerType == 1 || 
				providerType == 2 ||
				providerType == 3)
			{
				// For type 3 an empty or null path becomes the provider root; for any other case a
				// lone "/" becomes the empty path.
				if (providerType == 3 && (folderPath == null || folderPath.equals("")))
				{
					folderPath = SmbFileOps.getRootPath(cloudProvider);
				} else if (folderPath != null && folderPath.equals("/"))
				{
					folderPath = "";
				}

				if (providerType == 3)
				{
					// Type 3 paths end with a slash, e.g. "share/photos" becomes "share/photos/",
					// while an empty path stays empty.
					if (folderPath != null && folderPath.length() > 0 && folderPath.charAt(folderPath.length() - 1) != '/')
					{
						folderPath += "/";
					}
				}

				arr = loadItems(providerType);

				if (arr != null && excludedIds != null)
				{
					for (Object o : arr)
					{
						ThumbnailItem item = (ThumbnailItem)o;
						if (excludedIds.contains(item.index))
							item.setSelected(true);
					}
				}
			}
			
			// Stale results are neither inserted nor invalidated; the offline media tab skips the
			// insert but is still invalidated.
			if (isStillCurrent())
			{
				if (tabType != ViewCategory.OFFLINE_MEDIA)
				{
					if (arr != null)
					{
						insertWithRetry(arr);
					}
				}
				
				activity.invalidateItem(requestId);
			}
			
		}
		finally
		{
			intent = new Intent("com.evsario.photo.loadingimages");
			intent.putExtra("loadingImagesWorking", false);
			LocalBroadcastManager.getInstance(AppState.appContext).sendBroadcast(intent);
		}
	}

	/**
	 * Adds a folder entry for each stored folder record, reusing matching entries from the tree snapshot.
	 */
	public void addFolderEntries(ArrayList items, ArrayList existing)
	{
		// Each record's searchTerm is used as the folder path.
		ArrayList folderItems = AppState.storageHelper.getImages(false);

		for (Object o : folderItems)
		{
			ImageDatabaseHelper.AutocompleteRecord rec = (ImageDatabaseHelper.AutocompleteRecord) o;

			ThumbnailItem thumbnailItem = new ThumbnailItem();
			thumbnailItem.kind = MediaType.FOLDER;

			// A matching snapshot row keeps its counts; otherwise a new row is named after the
			// last path segment.
			ListItem li = findByPath(existing, rec.searchTerm);

			if (li == null)
			{
				li = new ItemWithChildren();
				li.folderPath = rec.searchTerm;
				li.subtitle = new File(li.folderPath).getName();
			}

			// If the folder no longer exists on disk, the row keeps whatever modified date it
			// already had.
			File file = new File(li.folderPath);
			if (file.exists())
				li.modifiedDate = new Date(file.lastModified());

			thumbnailItem.folderSource = li;
			computeItemCount(li, existing);
			items.add(thumbnailItem);
		}
	}
	
	/**
	 * Rejects null, folders holding a .nomedia file when skipNoMediaFolders is on, and dot-named
	 * folders when hideDotFolders is on; exclusion needs an exact path match, so subfolders of an
	 * excluded folder still pass.
	 */
	public boolean isVisibleFolder(File f, ArrayList excluded)
	{
		if (f == null)
			return false;
		
		if (AppState.skipNoMediaFolders)
		{
			File file = new File(f.getAbsolutePath() + "/.nomedia");
			if (file.exists())
				return false;
		}
		
		if (f.getName().startsWith(".") && AppState.hideDotFolders)
		{
			return false;
		}
		
		String path = f.getAbsolutePath();
		
		for (Object o: excluded)
		{
			ImageDatabaseHelper.FolderUpdateRecord rec = (ImageDatabaseHelper.FolderUpdateRecord)o;
			if (path.equals(rec.path))
				return false;
		}
		
		return true;
	}
	
	/**
	 * Appends "/" to each row's path before the prefix test, so a prefix such as "/a/b/" matches
	 * the rows "/a/b" and "/a/b/c" but not "/a/bc".
	 */
	public boolean hasChildIn(String path, ArrayList children)
	{
		if (children == null)
			return false;
		
		int cnt = children.size();
		
		for (int i=0; i<cnt; i++)
		{
			String childPath = ((ListItem)children.get(i)).folderPath + "/";
			
			if (childPath.startsWith(path))
				return true;
		}
		
		return false;
	}
	
	/**
	 * Adds an entry for each visible direct subfolder of folderPath; with hideEmptyFolders on, a
	 * subfolder is kept only if the snapshot has a row at or under it.
	 */
	public void addSubfolders(ArrayList items, ArrayList existing)
	{
		NativeMethods nativeMethods = new NativeMethods(null);
		String[] folders = nativeMethods.getFolders(folderPath);
		
		ArrayList excluded = AppState.storageHelper.getExcludedFolders();
		
		// Nothing is added when folderPath does not exist on disk.
		if (new File(folderPath).exists() == false)
			return;
		
		if (folders != null)
		{
			for (int i=0; i<folders.length; i++)
			{
				File file = new File(folderPath + "/" + folders[i]);
				
				if (isVisibleFolder(file, excluded) == false)
					continue;
					 
				ThumbnailItem thumbnailItem = new ThumbnailItem();
				thumbnailItem.kind = MediaType.FOLDER;
	
				ListItem li = findByPath(existing, file.getAbsolutePath());
	
				if (hasChildIn(file.getAbsolutePath() + "/", existing) || AppState.hideEmptyFolders == false)
				{
					if (li == null)
					{
						li = new ItemWithChildren();
						li.folderPath = file.getAbsolutePath();
						li.subtitle = file.getName();
					}
		
					li.modifiedDate = new Date(file.lastModified());
		
					thumbnailItem.folderSource = li;
					computeItemCount(li, existing);
					items.add(thumbnailItem);
				}
				
			}
		}
		
	}
	
	/**
	 * Linear search that returns the first row whose folderPath equals path exactly; a null path
	 * returns null.
	 */
	public ListItem findByPath(ArrayList list, String path)
	{
		if (path == null)
			return null;

		for (Object o : list)
		{
			ListItem item = (ListItem) o;

			if (path.equals(item.folderPath))
			{
				return item;
			}
		}

		return null;
	}

	/**
	 * Loads cloud folders and items for the selected provider, loads or saves their tag data,
	 * and pushes the list to the activity when the request is still current.
	 */
	public ArrayList loadItems(int storageType)
	{
		ArrayList list = new ArrayList();

		ArrayList folders;
		// Type 2 lists folders by parent id, with rootFolder defaulting to "root"; other types
		// list them by parent path, with folderPath defaulting to empty.
		if (storageType == 2)
		{
			folders = AppState.storageHelper.getCloudFoldersByParent(rootFolder == null ? "root" : rootFolder, bucketId);
		} else
		{
			folders = AppState.storageHelper.getFoldersByParentPath(folderPath == null ? "" : folderPath, bucketId);
		}
		// A currency check follows each slow step, and a stale request returns null.
		if (!isStillCurrent())
			return null;

		for (Object o : folders)
		{
			FolderItem rec = (FolderItem) o;

			ThumbnailItem thumbnailItem = new ThumbnailItem();
			thumbnailItem.storageType = storageType;
			list.add(thumbnailItem);
			thumbnailItem.kind = MediaType.FOLDER;

			ListItem li = new ListItem();
			li.subtitle = rec.name;
			// The folder path is the cloud prefix built from the parent path, followed by the
			// folder name.
			li.folderPath = Utils.getCloudPathPrefix(rec.parentPath) + rec.name;
			li.title = rec.name;
			thumbnailItem.folderSource = li;

			thumbnailItem.folderId = bucketId;
		}

		// Folder rows were added first, so they come before the queried items in the list.
		ArrayList array = AppState.storageHelper.queryImages(query, false);
		if (!isStillCurrent())
			return null;

		for (Object o : array)
		{
			ThumbnailItem item = (ThumbnailItem) o;
			item.storageType = storageType;
			list.add(item);
		}

		persistItems(list);
		if (!isStillCurrent())
			return null;

		activity.updateIfCurrent(list, requestId);

		return list;
	}

	/**
	 * Builds the local page for tabs backed by the indexed media database.
	 * This method queries indexed items, optionally injects album and folder entries,
	 * loads or saves their tag data, and asks the activity to adopt the new visible list.
	 */
	public ArrayList loadItemsForTab()
	{
		ArrayList array = null;
		try
		{
			array = AppState.storageHelper.queryImages(query, tabType != ViewCategory.NESTED_FOLDERS);
		} catch (Exception e)
		{
			// The query and the tab ordinal are appended to lastSearchText before the exception is
			// rethrown.
			AppState.lastSearchText += ",__________" + query + " tabType=" + tabType.ordinal();
			throw e;
		}
		if (!isStillCurrent())
			return null;

		if (array != null)
		{
			if (tabType == ViewCategory.NESTED_FOLDERS)
			{
				// folderOps is the folder-count snapshot that the folder builders,
				// computeItemCount and the count step below all read.
				ArrayList folderOps = new ArrayList();
				AppState.storageHelper.getFolderCounts(folderOps);
				AppState.storageHelper.updateFolderThumbnails(folderOps);
				
				// A set folderPath lists that folder's subfolders; null lists the stored folder
				// entries instead.
				if (folderPath != null)
				{
					addSubfolders(array, folderOps);
				} else
				{
					addFolderEntries(array, folderOps);

				}

				for (Object o : array)
				{
					ThumbnailItem thumbnailItem = (ThumbnailItem) o;
					
					if (thumbnailItem.folderSource != null)
					{
						// Folder rows lose their tags, then their counts are either computed from
						// the snapshot or reset, depending on showFolderCounts.
						thumbnailItem.folderSource.tags.clear();
						
						if (AppState.showFolderCounts)
							AppState.mediaIdGenerator.computeFolderCounts(thumbnailItem.folderSource, folderOps);
						else
							AppState.mediaIdGenerator.resetFolderCounts(thumbnailItem.folderSource);
					}
				}
			}
			ArrayList albumList = new ArrayList();
			if (tabType == ViewCategory.ALBUMS)
			{
				AppState.storageHelper.loadChildAlbums(albumList, albumFlags);
				for (Object o : albumList)
				{
					ThumbnailItem item = new ThumbnailItem();
					item.kind = MediaType.ALBUM;
					item.albumSource = (SerializableItem) o;
					array.add(item);
				}
			}

			if (tabType == ViewCategory.OFFLINE_MEDIA)
			{
				array = Utils.filterOfflineMedia(array);
			}

			// The activity receives this separate list; array is still used afterwards for
			// persisting and for loading album covers and previews.
			ArrayList list = new ArrayList();
			list.addAll(array);

			AppState.loadedItemCount = list.size();

			// With cameraSettings enabled, rows are persisted before the activity sees them;
			// otherwise they are persisted after the album covers load.
			if (AppState.cameraSettings.isEnabled())
			{
				persistItems(array);
			}
			if (!isStillCurrent())
				return null;

			activity.updateIfCurrent(list, requestId);

			// Covers load after the list is shown, with a currency check before each album.
			for (Object o : albumList)
			{
				if (!isStillCurrent())
					return null;
				SerializableItem item = (SerializableItem) o;
				AppState.storageHelper.loadCoverImage(item, false);
			}
			if (!AppState.cameraSettings.isEnabled())
			{
				persistItems(array);
			}

			activity.invalidateItem(requestId);
		}

		// Album previews, plus per-type counts when sortKey is 1, load one at a time and stop as
		// soon as the request goes stale.
		if (array != null)
		{
			for (int i=0; i<array.size(); i++)
			{
				if (!isStillCurrent())
					return null;
				ThumbnailItem item = (ThumbnailItem) array.get(i);
				
				if (item.kind == MediaType.ALBUM)
				{
					AppState.storageHelper.loadAlbumPreview(item.albumSource);
					
					if (item.albumSource.sortKey == 1)
						AppState.storageHelper.countItemsByType(item.albumSource);
				}
			}
		
		}
		
		return array;
	}

	/**
	 * Loads or saves the tag data of the rows depending on the layout mode, then marks them visible.
	 */
	public void persistItems(ArrayList arr)
	{
		if (!isStillCurrent())
			return;
		
		// Layout mode 2 or enabled camera settings load tag names; modes 1, 3 and 4 otherwise load
		// tag flags, and any other mode loads neither.
		if (AppState.viewLayoutMode != 2 && !AppState.cameraSettings.isEnabled())
		{
			if (AppState.viewLayoutMode == 1 || AppState.viewLayoutMode == 3 || AppState.viewLayoutMode == 4) 
			{
				try
				{
		 			AppState.storageHelper.loadImageTagFlags(arr); 
				} catch (IllegalStateException e)
				{
					// An IllegalStateException is printed and ignored, so the rows are still
					// marked visible.
					e.printStackTrace();
				}
			}
		} else
		{
			AppState.storageHelper.loadTagNames(arr);
		}
		
		activity.setItemVisible(true, requestId);

	}

	/**
	 * Sums the item counts of one folder and its subfolders from the tree snapshot.
	 */
	public void computeItemCount(ListItem li, ArrayList brothers)
	{
		// Adds previousIndex and currentIndex, each counted as 0 when it is -1, for every row at
		// or under this folder. For folder "/a" with rows "/a" (2, 3) and "/a/b" (-1, 4) the total
		// is 9, while "/ab" is skipped.
		li.currentSize = 0;
		if (brothers == null)
			return;
		
		int lBrothers = brothers.size();
		String path = li.folderPath + "/";

		for (int i = 0; i < lBrothers; i++)
		{
			String childPath = ((ListItem) brothers.get(i)).folderPath + "/";

			if (childPath.startsWith(path))
			{
				li.currentSize += (((ListItem) brothers.get(i)).previousIndex == -1) ? 0 : ((ListItem) brothers.get(i)).previousIndex;
				li.currentSize += (((ListItem) brothers.get(i)).currentIndex == -1) ? 0 : ((ListItem) brothers.get(i)).currentIndex;
			}
		}
	}

	/**
	 * Runs the scan only when its request is still current, keeps the global scan counters,
	 * and always notifies the activity when done.
	 */
	@Override
	public void run()
	{
		// Only the scan body is inside the lock; refreshAsync in the outer finally runs even when
		// the request was already stale on entry.
		this.setName("ImageFinder Thread");

		try
		{
			synchronized (LOCK)
			{
				if (!isStillCurrent())
					return;

				// peakScanCount keeps the highest number of concurrent scans seen, and
				// scanStartedWhileTracking records that a scan began while trackScanStarts was on.
				AppState.activeScanCount++;
				AppState.isScanRunning = true;

				AppState.peakScanCount = Math.max(AppState.peakScanCount, AppState.activeScanCount);

				if (AppState.trackScanStarts)
				{
					AppState.scanStartedWhileTracking = true;
				}

				try
				{
					runScan();
				} finally
				{
					// The decrement is clamped at zero, and isScanRunning follows the remaining
					// count.
					AppState.activeScanCount = Math.max(0, AppState.activeScanCount - 1);
					AppState.isScanRunning = AppState.activeScanCount > 0;
				}

			}
		} finally
		{
			activity.refreshAsync(requestId);
		}
	}
}
