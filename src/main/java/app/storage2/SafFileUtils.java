/*
 * Copies, deletes, renames and moves files and creates folders and ".nomedia" markers, sending
 * each operation either to plain java.io or, when the path starts with a storage volume root and
 * scoped storage is off, through the Storage Access Framework. A SAF path is resolved by finding
 * its volume root with StorageVolumes, then a persisted read and write tree permission whose root
 * name matches that root folder's name, then appending the path below the root to the tree's
 * document id. SAF copies write into a stream opened on a freshly created document, and both copy
 * routes may then set the modified time with setFileTime. setFileTime keeps write-access state in
 * AppGlobals across calls and can fall back to shell commands when root is enabled.
 */
package app.storage2;

import android.content.ContentResolver;
import android.content.Context;
import android.content.UriPermission;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.net.Uri;
import android.provider.DocumentsContract;

import androidx.documentfile.provider.DocumentFile;

import com.evsario.photo.AppGlobals;
import com.evsario.photo.Utils;

import app.storage.StorageUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public abstract class SafFileUtils {
    public static HashMap<String, String> cache = new HashMap<String, String>();

    /**
     * Returns the text before the last delimiter, or an empty string when the delimiter is absent;
     * "DCIM/Camera/a.jpg" gives "DCIM/Camera" and "a.jpg" gives "". The URI builders use it to
     * turn a file's relative path into its folder's relative path.
     */
    public static String substringBeforeLast(String text, String delimiter) {
        int i = text.lastIndexOf(delimiter);
        if (i == -1)
            return "";
        else
            return text.substring(0, i);
    }

    /**
     * Only names are compared, the display name of the tree's root document against the last path
     * element of rhs, so neither full paths nor volumes are checked. If the provider gives no
     * name, equals(null) yields false.
     */
    public static boolean isSameDocument(Context context, Uri lhs, File rhs) {
        final DocumentFile lhf = DocumentFile.fromTreeUri(context, lhs);
        if (rhs.getName().equals(lhf.getName()))
            return true;
        return false;
    }

    /**
     * Under scoped storage this is false for every path; otherwise it is true when path starts, as
     * plain text, with any root from StorageVolumes.getStoragePaths(). A null path or a null root
     * list gives false.
     */
    public static boolean isUnderSafRoot(String path) {
        if (StorageUtils.isScopedStorage())
            return false;

        boolean res = false;

        ArrayList<String> roots = StorageVolumes.getStoragePaths();
        if (roots != null) {
            for (String root : roots) {
                if (path != null && path.startsWith(root)) {
                    res = true;
                    break;
                }
            }
        }
        return res;
    }

    /**
     * No time is passed, so the destination's modified time is left as the copy leaves it.
     */
    public static boolean copyFile(File src, File dst) throws IOException {
        return copyFileWithTime(src, dst, null);
    }

    /**
     * The route is chosen from the destination path alone; the source is always read through
     * FileInputStream.
     */
    public static boolean copyFileWithTime(File src, File dst, Long time) throws IOException {
        if (isUnderSafRoot(dst.getAbsolutePath())) {
            return copyFileToDocument(src, dst, time);
        } else {
            return copyFileRaw(src, dst, time);
        }
    }

    /**
     * Copies in 50000-byte chunks until read returns 0 or -1, and closes neither stream. An
     * IOException gives false, possibly after part of the data was already written.
     */
    public static boolean copyStream(InputStream in, OutputStream out) {
        try {
            byte[] buffer = new byte[50000];
            int read;

            while ((read = in.read(buffer)) > 0)
                out.write(buffer, 0, read);
        } catch (IOException e) {
            return false;
        }

        return true;
    }

    /**
     * The caller's stream is closed in the finally block on every path, so it cannot be reused
     * after this call. A missing file gives false.
     */
    public static boolean copyFileToStream(String path, OutputStream out) {
        InputStream in = null;

        try {
            in = new FileInputStream(path);
            boolean ok = copyStream(in, out);
            return ok;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                if (in != null)
                    in.close();
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The output stream comes from openOutputStreamForFile, which first deletes any document
     * already at dst, so dst is replaced rather than appended to. A null stream means no matching
     * permission, no parent URI or a failed create.
     */
    public static boolean copyFileToDocument(File src, File dst, Long time) throws FileNotFoundException {
        OutputStream out = openOutputStreamForFile(dst);
        if (out == null) {
            return false;
        }

        InputStream in = null;

        try {
            in = new FileInputStream(src.getAbsolutePath());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            try {
                out.close();
            } catch (IOException e2) {
                e2.printStackTrace();
            }

            return false;
        }

        // Close and flush errors after the copy are printed but do not change the result returned.
        boolean ok = copyStream(in, out);

        try {
            in.close();
            out.flush();
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The time is set only after a successful copy and after the streams are closed.
        if (ok && time != null) {
            setFileTime(dst, time);
        }

        return ok;
    }

    /**
     * Never returns false: any failure closes the streams opened so far and rethrows. The time is
     * applied after both streams are closed, so no later write follows it.
     */
    public static boolean copyFileRaw(File src, File dst, Long time) throws IOException {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(src);
            out = new FileOutputStream(dst);
            byte[] buf = new byte[50000];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        } catch (Throwable e) {
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.close();
            }
            throw e;
        }
        in.close();
        out.close();
        if (time != null) {
            setFileTime(dst, time);
        }
        return true;
    }

    /**
     * Reads at most 50000 bytes per call into a 50001-byte buffer until -1. The caller's stream is
     * closed only when the whole copy succeeds.
     */
    public static boolean copyFileContents(OutputStream stream, String path) {
        InputStream in = null;
        boolean res = false;
        byte[] b = new byte[50001];
        try {
            in = new BufferedInputStream(new FileInputStream(new File(path)));

            int len = 0;
            while ((len = in.read(b, 0, 50000)) != -1)
                stream.write(b, 0, len);
            in.close();
            stream.close();
            res = true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
            }
        }

        return res;
    }

    /**
     * dest is the folder that receives the marker. Its path must be strictly longer than the
     * volume root, because substring(rootPath.length() + 1) throws when dest is the root itself.
     */
    public static boolean createNoMediaFile(File dest) throws FileNotFoundException {
        if (isUnderSafRoot(dest.getAbsolutePath())) {
            final String rootPath = StorageVolumes.findStorageRoot(dest.getAbsolutePath());
            final DocumentFile rootDocumentFile = getDocumentFileForPath(rootPath);

            if (rootDocumentFile != null) {
                // isFolder is false, so the URI names dest itself, which is then used as the
                // parent for the new document.
                Uri someUri = buildDocumentUri(dest.getAbsolutePath().substring(rootPath.length() + 1), rootPath, rootDocumentFile.getUri(), false);
                if (someUri == null)
                    return false;

                String filename = ".nomedia";
                // The SAF branch reports false whether or not the document was created
                DocumentsContract.createDocument(AppGlobals.appContext.getContentResolver(), someUri, "application/octet-stream", filename);
            }
        } else {
            return createNoMediaInDir(dest.getAbsolutePath());
        }

        return false;
    }

    /**
     * Returns true when the marker already exists or createNewFile returns normally; only an
     * IOException gives false.
     */
    public static boolean createNoMediaInDir(String dest) {
        boolean success = true;

        File file = new File(dest + "/.nomedia");

        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                success = false;
            }
        }

        return success;
    }

    /**
     * In the SAF branch a file that is absent afterwards counts as deleted, whatever the provider
     * answered. A missing tree permission or a null URI gives false.
     */
    public static boolean deleteFile(File dest) {
        boolean success = false;
        if (isUnderSafRoot(dest.getAbsolutePath())) {
            final String rootPath = StorageVolumes.findStorageRoot(dest.getAbsolutePath());
            final DocumentFile rootDocumentFile = getDocumentFileForPath(rootPath);

            if (rootDocumentFile == null)
                return false;

            Uri someUri = getDocumentUri(dest);
            if (someUri != null) {
                try {
                    if (dest.exists()) {
                        success = DocumentsContract.deleteDocument(AppGlobals.appContext.getContentResolver(), someUri);
                        if (!success) {
                            // Count it as deleted if the file is gone anyway
                            if (!dest.exists()) {
                                success = true;
                            }
                        }
                    } else
                        success = true;
                } catch (FileNotFoundException e) {
                    // The URI is kept in AppGlobals.lastPath, and the delete is still reported as
                    // done.
                    AppGlobals.lastPath = "URI=" + someUri.toString();
                    success = true;
                } catch (IllegalArgumentException | IllegalStateException e1) {
                    success = !dest.exists();
                } catch (SecurityException e2) {
                    if (!dest.exists())
                        success = true;
                }

            }
        } else {
            success = deleteLocalFile(dest);
        }

        {
            dest.lastModified();
        }

        return success;
    }

    public static boolean deleteLocalFile(File dest) {
        return dest.delete();
    }

    /**
     * Builds the URI that lists the children of a document rather than the document itself; with
     * isFolder the last path segment is dropped first. The child id is the tree id with relPath
     * appended directly, with no separator added, and the authority is fixed to the external
     * storage provider.
     */
    public static Uri buildChildDocumentUri(String relPath, Uri treeUri, boolean isFolder) {
        if (isFolder)
            relPath = substringBeforeLast(relPath, "/");
        String treeId = DocumentsContract.getTreeDocumentId(treeUri);
        Uri targetTreeUri = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", treeId);
        final Uri someUri = DocumentsContract.buildChildDocumentsUriUsingTree(targetTreeUri, treeId + relPath);
        return someUri;
    }

    /**
     * Every returned row's display name is compared with displayName in code, and the first equal
     * row's id becomes a document URI under treeUri. No match, a null cursor or any Throwable
     * gives null, and the cursor is closed on every path.
     */
    public static Uri findDocumentUriByName(ContentResolver contentResolver, Uri childrenUri, Uri treeUri, String displayName) {
        Cursor cursor = null;
        try {
            cursor = contentResolver.query(
                    childrenUri,
                    new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME},
                    DocumentsContract.Document.COLUMN_DISPLAY_NAME + " = " + "'?'", new String[]{displayName}
                    , null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    if (cursor.getString(1).equals(displayName)) {

                        Uri documentUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, cursor.getString(0));
                        cursor.close();
                        return documentUri;
                    }
                } while (cursor.moveToNext());
                cursor.close();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
        return null;
    }

    /**
     * Produces the 15 character "yyyyMMddHHmm.ss" form that touch -t takes, in the default time
     * zone.
     */
    public static String formatTouchTimestamp(long time) {
        Date originalDate = new Date(time);
        Calendar cal = Calendar.getInstance();
        cal.setTime(originalDate);

        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DAY_OF_MONTH);
        // Calendar.YEAR already gives the full year, so this branch only changes years below 1000.
        if (year < 1000)
            year += 1900;
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);
        int second = cal.get(Calendar.SECOND);

        DecimalFormat df = new DecimalFormat("0000");
        DecimalFormat df2 = new DecimalFormat("00");
        // Worked case: time 0 in the UTC zone gives year 1970, month 0 + 1 = 1 and the rest zero,
        // which is "197001010000.00".
        return df.format(year) + df2.format(month) + df2.format(day) + df2.format(hour) + df2.format(minute) + "." + df2.format(second);
    }

    /**
     * Null when no persisted permission matches rootPath's folder name.
     */
    public static DocumentFile getDocumentFileForPath(String rootPath) {
        final DocumentFile rootDocumentFile;
        {
            final Uri rootUri = findPersistedUri(rootPath);
            if (rootUri != null) {
                rootDocumentFile = DocumentFile.fromTreeUri(AppGlobals.appContext, rootUri);
            } else
                return null;
        }
        return rootDocumentFile;
    }

    /**
     * Skips permissions that lack read or write access or report Long.MIN_VALUE as their persisted
     * time, and returns the first remaining one whose tree root name equals rootPath's last
     * element, so list order decides between trees with the same name.
     */
    public static Uri findPersistedUri(String rootPath) {
        final List<UriPermission> persistedPermissions = AppGlobals.appContext.getContentResolver().getPersistedUriPermissions();
        File destFile = new File(rootPath);

        for (UriPermission p : persistedPermissions) {
            if (Long.MIN_VALUE == p.getPersistedTime() || !p.isWritePermission() || !p.isReadPermission())
                continue;

            if (isSameDocument(AppGlobals.appContext, p.getUri(), destFile))
                return p.getUri();
        }
        return null;
    }

    /**
     * dest must lie strictly below its volume root. The returned stream belongs to the caller, who
     * must close it; FileNotFoundException from createDocument is passed on to the caller.
     */
    public static OutputStream openOutputStreamForFile(File dest) throws FileNotFoundException {
        final String rootPath = StorageVolumes.findStorageRoot(dest.getAbsolutePath());
        final DocumentFile rootDocumentFile = getDocumentFileForPath(rootPath);

        if (rootDocumentFile == null)
            return null;

        // With isFolder true this is the URI of dest's parent folder, where the new document is
        // created.
        Uri someUri = buildDocumentUri(dest.getAbsolutePath().substring(rootPath.length() + 1), rootPath, rootDocumentFile.getUri(), true);
        if (someUri == null)
            return null;

        // Check to see if destDocumentFile exists
        if (dest.exists()) {
            // The same relative path without isFolder names dest itself, so its existence can be
            // checked through the provider as well as through java.io.
            final Uri destUri = buildDocumentUri(dest.getAbsolutePath().substring(rootPath.length() + 1), rootPath, rootDocumentFile.getUri(), false);
            final DocumentFile destDocumentFile = DocumentFile.fromSingleUri(AppGlobals.appContext, destUri);
            long last = destDocumentFile.lastModified();
            if (destDocumentFile.exists()) {
                // If it exists we first have to delete it
                if (!deleteFile(dest))
                    return null;
            }
        }

        String pieces[] = dest.getAbsolutePath().substring(rootPath.length() + 1).split("/");
        String filename = pieces[pieces.length - 1];
        Uri child;
        try {
            // The new document takes the last path segment as its name.
            child = DocumentsContract.createDocument(AppGlobals.appContext.getContentResolver(), someUri, "application/octet-stream", filename);
        } catch (SecurityException e) {
            // No permissions to write
            e.printStackTrace();
            return null;
        } catch (IllegalArgumentException e1) {
            e1.printStackTrace();
            // When the create is refused with IllegalArgumentException, the parent's children are
            // listed and an existing document with the same name is written to instead; if none is
            // found, null is returned.
            Uri childrenUri = buildChildDocumentUri(dest.getAbsolutePath().substring(rootPath.length() + 1), rootDocumentFile.getUri(), true);
            child = findDocumentUriByName(AppGlobals.appContext.getContentResolver(), childrenUri, someUri, filename);
        }
        if (child == null)
            return null;

        OutputStream out = null;
        try {
            // FileNotFoundException gives null; any other exception first records dest, the file
            // name and the parent URI in AppGlobals.lastPath, then is rethrown.
            out = AppGlobals.appContext.getContentResolver().openOutputStream(child);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (Exception e2) {
            AppGlobals.lastPath = "dest=" + dest.getAbsolutePath() + ", filename=" + filename + ", someUri=" + someUri;
            throw e2;
        }

        return out;
    }

    /**
     * Document URI of dest itself, or null when no persisted permission matches its volume root.
     */
    public static Uri getDocumentUri(File dest) {
        String destPath = dest.getAbsolutePath();
        final String rootPath = StorageVolumes.findStorageRoot(dest.getAbsolutePath());
        final DocumentFile rootDocumentFile = getDocumentFileForPath(rootPath);

        if (rootDocumentFile != null) {
            return buildDocumentUri(destPath.substring(rootPath.length() + 1), rootPath, rootDocumentFile.getUri(), false);
        }

        return null;
    }

    /**
     * The document id is the tree id followed directly by relPath; with isFolder,
     * "DCIM/Camera/a.jpg" becomes treeId + "DCIM/Camera", naming the folder. The tree is rebuilt
     * under the fixed external storage authority.
     */
    public static Uri buildDocumentUri(String relPath, String rootPath, Uri treeUri, boolean isFolder) {
        if (isFolder)
            relPath = substringBeforeLast(relPath, "/");
        String treeId = DocumentsContract.getTreeDocumentId(treeUri);
        Uri targetTreeUri = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", treeId);
        final Uri someUri = DocumentsContract.buildDocumentUriUsingTree(targetTreeUri, treeId + relPath);
        return someUri;
    }

    /**
     * Creates only the last segment of dstDir, inside its parent's document, so the parent must
     * already exist. Success means createDocument returned a non-null URI; exceptions other than
     * the two caught here propagate.
     */
    public static boolean createDirectoryDocument(String dstDir) {
        boolean success = false;

        //Find the first path in persistedPermission that dstDir matches
        String destPath = dstDir;

        final String rootPath = StorageVolumes.findStorageRoot(destPath);
        final DocumentFile rootDocumentFile = getDocumentFileForPath(rootPath);

        if (rootDocumentFile == null)
            return false;

        Uri someUri = buildDocumentUri(destPath.substring(rootPath.length() + 1), rootPath, rootDocumentFile.getUri(), true);
        if (someUri != null) {
            String pieces[] = dstDir.substring(rootPath.length() + 1).split("/");
            String filename = pieces[pieces.length - 1];
            try {
                Uri childUri = DocumentsContract.createDocument(AppGlobals.appContext.getContentResolver(), someUri, DocumentsContract.Document.MIME_TYPE_DIR, filename);
                success = childUri != null;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IllegalStateException e1) {
                e1.printStackTrace();
            }
        }

        return success;
    }

    /**
     * The SAF or java.io route is chosen from the same volume-root test used by the copy methods.
     */
    public static boolean makeDirectories(File dest) {
        if (isUnderSafRoot(dest.getAbsolutePath())) {
            return makeDirectoryPath(dest.getAbsolutePath());
        } else {
            return dest.mkdirs();
        }
    }

    /**
     * Recurses up to the first existing ancestor, then creates each missing level from the top
     * down as the calls return. With /root/A existing, /root/A/B/C first recurses on /root/A/B,
     * creates B, then creates C. Existence is checked with java.io.File, while creation goes
     * through SAF.
     */
    public static boolean makeDirectoryPath(String dstPath) {
        //Check if it already exists, if not, make it
        if (dstPath.equals("")) {
            return false;
        }

        File f = new File(dstPath);
        if (f.exists()) {
            // An existing path counts as made only if it is a directory.
            return f.isDirectory();
        }

        File parentDir = f.getParentFile();
        if (parentDir == null) {
            return false;
        } else if (parentDir.exists()) {
            return createDirectoryDocument(dstPath);
        } else if (makeDirectoryPath(parentDir.getAbsolutePath())) {
            return createDirectoryDocument(dstPath);
        } else {
            return false;
        }
    }

    /**
     * True when the path lies under a volume root but no persisted read and write tree matches
     * that root, meaning SAF writes there would fail.
     */
    public static boolean needsSafPermission(String path) {
        final boolean res = isUnderSafRoot(path) && SafFileUtils.getDocumentFileForPath(StorageVolumes.findStorageRoot(path)) == null;
        return res;
    }

    /**
     * In the SAF branch the URI is built from src, and renameDocument changes only the display
     * name to dest.getName(), so the folder in dest is not applied. That branch returns early, so
     * only the java.io route runs the media scan on both paths.
     */
    public static boolean renameFile(File src, File dest) {
        boolean success = false;
        if (isUnderSafRoot(dest.getAbsolutePath())) {
            final String rootPath = StorageVolumes.findStorageRoot(dest.getAbsolutePath());
            final DocumentFile rootDocumentFile = getDocumentFileForPath(rootPath);

            if (rootDocumentFile == null)
                return false;

            Uri someUri = buildDocumentUri(src.getAbsolutePath().substring(rootPath.length() + 1), rootPath, rootDocumentFile.getUri(), false);

            if (someUri != null) {
                Uri newUri = null;
                try {
                    newUri = DocumentsContract.renameDocument(AppGlobals.appContext.getContentResolver(), someUri, dest.getName());
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (SQLiteConstraintException e) {
                    e.printStackTrace();
                }
                // && binds tighter than ||, so this is true when a new URI came back or, failing
                // that, when dest exists anyway.
                if (newUri == null && dest.exists() || newUri != null)
                    success = true;
                return success;
            }
        } else {
            success = src.renameTo(dest);
        }

        if (success) {
            Utils.scanFile(src.getAbsolutePath());
            Utils.scanFile(dest.getAbsolutePath());
        }

        return success;
    }

    /**
     * The SAF branch renames in place when both files share a parent, and otherwise copies then
     * deletes. The java.io branch rescans dest's parent folder whether or not renameTo succeeded.
     */
    public static boolean moveFile(File src, File dest) {
        boolean success = false;
        if (isUnderSafRoot(dest.getAbsolutePath())) {
            final String rootPath = StorageVolumes.findStorageRoot(dest.getAbsolutePath());
            final DocumentFile rootDocumentFile = getDocumentFileForPath(rootPath);

            if (rootDocumentFile == null)
                return false;

            // renameDocument cannot change the folder, so a move to another folder copies and deletes.
            if (!dest.getAbsoluteFile().getParentFile().equals(src.getAbsoluteFile().getParentFile())) {
                try {
                    // Short-circuit evaluation deletes the source only after the copy returned
                    // true; copyFile picks its own route from dest again.
                    success = copyFile(src, dest) && deleteFile(src);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return success;
            }

            Uri someUri = buildDocumentUri(src.getAbsolutePath().substring(rootPath.length() + 1), rootPath, rootDocumentFile.getUri(), false);
            if (someUri != null) {
                Uri newUri;
                try {
                    newUri = DocumentsContract.renameDocument(AppGlobals.appContext.getContentResolver(), someUri, dest.getName());
                    if (newUri != null)
                        success = true;
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    // A FileNotFoundException still counts as success when dest is present
                    // afterwards.
                    if (dest.exists())
                        success = true;
                } catch (SQLiteConstraintException e) {
                    e.printStackTrace();
                } catch (IllegalStateException e) {
                }
            }
        } else {
            success = src.renameTo(dest);
            final ArrayList<String> filesToRescan = new ArrayList<String>();
            filesToRescan.add(dest.getParent());
            Utils.rescanFolders(filesToRescan);
        }

        return success;
    }

    /**
     * Places the file in one of two exclusive zones: inFolder, under AppGlobals.lastSearchText, or
     * inAlbum, under its volume root but not inFolder. Each zone has a three-state flag for
     * File.setLastModified and another for the shell route, and a route marked CANT_WRITE is not
     * tried again. A file in neither zone is left untouched.
     */
    public static void setFileTime(File file, long time) {
        if (AppGlobals.lastSearchText == null) {
            // Fills the shared search path once from the default path, or with an empty string
            // when none exists, which leaves inFolder false.
            AppGlobals.lastSearchText = StorageVolumes.getDefaultPath();
            if (AppGlobals.lastSearchText == null) {
                AppGlobals.lastSearchText = "";
            }
        }

        String albumRoot = StorageVolumes.findStorageRoot(file.getAbsolutePath());

        boolean inFolder = AppGlobals.lastSearchText != null && !AppGlobals.lastSearchText.equals("") && file.getAbsolutePath().startsWith(AppGlobals.lastSearchText);
        boolean inAlbum = !inFolder && albumRoot != null && !albumRoot.equals("") && file.getAbsolutePath().startsWith(albumRoot);

        boolean res = false;

        // && binds tighter than ||, so each zone is gated only by its own flag; the result then
        // overwrites that zone's flag, so one later success can turn CANT_WRITE back into
        // CAN_WRITE.
        if (inFolder && AppGlobals.writeAccessFolder != AppGlobals.WriteAccess.CANT_WRITE || inAlbum && AppGlobals.writeAccessAlbum != AppGlobals.WriteAccess.CANT_WRITE) {
            res = file.setLastModified(time);
            if (inFolder)
                AppGlobals.writeAccessFolder = res ? AppGlobals.WriteAccess.CAN_WRITE : AppGlobals.WriteAccess.CANT_WRITE;
            if (inAlbum)
                AppGlobals.writeAccessAlbum = res ? AppGlobals.WriteAccess.CAN_WRITE : AppGlobals.WriteAccess.CANT_WRITE;
        }

        // Fall back to setting the time through shell commands
        if (!res && AppGlobals.rootEnabled && (inFolder && AppGlobals.writeAccessProtected != AppGlobals.WriteAccess.CANT_WRITE || inAlbum && AppGlobals.writeAccessRecycle != AppGlobals.WriteAccess.CANT_WRITE)) {
            try {
                String timeStr = formatTouchTimestamp(time);
                // Quote the path so that it is passed to the shell as a single argument
                String quotedPath = "'" + file.getAbsolutePath().replace("'", "'\\''") + "'";
                // The remount command runs before touch, and -a -m sets both the access and the
                // modification time. Any exception is ignored, because the outcome is judged by
                // reading the time back.
                ArrayList<String> arr = new ArrayList<String>(Arrays.asList(
                        "mount -o remount,rw /system\n",
                        "touch -a -m -t " + timeStr + " " + quotedPath + " " + "\n"));
                Utils.runShellCommands(arr);
            } catch (Exception ignored) {
            }

            // Whether the shell route works is decided once, by reading the time back in whole
            // seconds, since touch sets no milliseconds. A known state is never overwritten here.
            if (inFolder && AppGlobals.writeAccessProtected == AppGlobals.WriteAccess.UNKNOWN) {
                // With time 1700000123456 and a read-back of 1700000123000, both give 1700000123
                // seconds, so the route is marked CAN_WRITE.
                AppGlobals.writeAccessProtected = file.lastModified() / 1000 == time / 1000 ? AppGlobals.WriteAccess.CAN_WRITE : AppGlobals.WriteAccess.CANT_WRITE;
            }
            if (inAlbum && AppGlobals.writeAccessRecycle == AppGlobals.WriteAccess.UNKNOWN) {
                AppGlobals.writeAccessRecycle = file.lastModified() / 1000 == time / 1000 ? AppGlobals.WriteAccess.CAN_WRITE : AppGlobals.WriteAccess.CANT_WRITE;
            }
        }
    }
}
