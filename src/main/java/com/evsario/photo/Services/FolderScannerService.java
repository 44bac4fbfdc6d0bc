/*
 * Collects the device's photos and videos, by querying MediaStore and by a native folder walk, and
 * reconciles them with the image database. It adds new rows, marks changed ones, removes vanished
 * ones and updates hidden flags, then sends local broadcasts so the app's screens can refresh. A
 * request runs onStartCommand, then onHandleIntent under AppGlobals.folderScannerMutex, then
 * scanAll, which runs scanWithRetry/scanMediaStore and/or loopScanFolders. The native walk calls
 * back onFolderScanned, which fills scannedImages and folderModifiedTimes, and scanFolderList then
 * writes the results to the database. The scan helpers share the instance fields, so scanFolders
 * and excludedFolders must be loaded before isHiddenPath, refreshFolderCache or scanFolderList
 * run.
 */
package com.evsario.photo.Services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteFullException;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.bugsnag.android.Bugsnag;
import com.evsario.Native.FolderScannedProcessor;
import com.evsario.Native.NativeFolderHolder;
import com.evsario.Native.NativeMethods;
import com.evsario.photo.PathFlagPair;
import com.evsario.photo.AppGlobals;
import com.evsario.photo.ImageFile;
import com.evsario.photo.AppUtils;

import app.database.ImageDatabaseHelper;
import app.database.PhotoDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.TreeMap;

import app.storage2.LocalFileSource;
import app.storage2.StorageVolumes;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class FolderScannerService extends IntentService implements FolderScannedProcessor {
    /**
     * Set by onStartCommand when it queues a request and cleared when onHandleIntent begins, so it
     * is true while a request is still waiting in the queue.
     */
    boolean started = false;
    /**
     * ImageFile entries found by the current scan, filled by scanMediaStore and onFolderScanned.
     * It is cleared at the start of scanAll, in each loopScanFolders mode and after a failed
     * MediaStore attempt.
     */
    public ArrayList scannedImages = new ArrayList();
    private ArrayList pendingPaths = new ArrayList();
    private ArrayList foldersToRemove = new ArrayList();
    private boolean unusedFlag = false;
    private final Object scanLock = new Object();
    public boolean scanning = false;
    /**
     * Cleared at the start of each loopScanFolders, passed to the database helper's add and modify
     * calls, and finally handed to updateFolderLastUpdates.
     */
    HashSet scannedParentPaths = new HashSet();
    /**
     * Absolute folder path mapped to that folder's lastModified in ms. scanMediaStore keeps only
     * the first value per folder, while onFolderScanned overwrites it and stores 0 for a folder
     * that no longer exists; scanFolderList persists the map.
     */
    HashMap folderModifiedTimes = new HashMap();
    /**
     * Rebuilt by refreshFolderCache from the scanned images through AppUtils.addToFolderCache.
     */
    HashMap folderCache = new HashMap();
    /**
     * Null until scanMediaStore, loopScanFolders or hasNoMediaInScanFolders loads it;
     * isHiddenFolder and refreshFolderCache iterate it without a null check.
     */
    private ArrayList scanFolders;
    private ArrayList excludedFolders;

    public FolderScannerService() {
        super("FolderScannerService");
    }

    // Runs the MediaStore scan up to three times while it throws IllegalStateException.
    private void scanWithRetry(Context appContext) {
        // Attempts run 1, 2, 3. After the third failure the method returns without rethrowing, and
        // exceptions other than IllegalStateException propagate to the caller.
        for (int j = 1; j <= 3; j++) {
            try {
                scanMediaStore(appContext);

                // A run that succeeds only after a retry is reported to Bugsnag as a non-fatal
                // notification naming the attempt number; a first-try success returns quietly.
                if (j > 1) {
                    try {
                        Bugsnag.notify(new Exception("Success in attempt " + j));
                        return;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        return;
                    }
                } else return;

            } catch (IllegalStateException ex) {
                // Drops whatever the failed attempt had already added, so the next attempt does
                // not add the same files twice.
                scannedImages.clear();
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                ex.printStackTrace();
            }
        }
    }

    /**
     * The included folders and, while scanDefaultStorageLocations is on, the storage volume roots
     * not already among them.
     */
    private ArrayList getScanFolders() {
        // Volume roots appended below get id 0, which tells them apart from folders stored in the
        // database.
        ArrayList folders = AppGlobals.databaseHelper.getFolders(true);
        if (!AppGlobals.scanDefaultStorageLocations) return folders;

        HashSet names = new HashSet();
        for (PhotoDatabase.IdName folder : (ArrayList<PhotoDatabase.IdName>) folders) names.add(folder.name);
        for (String volume : (ArrayList<String>) StorageVolumes.getVolumePaths()) {
            // HashSet.add returns false for a name already present, so a volume that is also an
            // included folder appears once: included /storage/emulated/0 plus volume
            // /storage/emulated/0 gives one entry.
            if (names.add(volume)) folders.add(new PhotoDatabase.IdName(0, volume));
        }
        return folders;
    }

    /**
     * True when some scan folder holds a .nomedia file directly; subfolders are not checked, and
     * cached scanFolders are reused if already loaded.
     */
    private boolean hasNoMediaInScanFolders() {
		if (scanFolders == null) scanFolders = getScanFolders();

        for (PhotoDatabase.IdName scanFolder : (ArrayList<PhotoDatabase.IdName>) scanFolders) {
            File f = new File(scanFolder.name, ".nomedia");
            if (f.exists() && f.isFile())
                return true;
        }

        return false;
    }

    /**
     * Queries each MediaStore URI (images first, then videos) sorted by file path. Every row
     * outside an excluded folder becomes an ImageFile with its size, modified time and
     * hidden/video flags, and the whole set is then reconciled through scanFolderList. A
     * SecurityException ends the scan quietly; IllegalStateException escapes to scanWithRetry.
     */
    private void scanMediaStore(Context appContext) {
       long size;

       try {
			// Reloaded here because isHiddenPath and scanFolderList read these fields during this
			// pass.
			scanFolders = getScanFolders();
			excludedFolders = AppGlobals.databaseHelper.getExcludedFolders();
			HashSet folderSet = new HashSet();

			ArrayList images = new ArrayList();
			ArrayList videos = new ArrayList();
			AppUtils.getMediaStoreUris(images, videos);

			for (int j = 1; j <= 2; j++) {
				ArrayList uris = j == 1 ? images : videos;

				for (Uri uri : (ArrayList<Uri>) uris) {
					ArrayList imagesList = new ArrayList();

					String[] projection;

					// ORIENTATION is requested only from Android Q, matching the index lookup
					// below, which also runs only there. The Images.Media column names serve the
					// video URIs too.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
						projection = new String[]{MediaStore.Images.Media.DATA,
								MediaStore.Images.Media.ORIENTATION,
								MediaStore.Images.Media.DATE_MODIFIED,
								MediaStore.Images.Media.WIDTH,
								MediaStore.Images.Media.HEIGHT,
								MediaStore.Images.Media.SIZE,
								MediaStore.Images.Media.DATE_TAKEN,
						};
					} else {
						projection = new String[]{MediaStore.Images.Media.DATA,
								MediaStore.Images.Media.DATE_MODIFIED,
								MediaStore.Images.Media.WIDTH,
								MediaStore.Images.Media.HEIGHT,
								MediaStore.Images.Media.SIZE,
								MediaStore.Images.Media.DATE_TAKEN,
						};
					}

					Cursor c;


					// Sorting by the DATA path keeps rows of one folder together, so
					// folderModifiedTimes is filled once per folder early on.
					c = appContext.getContentResolver().query(uri, projection, null, null, MediaStore.Images.Media.DATA);

					// A null cursor skips just this URI; the remaining URIs are still queried.
					if (c == null) continue;

					try {
					// getColumnIndexOrThrow throws IllegalArgumentException for a missing column.
					// That is not retried by scanWithRetry and ends up in onHandleIntent's generic
					// handler.
					int ndx1 = c.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
					int ndx2 = c.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_MODIFIED);
					c.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_TAKEN);
					int ndx4 = c.getColumnIndexOrThrow(MediaStore.Images.Media.WIDTH);
					int ndx5 = c.getColumnIndexOrThrow(MediaStore.Images.Media.HEIGHT);
					int ndx6 = c.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE);
					int ndx7 = 0;
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
						ndx7 = c.getColumnIndexOrThrow(MediaStore.Images.Media.ORIENTATION);
					}

					// Width, height, taken date and orientation are read or looked up but
					// discarded; only the path, modified time and size reach the ImageFile.
					while (c.moveToNext()) {
						c.getInt(ndx4);
						c.getInt(ndx5);
						size = c.getLong(ndx6);

						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
							c.getInt(ndx7);
						}

						String path = c.getString(ndx1);
						File file;

						try {
							// A null DATA value makes the File constructor throw;
							// AppGlobals.lastPath records a marker for the crash report before the
							// rethrow.
							file = new File(path);
						} catch (Exception ex) {
							AppGlobals.lastPath = "Path1 = null";
							throw ex;
						}

						String parentPath = file.getParent();

						folderSet.add(parentPath);
						boolean pass = true;

						// Exclusion is a plain string-prefix test on the parent path: with
						// excluded /sdcard/Private, a file in /sdcard/Private/x is skipped. A file
						// with no parent is never excluded.
						for (ImageDatabaseHelper.FolderPathRecord excludedFolder : (ArrayList<ImageDatabaseHelper.FolderPathRecord>) excludedFolders) {
							if (parentPath == null) {
								continue;
							}

							if (parentPath.startsWith(excludedFolder.path)) {
								pass = false;
								break;
							}
						}

						if (!pass) continue;
						String filePath = path;

						int videoFlag = AppUtils.getMediaType(filePath);

						try {
							// MediaStore DATE_MODIFIED is in seconds, so 1600000000 becomes
							// 1600000000000 ms.
							long dateModified = c.getLong(ndx2) * 1000; // in ms
							boolean isVideo = videoFlag == 2;
							File parentFile = file.getParentFile();
							ImageFile imageFile = new ImageFile(filePath, file.getName(), file.getParent(), size, dateModified, isHiddenPath(filePath), isVideo);
							scannedImages.add(imageFile);

							if (parentFile != null) {
								// Only the first file of a folder stats the folder; later files of
								// the same folder reuse the stored time.
								if (!folderModifiedTimes.containsKey(parentFile.getAbsolutePath()))
									folderModifiedTimes.put(parentFile.getAbsolutePath(), parentFile.lastModified());
							}


						} catch (Exception ex) {
							AppGlobals.lastPath = "Path3 = " + file.getAbsolutePath() + ", " + path;
							throw ex;
						}
					}

					} finally {
						// The cursor is closed even when a row rethrows.
						c.close();
					}
				}
			}

			// onlyPendingScan true with an empty check list makes scanFolderList query every
			// database row unfiltered, and onlyNonHidden true keeps hidden rows out of deletion.
			scanFolderList(true, new ArrayList(), true, false, false, true);
		} catch (SecurityException ex) {
    		ex.printStackTrace();
		}
    }

    /**
     * These three broadcasts carry only an action string and reach receivers inside this app's
     * process through LocalBroadcastManager.
     */
    private void broadcastImagesAdded() {
        final Intent intent = new Intent("com.evsario.photo.folderscannerimagesadded");
        LocalBroadcastManager.getInstance(AppGlobals.appContext).sendBroadcast(intent);
    }

    private void broadcastImagesDeleted() {
        final Intent intent = new Intent("com.evsario.photo.folderscannerimagesdeleted");
        LocalBroadcastManager.getInstance(AppGlobals.appContext).sendBroadcast(intent);
    }

    private void broadcastHiddenStatusChanged() {
        final Intent intent = new Intent("com.evsario.photo.folderscannerishiddenstatuschanged");
        LocalBroadcastManager.getInstance(AppGlobals.appContext).sendBroadcast(intent);
    }

    // Removes images from the database that the scan did not find
    public boolean removeDeletedImages(Map mapWithExistingImages, ArrayList scannedImages, ArrayList pathsToCheck, boolean includeHiddenImages, boolean onlyNonHiddenImages) {
        // Fetched fresh, including volume roots, for the direct-child tests below.
        ArrayList includedFolders = getScanFolders();

        // Paths of the scanned images, so we can easily check if an item was found
        final HashMap<String, ImageFile> paths = new HashMap<>();
        for (ImageFile scannedImage : (ArrayList<ImageFile>) scannedImages) {
            paths.put(scannedImage.path, scannedImage);
        }

        StringBuilder pathsToDelete = new StringBuilder();
        StringBuilder pathsToDelete2 = new StringBuilder();
        int countFoldersThatAreNotInRoot = 0;
        boolean deletedImages = false;

        for (ImageDatabaseHelper.PhotoRecord imageFile : (Collection<ImageDatabaseHelper.PhotoRecord>) mapWithExistingImages.values()) {
            // PhotoRecord carries IsProtected in rating, has-DeleteDate in isVideo, IsHiddenFile in
            // isProtected, ProtectedUniqueId in title and InSync in number.
            // Precedence makes this protected || deleted || (includeHiddenImages && !hidden),
            // so with includeHiddenImages set only hidden rows are checked.
            if (imageFile.rating == 1 || imageFile.isVideo || includeHiddenImages && !imageFile.isProtected) continue;

            File deleted = new File(imageFile.path);
            // A row whose path the scan reported is still present and is never deleted here.
            if (paths.containsKey(imageFile.path)) continue;
            if (onlyNonHiddenImages && imageFile.isProtected) continue;

            Boolean deleteHidden = null; // Null means check as usual
            // When .nomedia is respected, a hidden file that is not directly inside a scan folder
            // goes to the existing-file branch whether or not it is still on disk.
            if (AppGlobals.respectNomedia && imageFile.isProtected && !isDirectChildOf(imageFile, includedFolders)) {
                deleteHidden = Boolean.TRUE;
            }

            if (deleteHidden == null) deleteHidden = deleted.exists();

            // Tested after the existence check, so paths in AppGlobals.pathsToKeep cost a file
            // stat but are always kept.
            if (AppGlobals.pathsToKeep.contains(imageFile.path)) continue;

            if (!deleteHidden) {
                // In offline mode, a missing file whose folder still passes the full isPathAllowed
                // check is kept.
                if (AppGlobals.offlineModeEnabled && isExcludedPath(deleted.getParent(), scanFolders, excludedFolders)) continue;

                // A missing file with a protected copy at either anchor path is kept.
                boolean anchor1exists = new LocalFileSource(AppUtils.getFirstAnchorPath(imageFile.id)).exists();

                // Without a ProtectedUniqueId ("") the second anchor would be the protected folder
                // itself, which exists; such a file has no protected copy.
                boolean anchor2exists = imageFile.title.length() > 0 && new LocalFileSource(AppUtils.getSecondAnchorPath(imageFile.title)).exists();

                boolean anchorExists = anchor1exists || anchor2exists;

                if (anchorExists) continue;

                // Ids are joined as "12,15," here and the trailing comma is cut after the loop.
                pathsToDelete.append(imageFile.id);
                pathsToDelete.append(",");
                // Rows whose InSync value is not 1 are counted; any such row can switch on
                // automatic offline mode below.
                if (imageFile.number != 1) countFoldersThatAreNotInRoot++;
            } else {
                // A file still on disk but not scanned is kept if it sits directly in an included
                // folder, or if it is hidden, hidden images are kept and its folder passes the
                // exclusion-only check.
                boolean skip = isDirectChildOf(imageFile, includedFolders)
                        || (imageFile.isProtected && AppGlobals.keepHiddenImages
                            && isPathAllowed(deleted.getParent(), scanFolders, excludedFolders, true));

                if (skip) continue;

                pathsToDelete2.append(imageFile.id);
                pathsToDelete2.append(",");
                if (imageFile.number != 1) countFoldersThatAreNotInRoot++;
            }

            deletedImages = true;
        }

        // When automatic offline mode is on and at least one queued row is not in sync, offline
        // mode is turned on, saved and broadcast. The method then returns before either id list is
        // deleted.
        if (AppGlobals.autoOfflineModeEnabled) {
            if (!AppGlobals.offlineModeEnabled && countFoldersThatAreNotInRoot >= 1) {
                AppGlobals.offlineModeEnabled = true;
                AppUtils.savePreferences(this);
                final Intent intent = new Intent("com.evsario.photo.autoEnablingOfflineMode");
                LocalBroadcastManager.getInstance(AppGlobals.appContext).sendBroadcast(intent);
                return false;
            }
        }


        // Cuts the trailing comma: "12,15," becomes "12,15"; an empty builder gives "".
        String pathsToDeleteStr = pathsToDelete.length() > 0 ? pathsToDelete.substring(0, pathsToDelete.length() - 1) : "";
        String pathsToDeleteStr2 = pathsToDelete2.length() > 0 ? pathsToDelete2.substring(0, pathsToDelete2.length() - 1) : "";


        // Ids of files still on disk are deleted first, then those of missing files.
        AppGlobals.databaseHelper.deleteImagesByIds(pathsToDeleteStr2);

        if (pathsToDeleteStr.length() > 0) {
            AppGlobals.databaseHelper.deleteImagesByIds(pathsToDeleteStr);
        }


        return deletedImages;
    }

    /**
     * Compares each scanned file's hidden state with the stored IsHiddenFile value. Rows the scan
     * did not report are left alone, and only mismatches are written: newly hidden ids get 1 and
     * no-longer-hidden ids get 0.
     */
    void updateHiddenStatus(Map mapWithExistingImages, ArrayList scannedImages) {
        final HashMap<String, ImageFile> paths = new HashMap<>();
        for (ImageFile scannedImage : (ArrayList<ImageFile>) scannedImages) {
            paths.put(scannedImage.path, scannedImage);
        }


        StringBuilder hiddenImagesSb = new StringBuilder();
        StringBuilder notHiddenImagesSb = new StringBuilder();

        for (ImageDatabaseHelper.PhotoRecord imageFile : (Collection<ImageDatabaseHelper.PhotoRecord>) mapWithExistingImages.values()) {

            ImageFile scannedImage = paths.get(imageFile.path);
            if (scannedImage == null)
                continue;

            // Example: a scanned /sdcard/.x/a.jpg that is hidden, whose row has IsHiddenFile 0,
            // goes to the list set to 1.
            if (scannedImage.isHidden && !imageFile.isProtected) {
                hiddenImagesSb.append(imageFile.id).append(",");
            } else if (!scannedImage.isHidden && imageFile.isProtected) {
                notHiddenImagesSb.append(imageFile.id).append(",");
            }
        }


        String hiddenImages = hiddenImagesSb.length() > 0 ? hiddenImagesSb.substring(0, hiddenImagesSb.length() - 1) : "";
        String notHiddenImages = notHiddenImagesSb.length() > 0 ? notHiddenImagesSb.substring(0, notHiddenImagesSb.length() - 1) : "";

        if (hiddenImages.length() > 0)
            AppGlobals.databaseHelper.updateHiddenFlag(hiddenImages, 1);
        if (notHiddenImages.length() > 0)
            AppGlobals.databaseHelper.updateHiddenFlag(notHiddenImages, 0);

        // The broadcast goes out only when some flag actually changed.
        if (hiddenImagesSb.length() > 0 || notHiddenImagesSb.length() > 0) {
            broadcastHiddenStatusChanged();
        }
    }

    /**
     * @param rebuildFolderLastModifiedDates Not used by this method.
     */
    public boolean scanFolderList(
            boolean onlyPendingScan, ArrayList pathsToCheck, boolean rebuildFolderLastModifiedDates,
            boolean forceWithLastModifiedDate, boolean rebuildIndexForDeletedImages, boolean onlyNonHidden) {

		// Writes scannedImages to the database: it adds new files, marks changed ones, re-reads
		// when needed, removes vanished ones and syncs hidden flags. It returns true only when
		// images were added or deleted.
		boolean result = false;

		try {
			// A filtered scan with nothing to check does no work and returns false.
			if (pathsToCheck.size() == 0 && !onlyPendingScan)
				return false;

			Map imagesInDb = new TreeMap();
			boolean deletedImagesFlag = false;
			boolean addedImagesFlag = false;
			boolean modifiedImages = false;

			// If the database cannot be opened, reconciliation is skipped but the folder modified
			// times are still saved below, and the result stays false.
			if (!AppGlobals.databaseHelper.ensureDatabaseOpen());
			else {
                // Resets folderCache before the first query, so it reflects only this scan.
                refreshFolderCache(scannedImages, true);

				try {
					// A full scan (onlyPendingScan) reads every row; otherwise only rows in the
					// checked folders are read.
					String folderFilter = onlyPendingScan ? null : buildFolderFilter(pathsToCheck);
					imagesInDb = AppGlobals.databaseHelper.queryImageMapWithRetry(folderFilter);
					addedImagesFlag = AppGlobals.databaseHelper.updateImagesInTransaction(scannedImages, imagesInDb, scannedParentPaths, scanFolders, excludedFolders, rebuildIndexForDeletedImages);
					if (addedImagesFlag) {
						broadcastImagesAdded();
					}
					// Runs after the add step and against the same pre-add map.
					modifiedImages = AppGlobals.databaseHelper.markModifiedImages(scannedImages, imagesInDb, scannedParentPaths, folderModifiedTimes, forceWithLastModifiedDate);

					// Under AppGlobals.imagesDbLock the map is re-read when rows were added, so
					// removal and hidden-flag updates see the new rows.
					// rebuildIndexForDeletedImages goes in as includeHiddenImages, so with it set
					// only hidden rows are deletion candidates.
					synchronized (AppGlobals.imagesDbLock) {
					    if (addedImagesFlag || AppGlobals.forceReloadImages) {
						    if (!onlyPendingScan)
						        folderFilter = buildFolderFilter(pathsToCheck);
						    else
						        folderFilter = null;
						    imagesInDb = AppGlobals.databaseHelper.queryImageMapWithRetry(folderFilter);
                        }

                        refreshFolderCache(scannedImages, false);
                        deletedImagesFlag = removeDeletedImages(imagesInDb, scannedImages, pathsToCheck, rebuildIndexForDeletedImages, onlyNonHidden);
                        updateHiddenStatus(imagesInDb, scannedImages);
                    }

                    if (deletedImagesFlag) {
						broadcastImagesDeleted();
					}


				} catch (OutOfMemoryError ex) {

					AppUtils.toastOnMainThread(
							"Out of memory error. Most likely your device does not have enough RAM to handle so many images."
							, AppGlobals.appContext);
					return false;

				}


				// Only added or deleted images make the result true; modified images alone just
				// drop the cached previews of each checked folder.
				if (!addedImagesFlag && !deletedImagesFlag) result = false;
				else result = true;

				// AppGlobals.imagesChanged is only ever set here, never cleared.
				if (result) AppGlobals.imagesChanged = true;

				if (modifiedImages || deletedImagesFlag) {
					// In a full scan pathsToCheck is empty, so no entries are removed here.
					for (Object item : pathsToCheck) {
						PathFlagPair pfp = (PathFlagPair) item;
						AppGlobals.mediaIdGenerator.remove(pfp.path);
					}
				}

			}

			imagesInDb.clear();
			try {
				// A full database is reported but does not fail the scan.
				AppGlobals.databaseHelper.updateFolderLastModifiedDates(folderModifiedTimes);
			} catch (SQLiteFullException ex) {
				ex.printStackTrace();
				AppUtils.reportException(ex, false);
			}

			return result;
		} catch (RuntimeException ex) {
			ex.printStackTrace();
			AppUtils.toastOnMainThread("Error" + ex.getMessage(), this);
		}

		return result;
	}

    /**
     * Builds an SQL condition on the Folder column, grouping paths two per parenthesis pair.
     * Entries with enabled set also match their subfolders. For A, B(enabled), C the result is
     * (Folder='A' or Folder='B'or Folder like 'B/%') or (Folder='C'), and an empty list gives
     * "()".
     */
    public String buildFolderFilter(ArrayList folderNames) {
        StringBuilder sb = new StringBuilder(1024);
        sb.append("(");
        boolean first = true;

        for (int i = 0; i < folderNames.size(); i++) {
            if ((i != 0) && ((i % 2) == 0)) sb.append(")");

            PathFlagPair pfp = (PathFlagPair) folderNames.get(i);
            if (first) first = false;
            else sb.append(" or ");

            if ((i != 0) && ((i % 2) == 0)) sb.append("(");
            // Single quotes are doubled for SQL, so /sdcard/it's becomes 'Folder='/sdcard/it''s''.
            sb.append("Folder='" + pfp.path.replace("'", "''") + "'");
            if (pfp.enabled) {
                sb.append("or Folder like '" + pfp.path.replace("'", "''") + "/%'");
            }
        }
        sb.append(")");

        return sb.toString();
    }

    /**
     * True when the record's path is a prefix-match of some folder with no further "/" after it.
     * With folder /sdcard/DCIM, /sdcard/DCIM/a.jpg gives "a.jpg" and true, while
     * /sdcard/DCIM/x/a.jpg gives false.
     */
    boolean isDirectChildOf(ImageDatabaseHelper.PhotoRecord folder, ArrayList cloudFolders) {
        for (PhotoDatabase.IdName cloudFolder : (ArrayList<PhotoDatabase.IdName>) cloudFolders) {
            if (folder.path.startsWith(cloudFolder.name)) {
                String sub = folder.path.substring(cloudFolder.name.length() + 1);
                if (!sub.contains("/")) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Hidden (IsHiddenFile), as MediaStore leaves it out: the path, or a folder above it up to its
     * scan folder, has a name starting with a dot or holds a .nomedia file.
     */
    boolean isHiddenPath(String path) {
        File file = new File(path);
        return file.getName().startsWith(".") || isHiddenFolder(file.getParent());
    }

    /** Folder path -> hidden, for this request: every file of a folder asks the same question. */
    private final HashMap<String, Boolean> hiddenFolders = new HashMap<>();

    /**
     * Picks the longest scan folder that prefixes the folder as the stop point, then walks up
     * until a dot-name or a .nomedia file is found. Example: scan folders /sdcard and
     * /sdcard/DCIM; for /sdcard/DCIM/.h/x it checks x, then .h, whose dot makes it hidden. With no
     * matching scan folder the walk runs up to the filesystem root.
     */
    private boolean isHiddenFolder(String folder) {
        Boolean hidden = hiddenFolders.get(folder);
        if (hidden == null) {
            String root = "";
            for (PhotoDatabase.IdName scanFolder : (ArrayList<PhotoDatabase.IdName>) scanFolders) {
                if (folder.startsWith(scanFolder.name) && scanFolder.name.length() > root.length()) root = scanFolder.name;
            }
            hidden = false;
            for (File f = new File(folder); !hidden && f != null && f.getPath().length() > root.length(); f = f.getParentFile()) {
                hidden = f.getName().startsWith(".") || new File(f, ".nomedia").isFile();
            }
            // Negative answers are cached too, so each folder is examined once per request.
            hiddenFolders.put(folder, hidden);
        }
        return hidden;
    }

    /**
     * Returns true when the path passes the full isPathAllowed check, .nomedia included; callers
     * treat true as keep or scan.
     */
    public boolean isExcludedPath(String path, ArrayList scanFolders, ArrayList excludedFolders) {
        return isPathAllowed(path, scanFolders, excludedFolders, false);
    }

    /**
     * Allowed means the path lies under some scan folder, no excluded folder at least as deep
     * covers it, and no folder between the path and the scan folder is filtered. With
     * useOnlyExcludedFolders, .nomedia files are ignored and only exclusions and dot/cache names
     * count.
     */
    public boolean isPathAllowed(String path, ArrayList scanFolders, ArrayList excludedFolders, boolean useOnlyExcludedFolders) {
        if (path == null) return false;
        if (path.equals("")) return false;

        String parentFolder = null;
        String childFolder = null;

        for (PhotoDatabase.IdName cloudEntry : (ArrayList<PhotoDatabase.IdName>) scanFolders) {


            // The longest matching scan folder wins, so nested included folders are measured
            // against the deepest one.
            if (path.startsWith(cloudEntry.name)) {

                if (parentFolder == null) {
                    parentFolder = cloudEntry.name;
                } else {
                    if (cloudEntry.name.length() > parentFolder.length()) {
                        parentFolder = cloudEntry.name;
                    }
                }
            }
        }

        for (ImageDatabaseHelper.FolderPathRecord namedTimestamp : (ArrayList<ImageDatabaseHelper.FolderPathRecord>) excludedFolders) {


            if (path.startsWith(namedTimestamp.path)) {

                if (childFolder == null) {
                    childFolder = namedTimestamp.path;
                } else {
                    if (namedTimestamp.path.length() > childFolder.length()) {
                        childFolder = namedTimestamp.path;
                    }
                }
            }
        }


        // A path under no scan folder is never allowed.
        if (parentFolder == null) return false;

        // Child folder is more nested than parent folder
        if (childFolder != null && childFolder.length() >= parentFolder.length()) {
            return false;
        }




        File parentFolderFile = new File(parentFolder);
        File fullPathFile = new File(path);


        // Walks up from the path and stops once it reaches the scan folder's length, so the scan
        // folder itself is never tested. With ignoreFilesStartingWithDot (the included folders
        // screen's checkbox), scan folder /sdcard and path /sdcard/DCIM/.thumbs give false.
        while (fullPathFile.getAbsolutePath().length() > parentFolderFile.getAbsolutePath().length()) {
            if (AppGlobals.respectNomedia && !useOnlyExcludedFolders) {
                File nomediaFile = new File(fullPathFile, ".nomedia");
                if (nomediaFile.exists()) {
                    if (nomediaFile.isFile()) return false;
                }
            }

            if (AppGlobals.ignoreFilesStartingWithDot) {

                String fullPathFileName = fullPathFile.getName();
                if (fullPathFileName.startsWith(".")) return false;
                // A folder named cache, in any letter case, is rejected like a dot folder.
                if (fullPathFileName.toLowerCase().equals("cache")) return false;
            }

            // Steps to the parent; the loop ends once the path is no longer longer than the scan
            // folder's.
            fullPathFile = new File(fullPathFile.getParent());
        }
        return true;
    }


    /**
     * Broadcasts that scanning started, loads the folder settings and runs the native walk in one
     * of two modes, then reconciles the results. With a folder list, each allowed folder is walked
     * on its own. Without one, recently updated folders are walked and reconciled first, then
     * every scan folder is walked.
     */
    public void loopScanFolders(ArrayList<String> foldersToExclude, boolean rebuildFolderLastModifiedDates, boolean forceFullScan, boolean rebuildIndexForDeletedImages) {
        NativeMethods nativeMethods = new NativeMethods(this);

        final Intent intent2 = new Intent("com.evsario.photo.folderscannerworking");
        intent2.putExtra("folderScannerWorking", true);
        LocalBroadcastManager.getInstance(AppGlobals.appContext).sendBroadcast(intent2);

        ArrayList pathsToCheck = new ArrayList();

        pendingPaths.clear();
        scannedParentPaths.clear();
        String[] pathsToScan;

        try {
            excludedFolders = AppGlobals.databaseHelper.getExcludedFolders();
            scanFolders = getScanFolders();
        } catch (Exception ex) {
            ex.printStackTrace();
            AppUtils.toastOnMainThread("Error in Folder scanner service. Please contact our support", this);
            return;
        }

        // Excluded paths go to the native walk only in the full mode; the folder-list mode relies
        // on the isPathAllowed check instead.
        String[] pathsToExclude = new String[excludedFolders.size()];
        for (int j = 0; j < excludedFolders.size(); j++) {
            ImageDatabaseHelper.FolderPathRecord excludedFolder = (ImageDatabaseHelper.FolderPathRecord) excludedFolders.get(j);
            pathsToExclude[j] = excludedFolder.path;
        }


        boolean completeScan = false;

        if (foldersToExclude != null) {
            scannedImages.clear();
            pathsToScan = null;

            for (String pathToScanPp : foldersToExclude) {

                // Listed folders are filtered by exclusions and dot/cache names only, not by
                // .nomedia files.
                if (!isPathAllowed(pathToScanPp, scanFolders, excludedFolders, true)) continue;


                PathFlagPair pfp = new PathFlagPair(pathToScanPp, false);
                pathsToCheck.add(pfp);
                // The array is replaced on each pass, so each loopFolders call walks one folder.
                // pathsToCheck keeps all of them for the single reconcile at the end.
                pathsToScan = new String[]{pfp.path};

                // respectNomedia is passed inverted, and the walk gets the folder's enabled flag
                // (false here), the same flag buildFolderFilter uses to add subfolders.
                nativeMethods.loopFolders("", AppGlobals.respectNomedia == false, AppGlobals.ignoreFilesStartingWithDot, AppGlobals.nativeScanFlag, pfp.enabled, -1, pathsToScan, null, null, this);

            }
        } else {
            foldersToRemove.clear();
            scannedImages.clear();

            ArrayList recentFolders = AppGlobals.databaseHelper.getRecentFolders();

			String[] recentFoldersInput =null;

            if (recentFolders.size() > 0) {
				ArrayList validRecentFolders = new ArrayList();
				for (int j = 0; j < recentFolders.size(); j++) {
					String recentFolder = (String) recentFolders.get(j);
					// Recent folders that no longer pass the full check lose their last-update
					// entry instead of being scanned.
					boolean pass = isExcludedPath(recentFolder, scanFolders, excludedFolders);
					if (pass) {
						validRecentFolders.add(recentFolder);
					} else {
						AppGlobals.databaseHelper.deleteFolderLastUpdate(recentFolder);
					}
				}

				if (validRecentFolders.size() > 0) {
					String[] lastUpdatedFoldersAs2D = new String[validRecentFolders.size()];
					pathsToScan = new String[validRecentFolders.size()];
					recentFoldersInput = pathsToScan;

					for (int j = 0; j < validRecentFolders.size(); j++) {
						String recentFolder = (String) validRecentFolders.get(j);
						lastUpdatedFoldersAs2D[j] = recentFolder;
						pathsToScan[j] = recentFolder;
						PathFlagPair pfp = new PathFlagPair(recentFolder, false);
						pathsToCheck.add(pfp);
					}

					nativeMethods.loopFolders("", AppGlobals.respectNomedia == false, AppGlobals.ignoreFilesStartingWithDot, AppGlobals.nativeScanFlag, false, -1, lastUpdatedFoldersAs2D, pathsToExclude, null, this);

					// Recent folders are reconciled right away with a filter on just those
					// folders. This call's rebuildFolderLastModifiedDates arrives as
					// forceWithLastModifiedDate.
					scanFolderList(false, pathsToCheck, true, rebuildFolderLastModifiedDates, rebuildIndexForDeletedImages, false);
					// Cleared so the final scanFolderList below runs unfiltered as a full scan.
					pathsToCheck.clear();
				}
			}
            completeScan = true;

            String[] foldersToScanInput = new String[scanFolders.size()];

            for (int j = 0; j < scanFolders.size(); j++) {
                PhotoDatabase.IdName scanFolder = (PhotoDatabase.IdName) scanFolders.get(j);
                foldersToScanInput[j] = scanFolder.name;
            }

            // Walks every scan folder with the enabled flag set and passes the recent folders as
            // an extra input. scannedImages is not cleared after the recent pass.
            nativeMethods.loopFolders("", AppGlobals.respectNomedia == false, AppGlobals.ignoreFilesStartingWithDot, AppGlobals.nativeScanFlag, true, -1, foldersToScanInput, pathsToExclude, recentFoldersInput, this);
        }



        scanFolderList(completeScan, pathsToCheck, false, rebuildFolderLastModifiedDates, rebuildIndexForDeletedImages, false);

        synchronized (scanLock) {
            scanning = false;
        }


        // Runs after the reconcile, so the last-update dates are written only once the images have
        // been stored.
        AppGlobals.databaseHelper.updateFolderLastUpdates(scannedParentPaths);
    }

    /**
     * scanningType 1 runs a MediaStore scan first, then a native pass; any other value runs only
     * the native pass. It always ends by broadcasting that scanning stopped, flagging a root
     * .nomedia file and calling AppUtils.notifyScanFinished.
     */
    public void scanAll(ArrayList recentFolders, boolean forceFullScan) {
        scannedImages.clear();
        folderModifiedTimes.clear();
        if (AppGlobals.scanningType == 1) {
            Log.i("BI", "MediaStore scanning...");
            // When .nomedia is respected, each scan folder root is walked through the folder-list
            // mode after MediaStore; an empty scan-folder list skips that pass.
            if (AppGlobals.respectNomedia) {

                scanWithRetry(this);

                ArrayList publicFolders = getScanFolders();
                ArrayList paths = new ArrayList();

                for (PhotoDatabase.IdName publicFolder : (ArrayList<PhotoDatabase.IdName>) publicFolders) {
                    PhotoDatabase.IdName item = publicFolder;
                    paths.add(item.name);
                }



                if (paths.size() > 0) {
                    loopScanFolders(paths, true, false, false);
                }
            } else {
                scanWithRetry(this);

                // Without .nomedia, rebuildIndexForDeletedImages is true, so the removal step
                // looks only at hidden rows.
                loopScanFolders(recentFolders, true, true, true);
            }
        } else {
            Log.i("BI", "Custom scanning...");
            loopScanFolders(recentFolders, forceFullScan, false, false);
        }

        final Intent intent2 = new Intent("com.evsario.photo.folderscannerworking");
        intent2.putExtra("folderScannerWorking", false);
        LocalBroadcastManager.getInstance(AppGlobals.appContext).sendBroadcast(intent2);


        if (hasNoMediaInScanFolders()) {
            final Intent intent3 = new Intent("com.evsario.photo.nomediaFileIsInRoot");
            LocalBroadcastManager.getInstance(AppGlobals.appContext).sendBroadcast(intent3);

        }


        AppUtils.notifyScanFinished();
    }

    @Override
    public void onFolderScanned(NativeFolderHolder folderHolder) {
        int count = folderHolder.foldersWithImagesPathsStr == null ? 0 : folderHolder.foldersWithImagesPathsStr.length;

        for (int j = 0; j < count; j++) {
            String path = folderHolder.foldersWithImagesPathsStr[j];
            File folder = new File(path);

            long lastModified = 0;
            if (folder.exists()) {
                lastModified = folder.lastModified();

            }

            folderModifiedTimes.put(path, lastModified);
        }





        // imagePathsStr and imageNamesStr are parallel arrays: entry i is the folder and name of
        // one file, and both must have at least imagePathsStr.length entries.
        for (int i = 0; i < folderHolder.imagePathsStr.length; i++) {
            int videoFlag = AppUtils.getMediaType(folderHolder.imagePathsStr[i] + "/" + folderHolder.imageNamesStr[i]);
            boolean isVideo = videoFlag == 2;
            String imagePath = folderHolder.imagePathsStr[i] + "/" + folderHolder.imageNamesStr[i];
            ImageFile imageFile = new ImageFile(imagePath, folderHolder.imageNamesStr[i], folderHolder.imagePathsStr[i], 0, 0, isHiddenPath(imagePath), isVideo);
            scannedImages.add(imageFile);
        }
    }

    @Override
    public void onFolderScanningFinished() {
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService handles queued intents one at a time on this worker thread.
        Thread.currentThread().setName("FolderScannerService");
        // Placeholder requests made by onStartCommand end here without scanning.
        if (intent != null && intent.getBooleanExtra("skipScan", false)) return;

        // Paths kept by removeDeletedImages, and the folders' hidden states, are cleared per request.
        AppGlobals.pathsToKeep.clear();
        hiddenFolders.clear();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Scanning requires all-files access
            if (!Environment.isExternalStorageManager()) {
                return;
            }
        }
        // No folder list means the full scan mode of loopScanFolders.
        ArrayList<String> foldersToProcess = intent != null ? intent.getStringArrayListExtra("foldersToProcess") : null;
        boolean forceFullScan = intent != null ? intent.getBooleanExtra("forceCheckLastModifiedDate", false) : false;
        // Cleared before scanning so a folderless request arriving during this scan is queued and
        // not collapsed.
        started = false;

        Bugsnag.leaveBreadcrumb("java Before Globals.folderScannerMutex");
        // The whole scan holds AppGlobals.folderScannerMutex, so other code synchronizing on it
        // waits until the scan finishes; the breadcrumbs show in crash reports where a scan
        // stopped.
        synchronized (AppGlobals.folderScannerMutex) {
            Bugsnag.leaveBreadcrumb("java start inside Globals.folderScannerMutex");
            try {
                Log.i("BI", "start scanning");


                scanAll(foldersToProcess, forceFullScan);
                Log.i("BI", "end scanning");


            } catch (SQLiteFullException ex) {
                ex.printStackTrace();
                AppUtils.toastOnMainThread("Not enough storage space. F-Stop can not work.", this);
            } catch (Exception ex) {
                ex.printStackTrace();
                AppUtils.toastOnMainThread("Error in onHandleIntent 2. Most likely there was crash in native code. Please contact support." + ex.getMessage(), this);

            }

            Bugsnag.leaveBreadcrumb("java end inside Globals.folderScannerMutex");
        }

        Bugsnag.leaveBreadcrumb("java After Globals.folderScannerMutex");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        ArrayList<String> foldersToProcess = null;
        try {
            // If reading the extra throws, the request counts as one without a folder list.
            foldersToProcess = intent != null ? intent.getStringArrayListExtra("foldersToProcess") : null;
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        // A request without a folder list is queued as an empty request, which onHandleIntent
        // skips, while an earlier one is still queued.
        // onHandleIntent clears started once it begins work, and requests with a folder list are
        // always queued.
        if (started && foldersToProcess == null) {
            // The placeholder still goes through super, so IntentService queues it and stops
            // itself by this startId after handling it.
            return super.onStartCommand(new Intent().putExtra("skipScan", true), flags, startId);
        }

        started = true;

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * With reset true the cache starts empty; with false, entries from the earlier call are kept
     * and new ones added. scanFolders must already be loaded.
     */
    public void refreshFolderCache(ArrayList imagesToSearch, boolean reset) {
        if (reset) folderCache.clear();

        HashSet startFolders = new HashSet();
        for (PhotoDatabase.IdName scanFolder : (ArrayList<PhotoDatabase.IdName>) scanFolders) {
            startFolders.add(scanFolder.name);
        }


        for (ImageFile imageFile : (ArrayList<ImageFile>) imagesToSearch) {

            AppUtils.addToFolderCache(imageFile, startFolders, excludedFolders, folderCache);
        }
    }


}
