/*
 * Groups static helpers for cloud-backed photo items: the fixed list of three supported services,
 * lazily built logo icons, and per-item actions that choose Dropbox, Google Drive or SMB code from
 * the item's storageType. downloadIfMissing and uploadIfPresent both rebuild the item's local path
 * and check the file on disk before handing work to the downloader service or SmbSync. getFileUrl
 * asks the matching client for a remote URL.
 */
package app.cloud;

import android.graphics.drawable.BitmapDrawable;

import app.adapters.ThumbnailItem;

import com.evsario.photo.R;
import com.evsario.photo.Services.CloudFileDownloaderService;
import com.evsario.photo.AppGlobals;
import com.evsario.photo.ThumbnailFactory;

import java.io.File;
import java.util.ArrayList;

public abstract class CloudServices {
    /**
     * Filled by the static block below with CloudService entries whose ids 1 to 3 match the
     * storageType values used here and in getServiceIcon.
     */
    public static ArrayList services = new ArrayList();

    static {
        initServices();
    }

    /**
     * Each icon is built on first request and then reused; AppGlobals.appContext must already be
     * set by that first call.
     */
    private static BitmapDrawable googleDriveIcon;
    private static BitmapDrawable dropboxIcon;
    private static BitmapDrawable sambaIcon;

    /**
     * Only items with a cloud account (folderId above 0) are considered. A download is queued only
     * when no file exists at the local copy's path.
     */
    public static void downloadIfMissing(ThumbnailItem photoItem) {
        if (photoItem.folderId > 0) {
            String realPath = photoItem.buildPath();
            File theFile = new File(realPath);
            if (!theFile.exists()) {
                CloudFileDownloaderService.downloadItem(photoItem);
            }
        }
    }

    /**
     * Sends the local copy back to its share after it was changed here (as ImageDatabase does when
     * it writes metadata). Only SMB shares (storage type 3) take uploads.
     */
    public static void uploadIfPresent(ThumbnailItem photoItem) {
        if (photoItem.folderId > 0) {
            String realPath = photoItem.buildPath();
            File theFile = new File(realPath);
            if (theFile.exists() && photoItem.storageType == 3) {
                SmbSync.uploadFileForSync(photoItem.path, photoItem.index, photoItem.folderId);
            }
        }
    }

    // Type 1 is Dropbox, type 2 is Google Drive
    public static String getFileUrl(ThumbnailItem photoItem) {
        switch (photoItem.storageType) {
            case 1:
                return DropboxClient.getTemporaryLink(photoItem.path, photoItem.folderId);
            case 2:
                return GoogleDriveApi.buildMediaUrl(photoItem.uniqueCloudId, photoItem.folderId);
        }

        // Any other storage type, including 3, has no remote URL here and yields null.
        return null;
    }

    public static BitmapDrawable getDropboxIcon() {
        if (dropboxIcon==null)
            dropboxIcon = ThumbnailFactory.createSizedIcon(AppGlobals.appContext, R.raw.svg_logo_dropbox, null, 96);
        return dropboxIcon;
    }

    public static BitmapDrawable getGoogleDriveIcon() {
        if (googleDriveIcon==null)
            googleDriveIcon = ThumbnailFactory.createSizedIcon(AppGlobals.appContext, R.raw.svg_logo_google_drive, null, 96);
        return googleDriveIcon;
    }

    public static BitmapDrawable getServiceIcon(int serviceId) {
        switch (serviceId) {
            case 1: return getDropboxIcon();
            case 2: return getGoogleDriveIcon();
            case 3: return getSambaIcon();
            default: return null;
        }
    }

    public static BitmapDrawable getSambaIcon() {
        if (sambaIcon==null)
            sambaIcon = ThumbnailFactory.createSizedIcon(AppGlobals.appContext, R.raw.svg_folder_samba, null, 96);
        return sambaIcon;
    }

    /**
     * Appends without clearing, so each extra call adds another three entries.
     */
    public static void initServices() {
        services.add(new CloudService(1, "Dropbox", 3, R.raw.svg_logo_dropbox));
        services.add(new CloudService(2, "Google Drive", 3, R.raw.svg_logo_google_drive));
        services.add(new CloudService(3, "Samba", 3, R.raw.svg_folder_samba));
    }
}
