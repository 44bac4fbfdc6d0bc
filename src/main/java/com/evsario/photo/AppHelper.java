/*
 * Static pass-throughs with no state of their own: every method but getBuyKeyIntent hands its
 * arguments to one Utils or AppUtils member and returns that result unchanged, often under another
 * name, such as deleteThumbnails calling Utils.resetThumbnails or showProVersionRequired calling
 * Utils.showPremiumPrompt.
 */
package com.evsario.photo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * The helpers of the older settings screens (MainPreferences, MainPreferences2) under their
 * names there; each forwards to Utils or AppUtils.
 */
public class AppHelper {

    public static boolean isLongTaskRunning(Context context) {
        // AppUtils answers by looking for LongTaskService among the running services.
        return AppUtils.isLongTaskRunning(context);
    }

    public static void loadPreferences(SharedPreferences prefs) {
        // prefs reaches AppUtils.readPreferences, which ignores it and has AppState reload the
        // settings instead.
        AppUtils.readPreferences(prefs);
    }

    public static boolean requestWriteAccessIfNeeded(Activity activity, String path) {
        return Utils.requestWriteAccessIfNeeded(activity, path);
    }

    public static void requestSDCardPermission(Activity activity) {
        Utils.requestSdCardPermission(activity);
    }

    public static boolean isKeyInstalled() {
        return Utils.isKeyAppInstalled();
    }

    public static boolean isKeyIconHidden() {
        return Utils.isProIconHidden();
    }

    /** The store page of the separate key app. */
    public static Intent getBuyKeyIntent() {
        // Only builds the intent; the caller starts it, and any app that handles the market scheme
        // can take it.
        return new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.evsario.photo.key"));
    }

    public static void deleteFolderContents(String dir) {
        Utils.deleteFolderContents(dir);
    }

    public static void deleteThumbnails() {
        Utils.resetThumbnails();
    }

    public static void showProVersionRequired(Activity activity) {
        Utils.showPremiumPrompt(activity);
    }

    public static void customizeNavigationDrawer(Activity activity, Object unused) {
        Utils.openNavDrawerSettings(activity, unused);
    }
}
