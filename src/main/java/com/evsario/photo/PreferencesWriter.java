/*
 * Persists fields of the shared static AppState to Android SharedPreferences. Most methods write
 * one or two keys into the private file "preferences" (mode 0 is MODE_PRIVATE), while
 * saveBestFitType, saveEnlargeToFillScreenType and saveGridColumns write to the default shared
 * preferences and store their ints as decimal strings. saveAllPreferences writes the bulk of the
 * settings in a single editor. Each method reads AppState at the moment it runs, so callers should
 * update AppState before calling. The writes use apply() or commit() on the editor, with apply()
 * writing to disk in the background.
 */
package com.evsario.photo;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public abstract class PreferencesWriter {
    /**
     * Private; it is reached only through saveLastOpenedFolderAsync, on that method's background
     * thread.
     */
    private static void saveLastOpenedFolder(Context context) {
        SharedPreferences settings = context.getSharedPreferences("preferences", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("lastOpenedFolder", AppState.lastOpenedFolder);
        editor.apply();
    }

    /**
     * Stored as a string in the default preferences, for example bestFitType 2 is saved as "2", so
     * anything reading this key must parse a string.
     */
    public static void saveBestFitType(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("bestFitType", Integer.toString(AppState.bestFitType));
        editor.apply();
    }

    /**
     * Takes no Context and uses AppState.appContext, which must already be set or this throws a
     * NullPointerException.
     */
    public static void saveCustomBrightness() {
        SharedPreferences settings = AppState.appContext.getSharedPreferences("preferences", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putFloat("customBrightnessValue", AppState.customBrightnessValue);
        editor.apply();
    }

    /**
     * The preferences come from AppState.appContext rather than from the argument.
     */
    public static void saveDateFormat(Context context) {
        SharedPreferences settings = AppState.appContext.getSharedPreferences("preferences", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("dateFormatItemId", AppState.dateFormatItemId);
        editor.apply();
    }

    public static void saveDrawBookmarksTitleBelowIcon() {
        SharedPreferences settings = AppState.appContext.getSharedPreferences("preferences", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("drawBookmarksTitleBelowIcon", AppState.drawBookmarksTitleBelowIcon);
        editor.apply();
    }

    /**
     * Stored as a decimal string in the default preferences, in the same way as bestFitType.
     */
    public static void saveEnlargeToFillScreenType(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("enlargeToFillScreenType", Integer.toString(AppState.enlargeToFillScreenType));
        editor.apply();
    }

    /**
     * Each call starts a new named thread. The folder value is read when that thread runs, not
     * when this method is called, so a later change to AppState.lastOpenedFolder can be the one
     * that is saved.
     */
    public static void saveLastOpenedFolderAsync(Context context) {
        Thread thread = new Thread(() -> saveLastOpenedFolder(context), "saveLastOpenedFolderThread");
        thread.start();
    }

    /**
     * Writes the same key and file that saveAllPreferences also writes, so whichever call runs
     * last decides the stored value.
     */
    public static void saveMediaViewerFullScreen(Context context) {
        SharedPreferences settings = context.getSharedPreferences("preferences", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("mediaViewerIsFullScreen", AppState.mediaViewerIsFullScreen);
        editor.apply();
    }

    /**
     * Both orientations go through one editor and one apply, for example portrait 3 and landscape
     * 5 are stored as "3" and "5".
     */
    public static void saveGridColumns(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("numGridColumnsPortrait", Integer.toString(AppState.numGridColumnsPortrait));
        editor.putString("numGridColumnsLandscape", Integer.toString(AppState.numGridColumnsLandscape));
        editor.apply();
    }

    public static void saveAllPreferences(Context context) {
        // A null context writes nothing and returns quietly.
        if (context == null) {
            return;
        }

        SharedPreferences settings = context.getSharedPreferences("preferences", 0);
        SharedPreferences.Editor editor = settings.edit();

        // The sort modes are converted to ints by Utils.sortToInt before they are stored.
        editor.putInt("sortImages", Utils.sortToInt(AppState.defaultSortMode));
        editor.putInt("sortAlbums", Utils.sortToInt(AppState.sortOrderOne));
        editor.putInt("sortProtectedFolders", Utils.sortToInt(AppState.albumSortMode));
        editor.putInt("sortFolders", Utils.sortToInt(AppState.exifSortMode));
        editor.putInt("sortTagss", Utils.sortToInt(AppState.tagSortMode));
        editor.putInt("sortRatings", Utils.sortToInt(AppState.ratingSortMode));
        editor.putBoolean("firstTimeStart", AppState.firstTimeStart);
        editor.putInt("previousRunWasWithVersion", AppState.previousRunWasWithVersion);
        editor.putInt("comonListViewMode", AppState.slideshowMode);
        editor.putLong("numLastTimeNagScreenShowed", AppState.lastTimeNagScreenShowed);
        editor.putBoolean("showProtectedFoldersWarningDialog", AppState.showProtectedFoldersWarningDialog);
        editor.putBoolean("showFoundImagesToDeleteDialog", AppState.showFoundImagesToDeleteDialog);
        editor.putBoolean("clickOnVideoThumbPlaysVideo", AppState.clickOnVideoThumbPlaysVideo);
        editor.putInt("listOfImagesListView", AppState.viewLayoutMode);
        editor.putLong("lastTimeCheckedServerMessage", AppState.lastTimeCheckedServerMessage);
        editor.putBoolean("mediaViewerIsFullScreen", AppState.mediaViewerIsFullScreen);
        editor.putBoolean("useLongPressForFullScreenInMediaViewer", AppState.useLongPressForFullScreenInMediaViewer);
        editor.putBoolean("showIgnoreNoMediaInRootFolder", AppState.showIgnoreNoMediaInRootFolder);
        editor.putBoolean("showSearchLimitedInFreeVersionDialog", AppState.showSearchLimitedInFreeVersionDialog);
        editor.putString("lastMoveCopyFolder", AppState.lastError);
        editor.putBoolean("showHeaders", AppState.showHeaders);
        editor.putInt("dateGroupHeaderType", AppState.dateGroupHeaderType);
        // This calls AppState.mediaScanner.toJson(), so mediaScanner must be non-null here or
        // saving fails with a NullPointerException.
        editor.putString("navigationDrawerCustomization", AppState.mediaScanner.toJson());
        editor.putLong("firstStartDate", AppState.firstStartDate);
        editor.putString("folderCacheHash", AppState.folderCacheHash);
        editor.putString("skEmail", AppState.skEmail);
        editor.putInt("lastUsedQuickTagsGroupIdWhenEditingTags", AppState.lastUsedQuickTagsGroupIdWhenEditingTags);

        // commit() synchronously writes the removal together with every put above it, so the
        // stored foldersOnTopPaths set is cleared before the new set is added; the same editor is
        // then reused for the remaining keys.
        editor.remove("foldersOnTopPaths");
        editor.commit();
        editor.putStringSet("foldersOnTopPaths", AppState.selectedItemIds);
        editor.putBoolean("pickFolderWithNestedFolders", AppState.pickFolderWithNestedFolders);
        editor.putInt("customPrimaryColor", AppState.customPrimaryColor);
        editor.putInt("customAccentColor", AppState.customAccentColor);
        editor.putInt("customImageViewerBackgroundColor", AppState.customImageViewerBackgroundColor);
        editor.putString("customizedPanel", AppState.tintColorOverride);
        editor.putInt("allTagsViewType", AppState.allTagsViewType);
        editor.putInt("currentTagsViewType", AppState.currentTagsViewType);
        editor.putInt("quickTagsViewType", AppState.quickTagsViewType);
        editor.putBoolean("hideTagGroupsSection", AppState.hideTagGroupsSection);
        editor.putBoolean("hidePredefinedTags", AppState.hidePredefinedTags);
        editor.putInt("showOtherPanelsInImageViewer", AppState.showOtherPanelsInImageViewer);
        editor.putBoolean("showThumbnailsBarInImageViewer", AppState.showThumbnailsBarInImageViewer);
        editor.putBoolean("showInfoPanelInImageViewer", AppState.showInfoPanelInImageViewer);
        editor.putInt("infoPanelTextSize", AppState.infoPanelTextSize);
        editor.putBoolean("showRatingsPanelInImageViewer", AppState.showRatingsPanelInImageViewer);
        editor.putInt("mapsViewType", AppState.mapsViewType);
        editor.putBoolean("showOnlyFoldersWithImagesInNestedFolders", AppState.showOnlyFoldersWithImagesInNestedFolders);
        editor.putBoolean("scanDefaultStorageLocations", AppState.scanDefaultStorageLocations);
        editor.putBoolean("ignoreCommonNotWantedFolders", AppState.ignoreCommonNotWantedFolders);
        editor.putBoolean("ignoreFilesStartingWithDot", AppState.ignoreFilesStartingWithDot);
        editor.putBoolean("quickLinksCollapsed", AppState.quickLinksCollapsed);
        editor.putBoolean("fixedIncludedFolders", AppState.fixedIncludedFolders);
        editor.putBoolean("mustEmbedMetadata", AppState.mustEmbedMetadata);
        editor.putLong("lastClearRecycleBinDate", AppState.lastClearRecycleBinDate);
        editor.putBoolean("isUsingPin", AppState.isUsingPin);
        editor.putString("currentPinPatternString", AppState.currentPinPatternString);
        editor.putBoolean("forceMayUseHiddenFoldersFeature", AppState.forceMayUseHiddenFoldersFeature);
        editor.putBoolean("show35mmEquivalentFocalLength", AppState.show35mmEquivalentFocalLength);
        // apply() writes the keys put since the commit; the in-memory values change at once and
        // the disk write happens in the background.
        editor.apply();
    }

    /**
     * Stores the boolean argument itself rather than an AppState field, and reads the preferences
     * through AppState.appContext.
     */
    public static void saveReceivedPermission(Context context, boolean receivedPermissionAtLeastOnce) {
        SharedPreferences settings = AppState.appContext.getSharedPreferences("preferences", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("receivedPermissionAtLeastOnce", receivedPermissionAtLeastOnce);
        editor.apply();
    }

    /**
     * Stores AppState.scanningType as an int in the "preferences" file.
     */
    public static void saveScanningType() {
        SharedPreferences settings = AppState.appContext.getSharedPreferences("preferences", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("scanningType", AppState.scanningType);
        editor.apply();
    }

    /**
     * Stores AppState.showcaseScreenDisplayed, reading the preferences through
     * AppState.appContext.
     */
    public static void saveShowcaseDisplayed(Context context) {
        SharedPreferences settings = AppState.appContext.getSharedPreferences("preferences", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("showcaseScreenDisplayed", AppState.showcaseScreenDisplayed);
        editor.apply();
    }
}
