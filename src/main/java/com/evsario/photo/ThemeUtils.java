/*
 * Static lookups that turn the current theme settings in AppGlobals into colors, display names and
 * style resources. A themeId of 1000 selects the custom colors and customBaseThemeId kept in
 * AppGlobals. Any other id reads from sessionSettings or from fixed per-theme tables. The unlock
 * state from PurchaseCache limits which styles getThemeStyleRes can return.
 */
package com.evsario.photo;

import android.graphics.Color;

import app.billing.PurchaseCache;

public abstract class ThemeUtils {
  /**
   * Requires sessionSettings to be non-null whenever themeId is not 1000; the same holds for
   * getAccentColor, getThemeBackgroundColor and getTextColor.
   */
  public static int getBaseThemeColor() {
    if (AppGlobals.themeId == 1000) {
      return AppGlobals.customAccentColor;
    }

    return AppGlobals.sessionSettings.accentColor;
  }

  /**
   * Mixes the theme background toward black by the status bar color's alpha and returns an opaque
   * result. With alpha 128 the ratio is about 0.502, so a red channel of 200 becomes 200 × 0.498 ≈
   * 99.6, truncated to 99. Alpha 0 keeps the background's colors, and alpha 255 gives black.
   */
  public static int blendWithBlack() {
    int backColor = getThemeBackgroundColor();

    int alpha = Color.alpha(AppGlobals.sessionSettings.statusBarColor);
    float ratio = (float) alpha / 255f;
    final int backColorRed = Color.red(backColor);
    final int backColorGreen = Color.green(backColor);
    final int backColorBlue = Color.blue(backColor);
    final int color1Red = Color.red(Color.BLACK);
    final int color1Green = Color.green(Color.BLACK);
    final int color1Blue = Color.blue(Color.BLACK);
    int blackInverseAlpha = Color.argb(0xff, (int) (backColorRed * (1 - ratio) + color1Red * ratio), (int) (backColorGreen * (1 - ratio) + color1Green * ratio),
        (int) (backColorBlue * (1 - ratio) + color1Blue * ratio)
        );

    return blackInverseAlpha;
  }

  public static String getBackgroundName(int i) {
    switch (i) {
    case 2:
      return AppGlobals.getStringById(R.string.array_backgroundBlack);
    case 3:
      // Each percent sign is doubled, which is the escape for a literal % in format strings.
      return AppGlobals.getStringById(R.string.array_background_50Grey).replace("%", "%%");
    case 4:
      return AppGlobals.getStringById(R.string.array_background_white);
    case 5:
      return AppGlobals.getStringById(R.string.array_background_custom);
    case 6:
      return AppGlobals.getStringById(R.string.array_background_blurredImage);
    // Any value outside 2 to 6 maps to the theme-color background.
    default:
      return AppGlobals.getStringById(R.string.array_backgroundThemeColor);
    }
  }

  public static int getContrastTint() {
    int backColor = getThemeBackgroundColor();
    // Copies the background's RGB with full alpha, so only a pure black background, whatever its
    // own alpha, gets the light grey tint 0x99999999; every other background gets translucent
    // black.
    int backColorCompl = Color.argb(Color.alpha(Color.BLACK), Color.red(backColor), Color.green(backColor), Color.blue(backColor));

    if (backColorCompl == Color.BLACK)
      return 0x99999999;

    return 0x55000000;
  }

  public static int getPrimaryColor() {
    // Returns 0 while settings are not loaded; getSecondaryColor and getBackgroundColorOrZero do
    // the same.
    if (AppGlobals.sessionSettings == null)
      return 0;

    if (AppGlobals.themeId == 1000) {
      return getBaseThemeColor();
    }

    return AppGlobals.sessionSettings.navDrawerDescriptionSelectedTextColor;
  }

  public static int getSecondaryColor() {
    if (AppGlobals.sessionSettings == null)
      return 0;

    if (AppGlobals.themeId == 1000) {
      return getBaseThemeColor();
    }

    return AppGlobals.sessionSettings.navDrawerIconColorFilterSelected;
  }

  public static int getAccentColor() {
    if (AppGlobals.themeId == 1000) {
      return getBaseThemeColor();
    }

    return AppGlobals.sessionSettings.navDrawerNumItemsSelectedTextColor;
  }

  public static int getThemeBackgroundColor() {
    if (AppGlobals.themeId == 1000) {
      return AppGlobals.customPrimaryColor;
    }

    return AppGlobals.sessionSettings.primaryColor;
  }

  public static int getTextColor() {
    if (AppGlobals.themeId == 1000) {
      return getBaseThemeColor();
    }

    return AppGlobals.sessionSettings.scrollbarColor;
  }

  public static int getBackgroundColorOrZero() {
    if (AppGlobals.sessionSettings == null)
      return 0;

    if (AppGlobals.themeId == 1000) {
      return AppGlobals.customPrimaryColor;
    }

    return AppGlobals.sessionSettings.primaryColor;
  }

  public static String getThemeName(int i) {
    switch (i) {
    case 10:
      return AppGlobals.getStringById(R.string.array_themeGoodFriends);
    case 14:
      return AppGlobals.getStringById(R.string.array_themeLemonPie);
    case 11:
      return AppGlobals.getStringById(R.string.array_themeStrawberryMousse);
    case 1:
      return AppGlobals.getStringById(R.string.array_themeDark);
    case 2:
      return AppGlobals.getStringById(R.string.array_themeLight);
    case 6:
      return AppGlobals.getStringById(R.string.array_themeGoldfish);
    case 23:
      return AppGlobals.getStringById(R.string.array_themeBlue);
    case 24:
      return AppGlobals.getStringById(R.string.array_themeBlack);
    case 1000:
      return AppGlobals.getStringById(R.string.array_themeCustom);
    }
    // Unknown ids fall back to the dark theme's name.
    return AppGlobals.getStringById(R.string.array_themeDark);
  }

  /**
   * An argument of 1 selects opaque styles and any other value selects the transparent variants.
   * In both branches the custom theme is checked before the unlock state, so its base id applies
   * even when locked: 2 gives light, 24 black, and anything else dark. In the non-1 branch the
   * custom theme still maps to opaque styles.
   */
  public static int getThemeStyleRes(int i) {
    if (i == 1) {
      if (AppGlobals.themeId == 1000) {
        switch (AppGlobals.customBaseThemeId) {
        case 2:
          return R.style.Theme_LightTheme;
        case 24:
          return R.style.Theme_BlackTheme;
        default:
          return R.style.Theme_DarkTheme;
        }
      }

      // Without an unlock only the light and dark styles are offered; every other theme id falls
      // back to dark.
      if (!PurchaseCache.isUnlocked()) {
        switch (AppGlobals.themeId) {
        case 2:
          return R.style.Theme_LightTheme;
        default:
          return R.style.Theme_DarkTheme;
        }
      }

      switch (AppGlobals.themeId) {
      case 10:
        return R.style.Theme_GoodFriendsTheme;
      case 14:
        return R.style.Theme_LemonPieTheme;
      case 6:
        return R.style.Theme_GiantGoldfishTheme;
      case 11:
        return R.style.Theme_StrawberryMousseTheme;
      case 23:
        return R.style.Theme_BlueTheme;
      case 2:
        return R.style.Theme_LightTheme;
      case 24:
        return R.style.Theme_BlackTheme;
      }

      return R.style.Theme_DarkTheme;
    }

    if (AppGlobals.themeId == 1000) {
      switch (AppGlobals.customBaseThemeId) {
      case 2:
        return R.style.Theme_LightTheme;
      case 24:
        return R.style.Theme_BlackTheme;
      default:
        return R.style.Theme_DarkTheme;
      }
    }

    // When locked with a non-1 argument, ids 2, 1 and 24 get transparent light, dark and black,
    // and anything else gets the opaque dark style.
    if (!PurchaseCache.isUnlocked()) {
      switch (AppGlobals.themeId) {
      case 2:
        return R.style.Theme_TransparentLightTheme;
      case 1:
        return R.style.Theme_TransparentDarkTheme;
      case 24:
        return R.style.Theme_TransparentBlackTheme;
      default:
        return R.style.Theme_DarkTheme;
      }
    }

    switch (AppGlobals.themeId) {
    case 10:
      return R.style.Theme_TransparentGoodFriendsTheme;
    case 14:
      return R.style.Theme_TransparentLemonPieTheme;
    case 6:
      return R.style.Theme_TransparentGiantGoldfishTheme;
    case 11:
      return R.style.Theme_TransparentStrawberryMousseTheme;
    case 23:
      return R.style.Theme_TransparentBlueTheme;
    case 2:
      return R.style.Theme_TransparentLightTheme;
    case 24:
      return R.style.Theme_TransparentBlackTheme;
    }

    return R.style.Theme_TransparentDarkTheme;
  }

  /**
   * Alpha stays enabled when settings are missing; otherwise it is disabled for any theme that is
   * not dark.
   */
  public static boolean isAlphaDisabled() {
    if (AppGlobals.sessionSettings == null)
      return false;

    return !AppGlobals.sessionSettings.isDarkTheme;
  }

  /**
   * Matches only the strings 2 and 1, the ids that getThemeName maps to light and dark; s must not
   * be null.
   */
  public static boolean isBasicThemeValue(String s) {
    return s.equals(Integer.toString(2)) || s.equals(Integer.toString(1));
  }
}
