/*
 * Abstract view of a document behind a content URI, with two factories. fromSingleUri wraps the
 * URI as given. fromTreeUri first converts a tree URI into the document URI of the tree's root,
 * using its tree document id. Both factories pass a null parent.
 */
package docfile;

import android.content.Context;
import android.net.Uri;
import android.provider.DocumentsContract;

public abstract class DocumentFile {
    private final DocumentFile parent;

    DocumentFile(DocumentFile parent) {
        this.parent = parent;
    }

    public static DocumentFile fromSingleUri(Context context, Uri uri) {
        return new SingleDocumentFile(null, context, uri);
    }

    public static DocumentFile fromTreeUri(Context context, Uri uri) {
        Uri docUri2 = DocumentsContract.buildDocumentUriUsingTree(uri, DocumentsContract.getTreeDocumentId(uri));
        return new TreeDocumentFile(null, context, docUri2);
    }

    public abstract boolean exists();

    public abstract String getName();

    public abstract Uri getUri();

    public abstract long length();

    public abstract long lastModified();
}
