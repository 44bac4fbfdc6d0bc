package com.evsario.photo;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.ContextThemeWrapper;

/**
 * The colours and icons of one theme style, as the screens read them: AppSettings.sessionSettings
 * is the one in use, primarySortSettings the opaque list style and secondarySortSettings the
 * viewer style. Every colour comes from the style's attributes when apply runs: the theme's
 * primaryColor, accentColor, lists_backgroundColor and tagsIconsColor, and the platform's primary
 * and secondary text colours. Icons are raw SVG resources.
 */
public class ThemeColors {
    /** True once apply has filled the fields; loaded says the same for older callers. */
    public boolean applied;
    public boolean loaded;
    public boolean isDarkTheme;
    /** False: the colours follow the theme style (ThemeHelper.isStandardMode). */
    public boolean notStandardMode;

    public int primaryColor, toolbarColor, statusBarColor;
    public int accentColor, tintColor, selectionColor, selectionOverlayColor, checkBackgroundColor;
    public int selectedItemColor, selectedIconColor, selectedTextColor, selectedCountColor, listSelectedTextColor;
    public int backgroundColor, backgroundPressedColor, windowColor, backgroundAlpha, labelBackgroundColor;
    public int cardBackground, cardBackgroundPressed;
    public int textColor, titleColor, titlePressedColor, labelTextColor, listTextColor, itemColor, defaultColor, objectColor;
    public int secondaryColor, secondaryPressedColor, countColor, countPressedColor, dividerColor, borderColor;
    public int cardTitle, cardTitlePressed, cardTextDescription, cardTextDescriptionPressed, cardTextNumItems, cardTextNumItemsPressed;
    public int iconColor, iconTint, folderIconColor, menuIconColor, doneIconColor, collapseIconColor;
    public int iconAlpha, textAlpha;
    public int navDrawerBackgroundListViewColor, navDrawerBackgroundPressedListViewColor;
    public int navDrawerDescriptionTextColor, navDrawerDescriptionPressedTextColor, navDrawerDescriptionSelectedTextColor;
    public int navDrawerIconColorFilterNormal, navDrawerIconColorFilterPressed, navDrawerIconColorFilterSelected;
    public int navDrawerNumItemsSelectedTextColor;
    /** Text colour of breadcrumbs and counts, and the tint of rating stars. */
    public int lastPath, lastFolder;
    /** Scroll bar and the plain text colour ThemeUtils.getTextColor gives. */
    public int scrollbarColor;
    public int labelTextSize, countTextSize;
    public float cornerRadius;
    public int selectableBackgroundResource;

    public int addIcon = R.raw.svg_add, add_icon = R.raw.svg_add;
    public int albumsIcon = R.raw.albums, allMediaIcon = R.raw.all_media, cloudServicesIcon = R.raw.cloud;
    public int favoritesIcon = R.raw.favorites, foldersIcon = R.raw.folder, nestedFoldersIcon = R.raw.nested_folders;
    public int offlineMediaIcon = R.raw.offline, outOfSyncIcon = R.raw.sync, placesIcon = R.raw.places;
    public int protectedIcon = R.raw.protected_folder, ratingsIcon = R.raw.star, tagsIcon = R.raw.tags, videosIcon = R.raw.videos;
    public int mostViewedIcon = R.raw.star, mostViewedIconRes = R.raw.star, defaultIconRes = R.raw.svg_image;
    public int cancelIcon = R.raw.svg_close_thick, cancelIconRes = R.raw.svg_close_thick;
    public int okIcon = R.raw.svg_done, okIconRes = R.raw.svg_done;
    public int changeViewIcon = R.raw.svg_arrow_all, change_view_icon = R.raw.svg_arrow_all;
    public int sortIcon = R.raw.svg_reorder, sort_icon = R.raw.svg_reorder;
    public int deleteIcon = R.raw.svg_delete, delete_icon = R.raw.svg_delete;
    public int editIcon = R.raw.svg_edit, edit_icon = R.raw.svg_edit, editTagsIcon = R.raw.svg_tags;
    public int excludeIcon = R.raw.svg_eye_off, exclude_icon = R.raw.svg_eye_off;
    public int slideshowIcon = R.raw.svg_slideshow, play_icon = R.raw.svg_slideshow;
    public int filmStripIcon = R.raw.svg_image, thumbnailsIcon = R.raw.svg_image, showHideThumbnailsIcon = R.raw.svg_image;
    public int multiselectIcon = R.raw.svg_check_bold, openResultsIcon = R.raw.svg_open_selected_in_viewer;
    public int rateIcon = R.raw.svg_star, shareIcon = R.raw.svg_share, saveIcon = R.raw.svg_save;
    public int searchIconRes = R.raw.search, searchCloseIconRes = R.raw.svg_clear;

    public int getIconColor() {
        return iconColor;
    }

    /**
     * Fills the colours from the given theme style. A colour the style leaves out falls back to the
     * same default ThemeHelper.getThemeColors uses for it.
     */
    public void apply(Context context, int styleResId) {
        ContextThemeWrapper wrapped = new ContextThemeWrapper(context, styleResId);
        TypedArray a = wrapped.obtainStyledAttributes(new int[] {
                R.attr.primaryColor, R.attr.accentColor, R.attr.lists_backgroundColor, R.attr.tagsIconsColor,
                android.R.attr.textColorPrimary, android.R.attr.textColorSecondary, R.attr.filterActivityIconsAlpha,
                android.R.attr.selectableItemBackground });
        int primary = a.getColor(0, 0xFF3F51B5);
        int accent = a.getColor(1, 0xFFFDD835);
        int background = a.getColor(2, 0xFF1D1D1D);
        isDarkTheme = luminance(background) < 0.5f;
        int text = a.getColor(4, isDarkTheme ? Color.WHITE : Color.BLACK);
        int secondaryText = a.getColor(5, isDarkTheme ? 0xFFBDBDBD : 0xFF616161);
        int icons = a.getColor(3, text);
        iconAlpha = a.getInt(6, 255);
        selectableBackgroundResource = a.getResourceId(7, 0);
        a.recycle();

        int pressedBackground = blend(background, text, 0.15f);
        float density = context.getResources().getDisplayMetrics().density;

        primaryColor = toolbarColor = statusBarColor = primary;
        navDrawerDescriptionSelectedTextColor = primary;
        accentColor = tintColor = selectionColor = checkBackgroundColor = accent;
        selectedItemColor = selectedIconColor = selectedTextColor = selectedCountColor = listSelectedTextColor = accent;
        navDrawerIconColorFilterSelected = navDrawerNumItemsSelectedTextColor = accent;
        selectionOverlayColor = (accent & 0x00FFFFFF) | 0x55000000;
        backgroundColor = windowColor = labelBackgroundColor = cardBackground = background;
        navDrawerBackgroundListViewColor = background;
        backgroundPressedColor = cardBackgroundPressed = navDrawerBackgroundPressedListViewColor = pressedBackground;
        backgroundAlpha = 0x33000000;
        textColor = titleColor = labelTextColor = listTextColor = itemColor = defaultColor = objectColor = text;
        cardTitle = scrollbarColor = lastPath = text;
        titlePressedColor = cardTitlePressed = accent;
        secondaryColor = countColor = dividerColor = borderColor = collapseIconColor = secondaryText;
        cardTextDescription = cardTextNumItems = navDrawerDescriptionTextColor = secondaryText;
        secondaryPressedColor = countPressedColor = cardTextDescriptionPressed = cardTextNumItemsPressed = accent;
        navDrawerDescriptionPressedTextColor = accent;
        iconColor = iconTint = folderIconColor = menuIconColor = doneIconColor = icons;
        navDrawerIconColorFilterNormal = lastFolder = icons;
        navDrawerIconColorFilterPressed = accent;
        textAlpha = 255;
        labelTextSize = (int) (15 * density);
        countTextSize = (int) (13 * density);
        cornerRadius = 4 * density;
        notStandardMode = false;
        applied = loaded = true;
    }

    private static float luminance(int color) {
        return (0.299f * Color.red(color) + 0.587f * Color.green(color) + 0.114f * Color.blue(color)) / 255f;
    }

    private static int blend(int from, int to, float amount) {
        float keep = 1 - amount;
        return Color.rgb((int) (Color.red(from) * keep + Color.red(to) * amount),
                (int) (Color.green(from) * keep + Color.green(to) * amount),
                (int) (Color.blue(from) * keep + Color.blue(to) * amount));
    }
}
