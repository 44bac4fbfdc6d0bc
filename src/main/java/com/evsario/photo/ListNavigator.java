/*
 * Launches the app's list and map screens. Each public method builds an Intent for
 * ListOfSomethingActivity, for a caller-given class, or for MapActivity. It adds a ListType
 * category and screen-specific extras, then passes the intent and the caller's result id to one of
 * NavigationDrawerBaseActivity's start helpers. Most methods also suppress the transition
 * animation and store a per-screen number in the shared static AppState.sortIndex after the
 * launch. The class is abstract and has only static members, so callers use it without an
 * instance.
 */
package com.evsario.photo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.evsario.photo.activity.ListOfSomethingActivity;
import com.evsario.photo.activity.MapActivity;
import com.evsario.photo.activity.NavigationDrawerBaseActivity;
import com.evsario.photo.AppState;

import java.io.File;
import java.util.ArrayList;

public abstract class ListNavigator {
    /**
     * Opens the whole tag list, with no Tag extra; openTag and openTagInActivity add a Tag to open
     * a single tag. All three store sortIndex 4.
     */
    public static void openTags(Activity caller, int resultID) {
        Intent intent = new Intent(caller, ListOfSomethingActivity.class);
        addLaunchFlags(intent);
        intent.putExtra("ListType", AppState.ViewCategory.TAGS);

        NavigationDrawerBaseActivity.startPickActivity(caller, intent, resultID);

        // overridePendingTransition(0, 0) only affects a transition that was just started, so it
        // has to follow the start call; together with FLAG_ACTIVITY_NO_ANIMATION it removes the
        // animation on both sides.
        caller.overridePendingTransition(0, 0);
        AppState.sortIndex = 4;
    }

    /**
     * The Bundle is merged into the intent's extras by putExtras, so the receiver reads IsVideos
     * and Title as ordinary extras beside ListType. IsVideos is the string "yes", while the other
     * screens' flags (IsAllMedia, IsFavorites) are the int 1, so each reader must use the matching
     * getter type.
     */
    public static void openVideos(Activity caller, int resultId) {
        Bundle bundle = new Bundle();
        bundle.putString("IsVideos", "yes");
        bundle.putString("Title", AppState.getStringById(R.string.general_videos));
        Intent intent = new Intent(caller, ListOfSomethingActivity.class);
        intent.putExtra("ListType", AppState.ViewCategory.VIDEOS);
        addLaunchFlags(intent);
        intent.putExtras(bundle);
        NavigationDrawerBaseActivity.startPickActivity(caller, intent, resultId);
        caller.overridePendingTransition(0, 0);
        AppState.sortIndex = 8;
    }

    // starts the activity without a transition animation
    private static void addLaunchFlags(Intent intent) {
        // addFlags ORs the bit into the flags already on the intent, so it keeps any flags set
        // earlier.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    }

    /**
     * Uses the same ListType and sortIndex 3 as openAlbums, but marks the launch as a quick link
     * and passes AlbumId and Title. immediateCloseOnBack is forwarded unchanged as an extra.
     */
    public static void openAlbumQuickLink(Activity caller, int resultID, int albumID, String albumName, boolean immediateCloseOnBack) {
        Intent intent = new Intent(caller, ListOfSomethingActivity.class);
        addLaunchFlags(intent);
        intent.putExtra("ListType", AppState.ViewCategory.ALBUMS);
        intent.putExtra("isQuickLink", true);
        intent.putExtra("AlbumId", albumID);
        intent.putExtra("Title", albumName);
        intent.putExtra("ImmediateCloseOnBack", immediateCloseOnBack);

        NavigationDrawerBaseActivity.startPickActivity(caller, intent, resultID);
        caller.overridePendingTransition(0, 0);
        AppState.sortIndex = 3;
    }

    /**
     * Opens the whole album list with only ListType set, with no AlbumId or Title.
     */
    public static void openAlbums(Activity caller, int resultID) {
        Intent intent = new Intent(caller, ListOfSomethingActivity.class);
        addLaunchFlags(intent);
        intent.putExtra("ListType", AppState.ViewCategory.ALBUMS);

        NavigationDrawerBaseActivity.startPickActivity(caller, intent, resultID);
        caller.overridePendingTransition(0, 0);
        AppState.sortIndex = 3;
    }

    /**
     * Puts IsAllMedia=1 and a localized title in a bundle, then launches with no animation and
     * sortIndex 10.
     */
    public static void openAllMedia(Activity caller, int resultID) {
        Bundle bundle = new Bundle();
        bundle.putInt("IsAllMedia", 1);
        bundle.putString("Title", AppState.getStringById(R.string.general_allMedia));
        Intent intent = new Intent(caller, ListOfSomethingActivity.class);
        intent.putExtra("ListType", AppState.ViewCategory.ALL_MEDIA);
        addLaunchFlags(intent);
        intent.putExtras(bundle);
        NavigationDrawerBaseActivity.startPickActivity(caller, intent, resultID);
        caller.overridePendingTransition(0, 0);
        AppState.sortIndex = 10;
    }

    /**
     * Opens the cloud services list with only ListType set. It shares sortIndex 14 with
     * openCloudFolderQuickLink.
     */
    public static void openCloudServices(Activity caller, int resultID) {
        Intent intent = new Intent(caller, ListOfSomethingActivity.class);
        addLaunchFlags(intent);
        intent.putExtra("ListType", AppState.ViewCategory.CLOUD_SERVICES);

        NavigationDrawerBaseActivity.startPickActivity(caller, intent, resultID);
        caller.overridePendingTransition(0, 0);
        AppState.sortIndex = 14;
    }

    /**
     * Quick link to one cloud folder. The caller's id, folderPath, cloudId and title all travel as
     * extras under CLOUD_SERVICES.
     */
    public static void openCloudFolderQuickLink(Activity caller, int resultId, int id, String title, String folderPath, String cloudId) {
        Intent intent = new Intent(caller, ListOfSomethingActivity.class);
        addLaunchFlags(intent);
        intent.putExtra("ListType", AppState.ViewCategory.CLOUD_SERVICES);
        intent.putExtra("isQuickLink", true);
        intent.putExtra("Id", id);
        intent.putExtra("FolderPath", folderPath);
        intent.putExtra("cloudId", cloudId);
        intent.putExtra("Title", title);

        NavigationDrawerBaseActivity.startPickActivity(caller, intent, resultId);
        caller.overridePendingTransition(0, 0);
        AppState.sortIndex = 14;
    }

    /**
     * Same pattern as openAllMedia, with IsFavorites=1 and sortIndex 6.
     */
    public static void openFavorites(Activity caller, int resultId) {
        Bundle bundle = new Bundle();
        bundle.putInt("IsFavorites", 1);
        bundle.putString("Title", AppState.getStringById(R.string.general_favorites));
        Intent intent = new Intent(caller, ListOfSomethingActivity.class);
        intent.putExtra("ListType", AppState.ViewCategory.FAVORITES);
        addLaunchFlags(intent);
        intent.putExtras(bundle);
        NavigationDrawerBaseActivity.startPickActivity(caller, intent, resultId);
        caller.overridePendingTransition(0, 0);
        AppState.sortIndex = 6;
    }

    /**
     * Always passes closeOtherActivities=true; use openFolderWithOptions to pass false.
     */
    public static void openFolder(Activity caller, int resultId, String folderPath, String thumbnailPath) {
        openFolderWithOptions(caller, resultId, folderPath, thumbnailPath, true);
    }

    /**
     * closeOtherActivities is only forwarded as an extra here and does not change the flags or the
     * start helper. imagePathToPutOnTop is left out entirely when thumbnailPath is null.
     */
    public static void openFolderWithOptions(Activity caller, int resultId, String folderPath, String thumbnailPath, boolean closeOtherActivities) {
        Intent intent = new Intent(caller, ListOfSomethingActivity.class);
        addLaunchFlags(intent);
        intent.putExtra("ListType", AppState.ViewCategory.FOLDERS);
        intent.putExtra("isQuickLink", true);
        intent.putExtra("FolderPath", folderPath);
        intent.putExtra("closeOtherActivities", closeOtherActivities);
        if (thumbnailPath != null)
            intent.putExtra("imagePathToPutOnTop", thumbnailPath);

        // The title is the last path component, for example "/sdcard/DCIM/Camera" gives "Camera".
        // folderPath must not be null, because new File(null) throws a NullPointerException.
        File folderFile = new File(folderPath);
        intent.putExtra("Title", folderFile.getName());

        NavigationDrawerBaseActivity.startPickActivity(caller, intent, resultId);
        caller.overridePendingTransition(0, 0);
        AppState.sortIndex = 1;
    }

    /**
     * Shortcut that calls openFoldersAnimated with noAnimation=false, no extra flags and no close.
     */
    public static void openFolders(Activity caller, int resultId) {
        openFoldersAnimated(caller, resultId, false, 0, false);
    }

    /**
     * Unlike the other launchers, this method does not add FLAG_ACTIVITY_NO_ANIMATION or call
     * overridePendingTransition; startPickActivityWithFlags handles all of the animation and stack
     * options.
     */
    public static void openFoldersAnimated(Activity caller, int resultId, boolean noAnimation, int flags2, boolean closePreviousActivity) {
        Intent intent = new Intent(caller, ListOfSomethingActivity.class);
        intent.putExtra("ListType", AppState.ViewCategory.FOLDERS);

        NavigationDrawerBaseActivity.startPickActivityWithFlags(caller, intent, resultId, noAnimation, flags2, closePreviousActivity);
        AppState.sortIndex = 1;
    }

    /**
     * The target class comes from the caller. The animation is suppressed only when singleTopMode
     * is true. This method stores sortIndex 0 and calls Utils.notifyActivityOpened after the
     * launch.
     */
    public static void openCameraModel(String model, String title, Activity caller, Class activityClass, boolean singleTopMode, boolean isFromSearch, int resultId) {
        Bundle bundle = new Bundle();
        bundle.putString("CameraModel", model);
        bundle.putString("Title", title);
        bundle.putBoolean("IsFromSearch", isFromSearch);
        Intent intent = new Intent(caller, activityClass);
        intent.putExtra("isQuickLink", true);
        intent.putExtra("ListType", AppState.ViewCategory.CAMERA_MODEL);
        intent.putExtras(bundle);
        if (singleTopMode)
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        NavigationDrawerBaseActivity.startPickActivity(caller, intent, resultId);

        if (singleTopMode)
            caller.overridePendingTransition(0, 0);
        AppState.sortIndex = 0;

        Utils.notifyActivityOpened(caller);
    }

    public static void openFolderPathQuickLink(String path, Activity caller, boolean closeOtherActivities, int resultId, boolean forceShowDrawerOnBack) {
        // A null path returns without launching anything and without calling the caller back.
        if (path == null)
            return;
        Bundle bundle = new Bundle();
        bundle.putString("FolderPath", path);
        // This launcher sets no ListType extra. isQuickLink goes in through the bundle, and
        // sortIndex is left untouched.
        bundle.putBoolean("isQuickLink", true);
        bundle.putBoolean("ForceShowDrawerOnBack", forceShowDrawerOnBack);

        File f = new File(path);
        bundle.putString("Title", f.getName());

        Intent intent = new Intent(caller, ListOfSomethingActivity.class);
        intent.putExtras(bundle);
        // closeOtherActivities only controls whether the animation is suppressed; it is not sent
        // as an extra.
        if (closeOtherActivities)
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        NavigationDrawerBaseActivity.startPickActivity(caller, intent, resultId);

        if (closeOtherActivities)
            caller.overridePendingTransition(0, 0);
    }

    /**
     * ids is passed as the PlacesIds string without being parsed. targetClass picks the activity.
     * sortIndex is not changed.
     */
    public static void openPlaces(String ids, String title, Activity caller, Class targetClass, boolean closeOtherActivities, int resultId) {
        Bundle bundle = new Bundle();
        bundle.putString("PlacesIds", ids);
        bundle.putString("Title", title);

        Intent intent = new Intent(caller, targetClass);
        intent.putExtra("isQuickLink", true);
        intent.putExtra("ListType", AppState.ViewCategory.PLACES);

        intent.putExtras(bundle);
        if (closeOtherActivities)
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        NavigationDrawerBaseActivity.startPickActivity(caller, intent, resultId);

        if (closeOtherActivities)
            caller.overridePendingTransition(0, 0);
    }

    /**
     * Launches a SEARCH list with the search type, text and title, and sets IsFromSearch to true.
     */
    public static void openSearch(String title, int searchType, Activity caller,
                                  boolean closeOtherActivities, int resultId, String searchText, ArrayList requestedResults) {
        Bundle bundle = new Bundle();
        bundle.putInt("SearchType", searchType);
        bundle.putString("SearchText", searchText);
        bundle.putString("Title", title);
        bundle.putBoolean("IsFromSearch", true);

        Intent intent = new Intent(caller, ListOfSomethingActivity.class);
        intent.putExtra("isQuickLink", true);
        intent.putExtra("ListType", AppState.ViewCategory.SEARCH);

        // requestedResults is added only when it is non-null, so the receiver may find no
        // requestedResults extra at all.
        if (requestedResults != null)
            intent.putParcelableArrayListExtra("requestedResults", requestedResults);

        intent.putExtras(bundle);
        if (closeOtherActivities)
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        NavigationDrawerBaseActivity.startPickActivity(caller, intent, resultId);

        if (closeOtherActivities)
            caller.overridePendingTransition(0, 0);

        // Runs after the start call: first the open notification, then Utils.resetNavigationState
        // on the caller.
        Utils.notifyActivityOpened(caller);
        Utils.resetNavigationState(caller);
    }

    public static void openTagInActivity(int tag, String title, Activity caller, Class activityClass, boolean singleTopMode, boolean isFromSearch, int resultId) {
        // Tag 0 is sent as -1, for example openTagInActivity(0, ...) puts Tag=-1 while tag 5 stays
        // 5. openTag sends its tag with no such remapping.
        if (tag == 0)
            tag = -1;
        Bundle bundle = new Bundle();

        bundle.putInt("Tag", tag);
        bundle.putString("Title", title);
        bundle.putBoolean("IsFromSearch", isFromSearch);

        Intent intent = new Intent(caller, activityClass);
        intent.putExtra("isQuickLink", true);
        intent.putExtra("ListType", AppState.ViewCategory.TAGS);
        intent.putExtras(bundle);
        if (singleTopMode)
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        NavigationDrawerBaseActivity.startPickActivity(caller, intent, resultId);

        if (singleTopMode)
            caller.overridePendingTransition(0, 0);
        AppState.sortIndex = 4;

        Utils.notifyActivityOpened(caller);
    }

    /**
     * Opens MapActivity. The closeOtherActivities argument is stored under the key
     * showProtectedImages.
     */
    public static void openMap(Activity caller, String filterPhotoIds, int resultId, boolean closeOtherActivities) {
        Intent intent = new Intent(caller, MapActivity.class);
        Bundle bundle = new Bundle();
        bundle.putBoolean("showProtectedImages", closeOtherActivities);

        // The bundle is attached only when filterPhotoIds is non-null, so with null ids the intent
        // carries neither Ids nor showProtectedImages.
        if (filterPhotoIds != null) {
            bundle.putString("Ids", filterPhotoIds);
            intent.putExtras(bundle);
        }

        // The animation is always suppressed here, whatever the arguments, and sortIndex becomes
        // 13.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        NavigationDrawerBaseActivity.startPickActivity(caller, intent, resultId);

        caller.overridePendingTransition(0, 0);
        AppState.sortIndex = 13;
    }

    public static void openNestedFolders(Activity caller, String startFolderPath, int nestedLevelStart, int resultId, boolean closeOtherActivities,
                                         int flags2) {
        // The permission check is skipped when closeOtherActivities is true. Otherwise, missing
        // media permissions show a dialog and return without launching or changing sortIndex.
        if (!Utils.hasPermissions(AppState.appContext, Utils.getMediaPermissions()) && !closeOtherActivities) {
            Utils.showStoragePermissionDialog(caller);
            return;
        }
        Intent intent = new Intent(caller, ListOfSomethingActivity.class);
        // The no-animation flag and the transition override below apply only when the other
        // activities are kept.
        if (!closeOtherActivities)
        {
            addLaunchFlags(intent);
        }

        intent.putExtra("ListType", AppState.ViewCategory.NESTED_FOLDERS);
        intent.putExtra("isQuickLink", true);
        intent.putExtra("FolderPath", startFolderPath);
        intent.putExtra("NestedLevelStart", nestedLevelStart);
        intent.putExtra("Title", AppState.getStringById(R.string.general_folders));

        // closeOtherActivities and flags2 go to startPickActivityClosingOthers, which sets up the
        // back stack.
        NavigationDrawerBaseActivity.startPickActivityClosingOthers(caller, intent, resultId, closeOtherActivities, flags2);

        if (!closeOtherActivities)
            caller.overridePendingTransition(0, 0);

        AppState.sortIndex = 2;
    }

    /**
     * Same as openNestedFoldersWithOptions with forceNewInstance=false.
     */
    public static void openNestedFoldersDefault(
            Activity caller,
            String startFolderPath,
            int nestedLevelStart,
            int resultId,
            boolean closeAllActivitiesBelow,
            int flags) {
        openNestedFoldersWithOptions(caller, startFolderPath, nestedLevelStart, resultId, closeAllActivitiesBelow, flags, false);
    }

    /**
     * Puts NestedStartFolderPath and NestedFolders=1 in a bundle, where openNestedFolders uses the
     * FolderPath extra.
     */
    public static void openNestedFoldersWithOptions(
            Activity caller,
            String startFolderPath,
            int nestedLevelStart,
            int resultId,
            boolean closeAllActivitiesBelow,
            int flags,
            boolean forceNewInstance) {
        // Missing permissions stop the launch only when the activities below are kept; with
        // closeAllActivitiesBelow=true the launch goes ahead regardless.
        if (!Utils.hasPermissions(AppState.appContext, Utils.getMediaPermissions()) && !closeAllActivitiesBelow) {
            Utils.showStoragePermissionDialog(caller);
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putInt("NestedFolders", 1);
        bundle.putString("NestedStartFolderPath", startFolderPath);
        bundle.putInt("NestedLevelStart", nestedLevelStart);
        bundle.putString("Title", AppState.getStringById(R.string.general_folders));

        Intent intent = new Intent(caller, ListOfSomethingActivity.class);
        // The animation is kept only when closeAllActivitiesBelow is true and forceNewInstance is
        // false; every other combination adds the flag and the override below.
        if (!closeAllActivitiesBelow || forceNewInstance)
        {
            addLaunchFlags(intent);
        }
        intent.putExtras(bundle);
        intent.putExtra("ListType", AppState.ViewCategory.NESTED_FOLDERS);
        NavigationDrawerBaseActivity.startPickActivityWithFlags(caller, intent, resultId, closeAllActivitiesBelow, flags, forceNewInstance);

        if (!closeAllActivitiesBelow || forceNewInstance)
            caller.overridePendingTransition(0, 0);

        AppState.sortIndex = 2;
    }

    /**
     * Same bundle pattern with IsOfflineMedia=1, a localized title and sortIndex 11.
     */
    public static void openOfflineMedia(Activity caller, int resultId) {
        Bundle bundle = new Bundle();
        bundle.putInt("IsOfflineMedia", 1);

        bundle.putString("Title", AppState.getStringById(R.string.general_offlineMedia));
        Intent intent = new Intent(caller, ListOfSomethingActivity.class);
        intent.putExtra("ListType", AppState.ViewCategory.OFFLINE_MEDIA);
        addLaunchFlags(intent);
        intent.putExtras(bundle);
        NavigationDrawerBaseActivity.startPickActivity(caller, intent, resultId);
        caller.overridePendingTransition(0, 0);
        AppState.sortIndex = 11;
    }

    /**
     * IsOutOfSync=1, the general_notUpdated title and sortIndex 12.
     */
    public static void openOutOfSync(Activity caller, int resultId) {
        Bundle bundle = new Bundle();
        bundle.putInt("IsOutOfSync", 1);

        bundle.putString("Title", AppState.getStringById(R.string.general_notUpdated));
        Intent intent = new Intent(caller, ListOfSomethingActivity.class);
        intent.putExtra("ListType", AppState.ViewCategory.OUT_OF_SYNC);
        addLaunchFlags(intent);
        intent.putExtras(bundle);
        NavigationDrawerBaseActivity.startPickActivity(caller, intent, resultId);
        caller.overridePendingTransition(0, 0);
        AppState.sortIndex = 12;
    }

    /**
     * Only ListType is set; sortIndex becomes 7.
     */
    public static void openProtectedFolders(Activity caller, int resultId) {
        Intent intent = new Intent(caller, ListOfSomethingActivity.class);
        addLaunchFlags(intent);
        intent.putExtra("ListType", AppState.ViewCategory.PROTECTED_FOLDERS);

        NavigationDrawerBaseActivity.startPickActivity(caller, intent, resultId);
        caller.overridePendingTransition(0, 0);
        AppState.sortIndex = 7;
    }

    /**
     * Quick link to one rating value, which is passed unchanged as the Rating extra. It shares
     * sortIndex 5 with openRatings.
     */
    public static void openRatingQuickLink(Activity caller, int resultId, int rating, String title) {
        Intent intent = new Intent(caller, ListOfSomethingActivity.class);
        addLaunchFlags(intent);
        intent.putExtra("ListType", AppState.ViewCategory.RATINGS);
        intent.putExtra("isQuickLink", true);
        intent.putExtra("Rating", rating);
        intent.putExtra("Title", title);

        NavigationDrawerBaseActivity.startPickActivity(caller, intent, resultId);
        caller.overridePendingTransition(0, 0);
        AppState.sortIndex = 5;
    }

    public static void openRatings(Activity caller, int resultID) {
        Intent intent = new Intent(caller, ListOfSomethingActivity.class);
        addLaunchFlags(intent);
        intent.putExtra("ListType", AppState.ViewCategory.RATINGS);

        NavigationDrawerBaseActivity.startPickActivity(caller, intent, resultID);
        caller.overridePendingTransition(0, 0);
        AppState.sortIndex = 5;
    }

    /**
     * IsRecycleBin=1, a localized title and sortIndex 15.
     */
    public static void openRecycleBin(Activity caller, int resultId) {
        Bundle bundle = new Bundle();
        bundle.putInt("IsRecycleBin", 1);

        bundle.putString("Title", AppState.getStringById(R.string.general_RecycleBin));
        Intent intent = new Intent(caller, ListOfSomethingActivity.class);

        intent.putExtra("ListType", AppState.ViewCategory.RECYCLE_BIN);
        addLaunchFlags(intent);
        intent.putExtras(bundle);
        NavigationDrawerBaseActivity.startPickActivity(caller, intent, resultId);
        caller.overridePendingTransition(0, 0);
        AppState.sortIndex = 15;
    }

    /**
     * Sends tag exactly as given; the 0-to-minus-1 remapping happens only in openTagInActivity.
     */
    public static void openTag(Activity caller, int resultID, int tag, String title) {
        Intent intent = new Intent(caller, ListOfSomethingActivity.class);
        addLaunchFlags(intent);
        intent.putExtra("ListType", AppState.ViewCategory.TAGS);
        intent.putExtra("isQuickLink", true);
        intent.putExtra("Tag", tag);
        intent.putExtra("Title", title);

        NavigationDrawerBaseActivity.startPickActivity(caller, intent, resultID);
        caller.overridePendingTransition(0, 0);
        AppState.sortIndex = 4;
    }
}
