/*
 * Restores the app's SQLite database from a backup file and starts new backup files.
 * prepareRestore creates an empty database file in the backup directory and passes this object,
 * with its table-name list, to ImageDatabase.backupDatabase. restoreBackup holds AppState.scanLock
 * for the whole restore. It first checks the backup's schema version and its Image table, then
 * stages a copy next to the live database and swaps the files by renaming. At each failed step it
 * puts the old file back and reopens it. After a successful swap it writes the stored preference
 * sets back and restarts loading, scanning and the database updater.
 */
package com.evsario.photo;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import app.data.MenuConfig;
import app.database.ImageDatabaseHelper;
import app.database.ImageDatabase;
import app.exceptions.BackupException;
import app.storage.SafFileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class BackupRestorer {
    /**
     * Filled by the constructor in a fixed order; public, and handed out with this object to
     * ImageDatabase.backupDatabase in prepareRestore.
     */
    public ArrayList<String> tableNames = new ArrayList<String>();

    public BackupRestorer() {
        initTableNames();
    }

    /**
     * Removes a database together with its SQLite side files, so a stale log or journal is never
     * paired with a different database that later takes the same name.
     */
    private void deleteDatabase(File dbFile) {
        dbFile.delete();
        deleteJournalFiles(dbFile);
    }

    /**
     * SQLite keeps the write-ahead log, the shared-memory index and the rollback journal next to
     * the database, named by appending -wal, -shm and -journal. Delete results are ignored, so
     * files that don't exist are fine.
     */
    private void deleteJournalFiles(File dbFile) {
        new File(dbFile.getAbsolutePath() + "-wal").delete();
        new File(dbFile.getAbsolutePath() + "-shm").delete();
        new File(dbFile.getAbsolutePath() + "-journal").delete();
    }

    /**
     * Appends 22 names without clearing first, so calling it again after construction would add
     * each name a second time.
     */
    public void initTableNames() {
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

    /**
     * Deletes any file already at the target name so the backup starts from an empty database;
     * mkdirs first makes sure the directory exists. Example: backup path /x/Backups and name a.db
     * give /x/Backups/a.db.
     */
    public void prepareRestore(String backupFileName, boolean performBackup) {

        String backupDirectoryPath = AppState.getBackupPath();
        SafFileUtils.mkdirs(new File(backupDirectoryPath));

        String path = backupDirectoryPath + "/" + backupFileName;

        new File(path).delete();

        ImageDatabase mediaDatabase = new ImageDatabase(path);
        mediaDatabase.backupDatabase(this, performBackup);
    }

    /**
     * Returns true only when the backup has replaced the live file and opened. It returns false if
     * the live database can't be opened, the copy or a rename fails, the restored file won't open,
     * or an IOException occurs. A newer schema version or a missing Image table throws
     * BackupException before any file is touched.
     */
    public boolean restoreBackup(String backupFilePath) throws BackupException {
        synchronized(AppState.scanLock) {
            try {
                if (AppState.storageHelper.ensureDatabaseOpen()) {
                    // The live schema version is the upper bound for a backup: a live version of
                    // 12 accepts backups of version 12 or lower.
                    int version = AppState.storageHelper.database.getVersion();

                    // Opens the backup through a separate helper, so it is checked without
                    // touching the live connection; the finally block closes it whether the check
                    // passes or throws.
                    ImageDatabaseHelper tempDatabasehelper = new ImageDatabaseHelper(AppState.appContext, backupFilePath);

                    try {
                        SQLiteDatabase backuppedDatabase = tempDatabasehelper.getWritableDatabase();

                        if (backuppedDatabase.getVersion() > version)
                            throw new BackupException(R.string.general_errorAppToOldForThisBackup);

                        if (!ImageDatabaseHelper.tableExists(backuppedDatabase, "Image")) {
                            throw new BackupException("Invalid backup database: Image table is missing");
                        }
                    } finally {
                        tempDatabasehelper.close();
                    }

                    // Prepare the new database file and the old one
                    String dataFilePath = AppState.getDataFilePath();
                    // The live file is parked as .restore-old and the backup copy is staged as
                    // .bk.
                    File oldDatabaseFile = new File(dataFilePath + ".restore-old");
                    File newDatabaseFile = new File(dataFilePath + ".bk");
                    // Leftovers from an earlier attempt are deleted first, so the copy and the
                    // renames start from clean names.
                    deleteDatabase(newDatabaseFile);
                    deleteDatabase(oldDatabaseFile);

                    // The backup is copied rather than moved, so the chosen file stays intact; if
                    // the copy fails, the live database is still open and untouched.
                    if (!SafFileUtils.copyFile(new File(backupFilePath), newDatabaseFile))
                        return false;

                    // The live connection is closed and cleared before its file is renamed, so no
                    // handle stays on the file being replaced.
                    AppState.storageHelper.database.close();
                    AppState.storageHelper.database = null;

                    File currentDatabaseFile = new File(dataFilePath);
                    if (!currentDatabaseFile.renameTo(oldDatabaseFile)) {
                        // The current database could not be moved aside:
                        // delete the copied backup and reopen the current database
                        deleteDatabase(newDatabaseFile);
                        AppState.storageHelper.open(AppState.appContext);
                        return false;
                    }
                    // Side files of the old database are deleted, so the incoming file is not
                    // opened together with the old one's log or journal.
                    deleteJournalFiles(currentDatabaseFile);

                    // If this rename fails, .restore-old is renamed back; the .bk copy stays on
                    // disk until the next restore's cleanup deletes it.
                    if (!newDatabaseFile.renameTo(currentDatabaseFile)) {
                        // The copied backup could not take the database's place:
                        // put the old database back
                        oldDatabaseFile.renameTo(currentDatabaseFile);
                        AppState.storageHelper.open(AppState.appContext);
                        return false;
                    }

                    if (!AppState.storageHelper.ensureDatabaseOpen()) {
                        // The restored database cannot be opened:
                        // delete it, restore the old one
                        deleteDatabase(currentDatabaseFile);
                        oldDatabaseFile.renameTo(currentDatabaseFile);
                        AppState.storageHelper.open(AppState.appContext);
                        return false;
                    }

                    // Restore successful, delete the old database file
                    deleteDatabase(oldDatabaseFile);

                    // A missing savedThumbnails value, or any value other than "1", resets
                    // IsProcessed on every Image row. A backup that stores "1" keeps its flags.
                    String savedThumbs = AppState.storageHelper.getKeyValue("savedThumbnails");
                    AppState.storageHelper.getKeyValue("backupVersion");
                    AppState.storageHelper.getKeyValue("SDCardAndUSBRoots");
                    if (savedThumbs == null || !savedThumbs.equals("1")) {
                        AppState.storageHelper.database.execSQL("update Image set IsProcessed=0");
                    }

                    // shared preferences
                    byte[] buf = AppState.storageHelper.getKeyValueBytes("sharedPreferences");
                    // Each preference set is stored in the restored database as a byte blob under
                    // its own key and written back into the matching SharedPreferences file. The
                    // menu set is optional: it is applied, and the cached menus reset, only when
                    // its key exists.
                    SharedPreferences preferences = AppState.appContext.getSharedPreferences("preferences", Context.MODE_PRIVATE);
                    Utils.restorePreferences(preferences, buf);

                    // default shared preferences
                    buf = AppState.storageHelper.getKeyValueBytes("defaultSharedPreferences");
                    preferences = PreferenceManager.getDefaultSharedPreferences(AppState.appContext);
                    Utils.restorePreferences(preferences, buf);

                    // menu shared preferences
                    buf = AppState.storageHelper.getKeyValueBytes("menuSharedPreferences");
                    if (buf != null) {
                        preferences = AppState.appContext.getSharedPreferences(MenuConfig.prefsFileName, Context.MODE_PRIVATE);
                        Utils.restorePreferences(preferences, buf);
                        MenuConfig.resetCachedMenus();
                    }

                    // Marks loaded data as stale and reloads settings from the restored
                    // preferences before the scanner and the updater run against the new file.
                    AppState.dataLoaded = false;
                    AppState.reloadSettings();

                    AppState.mediaScanner.refresh(AppState.appContext);
                    AppState.startDatabaseUpdater();

                    return true;
                }
            } catch (IOException e) {
                // The trace is only printed; execution then falls through to return false.
                e.printStackTrace();
            }
        }

        return false;
    }
}
