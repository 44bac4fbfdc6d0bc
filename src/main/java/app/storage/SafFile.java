/*
 * Represents a document addressed by a content URI string and reached only through the Storage
 * Access Framework. The constructor parses the URI and caches length and timestamp from
 * DocumentFile. Name and parent are cut from the percent-encoded URI text itself and cached on
 * first use. Writes create a new document under that derived parent, and getTreeUri returns the
 * parent's document URI.
 */
package app.storage;

import androidx.documentfile.provider.DocumentFile;
import android.content.Context;
import android.net.Uri;
import android.provider.DocumentsContract;

import com.jag.universalstorage.MyFolderPermissionsHelper;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;

public class SafFile extends StorageFile {
    String path;
    Context context;
    Uri uri;
    DocumentFile document;
    /**
     * Filled by loadMetadata in the constructor and never refreshed; stays 0 when no document URI
     * can be resolved.
     */
    long length = 0;
    long lastModified = 0;
    String name = null;
    String parentPath = null;
    DocumentFile cachedDocument = null;

    public SafFile(String path, Context context) {
        this.context = context;
        this.path = path;
        this.uri = Uri.parse(path);
        this.document = DocumentFile.fromSingleUri(this.context, this.uri);
        loadMetadata();
    }

    @Override
    public boolean delete() throws FileNotFoundException {
        return StorageUtils.deleteFile(path, context);
    }

    @Override
    public boolean exists2() {
        // Re-resolves the document on each call, so the answer reflects the provider's current
        // state rather than the metadata read at construction.
        Uri documentUri = MyFolderPermissionsHelper.parseDocumentUri(path, context);
        document = DocumentFile.fromSingleUri(context, documentUri);
        return document.exists();
    }

    @Override
    public String getPath() {
        return path;
    }

    @Override
    public InputStream openInputStream2() throws FileNotFoundException {
        Uri documentUri = MyFolderPermissionsHelper.getDocumentUri(Uri.parse(path), context);
        return context.getContentResolver().openInputStream(documentUri);
    }

    @Override
    public String getName2() {
        if (name == null) {
            // Name follows the last encoded '/' (or ':' for a volume root)
            int index = path.lastIndexOf("%2F");
            if (index < 0) {
                index = path.lastIndexOf("%3A");
            }
            // Skips the three characters of the encoded separator and decodes the rest, so
            // "primary%3APictures%2Fmy%20photo.jpg" gives "my photo.jpg".
            name = Uri.decode(path.substring(index + 3));
        }
        return name;
    }

    @Override
    public OutputStream openOutputStream2() throws FileNotFoundException {
        // Creates a new document under the parent's document URI using this object's name; the
        // provider returns the URI of the new document, which is then opened.
        Uri parentUri = MyFolderPermissionsHelper.getDocumentUri(Uri.parse(getParent2()), context);
        Uri uri = DocumentsContract.createDocument(context.getContentResolver(), parentUri, "application/octet-stream", getName2());
        if (uri == null) return null;
        return context.getContentResolver().openOutputStream(uri);
    }

    @Override
    public String getParent2() {
        if (parentPath == null) {
            // Everything before the last encoded '/'. For example, ...primary%3APictures%2Fa.jpg
            // gives ...primary%3APictures. A file at a volume root keeps everything up to and including %3A.
            int index = path.lastIndexOf("%2F");
            if (index < 0 && path.contains("%3A")) {
                // Adding 3 keeps the %3A itself, so "primary%3Aa.jpg" gives "primary%3A".
                index = path.lastIndexOf("%3A") + 3;
            }
            parentPath = path.substring(0, index);
        }
        return parentPath;
    }

    @Override
    public long getLength() {
        return length;
    }

    @Override
    public Uri getUri() {
        return MyFolderPermissionsHelper.getDocumentUri(uri, context);
    }

    @Override
    public Uri getTreeUri() {
        return MyFolderPermissionsHelper.getDocumentUri(Uri.parse(getParent2()), context);
    }

    @Override
    public Long getLastModified() {
        return lastModified;
    }

    @Override
    public boolean renameTo(StorageFile storageFile) {
        // Renames in place using only the target's name; the target's folder plays no part.
        if (!(storageFile instanceof SafFile)) return false;
        Uri uri = MyFolderPermissionsHelper.getDocumentUri(this.uri, context);
        if (uri == null) {
            return false;
        }
        try {
            return DocumentsContract.renameDocument(context.getContentResolver(), uri, storageFile.getName2()) != null;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }
    
    void loadMetadata() {
        Uri documentUri = MyFolderPermissionsHelper.getDocumentUri(uri, context);
        // Without a document URI, length and lastModified keep their default of 0.
        if (documentUri == null) return;

        document = DocumentFile.fromSingleUri(context, documentUri);
        lastModified = document.lastModified();
        length = document.length();
    }
}
