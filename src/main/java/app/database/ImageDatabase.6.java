package app.database;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.evsario.photo.AppState;
import com.evsario.photo.BitmapCache;
import com.evsario.photo.FolderEntry;
import com.evsario.photo.MediaMetadata;
import com.evsario.photo.Utils;
import com.evsario.photo.activity.ListOfSomethingActivity;
import pool.BitmapOptionsFactory;
import pool.ObjectPool;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import app.adapters.TagItem;
import app.adapters.ThumbnailItem;
import app.adapters.ToolbarItem;

/**
 * Reads and writes images, thumbnails, tags, albums, folder dates, key values and cloud providers
 * in the SQLite database held in database. Most methods return early with null, false or -1 when
 * ensureDatabaseOpen fails.
 */
public class ImageDatabase {
    /**
     * Used as the compression quality, from 0 to 100, when saveThumbnail writes JPEG.
     */
    public static int defaultThumbSize = 70;
    public static ObjectPool cache = new ObjectPool(new BitmapOptionsFactory(), 50);
    public static int executionCount = 0;
    public volatile SQLiteDatabase database = null;
    public String databaseName;

    public void deleteImagesByIds(String imageIds) {
        if (!ensureDatabaseOpen() || imageIds == null || imageIds.equals("")) {
            return;
        }
        // All chunks share one transaction, so either every matching Image and Thumbnail row goes
        // or none does. A SQLiteException is only logged, and listeners are notified either way.
        this.database.beginTransactionNonExclusive();
        try {
            try {
                // delete in chunks of at most 300 ids per statement
                for (int p = Utils.indexOfNthChar(imageIds, ',', 300); p != -1; p = Utils.indexOfNthChar(imageIds, ',', 300)) {
                    // p is the index of the 300th comma. For "1,2,...,301" the chunk is
                    // "1,...,300" and imageIds becomes "301". After the loop the remainder always
                    // holds between 1 and 300 ids.
                    String idsToDelete = imageIds.substring(0, p);
                    imageIds = imageIds.substring(p + 1, imageIds.length());
                    String query = "delete from Image where _ID in (" + idsToDelete + ")";
                    this.database.execSQL(query);
                    String query2 = "delete from Thumbnail where ImageId in (" + idsToDelete + ")";
                    this.database.execSQL(query2);
                }
                String query3 = "delete from Image where _ID in (" + imageIds + ")";
                this.database.execSQL(query3);
                String query4 = "delete from Thumbnail where ImageId in (" + imageIds + ")";
                this.database.execSQL(query4);
                this.database.setTransactionSuccessful();
            } finally {
                this.database.endTransaction();
            }
        } catch (SQLiteException e) {
            Utils.logException(e);
        }
        Utils.notifyDataChanged();
    }

    public void updateCloudProvider(int cloudProviderId, String title, String username, String token) {
        if (!ensureDatabaseOpen()) {
            return;
        }
        this.database.execSQL("update CloudProvider set Title=?, Username=?, Password=? where _ID=?", new String[]{title, username, token, Integer.toString(cloudProviderId)});
    }

    public boolean updateImagesInTransaction(ArrayList<FolderEntry> imagePaths, Map<String, ?> map, HashSet<String> hashSet, ArrayList<DbRecords.AddedImage> imagesAddedFilenames, ArrayList imagesAddedIds, boolean isPaused) {
        HashMap imageNames = new HashMap();
        HashSet hashSet2 = new HashSet();
        for (DbRecords.AddedImage item3 : imagesAddedFilenames) {
            hashSet2.add(item3.fileName);
        }
        boolean changed = false;
        try {
            if (!ensureDatabaseOpen()) {
                return false;
            }
            AppState.isScanningFolders = true;
            if (AppState.cancelFolderScan) {
                return false;
            }
            this.database.beginTransactionNonExclusive();
            int maxProcessOrder = getMaxProcessOrder() + 1;
            int batchCount = 0;
            int i = 0;
            try {
                while (i <= imagePaths.size() - 1 && !AppState.cancelFolderScan) {
                    // commit every 300 entries so the transaction does not grow too large
                    batchCount++;
                    // The counter reaches 300 on the 300th pass, before that entry is handled. So
                    // the first commit covers 299 entries and later ones cover 300. Rows committed
                    // here stay even if a later batch fails or the scan is cancelled.
                    if (batchCount >= 300) {
                        this.database.setTransactionSuccessful();
                        this.database.endTransaction();
                        this.database.beginTransactionNonExclusive();
                        batchCount = 0;
                    }
                    FolderEntry item = imagePaths.get(i);
                    // While paused, only primary entries are handled; the others are skipped but
                    // still advance the index.
                    if (!isPaused || item.isPrimary) {
                        String filepath = item.getFullPath();
                        if (!map.containsKey(filepath)) {
                            File tempFile = new File(filepath);
                            // New entries get one more than the current highest ProcessOrder, so
                            // they sort after everything already stored. Entries not flagged as
                            // new get 0.
                            int processOrder = item.isNew ? maxProcessOrder : 0;
                            if (AppState.pendingEvents.indexOf(filepath) == -1 && !AppState.hiddenFolderSet.contains(filepath)) {
                                Utils.trackAddedImage(item, hashSet2, imagesAddedIds, imageNames);
                                long filesize = item.size;
                                // A size of 0, or a modified time of 0 or less, counts as unknown,
                                // and the file system is asked instead.
                                if (filesize == 0) {
                                    filesize = tempFile.length();
                                }
                                long modifiedDate = item.lastModified;
                                if (modifiedDate <= 0) {
                                    modifiedDate = tempFile.lastModified();
                                }
                                if (AppState.excludedFolderSet.contains(filepath)) {
                                    // The continue skips the i++ at the bottom, so the index has
                                    // to be advanced here or the same entry would be visited
                                    // forever. Excluded paths have already been passed to
                                    // trackAddedImage, but they are never inserted, added to
                                    // hashSet or counted as a change.
                                    i++;
                                    continue;
                                }
                                insertImage(filepath, item.fileName, item.folderPath, processOrder, 0, filesize, modifiedDate, item.isVideo ? 1 : 0, item.isPrimary ? 1 : 0);
                            }
                            // This is reached for pending or hidden paths too. Their file names go
                            // into hashSet and count as a change even though no row is inserted.
                            hashSet.add(item.fileName);
                            changed = true;
                        }
                    }
                    i++;
                }
                this.database.setTransactionSuccessful();
            } catch (Throwable th) {
                if (this.database.inTransaction()) {
                    try {
                        this.database.endTransaction();
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                }
                throw th;
            }
            // setTransactionSuccessful was called above, so this commits the last batch. That
            // includes the case where the loop stopped early on cancelFolderScan.
            if (this.database.inTransaction()) {
                try {
                    this.database.endTransaction();
                } catch (RuntimeException e2) {
                    e2.printStackTrace();
                }
            }
            if (changed) {
                AppState.startDatabaseUpdater();
                Utils.notifyDataChanged();
            }
        } catch (RuntimeException e3) {
            Utils.logException(e3);
        }
        AppState.isScanningFolders = false;
        return changed;
    }

    public ArrayList<TagItem> getTags() {
        if (!ensureDatabaseOpen()) {
            return null;
        }
        // Returns null when the database is not open and an empty list when there are no tags.
        ArrayList<TagItem> listItems = new ArrayList<>();
        Cursor cur = this.database.rawQuery("select * from Tag order by Tag COLLATE NOCASE ASC", null);
        if (cur.moveToFirst()) {
            cur.getColumnIndex("_ID");
            int tagColumn = cur.getColumnIndex("Tag");
            do {
                listItems.add(new TagItem(cur.getString(tagColumn), 2));
            } while (cur.moveToNext());
        }
        cur.close();
        return listItems;
    }

    public int getCloudProviderCount() {
        if (!ensureDatabaseOpen()) {
            return -1;
        }
        Cursor cu = this.database.rawQuery("select count(*) from CloudProvider", null);
        if (cu == null) {
            return -1;
        }
        cu.moveToFirst();
        // -1 means the query gave no row, while 0 is a real count.
        int count = -1;
        if (!cu.isAfterLast()) {
            count = cu.getInt(0);
        }
        cu.close();
        return count;
    }

    public long insertCloudProvider(int cloudType, String username, String token, String password, String endPointUrl, String folder, String title) {
        if (!ensureDatabaseOpen()) {
            return -1L;
        }
        ContentValues values = new ContentValues();
        values.put("CloudType", Integer.valueOf(cloudType));
        values.put("Username", username);
        values.put("AccessToken", token);
        values.put("Password", password);
        values.put("Host", endPointUrl);
        values.put("Folder", folder);
        values.put("Title", title);
        // insert returns the new row id, or -1 if the row could not be inserted.
        return this.database.insert("CloudProvider", null, values);
    }

    public void deleteImagesAndThumbnails(ArrayList<Integer> ids) {
        if (!ensureDatabaseOpen()) {
            return;
        }
        String idsString = joinImageIds(ids);
        try {
            this.database.beginTransactionNonExclusive();
            // Both deletes share one transaction, so they commit or roll back together.
            String query = "delete from Thumbnail where ImageId in (" + idsString + ")";
            this.database.execSQL(query);
            String query2 = "delete from Image where _ID in (" + idsString + ")";
            this.database.execSQL(query2);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    public void updateFolderLastModifiedDates(HashMap<String, Long> lastModifiedDates) {
        // An empty map returns before any transaction is opened.
        if (!ensureDatabaseOpen() || lastModifiedDates.size() == 0) {
            return;
        }
        HashMap map = getCloudFolderMap("");
        this.database.beginTransactionNonExclusive();
        try {
            for (Map.Entry<String, Long> entry : lastModifiedDates.entrySet()) {
                String fullPath = entry.getKey();
                Long lastModifiedDate = entry.getValue();
                ContentValues values = new ContentValues();
                values.put("LastModifiedDate", lastModifiedDate);
                // The cloud folder map is keyed by full path. A known folder is updated by its
                // _ID; an unknown one is inserted together with its path.
                DbRecords.FolderModifiedDate folderLastModifiedDate = (DbRecords.FolderModifiedDate) map.get(fullPath);
                if (folderLastModifiedDate == null) {
                    values.put("FullPath", fullPath);
                    this.database.insert("FolderLastModifiedDate", null, values);
                } else {
                    this.database.update("FolderLastModifiedDate", values, "_ID=?", new String[]{Integer.toString(folderLastModifiedDate.id)});
                }
            }
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    public boolean putKeyValue(String key, String val) {
        if (!ensureDatabaseOpen()) {
            return false;
        }
        ContentValues values = new ContentValues();
        values.put("Key", key);
        values.put("Value", val);
        // Deleting first means at most one row per key remains, holding the new value.
        deleteKeyValue(key);
        this.database.insert("KeyValue", null, values);
        return true;
    }

    public void getTagsWithCounts(ArrayList<ToolbarItem> tagItems) {
        String query = "select Max(ImageId) as MaxImageId, _ID, Tag, count(*) as NumMedia from (select ImageId, Tag._ID as _ID, Tag from Tag left outer join ImageTag on Tag._ID=ImageTag.TagID) group by Tag, _ID order by Tag COLLATE NOCASE ASC";
        Cursor cur = this.database.rawQuery(query, null);
        if (cur.moveToFirst()) {
            int idColumn = cur.getColumnIndex("_ID");
            int tagColumn = cur.getColumnIndex("Tag");
            int numColumn = cur.getColumnIndex("NumMedia");
            int maxImageIdColumn = cur.getColumnIndex("MaxImageId");
            do {
                ToolbarItem toolbarItem = new ToolbarItem();
                toolbarItem.id = cur.getInt(idColumn);
                toolbarItem.title = cur.getString(tagColumn);
                // a tag without any image still yields one joined row, so only count it when an image exists
                if (cur.getString(maxImageIdColumn) != null) {
                    // With the left join, a tag on 3 images gives NumMedia 3. An unused tag still
                    // gives NumMedia 1 with a null MaxImageId, which is why it is stored as 0.
                    toolbarItem.count = cur.getInt(numColumn);
                } else {
                    toolbarItem.count = 0;
                }
                tagItems.add(toolbarItem);
            } while (cur.moveToNext());
        }
        cur.close();
    }

    public int getFavoriteCount() {
        if (!ensureDatabaseOpen()) {
            return -1;
        }
        String whereQuery = "select count(*) from Image where " + Utils.getImageFilter() + " and IsFavorite =1  and (" + Utils.getMediaTypeFilter(false) + ")";
        Cursor cu = this.database.rawQuery(whereQuery, null);
        if (cu == null) {
            return -1;
        }
        cu.moveToFirst();
        int count = -1;
        if (!cu.isAfterLast()) {
            count = cu.getInt(0);
        }
        cu.close();
        return count;
    }

    public void addImagesToAlbum(ArrayList<ThumbnailItem> items, long albumId, ListOfSomethingActivity activity) {
        ArrayList<Integer> albumImageIds = getAlbumImageIds(albumId);
        this.database.beginTransactionNonExclusive();
        try {
            for (ThumbnailItem item : items) {
                // Ids already in the album are skipped, so existing ImageAlbum rows are not
                // duplicated. The album's ids are read once, before the loop.
                if (albumImageIds.indexOf(Integer.valueOf(item.imageId)) == -1) {
                    ContentValues values = new ContentValues();
                    values.put("AlbumId", Long.valueOf(albumId));
                    values.put("ImageId", Integer.valueOf(item.imageId));
                    this.database.insert("ImageAlbum", null, values);
                }
            }
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
        // The refresh runs only after the transaction has ended.
        if (activity != null) {
            activity.refreshAlbums();
        }
    }

    public void removeImagesFromAlbum(ArrayList<Integer> imageIds, int albumId) {
        String str = "delete from ImageAlbum where ImageId in (" + joinImageIds(imageIds) + ") and AlbumId=" + albumId;
        this.database.execSQL(str);
    }

    public void updateFolderLastUpdates(HashSet<String> folders) {
        if (folders.size() == 0) {
            return;
        }
        HashMap<String, String> FoldersToUpdateMap = new HashMap<>();
        for (String str : folders) {
            // Keys are upper-cased, so paths that differ only in case collapse into one entry. The
            // one kept is whichever comes last in the set's iteration order.
            FoldersToUpdateMap.put(str.toUpperCase(), str);
        }
        ArrayList<DbRecords.FolderUpdate> list = getFolderLastUpdates("");
        HashSet<String> FolderSetOfEverythingAlreadyInDb = new HashSet<>();
        for (DbRecords.FolderUpdate fl : list) {
            String str2 = fl.fullPath;
            // Stored paths are matched without regard to case but recorded with their stored
            // spelling.
            if (str2 != null && FoldersToUpdateMap.containsKey(str2.toUpperCase())) {
                FolderSetOfEverythingAlreadyInDb.add(fl.fullPath);
            }
        }
        for (Map.Entry<String, String> kv : FoldersToUpdateMap.entrySet()) {
            String key2 = kv.getValue();
            ContentValues values = new ContentValues();
            values.put("LastUpdateDate", Long.valueOf(System.currentTimeMillis()));
            if (!FolderSetOfEverythingAlreadyInDb.contains(key2)) {
                values.put("FullPath", key2);
                this.database.insert("FolderLastUpdate", null, values);
            } else {
                this.database.update("FolderLastUpdate", values, "FullPath=?", new String[]{key2});
            }
        }
    }

    public boolean hasAutocompleteTerm(String term) {
        if (!ensureDatabaseOpen()) {
            return false;
        }
        Cursor cu = this.database.rawQuery("select SearchTerm from Autocomplete where SearchTerm=?", new String[]{term});
        if (cu == null) {
            return false;
        }
        cu.moveToFirst();
        boolean result = false;
        if (!cu.isAfterLast()) {
            result = true;
        }
        cu.close();
        return result;
    }

    public Bitmap getThumbnailBitmap(String fullpath, BitmapCache existingBitmap, int subsampleNumber) {
        if (!ensureDatabaseOpen()) {
            return null;
        }
        Bitmap b = null;
        // A null or empty path returns null without querying.
        if (fullpath != null && !fullpath.equals("")) {
            try {
                Cursor cu = null;
                try {
                    cu = this.database.rawQuery("select MicroThumbnail from Thumbnail where FullPath = ?", new String[]{fullpath});
                    if (cu == null) {
                        return null;
                    }
                    cu.moveToFirst();
                    // Every matching row is decoded in turn. With several rows for one path the
                    // last non-null blob wins, and each decode is handed the same existingBitmap.
                    while (!cu.isAfterLast()) {
                        byte[] blob = cu.getBlob(0);
                        if (blob != null) {
                            try {
                                b = decodeBitmap(blob, existingBitmap, subsampleNumber);
                            } catch (OutOfMemoryError e) {
                                Log.d("BI", "Our of memory in getBitmap(), clearing thumbnails cache.");
                                AppState.sessionHelper.clear();
                            }
                        }
                        cu.moveToNext();
                    }
                    return b;
                } finally {
                    cu.close();
                }
            } catch (RuntimeException e2) {
                // reported to the user below
            } catch (Exception e4) {
                // Any other exception records the path length and the path in lastSearchText
                // before it is rethrown wrapped.
                AppState.lastSearchText = "len=" + fullpath.length() + " " + fullpath;
                throw Utils.wrapException(e4);
            }
            // This is reached only after a RuntimeException from the query or decode, because a
            // successful read has already returned. The method then returns whatever b held.
            Utils.showMessage("Internal error. Thumbnails are probably too large. Use smaller thumbnails.", AppState.appContext);
        }
        return b;
    }

    public int getGeotaggedCount() {
        if (!ensureDatabaseOpen()) {
            return -1;
        }
        // An image counts as geotagged if any one of latitude, longitude or altitude is set.
        String whereQuery = "select count(*) from Image where (Latitude is not null or longitude is not null or altitude is not null) and (" + Utils.getMediaTypeFilter(false) + ")" + Utils.getFolderFilter("");
        Cursor cu = this.database.rawQuery(whereQuery, null);
        if (cu == null) {
            return -1;
        }
        cu.moveToFirst();
        int count = -1;
        if (!cu.isAfterLast()) {
            count = cu.getInt(0);
        }
        cu.close();
        return count;
    }

    public void saveThumbnail(int imageId, String fullPath, Bitmap b) {
        if (!ensureDatabaseOpen()) {
            return;
        }
        byte[] Blob = null;
        if (b != null) {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            // A bitmap one pixel wide, or a path that Utils.isLosslessFormat accepts, is stored as
            // PNG, which ignores the quality value. Everything else is stored as JPEG at
            // defaultThumbSize quality.
            if (b.getWidth() > 1 && !Utils.isLosslessFormat(fullPath)) {
                b.compress(Bitmap.CompressFormat.JPEG, defaultThumbSize, os);
            } else {
                b.compress(Bitmap.CompressFormat.PNG, defaultThumbSize, os);
            }
            Blob = os.toByteArray();
        }
        ContentValues cv = new ContentValues();
        cv.put("FullPath", fullPath);
        cv.put("ImageId", Integer.valueOf(imageId));
        cv.put("MicroThumbnail", Blob);
        // At most one row per FullPath is kept: an existing row is updated in place, otherwise a
        // new one is inserted.
        Cursor cu = this.database.rawQuery("select _ID from Thumbnail where FullPath=?", new String[]{fullPath});
        if (cu.getCount() == 0 || !cu.moveToFirst()) {
            this.database.insert("Thumbnail", null, cv);
        } else {
            int thumbnailId = cu.getInt(0);
            // 4 is SQLiteDatabase.CONFLICT_IGNORE, so an update that hits a constraint conflict is
            // skipped without an error.
            this.database.updateWithOnConflict("Thumbnail", cv, "_ID=" + thumbnailId, null, 4);
        }
        cu.close();
        // Set whether or not a blob was produced, so a null bitmap also marks the image processed.
        String query = "update Image set IsProcessed = 1 where _ID=" + imageId;
        this.database.execSQL(query);
    }

    public void removeImagesFromAllAlbums(ArrayList<Integer> imageIds) {
        String str = "delete from ImageAlbum where ImageId in (" + joinImageIds(imageIds) + ")";
        this.database.execSQL(str);
    }

    public void updateImageMetadata(int imageId, MediaMetadata mediaMetadata, int width, int height, long filesize, long modifiedDate, int processOrder, int defaultRating, int defaultSync, int defaultTags) {
        ContentValues values = new ContentValues();
        // Size and LastModifiedDate are written only when defaultSync is 0; otherwise the stored
        // values stay.
        if (defaultSync == 0) {
            values.put("LastModifiedDate", Long.valueOf(modifiedDate));
            values.put("Size", Long.valueOf(filesize));
        }
        values.put("MetadataProcessed", (Integer) 1);
        values.put("Orientation", Integer.valueOf(mediaMetadata.orientation));
        values.put("Width", Integer.valueOf(width));
        values.put("Height", Integer.valueOf(height));
        // Rating, and the tags further down, are written only when defaultTags is 1.
        if (defaultTags == 1) {
            values.put("Rating", Integer.valueOf(mediaMetadata.rating));
        }
        values.put("IsFavorite", Integer.valueOf(mediaMetadata.isFavorite));
        values.put("CameraMake", mediaMetadata.cameraMake);
        values.put("CameraModel", mediaMetadata.cameraModel);
        values.put("FNumber", mediaMetadata.fNumber);
        values.put("ExposureTime", mediaMetadata.exposureTime);
        values.put("FocalLength", mediaMetadata.focalLength);
        values.put("Lens", mediaMetadata.lens);
        values.put("ISO", mediaMetadata.iso);
        values.put("Flash", mediaMetadata.flash);
        values.put("Title", Utils.cleanValue(mediaMetadata.title, "#$%"));
        values.put("Descrption", Utils.cleanValue(mediaMetadata.description, "#$%"));
        // Missing coordinates are written as explicit nulls, so any previously stored value is
        // cleared.
        if (mediaMetadata.longitude != null) {
            values.put("Longitude", mediaMetadata.longitude);
        } else {
            values.putNull("Longitude");
        }
        if (mediaMetadata.latitude != null) {
            values.put("Latitude", mediaMetadata.latitude);
        } else {
            values.putNull("Latitude");
        }
        if (mediaMetadata.altitude != null) {
            values.put("Altitude", mediaMetadata.altitude);
        } else {
            values.putNull("Altitude");
        }
        Date d = mediaMetadata.dateTaken;
        // A missing date taken is stored as -1.
        long timeMillis = -1;
        if (d != null) {
            timeMillis = d.getTime();
        }
        values.put("DatePhotoTaken", Long.valueOf(timeMillis));
        if (defaultRating == 1) {
            // compare rating and tags with the stored values to decide whether the image is still in sync
            MediaMetadata oldMediaMetadata = getImageInfo(imageId);
            boolean hasChanges = false;
            if (mediaMetadata.rating != oldMediaMetadata.rating) {
                hasChanges = true;
            }
            if (!hasChanges) {
                // The two containsAll checks together compare the tag lists as sets, so
                // differences in order or repeated tags do not count as changes.
                if (!mediaMetadata.tags.containsAll(oldMediaMetadata.tags)) {
                    hasChanges = true;
                }
                if (!hasChanges && !oldMediaMetadata.tags.containsAll(mediaMetadata.tags)) {
                    hasChanges = true;
                }
            }
            if (hasChanges) {
                values.put("InSync", (Integer) 0);
            } else {
                values.put("InSync", (Integer) 1);
            }
        } else {
            values.put("InSync", (Integer) 1);
        }
        values.put("TempInt", (Integer) 0);
        // 4 is SQLiteDatabase.CONFLICT_IGNORE, so a conflicting update leaves the row unchanged
        // without an error.
        this.database.updateWithOnConflict("Image", values, "_ID=?", new String[]{Integer.toString(imageId)}, 4);
        if (defaultTags == 1) {
            updateImageTags(imageId, mediaMetadata.tags);
        }
        Utils.notifyDataChanged();
        // Sent after the row and tags are written, so a receiver reading the id sees the new
        // values.
        Intent intent = new Intent("com.evsario.photo.imageupdated");
        Bundle bundle = new Bundle();
        bundle.putInt("id", imageId);
        intent.putExtras(bundle);
        LocalBroadcastManager.getInstance(AppState.appContext).sendBroadcast(intent);
    }

    public void unpinAlbums(ArrayList<Integer> albumIds) {
        if (!ensureDatabaseOpen()) {
            return;
        }
        if (albumIds == null || albumIds.size() == 0) {
            return;
        }
        String queryIds = Utils.joinIds(albumIds);
        AppState.storageHelper.database.execSQL("update Album set IsPinned=0 where _ID in (" + queryIds + ")");
    }

    public byte[] getKeyValueBytes(String key) {
        if (!ensureDatabaseOpen()) {
            return null;
        }
        Cursor cu = this.database.rawQuery("select * from KeyValue where Key=?", new String[]{key});
        cu.moveToFirst();
        int counterColumn = cu.getColumnIndex("Value");
        byte[] value = null;
        // A key with no row yields null.
        if (!cu.isAfterLast()) {
            byte[] value2 = cu.getBlob(counterColumn);
            value = value2;
        }
        cu.close();
        return value;
    }

    public int getProtectedFolderImageCount(int protectedFolderId) {
        Cursor cur = this.database.rawQuery("select count(*) as NumImages from ProtectedFolderImage where ProtectedFolderId=" + protectedFolderId, null);
        cur.moveToFirst();
        int res = 0;
        if (!cur.isAfterLast()) {
            res = cur.getInt(cur.getColumnIndex("NumImages"));
        }
        cur.close();
        return res;
    }
}
