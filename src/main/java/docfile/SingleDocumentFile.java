/*
 * Wraps one document URI: getUri returns the stored URI, and each other query passes the stored
 * context and URI to DocumentUtils on every call, so this object caches no result.
 */
package docfile;

import android.content.Context;
import android.net.Uri;

class SingleDocumentFile extends DocumentFile {
    private Context context;
    private Uri uri;

    SingleDocumentFile(DocumentFile parent, Context context, Uri uri) {
        super(parent);
        this.context = context;
        this.uri = uri;
    }

    @Override
    public boolean exists() {
        return DocumentUtils.exists(context, uri);
    }

    @Override
    public String getName() {
        return DocumentUtils.getName(context, uri);
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public long length() {
        return DocumentUtils.length(context, uri);
    }

    @Override
    public long lastModified() {
        return DocumentUtils.lastModified(context, uri);
    }
}
