/*
 * Brings the local database rows for one remote SMB folder in line with a fresh listing from
 * SmbFileOps.listFiles. syncFolder loads the cached images and subfolders for the path, runs
 * syncRemoteEntries for folders and then syncLocalEntries for files. Each pass inserts rows for
 * remote names missing locally and deletes rows whose names are gone remotely, matching by name
 * alone. The other static methods forward to SmbFileOps for download, upload, root path, listing
 * and a connection test.
 */
package app.cloud;

import app.database.ImageDatabaseHelper.PhotoInfo;
import com.evsario.photo.AppGlobals;
import com.evsario.photo.AppUtils;
import app.drive.FolderItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.hierynomus.mssmb2.SMBApiException;
import com.hierynomus.smbj.common.SMBRuntimeException;

public abstract class SmbSync extends CloudListFilter {
    public static boolean downloadFileForSync(String path, int id, int dbIndex) {
        return SmbFileOps.downloadFile(path, id, dbIndex);
    }

    public static String getRootPathOf(PhotoInfo is) {
        return SmbFileOps.getRootPath(is);
    }

    public static ArrayList listRemoteFiles(String path, int dbIndex) throws IOException {
        return SmbFileOps.listFiles(path, dbIndex);
    }

    /**
     * Syncs file rows: remote type 1 entries with no cached name are inserted, and cached items
     * whose name matches no remote entry are deleted. Returns true when anything was added or
     * removed.
     */
    public static boolean syncLocalEntries(String currentPath, ArrayList cachedFiles, List smbFiles, int dbIndex) {
        boolean res = false;
        List<CloudEntry> missingFiles = new ArrayList<CloudEntry>();
        final ArrayList<FolderItem> leftLocalFiles = new ArrayList<FolderItem>();

        // Keyed by name, so when two cached rows share a name the later one wins here; both are
        // still checked for deletion further down, because that loop walks the list.
        final Map<String, FolderItem> cachedIds = new HashMap<String, FolderItem>();
        for (Object o : cachedFiles) {
            final FolderItem lc = (FolderItem) o;
            cachedIds.put(lc.name, lc);
        }


        // ids holds every remote entry, folders included, so a cached file that shares a remote
        // folder's name is kept.
        final Map<String, CloudEntry> ids = new HashMap<String, CloudEntry>();
        for (Object o : smbFiles) {
            final CloudEntry lc = (CloudEntry) o;
            ids.put(lc.name, lc);
        }


        for (Object o : smbFiles) {
            final CloudEntry f = (CloudEntry) o;

            if (f.type != 1) {
                continue;
            }

            if (!cachedIds.containsKey(f.name)) {
                missingFiles.add(f);
                res = true;
            } else {
                final FolderItem cf = cachedIds.get(f.name);

                if (cf == null) {
                    continue;
                }
                if (cf.name == null || cf.name.equals(f.name)) {
                    continue;
                }
                AppGlobals.databaseHelper.renameCloudFolder(f.name, cf, dbIndex);

                res = true;
            }
        }

        for (Object o : missingFiles) {
            final CloudEntry e = (CloudEntry) o;

            // A getMediaType result of 2 is stored as type 1, and any other result as 0.
            int type = AppUtils.getMediaType(e.name) == 2 ? 1 : 0;

            // The full path is the path prefix of currentPath plus the name, and the listing's
            // serverModified supplies the timestamp.
            AppGlobals.databaseHelper.insertImageFull(AppUtils.getPathPrefix(currentPath) +
                            e.name, currentPath, e.name, 1, 0, e.size,
                    e.serverModified.getTime(), type, dbIndex, 3, null, null, 0);
        }

        for (Object o : cachedFiles) {
            final FolderItem f = (FolderItem) o;
            if (!ids.containsKey(f.name)) {
                leftLocalFiles.add(f);
                res = true;
            }
        }

        // Deletions run after all insertions, in a single call that covers every vanished row.
        AppGlobals.databaseHelper.deleteImages2(leftLocalFiles);

        return res;
    }

    /**
     * Both passes always run, because each result is stored before the two are combined, and
     * folders are handled before files.
     */
    public static boolean syncFolder(String currentPath, List smbFiles, int dbIndex) {
        boolean r1, r2;
        final ArrayList cachedFiles = AppGlobals.databaseHelper.getImagesInFolder(currentPath, dbIndex);
        final ArrayList cachedFolders = AppGlobals.databaseHelper.getFoldersByParentPath(currentPath, dbIndex);
        r1 = syncRemoteEntries(currentPath, cachedFolders, smbFiles, dbIndex);
        r2 = syncLocalEntries(currentPath, cachedFiles, smbFiles, dbIndex);
        return r2 || r1;
    }

    /**
     * Syncs subfolder rows: type 2 entries with no cached folder of the same name are inserted
     * under currentPath, and cached folders whose name is not a remote folder are deleted.
     */
    public static boolean syncRemoteEntries(String currentPath, ArrayList cachedFolders, List smbFiles, int dbIndex) {
        boolean res = false;

        final ArrayList<FolderItem> leftCachedFolders = new ArrayList<FolderItem>();
        final Map<String, CloudEntry> ids = new HashMap<String, CloudEntry>();
        final Map<String, FolderItem> cachedIds = new HashMap<String, FolderItem>();

        for (Object folder1 : cachedFolders) {
            FolderItem folder = (FolderItem) folder1;
            cachedIds.put(folder.name, folder);
        }

        for (Object o : smbFiles) {
            CloudEntry e = (CloudEntry) o;
            if (e.type == 2) {
                ids.put(e.name, e);
            }
        }


        List<CloudEntry> newFolders_ = new ArrayList<CloudEntry>();
        for (Object o : smbFiles) {
            CloudEntry f = (CloudEntry) o;

            if (f.type != 2) {
                continue;
            }

            if (!cachedIds.containsKey(f.name)) {
                newFolders_.add(f);
                res = true;
            }
        }

        for (Object newFolder : newFolders_) {
            CloudEntry f = (CloudEntry) newFolder;
            AppGlobals.databaseHelper.insertCloudFolder(f.name, currentPath, dbIndex, f.id, null);
        }


        // cached folders that no longer exist remotely are removed
        for (Object cachedFolder : cachedFolders) {
            final FolderItem folder = (FolderItem) cachedFolder;
            if (!ids.containsKey(folder.name)) {
                leftCachedFolders.add(folder);
                res = true;
            }
        }

        AppGlobals.databaseHelper.deleteCloudFolders(leftCachedFolders);
        return res;
    }

    /**
     * Returns true when the share listing succeeds. I/O, smbj API and smbj runtime failures are
     * printed and give false, while other runtime exceptions still propagate. The share argument
     * reaches checkConnection as its domain parameter.
     */
    public static boolean tryConnect(String host, String share, String userName, String passowrd) {
        try {
            SmbFileOps.checkConnection(host, share, userName, passowrd);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (SMBApiException e) {
            e.printStackTrace();
        } catch (SMBRuntimeException e) {
            e.printStackTrace();
        }
        return false;
    }

    public static boolean uploadFileForSync(String to, int id, int dbIndex) {
        return SmbFileOps.uploadFile(to, id, dbIndex);
    }
}
