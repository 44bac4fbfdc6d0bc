/*
 * Wraps one SQLite database of media rows and acts as the app's data layer. It opens the handle
 * lazily, turns search keywords into SQL where-clauses, reads Image, Tag, Album, folder, cloud,
 * quick-link and key-value rows into adapter objects, and writes edits back. Most instance methods
 * call ensureDatabaseOpen first and return null, an empty list, false or -1 when the database
 * cannot be opened. Several methods run their SQL on AppState.storageHelper.database or
 * AppSettings.storageHelper.database rather than on this instance's own field, so their results
 * also depend on that shared instance being open. File work (metadata export through temporary
 * files, recycle-bin moves, protection, rotation, copy and move) goes through StorageFile and
 * StorageUtils, then updates the matching rows, while the static clause builders, bitmap-options
 * pool and decode buffer are shared by every instance.
 */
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
import com.evsario.photo.ImageResult;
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
import app.cloud.SmbFileOps;
import app.storage.StreamPair;
import app.storage.StorageUtils;
import pool.BitmapOptionsFactory;
import pool.ObjectPool;
import pool.PooledBitmapOptions;
import zaltedex.ZalteDex;
import app.storage.SafFileUtils;
import com.evsario.photo.QuickLinkRequest;
import app.adapters.TextValueItem;
import app.adapters.ToolbarItem;
import app.drive.MetadataHelper;
import app.cloud.CloudServices;
import app.exceptions.StorageException;
import java.util.TreeMap;
import java.util.UUID;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.preference.PreferenceManager;
import com.evsario.photo.AppSettings;
import com.evsario.photo.BackupRestorer;
import java.util.Iterator;
import app.adapters.IndexedItem;
import app.adapters.IntValueItem;
import app.data.MenuConfig;
import app.storage.StorageFile;
import app.storage.StorageVolumes;
import android.content.Context;
import android.util.Log;
import app.drive.FolderItem;
import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.evsario.photo.ImageFile;
import com.evsario.photo.activity.ListOfSomethingActivity;
import java.io.ByteArrayOutputStream;
import java.util.Date;
import java.util.HashSet;
import app.adapters.TagItem;
import android.database.sqlite.SQLiteFullException;
import com.evsario.photo.ServerMessage;
import com.evsario.photo.TextStyle;
import java.util.Calendar;
import java.util.List;
import app.gallery.IncludedFoldersAdapter;
import android.database.sqlite.SQLiteConstraintException;
import encoder.JpegEncoder;
import com.evsario.photo.exiv2.fstopJNI;
import model.Identifiable;
import java.io.FileOutputStream;
import app.adapters.ItemWithChildren;
import app.cloud.DropboxClient;
import app.drive.DriveApi;
import ch.swaechter.smbjwrapper.SmbFile;
import com.evsario.photo.exiv2.JniMetadataToSave;
import java.util.Locale;

/**
 * One instance per database file name. The SQLite handle is created on first need by open and then
 * reused by every method until something closes it.
 */
public class ImageDatabase {

    /**
     * Null until open succeeds, and ensureDatabaseOpen calls open again whenever it is still null.
     * Volatile so that a handle assigned by open on one thread is seen by readers on other threads
     * without further locking.
     */
    public volatile SQLiteDatabase database = null;
    public String databaseName;
    /**
     * Passed as the quality argument to Bitmap.compress when saveThumbnail stores a thumbnail.
     * With the PNG branch the value has no effect, because PNG is lossless.
     */
    public static int defaultThumbSize = 70;
    /**
     * Set to the current time at the start of queryImageMap and copied into the failure text that
     * loadImagesFromQuery writes to AppState.lastSearchText, so the two queries' timings can be
     * compared in a report.
     */
    public static long lastQueryTime;
    /**
     * Reset to 0 by queryImageMap and incremented once per cursor row it reads, so after a failure
     * it shows how many rows were read.
     */
    public static int executionCount = 0;
    /**
     * One static 16 KiB buffer handed as inTempStorage to every fresh decode in decodeBitmap, so
     * that path does not allocate a new scratch buffer for each thumbnail.
     */
    public static byte[] decodeBuffer = new byte[16 * 1024];
    /**
     * Pool of PooledBitmapOptions objects, created with the capacity argument 50. decodeBitmap
     * acquires an options object before each decode and releases it afterwards.
     */
    public static ObjectPool cache = new ObjectPool(new BitmapOptionsFactory(), 50);

    /**
     * Chooses what buildSingleFieldClause matches a keyword against: the Title, FullPath or
     * CameraModel column of Image, or tag names reached through ImageTag and Tag.
     */
    public enum SearchField {
        stTitle,
        stTags,
        stFullPath,
        stCameraModel
    }

    /**
     * Stores only the file name. No database is opened until open or ensureDatabaseOpen runs.
     */
    public ImageDatabase(String databaseName) {
        this.databaseName = databaseName;
    }

    /**
     * Builds one clause per parameter for a single field, joins them with "and" when andNotOr is
     * true and with "or" otherwise, and wraps the result in parentheses. A null array gives null
     * and an empty array gives "()". Example: ["cat","dog"] with andNotOr false and stTitle gives
     * "((Title LIKE '%cat%' ...) or (Title LIKE '%dog%' ...))".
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

    /**
     * Matches one keyword against several fields and joins the per-field clauses with "or".
     * Example: "red" with [stTags, stTitle] gives "((_ID in (...tag like '%red%'...)) or (Title
     * LIKE '%red%' ...))". An empty field list gives "()".
     */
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
     * A quoted parameter becomes a case-insensitive equality test and any other parameter becomes
     * a substring LIKE. Single quotes are doubled so they stay inside the SQL literal, for example
     * O'Neil becomes O''Neil. The LIKE forms declare backslash as the escape character, so a
     * backslash in the keyword escapes the following % or _.
     */
    public static String buildSingleFieldClause(String intParameter, SearchField searchField) {
        if (Utils.isQuoted(intParameter)) {
            // exact match
            String unquoted = intParameter.substring(1, intParameter.length());
            String exactName = unquoted.substring(0, unquoted.length() - 1);
            if (searchField == SearchField.stFullPath) {
                return "(FullPath='" + exactName.replace("'", "''") + "' COLLATE NOCASE)";
            } else if (searchField == SearchField.stTitle) {
                return "(Title" + "='" + exactName.replace("'", "''") + "'" + " COLLATE NOCASE)";
            } else if (searchField == SearchField.stCameraModel) {
                return "(CameraModel" + "='" + exactName.replace("'", "''") + "' COLLATE NOCASE)";
            } else if (searchField == SearchField.stTags) {
                // Tag matches go through two nested subqueries: tag ids whose text equals the
                // keyword, then the image ids linked to those tags in ImageTag.
                return "(_ID in (select ImageID from ImageTag where TagID in (select _ID from Tag where Tag = '" + exactName.replace("'", "''")
                        + "' COLLATE NOCASE)))";
            }
        } else {
            // like
            if (searchField == SearchField.stFullPath) {
                // Example: keyword 2021 gives (FullPath LIKE '%2021%' ESCAPE '\' COLLATE NOCASE),
                // which matches any path containing 2021.
                return "(FullPath LIKE '%" + intParameter.replace("'", "''") + "%' ESCAPE '\\' COLLATE NOCASE)";
            } else if (searchField == SearchField.stTitle) {
                return "(Title" + " LIKE '%" + intParameter.replace("'", "''") + "%' ESCAPE '\\' COLLATE NOCASE)";
            } else if (searchField == SearchField.stCameraModel) {
                return "(CameraModel" + " LIKE '%" + intParameter.replace("'", "''") + "%' ESCAPE '\\' COLLATE NOCASE)";
            } else if (searchField == SearchField.stTags) {
                return "(_ID in (select ImageID from ImageTag where TagID in (select _ID from Tag where Tag like '%" + intParameter.replace("'", "''")
                        + "%' ESCAPE '\\' )))";
            }
        }

        // Reached only when searchField matches none of the four enum values above, which leaves
        // null as the only possible input.
        return "";
    }

    /**
     * Builds one sub-clause per finder item from its type and joins them with "or". Type 1
     * searches tags and titles, 4 only tags, 5 only titles, 2 full paths, 3 an exact tag id, and 6
     * and 7 the camera model from the item's label. A type with no case appends nothing, but later
     * items are still preceded by " or ".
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
                sb.append(buildCameraModelClause(searchField.label));
                break;
            case 7:
                sb.append(buildCameraModelClause(searchField.label));
                break;
            }

            first = false;
        }

        sb.append(")");
        return sb.toString();
    }

    /**
     * Parses the keyword text once, then builds one buildOrAndClause per field and joins the
     * fields with OR. With an AND query every keyword has to match within the same field. Example:
     * qtAND with ["red","car"] over [stTags, stTitle] gives ((tag red and tag car) OR (title red
     * and title car)). When parsing yields no parameters the result is null.
     */
    public static String buildQueryClause(String keywords, ArrayList<SearchField> searchFields) {
        StringBuilder sb = new StringBuilder();
        sb.append("(");

        // parseKeywords returns a two-element array: the query type at index 0 and the keyword
        // array at index 1.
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
     * Decodes a stored thumbnail blob at the given sample size. It first tries to reuse a bitmap
     * taken from the cache's pool and otherwise decodes into a new mutable bitmap. The result is
     * null when the database cannot be opened or when both decode attempts fail.
     */
    private Bitmap decodeBitmap(byte[] data, BitmapCache bitmapCache, int inSampleSize) {
        if (!ensureDatabaseOpen()) {
            return null;
        }

        Bitmap reusable = bitmapCache.takeFromPool(inSampleSize);
        Bitmap bitmap;
        if (reusable != null) {
            // Only inBitmap and inSampleSize are set on this path. The other fields of the pooled
            // options object keep whatever values it held when it was last released.
            PooledBitmapOptions options = (PooledBitmapOptions) ImageDatabase.cache.acquire();
            options.inBitmap = reusable;
            options.inSampleSize = inSampleSize;
            bitmap = null;
            try {
                bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
                // When decoding into inBitmap succeeds, BitmapFactory returns that same object.
                // Any other result, including null, means the pooled bitmap was not used, so it
                // goes back to the pool under the same sample size.
                if (bitmap != reusable) {
                    bitmapCache.returnToPool(reusable, inSampleSize);
                }
            } catch (Exception e) {
                // decoding into the reused bitmap failed, a fresh bitmap is decoded below
            }
            ImageDatabase.cache.release(options);
        } else {
            bitmap = null;
        }

        // Runs when no pooled bitmap was available or reuse failed. It decodes into a new bitmap
        // in AppState.bitmapConfig and uses the shared decodeBuffer as scratch space.
        if (bitmap == null) {
            PooledBitmapOptions options = (PooledBitmapOptions) ImageDatabase.cache.acquire();
            options.inMutable = true;
            options.inBitmap = null;
            options.inSampleSize = inSampleSize;
            Bitmap.Config config = options.inPreferredConfig = AppState.bitmapConfig;
            options.inTempStorage = decodeBuffer;
            Bitmap decoded = BitmapFactory.decodeByteArray(data, 0, data.length, options);
            // the result has to be mutable, so an immutable bitmap is copied
            if (decoded != null && !decoded.isMutable()) {
                // copy(config, true) yields a mutable copy, and the immutable original is recycled
                // at once so its pixels are not kept alive twice.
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
     * Unlike buildQueryClause, this groups by keyword: each keyword may match any field, and the
     * keywords are joined with "and" for an AND query or "or" otherwise. Example: qtAND with
     * ["red","car"] over [stTags, stTitle] gives ((tags red or title red) and (tags car or title
     * car)). Unparseable input gives null.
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

    /**
     * A substring match on CameraModel with quotes doubled. It has no ESCAPE or COLLATE part and
     * relies on SQLite's default LIKE, which ignores case for ASCII letters.
     */
    public static String buildCameraModelClause(String cameraModel) {
        return "(CameraModel" + " like '%" + cameraModel.replace("'", "''") + "%')";
    }

    /**
     * Selects images linked to one tag id. The int is concatenated directly, e.g. 12 gives (_ID in
     * (select ImageID from ImageTag where TagID =12)).
     */
    public static String buildTagIdClause(int tagId) {
        return "(_ID in (select ImageID from ImageTag where TagID" + " =" + tagId + "))";
    }

    /**
     * Returns up to numRecentTags tag ids, most recent LastUsedDate first, which
     * updateTagsLastUsed sets. The method does not call ensureDatabaseOpen, so the database must
     * already be open. A limit of 0 returns an empty list.
     */
    public ArrayList getRecentTagIds(int numRecentTags) {
        ArrayList tagIds = new ArrayList();
        Cursor c = database.rawQuery("select _ID from Tag order by LastUsedDate desc LIMIT " + numRecentTags, null);

        if (c.moveToFirst()) {
            final int tagId_index = c.getColumnIndex("_ID");

            do {
                tagIds.add(c.getInt(tagId_index));
            } while (c.moveToNext());
        }

        c.close();
        return tagIds;
    }

    /**
     * Removes every KeyValue row with this key. putKeyValue calls it before inserting, so each key
     * is stored at most once through that path.
     */
    public void deleteKeyValue(String key) {
        if (!ensureDatabaseOpen()) {
            return;
        }

        final String sql = "delete from KeyValue where Key=?";

        database.execSQL(sql, new String[] { key });
    }

    /**
     * Fills an album tile with a main thumbnail plus up to four preview entries in albumItem.tags.
     * When rank holds a chosen thumbnail image id that still exists, that image becomes the main
     * thumbnail. Otherwise the first row of the album's sorted images is used. sortKey 0 selects a
     * plain album read from ImageAlbum; any other value selects a smart album whose XML definition
     * is held in label.
     */
    public void loadAlbumPreview(SerializableItem albumItem) {
        if (!ensureDatabaseOpen()) {
            return;
        }

        Cursor c;
        boolean isVideo;
        boolean imageSetToLargeThumb = false;

        // rank holds the album's ThumbnailImageId (see loadChildAlbums). 0 means no thumbnail was
        // chosen.
        if (albumItem.rank != 0) {
            c = database.rawQuery("select * from Image where _ID =" + albumItem.rank, null);

            c.moveToFirst();

            if (!c.isAfterLast()) {
                int isVideo_index = c.getColumnIndex("IsVideo");
                int fullPath_index = c.getColumnIndex("FullPath");
                int id_index = c.getColumnIndex("_ID");

                isVideo = c.getInt(isVideo_index) == 1;

                // selected is reused here to carry the IsVideo flag of the thumbnail image.
                albumItem.selected = isVideo;
                albumItem.metadata.setSourceAndFlag(c.getInt(id_index), c.getString(fullPath_index), albumItem.selected);

                imageSetToLargeThumb = true;
            }

            c.close();
        }

        // The album's saved sort mode is used when one exists, otherwise AppState.defaultSortMode.
        // This keeps the preview in the same order as the opened album.
        ImageDatabaseHelper.ThumbnailRecord sortSettings = AppState.storageHelper.getSortSettings(FolderType.ALBUM, null, albumItem.itemId);
        AppState.SortMode sortMode = sortSettings == null ? AppState.defaultSortMode : Utils.sortModeFromId(sortSettings.thumbnailId);
        String sortClause = getSortOrderClause(sortMode);
        if (albumItem.sortKey == 0) {

            // The query adds the app's album and image filters and takes at most 4 rows.
            c = database.rawQuery("select * from Image where _ID in (select ImageId from ImageAlbum where AlbumId=" + albumItem.itemId + ")" + Utils.albumFilterClause(true) + Utils.imageFilterClause("") + " order by " + sortClause + " limit 4", null);
        } else {
            final String prefix = albumItem.label;
            // For a smart album, the XML in label is parsed and buildQueryById returns a full
            // select, which is wrapped so the sort and limit can be applied on the outside.
            ZalteDex smartQueryBuilder = new ZalteDex();
            smartQueryBuilder.fromXml(prefix);
            String query = smartQueryBuilder.buildQueryById(albumItem.itemId, "*");
            String sql = "select * from (" + query + ")" + "  order by " + sortClause + " limit 4";

            c = database.rawQuery(sql, null);
        }
        c.moveToFirst();

        final int isVideo_index = c.getColumnIndex("IsVideo");
        final int fullPath_index = c.getColumnIndex("FullPath");
        final int id_index = c.getColumnIndex("_ID");
        int rank = 0;

        // Cleared before refilling so repeated calls do not pile up preview entries.
        albumItem.tags.clear();

        while (!c.isAfterLast()) {

            // When the main thumbnail was already taken from rank, every row, including a possible
            // repeat of that image, goes into tags.
            if (rank == 0 && !imageSetToLargeThumb) {
                // set thumb
                isVideo = c.getInt(isVideo_index) == 1;

                albumItem.selected = isVideo;
                albumItem.metadata.setSourceAndFlag(c.getInt(id_index), c.getString(fullPath_index), albumItem.selected);

            } else {
                ImageResult albumThumb = new ImageResult();
                albumItem.tags.add(albumThumb);
                albumThumb.setSourceAndFlag(c.getInt(id_index), c.getString(fullPath_index), c.getInt(isVideo_index) == 1);
            }

            rank++;
            c.moveToNext();
        }

        c.close();

    }

    /**
     * Looks up a row by exact FullPath through queryWithRetry, which binds the path as an
     * argument. It returns the first matching item, or null when nothing matches or the query gave
     * up.
     */
    public ThumbnailItem getImageByPath(final String path) {
        String query = "select * from Image where FullPath = ?";
        ArrayList li = queryWithRetry(query, new String[] { path });
        if (li == null) {
            return null;
        }
        if (li.size() == 0) {
            return null;
        }

        ThumbnailItem ret = (ThumbnailItem) li.get(0);
        return ret;
    }

    /**
     * Writes the metadata to a temp .xmp file, then copies it onto the sidecar beside the item (the
     * path Utils.getXmpPath gives); the item's own file is left as it is. Returns false if the
     * sidecar exists but cannot be written or saving or copying fails.
     */
    public boolean writeXmpSidecar(final ThumbnailItem imageToUpdate, MediaMetadata metadata) throws IOException {
        // The sidecar path comes from the item's file path, and every read and write below targets
        // that sidecar rather than the media file.
        String path = Utils.getXmpPath(Utils.toFilePath(imageToUpdate.path));

        StorageFile sourceFile = StorageFile.forPath(path, AppState.appContext);
        String exif = "";
        // When a sidecar already exists, its text is passed as the last argument to
        // saveFileMetadata so the native writer can start from it. A read-only existing sidecar
        // stops the method here.
        if (sourceFile.exists2()) {
            exif = Utils.readStreamToString(sourceFile.openInputStream2());

            if (!sourceFile.canWrite())
                return false;
        }

        // The temporary XMP is named after mimeName, which holds the ImageName column (see
        // loadImagesFromQuery).
        String fullPath = AppState.getTempPath() + "/" + imageToUpdate.mimeName + ".xmp";

        if (!saveFileMetadata(imageToUpdate, metadata, fullPath, true, exif))
            return false;

        int storageType = imageToUpdate.storageType;
        // Storage type 3 writes to the file on its SMB share. Type 0 is a plain file copy.
        // Any other type returns true after writing only the temp file.
        if (storageType == 3) {
            StreamPair df = SmbFileOps.openWriteStream(path, imageToUpdate.folderId);
            boolean ret = SafFileUtils.writeFileTo(df.stream, fullPath);
            // writeFileTo closes the share stream only on success; the shared connection stays open.
            if (!ret)
                df.stream.close();
            return ret;
        }
        // For storage type 0, the temporary file is copied over the sidecar path. An IOException
        // is printed and turned into false.
        if (storageType == 0) {
            StorageFile df = StorageFile.forPath(fullPath, AppState.appContext);
            try {
                if (!StorageUtils.copyFile(df, sourceFile))
                    return false;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }

        return true;
    }

    /**
     * Removes the FolderLastUpdate rows for one exact path. It does not call ensureDatabaseOpen,
     * so the database must be open.
     */
    public void deleteFolderLastUpdate(String folderPath) {
        database.delete("FolderLastUpdate", "FullPath= ?", new String[] { folderPath });
    }

    /**
     * Builds a protected-folder tile in the same way as loadAlbumPreview, but reads only
     * IsProtected=1 images linked through ProtectedFolderImage. For each entry it also records
     * IsProcessed and ProtectedUniqueId through setCustomPath. The tags list is appended to
     * without being cleared here.
     */
    public void loadProtectedFolderPreview(ListItem li) {
        if (!ensureDatabaseOpen()) {
            return;
        }

        Cursor c;
        boolean imageSetToLargeThumb = false;

        if (li.rank != 0) {
            c = database.rawQuery("select * from Image where _ID =" + li.rank, null);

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

        // The sort settings of this protected folder decide which four images are shown.
        ImageDatabaseHelper.ThumbnailRecord sortSettings = AppState.storageHelper.getSortSettings(FolderType.PROTECTED_FOLDER, null, li.itemId);
        AppState.SortMode sortMode = sortSettings == null ? AppState.defaultSortMode : Utils.sortModeFromId(sortSettings.thumbnailId);
        String sortClause = getSortOrderClause(sortMode);
        c = database.rawQuery("select * from Image where _ID in (select ImageId from ProtectedFolderImage where ProtectedFolderId=" + li.itemId + ") and IsProtected=1 " + Utils.imageFilterClause("") + " order by " + sortClause + " limit 4", null);

        c.moveToFirst();

        final int fullPath_index = c.getColumnIndex("FullPath");
        final int isVideo_index = c.getColumnIndex("IsVideo");
        final int id_index = c.getColumnIndex("_ID");
        final int isProcessed_index = c.getColumnIndex("IsProcessed");
        final int protectedUniqueId_index = c.getColumnIndex("ProtectedUniqueId");

        int rank = 0;
        while (!c.isAfterLast()) {
            if (rank == 0 && !imageSetToLargeThumb) {
                li.metadata.setSourceAndFlag(c.getInt(id_index), c.getString(fullPath_index), c.getInt(isVideo_index) == 1);
                // setCustomPath receives whether the image has been processed and its
                // ProtectedUniqueId. loadImagesFromQuery reads the same id into pathTag.
                li.metadata.setCustomPath(c.getInt(isProcessed_index) == 1, c.getString(protectedUniqueId_index));

            } else {
                ImageResult albumThumb = new ImageResult();
                li.tags.add(albumThumb);
                albumThumb.setSourceAndFlag(c.getInt(id_index), c.getString(fullPath_index), c.getInt(isVideo_index) == 1);
                albumThumb.setCustomPath(c.getInt(isProcessed_index) == 1, c.getString(protectedUniqueId_index));
            }

            c.moveToNext();
            rank++;
        }

        c.close();
    }

    /**
     * Copies a saved pan position and width onto the item and sets hidden to true. A missing row
     * leaves the item unchanged. The null check comes after ensureDatabaseOpen, so a null item
     * still triggers an open attempt.
     */
    public void loadImagePosition(ThumbnailItem imageItem) {
        if (!ensureDatabaseOpen()) {
            return;
        }

        final String sql = "select SavedXPos, SavedYPos, SavedWidth from Image where _ID=?";

        if (imageItem == null)
            return;

        Cursor c = database.rawQuery(sql, new String[] { Integer.toString(imageItem.index) });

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

    /**
     * The id is concatenated into a full select. getImageByQuery returns the item only when
     * exactly one row matches.
     */
    public ThumbnailItem getImageById(final int imageId) {
        return getImageByQuery("select * from Image where _ID=" + imageId);
    }

    /**
     * Replaces a tag group's member list in one transaction: it deletes all members, inserts or
     * updates the TagsGroup row, then inserts one TagsGroupTag row per id in fullTagList. An id of
     * 0 or less creates a new group. The method returns the group id, which is -1 when the
     * database is closed or the group insert fails.
     */
    public long saveTagGroup(long tagGroupId, String name, int numRecentTags, int numMostUsedTags, ArrayList fullTagList) {
        if (!ensureDatabaseOpen()) {
            return -1;
        }

        ContentValues cv;

        database.beginTransactionNonExclusive();
        try {
            // delete all tags in the Tag Group
            String sql = "delete from TagsGroupTag where TagGroupId = " + tagGroupId;
            database.execSQL(sql);

            // add or update the group record
            cv = new ContentValues();
            cv.put("Name", name);
            cv.put("NumRecentTags", numRecentTags);
            cv.put("NumMostUsedTags", numMostUsedTags);

            if (tagGroupId <= 0)
                tagGroupId = database.insert("TagsGroup", null, cv);
            else
                database.update("TagsGroup", cv, "_ID" + "=" + tagGroupId, null);

            // lastly add the tags to the group
            for (Object fullTagList1 : fullTagList) {
                // Each element must be an Integer; any other type fails the cast and the finally
                // block rolls the transaction back.
                int tagId = (int) fullTagList1;
                cv = new ContentValues();
                cv.put("TagGroupId", tagGroupId);
                cv.put("TagId", tagId);
                database.insert("TagsGroupTag", null, cv);
            }

            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }

        return tagGroupId;
    }

    /**
     * Keeps only the maxItems newest SharingUsage rows by Date and deletes the rest. Example: with
     * 30 rows and maxItems 20, the 10 oldest are removed.
     */
    public void trimSharingUsage(int maxItems) {
        if (!ensureDatabaseOpen()) {
            return;
        }

        database.execSQL("delete from SharingUsage where _ID not in (select _ID from SharingUsage order by Date desc limit " + maxItems + ")");
    }

    /**
     * Retries queryImageMap on RuntimeException, up to three attempts. After the third failure it
     * shows an error toast and returns null. queryImageMap itself swallows errors when storage is
     * low, so only the rethrown ones count here.
     */
    public Map queryImageMapWithRetry(String query) {
        int i = 0;
        while (true)
            try {
                return queryImageMap(query);
            } catch (RuntimeException ex) {
                // try again
                i++;
                if (i > 2) {
                    AppState.lastSearchText += ", num times executed = " + i;
                    // The toast is shown from a new thread that prepares its own Looper, because
                    // Toast needs one. Looper.loop keeps that thread running afterwards.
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

    /**
     * Returns a map from FullPath to PhotoRecord for local images only, meaning CloudProviderId is
     * null or 0 or less, optionally narrowed by an extra where-clause. Progress text is appended
     * to AppState.currentFolderPath so a failure report shows how far the method got.
     */
    public Map queryImageMap(String query) {
        Map imageList = new HashMap();

        try {
            try {
                Cursor c;

                lastQueryTime = System.currentTimeMillis();

                AppState.currentFolderPath = "start";
                executionCount = 0;

                AppState.currentFolderPath += ", after beginTransaction";

                // Example: query "Folder='x'" becomes "(CloudProviderId is null or
                // CloudProviderId<=0 ) and (Folder='x')". A null query keeps only the cloud
                // filter.
                query = "(CloudProviderId is null or CloudProviderId<=0 )" + (query == null ? "" : " and (" + query + ")");
                c = queryImagesByClause(query);
                if (c == null)
                    return imageList;

                // we add 1 to the hashmap so the new size is greater than the loadFactor*size and thus no rehash is necessary
                imageList = new HashMap((int) ((c.getCount() / 0.75f) + 1));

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
                        // A null ProtectedUniqueId becomes an empty string, and a null
                        // IsHiddenFile further down counts as false.
                        String protectedUniqueId = c.isNull(protectedUniqueId_index) ? "" : c.getString(protectedUniqueId_index);
                        boolean isHiddenFile = c.isNull(isHiddenFile_index) ? false : c.getInt(isHiddenFile_index) == 1;

                        // Rows with the same FullPath overwrite each other, so only the last one
                        // read is kept.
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
            AppState.currentFolderPath += ", exception e = " + e.getMessage();
            // When free space is below AppState.maxCacheBytes, the error is shown as a
            // storage-full toast and swallowed, and the caller gets whatever map existed at that
            // point. Otherwise the read-only state and file existence are recorded and the error
            // is rethrown.
            if (Utils.getFreeSpace() < AppState.maxCacheBytes) {
                Toast.makeText(AppState.appContext, R.string.general_crashError_storageMayBeFull, Toast.LENGTH_LONG).show();
            } else {
                File dbfile = new File(AppState.getDataFilePath());
                AppState.lastSearchText = "readOnly=" + database.isReadOnly() + ", exists=" + dbfile.exists();

                throw Utils.toRuntimeException(e);
            }
        }

        return imageList;
    }

    /**
     * Reads one ServerMessage row and returns it as a CloudProviderRecord holding the id, the
     * display count, the last display time, the percentage (-1 when null) and the
     * show-for-percentage flag (false when null). It returns null when no row exists.
     */
    public ImageDatabaseHelper.CloudProviderRecord getServerMessage(String id) {
        if (!ensureDatabaseOpen()) {
            return null;
        }

        final String sql = "select * from ServerMessage where _ID =?";

        Cursor c = null;
        try {
            c = database.rawQuery(sql, new String[] { String.valueOf(id) });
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

    /**
     * Runs a full SQL statement through queryWithRetry with no arguments and returns the item only
     * when exactly one row came back. Zero rows, several rows or a failed query all give null.
     */
    public ThumbnailItem getImageByQuery(final String query) {
        ArrayList li = queryWithRetry(query, null);

        if (li == null)
            return null;

        if (li.size() != 1)
            return null;

        ThumbnailItem ret = (ThumbnailItem) li.get(0);
        return ret;
    }

    /**
     * Stores the image as the album's thumbnail. A null item stores 0, which loadChildAlbums reads
     * back into rank and loadAlbumPreview treats as "no chosen thumbnail".
     */
    public boolean setAlbumThumbnail(ThumbnailItem imageItem, int albumId) {
        if (!ensureDatabaseOpen()) {
            return false;
        }

        String sql;

        sql = "update Album set ThumbnailImageId = ? " + " where _ID=?";

        database.execSQL(sql, new Object[] { imageItem != null ? imageItem.index : 0, albumId });

        return true;
    }

    /**
     * Deletes the folder's image links first and then the folder row, as two separate statements
     * outside a transaction. The Image rows themselves are not touched.
     */
    public void deleteProtectedFolder(int protectedFolderId) {
        String sql;

        sql = "delete from ProtectedFolderImage where ProtectedFolderId=" + protectedFolderId;
        database.execSQL(sql);

        sql = "delete from ProtectedFolder where _ID=" + protectedFolderId;
        database.execSQL(sql);
    }


    /**
     * Groups SharingUsage by package and returns one usage entry per package, with its count and a
     * Date from the group, most used first and then newest first. Without an aggregate on Date,
     * SQLite picks the Date from one of the group's rows.
     */
    public ArrayList getSharingUsages() {

        ArrayList tagUsages = new ArrayList();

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
     * Runs a full SQL statement through queryWithRetry with no bound arguments. The result is null
     * when the retries give up.
     */
    public ArrayList queryImages(String clause, boolean bUseTransaction) {
        ArrayList q = queryWithRetry(clause, null);

        return q;
    }

    /**
     * Marks every image as needing processing again. Thumbnail rows are left in place;
     * resetProcessedImages clears those as well.
     */
    public void resetProcessedFlags() {
        boolean ok = ensureDatabaseOpen();
        if (!ok)
            return;

        String sql = "update Image set IsProcessed=0";
        database.execSQL(sql);
    }

    /**
     * Deletes one quick link by id and asks the views to refresh.
     */
    public void deleteQuickLink(int quickLinkId) {
        String whereClause = "_ID=" + quickLinkId;
        database.delete("QuickLink", whereClause, null);
        Utils.refreshViews();
    }

    /**
     * Returns an open cursor over a fixed column list of Image, with the where-clause appended as
     * given. The caller must close the cursor. A closed database gives null.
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

    /**
     * Maps a sort mode to an ORDER BY fragment, always with _ID desc as the tie-breaker. Any mode
     * without a case, for example a name-descending mode, falls back to name descending.
     */
    public String getSortOrderClause(AppState.SortMode sortMode) {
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
                // In the combined modes, rows whose DatePhotoTaken is -1 (what updateImageMetadata
                // stores when no date was read) sort by LastModifiedDate instead. Example: an
                // image with no taken date modified at time 5000 sorts as 5000.
                clause = " (case DatePhotoTaken when -1 then LastModifiedDate else DatePhotoTaken end) asc, _ID desc";
                break;

            case sbExifPhotoTakenDateModifiedDateDescending:
                clause = " (case DatePhotoTaken when -1 then LastModifiedDate else DatePhotoTaken end) desc, _ID desc";
                break;
        }

        return clause;
    }

    /**
     * Calls loadImagesFromQuery with retries. An OutOfMemoryError first clears the session bitmap
     * cache, runs the garbage collector and retries; a second one returns null. RuntimeExceptions
     * are retried until the third, which shows a toast and returns null. One counter covers both
     * kinds. loadImagesFromQuery already catches exceptions thrown while querying, so what reaches
     * here is mostly memory errors and errors from outside its catch block.
     */
    public ArrayList queryWithRetry(String whereClause, String[] whereArgs) {
        ArrayList items;
        for (int i = 0; ; ) {
            try {

                items = loadImagesFromQuery(whereClause, whereArgs);
                break;
            } catch (RuntimeException | OutOfMemoryError ex) {
                i++;

                // On the first OutOfMemoryError, cached bitmaps are dropped and the collector is
                // asked to run before the next attempt.
                if (ex instanceof OutOfMemoryError) {
                    if (i > 1)
                        return
                                null;

                    AppState.sessionHelper.clearAll();
                    Runtime.getRuntime().gc();
                }

                if (ex instanceof RuntimeException)
                    if (i > 2) {
                        final Throwable t = ex;

                        AppState.lastSearchText = AppState.lastSearchText + ", num times executed = " + i;
                        (new Thread() {
                            public void run() {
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
     * Resets IsProcessed for the given images and removes their Thumbnail rows. The id list is
     * built by AppState.storageHelper.joinImageIds, and rotateImages passes its ThumbnailItem list
     * here.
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

    /**
     * Deletes every Sorting row whose SortType equals the given value.
     */
    public void deleteSorting(int sortId) {
        boolean ok = ensureDatabaseOpen();
        if (!ok)
            return;

        String sql = "delete from Sorting where SortType = " + sortId;
        database.execSQL(sql);
    }

    /**
     * Lists IncludedFolder or ExcludedFolder rows, chosen by the flag, as IdName pairs of row id
     * and path. A closed database gives an empty list.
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

            folders.add(new PhotoDatabase.IdName(id, folderPath));

            cursor.moveToNext();
        }

        cursor.close();
        return folders;
    }

    /**
     * Looks a tag up by name, ignoring case, optionally skipping one row id. It returns the first
     * matching id, or -1 when no tag matches or the database is closed. Example: "Beach" with
     * excludeId 7 finds a "beach" tag only when that tag's id is not 7.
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
     * Turns a full SQL statement over Image into ThumbnailItems, running it on
     * AppState.storageHelper.database inside a non-exclusive transaction. It returns null when
     * that database cannot be opened and an empty list for null or empty SQL. An exception is
     * logged and recorded, and the items read so far are returned.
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
                            numItems = cursor.getCount();
                            AppState.queryTrace = AppState.queryTrace + ", numItems=" + numItems + ".." + Thread.currentThread().getId()
                                    + "..";

                            // Columns missing from the query come back as -1 from getColumnIndex,
                            // so the statement must select every column read below, for example
                            // with select *.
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
                                // Several columns are stored in ThumbnailItem fields with other
                                // names, and the rest of this class reads them back the same way.
                                // DatePhotoTaken goes into dateAdded, LastModifiedDate into
                                // dateTaken, and Rating into lastModified (setRating and
                                // loadImageDetails write the same field).
                                ThumbnailItem item = new ThumbnailItem();
                                item.index = cursor.getInt(idCol);
                                item.path = cursor.getString(fullPathCol);
                                item.label = cursor.getString(folderCol);
                                item.mimeName = cursor.getString(imageNameCol);
                                // The grid shows, filters and labels items by title: the file name.
                                item.title = item.mimeName;
                                item.dateAdded = cursor.getLong(datePhotoTakenCol);
                                item.dateTaken = cursor.getLong(lastModifiedDateCol);
                                item.widthValue = cursor.getInt(widthCol);
                                item.heightValue = cursor.getInt(heightCol);
                                item.fileSize = cursor.getLong(sizeCol);
                                item.lastModified = cursor.getInt(ratingCol);
                                item.cameraMake = cursor.getString(cameraMakeCol);
                                item.cameraModel = cursor.getString(cameraModelCol);
                                // IsProtected goes into rotation, which protectImages,
                                // writeMetadataFiles and rotateImages test for 1.
                                // ProtectedUniqueId goes into pathTag, Orientation into itemType
                                // and IsVideo into widthPx, which rotateImages tests for 1 to skip
                                // videos.
                                item.rotation = cursor.getInt(isProtectedCol);
                                item.pathTag = cursor.getString(protectedUniqueIdCol);
                                item.itemType = cursor.getInt(orientationCol);
                                item.widthPx = cursor.getInt(isVideoCol);
                                // NumberOfViews goes into sourceKind. Longitude and Latitude go
                                // into scaleX and scaleY and stay null when the column is null, as
                                // loadLocation also does.
                                item.sourceKind = cursor.getInt(numberOfViewsCol);
                                item.inSync = cursor.getInt(inSyncCol);
                                item.metadataProcessed = cursor.getInt(metadataProcessedCol);
                                item.scaleX = cursor.isNull(longitudeCol) ? null : cursor.getFloat(longitudeCol);
                                item.scaleY = cursor.isNull(latitudeCol) ? null : cursor.getFloat(latitudeCol);
                                // IsFavorite goes into levelValue, with 0 for null, and
                                // updateMetadata reads it back from there.
                                item.levelValue = cursor.isNull(isFavoriteCol) ? 0 : cursor.getInt(isFavoriteCol);
                                // The saved pan position, width and rotation go through the zoom
                                // and override setters, matching loadImagePosition.
                                item.setZoomX(cursor.getFloat(savedXPosCol));
                                item.setZoomY(cursor.getFloat(savedYPosCol));
                                item.setOverrideCount(cursor.getInt(savedWidthCol));
                                item.setOverrideValue(cursor.getInt(savedRotationCol));
                                item.loadedFromDatabase = true;
                                item.mediaType = cursor.getInt(mediaTypeCol);
                                // DataSourceType goes into storageType and CloudProviderId into
                                // folderId, each 0 when null. Title goes into cachedName and
                                // Descrption into cachedPath.
                                item.storageType = cursor.isNull(dataSourceTypeCol) ? 0 : cursor.getInt(dataSourceTypeCol);
                                item.uniqueCloudId = cursor.getString(cloudUniqueIdCol);
                                item.folderId = cursor.isNull(cloudProviderIdCol) ? 0 : cursor.getInt(cloudProviderIdCol);
                                item.cachedName = cursor.getString(titleCol);
                                item.cachedPath = cursor.getString(descriptionCol);
                                // archiveId holds DeleteDate and is 0 for rows not in the recycle
                                // bin.
                                item.archiveId = cursor.isNull(deleteDateCol) ? 0L : cursor.getLong(deleteDateCol);
                                item.hidden = !cursor.isNull(isHiddenFileCol) && cursor.getInt(isHiddenFileCol) == 1;
                                items.add(item);
                                cursor.moveToNext();
                                counter++;
                            }
                        }
                        AppState.storageHelper.database.setTransactionSuccessful();
                    } finally {
                        AppState.queryTrace = AppState.queryTrace + ", in finally" + Thread.currentThread().getId();
                        if (cursor != null) {
                            cursor.close();
                        }
                        AppState.queryTrace = AppState.queryTrace + ", after close" + Thread.currentThread().getId();
                        // The transaction is ended only if still open, so a failure before or
                        // after beginTransaction does not raise a second error here.
                        if (AppState.storageHelper.database.inTransaction()) {
                            AppState.queryTrace = AppState.queryTrace + ", ending transaction";
                            AppState.storageHelper.database.endTransaction();
                            AppState.queryTrace = AppState.queryTrace + ", ended transaction";
                        }
                    }
                } catch (Exception ex) {
                    AppState.queryTrace = AppState.queryTrace + ", inside exception = " + ex.getMessage();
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

    /**
     * Resets IsProcessed for one image. When deleteThumbnail is true it also deletes its Thumbnail
     * rows, through the shared storageHelper database.
     */
    public void resetProcessedForItem(ThumbnailItem item, boolean deleteThumbnail) {
        boolean ok = ensureDatabaseOpen();
        if (!ok)
            return;

        database.execSQL("update Image set IsProcessed = 0  where _ID = " + item.index);
        if (deleteThumbnail) {
            AppState.storageHelper.database.execSQL("delete from Thumbnail where ImageId = " + item.index);
        }
    }

    /**
     * Inside one transaction, images that carry the tag are set to InSync=0, then the Tag row is
     * deleted. The ImageTag rows for the tag are not deleted here.
     */
    public void deleteTag(int tagId) {
        if (!ensureDatabaseOpen()) {
            return;
        }

        try {
            database.beginTransactionNonExclusive();
            String sql = "update Image set InSync=0 where _ID in (select ImageId from ImageTag where TagId=" + tagId + ")";
            database.execSQL(sql);
            sql = "delete from Tag where _ID=" + tagId;
            database.execSQL(sql);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Lists IncludedFolder rows as AutocompleteRecords of id and path. getImages may then add
     * storage roots to this list.
     */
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
     * Returns the text of the tag with this id, or null when no tag has it or the database is
     * closed.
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
     * Fills the cloud helper's pendingIds with up to num image ids that need work, in three tiers.
     * First come images with CloudProviderId 0 or 3 that are neither processed nor
     * metadata-processed. If that finds nothing, local images with IsProcessed=0 follow, when
     * processUnprocessedLocalImages is set. Last come any images with MetadataProcessed=0.
     * extraFilter is a comma-separated id list to skip; for example "4,7" adds " and _ID not in
     * (4,7) ".
     */
    public void queueImagesForProcessing(int num, String extraFilter) {
        boolean ok = ensureDatabaseOpen();
        if (!ok)
            return;

        String extraQ = "";
        if (extraFilter != null)
            extraQ = " and _ID not in (" + extraFilter + ") ";

        loadTagIds("select _ID from Image where (CloudProviderId = 0 or CloudProviderId = 3) and IsProcessed=0 and MetadataProcessed=0 " + extraQ + "limit " + num);
        // loadTagIds adds ids only when the list is empty, so each later tier runs only if the
        // earlier ones left it empty.
        if (AppState.getCloudHelper().pendingIds.size() == 0) {
            if (AppState.processUnprocessedLocalImages)
                loadTagIds("select _ID from Image where (CloudProviderId = 0) and IsProcessed=0 " + extraQ + "limit " + num);
            if (AppState.getCloudHelper().pendingIds.size() == 0)
                loadTagIds("select _ID from Image where MetadataProcessed=0 " + extraQ + "limit " + num);
        }
    }

    /**
     * Resets both IsProcessed and MetadataProcessed for the listed ids and deletes their
     * thumbnails. An empty or null joined list does nothing. On failure the SQL and item count are
     * recorded, a storage-full message is chosen, and the exception is wrapped and rethrown.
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

    /**
     * Deletes the group's member rows and then the group row inside one transaction, so neither is
     * left without the other.
     */
    public void deleteTagsGroup(int tagGroupId) {
        if (!ensureDatabaseOpen()) {
            return;
        }

        database.beginTransactionNonExclusive();

        try {
            database.execSQL("delete from TagsGroupTag where TagGroupId = " + tagGroupId);
            database.execSQL("delete from TagsGroup where _ID = " + tagGroupId);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Builds one FolderEntry per distinct Folder value, keyed by folder path. An entry holds the
     * newest LastModifiedDate among its images and counts as hidden when any image in it has
     * IsHiddenFile 1, because max is taken over the column.
     */
    public HashMap getFolderSummaries() {
        if (!ensureDatabaseOpen()) {
            return null;
        }

        HashMap ht = new HashMap();
        Cursor cursor = database.rawQuery("select Folder, max(LastModifiedDate) as FolderLastModifiedDate, max(IsHiddenFile) as FolderHiddenStatus from Image group by Folder", null);


        cursor.moveToFirst();
        int folderPathCol = cursor.getColumnIndex("Folder");
        int folderLastModifiedCol = cursor.getColumnIndex("FolderLastModifiedDate");
        int folderHiddenStatusCol = cursor.getColumnIndex("FolderHiddenStatus");

        while (!cursor.isAfterLast()) {
            String folderPath = cursor.getString(folderPathCol);
            long lastModified = cursor.getLong(folderLastModifiedCol);
            boolean isHiddenFolder = false;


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
     * Runs caller-supplied SQL and collects the Tag column of every row. The statement must select
     * a column named Tag. No ensureDatabaseOpen check is made.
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

    /**
     * Runs the query and adds the first column of each row as an Integer to the cloud helper's
     * pendingIds. This happens only while the list is empty, under the list's own lock, so two
     * callers cannot fill it at once.
     */
    public void loadTagIds(String qs) {
        if (!ensureDatabaseOpen())
            return;
        synchronized (AppState.getCloudHelper().pendingIds) {
            if (AppState.getCloudHelper().pendingIds.size() == 0) {
                AppState.getCloudHelper().pendingIds.clear();
                Cursor c = AppState.storageHelper.database.rawQuery(qs, null);
                if (c != null) {
                    c.moveToFirst();
                    while (!c.isAfterLast()) {
                        Integer tagId = c.getInt(0);
                        AppState.getCloudHelper().pendingIds.add(tagId);
                        c.moveToNext();
                    }
                    c.close();
                }
            }
        }
    }

    /**
     * Inserts or updates the FolderData row for this folder so its ThumbnailImageId points at the
     * chosen image. The row is found by exact path through getFolderData.
     */
    public boolean saveFolderThumbnail(ThumbnailItem selectedItem, String folderPath) {
        if (!ensureDatabaseOpen())
            return false;
        ImageDatabaseHelper.SharingUsageRecord ftr = getFolderData(folderPath);

        ContentValues values = new ContentValues();
        values.put("ThumbnailImageId", selectedItem.index);

        if (ftr == null) {
            values.put("FullPath", folderPath);
            database.insert("FolderData", null, values);
        }
        else
            database.update("FolderData", values, "FullPath=?", new String[]{folderPath});

        return true;
    }

    /**
     * Deletes every tag that no ImageTag row references.
     */
    public void deleteUnusedTags() {
        if (!ensureDatabaseOpen())
            return;
        database.execSQL("delete from Tag where _ID not in (select distinct Tag._ID from Tag, ImageTag where Tag._ID=ImageTag.TagId)");
    }

    /**
     * Returns up to 10 folder paths from FolderLastUpdate, newest LastUpdateDate first. Grouping
     * by Lower(FullPath) merges spellings that differ only in case.
     */
    public ArrayList getRecentFolders() {
        ArrayList folderResults = getFolderLastUpdates(" group by Lower(FullPath) order by LastUpdateDate desc LIMIT 10");

        ArrayList selectedFolders = new ArrayList();
        for (ImageDatabaseHelper.SortingRecord record : (ArrayList<ImageDatabaseHelper.SortingRecord>) folderResults) {
            selectedFolders.add(record.path);
        }
        return selectedFolders;
    }

    /**
     * Builds one TextValueItem per tag that has at least one visible image, plus an optional
     * "untagged" tile. Grouping by tag id with having(max(lastmodifieddate)) yields one row per
     * tag, whose fullpath and ImageId come from a single image of that tag. Tags the first query
     * returns but loadTags did not list are skipped.
     */
    public ArrayList getTagSummaries(boolean includeUntaggedTile, boolean includeHiddenTags) {
        ArrayList tagTiles = new ArrayList();

        if (!ensureDatabaseOpen())
            return tagTiles;

        String qs = "select fullpath as fullpath, image._ID as ImageId, imagetag.tagid as id, count(*) as NumImages from imagetag, image where image._id=imagetag.imageid ";
        qs += Utils.getVisibilityClause(true);
        qs += Utils.getFolderFilterClause("");
        qs += Utils.getRatingFilterClause("");
        qs += " group by imagetag.tagid having (max(lastmodifieddate))";

        Cursor c = database.rawQuery(qs, null);

        c.moveToFirst();

        int tagIdColumnIndex = c.getColumnIndex("id");
        int numImagesColumnIndex = c.getColumnIndex("NumImages");
        int fullPathColumnIndex = c.getColumnIndex("fullpath");
        int imageIdColumnIndex = c.getColumnIndex("ImageId");

        ArrayList tags = new ArrayList();
        // includeHiddenTags is passed as loadTags' includeThumbnail argument, so only then is
        // transientLabel filled with the tag's thumbnail path.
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

            ToolbarItem tagBarItem = (ToolbarItem) tagTitleMap.get(tagId);
            if (tagBarItem != null) {
                TextValueItem ti = new TextValueItem();

                tagTiles.add(ti);
                ti.imageCount = numImages;
                // enabled carries the tag's pinned state (isLocked), and rank carries its
                // ThumbnailImageId.
                ti.title = ti.subtitle = ti.text = tagBarItem.title;
                ti.enabled = tagBarItem.isLocked;
                ti.metadata.setSource(imageId, fullpath);
                ti.itemId = tagBarItem.itemId;
                ti.rank = tagBarItem.transientOrder;
                // A tag with a chosen thumbnail that still exists replaces the default preview
                // with that image's id and path.
                if (tagBarItem.transientLabel != null) {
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
            // group by 4 groups on the constant 1 in the select list, so all untagged images form
            // a single group and a single row. The tile gets itemId 0.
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
                ti.title = ti.subtitle = AppState.appContext.getResources().getString(R.string.general_untagged);
                ti.imageCount = numImages;
                ti.metadata.setSource(imageId, fullpath);
            }

            c2.close();
        }
        return tagTiles;
    }

    /**
     * Counts a smart album's images and videos by grouping the album's query on IsVideo. Rows with
     * IsVideo 0 set imageCount and any other value sets videoCount. A count for a kind with no
     * rows is left as it was.
     */
    public void countItemsByType(SerializableItem item) {
        if (!ensureDatabaseOpen())
            return;
        ZalteDex sb = new ZalteDex();
        sb.fromXml(item.label);
        String from = sb.buildQueryById(item.itemId, "*");

        String qs = "select IsVideo, count(*) as NumItems from (";
        qs = qs + from + ") group by IsVideo";

        Cursor c = database.rawQuery(qs, null);

        c.moveToFirst();

        while (!c.isAfterLast()) {
            int isVideo = c.getInt(0);
            int num = c.getInt(1);

            if (isVideo == 0)
                item.imageCount = num;
            else
                item.videoCount = num;

            c.moveToNext();
        }
        c.close();
    }

    /**
     * Sets a folder tile's cover. When FolderData holds a non-zero image id, that image is used
     * and rank takes its id; a missing image row leaves the tile unchanged. Without a stored id,
     * the newest image in the folder is used and rank is set to 0. An empty folder clears the
     * source to (0, null).
     */
    public void loadAlbumCover(ListItem listItem) {
        if (!ensureDatabaseOpen())
            return;
        ImageDatabaseHelper.SharingUsageRecord folderTrackingRecord = AppState.storageHelper.getFolderData(listItem.folderPath);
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

    /**
     * Deletes each listed virtual folder and its child rows inside one transaction. Null entries
     * are skipped, and an empty or null list does nothing.
     */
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
        PhotoDatabase.AlbumInfo collection = getAlbum(albumId);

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

        // type 0 is a plain album with member rows in ImageAlbum. Any other value is a smart
        // album, which always sorts by newest LastModifiedDate and ignores the saved sort
        // settings.
        if (collection.type == 0) {
            String qs = "select FullPath, _ID from Image where _ID in (select ImageId from ImageAlbum where AlbumId=" + collection.id + ") ";
            qs += Utils.getVisibilityClause(true);
            qs += Utils.getFolderFilterClause("");
            qs += " order by " + sortOrderClause + " limit 1";
            c = database.rawQuery(qs, null);
        }
        else {
            // Smart album: the cover comes from its own filter
            ZalteDex sb = new ZalteDex();
            sb.fromXml(collection.smartXml);
            String whereClause = sb.buildWhereClause();
            if (whereClause.length() != 0)
                whereClause = " and " + whereClause;

            String qs = "select FullPath, _ID from Image where ";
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

    /**
     * Returns the tags linked to one image as IdName pairs of id and text.
     */
    public ArrayList getTagsForImage(int imageId) {
        if (!ensureDatabaseOpen())
            return null;
        ArrayList tagResultList = new ArrayList();

        Cursor c = database.rawQuery("select _ID, Tag from Tag where _ID in (select TagId from ImageTag where ImageId=" + imageId + ")", null);

        c.moveToFirst();

        while (!c.isAfterLast()) {
            PhotoDatabase.IdName result = new PhotoDatabase.IdName(c.getInt(0), c.getString(1));

            tagResultList.add(result);
            c.moveToNext();
        }

        c.close();

        return tagResultList;
    }

    /**
     * Rebuilds AppState.uiState from every QuickLink row while holding its lock, so readers never
     * see a half-built list. Rows sort by OrderId, with a null OrderId treated as 100000 so it
     * comes after ordered rows, then by _ID. Example: OrderIds 2, null, 1 give the order 1, 2,
     * null.
     */
    public void loadQuickLinks() {
        if (!ensureDatabaseOpen())
            return;
        String qs = "select Title, LinkType, FullPath, ItemValue, ItemValueStr, _ID, OrderId from QuickLink order by IFNULL(OrderId, 100000), _ID";
        Cursor c = database.rawQuery(qs, null);
        if (c == null)
            return;

        synchronized (AppState.uiState.lock) {
            AppState.uiState.clear();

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

                int orderId = c.isNull(orderIdColumnIndex) ? 0 : c.getInt(orderIdColumnIndex);
                // The row's LinkType selects the item kind in createListItem, which can also
                // delete a row whose path is null and return null for it.
                QuickLinkRequest request = createListItem(savedId, orderId, type, path, itemValue, itemValueStr, title);
                if (request != null) {
                    AppState.uiState.add(request);
                }

                c.moveToNext();
            }
        }

        c.close();
    }

    /**
     * Marks or unmarks the image at this path as protected. Unprotecting also clears
     * ProtectedUniqueId to null.
     */
    public void setProtected(boolean isProtected, String path, final String uniqueIdentifier) {
        ContentValues values = new ContentValues();

        if (isProtected) {
            values.put("IsProtected", 1);
            values.put("ProtectedUniqueId", uniqueIdentifier);
        }
        else {
            values.put("IsProtected", 0);
            values.putNull("ProtectedUniqueId");
        }

        database.update("Image", values, "FullPath = ?", new String[]{path});
    }

    /**
     * Delegates to getTagId, so path is looked up as a tag name, ignoring case. The result is true
     * when a tag with that name exists whose id is not the given one.
     */
    public boolean isItemInList(String path, Integer id) {
        if (!ensureDatabaseOpen())
            return false;
        int tagId = getTagId(path, id);
        // getTagId returns -1 for "not found".
        return (tagId != -1);
    }

    /**
     * Returns the newest visible image in one folder of one cloud provider, or null when there is
     * none.
     */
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

    /**
     * Loads one TagsGroup row and adds its member tag ids to the record's imageIds list. It
     * returns null when no group has this id.
     */
    public ImageDatabaseHelper.AlbumRecord getTagGroup(int tagGroupId) {
        ArrayList tagGroups = getTagGroups("where _ID=" + tagGroupId);

        if (tagGroups.size() == 0)
            return null;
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

    /**
     * Finds the saved sort for a view. Folders and special folders match by path; albums, tags,
     * ratings and dates match by ItemType and ItemValue; any other type matches by ItemType alone.
     * A FOLDER request without a path gives null. Callers read the sort type from the record's
     * thumbnailId and the row id from its imageId, as saveSorting does.
     */
    public ImageDatabaseHelper.ThumbnailRecord getSortSettings(int type, String folder, int id) {
        if (!ensureDatabaseOpen())
            return null;
        ImageDatabaseHelper.ThumbnailRecord selectedRecord = null;
        String qs;
        Cursor c = null;

        if (type == FolderType.FOLDER && folder == null)
            return selectedRecord;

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

    /**
     * Writes InSync for one image. Values used in this class are 0 for changed and 1 for in sync.
     */
    public boolean setInSync(int id, int value) {
        if (!ensureDatabaseOpen())
            return false;
        ContentValues values = new ContentValues();
        values.put("InSync", value);

        database.update("Image", values, "_ID=?", new String[]{Integer.toString(id)});

        return true;
    }

    /**
     * Renames the tag and, in the same transaction, sets InSync=0 on every image linked to it.
     */
    public void renameTag(int tagId, String newName) {
        if (!ensureDatabaseOpen())
            return;
        try {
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

    /**
     * Returns the first image of one folder in the folder's saved sort order, or the default
     * order, after the visibility and folder filters. The result is null for an empty folder.
     */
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

    /**
     * whereClause is placed between the table name and the order by, so it must be empty or start
     * with "where". Groups come back sorted by name, ignoring case.
     */
    public ArrayList getTagGroups(String whereClause) {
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

    /**
     * Moves a row into the recycle-bin state: it clears IsProtected, stamps DeleteDate and renames
     * the path. Example: /a/b.jpg with _ID 42 becomes /a/b.jpg_42. updateImagePath later clears
     * DeleteDate and writes the real path back on restore.
     */
    public boolean markImageDeleted(int imageId) {
        if (!ensureDatabaseOpen())
            return false;

        // Suffix the path with the id so the deleted row no longer clashes with a new file at the same path
        String qs = "update Image set IsProtected=0, DeleteDate = " + System.currentTimeMillis();
        qs += ", FullPath=FullPath || '_' || _ID where  _ID = " + imageId;
        database.execSQL(qs);

        return true;
    }

    /**
     * Sets IsFavorite and InSync=0 for the selected ids, copies the value into each item's
     * levelValue, and writes metadata to files only when asked and when metadata saving is
     * enabled.
     */
    public void setFavorite(ArrayList selectedItems, int newValue, boolean saveMetadata) throws IOException, StorageException {
        String commaSeparatedList = joinImageIds(selectedItems);
        String qs = "update Image set InSync=0, IsFavorite = " + newValue + " where _ID in (" + commaSeparatedList + ")";

        database.execSQL(qs);

        for (Object o : selectedItems) {
            ThumbnailItem item = (ThumbnailItem) o;
            item.levelValue = newValue;
        }

        if (saveMetadata && AppState.isMetadataSavingEnabled) {
            saveMetadataList(selectedItems);
        }
    }

    /**
     * Writes the metadata into a temporary copy of the file, then puts that copy in place of the
     * original. Storage type 3 copies it to buildPath and uploads. Type 0 renames the original
     * aside, copies over it and restores it if the copy fails. Any other type returns false. The
     * temporary file is deleted in every case.
     */
    public boolean exportImage(ThumbnailItem tvi, MediaMetadata pr, boolean saveExif) throws IOException {
        // Metadata is written to a temporary file first, then copied over the original
        String tempFileName = AppState.getTempPath() + "/" + tvi.mimeName + ".zacasno";

        StorageFile tempDocumentFile = StorageFile.forPath(tempFileName, AppState.appContext);
        // A leftover temp file from an earlier run is removed so the length check below only sees
        // the new output.
        if (tempDocumentFile.exists2())
            tempDocumentFile.delete();

        boolean result = saveFileMetadata(tvi, pr, tempFileName, saveExif, "");

        if (!result)
            return false;

        // An empty temp file counts as a failed write even when the native call reported success.
        if (tempDocumentFile.getLength() == 0)
            return false;

        result = false;
        try {
            if (tvi.storageType == 3) {
                StorageFile imageFile = StorageFile.forPath(tvi.buildPath(), AppState.appContext);
                result = StorageUtils.copyFile(tempDocumentFile, imageFile);
                CloudServices.uploadIfPresent(tvi);
            }
            else if (tvi.storageType == 0) {
                StorageFile existingDocumentFile = StorageFile.forPath(tvi.path, AppState.appContext);
                long lastModifiedTicks = Utils.getLastModifiedTime(existingDocumentFile, tvi);
                // A random UUID suffix keeps the set-aside name from clashing with any existing
                // file in the same folder.
                StorageFile backupFile = StorageFile.forPath(existingDocumentFile.getPath() + UUID.randomUUID().toString(), AppState.appContext);
                result = existingDocumentFile.renameTo(backupFile);
                if (result) {
                    result = copyOverSetAside(tempDocumentFile, existingDocumentFile, backupFile);
                    // The saved modification time is applied whether or not the copy succeeded.
                    // After a failed copy it applies to the restored original.
                    if (AppState.preserveLastModifiedDate) {
                        existingDocumentFile.setLastModified(lastModifiedTicks);
                    }
                    if (result) {
                        result = backupFile.delete();
                        // The database takes the file's final modification time, which may be the
                        // restored one, so later scans do not see the file as changed.
                        setLastModifiedDate(tvi.index, existingDocumentFile.getLastModified());
                    }
                }
            }
        } finally {
            tempDocumentFile.delete();
        }

        return result;
    }

    /**
     * Like getFirstImageInFolder, but matches every Folder that starts with the given text. For
     * example "/sdcard/DCIM" also matches "/sdcard/DCIM/Camera".
     */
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
        Cursor c = database.rawQuery(qs, new String[]{folder + "%"});

        c.moveToFirst();

        ImageResult sfri = null;

        if (!c.isAfterLast()) {
            sfri = new ImageResult(c.getInt(1), c.getString(0));
        }

        c.close();

        return sfri;
    }

    /**
     * Sets a tile's cover from its rank image. When there is no rank or no such row, and
     * strictMode is on, the newest image by DatePhotoTaken among the album's members is used
     * instead. Without strictMode a missing rank image leaves the tile unchanged. selected gets
     * the IsVideo flag.
     */
    public void loadCoverImage(ListItem li, boolean strictMode) {
        if (!ensureDatabaseOpen())
            return;
        Cursor c = null;

        if (li.rank != 0) {
            c = database.rawQuery("select * from Image where _ID =" + li.rank, null);
            c.moveToFirst();
        }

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

    /**
     * Restores a recycled row: it clears DeleteDate and writes the new path and name. Folder is
     * not changed.
     */
    public boolean updateImagePath(int referenceId, StorageFile updatedFile) {
        if (!ensureDatabaseOpen())
            return false;

        String qs = "update Image set DeleteDate = null, FullPath = ?, ImageName = ?  where _ID = " + referenceId;
        database.execSQL(qs, new String[]{updatedFile.getPath(), updatedFile.getName2()});

        return true;
    }

    /**
     * Stores the newest LastModifiedDate among an album's images in modifiedDate. Plain albums
     * (sortKey 0) read ImageAlbum, and smart albums run their XML query. An empty album leaves
     * modifiedDate unchanged.
     */
    public void loadLastModifiedDate(SerializableItem ti) {
        if (!ensureDatabaseOpen())
            return;

        String qs;
        Cursor c = null;

        if (ti.sortKey == 0) {
            qs = "select * from Image where _ID in (select ImageId from ImageAlbum where AlbumId=" + ti.itemId + ")";
            qs += Utils.getVisibilityClause(true);
            qs += Utils.getFolderFilterClause("");
            qs += " order by LastModifiedDate desc";
            c = database.rawQuery(qs, null);
        }
        else {
            ZalteDex sb = new ZalteDex();
            sb.fromXml(ti.label);
            String from = sb.buildQueryById(ti.itemId, "*");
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
            ti.modifiedDate = new java.util.Date(c.getLong(lastModifiedDateIndex));
        }
        c.close();
    }

    /**
     * For each path, deletes the unprotected image rows in that folder tree, then records it as
     * excluded, all in one transaction. An insert error for a path is ignored and the loop goes on
     * with the next one.
     */
    public void addExcludedFolders(ArrayList folderPathList) {
        if (!ensureDatabaseOpen())
            return;
        database.beginTransactionNonExclusive();
        try {
            for (Object o : folderPathList) {
                String folderPath = (String) o;
                AppState.storageHelper.deleteImagesInFolder(folderPath);

                ContentValues values = new ContentValues();
                values.put("FullPath", folderPath);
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

    /**
     * Returns the first visible image with this rating, in the rating view's saved sort or the
     * default, or null when none exists.
     */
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

	/**
	 * Recomputes MediaType from each row's ImageName extension. All names are read and the cursor
	 * closed before any update, then every update runs in one transaction.
	 */
	public void updateMediaTypes() {
		if (ensureDatabaseOpen() == false)
			return;

		ArrayList<String> paths = new ArrayList<String>();
		ArrayList<Integer> imageIds = new ArrayList<Integer>();
		ArrayList<Integer> mediaTypes = new ArrayList<Integer>();

		Cursor c = database.rawQuery("select _ID, ImageName from Image", null);
		if (c == null)
			return;

		c.moveToFirst();
		while (!c.isAfterLast()) {
			int imageId = c.getInt(0);

			paths.add(c.getString(1));
			imageIds.add(imageId);

			c.moveToNext();
		}
		c.close();

		for (String path : paths) {
			String extension = Utils.getExtension(path);
			int mediaType = AppSettings.getMediaType(extension);
			mediaTypes.add(mediaType);
		}

		final int count = paths.size();
		database.beginTransactionNonExclusive();

		try {
			for (int i = 0; i < count; i++) {
				database.execSQL("update Image set MediaType=? where _ID=?", new Object[]{mediaTypes.get(i), imageIds.get(i)});
			}

			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
	}

	/**
	 * True when a row with exactly this FullPath exists.
	 */
	public boolean hasImage(String imageName) {
		if (ensureDatabaseOpen() == false)
			return false;

		boolean hasImage = false;

		Cursor c = database.rawQuery("select * from Image where FullPath =?", new String[]{imageName});
		if (c == null)
			return false;

		c.moveToFirst();

		if (!c.isAfterLast())
			hasImage = true;

		c.close();
		return hasImage;
	}

	/**
	 * Returns the first image of a tag in the tag's saved sort, or of the untagged images when
	 * tagId is 0. The result is null when there are none.
	 */
	public ImageResult getFirstImageInTag(int tagId) {
		if (ensureDatabaseOpen() == false)
			return null;

		ImageResult ref = null;

		ImageDatabaseHelper.ThumbnailRecord t = AppSettings.storageHelper.getSortSettings(FolderType.TAG, null, tagId);
		AppSettings.SortMode sortMode = AppSettings.defaultSortMode;
		if (t != null)
			sortMode = Utils.toSortMode(t.thumbnailId);

		Cursor c;
		if (tagId != 0) {
			c = database.rawQuery("select FullPath, Image._ID from Image where _ID in (select ImageId from imagetag where tagid=" + tagId + ")" + Utils.getImageFilterClause(true) + Utils.getExtraFilterClause("") + " order by " + getSortOrderClause(sortMode) + ", _ID desc", null);
		} else {
			c = database.rawQuery("select FullPath, Image._ID from Image where _ID not in (select distinct ImageId from imagetag) " + Utils.getImageFilterClause(true) + Utils.getExtraFilterClause("") + " order by " + getSortOrderClause(sortMode) + ", _ID desc", null);
		}
		c.moveToFirst();

		if (!c.isAfterLast()) {
			ref = new ImageResult(c.getInt(1), c.getString(0));
		}

		c.close();

		return ref;
	}

	/**
	 * Points a row at a renamed or moved file and clears IsProtected. A thumbnail already stored
	 * under the new path is deleted before the old thumbnail is renamed to it, so only one
	 * thumbnail row ends up with the new path.
	 */
	public boolean renameImagePath(StorageFile oldFile, StorageFile newFile) {
		if (ensureDatabaseOpen() == false)
			return false;

		database.execSQL("update Image set IsProtected=0, FullPath = ?, ImageName=?,Folder=? where FullPath=?", new String[]{newFile.getPath(), newFile.getName2(), newFile.getParent2(), oldFile.getPath()});
		database.execSQL("delete from Thumbnail where FullPath=?", new String[]{newFile.getPath()});
		database.execSQL("update Thumbnail set FullPath=? where FullPath=?", new String[]{newFile.getPath(), oldFile.getPath()});

		return true;
	}

	/**
	 * Returns the image chosen as a folder's thumbnail in FolderData, or null when none was chosen
	 * or that image no longer exists.
	 */
	public ImageResult getFolderThumbnail(String folderName) {
		if (ensureDatabaseOpen() == false)
			return null;

		ImageResult ref = null;

		Cursor c = database.rawQuery("select Image.FullPath, Image._ID from Image, FolderData where FolderData.FullPath=? and ThumbnailImageId = Image._ID", new String[]{folderName});

		c.moveToFirst();

		if (!c.isAfterLast()) {
			ref = new ImageResult(c.getInt(1), c.getString(0));
		}

		c.close();

		return ref;
	}

	/**
	 * Returns the image chosen as a tag's thumbnail, or null when the tag has none or the image
	 * row is gone.
	 */
	public ImageResult getTagThumbnail(int tagId) {
		if (ensureDatabaseOpen() == false)
			return null;

		ImageResult ref = null;

		Cursor c = database.rawQuery("select Image.FullPath, Image._ID from Image, Tag where Tag._ID=? and ThumbnailImageId = Image._ID", new String[]{Integer.toString(tagId)});

		c.moveToFirst();

		if (!c.isAfterLast()) {
			ref = new ImageResult(c.getInt(1), c.getString(0));
		}

		c.close();

		return ref;
	}

	/**
	 * Returns the image chosen as an album's thumbnail, or null when there is none.
	 */
	public ImageResult getAlbumThumbnail(int albumId) {
		if (ensureDatabaseOpen() == false)
			return null;

		ImageResult ref = null;

		Cursor c = database.rawQuery("select Image.FullPath, Image._ID from Image, Album where Album._ID=? and ThumbnailImageId = Image._ID", new String[]{Integer.toString(albumId)});

		c.moveToFirst();

		if (!c.isAfterLast()) {
			ref = new ImageResult(c.getInt(1), c.getString(0));
		}

		c.close();

		return ref;
	}

	public boolean setProtectedFolderThumbnail(ThumbnailItem thumbnailItem, int protectedFolderId) {
		if (ensureDatabaseOpen() == false)
			return false;

		// A null item stores 0, which getProtectedFolders reads back into rank and the preview
		// loaders treat as no chosen thumbnail.
		database.execSQL("update ProtectedFolder set ThumbnailImageId = ?  where _ID=?", new Object[]{thumbnailItem != null ? thumbnailItem.index : 0, protectedFolderId});

		return true;
	}

	public boolean setTagThumbnail(ThumbnailItem thumbnailItem, int tagId) {
		if (ensureDatabaseOpen() == false)
			return false;

		// A null item stores 0; loadTags reads this column back into transientOrder.
		database.execSQL("update Tag set ThumbnailImageId = ?  where _ID=?", new Object[]{thumbnailItem != null ? thumbnailItem.index : 0, tagId});

		return true;
	}

	/**
	 * Clears MetadataProcessed for one image, which lets the third tier of
	 * queueImagesForProcessing pick it up.
	 */
	public void resetMetadataProcessed(int imageId) {
		if (ensureDatabaseOpen() == false)
			return;

		database.execSQL("update Image set MetadataProcessed = 0 " + " where _ID= " + imageId);
	}

	/**
	 * Sets animFlag to true on each item that has at least one tag and to false on the others. It
	 * reads every distinct ImageId in ImageTag, not only those of the given items.
	 */
	public void loadImageTagFlags(ArrayList<ThumbnailItem> o) {
		Map<Integer, ThumbnailItem> map = new HashMap<Integer, ThumbnailItem>();

		for (ThumbnailItem t : o) {
			map.put(t.index, t);
			t.animFlag = false;
		}

		Cursor c = AppSettings.storageHelper.database.rawQuery("select distinct imageId from ImageTag", null);
		if (c == null)
			return;

		c.moveToFirst();

		while (!c.isAfterLast()) {
			int imageId = c.getInt(0);

			ThumbnailItem ti = map.get(imageId);
			if (ti != null) {
				ti.animFlag = true;
			}

			c.moveToNext();
		}

		c.close();
	}

	/**
	 * Returns the Value text stored for a key, or null when the key is absent or the database is
	 * closed.
	 */
	public String getKeyValue(String key) {
		if (ensureDatabaseOpen() == false)
			return null;

		String value = null;

		Cursor c = database.rawQuery("select * from KeyValue where Key=?", new String[]{key});

		c.moveToFirst();
		int valueIndex = c.getColumnIndex("Value");
		if (!c.isAfterLast()) {
			value = c.getString(valueIndex);
		}

		c.close();

		return value;
	}

	/**
	 * Loads the folder's rows, with videos only when includeVideos is set, and passes them to
	 * deleteImages. That moves the files to the recycle bin and returns its error message or null.
	 */
	public String getFolderContentsText(String folderName) {
		String query = "select * from Image where Folder = ?";
		if (!AppSettings.includeVideos)
			query += " and isVideo == 0";
		ArrayList records = AppSettings.storageHelper.queryWithRetry(query, new String[]{folderName});

		String text = AppSettings.storageHelper.deleteImages(records);

		return text;
	}

	/**
	 * Writes Orientation for one image without an ensureDatabaseOpen check. rotateImages calls it
	 * after a successful rotation.
	 */
	public void updateOrientation(int imageId, int orientation) {
		ContentValues args = new ContentValues();
		args.put("Orientation", orientation);
		database.update("Image", args, "_ID=?", new String[]{Integer.toString(imageId)});

	}

	/**
	 * Fills a cloud provider tile with its newest image as the main thumbnail and up to three more
	 * images as preview entries.
	 */
	public void loadCloudImages(IndexedItem folderItem) {
		if (ensureDatabaseOpen() == false)
			return;

		int index = 0;

		Cursor c = database.rawQuery("select _ID, FullPath, IsVideo from Image where CloudProviderId= " + folderItem.itemId + Utils.getImageFilterClause(true) + Utils.getExtraFilterClause("") + " order by LastModifiedDate desc limit 4", null);
		c.moveToFirst();

		int fullPathColumn = c.getColumnIndex("FullPath");
		int isVideoColumn = c.getColumnIndex("IsVideo");
		int idColumn = c.getColumnIndex("_ID");

		while (!c.isAfterLast()) {

			if (index == 0) {
				folderItem.metadata.setSourceAndFlag(c.getInt(idColumn), c.getString(fullPathColumn), c.getInt(isVideoColumn) == 1);
			} else {
				// add more entries to the children
				ImageResult ref = new ImageResult();
				folderItem.tags.add(ref);
				ref.setSourceAndFlag(c.getInt(idColumn), c.getString(fullPathColumn), c.getInt(isVideoColumn) == 1);
			}

			c.moveToNext();
			index++;
		}

		c.close();
	}

	/**
	 * Folder counterpart of loadAlbumPreview. A chosen rank image, when it exists, is the main
	 * thumbnail; otherwise the first of four images in the folder's sort order is used. tags is
	 * cleared before refilling.
	 */
	public void loadFolderPreview(ListItem folderItem) {
		if (ensureDatabaseOpen() == false)
			return;

		int index = 0;
		boolean isAtLeastOne = false;

		if (folderItem.rank != 0) {
			Cursor c = database.rawQuery("select * from Image where _ID =" + folderItem.rank, null);
			c.moveToFirst();

			if (!c.isAfterLast()) {
				isAtLeastOne = true;
				int isVideoColumn = c.getColumnIndex("IsVideo");
				int fullPathColumn = c.getColumnIndex("FullPath");
				int idColumn = c.getColumnIndex("_ID");

				folderItem.metadata.setSource(c.getInt(idColumn), c.getString(fullPathColumn));
				folderItem.selected = c.getInt(isVideoColumn) == 1;
			}
			c.close();
		}

		ImageDatabaseHelper.ThumbnailRecord t = AppSettings.storageHelper.getSortSettings(FolderType.FOLDER, folderItem.folderPath, -1);
		AppSettings.SortMode sortMode = AppSettings.defaultSortMode;
		if (t != null)
			sortMode = Utils.toSortMode(t.thumbnailId);

		Cursor c = database.rawQuery("select * from Image where Folder=? " + Utils.getExtraFilterClause("") + Utils.getImageFilterClause(true) + " order by " + getSortOrderClause(sortMode) + " limit 4", new String[]{folderItem.folderPath});
		c.moveToFirst();

		int isVideoColumn = c.getColumnIndex("IsVideo");
		int fullPathColumn = c.getColumnIndex("FullPath");
		int idColumn = c.getColumnIndex("_ID");

		folderItem.tags.clear();
		while (!c.isAfterLast()) {
			if (index == 0 && !isAtLeastOne) {
				folderItem.metadata.setSource(c.getInt(idColumn), c.getString(fullPathColumn));
				folderItem.selected = c.getInt(isVideoColumn) == 1;
			} else {
				// add more entries to the children
				ImageResult ref = new ImageResult();
				folderItem.tags.add(ref);
				ref.setSourceAndFlag(c.getInt(idColumn), c.getString(fullPathColumn), c.getInt(isVideoColumn) == 1);
			}

			c.moveToNext();
			index++;
		}

		c.close();
	}

	/**
	 * Appends the text of every tag on one image to photoExtras.tags, without clearing that list
	 * first.
	 */
	public void loadTagsForImage(int imageId, MediaMetadata photoExtras) {
		if (ensureDatabaseOpen() == false)
			return;

		Cursor c = database.rawQuery("select Tag from ImageTag, Tag where ImageTag.ImageId=" + imageId + " and ImageTag.TagId=Tag._ID", null);
		if (c == null)
			return;

		c.moveToFirst();

		while (!c.isAfterLast()) {
			photoExtras.tags.add(c.getString(0));
			c.moveToNext();
		}

		c.close();
	}

	/**
	 * Loads each item's tag names into its children list in a single query and sets animFlag. The
	 * query orders rows by ImageId, so all rows of one image are consecutive and the current item
	 * is looked up only when the id changes. An empty list is searched with -1 so the IN list
	 * stays valid.
	 */
	public void loadTagNames(ArrayList<ThumbnailItem> o) {
		HashMap<Integer, ThumbnailItem> map = new HashMap<Integer, ThumbnailItem>();

		for (ThumbnailItem t : o) {
			map.put(t.index, t);
			t.animFlag = false;
		}

		String imageIds = joinImageIds(o);

		String query = "";
		query = "select ImageTag.ImageId, ImageTag.TagId, Tag.Tag from Tag, ImageTag where ImageTag.ImageId in ( " + (imageIds == "" ? "-1" : imageIds) + ") and Tag._ID=ImageTag.TagId  order by ImageId desc, ImageTag._ID asc";

		try {
			AppSettings.storageHelper.database.beginTransactionNonExclusive();

			Cursor c = AppSettings.storageHelper.database.rawQuery(query, null);
			c.moveToFirst();

			final int colImageId = c.getColumnIndex("ImageId");
			c.getColumnIndex("TagId");
			final int colTag = c.getColumnIndex("Tag");

			ThumbnailItem ti = null;

			while (!c.isAfterLast()) {
				String tag = c.getString(colTag);
				int imageId = c.getInt(colImageId);

				Boolean newImage = true;

				if (ti != null) {
					if (ti.index == imageId)
						newImage = false;
				}

				if (newImage) {
					if (map.containsKey(imageId))
						ti = map.get(imageId);
				}
				if (ti != null) {
					ti.children.add(tag);
					ti.animFlag = true;
					// Clearing cacheKeyD makes the item build a new cache key, since its tag text
					// changed.
					ti.cacheKeyD = null; // update the cache key so it's regenerated
				}
				c.moveToNext();
			}

			c.close();
		} finally {
			if (AppSettings.storageHelper.database.inTransaction())
				AppSettings.storageHelper.database.endTransaction();
		}
	}

	/**
	 * Fills a rating tile with the first of up to four images in the rating's sort order as the
	 * main thumbnail and the rest as preview entries.
	 */
	public void loadRatingPreview(IntValueItem folderItem) {
		if (ensureDatabaseOpen() == false)
			return;

		int index = 0;

		ImageDatabaseHelper.ThumbnailRecord t = AppSettings.storageHelper.getSortSettings(FolderType.RATING, null, folderItem.value);
		AppSettings.SortMode sortMode = AppSettings.defaultSortMode;
		if (t != null)
			sortMode = Utils.toSortMode(t.thumbnailId);
		Cursor c = database.rawQuery("select FullPath, IsVideo, _ID from Image where Rating= " + folderItem.value + Utils.getImageFilterClause(true) + Utils.getExtraFilterClause("") + " order by " + getSortOrderClause(sortMode) + " limit 4", null);
		c.moveToFirst();

		final int fullPathColumn = c.getColumnIndex("FullPath");
		final int isVideoColumn = c.getColumnIndex("IsVideo");
		final int idColumn = c.getColumnIndex("_ID");

		while (!c.isAfterLast()) {

			if (index == 0) {
				folderItem.metadata.setSourceAndFlag(c.getInt(idColumn), c.getString(fullPathColumn), c.getInt(isVideoColumn) == 1);
			} else {
				// add more entries to the children
				ImageResult ref = new ImageResult();
				folderItem.tags.add(ref);
				ref.setSourceAndFlag(c.getInt(idColumn), c.getString(fullPathColumn), c.getInt(isVideoColumn) == 1);
			}

			c.moveToNext();
			index++;
		}

		c.close();
	}

	/**
	 * Refreshes only the coordinates: Latitude goes into scaleY and Longitude into scaleX, null
	 * when unset, the same mapping as loadImagesFromQuery.
	 */
	public void loadLocation(ThumbnailItem folderItem) {
		if (ensureDatabaseOpen() == false)
			return;

		Cursor c = database.rawQuery("select Latitude, Longitude from Image where _ID = " + folderItem.index, null);
		if (c == null)
			return;

		c.moveToFirst();

		if (!c.isAfterLast()) {
			folderItem.scaleY = c.isNull(0) ? null : c.getFloat(0);
			folderItem.scaleX = c.isNull(1) ? null : c.getFloat(1);
		}

		c.close();
	}

	/**
	 * Passes every item's path to the media scanner in one call. An empty list returns at once,
	 * and any exception from the scanner call is ignored.
	 */
	public void scanMediaFiles(final ArrayList<ThumbnailItem> items) {
		if (items.size() == 0)
			return;

		String[] paths = new String[items.size()];
		Iterator<ThumbnailItem> iter = items.iterator();
		int i = 0;
		while (iter.hasNext()) {
			ThumbnailItem ti = iter.next();
			paths[i] = ti.path;
			i++;
		}

		try {
			MediaScannerConnection.scanFile(AppSettings.appContext, paths, null, null);
		} catch (Exception e) {
		}
	}

	/**
	 * Moves each item's file to its recycle-bin path, which Utils.getRecycleBinPath derives from
	 * the image id, and marks the row deleted. Files already missing are collected and their rows
	 * removed afterwards. A failed move keeps the row and sets the error message, which is
	 * returned after the loop.
	 */
	public String deleteImages(ArrayList<ThumbnailItem> items) {
		ArrayList<ThumbnailItem> itemsToDeleteNow = new ArrayList<ThumbnailItem>();
		ArrayList<ThumbnailItem> itemsToDeleteAfter = new ArrayList<ThumbnailItem>();
		String message = null;
		int i = 0;

		for (ThumbnailItem it : items) {

			StorageFile fileToDelete = it.getSource(false);
			StorageFile recycleBin = StorageFile.forPath(Utils.getRecycleBinPath(it.index), AppState.appContext);

			// An item without a source file is skipped and does not advance the progress count.
			if (fileToDelete == null)
				continue;

			Uri uri = null;

			try {
				if (!fileToDelete.exists2()) {
					itemsToDeleteAfter.add(it);
				} else {
					// The content URI is looked up before the move, while the file is still at its
					// old path, and is then deleted from the media provider once the move has
					// succeeded.
					if (it.storageType == 0) {
						uri = Utils.getContentUri(it.path, AppSettings.appContext);
					}

					if (!StorageUtils.moveOrCopy(fileToDelete, recycleBin, AppState.appContext)) {
						message = AppSettings.getResourceString(R.string.listOfImages_errorMovingToRecycleBin);
					} else {
						if (uri != null) {
							try {
								AppSettings.appContext.getContentResolver().delete(uri, null, null);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						StorageFile newFileRef = StorageFile.forPath(it.path, AppSettings.appContext);
						// Dropping the folder's entry from mediaIdGenerator makes later lookups
						// for that folder start over, since it now holds fewer files.
						AppSettings.mediaIdGenerator.remove(newFileRef.getParent2());
						markImageDeleted(it.index);
						itemsToDeleteNow.add(it);
						AppSettings.mediaChanged = true;
					}
				}
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				message = AppSettings.getResourceString(R.string.listOfImages_errorMovingToRecycleBin);
			}

			i++;
			Utils.updateProgress(i, items.size());
		}

		deleteImagesAndThumbnails(itemsToDeleteAfter);
		// Protected-folder links are removed for every input item, including those whose move
		// failed.
		deleteProtectedFolderImages(items);

		scanMediaFiles(itemsToDeleteNow);
		scanMediaFiles(itemsToDeleteAfter);

		return message;
	}

	/**
	 * Lists the folder paths assigned to one virtual folder as FolderPathRecords of id and path.
	 */
	public ArrayList<ImageDatabaseHelper.FolderPathRecord> getVirtualFolderChildren(long virtualFolderId) {
		if (ensureDatabaseOpen() == false)
			return null;

		ArrayList<ImageDatabaseHelper.FolderPathRecord> folderPaths = new ArrayList<ImageDatabaseHelper.FolderPathRecord>();

		Cursor c = database.rawQuery("select * from VirtualFolderChildren where VirtualFolderId=?", new String[]{Long.toString(virtualFolderId)});
		if (c == null)
			return folderPaths;

		int colId = c.getColumnIndex("_ID");
		int colFolder = c.getColumnIndex("FolderPath");

		c.moveToFirst();
		while (!c.isAfterLast()) {
			long id = c.getLong(colId);
			String path = c.getString(colFolder);

			folderPaths.add(new ImageDatabaseHelper.FolderPathRecord(id, path));
			c.moveToNext();
		}
		c.close();

		return folderPaths;
	}

	/**
	 * This instance is the backup file. The live data file is attached as dbOriginal and each
	 * listed table, plus Thumbnail when requested, is copied in. Then backup facts and three
	 * serialized preference files are stored in KeyValue. At the end the attachment is dropped,
	 * the handle closed and the -journal file deleted; deletion errors are only printed.
	 */
	public boolean backupDatabase(BackupRestorer backupRestorer, boolean backupThumbnails) {
		if (ensureDatabaseOpen() == false)
			return false;

		database.execSQL("ATTACH '" + AppSettings.getDataFilePath() + "' as dbOriginal");

		for (String tableName : backupRestorer.tableNames) {
			restoreTableFromOriginal(database, tableName);
		}

		if (backupThumbnails) {
			restoreTableFromOriginal(database, "Thumbnail");
		}

		// Stored as text through putKeyValue: a backup version marker, the internal storage root,
		// whether thumbnails were included and the other volume roots joined with ";".
		putKeyValue("backupVersion", "1");
		putKeyValue("internalStorage", StorageVolumes.getDefaultPath());
		putKeyValue("savedThumbnails", backupThumbnails ? "1" : "0");
		putKeyValue("SDCardAndUSBRoots", Utils.join(StorageVolumes.getVolumePaths(null), ";"));

		byte[] configBytes;
		ContentValues values;

		// Each preference file is serialized into a byte blob that getKeyValueBytes can read back.
		// These rows are inserted directly, without deleting an older row with the same key.
		values = new ContentValues();
		configBytes = Utils.serializePreferences(AppSettings.appContext.getSharedPreferences("preferences", 0));
		values.put("Key", "sharedPreferences");
		values.put("Value", configBytes);
		database.insert("KeyValue", null, values);

		values = new ContentValues();
		configBytes = Utils.serializePreferences(PreferenceManager.getDefaultSharedPreferences(AppSettings.appContext));
		values.put("Key", "defaultSharedPreferences");
		values.put("Value", configBytes);
		database.insert("KeyValue", null, values);

		values = new ContentValues();
		configBytes = Utils.serializePreferences(AppSettings.appContext.getSharedPreferences(MenuConfig.prefsFileName, 0));
		values.put("Key", "menuSharedPreferences");
		values.put("Value", configBytes);
		database.insert("KeyValue", null, values);

		database.execSQL("DETACH dbOriginal");
		database.close();
		try {
			SafFileUtils.deleteFile(new File(this.databaseName + "-journal"));
		} catch (Exception e) {
			e.printStackTrace();
		}

		return true;
	}

    /**
     * Fills a tag tile (itemId not 0) or the untagged tile (itemId 0) with a main thumbnail and up
     * to four previews. For a tag, a chosen rank image goes first when it still exists, and the
     * rest follow the tag's sort. The untagged query has no order by, so SQLite returns rows in
     * whatever order it reads them.
     */
    public void loadImageRequest(TextValueItem imageRequest) {
        if (!ensureDatabaseOpen())
            return;

        AppState.SortMode sortMode = AppState.defaultSortMode;
        ImageDatabaseHelper.ThumbnailRecord sortSettings = AppState.storageHelper.getSortSettings(FolderType.TAG, null, imageRequest.itemId);
        if (sortSettings != null) {
            sortMode = Utils.toSortMode(sortSettings.thumbnailId);
        }
        String orderBy = getSortOrderClause(sortMode);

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
            if (i == 0 && !isSeekedImageFound) {
                imageRequest.metadata.setSourceAndFlag(cursor.getInt(idIndex), cursor.getString(fullPathImageIndex), cursor.getInt(isVideoIndex) == 1);
            } else {
                ImageResult imageRef = new ImageResult();
                imageRequest.tags.add(imageRef);
                imageRef.setSourceAndFlag(cursor.getInt(idIndex), cursor.getString(fullPathImageIndex), cursor.getInt(isVideoIndex) == 1);
            }
            cursor.moveToNext();
            i++;
        }
        cursor.close();
    }

    /**
     * Lists every virtual folder as a TagRecord of id, title and parent id. A closed database
     * gives null.
     */
    public ArrayList getVirtualFolders() {
        if (!ensureDatabaseOpen())
            return null;

        ArrayList result = new ArrayList();
        SQLiteDatabase db = database;

        // Virtual folders
        Cursor cursor = db.rawQuery("select * from VirtualFolder", null);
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

    /**
     * Sets IsPinned=1 on the listed albums; an empty or null list does nothing.
     */
    public void pinAlbums(ArrayList idsList) {
        if (!ensureDatabaseOpen())
            return;

        if (idsList != null && idsList.size() != 0) {
            String ids = Utils.joinIds(idsList);
            String qry = "";
            qry += "update Album set IsPinned=1";
            qry += " where _ID in (" + ids + ")";
            AppState.storageHelper.database.execSQL(qry);
        }
    }

    /**
     * For each FolderData row, finds the first list item with the same folder path and copies the
     * row's ThumbnailImageId into its rank. Items without a FolderData row keep their rank. The
     * loop is rows times list length.
     */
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

    /**
     * Writes one image's LastModifiedDate, which exportImage uses after rewriting a file.
     */
    public void setLastModifiedDate(int imageId, long date) {
        if (!ensureDatabaseOpen())
            return;
        database.execSQL("update Image set LastModifiedDate = " + date + " where _ID=" + imageId);
    }

    /**
     * Returns a map from FullPath to image id for every row. A closed database returns null, not
     * the empty map created first.
     */
    public HashMap getImagePathIds() {
        HashMap result = new HashMap();
        if (!ensureDatabaseOpen())
            return null;
        Cursor cursor = database.rawQuery("select _ID, FullPath from Image", null);
        if (cursor == null)
            return result;

        cursor.moveToFirst();
        while (cursor.isAfterLast() == false) {
            int imageId = cursor.getInt(0);
            String path = cursor.getString(1);
            result.put(path, imageId);
            cursor.moveToNext();
        }
        cursor.close();
        return result;
    }

    /**
     * Sets IsPinned=1 on the listed tags; an empty or null list does nothing.
     */
    public void pinTags(ArrayList idsList) {
        if (!ensureDatabaseOpen())
            return;

        if (idsList != null && idsList.size() != 0) {
            String ids = Utils.joinIds(idsList);
            String qry = "";
            qry += "update Tag set IsPinned=1";
            qry += " where _ID in (" + ids + ")";
            AppState.storageHelper.database.execSQL(qry);
        }
    }

    /**
     * Replaces all children of a virtual folder with the given paths inside one transaction. One
     * ContentValues object is cleared and refilled for each row.
     */
    public void setVirtualFolderChildren(final long virtualFolderId, final ArrayList folderPaths) {
        if (!ensureDatabaseOpen())
            return;

        final String virtualFolderIdStr = Long.toString(virtualFolderId);
        final SQLiteDatabase db = database;

        db.beginTransaction();
        try {
            // Delete any existing children
            db.delete("VirtualFolderChildren", "VirtualFolderId=?", new String[]{virtualFolderIdStr});

            String path;
            ContentValues values = new ContentValues();
            for (Object o : folderPaths) {
                path = (String) o;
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

    /**
     * Returns every saved search term, most recent InsertDate first. It returns null rather than
     * an empty array when there are none.
     */
    public String[] getAutocompleteTerms() {
        if (!ensureDatabaseOpen())
            return null;

        String[] result = null;
        Cursor cursor = database.rawQuery("select SearchTerm from Autocomplete order by InsertDate desc", null);
        if (cursor == null)
            return null;
        int count = cursor.getCount();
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

    /**
     * Returns the file paths of an album's member images.
     */
    public ArrayList getAlbumImagePaths(long albumId) {
        ArrayList result = new ArrayList();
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

    /**
     * Copies each file to a protected location named by a fresh UUID, deletes the original and
     * removes it from the media store. Then, in one transaction per file, it marks the row
     * protected with that UUID, links it to the folder unless already linked, and clears album and
     * folder thumbnails that pointed at it. The first failed copy stops the loop and returns a
     * message; files already handled stay protected.
     */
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

            uuid = UUID.randomUUID().toString();

            source = StorageFile.forPath(itemInfo.path, AppState.appContext);
            destination = StorageFile.forPath(Utils.getProtectedFilePath(uuid), AppState.appContext);

            if (StorageUtils.copyFile(source, destination) == false) {
                errorMessage = AppState.appContext.getResources().getString(R.string.general_errorWhileProtectingMedia);
                break;
            }
            source.delete();
            Utils.removeFromMediaStore(AppState.appContext, source.getPath(), itemInfo.index);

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
                // Album and folder tiles that used this image as thumbnail are reset to null so
                // they stop showing a protected image.
                database.execSQL("update Album set ThumbnailImageId = null where ThumbnailImageId = " + itemInfo.index);
                database.execSQL("update FolderData set ThumbnailImageId = null where ThumbnailImageId = " + itemInfo.index);

                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
            AppState.mediaIdGenerator.remove(source.getParent2());
            cnt++;
            Utils.reportProgress(cnt, list.size());
        }

        return errorMessage;
    }

    /**
     * Deletes one image-tag link.
     */
    public void removeTagFromImage(long imageId, long tagId) {
        String qry = "delete from ImageTag where ImageId=" + imageId + " and TagId=" + tagId;
        database.execSQL(qry);
    }

    /**
     * Lists every cloud provider, including those without images thanks to the left join, with its
     * newest image as the tile preview. IfNull(...,1)+1 is 2 for a provider with no images, so the
     * having test keeps it. An empty-string title falls back to the username, and a null title is
     * already replaced by IfNull in the SQL.
     */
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
            if (title != null && title.equals(""))
                title = username;

            IndexedItem fullAdapterItem = new IndexedItem();
            fullAdapterItem.itemId = id;
            fullAdapterItem.subtitle = title;
            fullAdapterItem.imageCount = 0;
            fullAdapterItem.videoCount = 0;
            // rank2 carries the provider's CloudType and tag its username.
            fullAdapterItem.rank2 = cloudType;
            fullAdapterItem.tag = username;
            fullAdapterItem.metadata.setSource(imageId, fullPath);
            list.add(fullAdapterItem);
            cursor.moveToNext();
        }
        cursor.close();
        return list;
    }

    /**
     * Maps FolderLastModifiedDate rows by each record's title field. updateFolderLastModifiedDates
     * and markModifiedImages look entries up by folder path.
     */
    public HashMap getCloudFolderMap(String folder) {
        HashMap map = new HashMap();
        ArrayList list = getFolderLastModifiedDates(folder);
        if (list != null) {
            for (Object o : list) {
                ImageDatabaseHelper.QuickLinkRecord data = (ImageDatabaseHelper.QuickLinkRecord) o;
                map.put(data.title, data);
            }
        }

        return map;
    }

    /**
     * Writes Rating and InSync=0 for the listed items, mirrors the rating into each item's
     * lastModified field (where loadImagesFromQuery keeps Rating), resets exifRotation, and writes
     * files when both updateMetadata and saveMetadataToFile are set.
     */
    public void setRating(ArrayList imageList, int rating, boolean updateMetadata) throws IOException, StorageException {
        if (!ensureDatabaseOpen())
            return;

        String ids = joinImageIds(imageList);

        database.execSQL("update Image set Rating = " + rating + ", InSync=0 where _ID in (" + ids + ")");
        for (Object o : imageList) {
            ThumbnailItem itemInfo = (ThumbnailItem) o;
            itemInfo.lastModified = rating;
            itemInfo.exifRotation = 0;
        }
        if (updateMetadata && AppState.saveMetadataToFile)
            saveMetadataList(imageList);
    }

    /**
     * For each item, copies the protected file back to its original path, scans it, clears the
     * protected state and folder link, and deletes the protected copy. The scan runs before the
     * copy result is checked. A failed copy stops with a message, an IOException returns its
     * message and a NullPointerException returns a generic error.
     */
    public String unprotectImages(ArrayList list) {
        String errorMessage = null;

        int cnt = 0;
        for (Object o : list) {
            ThumbnailItem itemInfo = (ThumbnailItem) o;

            // pathTag holds ProtectedUniqueId, the UUID that protectImages named the protected
            // copy with.
            StorageFile source = StorageFile.forPath(Utils.getProtectedFilePath(itemInfo.pathTag), AppState.appContext);
            StorageFile destination = StorageFile.forPath(itemInfo.path, AppState.appContext);

            destination.createDirectory();

            try {
                boolean copied = StorageUtils.copyFile(source, destination);
                Utils.scanFile(destination.getUri());
                if (copied == false) {
                    errorMessage = AppState.appContext.getResources().getString(R.string.general_errorWhileUnprotectingMedia);
                    break;
                }
                AppState.storageHelper.setProtected(false, itemInfo.path, "");
                database.delete("ProtectedFolderImage", "ImageId=?", new String[]{Integer.toString(itemInfo.index)});

                source.delete();
            } catch (IOException e) {
                e.printStackTrace();
                return (e.getMessage());
            } catch (NullPointerException e) {
                return AppState.getString(R.string.general_errorUnableToPerformTask);
            }
            AppState.mediaIdGenerator.remove(destination.getPath());
            cnt++;
            Utils.reportProgress(cnt, list.size());
        }

        return errorMessage;
    }

    /**
     * Returns the included folders. When shared folders are included or a slideshow is running,
     * every storage volume root not already listed is added.
     */
    public ArrayList getImages(boolean isInSlideshow) {
        ArrayList result = getIncludedFolders();
        if (AppState.includeSharedFolders || isInSlideshow)
            result = joinFilterIdsList(result);
        return result;
    }

    /**
     * Returns the highest ProcessOrder, or 0 when the table is empty, because a null max reads as
     * 0.
     */
    public int getMaxProcessOrder() {
        Cursor c = database.rawQuery("select max(ProcessOrder) from Image", null);
        c.moveToFirst();
        int max = 0;
        if (c.isAfterLast() == false) {
            max = c.getInt(0);
        }
        c.close();
        return max;
    }

    /**
     * True when any protected image exists. When the database cannot be opened it returns true
     * rather than false.
     */
    public boolean hasProtectedImages() {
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
     * Opens the database once. Calls after a handle has been assigned return at once, and the
     * method is synchronized so two threads cannot open it twice. The field is assigned only after
     * schema repair and write-ahead logging are done, so other threads never see a half-prepared
     * handle. Any failure closes what was opened and leaves the field null, which
     * ensureDatabaseOpen reports as false.
     */
    public synchronized void open(Context context) {
        // Make sure ImageDatabase hasn't been opened yet
        if (database != null)
            return;

        SQLiteDatabase db = null;
        try {
            // Make sure the app's directories have been created
            AppState.createDirectories(context);

            ImageDatabaseHelper imageDatabaseHelper = new ImageDatabaseHelper(context, databaseName);
            db = imageDatabaseHelper.getWritableDatabase();

            // Recreate the Image table if it is missing
            if (imageDatabaseHelper.createImageSchema(db)) {
                Log.e("DatabaseWrapper", "Recovered database with missing Image table");
            }

            db.enableWriteAheadLogging();

            database = db;
        } catch (Exception e) {
            if (db != null)
                db.close();
            database = null;
        }
    }

    /**
     * Renames an album by id. No ensureDatabaseOpen check is made.
     */
    public void renameAlbum(int id, String name) {
        ContentValues values = new ContentValues();
        values.put("AlbumName", name);
        database.update("Album", values, "_ID=" + id, null);
    }

    /**
     * Returns an album's member image ids as Integers. addImagesToAlbum relies on that when it
     * searches the list with Integer.valueOf.
     */
    public ArrayList getAlbumImageIds(long albumId) {
        ArrayList result = new ArrayList();
        Cursor c = database.rawQuery("select * from ImageAlbum where AlbumId = " + albumId, null);
        c.moveToFirst();
        int imageIdColumnIndex = c.getColumnIndex("ImageId");
        while (c.isAfterLast() == false) {
            result.add(c.getInt(imageIdColumnIndex));
            c.moveToNext();
        }
        c.close();
        return result;
    }

    /**
     * Reads stored metadata into a MediaMetadata. Rating goes into rotation, Longitude into
     * exposureTime, Latitude into aperture, a non-empty Title as one entry of people, a non-empty
     * Descrption as one entry of keywords and IsFavorite into mediaType; then the tags are added.
     * saveFileMetadata reads these fields back the same way. A missing row yields an empty object
     * with tags only.
     */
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

            imageInfo.exposureTime = cursor.isNull(longitudeIndex)
                    ? null
                    : Float.valueOf(cursor.getFloat(longitudeIndex));

            imageInfo.aperture = cursor.isNull(latitudeIndex)
                    ? null
                    : Float.valueOf(cursor.getFloat(latitudeIndex));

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

        loadTagsForImage(imageId, imageInfo);

        return imageInfo;
    }

    /**
     * Records that one cloud item is a child of another for a provider. getImagesByCloudParent and
     * getCloudChildFolders join on this table.
     */
    public void addCloudChildParent(int cloudProviderId, String childCloudId, String parentCloudId) {
        if (!ensureDatabaseOpen())
            return;

        ContentValues values = new ContentValues();
        values.put("CloudProviderId", cloudProviderId);
        values.put("ChildCloudId", childCloudId);
        values.put("ParentCloudId", parentCloudId);
        database.insert("CloudChildParent", null, values);
    }

    /**
     * Moves the local images of one exact folder to a new folder: FullPath becomes newFolder + "/"
     * + ImageName. Example: old /a/b, new /a/c turns /a/b/x.jpg into /a/c/x.jpg. The old folder
     * text is also replaced throughout every smart album's XML.
     */
    public boolean renameFolderPaths(String oldFolder, String newFolder) {
        if (!ensureDatabaseOpen())
            return false;

        database.execSQL("update Image set Folder = ?, FullPath = ? || ImageName where Folder = ? and (CloudProviderId is null or CloudProviderId<=0)", new String[]{newFolder, newFolder + "/", oldFolder});

        database.execSQL("update Album set ZalteDexXml = replace(ZalteDexXML, ?, ?)  where IsZalteDex = 1", new String[]{oldFolder, newFolder});
        return true;
    }

    /**
     * Renames a cloud folder's CloudFolder row and the Image rows whose CloudUniqueId is the
     * folder's cloud id.
     */
    public void renameCloudFolder(String newName, FolderItem folderItem, int cloudProviderId) {
        if (!ensureDatabaseOpen())
            return;

        ContentValues values = new ContentValues();
        values.put("FolderName", newName);
        AppState.storageHelper.database.update("CloudFolder", values, "UniqueCloudId=? and CloudProviderId=?",
                new String[]{String.valueOf(folderItem.id), String.valueOf(cloudProviderId)});

        values.clear();
        values.put("ImageName", newName);
        AppState.storageHelper.database.update("Image", values, "CloudUniqueId=? and CloudProviderId=?",
                new String[]{String.valueOf(folderItem.id), String.valueOf(cloudProviderId)});
    }

    /**
     * Returns the image ids linked to a protected folder as Integers, which protectImages checks
     * with indexOf before linking.
     */
    public ArrayList getProtectedFolderImageIds(long folderId) {
        ArrayList result = new ArrayList();
        Cursor c = database.rawQuery("select * from ProtectedFolderImage where ProtectedFolderId = " + folderId, null);
        c.moveToFirst();
        int imageIdColumnIndex = c.getColumnIndex("ImageId");
        while (c.isAfterLast() == false) {
            result.add(c.getInt(imageIdColumnIndex));
            c.moveToNext();
        }
        c.close();
        return result;
    }

    /**
     * Returns up to maxEntries tag ids ordered by how many images use them, most used first.
     */
    public ArrayList getTopTagIds(int maxNumEntries) {
        ArrayList result = new ArrayList();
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

    /**
     * Inserts one CloudFolder row and does not check for an existing row with the same cloud id.
     */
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

    /**
     * Deletes the child rows of each listed virtual folder, but not the folders themselves, inside
     * one transaction. Null entries are skipped.
     */
    public void deleteVirtualFolderChildren(ArrayList virtualFolders) {
        if (!ensureDatabaseOpen())
            return;

        if (virtualFolders == null || virtualFolders.isEmpty())
            return;

        SQLiteDatabase db = database;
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

    /**
     * Renames a cloud folder and rewrites ParentFolderPath on the rows whose UniqueParentId is
     * this folder, to parentPath + "/" + newName.
     */
    public void renameCloudFolderAndChildren(String newName, FolderItem folderItem, int cloudProviderId) {
        if (!ensureDatabaseOpen())
            return;

        ContentValues values = new ContentValues();
        values.put("FolderName", newName);
        AppState.storageHelper.database.update("CloudFolder", values, "UniqueCloudId=? and CloudProviderId=?",
                new String[]{String.valueOf(folderItem.id), String.valueOf(cloudProviderId)});

        values.clear();
        values.put("ParentFolderPath", folderItem.parentPath + "/" + newName);
        AppState.storageHelper.database.update("CloudFolder", values, "UniqueParentId=?",
                new String[]{String.valueOf(folderItem.id)});
    }

    /**
     * Appends one ToolbarItem per tag in name order. isLocked holds IsPinned and transientOrder
     * holds ThumbnailImageId, 0 when null. With includeThumbnail the left join also fills
     * transientLabel with the thumbnail's path, which is null when that image is gone.
     */
    public void loadTags(ArrayList list, boolean includeThumbnail) {
        Cursor cursor;
        if (!includeThumbnail) {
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
                fullAdapterItem.isLocked = cursor.isNull(isPinnedIndex)
                        ? false
                        : (cursor.getInt(isPinnedIndex) == 1) ? true : false;
                fullAdapterItem.title = cursor.getString(tagIndex);
                fullAdapterItem.transientOrder = cursor.isNull(thumbnailImageIdIndex) ? 0 : cursor.getInt(thumbnailImageIdIndex);
                fullAdapterItem.transientLabel = includeThumbnail ? cursor.getString(fullPathIndex) : null;
                list.add(fullAdapterItem);
            } while (cursor.moveToNext());
        }
        cursor.close();
    }

    /**
     * Forwards to insertCloudProvider, which inserts a CloudProvider row. isDirectory lands in
     * CloudType, imageName in both Username and Title, imagePath in AccessToken, tag in Password,
     * shortDescription in Host and largeDescription in Folder.
     */
    public long insertMedia(int isDirectory, String imageName, String imagePath, String tag, String shortDescription, String largeDescription) {
        return insertCloudProvider(isDirectory, imageName, imagePath, tag, shortDescription, largeDescription, imageName);
    }

    /**
     * Returns an open cursor over at most 15 of the given images, or null for a null or empty
     * list. The caller must close it.
     */
    public Cursor getImagesByIds(ArrayList ids) {
        if (ids == null || ids.size() == 0)
            return null;
        String qry = "select * from Image where _ID in (" + Utils.joinIds(ids) + ") limit 15";
        return database.rawQuery(qry, null);
    }

    /**
     * Deletes images and their thumbnails in chunks split at Utils.indexOfNthChar(imageIds, ',',
     * 300), with the final remainder in one more statement, all inside one transaction. An
     * SQLiteException is logged and the transaction rolled back. Change listeners are notified in
     * every case, including after a failure.
     */
    public void deleteImagesByIds(String imageIds) {
        if (!ensureDatabaseOpen() || imageIds == null || imageIds.equals("")) {
            return;
        }
        this.database.beginTransactionNonExclusive();
        try {
            try {
                // delete in chunks of at most 300 ids per statement
                for (int p = Utils.indexOfNthChar(imageIds, ',', 300); p != -1; p = Utils.indexOfNthChar(imageIds, ',', 300)) {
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

    /**
     * Updates a provider's title, username and the value stored in its Password column, which
     * receives the token argument.
     */
    public void updateCloudProvider(int cloudProviderId, String title, String username, String token) {
        if (!ensureDatabaseOpen()) {
            return;
        }
        this.database.execSQL("update CloudProvider set Title=?, Username=?, Password=? where _ID=?", new String[]{title, username, token, Integer.toString(cloudProviderId)});
    }

    /**
     * Inserts rows for scanned files not yet in map, which holds the stored paths. It commits in
     * batches and returns true when any folder was touched. When isPaused is set only hidden files
     * are considered. Paths in AppState.pendingEvents, hiddenFolderSet or excludedFolderSet are
     * not inserted; copyImages and deleteMediaFile put paths there for that reason.
     */
    public boolean updateImagesInTransaction(ArrayList<ImageFile> imagePaths, Map<String, ?> map, HashSet<String> hashSet, ArrayList<PhotoDatabase.IdName> imagesAddedFilenames, ArrayList imagesAddedIds, boolean isPaused) {
        HashMap imageNames = new HashMap();
        HashSet hashSet2 = new HashSet();
        // Names of files already reported as added are collected, and Utils.trackAddedImage is
        // given this set with each file it records.
        for (PhotoDatabase.IdName item3 : imagesAddedFilenames) {
            hashSet2.add(item3.name);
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
            // New files get the next ProcessOrder after the current maximum, so they sort after
            // everything queued so far; files that are not new get 0.
            int maxProcessOrder = getMaxProcessOrder() + 1;
            int batchCount = 0;
            int i = 0;
            try {
                while (i <= imagePaths.size() - 1 && !AppState.cancelFolderScan) {
                    // commit every 300 entries so the transaction does not grow too large
                    batchCount++;
                    if (batchCount >= 300) {
                        this.database.setTransactionSuccessful();
                        this.database.endTransaction();
                        this.database.beginTransactionNonExclusive();
                        batchCount = 0;
                    }
                    ImageFile item = imagePaths.get(i);
                    if (!isPaused || item.isHidden) {
                        String filepath = item.getFullPath();
                        if (!map.containsKey(filepath)) {
                            File tempFile = new File(filepath);
                            int processOrder = item.isNew ? maxProcessOrder : 0;
                            if (AppState.pendingEvents.indexOf(filepath) == -1 && !AppState.hiddenFolderSet.contains(filepath)) {
                                Utils.trackAddedImage(item, hashSet2, imagesAddedIds, imageNames);
                                long filesize = item.size;
                                // A size or modification time missing from the scan (0 or less) is
                                // read from the file itself.
                                if (filesize == 0) {
                                    filesize = tempFile.length();
                                }
                                long modifiedDate = item.lastModified;
                                if (modifiedDate <= 0) {
                                    modifiedDate = tempFile.lastModified();
                                }
                                if (AppState.excludedFolderSet.contains(filepath)) {
                                    i++;
                                    continue;
                                }
                                // processOrder is passed as insertImage's inSync parameter, which
                                // insertImageFull stores in ProcessOrder.
                                insertImage(filepath, item.folderPath, item.fileName, processOrder, 0, filesize, modifiedDate, item.isVideo ? 1 : 0, item.isHidden ? 1 : 0);
                            }
                            // This is reached for pending or hidden paths too. Their folders go
                            // into hashSet and count as a change even though no row is inserted.
                            hashSet.add(item.folderPath);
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
            if (this.database.inTransaction()) {
                try {
                    this.database.endTransaction();
                } catch (RuntimeException e2) {
                    e2.printStackTrace();
                }
            }
            // When rows changed, the background updater is started so the new rows get processed,
            // and listeners are notified.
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

    /**
     * Returns every tag name, sorted ignoring case, as a TagItem with kind 2.
     */
    public ArrayList<TagItem> getTags() {
        if (!ensureDatabaseOpen()) {
            return null;
        }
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

    /**
     * Returns the number of cloud providers, or -1 when the database is closed or the count could
     * not be read.
     */
    public int getCloudProviderCount() {
        if (!ensureDatabaseOpen()) {
            return -1;
        }
        Cursor cu = this.database.rawQuery("select count(*) from CloudProvider", null);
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

    /**
     * Inserts one CloudProvider row and returns its id, or -1 when the database is closed or the
     * insert fails.
     */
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
        return this.database.insert("CloudProvider", null, values);
    }

    /**
     * Deletes thumbnails and then the image rows for the ids in one transaction. Utils.joinIds
     * builds the id list from the given items.
     */
    public void deleteImagesAndThumbnails(ArrayList ids) {
        if (!ensureDatabaseOpen()) {
            return;
        }
        String idsString = Utils.joinIds(ids);
        try {
            this.database.beginTransactionNonExclusive();
            String query = "delete from Thumbnail where ImageId in (" + idsString + ")";
            this.database.execSQL(query);
            String query2 = "delete from Image where _ID in (" + idsString + ")";
            this.database.execSQL(query2);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    /**
     * Inserts or updates one FolderLastModifiedDate row per path, inside one transaction. Stored
     * rows are found through getCloudFolderMap, and a found record's type field is used as the row
     * _ID for the update.
     */
    public void updateFolderLastModifiedDates(HashMap<String, Long> lastModifiedDates) {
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
                ImageDatabaseHelper.QuickLinkRecord folderLastModifiedDate = (ImageDatabaseHelper.QuickLinkRecord) map.get(fullPath);
                if (folderLastModifiedDate == null) {
                    values.put("FullPath", fullPath);
                    this.database.insert("FolderLastModifiedDate", null, values);
                } else {
                    this.database.update("FolderLastModifiedDate", values, "_ID=?", new String[]{Integer.toString(folderLastModifiedDate.type)});
                }
            }
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    /**
     * Replaces a key's value by deleting any existing row and inserting a new one. The two steps
     * are not in one transaction.
     */
    public boolean putKeyValue(String key, String val) {
        if (!ensureDatabaseOpen()) {
            return false;
        }
        ContentValues values = new ContentValues();
        values.put("Key", key);
        values.put("Value", val);
        deleteKeyValue(key);
        this.database.insert("KeyValue", null, values);
        return true;
    }

    /**
     * Appends one ToolbarItem per tag with its image count, in name order. The left join gives a
     * tag without images one row with a null ImageId, which is why that case is set to 0. Example:
     * a tag on 3 images gets count 3, and an unused tag gets 0 rather than 1.
     */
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
                toolbarItem.itemId = cur.getInt(idColumn);
                toolbarItem.title = cur.getString(tagColumn);
                // a tag without any image still yields one joined row, so only count it when an image exists
                if (cur.getString(maxImageIdColumn) != null) {
                    toolbarItem.count = cur.getInt(numColumn);
                } else {
                    toolbarItem.count = 0;
                }
                tagItems.add(toolbarItem);
            } while (cur.moveToNext());
        }
        cur.close();
    }

    /**
     * Counts visible favourite rows of the enabled media types, or returns -1 when the database is
     * closed.
     */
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

    /**
     * Adds each item to the album unless it is already a member, inside one transaction, then
     * refreshes the activity when one is given. Items repeated in the input are not compared with
     * each other, since the member list is read once before the loop.
     */
    public void addImagesToAlbum(ArrayList<ThumbnailItem> items, long albumId, ListOfSomethingActivity activity) {
        ArrayList<Integer> albumImageIds = getAlbumImageIds(albumId);
        this.database.beginTransactionNonExclusive();
        try {
            for (ThumbnailItem item : items) {
                if (albumImageIds.indexOf(Integer.valueOf(item.index)) == -1) {
                    ContentValues values = new ContentValues();
                    values.put("AlbumId", Long.valueOf(albumId));
                    values.put("ImageId", Integer.valueOf(item.index));
                    this.database.insert("ImageAlbum", null, values);
                }
            }
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
        if (activity != null) {
            activity.refreshAll();
        }
    }

    /**
     * Removes the listed images from one album. No ensureDatabaseOpen check is made.
     */
    public void removeImagesFromAlbum(ArrayList imageIds, int albumId) {
        String str = "delete from ImageAlbum where ImageId in (" + Utils.joinIds(imageIds) + ") and AlbumId=" + albumId;
        this.database.execSQL(str);
    }

    /**
     * Stamps the current time on each folder's FolderLastUpdate row, inserting a row for folders
     * that have none. Input paths that differ only in letter case are merged through the
     * upper-case map, and stored rows match the input regardless of case. getRecentFolders reads
     * these rows.
     */
    public void updateFolderLastUpdates(HashSet<String> folders) {
        if (folders.size() == 0) {
            return;
        }
        HashMap<String, String> FoldersToUpdateMap = new HashMap<>();
        for (String str : folders) {
            FoldersToUpdateMap.put(str.toUpperCase(), str);
        }
        ArrayList<ImageDatabaseHelper.SortingRecord> list = getFolderLastUpdates(" group by FullPath");
        HashSet<String> FolderSetOfEverythingAlreadyInDb = new HashSet<>();
        for (ImageDatabaseHelper.SortingRecord fl : list) {
            String str2 = fl.path;
            if (str2 != null && FoldersToUpdateMap.containsKey(str2.toUpperCase())) {
                FolderSetOfEverythingAlreadyInDb.add(fl.path);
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

    /**
     * True when the exact term is saved. SQLite's default = comparison is case-sensitive, so "Cat"
     * and "cat" are different terms.
     */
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

    /**
     * Loads the stored thumbnail blob for a path and decodes it through decodeBitmap at the given
     * sample size. When several rows share the path, each is decoded and the last result is
     * returned. An out-of-memory decode clears the session cache and continues. A RuntimeException
     * shows a message and returns what was decoded so far, and other exceptions are wrapped and
     * rethrown.
     */
    public Bitmap getThumbnailBitmap(String fullpath, BitmapCache existingBitmap, int subsampleNumber) {
        if (!ensureDatabaseOpen()) {
            return null;
        }
        Bitmap b = null;
        if (fullpath != null && !fullpath.equals("")) {
            try {
                Cursor cu = null;
                try {
                    cu = this.database.rawQuery("select MicroThumbnail from Thumbnail where FullPath = ?", new String[]{fullpath});
                    if (cu == null) {
                        return null;
                    }
                    cu.moveToFirst();
                    while (!cu.isAfterLast()) {
                        byte[] blob = cu.getBlob(0);
                        if (blob != null) {
                            try {
                                b = decodeBitmap(blob, existingBitmap, subsampleNumber);
                            } catch (OutOfMemoryError e) {
                                Log.d("BI", "Our of memory in getBitmap(), clearing thumbnails cache.");
                                AppState.sessionHelper.clearAll();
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
                AppState.lastSearchText = "len=" + fullpath.length() + " " + fullpath;
                throw Utils.wrapException(e4);
            }
            Utils.showMessage("Internal error. Thumbnails are probably too large. Use smaller thumbnails.", AppState.appContext);
        }
        return b;
    }

    /**
     * Counts images of the enabled media types that have any of latitude, longitude or altitude,
     * after the folder filter.
     */
    public int getGeotaggedCount() {
        if (!ensureDatabaseOpen()) {
            return -1;
        }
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

    /**
     * Compresses a bitmap and stores it as the path's thumbnail, then marks the image processed.
     * JPEG is used unless the format is lossless or the bitmap is 1 pixel wide or less, in which
     * case PNG is used. A null bitmap stores a null blob. An existing row for the path is updated,
     * and conflict mode 4 (CONFLICT_IGNORE) skips an update that would break a constraint.
     */
    public void saveThumbnail(int imageId, String fullPath, Bitmap b) {
        if (!ensureDatabaseOpen()) {
            return;
        }
        byte[] Blob = null;
        if (b != null) {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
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
        Cursor cu = this.database.rawQuery("select _ID from Thumbnail where FullPath=?", new String[]{fullPath});
        if (cu.getCount() == 0 || !cu.moveToFirst()) {
            this.database.insert("Thumbnail", null, cv);
        } else {
            int thumbnailId = cu.getInt(0);
            this.database.updateWithOnConflict("Thumbnail", cv, "_ID=" + thumbnailId, null, 4);
        }
        cu.close();
        String query = "update Image set IsProcessed = 1 where _ID=" + imageId;
        this.database.execSQL(query);
    }

    /**
     * Removes the listed images from every album.
     */
    public void removeImagesFromAllAlbums(ArrayList<Integer> imageIds) {
        String str = "delete from ImageAlbum where ImageId in (" + Utils.joinIds(imageIds) + ")";
        this.database.execSQL(str);
    }

    /**
     * Writes metadata read from a file into an image row. defaultSync 0 also writes Size and
     * LastModifiedDate. defaultTags 1 writes Rating and replaces the image's tags. defaultRating 1
     * compares the new rating and tags with the stored ones to set InSync; otherwise InSync is 1.
     * The update uses conflict mode 4 (CONFLICT_IGNORE), and afterwards listeners are notified and
     * a local broadcast carries the image id.
     */
    public void updateImageMetadata(int imageId, MediaMetadata mediaMetadata, int width, int height, long filesize, long modifiedDate, int processOrder, int defaultRating, int defaultSync, int defaultTags) {
        ContentValues values = new ContentValues();
        if (defaultSync == 0) {
            values.put("LastModifiedDate", Long.valueOf(modifiedDate));
            values.put("Size", Long.valueOf(filesize));
        }
        // MetadataProcessed=1 takes the image out of the metadata tiers of
        // queueImagesForProcessing.
        values.put("MetadataProcessed", (Integer) 1);
        values.put("Orientation", Integer.valueOf(mediaMetadata.orientation));
        values.put("Width", Integer.valueOf(width));
        values.put("Height", Integer.valueOf(height));
        if (defaultTags == 1) {
            // mediaMetadata.rotation carries the rating and mediaType carries the favourite flag,
            // the same mapping getImageInfo uses.
            values.put("Rating", Integer.valueOf(mediaMetadata.rotation));
        }
        values.put("IsFavorite", Integer.valueOf(mediaMetadata.mediaType));
        values.put("CameraMake", mediaMetadata.cameraMake);
        values.put("CameraModel", mediaMetadata.cameraModel);
        values.put("FNumber", mediaMetadata.aperture);
        values.put("ExposureTime", mediaMetadata.exposureTime);
        values.put("FocalLength", mediaMetadata.focalLength);
        values.put("Lens", mediaMetadata.lensModel);
        values.put("ISO", mediaMetadata.iso);
        values.put("Flash", mediaMetadata.flash);
        // Title and description pass through Utils.cleanValue with the characters "#$%".
        values.put("Title", Utils.cleanValue(mediaMetadata.title, "#$%"));
        values.put("Descrption", Utils.cleanValue(mediaMetadata.description, "#$%"));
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
        long timeMillis = -1;
        if (d != null) {
            timeMillis = d.getTime();
        }
        // -1 is stored when no date was taken from the file; getSortOrderClause falls back to
        // LastModifiedDate for such rows.
        values.put("DatePhotoTaken", Long.valueOf(timeMillis));
        if (defaultRating == 1) {
            // compare rating and tags with the stored values to decide whether the image is still in sync
            MediaMetadata oldMediaMetadata = getImageInfo(imageId);
            boolean hasChanges = false;
            // The two containsAll checks amount to set equality of tag names. Example: new [a,b]
            // against stored [b,a] counts as unchanged, while [a] against [a,b] counts as changed.
            if (mediaMetadata.rotation != oldMediaMetadata.rotation) {
                hasChanges = true;
            }
            if (!hasChanges) {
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
        this.database.updateWithOnConflict("Image", values, "_ID=?", new String[]{Integer.toString(imageId)}, 4);
        if (defaultTags == 1) {
            updateImageTags(imageId, mediaMetadata.tags);
        }
        Utils.notifyDataChanged();
        Intent intent = new Intent("com.evsario.photo.imageupdated");
        Bundle bundle = new Bundle();
        bundle.putInt("id", imageId);
        intent.putExtras(bundle);
        LocalBroadcastManager.getInstance(AppState.appContext).sendBroadcast(intent);
    }

    /**
     * Sets IsPinned=0 on the listed albums; an empty or null list does nothing.
     */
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

    /**
     * Returns a key's Value as a blob, the form backupDatabase uses for serialized preferences, or
     * null when the key is absent.
     */
    public byte[] getKeyValueBytes(String key) {
        if (!ensureDatabaseOpen()) {
            return null;
        }
        Cursor cu = this.database.rawQuery("select * from KeyValue where Key=?", new String[]{key});
        cu.moveToFirst();
        int counterColumn = cu.getColumnIndex("Value");
        byte[] value = null;
        if (!cu.isAfterLast()) {
            byte[] value2 = cu.getBlob(counterColumn);
            value = value2;
        }
        cu.close();
        return value;
    }

    /**
     * Counts the links to one protected folder, which is 0 for an unknown folder.
     */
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

    /**
     * Inserts a message with its display count and last display time at 0 and the message's
     * percentage and show flag.
     */
    public void insertServerMessage(ServerMessage serverMessage)
    {
        if (!ensureDatabaseOpen())
            return;

        ContentValues cv = new ContentValues();
        cv.put("_ID", serverMessage.id);
        cv.put("NumTimesDisplayed", 0);
        cv.put("LastDisplayTime", 0);
        cv.put("Percentage", serverMessage.percentageToShow);
        cv.put("ShowMessageForPercentage", serverMessage.showFlag);

        database.insert("ServerMessage", null, cv);
    }

    /**
     * Removes the unprotected rows of a folder and of all its subfolders, inside one transaction.
     * Album and tag links are deleted first because their subqueries select from Image; with the
     * Image rows gone first, those links could no longer be found. Example: "/a" covers Folder
     * "/a" and "/a/b" but not "/ab".
     */
    public void deleteImagesInFolder(String folder)
    {
        if (!ensureDatabaseOpen())
            return;

        database.beginTransactionNonExclusive();

        try
        {
            String sql = "delete from ImageAlbum where ImageId in (select _ID from Image where (Folder = '" + folder.replace("'", "''") + "' or Folder like '" + folder.replace("'", "''") + "/%') and IsProtected!=1)";
            database.execSQL(sql);

            sql = "delete from ImageTag where ImageId in (select _ID from Image where (Folder = '" + folder.replace("'", "''") + "' or Folder like '" + folder.replace("'", "''") + "/%') and IsProtected !=1)";
            database.execSQL(sql);

            sql = "delete from Image where (Folder = '" + folder.replace("'", "''") + "' or Folder like '" + folder.replace("'", "''") + "/%') and IsProtected != 1";
            database.execSQL(sql);

            database.setTransactionSuccessful();
        }
        finally
        {
            database.endTransaction();
        }
    }

    /**
     * Stores a new description by path and sets InSync to 0, since ContentValues turns false into
     * 0.
     */
    public void updateImageDescription(String fullPath, String description)
    {
        if (!ensureDatabaseOpen())
            return;

        ContentValues cv = new ContentValues();
        cv.put("Descrption", description);
        cv.put("InSync", false);

        database.update("Image", cv, "FullPath=?", new String[]{fullPath});
    }

    /**
     * Sets IsPinned=0 on the listed tags; an empty or null list does nothing.
     */
    public void unpinTags(ArrayList<Integer> ids)
    {
        if (!ensureDatabaseOpen())
            return;

        if (ids == null || ids.size() == 0)
            return;

        String idString = Utils.joinIds(ids);
        String sql = "update Tag set IsPinned=0 where _ID in (" + idString + ")";

        AppState.storageHelper.database.execSQL(sql);
    }


    /**
     * Finds one provider's cloud folder by its virtual path, split into parent path and name. A
     * parent of "/" becomes "" so top-level folders match. Example: "/Photos/2020" looks for
     * parent "/Photos" and name "2020", and "/Photos" looks for parent "" and name "Photos". Only
     * the first row is used, and the result keeps folderPath as its path.
     */
    public FolderItem getCloudFolder(String folderPath, int providerId)
    {
        if (!ensureDatabaseOpen())
            return null;

        FolderItem ret = null;

        String parentFolderPath = "";
        String fileName = "";

        if (folderPath != null && !folderPath.equals(""))
        {
            File f = new File(folderPath);
            fileName = f.getName();
            parentFolderPath = f.getParent();
            if (parentFolderPath != null && parentFolderPath.equals("/"))
                parentFolderPath = "";

        }

        String sql = "select _ID, FolderName, UniqueCloudId from CloudFolder where ParentFolderPath=? and FolderName = ? and CloudProviderId=" + providerId;

        Cursor cursor = database.rawQuery(sql, new String[]{parentFolderPath, fileName});

        cursor.moveToFirst();

        int idCol = cursor.getColumnIndex("_ID");
        int parentFolderPathCol = cursor.getColumnIndex("FolderName");
        int uniqueCloudIdCol = cursor.getColumnIndex("UniqueCloudId");

        while (!cursor.isAfterLast())
        {
            int id = cursor.getInt(idCol);
            String folderName = cursor.getString(parentFolderPathCol);
            String uniqueCloudId = cursor.getString(uniqueCloudIdCol);

            ret = new FolderItem(id, folderName, folderPath, true);
            ret.id = uniqueCloudId;
            break;
        }

        cursor.close();

        return ret;
    }

    /**
     * Counts visible images whose Folder equals the path exactly, so subfolders are not included.
     * No ensureDatabaseOpen check is made.
     */
    public int countImagesInFolder(String fullPath)
    {
        String sql = "select count(*) as NumImages from Image where " + Utils.getVisibleImagesClause(false) + " and Folder=?";

        Cursor cursor = database.rawQuery(sql, new String[]{fullPath});
        cursor.moveToFirst();
        int ret = 0;

        while (!cursor.isAfterLast())
        {
            ret = cursor.getInt(cursor.getColumnIndex("NumImages"));
            break;
        }

        cursor.close();

        return ret;
    }

    /**
     * Adds one share event for a package with the current time; getSharingUsages groups these and
     * trimSharingUsage prunes them.
     */
    public void insertSharingUsage(String packageName)
    {
        ContentValues cv = new ContentValues();

        cv.put("PackageName", packageName);
        cv.put("Date", Calendar.getInstance().getTimeInMillis());

        database.insert("SharingUsage", null, cv);
    }

    /**
     * Removes the protected-folder links of the given images.
     */
    public void deleteProtectedFolderImages(ArrayList<ThumbnailItem> photos)
    {
        String imageIdStr = joinImageIds(photos);
        String sql = "delete from ProtectedFolderImage where ImageId in (" + imageIdStr + ")";

        database.execSQL(sql);
    }

    /**
     * Stores a new title by path and sets InSync to 0.
     */
    public void updateImageTitle(String fullPath, String title)
    {
        if (!ensureDatabaseOpen())
            return;

        ContentValues cv = new ContentValues();
        cv.put("Title", title);
        cv.put("InSync", false);

        database.update("Image", cv, "FullPath=?", new String[]{fullPath});
    }

    /**
     * Finds stored images whose files have changed, resets their processed flags, drops their
     * cached bitmaps and restarts the updater. AppState.cacheExpiryDays 1 skips the check
     * entirely. Value 3 checks folders whose stored date is missing or differs from the scanned
     * one, value 4 checks every folder, and markAsNew forces the check under any value. A file
     * counts as changed when its record's size value is less than the file's lastModified.
     */
    public boolean markModifiedImages(ArrayList<ImageFile> folderEntryList, Map<String, ImageDatabaseHelper.PhotoRecord> photos, HashSet<String> modifiedFolderPaths, HashMap<String, Long> folderToCloudId, boolean markAsNew)
    {
        boolean ret = false;

        if (AppState.cacheExpiryDays == 1)
            return false;

        try
        {
            if (!ensureDatabaseOpen())
                return false;

            HashMap<String, ImageDatabaseHelper.QuickLinkRecord> cloudFolderSet = getCloudFolderMap("");

            ArrayList<String> imageIds = new ArrayList<>();
            ArrayList<Integer> imageIds2 = new ArrayList<>();

            for (int i = 0; i <= folderEntryList.size() - 1; i++)
            {
                ImageFile folderEntry = folderEntryList.get(i);
                String folderEntryPath = folderEntry.getFullPath();

                if (photos.containsKey(folderEntryPath))
                {
                    ImageDatabaseHelper.PhotoRecord photoRecord = photos.get(folderEntryPath);
                    File f = new File(folderEntryPath);

                    // Only records whose number field is 1 are checked.
                    if (photoRecord.number.intValue() == 1)
                    {
                        ImageDatabaseHelper.QuickLinkRecord quickLinkRecord = cloudFolderSet.get(folderEntry.folderPath);
                        Long cloudFolderId = null;

                        if (quickLinkRecord != null)
                            cloudFolderId = quickLinkRecord.itemId;

                        Long newLastUpdated = folderToCloudId.get(folderEntry.folderPath);

                        // in mode 3 a folder is only checked when its stored value is missing or differs from the new one
                        if ((AppState.cacheExpiryDays == 3 && (cloudFolderId == null || newLastUpdated == null || !cloudFolderId.equals(newLastUpdated))) || markAsNew || AppState.cacheExpiryDays == 4)
                        {
                            Integer imageId = photoRecord.id;
                            if (photoRecord.size < f.lastModified())
                            {
                                Log.i("BI", "newDate = " + photoRecord.size + ", " + f.lastModified() + ", " + folderEntryPath);
                                imageIds.add(Integer.toString(imageId));
                                imageIds2.add(imageId);
                                modifiedFolderPaths.add(folderEntry.folderPath);
                                ret = true;
                            }
                        }
                    }
                }
            }

            // resetProcessedIds does nothing when no ids were collected.
            resetProcessedIds(imageIds);

            for (Integer id : imageIds2)
            {
                AppState.sessionHelper.removeBitmaps(id);
            }

            if (ret)
            {
                AppState.startDatabaseUpdater();

                Utils.notifyImagesChanged();
            }
        }
        catch (SQLiteFullException e)
        {
            Utils.logException(e);
        }
        catch (RuntimeException e)
        {
            Utils.logException(e);
        }

        return ret;
    }

    /**
     * Reads one provider row into a PhotoInfo. A null or empty title falls back to the username,
     * and an unknown id gives null.
     */
    public ImageDatabaseHelper.PhotoInfo getCloudProvider(int providerId)
    {
        if (!ensureDatabaseOpen())
            return null;

        ImageDatabaseHelper.PhotoInfo ret = null;

        String sql = "select * from CloudProvider where _ID = " + providerId;

        Cursor cursor = database.rawQuery(sql, null);

        cursor.moveToFirst();

        int idCol = cursor.getColumnIndex("_ID");
        int accessTokenCol = cursor.getColumnIndex("AccessToken");
        int cloudTypeCol = cursor.getColumnIndex("CloudType");
        int usernameCol = cursor.getColumnIndex("Username");
        int passwordCol = cursor.getColumnIndex("Password");
        int hostCol = cursor.getColumnIndex("Host");
        int folderCol = cursor.getColumnIndex("Folder");
        int titleCol = cursor.getColumnIndex("Title");

        while (!cursor.isAfterLast())
        {
            int id = cursor.getInt(idCol);
            int cloudType = cursor.getInt(cloudTypeCol);
            String accessToken = cursor.getString(accessTokenCol);
            String username = cursor.getString(usernameCol);
            String password = cursor.getString(passwordCol);
            String host = cursor.getString(hostCol);
            String folder = cursor.getString(folderCol);
            String title = cursor.getString(titleCol);

            if (title == null || title.equals(""))
                title = username;

            ret = new ImageDatabaseHelper.PhotoInfo(id, cloudType, accessToken, username, password, host, folder, title);
            break;
        }

        cursor.close();

        return ret;
    }

    /**
     * Counts visible images matching the keywords and picks one of them, returned as {count, path,
     * id}. Grouping by the constant _ID-_ID puts every match into one group. With no match the
     * result is {0, null, 0}. Keywords that do not parse give null.
     */
    public Object[] findFirstImageByFilter(String key, ArrayList<SearchField> searchFields)
    {
        if (!ensureDatabaseOpen())
            return null;

        String selection = buildQueryClause(key, searchFields);
        if (selection == null || selection.equals(""))
            return null;

        boolean substitute = Utils.includeHiddenImages();
        boolean substitute2 = Utils.includeProtectedImages();
        // one group over all matches: count plus the most recently modified image
        String sql = "select count(*), FullPath, _ID from Image where " + Utils.getImageFilterClause(false, substitute, substitute2) + Utils.getExtraFilterClause("") + " and " + selection + " group by (_ID-_ID) having(max(lastmodifieddate))";
        Cursor cursor = database.rawQuery(sql, null);

        if (cursor == null)
            return null;

        cursor.moveToFirst();

        int count = 0;
        String fullPath = null;
        int imageId = 0;

        while (!cursor.isAfterLast())
        {
            count = cursor.getInt(0);
            fullPath = cursor.getString(1);
            imageId = cursor.getInt(2);
            break;
        }

        cursor.close();

        return new Object[]{count, fullPath, imageId};
    }

    /**
     * Inserts a virtual folder under a parent and returns its id, or -1 when the database is
     * closed or the insert fails.
     */
    public long insertVirtualFolder(String name, long parentId)
    {
        if (!ensureDatabaseOpen())
            return -1;

        ContentValues cv = new ContentValues();
        cv.put("Title", name);
        cv.put("ParentId", parentId);

        return database.insert("VirtualFolder", null, cv);
    }

    /**
     * Deletes the Thumbnail rows of one path; no ensureDatabaseOpen check is made.
     */
    public void deleteThumbnail(String fullPath)
    {
        database.delete("Thumbnail", "FullPath = ?", new String[]{fullPath});
    }

    /**
     * Makes the included or excluded folder table, chosen by the flag, match data. Paths not
     * stored are inserted and stored rows whose path is not in data are deleted. Paths compare as
     * exact strings, so differences in case or a trailing slash count as different folders.
     */
    public void updateExcludedFolders(ArrayList<IncludedFoldersAdapter.FolderItem> data, boolean includedFolders)
    {
        ArrayList<PhotoDatabase.IdName> foldersInDb = getFolders(includedFolders);
        HashMap<String, Integer> folderMap = new HashMap<>();

        for (PhotoDatabase.IdName entry : foldersInDb)
        {
            folderMap.put(entry.name, (int) entry.id);
        }

        for (IncludedFoldersAdapter.FolderItem entry : data)
        {
            if (folderMap.containsKey(entry.path))
                continue;

            ContentValues cv = new ContentValues();
            cv.put("FullPath", entry.path);
            AppState.storageHelper.database.insert(includedFolders ? "IncludedFolder" : "ExcludedFolder", null, cv);
        }

        HashSet<String> dataPaths = new HashSet<>();

        for (IncludedFoldersAdapter.FolderItem entry : data)
            dataPaths.add(entry.path);

        for (PhotoDatabase.IdName entry : foldersInDb)
        {
            if (!dataPaths.contains(entry.name))
                AppState.storageHelper.database.delete(includedFolders ? "IncludedFolder" : "ExcludedFolder", "_ID=" + entry.id, null);
        }
    }

    /**
     * Deletes every saved search term.
     */
    public void clearAutocomplete()
    {
        if (!ensureDatabaseOpen())
            return;

        database.execSQL("delete from Autocomplete");
    }

    /**
     * Single-field form of findFirstImageByFilter.
     */
    public Object[] findFirstImageByKey(String key, SearchField field)
    {
        return findFirstImageByFilter(key, new ArrayList<>(Arrays.asList(field)));
    }

    /**
     * Opens on demand with the application context and reports whether a handle now exists. open
     * does nothing when a handle is already set.
     */
    public boolean ensureDatabaseOpen()
    {
        if (database == null)
            open(AppState.appContext);

        return database != null;
    }

    /**
     * Deletes the items' thumbnails by path and resets their IsProcessed inside one transaction. A
     * null path list from Utils.joinFullPaths does nothing.
     */
    public void resetThumbnails(ArrayList<ThumbnailItem> photos)
    {
        if (!ensureDatabaseOpen())
            return;

        String fileList = Utils.joinFullPaths(photos);
        String strImageIds = joinImageIds(photos);

        if (fileList == null)
            return;

        String sql;

        try
        {
            database.beginTransactionNonExclusive();

            sql = "delete from Thumbnail where FullPath in (" + fileList + ")";
            database.execSQL(sql);

            sql = "update Image set IsProcessed= 0 where _ID in (" + strImageIds + ")";
            database.execSQL(sql);

            database.setTransactionSuccessful();
        }
        finally
        {
            database.endTransaction();
        }
    }

    /**
     * The value is placed in "_ID in (...)", so callers pass a comma-separated id list here rather
     * than a path.
     */
    public void updateHiddenFlag(String fullPath, int flag)
    {
        if (!ensureDatabaseOpen())
            return;

        database.execSQL("update Image set IsHiddenFile = " + flag + " where _ID in (" + fullPath + ")");
    }

    /**
     * Works out a free destination name per item with the same rule as resolveDestinationName,
     * then calls copyImages with the items and those names and returns its error, or null.
     */
    public String resolveDestinationNames(ArrayList<ThumbnailItem> albumPathList, String destinationPath, boolean overwrite)
    {
        ArrayList<String> newPhotoPaths = new ArrayList<>();

        for (ThumbnailItem albumPath : albumPathList)
        {
            StorageFile sourceFile = albumPath.getSource(true);
            String fullSourceName = sourceFile.getName2();
            String ext = null;

            String targetName = fullSourceName;
            int k = fullSourceName.lastIndexOf(".");

            if (k != -1)
            {
                targetName = fullSourceName.substring(0, k);
                ext = fullSourceName.substring(k + 1);
            }

            int numTries = 0;
            StorageFile targetFile = StorageFile.forPath(destinationPath + "/" + fullSourceName, AppState.appContext);

            while (targetFile.exists2() || (targetFile.getPath().equals(sourceFile.getPath()) && !overwrite))
            {
                numTries++;
                targetFile = StorageFile.forPath(destinationPath + "/" + targetName + "(" + numTries + ")" + (ext == null ? "" : "." + ext), AppState.appContext);

                if (numTries > 100)
                    break;
            }

            newPhotoPaths.add(targetFile.getPath());

            sourceFile.close2();
        }

        String error = copyImages(albumPathList, newPhotoPaths, overwrite, destinationPath);

        return error;
    }

    /**
     * Adds each storage volume root as an AutocompleteRecord with id 0 unless an equal record is
     * already present. contains relies on AutocompleteRecord.equals. A null list becomes a new
     * list.
     */
    public ArrayList<ImageDatabaseHelper.AutocompleteRecord> joinFilterIdsList(ArrayList<ImageDatabaseHelper.AutocompleteRecord> autoCompleteRecordList)
    {
        if (autoCompleteRecordList == null)
            autoCompleteRecordList = new ArrayList<>();

        for (StorageVolumes.VolumeInfo volumeInfo : (List<StorageVolumes.VolumeInfo>) StorageVolumes.getVolumeInfos())
        {
            ImageDatabaseHelper.AutocompleteRecord autocompleteRecord = new ImageDatabaseHelper.AutocompleteRecord(0L, volumeInfo.resolvedPath);

            if (!autoCompleteRecordList.contains(autocompleteRecord))
                autoCompleteRecordList.add(autocompleteRecord);
        }

        return autoCompleteRecordList;
    }

    /**
     * Same query and result as findFirstImageByFilter: {count, path, id}, or {0, null, 0} when
     * nothing matches.
     */
    public Object[] findFirstImageByOrder(String key, ArrayList<SearchField> searchFields)
    {
        if (!ensureDatabaseOpen())
            return null;

        String selection = buildQueryClause(key, searchFields);
        if (selection == null || selection.equals(""))
            return null;

        boolean substitute = Utils.includeHiddenImages();
        boolean substitute2 = Utils.includeProtectedImages();
        // one group over all matches: count plus the most recently modified image
        String sql = "select count(*), FullPath, _ID from Image where " + Utils.getImageFilterClause(false, substitute, substitute2) + Utils.getExtraFilterClause("") + " and " + selection + " group by (_ID-_ID) having(max(lastmodifieddate))";
        Cursor cursor = database.rawQuery(sql, null);

        if (cursor == null)
            return null;

        cursor.moveToFirst();

        int count = 0;
        String fullPath = null;
        int imageId = 0;

        while (!cursor.isAfterLast())
        {
            count = cursor.getInt(0);
            fullPath = cursor.getString(1);
            imageId = cursor.getInt(2);
            break;
        }

        cursor.close();

        return new Object[]{count, fullPath, imageId};
    }

    /**
     * True when a row with exactly this FullPath exists.
     */
    public boolean imageExists(String filePath)
    {
        if (!ensureDatabaseOpen())
            return false;

        String sql = "select _ID from Image where FullPath=?";

        Cursor cursor = database.rawQuery(sql, new String[]{filePath});

        if (cursor == null)
            return false;

        cursor.moveToFirst();

        boolean ret = false;

        while (!cursor.isAfterLast())
        {
            ret = true;
            break;
        }

        cursor.close();

        return ret;
    }

    /**
     * Removes the given paths from one virtual folder inside one transaction; an empty or null
     * list does nothing.
     */
    public void deleteVirtualFolderChildren(long id, ArrayList<String> paths)
    {
        if (!ensureDatabaseOpen())
            return;

        if (paths == null || paths.isEmpty())
            return;

        database.beginTransaction();

        try
        {
            for (String path : paths)
            {
                database.delete("VirtualFolderChildren", "VirtualFolderId=? and FolderPath=?", new String[]{Long.toString(id), path});
            }

            database.setTransactionSuccessful();
        }
        finally
        {
            database.endTransaction();
        }
    }

    /**
     * Sets LastUsedDate to SQLite's datetime() on tags being added (style.font present with
     * isDefault and hasSettings), the same test updateTagsForImages uses for adding.
     * getRecentTagIds orders by this column.
     */
    public void updateTagsLastUsed(ArrayList<TextStyle> tagList)
    {
        ArrayList<ToolbarItem> uniqueTags = new ArrayList<>();

        for (TextStyle tag : tagList)
        {
            if (tag.font != null && tag.font.isDefault && tag.font.hasSettings)
                uniqueTags.add(tag.font);
        }

        String tagIdsStr = joinFilterIds(uniqueTags);
        String sql = "update Tag set lastUsedDate = datetime() where _ID in (" + tagIdsStr + ")";

        database.execSQL(sql);
    }

    /**
     * Copies, or moves when overwrite is set, each item to a free name in dstFolder, together with
     * its linked file when one exists. A move tries moveOrCopy first and falls back to copying.
     * Successful moves rewrite the row through renameImagePath. The first failure stops the loop,
     * and its message is returned.
     */
    public String copyImages(ArrayList<ThumbnailItem> albumPathList, ArrayList<String> processedFullPaths, boolean overwrite, String dstFolder)
    {
        int fileNum = 0;
        String error = null;

        ArrayList<String> updatedImagesList = new ArrayList<>();
        ArrayList<ThumbnailItem> photosToHide = new ArrayList<>();

        for (ThumbnailItem albumPath : albumPathList)
        {
            StorageFile sourceFile = albumPath.getSource(false);

            StorageFile sourceFileNDef = albumPath.getSource(true);

            StorageFile dstFile = StorageFile.forPath(resolveDestinationName(dstFolder, albumPath, overwrite), AppState.appContext);

            try
            {
                // While a move runs, the destination stays in pendingEvents, which
                // updateImagesInTransaction checks before inserting, so a scan running meanwhile
                // does not add it as a new row.
                if (overwrite)
                    AppState.pendingEvents.add(dstFile.getPath());

                boolean success = false;

                if (overwrite)
                {
                    success = StorageUtils.moveOrCopy(sourceFile, dstFile, AppState.appContext);
                }

                boolean moved = success;

                if (!success)
                {
                    success = StorageUtils.copyFile(sourceFile, dstFile);

                    // On the copy path the source's original date is carried over when
                    // keepOriginalDates is set.
                    if (AppState.keepOriginalDates)
                    {
                        String originalDate = Utils.getOriginalDate(sourceFile, albumPath);
                        dstFile.setOriginalDate(originalDate);
                    }
                }

                if (success)
                {
                    // rotation holds IsProtected, so moved protected items are collected and their
                    // protected-folder links removed below.
                    if (albumPath.rotation == 1 && overwrite)
                        photosToHide.add(albumPath);

                    String sourceLinkPath = Utils.getLinkedFilePath(sourceFile.getPath());
                    StorageFile sourceLinkFile = albumPath.getSourceFor(sourceLinkPath);

                    if (sourceLinkFile.exists2())
                    {
                        StorageFile dstLinkFile = StorageFile.forPath(Utils.getLinkedFilePath(dstFile.getPath()), AppState.appContext);

                        if (dstLinkFile.exists2())
                            dstLinkFile.delete();

                        success = StorageUtils.copyFile(sourceLinkFile, dstLinkFile);

                        if (!success)
                            throw new Exception("");
                    }

                    updatedImagesList.add(dstFile.getPath());
                    updatedImagesList.add(sourceFile.getPath());

                    if (overwrite && AppState.storageHelper.renameImagePath(sourceFileNDef, dstFile))
                    {
                        // a copied file still has its source, which a move already removed
                        if (!moved)
                        {
                            sourceFile.delete();
                            // The deleted source path goes into hiddenFolderSet, which
                            // updateImagesInTransaction skips, so a later scan does not insert it
                            // again.
                            AppState.hiddenFolderSet.add(albumPath.path);
                        }

                        if (sourceLinkFile.exists2())
                            sourceLinkFile.delete();

                        Utils.updateMediaStore(AppState.appContext, sourceFile.getPath(), albumPath.widthPx);

                        // the moved row now names the destination, so the scan adds no second
                        // row; a copy has no row yet, and the scan started after the task adds it
                        AppState.excludedFolderSet.add(dstFile.getPath());
                        AppState.excludedFolderSet.add(sourceFileNDef.getPath());
                    }
                }
                else
                {
                    throw new Exception("");
                }

                AppState.pendingEvents.remove(dstFile.getPath());
            }
            catch (StorageException e)
            {
                e.printStackTrace();
                error = e.getMessage();
                break;
            }
            catch (IOException e)
            {
                e.printStackTrace();
                error = AppState.appContext.getResources().getString(R.string.general_errorWhileCopyingFile) + e.getMessage();
                break;
            }
            catch (Exception e)
            {
                error = AppState.appContext.getResources().getString(R.string.general_errorWhileCopyingFile);
                e.printStackTrace();
                break;
            }

            Utils.scanMediaFiles(updatedImagesList);

            AppState.mediaIdGenerator.remove(sourceFile.getParent2());
            AppState.mediaIdGenerator.remove(dstFile.getParent2());

            fileNum++;
            Utils.updateProgress(fileNum, albumPathList.size());

            // Called after every file with the full list collected so far, so earlier items are
            // passed again on each pass.
            AppState.storageHelper.deleteProtectedFolderImages(photosToHide);

            sourceFile.close2();
        }

        // Cleared once at the end, which also drops the destination of a move that failed
        // part-way.
        AppState.pendingEvents.clear();

        return error;
    }

    /**
     * Returns the first free path for an item in dstFolder. The original name is tried first, then
     * name(1).ext, name(2).ext and so on, giving up after 100 tries and returning the last
     * candidate. Without overwrite the source's own path is never returned. Example: IMG.jpg with
     * IMG.jpg and IMG(1).jpg present gives IMG(2).jpg.
     */
    public String resolveDestinationName(String dstFolder, ThumbnailItem albumPath, boolean overwrite)
    {
        StorageFile sourceFile = albumPath.getSource(true);
        String fullSourceName = sourceFile.getName2();
        String ext = null;

        String targetName = fullSourceName;
        int k = fullSourceName.lastIndexOf(".");

        if (k != -1)
        {
            targetName = fullSourceName.substring(0, k);
            ext = fullSourceName.substring(k + 1);
        }

        // appends "(n)" to the name until the target is free, giving up after 100 tries
        int numTries = 0;
        StorageFile targetFile = StorageFile.forPath(dstFolder + "/" + fullSourceName, AppState.appContext);

        while (targetFile.exists2() || (targetFile.getPath().equals(sourceFile.getPath()) && !overwrite))
        {
            numTries++;
            targetFile = StorageFile.forPath(dstFolder + "/" + targetName + "(" + numTries + ")" + (ext == null ? "" : "." + ext), AppState.appContext);

            if (numTries > 100)
                break;
        }

        return targetFile.getPath();
    }

    /**
     * Counts visible images whose metadata changed since it was last written (InSync=0), or
     * returns -1 when the database is closed.
     */
    public int countUnsyncedImages()
    {
        if (!ensureDatabaseOpen())
            return -1;

        String sql = "select count(*) from Image where InSync =0  and (" + Utils.getVisibleImagesClause(false) + ")";
        Cursor cursor = database.rawQuery(sql, null);

        if (cursor == null)
            return -1;

        cursor.moveToFirst();

        int ret = -1;

        while (!cursor.isAfterLast())
        {
            ret = cursor.getInt(0);
            break;
        }

        cursor.close();

        return ret;
    }

    /**
     * Refreshes an item's rating, size and tag list from its row. Rating goes into lastModified,
     * tags into listeners under that list's lock, and tagLabel gets the tags joined with ", ".
     * lastUpdate gets the display file's length when the file exists, and needsRedraw is set in
     * every case.
     */
    public void loadImageDetails(String fullPath, ThumbnailItem albumPath)
    {
        if (!ensureDatabaseOpen())
            return;

        if (fullPath == null)
            return;

        Cursor cursor = database.rawQuery("select _ID,Rating, Width,Height from Image where FullPath =?", new String[]{fullPath});
        cursor.moveToFirst();

        while (!cursor.isAfterLast())
        {
            int imageId = cursor.getInt(0);
            albumPath.lastModified = cursor.getInt(1);
            albumPath.widthValue = cursor.getInt(2);
            albumPath.heightValue = cursor.getInt(3);

            synchronized (albumPath.listeners)
            {
                albumPath.listeners.clear();
            }

            Cursor tagCursor = database.rawQuery("select Tag from Tag where _ID in (select TagId from ImageTag where ImageID=?)", new String[]{Integer.toString(imageId)});
            tagCursor.moveToFirst();

            synchronized (albumPath.listeners)
            {
                while (!tagCursor.isAfterLast())
                {
                    albumPath.listeners.add(tagCursor.getString(0));
                    tagCursor.moveToNext();
                }
            }

            tagCursor.close();

            albumPath.tagLabel = Utils.joinStrings(albumPath.listeners, ", ");
            break;
        }

        cursor.close();

        File updateFile = new File(albumPath.getDisplayPath());

        if (updateFile.exists())
            albumPath.lastUpdate = updateFile.length();

        albumPath.needsRedraw = true;
    }


    /**
     * Lists excluded folders as FolderPathRecords of id and path.
     */
    public ArrayList getExcludedFolders() {
        ArrayList list = new ArrayList();

        if (!ensureDatabaseOpen()) {
            return list;
        }

        String strSql = "select * from ExcludedFolder";
        Cursor cur = database.rawQuery(strSql, null);

        if (cur == null) {
            return list;
        }

        cur.moveToFirst();
        int col_ID, col_FullPath;

        col_ID = cur.getColumnIndex("_ID");
        col_FullPath = cur.getColumnIndex("FullPath");

        while (!cur.isAfterLast()) {
            int id = cur.getInt(col_ID);
            String fullPath = cur.getString(col_FullPath);

            ImageDatabaseHelper.FolderPathRecord lir = new ImageDatabaseHelper.FolderPathRecord(id, fullPath);
            list.add(lir);

            cur.moveToNext();
        }


        cur.close();


        return list;
    }

    /**
     * Copies an album's member links into another album in one insert-select. Images already in
     * the destination are not checked and are linked again.
     */
    public void copyAlbumImages(long sourceAlbumId, long destAlbumId) {

        if (!ensureDatabaseOpen()) {
            return;
        }

        String strSql = "insert into ImageAlbum (AlbumId, ImageId) select " + destAlbumId + ", ImageId from ImageAlbum where AlbumId=" + sourceAlbumId;
        database.execSQL(strSql);
    }


    /**
     * Builds one tile per camera model, including a null model, with its image count and one image
     * as thumbnail. The having clause with max(lastmodifieddate) limits each group to a single
     * result row.
     */
    public ArrayList getCameraModels() {
        ArrayList list = new ArrayList();
        if (!ensureDatabaseOpen()) {
            return list;
        }

        // one row per camera model, with the image count and one of its images as thumbnail
        String strSql = "select count(*), CameraModel, FullPath, _ID from image where " + Utils.getImageFilterClause(false)
                + " group by CameraModel having (max(lastmodifieddate))";
        Cursor cur = database.rawQuery(strSql, null);
        if (cur == null) {
            return list;
        }

        cur.moveToFirst();

        ListItem ti;
        while (!cur.isAfterLast()) {
            ti = new ListItem();
            list.add(ti);

            ti.imageCount = cur.getInt(0);
            ti.subtitle = cur.getString(1);
            ti.metadata.setSource(cur.getInt(3), cur.getString(2));

            cur.moveToNext();
        }

        cur.close();

        return list;
    }


    /**
     * Reads one Album row into an AlbumInfo, or null when the id is unknown.
     */
    public PhotoDatabase.AlbumInfo getAlbum(int albumId) {

        if (!ensureDatabaseOpen()) {
            return null;
        }

        String strSql = "select * from Album where _ID =" + albumId;
        Cursor cur = database.rawQuery(strSql, null);

        cur.moveToFirst();

        PhotoDatabase.AlbumInfo ret = null;
        if (!cur.isAfterLast()) {
            int col_ID, col_AlbumName, col_IsZalteDex, col_ZalteDexXML, col_ParentAlbumId, col_FilterOnlyParentImages;
            col_ID = cur.getColumnIndex("_ID");
            col_AlbumName = cur.getColumnIndex("AlbumName");
            col_IsZalteDex = cur.getColumnIndex("IsZalteDex");
            col_ZalteDexXML = cur.getColumnIndex("ZalteDexXML");
            col_ParentAlbumId = cur.getColumnIndex("ParentAlbumId");
            col_FilterOnlyParentImages = cur.getColumnIndex("FilterOnlyParentImages");

            int id = cur.getInt(col_ID);
            String albumName = cur.getString(col_AlbumName);
            int isZalteDex = cur.getInt(col_IsZalteDex);
            String zalteDexXML = cur.getString(col_ZalteDexXML);
            int parentAlbumId = cur.getInt(col_ParentAlbumId);
            int filterOnlyParentImages = cur.getInt(col_FilterOnlyParentImages);

            ret = new PhotoDatabase.AlbumInfo(id, albumName, isZalteDex, zalteDexXML, parentAlbumId, filterOnlyParentImages);
        }

        cur.close();

        return ret;
    }


    /**
     * condition is appended after "from Album", so it must be empty or a where, order or limit
     * clause.
     */
    public ArrayList getAlbums(String condition) {
        ArrayList list = new ArrayList();

        String strSql = "select * from Album " + condition;
        Cursor cur = database.rawQuery(strSql, null);

        cur.moveToFirst();

        int col_ID, col_AlbumName, col_IsZalteDex, col_ZalteDexXML, col_ParentAlbumId, col_FilterOnlyParentImages;
        col_ID = cur.getColumnIndex("_ID");
        col_AlbumName = cur.getColumnIndex("AlbumName");
        col_IsZalteDex = cur.getColumnIndex("IsZalteDex");
        col_ZalteDexXML = cur.getColumnIndex("ZalteDexXML");
        col_ParentAlbumId = cur.getColumnIndex("ParentAlbumId");
        col_FilterOnlyParentImages = cur.getColumnIndex("FilterOnlyParentImages");

        while (!cur.isAfterLast()) {
            int id = cur.getInt(col_ID);
            String albumName = cur.getString(col_AlbumName);
            int isZalteDex = cur.getInt(col_IsZalteDex);
            String zalteDexXML = cur.getString(col_ZalteDexXML);
            int parentAlbumId = cur.getInt(col_ParentAlbumId);
            int filterOnlyParentImages = cur.getInt(col_FilterOnlyParentImages);

            list.add(new PhotoDatabase.AlbumInfo(id, albumName, isZalteDex, zalteDexXML, parentAlbumId, filterOnlyParentImages));

            cur.moveToNext();
        }

        cur.close();

        return list;
    }


    /**
     * Reads the FolderData row for an exact path into a SharingUsageRecord of id, path and
     * thumbnail image id, or null when absent.
     */
    public ImageDatabaseHelper.SharingUsageRecord getFolderData(String folderFullPath) {

        if (!ensureDatabaseOpen()) {
            return null;
        }

        String strSql = "select * from FolderData where FullPath = ?";

        Cursor cur = database.rawQuery(strSql, new String[]{folderFullPath});

        cur.moveToFirst();
        int col_id, col_FullPath, col_ThumbnailImageId;
        col_id = cur.getColumnIndex("_ID");
        col_FullPath = cur.getColumnIndex("FullPath");
        col_ThumbnailImageId = cur.getColumnIndex("ThumbnailImageId");

        ImageDatabaseHelper.SharingUsageRecord ret = null;
        if (!cur.isAfterLast()) {
            int id = cur.getInt(col_id);
            String fullPath = cur.getString(col_FullPath);
            int thumbnailImageId = cur.getInt(col_ThumbnailImageId);

            ret = new ImageDatabaseHelper.SharingUsageRecord(id, fullPath, thumbnailImageId);
        }

        cur.close();

        return ret;
    }


    /**
     * Sets a quick link's title by id.
     */
    public void setQuickLinkTitle(int quickLinkId, String title) {
        if (!ensureDatabaseOpen()) {
            return;
        }

        String strSql = "update QuickLink set Title=? where _ID = " + quickLinkId;
        AppState.storageHelper.database.execSQL(strSql, new String[]{title});
    }


    /**
     * Moves a folder tree's rows to a new path inside one transaction. Images, thumbnails, quick
     * links, folder data and the custom folder order are all updated. newPath is expected without
     * a trailing slash, because the kept suffix starts with "/".
     */
    public boolean renameFolder(String oldPath, String newPath) {
        if (!ensureDatabaseOpen()) {
            return false;
        }

        String oldFolder = oldPath;
        if (oldFolder.charAt(oldFolder.length() - 1) != '/') {
            oldFolder += "/";
        }

        // '0' follows '/', so [oldFolder, oldPathEnd) covers every path below the folder
        String oldPathEnd = oldFolder.substring(0, oldFolder.length() - 1) + "0";

        try {

            database.beginTransactionNonExclusive();

            // substr is 1-based, so substr(x, length(oldFolder)) keeps the text from the folder's
            // trailing "/" on. Example: to "/sdcard/Photos", the path "/sdcard/Pics/x/a.jpg"
            // becomes "/sdcard/Photos/x/a.jpg" and the folder "/sdcard/Pics" becomes
            // "/sdcard/Photos".
            database.execSQL("update image set folder = ? || substr(folder, length(?), 10000), "
                    + "fullpath = ? || substr(fullpath, length(?), 10000) "
                    + "where fullpath >= ? and fullpath < ?",
                    new String[]{newPath, oldFolder, newPath, oldFolder, oldFolder, oldPathEnd});

            database.execSQL("update thumbnail set FullPath = ? || substr(fullpath, length(?), 10000) where fullpath >= ? and fullpath < ?",
                    new String[]{newPath, oldFolder, oldFolder, oldPathEnd});

            String newQuickLinkPath = newPath.charAt(newPath.length() - 1) == '/' ? newPath.substring(0, newPath.length() - 1) : newPath;
            String oldQuickLinkPath = oldFolder.charAt(oldFolder.length() - 1) == '/' ? oldFolder.substring(0, oldFolder.length() - 1) : oldFolder;

            // Quick links compare against the path without a trailing slash and keep the rest
            // after it. Example: "/sdcard/Pics/x" becomes "/sdcard/Photos/x".
            database.execSQL("update QuickLink set FullPath = ? || substr(fullpath, length(?) + 1, 10000) where substr(fullpath, 1, length(?)) = ?",
                    new String[]{newQuickLinkPath, oldQuickLinkPath, oldQuickLinkPath, oldQuickLinkPath});

            // FolderData is moved only for an exact match on oldPath, so subfolder thumbnails keep
            // their old paths.
            database.execSQL("update FolderData set FullPath = ? where FullPath = ?", new String[]{newPath, oldPath});

            database.execSQL("update FoldersCustomOrder set Path = ? || substr(path, length(?) + 1, 10000) where substr(path, 1, length(?)) = ?",
                    new String[]{newQuickLinkPath, oldQuickLinkPath, oldQuickLinkPath, oldQuickLinkPath});


            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }

        return true;
    }


    /**
     * Lists the columns of srcDatabase's version of the table, then copies those columns from the
     * attached dbOriginal copy into this database's table. Columns present only in the original
     * are left out. Rows already in the destination stay, and the copy is appended after them.
     */
    public void restoreTableFromOriginal(SQLiteDatabase srcDatabase, String table) {

        Cursor cur = srcDatabase.query(table, null, null, null, null, null, null);


        String psColumns = "";
        String[] columnNames = cur.getColumnNames();
        for (String columnName : columnNames) {
            if (psColumns.length() > 0) {
                psColumns += ",";
            }
            psColumns += columnName;
        }

        String sql = "insert into " +
                table +
                " (" +
                psColumns +
                ") select " + psColumns + " from " +
                "dbOriginal." +
                table;
        database.execSQL(sql);

        cur.close();
    }


    /**
     * Copies source onto dest, whose old file was renamed to setAside. A failed or thrown copy
     * deletes what it left at dest and puts setAside back there.
     */
    private static boolean copyOverSetAside(StorageFile source, StorageFile dest, StorageFile setAside) throws IOException {
        boolean copied = false;
        try {
            copied = StorageUtils.copyFile(source, dest);
        } finally {
            if (!copied) {
                dest.delete();
                setAside.renameTo(dest);
            }
        }
        return copied;
    }

    /**
     * Moves a file over an existing destination. The destination is renamed aside with a UUID
     * suffix, the source copied over it, then the set-aside copy and the source are both deleted.
     * When renaming aside or copying fails, the original destination is put back and false is
     * returned. An IOException is printed and turned into false.
     */
    public boolean copyFile(String srcFullPathFile, String destFullPathFile) {

        try {
            StorageFile source = StorageFile.forPath(srcFullPathFile, AppState.appContext);
            StorageFile dest = StorageFile.forPath(destFullPathFile, AppState.appContext);
            StorageFile tmp = StorageFile.forPath(dest.getPath() + UUID.randomUUID().toString(), AppState.appContext);

            // keep the existing destination aside until the copy has succeeded
            if (!dest.renameTo(tmp)) {
                return false;
            }

            if (!copyOverSetAside(source, dest, tmp)) {
                return false;
            }
            tmp.delete();
            source.delete();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Creates the message row if needed, then increments its display count and stamps the current
     * time.
     */
    public void markMessageDisplayed(ServerMessage serverMessage) {
        if (!ensureDatabaseOpen()) {
            return;
        }

        if (getServerMessage(serverMessage.id) == null) {
            insertServerMessage(serverMessage);
        }

        long now = new Date().getTime();
        String strSql = "update ServerMessage set NumTimesDisplayed = NumTimesDisplayed + 1, LastDisplayTime = " + now
                + " where _ID = " + serverMessage.id;
        database.execSQL(strSql);
    }


    /**
     * Creates the message row if needed, then writes its current percentage and show flag.
     */
    public void updateMessagePercentage(ServerMessage serverMessage) {
        if (!ensureDatabaseOpen()) {
            return;
        }

        if (getServerMessage(serverMessage.id) == null) {
            insertServerMessage(serverMessage);
        }

        long now = new Date().getTime();
        String strSql = "update ServerMessage set Percentage = " + serverMessage.percentageToShow
                + ", ShowMessageForPercentage = " + serverMessage.showFlag
                + " where _ID = " + serverMessage.id;
        database.execSQL(strSql);
    }


    /**
     * field is concatenated into the SQL, so it must be a column name such as "Folder"; only the
     * value is bound. Returns each matching image of one provider as a FolderItem carrying its
     * cloud id and parent cloud id.
     */
    public ArrayList getImagesByField(String field, String value, int cloudProviderId) {
        ArrayList list = new ArrayList();
        if (!ensureDatabaseOpen()) {
            return list;
        }

        String sql = "select _ID, ImageName, Folder, ParentCloudUniqueId, CloudUniqueId from Image" +
                " where " + field + " = ?" +
                " and CloudProviderId=" + cloudProviderId;

        Cursor cur = database.rawQuery(sql, new String[]{value});
        cur.moveToFirst();

        int col_ID, col_ImageName, col_Folder, col_ParentCloudUniqueId, col_CloudUniqueId;
        col_ID = cur.getColumnIndex("_ID");
        col_ImageName = cur.getColumnIndex("ImageName");
        col_Folder = cur.getColumnIndex("Folder");
        col_ParentCloudUniqueId = cur.getColumnIndex("ParentCloudUniqueId");
        col_CloudUniqueId = cur.getColumnIndex("CloudUniqueId");

        while (!cur.isAfterLast()) {
            int id = cur.getInt(col_ID);
            String name = cur.getString(col_ImageName);
            String folder = cur.getString(col_Folder);

            FolderItem fi = new FolderItem(id, name, folder, false);
            fi.parentId = cur.getString(col_ParentCloudUniqueId);
            fi.id = cur.getString(col_CloudUniqueId);

            list.add(fi);
            cur.moveToNext();
        }

        cur.close();

        return list;
    }

    /**
     * Counts images still waiting for work, including IsProcessed when thumbnail processing is
     * enabled. scanTotalCount gets the current count and scanProgressCount only grows. Example: 50
     * and then 30 leaves progress at 50 with total 30.
     */
    public void countUnprocessedImages() {
        String strSql = null;
        if (AppState.isThumbnailProcessingEnabled) {
            strSql = "select count(*) as NumImages from Image where isProcessed=0 or MetadataProcessed=0 ";
        } else {
            strSql = "select count(*) as NumImages from Image where MetadataProcessed=0 ";
        }
        Cursor cur = database.rawQuery(strSql, null);

        cur.moveToFirst();
        while (!cur.isAfterLast()) {
            int col_numImages = cur.getInt(0);

            if (col_numImages > AppState.scanProgressCount) {
                AppState.scanProgressCount = col_numImages;
            }

            AppState.scanTotalCount = col_numImages;
            break; //num unprocessed images
        }

        cur.close();
    }

    /**
     * Saves an image's pan position, width and rotation; loadImagesFromQuery reads them back
     * through the zoom and override setters.
     */
    public void setSavedPositionAndRotation(int imageId, float x, float y, int width, int rotation) {
        ContentValues cv = new ContentValues();
        cv.put("SavedXPos", x);
        cv.put("SavedYPos", y);
        cv.put("SavedWidth", width);
        cv.put("SavedRotation", rotation);
        database.update("Image", cv, "_ID=" + imageId, null);
    }

    /**
     * Saves the pan position and width without touching the saved rotation.
     */
    public void setSavedPosition(int imageId, float x, float y, int width) {
        ContentValues cv = new ContentValues();
        cv.put("SavedXPos", x);
        cv.put("SavedYPos", y);
        cv.put("SavedWidth", width);
        database.update("Image", cv, "_ID=" + imageId, null);
    }

    /**
     * Renames a row by path and name, leaving Folder unchanged. A thumbnail already stored under
     * the new path is dropped before the old thumbnail is renamed to it.
     */
    public boolean updateImagePath(String fullPath, String fileName, String newFullPath) {
        if (!ensureDatabaseOpen()) {
            return false;
        }

        String strSql = "update Image set FullPath = ?, ImageName=? where FullPath=?";
        database.execSQL(strSql, new String[]{newFullPath, fileName, fullPath});

        strSql = "delete from Thumbnail where FullPath = ? ";
        AppState.storageHelper.database.execSQL(strSql, new String[]{newFullPath});
        strSql = "update Thumbnail set FullPath = ?  where FullPath=?";
        AppState.storageHelper.database.execSQL(strSql, new String[]{newFullPath, fullPath});

        return true;
    }


    /**
     * Builds a quick link from its row. virtualFolderId carries the link type. Types 1 and 5 use
     * the last segment of the path as name and delete the link when the path is null. Type 2 shows
     * the album name, type 4 the item value as text, type 3 the tag name or the "untagged" text
     * for 0, and type 6 the protected folder name and tag. A non-null title replaces the name, and
     * any other type gives null.
     */
    public QuickLinkRequest createListItem(int id, int displaySequence, int virtualFolderId, String fullPath, int folderId, String tag, String title) {

        QuickLinkRequest li = null;
        if (virtualFolderId == 1) {
            if (fullPath != null) {
                li = new QuickLinkRequest(id, displaySequence, virtualFolderId, fullPath, new File(fullPath).getName(), -1, null);
            } else {
                deleteQuickLink(id);
            }
        } else if (virtualFolderId == 5) {
            if (fullPath != null) {
                li = new QuickLinkRequest(id, displaySequence, virtualFolderId, fullPath, new File(fullPath).getName(), folderId, null);
            } else {
                deleteQuickLink((id));
            }
        } else if (virtualFolderId == 2) {
            String title2 = "";
            PhotoDatabase.AlbumInfo a = getAlbum(folderId);
            if (a != null) {
                title2 = a.name;
            }
            li = new QuickLinkRequest(id, displaySequence, virtualFolderId, fullPath, title2, folderId, null);

        } else if (virtualFolderId == 4) {
            li = new QuickLinkRequest(id, displaySequence, virtualFolderId, fullPath, Integer.toString(folderId), folderId, null);
        } else if (virtualFolderId == 3) {
            String tagName = getTagName(folderId);
            if (folderId == 0) {
                tagName = AppState.getResourceString(R.string.general_untagged);
            }
            li = new QuickLinkRequest(id, displaySequence, virtualFolderId, fullPath, tagName, folderId, null);
        } else if (virtualFolderId == 6) {
            String folderName = "";
            DbModels.ProtectedFolderRef pf = AppState.storageHelper.getProtectedFolder(folderId);
            if (pf != null) {
                folderName = pf.folderName;
            }
            li = new QuickLinkRequest(id, displaySequence, virtualFolderId, fullPath, folderName, folderId, tag);
        }

        if (title != null && li != null) {
            li.name = title;
        }

        return li;
    }


    /**
     * Sets InSync=1 and MetadataProcessed=0 on a raw comma-separated id list and starts the
     * background updater.
     */
    public void markImagesForSync(String selectedIds) {

        if (!ensureDatabaseOpen()) {
            return;
        }

        if (selectedIds == null || selectedIds.equals("")) {
            return;
        }


        String strSql = String.format("update Image set InSync=1, MetadataProcessed=0 where _ID in (%s)", selectedIds);
        database.execSQL(strSql);

        AppState.startDatabaseUpdater();


    }


    /**
     * Moves each item back from its recycle-bin file to its original location, clears DeleteDate
     * and writes the path back through updateImagePath. The first failed move, or a
     * SQLiteConstraintException from the row update, returns an error at once, and items restored
     * before that are not scanned. After a full run every restored file is scanned and null
     * returned.
     */
    public String restoreFromRecycleBin(ArrayList list) {
        ArrayList restored = new ArrayList();

        for (ThumbnailItem item : (ArrayList<ThumbnailItem>) list) {
            StorageFile dest = item.getFileSource();
            StorageFile source = StorageFile.forPath(Utils.getRecycleBinPath(item.index), AppState.appContext);
            dest.createDirectory();

            try {
                if (StorageUtils.moveOrCopy(source, dest, AppState.appContext)) {
                    updateImagePath(item.index, dest);

                    File file = new File(item.path);
                    AppState.mediaIdGenerator.remove(file.getParent());

                    item.path = dest.getPath();
                    restored.add(item);

                    // When preserveFileDates is set, the restored file gets back the modification
                    // time held in dateTaken.
                    if (AppState.preserveFileDates) {
                        dest.setLastModified(item.dateTaken);
                    }
                    continue;
                }
                return AppState.getResourceString(R.string.listOfImages_errorRestoringFromRecycleBin);
            } catch (SQLiteConstraintException e) {
                e.printStackTrace();
                return AppState.getResourceString(R.string.listOfImages_errorRestoringFromRecycleBin);
            }
        }

        scanMediaFiles(restored);

        return null;
    }


    /**
     * Inserts an album, plain or smart by isZalteDex, and returns its id, or -1 when the database
     * is closed or the insert fails.
     */
    public long insertAlbum(String albumName, int isZalteDex, String zalteDexXML, int parentAlbumId, int filterOnlyParentImages) {

        if (!ensureDatabaseOpen()) {
            return -1;
        }

        ContentValues values = new ContentValues();
        values.put("AlbumName", albumName);
        values.put("IsZalteDex", isZalteDex);
        values.put("ZalteDexXML", zalteDexXML);
        values.put("ParentAlbumId", parentAlbumId);
        values.put("FilterOnlyParentImages", filterOnlyParentImages);
        long ret = database.insert("Album", null, values);

        return ret;
    }


    /**
     * Reads one ProtectedFolder row, or null when the database is closed or no row has this id.
     */
    public DbModels.ProtectedFolderRef getProtectedFolder(int protectedFolderId) {
        if (!ensureDatabaseOpen())
            return null;

        DbModels.ProtectedFolderRef ret = null;
        Cursor cur = database.rawQuery("select _ID, FolderName, ThumbnailImageId from ProtectedFolder where _ID = ?", new String[]{Integer.toString(protectedFolderId)});
        cur.moveToFirst();
        if (!cur.isAfterLast())
            ret = new DbModels.ProtectedFolderRef(cur.getInt(0), cur.getString(1), cur.getInt(2));
        cur.close();

        return ret;
    }

    /**
     * Inserts a protected folder and returns its id cast to int, which is -1 when the insert
     * fails.
     */
    public int insertProtectedFolder(String folderName) {
        ContentValues cv = new ContentValues();
        cv.put("FolderName", folderName);
        return (int) database.insert("ProtectedFolder", null, cv);
    }


    /**
     * Counts images after the image and extra filters, or returns 0 when the database is closed.
     */
    public int countFilteredImages() {

        if (!ensureDatabaseOpen()) {
            return 0;
        }

        String sql = "select count(*) from image where " + Utils.getImageFilterClause(false) + Utils.getExtraFilterClause("");

        Cursor cur = database.rawQuery(sql, null);

        int ret = 0;

        cur.moveToFirst();
        while (!cur.isAfterLast()) {
            ret = cur.getInt(0);
            break; //num images
        }

        cur.close();


        return ret;
    }


    /**
     * Counts every Image row, including recycled ones, or returns 0 when the database is closed.
     */
    public int countAllImages() {

        if (!ensureDatabaseOpen()) {
            return 0;
        }

        String sql = "select count(*) from image";

        Cursor cur = database.rawQuery(sql, null);

        int ret = 0;

        cur.moveToFirst();
        while (!cur.isAfterLast()) {
            ret = cur.getInt(0);
            break; //num images
        }

        cur.close();

        return ret;
    }


    /**
     * Counts albums, or returns -1 when the database is closed.
     */
    public int countAlbums() {

        if (!ensureDatabaseOpen()) {
            return -1;
        }

        String sql = "select count(*) from album";

        Cursor cur = database.rawQuery(sql, null);

        int ret = -1;

        cur.moveToFirst();
        while (!cur.isAfterLast()) {
            ret = cur.getInt(0);
            break; //num albums
        }

        cur.close();

        return ret;
    }


    /**
     * Counts distinct non-zero ratings among filtered images, or returns -1 when the database is
     * closed.
     */
    public int countRatings() {

        if (!ensureDatabaseOpen()) {
            return -1;
        }

        String sql = "select count(*) from (select distinct rating from image where rating!=0"
                + Utils.getImageFilterClause(true) + ")";

        Cursor cur = database.rawQuery(sql, null);

        int ret = -1;

        cur.moveToFirst();
        while (!cur.isAfterLast()) {
            ret = cur.getInt(0);
            break; //num distinct ratings
        }

        cur.close();

        return ret;
    }

    /**
     * Appends one SerializableItem per child album of parentAlbumId, sorted by name, with pinned
     * state and image and video counts. Deleted images are left out of the join. Counts are filled
     * only for plain albums; smart albums get theirs from countItemsByType.
     */
    public void loadChildAlbums(ArrayList list, int parentAlbumId) {
        if (!ensureDatabaseOpen()) {
            return;
        }

        String strSql = "select IsPinned, FilterOnlyParentImages, Album.IsZalteDex, Album.ZalteDexXML, Album.AlbumName, Album._ID, Album.ThumbnailImageId, count(*) as NumImages, max(ImageId) as MaxImageId, IsVideo from Album"
                + " left outer join"
                + " (select * from ImageAlbum, Image where Image.DeleteDate is null and Image._ID=ImageAlbum.ImageID " + Utils.getAlbumImageFilterClause("") + " )"
                + " on AlbumId = Album._ID"
                + " where ParentAlbumId=" + parentAlbumId + " group by FilterOnlyParentImages, IsZalteDex, Album._ID, AlbumName, IsVideo, ThumbnailImageId, ZalteDexXML order by AlbumName asc";
        Cursor cur = database.rawQuery(strSql, null);

        cur.moveToFirst();

        int col_ID, col_AlbumName, col_NumImages, col_ThumbnailImageId, col_MaxImageId, col_IsVideo, col_IsZalteDex, col_ZalteDexXML, col_IsPinned, col_FilterOnlyParentImages;
        col_ID = cur.getColumnIndex("_ID");
        col_AlbumName = cur.getColumnIndex("AlbumName");
        col_IsZalteDex = cur.getColumnIndex("IsZalteDex");
        col_ZalteDexXML = cur.getColumnIndex("ZalteDexXML");
        col_NumImages = cur.getColumnIndex("NumImages");
        col_MaxImageId = cur.getColumnIndex("MaxImageId");
        col_IsVideo = cur.getColumnIndex("IsVideo");
        col_ThumbnailImageId = cur.getColumnIndex("ThumbnailImageId");
        col_FilterOnlyParentImages = cur.getColumnIndex("FilterOnlyParentImages");
        col_IsPinned = cur.getColumnIndex("IsPinned");

        // an album can come back once for images and once for videos
        HashMap<Integer, SerializableItem> map = new HashMap<Integer, SerializableItem>();

        SerializableItem ti;
        while (!cur.isAfterLast()) {
            int id = cur.getInt(col_ID);
            int isVideo = cur.getInt(col_IsVideo);

            if (map.containsKey(id)) {
                ti = map.get(id);
            } else {
                ti = new SerializableItem();
                list.add(ti);
                map.put(id, ti);
            }


            // SerializableItem fields are reused for album columns: sortKey holds IsZalteDex, size
            // holds FilterOnlyParentImages, label holds ZalteDexXML and rank holds
            // ThumbnailImageId.
            ti.itemId = cur.getInt(col_ID);
            ti.subtitle = cur.getString(col_AlbumName);
            ti.sortKey = cur.getInt(col_IsZalteDex);
            ti.size = cur.getInt(col_FilterOnlyParentImages);
            ti.label = cur.getString(col_ZalteDexXML);
            ti.rank = cur.getInt(col_ThumbnailImageId);

            boolean isPinned = false;
            if (cur.isNull(col_IsPinned) == false) {
                int isPinnedVal = cur.getInt(col_IsPinned);
                if (isPinnedVal == 1) {
                    isPinned = true;
                }
            }
            ti.enabled = isPinned;

            // The left join gives an album with no matching images one row whose MaxImageId is
            // null and whose count(*) is 1, so the count is set to 0 instead.
            if (ti.sortKey == 0) {
                String str = cur.getString(col_MaxImageId);
                if (str == null) {
                    if (isVideo == 0) {
                        ti.imageCount = 0;
                    } else {
                        ti.videoCount = 0;
                    }
                } else {
                    if (isVideo == 0) {
                        ti.imageCount = cur.getInt(col_NumImages);
                    } else {
                        ti.videoCount = cur.getInt(col_NumImages);
                    }
                }
            }

            cur.moveToNext();
        }

        cur.close();
    }


    /**
     * Counts rows in the recycle bin, meaning DeleteDate is set.
     */
    public int countDeletedImages() {

        if (!ensureDatabaseOpen()) {
            return -1;
        }

        String strSql = "select count(*) from Image where DeleteDate is not null";

        Cursor cur = database.rawQuery(strSql, null);
        if (cur == null) {
            return -1;
        }

        int numImages = -1;

        cur.moveToFirst();
        while (!cur.isAfterLast()) {
            numImages = cur.getInt(0);
            break; //num images
        }

        cur.close();

        return numImages;
    }


    /**
     * Appends the selected albums as ThumbnailItems whose index is the album id and whose title is
     * its name. condition is appended after "from Album".
     */
    public void loadAlbums(ArrayList list, String condition) {

        String strSql = "select * from Album " + condition;
        Cursor cur = database.rawQuery(strSql, null);

        cur.moveToFirst();

        int col_ID, col_AlbumName;
        col_ID = cur.getColumnIndex("_ID");
        col_AlbumName = cur.getColumnIndex("AlbumName");

        ThumbnailItem ti;
        while (!cur.isAfterLast()) {
            ti = new ThumbnailItem();
            list.add(ti);

            ti.index = cur.getInt(col_ID);
            ti.title = cur.getString(col_AlbumName);

            cur.moveToNext();
        }

        cur.close();
    }


    /**
     * Renames a protected folder by id.
     */
    public void setProtectedFolderName(int folderId, String name) {
        ContentValues cv = new ContentValues();
        cv.put("FolderName", name);
        database.update("ProtectedFolder", cv, "_ID=" + folderId, null);
    }

    /**
     * Returns true only when a row was actually updated.
     */
    public boolean setVirtualFolderTitle(long virtualFolderId, String title) {
        if (!ensureDatabaseOpen()) {
            return false;
        }

        ContentValues cv = new ContentValues();
        cv.put("Title", title);
        int x = database.update("VirtualFolder", cv, "_ID=?", new String[]{Long.toString(virtualFolderId)});

        return (x > 0);
    }

    /**
     * Counts distinct folders after the folder and image filters, or returns -1 when the database
     * is closed.
     */
    public int countFolders() {
        if (!ensureDatabaseOpen()) {
            return -1;
        }

        String strSql = "select count(*) from" +
                " (select distinct folder from image where " + Utils.getFolderFilterClause() + Utils.getImageFilterClause(true) + ")"
                ;

        Cursor cur = database.rawQuery(strSql, null);
        if (cur == null) {
            return 0;
        }

        int ret = -1;
        cur.moveToFirst();
        while (!cur.isAfterLast()) {
            ret = cur.getInt(0);
            break; //num folders
        }

        cur.close();

        return ret;
    }

    /**
     * Returns the distinct folders of rows with DataSourceType 0.
     */
    public ArrayList<String> getFolders() {
        ArrayList<String> list = new ArrayList<String>();
        if (!ensureDatabaseOpen()) {
            return list;
        }

        String strSql = "select distinct Folder from Image where DataSourceType = 0";
        Cursor cur = database.rawQuery(strSql, null);

        cur.moveToFirst();
        int fullPathCol = 0;

        while (!cur.isAfterLast()) {
            String fullPath = cur.getString(fullPathCol);

            list.add(fullPath);

            cur.moveToNext();
        }

        cur.close();

        return list;
    }

    /**
     * Loading an already-loaded library again is a no-op, so this is a cheap call after the first.
     * A native result of 0 is read as success by rotateImages.
     */
    public int rotateImageFile(String srcFile, String targetFile, int degrees) {
        System.loadLibrary("exiv2-jni");
        return fstopJNI.rotateImage(srcFile, targetFile, degrees);
    }

    /**
     * Updates an album's name, XML and parent-filter flag and returns the number of rows changed.
     */
    public long updateAlbum(String albumName, int albumId, String zalteDexXML, int filterOnlyParent) {
        ContentValues values = new ContentValues();
        values.put("AlbumName", albumName);
        values.put("ZalteDexXML", zalteDexXML);
        values.put("FilterOnlyParentImages", filterOnlyParent);
        return database.update("Album", values, "_ID=?", new String[]{Integer.toString(albumId)});
    }

    /**
     * Deletes an album and its member links, then every child album through recursion on
     * ParentAlbumId. The images themselves are kept. Id 0 does not recurse, since albums at the
     * top level have 0 as parent.
     */
    public void deleteAlbum(int albumId) {
        String sql = "delete from ImageAlbum where AlbumId=" + albumId;
        database.execSQL(sql);

        sql = "delete from Album where _ID=" + albumId;
        database.execSQL(sql);

        if (albumId != 0) {
            ArrayList<Integer> subAlbums = new ArrayList<>();

            Cursor cursor = database.rawQuery("select _ID from Album where ParentAlbumId=" + albumId, null);
            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                subAlbums.add(cursor.getInt(0));
                cursor.moveToNext();
            }

            cursor.close();

            for (Integer subAlbumId : subAlbums) {
                deleteAlbum(subAlbumId);
            }
        }
    }

    /**
     * Joins the items' ids with commas. Example: ids 3, 8 and 15 give "3,8,15", and an empty list
     * gives "".
     */
    public String joinImageIds(ArrayList<ThumbnailItem> imageList) {
        StringBuilder sb = new StringBuilder();

        for (ThumbnailItem tbii : imageList) {
            sb.append(tbii.index);
            sb.append(",");
        }

        return sb.length() > 0 ? sb.substring(0, sb.length() - 1) : "";
    }

    /**
     * Counts every Image row; returns -1 when the database is closed and 0 when no cursor comes
     * back.
     */
    public int countImages2() {
        if (!ensureDatabaseOpen()) {
            return -1;
        }

        String sql = String.format("select count(*) from image");

        Cursor cursor = database.rawQuery(sql, null);

        if (cursor == null) {
            return 0;
        }

        cursor.moveToFirst();
        int n = -1;

        if (!cursor.isAfterLast()) {
            n = cursor.getInt(0);
        }

        cursor.close();
        return n;
    }

    /**
     * Lists one provider's images whose CloudChildParent link names parentCloudId as parent.
     */
    public ArrayList<FolderItem> getImagesByCloudParent(String parentCloudId, int cloudProviderId) {
        ArrayList<FolderItem> items = new ArrayList<>();

        if (!ensureDatabaseOpen()) {
            return items;
        }

        String sql = "select Image._ID as _ID, ImageName, Folder, ParentCloudUniqueId, Image.CloudUniqueId from Image, CloudChildParent " +
                "where Image.CloudUniqueId = CloudChildParent.ChildCloudId and CloudChildParent.ParentCloudId = ? " +
                "and Image.CloudProviderId=" + cloudProviderId;

        Cursor cursor = database.rawQuery(sql, new String[]{parentCloudId});
        cursor.moveToFirst();
        int id_idx = cursor.getColumnIndex("_ID");
        int name_idx = cursor.getColumnIndex("ImageName");
        int path_idx = cursor.getColumnIndex("Folder");
        int parentCloudId_idx = cursor.getColumnIndex("ParentCloudUniqueId");
        int cloudId_idx = cursor.getColumnIndex("CloudUniqueId");

        while (!cursor.isAfterLast()) {
            int id = cursor.getInt(id_idx);
            String name = cursor.getString(name_idx);
            String path = cursor.getString(path_idx);
            FolderItem item = new FolderItem(id, name, path, false);
            item.parentId = cursor.getString(parentCloudId_idx);
            item.id = cursor.getString(cloudId_idx);
            items.add(item);

            cursor.moveToNext();
        }

        cursor.close();

        return items;
    }

    /**
     * Rotates each item's file on disk and updates its stored orientation, then resets processing
     * for all items and starts the updater. Videos (widthPx 1) are skipped. Protected items
     * (rotation 1) use their protected copy and items with non-zero storageType use their cloud
     * cache copy. Types 3 and 6 are re-encoded as PNG and WEBP, types 9 and 10 through the JPEG
     * encoder, and every other type through the native rotator. The result is false when any file
     * failed.
     */
    public boolean rotateImages(ArrayList<ThumbnailItem> imageList, AppSettings.RotateMode ratotationMode) {
        if (!ensureDatabaseOpen()) {
            return false;
        }

        boolean success = true;
        int progress = 0;

        for (ThumbnailItem item : imageList) {
            if (item.widthPx == 1) {
                progress++;
                Utils.updateProgress(progress, imageList.size());

                Utils.onItemProcessed(item.path);
                continue;
            }

            // itemType holds the stored Orientation, as read by loadImagesFromQuery.
            int orientationToSet = Utils.getRotatedOrientation(item.itemType, ratotationMode);
            String file = item.path;

            if (item.rotation == 1) {
                file = Utils.getProtectedFilePath(item.index);
            } else if (item.storageType != 0) {
                file = Utils.getCloudFilePath(item.uniqueCloudId);
            }

            boolean bRet;

            switch (item.mediaType) {
                case 3:
                case 6:
                    Bitmap bmp = Utils.loadBitmapWithOrientation(file, orientationToSet, null, Bitmap.Config.ARGB_8888);
                    bRet = false;

                    if (bmp != null) {
                        try {
                            String outFn = AppSettings.getTempPath() + "rotate.JPG";
                            FileOutputStream out = new FileOutputStream(new File(outFn));
                            if (item.mediaType == 3) {
                                bRet = bmp.compress(Bitmap.CompressFormat.PNG, 0, out);
                            } else {
                                bRet = bmp.compress(Bitmap.CompressFormat.WEBP, 0, out);
                            }
                            out.flush();
                            out.close();

                            if (bRet) {
                                // The modification time is read before copyFile replaces the file,
                                // so it can be put back afterwards when preserveFileDates is set.
                                long id = Utils.getLastModified(file, item);
                                bRet = copyFile(outFn, file);
                                StorageFile df = StorageFile.forPath(file, AppSettings.appContext);
                                if (id >= 0 && df != null && AppSettings.preserveFileDates) df.setLastModified(id);
                            }

                        } catch (IOException e) {
                            e.printStackTrace();
                            bRet = false;
                        }


                    }

                    // For types 3 and 6 the stored orientation is not changed.
                    if (!bRet) {
                        success = false;
                    }

                    break;
                case 9:
                case 10:
                    Bitmap bitmap = Utils.loadBitmapWithOrientation(file, orientationToSet, null, Bitmap.Config.ARGB_8888);
                    bRet = false;

                    if (bitmap != null) {
                        String outFn = AppSettings.getTempPath() + "rotate.JPG";
                        try {
                            JpegEncoder jpgWriter = new JpegEncoder.Builder(outFn, bitmap.getWidth(), bitmap.getHeight(), 2).setQuality(90).build();
                            jpgWriter.start();
                            jpgWriter.addBitmap(bitmap);
                            jpgWriter.stop(0L);
                            jpgWriter.close();

                            bRet = true;
                        } catch (Exception e) {
                            e.printStackTrace();
                            bRet = false;
                        }

                        if (bRet) {
                            long id = Utils.getLastModified(file, item);
                            bRet = copyFile(outFn, file);
                            StorageFile df = StorageFile.forPath(file, AppSettings.appContext);
                            if (id >= 0 && df != null && AppSettings.preserveFileDates) {
                                df.setLastModified(id);
                            }
                        }

                        // The pixels are written already rotated, so once they are copied back the
                        // stored orientation becomes 1.
                        if (bRet) {
                            AppSettings.storageHelper.updateOrientation(item.index, 1);

                            item.itemType = orientationToSet;
                        }
                    }

                    if (!bRet) {
                        success = false;
                    }

                    break;
                default:
                    int degrees = Utils.orientationToDegrees(orientationToSet);
                    String outFn = AppSettings.getTempPath() + "rotate.JPG";

                    // A native result of 0 means success. The database orientation is updated only
                    // after a successful rotate and copy back.
                    bRet = AppSettings.storageHelper.rotateImageFile(file, outFn, (short) degrees) == 0;

                    if (bRet) {
                        long id = Utils.getLastModified(file, item);
                        bRet = copyFile(outFn, file);
                        StorageFile df = StorageFile.forPath(file, AppSettings.appContext);
                        if (id >= 0 && df != null && AppSettings.preserveFileDates)
                            df.setLastModified(id);
                    }

                    if (bRet) {
                        AppSettings.storageHelper.updateOrientation(item.index, orientationToSet);
                        item.itemType = orientationToSet;
                    }

                    if (!bRet) {
                        success = false;
                    }

                    break;
            }

            // A rotated file's thumbnail row and cached bitmaps are dropped so the next display
            // shows the new pixels.
            if (bRet) {
                deleteThumbnail(item.path);
                AppSettings.sessionHelper.removeBitmaps(item.getIndex());
                Utils.notifyFileChanged(item.path);
            }

            progress++;
            Utils.updateProgress(progress, imageList.size());

            Utils.onItemProcessed(item.path);
        }

        resetProcessedForIds(imageList);
        Utils.refreshItems(imageList);
        AppSettings.startDatabaseUpdater();

        return success;
    }

    /**
     * Links a tag name to an image, creating the tag when no tag of that name exists, ignoring
     * case. When imageTags is given and already holds this pair, nothing is inserted. The new link
     * is not added to imageTags. A failed tag insert leaves the id at -1 and nothing is linked.
     */
    public void addTagToImage(String tag, long imageId, ArrayList<DbModels.ImageTagInfo> imageTags) {
        long tagId = getTagId(tag, null);
        if (tagId == -1) {
            try {
                ContentValues values = new ContentValues();

                values.put("Tag", tag);
                values.put("ThumbnailImageId", 0);

                tagId = database.insert("Tag", null, values);
            } catch (Exception e) {
            }
        }

        if (tagId != -1) {
            if (imageTags != null) {
                DbModels.ImageTagInfo tiib = findImageTag(imageId, tagId, imageTags);

                if (tiib != null) {
                    return;
                }
            }

            ContentValues values = new ContentValues();

            values.put("ImageId", imageId);
            values.put("TagId", tagId);

            database.insert("ImageTag", null, values);
        }
    }

    /**
     * Deletes every thumbnail and resets IsProcessed on every row inside one transaction.
     */
    public void resetProcessedImages() {
        if (!ensureDatabaseOpen()) {
            return;
        }

        try {
            database.beginTransactionNonExclusive();

            String sql = "delete from Thumbnail";
            database.execSQL(sql);

            sql = "update Image set IsProcessed= 0 ";
            database.execSQL(sql);

            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Joins the tags' ids with commas, giving "" for an empty list.
     */
    public String joinFilterIds(ArrayList<ToolbarItem> items) {
        StringBuilder sb = new StringBuilder();

        for (ToolbarItem item : items) {
            sb.append(item.itemId);
            sb.append(",");
        }

        return sb.length() > 0 ? sb.substring(0, sb.length() - 1) : "";
    }

    /**
     * Counts images viewed at least once after the extra filter.
     */
    public int countViewedImages() {
        if (!ensureDatabaseOpen()) {
            return -1;
        }

        String sql = "select count(*) from Image where NumberOfViews>0 " + Utils.getExtraFilter(true);

        Cursor cursor = database.rawQuery(sql, null);

        cursor.moveToFirst();
        int n = -1;

        if (!cursor.isAfterLast()) {
            n = cursor.getInt(0);
        }

        cursor.close();
        return n;
    }

    public ArrayList<FolderItem> getImagesInFolder(String folderPath, int cloudProviderId) {
        return getImagesByField("Folder", folderPath, cloudProviderId);
    }

    /**
     * Saves a search term, or refreshes its InsertDate when it exists, so getAutocompleteTerms
     * lists it first.
     */
    public void saveSearchTerm(String term) {
        if (!ensureDatabaseOpen()) {
            return;
        }

        if (!hasAutocompleteTerm(term)) {
            ContentValues values = new ContentValues();
            values.put("SearchTerm", term);
            values.put("InsertDate", System.currentTimeMillis());

            database.insert("Autocomplete", null, values);
        } else {
            ContentValues values = new ContentValues();
            values.put("InsertDate", System.currentTimeMillis());

            database.update("Autocomplete", values, "SearchTerm=?", new String[]{term});
        }
    }

    /**
     * Applies tag edits to a comma-separated list of ids. A style with no font (a new name taken
     * from style.name), or with isDefault and hasSettings, is added to every image. One with
     * isDefault and no settings is removed. Each touched image gets InSync=0. Existing links are
     * loaded once so additions are not duplicated. Files are written when writeMetadataToFiles is
     * set, then tag use times are updated. Ids must be plain digits such as "12,40", since they
     * are parsed one by one.
     */
    public void updateTagsForImages(String imageIds, ArrayList<TextStyle> tagsAndFilters) throws IOException, StorageException {
        if (imageIds == null || imageIds.equals("")) {
            return;
        }

        String[] ids = imageIds.split(",");
        ArrayList<DbModels.ImageTagInfo> imageTags = new ArrayList<>();
        loadImageTags(imageIds, imageTags);

        for (TextStyle style : tagsAndFilters) {
            ToolbarItem tag = style.font;
            if (tag == null || (tag.isDefault && tag.hasSettings)) {
                for (String id : ids) {
                    long id_long = Long.parseLong(id);
                    String name = tag == null ? style.name : tag.title;
                    addTagToImage(name, id_long, imageTags);
                    setInSync(Integer.parseInt(id), 0);
                }
            }

            if (tag != null && tag.isDefault && !tag.hasSettings) {
                for (String id : ids) {
                    long id_long = Long.parseLong(id);
                    removeTagFromImage(id_long, tag.itemId);
                    setInSync(Integer.parseInt(id), 0);
                }
            }
        }

        if (AppSettings.writeMetadataToFiles && !imageIds.equals("")) {
            saveMetadataList(queryImages("select * from Image where _ID in (" + imageIds + ")", false));
        }

        updateTagsLastUsed(tagsAndFilters);
    }

    /**
     * Deletes image rows only; their thumbnails and links remain.
     */
    public void deleteImages2(ArrayList<? extends Identifiable> itemList) {
        if (!ensureDatabaseOpen()) {
            return;
        }

        if (itemList == null || itemList.size() == 0) {
            return;
        }

        String ids = joinItemIds(itemList);

        String sql = "delete from Image where _ID in (" + ids + ")";
        database.execSQL(sql);
    }

    /**
     * Joins getId() values with commas, giving "" for an empty list.
     */
    public String joinItemIds(ArrayList<? extends Identifiable> items) {
        StringBuilder sb = new StringBuilder();

        for (Identifiable item : items) {
            sb.append(item.getId());
            sb.append(",");
        }

        return sb.length() > 0 ? sb.substring(0, sb.length() - 1) : "";
    }

    /**
     * Counts quick links, or returns 0 when the database is closed.
     */
    public int countQuickLinks() {
        if (!ensureDatabaseOpen()) {
            return 0;
        }

        Cursor c = database.rawQuery("select count(*) as NumItems from QuickLink", null);

        if (c == null)
            return 0;

        c.moveToFirst();
        int n = 0;

        if (!c.isAfterLast()) {
            n = c.getInt(0);
        }

        c.close();
        return n;
    }

    /**
     * fieldName is concatenated, so it must be a CloudFolder column name; only the value is bound.
     * Returns one provider's matching cloud folders as FolderItems.
     */
    public ArrayList<FolderItem> getCloudFoldersByField(String fieldName, String fieldValue, int cloudProviderId) {
        ArrayList<FolderItem> items = new ArrayList<>();

        if (!ensureDatabaseOpen()) {
            return items;
        }

        String sql = "select _ID as _ID, FolderName, UniqueCloudId, UniqueParentId, ParentFolderPath from " +
                "CloudFolder where " + fieldName + " = ? and CloudFolder.CloudProviderId=" + cloudProviderId;

        Cursor cursor = database.rawQuery(sql, new String[]{fieldValue});
        cursor.moveToFirst();
        int id_idx = cursor.getColumnIndex("_ID");
        int folderName_idx = cursor.getColumnIndex("FolderName");
        int cloudId_idx = cursor.getColumnIndex("UniqueCloudId");
        int parentCloudId_idx = cursor.getColumnIndex("UniqueParentId");
        int parentFolderPath_idx = cursor.getColumnIndex("ParentFolderPath");

        while (!cursor.isAfterLast()) {
            int id = cursor.getInt(id_idx);
            String folderName = cursor.getString(folderName_idx);
            String parentFolderName = cursor.getString(parentFolderPath_idx);
            FolderItem item = new FolderItem(id, folderName, parentFolderName, true);
            item.id = cursor.getString(cloudId_idx);
            item.parentId = cursor.getString(parentCloudId_idx);

            items.add(item);

            cursor.moveToNext();
        }

        cursor.close();

        return items;
    }

    /**
     * Replaces the custom folder order with the list's order. Rows are inserted into an emptied
     * table, so their _ID values increase in list order, and getFoldersCustomOrder reads them back
     * by _ID.
     */
    public void saveFolderOrder(ArrayList<String> folderIds) {
        if (!ensureDatabaseOpen()) {
            return;
        }

        database.beginTransaction();

        String sql = "delete from FoldersCustomOrder";
        database.execSQL(sql);

        ContentValues values = new ContentValues();

        for (String folderId : folderIds) {
            values.clear();
            values.put("Path", folderId);
            database.insert("FoldersCustomOrder", null, values);
        }

        database.setTransactionSuccessful();
        database.endTransaction();
    }

    /**
     * Makes an image's tags equal the given names. Stored tags not in the list are unlinked and
     * names without a stored tag are added through addTagToImage, without the link cache.
     */
    public void updateImageTags(int imageId, ArrayList<String> tags) {
        ArrayList<PhotoDatabase.IdName> existingTags = getTagsForImage(imageId);

        for (PhotoDatabase.IdName ti : existingTags) {
            if (!Utils.listContains(tags, ti.name)) {
                String sql = "delete from ImageTag where ImageId = " + imageId + " and TagId=" + ti.id;
                database.execSQL(sql);
            }
        }

        for (String tag : tags) {
            if (!Utils.containsTag(existingTags, tag)) {
                addTagToImage(tag, imageId, null);
            }
        }
    }

    /**
     * In one transaction, removes the items' CloudChildParent links under one parent and deletes
     * their Image rows. The same joined ids are matched against ChildCloudId and against
     * Image._ID.
     */
    public void deleteCloudImages(ArrayList<? extends Identifiable> itemList, String parentCloudId) {
        if (!ensureDatabaseOpen()) {
            return;
        }

        if (itemList == null || itemList.size() == 0) {
            return;
        }

        String ids = joinItemIds(itemList);

        database.beginTransaction();
        try {
            String sql = "delete from CloudChildParent where ChildCloudId in (" + ids + ") and ParentCloudId = ?";

            database.execSQL(sql, new String[]{parentCloudId});

            sql = "delete from Image where _ID in (" + ids + ")";
            database.execSQL(sql);

            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Joins ids from the last item to the first. Example: 3, 8, 15 give "15,8,3".
     */
    public String joinIdsReversed(ArrayList<ThumbnailItem> imageList) {
        StringBuilder sb = new StringBuilder();

        for (int n = imageList.size() - 1; n >= 0; n--) {
            sb.append(imageList.get(n).index);
            sb.append(",");
        }

        return sb.length() > 0 ? sb.substring(0, sb.length() - 1) : "";
    }

    /**
     * Counts distinct tags used by images that pass the base and extra filters.
     */
    public int countDistinctTags() {
        if (!ensureDatabaseOpen()) {
            return -1;
        }

        String sql = "select count(*) from (select distinct TagId from ImageTag where ImageId in (select _ID from Image where "
                + Utils.getBaseFilter()
                + Utils.getExtraFilter(true)
                + "))";

        Cursor cursor = database.rawQuery(sql, null);

        cursor.moveToFirst();
        int n = -1;

        if (!cursor.isAfterLast()) {
            n = cursor.getInt(0);
        }

        cursor.close();
        return n;
    }

    public ArrayList<FolderItem> getCloudFoldersByParent(String parentCloudId, int cloudProviderId) {
        return getCloudFoldersByField("UniqueParentId", parentCloudId, cloudProviderId);
    }

    /**
     * Inserts a local row: no provider, data source 0, no cloud ids and visible media defaults.
     * The inSync argument becomes the row's ProcessOrder through insertImageFull.
     */
    public void insertImage(String fullPath, String folder, String imageName, int inSync,
                            int isProcessed, long size, long lastModified, int isVideo, int isHiddenFile) {

        insertImageFull(fullPath, folder, imageName, inSync, isProcessed, size, lastModified, isVideo, 0, 0, null, null, isHiddenFile);
    }

    /**
     * Deletes CloudFolder rows by _ID; their child links stay.
     */
    public void deleteCloudFolders(ArrayList<? extends Identifiable> itemList) {
        if (!ensureDatabaseOpen()) {
            return;
        }

        if (itemList == null || itemList.size() == 0) {
            return;
        }

        String ids = joinItemIds(itemList);

        String sql = "delete from CloudFolder where _ID in (" + ids + ")";
        database.execSQL(sql);
    }

    /**
     * Returns an open cursor over rows with this exact path; the caller must close it.
     */
    public Cursor getImageByPath2(String fileName) {
        if (!ensureDatabaseOpen()) {
            return null;
        }

        String sql = "select * from Image where FullPath=?";
        String args[] = new String[]{fileName};
        Cursor cursor = database.rawQuery(sql, args);

        return cursor;
    }

    /**
     * Counts video rows after the base and extra filters.
     */
    public int countVideos() {
        if (!ensureDatabaseOpen()) {
            return -1;
        }

        String sql = "select count(*) from Image where IsVideo=1 and " + Utils.getBaseFilter()
                + Utils.getExtraFilter(true);

        Cursor cursor = database.rawQuery(sql, null);

        cursor.moveToFirst();
        int n = -1;

        if (!cursor.isAfterLast()) {
            n = cursor.getInt(0);
        }

        cursor.close();
        return n;
    }

    /**
     * Accepts a text list of cloud ids, split by splitValueList, and binds each as its own
     * argument. Example: "'a1','b''2', c3" becomes three placeholders bound to a1, b'2 and c3.
     */
    public ArrayList<FolderItem> getCloudFoldersByIds(String folderCloudIds, int cloudProviderId) {
        ArrayList<FolderItem> items = new ArrayList<>();

        if (!ensureDatabaseOpen()) {
            return items;
        }

        String[] cloudIdArgs = splitValueList(folderCloudIds);
        StringBuilder placeholders = new StringBuilder();
        for (int i = 0; i < cloudIdArgs.length; i++) {
            if (i > 0) {
                placeholders.append(",");
            }
            placeholders.append("?");
        }

        String sql = "select _ID as _ID, FolderName, UniqueCloudId, UniqueParentId, ParentFolderPath from " +
                "CloudFolder where UniqueCloudId in ( " + placeholders + ") and CloudFolder.CloudProviderId=" + cloudProviderId;

        Cursor cursor = database.rawQuery(sql, cloudIdArgs);
        cursor.moveToFirst();
        int id_idx = cursor.getColumnIndex("_ID");
        int folderName_idx = cursor.getColumnIndex("FolderName");
        int cloudId_idx = cursor.getColumnIndex("UniqueCloudId");
        int parentCloudId_idx = cursor.getColumnIndex("UniqueParentId");
        int parentFolderPath_idx = cursor.getColumnIndex("ParentFolderPath");

        while (!cursor.isAfterLast()) {
            int id = cursor.getInt(id_idx);
            String folderName = cursor.getString(folderName_idx);
            String parentFolderName = cursor.getString(parentFolderPath_idx);
            FolderItem item = new FolderItem(id, folderName, parentFolderName, true);
            item.id = cursor.getString(cloudId_idx);
            item.parentId = cursor.getString(parentCloudId_idx);

            items.add(item);

            cursor.moveToNext();
        }

        cursor.close();

        return items;
    }

    /**
     * Splits a comma-separated list. Single- or double-quoted values keep inner commas and treat a
     * doubled quote as one quote; unquoted values run to the next comma and are trimmed. Example:
     * "'x,y', z" gives ["x,y", "z"]. Null gives an empty array.
     */
    private static String[] splitValueList(String list) {
        ArrayList<String> values = new ArrayList<>();
        if (list == null) {
            return new String[0];
        }
        int i = 0;
        int n = list.length();
        while (i < n) {
            char c = list.charAt(i);
            if (c == ',' || Character.isWhitespace(c)) {
                i++;
                continue;
            }
            StringBuilder sb = new StringBuilder();
            if (c == '\'' || c == '"') {
                i++;
                while (i < n) {
                    char ch = list.charAt(i);
                    if (ch == c) {
                        if (i + 1 < n && list.charAt(i + 1) == c) {
                            sb.append(c);
                            i += 2;
                            continue;
                        }
                        i++;
                        break;
                    }
                    sb.append(ch);
                    i++;
                }
                values.add(sb.toString());
            } else {
                while (i < n && list.charAt(i) != ',') {
                    sb.append(list.charAt(i));
                    i++;
                }
                values.add(sb.toString().trim());
            }
        }
        return values.toArray(new String[0]);
    }

    /**
     * Inserts one Image row after removing any stale thumbnail row and thumbnail file for the
     * path. Path, name and cloud ids are bound; Folder is inlined with its quotes doubled. InSync
     * is written as 1, and the inSync parameter lands in ProcessOrder. An SQLiteException is
     * printed and swallowed; other exceptions record the values and a storage-full message, then
     * are wrapped and rethrown.
     */
    public void insertImageFull(String fullPath, String folderPath, String imageName,
                                int inSync, int isProcessed, long size, long lastModified,
                                int isVideo, int cloudProviderId, int dataSourceType,
                                String cloudUniqueId, String parentCloudUniqueId, int isHiddenFile) {
        try {
            // A missing cloud id is stored as "0".
            if (cloudUniqueId == null)
                cloudUniqueId = "0";

            // Cloud rows, except those with dataSourceType 3, are stored with MetadataProcessed=1,
            // so the metadata tiers of queueImagesForProcessing skip them.
            String metadataProcessed = "0";
            if (cloudProviderId != 0 && dataSourceType != 3)
                metadataProcessed = "1";

            File f = Utils.getThumbnailFile(fullPath);
            deleteThumbnail(fullPath);

            try {
                if (f.exists())
                    f.delete();
            } catch (Exception e) {
            }

            int mediaType = AppSettings.getMediaType(Utils.getFileExtension(imageName));
            String sql = "INSERT INTO Image (FullPath,Folder,IsProcessed,MetadataProcessed,ProcessOrder,Size,LastModifiedDate,IsProtected,Rating,IsVideo,NumberOfViews,InSync,MediaType,ImageName,CloudProviderId,DataSourceType,CloudUniqueId,ParentCloudUniqueId,IsHiddenFile) values(?,'"
                    + folderPath.replace("'", "''")
                    + "',"
                    + Integer.toString(isProcessed) + "," + metadataProcessed + "," + Integer.toString(inSync)
                    + "," + Long.toString(size) + "," + Long.toString(lastModified) + ",0,0,"
                    + isVideo + ",0,1," + mediaType + ",?, " + cloudProviderId + ", " + dataSourceType + ", ?, ?, " + isHiddenFile + ")";
            database.execSQL(sql, new String[]{fullPath, imageName, cloudUniqueId, parentCloudUniqueId});

        } catch (SQLiteException ex) {
            ex.printStackTrace();
        } catch (Exception ex) {
            HashMap<String, String> extraData = new HashMap<>();
            extraData.put("fullPath", fullPath);
            extraData.put("folder", folderPath);
            extraData.put("imageName", imageName);
            AppSettings.lastSearchText = extraData.toString();
            AppSettings.crashMessageResId = R.string.general_crashError_storageMayBeFull;
            throw Utils.wrapException(ex);
        }
    }

    /**
     * In one transaction, removes the folders' links under one parent and their CloudFolder rows;
     * images inside them are not touched.
     */
    public void deleteCloudFoldersAndChildren(ArrayList<? extends Identifiable> itemList, String parentCloudId) {
        if (!ensureDatabaseOpen()) {
            return;
        }

        if (itemList == null || itemList.size() == 0) {
            return;
        }

        database.beginTransactionNonExclusive();

        try {
            String ids = joinItemIds(itemList);

            String sql = "delete from CloudChildParent where ChildCloudId in (" + ids + ") and ParentCloudId = ?";
            database.execSQL(sql, new String[]{parentCloudId});

            sql = "delete from CloudFolder where _ID in (" + ids + ")";
            database.execSQL(sql);

            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Returns an open cursor over rows with this ProtectedUniqueId; the caller must close it. No
     * ensureDatabaseOpen check is made.
     */
    public Cursor getImageByProtectedId(String protectedId) {
        String sql = "select * from Image where ProtectedUniqueId=?";
        Cursor cursor = database.rawQuery(sql, new String[]{String.valueOf(protectedId)});

        return cursor;
    }

    /**
     * Returns the stored Orientation only once metadata has been processed and 0 otherwise,
     * including for an unknown id.
     */
    public int getOrientationIfProcessed(int imageId) {
        Cursor cursor = database.rawQuery("select MetadataProcessed, Orientation from Image where _ID = " + imageId, null);
        cursor.moveToFirst();

        int metadataProcessed_idx = cursor.getColumnIndex("MetadataProcessed");
        int orientation_idx = cursor.getColumnIndex("Orientation");
        int orientation = 0;
        int metadataProcessed = 0;

        if (!cursor.isAfterLast()) {
            metadataProcessed = cursor.getInt(metadataProcessed_idx);
            orientation = cursor.getInt(orientation_idx);
        }

        cursor.close();

        return metadataProcessed != 0 ? orientation : 0;
    }

    /**
     * Lists one provider's cloud folders linked to parentId in CloudChildParent, with a null path.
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
            folderItem.id = cursor.getString(uniqueCloudIdIndex);
            folderItem.parentId = cursor.getString(uniqueParentIdIndex);
            folders.add(folderItem);
            cursor.moveToNext();
        }

        cursor.close();
        
        return folders;
    }

    /**
     * Entry point used by setFavorite, setRating and updateTagsForImages; writeMetadataFiles does
     * the work and throws when not every file was saved.
     */
    public void saveMetadataList(ArrayList<ThumbnailItem> thumbnailItems) throws IOException, StorageException
    {
        writeMetadataFiles(thumbnailItems);
    }

    /**
     * Removes a provider and its data inside one transaction. Thumbnails go first because their
     * subquery selects the provider's Image rows, then images, folders and the provider row.
     */
    public void deleteCloudProvider(int cloudProviderId)
    {
        if (!ensureDatabaseOpen())
            return;
        
        try
        {
            database.beginTransactionNonExclusive();
            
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
	 * Returns one image's DataSourceType, or -1 when the row or database is missing.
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

	/**
	 * Builds one tile per protected folder, sorted by name, with its thumbnail id in rank and
	 * image and video counts. Grouping on IsVideo may give two rows per folder, which the map
	 * merges. A folder with no images has a null MaxImageId and gets count 0 instead of the 1 that
	 * count(*) reports.
	 */
	public ArrayList<ListItem> getProtectedFolders()
	{
		ArrayList<ListItem> listItems = new ArrayList<ListItem>();

		if (!ensureDatabaseOpen())
			return listItems;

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

			listItem.itemId = cursor.getInt(idColumnIndex);
			listItem.subtitle = cursor.getString(folderNameColumnIndex);
			if (!cursor.isNull(thumbnailImageIdColumnIndex))
			{
				listItem.rank = cursor.getInt(thumbnailImageIdColumnIndex);
			}
			else
			{
				listItem.rank = 0;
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

    /**
     * Lists one provider's cloud folders whose ParentFolderPath equals parentPath exactly.
     */
    public ArrayList<FolderItem> getFoldersByParentPath(String parentPath, int cloudProviderId)
    {
        return getCloudFoldersByField("ParentFolderPath", parentPath, cloudProviderId);
    }

    /**
     * Writes each item's stored metadata to its file or sidecar and marks written items in sync,
     * processing every item even after a failure. Albums and protected items (rotation 1) are
     * counted as failures. Paths with embedded metadata are collected for a change notice. When
     * any item failed, a StorageException is thrown after the loop.
     */
    public void writeMetadataFiles(ArrayList<ThumbnailItem> thumbnailItems)
            throws IOException, StorageException
    {
        boolean result = false;
        int index = 0;
        ArrayList<String> sidecarXmpArr = new ArrayList();

        System.loadLibrary("exiv2-jni");
        boolean success = true;

        for (ThumbnailItem thumbnailItem : thumbnailItems)
        {
            CloudServices.downloadIfMissing(thumbnailItem);

            // albums and items with rotation 1 are not saved and count as failures
            if ((thumbnailItem.kind == ThumbnailItem.MediaType.ALBUM) || (thumbnailItem.rotation == 1))
            {
                index++;
                Utils.updateProgress(index, thumbnailItems.size());
                success = false;
                continue;
            }

            // The values written come from the database through getImageInfo, not from the item
            // object.
            MediaMetadata imageMetadata = getImageInfo(thumbnailItem.index);

            String ext;
            ext = Utils.getExtension(thumbnailItem.path);
            if (ext == null)
            {
                ext = "";
            }
            else
            {
                ext = "." + ext;
            }
            ext = ext.toUpperCase(Locale.US);

            boolean saveExternally = (ext.equals(".JPG") || ext.equals(".JPEG") || ext.equals(".PNG"));
            boolean canWriteMetadata = false;

            // Formats other than JPEG and PNG, or any file when sidecarForJpeg ("Always Use Sidecar
            // Files") is on, can only get an XMP sidecar. With sidecars off ("Use Sidecar Files")
            // the item counts as a success but is not marked in sync.
            if ((!saveExternally) || (AppSettings.sidecarForJpeg))
            {
                if (AppSettings.useSidecarFiles)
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
                // exportImage embeds the metadata into the JPEG or PNG itself, passing false as
                // its saveExif argument.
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

        if (!success)
        {
            throw new StorageException(R.string.general_errorNotAllMetadataSaved);
        }

        Utils.notifyFilesChanged(sidecarXmpArr);
    }

    /**
     * Deletes the FolderData row for one exact path.
     */
    public void deleteFolderData(String fullPath)
    {
        if (!ensureDatabaseOpen())
            return;

        database.execSQL("delete from FolderData where FullPath=?", new String[] { fullPath });
    }

    /**
     * Returns -1 when the database or cursor is missing, 0 when no row has the path, and otherwise
     * the id.
     */
    public int getImageIdByPath(String fullPath)
    {
        int result = -1;

        if (!ensureDatabaseOpen())
            return result;

        Cursor cursor = database.rawQuery("select _ID from Image where FullPath = ?", new String[] { fullPath });
        
        if (cursor == null)
            return result;
        
        cursor.moveToFirst();
        result = 0;
        if (!cursor.isAfterLast())
            result = cursor.getInt(0);
        cursor.close();

        return result;
    }

    /**
     * Returns the saved folder order in insertion order. A query error is printed and the list
     * read so far returned.
     */
    public ArrayList<String> getFoldersCustomOrder()
    {
        if (!ensureDatabaseOpen())
            return null;

        ArrayList<String> folders = new ArrayList<String>();

        try
        {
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

    /**
     * Maps MediaMetadata back to the native save structure, the reverse of getImageInfo: rotation
     * becomes the rating, mediaType the favourite flag, the people and keywords lists joined with
     * newlines the title and description, and tags the keywords. The native call reads the item's
     * file, writes absolutePath and returns 0 on success. The last two arguments are passed
     * through unchanged.
     */
    public boolean saveFileMetadata(ThumbnailItem thumbnailItem, MediaMetadata metadata, String absolutePath, boolean saveEditHistory, String fileListFilterRegex)
    {
        JniMetadataToSave metadataToSave = new JniMetadataToSave();

        metadataToSave.rating = metadata.rotation;

        metadataToSave.isFavorite = metadata.mediaType;
        metadataToSave.title = Utils.normalizeText(metadata.people, "\n");
        metadataToSave.description = Utils.normalizeText(metadata.keywords, "\n");

        if (metadata.tags != null)
        {
            for (String tag : (ArrayList<String>) metadata.tags)
            {
                metadataToSave.keywords.add(tag);
            }
        }

        int status = fstopJNI.saveMetadata(thumbnailItem.buildPath(), absolutePath, metadataToSave, saveEditHistory, fileListFilterRegex);

        return (status == 0);
    }

    /**
     * Deletes one media file. Cloud items (folderId above 0) of storage types 1 and 2 go to their
     * cloud clients and return true; other cloud types return false. A local file counts as
     * deleted unless it still exists afterwards. Its path is added to hiddenFolderSet so scans
     * skip it, and the file at Utils.getRelatedPath of it is deleted too when present.
     */
    public boolean deleteMediaFile(ThumbnailItem thumbnailItem) throws FileNotFoundException 
    {
        if (thumbnailItem.folderId > 0)
        {
            if (thumbnailItem.storageType == 1)
            {
                DropboxClient.deleteFile(thumbnailItem.path, thumbnailItem.folderId);
                return true;
            }
            else if (thumbnailItem.storageType == 2)
            {
                DriveApi.deleteFileRetry(thumbnailItem.uniqueCloudId, thumbnailItem.folderId);
                return true;
            }
            
            return false;
        }

        StorageFile sourceFile = thumbnailItem.getSource(false);
        // a file that could not be deleted but still exists is a failure
        boolean deleted = sourceFile.delete();
        if ((!deleted) && (sourceFile.exists2()))
        {
            return false;
        }

        AppSettings.hiddenFolderSet.add(thumbnailItem.path);

        String parentFolder = Utils.getRelatedPath(sourceFile.getPath());
        StorageFile parent = StorageFile.forPath(parentFolder, AppSettings.appContext);
        
        if (parent.exists2())
            parent.delete();
        
        return true;
    }

    /**
     * Linear search for the link of one image and tag in a preloaded list, or null.
     */
    public DbModels.ImageTagInfo findImageTag(long imageId, long tagId, ArrayList<DbModels.ImageTagInfo> tes)
    {
        for (DbModels.ImageTagInfo te : tes)
            if (te.tagId == tagId && te.imageId == imageId)
                return te;

        return null;
    }

    /**
     * where is appended after the table name, so it must be empty or start with a clause keyword.
     * Each row becomes a record of id, date and path.
     */
    public ArrayList<ImageDatabaseHelper.QuickLinkRecord> getFolderLastModifiedDates(String where)
    {
        ArrayList<ImageDatabaseHelper.QuickLinkRecord> records = new ArrayList<ImageDatabaseHelper.QuickLinkRecord>();

        if (!ensureDatabaseOpen())
            return records;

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

    /**
     * Inserts or updates the sort for a view, found through getSortSettings. ManualSortOrder is
     * written only when non-null, so an update with null keeps the stored manual order.
     */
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

        if (manualSortOrder != null)
            values.put("ManualSortOrder", manualSortOrder);

        if (oldSortRecord == null)
            database.insert("Sorting", null, values);
        else
        {
            database.update("Sorting", values, "_ID=" + Integer.toString(oldSortRecord.imageId), null);
        }
    }

    /**
     * Moves the images of a folder and of its subfolders to the recycle bin through deleteImages
     * and returns its error message, or null when every move succeeded.
     */
    public String deleteFolder(String folderPath)
    {
        if (!ensureDatabaseOpen())
            return null;

        // Matches the folder itself and anything below it: "/a" covers Folder "/a" and "/a/b" but
        // not "/ab".
        ArrayList<ThumbnailItem> items = loadImagesFromQuery("select * from Image where (Folder = ? or Folder like ?) and DeleteDate is null",
                new String[]{folderPath, folderPath + "/%"});
        return deleteImages(items);
    }

    /**
     * Deletes the files and rows of the images of a folder and of its subfolders at once, without
     * the recycle bin, through deleteItems, and returns its error message, or null.
     */
    public String deleteFolderDirectly(String folderPath)
    {
        if (!ensureDatabaseOpen())
            return null;

        // Unlike deleteFolder, rows already in the recycle bin are included.
        ArrayList<ThumbnailItem> items = loadImagesFromQuery("select * from Image where Folder = ? or Folder like ?",
                new String[]{folderPath, folderPath + "/%"});
        return deleteItems(items);
    }

    /**
     * Deletes the files of the given items at once, without the recycle bin, then removes the rows
     * of the files that were deleted and scans them. Any exception stops the work and its message
     * is returned; otherwise null.
     */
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
                // Files on an SMB share (type 3) are deleted on the share and never go into
                // filesToBeDeleted. Their rows are handled only by deleteProtectedFolderImages,
                // which receives the full input list.
                if (thumbnailItem.storageType == 3)
                {
                    SmbFile file = SmbFileOps.getSmbFile(thumbnailItem.path, thumbnailItem.folderId);
                    if (file != null)
                    {
                        file.deleteFile();
                    }
                }
                else
                {
                    File fromFile = new File(thumbnailItem.path);
                    // The folder's cached media ids are dropped before its contents change.
                    AppSettings.mediaIdGenerator.remove(fromFile.getParent());

                    Uri uri = null;

                    if (thumbnailItem.storageType == 0)
                        uri = Utils.getMediaUri(thumbnailItem.path, AppSettings.appContext);

                    boolean success = deleteMediaFile(thumbnailItem);

                    if (success)
                    {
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

            MediaScannerConnection.scanFile(AppSettings.appContext, files, null, null);
        }
        catch (Exception excp)
        {
            errorMessage = excp.getMessage();
        }
        
        return errorMessage;
    }

    /**
     * An empty id list becomes -1 so the IN list stays valid. Each row is added as an ImageTagInfo
     * of link id, tag id and image id.
     */
    public void loadImageTags(String imageIdsInClause, ArrayList<DbModels.ImageTagInfo> outIts)
    {
        if (imageIdsInClause == "")
            imageIdsInClause = "-1";

        String query = "select * from ImageTag where ImageId in (" + imageIdsInClause + ")";
        Cursor cursor = database.rawQuery(query, null);

        cursor.moveToFirst();
        int idIndex = cursor.getColumnIndex("_ID");
        int imageIdIndex = cursor.getColumnIndex("ImageId");
        int tagIdIndex = cursor.getColumnIndex("TagId");

        while (!cursor.isAfterLast())
        {
            DbModels.ImageTagInfo tag = new DbModels.ImageTagInfo(cursor.getInt(idIndex), cursor.getInt(tagIdIndex), cursor.getInt(imageIdIndex));
            outIts.add(tag);
            cursor.moveToNext();
        }

        cursor.close();
    }

    /**
     * Builds the quick link for one row through createListItem, or returns null when the row is
     * missing or createListItem drops it.
     */
    public QuickLinkRequest getQuickLink(int quickLinkId)
    {
        if (!ensureDatabaseOpen())
            return null;

        QuickLinkRequest rs = null;

        String query = "select Title, LinkType, FullPath, ItemValue, ItemValueStr, _ID, OrderId from QuickLink where _ID=" + Integer.toString(quickLinkId);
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

    /**
     * where is appended after the table name, and callers pass group-by clauses. Each group
     * reports its newest LastUpdateDate, and the _ID and FullPath of one of its rows.
     */
    public ArrayList<ImageDatabaseHelper.SortingRecord> getFolderLastUpdates(String where)
    {
        ArrayList<ImageDatabaseHelper.SortingRecord> records = new ArrayList<ImageDatabaseHelper.SortingRecord>();

        if (!ensureDatabaseOpen())
            return records;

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

    /**
     * Inserts a quick link with no title and no OrderId, so loadQuickLinks lists it after the
     * ordered ones, then notifies listeners.
     */
    public void addQuickLink(int linkType, String fullPath, int itemValue, String itemValueStr)
    {
        ContentValues values = new ContentValues();
        values.put("LinkType", linkType);
        values.put("FullPath", fullPath);
        values.put("ItemValue", itemValue);
        values.put("ItemValueStr", itemValueStr);

        database.insert("QuickLink", null, values);

        Utils.notifyQuickLinksChanged();
    }

    /**
     * Loads the folder's rows, with videos only when includeVideos is set, and deletes them
     * directly through deleteItems, returning its error message or null.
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

    /**
     * Returns the tag's images through queryImages, or null when the retries give up.
     */
    public ArrayList<ThumbnailItem> getImagesByTag(int tagId)
    {
        String query = "select * from Image where _ID in (select ImageId from ImageTag where TagId=" + Integer.toString(tagId) + ")";
        return queryImages(query, false);
    }

    /**
     * Builds one tile per rating, highest first, with image and video counts merged from up to two
     * rows. Ratings above 0 use Utils.getRatingCaption and 0 uses the "no rating" text.
     */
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
			if (item.value > 0)
			{
				caption = Utils.getRatingCaption(item.value);
			}
			else
			{
				caption = AppSettings.getResourceString(R.string.general_noRating);
			}
            item.title = item.subtitle = caption;

            if (isVideo == 0)
                item.imageCount = cursor.getInt(numImagesIndex);
            else
                item.videoCount = cursor.getInt(numImagesIndex);

            cursor.moveToNext();
        }

        cursor.close();

        return result;
    }

    /**
     * Appends one ItemWithChildren per folder with its visible image count and itemId -1. Folder
     * is grouped, so each folder arrives once.
     */
    public void getFolderCounts(ArrayList<ItemWithChildren> itemWithChildrenList)
    {
        if (!ensureDatabaseOpen())
            return;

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
            item.itemId = -1;
            // The title, and the name the list shows, sorts and filters by (subtitle), is the last
            // path segment, for example "/sdcard/DCIM/Camera" gives "Camera".
            item.title = file.getName();
            item.subtitle = item.title;
            item.folderPath = folderName;
            item.imageCount = cursor.getInt(numImagesColumnIndex);

            cursor.moveToNext();
        }

        cursor.close();
    }

    /**
     * Writes OrderId 1, 2, 3 and so on in list order to the rows named by each request's loadId,
     * inside one transaction, so loadQuickLinks returns them in this order.
     */
    public void updateQuickLinkOrder(ArrayList<QuickLinkRequest> quickLinks)
    {
        if (!ensureDatabaseOpen())
            return;

        AppSettings.storageHelper.database.beginTransaction();

        int index = 1;
        for (QuickLinkRequest li : quickLinks)
        {
            AppSettings.storageHelper.database.execSQL("update QuickLink set OrderId=" + Integer.toString(index) + " where _ID=" + li.loadId);
            index++;
        }

        AppSettings.storageHelper.database.setTransactionSuccessful();
        AppSettings.storageHelper.database.endTransaction();
    }

    /**
     * Stores the metadata read into item.thumbLoader (MetadataHelper.loadMetadata) in the item's
     * Image row. The stored Size and LastModifiedDate stay, and so does the item's favourite flag
     * (the file reader does not fill it); tags are written only with saveTags.
     */
    public void updateMetadata(ThumbnailItem item, boolean saveTags) {
        if (item.thumbLoader == null || !ensureDatabaseOpen())
            return;
        // levelValue holds IsFavorite, as loadImagesFromQuery reads it, so the stored favourite
        // value is written back unchanged, with 0 when null.
        item.thumbLoader.mediaType = item.levelValue != null ? item.levelValue : 0;
        // defaultRating 0 stores InSync=1 without comparing to the stored rating and tags, and
        // defaultSync 1 leaves Size and LastModifiedDate unwritten.
        updateImageMetadata(item.index, item.thumbLoader, item.widthValue, item.heightValue, item.fileSize, item.dateTaken, 0, 0, 1, saveTags ? 1 : 0);
    }
}
