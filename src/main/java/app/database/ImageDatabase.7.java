package app.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteFullException;
import android.util.Log;

import com.evsario.photo.R;
import com.evsario.photo.ServerMessage;
import com.evsario.photo.AppState;
import com.evsario.photo.TextStyle;
import com.evsario.photo.FolderEntry;
import com.evsario.photo.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import adapters.AlbumPath;
import app.adapters.IncludedFoldersAdapter;
import app.adapters.ToolbarItem;
import app.drive.FolderItem;
import app.storage.StorageVolumes;
import pool.BitmapOptionsFactory;
import pool.ObjectPool;
import exceptions.StorageException;
import files.FileOps;
import files.DocumentFile;

/**
 * Methods that call ensureDatabaseOpen return early (null, false, -1 or nothing) when the database
 * can't be opened. The others expect it to be open already.
 */
public class ImageDatabase
{
    public static ObjectPool cache = new ObjectPool(new BitmapOptionsFactory(), 50);

    /**
     * volatile, so a connection stored by one thread is seen by others reading the field.
     */
    public volatile SQLiteDatabase database = null;
    public static int executionCount = 0;
    public static long lastQueryTime;

    public enum SearchField
    {
        stTitle,
        stTags,
        stFullPath,
        stCameraModel
    }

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
     * Removes the images of a folder and all its subfolders, with their album and tag links,
     * skipping rows with IsProtected = 1. The three deletes share one transaction, so either all
     * of them happen or none do.
     */
    public void deleteImagesInFolder(String folder)
    {
        if (!ensureDatabaseOpen())
            return;

        database.beginTransactionNonExclusive();

        try
        {
            // ImageAlbum and ImageTag rows go first because their subqueries find image ids
            // through Image, which the third statement deletes. Reversed, those link rows would be
            // left behind. Quotes are doubled to keep the folder inside the SQL literal. The "/%"
            // pattern also takes subfolders, so "/a/b" matches "/a/b/c" but not "/a/bc".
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

    public void updateImageDescription(String fullPath, String description)
    {
        if (!ensureDatabaseOpen())
            return;

        ContentValues cv = new ContentValues();
        cv.put("Descrption", description);
        // Setting InSync to false marks the row as changed; countUnsyncedImages counts such rows.
        cv.put("InSync", false);

        database.update("Image", cv, "FullPath=?", new String[]{fullPath});
    }

    public void unpinTags(ArrayList<Integer> ids)
    {
        if (!ensureDatabaseOpen())
            return;

        if (ids == null || ids.size() == 0)
            return;

        String idString = Utils.joinIds(ids);
        String sql = "update Tag set IsPinned=0 where _ID in (" + idString + ")";

        // The update runs on AppState.storageHelper's connection, while the open check above is
        // for this instance.
        AppState.storageHelper.database.execSQL(sql);
    }


    public FolderItem getCloudFolder(String folderPath, int providerId)
    {
        if (!ensureDatabaseOpen())
            return null;

        FolderItem ret = null;

        String parentFolderPath = "";
        String fileName = "";

        // For a null or empty path both values stay "", so the query looks for a row with an empty
        // parent and name.
        if (folderPath != null && !folderPath.equals(""))
        {
            File f = new File(folderPath);
            fileName = f.getName();
            parentFolderPath = f.getParent();
            // Top-level folders are stored with an empty parent. "/photos" gives parent "" and
            // name "photos"; "/photos/2020" gives "/photos" and "2020".
            if (parentFolderPath != null && parentFolderPath.equals("/"))
                parentFolderPath = "";

        }

        String sql = "select _ID, FolderName, UniqueCloudId from CloudFolder where ParentFolderPath=? and FolderName = ? and CloudProviderId=" + providerId;

        Cursor cursor = database.rawQuery(sql, new String[]{parentFolderPath, fileName});

        cursor.moveToFirst();

        int idCol = cursor.getColumnIndex("_ID");
        int parentFolderPathCol = cursor.getColumnIndex("FolderName");
        int uniqueCloudIdCol = cursor.getColumnIndex("UniqueCloudId");

        // Only the first row is read. An empty result leaves the cursor after the last row, so ret
        // stays null.
        while (!cursor.isAfterLast())
        {
            int id = cursor.getInt(idCol);
            String folderName = cursor.getString(parentFolderPathCol);
            String uniqueCloudId = cursor.getString(uniqueCloudIdCol);

            ret = new FolderItem(id, folderName, folderPath, true);
            ret.uniqueCloudId = uniqueCloudId;
            break;
        }

        cursor.close();

        return ret;
    }

    /**
     * Counts only images directly in the folder, not in its subfolders. The database must already
     * be open here; count(*) always returns one row.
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

    public void insertSharingUsage(String packageName)
    {
        ContentValues cv = new ContentValues();

        cv.put("PackageName", packageName);
        // Stored as epoch milliseconds, unlike Tag.lastUsedDate, which holds datetime() text.
        cv.put("Date", Calendar.getInstance().getTimeInMillis());

        database.insert("SharingUsage", null, cv);
    }

    public void deleteProtectedFolderImages(ArrayList<AlbumPath> photos)
    {
        String imageIdStr = joinImageIds(photos);
        String sql = "delete from ProtectedFolderImage where ImageId in (" + imageIdStr + ")";

        database.execSQL(sql);
    }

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
     * Marks images whose file is newer than the stored value so they are processed again. It
     * resets their processed state, drops them from the session cache and starts the database
     * updater. Only records with number 1 are considered, and nothing is done when cacheExpiryDays
     * is 1. Returns true if at least one image was marked.
     */
    public boolean markModifiedImages(ArrayList<FolderEntry> folderEntryList, Map<String, DbModels.PhotoRecord> photos, HashSet<String> modifiedFolderPaths, HashMap<String, Long> folderToCloudId, boolean markAsNew)
    {
        boolean ret = false;

        if (AppState.cacheExpiryDays == 1)
            return false;

        try
        {
            if (!ensureDatabaseOpen())
                return false;

            // Loaded once before the loop, so each folder lookup is a map read instead of a query.
            HashMap<String, DbModels.QuickLinkRecord> cloudFolderSet = getCloudFolderMap("");

            // Both lists hold the same ids: strings for resetProcessedIds and integers for
            // invalidateImage.
            ArrayList<String> imageIds = new ArrayList<>();
            ArrayList<Integer> imageIds2 = new ArrayList<>();

            for (int i = 0; i <= folderEntryList.size() - 1; i++)
            {
                FolderEntry folderEntry = folderEntryList.get(i);
                String folderEntryPath = folderEntry.getFullPath();

                if (photos.containsKey(folderEntryPath))
                {
                    DbModels.PhotoRecord photoRecord = photos.get(folderEntryPath);
                    File f = new File(folderEntryPath);

                    if (photoRecord.number.intValue() == 1)
                    {
                        DbModels.QuickLinkRecord quickLinkRecord = cloudFolderSet.get(folderEntry.folderPath);
                        Long cloudFolderId = null;

                        if (quickLinkRecord != null)
                            cloudFolderId = quickLinkRecord.itemId;

                        Long newLastUpdated = folderToCloudId.get(folderEntry.folderPath);

                        // in mode 3 a folder is only checked when its stored value is missing or differs from the new one
                        if ((AppState.cacheExpiryDays == 3 && (cloudFolderId == null || newLastUpdated == null || !cloudFolderId.equals(newLastUpdated))) || markAsNew || AppState.cacheExpiryDays == 4)
                        {
                            // Reached in mode 3 for changed folders, and for every folder when
                            // markAsNew is set or in mode 4.
                            Integer imageId = photoRecord.id;
                            // photoRecord.size is compared with the file's modification time in
                            // milliseconds. File.lastModified returns 0 for a missing file, so a
                            // vanished file is not marked unless its stored value is negative.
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

            resetProcessedIds(imageIds);

            for (Integer id : imageIds2)
            {
                AppState.sessionHelper.invalidateImage(id);
            }

            if (ret)
            {
                AppState.startDatabaseUpdater();

                Utils.notifyImagesChanged();
            }
        }
        catch (SQLiteFullException e)
        {
            // Errors are logged, not rethrown, and ret keeps whatever was found before the
            // failure. SQLiteFullException is also a RuntimeException, so both handlers behave
            // alike.
            Utils.logException(e);
        }
        catch (RuntimeException e)
        {
            Utils.logException(e);
        }

        return ret;
    }

    /**
     * Returns null when no provider has this id.
     */
    public DbModels.PhotoInfo getCloudProvider(int providerId)
    {
        if (!ensureDatabaseOpen())
            return null;

        DbModels.PhotoInfo ret = null;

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

            // A provider without a title shows its username instead.
            if (title == null || title.equals(""))
                title = username;

            ret = new DbModels.PhotoInfo(id, cloudType, accessToken, username, password, host, folder, title);
            break;
        }

        cursor.close();

        return ret;
    }

    /**
     * Returns {count, fullPath, imageId} for images matching key in the given fields. Returns null
     * when the database can't be opened or no clause can be built.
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
        // group by (_ID-_ID) puts every matching row in one group, since the expression is 0 for
        // all of them. HAVING drops that group when the largest lastmodifieddate is 0 or null. The
        // result is then {0, null, 0}, the same as when nothing matches.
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

    public long insertVirtualFolder(String name, long parentId)
    {
        if (!ensureDatabaseOpen())
            return -1;

        ContentValues cv = new ContentValues();
        cv.put("Title", name);
        cv.put("ParentId", parentId);

        // Returns the new row id, or -1 when the database can't be opened or the insert fails.
        return database.insert("VirtualFolder", null, cv);
    }

    public void deleteThumbnail(String fullPath)
    {
        database.delete("Thumbnail", "FullPath = ?", new String[]{fullPath});
    }

    /**
     * Makes the IncludedFolder or ExcludedFolder table match data. Paths missing from the table
     * are inserted, rows whose path is not in data are deleted, and rows present in both are left
     * alone. The changes are not in one transaction and go through AppState.storageHelper's
     * connection.
     */
    public void updateExcludedFolders(ArrayList<IncludedFoldersAdapter.FolderRow> data, boolean includedFolders)
    {
        ArrayList<DbModels.IdNamePair> foldersInDb = getFolders(includedFolders);
        HashMap<String, Integer> folderMap = new HashMap<>();

        for (DbModels.IdNamePair entry : foldersInDb)
        {
            folderMap.put(entry.name, entry.id);
        }

        for (IncludedFoldersAdapter.FolderRow entry : data)
        {
            if (folderMap.containsKey(entry.path))
                continue;

            ContentValues cv = new ContentValues();
            cv.put("FullPath", entry.path);
            AppState.storageHelper.database.insert(includedFolders ? "IncludedFolder" : "ExcludedFolder", null, cv);
        }

        HashSet<String> dataPaths = new HashSet<>();

        for (IncludedFoldersAdapter.FolderRow entry : data)
            dataPaths.add(entry.path);

        for (DbModels.IdNamePair entry : foldersInDb)
        {
            if (!dataPaths.contains(entry.name))
                AppState.storageHelper.database.delete(includedFolders ? "IncludedFolder" : "ExcludedFolder", "_ID=" + entry.id, null);
        }
    }

    public void clearAutocomplete()
    {
        if (!ensureDatabaseOpen())
            return;

        database.execSQL("delete from Autocomplete");
    }

    public Object[] findFirstImageByKey(String key, SearchField field)
    {
        return findFirstImageByFilter(key, new ArrayList<>(Arrays.asList(field)));
    }

    /**
     * Opens with the application context only when no database is held yet. Returns false if
     * opening left it null.
     */
    public boolean ensureDatabaseOpen()
    {
        if (database == null)
            open(AppState.appContext);

        return database != null;
    }

    /**
     * Deletes cached thumbnails and clears IsProcessed for the photos in one transaction, so both
     * changes land together. A null path list returns before the transaction starts.
     */
    public void resetThumbnails(ArrayList<AlbumPath> photos)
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
     * fullPath is placed inside "_ID in (...)", so it must hold comma-separated image ids such as
     * "3,7", not a path.
     */
    public void updateHiddenFlag(String fullPath, int flag)
    {
        if (!ensureDatabaseOpen())
            return;

        database.execSQL("update Image set IsHiddenFile = " + flag + " where _ID in (" + fullPath + ")");
    }

    /**
     * Works out a target path for every photo, then runs copyImages and returns its error message,
     * or null when every photo succeeded.
     */
    public String resolveDestinationNames(ArrayList<AlbumPath> albumPathList, String destinationPath, boolean overwrite)
    {
        ArrayList<String> newPhotoPaths = new ArrayList<>();

        for (AlbumPath albumPath : albumPathList)
        {
            DocumentFile sourceFile = albumPath.getSource(true);
            String fullSourceName = sourceFile.getName();
            String ext = null;

            String targetName = fullSourceName;
            int k = fullSourceName.lastIndexOf(".");

            if (k != -1)
            {
                targetName = fullSourceName.substring(0, k);
                ext = fullSourceName.substring(k + 1);
            }

            int numTries = 0;
            // Same naming as resolveDestinationName: an existing target gets "(1)", "(2)" and so
            // on, up to "(101)".
            DocumentFile targetFile = DocumentFile.fromPath(destinationPath + "/" + fullSourceName, AppState.appContext);

            while (targetFile.exists() || (targetFile.getPath().equals(sourceFile.getPath()) && !overwrite))
            {
                numTries++;
                targetFile = DocumentFile.fromPath(destinationPath + "/" + targetName + "(" + numTries + ")" + (ext == null ? "" : "." + ext), AppState.appContext);

                if (numTries > 100)
                    break;
            }

            newPhotoPaths.add(targetFile.getPath());

            sourceFile.close();
        }

        String error = copyImages(albumPathList, newPhotoPaths, overwrite, destinationPath);

        return error;
    }

    /**
     * Adds each storage volume root with id 0, skipping records already in the list. A null list
     * is replaced by a new one; otherwise the given list is modified and returned.
     */
    public ArrayList<DbModels.AutocompleteRecord> joinFilterIdsList(ArrayList<DbModels.AutocompleteRecord> autoCompleteRecordList)
    {
        if (autoCompleteRecordList == null)
            autoCompleteRecordList = new ArrayList<>();

        for (StorageVolumes.VolumeInfo volumeInfo : (List<StorageVolumes.VolumeInfo>) StorageVolumes.getVolumeInfos())
        {
            DbModels.AutocompleteRecord autocompleteRecord = new DbModels.AutocompleteRecord(0L, volumeInfo.resolvedPath);

            if (!autoCompleteRecordList.contains(autocompleteRecord))
                autoCompleteRecordList.add(autocompleteRecord);
        }

        return autoCompleteRecordList;
    }

    public Object[] findFirstImageByOrder(String key, ArrayList<Integer> searchFields)
    {
        if (!ensureDatabaseOpen())
            return null;

        String selection = joinFilterIds(key, searchFields);
        if (selection == null || selection.equals(""))
            return null;

        boolean substitute = Utils.includeHiddenImages();
        boolean substitute2 = Utils.includeProtectedImages();
        // one group over all matches: count plus the most recently modified image
        String sql = "select count(*), FullPath, _ID from Image where " + Utils.getImageFilterClause(false, substitute, substitute2) + Utils.getExtraFilterClause("") + " and " + selection + " group by (_ID-_ID) having(max(lastmodifieddate))";
        // Same grouping as findFirstImageByFilter; an empty result gives {0, null, 0}.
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

    public void deleteVirtualFolderChildren(long id, ArrayList<String> paths)
    {
        if (!ensureDatabaseOpen())
            return;

        if (paths == null || paths.isEmpty())
            return;

        // beginTransaction is exclusive. Each path gets its own delete, and all are committed
        // together or not at all.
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
     * Only tags whose font has both isDefault and hasSettings set get a new last-used time. The
     * database must already be open.
     */
    public void updateTagsLastUsed(ArrayList<TextStyle> tagList)
    {
        ArrayList<ToolbarItem> uniqueTags = new ArrayList<>();

        for (TextStyle tag : tagList)
        {
            if (tag.font != null && tag.font.isDefault && tag.font.hasSettings)
                uniqueTags.add(tag.font);
        }

        String tagIdsStr = joinTagIds(uniqueTags);
        // datetime() without arguments gives the current UTC time as "YYYY-MM-DD HH:MM:SS" text.
        String sql = "update Tag set lastUsedDate = datetime() where _ID in (" + tagIdsStr + ")";

        database.execSQL(sql);
    }

    /**
     * Copies each photo, or moves it when overwrite is set, into dstFolder together with its
     * linked file. Returns the first error message, or null when all succeed. The first failure
     * ends the batch, and photos already handled stay handled.
     */
    public String copyImages(ArrayList<AlbumPath> albumPathList, ArrayList<String> processedFullPaths, boolean overwrite, String dstFolder)
    {
        int fileNum = 0;
        String error = null;

        ArrayList<String> updatedImagesList = new ArrayList<>();
        ArrayList<AlbumPath> photosToHide = new ArrayList<>();

        for (AlbumPath albumPath : albumPathList)
        {
            DocumentFile sourceFile = albumPath.getSource(false);

            DocumentFile sourceFileNDef = albumPath.getSource(true);

            DocumentFile dstFile = DocumentFile.fromPath(resolveDestinationName(dstFolder, albumPath, overwrite), AppState.appContext);

            try
            {
                if (overwrite)
                    AppState.pendingEvents.add(dstFile.getPath());

                boolean success = false;

                // With overwrite a move is tried first; if it fails, the file is copied instead.
                if (overwrite)
                {
                    success = FileOps.moveFile(sourceFile, dstFile, AppState.appContext);
                }

                boolean moved = success;

                if (!success)
                {
                    success = FileOps.copyFile(sourceFile, dstFile);

                    if (AppState.keepOriginalDates)
                    {
                        String originalDate = Utils.getOriginalDate(sourceFile, albumPath);
                        dstFile.setOriginalDate(originalDate);
                    }
                }

                if (success)
                {
                    if (albumPath.rotation == 1 && overwrite)
                        photosToHide.add(albumPath);

                    String sourceLinkPath = Utils.getLinkedFilePath(sourceFile.getPath());
                    DocumentFile sourceLinkFile = albumPath.getSourceFor(sourceLinkPath);

                    if (sourceLinkFile.exists())
                    {
                        DocumentFile dstLinkFile = DocumentFile.fromPath(Utils.getLinkedFilePath(dstFile.getPath()), AppState.appContext);

                        if (dstLinkFile.exists())
                            dstLinkFile.delete();

                        success = FileOps.copyFile(sourceLinkFile, dstLinkFile);

                        // A failed copy of the linked file aborts the batch with the generic copy
                        // error, even though the main file is already in place.
                        if (!success)
                            throw new Exception("");
                    }

                    updatedImagesList.add(dstFile.getPath());
                    updatedImagesList.add(sourceFile.getPath());

                    // The source is deleted only after the database record was renamed to the
                    // destination. If the rename fails, both files remain.
                    if (overwrite && AppState.storageHelper.renameImagePath(sourceFileNDef, dstFile))
                    {
                        // a copied file still has its source, which a move already removed
                        if (!moved)
                        {
                            sourceFile.delete();
                            AppState.hiddenFolderSet.add(albumPath.path);
                        }

                        if (sourceLinkFile.exists())
                            sourceLinkFile.delete();

                        Utils.updateMediaStore(AppState.appContext, sourceFile.getPath(), albumPath.widthPx);
                    }

                    AppState.excludedFolderSet.add(dstFile.getPath());
                    AppState.excludedFolderSet.add(sourceFileNDef.getPath());
                }
                else
                {
                    throw new Exception("");
                }

                // Reached only on success. After an error, the path is removed by the clear that
                // follows the loop.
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

            // updatedImagesList and photosToHide grow across iterations. Each call here and to
            // deleteProtectedFolderImages gets every photo handled so far.
            Utils.scanMediaFiles(updatedImagesList);

            AppState.mediaIdGenerator.invalidate(sourceFile.getCacheKey());
            AppState.mediaIdGenerator.invalidate(dstFile.getCacheKey());

            fileNum++;
            Utils.updateProgress(fileNum, albumPathList.size());

            AppState.storageHelper.deleteProtectedFolderImages(photosToHide);

            sourceFile.close();
        }

        AppState.pendingEvents.clear();

        return error;
    }

    public String resolveDestinationName(String dstFolder, AlbumPath albumPath, boolean overwrite)
    {
        DocumentFile sourceFile = albumPath.getSource(true);
        String fullSourceName = sourceFile.getName();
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
        // With "photo.jpg" taken, the candidates are "photo(1).jpg", "photo(2).jpg" and so on. The
        // split is at the last dot, so "a.b.jpg" becomes "a.b(1).jpg", and a name without a dot
        // gets no extension. After "photo(101).jpg" the loop stops, and that path is returned even
        // if it exists.
        DocumentFile targetFile = DocumentFile.fromPath(dstFolder + "/" + fullSourceName, AppState.appContext);

        while (targetFile.exists() || (targetFile.getPath().equals(sourceFile.getPath()) && !overwrite))
        {
            numTries++;
            targetFile = DocumentFile.fromPath(dstFolder + "/" + targetName + "(" + numTries + ")" + (ext == null ? "" : "." + ext), AppState.appContext);

            if (numTries > 100)
                break;
        }

        return targetFile.getPath();
    }

    /**
     * Returns -1 when the database is unavailable; otherwise the number of visible images whose
     * InSync is 0.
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

    public void loadImageDetails(String fullPath, AlbumPath albumPath)
    {
        if (!ensureDatabaseOpen())
            return;

        if (fullPath == null)
            return;

        // The select order feeds the fields: Rating goes to lastModified, Width to pendingFlagA
        // and Height to pendingFlagB. Changing the column list shifts them.
        Cursor cursor = database.rawQuery("select _ID,Rating, Width,Height from Image where FullPath =?", new String[]{fullPath});
        cursor.moveToFirst();

        while (!cursor.isAfterLast())
        {
            int imageId = cursor.getInt(0);
            albumPath.lastModified = cursor.getInt(1);
            albumPath.pendingFlagA = cursor.getInt(2);
            albumPath.pendingFlagB = cursor.getInt(3);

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

            // For example, tags "beach" and "family" give "beach, family".
            albumPath.tagLabel = Utils.joinStrings(albumPath.listeners, ", ");
            break;
        }

        cursor.close();

        File updateFile = new File(albumPath.getDisplayPath());

        // lastUpdate gets the file length in bytes and keeps its old value if the file is missing.
        // needsRedraw is set even when no row was found.
        if (updateFile.exists())
            albumPath.lastUpdate = updateFile.length();

        albumPath.needsRedraw = true;
    }
}
