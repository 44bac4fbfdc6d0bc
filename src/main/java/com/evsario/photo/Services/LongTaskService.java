/*
 * Works as a task dispatcher: handleTask reads every possible extra up front, and each integer
 * task code picks one branch. Most branches turn the comma-separated id list into Image rows and
 * hand them to AppSettings.database. The errorMessage and taskType fields carry the current task's
 * outcome into the broadcast, and a batch rename adds its per-file results. The migration helpers
 * form a pair: writeAllMigrationFiles stores each folder's own path in a .FStop.ini inside it.
 * After a restore, migrateFolders finds folders whose stored path no longer matches where they now
 * are, and rewrites those paths in the database.
 */
package com.evsario.photo.Services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.evsario.photo.AppSettings;
import com.evsario.photo.BackupRestorer;
import com.evsario.photo.R;
import com.evsario.photo.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.adapters.ThumbnailItem;
import app.database.ImageDatabaseHelper.AutocompleteRecord;
import app.data.BatchRenamer;
import app.data.InfoPair;
import app.storage.SafFileUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.exceptions.StorageException;

import app.storage.StorageFile;

import app.storage.FolderCleaner;

/**
 * Runs one long task per intent on the IntentService worker thread, chosen by the "taskType"
 * extra. The outcome goes out in a "com.evsario.photo.longtaskservice.finished" broadcast.
 */
public class LongTaskService extends IntentService{
	/**
	 * Reset to null at the start of each handleTask and set by the branch that ran. In the folder
	 * loops a later failure overwrites an earlier one, so only the last error reaches the
	 * broadcast.
	 */
	public String errorMessage;
	/**
	 * Holds -1 when the intent has no "taskType" extra, and in that case no broadcast is sent.
	 */
	public int taskType;
	
	public LongTaskService() {
		super("LongTaskService");
	}

	/**
	 * Returns the new path on success. It returns null when the id has no row or no target
	 * StorageFile can be built, and the rename-failed string on any exception; task 30 treats both
	 * as failure. The new name stays in the source's parent folder. For example, a parent of
	 * "/sdcard/Pics" and a built name of "beach.jpg" give "/sdcard/Pics/beach.jpg".
	 */
	public String renameImage(int imageId, String newFileName) {
		ThumbnailItem ti = AppSettings.database.getImageById(imageId);
		if (ti == null)
			return null;

		StorageFile src = Utils.getStorageFile(ti.path, ti.folderId);
		String newFileWithExtension = Utils.getFileNameWithExtension(ti.mimeName, newFileName);
		String newFile = src.getParent2() + "/" + newFileWithExtension;
		
		StorageFile fNewFile = Utils.getStorageFile(newFile, ti.folderId);

		
		if (fNewFile == null) {
			return null;
		}
		
		try
		{
			// The file is renamed before the database path is updated, so an exception from
			// renameTo leaves the database row unchanged.
			src.renameTo(fNewFile);
			AppSettings.database.updateImagePath(ti.path, fNewFile.getName2(), newFile);
			// Both thumbnail paths are derived from the image paths before and after the rename.
			// The old thumbnail is moved only when it exists, so a missing thumbnail does not fail
			// the rename.
			StorageFile fOldThumbnailFile = Utils.getStorageFile(Utils.getThumbnailPath(src.getPath()), ti.folderId);
			StorageFile fNewThumbnailFile = Utils.getStorageFile(Utils.getThumbnailPath(fNewFile.getPath()), ti.folderId);
			if (fOldThumbnailFile.exists2())
				fOldThumbnailFile.renameTo(fNewThumbnailFile);
			return fNewFile.getPath();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return AppSettings.getResourceString(R.string.listOfImages_renameFileFailed);
		}
	}
	
	/**
	 * Counts the findMigrationFolders calls currently open. Each exit taken after the increment
	 * decrements it again, including the exception path, which falls through to the final
	 * decrement.
	 */
	public int recursionDepth = 0;
	/**
	 * Checked on entry to each findMigrationFolders call; when true the call returns an empty list
	 * and does not descend further.
	 */
	public boolean stopped = false;
	
	/**
	 * Pairs the path recorded in a folder's .FStop.ini with the absolute path where that folder is
	 * now found.
	 */
	public class MigrationPair
	{
		public MigrationPair(String oldP, String newP)
		{
			oldPath = oldP;
			newPath = newP;
		}
		
		String oldPath;
		String newPath;
	}
	
	/**
	 * Walks the tree depth-first and collects a pair for each folder whose .FStop.ini first line
	 * differs from its own absolute path. For example, if /storage/B/Photos holds
	 * "/storage/A/Photos", the pair is (A, B). Beyond depth 50 nothing more is found. On an
	 * exception it logs and returns the pairs gathered so far. It is synchronized on the service,
	 * so concurrent calls cannot interleave their recursionDepth counts.
	 */
	public synchronized List findMigrationFolders(File directory, boolean recursive) {
		List<MigrationPair> migrationPairsArray = new ArrayList<>();

		if (recursionDepth >= 50)
			return migrationPairsArray;

		
		if (directory == null)
			return migrationPairsArray;

		try {
			if (stopped)
				return migrationPairsArray;

			if (!directory.exists() || !directory.isDirectory())
				return migrationPairsArray;
			recursionDepth++;
			
			// A .nomedia folder is skipped together with its whole subtree, because the return
			// comes before any child is listed.
			if (AppSettings.skipNoMediaFolders)
			{
				File fDotNoMedia = new File(directory, ".nomedia");
				if (fDotNoMedia.exists())
				{
					recursionDepth--;
					return migrationPairsArray;
				}
			}
		
			String migrationFile = directory + "/" + ".FStop.ini";
			
			File fMigrationFile = new File(migrationFile);
			if (fMigrationFile.exists()) {
				String firstLine = readFirstLine(migrationFile);
				// A null first line (unreadable or empty file) or a path equal to the current one
				// means the folder has not moved, so no pair is added.
				if (firstLine != null && !firstLine.equals(directory.getAbsolutePath())) {
					{
						migrationPairsArray.add(new MigrationPair(firstLine, directory.getAbsolutePath()));
					}
				}
			}

			File[] fList = directory.listFiles();
			if (fList == null) {
				recursionDepth--;
				return migrationPairsArray;
			}

			if (recursive) {
				for (int i = 0; i < fList.length; i++) {
					File file = fList[i];
					// Only readable subdirectories are descended, and each child's pairs are
					// appended after the pairs of its parent.
					if (file.isDirectory() && file.canRead() && !file.getAbsolutePath().equals(".") && !file.getAbsolutePath().equals("..")) {
						List children = findMigrationFolders(file, recursive);
						migrationPairsArray.addAll(children);
					}
				} // end for loop
			}
		} catch (Exception e) {
			// If there is a problem we catch the error and return the files
			// list
			Log.e("BI", "Exception in list files, message = " + e.getMessage());
		}

		recursionDepth--;
		return migrationPairsArray;
	}
	
	/**
	 * Returns null for an empty file, since readLine returns null at end of stream, and also on
	 * any read error. Try-with-resources closes both readers on every path.
	 */
	public String readFirstLine(String file) {

		try (FileReader fr = new FileReader(file);
			BufferedReader reader = new BufferedReader(fr)) {
			String line = reader.readLine();
			return line;
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (IOException e2) {
			e2.printStackTrace();
		}

		return null;
	}
	
	/**
	 * Returns with no broadcast when the extras are missing or the task code is absent. Every
	 * other path, including unknown codes, falls through to the broadcast at the end with
	 * errorMessage and taskType.
	 */
	protected void handleTask(Intent i)
	{
		Bundle extras = i.getExtras();
		
		if (extras == null)
			return;
		
		taskType = extras.getInt("taskType", -1);
		if (taskType == -1)
			return;
		
		// Bundle.getInt returns 0 for missing keys, so a batch rename without counter extras
		// starts at 0 with step 0 and width 0.
		int counterStart = extras.getInt("counterStart");
		int counterInterval = extras.getInt("counterInterval");
		int counterLength = extras.getInt("counterLength");

		extras.getStringArrayList("selectedImagePaths");

		
		String batchRenamePattern = extras.getString("batchRenamePattern");
		
		ArrayList<String> foldersToDelete;
		ArrayList<String> selectedFolders;
		ArrayList<Integer> tagIds;
		
		ArrayList imageAdapterItems = (ArrayList) extras.getSerializable("imageAdapterItems");
		int favoriteValue = extras.getInt("favoriteValue", 0);
		int protectedFolderId = extras.getInt("protectedFolderId", 0);
		foldersToDelete = (ArrayList<String>) extras.getStringArrayList("foldersToDelete");
		selectedFolders = (ArrayList<String>) extras.getStringArrayList("selectedFolders");
		tagIds = extras.getIntegerArrayList("tagIds");
		int ratingValue = extras.getInt("ratingValue", 0);
		int tagId = extras.getInt("tagId", 0);
		String tagValue = extras.getString("tagValue");
		String destinationDir = extras.getString("destinationDir");
		boolean deleteAfterCopy = extras.getBoolean("deleteAfterCopy", false);
		AppSettings.RotateMode rotation = (AppSettings.RotateMode) extras.getSerializable("rotation");
		String selectedIds = extras.getString("selectedIds");
		// selectedIds goes straight into SQL below, so only a list of numeric ids is accepted
		if (selectedIds != null && !selectedIds.matches("[0-9,\\s-]*"))
			selectedIds = null;
		ArrayList tagItems = (ArrayList) extras.getSerializable("tagItems");
		String backupFileName = extras.getString("backupFileName");
		boolean backupThumbnails = extras.getBoolean("backupThumbnails");
		boolean performFolderMigration = extras.getBoolean("performFolderMigration");
		boolean doRating = extras.getBoolean("doRating");
		boolean doSetFavorite = extras.getBoolean("doSetFavorite");
		int imageId = extras.getInt("imageId");
		String newFileName = extras.getString("newFileName");
		extras.getBoolean("forceDelete", false);
		
		// Created before the branches so the batch rename branch can attach its extra results to
		// the same broadcast.
		Intent intent = new Intent("com.evsario.photo.longtaskservice.finished");
		
		errorMessage = null;
		
		// write migration files for all folders
		if (taskType == 17)
		{
			writeAllMigrationFiles();
		}
		// prepare backup restore
		else if (taskType == 15)
		{	
			BackupRestorer br = new BackupRestorer();
			br.prepareRestore(backupFileName, backupThumbnails);
		}
		// restore backup
		else if (taskType == 16)
		{
			try
			{
				BackupRestorer br = new BackupRestorer();
				br.restoreBackup(backupFileName);
				if (performFolderMigration)
				{
					migrateFolders();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				errorMessage = e.getMessage();
			}
			// Both lines sit outside the try, so the cancel flag and restoreInProgress are reset
			// whether or not the restore failed.
			DatabaseUpdaterService.clearCancel();
			AppSettings.restoreInProgress = false;
		}
		// delete images directly
		else if (taskType == 4)
		{
			// In this and the other id-based branches, a null or empty id list does nothing and
			// leaves errorMessage null, so the broadcast reports success.
			if (selectedIds != null && selectedIds.equals("") == false)
			{
				ArrayList<ThumbnailItem> list = AppSettings.database.queryImages("select * from Image where _ID in (" + selectedIds + ")", false);
				errorMessage = AppSettings.database.deleteItems(list);
			}
			
		}
		// delete local images directly, then the rest
		else if (taskType == 33)
		{
			if (selectedIds != null && selectedIds.equals("") == false)
			{
				// Rows with DataSourceType 0 go through deleteItems first. The remaining rows go
				// through deleteImages only when the first step returned no error. With ids "4,5",
				// where 4 is type 0 and 5 is not, 4 is deleted directly and then 5 through
				// deleteImages.
				ArrayList<ThumbnailItem> list = AppSettings.database.queryImages("select * from Image where _ID in (" + selectedIds + ") and DataSourceType = 0", false);
				errorMessage = AppSettings.database.deleteItems(list);
			}

			if (errorMessage == null)
			{
				if (selectedIds != null && selectedIds.equals("") == false)
				{
					ArrayList<ThumbnailItem> list = AppSettings.database.queryImages("select * from Image where _ID in (" + selectedIds + ") and DataSourceType != 0", false);
					if (list.size() != 0) {
						errorMessage = AppSettings.database.deleteImages(list);
					}
				}
			}
		}
		// move images to the recycle bin
		else if (taskType == 31)
		{
			if (selectedIds != null && selectedIds.equals("") == false)
			{
				ArrayList<ThumbnailItem> list = AppSettings.database.queryImages("select * from Image where _ID in (" + selectedIds + ")", false);
				errorMessage = AppSettings.database.deleteImages(list);
			}
		}
		// delete local images directly
		else if (taskType == 32)
		{
			if (selectedIds != null && selectedIds.equals("") == false)
			{
				ArrayList<ThumbnailItem> list = AppSettings.database.queryImages("select * from Image where _ID in (" + selectedIds + ")", false);
				errorMessage = AppSettings.database.deleteItems(list);
			}
		}
		// update metadata
		else if (taskType == 6)
		{
			if (selectedIds != null && selectedIds.equals("") == false)
			{
				ArrayList<ThumbnailItem> list = AppSettings.database.queryImages("select * from Image where _ID in (" + selectedIds + ")", false);
				AppSettings.database.loadTagNames(list);
				try {
					AppSettings.database.saveMetadataList(list);
				} 
				catch (Exception e) {
					errorMessage = e.getMessage();
				}
			}
		}
		// set favorite
		else if (taskType == 7)
		{
			if (imageAdapterItems != null)
			{
				try
				{
					AppSettings.database.setFavorite(imageAdapterItems, favoriteValue, true);
				}
				catch (Exception e)
				{
					errorMessage = e.getMessage();
				}
			}
		}
		// update protection
		else if (taskType == 8)
		{
			if (selectedIds != null && selectedIds.equals("") == false)
			{
				try {
					// protectImages reports failure through its returned string; thrown exceptions
					// are mapped to their message instead.
					errorMessage = AppSettings.database.protectImages(AppSettings.database.queryImages("select * from Image where _ID in (" + selectedIds + ")", false), protectedFolderId);
				} catch (Exception e) {
					errorMessage = e.getMessage();
				}
			}
		}
		// delete folders
		else if (taskType == 9)
		{
			if (foldersToDelete != null)
			{
				// The loop keeps going after a failed folder. FolderCleaner IO errors are only
				// printed and never reach errorMessage.
				for (String toDelete : foldersToDelete)
				{
					String deleteError = AppSettings.database.deleteFolder(toDelete);
					if (deleteError != null)
						errorMessage = deleteError;
					try {
						FolderCleaner.forPath(toDelete, this).clean();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		// delete folders directly
		else if (taskType == 34)
		{
			if (foldersToDelete != null)
			{
				for (String toDelete : foldersToDelete)
				{
					String deleteError = AppSettings.database.deleteFolderDirectly(toDelete);
					if (deleteError != null)
						errorMessage = deleteError;
					try {
						FolderCleaner.forPath(toDelete, this).clean();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					}
				}
			}
		}
		// remove protection
		else if (taskType == 10)
		{
			// cacheLock is held across both the query and the unprotect call.
			synchronized(AppSettings.cacheLock)
			{
				if (selectedIds != null && selectedIds.equals("") == false)
				{
					ArrayList<ThumbnailItem> list = AppSettings.database.queryImages("select * from Image where _ID in (" + selectedIds + ")", false);
					try
					{
						AppSettings.database.unprotectImages(list);
					}
					catch (Exception e)
					{
						errorMessage = e.getMessage();
					}
				}
			}
		}
		// restore images
		else if (taskType == 11)
		{
			synchronized(AppSettings.cacheLock)
			{
				errorMessage =  AppSettings.database.restoreFromRecycleBin(imageAdapterItems);
			}
		}
		// rotate and save images
		else if (taskType == 12)
		{
			// rotateImages reports only success or failure, so any failure maps to one generic
			// message.
			if (AppSettings.database.rotateImages(imageAdapterItems, rotation) == false)
			{
				errorMessage = AppSettings.appContext.getResources().getString(R.string.general_errorWhileRotatingFiles);
			}
			
		}
		// set rating
		else if (taskType == 13)
		{
			try
			{
				AppSettings.database.setRating(imageAdapterItems, ratingValue, true);
			}
			catch (Exception e)
			{
				errorMessage = e.getMessage();
			}
		}
		// set rating and favorite, then update metadata
		else if (taskType == 18)
		{
			try
			{
				// Rating and favorite are applied with a false third argument, unlike tasks 7 and
				// 13, which pass true. Metadata is then saved once, only when autoUpdateMetadata
				// is on and at least one change was requested.
				ArrayList<ThumbnailItem> tis = AppSettings.database.queryImages("select * from Image where _ID in (" + selectedIds + ")", false);
				if (doRating) {
					AppSettings.database.setRating(tis, ratingValue, false);
				}
				if (doSetFavorite && tis != null)
				{ 
					AppSettings.database.setFavorite(tis, favoriteValue, false);
				}
				if (AppSettings.autoUpdateMetadata && (doSetFavorite || doRating))
					AppSettings.database.saveMetadataList(tis);
			}
			catch (Exception e)
			{
				errorMessage = e.getMessage();
			}
		}
		// copy or move images
		else if (taskType == 5 || taskType == 14)
		{
			if (selectedIds != null && selectedIds.equals("") == false)
			{
				ArrayList<ThumbnailItem> list = AppSettings.database.queryImages("select * from Image where _ID in (" + selectedIds + ")", false);
				// Tasks 5 and 14 share this code; copy versus move depends only on the
				// deleteAfterCopy extra passed on.
				errorMessage = AppSettings.database.resolveDestinationNames(list, destinationDir, deleteAfterCopy);
			}
		}
		// rename tag
		else if (taskType == 1)
		{	
			try
			{
				// The tag id goes into applyFileName's imageId parameter, which is used as a tag
				// id throughout.
				applyFileName(tagId, tagValue);
			} catch (StorageException e)
			{
				errorMessage = AppSettings.getResourceString(R.string.general_errorUnableToPerformTask);
				e.printStackTrace();
			} catch (IOException e)
			{
				errorMessage = AppSettings.getResourceString(R.string.general_errorUnableToPerformTask);
				e.printStackTrace();
			}
		}
		// delete tags
		else if (taskType == 2)
		{
			try
			{
				processImageIds(tagIds);
			} catch (StorageException e)
			{
				errorMessage = AppSettings.getResourceString(R.string.general_errorUnableToPerformTask);
				e.printStackTrace();
			} catch (IOException e)
			{
				errorMessage = AppSettings.getResourceString(R.string.general_errorUnableToPerformTask);
				e.printStackTrace();
			}
			catch (NullPointerException e)
			{
				errorMessage = AppSettings.getResourceString(R.string.general_errorUnableToPerformTask);
				e.printStackTrace();
			}
		}
		// update tags
		else if (taskType == 3)
		{
			try
			{
				AppSettings.database.updateTagsForImages(selectedIds, tagItems);
			} catch (StorageException e)
			{
				errorMessage = AppSettings.getResourceString(R.string.general_errorUnableToPerformTask);
				e.printStackTrace();
			} catch (IOException e)
			{
				errorMessage = AppSettings.getResourceString(R.string.general_errorUnableToPerformTask);
				e.printStackTrace();
			}
			catch (IllegalStateException e)
			{
				errorMessage = AppSettings.getResourceString(R.string.general_errorUnableToPerformTask);
				e.printStackTrace();
			}
			catch (NullPointerException e)
			{
				errorMessage = AppSettings.getResourceString(R.string.general_errorUnableToPerformTask);
				e.printStackTrace();
			}
			catch (SecurityException e)
			{
				errorMessage = AppSettings.getResourceString(R.string.general_errorSecurityException);
				e.printStackTrace();
			}
		}
		// delete .nomedia files
		else if (taskType == 19)
		{
			try
			{
				// A null selectedFolders list throws inside the try, and its message becomes
				// errorMessage. The 800 ms pause comes before every folder.
				for (String f : selectedFolders)
				{
					Thread.currentThread().sleep(800);
					File nomediaFile = new File(f + "/.nomedia");
					if (nomediaFile.exists())
					{	
						SafFileUtils.deleteFile(nomediaFile);
						// If the file is still present after deletion, opening it brings the
						// underlying error into errorMessage. If opening succeeds, nothing is
						// reported.
						if (nomediaFile.exists())
						{
							try {
								new FileInputStream(nomediaFile).close();
							} catch (Exception e1) {
								errorMessage = e1.getMessage();
							}
						}
					}
				}
			} 
			catch (Exception e)
			{
				errorMessage = e.getMessage();
			}
		}
		// create .nomedia files
		else if (taskType == 20)
		{
			try
			{
				// Sleeps once before the loop, unlike task 19. Folders that already have a
				// .nomedia file are left alone.
				Thread.currentThread().sleep(800);
				
				for (String f : selectedFolders)
				{
					File fSelectedFolder = new File(f);
					File nomediaFile = new File(fSelectedFolder, ".nomedia");
					if (nomediaFile.exists() == false)
					{
						SafFileUtils.createNoMediaFile(fSelectedFolder);
					}
				}
			}
			catch (Exception e)
			{
				errorMessage = e.getMessage();
			}
		}
		// rename a single image
		else if (taskType == 30)
		{
			String renamed = renameImage(imageId, newFileName);
			String renameFailed = AppSettings.getResourceString(R.string.listOfImages_renameFileFailed);
			if (renamed == null || renamed.equals(renameFailed))
				errorMessage = renameFailed;
		}
		// batch rename
		else if (taskType == 35 && selectedIds != null && selectedIds.equals("") == false)
		{
			ArrayList<ThumbnailItem> list = AppSettings.database.queryImages("select * from Image where _ID in (" + selectedIds + ")", false);
			// The query returns rows in database order; sorting first makes the results, and any
			// counter values, follow the order of the given ids.
			sortBySelectedIds(list, selectedIds);
			ArrayList<InfoPair> result = renameFiles(list, batchRenamePattern, counterStart, counterInterval, counterLength);
			intent.putStringArrayListExtra("affectedFolders", getFolderPaths(list));
			intent.putExtra("renameResults", result);
			
			errorMessage = getRenameError(result);
		}
		
		intent.putExtra("errorMessage", errorMessage);
		intent.putExtra("taskType", taskType);
		LocalBroadcastManager.getInstance(AppSettings.appContext).sendBroadcast(intent);
	}
	
	/**
	 * The fourth field holds Utils.renameFile's result, which is null on success. Any non-null
	 * value turns the whole batch into one generic error.
	 */
	String getRenameError(ArrayList<InfoPair> list)
	{
		for (InfoPair pair : list)
		{
			if (pair.fourth != null)
				return AppSettings.getResourceString(R.string.renaming_errorRenamingFailed);
		}
		
		return null;
	}
	
	/**
	 * Returns the distinct parent folders in first-seen order; contains is a linear scan. For
	 * example, /a/x.jpg, /a/y.jpg and /b/z.jpg give [/a, /b].
	 */
	ArrayList<String> getFolderPaths(ArrayList<ThumbnailItem> list)
	{
		ArrayList<String> result = new ArrayList<String>();
		
		for (ThumbnailItem ti : list)
		{
			File f = new File(ti.getDisplayPath());
			if (result.contains(f.getParent()) == false) {
				result.add(f.getParent());
			}
		}
		
		return result;
	}
	
	/**
	 * One renamer, set up once, builds every name in list order. Tag names are loaded into the
	 * items before any name is built. On success the database path is updated and both the old and
	 * new paths are passed to scanFile. Each item adds an InfoPair of parent, old name, new name
	 * and error, whether or not the rename succeeded.
	 */
	ArrayList<InfoPair> renameFiles(ArrayList<ThumbnailItem> list, String batchRenamePattern, int counterStart, int counterInterval, int counterLength)
	{
		ArrayList<InfoPair> result = new ArrayList<InfoPair>();

		BatchRenamer renamer = new BatchRenamer();
		renamer.setCounterValue(counterStart);
		renamer.setCounterStep(counterInterval);
		renamer.setCounterWidth(counterLength);
		
		AppSettings.database.loadTagNames(list);
		
		for (ThumbnailItem ti : list)
		{
			String newFileName = renamer.buildName(batchRenamePattern, ti);
			File fSrc = new File(ti.getDisplayPath());
			String res = Utils.renameFile(fSrc, newFileName);
			
			if (res == null)
			{
				File fDest = new File(fSrc.getParent() + "/" + newFileName);
				
				AppSettings.database.updateImagePath(fSrc.getAbsolutePath(), newFileName, fDest.getAbsolutePath());
				
				Utils.scanFile(fDest.getAbsolutePath());
				Utils.scanFile(fSrc.getAbsolutePath());				
			}
			
			result.add(new InfoPair(fSrc.getParent(), fSrc.getName(), newFileName, res));
		}
		
		return result;
	}
	
	/**
	 * Every comma-separated piece of selectedIds, with the spaces around it trimmed, must parse as
	 * an int, or parseInt throws NumberFormatException. So "3,1,2" and "3, 1, 2" work. With
	 * "3,1,2" the items end up in the order 3, 1, 2.
	 */
	void sortBySelectedIds(ArrayList<ThumbnailItem> list, String selectedIds)
	{
		String [] splittedSelectedIds = selectedIds.split(",");
		final ArrayList<Integer> listSelectedIds = new ArrayList<Integer>(); 
		
		for (String id : splittedSelectedIds)
		{
			listSelectedIds.add(Integer.parseInt(id.trim()));
		}

        Collections.sort(list, (lhs, rhs) ->
				compareByIndex(listSelectedIds, lhs, rhs));
	}

	/**
	 * Orders items by their position in ids. An index missing from ids gives -1 and sorts first.
	 * With ids [3,1,2], item 3 maps to 0 and item 1 maps to 1, so 3 comes before 1.
	 */
	private static int compareByIndex(ArrayList<Integer> ids, ThumbnailItem a, ThumbnailItem b)
	{
		int index_a = ids.indexOf(a.index);
		int index_b = ids.indexOf(b.index);

		return (index_a - index_b);
	}
	
	/**
	 * Each id is used as a tag id. The tagged images are fetched before the tag is deleted, and
	 * that list is passed on for the metadata refresh. Progress is reported as i of ids.size()
	 * after each tag.
	 */
	public void processImageIds(ArrayList<Integer> ids) throws IOException, StorageException
	{
		int i=0;
		for (int id : ids)
		{
			ArrayList<ThumbnailItem> itemsToBeDeleted = AppSettings.database.getImagesByTag(id);

			AppSettings.database.deleteTag(id);
			
			refreshMediaStore(id, itemsToBeDeleted);

			i++;
			Utils.reportProgress(i, ids.size());
		}
	}

	/**
	 * scanDepth stays raised while a task runs; MyWorker skips its folder scan whenever scanDepth
	 * is above zero.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		AppSettings.scanDepth++;
		handleTask(intent);
		AppSettings.scanDepth--;
	}

	/**
	 * The id is passed to getImagesByTag, so it acts as a tag id. Nothing happens unless
	 * autoUpdateMetadata is on. A null list is fetched here.
	 */
	public void refreshMediaStore(int imageId, ArrayList<ThumbnailItem> tiList) throws IOException, StorageException{
		if (AppSettings.autoUpdateMetadata) {
			if (tiList == null){
				tiList = AppSettings.database.getImagesByTag(imageId);
			}
			AppSettings.database.saveMetadataList(tiList);
		}
	}

	/**
	 * Passes null so the tagged images are looked up after the rename, and their saved metadata
	 * carries the new tag name.
	 */
	public void applyFileName(int imageId, String newFileName) throws IOException, StorageException{
		AppSettings.database.renameTag(imageId, newFileName);
		refreshMediaStore(imageId, null);
	}

	/**
	 * Treats each record's searchTerm as a root folder, walks it recursively, and rewrites
	 * database paths once per pair found.
	 */
	public void migrateFolders()
	{
		ArrayList<AutocompleteRecord> list = AppSettings.database.joinFilterIdsList(null);
		
		for (AutocompleteRecord rec : list)
		{
			File src = new File(rec.searchTerm);
			List<MigrationPair> result = findMigrationFolders(src, true);
			for (MigrationPair migrationPair : result)
			{
				AppSettings.database.renameFolderPaths(migrationPair.oldPath, migrationPair.newPath);
			}
		}
	}

	/**
	 * Writes the folder path as a single line to migration.txt in the temp directory, then copies
	 * it into the folder as .FStop.ini. readFirstLine strips the line ending, so the value read
	 * back equals input. Every call reuses the same temp file, and failures are only printed.
	 */
	public void writeMigrationFile(String input)
	{
		String temp = AppSettings.getTempPath();
		String tempFile = temp + "migration.txt";
		PrintWriter writer;
		try {
			writer = new PrintWriter(tempFile, "UTF-8");
			writer.println(input);
			writer.flush();
			writer.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		try
		{
			SafFileUtils.copyFile(new File(tempFile), new File(input + "/.FStop.ini"));
		} catch (IOException e)
		{
			e.printStackTrace();
		} catch (RuntimeException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Writes one .FStop.ini for each folder the database returns.
	 */
	public void writeAllMigrationFiles()
	{
		ArrayList<String> folders = AppSettings.database.getFolders();
		
		for (String f : folders)
		{
			writeMigrationFile(f);
		}
	}
}
