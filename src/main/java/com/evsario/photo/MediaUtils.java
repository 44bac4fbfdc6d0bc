/*
 * Gives the older viewer's call names to Utils members and adds no logic of its own. The two
 * navigation-bar helpers are the only members that compute anything; they read the platform's own
 * Android resources by name.
 */
package com.evsario.photo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.view.ContextMenu;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The helpers of the older viewer (activity.ViewImageActivity) under its names; each forwards to
 * the Utils member that does the work.
 */
public class MediaUtils {

    public static String getMimeType(String path) { return Utils.getMimeType(path); }
    public static void inflateRatingMenu(ContextMenu menu) { Utils.addRatingItems(menu); }
    public static AppSettings.RotateMode rotationFor(int menuId) { return Utils.rotationModeForId(menuId); }
    public static boolean isStillVisible(Activity activity) { return Utils.isHostVisible(activity); }
    public static void applyRating(ArrayList items, int rating) { Utils.applyRating(items, rating); }
    public static void copyMedia(ArrayList items, String folderPath, boolean move) { Utils.copyOrMoveMedia(items, folderPath, move); }
    public static String idsOf(Collection items) { return Utils.joinIds(items); }
    public static String resolveUriPath(Activity activity, Uri uri) { return Utils.getPathFromUri(activity, uri); }
    /**
     * Takes its arguments in the reverse order from resolveUriPath, and returns the Uri's display
     * name from Utils.
     */
    public static String resolveDataPath(Uri uri, Activity activity) { return Utils.getUriDisplayName(uri, activity); }
    public static boolean checkFolderAccess(Activity activity, String path) { return Utils.requestWriteAccessIfNeeded(activity, path); }

    /** Whether the device shows an on-screen navigation bar. */
    public static boolean hasNavigationBar(Context context) {
        Resources r = context.getResources();
        // getIdentifier returns 0 when the platform defines no such resource, so the device then
        // counts as having no navigation bar.
        int id = r.getIdentifier("config_showNavigationBar", "bool", "android");
        return id > 0 && r.getBoolean(id);
    }

    public static int getNavigationBarHeight(Context context) {
        Resources r = context.getResources();
        // Gives the platform's navigation bar height in pixels, or 0 when the resource is not
        // defined.
        int id = r.getIdentifier("navigation_bar_height", "dimen", "android");
        return id > 0 ? r.getDimensionPixelSize(id) : 0;
    }
}
