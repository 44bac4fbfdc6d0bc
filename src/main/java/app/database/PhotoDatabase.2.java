package app.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;

import app.cache.CacheSizeOf;
import app.cache.LruCache;
import app.ui.widget.ResourceMessageException;
import app.gallery.CommonListAdapterItem;
import app.gallery.FolderEntry;
import app.gallery.PhotoItem;
import app.storage.RawFile;
import app.storage.StorageFile;
import app.storage.StorageUtils;

import com.evsario.photo.AppGlobals;
import com.evsario.photo.AppUtils;
import com.evsario.photo.QuickLink;
import com.evsario.photo.R;
import com.evsario.photo.ServerMessage;
import com.evsario.photo.exiv2.fstopJNI;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.UUID;

public class PhotoDatabase {

  /**
   * Static, so one cache is shared by all instances.
   */
  public static LruCache cache = new LruCache(new CacheSizeOf(), 50);
  public SQLiteDatabase db = null;

  /**
   * Copies or moves each image to dstPath under a unique name, updating the database, media store
   * and sort holder as it goes.
   */
  public String copyImages(ArrayList<PhotoItem> imgs, ArrayList additionalItems, boolean move,
                           String dstPath) {
    ArrayList<String> arr = new ArrayList<>();
    ArrayList<PhotoItem> changedImages = new ArrayList<>();
    int n = 0;
    String message = null;

    for (PhotoItem item : imgs) {
      StorageFile srcImgFile = item.getSource(false);
      StorageFile srcThumbFile = item.getSource(true);

      String dstFullPath = makeUniqueName(dstPath, item, move);
      StorageFile dstImageFile = StorageFile.forPath(dstFullPath, AppGlobals.appContext);

      try {
        boolean b = false;

        if (move) {
          // The destination stays in pendingList until this item finishes. Entries left by a
          // failed item are dropped by the clear after the loop.
          AppGlobals.pendingList.add(dstImageFile.getPath());
        }

        if (move) {
          b = StorageUtils.moveOrCopy(srcImgFile, dstImageFile, AppGlobals.appContext);
        }
        // true when the file was moved directly, so the source is already gone
        boolean moved = b;
        // This is the copy path, used when not moving or when the direct move failed.
        if (!b) {
          b = StorageUtils.copyFile(srcImgFile, dstImageFile);
          // The source date is applied only when the bytes were copied.
          if (AppGlobals.keepDateOnCopy) {
            dstImageFile.setLastModified(AppUtils.getLastModified(srcImgFile, item));
          }
        }
        // The empty message sends this to the generic catch, which reports
        // general_errorWhileCopyingFile.
        if (!b) {
          throw new Exception("");
        }

        if (item.orientation == 1 && move) {
          changedImages.add(item);
        }

        // A sidecar next to the source is copied along. An existing sidecar at the destination is
        // deleted first so the copy starts from nothing.
        StorageFile srcXmpFile = item.createSource(AppUtils.toFilePath(srcImgFile.getPath()));
        if (srcXmpFile.fileExists()) {
          StorageFile dstXmpFile = StorageFile.forPath(AppUtils.toFilePath(dstImageFile.getPath()), AppGlobals.appContext);
          if (dstXmpFile.fileExists()) {
            dstXmpFile.delete();
          }
          if (!StorageUtils.copyFile(srcXmpFile, dstXmpFile)) {
            throw new Exception("");
          }
        }

        // Paths are added in destination/source pairs for the media scan.
        arr.add(dstImageFile.getPath());
        arr.add(srcImgFile.getPath());

        if (move) {
          // The source file and sidecar are deleted only after the database path update succeeds.
          // If the update fails, both the source and the destination copy stay on disk.
          if (AppGlobals.databaseHelper.updateImagePath(srcThumbFile, dstImageFile)) {
            // When moveOrCopy already moved the file, there is no source left to delete.
            if (!moved) {
              srcImgFile.delete();
              AppGlobals.deletedPaths.add(item.path);
            }
            if (srcXmpFile.fileExists()) {
              srcXmpFile.delete();
            }
            AppUtils.updateMediaStoreEntry(AppGlobals.appContext, srcImgFile.getPath(), item.width);
          }
        }

        AppGlobals.modifiedPaths.add(dstImageFile.getPath());
        AppGlobals.modifiedPaths.add(srcThumbFile.getPath());
        AppGlobals.pendingList.remove(dstImageFile.getPath());
      } catch (ResourceMessageException e) {
        e.printStackTrace();
        message = e.getMessage();
        break;
      } catch (IOException ex) {
        ex.printStackTrace();
        message = AppGlobals.appContext.getResources().getString(R.string.general_errorWhileCopyingFile) + ex.getMessage();
        break;
      } catch (Exception e) {
        message = AppGlobals.appContext.getResources().getString(R.string.general_errorWhileCopyingFile);
        e.printStackTrace();
        break;
      }

      AppUtils.scanMediaFiles(arr);
      AppGlobals.sortComparatorHolder.addPath(srcImgFile.getParentPath());
      AppGlobals.sortComparatorHolder.addPath(dstImageFile.getParentPath());

      n++;
      AppUtils.updateProgress(n, imgs.size());

      AppGlobals.databaseHelper.deleteProtectedFolderImages(changedImages);

      srcImgFile.closeFile();
    }

    AppGlobals.pendingList.clear();

    // null means every item succeeded.
    return message;
  }

  public ArrayList<CommonListAdapterItem> getCameraModels() {
    ArrayList<CommonListAdapterItem> fl = new ArrayList<CommonListAdapterItem>();

    if (!isDatabaseOpen()) return fl;

    // HAVING on max(lastmodifieddate) drops camera models whose max is NULL or 0.
    String selectSql = "select count(*), CameraModel, FullPath, _ID from image where " + AppUtils.getFilterClause(false) +
        " group by CameraModel having (max(lastmodifieddate))";

    Cursor cursor = db.rawQuery(selectSql, null);
    if (cursor == null) return fl;
    cursor.moveToFirst();

    while (!cursor.isAfterLast()) {
      CommonListAdapterItem entry = new CommonListAdapterItem();

      fl.add(entry);

      // rankPrimary holds the image count and fileName holds the camera model.
      entry.rankPrimary = cursor.getInt(0);
      entry.fileName = cursor.getString(1);
      entry.folderInfo.add(cursor.getInt(3), cursor.getString(2));

      cursor.moveToNext();
    }
    cursor.close();

    return fl;
  }

  public int getDeletedImageCount() {
    // Returns -1 when the database is closed or no row comes back. Otherwise it is the number of
    // images with a DeleteDate set.
    if (!isDatabaseOpen()) return -1;

    int retVal = -1;
    Cursor cursor = db.rawQuery("select count(*) from Image where DeleteDate is not null", null);
    if (cursor == null) return -1;

    cursor.moveToFirst();
    if (!cursor.isAfterLast()) {
      retVal = cursor.getInt(0);
    }
    cursor.close();

    return retVal;
  }

  public DatabaseRecords.AlbumInfo getAlbum(int albumId) {
    // Returns null when the database is closed or no album has this id.
    if (!isDatabaseOpen()) return null;

    DatabaseRecords.AlbumInfo albumInfo = null;

    Cursor cursor = db.rawQuery("select * from Album where _ID =" + albumId, null);
    cursor.moveToFirst();

    if (!cursor.isAfterLast()) {
      int columnIndex_Id = cursor.getColumnIndex("_ID");
      int columnIndex_AlbumName = cursor.getColumnIndex("AlbumName");
      int columnIndex_IsZalteDex = cursor.getColumnIndex("IsZalteDex");
      int columnIndex_ZalteDexXML = cursor.getColumnIndex("ZalteDexXML");
      int columnIndex_ParentAlbumId = cursor.getColumnIndex("ParentAlbumId");
      int columnIndex_FilterOnlyParentImages = cursor.getColumnIndex("FilterOnlyParentImages");

      int id = cursor.getInt(columnIndex_Id);
      String name = cursor.getString(columnIndex_AlbumName);
      int isZalteDex = cursor.getInt(columnIndex_IsZalteDex);
      String zalteDexXML = cursor.getString(columnIndex_ZalteDexXML);
      int parentId = cursor.getInt(columnIndex_ParentAlbumId);
      int filterOnlyParentImages = cursor.getInt(columnIndex_FilterOnlyParentImages);
      albumInfo = new DatabaseRecords.AlbumInfo(id, name, isZalteDex, zalteDexXML, parentId, filterOnlyParentImages);
    }
    cursor.close();

    return albumInfo;
  }

  /**
   * Rewrites every stored path under originalFullPath to start with newFullPath inside one
   * transaction, so a failure in any table rolls back all of them. Both paths must be non-empty,
   * or charAt throws before any change.
   */
  public boolean renameFolder(String originalFullPath, String newFullPath) {
    if (!isDatabaseOpen()) return false;

    String originalFullPath2 = originalFullPath;
    // The trailing slash makes the prefix match stop at a folder boundary, so "/a/b" does not also
    // pick up "/a/bc/x.jpg".
    if(originalFullPath2.charAt(originalFullPath2.length()-1) != '/')
    {
      originalFullPath2 += "/";
    }

    try {
      db.beginTransactionNonExclusive();

      // substr is 1-based and starts at length(original), which is the original's trailing slash.
      // For "/a/b/" (length 5), "/a/b/c.jpg" keeps "/c.jpg" and becomes "/x" + "/c.jpg". So
      // newFullPath is expected without a trailing slash here. 10000 caps the length of the kept
      // tail.
      String sql = "update image set folder = ? || substr(folder, length(?), 10000), " +
          "fullpath = ? || substr(fullpath, length(?), 10000) " +
          "where substr(fullpath, 1, length(?)) = ?";
      db.execSQL(sql, new String[]{newFullPath, originalFullPath2, newFullPath, originalFullPath2, originalFullPath2, originalFullPath2});

      sql = "update thumbnail set FullPath = ? || substr(fullpath, length(?), 10000) " +
          "where substr(fullpath, 1, length(?)) = ?";
      db.execSQL(sql, new String[]{newFullPath, originalFullPath2, originalFullPath2, originalFullPath2});

      String newFullPathForQuickLink = newFullPath;
      if(newFullPathForQuickLink.charAt(newFullPathForQuickLink.length()-1) == '/') newFullPathForQuickLink = newFullPathForQuickLink.substring(0, newFullPathForQuickLink.length()-1);
      String originalFullPathForQuickLink = originalFullPath2;
      if(originalFullPathForQuickLink.charAt(originalFullPathForQuickLink.length()-1) == '/') originalFullPathForQuickLink = originalFullPathForQuickLink.substring(0, originalFullPathForQuickLink.length()-1);
      // Here both paths are trimmed of the trailing slash and the tail starts at length + 1. For
      // "/a/b" (length 4), "/a/b/c" keeps "/c", and "/a/b" itself keeps "" and becomes "/x".
      sql = "update QuickLink set FullPath = ? || substr(fullpath, length(?) + 1, 10000) " +
          "where substr(fullpath, 1, length(?)) = ?";
      db.execSQL(sql, new String[]{newFullPathForQuickLink, originalFullPathForQuickLink, originalFullPathForQuickLink, originalFullPathForQuickLink});

      // FolderData is matched exactly on the untrimmed originalFullPath, not by prefix.
      sql = "update FolderData set FullPath = ? where FullPath = ?";
      db.execSQL(sql, new String[]{newFullPath, originalFullPath});

      sql = "update FoldersCustomOrder set Path = ? || substr(path, length(?) + 1, 10000) " +
          "where substr(path, 1, length(?)) = ?";
      db.execSQL(sql, new String[]{newFullPathForQuickLink, originalFullPathForQuickLink, originalFullPathForQuickLink, originalFullPathForQuickLink});

      db.setTransactionSuccessful();
    }
    finally {
      db.endTransaction();
    }
    return true;
  }

  public void renameProtectedFolder(int folderId, String newName) {
    ContentValues values = new ContentValues();
    values.put("FolderName", newName);
    db.update("ProtectedFolder", values, "_ID=" + folderId, null);
  }

  /**
   * The column list is read from tableName in dstDb, but the rows are copied from the attached
   * dbOriginal into db. Every listed column must therefore exist in both tables.
   */
  public void copyTable(SQLiteDatabase dstDb, String tableName) {
    Cursor c = dstDb.query(tableName, null, null, null, null, null, null);

    String[] columnNames = c.getColumnNames();
    String sColumnNames = "";
    for (String columnName : columnNames) {
      if (sColumnNames.length() > 0)
        sColumnNames += ",";
      sColumnNames += columnName;
    }

    db.execSQL("insert into " + tableName + " (" + sColumnNames + ") select " + sColumnNames + " from dbOriginal." + tableName);

    c.close();
  }

  public ArrayList<DatabaseRecords.ExcludedFolder> getExcludedFolders() {
    ArrayList<DatabaseRecords.ExcludedFolder> retVal = new ArrayList<>();

    if (!isDatabaseOpen()) return retVal;

    Cursor cursor = db.rawQuery("select * from ExcludedFolder", null);
    if (cursor == null) return retVal;
    cursor.moveToFirst();

    int columnIndexId = cursor.getColumnIndex("_ID");
    int columnIndexFullPath = cursor.getColumnIndex("FullPath");
    while (!cursor.isAfterLast()) {
      int id = cursor.getInt(columnIndexId);
      String fullPath = cursor.getString(columnIndexFullPath);

      retVal.add(new DatabaseRecords.ExcludedFolder(id, fullPath));

      cursor.moveToNext();
    }
    cursor.close();

    return retVal;
  }

  public int getAlbumCount() {
    // Returns -1 when the database is closed.
    if (!isDatabaseOpen()) return -1;

    int retVal = -1;
    Cursor cursor = db.rawQuery("select count(*) from album", null);
    cursor.moveToFirst();
    if (!cursor.isAfterLast()) {
      retVal = cursor.getInt(0);
    }
    cursor.close();

    return retVal;
  }

  public ArrayList<DatabaseRecords.AlbumInfo> getAlbums(String whereClause) {
    ArrayList<DatabaseRecords.AlbumInfo> albums = new ArrayList<>();

    String sql = "select * from Album " + whereClause;
    Cursor cursor = db.rawQuery(sql, null);

    cursor.moveToFirst();

    int columnIndex_Id = cursor.getColumnIndex("_ID");
    int columnIndex_AlbumName = cursor.getColumnIndex("AlbumName");
    int columnIndex_IsZalteDex = cursor.getColumnIndex("IsZalteDex");
    int columnIndex_ZalteDexXML = cursor.getColumnIndex("ZalteDexXML");
    int columnIndex_ParentAlbumId = cursor.getColumnIndex("ParentAlbumId");
    int columnIndex_FilterOnlyParentImages = cursor.getColumnIndex("FilterOnlyParentImages");

    while (!cursor.isAfterLast()) {
      int id = cursor.getInt(columnIndex_Id);
      String name = cursor.getString(columnIndex_AlbumName);
      int isZalteDex = cursor.getInt(columnIndex_IsZalteDex);
      String zalteDexXML = cursor.getString(columnIndex_ZalteDexXML);
      int parentId = cursor.getInt(columnIndex_ParentAlbumId);
      int filterOnlyParentImages = cursor.getInt(columnIndex_FilterOnlyParentImages);

      DatabaseRecords.AlbumInfo albumInfo = new DatabaseRecords.AlbumInfo(id, name, isZalteDex, zalteDexXML, parentId, filterOnlyParentImages);
      albums.add(albumInfo);

      cursor.moveToNext();
    }
    cursor.close();

    return albums;
  }

  public void setQuickLinkTitle(int quickLinkId, String title) {
    if (!isDatabaseOpen()) return;

    AppGlobals.databaseHelper.db.execSQL("update QuickLink set Title=? where _ID = " + quickLinkId,
        new String[]{title});
  }

  public void markServerMessageDisplayed(ServerMessage serverMessage) {
    if (!isDatabaseOpen()) return;

    // The row is created first if it does not exist, so the update always has a row to change.
    DatabaseRecords.ImageRecord r = getServerMessage(serverMessage.id);
    if (r == null) insertServerMessage(serverMessage);

    Date date = new Date();
    // LastDisplayTime is stored as milliseconds since the epoch.
    long currentMilliseconds = date.getTime();

    db.execSQL("update ServerMessage set NumTimesDisplayed = NumTimesDisplayed + 1, LastDisplayTime = " +
        currentMilliseconds + " where _ID = ?", new Object[]{serverMessage.id});

  }

  /**
   * Moves the file at originalFullFilePath over newFullFilePath. The old target is first renamed
   * to a random temporary name. If the copy fails, the old content remains under that name and
   * false is returned.
   */
  public boolean replaceFile(String originalFullFilePath, String newFullFilePath) {
    boolean retVal = false;
    try {
      RawFile f1 = new RawFile(originalFullFilePath);
      StorageFile f2 = StorageFile.forPath(newFullFilePath, AppGlobals.appContext);

      StorageFile tempFile = StorageFile.forPath(f2.getPath() + UUID.randomUUID().toString(), AppGlobals.appContext);
      boolean b = f2.renameTo(tempFile);
      if (b) {
        b = StorageUtils.copyFile(f1, f2);

        if (b) {
          tempFile.delete();
          f1.delete();
          retVal = true;
        }
      }
    } catch (IOException e) {
      e.printStackTrace();
    }

    return retVal;
  }

  public ArrayList<String> getFolders() {
    ArrayList<String> folders = new ArrayList<String>();

    if (!isDatabaseOpen()) return folders;

    // Only folders of images with DataSourceType 0 are listed.
    Cursor cursor = db.rawQuery("select distinct Folder from Image where DataSourceType = 0", null);
    cursor.moveToFirst();

    while (!cursor.isAfterLast()) {
      String s = cursor.getString(0);
      folders.add(s);
      cursor.moveToNext();
    }
    cursor.close();

    return folders;
  }

  public int getImageCount() {
    if (!isDatabaseOpen()) return 0;

    int retVal = 0;
    Cursor cursor = db.rawQuery("select count(*) from image", null);
    cursor.moveToFirst();
    if (!cursor.isAfterLast()) {
      retVal = cursor.getInt(0);
    }
    cursor.close();

    return retVal;
  }

  public void loadAlbums(ArrayList<CommonListAdapterItem> fl, String whereClause) {
    String sqlQuery = "select * from Album " + whereClause;
    Cursor cursor = db.rawQuery(sqlQuery, null);
    cursor.moveToFirst();

    int columnIndex_Id = cursor.getColumnIndex("_ID");
    int columnIndex_AlbumName = cursor.getColumnIndex("AlbumName");

    while (!cursor.isAfterLast()) {
      CommonListAdapterItem entry = new CommonListAdapterItem();
      fl.add(entry);
      entry.mediaId = cursor.getInt(columnIndex_Id);
      entry.fileName = cursor.getString(columnIndex_AlbumName);

      cursor.moveToNext();
    }
    cursor.close();
  }

  public String restoreFromRecycleBin(ArrayList<PhotoItem> images) {
    ArrayList<PhotoItem> restoredImages = new ArrayList<PhotoItem>();
    for (PhotoItem item : images) {
      StorageFile dstFile = item.getFileSource();
      // The recycle bin file is located by item.index, not by path.
      RawFile srcFile = new RawFile(AppUtils.getRecycleBinPath(item.index));

      dstFile.createDirectory();

      try {
        boolean b = StorageUtils.moveRawFile(srcFile, dstFile, AppGlobals.appContext);
        if (b) {
          restoreDeleted(item.index, dstFile);
          // The parent of the old path is taken before item.path is overwritten below.
          File parentFile = new File(item.path);
          AppGlobals.sortComparatorHolder.addPath(parentFile.getParent());
          item.path = dstFile.getPath();

          restoredImages.add(item);

          if (AppGlobals.keepDateOnRestore) {
            dstFile.setLastModified(item.dateModified);
          }
        } else {
          // Stops at the first failed move. Items restored before it are not passed to scanFiles.
          return AppGlobals.getStringById(R.string.listOfImages_errorRestoringFromRecycleBin);
        }
      } catch (SQLiteConstraintException e) {
        e.printStackTrace();
        return AppGlobals.getStringById(R.string.listOfImages_errorRestoringFromRecycleBin);
      }

    }
    // All restored items are media-scanned together once the loop ends.
    scanFiles(restoredImages);

    return null;
  }

  public void updateServerMessageProgress(ServerMessage serverMessage) {
    if (!isDatabaseOpen()) return;

    DatabaseRecords.ImageRecord r = getServerMessage(serverMessage.id);
    // The row is created first if it does not exist, so the update has a row to change.
    if (r == null) insertServerMessage(serverMessage);

    Date date = new Date();
    long currentMilliseconds = date.getTime();

    db.execSQL("update ServerMessage set Percentage = " + serverMessage.percentage + ", ShowMessageForPercentage = " + serverMessage.showForPercentage +
        " where _ID = ?", new Object[]{serverMessage.id});

  }

  public long insertAlbum(String albumName, int isZalteDex, String zalteDexXML, int parentAlbumId, int filterOnlyParentImages) {
    if (!isDatabaseOpen()) return -1;

    ContentValues values = new ContentValues();
    values.put("AlbumName", albumName);
    values.put("IsZalteDex", isZalteDex);
    values.put("ZalteDexXML", zalteDexXML);
    values.put("ParentAlbumId", parentAlbumId);
    values.put("FilterOnlyParentImages", filterOnlyParentImages);

    long retVal = db.insert("Album", null, values);

    return retVal;
  }

  public DatabaseRecords.DateRecord getFolderData(String fullPath) {
    if (!isDatabaseOpen()) return null;

    DatabaseRecords.DateRecord data = null;

    Cursor cursor = db.rawQuery("select * from FolderData where FullPath = ?", new String[]{fullPath});
    cursor.moveToFirst();

    int columnIndex_ID = cursor.getColumnIndex("_ID");
    int columnIndex_FullPath = cursor.getColumnIndex("FullPath");
    int columnIndex_ThumbnailId = cursor.getColumnIndex("ThumbnailImageId");

    if (!cursor.isAfterLast()) {
      int id = cursor.getInt(columnIndex_ID);
      String fp = cursor.getString(columnIndex_FullPath);
      int tId = cursor.getInt(columnIndex_ThumbnailId);
      data = new DatabaseRecords.DateRecord(id, fp, tId);
    }
    cursor.close();

    return data;
  }

  public int getFilteredImageCount() {
    if (!isDatabaseOpen()) return 0;

    int retVal = 0;
    // The sort clause does not change the count.
    Cursor cursor = db.rawQuery("select count(*) from image where " + AppUtils.getFilterClause(false) +
        AppUtils.getSortClause(""), null);
    cursor.moveToFirst();
    if (!cursor.isAfterLast()) {
      retVal = cursor.getInt(0);
    }
    cursor.close();

    return retVal;
  }

  public void loadChildAlbums(ArrayList<FolderEntry> fl, int albumId) {
    if (!isDatabaseOpen()) return;

    String whereClause = AppUtils.getAlbumFilterClause("");
    // The left outer join keeps albums with no matching images. For those, count(*) is still 1, so
    // MaxImageId being null is what marks an empty album.
    String sql = "select IsPinned, FilterOnlyParentImages, Album.IsZalteDex, Album.ZalteDexXML, Album.AlbumName, Album._ID, Album.ThumbnailImageId, count(*) as NumImages, max(ImageId) as MaxImageId, IsVideo " +
        "from Album left outer join (select * from ImageAlbum, Image where Image.DeleteDate is null and Image._ID=ImageAlbum.ImageID " + whereClause + " ) " +
        "on AlbumId = Album._ID " +
        "where ParentAlbumId=" + albumId + " " +
        "group by FilterOnlyParentImages, IsZalteDex, Album._ID, AlbumName, IsVideo, ThumbnailImageId, ZalteDexXML " +
        "order by AlbumName asc";
    Cursor cursor = db.rawQuery(sql, null);
    cursor.moveToFirst();

    int columnIndex_Id = cursor.getColumnIndex("_ID");
    int columnIndex_AlbumName = cursor.getColumnIndex("AlbumName");
    int columnIndex_IsZalteDex = cursor.getColumnIndex("IsZalteDex");
    int columnIndex_ZalteDexXML = cursor.getColumnIndex("ZalteDexXML");
    int columnIndex_NumImages = cursor.getColumnIndex("NumImages");
    int columnIndex_MaxImageId = cursor.getColumnIndex("MaxImageId");
    int columnIndex_IsVideo = cursor.getColumnIndex("IsVideo");
    int columnIndex_ThumbnailId = cursor.getColumnIndex("ThumbnailImageId");
    int columnIndex_FilterOnlyParentImages = cursor.getColumnIndex("FilterOnlyParentImages");
    int columnIndex_IsPinned = cursor.getColumnIndex("IsPinned");

    HashMap<Integer, FolderEntry> albums = new HashMap<>();

    while (!cursor.isAfterLast()) {
      int folderId = cursor.getInt(columnIndex_Id);
      int isVideoAlbum = cursor.getInt(columnIndex_IsVideo);

      FolderEntry entry;

      if (albums.containsKey(folderId)) {
        entry = albums.get(folderId);
      } else {
        entry = new FolderEntry();

        fl.add(entry);

        albums.put(folderId, entry);
      }

      // The entry's generic fields carry album data: sizeValue is IsZalteDex, flagValue is
      // FilterOnlyParentImages, nameValue is the smart album XML, and counter is the thumbnail
      // image id.
      entry.mediaId = cursor.getInt(columnIndex_Id);
      entry.fileName = cursor.getString(columnIndex_AlbumName);
      entry.sizeValue = cursor.getInt(columnIndex_IsZalteDex);
      entry.flagValue = cursor.getInt(columnIndex_FilterOnlyParentImages);
      entry.nameValue = cursor.getString(columnIndex_ZalteDexXML);
      entry.counter = cursor.getInt(columnIndex_ThumbnailId);

      if (!cursor.isNull(columnIndex_IsPinned))
        entry.starred = cursor.getInt(columnIndex_IsPinned) == 1;
      else
        entry.starred = false;

      // Counts are filled only for non-smart albums.
      if (entry.sizeValue == 0) {
        if (cursor.getString(columnIndex_MaxImageId) != null) {
          if (isVideoAlbum == 0)
            entry.rankPrimary = cursor.getInt(columnIndex_NumImages);
          else
            entry.rankSecondary = cursor.getInt(columnIndex_NumImages);
        } else {
          if (isVideoAlbum == 0)
            entry.rankPrimary = 0;
          else
            entry.rankSecondary = 0;
        }
      }

      cursor.moveToNext();
    }
    cursor.close();
  }

  public void markImagesInSync(String selectedMediaIdsString) {
    if (!isDatabaseOpen()) return;

    // An empty id list returns without touching the database or starting the updater service.
    if (selectedMediaIdsString == null || selectedMediaIdsString.equals("")) return;

    // The ids are joined as a comma-separated list straight into the IN clause.
    String sqlQuery = "update Image set InSync=1, MetadataProcessed=0 where _ID in (" + selectedMediaIdsString + ")";
    db.execSQL(sqlQuery);

    AppGlobals.startDatabaseUpdaterService();
  }

  public long updateAlbum(String albumName, int albumId, String zalteDexXML, int filterOnlyParentImages) {
    ContentValues values = new ContentValues();
    values.put("AlbumName", albumName);
    values.put("ZalteDexXML", zalteDexXML);
    values.put("FilterOnlyParentImages", filterOnlyParentImages);

    long retVal = db.update("Album", values, "_ID=?", new String[]{Integer.toString(albumId)});

    return retVal;
  }

  public int insertProtectedFolder(String folderName) {
    ContentValues values = new ContentValues();
    values.put("FolderName", folderName);
    return (int) db.insert("ProtectedFolder", null, values);
  }

  public int getRatedImageCount() {
    if (!isDatabaseOpen()) return -1;

    int retVal = -1;
    String whereClause = AppUtils.getFilterClause(true);
    // Counts distinct non-zero rating values, not rated images.
    String sql = "select count(*) from (select distinct rating from image where rating!=0" + whereClause + ")";
    Cursor cursor = db.rawQuery(sql, null);
    cursor.moveToFirst();

    if (!cursor.isAfterLast()) {
      retVal = cursor.getInt(0);
    }
    cursor.close();

    return retVal;

  }

  public int rotateImage(String srcFullFilePath, String dstFullFilePath, int degrees) {
    // Repeated calls do not reload the library, since loading an already loaded library has no
    // effect.
    System.loadLibrary("exiv2-jni");
    return fstopJNI.rotateImage(srcFullFilePath, dstFullFilePath, degrees);
  }

  /**
   * Links imageId to tagName, creating the tag if findTagId returns -1.
   */
  public void addTagToImage(String tagName, long imageId, ArrayList<DatabaseRecords.TimestampTriple> tagIdsAndTimestamps) {
    long tagId = findTagId(tagName, null);

    if (tagId == -1) {
      try {
        ContentValues values = new ContentValues();
        values.put("Tag", tagName);
        values.put("ThumbnailImageId", 0);
        // insert returns -1 on failure, and thrown errors are swallowed. Either way tagId stays -1
        // and no link is written.
        tagId = db.insert("Tag", null, values);
      } catch (Exception e) {
        // a failed insert is ignored
      }
    }

    if (tagId != -1) {
      // Without a list of known links, the link is inserted unconditionally.
      if (tagIdsAndTimestamps == null) {
        ContentValues values = new ContentValues();
        values.put("ImageId", imageId);
        values.put("TagId", tagId);
        db.insert("ImageTag", null, values);
      } else {
        // With a list, the link is inserted only if this tag/image pair is not in it yet.
        DatabaseRecords.TimestampTriple ts = findImageTag(tagId, imageId, tagIdsAndTimestamps);
        if (ts == null) {
          ContentValues values = new ContentValues();
          values.put("ImageId", imageId);
          values.put("TagId", tagId);
          db.insert("ImageTag", null, values);
        }
      }
    }

  }

  /**
   * Builds a QuickLink for the given type. It returns null for unknown types, and for types 1 and
   * 5 without a path, in which case the stored link is also deleted.
   */
  public QuickLink createListItem(int id, int rank, int type, String fullPath, int albumIdOrTagIdOrCloudProviderId, String customName, String title) {
    QuickLink retVal = null;

    if (type == 1) {
      if (fullPath != null) {
        File folder = new File(fullPath);

        retVal = new QuickLink(id, rank, type, fullPath, folder.getName(), -1, null);
      } else {
        deleteQuickLink(id);
      }
    } else if (type == 5) {
      if (fullPath != null) {
        File folder = new File(fullPath);

        retVal = new QuickLink(id, rank, type, fullPath, folder.getName(), albumIdOrTagIdOrCloudProviderId, null);
      } else {
        deleteQuickLink(id);
      }
    } else if (type == 2) {
      DatabaseRecords.AlbumInfo albumInfo = getAlbum(albumIdOrTagIdOrCloudProviderId);
      // A missing album yields an empty name rather than null.
      String folderName = "";
      if (albumInfo != null) {
        folderName = albumInfo.name;
      }
      retVal = new QuickLink(id, rank, type, fullPath, folderName, albumIdOrTagIdOrCloudProviderId, null);
    } else if (type == 4) {
      // Type 4 uses the id itself, as a string, for the name.
      retVal = new QuickLink(id, rank, type, fullPath, Integer.toString(albumIdOrTagIdOrCloudProviderId), albumIdOrTagIdOrCloudProviderId, null);
    } else if (type == 3) {
      String tagName = getTagName(albumIdOrTagIdOrCloudProviderId);
      // Id 0 shows the untagged label regardless of what getTagName returned.
      if (albumIdOrTagIdOrCloudProviderId == 0) {
        tagName = AppGlobals.getStringById(R.string.general_untagged);
      }
      retVal = new QuickLink(id, rank, type, fullPath, tagName, albumIdOrTagIdOrCloudProviderId, null);
    } else if (type == 6) {
      DatabaseRecords.CloudProvider cloudProvider = AppGlobals.databaseHelper.getCloudProvider(albumIdOrTagIdOrCloudProviderId);
      retVal = new QuickLink(id, rank, type, fullPath, cloudProvider != null ? cloudProvider.name : "", albumIdOrTagIdOrCloudProviderId, customName);
    }

    // A non-null title overrides the name-based title.
    if (title != null && retVal != null) {
      retVal.title = title;
    }

    return retVal;

  }

}
