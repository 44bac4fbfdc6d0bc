package app.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;

import app.adapters.ThumbnailItem;
import app.adapters.ToolbarItem;
import app.drive.FolderItem;

import encoder.JpegEncoder;

import com.evsario.photo.AppSettings;
import com.evsario.photo.R;
import com.evsario.photo.TextStyle;
import com.evsario.photo.Utils;
import com.evsario.photo.exiv2.fstopJNI;

import files.FileHandle;
import model.Identifiable;
import pool.BitmapOptionsFactory;
import pool.ObjectPool;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import storage.StorageException;

/*
 * This file holds one section of the image database class: the methods that rotate
 * image files and records, add and remove tags, update and delete albums, count rows,
 * and insert or delete image and cloud folder entries. Members it calls that are
 * declared in other sections of the class:
 *
 * public ArrayList queryImages(String sql, boolean flag)
 * public void resetProcessedForIds(ArrayList ids)
 * public int findTagId(String name, Integer parentId)
 * public ArrayList getTagsForImage(int imageId)
 * public boolean setInSync(int imageId, int inSync)
 * public void removeTagFromImage(long imageId, long tagId)
 * public boolean hasAutocompleteTerm(String term)
 * public void deleteThumbnail(String path)
 * public boolean ensureDatabaseOpen()
 * public void updateTagsLastUsed(ArrayList styles)
 * public boolean copyFile(String source, String destination)
 * public ArrayList getImagesByField(String field, String value, int providerId)
 * public void saveMetadataList(ArrayList list) throws IOException, StorageException
 * public DbModels.ImageTagInfo findImageTag(long tagId, long imageId, ArrayList tags)
 * public void loadImageTags(String tagIds, ArrayList tags)
 */
public class ImageDatabase {
    /**
     * volatile makes a newly assigned connection visible to every thread that reads db.
     */
    public volatile SQLiteDatabase db = null;

    public static ObjectPool cache;

    static {
        // One pool of up to 50 entries is shared by all instances.
        cache = new ObjectPool(new BitmapOptionsFactory(), 50);
    }

    /**
     * The native library is loaded before the JNI call. Loading an already loaded library again
     * has no effect. The native result is passed through, and callers above treat 0 as success.
     */
    public int rotateImageFile(String srcFile, String targetFile, int degrees) {
        System.loadLibrary("exiv2-jni");
        return fstopJNI.rotateImage(srcFile, targetFile, degrees);
    }

    public long updateAlbum(String albumName, int albumId, String zalteDexXML, int filterOnlyParent) {
        ContentValues values = new ContentValues();
        values.put("AlbumName", albumName);
        values.put("ZalteDexXML", zalteDexXML);
        values.put("FilterOnlyParentImages", filterOnlyParent);
        return db.update("Album", values, "_ID=?", new String[]{Integer.toString(albumId)});
    }

    public void deleteAlbum(int albumId) {
        // Album memberships are deleted before the album row itself.
        String sql = "delete from ImageAlbum where AlbumId=" + albumId;
        db.execSQL(sql);

        sql = "delete from Album where _ID=" + albumId;
        db.execSQL(sql);

        // Sub-albums are removed recursively, depth first. Child ids are collected and the cursor
        // closed before recursing, so only one cursor per level is open at a time. Album 0 is
        // never used as a parent for cascading.
        if (albumId != 0) {
            ArrayList<Integer> subAlbums = new ArrayList<>();

            Cursor cursor = db.rawQuery("select _ID from Album where ParentAlbumId=" + albumId, null);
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

    public String joinImageIds(ArrayList<ThumbnailItem> imageList) {
        StringBuilder sb = new StringBuilder();

        for (ThumbnailItem tbii : imageList) {
            sb.append(tbii.index);
            sb.append(",");
        }

        // Drops the trailing comma: indexes 4 and 7 give "4,7". An empty list gives "".
        return sb.length() > 0 ? sb.substring(0, sb.length() - 1) : "";
    }

    /**
     * Returns -1 when the database cannot be opened or no row comes back, and 0 when the cursor is
     * null.
     */
    public int countImages2() {
        if (!ensureDatabaseOpen()) {
            return -1;
        }

        String sql = String.format("select count(*) from image");

        Cursor cursor = db.rawQuery(sql, null);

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

    public ArrayList<FolderItem> getImagesByCloudParent(String parentCloudId, int cloudProviderId) {
        ArrayList<FolderItem> items = new ArrayList<>();

        if (!ensureDatabaseOpen()) {
            return items;
        }

        // Images are matched to the parent through CloudChildParent. The parent id is bound, while
        // the provider id is an int written into the SQL.
        String sql = "select Image._ID as _ID, ImageName, Folder, ParentCloudUniqueId, Image.CloudUniqueId from Image, CloudChildParent " +
                "where Image.CloudUniqueId = CloudChildParent.ChildCloudId and CloudChildParent.ParentCloudId = ? " +
                "and Image.CloudProviderId=" + cloudProviderId;

        Cursor cursor = db.rawQuery(sql, new String[]{parentCloudId});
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
            item.parentCloudId = cursor.getString(parentCloudId_idx);
            item.cloudId = cursor.getString(cloudId_idx);
            items.add(item);

            cursor.moveToNext();
        }

        cursor.close();

        return items;
    }

    /**
     * Rotates each item's file on disk, then refreshes its thumbnail and cached state. Returns
     * false if any non-video item failed, but still processes the rest. Every item, including
     * videos, advances the progress count once.
     */
    public boolean rotateImages(ArrayList<ThumbnailItem> imageList, AppSettings.RotationMode ratotationMode) {
        if (!ensureDatabaseOpen()) {
            return false;
        }

        boolean success = true;
        int progress = 0;

        for (ThumbnailItem item : imageList) {
            // Videos are not rotated and do not affect the result, but they still count toward
            // progress and are reported as processed.
            if (item.isVideo == 1) {
                progress++;
                Utils.updateProgress(progress, imageList.size());

                Utils.onItemProcessed(item.fullPath);
                continue;
            }

            int orientationToSet = Utils.getRotatedOrientation(item.orientation, ratotationMode);
            String file = item.fullPath;

            // Protected and cloud items are rotated at the path the helpers give, not at fullPath.
            if (item.protectedId != 0) {
                file = Utils.getProtectedFilePath(item.index);
            } else if (item.isCloud == 1) {
                file = Utils.getCloudFilePath(item.cloudId);
            }

            boolean bRet;

            // Types 3 and 6 are loaded already rotated and re-encoded as PNG and WEBP. Types 9 and
            // 10 are re-encoded through JpegEncoder. All other types go through the native rotate.
            // Every branch writes to the same temp file and then copies it over the original.
            switch (item.mediaType) {
                case 3:
                case 6:
                    Bitmap bmp = Utils.loadBitmapWithOrientation(file, orientationToSet, null, Bitmap.Config.ARGB_8888);
                    bRet = false;

                    if (bmp != null) {
                        try {
                            String outFn = AppSettings.getTempDirectoryPath() + "rotate.JPG";
                            FileOutputStream out = new FileOutputStream(new File(outFn));
                            if (item.mediaType == 3) {
                                bRet = bmp.compress(Bitmap.CompressFormat.PNG, 0, out);
                            } else {
                                bRet = bmp.compress(Bitmap.CompressFormat.WEBP, 0, out);
                            }
                            out.flush();
                            out.close();

                            if (bRet) {
                                // The modification time is read before copyFile overwrites the
                                // file, so it can be put back afterwards when preserveFileDates is
                                // set.
                                long id = Utils.getLastModified(file, item);
                                bRet = copyFile(outFn, file);
                                FileHandle df = FileHandle.open(file, AppSettings.appContext);
                                if (id >= 0 && df != null && AppSettings.preserveFileDates) df.setLastModified(id);
                            }

                        } catch (IOException e) {
                            e.printStackTrace();
                            bRet = false;
                        }


                    }

                    if (!bRet) {
                        success = false;
                    }

                    break;
                case 9:
                case 10:
                    Bitmap bitmap = Utils.loadBitmapWithOrientation(file, orientationToSet, null, Bitmap.Config.ARGB_8888);
                    bRet = false;

                    if (bitmap != null) {
                        String outFn = AppSettings.getTempDirectoryPath() + "rotate.JPG";
                        try {
                            JpegEncoder jpgWriter = new JpegEncoder.Builder(outFn, bitmap.getWidth(), bitmap.getHeight(), 2).setQuality(90).build();
                            jpgWriter.start();
                            jpgWriter.addBitmap(bitmap);
                            jpgWriter.stop(0L);
                            jpgWriter.close();

                            // The pixels are written already rotated, so the stored orientation
                            // becomes 1.
                            AppSettings.storageHelper.updateOrientation(item.index, 1);

                            item.orientation = orientationToSet;

                            bRet = true;
                        } catch (Exception e) {
                            e.printStackTrace();
                            bRet = false;
                        }

                        if (bRet) {
                            long id = Utils.getLastModified(file, item);
                            bRet = copyFile(outFn, file);
                            FileHandle df = FileHandle.open(file, AppSettings.appContext);
                            if (id >= 0 && df != null && AppSettings.preserveFileDates) {
                                df.setLastModified(id);
                            }
                        }
                    }

                    if (!bRet) {
                        success = false;
                    }

                    break;
                default:
                    int degrees = Utils.orientationToDegrees(orientationToSet);
                    String outFn = AppSettings.getTempDirectoryPath() + "rotate.JPG";

                    // A native result of 0 means success. The database orientation is updated only
                    // after a successful rotate.
                    bRet = AppSettings.storageHelper.rotateImageFile(file, outFn, (short) degrees) == 0;

                    if (bRet) {
                        long id = Utils.getLastModified(file, item);
                        copyFile(outFn, file);
                        FileHandle df = FileHandle.open(file, AppSettings.appContext);
                        if (id >= 0 && df != null && AppSettings.preserveFileDates)
                            df.setLastModified(id);
                    }

                    if (bRet) {
                        AppSettings.storageHelper.updateOrientation(item.index, orientationToSet);
                        item.orientation = orientationToSet;
                    }

                    if (!bRet) {
                        success = false;
                    }

                    break;
            }

            // Only items that were actually rewritten get their thumbnail deleted and their cached
            // session entry invalidated.
            if (bRet) {
                deleteThumbnail(item.fullPath);
                AppSettings.sessionHelper.invalidate(item.getIndex());
                Utils.notifyFileChanged(item.fullPath);
            }

            progress++;
            Utils.updateProgress(progress, imageList.size());

            Utils.onItemProcessed(item.fullPath);
        }

        // Runs once after the loop over the whole list, including skipped and failed items. The
        // database updater is started afterwards to rebuild what was reset.
        resetProcessedForIds(imageList);
        Utils.refreshItems(imageList);
        AppSettings.startDatabaseUpdater();

        return success;
    }

    /**
     * Links a tag to an image, creating the Tag row first if no tag has this name. A failed tag
     * insert leaves tagId at -1 and no link is made. When imageTags is given, an existing link is
     * detected there and nothing is inserted. With null, no duplicate check is done.
     */
    public void addTagToImage(String tag, long imageId, ArrayList<DbModels.ImageTagInfo> imageTags) {
        long tagId = findTagId(tag, null);
        if (tagId == -1) {
            try {
                ContentValues values = new ContentValues();

                values.put("Tag", tag);
                values.put("ThumbnailImageId", 0);

                tagId = db.insert("Tag", null, values);
            } catch (Exception e) {
            }
        }

        if (tagId != -1) {
            if (imageTags != null) {
                DbModels.ImageTagInfo tiib = findImageTag(tagId, imageId, imageTags);

                if (tiib != null) {
                    return;
                }
            }

            ContentValues values = new ContentValues();

            values.put("ImageId", imageId);
            values.put("TagId", tagId);

            db.insert("ImageTag", null, values);
        }
    }

    public void resetProcessedImages() {
        if (!ensureDatabaseOpen()) {
            return;
        }

        try {
            // Deleting thumbnails and clearing IsProcessed happen in one transaction, so either
            // both apply or neither does.
            db.beginTransactionNonExclusive();

            String sql = "delete from Thumbnail";
            db.execSQL(sql);

            sql = "update Image set IsProcessed= 0 ";
            db.execSQL(sql);

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public String joinFilterIds(ArrayList<ToolbarItem> items) {
        StringBuilder sb = new StringBuilder();

        for (ToolbarItem item : items) {
            sb.append(item.itemId);
            sb.append(",");
        }

        return sb.length() > 0 ? sb.substring(0, sb.length() - 1) : "";
    }

    public int countViewedImages() {
        if (!ensureDatabaseOpen()) {
            return -1;
        }

        String sql = "select count(*) from Image where NumberOfViews>0 " + Utils.getExtraFilter(true);

        Cursor cursor = db.rawQuery(sql, null);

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

    public void saveSearchTerm(String term) {
        if (!ensureDatabaseOpen()) {
            return;
        }

        // A term already present only gets its InsertDate refreshed, so each term is stored once.
        if (!hasAutocompleteTerm(term)) {
            ContentValues values = new ContentValues();
            values.put("SearchTerm", term);
            values.put("InsertDate", System.currentTimeMillis());

            db.insert("Autocomplete", null, values);
        } else {
            ContentValues values = new ContentValues();
            values.put("InsertDate", System.currentTimeMillis());

            db.update("Autocomplete", values, "SearchTerm=?", new String[]{term});
        }
    }

    /**
     * imageIds is a comma-separated list of numeric ids. A non-numeric entry throws
     * NumberFormatException. Each touched image is marked out of sync.
     */
    public void updateTagsForImages(String imageIds, ArrayList<TextStyle> tagsAndFilters) throws IOException, StorageException {
        if (imageIds == null || imageIds.equals("")) {
            return;
        }

        String[] ids = imageIds.split(",");
        ArrayList<DbModels.ImageTagInfo> imageTags = new ArrayList<>();
        // Existing links are loaded once up front so that addTagToImage can skip tags an image
        // already has.
        loadImageTags(imageIds, imageTags);

        for (TextStyle style : tagsAndFilters) {
            ToolbarItem tag = style.font;
            // Styles without a ToolbarItem are added by name. A default item with settings is
            // added by its title. A default item without settings is removed below. Any other item
            // is left untouched.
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

    public void deleteImages2(ArrayList<? extends Identifiable> itemList) {
        if (!ensureDatabaseOpen()) {
            return;
        }

        // An empty list returns here, so "in ()" is never built.
        if (itemList == null || itemList.size() == 0) {
            return;
        }

        String ids = joinItemIds(itemList);

        String sql = "delete from Image where _ID in (" + ids + ")";
        db.execSQL(sql);
    }

    public String joinItemIds(ArrayList<? extends Identifiable> items) {
        StringBuilder sb = new StringBuilder();

        for (Identifiable item : items) {
            sb.append(item.getId());
            sb.append(",");
        }

        return sb.length() > 0 ? sb.substring(0, sb.length() - 1) : "";
    }

    public int countQuickLinks() {
        if (!ensureDatabaseOpen()) {
            return 0;
        }

        // Unlike the other counters, this returns 0 rather than -1 when the database cannot be
        // opened.
        Cursor c = db.rawQuery("select count(*) as NumItems from QuickLink", null);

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

    public ArrayList<FolderItem> getCloudFoldersByField(String fieldName, String fieldValue, int cloudProviderId) {
        ArrayList<FolderItem> items = new ArrayList<>();

        if (!ensureDatabaseOpen()) {
            return items;
        }

        // fieldName goes into the SQL text as a column name; only fieldValue is bound.
        String sql = "select _ID as _ID, FolderName, UniqueCloudId, UniqueParentId, ParentFolderPath from " +
                "CloudFolder where " + fieldName + " = ? and CloudFolder.CloudProviderId=" + cloudProviderId;

        Cursor cursor = db.rawQuery(sql, new String[]{fieldValue});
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
            item.cloudId = cursor.getString(cloudId_idx);
            item.parentCloudId = cursor.getString(parentCloudId_idx);

            items.add(item);

            cursor.moveToNext();
        }

        cursor.close();

        return items;
    }

    public void saveFolderOrder(ArrayList<String> folderIds) {
        if (!ensureDatabaseOpen()) {
            return;
        }

        // The whole custom order is replaced: rows are inserted in list order, so insertion order
        // is the stored order. An empty list clears it.
        db.beginTransaction();

        String sql = "delete from FoldersCustomOrder";
        db.execSQL(sql);

        ContentValues values = new ContentValues();

        for (String folderId : folderIds) {
            // A single ContentValues is reused, so it is cleared for each row.
            values.clear();
            values.put("Path", folderId);
            db.insert("FoldersCustomOrder", null, values);
        }

        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Makes the image's tags match the list exactly: links whose name is missing from the list are
     * removed first, then names not yet linked are added. A null list is passed to addTagToImage
     * because existence was already checked here.
     */
    public void updateImageTags(int imageId, ArrayList<String> tags) {
        ArrayList<DbModels.TagInfo> existingTags = getTagsForImage(imageId);

        for (DbModels.TagInfo ti : existingTags) {
            if (!Utils.listContains(tags, ti.tagName)) {
                String sql = "delete from ImageTag where ImageId = " + imageId + " and TagId=" + ti.tagId;
                db.execSQL(sql);
            }
        }

        for (String tag : tags) {
            if (!Utils.containsTag(existingTags, tag)) {
                addTagToImage(tag, imageId, null);
            }
        }
    }

    public void deleteCloudImages(ArrayList<? extends Identifiable> itemList, String parentCloudId) {
        if (!ensureDatabaseOpen()) {
            return;
        }

        if (itemList == null || itemList.size() == 0) {
            return;
        }

        String ids = joinItemIds(itemList);

        // The parent links and the image rows are removed together or not at all.
        db.beginTransaction();
        try {
            String sql = "delete from CloudChildParent where ChildCloudId in (" + ids + ") and ParentCloudId = ?";

            db.execSQL(sql, new String[]{parentCloudId});

            sql = "delete from Image where _ID in (" + ids + ")";
            db.execSQL(sql);

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public String joinIdsReversed(ArrayList<ThumbnailItem> imageList) {
        StringBuilder sb = new StringBuilder();

        // Walks the list backwards: indexes 4, 7, 9 give "9,7,4".
        for (int n = imageList.size() - 1; n >= 0; n--) {
            sb.append(imageList.get(n).index);
            sb.append(",");
        }

        return sb.length() > 0 ? sb.substring(0, sb.length() - 1) : "";
    }

    public int countDistinctTags() {
        if (!ensureDatabaseOpen()) {
            return -1;
        }

        // Counts distinct tags linked to at least one image that passes the base and extra
        // filters.
        String sql = "select count(*) from (select distinct TagId from ImageTag where ImageId in (select _ID from Image where "
                + Utils.getBaseFilter()
                + Utils.getExtraFilter(true)
                + "))";

        Cursor cursor = db.rawQuery(sql, null);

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

    public void insertImage(String fullPath, String folder, String imageName, int inSync,
                            int isProcessed, long size, long lastModified, int isVideo, int isHiddenFile) {

        // Inserts a local image: provider 0, data source 0, and no cloud ids.
        insertImageFull(fullPath, folder, imageName, inSync, isProcessed, size, lastModified, isVideo, 0, 0, null, null, isHiddenFile);
    }

    public void deleteCloudFolders(ArrayList<? extends Identifiable> itemList) {
        if (!ensureDatabaseOpen()) {
            return;
        }

        if (itemList == null || itemList.size() == 0) {
            return;
        }

        String ids = joinItemIds(itemList);

        String sql = "delete from CloudFolder where _ID in (" + ids + ")";
        db.execSQL(sql);
    }

    /**
     * Returns null when the database cannot be opened. Otherwise the caller owns the cursor and
     * must close it.
     */
    public Cursor getImageByPath2(String fileName) {
        if (!ensureDatabaseOpen()) {
            return null;
        }

        String sql = "select * from Image where FullPath=?";
        String args[] = new String[]{fileName};
        Cursor cursor = db.rawQuery(sql, args);

        return cursor;
    }

    public int countVideos() {
        if (!ensureDatabaseOpen()) {
            return -1;
        }

        String sql = "select count(*) from Image where IsVideo=1 and " + Utils.getBaseFilter()
                + Utils.getExtraFilter(true);

        Cursor cursor = db.rawQuery(sql, null);

        cursor.moveToFirst();
        int n = -1;

        if (!cursor.isAfterLast()) {
            n = cursor.getInt(0);
        }

        cursor.close();
        return n;
    }

    public ArrayList<FolderItem> getCloudFoldersByIds(String folderCloudIds, int cloudProviderId) {
        ArrayList<FolderItem> items = new ArrayList<>();

        if (!ensureDatabaseOpen()) {
            return items;
        }

        // One placeholder per value keeps the count of ? equal to the number of bound args. "x,
        // 'y'" gives "?,?" bound to [x, y].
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

        Cursor cursor = db.rawQuery(sql, cloudIdArgs);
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
            item.cloudId = cursor.getString(cloudId_idx);
            item.parentCloudId = cursor.getString(parentCloudId_idx);

            items.add(item);

            cursor.moveToNext();
        }

        cursor.close();

        return items;
    }

    /**
     * Splits a comma-separated list into plain values. Commas and whitespace between values are
     * skipped. A value wrapped in ' or " keeps its inner spaces and commas, and a doubled quote
     * inside it stands for one quote. An unquoted value runs to the next comma and is trimmed.
     * Example: 'a''b', c ,"d" gives [a'b, c, d]. Null or empty input gives an empty array. An
     * unclosed quote takes the rest of the string.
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
                        // A doubled quote char is a literal quote, so skip both chars and stay
                        // inside the value.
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
                // Inner spaces of an unquoted value are kept here and only the ends are trimmed
                // below.
                while (i < n && list.charAt(i) != ',') {
                    sb.append(list.charAt(i));
                    i++;
                }
                values.add(sb.toString().trim());
            }
        }
        return values.toArray(new String[0]);
    }

    public void insertImageFull(String fullPath, String folderPath, String imageName,
                                int inSync, int isProcessed, long size, long lastModified,
                                int isVideo, int cloudProviderId, int dataSourceType,
                                String cloudUniqueId, String parentCloudUniqueId, int isHiddenFile) {
        try {
            // A missing cloud id is stored as "0".
            if (cloudUniqueId == null)
                cloudUniqueId = "0";

            // Cloud entries start with MetadataProcessed 1, except for dataSourceType 3. Local
            // entries (provider 0) always start at 0.
            String metadataProcessed = "0";
            if (cloudProviderId != 0 && dataSourceType != 3)
                metadataProcessed = "1";

            // Both the thumbnail record and its file are removed before the row is inserted, so a
            // new row for a reused path cannot pick up the old thumbnail.
            File f = Utils.getThumbnailFile(fullPath);
            deleteThumbnail(fullPath);

            try {
                if (f.exists())
                    f.delete();
            } catch (Exception e) {
            }

            int mediaType = AppSettings.getMediaTypeCode(Utils.getFileExtension(imageName));
            // Folder is inlined as a SQL literal, so single quotes are doubled: O'Brien becomes
            // O''Brien. FullPath, ImageName, CloudUniqueId and ParentCloudUniqueId are bound
            // instead, in that order. The order of the ? marks must match the args array below.
            String sql = "INSERT INTO Image (FullPath,Folder,IsProcessed,MetadataProcessed,ProcessOrder,Size,LastModifiedDate,IsProtected,Rating,IsVideo,NumberOfViews,InSync,MediaType,ImageName,CloudProviderId,DataSourceType,CloudUniqueId,ParentCloudUniqueId,IsHiddenFile) values(?,'"
                    + folderPath.replace("'", "''")
                    + "',"
                    + Integer.toString(isProcessed) + "," + metadataProcessed + "," + Integer.toString(inSync)
                    + "," + Long.toString(size) + "," + Long.toString(lastModified) + ",0,0,"
                    + isVideo + ",0,1," + mediaType + ",?, " + cloudProviderId + ", " + dataSourceType + ", ?, ?, " + isHiddenFile + ")";
            db.execSQL(sql, new String[]{fullPath, imageName, cloudUniqueId, parentCloudUniqueId});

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

    public void deleteCloudFoldersAndChildren(ArrayList<? extends Identifiable> itemList, String parentCloudId) {
        if (!ensureDatabaseOpen()) {
            return;
        }

        if (itemList == null || itemList.size() == 0) {
            return;
        }

        // Link rows and folder rows are removed in one transaction. The non-exclusive mode lets
        // other connections keep reading meanwhile.
        db.beginTransactionNonExclusive();

        try {
            String ids = joinItemIds(itemList);

            String sql = "delete from CloudChildParent where ChildCloudId in (" + ids + ") and ParentCloudId = ?";
            db.execSQL(sql, new String[]{parentCloudId});

            sql = "delete from CloudFolder where _ID in (" + ids + ")";
            db.execSQL(sql);

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public Cursor getImageByProtectedId(String protectedId) {
        String sql = "select * from Image where ProtectedUniqueId=?";
        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(protectedId)});

        return cursor;
    }

    /**
     * Returns 0 when the row is missing or its metadata is not yet processed, so 0 cannot be told
     * apart from a stored orientation of 0.
     */
    public int getOrientationIfProcessed(int imageId) {
        Cursor cursor = db.rawQuery("select MetadataProcessed, Orientation from Image where _ID = " + imageId, null);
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

}
