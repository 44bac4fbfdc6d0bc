/*
 * Represents a file on external storage that is read through java.io.File but changed through the
 * Storage Access Framework. Size, name and timestamp are read from the file once, at construction.
 * Delete, create-for-write and rename resolve a document URI for the path through
 * MyFolderPermissionsHelper and call DocumentsContract with the context's content resolver. Reads
 * open the path directly with a FileInputStream, so they do not depend on a resolved document URI,
 * while delete and rename return false when no such URI is found.
 */
package app.storage;

import androidx.documentfile.provider.DocumentFile;
import android.content.Context;
import android.net.Uri;
import android.provider.DocumentsContract;

import com.jag.universalstorage.MyFolderPermissionsHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;

public class ExternalFile extends StorageFile {
    String path;
    Context context;
    File file;
    /**
     * Snapshot taken in the constructor; getLength never refreshes it, so writes made afterwards
     * do not show in it.
     */
    long length = 0;
    /**
     * Zero means the file API gave no timestamp; getLastModified then asks the document provider
     * and keeps what it finds.
     */
    long lastModified = 0;
    String name = null;
    DocumentFile document = null;

    public ExternalFile(String path, Context context) {
        this.context = context;
        this.path = path;
        this.file = new File(path);
        this.lastModified = file.lastModified();
        this.name = file.getName();
        this.length = file.length();
    }

    @Override
    public boolean delete() throws FileNotFoundException {
        // Deletion goes through the provider rather than File.delete; without a resolved document
        // URI nothing is attempted and false is returned.
        Uri documentUri = MyFolderPermissionsHelper.getFileDocumentUri(file.getAbsolutePath(), context);

        if (documentUri == null) {
            return false;

        } else {

            return DocumentsContract.deleteDocument(context.getContentResolver(), documentUri);
        }
    }

    @Override
    public boolean exists2() {
        return file.exists();
    }

    @Override
    public String getPath() {
        return path;
    }

    @Override
    public InputStream openInputStream2() throws FileNotFoundException {
        return new FileInputStream(file);
    }

    @Override
    public String getName2() {
        return name;
    }

    @Override
    public OutputStream openOutputStream2() throws FileNotFoundException {
            // Creates a new document named after this file inside the parent folder's document URI
            // and opens that for writing; it does not open an existing document at this path.
            Uri parentUri = MyFolderPermissionsHelper.getFolderDocumentUri(file.getParent(), context);
            Uri uri = DocumentsContract.createDocument(context.getContentResolver(), parentUri, "application/octet-stream", file.getName());
            // A null result from createDocument yields a null stream rather than an exception.
            if (uri == null) return null;
            return context.getContentResolver().openOutputStream(uri);
    }

    @Override
    public String getParent2() {
        return file.getParent();
    }

    @Override
    public long getLength() {
        return length;
    }

    @Override
    public Uri getUri() {
        return MyFolderPermissionsHelper.getFileDocumentUri(file.getAbsolutePath(), context);
    }

    @Override
    public Uri getTreeUri() {
        return MyFolderPermissionsHelper.getFolderDocumentUri(file.getParent(), context);
    }

    @Override
    public Long getLastModified() {
        if (lastModified == 0) {
            // Fall back to the document provider when the file API gives no timestamp
            Uri uri = MyFolderPermissionsHelper.getFileDocumentUri(path, context);
            if (uri != null) {
                DocumentFile d = DocumentFile.fromSingleUri(context, uri);
                if (d != null) {
                    // The value is stored back into the field, so the provider is queried again on
                    // later calls only if it also reported 0.
                    lastModified = d.lastModified();
                }
            }
        }
        return lastModified;
    }

    @Override
    public boolean renameTo(StorageFile storageFile) {
        // Only the target's name is used: the document is renamed within its current folder, so a
        // target in another folder does not move it.
        if (!(storageFile instanceof ExternalFile)) return false;
        Uri uri = MyFolderPermissionsHelper.getFileDocumentUri(file.getAbsolutePath(), context);
        if (uri == null) return false;
        try {
            return DocumentsContract.renameDocument(context.getContentResolver(), uri, storageFile.getName2()) != null;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            // A provider error still counts as success when a file exists at the target path
            // and the source file is gone.
            if (new File(storageFile.getPath()).exists() && !file.exists()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setLastModified(long lastModified) {
        // Changes the timestamp through java.io.File only; the cached lastModified field is not
        // updated, so while that field is nonzero getLastModified keeps returning the earlier
        // value.
        return file.setLastModified(lastModified);
    }
}
