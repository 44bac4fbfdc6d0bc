package app.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.evsario.photo.R;
import com.evsario.photo.AppSettings;
import com.evsario.photo.BackupRestorer;
import com.evsario.photo.FolderType;
import com.evsario.photo.Utils;
import com.evsario.photo.ImageRef;
import com.evsario.photo.PhotoExtras;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import app.adapters.ListItem;
import app.adapters.IndexedItem;
import app.adapters.IntValueItem;
import app.adapters.ThumbnailItem;

import app.data.MenuConfig;
import app.files.FileOps;
import app.files.FileSource;
import app.files.StorageFile;
import app.pool.BitmapOptionsFactory;
import app.pool.ObjectPool;
import app.storage.SafFileUtils;
import app.storage.StorageVolumes;

public class ImageDatabase {
	public volatile SQLiteDatabase database = null;
	public String databaseName;

	static public long lastQueryTime;

	/**
	 * Shared pool of at most 50 objects from BitmapOptionsFactory.
	 */
	static public ObjectPool cache = new ObjectPool(new BitmapOptionsFactory(), 50);

	public void updateMediaTypes() {
		if (ensureDatabaseOpen() == false)
			return;

		ArrayList<String> paths = new ArrayList<String>();
		ArrayList<Integer> imageIds = new ArrayList<Integer>();
		ArrayList<Integer> mediaTypes = new ArrayList<Integer>();

		// All ids and names are read and the cursor is closed before any update runs. Nothing is
		// written while the cursor is still reading Image.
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

		// mediaTypes is filled in the same order as paths and imageIds, so index i refers to the
		// same row in all three lists.
		for (String path : paths) {
			String extension = Utils.getExtension(path);
			int mediaType = AppSettings.getMediaTypeCode(extension);
			mediaTypes.add(mediaType);
		}

		final int count = paths.size();
		// All updates run in one transaction. The whole batch commits together, or none of it does
		// if an update throws.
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

	public boolean hasImage(String imageName) {
		if (ensureDatabaseOpen() == false)
			return false;

		boolean hasImage = false;

		// The match is on FullPath, so imageName must be the full path.
		Cursor c = database.rawQuery("select * from Image where FullPath =?", new String[]{imageName});
		if (c == null)
			return false;

		c.moveToFirst();

		if (!c.isAfterLast())
			hasImage = true;

		c.close();
		return hasImage;
	}

	public ImageRef getFirstImageInTag(int tagId) {
		if (ensureDatabaseOpen() == false)
			return null;

		ImageRef ref = null;

		DatabaseRecords.ThumbnailRecord t = AppSettings.storageHelper.getSortSettings(FolderType.TAG, null, tagId);
		AppSettings.SortMode sortMode = AppSettings.defaultSortMode;
		if (t != null)
			sortMode = Utils.toSortMode(t.thumbnailId);

		Cursor c;
		// A tagId of 0 selects the images that have no tag at all. "_ID desc" breaks ties in the
		// sort order so the first row is stable.
		if (tagId != 0) {
			c = database.rawQuery("select FullPath, Image._ID from Image where _ID in (select ImageId from imagetag where tagid=" + tagId + ")" + Utils.getImageFilterClause(true) + Utils.getExtraFilterClause("") + " order by " + getSortOrderClause(sortMode) + ", _ID desc", null);
		} else {
			c = database.rawQuery("select FullPath, Image._ID from Image where _ID not in (select distinct ImageId from imagetag) " + Utils.getImageFilterClause(true) + Utils.getExtraFilterClause("") + " order by " + getSortOrderClause(sortMode) + ", _ID desc", null);
		}
		c.moveToFirst();

		if (!c.isAfterLast()) {
			ref = new ImageRef(c.getInt(1), c.getString(0));
		}

		c.close();

		return ref;
	}

	public boolean renameImagePath(StorageFile oldFile, StorageFile newFile) {
		if (ensureDatabaseOpen() == false)
			return false;

		// Existing thumbnail rows for the old path follow the file to its new path, so the image
		// does not need to be re-rendered.
		database.execSQL("update Image set IsProtected=0, FullPath = ?, ImageName=?,Folder=? where FullPath=?", new String[]{newFile.getFullPath(), newFile.getName(), newFile.getFolder(), oldFile.getFullPath()});
		database.execSQL("delete from Thumbnail where FullPath=?", new String[]{newFile.getFullPath()});
		database.execSQL("update Thumbnail set FullPath=? where FullPath=?", new String[]{newFile.getFullPath(), oldFile.getFullPath()});

		return true;
	}

	public ImageRef getFolderThumbnail(String folderName) {
		if (ensureDatabaseOpen() == false)
			return null;

		ImageRef ref = null;

		Cursor c = database.rawQuery("select Image.FullPath, Image._ID from Image, FolderData where FolderData.FullPath=? and ThumbnailImageId = Image._ID", new String[]{folderName});

		c.moveToFirst();

		if (!c.isAfterLast()) {
			ref = new ImageRef(c.getInt(1), c.getString(0));
		}

		c.close();

		return ref;
	}

	public ImageRef getTagThumbnail(int tagId) {
		if (ensureDatabaseOpen() == false)
			return null;

		ImageRef ref = null;

		Cursor c = database.rawQuery("select Image.FullPath, Image._ID from Image, Tag where Tag._ID=? and ThumbnailImageId = Image._ID", new String[]{Integer.toString(tagId)});

		c.moveToFirst();

		if (!c.isAfterLast()) {
			ref = new ImageRef(c.getInt(1), c.getString(0));
		}

		c.close();

		return ref;
	}

	public ImageRef getAlbumThumbnail(int albumId) {
		if (ensureDatabaseOpen() == false)
			return null;

		ImageRef ref = null;

		Cursor c = database.rawQuery("select Image.FullPath, Image._ID from Image, Album where Album._ID=? and ThumbnailImageId = Image._ID", new String[]{Integer.toString(albumId)});

		c.moveToFirst();

		if (!c.isAfterLast()) {
			ref = new ImageRef(c.getInt(1), c.getString(0));
		}

		c.close();

		return ref;
	}

	public boolean setProtectedFolderThumbnail(ThumbnailItem thumbnailItem, int protectedFolderId) {
		if (ensureDatabaseOpen() == false)
			return false;

		// A null item stores 0, and the thumbnail joins below then return no row for it.
		database.execSQL("update ProtectedFolder set ThumbnailImageId = ?  where _ID=?", new Object[]{thumbnailItem != null ? thumbnailItem.index : 0, protectedFolderId});

		return true;
	}

	public boolean setTagThumbnail(ThumbnailItem thumbnailItem, int tagId) {
		if (ensureDatabaseOpen() == false)
			return false;

		// A null item stores 0. getTagThumbnail then finds no Image with that id and returns null.
		database.execSQL("update Tag set ThumbnailImageId = ?  where _ID=?", new Object[]{thumbnailItem != null ? thumbnailItem.index : 0, tagId});

		return true;
	}

	public void resetMetadataProcessed(int imageId) {
		if (ensureDatabaseOpen() == false)
			return;

		database.execSQL("update Image set MetadataProcessed = 0 " + " where _ID= " + imageId);
	}

	/**
	 * Every item's flag is cleared first. Afterwards only items with at least one ImageTag row
	 * have it set.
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

	public String getKeyValue(String key) {
		if (ensureDatabaseOpen() == false)
			return null;

		String value = null;

		// Returns null when the key has no row.
		Cursor c = database.rawQuery("select * from KeyValue where Key=?", new String[]{key});

		c.moveToFirst();
		int valueIndex = c.getColumnIndex("Value");
		if (!c.isAfterLast()) {
			value = c.getString(valueIndex);
		}

		c.close();

		return value;
	}

	public String getFolderContentsText(String folderName) {
		// This deletes every image in the folder through deleteImages. The returned text is that
		// call's error message, or null.
		String query = "select * from Image where Folder = ?";
		if (!AppSettings.includeVideos)
			query += " and isVideo == 0";
		ArrayList records = AppSettings.storageHelper.queryWithRetry(query, new String[]{folderName});

		String text = AppSettings.storageHelper.deleteImages(records);

		return text;
	}

	public void updateOrientation(int imageId, int orientation) {
		ContentValues args = new ContentValues();
		args.put("Orientation", orientation);
		database.update("Image", args, "_ID=?", new String[]{Integer.toString(imageId)});

	}

	public void loadCloudImages(IndexedItem folderItem) {
		if (ensureDatabaseOpen() == false)
			return;

		int index = 0;

		// The newest row becomes the main preview and up to three more are appended to tags.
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
				ImageRef ref = new ImageRef();
				folderItem.tags.add(ref);
				ref.setSourceAndFlag(c.getInt(idColumn), c.getString(fullPathColumn), c.getInt(isVideoColumn) == 1);
			}

			c.moveToNext();
			index++;
		}

		c.close();
	}

	public void loadFolderPreview(ListItem folderItem) {
		if (ensureDatabaseOpen() == false)
			return;

		int index = 0;
		boolean isAtLeastOne = false;

		// A nonzero rank is an image id picked as the folder's preview. When it exists, it becomes
		// the main source, and every row of the sorted query below goes into tags instead.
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

		DatabaseRecords.ThumbnailRecord t = AppSettings.storageHelper.getSortSettings(FolderType.FOLDER, folderItem.folderPath, -1);
		AppSettings.SortMode sortMode = AppSettings.defaultSortMode;
		if (t != null)
			sortMode = Utils.toSortMode(t.thumbnailId);

		Cursor c = database.rawQuery("select * from Image where Folder=? " + Utils.getExtraFilterClause("") + Utils.getImageFilterClause(true) + " order by " + getSortOrderClause(sortMode) + " limit 4", new String[]{folderItem.folderPath});
		c.moveToFirst();

		int isVideoColumn = c.getColumnIndex("IsVideo");
		int fullPathColumn = c.getColumnIndex("FullPath");
		int idColumn = c.getColumnIndex("_ID");

		// tags is rebuilt on each call. The query returns at most 4 rows, so there are at most 3
		// children, or 4 when rank gave the main image.
		folderItem.tags.clear();
		while (!c.isAfterLast()) {
			if (index == 0 && !isAtLeastOne) {
				folderItem.metadata.setSource(c.getInt(idColumn), c.getString(fullPathColumn));
				folderItem.selected = c.getInt(isVideoColumn) == 1;
			} else {
				// add more entries to the children
				ImageRef ref = new ImageRef();
				folderItem.tags.add(ref);
				ref.setSourceAndFlag(c.getInt(idColumn), c.getString(fullPathColumn), c.getInt(isVideoColumn) == 1);
			}

			c.moveToNext();
			index++;
		}

		c.close();
	}

	public void loadTagsForImage(int imageId, PhotoExtras photoExtras) {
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

	public void loadTagNames(ArrayList<ThumbnailItem> o) {
		HashMap<Integer, ThumbnailItem> map = new HashMap<Integer, ThumbnailItem>();

		for (ThumbnailItem t : o) {
			map.put(t.index, t);
			t.animFlag = false;
		}

		String imageIds = joinImageIds(o);

		String query = "";
		// Rows are ordered by ImageId, so all tags of one image come in a row. Within an image,
		// tags keep the order they were added in (ImageTag._ID).
		query = "select ImageTag.ImageId, ImageTag.TagId, Tag.Tag from Tag, ImageTag where ImageTag.ImageId in ( " + (imageIds == "" ? "-1" : imageIds) + ") and Tag._ID=ImageTag.TagId  order by ImageId desc, ImageTag._ID asc";

		try {
			// The transaction is never marked successful. That is harmless here because only a
			// select runs inside it, and the finally block always ends it.
			AppSettings.storageHelper.database.beginTransactionNonExclusive();

			Cursor c = AppSettings.storageHelper.database.rawQuery(query, null);
			c.moveToFirst();

			final int colImageId = c.getColumnIndex("ImageId");
			c.getColumnIndex("TagId");
			final int colTag = c.getColumnIndex("Tag");

			// ti carries over between rows and is only looked up again when the image id changes.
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

	public void loadRatingPreview(IntValueItem folderItem) {
		if (ensureDatabaseOpen() == false)
			return;

		int index = 0;

		DatabaseRecords.ThumbnailRecord t = AppSettings.storageHelper.getSortSettings(FolderType.RATING, null, folderItem.value);
		AppSettings.SortMode sortMode = AppSettings.defaultSortMode;
		if (t != null)
			sortMode = Utils.toSortMode(t.thumbnailId);
		// Same layout as the folder preview: the first sorted row is the main source, and the rest
		// (at most three) go into tags.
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
				ImageRef ref = new ImageRef();
				folderItem.tags.add(ref);
				ref.setSourceAndFlag(c.getInt(idColumn), c.getString(fullPathColumn), c.getInt(isVideoColumn) == 1);
			}

			c.moveToNext();
			index++;
		}

		c.close();
	}

	public void loadLocation(ThumbnailItem folderItem) {
		if (ensureDatabaseOpen() == false)
			return;

		Cursor c = database.rawQuery("select Latitude, Longitude from Image where _ID = " + folderItem.index, null);
		if (c == null)
			return;

		c.moveToFirst();

		if (!c.isAfterLast()) {
			// scaleY receives the latitude and scaleX the longitude. Each is null when the column
			// is NULL.
			folderItem.scaleY = c.isNull(0) ? null : c.getFloat(0);
			folderItem.scaleX = c.isNull(1) ? null : c.getFloat(1);
		}

		c.close();
	}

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

		// Failures of the scan are ignored, so the delete still reports only the move errors.
		try {
			MediaScannerConnection.scanFile(AppSettings.appContext, paths, null, null);
		} catch (Exception e) {
		}
	}

	public String deleteImages(ArrayList<ThumbnailItem> items) {
		ArrayList<ThumbnailItem> itemsToDeleteNow = new ArrayList<ThumbnailItem>();
		ArrayList<ThumbnailItem> itemsToDeleteAfter = new ArrayList<ThumbnailItem>();
		String message = null;
		int i = 0;

		// Files already gone from disk are collected for a database-only removal after the loop.
		// Existing files are moved into the recycle bin, which is keyed by the image index.
		for (ThumbnailItem it : items) {

			StorageFile fileToDelete = it.getSource(false);
			FileSource recycleBin = new FileSource(Utils.getRecycleBinPath(it.index));

			// Items without a source are skipped without advancing the progress count.
			if (fileToDelete == null)
				continue;

			Uri uri = null;

			try {
				if (!fileToDelete.exists()) {
					itemsToDeleteAfter.add(it);
				} else {
					// Only storageType 0 gets a content Uri. Its MediaStore row is deleted after
					// the move succeeds.
					if (it.storageType == 0) {
						uri = Utils.getContentUri(it.path, AppSettings.appContext);
					}

					if (!FileOps.move(fileToDelete, recycleBin)) {
						// A failed move leaves the database row untouched. message keeps only the
						// last error, and the loop goes on.
						message = AppSettings.getResourceString(R.string.listOfImages_errorMovingToRecycleBin);
					} else {
						if (uri != null) {
							try {
								AppSettings.appContext.getContentResolver().delete(uri, null, null);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						StorageFile newFileRef = StorageFile.fromPath(it.path, AppSettings.appContext);
						AppSettings.mediaIdGenerator.refreshFolder(newFileRef.getFolder());
						markImageDeleted(it.index);
						itemsToDeleteNow.add(it);
						AppSettings.mediaChanged = true;
					}
				}
			} catch (IOException | IllegalArgumentException e) {
				e.printStackTrace();
				message = AppSettings.getResourceString(R.string.listOfImages_errorMovingToRecycleBin);
			}

			i++;
			Utils.updateProgress(i, items.size());
		}

		deleteImagesAndThumbnails(itemsToDeleteAfter);
		// Protected-folder entries are handled for every item passed in, not only for those that
		// were deleted.
		deleteProtectedFolderImages(items);

		// Both groups are rescanned so the media scanner drops the removed paths.
		scanMediaFiles(itemsToDeleteNow);
		scanMediaFiles(itemsToDeleteAfter);

		return message;
	}

	public ArrayList<DatabaseRecords.FolderPathRecord> getVirtualFolderChildren(long virtualFolderId) {
		if (ensureDatabaseOpen() == false)
			return null;

		ArrayList<DatabaseRecords.FolderPathRecord> folderPaths = new ArrayList<DatabaseRecords.FolderPathRecord>();

		Cursor c = database.rawQuery("select * from VirtualFolderChildren where VirtualFolderId=?", new String[]{Long.toString(virtualFolderId)});
		if (c == null)
			return folderPaths;

		int colId = c.getColumnIndex("_ID");
		int colFolder = c.getColumnIndex("FolderPath");

		c.moveToFirst();
		while (!c.isAfterLast()) {
			long id = c.getLong(colId);
			String path = c.getString(colFolder);

			folderPaths.add(new DatabaseRecords.FolderPathRecord(id, path));
			c.moveToNext();
		}
		c.close();

		return folderPaths;
	}

	public boolean backupDatabase(BackupRestorer backupRestorer, boolean backupThumbnails) {
		if (ensureDatabaseOpen() == false)
			return false;

		// The live data file is attached as dbOriginal, and its tables are copied into this
		// database, which is the backup. The path is placed inside quotes in the SQL.
		database.execSQL("ATTACH '" + AppSettings.getDataFilePath() + "' as dbOriginal");

		for (String tableName : backupRestorer.tableNames) {
			restoreTableFromOriginal(database, tableName);
		}

		// The Thumbnail table is copied only when requested. savedThumbnails below records which
		// choice was made.
		if (backupThumbnails) {
			restoreTableFromOriginal(database, "Thumbnail");
		}

		putKeyValue("backupVersion", "1");
		putKeyValue("internalStorage", StorageVolumes.getDefaultPath());
		putKeyValue("savedThumbnails", backupThumbnails ? "1" : "0");
		putKeyValue("SDCardAndUSBRoots", Utils.join(StorageVolumes.getVolumePaths(null), ";"));

		byte[] configBytes;
		ContentValues values;

		values = new ContentValues();
		// Each preference file is stored as a serialized blob under its own KeyValue key.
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

		// dbOriginal is detached before close. Then the leftover journal file is removed, so only
		// the database file remains. After this, database is closed.
		database.execSQL("DETACH dbOriginal");
		database.close();
		try {
			SafFileUtils.deleteFile(new File(this.databaseName + "-journal"));
		} catch (IOException e) {
			e.printStackTrace();
		}

		return true;
	}
}
