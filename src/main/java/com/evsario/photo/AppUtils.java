/*
 * Static facade with no state of its own: most members pass their arguments straight to Utils, and
 * several names lead to one target, such as the four cloud cache path names or the four save
 * calls, so changing that Utils member changes every alias at once. The rest do small local work
 * on files, the media store, the running services or the main thread, reading shared values from
 * AppState. Callers may use any alias, and no call keeps data for the next.
 */
package com.evsario.photo;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.location.Address;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The helpers of Utils under the names some callers use; each forwards to the Utils member that
 * does the work, and the few that only these callers need are written here.
 */
public class AppUtils {

    /**
     * All five dp helpers share Utils.dpToPx; the int overloads spare callers a cast, and scale is
     * the same conversion under a third name.
     */
    public static float dpToPixels(float dp) { return Utils.dpToPx(dp); }
    public static float dpToPixels(int dp) { return Utils.dpToPx(dp); }
    public static float dpToPx(float dp) { return Utils.dpToPx(dp); }
    public static float dpToPx(int dp) { return Utils.dpToPx(dp); }
    public static float scale(float dp) { return Utils.dpToPx(dp); }

    /**
     * Scales by the density of the given context's display, with no rounding: 10 dp at density
     * 2.75 gives 27.5 pixels.
     */
    public static float dpToPixelsInContext(int dp, Context context) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    public static String appendText(String text, String part) { return Utils.appendText(text, part); }
    public static Node findChildNode(Element parent, String name) { return Utils.findChildNode(parent, name); }
    /**
     * The Node overload casts to Element, so a node of another kind, such as a text node, throws
     * ClassCastException here before Utils is reached.
     */
    public static Node findChildNode(Node parent, String name) { return Utils.findChildNode((Element) parent, name); }
    public static Node getChildNode(Element parent, String name) { return Utils.getChildNode(parent, name); }
    public static String join(Collection list, String separator) { return Utils.join(list, separator); }
    public static String joinStrings(Collection list, String separator) { return Utils.join(list, separator); }
    public static String joinIds(Collection list) { return Utils.joinIds(list); }
    public static String joinQuoted(Collection list, String separator, String quote) { return Utils.joinQuoted(list, separator, quote); }
    /**
     * getExtension and getFileExtension are one call, as are resolvePath and resolvePathKey, and
     * getRatingName and ratingLabel (the int is boxed).
     */
    public static String getExtension(String path) { return Utils.getExtension(path); }
    public static String getFileExtension(String path) { return Utils.getExtension(path); }
    public static int getMediaType(String name) { return Utils.getMediaType(name); }
    public static String getMimeTypeFromPath(String path) { return Utils.getMimeType(path); }
    public static int getSuffixLength(String path) { return Utils.getSuffixLength(path); }
    public static File resolveFile(File f) { return Utils.resolveFile(f); }
    public static String resolvePath(String path) { return Utils.resolvePath(path); }
    public static String resolvePathKey(String path) { return Utils.resolvePath(path); }
    public static String getImageColumns() { return Utils.getImageColumns(); }
    public static int getThumbnailSize() { return Utils.getThumbnailSize(); }
    public static String getRatingName(Integer rating) { return Utils.getRatingName(rating); }
    public static String ratingLabel(int rating) { return Utils.getRatingName(rating); }
    public static String getAddressLine(List<Address> addresses) { return Utils.formatAddress(addresses); }
    public static float getDrawScale(Matrix m) { return Utils.getScale(m); }
    public static String formatDate(long millis) { return Utils.formatDate(millis); }
    public static String formatDateTime(long millis) { return Utils.formatDateTime(millis); }
    public static String formatCoordinate(float value, boolean latitude) { return Utils.formatCoordinate(value, latitude); }
    /**
     * formatPhotoInfo and buildPhotoInfo build the same text from the metadata.
     */
    public static String formatPhotoInfo(MediaMetadata m) { return Utils.formatPhotoInfo(m); }
    public static String buildPhotoInfo(MediaMetadata m) { return Utils.formatPhotoInfo(m); }
    public static String formatDimensions(long size, int w, int h, String prefix, String suffix, boolean withSize) {
        return Utils.formatDimensions(size, w, h, prefix, suffix, withSize);
    }
    /**
     * createColorStateList and getPressedColorStateList are one call, normal colour first and
     * pressed colour second.
     */
    public static ColorStateList createColorStateList(int normal, int pressed) { return Utils.createColorStateList(normal, pressed); }
    public static ColorStateList getPressedColorStateList(int normal, int pressed) { return Utils.createColorStateList(normal, pressed); }
    /**
     * The arguments swap places here, since Utils takes the context first.
     */
    public static void showMessage(String message, Context context) { Utils.showMessage(context, message); }
    public static void showUpgradePrompt(Activity activity) { Utils.showPremiumPrompt(activity); }
    public static void reportException(Throwable e, boolean show) { Utils.logException(e, show); }
    public static String getRecycleBinPath(int id) { return Utils.getRecycleBinPath(id); }

    /**
     * Four names for one call: getCloudCachePath, getCachedFilePath, buildLocalPath and
     * buildItemPath pass the same four arguments on unchanged.
     */
    public static String getCloudCachePath(String remotePath, int id, int accountId, boolean create) {
        return Utils.getCloudCachePath(remotePath, id, accountId, create);
    }
    public static String getCachedFilePath(String remotePath, int id, int accountId, boolean create) {
        return Utils.getCloudCachePath(remotePath, id, accountId, create);
    }
    public static String buildLocalPath(String remotePath, int id, int accountId, boolean create) {
        return Utils.getCloudCachePath(remotePath, id, accountId, create);
    }
    public static String buildItemPath(String remotePath, int id, int accountId, boolean create) {
        return Utils.getCloudCachePath(remotePath, id, accountId, create);
    }

    /** The folder part of a file path. */
    public static String getFolderPath(String path) {
        return Utils.getRelatedPath(path);
    }

    /**
     * A null folder gives false without touching the file system; a path to a plain file also
     * gives false.
     */
    public static boolean isValidFolder(String folder) {
        return folder != null && new File(folder).isDirectory();
    }

    /**
     * Null gives false; unlike isValidFolder, a plain file counts.
     */
    public static boolean fileExists(String path) {
        return path != null && new File(path).exists();
    }

    public static boolean contains(Collection list, String s) {
        return Utils.listContains(list, s);
    }

    /** The text of a search box as the search uses it: trimmed, inner runs of blanks made one. */
    public static String normalizeSearchText(String s) {
        // Example: "  red   car " becomes "red car"; tabs and newlines count as blanks too, and
        // null becomes the empty string instead of failing.
        return s == null ? "" : s.trim().replaceAll("\\s+", " ");
    }

    /** [width, height] of a media file (a video's from its container), or [0, 0]. */
    public static int[] getImageDimensions(String path) {
        // Videos go to Utils.getVideoDimensions, which may return null; that null becomes [0, 0]
        // so callers can index both entries.
        if (Utils.getMediaType(path) == 2) {
            int[] wh = Utils.getVideoDimensions(path);
            return wh != null ? wh : new int[] { 0, 0 };
        }
        // Decoding bounds only reads the header, so no pixel memory is allocated even for large
        // images.
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, o);
        // When the file is missing or cannot be decoded the out fields are -1, and Math.max turns
        // them into 0.
        return new int[] { Math.max(0, o.outWidth), Math.max(0, o.outHeight) };
    }

    public static String getMimeTypeFromUri(Uri uri) {
        // The content resolver's type wins; when it knows none, or uri is null, the type is
        // guessed from the uri path, with null passed on for a null uri.
        String type = uri == null ? null : AppState.appContext.getContentResolver().getType(uri);
        return type != null ? type : Utils.getMimeType(uri == null ? null : uri.getPath());
    }

    /**
     * Truncates toward zero: 5,399,999 ms gives 1 hour, and toMinutes below gives 89 for the same
     * value.
     */
    public static long toHours(long millis) {
        return TimeUnit.MILLISECONDS.toHours(millis);
    }

    public static long toMinutes(long millis) {
        return TimeUnit.MILLISECONDS.toMinutes(millis);
    }

    /** A toast from a background thread. */
    public static void toastOnMainThread(final String message, final Context context) {
        // A toast needs a thread with a looper, so the call is posted to the main looper and this
        // method can be called from any thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                Toast.makeText(context.getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /** Writes every setting to the preferences. */
    public static void savePreferences(Context context) {
        // Like the three below, writes all settings at once through BrightnessHelper whatever the
        // method name says; saveOfflineMode does not save offline mode alone.
        BrightnessHelper.saveAllSettings(context);
    }

    public static void saveSettings(Context context) {
        BrightnessHelper.saveAllSettings(context);
    }

    public static void saveOfflineMode(Context context) {
        BrightnessHelper.saveAllSettings(context);
    }

    public static void saveAutoOfflineMode(Context context) {
        BrightnessHelper.saveAllSettings(context);
    }

    /** Reads every setting back from the preferences. */
    public static void readPreferences(SharedPreferences prefs) {
        // prefs is not read here; the reload is AppState's own.
        AppState.reloadSettings();
    }

    public static void styleToolbar(androidx.appcompat.widget.Toolbar toolbar, boolean transparent) {
        Utils.styleToolbar(toolbar, transparent);
    }

    /**
     * leadingAnd is passed on as is; getQueryFilter below is the same call.
     */
    public static String buildFilterClause(boolean leadingAnd) {
        return Utils.getImageFilterClause(leadingAnd);
    }

    public static String getQueryFilter(boolean leadingAnd) {
        return Utils.getImageFilterClause(leadingAnd);
    }

    public static String buildThumbnailPath(int folderId, int id, String path, boolean isProtected, int rotation, String tag) {
        return Utils.buildFilePath(folderId, id, path, isProtected, rotation, tag);
    }

    /**
     * Both names take an int id; getSecondAnchorPath below uses the String overload of the same
     * Utils member.
     */
    public static String getPathFromAlbum(int id) { return Utils.getProtectedFilePath(id); }
    public static String resolveAlbumPath(int id) { return Utils.getProtectedFilePath(id); }

    public static int rotateOrientation(int orientation, Enum<?> mode) {
        return Utils.getRotatedOrientation(orientation, mode);
    }

    public static void restorePreferences(SharedPreferences prefs, byte[] data) {
        Utils.restorePreferences(prefs, data);
    }

    public static android.util.Pair<android.graphics.Bitmap, Boolean> loadBitmap(Activity activity, String path, android.graphics.Point size,
            String source, Utils.ResolutionType resolution, boolean flag, Object item) {
        return Utils.decodeImage(activity, path, size, source, resolution, flag, null);
    }

    /** The order-by part of a query in the default sort order. */
    public static String buildSortClause(String prefix) {
        // The order comes from AppState.defaultSortMode through the database's sort clause, with "
        // order by " and its spaces in front.
        return " order by " + AppState.database.getSortOrderClause(AppState.defaultSortMode);
    }

    /** The query of the media of a list (see StringJoiner.buildImagesQuery). */
    public static String buildQuery(String columns, AppState.ViewCategory category, String folderPath, String unused, int albumId, int rating,
            int tagId, int protectedFolderId, String searchText, int searchType, boolean fromSearch, boolean unused2, Object key) {
        // Forwards to StringJoiner.buildImagesQuery without the two parameters named unused,
        // keeping the rest in order.
        return StringJoiner.buildImagesQuery(columns, category, folderPath, albumId, rating, tagId, protectedFolderId, searchText, searchType,
                fromSearch, key);
    }

    public static void putViewExtras(Bundle b, AppState.ViewCategory category, String folderPath, int albumId, int protectedFolderId,
            int rating, int tagId) {
        StringJoiner.putListExtras(b, category, folderPath, albumId, protectedFolderId, rating, tagId);
    }

    /** When the app was first started; the daily offer counts from there. */
    public static long getReferenceTime() {
        // Reads the stored first start time from AppState; nothing here sets it.
        return AppState.firstStartDate;
    }

    /** Lists and the drawer reload their counts after a scan. */
    public static void notifyScanFinished() {
        Utils.notifyDataChanged();
    }

    /** Whether the long-task service is running now. */
    public static boolean isLongTaskRunning(Context context) {
        // Looks the service up by class name among the running services the system reports,
        // Integer.MAX_VALUE asking for all of them; on newer Android versions that list holds only
        // the caller's own services, which covers LongTaskService of this package.
        android.app.ActivityManager am = (android.app.ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (android.app.ActivityManager.RunningServiceInfo si : am.getRunningServices(Integer.MAX_VALUE))
            if (si.service.getClassName().equals(com.evsario.photo.Services.LongTaskService.class.getName()))
                return true;
        return false;
    }

    public static boolean requestAccessIfNeeded(Activity activity, String path) {
        return Utils.requestWriteAccessIfNeeded(activity, path);
    }

    /** The file paths of every image and every video the media store knows. */
    public static void getMediaStoreUris(ArrayList images, ArrayList videos) {
        // Images fill the first list and videos the second; each list is appended to, not cleared
        // first.
        query(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, images);
        query(android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI, videos);
    }

    private static void query(Uri table, ArrayList out) {
        // try-with-resources closes the cursor even when reading fails, and the null check covers
        // a provider that returns no cursor; column 0 is the DATA path.
        try (android.database.Cursor c = AppState.appContext.getContentResolver().query(table,
                new String[] { android.provider.MediaStore.MediaColumns.DATA }, null, null, null)) {
            while (c != null && c.moveToNext())
                out.add(c.getString(0));
        } catch (Exception e) {
            // Any failure is logged and the query stops, leaving the rows already added in the
            // list.
            Utils.logException(e);
        }
    }

    /**
     * Counts a scanned file for its folder when the folder lies under a scan folder and is not
     * excluded.
     */
    public static void addToFolderCache(ImageFile file, java.util.Set startFolders, ArrayList excludedFolders, java.util.Map folderCache) {
        // file.folderPath must not be null, since equals and startsWith are called on it.
        String folder = file.folderPath;
        // Exclusion is checked first and wins over inclusion; entries may be FolderPathRecord
        // objects or anything whose String.valueOf is a path, and matching on ex + "/" keeps
        // siblings apart: with ex "/sdcard/Pics", "/sdcard/Pics/old" is excluded but
        // "/sdcard/Pics2" is not.
        if (excludedFolders != null)
            for (Object o : excludedFolders) {
                String ex = o instanceof app.database.ImageDatabaseHelper.FolderPathRecord ? ((app.database.ImageDatabaseHelper.FolderPathRecord) o).path
                        : String.valueOf(o);
                if (folder.equals(ex) || folder.startsWith(ex + "/"))
                    return;
            }
        boolean under = false;
        // The same prefix rule decides whether the folder lies under a scan root; a folder outside
        // every root is not counted.
        for (Object s : startFolders) {
            String root = String.valueOf(s);
            if (folder.equals(root) || folder.startsWith(root + "/")) {
                under = true;
                break;
            }
        }
        if (!under)
            return;
        // The map holds an Integer count per folder path: the first file of /sdcard/DCIM/Camera
        // stores 1, the second turns it into 2.
        Object n = folderCache.get(folder);
        folderCache.put(folder, n == null ? 1 : ((Integer) n) + 1);
    }

    /** 1 image, 2 video, 0 other, by the extension. */
    public static int getPathType(String path) {
        return Utils.getMediaType(path);
    }

    /** Where a deleted media file's recycle-bin copy would be. */
    public static String getFirstAnchorPath(int id) {
        return Utils.getRecycleBinPath(id);
    }

    /** Where a protected media file's copy would be. */
    public static String getSecondAnchorPath(String protectedUniqueId) {
        // String overload of Utils.getProtectedFilePath, keyed by the protected unique id instead
        // of a numeric id.
        return Utils.getProtectedFilePath(protectedUniqueId);
    }

    /** The remote folder prefix a new cloud entry's path starts with. */
    public static String getPathPrefix(String parentPath) {
        return Utils.getCloudPathPrefix(parentPath);
    }

    /** A folder picked in the settings: asks for write access to it where the device needs that. */
    public static void handlePickedFolder(String path, android.app.Activity activity, boolean requestAccess) {
        // With requestAccess false nothing happens; the result of the access request is not handed
        // back to the caller.
        if (requestAccess)
            Utils.requestWriteAccessIfNeeded(activity, path);
    }
}
