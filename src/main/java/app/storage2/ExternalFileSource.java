/*
 * Represents a file on a network share reached through SmbFileOps. The constructor splits the path
 * into a share name and a share path. getFileInfo looks up the SmbFile handle on first use, and
 * exists, getLength and getLastModified all read from that handle.
 */
package app.storage2;

import app.cloud.SmbFileOps;
import ch.swaechter.smbjwrapper.SmbFile;

public class ExternalFileSource extends FileSource
{
    SmbFile fileInfo;
    int volumeIndex;
    public ExternalFileSource(String path, int volt)
    {
        fileInfo=null;
        this.path=path;
        volumeIndex = volt;
        mediaType=SmbFileOps.getShareName(path);
        name=SmbFileOps.getSharePath(path);
    }
    String name;
    private String mediaType;
    public boolean exists() {
        return getFileInfo().isExisting();
    }

    public String getAbsolutePath() {
        return path;
    }

    public long getLength()
    {
        return getFileInfo().getFileSize();
    }
    public Long getLastModified()
    {
        return getFileInfo().getLastWriteTime().toEpochMillis();
    }
    /**
     * Looks the handle up from path and volumeIndex on the first call only, and returns the same
     * object on every later call; there is no locking, so two threads calling it at once may each
     * look it up.
     */
    public SmbFile getFileInfo()
    {
        if(fileInfo==null) {
            fileInfo = SmbFileOps.getSmbFile(path, volumeIndex);
        }
        return fileInfo;
    }
}
