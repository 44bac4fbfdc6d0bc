/*
 * Builds intents that open ListOfSomethingActivity, or in a few cases HierarchicalFoldersActivity,
 * MapActivity or a class the caller passes in, for one media category. Each launcher stores a
 * "ListType" category and extras for that category, such as "Title", "FolderPath", "Tag" or search
 * fields. It then hands the intent and the caller's request code to NavigationDrawerBaseActivity.
 * Most launchers then turn off the transition animation and write a fixed number into the shared
 * static AppSettings.viewCount. Launchers for paid-only screens check PurchaseCache first and show
 * a message instead of launching.
 */
package com.evsario.photo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.evsario.photo.activity.HierarchicalFoldersActivity;
import com.evsario.photo.activity.ListOfSomethingActivity;
import com.evsario.photo.activity.MapActivity;
import com.evsario.photo.activity.NavigationDrawerBaseActivity;
import app.billing.PurchaseCache;

import java.io.File;
import java.util.ArrayList;

/**
 * Abstract and made only of static methods, so it is a namespace of launchers and is never
 * created. Every launcher needs a live Activity, which it uses as the intent's context and for
 * overridePendingTransition.
 */
public abstract class ListOfSomethingLauncher {

    /**
     * Opens the tag list as a quick link to one tag. The "Tag" value is stored as given, unlike
     * startTagsWithClass, which changes 0 to -1.
     */
    public static void startTagQuickLink(Activity activity, int startForActivityTypeCode, int value, String text) {
        Intent intent = new Intent(activity, ListOfSomethingActivity.class);
        addNoAnimationFlag(intent);
        intent.putExtra("ListType", AppSettings.ViewCategory.TAGS);
        intent.putExtra("isQuickLink", true);
        intent.putExtra("Tag", value);
        intent.putExtra("Title", text);
        // overridePendingTransition on the next line affects the transition that was just
        // requested, so it must follow the launch call and not come before it.
        NavigationDrawerBaseActivity.startFromPickIntent(activity, intent, startForActivityTypeCode);
        activity.overridePendingTransition(0, 0);
        // Written after the launch and on the same thread, so code that runs during the launch
        // call still sees the previous viewCount.
        AppSettings.viewCount = 4;
    }

    /**
     * Opens the full tag list with no tag or title extras, and sets the same viewCount as the tag
     * quick link.
     */
    public static void startTags(Activity activity, int startForActivityTypeCode) {
        Intent intent = new Intent(activity, ListOfSomethingActivity.class);
        addNoAnimationFlag(intent);
        intent.putExtra("ListType", AppSettings.ViewCategory.TAGS);
        NavigationDrawerBaseActivity.startFromPickIntent(activity, intent, startForActivityTypeCode);
        activity.overridePendingTransition(0, 0);
        AppSettings.viewCount = 4;
    }

    /**
     * Uses a Bundle for the "IsVideos" and "Title" extras and merges it into the intent with
     * putExtras. "IsVideos" is the string "yes", not a boolean, so anything that reads it must
     * read a String.
     */
    public static void startVideos(Activity activity, int startForActivityTypeCode) {
        Bundle bundle = new Bundle();
        bundle.putString("IsVideos", "yes");
        bundle.putString("Title", AppSettings.getResourceString(R.string.general_videos));
        Intent intent = new Intent(activity, ListOfSomethingActivity.class);
        intent.putExtra("ListType", AppSettings.ViewCategory.VIDEOS);
        addNoAnimationFlag(intent);
        intent.putExtras(bundle);
        NavigationDrawerBaseActivity.startFromPickIntent(activity, intent, startForActivityTypeCode);
        activity.overridePendingTransition(0, 0);
        AppSettings.viewCount = 8;
    }

    /**
     * Only adds the intent flag. Callers pair it with overridePendingTransition(0, 0) on the
     * calling activity, so neither the opening side nor the closing side animates.
     */
    private static void addNoAnimationFlag(Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    }

    /**
     * Opens one album directly. The ImmediateCloseOnBack choice is passed through unchanged in the
     * extras.
     */
    public static void startAlbumQuickLink(Activity activity, int startForActivityTypeCode, int albumId, String albumName, boolean immediateCloseOnBack) {
        Intent intent = new Intent(activity, ListOfSomethingActivity.class);
        addNoAnimationFlag(intent);
        intent.putExtra("ListType", AppSettings.ViewCategory.ALBUMS);
        intent.putExtra("isQuickLink", true);
        intent.putExtra("AlbumId", albumId);
        intent.putExtra("Title", albumName);
        intent.putExtra("ImmediateCloseOnBack", immediateCloseOnBack);
        NavigationDrawerBaseActivity.startFromPickIntent(activity, intent, startForActivityTypeCode);
        activity.overridePendingTransition(0, 0);
        AppSettings.viewCount = 3;
    }

    /**
     * Opens the full album list, with the same viewCount as the album quick link.
     */
    public static void startAlbums(Activity activity, int startForActivityTypeCode) {
        Intent intent = new Intent(activity, ListOfSomethingActivity.class);
        addNoAnimationFlag(intent);
        intent.putExtra("ListType", AppSettings.ViewCategory.ALBUMS);
        NavigationDrawerBaseActivity.startFromPickIntent(activity, intent, startForActivityTypeCode);
        activity.overridePendingTransition(0, 0);
        AppSettings.viewCount = 3;
    }

    /**
     * "IsAllMedia" is stored as the int 1 rather than a boolean. The title comes from a string
     * resource, so it follows the device language.
     */
    public static void startAllMedia(Activity activity, int startForActivityTypeCode) {
        Bundle bundle = new Bundle();
        bundle.putInt("IsAllMedia", 1);
        bundle.putString("Title", AppSettings.getResourceString(R.string.general_allMedia));
        Intent intent = new Intent(activity, ListOfSomethingActivity.class);
        intent.putExtra("ListType", AppSettings.ViewCategory.ALL_MEDIA);
        addNoAnimationFlag(intent);
        intent.putExtras(bundle);
        NavigationDrawerBaseActivity.startFromPickIntent(activity, intent, startForActivityTypeCode);
        activity.overridePendingTransition(0, 0);
        AppSettings.viewCount = 10;
    }

    /**
     * Opens the list of cloud services with no extras other than the category.
     */
    public static void startCloudServices(Activity activity, int startForActivityTypeCode) {
        Intent intent = new Intent(activity, ListOfSomethingActivity.class);
        addNoAnimationFlag(intent);
        intent.putExtra("ListType", AppSettings.ViewCategory.CLOUD_SERVICES);
        NavigationDrawerBaseActivity.startFromPickIntent(activity, intent, startForActivityTypeCode);
        activity.overridePendingTransition(0, 0);
        AppSettings.viewCount = 14;
    }

    /**
     * Opens one cloud folder. It carries a numeric "Id", the folder path and a "cloudId" string
     * together, and sets the same viewCount as the cloud services list.
     */
    public static void startCloudQuickLink(Activity activity, int startForActivityTypeCode, int value, String text, String folderPath, String cloudId) {
        Intent intent = new Intent(activity, ListOfSomethingActivity.class);
        addNoAnimationFlag(intent);
        intent.putExtra("ListType", AppSettings.ViewCategory.CLOUD_SERVICES);
        intent.putExtra("isQuickLink", true);
        intent.putExtra("Id", value);
        intent.putExtra("FolderPath", folderPath);
        intent.putExtra("cloudId", cloudId);
        intent.putExtra("Title", text);
        NavigationDrawerBaseActivity.startFromPickIntent(activity, intent, startForActivityTypeCode);
        activity.overridePendingTransition(0, 0);
        AppSettings.viewCount = 14;
    }

    /**
     * "IsFavorites" is stored as the int 1, following the same pattern as the other category
     * flags.
     */
    public static void startFavorites(Activity activity, int startForActivityTypeCode) {
        Bundle bundle = new Bundle();
        bundle.putInt("IsFavorites", 1);
        bundle.putString("Title", AppSettings.getResourceString(R.string.general_favorites));
        Intent intent = new Intent(activity, ListOfSomethingActivity.class);
        intent.putExtra("ListType", AppSettings.ViewCategory.FAVORITES);
        addNoAnimationFlag(intent);
        intent.putExtras(bundle);
        NavigationDrawerBaseActivity.startFromPickIntent(activity, intent, startForActivityTypeCode);
        activity.overridePendingTransition(0, 0);
        AppSettings.viewCount = 6;
    }

    /**
     * Convenience form that always asks for the other activities to be closed, by passing true for
     * closeOtherActivities.
     */
    public static void startFolderQuickLink(Activity activity, int folderPickCode, String folderPath, String imagePathToPutOnTop) {
        startFolderQuickLinkOptions(activity, folderPickCode, folderPath, imagePathToPutOnTop, true);
    }

    /**
     * The title is the last path segment from File.getName, so "/sdcard/DCIM/Camera" gives
     * "Camera". A null folderPath makes the File constructor throw NullPointerException, so
     * callers must pass a path.
     */
    public static void startFolderQuickLinkOptions(Activity activity, int folderPickCode, String folderPath, String imagePathToPutOnTop, boolean closeOtherActivities) {
        Intent intent = new Intent(activity, ListOfSomethingActivity.class);
        addNoAnimationFlag(intent);
        intent.putExtra("ListType", AppSettings.ViewCategory.FOLDERS);
        intent.putExtra("isQuickLink", true);
        intent.putExtra("FolderPath", folderPath);
        intent.putExtra("closeOtherActivities", closeOtherActivities);
        // The extra is added only when there is an image path, so for null the intent has no such
        // key rather than a key holding null.
        if (imagePathToPutOnTop != null) {
            intent.putExtra("imagePathToPutOnTop", imagePathToPutOnTop);
        }
        intent.putExtra("Title", new File(folderPath).getName());
        NavigationDrawerBaseActivity.startFromPickIntent(activity, intent, folderPickCode);
        activity.overridePendingTransition(0, 0);
        AppSettings.viewCount = 1;
    }

    /**
     * Default folder list: not prepared for the app activity, initial pager item 0, and no closing
     * of other activities.
     */
    public static void startFolders(Activity activity, int startForActivityTypeCode) {
        startFoldersWithOptions(activity, startForActivityTypeCode, false, 0, false);
    }

    /**
     * The intent gets no no-animation flag here. Instead, all three options go to
     * launchIntentWithFlags.
     */
    public static void startFoldersWithOptions(Activity activity, int startForActivityTypeCode, boolean prepareForAppActivity, int initialPickerPagerItem, boolean closeOtherActivities) {
        Intent intent = new Intent(activity, ListOfSomethingActivity.class);
        intent.putExtra("ListType", AppSettings.ViewCategory.FOLDERS);
        NavigationDrawerBaseActivity.launchIntentWithFlags(activity, intent, startForActivityTypeCode, prepareForAppActivity, initialPickerPagerItem, closeOtherActivities);

        // The transition is suppressed unless prepareForAppActivity is true and
        // closeOtherActivities is false. Only the combination true with false keeps the default
        // animation.
        if (!prepareForAppActivity || closeOtherActivities) {
            activity.overridePendingTransition(0, 0);
        }
        AppSettings.viewCount = 1;
    }

    /**
     * Paid-only screen. When PurchaseCache reports it locked, the user sees the unlock message and
     * the method returns before any intent is built or viewCount changes.
     */
    public static void startHierarchicalFolders(Activity activity, int startForActivityTypeCode) {
        if (!PurchaseCache.isUnlocked()) {
            Utils.showUnlockRequiredMessage(activity);
            return;
        }
        Intent intent = new Intent(activity, HierarchicalFoldersActivity.class);
        addNoAnimationFlag(intent);
        intent.putExtra("ListType", AppSettings.ViewCategory.FOLDERS);
        NavigationDrawerBaseActivity.startFromPickIntent(activity, intent, startForActivityTypeCode);
        activity.overridePendingTransition(0, 0);
        AppSettings.viewCount = 16;
    }

    /**
     * The caller chooses the target class and whether to animate. The flag and
     * overridePendingTransition are both guarded by noAnimation, so the two stay in step. Unlike
     * most launchers, it calls Utils.afterListLaunched after the launch.
     */
    public static void startCameraModel(String cameraModel, String title, Activity activity, Class activityClass, boolean noAnimation,
                                        boolean isFromSearch, int startForActivityTypeCode) {
        Bundle bundle = new Bundle();
        bundle.putString("CameraModel", cameraModel);
        bundle.putString("Title", title);
        bundle.putBoolean("IsFromSearch", isFromSearch);
        // The raw Class parameter lets the caller choose any activity. It must be an activity that
        // can handle these extras.
        Intent intent = new Intent(activity, activityClass);
        intent.putExtra("isQuickLink", true);
        intent.putExtra("ListType", AppSettings.ViewCategory.CAMERA_MODEL);
        intent.putExtras(bundle);
        if (noAnimation) {
            addNoAnimationFlag(intent);
        }
        NavigationDrawerBaseActivity.startFromPickIntent(activity, intent, startForActivityTypeCode);
        if (noAnimation) {
            activity.overridePendingTransition(0, 0);
        }
        AppSettings.viewCount = 0;
        Utils.afterListLaunched(activity);
    }

    /**
     * Returns silently when folderPath is null. It sets no "ListType" extra and leaves
     * AppSettings.viewCount unchanged, unlike the category launchers.
     */
    public static void startFolderPath(String folderPath, Activity activity, boolean immediateClose, int startForActivityTypeCode, boolean forceShowDrawerOnBack) {
        if (folderPath == null) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("FolderPath", folderPath);
        // Here "isQuickLink" goes through the Bundle, while other launchers call putExtra. Both
        // end up as the same boolean extra on the intent.
        bundle.putBoolean("isQuickLink", true);
        bundle.putBoolean("ForceShowDrawerOnBack", forceShowDrawerOnBack);
        bundle.putString("Title", new File(folderPath).getName());
        Intent intent = new Intent(activity, ListOfSomethingActivity.class);
        intent.putExtras(bundle);
        // Animation is suppressed only when immediateClose is true. The flag and the override use
        // the same condition, so the two always match.
        if (immediateClose) {
            addNoAnimationFlag(intent);
        }
        NavigationDrawerBaseActivity.startFromPickIntent(activity, intent, startForActivityTypeCode);
        if (immediateClose) {
            activity.overridePendingTransition(0, 0);
        }
    }

    /**
     * "PlacesIds" is passed as one string in whatever format the caller built. This launcher
     * leaves AppSettings.viewCount untouched.
     */
    public static void startPlaces(String placesIds, String title, Activity activity, Class activityClass, boolean noAnimation, int startForActivityTypeCode) {
        Bundle bundle = new Bundle();
        bundle.putString("PlacesIds", placesIds);
        bundle.putString("Title", title);
        Intent intent = new Intent(activity, activityClass);
        intent.putExtra("isQuickLink", true);
        intent.putExtra("ListType", AppSettings.ViewCategory.PLACES);
        intent.putExtras(bundle);
        if (noAnimation) {
            addNoAnimationFlag(intent);
        }
        NavigationDrawerBaseActivity.startFromPickIntent(activity, intent, startForActivityTypeCode);
        if (noAnimation) {
            activity.overridePendingTransition(0, 0);
        }
    }

    /**
     * When requestedResults is non-null, it is added as a parcelable list extra. Because the
     * parameter is a raw ArrayList, every element must be Parcelable for the intent to be written
     * out.
     */
    public static void startSearch(String title, int searchType, Activity activity, boolean noAnimation, int startForActivityTypeCode, String searchText, ArrayList requestedResults) {
        Bundle bundle = new Bundle();
        bundle.putInt("SearchType", searchType);
        bundle.putString("SearchText", searchText);
        bundle.putString("Title", title);
        bundle.putBoolean("IsFromSearch", true);
        Intent intent = new Intent(activity, ListOfSomethingActivity.class);
        intent.putExtra("isQuickLink", true);
        intent.putExtra("ListType", AppSettings.ViewCategory.SEARCH);
        if (requestedResults != null) {
            intent.putParcelableArrayListExtra("requestedResults", requestedResults);
        }
        // The Bundle is merged after the parcelable list. Its keys do not overlap with it, so the
        // merge adds fields and overwrites nothing.
        intent.putExtras(bundle);
        if (noAnimation) {
            addNoAnimationFlag(intent);
        }
        NavigationDrawerBaseActivity.startFromPickIntent(activity, intent, startForActivityTypeCode);
        if (noAnimation) {
            activity.overridePendingTransition(0, 0);
        }
        // Both hooks run after the launch, the list hook first and then the search hook. viewCount
        // is not changed for searches.
        Utils.afterListLaunched(activity);
        Utils.afterSearchLaunched(activity);
    }

    /**
     * A tagId of 0 is replaced by -1 before it is stored, for example 0 becomes -1 while 5 stays
     * 5. The replaced value is the one written under "Tag".
     */
    public static void startTagsWithClass(int tagId, String title, Activity activity, Class activityClass, boolean noAnimation, boolean isFromSearch, int startForActivityTypeCode) {
        if (tagId == 0) {
            tagId = -1;
        }
        Bundle bundle = new Bundle();
        bundle.putInt("Tag", tagId);
        bundle.putString("Title", title);
        bundle.putBoolean("IsFromSearch", isFromSearch);
        Intent intent = new Intent(activity, activityClass);
        intent.putExtra("isQuickLink", true);
        intent.putExtra("ListType", AppSettings.ViewCategory.TAGS);
        intent.putExtras(bundle);
        if (noAnimation) {
            addNoAnimationFlag(intent);
        }
        NavigationDrawerBaseActivity.startFromPickIntent(activity, intent, startForActivityTypeCode);
        if (noAnimation) {
            activity.overridePendingTransition(0, 0);
        }
        AppSettings.viewCount = 4;
        Utils.afterListLaunched(activity);
    }

    /**
     * Always animation-free. "showProtectedImages" is always written, while "Ids" is added only
     * when non-null, so a null ids leaves that key out of the intent.
     */
    public static void startMap(Activity activity, String ids, int startForActivityTypeCode, boolean showProtectedImages) {
        Intent intent = new Intent(activity, MapActivity.class);
        Bundle bundle = new Bundle();
        bundle.putBoolean("showProtectedImages", showProtectedImages);
        if (ids != null) {
            bundle.putString("Ids", ids);
        }
        intent.putExtras(bundle);
        addNoAnimationFlag(intent);
        NavigationDrawerBaseActivity.startFromPickIntent(activity, intent, startForActivityTypeCode);
        activity.overridePendingTransition(0, 0);
        AppSettings.viewCount = 13;
    }

    /**
     * The purchase check applies only when isLocked is false. When isLocked is true, the launch
     * goes ahead whatever PurchaseCache reports, and the animation is left on.
     */
    public static void startNestedFolders(Activity activity, String folderPath, int nestedLevelStart, int startForActivityTypeCode, boolean isLocked, int initialPagerItem) {
        if (!PurchaseCache.isUnlocked() && !isLocked) {
            Utils.showUnlockRequiredMessage(activity);
        } else {
            Intent intent = new Intent(activity, ListOfSomethingActivity.class);
            if (!isLocked) {
                addNoAnimationFlag(intent);
            }
            intent.putExtra("ListType", AppSettings.ViewCategory.NESTED_FOLDERS);
            intent.putExtra("isQuickLink", true);
            intent.putExtra("FolderPath", folderPath);
            intent.putExtra("NestedLevelStart", nestedLevelStart);
            intent.putExtra("Title", AppSettings.getResourceString(R.string.general_folders));
            // Uses the folder-specific start call, which also receives isLocked and the initial
            // pager item. The folder path is stored under "FolderPath" here, not
            // "NestedStartFolderPath".
            NavigationDrawerBaseActivity.startFromPickIntentWithFolder(activity, intent, startForActivityTypeCode, isLocked, initialPagerItem);

            if (!isLocked) {
                activity.overridePendingTransition(0, 0);
            }
            AppSettings.viewCount = 2;
        }
    }


    /**
     * Same as startNestedFoldersOptions with forceShowDrawerOnBack set to false.
     */
    public static void startNestedFoldersDefault(Activity activity, String folderPath, int nestedLevelStart, int startForActivityTypeCode, boolean isLocked, int initialPagerItem) {
        startNestedFoldersOptions(activity, folderPath, nestedLevelStart, startForActivityTypeCode, isLocked, initialPagerItem, false);
    }

    /**
     * Unlike startNestedFolders, this version stores its fields in a Bundle under "NestedFolders"
     * and "NestedStartFolderPath" and launches through launchIntentWithFlags.
     */
    public static void startNestedFoldersOptions(Activity activity, String folderPath, int nestedLevelStart, int startForActivityTypeCode, boolean isLocked, int initialPagerItem, boolean forceShowDrawerOnBack) {
        if (!PurchaseCache.isUnlocked() && !isLocked) {
            Utils.showUnlockRequiredMessage(activity);
        } else {
            Bundle bundle = new Bundle();
            bundle.putInt("NestedFolders", 1);
            bundle.putString("NestedStartFolderPath", folderPath);
            bundle.putInt("NestedLevelStart", nestedLevelStart);
            bundle.putString("Title", AppSettings.getResourceString(R.string.general_folders));
            Intent intent = new Intent(activity, ListOfSomethingActivity.class);
            // Animation is off when the screen is not locked, or when the drawer is forced on
            // back. The same condition guards overridePendingTransition below.
            if (!isLocked || forceShowDrawerOnBack) {
                addNoAnimationFlag(intent);
            }
            intent.putExtras(bundle);
            intent.putExtra("ListType", AppSettings.ViewCategory.NESTED_FOLDERS);
            // isLocked fills the prepare-for-app-activity slot and forceShowDrawerOnBack fills the
            // close-other-activities slot of launchIntentWithFlags, so their order here matters.
            NavigationDrawerBaseActivity.launchIntentWithFlags(activity, intent, startForActivityTypeCode, isLocked, initialPagerItem, forceShowDrawerOnBack);

            if (!isLocked || forceShowDrawerOnBack) {
                activity.overridePendingTransition(0, 0);
            }
            AppSettings.viewCount = 2;
        }
    }

    /**
     * "IsOfflineMedia" is stored as the int 1, with a title taken from a string resource.
     */
    public static void startOfflineMedia(Activity activity, int startForActivityTypeCode) {
        Bundle bundle = new Bundle();
        bundle.putInt("IsOfflineMedia", 1);
        bundle.putString("Title", AppSettings.getResourceString(R.string.general_offlineMedia));
        Intent intent = new Intent(activity, ListOfSomethingActivity.class);
        intent.putExtra("ListType", AppSettings.ViewCategory.OFFLINE_MEDIA);
        addNoAnimationFlag(intent);
        intent.putExtras(bundle);
        NavigationDrawerBaseActivity.startFromPickIntent(activity, intent, startForActivityTypeCode);
        activity.overridePendingTransition(0, 0);
        AppSettings.viewCount = 11;
    }

    /**
     * "IsOutOfSync" is stored as the int 1. Its title comes from the general_notUpdated string
     * resource.
     */
    public static void startOutOfSync(Activity activity, int startForActivityTypeCode) {
        Bundle bundle = new Bundle();
        bundle.putInt("IsOutOfSync", 1);
        bundle.putString("Title", AppSettings.getResourceString(R.string.general_notUpdated));
        Intent intent = new Intent(activity, ListOfSomethingActivity.class);
        intent.putExtra("ListType", AppSettings.ViewCategory.OUT_OF_SYNC);
        addNoAnimationFlag(intent);
        intent.putExtras(bundle);
        NavigationDrawerBaseActivity.startFromPickIntent(activity, intent, startForActivityTypeCode);
        activity.overridePendingTransition(0, 0);
        AppSettings.viewCount = 12;
    }

    /**
     * Opens the protected folder list with only the category extra, and no purchase check.
     */
    public static void startProtectedFolders(Activity activity, int startForActivityTypeCode) {
        Intent intent = new Intent(activity, ListOfSomethingActivity.class);
        addNoAnimationFlag(intent);
        intent.putExtra("ListType", AppSettings.ViewCategory.PROTECTED_FOLDERS);
        NavigationDrawerBaseActivity.startFromPickIntent(activity, intent, startForActivityTypeCode);
        activity.overridePendingTransition(0, 0);
        AppSettings.viewCount = 7;
    }

    /**
     * Opens one rating value directly. The int goes under "Rating" and the given text becomes the
     * title.
     */
    public static void startRatingQuickLink(Activity activity, int startForActivityTypeCode, int value, String text) {
        Intent intent = new Intent(activity, ListOfSomethingActivity.class);
        addNoAnimationFlag(intent);
        intent.putExtra("ListType", AppSettings.ViewCategory.RATINGS);
        intent.putExtra("isQuickLink", true);
        intent.putExtra("Rating", value);
        intent.putExtra("Title", text);
        NavigationDrawerBaseActivity.startFromPickIntent(activity, intent, startForActivityTypeCode);
        activity.overridePendingTransition(0, 0);
        AppSettings.viewCount = 5;
    }

    /**
     * Opens the list of all ratings, with the same viewCount as the rating quick link.
     */
    public static void startRatings(Activity activity, int startForActivityTypeCode) {
        Intent intent = new Intent(activity, ListOfSomethingActivity.class);
        addNoAnimationFlag(intent);
        intent.putExtra("ListType", AppSettings.ViewCategory.RATINGS);
        NavigationDrawerBaseActivity.startFromPickIntent(activity, intent, startForActivityTypeCode);
        activity.overridePendingTransition(0, 0);
        AppSettings.viewCount = 5;
    }

    /**
     * "IsRecycleBin" is stored as the int 1, with a title from a string resource. It follows the
     * same Bundle-then-putExtras pattern as the other flagged categories.
     */
    public static void startRecycleBin(Activity activity, int startForActivityTypeCode) {
        Bundle bundle = new Bundle();
        bundle.putInt("IsRecycleBin", 1);
        bundle.putString("Title", AppSettings.getResourceString(R.string.general_RecycleBin));
        Intent intent = new Intent(activity, ListOfSomethingActivity.class);
        intent.putExtra("ListType", AppSettings.ViewCategory.RECYCLE_BIN);
        addNoAnimationFlag(intent);
        intent.putExtras(bundle);
        NavigationDrawerBaseActivity.startFromPickIntent(activity, intent, startForActivityTypeCode);
        activity.overridePendingTransition(0, 0);
        AppSettings.viewCount = 15;
    }
}
