package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.evsario.photo.R;
import com.evsario.photo.AppState;
import com.evsario.photo.FolderType;
import com.evsario.photo.Utils;
import com.evsario.photo.ImageRef;
import com.evsario.photo.MediaMetadata;
import app.adapters.ListItem;
import app.adapters.IndexedItem;
import app.adapters.TextValueItem;
import app.adapters.ToolbarItem;
import app.adapters.ThumbnailItem;
import app.drive.FolderItem;
import exceptions.StorageException;
import files.FileOps;
import files.StorageFile;
import pool.BitmapOptionsFactory;
import pool.ObjectPool;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

// Loads, updates and removes image, tag, album, virtual folder and cloud folder rows.
public class ImageDatabase {
    /**
     * Static, so one pool of 50 is shared by every ImageDatabase instance.
     */
    public static ObjectPool cache = new ObjectPool(new BitmapOptionsFactory(), 50);
    public volatile SQLiteDatabase database = null;
    public String databaseName;

    public void loadImageRequest(TextValueItem imageRequest) {
        if (!ensureDatabaseOpen())
            return;

        AppState.SortMode sortMode = AppState.defaultSortMode;
        // A per-tag sort setting overrides the default sort mode; its thumbnailId field holds the
        // sort mode value.
        ImageDatabaseHelper.ThumbnailRecord sortSettings = AppState.storageHelper.getSortSettings(FolderType.TAG, null, imageRequest.itemId);
        if (sortSettings != null) {
            sortMode = Utils.toSortMode(sortSettings.thumbnailId);
        }
        String orderBy = getSortOrderClause(sortMode);

        // Set when the image whose id is in rank exists; it decides how the rows of the list query
        // are used below.
        boolean isSeekedImageFound = false;
        Cursor cursor;
        // A tag
        if (imageRequest.itemId != 0) { // Tag is not untagged
            // Attempt to load the requested image first
            if (imageRequest.rank != 0) {
                cursor = database.rawQuery("select * from Image where _ID =" + imageRequest.rank, null);
                cursor.moveToFirst();
                if (!cursor.isAfterLast()) {
                    int isVideoIndex = cursor.getColumnIndex("IsVideo");
                    int fullPathIndex = cursor.getColumnIndex("FullPath");
                    int idIndex = cursor.getColumnIndex("_ID");
                    imageRequest.selected = cursor.getInt(isVideoIndex) == 1;
                    imageRequest.metadata.setSourceAndFlag(cursor.getInt(idIndex), cursor.getString(fullPathIndex), imageRequest.selected);
                    isSeekedImageFound = true;
                }
                cursor.close();
            }

            String query = "select _ID, FullPath, IsVideo from Image" +
                    " where _ID in " +
                    "(select ImageId from imagetag where tagid=" + imageRequest.itemId + ")"
                    + Utils.getWhereFilter(true)
                    + Utils.getWhereSuffix("")
                    + " order by " + orderBy + ", _ID desc limit 4";
            cursor = database.rawQuery(query, null);
        }
        // Untagged
        else {
            // The untagged list has no order by, so the chosen sort mode does not apply here.
            cursor = database.rawQuery("select _ID, FullPath, IsVideo from Image" +
                    " where _ID not in (select ImageId from ImageTag)"
                    + Utils.getWhereFilter(true)
                    + Utils.getWhereSuffix("")
                    + " limit 4", null);
        }

        cursor.moveToFirst();
        int fullPathImageIndex = cursor.getColumnIndex("FullPath");
        int isVideoIndex = cursor.getColumnIndex("IsVideo");
        int idIndex = cursor.getColumnIndex("_ID");
        int i = 0;

        while (cursor.isAfterLast() == false) {
            // When the requested image was found above, every row from the list query becomes an
            // extra reference. Otherwise the first row becomes the main image and the rest become
            // references. With limit 4 that is at most one main image plus three references, or
            // four references.
            if (i == 0 && !isSeekedImageFound) {
                imageRequest.metadata.setSourceAndFlag(cursor.getInt(idIndex), cursor.getString(fullPathImageIndex), cursor.getInt(isVideoIndex) == 1);
            } else {
                ImageRef imageRef = new ImageRef();
                imageRequest.tags.add(imageRef);
                imageRef.setSourceAndFlag(cursor.getInt(idIndex), cursor.getString(fullPathImageIndex), cursor.getInt(isVideoIndex) == 1);
            }
            cursor.moveToNext();
            i++;
        }
        cursor.close();
    }

    public ArrayList getVirtualFolders() {
        if (!ensureDatabaseOpen())
            return null;

        ArrayList result = new ArrayList();
        SQLiteDatabase db = database;

        // Virtual folders
        Cursor cursor = db.rawQuery("select * from VirtualFolder", null);
        // A null cursor gives an empty list, while an unopened database gives null.
        if (cursor == null)
            return result;
        int idIndex = cursor.getColumnIndex("_ID");
        int titleIndex = cursor.getColumnIndex("Title");
        int parentIdIndex = cursor.getColumnIndex("ParentId");
        cursor.moveToFirst();
        while (cursor.isAfterLast() == false) {
            long vfId = cursor.getLong(idIndex);
            String title = cursor.getString(titleIndex);
            long parentId = cursor.getLong(parentIdIndex);
            result.add(new ImageDatabaseHelper.TagRecord(vfId, title, parentId));
            cursor.moveToNext();
        }
        cursor.close();

        return result;
    }

    public void pinAlbums(ArrayList idsList) {
        if (!ensureDatabaseOpen())
            return;

        // A null or empty list writes nothing, so the query never gets an empty "in ()" list.
        if (idsList != null && idsList.size() != 0) {
            String ids = Utils.joinIds(idsList);
            String qry = "";
            qry += "update Album set IsPinned=1";
            qry += " where _ID in (" + ids + ")";
            AppState.storageHelper.database.execSQL(qry);
        }
    }

    public void updateFolderThumbnails(final ArrayList list) {
        if (!ensureDatabaseOpen())
            return;

        String query = "select * from FolderData";
        Cursor cursor = database.rawQuery(query, null);
        cursor.moveToFirst();

        int folderIndex = cursor.getColumnIndex("FullPath");
        int imageIndex = cursor.getColumnIndex("ThumbnailImageId");
        while (!cursor.isAfterLast()) {
            String folder = cursor.getString(folderIndex);
            int imageId = cursor.getInt(imageIndex);

            ListItem foundItem = null;
            // Only the first list item whose folderPath matches a FolderData row gets that row's
            // thumbnail id in rank. Items without a row keep their rank.
            for (Object o : list) {
                ListItem ii = (ListItem) o;
                if (ii.folderPath != null && ii.folderPath.equals(folder)) {
                    foundItem = ii;
                    break;
                }
            }

            if (foundItem != null)
                foundItem.rank = imageId;

            cursor.moveToNext();
        }
        cursor.close();
    }

    public void setLastModifiedDate(int imageId, long date) {
        if (!ensureDatabaseOpen())
            return;
        database.execSQL("update Image set LastModifiedDate = " + date + " where _ID=" + imageId);
    }

    public HashMap getImagePathIds() {
        HashMap result = new HashMap();
        // Returns null, not the empty map, when the database cannot be opened.
        if (!ensureDatabaseOpen())
            return null;
        Cursor cursor = database.rawQuery("select _ID, FullPath from Image", null);
        if (cursor == null)
            return result;

        cursor.moveToFirst();
        while (cursor.isAfterLast() == false) {
            int imageId = cursor.getInt(0);
            String path = cursor.getString(1);
            // Keyed by path, so if two rows share a path the later row's id wins.
            result.put(path, imageId);
            cursor.moveToNext();
        }
        cursor.close();
        return result;
    }

    public void pinTags(ArrayList idsList) {
        if (!ensureDatabaseOpen())
            return;

        // A null or empty list writes nothing, so the query never gets an empty "in ()" list.
        if (idsList != null && idsList.size() != 0) {
            String ids = Utils.joinIds(idsList);
            String qry = "";
            qry += "update Tag set IsPinned=1";
            qry += " where _ID in (" + ids + ")";
            AppState.storageHelper.database.execSQL(qry);
        }
    }

    public void setVirtualFolderChildren(final long virtualFolderId, final ArrayList folderPaths) {
        if (!ensureDatabaseOpen())
            return;

        final String virtualFolderIdStr = Long.toString(virtualFolderId);
        final SQLiteDatabase db = database;

        // The delete and the inserts run in one transaction. If any insert throws, nothing is
        // committed and the previous children stay.
        db.beginTransaction();
        try {
            // Delete any existing children
            db.delete("VirtualFolderChildren", "VirtualFolderId=?", new String[]{virtualFolderIdStr});

            String path;
            ContentValues values = new ContentValues();
            for (Object o : folderPaths) {
                path = (String) o;
                // One ContentValues is reused, so it is cleared before each row.
                values.clear();
                values.put("VirtualFolderId", virtualFolderId);
                values.put("FolderPath", path);
                db.insert("VirtualFolderChildren", null, values);
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public String[] getAutocompleteTerms() {
        if (!ensureDatabaseOpen())
            return null;

        String[] result = null;
        Cursor cursor = database.rawQuery("select SearchTerm from Autocomplete order by InsertDate desc", null);
        if (cursor == null)
            return null;
        int count = cursor.getCount();
        // No terms gives null rather than an empty array. Terms come newest first.
        if (count <= 0) {
            cursor.close();
            return null;
        }
        result = new String[count];
        cursor.moveToFirst();
        int i = 0;
        while (cursor.isAfterLast() == false) {
            result[i] = cursor.getString(0);
            cursor.moveToNext();
            i++;
        }
        cursor.close();
        return result;
    }

    public ArrayList getAlbumImagePaths(long albumId) {
        ArrayList result = new ArrayList();
        // Unlike most methods here, an unopened database gives an empty list, not null.
        if (!ensureDatabaseOpen())
            return result;

        String query = "select FullPath from ImageAlbum, Image where ImageAlbum.AlbumId = " + albumId + " and Image._ID == ImageAlbum.ImageID";
        Cursor cursor = database.rawQuery(query, null);
        if (cursor == null)
            return result;

        cursor.moveToFirst();
        while (cursor.isAfterLast() == false) {
            result.add(cursor.getString(0));
            cursor.moveToNext();
        }
        cursor.close();
        return result;
    }

    public String protectImages(ArrayList list, long folderId) throws IOException {
        if (!ensureDatabaseOpen())
            return null;

        // First get the list of protected images associated with this folder
        ArrayList imageIds = getProtectedFolderImageIds(folderId);

        // Remove them from any albums
        removeImagesFromAllAlbums(list);

        String errorMessage = null;
        StorageFile source;
        StorageFile destination;

        int cnt = 0;
        String uuid;
        for (Object o : list) {
            ThumbnailItem itemInfo = (ThumbnailItem) o;

            // Each protected copy gets a fresh random name, so nothing of the original path shows
            // in the protected file name.
            uuid = UUID.randomUUID().toString();

            source = StorageFile.fromPath(itemInfo.path, AppState.appContext);
            destination = StorageFile.fromPath(Utils.getProtectedFilePath(uuid), AppState.appContext);

            // Order per item is copy, delete the original, drop it from the media store, then
            // update rows. A failed copy stops the loop before the original is touched, and images
            // handled earlier in the list stay protected.
            if (FileOps.copy(source, destination) == false) {
                errorMessage = AppState.appContext.getResources().getString(R.string.general_errorWhileProtectingMedia);
                break;
            }
            source.delete();
            Utils.removeFromMediaStore(AppState.appContext, source.getUri(), itemInfo.isVideo);

            // Each image gets its own short transaction after the file has already moved, so a
            // failure on a later item never rolls back the rows of items already protected.
            database.beginTransactionNonExclusive();
            try {
                AppState.protectedFilesChanged = true;
                AppState.storageHelper.setProtected(true, itemInfo.path, uuid);

                if (imageIds.indexOf(itemInfo.index) == -1) {
                    // Insert this image
                    ContentValues values = new ContentValues();
                    values.put("ProtectedFolderId", folderId);
                    values.put("ImageId", itemInfo.index);
                    database.insert("ProtectedFolderImage", null, values);
                }
                // Album and folder covers that point at this image are cleared, so no cover keeps
                // pointing at an image that is now protected.
                database.execSQL("update Album set ThumbnailImageId = null where ThumbnailImageId = " + itemInfo.index);
                database.execSQL("update FolderData set ThumbnailImageId = null where ThumbnailImageId = " + itemInfo.index);

                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
            AppState.mediaIdGenerator.removePath(source.getPath());
            cnt++;
            Utils.reportProgress(cnt, list.size());
        }

        return errorMessage;
    }

    public void removeTagFromImage(long imageId, long tagId) {
        String qry = "delete from ImageTag where ImageId=" + imageId + " and TagId=" + tagId;
        database.execSQL(qry);
    }

    public ArrayList getCloudProviders() {
        if (!ensureDatabaseOpen())
            return null;

        ArrayList list = new ArrayList();
        Cursor cursor = database.rawQuery("select IfNull(CloudProvider.Title, CloudProvider.Username) as Title, CloudProvider._ID as _ID, Username, CloudType, FullPath as FullPath, Image._ID as ImageId, LastModifiedDate as LastModifiedDate " +
                "from CloudProvider left outer join Image on Image.cloudProviderId = CloudProvider._ID group by CloudProvider._ID having (max(IfNull(Image.LastModifiedDate, 1) + 1))", null);
        cursor.moveToFirst();
        final int idIndex = cursor.getColumnIndex("_ID");
        final int usernameIndex = cursor.getColumnIndex("Username");
        final int cloudTypeIndex = cursor.getColumnIndex("CloudType");

        final int fullPathIndex = cursor.getColumnIndex("FullPath");
        final int imageIdIndex = cursor.getColumnIndex("ImageId");

        final int titleIndex = cursor.getColumnIndex("Title");

        while (cursor.isAfterLast() == false) {
            final int id = cursor.getInt(idIndex);
            final int cloudType = cursor.getInt(cloudTypeIndex);
            final String username = cursor.getString(usernameIndex);
            final String fullPath = cursor.getString(fullPathIndex);
            final int imageId = cursor.getInt(imageIdIndex);
            String title = cursor.getString(titleIndex);
            // An empty title also falls back to the username, which IfNull alone does not cover.
            if (title != null && title.equals(""))
                title = username;

            IndexedItem fullAdapterItem = new IndexedItem();
            fullAdapterItem.itemId = id;
            fullAdapterItem.subtitle = title;
            fullAdapterItem.previousIndex = 0;
            fullAdapterItem.currentIndex = 0;
            fullAdapterItem.rank2 = cloudType;
            fullAdapterItem.tag = username;
            fullAdapterItem.metadata.setSource(imageId, fullPath);
            list.add(fullAdapterItem);
            cursor.moveToNext();
        }
        cursor.close();
        return list;
    }

    public HashMap getCloudFolderMap(String folder) {
        HashMap map = new HashMap();
        ArrayList list = getFolderLastModifiedDates(folder);
        if (list != null) {
            for (Object o : list) {
                ImageDatabaseHelper.QuickLinkRecord data = (ImageDatabaseHelper.QuickLinkRecord) o;
                // Keyed by uniqueId, so duplicates keep the last record. A null list gives an
                // empty map.
                map.put(data.uniqueId, data);
            }
        }

        return map;
    }

    public void setRating(ArrayList imageList, int rating, boolean updateMetadata) throws IOException, StorageException {
        if (!ensureDatabaseOpen())
            return;

        String ids = joinImageIds(imageList);

        // InSync=0 marks the changed rows as out of sync with their files.
        database.execSQL("update Image set Rating = " + rating + ", InSync=0 where _ID in (" + ids + ")");
        // The in-memory items are updated as well, so they match the new rows without a reload.
        for (Object o : imageList) {
            ThumbnailItem itemInfo = (ThumbnailItem) o;
            itemInfo.lastModified = rating;
            itemInfo.exifRotation = 0;
        }
        // Metadata is written to the files only when the caller asks for it and the app setting is
        // on.
        if (updateMetadata && AppState.saveMetadataToFile)
            saveMetadataList(imageList);
    }

    public String unprotectImages(ArrayList list) {
        String errorMessage = null;

        int cnt = 0;
        for (Object o : list) {
            ThumbnailItem itemInfo = (ThumbnailItem) o;

            StorageFile source = StorageFile.fromPath(Utils.getProtectedFilePath(itemInfo.pathTag), AppState.appContext);
            StorageFile destination = StorageFile.fromPath(itemInfo.path, AppState.appContext);

            // The original folder may no longer exist, so it is created before the copy.
            destination.createParentFolders();

            try {
                boolean copied = FileOps.copy(source, destination);
                // The scan runs before the copy result is checked, so it also runs for a copy that
                // failed.
                Utils.scanFile(destination.getUri());
                if (copied == false) {
                    errorMessage = AppState.appContext.getResources().getString(R.string.general_errorWhileUnprotectingMedia);
                    break;
                }
                AppState.storageHelper.setProtected(false, itemInfo.path, "");
                database.delete("ProtectedFolderImage", "ImageId=?", new String[]{Integer.toString(itemInfo.index)});

                // The protected copy is deleted only after the row is marked unprotected and
                // unlinked from its folder.
                source.delete();
            } catch (IOException e) {
                e.printStackTrace();
                // An IOException or NullPointerException returns at once and skips the rest of the
                // list; a failed copy breaks out and returns the stored message instead.
                return (e.getMessage());
            } catch (NullPointerException e) {
                return AppState.getString(R.string.general_errorUnableToPerformTask);
            }
            AppState.mediaIdGenerator.removePath(destination.getPath());
            cnt++;
            Utils.reportProgress(cnt, list.size());
        }

        return errorMessage;
    }

    public ArrayList getImages(boolean isInSlideshow) {
        ArrayList result = getIncludedFolders();
        // Shared folders are added when the setting is on or when loading for a slideshow.
        if (AppState.includeSharedFolders || isInSlideshow)
            result = addSharedFolders(result);
        return result;
    }

    public int getMaxProcessOrder() {
        // An aggregate query always returns exactly one row, holding NULL when Image is empty, so
        // the value comes from getInt on that row.
        Cursor c = database.rawQuery("select max(ProcessOrder) from Image", null);
        c.moveToFirst();
        int max = 0;
        if (c.isAfterLast() == false) {
            max = c.getInt(0);
        }
        c.close();
        return max;
    }

    public boolean hasProtectedImages() {
        // Answers true when the database cannot be opened, so callers treat that case as possibly
        // having protected images.
        if (!ensureDatabaseOpen())
            return true;

        Cursor c = this.database.rawQuery("select _ID from Image where IsProtected=1", null);
        boolean hasProtectedImages = false;
        c.moveToFirst();
        if (c.isAfterLast() == false) {
            hasProtectedImages = true;
        }
        c.close();
        return hasProtectedImages;
    }

    /**
     * Synchronized, with the null check, so concurrent or repeated calls open the database only
     * once.
     */
    public synchronized void open(Context context) {
        // Make sure ImageDatabase hasn't been opened yet
        if (database != null)
            return;

        SQLiteDatabase db = null;
        try {
            // Make sure the app's directories have been created
            AppState.createAppDirectories(context);

            ImageDatabaseHelper imageDatabaseHelper = new ImageDatabaseHelper(context, databaseName);
            db = imageDatabaseHelper.getWritableDatabase();

            // Recreate the Image table if it is missing
            if (imageDatabaseHelper.createImageSchema(db)) {
                Log.e("DatabaseWrapper", "Recovered database with missing Image table");
            }

            db.enableWriteAheadLogging();

            // The field is set only after the schema check and write-ahead logging are done, so
            // readers of this volatile field never see a half-prepared database.
            database = db;
        } catch (Exception e) {
            // On any failure the half-opened handle is closed and the field stays null.
            if (db != null)
                db.close();
            database = null;
        }
    }

    public void renameAlbum(int id, String name) {
        ContentValues values = new ContentValues();
        values.put("AlbumName", name);
        database.update("Album", values, "_ID=" + id, null);
    }

    public ArrayList getAlbumImageIds(long albumId) {
        ArrayList result = new ArrayList();
        Cursor c = database.rawQuery("select * from ImageAlbum where AlbumId = " + albumId, null);
        c.moveToFirst();
        int i0 = c.getColumnIndex("ImageId");
        while (c.isAfterLast() == false) {
            result.add(c.getInt(i0));
            c.moveToNext();
        }
        c.close();
        return result;
    }

    public MediaMetadata getImageInfo(int imageId) {
        if (!ensureDatabaseOpen())
            return null;

        MediaMetadata imageInfo = new MediaMetadata();
        Cursor cursor = this.database.rawQuery("select Rating,Longitude,Latitude,Title,Descrption, IsFavorite from Image where _ID=" + imageId, null);
        if (cursor == null)
            return null;
        cursor.moveToFirst();
        if (!cursor.isAfterLast()) {
            int ratingIndex = cursor.getColumnIndex("Rating");
            int longitudeIndex = cursor.getColumnIndex("Longitude");
            int latitudeIndex = cursor.getColumnIndex("Latitude");
            int titleIndex = cursor.getColumnIndex("Title");
            int descriptionIndex = cursor.getColumnIndex("Descrption");
            int isFavoriteIndex = cursor.getColumnIndex("IsFavorite");
            imageInfo.rotation = cursor.getInt(ratingIndex);

            // NULL longitude or latitude stays null rather than 0, so a missing value can be told
            // apart from zero.
            imageInfo.exposureTime = cursor.isNull(longitudeIndex)
                    ? null
                    : Float.valueOf(cursor.getFloat(longitudeIndex));

            imageInfo.aperture = cursor.isNull(latitudeIndex)
                    ? null
                    : Float.valueOf(cursor.getFloat(latitudeIndex));

            // Empty titles and descriptions are not added, only non-empty ones.
            if (!cursor.isNull(titleIndex)) {
                String title = cursor.getString(titleIndex);
                if (!title.equals(""))
                    imageInfo.people.add(title);
            }

            if (!cursor.isNull(descriptionIndex)) {
                String description = cursor.getString(descriptionIndex);
                if (!description.equals(""))
                    imageInfo.keywords.add(description);
            }

            imageInfo.mediaType = cursor.getInt(isFavoriteIndex);
        }
        cursor.close();

        // Tags are loaded even when no Image row matched, so a missing id still returns an object
        // holding only its tags.
        loadTagsForImage(imageId, imageInfo);

        return imageInfo;
    }

    public void addCloudChildParent(int cloudProviderId, String childCloudId, String parentCloudId) {
        if (!ensureDatabaseOpen())
            return;

        ContentValues values = new ContentValues();
        values.put("CloudProviderId", cloudProviderId);
        values.put("ChildCloudId", childCloudId);
        values.put("ParentCloudId", parentCloudId);
        database.insert("CloudChildParent", null, values);
    }

    public boolean renameFolderPaths(String oldFolder, String newFolder) {
        if (!ensureDatabaseOpen())
            return false;

        // FullPath is rebuilt as the new folder plus a slash plus the file name, so "/a/b" and
        // "x.jpg" give "/a/b/x.jpg". Only local images are changed, meaning CloudProviderId null
        // or not above 0, and only those whose Folder equals oldFolder exactly.
        database.execSQL("update Image set Folder = ?, FullPath = ? || ImageName where Folder = ? and (CloudProviderId is null or CloudProviderId<=0)", new String[]{newFolder, newFolder + "/", oldFolder});

        // Smart album definitions hold folder paths as text, so the old folder string is replaced
        // wherever it appears in their XML.
        database.execSQL("update Album set ZalteDexXml = replace(ZalteDexXML, ?, ?)  where IsZalteDex = 1", new String[]{oldFolder, newFolder});
        return true;
    }

    public void renameCloudFolder(String newName, FolderItem folderItem, int cloudProviderId) {
        if (!ensureDatabaseOpen())
            return;

        ContentValues values = new ContentValues();
        values.put("FolderName", newName);
        AppState.storageHelper.database.update("CloudFolder", values, "UniqueCloudId=? and CloudProviderId=?",
                new String[]{String.valueOf(folderItem.uniqueId), String.valueOf(cloudProviderId)});

        // Image rows with the folder's unique id and provider are renamed too, so they show the
        // new name as well.
        values.clear();
        values.put("ImageName", newName);
        AppState.storageHelper.database.update("Image", values, "CloudUniqueId=? and CloudProviderId=?",
                new String[]{String.valueOf(folderItem.uniqueId), String.valueOf(cloudProviderId)});
    }

    public ArrayList getProtectedFolderImageIds(long folderId) {
        ArrayList result = new ArrayList();
        Cursor c = database.rawQuery("select * from ProtectedFolderImage where ProtectedFolderId = " + folderId, null);
        c.moveToFirst();
        int i0 = c.getColumnIndex("ImageId");
        while (c.isAfterLast() == false) {
            result.add(c.getInt(i0));
            c.moveToNext();
        }
        c.close();
        return result;
    }

    public ArrayList getTopTagIds(int maxNumEntries) {
        ArrayList result = new ArrayList();
        // Tags are ordered by how many images carry them, most first, capped at maxNumEntries.
        String query = "select count(*) as NumImagesWithTag, TagId from ImageTag group by TagId order by NumImagesWithTag desc LIMIT " + maxNumEntries;
        Cursor cursor = database.rawQuery(query, null);
        if (cursor.moveToFirst()) {
            int tagIdIndex = cursor.getColumnIndex("TagId");
            int numImagesIndex = cursor.getColumnIndex("NumImagesWithTag");
            do {
                int id = cursor.getInt(tagIdIndex);
                int numImages = cursor.getInt(numImagesIndex);

                if (numImages > 0) {
                    result.add(id);
                }
            } while (cursor.moveToNext());

        }
        cursor.close();
        return result;
    }

    public void insertCloudFolder(String folderName, String parentFolderPath, int cloudProviderId, String uniqueCloudId, String uniqueParentId) {
        if (!ensureDatabaseOpen())
            return;

        ContentValues values = new ContentValues();
        values.put("FolderName", folderName);
        values.put("ParentFolderPath", parentFolderPath);
        values.put("CloudProviderId", cloudProviderId);
        values.put("UniqueCloudId", uniqueCloudId);
        values.put("UniqueParentId", uniqueParentId);

        database.insert("CloudFolder", null, values);
    }

    public void deleteVirtualFolderChildren(ArrayList virtualFolders) {
        if (!ensureDatabaseOpen())
            return;

        if (virtualFolders == null || virtualFolders.isEmpty())
            return;

        SQLiteDatabase db = database;
        // All deletions are committed together; null ids in the list are skipped.
        db.beginTransaction();
        try {
            for (Object o : virtualFolders) {
                Integer i = (Integer) o;
                if (i == null)
                    continue;
                db.delete("VirtualFolderChildren", "VirtualFolderId=?", new String[]{Integer.toString(i)});
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void renameCloudFolderAndChildren(String newName, FolderItem folderItem, int cloudProviderId) {
        if (!ensureDatabaseOpen())
            return;

        ContentValues values = new ContentValues();
        values.put("FolderName", newName);
        AppState.storageHelper.database.update("CloudFolder", values, "UniqueCloudId=? and CloudProviderId=?",
                new String[]{String.valueOf(folderItem.uniqueId), String.valueOf(cloudProviderId)});

        values.clear();
        // Only direct children of this folder change, meaning rows whose UniqueParentId is its id.
        // With parentPath "/Photos" and newName "Trips" their ParentFolderPath becomes
        // "/Photos/Trips".
        values.put("ParentFolderPath", folderItem.parentPath + "/" + newName);
        AppState.storageHelper.database.update("CloudFolder", values, "UniqueParentId=?",
                new String[]{String.valueOf(folderItem.uniqueId)});
    }

    public void loadTags(ArrayList list, boolean includeThumbnail) {
        Cursor cursor;
        if (!includeThumbnail) {
            // Tags are ordered by name ignoring case in both branches.
            cursor = database.rawQuery("select *  from Tag order by Tag COLLATE NOCASE ASC", null);
        } else {
            String qry = "select IsPinned, Tag._ID as _ID, Tag.Tag as Tag, ThumbnailImageId, FullPath from tag left outer join image on Thumbnailimageid = Image._id order by Tag COLLATE NOCASE ASC";
            cursor = database.rawQuery(qry, null);
        }
        if (cursor.moveToFirst()) {
            int tagIdIndex = cursor.getColumnIndex("_ID");
            int isPinnedIndex = cursor.getColumnIndex("IsPinned");
            int tagIndex = cursor.getColumnIndex("Tag");
            int thumbnailImageIdIndex = cursor.getColumnIndex("ThumbnailImageId");
            int fullPathIndex = 0;
            if (includeThumbnail) {
                fullPathIndex = cursor.getColumnIndex("FullPath");
            }

            do {
                ToolbarItem fullAdapterItem = new ToolbarItem();
                fullAdapterItem.itemId = cursor.getInt(tagIdIndex);
                // A NULL IsPinned counts as not pinned, and a NULL thumbnail id becomes 0.
                fullAdapterItem.isLocked = cursor.isNull(isPinnedIndex)
                        ? false
                        : (cursor.getInt(isPinnedIndex) == 1) ? true : false;
                fullAdapterItem.title = cursor.getString(tagIndex);
                fullAdapterItem.transientOrder = cursor.isNull(thumbnailImageIdIndex) ? 0 : cursor.getInt(thumbnailImageIdIndex);
                fullAdapterItem.transientLabel = cursor.getString(fullPathIndex);
                list.add(fullAdapterItem);
            } while (cursor.moveToNext());
        }
        cursor.close();
    }

    public long insertMedia(int isDirectory, String imageName, String imagePath, String tag, String shortDescription, String largeDescription) {
        // Delegates with imageName passed again as the last argument.
        return insertCloudProvider(isDirectory, imageName, imagePath, tag, shortDescription, largeDescription, imageName);
    }

    public Cursor getImagesByIds(ArrayList ids) {
        // Returns null for a null or empty list rather than running an empty "in ()" query. At
        // most 15 rows come back, and the caller owns and must close the cursor.
        if (ids == null || ids.size() == 0)
            return null;
        String qry = "select * from Image where _ID in (" + Utils.joinIds(ids) + ") limit 15";
        return database.rawQuery(qry, null);
    }

}
