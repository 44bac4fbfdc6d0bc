package app.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.widget.Toast;

import com.evsario.photo.AppState;
import com.evsario.photo.BitmapCache;
import com.evsario.photo.FolderType;
import com.evsario.photo.R;
import com.evsario.photo.SearchFinderItem;
import com.evsario.photo.SearchThread;
import com.evsario.photo.Utils;
import com.evsario.photo.ImageRef;
import com.evsario.photo.MediaMetadata;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import app.adapters.ListItem;
import app.adapters.SerializableItem;
import app.adapters.ThumbnailItem;

import documents.SafDocument;

import files.FileEntry;
import files.FileOps;

import pool.BitmapOptionsFactory;
import pool.ObjectPool;
import pool.PooledBitmapOptions;

import app.zaltedex.QueryBuilder;

import app.storage.SafFileUtils;

public class ImageDatabase {

    public volatile SQLiteDatabase db = null;
    public String databaseName;
    public static int defaultThumbSize = 70;
    public static long lastQueryTime;
    public static int executionCount = 0;
    public static byte[] decodeBuffer = new byte[16 * 1024];
    public static ObjectPool cache = new ObjectPool(new BitmapOptionsFactory(), 50);

    public enum SearchField {
        stTitle,
        stTags,
        stFullPath,
        stCameraModel
    }

    public ImageDatabase(String databaseName) {
        this.databaseName = databaseName;
    }

    /**
     * Returns null for a null array. Otherwise each keyword's clause for searchField is joined
     * with "and" or "or" per andNotOr.
     */
    public static String buildOrAndClause(String[] intParameters, boolean andNotOr, SearchField searchField) {
        if (intParameters == null)
            return null;

        StringBuilder sb = new StringBuilder();
        sb.append("(");
        boolean firstParam = true;
        for (String param : intParameters) {
            if (!firstParam) {
                if (andNotOr)
                    sb.append(" and ");
                else
                    sb.append(" or ");
            }
            sb.append(buildSingleFieldClause(param, searchField));

            firstParam = false;
        }
        sb.append(")");
        return sb.toString();
    }

    public static String buildFieldClause(String intParameter, ArrayList<SearchField> searchFields) {
        StringBuilder sb = new StringBuilder();
        sb.append("(");

        boolean first = true;
        for (SearchField searchField : searchFields) {
            if (!first) {
                sb.append(" or ");
            }
            sb.append(buildSingleFieldClause(intParameter, searchField));
            first = false;
        }

        sb.append(")");
        return sb.toString();
    }

    /**
     * Builds one SQL condition for one keyword on one column. A quoted keyword gives a
     * case-insensitive exact match, anything else a substring LIKE. Single quotes are doubled so
     * the text stays inside the SQL literal. A field not handled below yields "".
     */
    public static String buildSingleFieldClause(String intParameter, SearchField searchField) {
        if (Utils.isQuoted(intParameter)) {
            // exact match
            String unquoted = intParameter.substring(1, intParameter.length());
            // The surrounding quotes are dropped, so '"blue sky"' becomes blue sky.
            String exactName = unquoted.substring(0, unquoted.length() - 1);
            if (searchField == SearchField.stFullPath) {
                return "(FullPath='" + exactName.replace("'", "''") + "' COLLATE NOCASE)";
            } else if (searchField == SearchField.stTitle) {
                return "(Title" + "='" + exactName.replace("'", "''") + "'" + " COLLATE NOCASE)";
            } else if (searchField == SearchField.stCameraModel) {
                return "(CameraModel" + "='" + exactName.replace("'", "''") + "' COLLATE NOCASE)";
            } else if (searchField == SearchField.stTags) {
                return "(_ID in (select ImageID from ImageTag where TagID in (select _ID from Tag where Tag = '" + exactName.replace("'", "''")
                        + "' COLLATE NOCASE)))";
            }
        } else {
            // like
            if (searchField == SearchField.stFullPath) {
                // In Java "\\" is one backslash, so the SQL reads ESCAPE '\'. A backslash in the
                // keyword makes the following % or _ match literally.
                return "(FullPath LIKE '%" + intParameter.replace("'", "''") + "%' ESCAPE '\\' COLLATE NOCASE)";
            } else if (searchField == SearchField.stTitle) {
                return "(Title" + " LIKE '%" + intParameter.replace("'", "''") + "%' ESCAPE '\\' COLLATE NOCASE)";
            } else if (searchField == SearchField.stCameraModel) {
                return "(CameraModel" + " LIKE '%" + intParameter.replace("'", "''") + "%' ESCAPE '\\' COLLATE NOCASE)";
            } else if (searchField == SearchField.stTags) {
                // This tag LIKE has no COLLATE NOCASE; SQLite's LIKE already ignores case for
                // ASCII letters.
                return "(_ID in (select ImageID from ImageTag where TagID in (select _ID from Tag where Tag like '%" + intParameter.replace("'", "''")
                        + "%' ESCAPE '\\' )))";
            }
        }

        return "";
    }

    /**
     * Each finder item adds one alternative, ORed with the rest. Type codes: 1 tags or title, 2
     * full path, 3 tag id, 4 tags, 5 title, 6 and 7 camera model.
     */
    public static String buildSearchFinderClause(String searchIntParameters, ArrayList<SearchFinderItem> searchFields) {
        StringBuilder sb = new StringBuilder();
        sb.append("(");

        boolean first = true;
        for (SearchFinderItem searchField : searchFields) {
            if (!first) {
                sb.append(" or ");
            }
            switch (searchField.type) {
            case 1:
                sb.append(buildQueryClause(searchIntParameters, new ArrayList<>(Arrays.asList(SearchField.stTags, SearchField.stTitle))));
                break;
            case 4:
                sb.append(buildQueryClause(searchIntParameters, new ArrayList<>(Arrays.asList(SearchField.stTags))));
                break;
            case 5:
                sb.append(buildQueryClause(searchIntParameters, new ArrayList<>(Arrays.asList(SearchField.stTitle))));
                break;
            case 2:
                sb.append(buildQueryClause(searchIntParameters, new ArrayList<>(Arrays.asList(SearchField.stFullPath))));
                break;
            case 3:
                sb.append(buildTagIdClause(searchField.tagId));
                break;
            case 6:
                sb.append(buildCameraModelClause(searchField.text));
                break;
            case 7:
                sb.append(buildCameraModelClause(searchField.text));
                break;
            }

            first = false;
        }

        sb.append(")");
        return sb.toString();
    }

    /**
     * Joins all keywords per field, then ORs the fields. For keywords a b in AND mode over Tags
     * and Title this gives ((Tags a and Tags b) OR (Title a and Title b)). Returns null when
     * parsing yields no keyword list.
     */
    public static String buildQueryClause(String keywords, ArrayList<SearchField> searchFields) {
        StringBuilder sb = new StringBuilder();
        sb.append("(");

        // parseKeywords returns a two-element array: the AND/OR query type, then the keyword
        // strings.
        Object[] keywordsArr = Utils.parseKeywords(keywords);
        SearchThread.QueryType queryType = (SearchThread.QueryType) keywordsArr[0];
        String[] params = (String[]) keywordsArr[1];
        if (params == null)
            return null;

        boolean first = true;
        for (SearchField searchField : searchFields) {
            if (!first) {
                sb.append(" OR ");
            }

            sb.append(buildOrAndClause(params, queryType == SearchThread.QueryType.qtAND, searchField));

            first = false;
        }
        sb.append(")");
        return sb.toString();
    }

    /**
     * Decodes data at inSampleSize, first into a bitmap taken from the cache for reuse, then into
     * a fresh mutable bitmap. Returns null when the database is not open or both decodes fail.
     */
    private Bitmap decodeBitmap(byte[] data, BitmapCache bitmapCache, int inSampleSize) {
        if (!ensureDatabaseOpen()) {
            return null;
        }

        Bitmap reusable = bitmapCache.getReusableBitmap(inSampleSize);
        Bitmap bitmap;
        if (reusable != null) {
            PooledBitmapOptions options = (PooledBitmapOptions) ImageDatabase.cache.acquire();
            options.inBitmap = reusable;
            options.inSampleSize = inSampleSize;
            bitmap = null;
            try {
                bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
                // If decoding did not land in reusable (another bitmap or null came back),
                // reusable goes back to the cache so it is not lost.
                if (bitmap != reusable) {
                    bitmapCache.addReusableBitmap(reusable, inSampleSize);
                }
            } catch (Exception e) {
                // decoding into the reused bitmap failed, a fresh bitmap is decoded below
            }
            ImageDatabase.cache.release(options);
        } else {
            bitmap = null;
        }

        if (bitmap == null) {
            PooledBitmapOptions options = (PooledBitmapOptions) ImageDatabase.cache.acquire();
            options.inMutable = true;
            // Options objects are pooled and reused, so inBitmap is cleared here. Otherwise a
            // bitmap left by an earlier use would be decoded into.
            options.inBitmap = null;
            options.inSampleSize = inSampleSize;
            Bitmap.Config config = options.inPreferredConfig = AppState.bitmapConfig;
            options.inTempStorage = decodeBuffer;
            Bitmap decoded = BitmapFactory.decodeByteArray(data, 0, data.length, options);
            // the result has to be mutable, so an immutable bitmap is copied
            if (decoded != null && !decoded.isMutable()) {
                // The immutable original is recycled straight after copying so its pixel memory is
                // freed at once.
                bitmap = decoded.copy(config, true);
                decoded.recycle();
            } else {
                bitmap = decoded;
            }
            ImageDatabase.cache.release(options);
        }
        return bitmap;
    }

    /**
     * Unlike buildQueryClause, this ORs the fields per keyword, then joins keywords. The same a b
     * in AND mode gives ((Tags a or Title a) and (Tags b or Title b)), so each keyword may match a
     * different field.
     */
    public static String buildGroupedClause(String keywords, ArrayList<SearchField> searchFields) {
        StringBuilder sb = new StringBuilder();
        sb.append("(");

        Object[] keywordsArr = Utils.parseKeywords(keywords);
        SearchThread.QueryType queryType = (SearchThread.QueryType) keywordsArr[0];
        String[] params = (String[]) keywordsArr[1];
        if (params == null)
            return null;

        boolean first = true;
        for (String param : params) {
            if (!first) {
                if (queryType == SearchThread.QueryType.qtAND)
                    sb.append(" and ");
                else
                    sb.append(" or ");
            }
            sb.append(buildFieldClause(param, searchFields));

            first = false;
        }

        sb.append(")");
        return sb.toString();
    }

    public static String buildCameraModelClause(String cameraModel) {
        return "(CameraModel" + " like '%" + cameraModel.replace("'", "''") + "%')";
    }

    public static String buildTagIdClause(int tagId) {
        return "(_ID in (select ImageID from ImageTag where TagID" + " =" + tagId + "))";
    }

    public ArrayList getRecentTagIds(int numRecentTags) {
        ArrayList tagIds = new ArrayList();
        // Returns tag ids, most recently used first. In SQLite a negative limit returns all tags.
        Cursor c = db.rawQuery("select _ID from Tag order by LastUsedDate desc LIMIT " + numRecentTags, null);

        if (c.moveToFirst()) {
            final int tagId_index = c.getColumnIndex("_ID");

            do {
                tagIds.add(c.getInt(tagId_index));
            } while (c.moveToNext());
        }

        c.close();
        return tagIds;
    }

    public void deleteKeyValue(String key) {
        if (!ensureDatabaseOpen()) {
            return;
        }

        final String sql = "delete from KeyValue where Key=?";

        db.execSQL(sql, new String[] { key });
    }

    /**
     * Fills albumItem with up to four preview images. A nonzero rank is an Image _ID used as the
     * large thumbnail; if no such row exists, the first sorted image takes that place.
     */
    public void loadAlbumPreview(SerializableItem albumItem) {
        if (!ensureDatabaseOpen()) {
            return;
        }

        Cursor c;
        boolean isVideo;
        boolean imageSetToLargeThumb = false;

        if (albumItem.rank != 0) {
            c = db.rawQuery("select * from Image where _ID =" + albumItem.rank, null);

            c.moveToFirst();

            if (!c.isAfterLast()) {
                int isVideo_index = c.getColumnIndex("IsVideo");
                int fullPath_index = c.getColumnIndex("FullPath");
                int id_index = c.getColumnIndex("_ID");

                isVideo = c.getInt(isVideo_index) == 1;

                albumItem.selected = isVideo;
                albumItem.metadata.setSourceAndFlag(c.getInt(id_index), c.getString(fullPath_index), albumItem.selected);

                imageSetToLargeThumb = true;
            }

            c.close();
        }

        // With no stored sort settings for this album the default sort mode applies.
        ImageDatabaseHelper.ThumbnailRecord sortSettings = AppState.storageHelper.getSortSettings(FolderType.ALBUM, null, albumItem.itemId);
        AppState.SortMode sortMode = sortSettings == null ? AppState.defaultSortMode : Utils.sortModeFromId(sortSettings.thumbnailId);
        String sortClause = getSortOrderClause(sortMode);
        // sortKey 0 means a regular album read through ImageAlbum. Any other value means a smart
        // album whose label is parsed as its query.
        if (albumItem.sortKey == 0) {

            c = db.rawQuery("select * from Image where _ID in (select ImageId from ImageAlbum where AlbumId=" + albumItem.itemId + ")" + Utils.albumFilterClause(true) + Utils.imageFilterClause("") + " order by " + sortClause + " limit 4", null);
        } else {
            final String prefix = albumItem.label;
            QueryBuilder smartQueryBuilder = new QueryBuilder();
            smartQueryBuilder.parse(prefix);
            String query = smartQueryBuilder.buildQuery(albumItem.itemId, Utils.getFilterSettings());
            String sql = "select * from (" + query + ")" + "  order by " + sortClause + " limit 4";

            c = db.rawQuery(sql, null);
        }
        c.moveToFirst();

        final int isVideo_index = c.getColumnIndex("IsVideo");
        final int fullPath_index = c.getColumnIndex("FullPath");
        final int id_index = c.getColumnIndex("_ID");
        int rank = 0;

        albumItem.tags.clear();

        while (!c.isAfterLast()) {

            // If rank already supplied the large thumbnail, every row (up to four) goes to tags.
            // Otherwise the first row becomes the large thumbnail and up to three go to tags.
            if (rank == 0 && !imageSetToLargeThumb) {
                // set thumb
                isVideo = c.getInt(isVideo_index) == 1;

                albumItem.selected = isVideo;
                albumItem.metadata.setSourceAndFlag(c.getInt(id_index), c.getString(fullPath_index), albumItem.selected);

            } else {
                ImageRef albumThumb = new ImageRef();
                albumItem.tags.add(albumThumb);
                albumThumb.setSourceAndFlag(c.getInt(id_index), c.getString(fullPath_index), c.getInt(isVideo_index) == 1);
            }

            rank++;
            c.moveToNext();
        }

        c.close();

    }

    public ThumbnailItem getImageByPath(final String path) {
        String query = "select * from Image where FullPath = ?";
        ArrayList li = queryWithRetry(query, new String[] { path });
        if (li == null) {
            return null;
        }
        if (li.size() == 0) {
            return null;
        }

        // When several rows share the path, the first row returned is used.
        ThumbnailItem ret = (ThumbnailItem) li.get(0);
        return ret;
    }

    /**
     * Writes the metadata to a temp .xmp file, then copies it onto the file at path. Returns false
     * if that file exists but cannot be written or saving fails.
     */
    public boolean writeXmpSidecar(final ThumbnailItem imageToUpdate, MediaMetadata metadata) throws FileNotFoundException {
        String path = Utils.toFilePath(imageToUpdate.path);

        FileEntry sourceFile = FileEntry.fromPath(path, AppState.appContext);
        String exif = "";
        if (sourceFile.exists()) {
            // The current contents of the file, if it exists, are passed to saveFileMetadata as
            // the starting text.
            exif = Utils.readStreamToString(sourceFile.openStream());

            if (!sourceFile.canWrite())
                return false;
        }

        String fullPath = AppState.getTempDirectoryPath() + "/" + imageToUpdate.mimeName + ".xmp";

        if (!saveFileMetadata(imageToUpdate, metadata, fullPath, true, exif))
            return false;

        int storageType = imageToUpdate.storageType;
        // Storage type 3 writes through the storage access document. Type 0 is a plain file copy.
        // Any other type returns true after writing only the temp file.
        if (storageType == 3) {
            SafDocument df = Utils.openSafDocument(path, imageToUpdate.folderId);
            boolean ret = SafFileUtils.writeFileTo(df.openOutputStream(false), fullPath);
            df.getDescriptor().close();
            return ret;
        }
        if (storageType == 0) {
            FileEntry df = FileEntry.fromPath(fullPath, AppState.appContext);
            try {
                FileOps.copyFile(df, sourceFile);
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }

        return true;
    }

    public void deleteFolderLastUpdate(String folderPath) {
        db.delete("FolderLastUpdate", "FullPath= ?", new String[] { folderPath });
    }

    public void loadProtectedFolderPreview(ListItem li) {
        if (!ensureDatabaseOpen()) {
            return;
        }

        Cursor c;
        boolean imageSetToLargeThumb = false;

        if (li.rank != 0) {
            c = db.rawQuery("select * from Image where _ID =" + li.rank, null);

            c.moveToFirst();

            if (!c.isAfterLast()) {
                final int isVideo_index = c.getColumnIndex("IsVideo");
                final int fullPath_index = c.getColumnIndex("FullPath");
                final int id_index = c.getColumnIndex("_ID");

                li.selected = c.getInt(isVideo_index) == 1;
                li.metadata.setSourceAndFlag(c.getInt(id_index), c.getString(fullPath_index), li.selected);

                imageSetToLargeThumb = true;
            }

            c.close();
        }

        ImageDatabaseHelper.ThumbnailRecord sortSettings = AppState.storageHelper.getSortSettings(FolderType.PROTECTED_FOLDER, null, li.itemId);
        AppState.SortMode sortMode = sortSettings == null ? AppState.defaultSortMode : Utils.sortModeFromId(sortSettings.thumbnailId);
        String sortClause = getSortOrderClause(sortMode);
        // Only rows with IsProtected=1 are shown, and each preview gets its custom path from
        // IsProcessed and ProtectedUniqueId.
        c = db.rawQuery("select * from Image where _ID in (select ImageId from ProtectedFolderImage where ProtectedFolderId=" + li.itemId + ") and IsProtected=1 " + Utils.imageFilterClause("") + " order by " + sortClause + " limit 4", null);

        c.moveToFirst();

        final int fullPath_index = c.getColumnIndex("FullPath");
        final int isVideo_index = c.getColumnIndex("IsVideo");
        final int id_index = c.getColumnIndex("_ID");
        final int isProcessed_index = c.getColumnIndex("IsProcessed");
        final int protectedUniqueId_index = c.getColumnIndex("ProtectedUniqueId");

        int rank = 0;
        // Unlike loadAlbumPreview, li.tags is appended to here and never cleared first.
        while (!c.isAfterLast()) {
            if (rank == 0 && !imageSetToLargeThumb) {
                li.metadata.setSourceAndFlag(c.getInt(id_index), c.getString(fullPath_index), c.getInt(isVideo_index) == 1);
                li.metadata.setCustomPath(c.getInt(isProcessed_index) == 1, c.getString(protectedUniqueId_index));

            } else {
                ImageRef albumThumb = new ImageRef();
                li.tags.add(albumThumb);
                albumThumb.setSourceAndFlag(c.getInt(id_index), c.getString(fullPath_index), c.getInt(isVideo_index) == 1);
                albumThumb.setCustomPath(c.getInt(isProcessed_index) == 1, c.getString(protectedUniqueId_index));
            }

            c.moveToNext();
            rank++;
        }

        c.close();
    }

    public void loadImagePosition(ThumbnailItem imageItem) {
        if (!ensureDatabaseOpen()) {
            return;
        }

        final String sql = "select SavedXPos, SavedYPos, SavedWidth from Image where _ID=?";

        if (imageItem == null)
            return;

        // Columns are read by position, so the order must match the select list: X, Y, then width.
        // A found row also sets hidden to true.
        Cursor c = db.rawQuery(sql, new String[] { Integer.toString(imageItem.index) });

        c.moveToFirst();

        if (c.isAfterLast()) {
            // not found
        } else {
            // found, so use the last saved settings
            imageItem.setZoomX(c.getFloat(0));
            imageItem.setZoomY(c.getFloat(1));
            imageItem.setOverrideCount(c.getInt(2));
            imageItem.hidden = true;
        }

        c.close();
    }

    public ThumbnailItem getImageById(final int imageId) {
        return getImageByQuery("select * from Image where _ID=" + imageId);
    }

    /**
     * Replaces the group's tag list inside one transaction. If anything throws before
     * setTransactionSuccessful, the delete and inserts are rolled back. Returns -1 when the
     * database is not open.
     */
    public long saveTagGroup(long tagGroupId, String name, int numRecentTags, int numMostUsedTags, ArrayList fullTagList) {
        if (!ensureDatabaseOpen()) {
            return -1;
        }

        ContentValues cv;

        db.beginTransactionNonExclusive();
        try {
            // delete all tags in the Tag Group
            String sql = "delete from TagsGroupTag where TagGroupId = " + tagGroupId;
            db.execSQL(sql);

            // add or update the group record
            cv = new ContentValues();
            cv.put("Name", name);
            cv.put("NumRecentTags", numRecentTags);
            cv.put("NumMostUsedTags", numMostUsedTags);

            // An id of 0 or less creates a new group, and the new row id is then used for the tag
            // rows and returned.
            if (tagGroupId <= 0)
                tagGroupId = db.insert("TagsGroup", null, cv);
            else
                db.update("TagsGroup", cv, "_ID" + "=" + tagGroupId, null);

            // lastly add the tags to the group
            for (Object fullTagList1 : fullTagList) {
                // Every element of fullTagList must be an Integer; anything else throws and rolls
                // back the transaction.
                int tagId = (int) fullTagList1;
                cv = new ContentValues();
                cv.put("TagGroupId", tagGroupId);
                cv.put("TagId", tagId);
                db.insert("TagsGroupTag", null, cv);
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        return tagGroupId;
    }

    public void trimSharingUsage(int maxItems) {
        if (!ensureDatabaseOpen()) {
            return;
        }

        // Keeps only the maxItems newest rows by Date. A value of 0 deletes them all; a negative
        // LIMIT means no limit in SQLite, so nothing is deleted.
        db.execSQL("delete from SharingUsage where _ID not in (select _ID from SharingUsage order by Date desc limit " + maxItems + ")");
    }

    public Map queryImageMapWithRetry(String query) {
        int i = 0;
        while (true)
            try {
                return queryImageMap(query);
            } catch (RuntimeException ex) {
                // try again
                i++;
                // At most three attempts are made, and the third RuntimeException ends the loop.
                // Only a RuntimeException triggers a retry, and queryImageMap throws one only when
                // free space is not low.
                if (i > 2) {
                    AppState.lastSearchText += ", num times executed = " + i;
                    // Toast needs a thread with a Looper, so a dedicated thread prepares one
                    // before showing the message. The caller gets null instead of an exception.
                    new Thread() {
                        public void run() {
                            Looper.prepare(); // sets the default thread looper
                            Toast.makeText(AppState.appContext, "Internal error: " + ex.getMessage(), Toast.LENGTH_LONG).show();
                            Looper.loop();
                        }
                    }.start();

                    return null;
                }
            }
    }

    public Map queryImageMap(String query) {
        Map imageList = new HashMap();

        try {
            try {
                Cursor c;

                lastQueryTime = System.currentTimeMillis();

                // currentFolderPath and lastSearchText collect a progress trail of the steps
                // reached, which the error paths extend before reporting.
                AppState.currentFolderPath = "start";
                executionCount = 0;

                AppState.currentFolderPath += ", after beginTransaction";

                // Cloud-backed rows are always excluded. For example, "IsVideo=1" becomes
                // "(CloudProviderId is null or CloudProviderId<=0 ) and (IsVideo=1)", and a null
                // query leaves only the cloud filter.
                query = "(CloudProviderId is null or CloudProviderId<=0 )" + (query == null ? "" : " and (" + query + ")");
                c = queryImagesByClause(query);
                if (c == null)
                    return imageList;

                // we add 1 to the hashmap so the new size is greater than the loadFactor*size and thus no rehash is necessary
                imageList = new HashMap((int) ((c.getCount() / 0.75f) + 1));

                // With 30 rows the map above is sized 30 / 0.75 + 1 = 41, which stays above the
                // 0.75 load-factor threshold for 30 entries.
                c.moveToFirst();

                AppState.currentFolderPath += ", total count = " + c.getCount();

                if (!c.isAfterLast()) {
                    final int id_index = c.getColumnIndex("_ID");
                    final int fullPath_index = c.getColumnIndex("FullPath");
                    final int isProtected_index = c.getColumnIndex("IsProtected");
                    final int lastModifiedTime_index = c.getColumnIndex("LastModifiedDate");
                    final int inSync_index = c.getColumnIndex("InSync");
                    final int deleteDate_index = c.getColumnIndex("DeleteDate");
                    final int protectedUniqueId_index = c.getColumnIndex("ProtectedUniqueId");
                    final int isHiddenFile_index = c.getColumnIndex("IsHiddenFile");
                    do {
                        executionCount++;

                        // create list item for the current row
                        int id = c.getInt(id_index);
                        String fullPath = c.getString(fullPath_index);
                        int isProtected = c.getInt(isProtected_index);
                        long lastModifiedTime = c.getLong(lastModifiedTime_index);
                        int inSync = c.getInt(inSync_index);
                        boolean hasDeleteDate = !c.isNull(deleteDate_index);
                        // A null ProtectedUniqueId is stored as "", and a null IsHiddenFile counts
                        // as false.
                        String protectedUniqueId = c.isNull(protectedUniqueId_index) ? "" : c.getString(protectedUniqueId_index);
                        boolean isHiddenFile = c.isNull(isHiddenFile_index) ? false : c.getInt(isHiddenFile_index) == 1;

                        // Rows are keyed by FullPath, so when two rows share a path the later one
                        // replaces the earlier.
                        imageList.put(fullPath, new ImageDatabaseHelper.PhotoRecord(id, fullPath, isProtected, lastModifiedTime, inSync, hasDeleteDate, protectedUniqueId, isHiddenFile));

                        c.moveToNext();
                    } while (!c.isAfterLast()); // do this style because we only want to execute the second step of the for loop (c.moveToNext()) if we are not
                    // at last row
                }

                c.close();
                AppState.currentFolderPath += ", close Called";
            } finally {
                AppState.currentFolderPath += ", finally";
            }
        } catch (Exception e) {
            // When free space is below AppState.maxCacheBytes, the exception is swallowed after a
            // toast and whatever map exists so far is returned, so the retry wrapper never sees
            // it. Otherwise it is rethrown as a RuntimeException, which the wrapper retries.
            AppState.currentFolderPath += ", exception e = " + e.getMessage();
            if (Utils.getFreeSpace() < AppState.maxCacheBytes) {
                Toast.makeText(AppState.appContext, R.string.general_crashError_storageMayBeFull, Toast.LENGTH_LONG).show();
            } else {
                File dbfile = new File(AppState.getDataFilePath());
                AppState.lastSearchText = "readOnly=" + db.isReadOnly() + ", exists=" + dbfile.exists();

                throw Utils.toRuntimeException(e);
            }
        }

        return imageList;
    }

    public ImageDatabaseHelper.CloudProviderRecord getServerMessage(String id) {
        if (!ensureDatabaseOpen()) {
            return null;
        }

        final String sql = "select * from ServerMessage where _ID =?";

        Cursor c = null;
        try {
            c = db.rawQuery(sql, new String[] { String.valueOf(id) });
            if (c == null) {
                return null;
            }

            final int id_index = c.getColumnIndex("_ID");
            final int numTimesDisplayed_index = c.getColumnIndex("NumTimesDisplayed");
            final int lastDisplayTime_index = c.getColumnIndex("LastDisplayTime");
            final int percentage_index = c.getColumnIndex("Percentage");
            final int showMessagePercentage_index = c.getColumnIndex("ShowMessageForPercentage");
            c.moveToFirst();
            if (!c.isAfterLast()) {
                String idFromCursor = c.getString(id_index);
                int displayCount = c.getInt(numTimesDisplayed_index);
                long lastDisplayTime = c.getLong(lastDisplayTime_index);
                // A null Percentage is reported as -1, and a null ShowMessageForPercentage as
                // false.
                int percentage = c.isNull(percentage_index) ? -1 : c.getInt(percentage_index);
                boolean showForPercentage = c.isNull(showMessagePercentage_index) ? false : c.getInt(showMessagePercentage_index) == 1;

                return new ImageDatabaseHelper.CloudProviderRecord(idFromCursor, displayCount, lastDisplayTime, percentage, showForPercentage);
            }
        } finally {
            if (c != null)
                c.close();
        }
        return null;
    }

    public ThumbnailItem getImageByQuery(final String query) {
        ArrayList li = queryWithRetry(query, null);

        if (li == null)
            return null;

        // A query matching no rows or several rows gives null, not the first row.
        if (li.size() != 1)
            return null;

        ThumbnailItem ret = (ThumbnailItem) li.get(0);
        return ret;
    }

    public boolean setAlbumThumbnail(ThumbnailItem imageItem, int albumId) {
        if (!ensureDatabaseOpen()) {
            return false;
        }

        String sql;

        sql = "update Album set ThumbnailImageId = ? " + " where _ID=?";

        // A null image stores 0 as the thumbnail id.
        db.execSQL(sql, new Object[] { imageItem != null ? imageItem.index : 0, albumId });

        return true;
    }

    public void deleteProtectedFolder(int protectedFolderId) {
        String sql;

        // Membership rows are deleted before the folder row itself; the two statements do not run
        // in one transaction.
        sql = "delete from ProtectedFolderImage where ProtectedFolderId=" + protectedFolderId;
        db.execSQL(sql);

        sql = "delete from ProtectedFolder where _ID=" + protectedFolderId;
        db.execSQL(sql);
    }
}
