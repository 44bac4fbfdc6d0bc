package app.drive;

import model.Identifiable;

/**
 * One cloud file (an Image row) or cloud folder (a CloudFolder row) as ImageDatabase reads it:
 * its database _ID, its name, the folder path it sits in, whether it is a folder, and the
 * cloud's own id for it and for its parent (CloudUniqueId/UniqueCloudId and
 * ParentCloudUniqueId/UniqueParentId). DriveApi matches id against the remote listing.
 */
public class FolderItem implements Identifiable {
    public int dbId;
    public String name;
    public String parentPath;
    public boolean isFolder;
    public String id;
    public String parentId;

    public FolderItem(int dbId, String name, String parentPath, boolean isFolder) {
        this.dbId = dbId;
        this.name = name;
        this.parentPath = parentPath;
        this.isFolder = isFolder;
    }

    @Override
    public int getId() {
        return dbId;
    }
}
