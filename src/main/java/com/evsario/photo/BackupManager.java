/*
 * Writes and restores backups of the photo database. The constructor fills tableNames with the
 * tables a backup covers. resetDatabase removes any old file at the backup path and has an
 * ImageDatabase write a new one from this manager. restoreBackup checks the backup's schema
 * version, puts the backup in place of the live settings database, then reloads preferences, the
 * media scanner and the updater service.
 */
package com.evsario.photo;

import android.content.Context;
import android.preference.PreferenceManager;

import app.database.ImageDatabase;
import app.database.PhotoDatabase;
import app.storage.SafFileUtils;
import widget.AppException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class BackupManager
{
	/**
	 * A raw list of table-name strings; calling initTableNames again would append duplicates.
	 */
	public ArrayList tableNames = new ArrayList();

	public BackupManager()
	{
		initTableNames();
	}

	public void initTableNames()
	{
		// table names
		tableNames.add("Image");
		tableNames.add("Tag");
		tableNames.add("ImageTag");
		tableNames.add("Album");
		tableNames.add("ImageAlbum");
		tableNames.add("ExcludedFolder");
		tableNames.add("ProtectedFolder");
		tableNames.add("ProtectedFolderImage");
		tableNames.add("IncludedFolder");
		tableNames.add("FolderData");
		tableNames.add("QuickLink");
		tableNames.add("Sorting");
		tableNames.add("Autocomplete");
		tableNames.add("FolderLastUpdate");
		tableNames.add("TagsGroup");
		tableNames.add("TagsGroupTag");
		tableNames.add("SharingUsage");
		tableNames.add("FolderLastModifiedDate");
		tableNames.add("CloudProvider");
		tableNames.add("CloudFolder");
		tableNames.add("CloudChildParent");		
		tableNames.add("FoldersCustomOrder");
	}

	public void resetDatabase(String path, boolean deleteRows)
	{
		String backupDir = AppGlobals.getBackupPath();
		SafFileUtils.mkdirs(new File(backupDir));

		String backupPath = backupDir + "/" + path;

		File backupFile = new File(backupPath);
		// Deleting first stops the backup from reusing an older file at the same path; if no file
		// exists, delete just returns false.
		backupFile.delete();

		ImageDatabase backupDb = new ImageDatabase(backupPath);
		backupDb.backup(this, deleteRows);
	}

	public boolean restoreBackup(String path) throws AppException
	{
		PhotoDatabase db;

		try
		{
			// A backup whose version is newer than the running database is refused, for example
			// version 12 against 11.
			int version = AppGlobals.databaseHelper.database.getVersion();
			db = new PhotoDatabase(AppGlobals.appContext, path);
			int newVersion = db.getWritableDatabase().getVersion();
			db.close();

			if (newVersion > version)
			{
				throw new AppException(R.string.general_errorAppToOldForThisBackup);
			}

			// The copy is made before the live database is closed, so a failed copy returns false
			// and the current data stays open.
			String tempSettingsBackupPath = AppGlobals.getSettingsPath() + ".bk";
			if (!SafFileUtils.copyFile(new File(path), new File(tempSettingsBackupPath)))
				return false;

			// The live connection is closed and cleared before its file is replaced;
			// ensureDatabaseOpen then opens the restored file.
			AppGlobals.databaseHelper.database.close();
			AppGlobals.databaseHelper.database = null;

			File currentDbFile = new File(AppGlobals.getSettingsPath());
			currentDbFile.delete();
			File tempSettingsBackupFile = new File(tempSettingsBackupPath);
			tempSettingsBackupFile.renameTo(currentDbFile);

			if (!AppGlobals.databaseHelper.ensureDatabaseOpen())
				return false;

			String savedThumbnails = AppGlobals.databaseHelper.getKeyValue("savedThumbnails");
			String backupVersion = AppGlobals.databaseHelper.getKeyValue("backupVersion");
			String sdCardAndUsbRoots = AppGlobals.databaseHelper.getKeyValue("SDCardAndUSBRoots");

			// Unless the backup records saved thumbnails as "1", every image is marked unprocessed
			// again.
			if (savedThumbnails == null || savedThumbnails.equals("1") == false)
			{
				AppGlobals.databaseHelper.database.execSQL("update Image set IsProcessed=0");
			}

				// Preference blobs stored in the backup overwrite both the private "preferences"
				// file and the default shared preferences.
				byte[] prefData = AppGlobals.databaseHelper.getKeyValueBytes("sharedPreferences");
				AppUtils.restorePreferences(AppGlobals.appContext.getSharedPreferences("preferences", Context.MODE_PRIVATE), prefData);
				
				prefData = AppGlobals.databaseHelper.getKeyValueBytes("defaultSharedPreferences");
				AppUtils.restorePreferences(PreferenceManager.getDefaultSharedPreferences(AppGlobals.appContext), prefData);
				
				AppGlobals.preferencesLoaded = false;
				MyApplication.loadPreferences();

			AppGlobals.mediaScanner.reload(AppGlobals.appContext);
			AppGlobals.startDatabaseUpdaterService();

			return true;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return false;
		}
	}
}
