package com.evsario.photo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

import app.adapters.ThumbnailItem;

/**
 * The helpers of the list screen under their older names: the image query of a list, the keys
 * its sort settings are stored under, write checks and file actions. Most forward to Utils.
 */
public class StringJoiner {

    public static String join(Collection list, String separator) {
        return Utils.join(list, separator);
    }

    public static String getImageColumns() {
        return Utils.getImageColumns();
    }

    public static String getExtension(String path) {
        return Utils.getExtension(path);
    }

    public static String getFileNameWithoutExtension(String path) {
        return Utils.getFileNameWithoutExtension(path);
    }

    public static String getMimeType(String path) {
        return Utils.getMimeType(path);
    }

    public static String getProtectedFilePath(String uniqueId) {
        return Utils.getProtectedFilePath(uniqueId);
    }

    public static String ratingToString(int rating) {
        return Utils.getRatingName(rating);
    }

    public static void showMessage(Context context, String message) {
        Utils.showMessage(context, message);
    }

    public static void showUpgradeDialog(Context context) {
        Utils.showPremiumPrompt(context);
    }

    public static void showFeatureLockedMessage(Context context) {
        Utils.showPremiumPrompt(context);
    }

    public static void saveSettings(Context context) {
        BrightnessHelper.saveAllSettings(context);
    }

    public static void savePreferences(Context context) {
        BrightnessHelper.saveAllSettings(context);
    }

    public static int currentProgress() {
        return Utils.getProgressValue();
    }

    public static AlertDialog.Builder createMessageDialogBuilder(Context context, String message) {
        return new AlertDialog.Builder(context).setMessage(message).setPositiveButton(android.R.string.ok, null);
    }

    /** Rotation in degrees of a rotate menu id: left -90, right 90, 180; 0 for any other id. */
    public static int getRotation(int menuId) {
        if (menuId == R.id.rotateLeft) return -90;
        if (menuId == R.id.rotateRight) return 90;
        if (menuId == R.id.rotate180) return 180;
        return 0;
    }

    public static void playVideo(Activity activity, String path) {
        Intent i = new Intent(activity, com.evsario.photo.exoVideoPlayer.ExoVideoPlayerActivity.class);
        i.setData(com.evsario.photo.contentProvider.FileProvider.getUriForPath(path, activity));
        activity.startActivity(i);
    }

    public static void shareImage(String path, Activity activity) {
        ThumbnailItem t = new ThumbnailItem();
        t.path = path;
        ArrayList list = new ArrayList();
        list.add(t);
        activity.startActivity(Intent.createChooser(Utils.buildShareIntent(activity, list), null));
    }

    public static void setImageAs(String path, Activity activity) {
        Utils.setImageAs(path, null, activity);
    }

    public static void showOnMap(ThumbnailItem item, Activity activity) {
        Utils.showOnMap(item, activity);
    }

    /** Whether the folder of path can't be written; the user is then told so. "" means the storage root. */
    public static boolean isWriteDenied(Context context, String path) {
        File f = path == null || path.length() == 0 ? android.os.Environment.getExternalStorageDirectory() : new File(path);
        File dir = f.isDirectory() ? f : f.getParentFile();
        if (dir != null && dir.canWrite())
            return false;
        Utils.showMessage(context, context.getString(R.string.general_errorUnableToPerformTask));
        return true;
    }

    public static boolean isAnyWriteDenied(Context context, Collection items) {
        for (Object o : items)
            if (isWriteDenied(context, ((ThumbnailItem) o).path))
                return true;
        return false;
    }

    /** Deletes the folders and their media in the background (LongTaskService task 9). */
    public static void deleteFolders(ArrayList<String> paths, Context context) {
        Intent intent = new Intent(context, com.evsario.photo.Services.LongTaskService.class);
        Bundle b = new Bundle();
        b.putInt("taskType", 9);
        b.putStringArrayList("foldersToDelete", paths);
        intent.putExtras(b);
        context.startService(intent);
    }

    /** Drops the cached thumbnails of the items so they are made again. */
    public static void clearThumbnails(Collection items) {
        if (AppSettings.sessionHelper == null)
            return;
        for (Object o : items)
            AppSettings.sessionHelper.removeBitmaps(((ThumbnailItem) o).index);
    }

    /** The position of the storage volume that holds folder among the device's volumes, -1 if none. */
    public static int getFolderIndex(String folder) {
        if (folder == null)
            return -1;
        ArrayList volumes = app.storage.StorageVolumes.getAllVolumePaths();
        for (int i = 0; i < volumes.size(); i++) {
            String v = String.valueOf(volumes.get(i));
            if (folder.equals(v) || folder.startsWith(v.endsWith("/") ? v : v + "/"))
                return i;
        }
        return -1;
    }

    /** Sort modes are stored in the database by their number. */
    public static int toDbSortType(AppState.SortMode mode) {
        return Utils.sortToInt(mode);
    }

    public static AppState.SortMode fromDbSortType(int value) {
        return Utils.toSortMode(value);
    }

    /** The kind of list a sort setting is stored for: the ordinal of the view category. */
    public static int getItemType(AppState.ViewCategory category) {
        return category == null ? 0 : category.ordinal();
    }

    /** The folder a sort setting is stored for; only folder lists have one. */
    public static String getItemPath(AppState.ViewCategory category, String folderPath) {
        return category == AppState.ViewCategory.FOLDERS || category == AppState.ViewCategory.NESTED_FOLDERS ? folderPath : "";
    }

    /** The id a sort setting is stored for: album, protected folder, rating or tag of the list. */
    public static int getItemValue(AppState.ViewCategory category, int albumId, int protectedFolderId, int rating, int tagId) {
        if (category == null)
            return 0;
        switch (category) {
            case ALBUMS: return albumId;
            case PROTECTED_FOLDERS: return protectedFolderId;
            case RATINGS: return rating;
            case TAGS: return tagId;
            default: return 0;
        }
    }

    /** What the viewer needs to know about the list it was opened from. */
    public static void putListExtras(Bundle b, AppState.ViewCategory category, String folderPath, int albumId, int protectedFolderId, int rating, int tagId) {
        b.putInt("listType", getItemType(category));
        b.putString("folderPath", folderPath);
        b.putInt("albumId", albumId);
        b.putInt("protectedFolderId", protectedFolderId);
        b.putInt("rating", rating);
        b.putInt("tagId", tagId);
    }

    private static String quote(String s) {
        return "'" + (s == null ? "" : s.replace("'", "''")) + "'";
    }

    /**
     * The query of the media a list shows, in the default sort order: the grid and the viewer sort
     * what it loads themselves. key is what PLACES (a comma-separated id list), CAMERA_MODEL (the
     * model) and CLOUD_SERVICES (the account's id) select by.
     */
    public static String buildImagesQuery(String columns, AppState.ViewCategory category, String folderPath, int albumId, int rating,
            int tagId, int protectedFolderId, String searchText, int searchType, boolean fromSearch, Object key) {
        String where;
        boolean showProtected = false;
        switch (category) {
            case FOLDERS: where = "Folder=" + quote(folderPath); break;
            case NESTED_FOLDERS: where = "(Folder=" + quote(folderPath) + " or Folder like " + quote(folderPath + "/%") + ")"; break;
            case ALBUMS:
                // a smart album (type 1) holds no ImageAlbum rows: its media are those its criteria select
                app.database.PhotoDatabase.AlbumInfo album = AppState.database.getAlbum(albumId);
                where = "_ID in (" + (album != null && album.type != 0 ? album.buildQuery("_ID") : "select ImageId from ImageAlbum where AlbumId=" + albumId) + ")"; break;
            case PROTECTED_FOLDERS:
                where = "_ID in (select ImageId from ProtectedFolderImage where ProtectedFolderId=" + protectedFolderId + ")";
                showProtected = true;
                break;
            case RATINGS: where = rating == 0 ? "(Rating is null or Rating=0)" : "Rating=" + rating; break;
            case TAGS: where = "_ID in (select ImageId from ImageTag where TagId=" + tagId + ")"; break;
            case VIDEOS: where = "IsVideo=1"; break;
            case MOST_VIEWED: where = "NumberOfViews>0"; break;
            case FAVORITES: where = "IsFavorite=1"; break;
            case OUT_OF_SYNC: where = "InSync=0"; break;
            case OFFLINE_MEDIA: where = "(CloudProviderId is null or CloudProviderId=0)"; break;
            case CLOUD_SERVICES:
                // key is the account opened (its id), else 0 for all accounts
                where = key instanceof Number && ((Number) key).intValue() > 0 ? "CloudProviderId=" + ((Number) key).intValue() : "CloudProviderId>0";
                break;
            case PLACES:
                where = key != null && String.valueOf(key).length() > 0 ? "_ID in (" + String.valueOf(key).replaceAll("[^0-9,]", "") + ")"
                        : "(Latitude is not null and Longitude is not null)";
                break;
            case CAMERA_MODEL: where = "CameraModel=" + quote(key == null ? "" : String.valueOf(key)); break;
            case SEARCH: where = "(FullPath like " + quote("%" + (searchText == null ? "" : searchText) + "%") + " or Title like "
                    + quote("%" + (searchText == null ? "" : searchText) + "%") + ")"; break;
            default: where = "1=1"; break;
        }
        String visible = category == AppState.ViewCategory.RECYCLE_BIN ? "DeleteDate is not null"
                : Utils.getImageFilterClause(false, Utils.includeHiddenImages(), showProtected);
        return "select " + columns + " from Image where " + where + " and " + visible + Utils.imageFilterClause("")
                + " order by " + AppState.database.getSortOrderClause(AppState.defaultSortMode);
    }

    /** Adds a drawer quick link of linkType for each id (with its path when paths is given). */
    public static void addQuickLinks(Activity activity, int linkType, ArrayList paths, ArrayList ids) {
        for (int i = 0; i < ids.size(); i++) {
            String path = paths == null ? null : String.valueOf(paths.get(i));
            AppState.database.addQuickLink(linkType, path, ((Number) ids.get(i)).intValue(), null);
        }
    }

    /** The changed items load their thumbnails again and the list redraws. */
    public static void invalidateItems(Collection items, android.view.View list) {
        for (Object o : items)
            if (o instanceof ThumbnailItem)
                ((ThumbnailItem) o).isLoaded = false;
        list.postInvalidate();
    }

    public static void addRatingMenuItems(android.view.ContextMenu menu) {
        Utils.addRatingItems(menu);
    }

    /** The rotate mode (as its number) of a rotate menu id. */
    public static int getRotationFromMenuId(int menuId) {
        return Utils.rotationModeForId(menuId).ordinal();
    }

    public static String getPathFromUri(android.net.Uri uri, Activity activity) {
        return Utils.getPathFromUri(activity, uri);
    }

    public static String getContentPath(android.net.Uri uri, Activity activity) {
        return Utils.getPathFromUri(activity, uri);
    }

    public static boolean isImmersiveModeEnabled(Activity activity) {
        return AppSettings.mediaViewerIsFullScreen;
    }

    public static void saveUiState(Context context) {
        BrightnessHelper.saveMediaViewerFullScreen(context);
    }
}
