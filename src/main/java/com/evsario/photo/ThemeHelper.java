/*
 * Derives colors, theme styles and display names from the global AppSettings state.
 * primaryDisplayMode selects the theme, and the value 1000 switches the primary color to
 * customPrimaryColor and the accent, toolbar, divider, icon and window colors to
 * customAccentColor. In that mode, secondaryDisplayMode picks the base light, black or dark style.
 * Otherwise colors come from AppSettings.sessionSettings; some getters return 0 when it is null,
 * while others read it directly. getThemeStyle also consults PurchaseCache.isUnlocked to limit the
 * styles offered, and getThemeColors reads colors from a style's attributes.
 */
package com.evsario.photo;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

import app.billing.PurchaseCache;

abstract public class ThemeHelper {
    public static int getAccentColor() {
        // In mode 1000 the accent is AppSettings.customAccentColor, and AppSettings.customPrimaryColor
        // serves as the primary color (see getPrimaryColor).
        return (AppSettings.primaryDisplayMode == 1000) ? AppSettings.customAccentColor : AppSettings.sessionSettings.accentColor;
    }

    /**
     * Mixes the primary color toward black by the alpha byte of backgroundAlpha: an alpha of 0
     * keeps the primary and 255 gives black. With a red channel of 200 and alpha 128, mix is about
     * 0.502 and red becomes 200 × 0.498, truncated to 99.
     */
    public static int getBlendedBackgroundColor() {
        int appWindowsColor = getPrimaryColor();
        final float mix = Color.alpha(AppSettings.sessionSettings.backgroundAlpha) / 255f;
        final float inverseMix = 1 - mix;
        // Black's channels are 0, so the term after the plus adds nothing and each channel is only
        // scaled down; the int cast truncates rather than rounds.
        final int red = (int) (Color.red(appWindowsColor) * inverseMix + Color.red(Color.BLACK) * mix);
        final int green = (int) (Color.green(appWindowsColor) * inverseMix + Color.green(Color.BLACK) * mix);
        final int blue = (int) (Color.blue(appWindowsColor) * inverseMix + Color.blue(Color.BLACK) * mix);
        // The result is always opaque; the primary color's own alpha is dropped.
        return Color.argb(255, red, green, blue);
    }

    public static String getBackgroundName(int mode) {
        String name;
        // Modes 2 to 6 have their own names; any other mode, including 1 and values out of range,
        // gets the theme-color name.
        switch (mode) {
            case 2:
                name = AppSettings.getResourceString(R.string.array_backgroundBlack);
                break;
            case 3:
                name = AppSettings.getResourceString(R.string.array_background_50Grey);
                // Each % is doubled to %%, the escape String.format reads as one literal percent
                // sign.
                name = name.replace("%", "%%");
                break;
            case 4:
                name = AppSettings.getResourceString(R.string.array_background_white);
                break;
            case 5:
                name = AppSettings.getResourceString(R.string.array_background_custom);
                break;
            case 6:
                name = AppSettings.getResourceString(R.string.array_background_blurredImage);
                break;
            default:
                name = AppSettings.getResourceString(R.string.array_backgroundThemeColor);
        }

        return name;
    }

    public static int getContrastOverlayColor() {
        int color = getPrimaryColor();
        // Color.alpha(Color.BLACK) is 255, so the primary's alpha is forced opaque and only its
        // RGB is compared with black.
        color = Color.argb(Color.alpha(Color.BLACK), Color.red(color), Color.green(color), Color.blue(color));
        // A pure black primary gets the 0x99999999 overlay, a translucent grey; every other
        // primary gets 0x55000000, a more transparent black.
        return color == Color.BLACK ? 0x99999999 : 0x55000000;
    }

    public static int getToolbarColor() {
        // Returns 0 when no session settings are loaded, before the mode is checked, so the
        // mode-1000 accent is not returned either.
        if (AppSettings.sessionSettings == null) {
            return 0;
        }

        if (AppSettings.primaryDisplayMode == 1000) {
            return getAccentColor();
        }

        return AppSettings.sessionSettings.toolbarColor;
    }

    public static int getDividerColor() {
        if (AppSettings.sessionSettings == null) {
            return 0;
        }
        if (AppSettings.primaryDisplayMode == 1000) {
            return getAccentColor();
        }
        return AppSettings.sessionSettings.dividerColor;
    }

    /**
     * Unlike getToolbarColor and getDividerColor, this has no null check, so outside mode 1000
     * sessionSettings must be set.
     */
    public static int getIconColor() {
        if (AppSettings.primaryDisplayMode == 1000) {
            return getAccentColor();
        }

        return AppSettings.sessionSettings.iconColor;
    }

    /**
     * Maps a theme id to its opaque style; 1, 1000 and any unlisted id fall to the dark style.
     * getThemeColors resolves 1000 to secondaryDisplayMode before calling this.
     */
    private static int getThemeResId(int theme) {
        switch (theme) {
            case 2:
                return R.style.Theme_LightTheme;
            case 24:
                return R.style.Theme_BlackTheme;
            case 23:
                return R.style.Theme_BlueTheme;
            case 11:
                return R.style.Theme_StrawberryMousseTheme;
            case 10:
                return R.style.Theme_GoodFriendsTheme;
            case 6:
                return R.style.Theme_GiantGoldfishTheme;
            case 14:
                return R.style.Theme_LemonPieTheme;
            case 26:
                return R.style.Theme_PastelGardenTheme;
            case 28:
                return R.style.Theme_EmeraldForestTheme;
            case 31:
                return R.style.Theme_TerracottaBreezeTheme;
            case 32:
                return R.style.Theme_SunsetSorbetTheme;
            case 33:
                return R.style.Theme_WoodlandGoldTheme;
            case 34:
                return R.style.Theme_RoyalLavenderTheme;
            case 35:
                return R.style.Theme_GoldenOliveTheme;
            default:
                return R.style.Theme_DarkTheme;
        }
    }

    public static int getPrimaryColor() {
        // Outside mode 1000 this dereferences sessionSettings, so it must be non-null;
        // getPrimaryColorOrZero is the guarded variant.
        return (AppSettings.primaryDisplayMode == 1000) ? AppSettings.customPrimaryColor : AppSettings.sessionSettings.primaryColor;
    }

    public static int getWindowColor() {
        // In mode 1000 the window color is the custom accent, not the custom primary.
        if (AppSettings.primaryDisplayMode == 1000) {
            return getAccentColor();
        }

        return AppSettings.sessionSettings.windowColor;
    }

    public static int getPrimaryColorOrZero() {
        // Returns 0 when session settings are missing; otherwise makes the same choice as
        // getPrimaryColor.
        if (AppSettings.sessionSettings == null) {
            return 0;
        }

        int color;

        if (AppSettings.primaryDisplayMode == 1000) {
            color = AppSettings.customPrimaryColor;
        } else {
            color = AppSettings.sessionSettings.primaryColor;
        }

        return color;
    }

    public static String getThemeName(int mode) {
        String name;

        // Id 1 and any unlisted value both give the dark name; 1000 gives the custom name, unlike
        // getThemeResId, which has no custom case.
        switch (mode) {
            case 1:
                name = AppSettings.getResourceString(R.string.array_themeDark);
                break;
            case 2:
                name = AppSettings.getResourceString(R.string.array_themeLight);
                break;
            case 24:
                name = AppSettings.getResourceString(R.string.array_themeBlack);
                break;
            case 23:
                name = AppSettings.getResourceString(R.string.array_themeSlate);
                break;
            case 11:
                name = AppSettings.getResourceString(R.string.array_themeStrawberryMousse);
                break;
            case 10:
                name = AppSettings.getResourceString(R.string.array_themeGoodFriends);
                break;
            case 6:
                name = AppSettings.getResourceString(R.string.array_themeGoldfish);
                break;
            case 14:
                name = AppSettings.getResourceString(R.string.array_themeLemonPie);
                break;
            case 26:
                name = AppSettings.getResourceString(R.string.array_themePastelGarden);
                break;
            case 28:
                name = AppSettings.getResourceString(R.string.array_themeEmeraldForest);
                break;
            case 1000:
                name = AppSettings.getResourceString(R.string.array_themeCustom);
                break;
            case 31:
                name = AppSettings.getResourceString(R.string.array_themeTerracottaBreeze);
                break;
            case 32:
                name = AppSettings.getResourceString(R.string.array_themeSunsetSorbet);
                break;
            case 33:
                name = AppSettings.getResourceString(R.string.array_themeWoodlandGold);
                break;
            case 34:
                name = AppSettings.getResourceString(R.string.array_themeRoyalLavender);
                break;
            case 35:
                name = AppSettings.getResourceString(R.string.array_themeGoldenOlive);
                break;
            default:
                name = AppSettings.getResourceString(R.string.array_themeDark);
        }

        return name;
    }

    public static int[] getThemeColors(Context context, int themeId) {
        // A custom theme borrows the style of secondaryDisplayMode, so its list background comes
        // from that base theme.
        int effectiveTheme = (themeId == 1000)
                ? AppSettings.secondaryDisplayMode : themeId;

        int resId = getThemeResId(effectiveTheme);
        ContextThemeWrapper wrapped = new ContextThemeWrapper(context, resId);

        // Each color falls back to the given constant when the style does not resolve the
        // attribute to a color.
        int primaryColor = resolveColorAttr(wrapped, R.attr.primaryColor, 0xFF3F51B5);
        int accentColor = resolveColorAttr(wrapped, R.attr.accentColor, 0xFFFDD835);
        int listsBackgroundColor = resolveColorAttr(wrapped, R.attr.lists_backgroundColor, 0xFF1D1D1D);

        // For the custom theme only the list background comes from the style. For example, themeId
        // 1000 with secondaryDisplayMode 2 yields the light style's list background with both
        // custom colors.
        if (themeId == 1000) {
            primaryColor = AppSettings.customPrimaryColor;
            accentColor = AppSettings.customAccentColor;
        }

        // The array order is primary, accent, list background.
        return new int[]{primaryColor, accentColor, listsBackgroundColor};
    }

    public static int getThemeStyle(int mode) {
        int themeId;
        // Mode 1 picks opaque styles; every other mode picks from the transparent set, except in
        // the branches noted below.
        if (mode == 1) {
            // With a custom primary theme only the base theme matters: 2 is light, 24 is black and
            // anything else is dark.
            if (AppSettings.primaryDisplayMode == 1000) {
                switch (AppSettings.secondaryDisplayMode) {
                    case 2:
                        themeId = R.style.Theme_LightTheme;
                        break;
                    case 24:
                        themeId = R.style.Theme_BlackTheme;
                        break;
                    default:
                        themeId = R.style.Theme_DarkTheme;
                }
            } else if (!PurchaseCache.isUnlocked()) {
                switch (AppSettings.primaryDisplayMode) {
                    case 2:
                        themeId = R.style.Theme_LightTheme;
                        break;
                    default:
                        themeId = R.style.Theme_DarkTheme;
                }
            } else {
                switch (AppSettings.primaryDisplayMode) {
                    case 2:
                        themeId = R.style.Theme_LightTheme;
                        break;
                    case 24:
                        themeId = R.style.Theme_BlackTheme;
                        break;
                    case 23:
                        themeId = R.style.Theme_BlueTheme;
                        break;
                    case 11:
                        themeId = R.style.Theme_StrawberryMousseTheme;
                        break;
                    case 10:
                        themeId = R.style.Theme_GoodFriendsTheme;
                        break;
                    case 6:
                        themeId = R.style.Theme_GiantGoldfishTheme;
                        break;
                    case 14:
                        themeId = R.style.Theme_LemonPieTheme;
                        break;
                    case 26:
                        themeId = R.style.Theme_PastelGardenTheme;
                        break;
                    case 28:
                        themeId = R.style.Theme_EmeraldForestTheme;
                        break;
                    case 31:
                        themeId = R.style.Theme_TerracottaBreezeTheme;
                        break;
                    case 32:
                        themeId = R.style.Theme_SunsetSorbetTheme;
                        break;
                    case 33:
                        themeId = R.style.Theme_WoodlandGoldTheme;
                        break;
                    case 34:
                        themeId = R.style.Theme_RoyalLavenderTheme;
                        break;
                    case 35:
                        themeId = R.style.Theme_GoldenOliveTheme;
                        break;
                    default:
                        themeId = R.style.Theme_DarkTheme;
                }
            }
        } else {
            // The custom branch returns opaque styles here too, not transparent ones.
            if (AppSettings.primaryDisplayMode == 1000) {
                switch (AppSettings.secondaryDisplayMode) {
                    case 2:
                        themeId = R.style.Theme_LightTheme;
                        break;
                    case 24:
                        themeId = R.style.Theme_BlackTheme;
                        break;
                    default:
                        themeId = R.style.Theme_DarkTheme;
                }
            } else if (!PurchaseCache.isUnlocked()) {
                // When locked, only dark, light and black have transparent styles; any other id
                // gets the opaque dark style rather than the transparent dark one.
                switch (AppSettings.primaryDisplayMode) {
                    case 1:
                        themeId = R.style.Theme_TransparentDarkTheme;
                        break;
                    case 2:
                        themeId = R.style.Theme_TransparentLightTheme;
                        break;
                    case 24:
                        themeId = R.style.Theme_TransparentBlackTheme;
                        break;
                    default:
                        themeId = R.style.Theme_DarkTheme;
                }
            } else {
                // When unlocked, every listed theme has a transparent style, and unlisted ids,
                // including 1, get transparent dark.
                switch (AppSettings.primaryDisplayMode) {
                    case 2:
                        themeId = R.style.Theme_TransparentLightTheme;
                        break;
                    case 24:
                        themeId = R.style.Theme_TransparentBlackTheme;
                        break;
                    case 23:
                        themeId = R.style.Theme_TransparentBlueTheme;
                        break;
                    case 11:
                        themeId = R.style.Theme_TransparentStrawberryMousseTheme;
                        break;
                    case 10:
                        themeId = R.style.Theme_TransparentGoodFriendsTheme;
                        break;
                    case 6:
                        themeId = R.style.Theme_TransparentGiantGoldfishTheme;
                        break;
                    case 14:
                        themeId = R.style.Theme_TransparentLemonPieTheme;
                        break;
                    case 26:
                        themeId = R.style.Theme_TransparentPastelGardenTheme;
                        break;
                    case 28:
                        themeId = R.style.Theme_TransparentEmeraldForestTheme;
                        break;
                    case 31:
                        themeId = R.style.Theme_TransparentTerracottaBreezeTheme;
                        break;
                    case 32:
                        themeId = R.style.Theme_TransparentSunsetSorbetTheme;
                        break;
                    case 33:
                        themeId = R.style.Theme_TransparentWoodlandGoldTheme;
                        break;
                    case 34:
                        themeId = R.style.Theme_TransparentRoyalLavenderTheme;
                        break;
                    case 35:
                        themeId = R.style.Theme_TransparentGoldenOliveTheme;
                        break;
                    default:
                        themeId = R.style.Theme_TransparentDarkTheme;
                }
            }
        }
        return themeId;
    }

    public static boolean isStandardMode() {
        // True only when session settings exist and notStandardMode is false; a null
        // sessionSettings counts as not standard.
        return !(AppSettings.sessionSettings == null || AppSettings.sessionSettings.notStandardMode);
    }

    public static boolean isTwoOrOneSetting(String setting) {
        // Exact string match against "2" or "1", so " 1" or "01" do not count; a null setting
        // throws NullPointerException.
        return
                setting.equals(Integer.toString(2))
                        || setting.equals(Integer.toString(1));
    }

    private static int resolveColorAttr(Context ctx, int attrResId, int fallback) {
        TypedValue tv = new TypedValue();
        // Passing true makes resolveAttribute follow references, so tv holds the final value;
        // false means the theme lacks the attribute.
        if (!ctx.getTheme().resolveAttribute(attrResId, tv, true)) {
            return fallback;
        }
        // A color literal of any of the color int types is returned as it is.
        if (tv.type >= TypedValue.TYPE_FIRST_COLOR_INT && tv.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return tv.data;
        }
        // Otherwise the value may point at a resource. Only a ColorDrawable yields a color, and
        // any other drawable falls back.
        if (tv.resourceId != 0) {
            Drawable d = ctx.getResources().getDrawable(tv.resourceId);
            if (d instanceof ColorDrawable) {
                return ((ColorDrawable) d).getColor();
            }
        }
        return fallback;
    }
}
