/*
 * Holds the app's settings, flags and shared runtime state as static fields of a class that is
 * never instantiated, along with the helpers that build storage paths and start background
 * services. Path getters join the external storage root, the package name and a fixed subfolder,
 * then cache the result in a static field, so the first call fixes the path for the rest of the
 * process. appContext has to be set before any path, resource-string or service-start method runs,
 * because each one dereferences it. Executors and helper objects are created on first use by their
 * getters and reused after that. Fields that scanner threads read or write are volatile, and
 * several plain Object fields serve as shared monitors.
 */
package com.evsario.photo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import app.adapters.ThumbnailItem;
import app.database.ImageDatabase;
import app.database.ImageDatabaseHelper;
import pool.BitmapPool;
import app.data.SearchFilter;
import app.offers.SpecialOffersManager;
import zaltedex.ZalteDex;
import app.zaltedex.ZalteDexOptions;
import app.zaltedex.SmartCondition;
import app.storage.StorageVolumes;

import com.evsario.photo.Services.CloudThumbnailScannerService;
import com.evsario.photo.Services.DatabaseUpdaterService;
import com.evsario.photo.Services.FolderScannerService;
import com.evsario.photo.activity.ListOfSomethingActivity;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TreeMap;

/**
 * Central static holder of the application's settings, shared state,
 * caches and storage path helpers.
 */
public abstract class AppSettings {
    /**
     * Counter behind nextId. It starts at 0, so the first id handed out is 1. Past
     * Integer.MAX_VALUE it wraps to negative values by Java int arithmetic.
     */
    public static int idCounter;
    public static boolean isFlagH1Enabled;
    public static String selectionLabel;
    public static ThemeColors sessionSettings;
    public static String textT0;
    public static int optionV;
    public static SdCardBroadcastReceiver sdCardReceiver;
    public static String adMobBannerId = "ca-app-pub-0000000000000000/0000000000";
    public static String adMobInterstitialId = "ca-app-pub-0000000000000000/0000000000";
    public static boolean adsEnabled;
    public static String amazonAppUrl = "http://www.amazon.com/gp/mas/dl/android?p=com.evsario.photo.key";
    public static String textD5;
    public static String playStoreAppUrl = "https://play.google.com/store/apps/details?id=com.evsario.photo.key";
    /** Where ServerMessage fetches its notice; AppState.reloadSettings reads it from the preference "serverNotificationUrl". */
    public static String serverNotificationUrl = "https://www.photogallery.example/servernotification/message.xml";
    /**
     * Base addresses of the Dropbox v2 (api and content hosts) and Google Drive v3 REST calls;
     * AppState.reloadSettings reads them from the preferences "dropboxApiUrl", "dropboxContentUrl"
     * and "driveApiUrl" (so tests can point them at a local server).
     */
    public static String dropboxApiUrl = "https://api.dropboxapi.com/2";
    public static String dropboxContentUrl = "https://content.dropboxapi.com/2";
    public static String driveApiUrl = "https://www.googleapis.com/drive/v3";
    public static int maxThreadCount = 2;
    public static int maxCacheBytes = 2000000;
    public static String developerForumUrl = "https://forum.example/index.php?showuser=0";
    /**
     * Private and created lazily, so callers reach it only through getSharedHelper.
     */
    private static ThumbnailQueue sharedHelper;
    public static ServerMessage folderSortHelper;
    /**
     * Private and lazily created; getCloudHelper builds it on first request.
     */
    private static IdCachePool cloudHelper;
    public static FirebaseAnalytics analytics;
    public static int valueO4;
    public static int valueP4;
    public static long timeS4;
    public static ArrayList mediaList;
    public static DateFormat dateFormat;
    /**
     * ARGB_8888 stores 4 bytes per pixel, so a 512 by 512 bitmap decoded with this config takes
     * 1,048,576 bytes.
     */
    public static final Bitmap.Config bitmapConfig = Bitmap.Config.ARGB_8888;
    public static boolean isFlagKEnabled = false;
    public static int zeroCounterL = 0;
    /**
     * The sentinel -1 means no activity has reported its display yet. updateScreenMaxDimension
     * replaces it, and getMaxImageDimension checks for a negative value to fall back to
     * defaultMaxDimension.
     */
    private static float screenMaxDimension = -1f;
    /**
     * The value getMaxImageDimension returns while screenMaxDimension is still negative.
     */
    private static float defaultMaxDimension = 512f;
    public static String favoriteTag = "fstop:favorite";
    public static int primaryMode = 1;
    public static int secondaryMode = 2;
    /**
     * These five fields stay null until initStorageHelper runs. After that, all five refer to one
     * single ImageDatabase instance, so a change made through any one name is seen through the
     * others.
     */
    public static ImageDatabase storageHelper = null;
    public static ImageDatabase databaseHelper = null;
    public static ImageDatabase database = null;
    public static ImageDatabase db = null;
    public static ImageDatabase folderStore = null;
    static public SpecialOffersManager cloudSettings;
    public static BitmapCache sessionHelper = null;
    public static Context appContext = null;
    public static ArrayList selectedList = null;
    public static ListOfSomethingActivity listActivity = null;
    public static com.evsario.photo.activity.ViewImageActivityNew viewImageActivity = null;
    public static int viewLayoutMode = 1;
    public static int gridColumnCount = 1;
    public static int thumbnailSize = 4;
    public static boolean isFlagBEnabled = false;
    public static boolean isFlagCEnabled = false;
    /**
     * A TreeMap keeps its keys in natural order. Keys therefore have to be mutually Comparable, or
     * put throws ClassCastException.
     */
    public static TreeMap sortedIndexMap = new TreeMap<>();
    public static ArrayList albumList = null;
    public static String cloudDirectoryPath = null;
    public static ZalteDexOptions sourceFolderHelper = null;
    public static SmartCondition albumHelper = null;
    public static ZalteDex folderHelper = null;
    /**
     * Raw types like this one carry no element type, so the compiler does not check what goes in;
     * readers cast what they take out.
     */
    public static ArrayList pendingFolders = new ArrayList<>();
    public static PreviewCache mediaIdGenerator = new PreviewCache();
    public static boolean isFlagMEnabled = true;
    public static String lastSearchText = "";
    public static String currentFolderPath = "";
    public static String currentAlbumName = "";
    public static int recentCount = 0;
    public static ThemeColors primarySortSettings = new ThemeColors();
    public static ThemeColors secondarySortSettings = new ThemeColors();
    public static String dataFilePath = null;
    public static String protectedDirectoryPath = null;
    public static String backupDirectoryPath = null;
    public static Boolean hasPlayServicesCache = null;
    public static Boolean playServicesAvailable = null;
    /**
     * Being a HashSet, adding a folder that is already present leaves the set unchanged.
     */
    public static HashSet hiddenFolderSet = new HashSet<>();
    public static HashSet excludedFolderSet = new HashSet<>();
    public static int scanDepth = 0;
    public static boolean isOptionF0Enabled = true;
    public static boolean isOptionG0Enabled = true;
    public static boolean isOptionH0Enabled = false;
    public static boolean isOptionI0Enabled = false;
    public static SearchFilter cameraSettings = new SearchFilter();
    public static boolean isOptionK0Enabled = false;
    public static SortMode defaultSortMode = SortMode.sbNameDescending;
    public static SortMode exifSortMode = SortMode.sbExifPhotoTakenDateModifiedDateDescending;
    public static SortMode albumSortMode = SortMode.sbNameAscending;
    public static SortMode tagSortMode = SortMode.sbNameAscending;
    public static SortMode ratingSortMode = SortMode.sbRatingDescending;
    public static boolean isFlagT0Enabled = true;
    public static int valueU0 = 0;
    public static boolean isFlagV0Enabled = false;
    public static int valueW0 = 3;
    public static long timeX0 = 0L;
    public static boolean isOptionY0Enabled = true;
    public static boolean isOptionZ0Enabled = true;
    public static boolean isFlagA0Enabled = true;
    public static boolean isFlagB0Enabled = true;
    public static boolean isFlagC0Enabled = true;
    public static int optionD0 = 14;
    public static boolean isFlagE0Enabled = true;
    public static int optionF0 = 3;
    public static long timestampG0 = 0L;
    public static boolean isFlagH0Enabled = true;
    public static boolean isFlagI0Enabled = true;
    public static int maxTextureSizeSetting = -1;
    public static boolean isFlagK0Enabled = false;
    public static boolean isFlagL0Enabled = false;
    public static boolean isFlagM0Enabled = true;
    public static boolean isFlagN0Enabled = true;
    public static boolean isFlagO0Enabled = true;
    public static boolean isFlagP0Enabled = true;
    public static String textQ0 = null;
    public static int optionR0 = 3;
    public static boolean isFlagS0Enabled = true;
    public static long timestampU0 = 0L;
    public static String textV0 = "";
    public static String textW0 = "";
    public static int optionX0 = -1;
    /**
     * clearSelection empties this set in place. The set object itself is never replaced, so
     * references held elsewhere stay valid.
     */
    public static Set selectedItemIds = new HashSet<>();
    public static ArrayList entriesZ0 = new ArrayList<>();
    public static boolean isOptionA1Enabled = false;
    public static boolean isOptionB1Enabled = false;
    public static int customPrimaryColor = 0xFF3F51B5; // Indigo 500
    /**
     * The colours are ARGB ints. The leading 0xFF byte makes each one fully opaque.
     */
    public static int customAccentColor = 0xFFFDD835;
    public static int customImageViewerBackgroundColor = 0xFF000000;
    public static String labelF1 = null;
    public static int valueG1 = 1;
    public static int valueH1 = 1;
    public static int valueI1 = 1;
    public static boolean isOptionJ1Enabled = false;
    public static boolean isOptionK1Enabled = false;
    public static int valueL1 = 1;
    public static boolean isOptionM1Enabled = false;
    public static boolean isOptionN1Enabled = true;
    public static boolean isOptionO1Enabled = true;
    public static boolean isOptionP1Enabled = true;
    public static boolean isOptionQ1Enabled = false;
    public static long timeR1 = 0L;
    public static boolean isOptionS1Enabled = false;
    public static String labelT1 = "";
    public static String labelU1 = "";
    public static float customBrightnessValue = 0.5f;
    public static String labelW1 = "";
    public static double latitude = 0.0;
    public static double longitude = 0.0;
    public static float zoomScale = 0.0f;
    public static int scanningType = 2;
    public static boolean isFlagB1Enabled = true;
    public static boolean isFlagC1Enabled = true;
    public static long timestampD1 = 0L;
    public static boolean isFlagE1Enabled = false;
    public static boolean isFlagF1Enabled = false;
    public static boolean isFlagG1Enabled = false;
    public static int optionJ1 = 0;
    public static int optionK1 = 5;
    public static boolean isFlagL1Enabled = true;
    public static boolean isFlagM1Enabled = true;
    public static boolean isFlagN1Enabled = false;
    public static boolean isFlagO1Enabled = false;
    public static boolean isFlagP1Enabled = true;
    public static boolean isFlagQ1Enabled = false;
    public static boolean isFlagR1Enabled = false;
    public static boolean isFlagS1Enabled = false;
    public static boolean isFlagT1Enabled = false;
    public static int optionU1 = 1;
    public static int optionV1 = 1;
    public static boolean isFlagW1Enabled = false;
    public static boolean isFlagX1Enabled = true;
    public static boolean isFlagY1Enabled = true;
    public static boolean isFlagZ1Enabled = true;
    public static int valueA2 = 3;
    public static int valueB2 = 5;
    public static int valueC2 = 2;
    public static int valueD2 = 3;
    public static int valueE2 = 3;
    public static boolean isOptionF2Enabled = true;
    public static int valueG2 = 6;
    public static int valueH2 = 0;
    public static int valueI2 = 0;
    public static int valueJ2 = 0;
    public static boolean isOptionK2Enabled = false;
    public static boolean isOptionL2Enabled = true;
    public static boolean isOptionM2Enabled = true;
    public static boolean isOptionN2Enabled = true;
    public static boolean isOptionO2Enabled = true;
    public static boolean isOptionP2Enabled = false;
    public static boolean isOptionQ2Enabled = false;
    public static boolean isOptionR2Enabled = true;
    public static boolean isOptionS2Enabled = false;
    public static int valueT2 = 2;
    public static boolean isOptionU2Enabled = false;
    public static boolean isOptionV2Enabled = true;
    public static boolean isOptionW2Enabled = true;
    public static boolean isOptionX2Enabled = false;
    public static boolean isOptionY2Enabled = false;
    public static boolean isOptionZ2Enabled = true;
    public static boolean isFlagA2Enabled = true;
    public static boolean isFlagB2Enabled = false;
    public static boolean isFlagC2Enabled = false;
    public static boolean isFlagD2Enabled = true;
    public static boolean isFlagE2Enabled = true;
    public static boolean isFlagF2Enabled = true;
    public static int cameraRotationDegrees = 330;
    public static boolean isFlagH2Enabled = false;
    public static boolean isFlagI2Enabled = false;
    public static int optionJ2 = 4;
    public static boolean isFlagK2Enabled = true;
    public static boolean isFlagL2Enabled = true;
    public static boolean isFlagM2Enabled = false;
    public static int optionN2 = 1;
    public static int optionO2 = 1;
    public static boolean isFlagP2Enabled = true;
    public static boolean isFlagQ2Enabled = true;
    public static String customStoragePath = null;
    public static boolean isFlagS2Enabled = true;
    public static boolean isFlagT2Enabled = false;
    public static boolean isFlagU2Enabled = true;
    public static int optionV2 = 3;
    public static int optionW2 = 1;
    public static boolean isFlagX2Enabled = true;
    public static int optionY2 = 1;
    public static boolean isFlagZ2Enabled = false;
    public static boolean isOptionA3Enabled = false;
    public static int valueB3 = 1;
    public static boolean isOptionC3Enabled = false;
    public static boolean isOptionD3Enabled = true;
    public static boolean isOptionE3Enabled = false;
    public static int valueF3 = 0;
    public static boolean isOptionG3Enabled = false;
    public static boolean isOptionH3Enabled = true;
    public static boolean isOptionI3Enabled = true;
    public static boolean isOptionJ3Enabled = true;
    public static boolean isOptionK3Enabled = false;
    public static boolean isOptionL3Enabled = false;
    public static int valueM3 = 3;
    public static boolean isOptionN3Enabled = false;
    public static boolean isOptionO3Enabled = true;
    public static boolean isOptionP3Enabled = true;
    public static int valueQ3 = 168;
    public static boolean isOptionR3Enabled = true;
    public static boolean isOptionS3Enabled = false;
    public static boolean isOptionT3Enabled = true;
    public static boolean isOptionU3Enabled = true;
    public static int valueV3 = 4;
    public static boolean isOptionW3Enabled = true;
    public static boolean isOptionX3Enabled = false;
    public static boolean isOptionY3Enabled = true;
    public static boolean isOptionZ3Enabled = false;
    public static boolean isFlagA3Enabled = true;
    public static boolean isFlagB3Enabled = false;
    public static boolean isFlagC3Enabled = true;
    public static boolean isFlagD3Enabled = false;
    public static boolean isFlagE3Enabled = false;
    public static boolean isFlagF3Enabled = false;
    public static boolean isFlagG3Enabled = false;
    public static boolean isFlagH3Enabled = false;
    public static boolean isFlagI3Enabled = true;
    public static int optionJ3 = 1;
    public static boolean isFlagK3Enabled = false;
    public static boolean isFlagL3Enabled = false;
    public static boolean isFlagM3Enabled = false;
    public static int optionN3 = 6;
    public static int optionO3 = 1;
    public static boolean isFlagP3Enabled = true;
    public static boolean isFlagQ3Enabled = true;
    public static boolean isFlagR3Enabled = true;
    public static boolean isFlagS3Enabled = true;
    public static boolean isFlagT3Enabled = true;
    public static boolean isFlagU3Enabled = true;
    public static boolean isFlagV3Enabled = true;
    public static boolean isFlagW3Enabled = true;
    public static boolean isFlagX3Enabled = true;
    public static boolean isFlagY3Enabled = false;
    public static int optionZ3 = 4;
    public static int valueA4 = 1;
    public static int valueB4 = 1;
    public static boolean isOptionC4Enabled = true;
    public static boolean isOptionD4Enabled = false;
    public static boolean isOptionE4Enabled = true;
    public static boolean isOptionF4Enabled = false;
    public static boolean isOptionG4Enabled = false;
    public static boolean isOptionH4Enabled = false;
    public static boolean isOptionI4Enabled = true;
    public static boolean isOptionJ4Enabled = false;
    public static String labelK4 = "";
    public static String cacheDirectoryPath = null;
    public static String cloudThumbnailsPath = null;
    public static String recycleBinPath = null;
    public static boolean isOptionQ4Enabled = false;
    public static boolean isOptionR4Enabled = false;
    public static boolean isOptionT4Enabled = true;
    public static boolean isOptionU4Enabled = false;
    /**
     * Copied once from BitmapCache.defaultCacheSize when this class initializes. Later changes to
     * that source are not reflected here.
     */
    public static int defaultViewMode = BitmapCache.defaultCacheSize;
    /**
     * Volatile so that a value written by a scanning thread is visible to the UI thread without
     * extra locking. This does not make read-modify-write sequences such as increments atomic.
     */
    public static volatile boolean isScanRunning = false;
    public static volatile int scanStateA = 0;
    public static volatile int scanStateB = 0;
    public static volatile int scanStateC = 0;
    public static volatile int scanStateD = 0;
    public static volatile int scanStateE = 0;
    public static volatile int scanStateF = 0;
    public static volatile boolean isFlagD4Enabled = false;
    public static volatile boolean isFlagE4Enabled = false;
    public static volatile int optionF4 = 0;
    public static volatile String textG4 = "";
    public static volatile boolean isFlagH4Enabled = false;
    public static volatile int optionI4 = 0;
    public static volatile int optionJ4 = 0;
    public static volatile String scanStatus = "idle";
    public static volatile String textL4 = "";
    public static volatile boolean isFlagM4Enabled = false;
    /**
     * A fixed starting value. The path getters below do not read it; they ask Environment for the
     * storage root.
     */
    public static String externalStorageRoot = "/mnt/sdcard";
    public static boolean isFlagO4Enabled = true;
    /**
     * Both handlers start as null and are filled in elsewhere. Keeping the previous default
     * handler lets a custom handler pass uncaught exceptions on.
     */
    public static Thread.UncaughtExceptionHandler defaultExceptionHandler = null;
    public static Thread.UncaughtExceptionHandler appExceptionHandler = null;
    /**
     * Package-private and lazily created by getThumbnailExecutor.
     */
    static BitmapPool thumbnailExecutor = null;
    public static boolean isFlagT4Enabled = false;
    public static boolean isFlagU4Enabled = false;
    public static boolean isFlagV4Enabled = false;
    public static boolean isFlagW4Enabled = true;
    public static ArrayList pendingEvents = new ArrayList<>();
    /**
     * All four access states start as UNKNOWN until a write check stores CAN_WRITE or CANT_WRITE.
     */
    public static WriteAccess storageWriteAccess = WriteAccess.UNKNOWN;
    public static WriteAccess internalWriteAccess = WriteAccess.UNKNOWN;
    public static WriteAccess cloudWriteAccess = WriteAccess.UNKNOWN;
    public static WriteAccess sdCardWriteAccess = WriteAccess.UNKNOWN;
    public static Uri selectedUri = null;
    /**
     * The sentinel -1 marks the bucket as not yet computed. getScreenDensityBucket tests for
     * exactly this value, and no real bucket is negative.
     */
    private static double screenDensityBucket = -1.0;
    public static boolean isOptionG5Enabled = true;
    public static boolean isOptionH5Enabled = false;
    public static boolean isOptionI5Enabled = false;
    /**
     * Public, but normally obtained through getBackgroundExecutor, which creates it on first use.
     */
    public static BitmapPool backgroundExecutor = null;
    public static int counterM5 = 0;
    public static int counterN5 = 0;
    public static int counterO5 = 0;
    public static int counterP5 = 0;
    public static boolean isOptionQ5Enabled = false;
    public static boolean isOptionR5Enabled = false;
    /**
     * A plain monitor object. Code that synchronizes on scanLock, lock or syncLock is mutually
     * exclusive only with other code that uses the same object.
     */
    public static Object scanLock = new Object();
    public static int valueT5 = 1;
    public static ArrayList recentItems = new ArrayList<>();
    public static boolean isOptionW5Enabled = false;
    public static boolean isOptionX5Enabled = true;
    public static final Object lock = new Object();
    public static DashboardState mediaScanner = null;
    public static final Object syncLock = new Object();
    public static String labelC5 = null;
    public static int counterD5 = 1;

    // Settings and state that the screens read and write under these names.
    public static int activeScanCount;
    public static int allTagsViewType = 1;
    /**
     * Fields in this group that have no initializer start as false, 0 or null under Java defaults.
     * Only a few, such as allTagsViewType = 1 and drawSquareThumbs = true, begin with a different
     * value.
     */
    public static boolean allowUpscale;
    public static boolean alwaysUseContentProviderUri;
    public static boolean animateTransitions;
    public static boolean animatedThumbnailsEnabled;
    public static boolean appDataInitialized;
    public static String appLockCode = "";
    public static String appLockHint = "";
    public static String appTag;
    public static int appVersion;
    public static boolean autoEnableOfflineMode;
    public static boolean autoOfflineModeEnabled;
    public static boolean autoRotateImages;
    public static int autoRotateMode;
    public static boolean autoScanEnabled;
    public static boolean autoUpdateMetadata;
    public static int baseCustomTheme;
    public static boolean bestFitEnabled;
    public static int bestFitType;
    public static boolean brightnessGesture;
    public static boolean brightnessSwipeEnabled;
    public static String cacheDirOverride;
    public static int cacheExpiryDays;
    public static int cacheExpiryHours;
    /**
     * cacheLock, folderScannerMutex and imagesDbLock exist only to be synchronized on. Each one
     * guards whatever its users agree to guard with it.
     */
    public static Object cacheLock = new Object();
    public static boolean cancelFolderScan;
    public static String captionText;
    public static boolean checkExternalStorage;
    public static boolean checkFolderExists;
    public static boolean checkProtectedMedia;
    public static boolean chromeDisabled;
    public static boolean clickOnVideoThumbPlaysVideo;
    public static String cloudSyncStatus = "";
    public static boolean confirmDelete;
    public static Context context;
    public static boolean controlsHidden;
    public static String crashInfo;
    public static int crashMessageResId;
    public static boolean createThumbnails;
    public static android.app.Activity currentActivity;
    public static int currentListType;
    public static ArrayList currentMediaItems;
    public static String currentPinPatternString = "";
    public static int currentTagsViewType = 1;
    public static int currentVersion;
    public static int customBaseThemeId;
    public static boolean customBrightness;
    public static boolean customSortPinnedFolders;
    public static boolean dataLoaded;
    public static int dateFormatItemId;
    public static int dateGroupHeaderType;
    public static String debugInfo;
    public static String defaultFolderName;
    public static int defaultOverrideCount;
    public static int defaultOverrideValue;
    public static int defaultZoomLevel;
    public static int defaultZoomSteps;
    public static boolean disableDelete;
    public static boolean disableTiles;
    public static boolean drawBookmarksTitleBelowIcon;
    public static boolean drawSquareThumbs = true;
    public static boolean drawSquareThumbsFolders = true;
    public static boolean drawSquareThumbsImages = true;
    public static int endOfListBehavior;
    public static boolean enlargeSmallImages;
    public static boolean enlargeToFillEnabled;
    public static boolean enlargeToFillScreen;
    public static int enlargeToFillScreenType;
    public static boolean fastScrollDisabled;
    public static boolean filmStripCenterSelected;
    public static boolean filmStripEnabled;
    public static int filmStripPerLine;
    public static int filmStripPositionLandscape;
    public static int filmStripPositionPortrait;
    public static int filmStripStyle;
    public static boolean filmStripTemporarilyHidden;
    public static int filmStripThumbnailSize;
    public static boolean fingerprintEnabled;
    public static boolean fingerprintUnlockEnabled;
    public static boolean firstStart;
    public static long firstStartDate;
    public static boolean firstTimePurchase;
    public static boolean firstTimeStart = true;
    public static boolean fitImagesToScreen;
    public static boolean fixedIncludedFolders;
    public static String folderCacheHash;
    public static boolean folderScanComplete;
    public static Object folderScannerMutex = new Object();
    public static boolean forceEnglishLocale;
    public static boolean forceMaxBrightness;
    public static boolean forceMayUseHiddenFoldersFeature;
    public static boolean forceReloadImages;
    public static boolean forceUnlocked;
    public static boolean fullBrightness;
    public static boolean fullScreen;
    public static boolean fullVersion;
    public static int gridColumnsLandscape;
    public static int gridColumnsPortrait;
    public static String helpUrl;
    public static boolean hideChromeOnStart;
    public static boolean hideDotFolders;
    public static boolean hideEmptyFolders;
    public static boolean hideHiddenFolders;
    public static boolean hideLogo;
    public static boolean hidePredefinedTagGroups;
    public static boolean hidePredefinedTags;
    public static boolean hideTagGroupsSection;
    public static boolean hierarchicalFoldersHorizontal;
    public static boolean ignoreCommonNotWantedFolders;
    public static boolean ignoreFilesStartingWithDot;
    public static int imageViewerBackground;
    public static boolean imagesChanged;
    public static Object imagesDbLock = new Object();
    public static boolean includeSharedFolders;
    public static boolean includeVideos = true;
    public static int infoPanelTextSize;
    public static float initialOffsetX;
    public static float initialOffsetY;
    public static boolean insertingImages;
    public static long installTime;
    public static boolean isFirstRun;
    public static boolean isFlagC4Enabled;
    public static boolean isFlagF0Enabled;
    public static boolean isFlagG0Enabled;
    public static boolean isFlagH0bEnabled;
    public static boolean isFlagH5Enabled;
    public static boolean isFlagI3bEnabled;
    public static boolean isFlagI4Enabled;
    public static boolean isFlagM2bEnabled;
    public static boolean isFlagR2Enabled;
    public static boolean isFullVersion;
    public static boolean isMetadataSavingEnabled;
    public static boolean isPagerScrolling;
    public static boolean isPickIntent;
    public static boolean isPro;
    public static boolean isScanningFolders;
    public static boolean isThumbnailProcessingEnabled;
    public static boolean isUsingPin;
    public static boolean keepHiddenImages;
    public static boolean keepOriginalDates;
    public static boolean keepScreenOn;
    public static int landscapeFilmStripSize;
    public static int landscapeNumColumns;
    public static long lastClearRecycleBinDate;
    public static String lastCopyFolder;
    public static int lastErrorResource;
    public static String lastOpenedFolder;
    public static long lastReminderTime;
    public static int lastRunVersion;
    public static ArrayList lastSelectedTags;
    public static boolean lastSortCompleted;
    public static long lastTimeCheckedServerMessage;
    public static long lastTimeNagScreenShowed;
    public static int lastUsedQuickTagsGroupIdWhenEditingTags;
    public static int launchesSinceReminder;
    public static boolean layoutInCutout;
    public static int listLayoutMode;
    public static int listViewMode;
    public static boolean loadHiddenFlags;
    public static int loadedItemCount;
    public static boolean lockFilledImage;
    public static boolean lockZoom;
    public static int lockedLevel;
    public static int lockedOffsetX;
    public static int lockedOffsetY;
    public static float lockedRotation;
    public static int lockedZoomWidth;
    /**
     * Null until assigned, so appending to it before then throws NullPointerException.
     */
    public static StringBuilder logBuffer;
    public static boolean loopImages;
    public static boolean loopSlideshow;
    public static boolean loopVideo;
    public static int mainContext;
    public static int mapsViewType;
    public static int maxBitmapSize;
    public static boolean maxBrightness;
    public static boolean mediaChanged;
    public static boolean mediaPermissionsGranted;
    public static boolean mediaViewerFullScreen;
    public static boolean mediaViewerIsFullScreen;
    public static boolean mustEmbedMetadata;
    public static boolean nameSortingEnabled;
    public static boolean nativeScanFlag;
    public static boolean naturalOrderFailed;
    public static boolean naturalSortEnabled;
    public static boolean naturalSortFailed;
    public static boolean nextAfterRating;
    public static long nextRateDialogTime;
    public static boolean noFoldersFound;
    public static int numGridColumnsLandscape;
    public static int numGridColumnsListLandscape;
    public static int numGridColumnsListPortrait;
    public static int numGridColumnsPortrait;
    public static boolean numericSortEnabled;
    public static boolean offlineMode;
    public static boolean offlineModeEnabled;
    public static int orientationLockMode;
    public static int orientationMode;
    public static int otherPanelsVisibility;
    public static boolean overlayLabels;
    public static int pageTransition;
    public static int panelLayoutMode;
    public static boolean panelSettingsDefault;
    public static boolean panoramaMotionTracking;
    public static boolean passwordProtectionEnabled;
    /**
     * The only typed collection in this group. Adding the same path twice keeps a single entry.
     */
    public static HashSet<String> pathsToKeep = new HashSet<>();
    public static boolean paywallPending;
    public static int peakScanCount;
    public static ArrayList pendingImages;
    public static String pendingPath;
    public static ArrayList pendingTags;
    /**
     * Created empty, unlike pendingImages and pendingTags, which stay null until assigned.
     */
    public static ArrayList pendingTasks = new ArrayList();
    public static boolean perFolderSorting;
    public static boolean pickFolderWithNestedFolders;
    public static String pickedImagePath;
    public static String pin = "";
    public static int portraitFilmStripSize;
    public static int portraitNumColumns;
    public static int positionModulus;
    public static boolean preferencesLoaded;
    public static boolean preserveFileDates;
    public static boolean preserveLastModifiedDate;
    public static int previewSampleSize;
    public static int previousRunWasWithVersion;
    public static int primaryDisplayMode;
    public static boolean proUnlocked;
    public static boolean processUnprocessedLocalImages;
    public static boolean protectDelete;
    public static boolean protectedFilesChanged;
    public static String protectedFolderSetByUser;
    public static String protectedPassword = "";
    public static String protectedPattern = "";
    public static boolean purchaseNotified;
    public static String queryTrace;
    public static boolean quickLinksCollapsed;
    public static int quickTagsViewType = 1;
    public static boolean randomizeTransitions;
    public static boolean rateDialogShown;
    public static int rateDialogStage;
    public static int ratingStep;
    public static boolean readPermissionGranted;
    public static boolean recycleBinCleanupEnabled;
    public static boolean recycleBinEnabled;
    public static boolean reloadAfterRestore;
    public static boolean rememberMapPosition;
    public static boolean reminderDisabled;
    public static String requestedMimeType;
    public static boolean requirePasswordCheck;
    public static android.content.res.Resources resources;
    public static boolean respectNomedia;
    public static boolean restartRequired;
    public static boolean restoreInProgress;
    public static boolean restorePurchasesRequested;
    public static boolean rootAccessEnabled;
    public static boolean rootEnabled;
    public static boolean rotateGestureEnabled;
    public static boolean saveMetadataToFile;
    /**
     * Unlike most flags in this group, this one starts as true.
     */
    public static boolean scanDefaultStorageLocations = true;
    public static int scanErrorCount;
    public static boolean scanOnMediaChange;
    public static boolean scanPaused;
    public static int scanProgressCount;
    public static boolean scanStartedWhileTracking;
    public static int scanTotalCount;
    public static ArrayList scannedFolders = new ArrayList();
    public static int scanningMethod;
    public static double screenInches;
    public static int searchDataSource;
    public static int secondaryDisplayMode;
    public static ArrayList selectedTags;
    public static boolean settingsChanged;
    public static int settingsVersion;
    public static boolean shareDirectly;
    public static boolean show35mmEquivalentFocalLength;
    public static boolean showCheckerboard;
    public static boolean showDialogAgain = true;
    public static boolean showEmbedMetadataReminder = true;
    public static boolean showExtraCount;
    public static boolean showFavoriteIcons;
    public static boolean showFolderCounts;
    public static boolean showFolderIcon;
    public static boolean showFoundImagesToDeleteDialog = true;
    public static boolean showHeaders;
    public static boolean showHiddenIcon;
    public static boolean showIgnoreNoMediaInRootFolder = true;
    public static boolean showInfoPanel;
    public static boolean showInfoPanelInImageViewer;
    public static boolean showLongPressForFullScreenDialog = true;
    public static boolean showLowResFirst;
    public static boolean showMediaMustBeUnprotectedDialog = true;
    public static boolean showNomediaInRootDialog = true;
    public static boolean showOfflineIcon;
    public static boolean showOnlyFoldersWithImagesInNestedFolders;
    public static int showOtherPanelsInImageViewer;
    public static boolean showPhotoSphereIcon;
    public static boolean showProtectedFoldersWarningDialog = true;
    public static boolean showRatingPanel;
    public static boolean showRatings;
    public static boolean showRatingsPanelInImageViewer;
    public static boolean showSdcardIcon;
    public static boolean showSearchLimitedInFreeVersionDialog = true;
    public static boolean showThumbnailBorder;
    public static boolean showThumbnailsBarInImageViewer;
    public static boolean showUi;
    public static boolean showUserInterfaceSettingsHint;
    public static boolean showVideoInfo;
    public static boolean showVideoThumbClickDialog = true;
    public static boolean showZoomIndicator;
    public static boolean showcaseEnabled;
    public static boolean shuffleSlideshow;
    public static boolean sidecarForJpeg;
    public static String skEmail;
    public static boolean skipEmbeddedMetadata;
    public static boolean skipHiddenFolders;
    public static boolean skipNoMediaFolders;
    public static int slideshowDelay = 3;
    public static boolean slideshowLeftRightTransition;
    public static boolean slideshowLoop;
    public static int slideshowMode = 1;
    public static boolean slideshowRandomTransition;
    public static boolean slideshowReverse;
    public static boolean slideshowShuffle;
    public static int slideshowTransition;
    public static boolean slideshowUpDownTransition;
    public static boolean slideshowWaitForVideoEnd;
    public static boolean slideshowZoomTransition;
    public static boolean smoothImageFiltering = true;
    public static boolean sortInProgress;
    public static int sortIndex;
    public static int sortType;
    public static String startFolderPath;
    public static boolean startFullscreen;
    public static int startViewType;
    public static boolean stopInsertingImages;
    public static int stripPadding;
    public static int swipeAnimationDuration;
    public static boolean swipeDownToClose;
    public static int swipeSensitivity;
    public static int syncIntervalMinutes;
    public static String syncMessage;
    public static int syncStateCode;
    public static int tagLimit;
    public static boolean tapSidesToNavigate;
    public static boolean themeChanged;
    public static int themeId;
    public static String tintColorOverride;
    public static boolean titlesBelowThumbnails;
    public static boolean trackScanStarts;
    public static boolean transitionFade;
    public static boolean transitionSlide;
    public static int transitionType;
    public static boolean transitionZoom;
    public static boolean upgradeCheckDone;
    public static boolean useCustomBrightness;
    public static boolean useCustomThreadPriority;
    public static boolean useCustomThumbnails;
    public static boolean useDisplayCutout;
    public static boolean useEnglishLocale;
    public static boolean useExternalPlayer;
    public static boolean useFileModifiedDate;
    public static boolean useInternalPlayer;
    public static boolean useLongPressForFullScreenInMediaViewer;
    public static boolean useSidecarFiles;
    public static boolean useSimpleNumericSort;
    public static boolean useSystemShare;
    public static boolean verifyFilesBeforeTagging;
    public static boolean videoThumbClickPlaysVideo;
    public static int viewCount;
    public static int viewMode;
    public static boolean volumeKeyNav;
    public static boolean volumeKeysNavigate;
    public static boolean writeMetadataToFiles;
    public static boolean writeSidecarFiles;
    public static boolean writeXmpSidecars;
    public static int zoomLevelOverride;
    public static int zoomLockWidth;
    public static float zoomLockX;
    public static float zoomLockY;
    public static int zoomModeSetting;

    /**
     * Built on the first call and cached from then on. The path is the external storage root, then
     * the app's Android/data folder named after the package, then files/recycleBin/, always ending
     * in a slash. appContext must be set before the first call, otherwise getPackageName throws
     * NullPointerException.
     */
    public static String getRecycleBinPath() {
        if (recycleBinPath == null) {
            // The cached string is not rebuilt afterwards, even if the storage root changes later
            // in the process.
            recycleBinPath = getExternalStorageDirectory().getAbsolutePath() + "/Android/data/"
                    + appContext.getPackageName() + "/files/recycleBin/";
        }
        return recycleBinPath;
    }

    /**
     * Computes the bucket once and then returns the cached value, so every call after the first
     * skips the WindowManager query.
     */
    public static double getScreenDensityBucket() {
        if (screenDensityBucket == -1) {
            screenDensityBucket = computeScreenDensityBucket();
        }
        return screenDensityBucket;
    }

    /**
     * Reads through appContext's Resources. A missing resource id makes Resources throw
     * NotFoundException, and a null appContext throws NullPointerException.
     */
    public static String getString(int resId) {
        return appContext.getResources().getString(resId);
    }

    /** The same string as getString, under the name most screens call. */
    public static String getResourceString(int resId) {
        return getString(resId);
    }

    /** Thumbnails are cropped to fill their cell when square thumbnails are on. */
    public static boolean cropThumbnails() {
        // No separate crop setting exists; the answer comes straight from drawSquareThumbsImages.
        return drawSquareThumbsImages;
    }

    public static void clearSelection() {
        selectedItemIds.clear();
    }

    /**
     * Not cached: the path is rebuilt from the app's internal files directory on every call and
     * ends in a slash. createDirectories makes this folder.
     */
    public static String getTempPath() {
        return appContext.getFilesDir().getAbsolutePath() + "/zacasno/";
    }

    /**
     * Lazily created with the argument 10 and then reused for every caller. A caller that assigns
     * backgroundExecutor directly takes the place of the one built here.
     */
    public static BitmapPool getBackgroundExecutor() {
        if (backgroundExecutor == null) {
            backgroundExecutor = new BitmapPool(10);
        }
        return backgroundExecutor;
    }

    /**
     * Returns true unconditionally, so isPlayServicesAvailable depends only on the platform
     * availability check.
     */
    public static boolean arePlayServicesSupported() {
        return true;
    }

    /**
     * A RuntimeException from startService is printed and swallowed, so callers cannot tell
     * whether the service started. One example is the IllegalStateException that newer Android
     * versions throw when a background app starts a service.
     */
    public static void startCloudThumbnailScanner() {
        try {
            Intent intent = new Intent(appContext, CloudThumbnailScannerService.class);
            appContext.startService(intent);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * Follows the same pattern as startCloudThumbnailScanner: start the service, print any
     * RuntimeException and go on.
     */
    public static void startDatabaseUpdater() {
        try {
            Intent intent = new Intent(appContext, DatabaseUpdaterService.class);
            appContext.startService(intent);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * Delegates with forceCheckLastModifiedDate set to false. The inner method already catches
     * RuntimeException itself.
     */
    public static void startFolderScanner(ArrayList folders) {
        try {
            startFolderScanner(folders, false);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each extra is added only when it applies. With a null folder list the intent has no
     * "foldersToProcess" entry at all, and with the flag false it has no
     * "forceCheckLastModifiedDate" entry.
     */
    public static void startFolderScanner(ArrayList folders, boolean forceCheckLastModifiedDate) {
        try {
            Intent intent = new Intent(appContext, FolderScannerService.class);
            if (folders != null) {
                intent.putStringArrayListExtra("foldersToProcess", folders);
            }
            if (forceCheckLastModifiedDate) {
                intent.putExtra("forceCheckLastModifiedDate", true);
            }
            appContext.startService(intent);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /** Prefers the data file on external storage when it exists, otherwise the internal one. */
    public static void resolveDataFilePath() {
        // The file system is checked on every call. getDataFilePath calls this method only while
        // dataFilePath is null, so the choice then stays fixed until something resets that field.
        String externalPath = getExternalDataFilePath(appContext);
        if (new File(externalPath).exists()) {
            dataFilePath = externalPath;
        } else {
            dataFilePath = getInternalDataFilePath(appContext);
        }
    }

    /**
     * True when the option is on and the layout mode matches the
     * corresponding group of {@link #valueW0} values.
     */
    public static boolean matchesLayoutMode() {
        // Returns false whenever isOptionK2Enabled is off, whatever the modes are.
        if (!isOptionK2Enabled) {
            return false;
        }
        int layoutMode = viewLayoutMode;
        // Layout modes 1, 3 and 4 form one group. Layout mode 2 forms the other. Any other layout
        // value can never match.
        boolean isListLayout = layoutMode == 1 || layoutMode == 3 || layoutMode == 4;
        int mode = valueW0;
        // Worked cases: viewLayoutMode 3 with valueW0 4 gives true. Mode 2 with valueW0 1 gives
        // true. Mode 2 with valueW0 3 gives false. Mode 1 with valueW0 2 gives false.
        return isListLayout && (mode == 3 || mode == 4)
                || layoutMode == 2 && (mode == 1 || mode == 2);
    }

    /**
     * Sorts in place in ascending defaultSortMode. Every element must be a ThumbnailItem or the cast
     * throws ClassCastException. Collections.sort is stable, so items with equal defaultSortMode keep
     * their current order.
     */
    public static void sortBySortOrder(ArrayList items) {
        // The comparator compares the items' sortOrder fields by subtraction. A negative
        // difference puts the first item earlier, so lower sortOrder values come first.
        Collections.sort(items, new Comparator() {
            public int compareItems(ThumbnailItem first, ThumbnailItem second) {
                return first.sortOrder - second.sortOrder;
            }

            @Override
            public int compare(Object first, Object second) {
                // The raw Comparator receives Objects, and the cast here is what throws if the
                // list holds anything that is not a ThumbnailItem.
                return compareItems((ThumbnailItem) first, (ThumbnailItem) second);
            }
        });
    }

    /**
     * The answer is cached in playServicesAvailable on the first call. Later calls return it
     * without asking the platform again, even if Play services are installed or updated in the
     * meantime.
     */
    public static boolean isPlayServicesAvailable() {
        if (playServicesAvailable == null) {
            try {
                // The cache is preset to FALSE so that any outcome other than the success path
                // leaves false stored.
                Boolean unavailable = playServicesAvailable = Boolean.FALSE;
                // A result code of 0 is the library's success value. Every other code, such as
                // missing or outdated services, keeps the cached FALSE.
                if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(appContext) == 0) {
                    if (arePlayServicesSupported()) {
                        playServicesAvailable = Boolean.TRUE;
                    } else {
                        playServicesAvailable = unavailable;
                    }
                }
            } catch (Exception e) {
                // Any exception from the check is also cached as FALSE, so the check is not
                // retried for the life of the process.
                playServicesAvailable = Boolean.FALSE;
            }
        }
        return playServicesAvailable;
    }

    public static boolean getFlagY1() {
        return isFlagY1Enabled;
    }

    public static boolean getFlagX1() {
        return isFlagX1Enabled;
    }

    /** Intentionally does nothing. */
    public static synchronized void debugLog(String message) {}

    /**
     * Taking the maximum of width and height makes the value independent of orientation. For
     * example, a 1080 by 1920 display gives 1920 in both portrait and landscape. It must be called
     * with a live activity before getMaxImageDimension can use the real screen size.
     */
    public static void updateScreenMaxDimension(Activity activity) {
        Display defaultDisplay = activity.getWindowManager().getDefaultDisplay();
        screenMaxDimension = Math.max(defaultDisplay.getWidth(), defaultDisplay.getHeight());
    }

    /**
     * Converts the display's pixel size to density-independent units by dividing by
     * metrics.density, then takes the smaller side. That smallest width is mapped to a fixed step
     * value.
     */
    private static double computeScreenDensityBucket() {
        WindowManager wm = (WindowManager) appContext.getSystemService(Activity.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        float densityDpi = metrics.density;
        // Worked example: 1080 by 2340 pixels at density 2.75 is about 392.7 by 850.9 units. The
        // smaller value, 392.7, falls in the second range, so the bucket is 4.5.
        float smallestWidth = Math.min(metrics.widthPixels / densityDpi, metrics.heightPixels / densityDpi);
        // The thresholds are checked from smallest to largest, so each value lands in the first
        // range whose limit it does not exceed. Anything above 680 gets 10.
        if (smallestWidth <= 280) return 3;
        if (smallestWidth <= 440) return 4.5;
        if (smallestWidth <= 540) return 6.5;
        if (smallestWidth <= 680) return 7.5;
        return 10;
    }

    /**
     * Each parent folder gets its own mkdirs call, even though mkdirs would create missing parents
     * anyway. A failed call is ignored and the remaining folders are still attempted. Both the
     * context argument and appContext are used here, so both must be non-null.
     */
    public static void createDirectories(Context context) {
        String absolutePath = getExternalStorageDirectory().getAbsolutePath();
        makeDirs(absolutePath + "/Android");
        makeDirs(absolutePath + "/Android/data");
        makeDirs(absolutePath + "/Android/data/" + context.getPackageName());
        makeDirs(absolutePath + "/Android/data/" + context.getPackageName() + "/files");
        makeDirs(absolutePath + "/Android/data/" + context.getPackageName() + "/files/protected");
        makeDirs(getTempPath());
        makeDirs(getCloudThumbnailsPath());
        String cachePath = absolutePath + "/Android/data/" + context.getPackageName() + "/files/cache";
        makeDirs(cachePath);
        // A .nomedia file tells Android's media scanner to skip the folder, which keeps cached
        // thumbnails and temporary files out of the system gallery.
        createNoMediaFile(cachePath);
        String galleryPath = absolutePath + "/FStopMediaGallery";
        makeDirs(galleryPath);
        createNoMediaFile(galleryPath);
        // The protected subfolder of the gallery folder gets no .nomedia file here, unlike its
        // temp sibling and the gallery folder itself.
        makeDirs(absolutePath + "/FStopMediaGallery/protected");
        String galleryTempPath = absolutePath + "/FStopMediaGallery/temp";
        makeDirs(galleryTempPath);
        createNoMediaFile(galleryTempPath);
        String cloudPath = getCloudPath();
        makeDirs(cloudPath);
        createNoMediaFile(cloudPath);
        // Last step: the recycle bin folder is created and gets its .nomedia file through its own
        // path getter.
        createRecycleBinDirectory();
    }

    /**
     * Creates the database object only once. Later calls return without doing anything, and the
     * context argument is not used to build it.
     */
    public static void initStorageHelper(Context context) {
        if (storageHelper == null) {
            storageHelper = databaseHelper = database = db = folderStore = new ImageDatabase(null);
        }
    }

    /**
     * The boolean returned by mkdirs is dropped. A folder that already exists and a folder that
     * could not be created look the same to the caller.
     */
    public static void makeDirs(String path) {
        new File(path).mkdirs();
    }

    /**
     * The file is created only if it is missing, so calling this repeatedly is harmless. An
     * IOException, for example on read-only storage, is printed and otherwise ignored.
     */
    private static void createNoMediaFile(String path) {
        File file = new File(path + "/.nomedia");
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Uses getRecycleBinPath, so the first call also fixes and caches that path.
     */
    public static void createRecycleBinDirectory() {
        String path = getRecycleBinPath();
        makeDirs(path);
        createNoMediaFile(path);
    }

    /**
     * The backup folder sits under the default volume from StorageVolumes when one is reported, or
     * under Environment's external storage root when it returns null. The result is cached after
     * the first call.
     */
    public static String getBackupPath() {
        if (backupDirectoryPath == null) {
            String storageRoot = StorageVolumes.getDefaultPath();
            backupDirectoryPath = (storageRoot == null ? Environment.getExternalStorageDirectory().getAbsolutePath() : storageRoot)
                    + "/FStopMediaGallery/backup/";
        }
        return backupDirectoryPath;
    }

    /**
     * Cached like the other Android/data paths. createDirectories builds this same folder and
     * gives it a .nomedia file.
     */
    public static String getCachePath() {
        if (cacheDirectoryPath == null) {
            cacheDirectoryPath = getExternalStorageDirectory().getAbsolutePath() + "/Android/data/"
                    + appContext.getPackageName() + "/files/cache/";
        }
        return cacheDirectoryPath;
    }

    /**
     * Returns a fraction of the larger screen side, or 512 before any screen has been measured.
     * Example: 1920 divided by 1.8 gives about 1066.7.
     */
    public static float getMaxImageDimension() {
        float maxDimension = screenMaxDimension;
        if (maxDimension < 0.0F) {
            return defaultMaxDimension;
        }
        return maxDimension / 1.8F;
    }

    /**
     * Adds the account id and a slash to the cloud path. Account 5 gives the cloud folder followed
     * by "5/".
     */
    public static String getCloudAccountPath(int accountId) {
        return getCloudPath() + accountId + "/";
    }

    /**
     * Cached on first use. createDirectories and getCloudAccountPath both build on this path.
     */
    public static String getCloudPath() {
        if (cloudDirectoryPath == null) {
            cloudDirectoryPath = getExternalStorageDirectory().getAbsolutePath() + "/Android/data/"
                    + appContext.getPackageName() + "/files/cloud/";
        }
        return cloudDirectoryPath;
    }

    /**
     * Cached on first use. createDirectories calls it early, so the path is usually fixed from
     * that moment on.
     */
    public static String getCloudThumbnailsPath() {
        if (cloudThumbnailsPath == null) {
            cloudThumbnailsPath = getExternalStorageDirectory().getAbsolutePath() + "/Android/data/"
                    + appContext.getPackageName() + "/files/cloudThumbnails/";
        }
        return cloudThumbnailsPath;
    }

    /**
     * Creates the pool only when the field is still null, then returns that same instance on every
     * later call.
     */
    public static IdCachePool getCloudHelper() {
        if (cloudHelper == null) {
            cloudHelper = new IdCachePool();
        }
        return cloudHelper;
    }

    /**
     * Every Android/data path in this class goes through this one wrapper, so they all share the
     * same storage root.
     */
    public static File getExternalStorageDirectory() {
        return Environment.getExternalStorageDirectory();
    }

    /**
     * The first two constructor arguments both come from Utils.getThreadPoolSize, read once at
     * creation time. The pool keeps that size even if the value would differ later.
     */
    public static BitmapPool getThumbnailExecutor() {
        if (thumbnailExecutor == null) {
            thumbnailExecutor = new BitmapPool(Utils.getThreadPoolSize(), Utils.getThreadPoolSize(), 10);
        }
        return thumbnailExecutor;
    }

    /**
     * Not cached, unlike getBackupPath. It checks StorageVolumes on every call, so a change of
     * default volume shows up right away.
     */
    public static String getPicturesPath() {
        String storageRoot = StorageVolumes.getDefaultPath();
        return (storageRoot == null ? Environment.getExternalStorageDirectory().getAbsolutePath() : storageRoot)
                + "/Pictures/FStopMediaGallery/";
    }

    /** Maps a file extension to a media type code; images are below 1000, videos from 1000. */
    public static int getMediaType(String extension) {
        // A null extension maps to 0, the same code an unrecognized extension gets.
        if (extension == null) {
            return 0;
        }
        String ext = "." + extension.toLowerCase(Locale.ENGLISH);
        if (ext.equals(".jpeg")) {
            return 1;
        }
        if (ext.equals(".jpg")) {
            return 2;
        }
        if (ext.equals(".png")) {
            return 3;
        }
        if (ext.equals(".gif")) {
            return 4;
        }
        if (ext.equals(".bmp")) {
            return 5;
        }
        if (ext.equals(".webp")) {
            return 6;
        }
        if (ext.equals(".rw2")) {
            return 7;
        }
        if (ext.equals(".dng")) {
            return 8;
        }
        if (ext.equals(".heic")) {
            return 9;
        }
        if (ext.equals(".heif")) {
            return 10;
        }
        if (ext.equals(".jfif")) {
            return 11;
        }
        if (ext.equals(".raf")) {
            return 12;
        }
        if (ext.equals(".nef")) {
            return 13;
        }
        if (ext.equals(".cr2")) {
            return 14;
        }
        if (ext.equals(".arw")) {
            return 15;
        }
        if (ext.equals(".orf")) {
            return 16;
        }
        if (ext.equals(".avif")) {
            return 17;
        }
        if (ext.equals(".svg")) {
            return 18;
        }
        // Codes from 1000 upward belong to the second group, so "MP4" maps to ".mp4" and returns
        // 1001.
        if (ext.equals(".webm")) {
            return 1000;
        }
        if (ext.equals(".mp4")) {
            return 1001;
        }
        if (ext.equals(".3gp")) {
            return 1002;
        }
        if (ext.equals(".avi")) {
            return 1003;
        }
        if (ext.equals(".mkv")) {
            return 1004;
        }
        if (ext.equals(".mts")) {
            return 1005;
        }
        if (ext.equals(".wmv")) {
            return 1006;
        }
        if (ext.equals(".flv")) {
            return 1007;
        }
        if (ext.equals(".mpg")) {
            return 1008;
        }
        if (ext.equals(".mpeg")) {
            return 1009;
        }
        if (ext.equals(".ts")) {
            return 1010;
        }
        if (ext.equals(".mov")) {
            return 1011;
        }
        if (ext.equals(".m4v")) {
            return 1012;
        }
        if (ext.equals(".m2ts")) {
            return 1013;
        }
        if (ext.equals(".3gpp")) {
            return 1014;
        }
        if (ext.equals(".mpo")) {
            return 1015;
        }
        if (ext.equals(".rmvb")) {
            return 1016;
        }
        // Anything not matched above, including an empty string, falls through to 0.
        return 0;
    }

    /**
     * Lazy: the internal-versus-external choice is made on the first call and then kept.
     */
    public static String getDataFilePath() {
        if (dataFilePath == null) {
            resolveDataFilePath();
        }
        return dataFilePath;
    }

    /**
     * The database file name comes from ImageDatabaseHelper, so both locations always use the same
     * name.
     */
    public static String getInternalDataFilePath(Context context) {
        return context.getFilesDir().getAbsolutePath() + "/" + ImageDatabaseHelper.DATABASE_NAME;
    }

    /**
     * This external location sits in the same Android/data/<package>/files folder that
     * createDirectories makes.
     */
    public static String getExternalDataFilePath(Context context) {
        return getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" + context.getPackageName()
                + "/files/" + ImageDatabaseHelper.DATABASE_NAME;
    }

    /**
     * Lazily created and then shared by every caller.
     */
    public static ThumbnailQueue getSharedHelper() {
        if (sharedHelper == null) {
            sharedHelper = new ThumbnailQueue();
        }
        return sharedHelper;
    }

    /**
     * The sentinel -1 means no size has been set. Left at -1 the method returns 2048; any other
     * stored value, including 0, is returned unchanged.
     */
    public static int getMaxTextureSize() {
        int size = maxTextureSizeSetting;
        return size == -1 ? 2048 : size;
    }

    /**
     * Pre-increment, so the value returned is already the updated counter.
     */
    public static int nextId() {
        return ++idCounter;
    }

    /**
     * Resolved once and cached. A custom storage path wins first, with a slash added. Next comes
     * the default protected folder when Utils.isEmptyFolder reports it as not empty. Otherwise the
     * folder is placed under the StorageVolumes default root, falling back to Environment's
     * storage root.
     */
    public static String getProtectedPath() {
        if (protectedDirectoryPath == null) {
            if (customStoragePath != null) {
                protectedDirectoryPath = customStoragePath + "/";
            } else if (!Utils.isEmptyFolder(new File(getDefaultProtectedPath()))) {
                protectedDirectoryPath = getDefaultProtectedPath();
            } else {
                String storageRoot = StorageVolumes.getDefaultPath();
                protectedDirectoryPath = (storageRoot == null ? Environment.getExternalStorageDirectory().getAbsolutePath() : storageRoot)
                        + "/FStopMediaGallery/protected/";
            }
        }
        return protectedDirectoryPath;
    }

    /**
     * Always built from Environment's external storage root. Unlike the last branch of
     * getProtectedPath, it never consults StorageVolumes.
     */
    public static String getDefaultProtectedPath() {
        return getExternalStorageDirectory().getAbsolutePath() + "/FStopMediaGallery/protected/";
    }

    /**
     * Constant ordinals follow declaration order, starting at sbNone = 0. Apart from sbNone, the
     * entries come in ascending and descending pairs for each sort key.
     */
    public enum SortMode {
        sbNone,
        sbExifPhotoTakenDateDescending,
        sbExifPhotoTakenDateAscending,
        sbLastModifiedDateDescending,
        sbLastModifiedDateAscending,
        sbNumImagesDescending,
        sbNumImagesAscending,
        sbNameDescending,
        sbNameAscending,
        sbRatingAscending,
        sbRatingDescending,
        sbNumberOfViewsAscending,
        sbNumberOfViewsDescending,
        sbFileSizeAscending,
        sbFileSizeDescending,
        sbExifPhotoTakenDateModifiedDateDescending,
        sbExifPhotoTakenDateModifiedDateAscending,
        sbCustomSortAscending,
        sbCustomSortDescending,
        sbFullPathAscending,
        sbFullPathDescending
    }

    /**
     * Three states for a storage write check; all four access fields in this class start at
     * UNKNOWN.
     */
    public enum WriteAccess {
        UNKNOWN,
        CAN_WRITE,
        CANT_WRITE
    }

    /**
     * NONE marks the absence of a reason. Every other constant names the gesture or action that
     * triggers the animation back.
     */
    public enum AnimationReason {
        NONE,
        BACK_FROM_MOVE,
        BACK_FROM_ROTATE_ZOOM,
        BACK_FROM_FLING,
        BACK_FROM_ONE_FINGER_ZOOM,
        BACK_FROM_CLOSING_ACTIVITY
    }

    /**
     * One no-rotation state plus three rotation choices.
     */
    public enum RotateMode {
        NO_ROTATE,
        ROTATE_LEFT,
        ROTATE_RIGHT,
        ROTATE_180
    }

    /**
     * Each constant names a category of media or feature that a screen can list.
     */
    public enum ViewCategory {
        FOLDERS,
        ALBUMS,
        PROTECTED_FOLDERS,
        RATINGS,
        TAGS,
        VIDEOS,
        MOST_VIEWED,
        ALL_MEDIA,
        OFFLINE_MEDIA,
        OUT_OF_SYNC,
        NESTED_FOLDERS,
        FAVORITES,
        SEARCH,
        PLACES,
        CAMERA_MODEL,
        CLOUD_SERVICES,
        RECYCLE_BIN
    }

    /**
     * Each constant names a menu state that a screen can be in.
     */
    public enum MenuState {
        NORMAL,
        SORT_TYPES,
        ALBUMS,
        RATE_IMAGES,
        PROTECTED_IMAGES,
        ROTATE,
        NEW_ALBUM,
        ALBUM_CONTEXT_MENU,
        FOLDER_CONTEXT_MENU
    }
}
