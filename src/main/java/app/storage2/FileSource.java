/*
 * Abstract file handle with a factory method: create picks the concrete class by a storage code, 0
 * giving LocalFileSource and 3 giving ExternalFileSource, and returns null for any other code.
 */
package app.storage2;

import java.io.OutputStream;

public abstract class FileSource
{
    public String path;
    public abstract boolean exists();
    public abstract String getAbsolutePath();
    public abstract long getLength();
    public abstract Long getLastModified();
    /**
     * Returns null unless a subclass overrides it, and ExternalFileSource does not, so callers
     * must handle null.
     */
    public OutputStream openOutputStream() { return null; };
    public static FileSource create(int storage, String path, int volt)
    {
        if(storage==0)
            return new LocalFileSource(path);
        if(storage==3) {
            return new ExternalFileSource(path, volt);
        }
        return null;
    }
}
