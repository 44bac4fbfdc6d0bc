package app.storage2;

import app.cloud.SmbFileOps;
import remote.EncryptedStream;

public class ExternalFileSource extends FileSource
{
    EncryptedStream fileInfo;
    int volumeIndex;
    public ExternalFileSource(String path, int volt)
    {
        fileInfo=null;
        this.path=path;
        volumeIndex = volt;
        // The path is split once into a share name and a path within the share.
        mediaType=SmbFileOps.getShareName(path);
        name=SmbFileOps.getSharePath(path);
    }
    String name;
    private String mediaType;
    public boolean exists() {
        return getFileInfo().exists();
    }

    public String getAbsolutePath() {
        return path;
    }

    public long getLength()
    {
        return getFileInfo().length();
    }
    public Long getLastModified()
    {
        return getFileInfo().getAttributes().getModifiedDate().getTime();
    }
    public EncryptedStream getFileInfo()
    {
        // The lookup runs on first use only, and later calls reuse the same object.
        if(fileInfo==null) {
            fileInfo = SmbFileOps.getSmbFile(path, volumeIndex);
        }
        return fileInfo;
    }
}
