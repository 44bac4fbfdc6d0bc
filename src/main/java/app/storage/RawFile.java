/*
 * Gives plain java.io.File access to a filesystem path, for when the app may read and write that
 * path directly. Each operation calls the matching File method on a File built once from the path,
 * so length, timestamp and existence are read fresh on every call.
 */
package app.storage;

import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class RawFile extends StorageFile {
    File file;
    String path;

    public RawFile(String path) {
        this.path = path;
        this.file = new File(path);
    }

    @Override
    public boolean delete() {
        return file.delete();
    }

    @Override
    public boolean exists2() {
        return file.exists();
    }

    @Override
    public String getPath() {
        // Returns the absolute form, which differs from the constructor's path when that path was
        // relative.
        return file.getAbsolutePath();
    }

    // the media scan after unprotecting (ImageDatabase.unprotectImages) reads the file's URI
    @Override
    public Uri getUri() {
        return Uri.fromFile(file);
    }

    @Override
    public InputStream openInputStream2() throws FileNotFoundException {
        return new FileInputStream(file);
    }

    @Override
    public String getName2() {
        return file.getName();
    }

    @Override
    public OutputStream openOutputStream2() throws FileNotFoundException {
        return new FileOutputStream(file);
    }

    @Override
    public String getParent2() {
        return file.getParent();
    }

    @Override
    public long getLength() {
        return file.length();
    }

    @Override
    public Long getLastModified() {
        return file.lastModified();
    }

    @Override
    public boolean createDirectory() {
        // Creates only the immediate parent folder with mkdir, so it returns false when that
        // folder already exists or when its own parent is missing.
        File dir = file.getParentFile();
        if (dir == null) {
            return false;
        }
        if (dir.mkdir()){
            return true;
        }
        else{
            return false;
        }
    }

    @Override
    public boolean renameTo(StorageFile storageFile) {
        // Uses the target's path as a plain filesystem path, whatever StorageFile subclass the
        // target is.
        return file.renameTo(new File(storageFile.getPath()));
    }

    @Override
    public boolean setLastModified(long lastModified) {
        return file.setLastModified(lastModified);
    }
}
