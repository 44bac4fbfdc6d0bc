/*
 * Builds the folder list for the activity on a background thread while holding AppState.scanLock.
 * It reads folder counts, adds pending folders that exist on disk, then fills hidden flags, dates,
 * selection and thumbnails. When a folder id is given, it strips folders claimed by other virtual
 * folders; otherwise it groups folders under virtual-folder items. The list then goes to
 * activity.applyNewList, and afterwards the external-storage flag is set on each item.
 */
package com.evsario.photo;

import app.adapters.ItemWithChildren;
import app.adapters.ListItem;
import app.database.ImageDatabaseHelper;
import app.storage.StorageVolumes;
import com.evsario.photo.activity.ListOfSomethingActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class FolderFinder extends Thread
{
	private ArrayList selectedPaths;
	private int folderId = -1;	// -1 means "all folders"
	private boolean allFolders = false;
	private ListOfSomethingActivity activity;

	public FolderFinder(ListOfSomethingActivity activity, ArrayList selectedPaths, int folderId)
	{
		setName("FolderFinder");
		this.activity = activity;
		this.folderId = folderId;
		this.allFolders = (folderId == -1);
		this.selectedPaths = selectedPaths;
	}

	private ArrayList addVirtualFolders(ArrayList toScanList)
	{
		ArrayList<ImageDatabaseHelper.TagRecord> virtualFolders = AppState.storageHelper.getVirtualFolders();
		if (virtualFolders == null || virtualFolders.isEmpty())
			return toScanList;

		// Build lookup map: path -> ListItem
		HashMap<String, ListItem> pathToItem = new HashMap<String, ListItem>();
		// Only items with a path go in the map; a later item with the same path replaces an
		// earlier one.
		for (ListItem item : (ArrayList<ListItem>) toScanList)
		{
			if (item.folderPath != null)
				pathToItem.put(item.folderPath, item);
		}

		// Collect all paths that belong to virtual folders
		Set<String> virtualPaths = new HashSet<String>();

		ArrayList<ListItem> virtualItems = new ArrayList<ListItem>();
		for (ImageDatabaseHelper.TagRecord tr : virtualFolders)
		{
			ItemWithChildren vitem = new ItemWithChildren();
			vitem.itemId = (int) tr.id;
			vitem.expanded = true;
			vitem.subtitle = tr.name;
			// The synthetic path gives a virtual item a key for selection, e.g. tag id 7 becomes
			// "virtualFolder_7", which is then looked up in AppState.selectedItemIds.
			vitem.folderPath = "virtualFolder_" + tr.id;
			vitem.enabled = AppState.selectedItemIds != null ? AppState.selectedItemIds.contains(vitem.folderPath) : false;

			// Find matching physical items
			ArrayList<ImageDatabaseHelper.FolderPathRecord> records = AppState.storageHelper.getVirtualFolderChildren(tr.id);
			if (records != null)
			{
				Date latestDate = null;
				int prevSum = 0, currSum = 0;
				// Each record whose path matches a listed physical folder makes that folder a
				// child. Image and video counts are summed over positive values only, and the
				// newest modified date wins.
				for (ImageDatabaseHelper.FolderPathRecord r : records)
				{
					ListItem matched = pathToItem.get(r.path);
					if (matched != null)
					{
						vitem.children.add(matched);
						virtualPaths.add(r.path);
						if (matched.imageCount > 0) prevSum += matched.imageCount;
						if (matched.videoCount > 0) currSum += matched.videoCount;
						if (matched.modifiedDate != null)
						{
							if (latestDate == null || matched.modifiedDate.after(latestDate))
								latestDate = matched.modifiedDate;
						}
					}
				}
				vitem.imageCount = prevSum;
				vitem.videoCount = currSum;
				vitem.modifiedDate = latestDate;
			}

			// A virtual folder with no matched children gets the epoch date, so its modifiedDate
			// is never left null.
			if (vitem.modifiedDate == null)
				vitem.modifiedDate = new Date(0);

			fillThumbnails(vitem);
			virtualItems.add(vitem);
		}

		// Remove physical items that are now children of virtual folders
		if (!virtualPaths.isEmpty())
		{
			ArrayList<ListItem> filtered = new ArrayList<ListItem>();
			for (ListItem item : (ArrayList<ListItem>) toScanList)
			{
				if (item.folderPath != null && virtualPaths.contains(item.folderPath))
					continue;
				filtered.add(item);
			}
			toScanList = filtered;
		}

		// Prepend virtual folders to the list
		toScanList.addAll(0, virtualItems);
		return toScanList;
	}

	/**
	 * Collects up to four preview images round-robin by depth: depth 0 takes each child's main
	 * image, depth 1 each child's first tag, and so on. With child A (main plus two tags) and
	 * child B (main only), the result is A.main, B.main, A.tag0, A.tag1. The loop stops at four
	 * images or when a whole depth adds nothing.
	 */
	private void fillThumbnails(ItemWithChildren vItem)
	{
		if (vItem.children.isEmpty()) return;
		int maxThumbs = 4;
		ArrayList<ImageResult> thumbs = new ArrayList<ImageResult>();

		for (int depth = 0; thumbs.size() < maxThumbs; depth++)
		{
			boolean added = false;
			for (ListItem child : (ArrayList<ListItem>) vItem.children)
			{
				ImageResult thumb = getThumbnail(child, depth);
				if (thumb != null && thumb.getSourcePath() != null)
				{
					thumbs.add(thumb);
					added = true;
					if (thumbs.size() >= maxThumbs) break;
				}
			}
			if (!added) break;
		}

		if (thumbs.isEmpty()) return;

		// Use first thumbnail as main metadata
		ImageResult first = thumbs.get(0);
		vItem.metadata.setSourceAndFlag(first.getSourceId(), first.getSourcePath(), first.isCached());

		// Rest as tags for multiple thumbnail display
		vItem.tags.clear();
		for (int i = 1; i < thumbs.size(); i++)
		{
			vItem.tags.add(thumbs.get(i));
		}
	}

	/**
	 * Depth 0 reads the item's own metadata, and depth n reads tags[n-1]; a new ImageResult is
	 * built from the found source, and null means nothing usable at that depth.
	 */
	private ImageResult getThumbnail(ListItem item, int depth)
	{
		if (item == null) return null;
		if (depth == 0)
		{
			if (item.metadata != null && item.metadata.getSourcePath() != null)
			{
				return new ImageResult(item.metadata.getSourceId(), item.metadata.getSourcePath(), item.metadata.isCached());
			}
		}
		else
		{
			int tagDepth = depth - 1;
			if (item.tags != null && tagDepth >= 0 && tagDepth < item.tags.size())
			{
				ImageResult tag = (ImageResult) item.tags.get(tagDepth);
				if (tag != null && tag.getSourcePath() != null)
				{
					return new ImageResult(tag.getSourceId(), tag.getSourcePath(), tag.isCached());
				}
			}
		}
		return null;
	}

	/**
	 * Filters the caller's list in place with clear and addAll, because run keeps using the same
	 * reference. Paths of the virtual folder whose id equals folderId are not collected, so that
	 * folder's own members stay in the list.
	 */
	private void removeVirtualFiles(ArrayList toScanList)
	{
		ArrayList<ImageDatabaseHelper.TagRecord> virtualFolders = AppState.storageHelper.getVirtualFolders();
		if (virtualFolders == null || virtualFolders.isEmpty())
			return;

		Set<String> virtualPaths = new HashSet<String>();
		for (ImageDatabaseHelper.TagRecord tr : virtualFolders)
		{
			if (tr.id == folderId)
				continue;

			ArrayList<ImageDatabaseHelper.FolderPathRecord> records = AppState.storageHelper.getVirtualFolderChildren(tr.id);
			if (records == null) continue;

			for (ImageDatabaseHelper.FolderPathRecord r : records)
			{
				if (r.path != null)
					virtualPaths.add(r.path);
			}
		}

		if (virtualPaths.isEmpty())
			return;

		ArrayList<ListItem> filtered = new ArrayList<ListItem>();
		for (Object obj : toScanList)
		{
			ListItem item = (ListItem) obj;
			if (item.folderPath != null && virtualPaths.contains(item.folderPath))
				continue;
			filtered.add(item);
		}
		toScanList.clear();
		toScanList.addAll(filtered);
	}

	public void run()
	{
		synchronized (AppState.scanLock)
		{
			ArrayList<ListItem> toScanList = new ArrayList<ListItem>();

			AppState.storageHelper.getFolderCounts((ArrayList) toScanList);

			boolean foundItem;

			// Add pending items whose folders exist and are not listed yet
			for (ListItem pending : (ArrayList<ListItem>) AppState.pendingTasks)
			{
				// Only add if folder exists on disk
				if (new File(pending.folderPath).exists())
				{
					foundItem = false;
					// Check if already in toScanList
					for (ListItem item : toScanList)
					{
						if (item.folderPath.equals(pending.folderPath))
						{
							foundItem = true;
							break;
						}
					}
					if (!foundItem)
						toScanList.add(pending);
				}
			}

			// Load folder entries for timestamps and hidden flags
			HashMap<String, ImageDatabaseHelper.FolderEntry> folderEntries = AppState.storageHelper.getFolderSummaries();

			// When loadHiddenFlags is off, hidden is left untouched; when it is on, a folder is
			// hidden exactly when its summary exists and is enabled.
			if (AppState.loadHiddenFlags)
			{
				for (ListItem toKnow : toScanList)
				{
					ImageDatabaseHelper.FolderEntry folderEntry = folderEntries.get(toKnow.folderPath);
					if (folderEntry != null && folderEntry.enabled)
						toKnow.hidden = true;
					else
						toKnow.hidden = false;
				}
			}

			for (ListItem toKnow : toScanList)
			{
				if (toKnow.loaded == false)
				{
					// File.exists() is only called if the corresponding option is enabled
					File file = new File(toKnow.folderPath);
					if (AppState.checkFolderExists)
					{
						if (file.exists())
							toKnow.pinnedFlag = true;
						else
							toKnow.pinnedFlag = false;
					}
					// The date comes from the file system or from the stored summary timestamp,
					// which is the epoch when no summary exists; any exception falls back to the
					// current time.
					try
					{
						if (AppState.useFileModifiedDate)
						{
							toKnow.modifiedDate = new Date(file.lastModified());
						}
						else
						{
							ImageDatabaseHelper.FolderEntry folderEntry = folderEntries.get(toKnow.folderPath);
							toKnow.modifiedDate = new Date(folderEntry != null ? folderEntry.timestamp : 0);
						}
					}
					catch (Exception e)
					{
						toKnow.modifiedDate = new Date();
					}

					// Selection only ever turns enabled on; an item not in the selected set keeps
					// its previous value.
					if (AppState.selectedItemIds != null)
					{
						if (AppState.selectedItemIds.size() > 0)
						{
							if (AppState.selectedItemIds.contains(toKnow.folderPath))
							{
								toKnow.enabled = true;
							}
						}
					}
				}
			}

			AppState.storageHelper.updateFolderThumbnails(toScanList);

			for (Object objItem : toScanList)
			{
				ListItem toKnow = (ListItem) objItem;
				if (selectedPaths.indexOf(toKnow.folderPath) != -1)
				{
					toKnow.visible = true;
				}
			}

			// If a folder filter is active, exclude folders that belong to other virtual folders
			if (folderId != -1)
				removeVirtualFiles(toScanList);

			// This runs only in the all-folders view, where removeVirtualFiles was skipped, so the
			// two filters never both apply.
			if (allFolders)
				toScanList = addVirtualFolders(toScanList);

			// The list is passed to the activity before favoriteFlag is set below, so those flags
			// are written on items the activity already holds.
			activity.applyNewList(toScanList);

			if (AppState.checkExternalStorage)
			{
				String externalSdPath = StorageVolumes.getExternalPath();
				int itemsLength = toScanList.size();
				for (int ii = 0; ii < itemsLength; ii++)
				{
					ListItem toKnow = (ListItem) toScanList.get(ii);
					// favoriteFlag is true for any item off the external volume, including items
					// with no path or when no external path is known; only paths starting with the
					// external path get false.
					if (toKnow.folderPath == null || externalSdPath == null || !toKnow.folderPath.startsWith(externalSdPath))
					{
						toKnow.favoriteFlag = true;
					}
					else
					{
						toKnow.favoriteFlag = false;
					}
				}

			}

		}
	}

}
