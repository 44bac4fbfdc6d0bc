/*
 * Routes file operations over both raw paths and content URIs. Directory creation chooses between
 * File.mkdirs and the Storage Access Framework (SAF) by whether the path is a content URI, the API
 * level and, from API 30, all-files access; ensureDirectory creates missing parents recursively
 * through SAF. Moves first try a provider-level move or a rename suited to the StorageFile
 * subclass, and moveOrCopy falls back to a byte copy followed by deleting the source.
 */
package app.storage;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;

import com.jag.universalstorage.MyFolderPermissionsHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class StorageUtils {
    /**
     * True on API 30 (R) and above.
     */
    public static boolean isScopedStorage() {
        return !(Build.VERSION.SDK_INT < Build.VERSION_CODES.R);
    }

    /**
     * Copies src file to dst file.
     * Returns false if either file is null or both have the same path.
     */
    public static boolean copyFile(StorageFile src, StorageFile dst) throws IOException {
        // The null and same-path checks return before any stream opens, so neither file is touched
        // in those cases.
        if(src == null || dst == null) {
            return false;
        } else if(src.getPath().equals(dst.getPath())) {
            return false;
        }

        InputStream in = null;
        OutputStream out = null;

        try {
            in = src.openInputStream2();
            out = dst.openOutputStream2();
            // Transfer bytes from in to out
            byte[] buf = new byte[100000]; //100 kb
            int len;
            // Each read takes at most 100000 bytes, and only the len bytes actually read are
            // written; the loop ends when read returns -1 at end of stream.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        } finally {
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.close();
            }
        }

        return true;
    }

    public static boolean deleteFile (String filePath, Context context) throws FileNotFoundException {
        File origin = new File(filePath);

        Uri originUri;
        // A file path is made absolute before the URI lookup, while a content path goes to the
        // helper unchanged; the result is what deleteDocument reports.
        if (isContentUri(filePath)) {
            originUri = MyFolderPermissionsHelper.getUriFromContentPath(filePath, context);
        } else {
            originUri = MyFolderPermissionsHelper.getUriFromFilePath(
                    origin.getAbsolutePath(), context);
        }

        return DocumentsContract.deleteDocument(context.getContentResolver(), originUri);
    }

    /**
     * Returns if an app has been granted the all files access permission
     */
    public static boolean hasAllFilesAccess() {
        // Below API 30 there is no all-files permission to grant, so access counts as present.
        if(android.os.Build.VERSION.SDK_INT < 30)
            return true;
        else
            return Environment.isExternalStorageManager();
    }

    public static boolean isContentUri(String path) {
        if(path == null)
            return false;
        return path.startsWith("content://");
    }

    /**
     * Concatenation with no normalisation: ("/sdcard/DCIM", "Trip") gives "/sdcard/DCIM/Trip", and
     * a trailing slash on a gives a double slash.
     */
    public static String joinPath(String a, String b) {
        return a + "/" + b;
    }

    /**
     * Creates a directory named localName in path.
     * Content URIs go through SAF, other paths depend on the storage mode.
     */
    public static String createDirectory(String path, String localName, Context context) {
        // A content URI yields the new document's URI string, and any other path yields a file
        // path; both return null on failure.
        if(isContentUri(path)) {
            return createSafDirectory(path, localName, context);
        } else
            return createDirectoryByMode(path, localName, context);
    }

    public static String createSafDirectory(String path, String localName, Context context) {
        Uri u = Uri.parse(path);
        u = MyFolderPermissionsHelper.getTreeDocumentUri(u,
                context);
        // If the tree document URI cannot be resolved, nothing is created; a FileNotFoundException
        // from the provider also becomes null.
        if(u == null)
            return null;
        try {
            Uri created = DocumentsContract.createDocument(context.getContentResolver(), u, DocumentsContract.Document.MIME_TYPE_DIR, localName);
            return created == null ? null : created.toString();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String createSafDirectoryInParent(String filePath, String localName, Context context) {
        // The joined path's parent is filePath in normalised form, so ("/storage/X/A", "B")
        // creates B under the URI for /storage/X/A. It returns a content URI string, not a path.
        String newDirPath = joinPath(filePath, localName);
        File f = new File(newDirPath);
        Uri u = MyFolderPermissionsHelper.getDirectoryUri(f.getParent(), context);
        if(u == null)
            return null;
        try {
            Uri created = DocumentsContract.createDocument(context.getContentResolver(), u, DocumentsContract.Document.MIME_TYPE_DIR, localName);
            return created == null ? null : created.toString();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }


    public static String createDirectoryByMode(String path, String localName, Context context) {
        if(isContentUri(path))
            return ensureDirectory(path, localName, context);
        // From API 30, all-files access permits File.mkdirs; without it the directory goes through
        // SAF.
        if(isScopedStorage()) {
            if(Environment.isExternalStorageManager())
                return mkdirsFile(path, localName, context);
            return ensureDirectory(path, localName, context);
        }

        //android 10 and below
        if(StorageVolumes.isInPrimaryStorage(path, context))
            return mkdirsFile(path, localName, context); //we can create it here

        // outside the primary storage the directory is created through SAF
        else return ensureDirectory(path, localName, context);

    }

    public static String mkdirsFile(String path, String localName, Context context) {
        String newDirPath = joinPath(path, localName);
        // mkdirs returns false for a directory that already exists, so this yields null then,
        // unlike ensureDirectory.
        boolean ok = new File(newDirPath).mkdirs();
        if(ok)
            return newDirPath;
        else return null;
    }

    /**
     * Creates the directory through SAF if it does not exist yet, creating missing parents first.
     * It returns nonnull if folder was created. Or it already exists
     */
    public static String ensureDirectory(String path, String localName, Context context) {
        // For example, ensureDirectory("/storage/X/A", "B") with A missing first runs
        // ensureDirectory("/storage/X", "A") and then creates B. Recursion stops at the first
        // existing ancestor, or returns null at a null parent. A success returns the file path,
        // never the SAF URI.
        String newdirPath = joinPath(path, localName);
        File dir = new File(newdirPath);
        if(dir.exists()) {
            return newdirPath;
        }

        File f = dir.getParentFile();
        if(f == null)
            return null;

        if(f.exists()) {
            //newdirPath does not exist. create it
            String result = createSafDirectoryInParent(path, localName, context);
            if(result == null)
                return null;
            return newdirPath;
        }

        // the parent dir does not exist, create it first
        String parentPath = ensureDirectory(f.getParent(), f.getName(), context);
        if(parentPath == null)
            return null;
        //existed or created, now we can create reqesteddir in it
        String result = createSafDirectoryInParent(path, localName, context);
        if(result == null)
            return null;
        return newdirPath;
    }

    public static boolean moveFileFallback(StorageFile src, StorageFile dst) throws IOException {
        // A failed copy deletes nothing. If the copy succeeds but deleting the source fails, the
        // copy stays at dst and false is returned.
        boolean copyOK = copyFile(src, dst);
        if (copyOK) {
            return src.delete();
        }
        return false;
    }

    public static boolean moveEntry(StorageFile src, StorageFile dst, Context context) {
        // Both entries must have the same runtime class. SAF and external files move through
        // DocumentsContract, raw files are renamed, and any other type returns false.
        if (!src.getClass().equals(dst.getClass())) {
            return false;
        } else if (src instanceof SafFile || src instanceof ExternalFile) {
            return moveDocument(src, dst, context);
        } else if (src instanceof RawFile) {
            return renameEntry(src, dst);
        }
        return false;
    }

    public static boolean renameEntry(StorageFile file, StorageFile newName) {
       return file.renameTo(newName);
    }

    public static boolean moveDocument(StorageFile src, StorageFile dst, Context context) {
        src.getParent2();
        dst.getParent2();

        // The source and destination tree URIs serve as the old and new parent document URIs for
        // the move.
        Uri oldUri = src.getUri();
        Uri rootUri = src.getTreeUri();

        Uri newRootUri = dst.getTreeUri();

        try {
            Uri resultUri = DocumentsContract.moveDocument(context.getContentResolver(),
                    oldUri,
                    rootUri,
                    newRootUri);

            dst.getName2();
            src.getName2();

            return resultUri != null;
        } catch (FileNotFoundException | IllegalArgumentException | IllegalStateException e ) {
            e.printStackTrace();
        }
        return false;
    }

    public static boolean moveOrCopy(StorageFile src, StorageFile dst, Context context) {
        boolean ok = false;
        try {
            // An exception from either step is logged and returns false, since ok only becomes
            // true when a step returns normally; if moveEntry throws, no copy is attempted.
            ok = moveEntry(src, dst, context);
            if (!ok) {
                ok = moveFileFallback(src, dst);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ok;
    }
}
