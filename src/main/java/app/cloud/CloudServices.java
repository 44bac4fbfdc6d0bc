package app.cloud;

import android.graphics.drawable.BitmapDrawable;

import app.gallery.PhotoItem;

import com.evsario.photo.R;
import com.evsario.photo.Services.CloudFileDownloaderService;
import com.evsario.photo.AppGlobals;
import com.evsario.photo.ThumbnailFactory;

import java.io.File;
import java.util.ArrayList;

/**
 * The static initializer fills services when the class loads. initServices appends without
 * clearing, so calling it again duplicates all three entries.
 */
public abstract class CloudServices {
    public static ArrayList services = new ArrayList();

    static {
        initServices();
    }

    private static BitmapDrawable googleDriveIcon;
    private static BitmapDrawable dropboxIcon;
    private static BitmapDrawable sambaIcon;

    /**
     * Only items with albumIndex above 0 are considered. A download is queued only when no file
     * exists at the thumbnail path.
     */
    public static void downloadIfMissing(PhotoItem photoItem) {
        if (photoItem.albumIndex > 0) {
            String realPath = photoItem.getThumbnailPath();
            File theFile = new File(realPath);
            if (!theFile.exists()) {
                CloudFileDownloaderService.downloadTask(photoItem);
            }
        }
    }

    public static void uploadIfPresent(PhotoItem photoItem) {
        if (photoItem.albumIndex > 0) {
            String realPath = photoItem.getThumbnailPath();
            File theFile = new File(realPath);
            if (theFile.exists()) {
                CloudFileDownloaderService.deleteTask(photoItem);
            }
        }
    }

    // Type 1 is Dropbox, type 2 is Google Drive
    public static String getFileUrl(PhotoItem photoItem) {
        // Any other type returns null. The Dropbox branch makes a blocking network request, so
        // this must run off the main thread.
        switch (photoItem.type) {
            case 1:
                return DropboxClient.getTemporaryLink(photoItem.path, photoItem.albumIndex);
            case 2:
                return GoogleDriveApi.buildMediaUrl(photoItem.remoteId, photoItem.albumIndex);
        }

        return null;
    }

    public static BitmapDrawable getDropboxIcon() {
        // Loaded at size 96 on first request and reused afterwards; AppGlobals.appContext must be
        // set by then.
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
        // Ids match those registered in initServices; unknown ids give null.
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

    public static void initServices() {
        services.add(new CloudService(1, "Dropbox", 3, R.raw.svg_logo_dropbox));
        services.add(new CloudService(2, "Google Drive", 3, R.raw.svg_logo_google_drive));
        services.add(new CloudService(3, "Samba", 3, R.raw.svg_folder_samba));
    }
}
