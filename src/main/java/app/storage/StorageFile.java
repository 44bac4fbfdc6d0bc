package app.storage;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Common file interface over raw paths, document URIs and network shares. The defaults mean
 * unsupported: a null stream or URI, and false for directory creation and timestamp setting.
 */
public abstract class StorageFile {
    public abstract boolean delete() throws FileNotFoundException;

    public abstract boolean exists2();

    public abstract String getPath();

    public abstract InputStream openInputStream2() throws FileNotFoundException;

    public abstract String getName2();

    public OutputStream openOutputStream2() throws FileNotFoundException {
        return null;
    }

    public abstract String getParent2();

    public abstract long getLength();

    public void close2() {}

    public abstract Long getLastModified();

    public boolean createDirectory() {
        return false;
    }

    public abstract boolean renameTo(StorageFile storageFile);

    public Uri getUri() {
        return null;
    }

    public Uri getTreeUri() {
        return null;
    }
    public boolean setLastModified(long lastModified) { return false; }

    /**
     * Whether the file at this path may be written.
     */
    public boolean canWrite() {
        return new java.io.File(getPath()).canWrite();
    }

    /**
     * Gives the file the date of its original, as EXIF writes dates ("yyyy:MM:dd HH:mm:ss"), by
     * setting its modification time. A null or unreadable date changes nothing.
     */
    public boolean setOriginalDate(String originalDate) {
        if (originalDate == null)
            return false;
        try {
            java.util.Date d = new java.text.SimpleDateFormat("yyyy:MM:dd HH:mm:ss", java.util.Locale.US).parse(originalDate);
            return d != null && setLastModified(d.getTime());
        } catch (java.text.ParseException e) {
            return false;
        }
    }


    /**
     * Picks the implementation from the path form and the storage mode. Content URIs always go to
     * SafFile, whatever the storage mode.
     */
    public static StorageFile forPath(String path, Context context) {
        if (StorageUtils.isContentUri(path)) {
            // SAF
            return new SafFile(path, context);
        } else if (StorageUtils.isScopedStorage()) {
            // Scoped, if permission for "All files" is applied return them
            if (Environment.isExternalStorageManager()) {
                return new RawFile(path);
            } else {
                return new ExternalFile(path, context);
            }
        } else {
            // Raw
            StorageFile file = null;
            if (StorageVolumes.isInPrimaryStorage(path, context)) {
                // Path is in primary storage: use raw file access
                file = new RawFile(path);
            } else {
                // Otherwise go through the document provider
                file = new ExternalFile(path, context);
            };

            return file;
        }
    }
}
