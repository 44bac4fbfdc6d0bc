package app.database;

/**
 * Row records that ImageDatabase reads and no other record type fits.
 */
public class DbModels {

    /**
     * One ImageTag row: the link between an image and a tag.
     */
    public static class ImageTagInfo {
        public long id;
        public long tagId;
        public long imageId;

        public ImageTagInfo(long id, long tagId, long imageId) {
            this.id = id;
            this.tagId = tagId;
            this.imageId = imageId;
        }
    }

    /**
     * One ProtectedFolder row.
     */
    public static class ProtectedFolderRef {
        public int id;
        public String folderName;
        public int thumbnailImageId;

        public ProtectedFolderRef(int id, String folderName, int thumbnailImageId) {
            this.id = id;
            this.folderName = folderName;
            this.thumbnailImageId = thumbnailImageId;
        }
    }
}
