package app.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;

import com.evsario.photo.R;
import com.evsario.photo.ServerMessage;
import com.evsario.photo.AppState;
import com.evsario.photo.Utils;
import com.evsario.photo.QuickLinkRequest;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.UUID;

import adapters.AlbumItem;
import adapters.ImageItem;
import app.adapters.ThumbnailItem;
import app.drive.FolderItem;
import pool.BitmapOptionsFactory;
import pool.ObjectPool;
import storage.FileOps;
import storage.FileSource;
import storage.StorageFile;

public class ImageDatabase {
    public static ObjectPool cache = new ObjectPool(new BitmapOptionsFactory(), 50);
    /**
     * volatile so other threads see a newly opened or replaced connection.
     */
    public volatile SQLiteDatabase database = null;


    /**
     * Returns an empty list when the database cannot be opened or the query yields no cursor.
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

            DbModels.ExcludedFolderRef lir = new DbModels.ExcludedFolderRef(id, fullPath);
            list.add(lir);

            cur.moveToNext();
        }


        cur.close();


        return list;
    }

    public void copyAlbumImages(long sourceAlbumId, long destAlbumId) {

        if (!ensureDatabaseOpen()) {
            return;
        }

        // Only membership rows are copied, and the source album keeps its images.
        String strSql = "insert into ImageAlbum (AlbumId, ImageId) select " + destAlbumId + ", ImageId from ImageAlbum where AlbumId=" + sourceAlbumId;
        database.execSQL(strSql);
    }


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

        ThumbnailItem ti;
        while (!cur.isAfterLast()) {
            ti = new ThumbnailItem();
            list.add(ti);

            // Values are read by position, matching the select list: 0 count, 1 CameraModel, 2
            // FullPath, 3 _ID.
            ti.numImages = cur.getInt(0);
            ti.subtitle = cur.getString(1);
            ti.thumbnail.set(cur.getInt(3), cur.getString(2));

            cur.moveToNext();
        }

        cur.close();

        return list;
    }


    /**
     * Returns null when the database cannot be opened or no album has this id.
     */
    public DbModels.AlbumRef getAlbum(int albumId) {

        if (!ensureDatabaseOpen()) {
            return null;
        }

        String strSql = "select * from Album where _ID =" + albumId;
        Cursor cur = database.rawQuery(strSql, null);

        cur.moveToFirst();

        DbModels.AlbumRef ret = null;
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

            ret = new DbModels.AlbumRef(id, albumName, isZalteDex, zalteDexXML, parentAlbumId, filterOnlyParentImages);
        }

        cur.close();

        return ret;
    }


    public ArrayList getAlbums(String condition) {
        ArrayList list = new ArrayList();

        // condition is appended verbatim, so callers pass a full clause such as a where or order
        // by. An empty string returns every album. The open check used elsewhere does not run
        // here.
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

            list.add(new DbModels.AlbumRef(id, albumName, isZalteDex, zalteDexXML, parentAlbumId, filterOnlyParentImages));

            cur.moveToNext();
        }

        cur.close();

        return list;
    }


    public DbModels.FolderRef getFolderData(String folderFullPath) {

        if (!ensureDatabaseOpen()) {
            return null;
        }

        // The match is exact on the given path, so a trailing slash must match the stored form.
        // Returns null when no row exists.
        String strSql = "select * from FolderData where FullPath = ?";

        Cursor cur = database.rawQuery(strSql, new String[]{folderFullPath});

        cur.moveToFirst();
        int col_id, col_FullPath, col_ThumbnailImageId;
        col_id = cur.getColumnIndex("_ID");
        col_FullPath = cur.getColumnIndex("FullPath");
        col_ThumbnailImageId = cur.getColumnIndex("ThumbnailImageId");

        DbModels.FolderRef ret = null;
        if (!cur.isAfterLast()) {
            int id = cur.getInt(col_id);
            String fullPath = cur.getString(col_FullPath);
            int thumbnailImageId = cur.getInt(col_ThumbnailImageId);

            ret = new DbModels.FolderRef(id, fullPath, thumbnailImageId);
        }

        cur.close();

        return ret;
    }


    public void setQuickLinkTitle(int quickLinkId, String title) {
        if (!ensureDatabaseOpen()) {
            return;
        }

        String strSql = "update QuickLink set Title=? where _ID = " + quickLinkId;
        AppState.storageHelper.database.execSQL(strSql, new String[]{title});
    }


    public boolean renameFolder(String oldPath, String newPath) {
        if (!ensureDatabaseOpen()) {
            return false;
        }

        String oldFolder = oldPath;
        // oldPath must be non-empty, or charAt throws before any update runs.
        if (oldFolder.charAt(oldFolder.length() - 1) != '/') {
            oldFolder += "/";
        }

        // '0' follows '/', so [oldFolder, oldPathEnd) covers every path below the folder
        String oldPathEnd = oldFolder.substring(0, oldFolder.length() - 1) + "0";

        try {

            // All five updates commit together. If any of them throws, endTransaction runs without
            // setTransactionSuccessful and every table is rolled back.
            database.beginTransactionNonExclusive();

            // Paths are rebased by keeping the tail from the trailing '/' of oldFolder onward,
            // since SQL substr is 1-based. Example: oldFolder "/a/b/" (length 5), fullpath
            // "/a/b/c.jpg" gives substr from 5 = "/c.jpg", and newPath "/x/y" makes "/x/y/c.jpg".
            // So newPath is expected without a trailing slash.
            database.execSQL("update image set folder = ? || substr(folder, length(?), 10000), "
                    + "fullpath = ? || substr(fullpath, length(?), 10000) "
                    + "where fullpath >= ? and fullpath < ?",
                    new String[]{newPath, oldFolder, newPath, oldFolder, oldFolder, oldPathEnd});

            database.execSQL("update thumbnail set FullPath = ? || substr(fullpath, length(?), 10000) where fullpath >= ? and fullpath < ?",
                    new String[]{newPath, oldFolder, oldFolder, oldPathEnd});

            String newQuickLinkPath = newPath.charAt(newPath.length() - 1) == '/' ? newPath.substring(0, newPath.length() - 1) : newPath;
            String oldQuickLinkPath = oldFolder.charAt(oldFolder.length() - 1) == '/' ? oldFolder.substring(0, oldFolder.length() - 1) : oldFolder;

            // Quick links and custom folder order are matched on the slash-less prefix, and the
            // tail starts one past it. Example: old "/a/b" (length 4), "/a/b/c" gives "/c", so the
            // result is "/x/y/c".
            database.execSQL("update QuickLink set FullPath = ? || substr(fullpath, length(?) + 1, 10000) where substr(fullpath, 1, length(?)) = ?",
                    new String[]{newQuickLinkPath, oldQuickLinkPath, oldQuickLinkPath, oldQuickLinkPath});

            // FolderData is matched on oldPath and newPath exactly as passed, so a trailing slash
            // on either decides which row is hit.
            database.execSQL("update FolderData set FullPath = ? where FullPath = ?", new String[]{newPath, oldPath});

            database.execSQL("update FoldersCustomOrder set Path = ? || substr(path, length(?) + 1, 10000) where substr(path, 1, length(?)) = ?",
                    new String[]{newQuickLinkPath, oldQuickLinkPath, oldQuickLinkPath, oldQuickLinkPath});


            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }

        return true;
    }


    public void restoreTableFromOriginal(SQLiteDatabase srcDatabase, String table) {

        // This cursor only supplies column names and its rows are never read. srcDatabase's table
        // must have the same columns as the dbOriginal table attached to this connection.
        Cursor cur = srcDatabase.query(table, null, null, null, null, null, null);


        String psColumns = "";
        String[] columnNames = cur.getColumnNames();
        for (String columnName : columnNames) {
            if (psColumns.length() > 0) {
                psColumns += ",";
            }
            psColumns += columnName;
        }

        // Example: columns _ID and Name give "insert into T (_ID,Name) select _ID,Name from
        // dbOriginal.T".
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


    public boolean copyFile(String srcFullPathFile, String destFullPathFile) {

        try {
            FileSource source = new FileSource(srcFullPathFile);
            StorageFile dest = StorageFile.fromPath(destFullPathFile, AppState.appContext);
            // The temporary name is the destination path with a random UUID appended, so it will
            // not collide with an existing file.
            StorageFile tmp = StorageFile.fromPath(dest.getPath() + UUID.randomUUID().toString(), AppState.appContext);

            // keep the existing destination aside until the copy has succeeded
            if (!dest.renameTo(tmp)) {
                return false;
            }

            if (!FileOps.copy(source, dest)) {
                return false;
            }
            // On success, both the set-aside destination and the source are deleted, so the call
            // acts as a move that replaces dest.
            tmp.delete();
            source.delete();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    public void markMessageDisplayed(ServerMessage serverMessage) {
        if (!ensureDatabaseOpen()) {
            return;
        }

        // The row is inserted first so that the update below has something to change.
        if (getServerMessage(serverMessage.id) == null) {
            insertServerMessage(serverMessage);
        }

        long now = new Date().getTime();
        // LastDisplayTime is stored as milliseconds since the epoch.
        String strSql = "update ServerMessage set NumTimesDisplayed = NumTimesDisplayed + 1, LastDisplayTime = " + now
                + " where _ID = " + serverMessage.id;
        database.execSQL(strSql);
    }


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


    public ArrayList getImagesByField(String field, String value, int cloudProviderId) {
        ArrayList list = new ArrayList();
        if (!ensureDatabaseOpen()) {
            return list;
        }

        // field is concatenated as a column name, while value is bound as a parameter. Results are
        // limited to one cloud provider.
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
            fi.parentCloudUniqueId = cur.getString(col_ParentCloudUniqueId);
            fi.cloudUniqueId = cur.getString(col_CloudUniqueId);

            list.add(fi);
            cur.moveToNext();
        }

        cur.close();

        return list;
    }

    public void countUnprocessedImages() {
        String strSql = null;
        // When thumbnail processing is on, an image still counts as unprocessed until both flags
        // are set.
        if (AppState.isThumbnailProcessingEnabled) {
            strSql = "select count(*) as NumImages from Image where isProcessed=0 or MetadataProcessed=0 ";
        } else {
            strSql = "select count(*) as NumImages from Image where MetadataProcessed=0 ";
        }
        Cursor cur = database.rawQuery(strSql, null);

        cur.moveToFirst();
        while (!cur.isAfterLast()) {
            int col_numImages = cur.getInt(0);

            // scanProgressCount only ever grows and keeps the largest backlog seen. scanTotalCount
            // always takes the current count.
            if (col_numImages > AppState.scanProgressCount) {
                AppState.scanProgressCount = col_numImages;
            }

            AppState.scanTotalCount = col_numImages;
            break; //num unprocessed images
        }

        cur.close();
    }

    /**
     * Writes rotation along with position. setSavedPosition below leaves SavedRotation unchanged,
     * because an update touches only the columns put into the ContentValues.
     */
    public void setSavedPositionAndRotation(int imageId, float x, float y, int width, int rotation) {
        ContentValues cv = new ContentValues();
        cv.put("SavedXPos", x);
        cv.put("SavedYPos", y);
        cv.put("SavedWidth", width);
        cv.put("SavedRotation", rotation);
        database.update("Image", cv, "_ID=" + imageId, null);
    }

    public void setSavedPosition(int imageId, float x, float y, int width) {
        ContentValues cv = new ContentValues();
        cv.put("SavedXPos", x);
        cv.put("SavedYPos", y);
        cv.put("SavedWidth", width);
        database.update("Image", cv, "_ID=" + imageId, null);
    }

    public boolean updateImagePath(String fullPath, String fileName, String newFullPath) {
        if (!ensureDatabaseOpen()) {
            return false;
        }

        // Only FullPath and ImageName change, and the Folder column is left as it was.
        String strSql = "update Image set FullPath = ?, ImageName=? where FullPath=?";
        database.execSQL(strSql, new String[]{newFullPath, fileName, fullPath});

        // Any thumbnail row already stored under the new path is removed first, so the rename
        // leaves one row for that path.
        strSql = "delete from Thumbnail where FullPath = ? ";
        AppState.storageHelper.database.execSQL(strSql, new String[]{newFullPath});
        strSql = "update Thumbnail set FullPath = ?  where FullPath=?";
        AppState.storageHelper.database.execSQL(strSql, new String[]{newFullPath, fullPath});

        return true;
    }


    /**
     * virtualFolderId selects the kind of link, 1 to 6. Any other value leaves the result null.
     * For kinds 1 and 5, a null fullPath deletes the stored quick link instead of building an
     * item.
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
            DbModels.AlbumRef a = getAlbum(folderId);
            if (a != null) {
                title2 = a.albumName;
            }
            li = new QuickLinkRequest(id, displaySequence, virtualFolderId, fullPath, title2, folderId, null);

        } else if (virtualFolderId == 4) {
            // Kind 4 uses the number itself as its display title.
            li = new QuickLinkRequest(id, displaySequence, virtualFolderId, fullPath, Integer.toString(folderId), folderId, null);
        } else if (virtualFolderId == 3) {
            String tagName = getTagName(folderId);
            // Tag id 0 stands for untagged images and shows the localized label instead of a tag
            // name.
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

        if (title != null) {
            li.title = title;
        }

        return li;
    }


    public void markImagesForSync(String selectedIds) {

        if (!ensureDatabaseOpen()) {
            return;
        }

        if (selectedIds == null || selectedIds.equals("")) {
            return;
        }


        // selectedIds is a comma-separated id list placed straight into IN (...), for example
        // "3,7,12". Null or empty returns earlier, so "in ()" is never built. Resetting
        // MetadataProcessed queues these rows for the updater started below.
        String strSql = String.format("update Image set InSync=1, MetadataProcessed=0 where _ID in (%s)", selectedIds);
        database.execSQL(strSql);

        AppState.startDatabaseUpdater();


    }


    public String restoreFromRecycleBin(ArrayList list) {
        ArrayList restored = new ArrayList();

        for (ImageItem item : (ArrayList<ImageItem>) list) {
            StorageFile dest = item.getFile();
            FileSource source = new FileSource(Utils.getRecycleBinPath(item.id));
            dest.createParentDirs();

            try {
                if (FileOps.move(source, dest, AppState.appContext)) {
                    updateImageFile(item.id, dest);

                    // The folder cache is invalidated for the old location, so item.fullPath must
                    // be read here before it is overwritten.
                    File file = new File(item.fullPath);
                    AppState.folderCache.invalidate(file.getParent());

                    item.fullPath = dest.getPath();
                    restored.add(item);

                    // The original modification time is reapplied after the move, when the setting
                    // asks for it.
                    if (AppState.preserveFileDates) {
                        dest.setLastModified(item.lastModified);
                    }
                    continue;
                }
                // Any failed move stops the loop and returns an error message. restoreImages runs
                // only when every item moved, and null means success.
                return AppState.getResourceString(R.string.listOfImages_errorRestoringFromRecycleBin);
            } catch (SQLiteConstraintException e) {
                e.printStackTrace();
                return AppState.getResourceString(R.string.listOfImages_errorRestoringFromRecycleBin);
            }
        }

        // Only items whose file was moved and whose row was updated are passed on.
        restoreImages(restored);

        return null;
    }


    /**
     * Returns -1 both when the database cannot be opened and when the insert fails.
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
     * The new row id is narrowed from long to int.
     */
    public int insertProtectedFolder(String folderName) {
        ContentValues cv = new ContentValues();
        cv.put("FolderName", folderName);
        return (int) database.insert("ProtectedFolder", null, cv);
    }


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
     * -1 means the database could not be opened, while 0 is a real empty count.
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

    public void loadChildAlbums(ArrayList list, int parentAlbumId) {
        if (!ensureDatabaseOpen()) {
            return;
        }

        // The left outer join keeps albums that have no matching images. For those, count(*) still
        // counts the single null-joined row as 1, so a null MaxImageId, not NumImages, is what
        // marks an empty album below. Grouping by IsVideo splits one album into separate image and
        // video rows.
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
        HashMap<Integer, AlbumItem> map = new HashMap<Integer, AlbumItem>();

        AlbumItem ti;
        while (!cur.isAfterLast()) {
            int id = cur.getInt(col_ID);
            int isVideo = cur.getInt(col_IsVideo);

            if (map.containsKey(id)) {
                ti = map.get(id);
            } else {
                ti = new AlbumItem();
                list.add(ti);
                map.put(id, ti);
            }


            // AlbumItem fields are reused for album columns: sortKey holds IsZalteDex, size
            // holds FilterOnlyParentImages, label holds ZalteDexXML and rank holds
            // ThumbnailImageId.
            ti.itemId = cur.getInt(col_ID);
            ti.subtitle = cur.getString(col_AlbumName);
            ti.sortKey = cur.getInt(col_IsZalteDex);
            ti.size = cur.getInt(col_FilterOnlyParentImages);
            ti.label = cur.getString(col_ZalteDexXML);
            ti.rank = cur.getInt(col_ThumbnailImageId);

            boolean isPinned = false;
            // A null IsPinned, as from an album with no pin value, counts as not pinned. Only the
            // value 1 pins.
            if (cur.isNull(col_IsPinned) == false) {
                int isPinnedVal = cur.getInt(col_IsPinned);
                if (isPinnedVal == 1) {
                    isPinned = true;
                }
            }
            ti.enabled = isPinned;

            // Counts are filled only for ordinary albums. Smart albums keep whatever numImages and
            // numVideos the item already had.
            if (ti.sortKey == 0) {
                String str = cur.getString(col_MaxImageId);
                if (str == null) {
                    if (isVideo == 0) {
                        ti.numImages = 0;
                    } else {
                        ti.numVideos = 0;
                    }
                } else {
                    if (isVideo == 0) {
                        ti.numImages = cur.getInt(col_NumImages);
                    } else {
                        ti.numVideos = cur.getInt(col_NumImages);
                    }
                }
            }

            cur.moveToNext();
        }

        cur.close();
    }


    /**
     * -1 means the database was unavailable or no cursor came back. Only rows with a DeleteDate
     * are counted.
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


    public void loadAlbums(ArrayList list, String condition) {

        // condition is appended verbatim, as in getAlbums, and only _ID and AlbumName are copied
        // into each item.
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

            ti.itemId = cur.getInt(col_ID);
            ti.subtitle = cur.getString(col_AlbumName);

            cur.moveToNext();
        }

        cur.close();
    }


    public void setProtectedFolderName(int folderId, String name) {
        ContentValues cv = new ContentValues();
        cv.put("FolderName", name);
        database.update("ProtectedFolder", cv, "_ID=" + folderId, null);
    }

    public boolean setVirtualFolderTitle(long virtualFolderId, String title) {
        if (!ensureDatabaseOpen()) {
            return false;
        }

        ContentValues cv = new ContentValues();
        cv.put("Title", title);
        // Returns true only when a row with that id existed and was updated.
        int x = database.update("VirtualFolder", cv, "_ID=?", new String[]{Long.toString(virtualFolderId)});

        return (x > 0);
    }

    public int countFolders() {
        if (!ensureDatabaseOpen()) {
            return -1;
        }

        String strSql = "select count(*) from" +
                " (select distinct folder from image where " + Utils.getFolderFilterClause() + Utils.getImageFilterClause(true) + ")"
                ;

        Cursor cur = database.rawQuery(strSql, null);
        // A null cursor returns 0 here, while a closed database returns -1.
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

    public ArrayList<String> getFolders() {
        ArrayList<String> list = new ArrayList<String>();
        if (!ensureDatabaseOpen()) {
            return list;
        }

        // Only folders of images with DataSourceType 0 are listed, each once.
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

}
