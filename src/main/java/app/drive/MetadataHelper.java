package app.drive;

import com.evsario.photo.MediaMetadata;
import com.evsario.photo.Utils;

import app.adapters.ThumbnailItem;
import app.cloud.CloudServices;

/**
 * Metadata step for media that live on a cloud account or share: reading an item's metadata from
 * its file.
 */
public abstract class MetadataHelper {
    /**
     * Reads the item's metadata from its file into item.thumbLoader.
     */
    public static void loadMetadata(ThumbnailItem item) {
        // the file of a cloud item is its copy in the cloud cache, downloaded first when missing
        CloudServices.downloadIfMissing(item);
        MediaMetadata metadata = new MediaMetadata();
        Utils.readMetadata(item.buildPath(), metadata, item.path, item.storageType, item.index, item);
        item.thumbLoader = metadata;
    }
}
