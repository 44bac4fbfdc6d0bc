package app.drive;

import com.evsario.photo.MediaMetadata;
import com.evsario.photo.Utils;

import app.adapters.ThumbnailItem;

/**
 * Metadata step for media that live on a cloud account or share: reading an item's metadata from
 * its file.
 */
public abstract class MetadataHelper {
    /**
     * Reads the item's metadata from its file into item.thumbLoader.
     */
    public static void loadMetadata(ThumbnailItem item) {
        MediaMetadata metadata = new MediaMetadata();
        Utils.readMetadata(item.path, metadata, item.path, item.storageType, item.index, item);
        item.thumbLoader = metadata;
    }
}
