/*
 * Wraps a document inside a tree, which fromTreeUri builds with the root's document URI rather
 * than the raw tree URI. Each query except getUri goes to DocumentUtils with the stored context
 * and URI, and no result is cached here.
 */
package docfile;

import android.content.Context;
import android.net.Uri;

class TreeDocumentFile extends DocumentFile {
    private Context context;
    private Uri uri;

    TreeDocumentFile(DocumentFile parent, Context context, Uri uri) {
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
