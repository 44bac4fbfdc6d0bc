package app.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evsario.photo.AppState;
import com.evsario.photo.FolderType;
import com.evsario.photo.ImageResult;
import com.evsario.photo.PhotoExtras;
import com.evsario.photo.QuickLinkRequest;
import com.evsario.photo.R;
import com.evsario.photo.Utils;
import app.adapters.ListItem;
import app.adapters.SerializableItem;
import app.adapters.TextValueItem;
import app.adapters.ToolbarItem;
import app.adapters.ThumbnailItem;
import app.drive.MetadataHelper;
import app.files.DocumentFile;
import app.files.FileOps;
import app.files.FileSource;
import app.zaltedex.QueryBuilder;
import app.storage.StorageException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Query and update helpers over the app's SQLite tables. Most methods return early with false,
 * null or nothing when ensureDatabaseOpen fails.
 */
public class ImageDatabase {
    /**
     * volatile so a connection assigned on one thread is visible to the others.
     */
    public volatile SQLiteDatabase database = null;

    public void loadTagIds(String qs) {
        if (!ensureDatabaseOpen())
            return;
        // The lock is held for the whole load. The query runs only while the cache is empty, and
        // its first column must be an integer tag id.
        synchronized (AppState.getCloudHelper().tagIdCache) {
            if (AppState.getCloudHelper().tagIdCache.size() == 0) {
                AppState.getCloudHelper().tagIdCache.clear();
                Cursor c = AppState.storageHelper.database.rawQuery(qs, null);
                if (c != null) {
                    c.moveToFirst();
                    while (!c.isAfterLast()) {
                        Integer tagId = c.getInt(0);
                        AppState.getCloudHelper().tagIdCache.add(tagId);
                        c.moveToNext();
                    }
                    c.close();
                }
            }
        }
    }

    public boolean saveFolderThumbnail(ThumbnailItem selectedItem, String folderPath) {
        if (!ensureDatabaseOpen())
            return false;
        ImageDatabaseHelper.SharingUsageRecord ftr = getFolderData(folderPath);

        ContentValues values = new ContentValues();
        values.put("ThumbnailImageId", selectedItem.index);

        // One FolderData row per path: insert when getFolderData finds none, otherwise update the
        // existing row.
        if (ftr == null) {
            values.put("FullPath", folderPath);
            database.insert("FolderData", null, values);
        }
        else
            database.update("FolderData", values, "FullPath=?", new String[]{folderPath});

        return true;
    }

    public void deleteUnusedTags() {
        if (!ensureDatabaseOpen())
            return;
        // Removes every tag that no ImageTag row refers to.
        database.execSQL("delete from Tag where _ID not in (select distinct Tag._ID from Tag, ImageTag where Tag._ID=ImageTag.TagId)");
    }

    public ArrayList getRecentFolders() {
        // Case variants of the same path collapse into one entry, and at most 10 folders are
        // returned.
        ArrayList folderResults = findFolderRows(" group by Lower(FullPath) order by LastUpdateDate desc LIMIT 10");

        ArrayList selectedFolders = new ArrayList();
        for (ImageDatabaseHelper.SortingRecord record : (ArrayList<ImageDatabaseHelper.SortingRecord>) folderResults) {
            selectedFolders.add(record.path);
        }
        return selectedFolders;
    }

    public ArrayList getTagSummaries(boolean includeUntaggedTile, boolean includeHiddenTags) {
        ArrayList tagTiles = new ArrayList();

        if (!ensureDatabaseOpen())
            return tagTiles;

        String qs = "select fullpath as fullpath, image._ID as ImageId, imagetag.tagid as id, count(*) as NumImages from imagetag, image where image._id=imagetag.imageid ";
        qs += Utils.getVisibilityClause(true);
        qs += Utils.getFolderFilterClause("");
        qs += Utils.getRatingFilterClause("");
        // HAVING drops any tag group whose newest lastmodifieddate is null or 0. fullpath and
        // ImageId are not aggregated, so each tile's thumbnail comes from a single row that SQLite
        // picks from the group.
        qs += " group by imagetag.tagid having (max(lastmodifieddate))";

        Cursor c = database.rawQuery(qs, null);

        c.moveToFirst();

        int tagIdColumnIndex = c.getColumnIndex("id");
        int numImagesColumnIndex = c.getColumnIndex("NumImages");
        int fullPathColumnIndex = c.getColumnIndex("fullpath");
        int imageIdColumnIndex = c.getColumnIndex("ImageId");

        ArrayList tags = new ArrayList();
        loadTags(tags, includeHiddenTags);

        TreeMap tagTitleMap = new TreeMap();
        for (Object o : tags) {
            ToolbarItem tagBarItem = (ToolbarItem) o;
            tagTitleMap.put(tagBarItem.itemId, tagBarItem);
        }
        while (!c.isAfterLast()) {
            int tagId = c.getInt(tagIdColumnIndex);
            int numImages = c.getInt(numImagesColumnIndex);
            String fullpath = c.getString(fullPathColumnIndex);
            int imageId = c.getInt(imageIdColumnIndex);

            // Tiles are built only for tags that loadTags returned. Counts for tags missing from
            // that list, such as hidden ones when includeHiddenTags is false, are dropped.
            ToolbarItem tagBarItem = (ToolbarItem) tagTitleMap.get(tagId);
            if (tagBarItem != null) {
                TextValueItem ti = new TextValueItem();

                tagTiles.add(ti);
                ti.count = numImages;
                ti.title = ti.text = tagBarItem.title;
                ti.locked = tagBarItem.isLocked;
                ti.metadata.setSource(imageId, fullpath);
                ti.itemId = tagBarItem.itemId;
                ti.rank = tagBarItem.transientOrder;
                if (tagBarItem.transientLabel != null) {
                    // This second setSource replaces the image source set above, so a tile with a
                    // transient label shows rank and label instead of the sample image.
                    ti.metadata.setSource(ti.rank, tagBarItem.transientLabel);
                }
            }
            c.moveToNext();
        }
        c.close();

        if (includeUntaggedTile) {
            qs = "select count(*) as NumImages, fullpath, _ID, 1 from Image where ";
            qs += Utils.getVisibilityClause(false);
            qs += Utils.getFolderFilterClause("");
            qs += Utils.getRatingFilterClause("");
            // Grouping by column 4, the constant 1, folds all untagged images into one row, so
            // count(*) is their total. If there are no untagged images, no row comes back and no
            // tile is added.
            qs += " and _ID not in (select distinct ImageId from ImageTag) group by 4 having (max(lastmodifieddate))";
            Cursor c2 = database.rawQuery(qs, null);
            c2.moveToFirst();

            if (!c2.isAfterLast()) {
                int numImages = c2.getInt(0);
                String fullpath = c2.getString(1);
                int imageId = c2.getInt(2);

                TextValueItem ti = new TextValueItem();
                tagTiles.add(ti);
                ti.itemId = 0;
                ti.text = "";
                ti.title = AppState.appContext.getResources().getString(R.string.general_untagged);
                ti.count = numImages;
                ti.metadata.setSource(imageId, fullpath);
            }

            c2.close();
        }
        return tagTiles;
    }

    public void countItemsByType(SerializableItem item) {
        if (!ensureDatabaseOpen())
            return;
        QueryBuilder sb = new QueryBuilder();
        sb.setSource(item.label);
        String from = sb.build(item.itemId, Utils.getDefaultFilter());

        String qs = "select IsVideo, count(*) as NumItems from (";
        qs = qs + from + ") group by IsVideo";

        Cursor c = database.rawQuery(qs, null);

        c.moveToFirst();

        while (!c.isAfterLast()) {
            int isVideo = c.getInt(0);
            int num = c.getInt(1);

            // Any nonzero IsVideo counts as video. A kind with no rows leaves its field unchanged
            // rather than setting it to 0.
            if (isVideo == 0)
                item.imageCount = num;
            else
                item.videoCount = num;

            c.moveToNext();
        }
        c.close();
    }

    public void loadAlbumCover(ListItem listItem) {
        if (!ensureDatabaseOpen())
            return;
        ImageDatabaseHelper.SharingUsageRecord folderTrackingRecord = AppState.storageHelper.getFolderData(listItem.folderPath);
        // A nonzero count on the folder record is used as the Image _ID of the chosen cover.
        if (folderTrackingRecord != null && folderTrackingRecord.count != 0) {
            Cursor c = database.rawQuery("select FullPath, _ID from Image where _ID = ?", new String[]{Integer.toString(folderTrackingRecord.count)});
            c.moveToFirst();

            if (!c.isAfterLast()) {
                listItem.rank = c.getInt(1);
                listItem.metadata.setSource(c.getInt(1), c.getString(0));
            }
            c.close();
        }
        else {
            // With no chosen cover, rank is 0 and the newest file in the folder is used. An empty
            // folder gets setSource(0, null).
            listItem.rank = 0;
            Cursor c = database.rawQuery("select FullPath, _ID from Image where Folder = ? order by LastModifiedDate desc limit 1", new String[]{listItem.folderPath});
            c.moveToFirst();

            if (!c.isAfterLast()) {
                listItem.metadata.setSource(c.getInt(1), c.getString(0));
            }
            else
                listItem.metadata.setSource(0, null);

            c.close();
        }
    }

    public void deleteVirtualFolders(ArrayList folderIds) {
        if (!ensureDatabaseOpen())
            return;

        if (folderIds == null || folderIds.isEmpty())
            return;

        database.beginTransaction();

        try {
            for (Object o : folderIds) {
                Integer folderId = (Integer) o;

                if (folderId == null)
                    continue;

                String[] whereArgs = new String[]{Integer.toString(folderId)};

                database.delete("VirtualFolderChildren", "VirtualFolderId=?", whereArgs);
                // Children are deleted before their parent folder, and the whole list commits or
                // rolls back together. Null ids are skipped.
                database.delete("VirtualFolder", "_ID=?", whereArgs);
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }

    }

    public ImageResult getFirstImageInAlbum(int albumId) {
        if (!ensureDatabaseOpen())
            return null;
        ImageDatabaseHelper.AlbumImageQuery collection = getAlbum(albumId);

        if (collection == null)
            return null;
        Cursor c = null;

        ImageDatabaseHelper.ThumbnailRecord sortSettings = AppState.storageHelper.getSortSettings(FolderType.ALBUM, null, albumId);
        AppState.SortMode smi;
        if (sortSettings != null) {
            smi = Utils.getSortOrderFromName(sortSettings.thumbnailId);
        }
        else {
            smi = AppState.defaultSortMode;
        }
        String sortOrderClause = getSortOrderClause(smi);

        // albumType 0 is a plain album with member rows in ImageAlbum. Any other value is a smart
        // album, which always sorts by newest LastModifiedDate and ignores the saved sort
        // settings.
        if (collection.albumType == 0) {
            String qs = "select FullPath, _ID from Image where _ID in (select ImageId from ImageAlbum where AlbumId=" + collection.albumId + ") ";
            qs += Utils.getVisibilityClause(true);
            qs += Utils.getFolderFilterClause("");
            qs += " order by " + sortOrderClause + " limit 1";
            c = database.rawQuery(qs, null);
        }
        else {
            // Smart album: the cover comes from its own filter
            QueryBuilder sb = new QueryBuilder();
            sb.setSource(collection.folderPath);
            String whereClause = sb.buildWhereClause();
            // " and " is added only when the filter is not empty, so an empty smart album filter
            // leaves no dangling "and".
            if (whereClause.length() != 0)
                whereClause = " and " + whereClause;

            String qs = "select FullPath, _ID from Image where ";
            // Called with false because it directly follows "where". The calls with true follow an
            // existing condition.
            qs += Utils.getVisibilityClause(false);
            qs += whereClause;
            qs += " order by LastModifiedDate desc limit 1";
            c = database.rawQuery(qs, null);
        }

        c.moveToFirst();

        ImageResult sfri = null;
        if (!c.isAfterLast()) {
            sfri = new ImageResult(c.getInt(1), c.getString(0));
        }

        c.close();

        return sfri;
    }

    public ArrayList getTagsForImage(int imageId) {
        if (!ensureDatabaseOpen())
            return null;
        ArrayList tagResultList = new ArrayList();

        Cursor c = database.rawQuery("select _ID, Tag from Tag where _ID in (select TagId from ImageTag where ImageId=" + imageId + ")", null);

        c.moveToFirst();

        while (!c.isAfterLast()) {
            ImageDatabaseHelper.LastUpdateRecord result = new ImageDatabaseHelper.LastUpdateRecord();
            result.id = c.getInt(0);
            result.name = c.getString(1);

            tagResultList.add(result);
            c.moveToNext();
        }

        c.close();

        return tagResultList;
    }

    public void loadQuickLinks() {
        if (!ensureDatabaseOpen())
            return;
        // Links without an OrderId sort after ordered ones, as long as real OrderIds stay below
        // 100000. _ID breaks ties so the order stays stable.
        String qs = "select Title, LinkType, FullPath, ItemValue, ItemValueStr, _ID, OrderId from QuickLink order by IFNULL(OrderId, 100000), _ID";
        Cursor c = database.rawQuery(qs, null);
        if (c == null)
            return;

        // The list is cleared and refilled while holding the lock, so other code that takes the
        // same lock never sees it half built. A null cursor returns before this point and leaves
        // the old list in place.
        synchronized (AppState.crashReporter.lock) {
            AppState.crashReporter.clear();

            int linkTypeColumnIndex = c.getColumnIndex("LinkType");
            int fullPathColumnIndex = c.getColumnIndex("FullPath");
            int itemValueColumnIndex = c.getColumnIndex("ItemValue");
            int itemValueStringColumnIndex = c.getColumnIndex("ItemValueStr");
            int idColumnIndex = c.getColumnIndex("_ID");
            int titleColumnIndex = c.getColumnIndex("Title");
            int orderIdColumnIndex = c.getColumnIndex("OrderId");

            c.moveToFirst();

            while (!c.isAfterLast()) {
                String path = c.getString(fullPathColumnIndex);

                int type = c.getInt(linkTypeColumnIndex);
                int itemValue = c.getInt(itemValueColumnIndex);
                String itemValueStr = c.getString(itemValueStringColumnIndex);
                int savedId = c.getInt(idColumnIndex);

                String title = c.getString(titleColumnIndex);

                // A null OrderId is passed on as 0.
                int orderId = c.isNull(orderIdColumnIndex) ? 0 : c.getInt(orderIdColumnIndex);
                QuickLinkRequest request = createListItem(savedId, orderId, type, path, itemValue, itemValueStr, title);
                if (request != null) {
                    AppState.crashReporter.add(request);
                }

                c.moveToNext();
            }
        }

        c.close();
    }

    public void setProtected(boolean isProtected, String path, final String uniqueIdentifier) {
        ContentValues values = new ContentValues();

        if (isProtected) {
            values.put("IsProtected", 1);
            values.put("ProtectedUniqueId", uniqueIdentifier);
        }
        else {
            values.put("IsProtected", 0);
            // The unique id is cleared together with the flag, so an unprotected row never keeps a
            // stale id.
            values.putNull("ProtectedUniqueId");
        }

        database.update("Image", values, "FullPath = ?", new String[]{path});
    }

    public boolean isItemInList(String path, Integer id) {
        if (!ensureDatabaseOpen())
            return false;
        int tagId = findTagId(path, id);
        // findTagId returns -1 for "not found".
        return (tagId != -1);
    }

    public ImageResult getFirstImageInCloudFolder(int cloudProviderId, String cloudFolder) {
        if (!ensureDatabaseOpen())
            return null;
        String qs = "select FullPath, Image._ID from Image ";
        qs += "where Folder=? and CloudProviderId=" + cloudProviderId;
        qs += Utils.getVisibilityClause(true);
        qs += Utils.getFolderFilterClause("");
        qs += " order by LastModifiedDate desc";

        Cursor c = database.rawQuery(qs, new String[]{cloudFolder});
        c.moveToFirst();

        ImageResult sfri = null;

        if (!c.isAfterLast()) {
            sfri = new ImageResult(c.getInt(1), c.getString(0));
        }

        c.close();

        return sfri;
    }

    public ImageDatabaseHelper.AlbumRecord getTagGroup(int tagGroupId) {
        ArrayList tagGroups = getTagGroups("where _ID=" + tagGroupId);

        if (tagGroups.size() == 0)
            return null;
        // Only the first matching group is used. imageIds is filled with its TagId values.
        ImageDatabaseHelper.AlbumRecord fg = (ImageDatabaseHelper.AlbumRecord) tagGroups.get(0);

        Cursor c = database.rawQuery("select TagId from TagsGroupTag where TagGroupId =" + tagGroupId, null);

        c.moveToFirst();

        while (!c.isAfterLast()) {
            int f = c.getInt(0);

            fg.imageIds.add(f);

            c.moveToNext();
        }

        c.close();

        return fg;
    }

    public ImageDatabaseHelper.ThumbnailRecord getSortSettings(int type, String folder, int id) {
        if (!ensureDatabaseOpen())
            return null;
        ImageDatabaseHelper.ThumbnailRecord selectedRecord = null;
        String qs;
        Cursor c = null;

        // A FOLDER with no path has no Sorting row to look up, so null is returned without a
        // query.
        if (type == FolderType.FOLDER && folder == null)
            return selectedRecord;

        // A SPECIAL_FOLDER with a null folder falls through to the last branch and is matched by
        // ItemType alone. Only the first matching row is used.
        if (((type == FolderType.FOLDER || type == FolderType.SPECIAL_FOLDER) && folder != null)) {
            qs = "select _ID, SortType, ManualSortOrder from Sorting where FullPath=?";
            c = database.rawQuery(qs, new String[]{folder});
        }
        else if (type == FolderType.ALBUM || type == FolderType.TAG || type == FolderType.RATING || type == FolderType.DATE) {
            qs = "select _ID, SortType, ManualSortOrder from Sorting where ItemType=" + type + " and ItemValue=" + id;
            c = database.rawQuery(qs, null);
        }
        else {
            qs = "select _ID, SortType, ManualSortOrder from Sorting where ItemType=" + type;
            c = database.rawQuery(qs, null);
        }

        if (c != null) {
            c.moveToFirst();

            if (!c.isAfterLast()) {
                int retId = c.getInt(0);
                int sortType = c.getInt(1);
                String manualSortOrder = c.getString(2);

                selectedRecord = new ImageDatabaseHelper.ThumbnailRecord(retId, sortType, manualSortOrder);
            }

            c.close();
        }

        return selectedRecord;
    }

    public boolean setInSync(int id, int value) {
        if (!ensureDatabaseOpen())
            return false;
        ContentValues values = new ContentValues();
        values.put("InSync", value);

        database.update("Image", values, "_ID=?", new String[]{Integer.toString(id)});

        return true;
    }

    public void renameTag(int tagId, String newName) {
        if (!ensureDatabaseOpen())
            return;
        try {
            // The rename and the InSync reset for every image carrying the tag commit together or
            // not at all.
            database.beginTransactionNonExclusive();
            String updateSql = "update Tag set Tag=? where _ID=" + tagId;
            database.execSQL(updateSql, new Object[]{newName});

            updateSql = "update Image set InSync=0 where _ID in (select ImageId from ImageTag where TagID=" + tagId + ")";
            database.execSQL(updateSql);

            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    public ImageResult getFirstImageInFolder(String folder) {
        if (!ensureDatabaseOpen())
            return null;
        ImageDatabaseHelper.ThumbnailRecord sortSettings = AppState.storageHelper.getSortSettings(FolderType.FOLDER, folder, -1);
        AppState.SortMode smi;
        if (sortSettings != null) {
            smi = Utils.getSortOrderFromName(sortSettings.thumbnailId);
        }
        else {
            smi = AppState.defaultSortMode;
        }
        String sortOrderClause = getSortOrderClause(smi);
        String qs = "select FullPath, _ID from Image where Folder=? ";
        qs += Utils.getVisibilityClause(true);
        qs += Utils.getFolderFilterClause("");
        qs += " order by " + sortOrderClause;
        Cursor c = database.rawQuery(qs, new String[]{folder});

        c.moveToFirst();

        ImageResult sfri = null;

        if (!c.isAfterLast()) {
            sfri = new ImageResult(c.getInt(1), c.getString(0));
        }

        c.close();

        return sfri;
    }

    public ArrayList getTagGroups(String whereClause) {
        // whereClause is inserted as is, so callers pass either "" for all groups or a full "where
        // ..." text.
        Cursor c = database.rawQuery("select *  from TagsGroup " + whereClause + " order by Name COLLATE NOCASE ASC", null);
        ArrayList tagGroupList = new ArrayList();

        if (c.moveToFirst()) {
            int indexIndex = c.getColumnIndex("_ID");
            int nameIndex = c.getColumnIndex("Name");
            int numRecentTagsIndex = c.getColumnIndex("NumRecentTags");
            int numMostUsedTagsIndex = c.getColumnIndex("NumMostUsedTags");

            while (!c.isAfterLast()) {
                int index = c.getInt(indexIndex);
                String name = c.getString(nameIndex);
                int numRecentTags = c.getInt(numRecentTagsIndex);
                int numMostUsedTags = c.getInt(numMostUsedTagsIndex);

                tagGroupList.add(new ImageDatabaseHelper.AlbumRecord(index, name, numRecentTags, numMostUsedTags));
                c.moveToNext();
            }
        }

        c.close();

        return tagGroupList;
    }

    public boolean markImageDeleted(int imageId) {
        if (!ensureDatabaseOpen())
            return false;

        // Suffix the path with the id so the deleted row no longer clashes with a new file at the same path
        String qs = "update Image set IsProtected=0, DeleteDate = " + System.currentTimeMillis();
        // The deleted row keeps its data but gets a new path, e.g. "/pics/a.jpg" with _ID 42
        // becomes "/pics/a.jpg_42". IsProtected is cleared and DeleteDate stores the current time
        // in milliseconds.
        qs += ", FullPath=FullPath || '_' || _ID where  _ID = " + imageId;
        database.execSQL(qs);

        return true;
    }

    public void setFavorite(ArrayList selectedItems, int newValue, boolean saveMetadata) throws IOException, StorageException {
        String commaSeparatedList = joinImageIds(selectedItems);
        String qs = "update Image set InSync=0, IsFavorite = " + newValue + " where _ID in (" + commaSeparatedList + ")";

        database.execSQL(qs);

        for (Object o : selectedItems) {
            ThumbnailItem item = (ThumbnailItem) o;
            item.levelValue = newValue;
        }

        // Metadata is written to files only when the caller asks and the global setting allows it.
        // The database update and in-memory levelValue are applied in either case.
        if (saveMetadata && AppState.isMetadataSavingEnabled) {
            saveMetadataList(selectedItems);
        }
    }

    public boolean exportImage(ThumbnailItem tvi, PhotoExtras pr, boolean saveExif) throws IOException {
        // Metadata is written to a temporary file first, then copied over the original
        String tempFileName = AppState.getTempDirectoryPath() + "/" + tvi.mimeName + ".zacasno";

        // A leftover temporary file from an earlier run is removed first, so the length check
        // below only sees this write.
        DocumentFile tempDocumentFile = new FileSource(tempFileName);
        if (tempDocumentFile.exists())
            tempDocumentFile.delete();

        boolean result = saveFileMetadata(tvi, pr, tempFileName, saveExif, "");

        if (!result)
            return false;

        // An empty temporary file counts as failure, so the original is never overwritten with
        // nothing.
        if (tempDocumentFile.length() == 0)
            return false;

        result = false;
        try {
            if (tvi.storageType == 3) {
                DocumentFile imageFile = DocumentFile.fromPath(tvi.buildPath(), AppState.appContext);
                result = FileOps.copy(tempDocumentFile, imageFile);
                MetadataHelper.updateMetadata(tvi);
            }
            else if (tvi.storageType == 0) {
                DocumentFile existingDocumentFile = DocumentFile.fromPath(tvi.path, AppState.appContext);
                // Read before the rename and copy, because both can change the file's modification
                // time.
                long lastModifiedTicks = Utils.getLastModifiedTime(existingDocumentFile, tvi);
                DocumentFile backupFile = DocumentFile.fromPath(existingDocumentFile.getPath() + UUID.randomUUID().toString(), AppState.appContext);
                result = existingDocumentFile.renameTo(backupFile);
                if (result) {
                    result = FileOps.copy(tempDocumentFile, existingDocumentFile);
                    if (AppState.preserveLastModifiedDate) {
                        existingDocumentFile.setLastModified(lastModifiedTicks);
                    }
                    if (result) {
                        result = backupFile.delete();
                        setLastModifiedDate(tvi.index, existingDocumentFile.lastModified());
                    }
                }
            }
        } finally {
            // Runs on every path, including exceptions, so the temporary file never outlives the
            // call.
            tempDocumentFile.delete();
        }

        return result;
    }

    public ImageResult getFirstImageInFolderTree(String folder) {
        if (!ensureDatabaseOpen())
            return null;
        ImageDatabaseHelper.ThumbnailRecord sortSettings = AppState.storageHelper.getSortSettings(FolderType.FOLDER, folder, -1);
        AppState.SortMode smi;
        if (sortSettings != null) {
            smi = Utils.getSortOrderFromName(sortSettings.thumbnailId);
        }
        else {
            smi = AppState.defaultSortMode;
        }
        String sortOrderClause = getSortOrderClause(smi);
        String qs = "select FullPath, _ID from Image where Folder like ? ";
        qs += Utils.getVisibilityClause(true);
        qs += Utils.getFolderFilterClause("");
        qs += " order by " + sortOrderClause;
        // Prefix match on Folder: "/DCIM" matches "/DCIM/Camera" and also "/DCIM2".
        Cursor c = database.rawQuery(qs, new String[]{folder + "%"});

        c.moveToFirst();

        ImageResult sfri = null;

        if (!c.isAfterLast()) {
            sfri = new ImageResult(c.getInt(1), c.getString(0));
        }

        c.close();

        return sfri;
    }

    public void loadCoverImage(ListItem li, boolean strictMode) {
        if (!ensureDatabaseOpen())
            return;
        Cursor c = null;

        // A nonzero rank is taken as an explicit cover image _ID.
        if (li.rank != 0) {
            c = database.rawQuery("select * from Image where _ID =" + li.rank, null);
            c.moveToFirst();
        }

        // The album fallback runs only in strict mode. Otherwise a missing cover leaves li
        // untouched. Up to 4 rows are fetched but only the first is read.
        if ((c == null || c.isAfterLast()) && strictMode) {
            if (c != null)
                c.close();

            String qs = "select * from Image where _ID in (select ImageId from ImageAlbum where AlbumId=" + li.itemId + ")";
            qs += Utils.getVisibilityClause(true);
            qs += Utils.getFolderFilterClause("");
            qs += " order by DatePhotoTaken desc limit 4";

            c = database.rawQuery(qs, null);
            c.moveToFirst();
        }

        if (c != null) {
            int isVideoColumnIndex = c.getColumnIndex("IsVideo");
            if (!c.isAfterLast()) {
                li.metadata.setSource(c.getInt(c.getColumnIndex("_ID")), c.getString(c.getColumnIndex("FullPath")));
                li.selected = (c.getInt(isVideoColumnIndex) == 1);
            }
            c.close();
        }
    }

    public boolean updateImagePath(int referenceId, DocumentFile updatedFile) {
        if (!ensureDatabaseOpen())
            return false;

        // Clearing DeleteDate and writing the real path back makes the row live again, undoing
        // markImageDeleted.
        String qs = "update Image set DeleteDate = null, FullPath = ?, ImageName = ?  where _ID = " + referenceId;
        database.execSQL(qs, new String[]{updatedFile.getPath(), updatedFile.getName()});

        return true;
    }

    public void loadLastModifiedDate(SerializableItem ti) {
        if (!ensureDatabaseOpen())
            return;

        String qs;
        Cursor c = null;

        // sortKey 0 means a plain album. Other values build the query from the smart album
        // definition in label.
        if (ti.sortKey == 0) {
            qs = "select * from Image where _ID in (select ImageId from ImageAlbum where AlbumId=" + ti.itemId + ")";
            qs += Utils.getVisibilityClause(true);
            qs += Utils.getFolderFilterClause("");
            qs += " order by LastModifiedDate desc";
            c = database.rawQuery(qs, null);
        }
        else {
            QueryBuilder sb = new QueryBuilder();
            sb.setSource(ti.label);
            String from = sb.build(ti.itemId, Utils.getDefaultFilter());
            qs = "select * from (";
            qs = qs + from + ") ";
            qs += " order by LastModifiedDate desc";

            c = database.rawQuery(qs, null);

        }

        if (c == null)
            return;

        c.moveToFirst();
        int lastModifiedDateIndex = c.getColumnIndex("LastModifiedDate");
        if (!c.isAfterLast()) {
            // LastModifiedDate is read as epoch milliseconds. With no rows, ti.lastModifiedDate
            // keeps its previous value.
            ti.lastModifiedDate = new java.util.Date(c.getLong(lastModifiedDateIndex));
        }
        c.close();
    }

    public void addExcludedFolders(ArrayList folderPathList) {
        if (!ensureDatabaseOpen())
            return;
        database.beginTransactionNonExclusive();
        try {
            for (Object o : folderPathList) {
                String folderPath = (String) o;
                // Images are removed from the database before the folder is recorded as excluded,
                // all inside one transaction.
                AppState.storageHelper.deleteImagesInFolder(folderPath);

                ContentValues values = new ContentValues();
                values.put("FullPath", folderPath);
                // Insert errors, such as a path that is already excluded, are ignored, so the
                // transaction still commits the image deletions.
                try {
                    database.insert("ExcludedFolder", null, values);
                } catch (Exception ignored) {
                }
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    public ImageResult getFirstImageByRating(int rating) {
        if (!ensureDatabaseOpen())
            return null;
        ImageDatabaseHelper.ThumbnailRecord sortSettings = AppState.storageHelper.getSortSettings(FolderType.RATING, null, rating);
        AppState.SortMode smi;
        if (sortSettings != null) {
            smi = Utils.getSortOrderFromName(sortSettings.thumbnailId);
        }
        else {
            smi = AppState.defaultSortMode;
        }
        String sortOrderClause = getSortOrderClause(smi);

        String qs = "select FullPath, Image._ID from Image where Rating= " + rating;
        qs += Utils.getVisibilityClause(true);
        qs += Utils.getFolderFilterClause("");

        qs += " order by " + sortOrderClause;
        Cursor c = database.rawQuery(qs, null);

        c.moveToFirst();

        ImageResult sfri = null;

        if (!c.isAfterLast()) {
            sfri = new ImageResult(c.getInt(1), c.getString(0));
        }

        c.close();

        return sfri;
    }

}
