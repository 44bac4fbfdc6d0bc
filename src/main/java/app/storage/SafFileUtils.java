/*
 * Copies, deletes and renames files, creates directories and .nomedia files, and sets modification
 * times, choosing for each path between plain java.io.File calls and the Storage Access Framework.
 * needsSafAccess picks the route: when StorageUtils.hasAllFilesAccess() is false and the path
 * starts with a path from StorageVolumes.getAllVolumePaths(), the SAF route is used. That route
 * looks for a persisted tree permission with read and write access whose root display name equals
 * the volume folder's name. It then builds document URIs by appending the path relative to the
 * volume to the tree's document id, and changes files through DocumentsContract with the
 * AppState.appContext content resolver. setLastModifiedSafe keeps write-access flags in AppState,
 * so its outcome steers later calls.
 */
package app.storage;

import android.content.ContentResolver;
import android.content.Context;
import android.content.UriPermission;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.net.Uri;
import android.provider.DocumentsContract;

import com.evsario.photo.AppState;
import com.evsario.photo.Utils;

import androidx.documentfile.provider.DocumentFile;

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

/**
 * Every member is static; as an abstract class it cannot be instantiated directly.
 */
public abstract class SafFileUtils {
    public static HashMap cache = new HashMap<>();

    /**
     * Returns the text before the last separator, or "" when there is none. For example,
     * "DCIM/Camera/a.jpg" with "/" gives "DCIM/Camera", and "a.jpg" gives "". In the "" case,
     * buildDocumentUri resolves to the tree root itself.
     */
    public static String substringBeforeLast(String str, String separator) {
        final int pos = str.lastIndexOf(separator);
        if (pos == -1)
            return "";
        return str.substring(0, pos);
    }

    /**
     * Compares only the last segment of file's path with the display name of the tree URI's root.
     * So volume "/storage/XYZ" matches a tree whose root is named "XYZ".
     */
    public static boolean matchesDocumentName(Context context, Uri uri, File file) {
        final DocumentFile documentFileInfo = DocumentFile.fromTreeUri(context, uri);
        return file.getName().equals(documentFileInfo.getName());
    }

    /**
     * Plain prefix test against each volume path. A null path or a null volume list gives false,
     * and so does a granted all-files access, which is checked first.
     */
    public static boolean needsSafAccess(String path) {
        if (StorageUtils.hasAllFilesAccess())
            return false;

        ArrayList<String> availableVolumes = StorageVolumes.getAllVolumePaths();
        if (availableVolumes != null) {
            for (String volume : availableVolumes) {
                if (path != null && path.startsWith(volume)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Same as copyFileWithTime with no timestamp, so the destination keeps whatever time the write
     * gives it.
     */
    public static boolean copyFile(File src, File dst) throws IOException {
        return copyFileWithTime(src, dst, null);
    }

    /**
     * The route depends on the destination path alone. The source is always read through
     * FileInputStream.
     */
    public static boolean copyFileWithTime(File src, File dst, Long lastModified) throws IOException {
        if (SafFileUtils.needsSafAccess(dst.getAbsolutePath())) {
            return copyFileViaDocument(src, dst, lastModified);
        } else {
            return SafFileUtils.copyFileRaw(src, dst, lastModified);
        }
    }

    /**
     * Neither stream is closed here, so the caller still owns both. Any IOException during reading
     * or writing turns into false.
     */
    public static boolean copyStream(InputStream in, OutputStream out) {
        try {
            byte[] buf = new byte[50000];
            int len;
            // The loop ends when read returns -1 at end of stream. A return of 0 also ends it.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }

        } catch (IOException e) {
            return false;
        }
        return true;
    }

    /**
     * Reads the named file into out and closes both streams in every case, so out cannot be used
     * after this call. A missing file gives false.
     */
    public static boolean copyFileToStream(String filename, OutputStream out) {
        InputStream in = null;

        boolean ret = true;
        try {
            in = new FileInputStream(filename);

            ret = copyStream(in, out);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            ret = false;
        } finally {
            try {
                if (in != null)
                    in.close();
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return ret;
    }

    /**
     * Opens the SAF output before touching the source. Both streams are closed here, and errors on
     * close are only printed, so they do not change the result.
     */
    public static boolean copyFileViaDocument(File src, File dst, Long lastModified) throws FileNotFoundException {
        // This may already have deleted an existing destination and created a new empty document.
        // A null means no persisted tree, a failed delete or a failed create.
        OutputStream outputStream = openOutputStreamSaf(dst);
        if (outputStream == null) {
            return false;
        }

        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream(src.getAbsolutePath());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            try {
                outputStream.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            return false;
        }

        // The result reflects only the byte copy, because a failed flush or close further down is
        // printed and ignored.
        boolean result = copyStream(inputStream, outputStream);

        try {
            inputStream.close();
            outputStream.flush();
            outputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The time is set only after a successful copy and after the streams are closed, so no
        // later write moves it.
        if (result && lastModified != null) {
            setLastModifiedSafe(dst, lastModified);
        }

        return result;
    }

    /**
     * Either returns true or throws. IOExceptions, including a missing source, propagate to the
     * caller after the finally block closes whatever was opened.
     */
    public static boolean copyFileRaw(File src, File dst, Long lastModified) throws IOException {
        InputStream in = null;
        OutputStream out = null;
        try {

            in = new FileInputStream(src);
            // FileOutputStream creates dst or truncates an existing one before any byte is copied.
            out = new FileOutputStream(dst);

            // Transfer bytes from in to out
            byte[] buf = new byte[50000];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            in.close();
            out.close();

            // Runs after both closes, so the stored time is not changed by further writes to the
            // file.
            if (lastModified != null) {
                setLastModifiedSafe(dst, lastModified);
            }

            return true;
        } finally {
            if (in != null)
                in.close();
            if (out != null)
                out.close();
        }
    }

    /**
     * Streams the file at filePath into o. A missing file or any read or write error gives false.
     */
    public static boolean writeFileTo(OutputStream o, String filePath) {
        BufferedInputStream in = null;
        byte[] buffer = new byte[50001];

        try {
            in = new BufferedInputStream(new FileInputStream(new File(filePath)));
            int bytesRead;
            // At most 50000 bytes are read per call, one less than the buffer size. The input is
            // closed on every path, the output only on success (the caller closes it on failure).
            while ((bytesRead = in.read(buffer, 0, buffer.length - 1)) != -1) {
                o.write(buffer,0,bytesRead);
            }
            in.close();
            o.close();
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (in != null)
                    in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Reached only after one of the caught exceptions.
        return false;
    }

    /**
     * Unlike createNoMedia, the SAF branch does not check whether .nomedia already exists before
     * asking the provider to create it. False means no persisted tree was found or no document was
     * created.
     */
    public static boolean createNoMediaFile(File directory) throws FileNotFoundException {
        if (SafFileUtils.needsSafAccess(directory.getAbsolutePath())) {
            String volume = StorageVolumes.getVolumeContaining(directory.getAbsolutePath());
            DocumentFile documentFile = getDocumentFile(volume);
            if (documentFile != null) {
                // isParentDocument is false here, so the URI names the directory itself, which
                // becomes the parent of the new .nomedia document.
                Uri uri = buildDocumentUri(directory.getAbsolutePath().substring(volume.length() + 1), volume, documentFile.getUri(), false);
                if (uri == null)
                    return false;
                Uri newUri = DocumentsContract.createDocument(AppState.appContext.getContentResolver(), uri, "application/octet-stream", ".nomedia");
                return newUri != null;
            }
        } else {
            return createNoMedia(directory.getAbsolutePath());
        }

        return false;
    }

    /**
     * Tries creating a .nomedia file in the given directory, if not yet
     * created. Returns true if successful (but also when file existed
     * before - any existing file named '.nomedia' is considered valid).
     *
     * @param dir directory to put the .nomedia file into
     * @return true if successful (false if some exception occurred)
     */
    public static boolean createNoMedia(String dir) {
        final File file = new File(dir + "/.nomedia");
        if (!file.exists())
            try {
                // The boolean from createNewFile is ignored, so only an IOException yields false.
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        return true;
    }

    /**
     * On the SAF route, success is judged largely by whether the file is gone afterwards. A
     * missing tree permission gives false, and a null document URI leaves the result false.
     */
    public static boolean deleteFile(File file) {
        boolean deleted = false;
        // The check uses java.io.File.exists, which reads the filesystem directly, while the
        // deletion itself goes through the provider.
        if (SafFileUtils.needsSafAccess(file.getAbsolutePath())) {
            String volume = StorageVolumes.getVolumeContaining(file.getAbsolutePath());
            DocumentFile documentFileInfo = getDocumentFile(volume);
            if (documentFileInfo == null) {
                return false;
            }

            Uri docUri = getDocumentUri(file);
            if (docUri != null) {
                try {
                    // An already absent file counts as deleted without calling the provider.
                    if (file.exists()) {
                        deleted = DocumentsContract.deleteDocument(AppState.appContext.getContentResolver(), docUri);
                        // a file that is gone counts as deleted
                        if (!deleted && !file.exists()) {
                            deleted = true;
                        }
                    } else {
                        deleted = true;
                    }
                } catch (FileNotFoundException e) {
                    // A FileNotFoundException counts as deleted. The document URI is saved in
                    // AppState.lastSearchText.
                    AppState.lastSearchText = "URI=" + docUri.toString();
                    deleted = true;
                } catch (IllegalArgumentException e) {
                    // For this exception and the next two, the result is simply whether the file
                    // still exists.
                    deleted = !file.exists();
                } catch (IllegalStateException e2) {
                    deleted = !file.exists();
                } catch (SecurityException e3) {
                    deleted = !file.exists();
                }
            }
        } else {
            deleted = deleteRegularFile(file);
        }
        file.lastModified();
        return deleted;
    }

    /**
     * File.delete returns false, among other cases, for a non-empty directory.
     */
    public static boolean deleteRegularFile(File file) {
        return file.delete();
    }

    /**
     * Builds the children-listing URI of a folder within the tree. When isDirectory is true, the
     * last segment is dropped, so the URI lists the folder that contains pattern.
     */
    public static Uri buildChildDocumentUri(String pattern, Uri parent, boolean isDirectory) {
        if (isDirectory) {
            pattern = substringBeforeLast(pattern, "/");
        }
        // With a tree id of "XYZ:" and pattern "DCIM/a.jpg", the folder id becomes "XYZ:DCIM". The
        // parts are concatenated with no separator.
        String topDocumentId = DocumentsContract.getTreeDocumentId(parent);
        Uri testUri = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", topDocumentId);
        // The tree URI is rebuilt under the external storage provider's authority, whatever
        // authority parent carried.
        return DocumentsContract.buildChildDocumentsUriUsingTree(testUri, topDocumentId + pattern);
    }

    /**
     * Returns the document URI of the first child whose display name equals pattern, built under
     * parent's tree. Returns null when there is no match or on any Throwable.
     */
    public static Uri findDocumentByName(ContentResolver contentResolver, Uri childDocumentsUri, Uri parent, String pattern) {
        try {
            // Column 0 is the document id and column 1 the display name, in projection order.
            Cursor cursor = contentResolver.query(childDocumentsUri, new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME}, DocumentsContract.Document.COLUMN_DISPLAY_NAME + " = '?'", new String[]{pattern}, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String displayName = cursor.getString(1);
                    // Names are compared again in code, so the match does not depend on how the
                    // provider applies the selection.
                    if (pattern.equals(displayName)) {
                        final Uri createdFileDocumentUri = DocumentsContract.buildDocumentUriUsingTree(parent, cursor.getString(0));
                        cursor.close();
                        return createdFileDocumentUri;
                    }
                } while (cursor.moveToNext());
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        return null;

    }

    /**
     * Uses the default time zone from Calendar.getInstance(). MONTH is zero-based, which is why 1
     * is added.
     */
    public static String formatTimestamp(long dateInMillis) {
        Date date = new Date(dateInMillis);
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DAY_OF_MONTH);
        // A year below 1000 is shifted by 1900; for example, 99 becomes 1999.
        if (year < 1000) {
            year += 1900;
        }
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);
        int second = cal.get(Calendar.SECOND);
        DecimalFormat df4 = new DecimalFormat("0000");
        DecimalFormat df2 = new DecimalFormat("00");
        // The result is four-digit year, then month, day, hour and minute, ".", then second,
        // each two digits. This is the stamp layout passed to touch -t below.
        return df4.format(year) + df2.format(month) + df2.format(day) + df2.format(hour) + df2.format(minute) + "." + df2.format(second);
    }

    /**
     * Null when no persisted tree with read and write access matches the volume's name.
     */
    public static DocumentFile getDocumentFile(String volume) {
        Uri rootUri = findPersistedTreeUri(volume);
        if (rootUri != null) {
            return DocumentFile.fromTreeUri(AppState.appContext, rootUri);
        }
        return null;
    }

    /**
     * Returns the first match in the order the resolver lists the permissions. Both read and write
     * access are required.
     */
    public static Uri findPersistedTreeUri(String volume) {
        final List<UriPermission> persistedUriPermissions = AppState.appContext.getContentResolver().getPersistedUriPermissions();
        File file = new File(volume);
        for (UriPermission persistedUriPermission : persistedUriPermissions) {
            // Long.MIN_VALUE is the platform's invalid-time marker for a persisted permission, so
            // such entries are skipped.
            if (Long.MIN_VALUE == persistedUriPermission.getPersistedTime()) {
                continue;
            }
            if (persistedUriPermission.isWritePermission() && persistedUriPermission.isReadPermission() && matchesDocumentName(AppState.appContext, persistedUriPermission.getUri(), file)) {
                return persistedUriPermission.getUri();
            }
        }
        return null;
    }

    /**
     * Returns a new output stream for dest through SAF, or null on failure. The steps are: find
     * the tree, build the parent folder URI, delete an existing file, create the document, then
     * open it. The caller must close the stream.
     */
    public static OutputStream openOutputStreamSaf(File dest) throws FileNotFoundException {
        String volume = StorageVolumes.getVolumeContaining(dest.getAbsolutePath());

        DocumentFile documentFile = getDocumentFile(volume);
        if (documentFile == null) {
            return null;
        }

        // Adding 1 skips the slash after the volume: "/storage/X/DCIM/a.jpg" with volume
        // "/storage/X" gives "DCIM/a.jpg".
        String relative = dest.getAbsolutePath().substring(volume.length() + 1);
        // The URI of the folder that will hold the new document ("DCIM" in the example above).
        Uri parentUri = buildDocumentUri(relative, volume, documentFile.getUri(), true);
        if (parentUri == null) {
            return null;
        }

        // An existing file is removed through deleteFile first. If that fails, null is returned
        // and nothing is written.
        if (dest.exists()) {
            Uri documentUri = buildDocumentUri(relative, volume, documentFile.getUri(), false);
            DocumentFile fileInfo = DocumentFile.fromSingleUri(AppState.appContext, documentUri);
            fileInfo.lastModified();
            if (fileInfo.exists()) {

                if (!deleteFile(dest)) {
                    return null;
                }
            }
        }

        String[] pathElements = relative.split("/");
        // The last path segment is the new document's name, e.g. "a.jpg".
        String fileName = pathElements[pathElements.length - 1];
        Uri newFileDocumentUri = null;

        try {
            // A SecurityException ends with null. An IllegalArgumentException falls back to
            // looking up an existing child with the same name and reusing its URI.
            newFileDocumentUri = DocumentsContract.createDocument(AppState.appContext.getContentResolver(), parentUri, "application/octet-stream", fileName);
        } catch (SecurityException e) {
            e.printStackTrace();
            return null;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();

            Uri childDocumentsUri = buildChildDocumentUri(relative, documentFile.getUri(), true);
            newFileDocumentUri = findDocumentByName(AppState.appContext.getContentResolver(), childDocumentsUri, parentUri, fileName);
        }

        if (newFileDocumentUri == null) {
            return null;
        }

        OutputStream inputStream = null;
        try {
            // Exceptions other than FileNotFoundException are rethrown after dest, file name and
            // parent URI are recorded in AppState.lastSearchText.
            inputStream = AppState.appContext.getContentResolver().openOutputStream(newFileDocumentUri);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (Exception e) {
            AppState.lastSearchText = "dest=" + dest.getAbsolutePath() + ", filename=" + fileName + ", someUri=" + parentUri;
            throw e;
        }

        return inputStream;
    }

    /**
     * Maps a file path to its document URI within the matching tree. Null when the file's volume
     * has no persisted tree permission.
     */
    public static Uri getDocumentUri(File file) {
        String absolutePath = file.getAbsolutePath();
        String volume = StorageVolumes.getVolumeContaining(file.getAbsolutePath());
        DocumentFile documentFile = SafFileUtils.getDocumentFile(volume);
        if (documentFile != null) {
            String relative = absolutePath.substring(volume.length() + 1);
            return buildDocumentUri(relative, volume, documentFile.getUri(), false);
        }
        return null;
    }

    /**
     * The volume argument is not read. Only rootUri's tree id and relative shape the result.
     */
    public static Uri buildDocumentUri(String relative, String volume, Uri rootUri, boolean isParentDocument) {
        String str;
        if (isParentDocument) {
            str = substringBeforeLast(relative, "/");
        } else {
            str = relative;
        }
        // relative is appended to this id with no separator: tree id "XYZ:" with "DCIM/a.jpg"
        // gives "XYZ:DCIM/a.jpg", or "XYZ:DCIM" when isParentDocument is true.
        String topDocumentId = DocumentsContract.getTreeDocumentId(rootUri);
        Uri testUri = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", topDocumentId);
        return DocumentsContract.buildDocumentUriUsingTree(testUri, topDocumentId + str);
    }

    /**
     * Creates the last segment of path as a directory document inside its parent folder, which
     * must already exist. FileNotFoundException and IllegalStateException give false; other
     * exceptions propagate.
     */
    public static boolean createDirectoryDocument(String path) {
        String volume = StorageVolumes.getVolumeContaining(path);
        DocumentFile documentFile = getDocumentFile(volume);
        if (documentFile == null) {
            return false;
        }

        // Same prefix stripping as in openOutputStreamSaf; path must lie below the volume.
        String relative = path.substring(volume.length() + 1);
        Uri uri = buildDocumentUri(relative, volume, documentFile.getUri(), true);
        if (uri == null) {
            return false;
        }

        String[] pathElements = relative.split("/");
        String dirName = pathElements[pathElements.length - 1];
        Uri directoryUri = null;

        try {
            directoryUri = DocumentsContract.createDocument(AppState.appContext.getContentResolver(), uri, "vnd.android.document/directory", dirName);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (IllegalStateException e2) {
            e2.printStackTrace();
            return false;
        }

        return directoryUri != null;

    }

    /**
     * Routes to the recursive SAF version or to File.mkdirs by the same prefix test used
     * elsewhere.
     */
    public static boolean mkdirs(File file) {

        if (needsSafAccess(file.getAbsolutePath())) {
            return mkdirsSaf(file.getAbsolutePath());
        }

        return file.mkdirs();
    }

    /**
     * Creates missing ancestors first, then path itself, one createDirectoryDocument per level.
     * Example: for "/storage/X/A/B" where only "/storage/X" exists, the recursion creates A and
     * then B.
     */
    public static boolean mkdirsSaf(String path) {
        if (path.equals("")) {
            return false;
        }

        File f = new File(path);
        // An existing path counts as success only if it is a directory.
        if (f.exists()) {
            return f.isDirectory();
        }

        // A path with no parent, such as "/", cannot be created and gives false.
        File parent = f.getParentFile();
        if (parent == null) {
            return false;
        } else if (parent.exists()) {
            return createDirectoryDocument(path);
        } else {
            // If any ancestor cannot be created, the whole call fails, and already created levels
            // are left in place.
            if (mkdirsSaf(parent.getAbsolutePath())) {
                return createDirectoryDocument(path);
            } else {
                return false;
            }
        }
    }

    /**
     * True when the path takes the SAF route but no persisted tree permission matches its volume.
     */
    public static boolean needsPermissionRequest(String path) {
        return SafFileUtils.needsSafAccess(path) && getDocumentFile(StorageVolumes.getVolumeContaining(path)) == null;
    }

    /**
     * On the SAF route, only the display name changes, so dest is expected in the same folder as
     * source. A media scan of both paths happens only after a successful File.renameTo.
     */
    public static boolean renameFile(File source, File dest) {
        boolean success = false;
        // The route and volume come from dest, but the document URI is built from source's path.
        if (SafFileUtils.needsSafAccess(dest.getAbsolutePath())) {
            String volume = StorageVolumes.getVolumeContaining(dest.getAbsolutePath());
            DocumentFile documentFile = getDocumentFile(volume);
            if (documentFile == null) {
                return false;
            }

            String relative = source.getAbsolutePath().substring(volume.length() + 1);
            Uri uri = buildDocumentUri(relative, volume, documentFile.getUri(), false);
            if (uri != null) {
                Uri renamedFolderUri = null;
                try {
                    // Any of the three caught exceptions leaves the result null, which the check
                    // further down treats as failure unless dest already exists.
                    renamedFolderUri = DocumentsContract.renameDocument(AppState.appContext.getContentResolver(), uri, dest.getName());
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    renamedFolderUri = null;
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                    renamedFolderUri = null;
                } catch (SQLiteConstraintException e) {
                    e.printStackTrace();
                    renamedFolderUri = null;
                }

                // A failed rename still counts as success when a file already exists at dest.
                if (renamedFolderUri == null) {
                    if (dest.exists()) {
                        success = true;
                    }
                } else {
                    success = true;
                }

                return success;
            }
        } else {
            success = source.renameTo(dest);
        }

        // Only the java.io branch gets here with a possible success; the SAF branch returns
        // earlier.
        if (success) {
            Utils.scanFile(source.getAbsolutePath());
            Utils.scanFile(dest.getAbsolutePath());
        }

        return success;
    }

    /**
     * Like renameFile, but it handles exceptions differently and rescans dest's folder.
     * IllegalArgumentException is not caught here and propagates.
     */
    public static boolean renameAndRescan(File source, File dest) {
        boolean success = false;
        if (SafFileUtils.needsSafAccess(dest.getAbsolutePath())) {
            String volume = StorageVolumes.getVolumeContaining(dest.getAbsolutePath());
            DocumentFile documentFile = getDocumentFile(volume);
            if (documentFile == null) {
                return false;
            }

            String relative = source.getAbsolutePath().substring(volume.length() + 1);
            Uri uri = buildDocumentUri(relative, volume, documentFile.getUri(), false);
            if (uri != null) {
                Uri renamedFolderUri = null;
                try {
                    // A non-null URI from the provider is what counts as success.
                    renamedFolderUri = DocumentsContract.renameDocument(AppState.appContext.getContentResolver(), uri, dest.getName());
                    if (renamedFolderUri != null) {
                        success = true;
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    // After a FileNotFoundException, the rename still counts as done if dest
                    // exists.
                    if (dest.exists()) {
                        success = true;
                    }
                } catch (SQLiteConstraintException e) {
                    e.printStackTrace();
                    return false;
                } catch (IllegalStateException e2) {
                    return false;
                }

                return success;
            }
        } else {
            // The rescan of dest's parent folder runs whatever renameTo returned.
            success = source.renameTo(dest);
            ArrayList<String> af = new ArrayList<>();
            af.add(dest.getParent());
            Utils.rescanFolders(af);
        }

        return success;
    }

    /**
     * Tries File.setLastModified first, then a root shell touch, for files under the cache
     * override directory or under their volume. Results are stored in AppState write-access flags,
     * so a CANT_WRITE result skips that method for that category in later calls.
     */
    public static void setLastModifiedSafe(File file, long lastModified) {
        // Filled once from StorageVolumes.getDefaultPath(). It falls back to "" when that is null,
        // so later calls skip the lookup.
        if (AppState.cacheDirOverride == null) {
            AppState.cacheDirOverride = StorageVolumes.getDefaultPath();
            if (AppState.cacheDirOverride == null) {
                AppState.cacheDirOverride = "";
            }
        }
        String volume = StorageVolumes.getVolumeContaining(file.getAbsolutePath());

        // A path under the cache override counts as cache even when it is also under a volume.
        boolean isCache = AppState.cacheDirOverride != null && !AppState.cacheDirOverride.equals("")
                && file.getAbsolutePath().startsWith(AppState.cacheDirOverride);
        // isInternal is false whenever isCache is true, so each file updates at most one category
        // of flags below.
        boolean isInternal = !isCache && volume != null && !volume.equals("")
                && file.getAbsolutePath().startsWith(volume);
        boolean success = false;
        // A direct attempt is made unless the category's flag is already CANT_WRITE. UNKNOWN and
        // CAN_WRITE both allow it.
        if (isCache && AppState.storageWriteAccess != AppState.WriteAccess.CANT_WRITE ||
                isInternal && AppState.internalWriteAccess != AppState.WriteAccess.CANT_WRITE) {
            success = file.setLastModified(lastModified);
            // The flag records the outcome of this attempt, replacing any earlier value.
            if (isCache) {
                AppState.storageWriteAccess =
                        success ? AppState.WriteAccess.CAN_WRITE : AppState.WriteAccess.CANT_WRITE;
            }
            if (isInternal) {
                AppState.internalWriteAccess =
                        success ? AppState.WriteAccess.CAN_WRITE : AppState.WriteAccess.CANT_WRITE;
            }
        }

        // fall back to shell commands when the date could not be set directly
        if (!success && AppState.rootAccessEnabled && (isCache && AppState.cloudWriteAccess != AppState.WriteAccess.CANT_WRITE ||
                isInternal && AppState.sdCardWriteAccess != AppState.WriteAccess.CANT_WRITE)) {
            try {
                String supportedFormattedDate = SafFileUtils.formatTimestamp(lastModified);
                // Single quotes in the path become '\'' so the shell sees one quoted word:
                // "/a/it's.jpg" becomes '/a/it'\''s.jpg'.
                String quotedPath = "'" + file.getAbsolutePath().replace("'", "'\\''") + "'";
                // The first command remounts /system read-write. The second sets access and
                // modification times to the formatTimestamp stamp.
                ArrayList<String> commands = new ArrayList<String>(
                        Arrays.asList("mount -o remount,rw /system\n",
                                "touch -a -m -t " + supportedFormattedDate + " " + quotedPath + " \n"));

                // Any exception from the shell run is swallowed. The outcome is judged only by the
                // read-back below.
                Utils.runShellCommands(commands);
            } catch (Exception e) {
            }

            // The read-back sets the flag only while it is still UNKNOWN, so the first outcome
            // sticks. The check compares whole seconds, since touch sets no milliseconds.
            if (isCache && AppState.cloudWriteAccess == AppState.WriteAccess.UNKNOWN) {
                AppState.cloudWriteAccess = file.lastModified() / 1000 == lastModified / 1000 ? AppState.WriteAccess.CAN_WRITE : AppState.WriteAccess.CANT_WRITE;
            }
            if (isInternal && AppState.sdCardWriteAccess == AppState.WriteAccess.UNKNOWN) {
                AppState.sdCardWriteAccess = file.lastModified() / 1000 == lastModified / 1000 ? AppState.WriteAccess.CAN_WRITE : AppState.WriteAccess.CANT_WRITE;
            }
        }
    }
}
