package app.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaScannerConnection;
import android.net.Uri;

import app.adapters.IntValueItem;
import app.adapters.ItemWithChildren;
import app.adapters.ListItem;
import app.adapters.ThumbnailItem;
import app.cache.BitmapOptionsFactory;
import app.cache.ObjectPool;
import app.drive.CloudAccountClient;
import app.drive.DriveApi;
import app.drive.FolderItem;
import app.drive.MetadataHelper;
import app.exceptions.StorageException;
import app.secure.ProtectedFile;
import app.storage.StorageFile;

import com.evsario.photo.AppSettings;
import com.evsario.photo.MediaMetadata;
import com.evsario.photo.QuickLinkRequest;
import com.evsario.photo.R;
import com.evsario.photo.Utils;
import com.evsario.photo.exiv2.JniMetadataToSave;
import com.evsario.photo.exiv2.fstopJNI;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class ImageDatabase {
    public static ObjectPool cache = new ObjectPool(new BitmapOptionsFactory(), 50);
    /**
     * The field is volatile so that a reassigned connection is visible to every thread. It stays
     * null until the database is opened.
     */
    public volatile SQLiteDatabase database = null;

    public enum SearchField
    {
        stTitle,
        stTags,
        stFullPath,
        stCameraModel,
    }

    /**
     * The parent id is bound as a parameter. The provider is an int, so concatenating it only ever
     * adds digits.
     */
    public ArrayList<FolderItem> getCloudChildFolders(String parentId, int cloudProvider)
    {
        ArrayList<FolderItem> folders = new ArrayList();

        if (!ensureDatabaseOpen())
            return folders;
        
        String query = "select CloudFolder._ID as _ID, FolderName, UniqueCloudId, UniqueParentId from CloudFolder, CloudChildParent";
        query += " where CloudFolder.UniqueCloudId = CloudChildParent.ChildCloudId and CloudChildParent.ParentCloudId = ? and CloudFolder.CloudProviderId=" + Integer.toString(cloudProvider);
        
        Cursor cursor = database.rawQuery(query, new String[] { parentId });
        
        cursor.moveToFirst();
        int dbIdIndex = cursor.getColumnIndex("_ID");
        int folderNameIndex = cursor.getColumnIndex("FolderName");
        int uniqueCloudIdIndex = cursor.getColumnIndex("UniqueCloudId");
        int uniqueParentIdIndex = cursor.getColumnIndex("UniqueParentId");

        while (!cursor.isAfterLast())
        {
            int index = cursor.getInt(dbIdIndex);
            String name = cursor.getString(folderNameIndex);

            FolderItem folderItem = new FolderItem(index, name, null, true);
            folderItem.uniqueCloudId = cursor.getString(uniqueCloudIdIndex);
            folderItem.uniqueParentId = cursor.getString(uniqueParentIdIndex);
            folders.add(folderItem);
            cursor.moveToNext();
        }

        cursor.close();
        
        return folders;
    }

    public void saveMetadataList(ArrayList<ThumbnailItem> thumbnailItems) throws IOException, StorageException
    {
        writeMetadataFiles(thumbnailItems);
    }

    public void deleteCloudProvider(int cloudProviderId)
    {
        if (!ensureDatabaseOpen())
            return;
        
        try
        {
            // All four deletes share one transaction. If any statement throws, endTransaction runs
            // without setTransactionSuccessful and everything rolls back.
            database.beginTransactionNonExclusive();
            
            // Thumbnails are found through their Image rows, so they must be deleted before Image.
            // Otherwise the subquery matches nothing and the thumbnails are left behind.
            database.execSQL("delete from Thumbnail where ImageId in (select _ID from Image where CloudProviderId=" + Integer.toString(cloudProviderId) + ")");
            database.execSQL("delete from Image where CloudProviderId in (" + Integer.toString(cloudProviderId) + ")");
            database.execSQL("delete from CloudFolder where CloudProviderId=" + Integer.toString(cloudProviderId));
            database.execSQL("delete from CloudProvider where _ID=" + Integer.toString(cloudProviderId));
            
            database.setTransactionSuccessful();
        }
        finally
        {
            database.endTransaction();
        }
    }

	/**
	 * Returns -1 when the database is not open, the cursor is null or no image has this id.
	 */
	public int getDataSourceType(int imageId)
	{
		if (!ensureDatabaseOpen())
			return -1;

		Cursor cursor = database.rawQuery("select DataSourceType from Image where _ID="+Integer.toString(imageId), null);

        if (cursor == null)
            return -1;
		
		cursor.moveToFirst();
		int dataSourceType = -1;
		if (!cursor.isAfterLast())
			dataSourceType = cursor.getInt(0);
		cursor.close();

		return dataSourceType;
	}

	public ArrayList<ListItem> getProtectedFolders()
	{
		ArrayList<ListItem> listItems = new ArrayList<ListItem>();

		if (!ensureDatabaseOpen())
			return listItems;

		// The left outer joins keep empty folders, but count(*) then counts the one null-joined
		// row, so an empty folder reports NumImages 1. MaxImageId stays null in that case, and the
		// code below uses it to set the count to 0.
		Cursor cursor = database.rawQuery("select ThumbnailImageId, FolderName, ProtectedFolder._ID as _ID, count(*) as NumImages, max(ImageId) as MaxImageId, IsVideo from ProtectedFolder "
				+ " left outer join ProtectedFolderImage on ProtectedFolderId = ProtectedFolder._ID "
				+ " left outer join Image on Image._ID = ProtectedFolderImage.ImageID "
				+ " group by ProtectedFolderID, FolderName, IsVideo, ThumbnailImageId order by FolderName asc", null);

		cursor.moveToFirst();
		int idColumnIndex = cursor.getColumnIndex("_ID");
		int folderNameColumnIndex = cursor.getColumnIndex("FolderName");
		int numImagesColumnIndex = cursor.getColumnIndex("NumImages");
		int maxImageIdColumnIndex = cursor.getColumnIndex("MaxImageId");
		int isVideoColumnIndex = cursor.getColumnIndex("IsVideo");
		int thumbnailImageIdColumnIndex = cursor.getColumnIndex("ThumbnailImageId");

		HashMap<Integer, ListItem> folderNameToIndex = new HashMap<Integer, ListItem>();

		// Grouping by IsVideo gives a folder with both images and videos two rows, for example one
		// with IsVideo 0 and NumImages 5 and one with IsVideo 1 and NumImages 2. The map merges
		// them into one ListItem with imageCount 5 and videoCount 2.
		while (!cursor.isAfterLast())
		{
			int folderId = cursor.getInt(idColumnIndex);
			int isVideo = cursor.getInt(isVideoColumnIndex);

			ListItem listItem = null;

			// have we already seen this folder?
			if (folderNameToIndex.containsKey(folderId))
			{
				listItem = folderNameToIndex.get(folderId);
			}
			else
			{
				listItem = new ListItem();
				listItems.add(listItem);
				folderNameToIndex.put(folderId, listItem);
			}

			listItem.id = cursor.getInt(idColumnIndex);
			listItem.title = cursor.getString(folderNameColumnIndex);
			// A thumbnail id of 0 stands for no thumbnail.
			if (!cursor.isNull(thumbnailImageIdColumnIndex))
			{
				listItem.thumbnailImageId = cursor.getInt(thumbnailImageIdColumnIndex);
			}
			else
			{
				listItem.thumbnailImageId = 0;
			}

			String maxImageId = cursor.getString(maxImageIdColumnIndex);

			if (maxImageId == null)
			{
				if (isVideo == 0)
					listItem.imageCount = 0;
				else
					listItem.videoCount = 0;
			}
			else
			{
				if (isVideo == 0)
					listItem.imageCount = cursor.getInt(numImagesColumnIndex);
				else
					listItem.videoCount = cursor.getInt(numImagesColumnIndex);
			}

			cursor.moveToNext();
		}

		cursor.close();

		return listItems;
	}

    public ArrayList<FolderItem> getFoldersByParentPath(String parentPath, int cloudProviderId)
    {
        return getCloudFoldersByField("ParentFolderPath", parentPath, cloudProviderId);
    }

    public void writeMetadataFiles(ArrayList<ThumbnailItem> thumbnailItems)
            throws IOException, StorageException
    {
        boolean result = false;
        int index = 0;
        ArrayList<String> sidecarXmpArr = new ArrayList();

        // The native library is loaded before the first item. Repeated loads of the same library
        // are ignored.
        System.loadLibrary("exiv2-jni");
        boolean success = true;

        for (ThumbnailItem thumbnailItem : thumbnailItems)
        {
            MetadataHelper.prepare(thumbnailItem);

            // albums and items with rotation 1 are not saved and count as failures
            if ((thumbnailItem.kind == ThumbnailItem.MediaType.ALBUM) || (thumbnailItem.rotation == 1))
            {
                index++;
                Utils.updateProgress(index, thumbnailItems.size());
                success = false;
                continue;
            }

            MediaMetadata imageMetadata = getImageInfo(thumbnailItem.index);

            String ext;
            ext = Utils.getExtension(thumbnailItem.path);
            // A file with no extension matches none of the formats and takes the sidecar path.
            if (ext == null)
            {
                ext = "";
            }
            else
            {
                ext = "." + ext;
            }
            // Upper-casing with Locale.US keeps the comparison independent of the device locale.
            // For example "a.jpeg" becomes ".JPEG".
            ext = ext.toUpperCase(Locale.US);

            boolean saveExternally = (ext.equals(".JPG") || ext.equals(".JPEG") || ext.equals(".PNG"));
            boolean canWriteMetadata = false;

            // Formats other than JPEG and PNG, or any file when embedded metadata is skipped, can
            // only get an XMP sidecar. With sidecars off the item counts as a success but is not
            // marked in sync.
            if ((!saveExternally) || (AppSettings.skipEmbeddedMetadata))
            {
                if (AppSettings.writeXmpSidecars)
                {
                    canWriteMetadata = true;
                    result = writeXmpSidecar(thumbnailItem, imageMetadata);
                }
                else
                {
                    result = true;
                }
            }
            else
            {
                result = exportImage(thumbnailItem, imageMetadata, false);
                if (result)
                {
                    sidecarXmpArr.add(thumbnailItem.path);
                }

                canWriteMetadata = true;
            }

            index++;
            Utils.updateProgress(index, thumbnailItems.size());

            if (!result)
            {
                success = false;
                continue;
            }

            // An item is marked in sync only when metadata was actually written to it or to its
            // sidecar.
            if (canWriteMetadata)
            {
                result = setInSync(thumbnailItem.index, 1);
                thumbnailItem.inSync = 1;
            }

            if (!result)
            {
                success = false;
                continue;
            }
        }

        // progress done
        Utils.updateProgress(index + 1, thumbnailItems.size());

        // A failed item does not stop the loop. The exception is thrown only after every item has
        // been attempted, and in that case notifyFilesChanged is skipped.
        if (!success)
        {
            throw new StorageException(R.string.general_errorNotAllMetadataSaved);
        }

        Utils.notifyFilesChanged(sidecarXmpArr);
    }

    public void deleteFolderData(String fullPath)
    {
        if (!ensureDatabaseOpen())
            return;

        database.execSQL("delete from FolderData where FullPath=?", new String[] { fullPath });
    }

    public int getImageIdByPath(String fullPath)
    {
        int result = -1;

        if (!ensureDatabaseOpen())
            return result;

        Cursor cursor = database.rawQuery("select _ID from Image where FullPath = ?", new String[] { fullPath });
        
        if (cursor == null)
            return result;
        
        cursor.moveToFirst();
        // Two sentinels are used here: -1 means the database or cursor was unavailable, and 0
        // means no image has this path.
        result = 0;
        if (!cursor.isAfterLast())
            result = cursor.getInt(0);
        cursor.close();

        return result;
    }

    public ArrayList<String> getFoldersCustomOrder()
    {
        if (!ensureDatabaseOpen())
            return null;

        ArrayList<String> folders = new ArrayList<String>();

        try
        {
            // Ordering by _ID returns paths in the order they were inserted.
            Cursor cursor = database.rawQuery("select Path from FoldersCustomOrder order by _ID", null);

            if (cursor == null)
                return null;

            int pathIndex = cursor.getColumnIndex("Path");

            cursor.moveToFirst();

            while (!cursor.isAfterLast())
            {
                String path = cursor.getString(pathIndex);
                folders.add(path);
                cursor.moveToNext();
            }

            cursor.close();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
     
        return folders;
    }

    public boolean saveFileMetadata(ThumbnailItem thumbnailItem, MediaMetadata metadata, String absolutePath, boolean saveEditHistory, String fileListFilterRegex)
    {
        JniMetadataToSave metadataToSave = new JniMetadataToSave();

        metadataToSave.rating = metadata.rating;

        metadataToSave.isFavorite = metadata.mediaType;
        metadataToSave.title = Utils.normalizeText(metadata.people, "\n");
        metadataToSave.description = Utils.normalizeText(metadata.keywords, "\n");

        // When tags is null, no keywords are added.
        if (metadata.tags != null)
        {
            for (String tag : metadata.tags)
            {
                metadataToSave.keywords.add(tag);
            }
        }

        // The native call returns 0 on success.
        int status = fstopJNI.saveMetadata(thumbnailItem.buildPath(), absolutePath, metadataToSave, saveEditHistory, fileListFilterRegex);

        return (status == 0);
    }

    public boolean deleteMediaFile(ThumbnailItem thumbnailItem) throws FileNotFoundException 
    {
        // A positive folderId marks a remote item. Storage type 1 is deleted by path, type 2 by
        // remoteId, and any other type returns false without deleting.
        if (thumbnailItem.folderId > 0)
        {
            if (thumbnailItem.storageType == 1)
            {
                CloudAccountClient.deleteFile(thumbnailItem.path, thumbnailItem.folderId);
                return true;
            }
            else if (thumbnailItem.storageType == 2)
            {
                DriveApi.deleteFileRetry(thumbnailItem.remoteId, thumbnailItem.folderId);
                return true;
            }
            
            return false;
        }

        StorageFile sourceFile = thumbnailItem.getSource(false);
        // a file that could not be deleted but still exists is a failure
        boolean deleted = sourceFile.delete();
        if ((!deleted) && (sourceFile.exists()))
        {
            return false;
        }

        AppSettings.hiddenFolderSet.add(thumbnailItem.path);

        String parentFolder = Utils.getRelatedPath(sourceFile.getPath());
        StorageFile parent = StorageFile.fromPath(parentFolder, AppSettings.appContext);
        
        if (parent.exists())
            parent.delete();
        
        return true;
    }

    public ImageDatabaseHelper.TimestampRecord findImageTag(long imageId, long tagId, ArrayList<ImageDatabaseHelper.TimestampRecord> tes)
    {
        // A linear scan that returns the first record matching both ids, or null.
        for (ImageDatabaseHelper.TimestampRecord te : tes)
            if (te.tagId == tagId && te.imageId == imageId)
                return te;

        return null;
    }

    public ArrayList<ImageDatabaseHelper.QuickLinkRecord> getFolderLastModifiedDates(String where)
    {
        ArrayList<ImageDatabaseHelper.QuickLinkRecord> records = new ArrayList<ImageDatabaseHelper.QuickLinkRecord>();

        if (!ensureDatabaseOpen())
            return records;

        // The where text is appended verbatim, so it must be empty or begin with its own leading
        // keyword. Any quoting is up to the caller.
        String query = "select * from FolderLastModifiedDate ";
        query += where;

        Cursor cursor = database.rawQuery(query, null);

        cursor.moveToFirst();
        int dbIdIndex = cursor.getColumnIndex("_ID");
        int fullPathIndex = cursor.getColumnIndex("FullPath");
        int lastModifiedDateIndex = cursor.getColumnIndex("LastModifiedDate");

        while (!cursor.isAfterLast())
        {
            int index = cursor.getInt(dbIdIndex);
            String fullPath = cursor.getString(fullPathIndex);
            long lastModifiedDate = cursor.getLong(lastModifiedDateIndex);

            records.add(new ImageDatabaseHelper.QuickLinkRecord(index, lastModifiedDate, fullPath));

            cursor.moveToNext();
        }

        cursor.close();

        return records;
    }

    public void saveSorting(int itemType, String fullPath, int itemValue, int sortType, String manualSortOrder)
    {
        if (!ensureDatabaseOpen())
            return;

        ImageDatabaseHelper.ThumbnailRecord oldSortRecord = getSortSettings(itemType, fullPath, itemValue);

        ContentValues values = new ContentValues();
        values.put("ItemType", itemType);
        values.put("FullPath", fullPath);
        values.put("ItemValue", itemValue);
        values.put("SortType", sortType);

        // When manualSortOrder is null the column is left out, so an update keeps the stored order
        // and an insert leaves it unset.
        if (manualSortOrder != null)
            values.put("ManualSortOrder", manualSortOrder);

        // This is an upsert keyed by item type, path and item value. On update the existing row's
        // _ID comes from oldSortRecord.imageId.
        if (oldSortRecord == null)
            database.insert("Sorting", null, values);
        else
        {
            database.update("Sorting", values, "_ID=" + Integer.toString(oldSortRecord.imageId), null);
        }
    }

    public String deleteItems(ArrayList<ThumbnailItem> thumbnailItems)
    {
        if (!ensureDatabaseOpen())
            return null;
        
        String errorMessage = null;
        
        try
        {
            ArrayList<ThumbnailItem> filesToBeDeleted = new ArrayList<ThumbnailItem>();

            int counter = 0;
            for (ThumbnailItem thumbnailItem : thumbnailItems)
            {
                // Protected files are deleted through their handle and never go into
                // filesToBeDeleted. Their rows are handled only by deleteProtectedFolderImages,
                // which receives the full input list.
                if (thumbnailItem.storageType == 3)
                {
                    ProtectedFile file = Utils.openProtectedFile(thumbnailItem.path, thumbnailItem.folderId);
                    if (file != null)
                    {
                        file.delete();

                        file.getHandle().close();
                    }
                }
                else
                {
                    File fromFile = new File(thumbnailItem.path);
                    AppSettings.mediaIdGenerator.folderChanged(fromFile.getParent());

                    Uri uri = null;

                    // The media store uri is looked up before deletion, while the file is still at
                    // its path.
                    if (thumbnailItem.storageType == 0)
                        uri = Utils.getMediaUri(thumbnailItem.path, AppSettings.appContext);

                    boolean success = deleteMediaFile(thumbnailItem);

                    if (success)
                    {
                        // The media store entry is removed only after the file deletion succeeded.
                        // A failure there is printed and does not stop the loop.
                        if (uri != null)
                        {
                            try
                            {
                                AppSettings.appContext.getContentResolver().delete(uri, null, null);
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                        }

                        filesToBeDeleted.add(thumbnailItem);
                    }
                }

                counter++;
                Utils.updateProgress(counter, thumbnailItems.size());
            }

            deleteImagesAndThumbnails(filesToBeDeleted);
            deleteProtectedFolderImages(thumbnailItems);

            String[] files = new String[filesToBeDeleted.size()];
            int i = 0;
            for (ThumbnailItem thumbnailItem : filesToBeDeleted)
            {
                files[i++] = thumbnailItem.path;
            }

            // Scanning the deleted paths lets the media scanner drop its entries for them.
            MediaScannerConnection.scanFile(AppSettings.appContext, files, null, null);
        }
        catch (Exception excp)
        {
            errorMessage = excp.getMessage();
        }
        
        return errorMessage;
    }

    public void loadImageTags(String imageIdsInClause, ArrayList<ImageDatabaseHelper.TimestampRecord> outIts)
    {
        if (imageIdsInClause == "")
            imageIdsInClause = "-1";

        // The clause is inserted verbatim and must be a comma-separated list of ids.
        String query = "select * from ImageTag where ImageId in (" + imageIdsInClause + ")";
        Cursor cursor = database.rawQuery(query, null);

        cursor.moveToFirst();
        int idIndex = cursor.getColumnIndex("_ID");
        int imageIdIndex = cursor.getColumnIndex("ImageId");
        int tagIdIndex = cursor.getColumnIndex("TagId");

        while (!cursor.isAfterLast())
        {
            // The constructor takes the row id, then the tag id, then the image id.
            ImageDatabaseHelper.TimestampRecord tag = new ImageDatabaseHelper.TimestampRecord(cursor.getInt(idIndex), cursor.getInt(tagIdIndex), cursor.getInt(imageIdIndex));
            outIts.add(tag);
            cursor.moveToNext();
        }

        cursor.close();
    }

    public QuickLinkRequest getQuickLink(int quickLinkId)
    {
        if (!ensureDatabaseOpen())
            return null;

        QuickLinkRequest rs = null;

        String query = "select Title, LinkType, FullPath, ItemValue, ItemValueStr, _ID from QuickLink where _ID=" + Integer.toString(quickLinkId);
        Cursor cursor = database.rawQuery(query, null);

        if (cursor == null)
            return null;

        cursor.moveToFirst();
        int linkTypeColumnIndex = cursor.getColumnIndex("LinkType");
        int fullPathColumnIndex = cursor.getColumnIndex("FullPath");
        int itemValueColumnIndex = cursor.getColumnIndex("ItemValue");
        int itemValueStrColumnIndex = cursor.getColumnIndex("ItemValueStr");
        int idColumnIndex = cursor.getColumnIndex("_ID");
        int orderIdColumnIndex = cursor.getColumnIndex("OrderId");
        int titleColumnIndex = cursor.getColumnIndex("Title");

        // Null is returned when no quick link has this id.
        if (!cursor.isAfterLast())
        {
            String fullPath = cursor.getString(fullPathColumnIndex);
            int linkType = cursor.getInt(linkTypeColumnIndex);
            int itemValue = cursor.getInt(itemValueColumnIndex);
            String itemValueStr = cursor.getString(itemValueStrColumnIndex);
            int qlid = cursor.getInt(idColumnIndex);
            String title = cursor.getString(titleColumnIndex);

            int loadId = 0;
            if (!cursor.isNull(orderIdColumnIndex))
                loadId = cursor.getInt(orderIdColumnIndex);

            rs = createListItem(qlid, loadId, linkType, fullPath, itemValue, itemValueStr, title);

        }
        cursor.close();

        return rs;
    }

    public ArrayList<ImageDatabaseHelper.SortingRecord> getFolderLastUpdates(String where)
    {
        ArrayList<ImageDatabaseHelper.SortingRecord> records = new ArrayList<ImageDatabaseHelper.SortingRecord>();

        if (!ensureDatabaseOpen())
            return records;

        // Without a group by in the where text, max() folds all matching rows into one result row,
        // and that row exists even when nothing matches.
        String query = "select _ID, max(LastUpdatedate) as LastUpdateDate, FullPath from FolderLastUpdate ";
        query += where;

        Cursor cursor = database.rawQuery(query, null);

        cursor.moveToFirst();
        int dbIdIndex = cursor.getColumnIndex("_ID");
        int fullPathIndex = cursor.getColumnIndex("FullPath");
        int lastUpdateDateIndex = cursor.getColumnIndex("LastUpdateDate");

        while (!cursor.isAfterLast())
        {
            int index = cursor.getInt(dbIdIndex);
            String fullPath = cursor.getString(fullPathIndex);
            long lastUpdateDate = cursor.getLong(lastUpdateDateIndex);

            records.add(new ImageDatabaseHelper.SortingRecord(index, lastUpdateDate, fullPath));

            cursor.moveToNext();
        }

        cursor.close();

        return records;
    }

    public void addQuickLink(int linkType, String fullPath, int itemValue, String itemValueStr)
    {
        ContentValues values = new ContentValues();
        values.put("LinkType", linkType);
        values.put("FullPath", fullPath);
        values.put("ItemValue", itemValue);
        values.put("ItemValueStr", itemValueStr);

        database.insert("QuickLink", null, values);

        // Listeners are notified only after the row has been inserted.
        Utils.notifyQuickLinksChanged();
    }

    /**
     * This does not build a summary. It deletes every Image row in the folder, and their files,
     * through storageHelper.deleteItems, then returns that call's error message, which is null on
     * success.
     */
    public String getFolderImageSummary(String folderPath)
    {
        String query = "select * from Image where Folder = ?";

        if (!AppSettings.includeVideos)
        {
            query += " and isVideo == 0";
        }

        ArrayList<ThumbnailItem> thumbnailItems = AppSettings.storageHelper.queryWithRetry(query, new String[] { folderPath });

        String deleteItemsResult = AppSettings.storageHelper.deleteItems(thumbnailItems);

        return deleteItemsResult;
    }

    public ArrayList<ThumbnailItem> getImagesByTag(int tagId)
    {
        String query = "select * from Image where _ID in (select ImageId from ImageTag where TagId=" + Integer.toString(tagId) + ")";
        return queryImages(query, false);
    }

    public ArrayList<IntValueItem> getRatingCounts()
    {
        ArrayList<IntValueItem> result = new ArrayList<IntValueItem>();

        if (!ensureDatabaseOpen())
            return result;

        String query = "select Rating, IsVideo, count(*) as NumImages from Image where "
                + Utils.getWhereClauseStart() + Utils.getVisibilityClause(true) + Utils.getMediaTypeClause("")
                + " group by Rating, IsVideo order by Rating desc";
        Cursor cursor = database.rawQuery(query, null);

        cursor.moveToFirst();
        int ratingIndex = cursor.getColumnIndex("Rating");
        int numImagesIndex = cursor.getColumnIndex("NumImages");
        int isVideoIndex = cursor.getColumnIndex("IsVideo");

        // Grouping by IsVideo gives one row per media type for a rating. Both rows are merged into
        // the same item.
        HashMap<Integer, IntValueItem> lisItems = new HashMap<Integer, IntValueItem>();

        while (!cursor.isAfterLast())
        {
            int rating = cursor.getInt(ratingIndex);
            int isVideo = cursor.getInt(isVideoIndex);

            IntValueItem item = null;

            // have we already seen this rating?
            if (lisItems.containsKey(rating))
            {
                item = lisItems.get(rating);
            }
            else
            {
                item = new IntValueItem();
                result.add(item);
                lisItems.put(rating, item);
            }

            item.value = cursor.getInt(ratingIndex);
			
			String caption;
			// A rating of 0 or less is shown with the no-rating caption.
			if (item.value > 0)
			{
				caption = Utils.getRatingCaption(item.value);
			}
			else
			{
				caption = AppSettings.getResourceString(R.string.general_noRating);
			}
            item.title = caption;

            if (isVideo == 0)
                item.imageCount = cursor.getInt(numImagesIndex);
            else
                item.videoCount = cursor.getInt(numImagesIndex);

            cursor.moveToNext();
        }

        cursor.close();

        return result;
    }

    public void getFolderCounts(ArrayList<ItemWithChildren> itemWithChildrenList)
    {
        if (!ensureDatabaseOpen())
            return;

        // Rows are grouped by Folder alone, so each folder appears once. Items are appended to the
        // caller's list.
        String query = "select Folder, count(*) as NumImages from Image where "
                + Utils.getVisibilityClause(false) + Utils.getMediaTypeClause("")
                + Utils.getSourceClause("")
                + " group by Folder";
        
        Cursor cursor = database.rawQuery(query, null);

        cursor.moveToFirst();
        int folderNameColumnIndex = cursor.getColumnIndex("Folder");
        int numImagesColumnIndex = cursor.getColumnIndex("NumImages");

        HashMap<String, ItemWithChildren> m = new HashMap<String, ItemWithChildren>();

        while (!cursor.isAfterLast())
        {
            String folderName = cursor.getString(folderNameColumnIndex);

            ItemWithChildren item = null;

            // have we already this folder name?
            if (m.containsKey(folderName))
            {
                item = m.get(folderName);
            }
            else
            {
                item = new ItemWithChildren();
                itemWithChildrenList.add(item);
                m.put(folderName, item);
            }

            File file = new File(folderName);
            item.id = -1;
            // The title is the last path segment, for example "/sdcard/DCIM/Camera" gives
            // "Camera".
            item.title = file.getName();
            item.fullPath = folderName;
            item.imageCount = cursor.getInt(numImagesColumnIndex);

            cursor.moveToNext();
        }

        cursor.close();
    }

    public void updateQuickLinkOrder(ArrayList<QuickLinkRequest> quickLinks)
    {
        if (!ensureDatabaseOpen())
            return;

        AppSettings.storageHelper.database.beginTransaction();

        // OrderId is numbered 1 to n in list order, and all updates go through one transaction.
        int index = 1;
        for (QuickLinkRequest li : quickLinks)
        {
            AppSettings.storageHelper.database.execSQL("update QuickLink set OrderId=" + Integer.toString(index) + " where _ID=" + li.loadId);
            index++;
        }

        AppSettings.storageHelper.database.setTransactionSuccessful();
        AppSettings.storageHelper.database.endTransaction();
    }    
}
