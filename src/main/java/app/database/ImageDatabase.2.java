package app.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.Toast;

import com.evsario.photo.AppState;
import com.evsario.photo.R;
import com.evsario.photo.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import app.adapters.ThumbnailItem;
import pool.BitmapOptionsFactory;
import pool.ObjectPool;

public class ImageDatabase {

    public static long lastQueryTime;
    public static ObjectPool cache = new ObjectPool(new BitmapOptionsFactory(), 50);
    public static int executionCount = 0;
    /**
     * volatile so a handle set on one thread is seen by the others.
     */
    public volatile SQLiteDatabase database = null;

    /**
     * Uses database as it is, so it must already be open.
     */
    public ArrayList getSharingUsages() {

        ArrayList tagUsages = new ArrayList();

        // Rows are grouped per PackageName, most used first, with ties broken by Date. Date is a
        // bare column in a grouped query, so SQLite takes it from one row of each group.
        String querySql = "select count(*) as numUsages, Date, PackageName from SharingUsage group by PackageName order by count(*) desc, Date desc";
        Cursor cursor = database.rawQuery(querySql, null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {

            int numUsages = cursor.getInt(0);
            long date = cursor.getLong(1);
            String packageName = cursor.getString(2);
            ImageDatabaseHelper.TagUsage tagUsage = new ImageDatabaseHelper.TagUsage(packageName, numUsages, date);
            tagUsages.add(tagUsage);
            cursor.moveToNext();
        }

        cursor.close();
        return tagUsages;
    }

    /**
     * Always returns the queryWithRetry result, which is null once retries are used up.
     */
    public ArrayList queryImages(String clause, boolean bUseTransaction) {
        ArrayList q = queryWithRetry(clause, null);

        return q;
    }

    public void resetProcessedFlags() {
        boolean ok = ensureDatabaseOpen();
        if (!ok)
            return;

        String sql = "update Image set IsProcessed=0";
        database.execSQL(sql);
    }

    public void deleteQuickLink(int quickLinkId) {
        String whereClause = "_ID=" + quickLinkId;
        database.delete("QuickLink", whereClause, null);
        // Views are refreshed after the delete so a removed quick link no longer shows.
        Utils.refreshViews();
    }

    /**
     * Returns null if the database cannot be opened. A null or empty whereClause selects every
     * image. The caller must close the returned cursor.
     */
    public Cursor queryImagesByClause(String whereClause) {

        boolean ok = ensureDatabaseOpen();
        if (!ok)
            return null;

        String projection;

        projection = "select _ID,FullPath,ImageName,Folder,LastModifiedDate,IsProcessed,InSync,DeleteDate, IsProtected, ProtectedUniqueId, IsHiddenFile from Image";
        if (whereClause != null && !whereClause.equals("")) {
            projection += " where " + whereClause;
        }

        Cursor cursor = database.rawQuery(projection, null);
        return cursor;
    }

    public String getSortOrderClause(AppState.SortMode sortMode) {
        // Used for any mode not listed below. Every clause ends with _ID desc so rows with equal
        // keys keep a fixed order.
        String clause = "ImageName COLLATE NOCASE desc, _ID desc";

        switch (sortMode) {
            case sbNameAscending:
                clause = "ImageName COLLATE NOCASE asc, _ID desc";
                break;

            case sbLastModifiedDateDescending:
                clause = "LastModifiedDate desc, _ID desc";
                break;

            case sbLastModifiedDateAscending:
                clause = "LastModifiedDate asc, _ID desc";
                break;

            case sbRatingAscending:
                clause = "Rating asc, _ID desc";
                break;

            case sbRatingDescending:
                clause = "Rating desc, _ID desc";
                break;

            case sbFileSizeDescending:
                clause = "Size desc, _ID desc";
                break;

            case sbFileSizeAscending:
                clause = "Size asc, _ID desc";
                break;

            case sbExifPhotoTakenDateAscending:
                clause = "DatePhotoTaken asc, _ID desc";
                break;

            case sbExifPhotoTakenDateDescending:
                clause = "DatePhotoTaken desc, _ID desc";
                break;

            case sbExifPhotoTakenDateModifiedDateAscending:
                // DatePhotoTaken -1 falls back to LastModifiedDate. For example, a row with
                // DatePhotoTaken -1 and LastModifiedDate 5000 sorts as 5000.
                clause = " (case DatePhotoTaken when -1 then LastModifiedDate else DatePhotoTaken end) asc, _ID desc";
                break;

            case sbExifPhotoTakenDateModifiedDateDescending:
                clause = " (case DatePhotoTaken when -1 then LastModifiedDate else DatePhotoTaken end) desc, _ID desc";
                break;
        }

        return clause;
    }

    /**
     * Runs loadImagesFromQuery until it succeeds; the loop exits only through break or return. One
     * counter i covers both failure kinds. The first OutOfMemoryError frees caches and retries,
     * and the second returns null. A RuntimeException is retried until its third occurrence, which
     * shows a toast and returns null. whereClause is passed on as the full SQL text.
     */
    public ArrayList queryWithRetry(String whereClause, String[] whereArgs) {
        ArrayList items;
        for (int i = 0; ; ) {
            try {

                items = loadImagesFromQuery(whereClause, whereArgs);
                break;
            } catch (RuntimeException | OutOfMemoryError ex) {
                i++;

                if (ex instanceof OutOfMemoryError) {
                    if (i > 1)
                        return
                                null;

                    AppState.sessionHelper.releaseCaches();
                    Runtime.getRuntime().gc();
                }

                if (ex instanceof RuntimeException)
                    if (i > 2) {
                        // Captured in a final local because the anonymous Thread below can only
                        // read effectively final variables.
                        final Throwable t = ex;

                        // Appends the attempt count to the diagnostic text kept in
                        // AppState.lastSearchText.
                        AppState.lastSearchText = AppState.lastSearchText + ", num times executed = " + i;
                        (new Thread() {
                            public void run() {
                                // Toast needs a Looper on the thread that creates it. loop() then
                                // blocks so this thread keeps running while the toast is shown.
                                Looper.prepare();

                                Toast.makeText(AppState.appContext, "Internal error: " + t.getMessage(), Toast.LENGTH_LONG).show();

                                Looper.loop();
                            }
                        }).start();

                        return null;
                    }

            }

        }

        return items;
    }

    /**
     * Clears IsProcessed in Image through database, then removes the matching thumbnails through
     * storageHelper's database.
     */
    public void resetProcessedForIds(ArrayList ids) {
        boolean ok = ensureDatabaseOpen();
        if (!ok)
            return;

        String imageIds = AppState.storageHelper.joinImageIds(ids);
        String sql = "update Image set IsProcessed = 0  where _ID in (" +
                imageIds + ")";


        database.execSQL(sql);
        sql = "delete from Thumbnail where ImageId in (" + imageIds + ")";

        AppState.storageHelper.database.execSQL(sql);
    }

    public void deleteSorting(int sortId) {
        boolean ok = ensureDatabaseOpen();
        if (!ok)
            return;

        String sql = "delete from Sorting where SortType = " + sortId;
        database.execSQL(sql);
    }

    /**
     * Reads IncludedFolder when included is true and ExcludedFolder otherwise. Returns an empty
     * list if the database cannot be opened.
     */
    public ArrayList getFolders(boolean included) {
        ArrayList folders = new ArrayList();
        boolean ok = ensureDatabaseOpen();
        if (!ok) {
            return folders;
        }

        Cursor cursor = database.rawQuery("select * from " + (included ? "IncludedFolder" : "ExcludedFolder"), null);

        cursor.moveToFirst();
        int idCol = cursor.getColumnIndex("_ID");
        int folderPathCol = cursor.getColumnIndex("FullPath");
        while (!cursor.isAfterLast()) {
            int id = cursor.getInt(idCol);
            String folderPath = cursor.getString(folderPathCol);

            folders.add(new ImageDatabaseHelper.FolderRecord(id, folderPath));

            cursor.moveToNext();
        }

        cursor.close();
        return folders;
    }

    /**
     * Returns -1 when the database is unavailable or no tag matches. The name is bound as a
     * parameter and compared case-insensitively. When excludeId is set, the row with that _ID is
     * skipped.
     */
    public int getTagId(String tag, Integer excludeId) {
        int tagId = -1;

        boolean ok = ensureDatabaseOpen();
        if (!ok)
            return tagId;

        Cursor cursor;
        if (excludeId == null) {
            cursor = database.rawQuery("select _ID from Tag where Tag=? COLLATE NOCASE", new String[]{tag});
        } else {
            cursor = database.rawQuery("select _ID from Tag where Tag=? COLLATE NOCASE and _ID!= " + excludeId,
                    new String[]{tag});
        }

        cursor.moveToFirst();
        if (!cursor.isAfterLast()) {
            tagId = cursor.getInt(0);
        }

        cursor.close();

        return tagId;
    }

    /**
     * Returns null when the database cannot be opened and an empty list when sql is null or "". An
     * Exception during the query is logged, and the rows read so far are returned. Errors such as
     * OutOfMemoryError are not caught here and reach the caller.
     */
    public ArrayList loadImagesFromQuery(String sql, String[] selectionArgs) {
        ArrayList items;
        if (AppState.storageHelper.ensureDatabaseOpen() && AppState.storageHelper.ensureDatabaseOpen()) {
            long startMillis = System.currentTimeMillis();
            items = new ArrayList();
            if (sql != null && !sql.equals("")) {
                Cursor cursor = null;
                int numItems = 0;
                int counter = 0;
                try {
                    try {
                        // Progress trail that is reported if the query fails
                        AppState.queryTrace = "start";
                        AppState.storageHelper.database.beginTransactionNonExclusive();
                        AppState.queryTrace = AppState.queryTrace + ", after beginTransaction" + Thread.currentThread().getId();
                        cursor = AppState.storageHelper.database.rawQuery(sql, selectionArgs);
                        AppState.queryTrace = AppState.queryTrace + ", after rawQueryThread.currentThread().getId()";
                        if (cursor != null) {
                            cursor.moveToFirst();
                            // numItems is the cursor's total, and counter counts the rows actually
                            // converted. Both are reported on failure to show how far the loop
                            // got.
                            numItems = cursor.getCount();
                            AppState.queryTrace = AppState.queryTrace + ", numItems=" + numItems + ".." + Thread.currentThread().getId()
                                    + "..";

                            // Indexes are looked up once before the loop. getColumnIndex gives -1
                            // for a column the query did not select.
                            int idCol = cursor.getColumnIndex("_ID");
                            int fullPathCol = cursor.getColumnIndex("FullPath");
                            int imageNameCol = cursor.getColumnIndex("ImageName");
                            int datePhotoTakenCol = cursor.getColumnIndex("DatePhotoTaken");
                            int lastModifiedDateCol = cursor.getColumnIndex("LastModifiedDate");
                            int widthCol = cursor.getColumnIndex("Width");
                            int heightCol = cursor.getColumnIndex("Height");
                            int sizeCol = cursor.getColumnIndex("Size");
                            int ratingCol = cursor.getColumnIndex("Rating");
                            int cameraModelCol = cursor.getColumnIndex("CameraModel");
                            int cameraMakeCol = cursor.getColumnIndex("CameraMake");
                            int isProtectedCol = cursor.getColumnIndex("IsProtected");
                            int protectedUniqueIdCol = cursor.getColumnIndex("ProtectedUniqueId");
                            int orientationCol = cursor.getColumnIndex("Orientation");
                            int isVideoCol = cursor.getColumnIndex("IsVideo");
                            int numberOfViewsCol = cursor.getColumnIndex("NumberOfViews");
                            int inSyncCol = cursor.getColumnIndex("InSync");
                            int metadataProcessedCol = cursor.getColumnIndex("MetadataProcessed");
                            int longitudeCol = cursor.getColumnIndex("Longitude");
                            int latitudeCol = cursor.getColumnIndex("Latitude");
                            int isFavoriteCol = cursor.getColumnIndex("IsFavorite");
                            int savedXPosCol = cursor.getColumnIndex("SavedXPos");
                            int savedYPosCol = cursor.getColumnIndex("SavedYPos");
                            int savedWidthCol = cursor.getColumnIndex("SavedWidth");
                            int savedRotationCol = cursor.getColumnIndex("SavedRotation");
                            int mediaTypeCol = cursor.getColumnIndex("MediaType");
                            int cloudUniqueIdCol = cursor.getColumnIndex("CloudUniqueId");
                            int dataSourceTypeCol = cursor.getColumnIndex("DataSourceType");
                            int cloudProviderIdCol = cursor.getColumnIndex("CloudProviderId");
                            int titleCol = cursor.getColumnIndex("Title");
                            int descriptionCol = cursor.getColumnIndex("Descrption");
                            int folderCol = cursor.getColumnIndex("Folder");
                            int deleteDateCol = cursor.getColumnIndex("DeleteDate");
                            int isHiddenFileCol = cursor.getColumnIndex("IsHiddenFile");

                            while (!cursor.isAfterLast()) {
                                ThumbnailItem item = new ThumbnailItem();
                                item.id = cursor.getInt(idCol);
                                item.fullPath = cursor.getString(fullPathCol);
                                item.folder = cursor.getString(folderCol);
                                item.imageName = cursor.getString(imageNameCol);
                                item.datePhotoTaken = cursor.getLong(datePhotoTakenCol);
                                item.lastModifiedDate = cursor.getLong(lastModifiedDateCol);
                                item.width = cursor.getInt(widthCol);
                                item.height = cursor.getInt(heightCol);
                                item.size = cursor.getLong(sizeCol);
                                item.rating = cursor.getInt(ratingCol);
                                item.cameraMake = cursor.getString(cameraMakeCol);
                                item.cameraModel = cursor.getString(cameraModelCol);
                                item.isProtected = cursor.getInt(isProtectedCol);
                                item.protectedUniqueId = cursor.getString(protectedUniqueIdCol);
                                item.orientation = cursor.getInt(orientationCol);
                                item.isVideo = cursor.getInt(isVideoCol);
                                item.numberOfViews = cursor.getInt(numberOfViewsCol);
                                item.inSync = cursor.getInt(inSyncCol);
                                item.metadataProcessed = cursor.getInt(metadataProcessedCol);
                                // A NULL location stays null instead of becoming 0.0.
                                item.longitude = cursor.isNull(longitudeCol) ? null : cursor.getFloat(longitudeCol);
                                item.latitude = cursor.isNull(latitudeCol) ? null : cursor.getFloat(latitudeCol);
                                // NULL maps to 0 here and for DataSourceType, CloudProviderId and
                                // DeleteDate.
                                item.isFavorite = cursor.isNull(isFavoriteCol) ? 0 : cursor.getInt(isFavoriteCol);
                                item.setSavedXPos(cursor.getFloat(savedXPosCol));
                                item.setSavedYPos(cursor.getFloat(savedYPosCol));
                                item.setSavedWidth(cursor.getInt(savedWidthCol));
                                item.setSavedRotation(cursor.getInt(savedRotationCol));
                                item.loadedFromDatabase = true;
                                item.mediaType = cursor.getInt(mediaTypeCol);
                                item.dataSourceType = cursor.isNull(dataSourceTypeCol) ? 0 : cursor.getInt(dataSourceTypeCol);
                                item.cloudUniqueId = cursor.getString(cloudUniqueIdCol);
                                item.cloudProviderId = cursor.isNull(cloudProviderIdCol) ? 0 : cursor.getInt(cloudProviderIdCol);
                                item.title = cursor.getString(titleCol);
                                item.description = cursor.getString(descriptionCol);
                                item.deleteDate = cursor.isNull(deleteDateCol) ? 0L : cursor.getLong(deleteDateCol);
                                // Only an exact 1 counts as hidden; NULL and any other value give
                                // false.
                                item.isHiddenFile = !cursor.isNull(isHiddenFileCol) && cursor.getInt(isHiddenFileCol) == 1;
                                items.add(item);
                                cursor.moveToNext();
                                counter++;
                            }
                        }
                        // Marked successful only after every row was read. The finally block ends
                        // the transaction only if one is still open, and the cursor is closed
                        // before that.
                        AppState.storageHelper.database.setTransactionSuccessful();
                    } finally {
                        AppState.queryTrace = AppState.queryTrace + ", in finally" + Thread.currentThread().getId();
                        if (cursor != null) {
                            cursor.close();
                        }
                        AppState.queryTrace = AppState.queryTrace + ", after close" + Thread.currentThread().getId();
                        if (AppState.storageHelper.database.inTransaction()) {
                            AppState.queryTrace = AppState.queryTrace + ", ending transaction";
                            AppState.storageHelper.database.endTransaction();
                            AppState.queryTrace = AppState.queryTrace + ", ended transaction";
                        }
                    }
                } catch (Exception ex) {
                    AppState.queryTrace = AppState.queryTrace + ", inside exception = " + ex.getMessage();
                    // Records timing, row counts and the WAL setting for the error report before
                    // the exception is logged.
                    AppState.lastSearchText = "startMilliseconds = " + startMillis + ", time = " + System.currentTimeMillis()
                            + ", startTimeOfOtherFunction = " + lastQueryTime + ", count = " + numItems + ", counter = " + counter
                            + "; writeAheadLogging=" + database.isWriteAheadLoggingEnabled();
                    Utils.logException(ex, false);
                }
            }
        } else {
            items = null;
        }
        return items;
    }

    public void resetProcessedForItem(ThumbnailItem item, boolean deleteThumbnail) {
        boolean ok = ensureDatabaseOpen();
        if (!ok)
            return;

        // When deleteThumbnail is false, only the flag is reset and the stored thumbnail is kept.
        database.execSQL("update Image set IsProcessed = 0  where _ID = " + item.id);
        if (deleteThumbnail) {
            AppState.storageHelper.database.execSQL("delete from Thumbnail where ImageId = " + item.id);
        }
    }

    public void deleteTag(int tagId) {
        if (!ensureDatabaseOpen()) {
            return;
        }

        try {
            database.beginTransactionNonExclusive();
            // Both statements share one transaction. If either throws, endTransaction runs without
            // setTransactionSuccessful and both are rolled back.
            String sql = "update Image set InSync=0 where _ID in (select ImageId from ImageTag where TagId=" + tagId + ")";
            database.execSQL(sql);
            sql = "delete from Tag where _ID=" + tagId;
            database.execSQL(sql);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    public ArrayList getIncludedFolders() {
        ArrayList includedFolders = new ArrayList();
        boolean ok = ensureDatabaseOpen();
        if (!ok) {
            return includedFolders;
        }

        Cursor cursor = database.rawQuery("select * from IncludedFolder", null);


        cursor.moveToFirst();
        int idCol = cursor.getColumnIndex("_ID");
        int folderPathCol = cursor.getColumnIndex("FullPath");
        while (!cursor.isAfterLast()) {
            int id = cursor.getInt(idCol);
            String folderPath = cursor.getString(folderPathCol);

            ImageDatabaseHelper.AutocompleteRecord ir = new ImageDatabaseHelper.AutocompleteRecord(id, folderPath);
            includedFolders.add(ir);

            cursor.moveToNext();
        }

        cursor.close();
        return includedFolders;
    }


    /**
     * Returns null when the database is unavailable or no tag has this _ID.
     */
    public String getTagName(int _id) {
        String tagName = null;

        boolean ok = ensureDatabaseOpen();
        if (!ok)
            return tagName;

        Cursor cursor = database.rawQuery("select Tag from Tag where _ID= " + _id, null);

        cursor.moveToFirst();
        if (!cursor.isAfterLast()) {
            tagName = cursor.getString(0);
        }

        cursor.close();

        return tagName;
    }

    /**
     * Runs up to three queries, each limited to num rows. The second and third run only while the
     * cloud helper's items list is still empty after the one before. extraFilter is a
     * comma-separated list of _IDs to leave out.
     */
    public void queueImagesForProcessing(int num, String extraFilter) {
        boolean ok = ensureDatabaseOpen();
        if (!ok)
            return;

        String extraQ = "";
        // Leading and trailing spaces keep the clause separated from the condition before it and
        // from "limit".
        if (extraFilter != null)
            extraQ = " and _ID not in (" + extraFilter + ") ";

        imageExists("select _ID from Image where (CloudProviderId = 0 or CloudProviderId = 3) and IsProcessed=0 and MetadataProcessed=0 " + extraQ + "limit " + num);
        if (AppState.getCloudHelper().items.size() == 0) {
            if (AppState.processUnprocessedLocalImages)
                imageExists("select _ID from Image where (CloudProviderId = 0) and IsProcessed=0 " + extraQ + "limit " + num);
            if (AppState.getCloudHelper().items.size() == 0)
                imageExists("select _ID from Image where MetadataProcessed=0 " + extraQ + "limit " + num);
        }
    }

    /**
     * Does nothing when the joined id list is empty. On failure it stores the item count and SQL,
     * selects the storage-may-be-full message, and rethrows the wrapped exception.
     */
    public void resetProcessedIds(ArrayList ids) {
        String sql = "";
        boolean ok = ensureDatabaseOpen();
        if (!ok)
            return;

        try {
            String s = Utils.joinStrings(ids, ",");
            if (s != null && !s.equals("")) {
                sql = "update Image set IsProcessed = 0, MetadataProcessed = 0  where _ID in (" + s + ")";
                database.execSQL(sql);
                AppState.storageHelper.database.execSQL("delete from Thumbnail where ImageId in (" + s + ")");
            }

        } catch (Exception ex) {
            AppState.lastSearchText = "numItems=" + ids.size() + ", " + sql;
            AppState.lastErrorResource = R.string.general_crashError_storageMayBeFull;
            throw Utils.wrapException(ex);
        }
    }

    public void deleteTagsGroup(int tagGroupId) {
        if (!ensureDatabaseOpen()) {
            return;
        }

        database.beginTransactionNonExclusive();

        try {
            // Member rows are removed before the group row, inside one transaction.
            database.execSQL("delete from TagsGroupTag where TagGroupId = " + tagGroupId);
            database.execSQL("delete from TagsGroup where _ID = " + tagGroupId);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Returns null, not an empty map, when the database cannot be opened.
     */
    public HashMap getFolderSummaries() {
        if (!ensureDatabaseOpen()) {
            return null;
        }

        HashMap ht = new HashMap();
        // One entry per folder, keyed by its path. max(IsHiddenFile) marks a folder hidden if any
        // of its images has 1.
        Cursor cursor = database.rawQuery("select Folder, max(LastModifiedDate) as FolderLastModifiedDate, max(IsHiddenFile) as FolderHiddenStatus from Image group by Folder", null);


        cursor.moveToFirst();
        int folderPathCol = cursor.getColumnIndex("Folder");
        int folderLastModifiedCol = cursor.getColumnIndex("FolderLastModifiedDate");
        int folderHiddenStatusCol = cursor.getColumnIndex("FolderHiddenStatus");

        while (!cursor.isAfterLast()) {
            String folderPath = cursor.getString(folderPathCol);
            long lastModified = cursor.getLong(folderLastModifiedCol);
            boolean isHiddenFolder = false;


            // A NULL aggregate, meaning no image in the folder has the flag set, leaves the folder
            // not hidden.
            if (!cursor.isNull(folderHiddenStatusCol)) {
                isHiddenFolder = cursor.getInt(folderHiddenStatusCol) == 1;
            }

            ImageDatabaseHelper.FolderEntry folderEntry = new ImageDatabaseHelper.FolderEntry(folderPath, lastModified, isHiddenFolder);
            ht.put(folderPath, folderEntry);

            cursor.moveToNext();
        }

        cursor.close();
        return ht;
    }

    /**
     * The query must return a column named Tag. moveToFirst returning false, as for an empty
     * result, leaves the list empty.
     */
    public ArrayList getTagsFromQuery(String querySql) {
        ArrayList tagsList = new ArrayList();
        Cursor cursor = database.rawQuery(querySql, null);
        if (cursor.moveToFirst()) {

            int tagIdPos = cursor.getColumnIndex("Tag");
            do {
                String tag = cursor.getString(tagIdPos);
                tagsList.add(tag);

            } while (cursor.moveToNext());
        }

        cursor.close();
        return tagsList;
    }
}
