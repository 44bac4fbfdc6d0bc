package app.drive;

import com.evsario.photo.AppState;
import com.evsario.photo.MediaMetadata;
import com.evsario.photo.Services.CloudFileDownloaderService;
import com.evsario.photo.Utils;

import java.io.File;

import app.adapters.ThumbnailItem;

/**
 * Metadata steps for media that live on a cloud account or share (storageType other than 0):
 * fetching the local copy before its metadata is written, reading its metadata, and having the
 * database updater read it again after the remote file changed.
 */
public abstract class MetadataHelper {
    /**
     * Before metadata is written to a cloud item, its local copy is downloaded if there is none.
     * Local items need nothing.
     */
    public static void prepare(ThumbnailItem item) {
        if (item.storageType == 0)
            return;
        if (!new File(item.buildPath()).exists())
            CloudFileDownloaderService.downloadItem(item);
    }

    /**
     * Reads the item's metadata from its file into item.thumbLoader.
     */
    public static void loadMetadata(ThumbnailItem item) {
        MediaMetadata metadata = new MediaMetadata();
        Utils.readMetadata(item.path, metadata, item.path, item.storageType, item.index, item);
        item.thumbLoader = metadata;
    }

    /**
     * After the remote file was rewritten, its row is marked unprocessed so the database updater
     * reads the new metadata back.
     */
    public static void updateMetadata(ThumbnailItem item) {
        AppState.storageHelper.resetMetadataProcessed(item.index);
        AppState.startDatabaseUpdater();
    }
}
