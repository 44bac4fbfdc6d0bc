package app.drive;

import java.util.Date;

/**
 * One entry of a Drive folder listing (DriveApi.parseFiles). type is 1 for a file, 2 for a folder.
 */
public class DriveFile {
    public String id;
    public String name;
    public String parentId;
    public int type;
    public long size;
    public Date modifiedDate;
}
