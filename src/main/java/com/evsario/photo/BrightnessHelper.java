/*
 * Persists settings held in static AppGlobals fields to SharedPreferences, one method per setting
 * or group, plus saveAllSettings for most of them at once. Two stores are used: the private file
 * named "preferences" (mode 0 is Context.MODE_PRIVATE) and the app's default shared preferences,
 * where numbers are kept as decimal strings. Apart from saveReceivedPermission, which takes its
 * value as an argument, the methods read AppGlobals rather than take values, so callers update
 * AppGlobals first and then call the matching save method. Writes go through apply(), which
 * updates memory at once and writes to disk in the background; saveAllSettings also makes one
 * commit().
 */
package com.evsario.photo;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Holds only static methods, so it is used without an instance.
 */
public abstract class BrightnessHelper {

    /**
     * Runs on the thread started by saveLastOpenedFolderAsync and writes through the context
     * captured there.
     */
    private static void saveLastOpenedFolder(Context context) {
        SharedPreferences mPrefs = context.getSharedPreferences("preferences", 0); // 0 - for private mode
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString("lastOpenedFolder", AppGlobals.lastOpenedFolder);
        editor.apply();
    }

    /**
     * Writes to the default shared preferences, not the "preferences" file, and stores the int as
     * a string, so code reading "bestFitType" must parse it back to an int.
     */
    public static void saveBestFitType(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("bestFitType", Integer.toString(AppGlobals.bestFitType));
        editor.apply();
    }

    /**
     * Reaches the store through AppGlobals.appContext, so that field must be set before this is
     * called.
     */
    public static void saveCustomBrightness() {
        SharedPreferences mPrefs = AppGlobals.appContext.getSharedPreferences("preferences", 0); // 0 - for private mode
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putFloat("customBrightnessValue", AppGlobals.customBrightnessValue);
        editor.apply();
    }

    /**
     * Reaches the store through AppGlobals.appContext, so that field must be non-null even when a
     * context is passed in.
     */
    public static void saveDateFormat(Context context) {
        SharedPreferences mPrefs = AppGlobals.appContext.getSharedPreferences("preferences", 0);
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putInt("dateFormatItemId", AppGlobals.dateFormatItemId);
        editor.apply();
    }

    public static void saveDrawBookmarksTitleBelowIcon() {
        SharedPreferences mPrefs = AppGlobals.appContext.getSharedPreferences("preferences", 0);
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putBoolean("drawBookmarksTitleBelowIcon", AppGlobals.drawBookmarksTitleBelowIcon);
        editor.apply();
    }

    /**
     * Stored as a decimal string in the default preferences, like bestFitType.
     */
    public static void saveEnlargeToFillScreenType(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("enlargeToFillScreenType", Integer.toString(AppGlobals.enlargeToFillScreenType));
        editor.apply();
    }

    /**
     * All four counts go into one apply(), so readers see them change together; each is a decimal
     * string in the default preferences, so a portrait count of 3 is stored as "3".
     */
    public static void saveGridColumns(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("numGridColumnsListOfSomethingPortrait", Integer.toString(AppGlobals.numGridColumnsListPortrait));
        editor.putString("numGridColumnsListOfSomethingLandscape", Integer.toString(AppGlobals.numGridColumnsListLandscape));
        editor.putString("portraitNumColumns", Integer.toString(AppGlobals.portraitNumColumns));
        editor.putString("landscapeNumColumns", Integer.toString(AppGlobals.landscapeNumColumns));
        editor.apply();
    }

    /**
     * Starts a new thread on every call. The thread reads AppGlobals.lastOpenedFolder when it runs,
     * not when this is called.
     */
    public static void saveLastOpenedFolderAsync(Context context) {
        // The lambda holds the given context until the new thread has run the save.
        Thread t = new Thread(() -> saveLastOpenedFolder(context), "saveLastOpenedFolderThread");
        t.start();
    }

    /**
     * saveAllSettings writes this same key in the same file, so either method persists the flag.
     */
    public static void saveMediaViewerFullScreen(Context context) {
        SharedPreferences mPrefs = context.getSharedPreferences("preferences", 0); // 0 - for private mode
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putBoolean("mediaViewerIsFullScreen", AppGlobals.mediaViewerIsFullScreen);
        editor.apply();
    }

    /**
     * These keys differ from those in saveGridColumns, so the two sets of column counts are stored
     * separately.
     */
    public static void saveNumGridColumns(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("numGridColumnsPortrait", Integer.toString(AppGlobals.numGridColumnsPortrait));
        editor.putString("numGridColumnsLandscape", Integer.toString(AppGlobals.numGridColumnsLandscape));
        editor.apply();
    }

    /**
     * Writes most AppGlobals settings to the "preferences" file through a single editor, in two
     * batches split by the commit() below.
     */
    public static void saveAllSettings(Context context) {

        // A null context ends the call with nothing written.
        if(context == null) {
            return;
        }

        SharedPreferences mPrefs = context.getSharedPreferences("preferences", 0);

        SharedPreferences.Editor editor = mPrefs.edit();

        // Sort modes are stored as ints from Utils.sortModeToInt, so reading them back needs the
        // matching conversion from int to sort mode.
        editor.putInt("sortImages", Utils.sortModeToInt(AppGlobals.defaultSortMode));
        editor.putInt("sortAlbums", Utils.sortModeToInt(AppGlobals.sortOrderOne));
        editor.putInt("sortProtectedFolders", Utils.sortModeToInt(AppGlobals.albumSortMode));

        editor.putInt("sortFolders", Utils.sortModeToInt(AppGlobals.exifSortMode));
        editor.putInt("sortTagss", Utils.sortModeToInt(AppGlobals.tagSortMode));
        editor.putInt("sortRatings", Utils.sortModeToInt(AppGlobals.ratingSortMode));

        editor.putBoolean("firstTimeStart", AppGlobals.firstTimeStart);
        editor.putInt("previousRunWasWithVersion", AppGlobals.previousRunWasWithVersion);
        editor.putInt("comonListViewMode", AppGlobals.slideshowMode);
        editor.putLong("numLastTimeNagScreenShowed", AppGlobals.lastTimeNagScreenShowed);

        editor.putBoolean("showProtectedFoldersWarningDialog", AppGlobals.showProtectedFoldersWarningDialog);
        editor.putBoolean("showFoundImagesToDeleteDialog", AppGlobals.showFoundImagesToDeleteDialog);
        editor.putBoolean("clickOnVideoThumbPlaysVideo", AppGlobals.clickOnVideoThumbPlaysVideo);
        editor.putInt("listOfImagesListView", AppGlobals.viewLayoutMode);
        editor.putLong("lastTimeCheckedServerMessage", AppGlobals.lastTimeCheckedServerMessage);
        editor.putBoolean("mediaViewerIsFullScreen", AppGlobals.mediaViewerIsFullScreen);
        editor.putBoolean("useLongPressForFullScreenInMediaViewer", AppGlobals.useLongPressForFullScreenInMediaViewer);
        editor.putBoolean("showIgnoreNoMediaInRootFolder", AppGlobals.showIgnoreNoMediaInRootFolder);
        editor.putBoolean("showSearchLimitedInFreeVersionDialog", AppGlobals.showSearchLimitedInFreeVersionDialog);
        editor.putString("lastMoveCopyFolder", AppGlobals.lastError);
        editor.putBoolean("showHeaders", AppGlobals.showHeaders);
        editor.putInt("dateGroupHeaderType", AppGlobals.dateGroupHeaderType);
        // AppGlobals.mediaScanner must be non-null here, since its toJson() result is stored under
        // this key.
        editor.putString("navigationDrawerCustomization", AppGlobals.mediaScanner.toJson());
        editor.putLong("firstStartDate", AppGlobals.firstStartDate);
        editor.putString("folderCacheHash", AppGlobals.folderCacheHash);
        editor.putString("skEmail", AppGlobals.skEmail);
        editor.putInt("lastUsedQuickTagsGroupIdWhenEditingTags", AppGlobals.lastUsedQuickTagsGroupIdWhenEditingTags);

        // commit() writes the removal and every put above it, blocking the calling thread until
        // the disk write ends, so the old folder set is gone before the new one is stored.
        editor.remove("foldersOnTopPaths");
        editor.commit();

        // Edits from here on form a second batch on the same editor, written by the apply() at the
        // end of the method.
        editor.putStringSet("foldersOnTopPaths", AppGlobals.selectedItemIds);
        editor.putString("pinnedFoldersOrder", PinnedFoldersStore.saveOrderToJson());
        editor.putBoolean("customSortPinnedFolders", AppGlobals.customSortPinnedFolders);
        editor.putBoolean("pickFolderWithNestedFolders", AppGlobals.pickFolderWithNestedFolders);

        editor.putInt("customPrimaryColor", AppGlobals.customPrimaryColor);
        editor.putInt("customAccentColor", AppGlobals.customAccentColor);
        editor.putInt("customImageViewerBackgroundColor", AppGlobals.customImageViewerBackgroundColor);
        editor.putString("customizedPanel", AppGlobals.tintColorOverride);
        editor.putString("customizedListView", ListColumns.configFileName);
        editor.putInt("listViewPrimaryTextSize", ListColumns.maxColumnCount);
        editor.putInt("listViewSecondaryTextSize", ListColumns.minColumnCount);
        editor.putInt("listViewLineSpacing", ListColumns.defaultColumnCount);
        editor.putInt("allTagsViewType", AppGlobals.allTagsViewType);
        editor.putInt("currentTagsViewType", AppGlobals.currentTagsViewType);
        editor.putInt("quickTagsViewType", AppGlobals.quickTagsViewType);
        editor.putBoolean("hideTagGroupsSection", AppGlobals.hideTagGroupsSection);
        editor.putBoolean("hidePredefinedTags", AppGlobals.hidePredefinedTags);

        editor.putInt("showOtherPanelsInImageViewer", AppGlobals.showOtherPanelsInImageViewer);
        editor.putBoolean("showThumbnailsBarInImageViewer", AppGlobals.showThumbnailsBarInImageViewer);
        editor.putBoolean("showInfoPanelInImageViewer", AppGlobals.showInfoPanelInImageViewer);
        editor.putInt("infoPanelTextSize", AppGlobals.infoPanelTextSize);
        editor.putBoolean("showRatingsPanelInImageViewer", AppGlobals.showRatingsPanelInImageViewer);

        editor.putInt("mapsViewType", AppGlobals.mapsViewType);

        editor.putBoolean("showOnlyFoldersWithImagesInNestedFolders", AppGlobals.showOnlyFoldersWithImagesInNestedFolders);
        editor.putBoolean("hierarchicalFoldersHorizontal", AppGlobals.hierarchicalFoldersHorizontal);
        editor.putBoolean("scanDefaultStorageLocations", AppGlobals.scanDefaultStorageLocations);
        editor.putBoolean("ignoreCommonNotWantedFolders", AppGlobals.ignoreCommonNotWantedFolders);
        editor.putBoolean("ignoreFilesStartingWithDot", AppGlobals.ignoreFilesStartingWithDot);
        editor.putBoolean("quickLinksCollapsed", AppGlobals.quickLinksCollapsed);
        editor.putBoolean("fixedIncludedFolders", AppGlobals.fixedIncludedFolders);
        editor.putBoolean("mustEmbedMetadata", AppGlobals.mustEmbedMetadata);
        editor.putLong("lastClearRecycleBinDate", AppGlobals.lastClearRecycleBinDate);
        editor.putBoolean("isUsingPin", AppGlobals.isUsingPin);
        editor.putString("currentPinPatternString", AppGlobals.currentPinPatternString);
        editor.putBoolean("forceMayUseHiddenFoldersFeature", AppGlobals.forceMayUseHiddenFoldersFeature);
        editor.putBoolean("show35mmEquivalentFocalLength", AppGlobals.show35mmEquivalentFocalLength);

        // Only the edits made after the commit() are left for this apply(), which writes them in
        // the background.
        editor.apply();
    }

    /**
     * Stores the value argument rather than an AppGlobals field; the store is reached through
     * AppGlobals.appContext.
     */
    public static void saveReceivedPermission(Context context, boolean value) {
        SharedPreferences mPrefs = AppGlobals.appContext.getSharedPreferences("preferences", 0); // 0 - for private mode
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putBoolean("receivedPermissionAtLeastOnce", value);
        editor.apply();
    }

    public static void saveScanningType() {
        SharedPreferences mPrefs = AppGlobals.appContext.getSharedPreferences("preferences", 0); // 0 - for private mode
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putInt("scanningType", AppGlobals.scanningType);
        editor.apply();
    }

    public static void saveShowcaseScreenDisplayed(Context context) {
        SharedPreferences mPrefs = AppGlobals.appContext.getSharedPreferences("preferences", 0); // 0 - for private mode
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putBoolean("showcaseScreenDisplayed", AppGlobals.showcaseScreenDisplayed);
        editor.apply();
    }

}
