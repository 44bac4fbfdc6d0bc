/*
 * Wraps a java.io.File on local storage. The queries go straight to File. openOutputStream writes
 * through SafFileUtils when the absolute path lies under a SAF root and otherwise opens a plain
 * FileOutputStream, rethrowing any failure unchecked.
 */
package app.storage2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class LocalFileSource extends FileSource
{
    File file;
    public LocalFileSource(String path)
    {
        file=null;
        file=new File(path);
    }
    public boolean exists() {
        return file.exists();
    }
    public String getAbsolutePath() {
        return file.getAbsolutePath();
    }
    public OutputStream openOutputStream()
    {
        try
        {
            if (SafFileUtils.isUnderSafRoot(file.getAbsolutePath()))
                return SafFileUtils.openOutputStreamForFile(file);

            return new FileOutputStream(file);
        }
        catch(Throwable e)
        {
            // sneakyThrow always throws, so this throw is never reached; it only lets the method
            // end without returning a value.
            throw sneakyThrow(e);
        }
    }
    public long getLength()
    {
        return file.length();
    }

    /**
     * File.lastModified returns 0 for a missing or unreadable file, and that 0 is boxed into the
     * Long.
     */
    public Long getLastModified()
    {
        return file.lastModified();
    }

    // rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}
