/*
 * Holds process-wide static state for the app: a large set of public flags, counters and labels,
 * lazily created caches, and storage paths that are worked out once and then cached in static
 * fields. The initialize method sets appContext first, then creates the app's folders, sets up
 * helpers that are still null, and reloads saved settings from two SharedPreferences stores. Most
 * path getters and reloadSettings read appContext, so they need initialize (or another assignment
 * of appContext) to have run first. Other helpers map file extensions to numeric type codes, start
 * the background services with intents, and hand out sequential ids.
 */
package com.evsario.photo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import pool.BitmapPool;
import com.evsario.photo.Services.CloudThumbnailScannerService;
import com.evsario.photo.Services.DatabaseUpdaterService;
import com.evsario.photo.Services.FolderScannerService;
import com.evsario.photo.activity.ListOfSomethingActivity;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.firebase.analytics.FirebaseAnalytics;
import app.adapters.ThumbnailItem;
import app.dateformat.DateFormatSetup;
import app.database.ImageDatabase;
import app.database.PhotoDatabase;
import app.offers.SpecialOffersManager;
import app.zaltedex.ZalteDexOptions;
import app.image.SavedFilter;
import app.storage2.StorageVolumes;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TreeMap;

/**
 * Abstract, so it is never created. All its members are static and are used through the class
 * name; the inherited AppSettings fields (appContext, the cached path fields, the settings) live
 * in the same static scope.
 */
public abstract class AppState extends AppSettings {
    static public boolean flagI = false;
    /**
     * Always returns true, so in isGooglePlayAvailable the result depends only on the services
     * status check.
     */
    static public boolean isAlwaysEnabled() {
        return true;
    }
    static public boolean showcaseScreenDisplayed;
    static public int counterJ = 0;
    /**
     * Set to -1 until updateDisplaySize runs. getDefaultImageSize uses that sentinel to fall back
     * to defaultImageSize.
     */
    private static float displayMaxSize = -1;
    private static float defaultImageSize = 512;
    static public ArrayList itemList;
    public static String emptyString = "";
    private static CloudThumbnailCache metaCache;
    public static String adUnitIdInterstitial = "ca-app-pub-0000000000000000/0000000000";
    public static String adUnitIdBanner = "ca-app-pub-0000000000000000/0000000000";

    public static boolean debugMode;

    public static int counterE = 2;
    public static int sizeF = 2000000;
    public static int gridColumns = 1;
    public static int gridRows = 2;
    public static ArrayList folderList = null;
    public static com.evsario.photo.activity.ViewImageActivityNew viewActivity = null;

    public static int rowCount = 1;
    public static int spanCount = 4;
    public static boolean flagZ = false;
    public static boolean flagA = false;

    public static TreeMap treeMapA = new TreeMap();

    public static ThumbnailCache sortComparatorHolder = new ThumbnailCache();
    public static boolean flagJ = true;
    public static String lastPath = "";
    public static String lastName = "";
    public static String lastFolder = "";
    public static int counterO = 0;
    public static ThumbnailDataSetter fileScanner;
    public static int counterS;
    public static Boolean cloudAvailable = null;
    /**
     * Checks Google Play services once and caches the answer in playServicesAvailable, where null
     * means not checked yet. A false result is cached too, so the check is not retried later in
     * the same process. appContext must already be set.
     */
    public static boolean isGooglePlayAvailable() {
        if (playServicesAvailable == null) {
            try {
                // Set to false before the check, so that any path that does not reach the success
                // branch, including a thrown exception, leaves a definite false rather than null.
                playServicesAvailable = false;

                int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(appContext);
                if (status == ConnectionResult.SUCCESS) {
                    if (isAlwaysEnabled()) {
                        playServicesAvailable = true;
                    }
                }
            } catch (Exception e) {
                playServicesAvailable = false;
            }
        }

        // The field cannot be null at this point, so unboxing it here cannot throw.
        return playServicesAvailable;
    }

    public static HashSet hashSetZ = new HashSet();
    public static HashSet hashSetA0 = new HashSet();
    public static int counterB0 = 0;

    public static boolean flagC0 = true;
    public static boolean flagD0 = true;
    public static boolean flagE0 = false;
    public static boolean flagF0 = false;
    public static SavedFilter settingsStore = new SavedFilter();
    public static boolean flagH0 = false;

    /**
     * Overwritten by reloadSettings from the saved int under the key "sortAlbums" when that key
     * exists.
     */
    public static SortMode sortOrderOne = AppState.SortMode.sbNameAscending;


    public static boolean flagQ0 = true;
    public static int counterR0 = 0;

    public static boolean flagS0 = false;
    public static int counterT0 = 3;
    public static long timeU0 = 0;

    public static boolean flagV0 = true;
    public static boolean flagW0 = true;
    public static boolean flagX0 = true;
    public static boolean flagY0 = true;
    public static boolean flagZ0 = true;
    public static int counterA0 = 14;
    public static boolean flagB0 = true;
    public static int counterC0 = 3;
    public static long timeD0 = 0;
    public static boolean flagE0b = true;
    public static boolean flagF0b = true;
    /**
     * Set to -1 while the size is unknown. getMaxTextureSize then reports 2048 instead of the
     * sentinel.
     */
    public static int maxTextureSize = -1;
    public static boolean flagH0b = false;
    public static boolean flagI0 = false;

    public static boolean flagJ0 = true;
    public static boolean flagK0 = true;
    public static boolean flagL0 = true;
    public static boolean flagM0 = true;

    /**
     * reloadSettings fills this from the preferences key "lastMoveCopyFolder", so that key and
     * this field must be kept together.
     */
    public static String lastError = null;

    public static int counterO0 = 3;
    public static boolean flagP0 = true;
    public static String labelQ0;
    public static long timeR0 = 0;

    public static String labelS0 = "";
    public static String labelT0 = "";

    public static Uri lastUri = null;
    public static int indexU0 = -1;


    public static boolean flagW0b = false;
    public static int colorX0 = 0xff3f51b5;
    public static int colorY0 = 0xfffdd835;
    public static int colorZ0 = 0xff000000;
    public static String labelA1 = null;
    public static int counterB1 = 1;
    public static int counterC1 = 1;
    public static int counterD1 = 1;
    public static boolean flagE1 = false;
    public static boolean flagF1 = false;
    public static int counterG1 = 1;
    public static boolean flagH1 = false;
    public static boolean flagI1 = true;
    public static boolean flagJ1 = true;
    public static boolean flagK1 = true;
    public static boolean flagL1 = false;
    public static long timeM1 = 0;
    public static boolean flagN1 = false;
    public static String labelO1 = "";
    public static String labelP1 = "";
    public static float ratioQ1 = 0.5f;
    public static String labelR1 = "";
    public static float valueU1 = 0.0f;
    public static int counterV1 = 2;
    public static boolean flagW1 = true;
    public static boolean flagX1 = true;
    public static long timeY1 = 0;
    public static boolean flagZ1 = false;
    public static boolean flagA1 = false;
    public static boolean flagB1 = false;
    public static boolean flagG1 = true;
    public static boolean flagJ1b = false;
    public static boolean flagK1b = true;
    public static int counterL1 = 1;
    public static int counterM1 = 1;
    public static boolean flagN1b = false;
    public static boolean flagQ1 = true;
    public static int counterR1 = 3;
    public static int counterS1 = 5;
    public static int counterT1 = 2;
    public static int counterU1 = 3;
    public static int counterV1b = 3;
    public static boolean flagW1b = true;
    public static int counterX1 = 6;
    public static boolean flagB2 = true;
    public static boolean flagC2 = true;
    public static boolean flagD2 = true;
    public static boolean flagE2 = false;
    public static boolean flagF2 = false;
    public static boolean flagG2 = true;
    public static boolean flagH2 = false;
    public static int counterI2 = 2;
    public static boolean flagJ2 = false;
    public static boolean flagK2 = true;
    public static boolean flagL2 = true;
    public static boolean flagM2 = false;
    public static boolean flagN2 = false;
    public static boolean flagO2 = true;
    public static boolean flagP2 = true;
    public static boolean flagQ2 = false;
    public static boolean flagR2 = false;
    public static boolean flagS2 = true;
    public static boolean flagT2 = true;
    public static boolean flagU2 = true;
    public static int sizeV2 = 330;
    public static boolean flagW2 = false;
    public static boolean flagX2 = false;
    public static int counterY2 = 4;
    public static boolean flagZ2 = true;
    public static boolean flagA2 = true;
    public static boolean flagB2b = false;
    public static int counterC2 = 1;
    public static int counterD2 = 1;
    public static boolean flagE2b = true;
    public static boolean flagF2b = true;
    public static boolean flagH2b = true;
    public static boolean flagI2 = true;
    public static int counterJ2 = 3;
    public static int counterK2 = 1;
    public static boolean flagL2b = true;

    public static boolean flagM2b = false;
    public static boolean flagN2b = false;
    public static int counterO2 = 1;
    public static boolean flagP2b = false;
    public static boolean flagQ2b = true;
    public static boolean flagR2b = false;
    public static int counterS2 = 0;
    public static boolean flagT2b = false;
    public static boolean flagU2b = true;
    public static boolean flagV2 = true;
    public static boolean flagW2b = true;
    public static boolean flagX2b = false;
    public static boolean flagY2 = false;
    public static int counterZ2 = 3;
    public static boolean flagA3 = false;
    public static boolean flagB3 = true;
    public static boolean flagC3 = true;
    public static int sizeD3 = 168;
    public static boolean flagE3 = true;
    public static boolean flagF3 = false;
    public static boolean flagG3 = true;
    public static boolean flagH3 = true;
    public static int counterI3 = 4;
    public static boolean flagJ3 = true;
    public static boolean flagK3 = false;
    public static boolean flagL3 = true;
    public static boolean flagM3 = false;
    public static boolean flagN3 = true;
    public static boolean flagO3 = false;
    public static boolean flagP3 = true;
    public static boolean flagQ3 = false;
    public static boolean flagR3 = false;
    public static boolean flagS3 = false;
    public static boolean flagT3 = false;
    public static boolean flagU3 = false;
    public static boolean flagV3 = true;
    public static int counterW3 = 1;
    public static boolean flagX3 = false;
    public static boolean flagY3 = false;
    public static boolean flagZ3 = false;
    public static int counterA3 = 6;
    public static int counterB3 = 1;
    public static boolean flagC3b = true;
    public static boolean flagD3 = true;
    public static boolean flagE3b = true;

    public static boolean flagF3b = true;
    public static boolean flagG3b = true;
    public static boolean flagH3b = true;
    public static boolean flagI3 = true;
    public static boolean flagJ3b = true;
    public static boolean flagK3b = true;
    public static boolean flagL3b = false;
    public static int counterM3 = 4;
    public static int counterN3 = 1;
    public static int counterO3 = 1;
    public static boolean flagP3b = true;
    public static boolean flagQ3b = false;
    public static boolean flagR3b = true;
    public static boolean flagS3b = false;
    public static boolean flagT3b = false;
    public static boolean flagU3b = false;
    public static boolean flagV3b = true;
    public static boolean flagW3b = false;
    public static String labelX3 = "";
    public static boolean flagP1 = true;
    public static boolean flagO1 = true;


    static public int counterB4;
    static public int counterC4;
    static public boolean flagD4 = false;
    static public boolean flagE4 = false;
    static public long timeF4;

    static public int counterE1 = 0;
    static public int counterF1 = 5;


    public static boolean flagG4 = true;
    public static boolean flagH4 = false;
    public static int defaultViewType = BitmapCache.defaultCacheSize;
    public static String sdCardPath = "/mnt/sdcard";

    static public boolean flagK4 = true;
    static public Thread.UncaughtExceptionHandler previousExceptionHandler = null;

    public static RequestQueue uiState = new RequestQueue();
    static public boolean flagP4 = false;
    static public boolean flagQ4 = false;
    static public boolean flagR4 = false;
    public static boolean flagS4 = true;

    static public ActivityStack prefsHolder = new ActivityStack();
    static public ArrayList pendingList = new ArrayList();

    /**
     * Four separate access states, each starting as UNKNOWN, so each location's status can be
     * tracked on its own.
     */
    static public WriteAccess writeAccessFolder = WriteAccess.UNKNOWN;
    static public WriteAccess writeAccessAlbum = WriteAccess.UNKNOWN;
    static public WriteAccess writeAccessProtected = WriteAccess.UNKNOWN;
    static public WriteAccess writeAccessRecycle = WriteAccess.UNKNOWN;

    static public String labelZ4;

    static public boolean flagH1b = true;
    static public boolean flagI1b = false;
    /**
     * Method with the same name as the public field above. Java keeps fields and methods in
     * separate namespaces, so both compile. Code that writes the field directly changes what this
     * returns.
     */
    public static boolean flagP1() {
        return flagP1;
    }
    public static boolean flagO1() {
        return flagO1;
    }

    /**
     * ARGB_8888 stores four bytes per pixel. For example, a 256 by 256 thumbnail takes 262144
     * bytes.
     */
    public static final Bitmap.Config thumbConfig = Bitmap.Config.ARGB_8888;
    public static int indexY1 = 0;
    public static int indexZ1 = 0;
    public static int indexA2 = 0;

    /**
     * Stores the longer side of the default display in pixels, whatever the current orientation.
     * For example, 1080 by 1920 stores 1920, and then getDefaultImageSize returns 1920 / 1.8,
     * about 1066.7.
     */
    public static void updateDisplaySize(Activity result) {
        android.view.Display d = result.getWindowManager().getDefaultDisplay();
        displayMaxSize = d.getWidth() > d.getHeight() ? d.getWidth() : d.getHeight();
    }

    private static double thumbnailSizeInches = -1;
    /**
     * Computed lazily on the first call and then kept. A later change in screen size or
     * orientation does not recompute it. Needs appContext for the window service.
     */
    public static double getThumbnailSizeInches() {
        if (thumbnailSizeInches == -1) {
            computeThumbnailSize();
        }
        return thumbnailSizeInches;
    }

    /**
     * Buckets the screen by its smallest width in density-independent pixels. For example, 1080 by
     * 1920 px at density 2.625 gives 411.4 by 731.4 dp. The smaller value, 411.4, falls in the 440
     * bucket, giving 4.5.
     */
    private static void computeThumbnailSize() {
        WindowManager wm = (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);

        float widthDps = metrics.widthPixels / metrics.density;
        float heightDps = metrics.heightPixels / metrics.density;

        float smallestWidth = Math.min(widthDps, heightDps);

        // Each bound is inclusive, so exactly 280 dp still gets 3 and exactly 440 dp still gets
        // 4.5.
        if (smallestWidth <= 280) {
            thumbnailSizeInches = 3;

        } else if (smallestWidth <= 440) {
            thumbnailSizeInches = 4.5;

        } else if (smallestWidth <= 540) {
            thumbnailSizeInches = 6.5;

        } else if (smallestWidth <= 680) {
            thumbnailSizeInches = 7.5;

        } else {
            thumbnailSizeInches = 10;
        }
    }

    public static String getStringById(int resId) {
        return appContext.getResources().getString(resId);
    }

    /**
     * Lives in the app's internal files directory, not on shared storage. The trailing slash lets
     * callers append a file name directly.
     */
    public static String getTempDirPath() {
        return appContext.getFilesDir().getAbsolutePath() + "/zacasno/";
    }

    /**
     * Created on first use and shared with getBackgroundExecutor. backgroundExecutor is a public
     * field, so it can also be replaced directly from outside.
     */
    static public BitmapPool getThumbnailCache() {
        if (backgroundExecutor == null) {
            backgroundExecutor = new BitmapPool(10);
        }
        return backgroundExecutor;
    }

    public static boolean flagC4 = true;
    public static boolean flagD4b = false;
    public static boolean flagE4b = false;
    public static int counterI4 = 0;
    public static int counterJ4 = 0;
    public static int counterK4 = 0;
    public static int counterL4 = 0;
    public static boolean flagM4 = false;
    public static boolean flagN4 = false;
    public static Object lockO4 = new Object();
    public static int counterP4 = 1;

    public static ArrayList pendingUpdates = new ArrayList();

    static public boolean flagS4b = false;
    static public synchronized void log(String dbm) {
    }
    static public final Object lockU4 = new Object();
    static public boolean flagT4 = true;
    static public final Object lockX4 = new Object();
    static public String lastLabelY4 = null;
    static public int counterZ4 = 1;
    /**
     * Built once under the app-specific folder on primary external storage and then cached. It
     * ends with a slash. The first call needs appContext for the package name.
     */
    public static String getRecycleBinPath() {
        if (recycleBinPath == null) {
            recycleBinPath = getExternalStorage().getAbsolutePath() + "/Android/data/" + AppState.appContext.getPackageName() + "/files/recycleBin/";
        }
        return recycleBinPath;
    }
    /**
     * Until updateDisplaySize has run, returns the fixed 512. After that, returns the display's
     * longer side divided by 1.8.
     */
    public static float getDefaultImageSize() {
        if (displayMaxSize < 0) {
            return defaultImageSize;
        } else {
            return displayMaxSize / 1.8f;
        }
    }
    /**
     * Appends the user number and a slash to the cloud folder. For example, user 3 gives
     * ".../files/cloud/3/".
     */
    public static String getCloudPath(int user) {
        return getCloudDir() + user + "/";
    }
    /**
     * Cached after the first call. createDirectories makes this folder and puts a .nomedia file in
     * it.
     */
    public static String getCloudDir() {
        if (cloudDirectoryPath == null) {
            cloudDirectoryPath = getExternalStorage().getAbsolutePath() + "/Android/data/" + AppState.appContext.getPackageName() + "/files/cloud/";
        }
        return cloudDirectoryPath;
    }
    /**
     * Cached like the other app-specific paths. createDirectories creates it but does not add a
     * .nomedia file here.
     */
    public static String getCloudThumbnailsDir() {
        if (cloudThumbnailsPath == null) {
            cloudThumbnailsPath = getExternalStorage().getAbsolutePath() + "/Android/data/" + AppState.appContext.getPackageName() + "/files/cloudThumbnails/";
        }
        return cloudThumbnailsPath;
    }
    /**
     * Created on first use and then shared by every caller.
     */
    public static CloudThumbnailCache getMetaCache() {
        if (metaCache == null) {
            metaCache = new CloudThumbnailCache();
        }
        return metaCache;
    }
    /**
     * Returns the root of primary shared storage. Every app-specific and gallery path in this
     * class is built on top of it.
     */
    public static File getExternalStorage() {
        return Environment.getExternalStorageDirectory();
    }

    /**
     * The cache dimensions come from Utils.getThreadPoolSize() at creation. A later change in
     * thumbnail size does not resize an existing cache.
     */
    public static BitmapPool getBitmapCache() {
        // Both size arguments come from the same Utils.getThreadPoolSize() value, read twice at
        // creation.
        if (thumbnailExecutor == null) {
            thumbnailExecutor = new BitmapPool(Utils.getThreadPoolSize(), Utils.getThreadPoolSize(), 10);
        }

        return thumbnailExecutor;
    }

    /**
     * Not cached, unlike getBackupPath, so it follows StorageVolumes.getDefaultPath() on every
     * call. A null default path falls back to primary storage.
     */
    public static String getPicturesPath() {
        String extCard = StorageVolumes.getDefaultPath();
        if (extCard == null) {
            extCard = Environment.getExternalStorageDirectory().getAbsolutePath();    // internal storage
        }
        return extCard + "/Pictures/FStopMediaGallery/";
    }
    /**
     * Maps a bare extension, without a leading dot, to a type code. Image formats get 1 to 18, the
     * listed video formats get 1000 and up, and null or anything unlisted gets 0. For example,
     * "JPG" becomes ".jpg" and returns 2, while "jpeg" returns 1. An extension passed with its
     * dot, such as ".jpg", becomes "..jpg" and returns 0.
     */
    public static int getFileTypeCode(String type) {
        if (type == null) {
            return 0;
        }

        // Locale.ENGLISH keeps the lowercasing fixed. Under a Turkish default locale, "GIF" would
        // otherwise lowercase to a dotless-i form and would not match ".gif".
        type = type.toLowerCase(Locale.ENGLISH);
        type = "." + type;

        if (type.equals(".jpeg")) {
            return 1;
        } else if (type.equals(".jpg")) {
            return 2;
        } else if (type.equals(".png")) {
            return 3;
        } else if (type.equals(".gif")) {
            return 4;
        } else if (type.equals(".bmp")) {
            return 5;
        } else if (type.equals(".webp")) {
            return 6;
        } else if (type.equals(".rw2")) {
            return 7;
        } else if (type.equals(".dng")) {
            return 8;
        } else if (type.equals(".heic")) {
            return 9;
        } else if (type.equals(".heif")) {
            return 10;
        } else if (type.equals(".jfif")) {
            return 11;
        } else if (type.equals(".raf")) {
            return 12;
        } else if (type.equals(".nef")) {
            return 13;
        } else if (type.equals(".cr2")) {
            return 14;
        } else if (type.equals(".arw")) {
            return 15;
        } else if (type.equals(".orf")) {
            return 16;
        } else if (type.equals(".avif")) {
            return 17;
        } else if (type.equals(".svg")) {
            return 18;
        } else if (type.equals(".webm")) {
            // Codes from 1000 upward form a separate range from the image codes below 100, so
            // callers can tell the two groups apart by range.
            return 1000;
        } else if (type.equals(".mp4")) {
            return 1001;
        } else if (type.equals(".3gp")) {
            return 1002;
        } else if (type.equals(".avi")) {
            return 1003;
        } else if (type.equals(".mkv")) {
            return 1004;
        } else if (type.equals(".mts")) {
            return 1005;
        } else if (type.equals(".wmv")) {
            return 1006;
        } else if (type.equals(".flv")) {
            return 1007;
        } else if (type.equals(".mpg")) {
            return 1008;
        } else if (type.equals(".mpeg")) {
            return 1009;
        } else if (type.equals(".ts")) {
            return 1010;
        } else if (type.equals(".mov")) {
            return 1011;
        } else if (type.equals(".m4v")) {
            return 1012;
        } else if (type.equals(".m2ts")) {
            return 1013;
        } else if (type.equals(".3gpp")) {
            return 1014;
        } else if (type.equals(".mpo")) {
            return 1015;
        } else if (type.equals(".rmvb")) {
            return 1016;
        }

        return 0;
    }
    /**
     * Resolves the path on the first call only. Later calls return the cached dataFilePath.
     */
    public static String getSettingsPath() {
        if (AppState.dataFilePath == null) {
            updateStoragePath();
        }

        return AppState.dataFilePath;
    }
    /**
     * The database file in the app's private internal files directory. It needs only the given
     * context, not appContext.
     */
    public static String getInternalSettingsPath(Context ctx) {
        return ctx.getFilesDir().getAbsolutePath() + "/" + PhotoDatabase.DEFAULT_DATABASE_NAME;
    }
    /**
     * The same database file name under the app-specific folder on primary external storage.
     * updateStoragePath uses this file only if it already exists.
     */
    public static String getExternalSettingsPath(Context ctx) {
        return getExternalStorage().getAbsolutePath() + "/Android/data/" + ctx.getPackageName() + "/files/" + PhotoDatabase.DEFAULT_DATABASE_NAME;
    }
    /**
     * Prefers the database path under external app storage, but only if that file already exists
     * at the time of the call; otherwise the internal files directory is used. The choice is
     * cached in dataFilePath, so a file that appears later is not picked up unless this is called
     * again.
     */
    public static void updateStoragePath() {
        String externalPath = getExternalSettingsPath(AppState.appContext);
        File file = new File(externalPath);
        if (file.exists()) {
            AppState.dataFilePath = externalPath;
        } else {
            // Use internal storage
            AppState.dataFilePath = getInternalSettingsPath(AppState.appContext);
        }
    }
    /**
     * Created lazily on the first call. The backing field is declared just below the method, which
     * Java allows for static fields.
     */
    public static ImageIdCache getInfoCache() {
        if (infoCache == null) {
            infoCache = new ImageIdCache();
        }

        return infoCache;
    }
    private static ImageIdCache infoCache;
    public static int getMaxTextureSize() {
        // -1 means the size is not known yet
        int size = maxTextureSize;
        // 2048 is returned until a real size is stored in maxTextureSize.
        return size == -1 ? 2048 : size;
    }
    /**
     * Context.startService can throw IllegalStateException when the app may not start a background
     * service. That is caught here with any other RuntimeException and printed, so the service is
     * simply not started and the caller is not told.
     */
    public static void startDatabaseUpdaterService() {
        try {
            Intent service = new Intent(appContext, DatabaseUpdaterService.class);
            appContext.startService(service);

        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }
    /**
     * Same start-and-swallow pattern as startDatabaseUpdaterService, for the cloud thumbnail
     * scanner.
     */
    public static void startCloudThumbnailService() {
        try {
            Intent service = new Intent(appContext, CloudThumbnailScannerService.class);
            appContext.startService(service);

        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }
    /**
     * Starts a scan without forcing the last-modified-date check. Errors are printed and not
     * passed on to the caller.
     */
    public static void scanFolders(ArrayList foldersToProcess) {
        try {
            startFolderScanner(foldersToProcess, false);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }
    /**
     * Each extra is added only when needed. A null list sends no "foldersToProcess" extra, and
     * false sends no "forceCheckLastModifiedDate" extra, so the service sees only what was set.
     * The raw list is put as a String list, so its elements must be Strings.
     */
    public static void startFolderScanner(ArrayList foldersToProcess, boolean forceCheckLastModifiedDate) {
        try {
            Intent service = new Intent(appContext, FolderScannerService.class);

            if (foldersToProcess != null) {
                service.putStringArrayListExtra("foldersToProcess", foldersToProcess);
            }

            if (forceCheckLastModifiedDate) {
                service.putExtra("forceCheckLastModifiedDate", true);
            }

            appContext.startService(service);

        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }
    /**
     * Sorts the given list in place, ascending by sortOrder.
     */
    public static void sortByOrder(ArrayList listOfImages) {
        // Collections.sort is stable, so items with equal sortOrder keep their current relative
        // order. For example, sortOrder values 3, 1, 3 come out as 1, 3, 3, with the two 3s in
        // their first order. Every element must be a ThumbnailItem, or the cast in compare throws
        // ClassCastException.
        java.util.Collections.sort(listOfImages, new Comparator<ThumbnailItem>() {
            public int compare(ThumbnailItem a, ThumbnailItem b) {
                return a.sortOrder - b.sortOrder;
            }
        });
    }
    /**
     * Sets up the process-wide state the first time a screen starts: the application context, the
     * app folders, the database, the thumbnail cache, the special offers and the smart-album option
     * lists (these need appContext), then reads back the saved settings and makes the drawer model.
     * Later calls keep what is there.
     */
    public static void initialize(Context context) {
        // Keeps the application context instead of an Activity, so the static field does not hold
        // a screen. Later calls with another context keep the first one.
        if (appContext == null) {
            appContext = context.getApplicationContext();
        }
        // Runs on every call, not just the first. It must follow the appContext assignment,
        // because the path getters it uses read appContext.
        createDirectories(appContext);
        initStorageHelper(appContext);
        // Each helper is created only if it is still null, so calling initialize again from
        // another screen keeps the existing instances.
        if (sessionHelper == null) {
            sessionHelper = new BitmapCache();
        }
        if (cloudSettings == null) {
            cloudSettings = new SpecialOffersManager();
        }
        if (sourceFolderHelper == null) {
            sourceFolderHelper = new ZalteDexOptions();
        }
        reloadSettings();
        // The drawer model reads the saved drawer order (selectionLabel) when it is made.
        if (mediaScanner == null) {
            mediaScanner = new DashboardState(appContext);
        }
    }

    /**
     * Reads back every setting that BrightnessHelper writes, from the same store and under the same
     * key; a key never written keeps the field's current value. appContext must be set.
     */
    public static void reloadSettings() {
        // Reads from two stores: the private "preferences" file (mode 0 is MODE_PRIVATE) and the
        // default shared preferences that settings screens use. Each read passes the field's
        // current value as the default.
        SharedPreferences prefs = appContext.getSharedPreferences("preferences", 0);
        SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(appContext);
        lastOpenedFolder = prefs.getString("lastOpenedFolder", lastOpenedFolder);
        dropboxApiUrl = prefs.getString("dropboxApiUrl", dropboxApiUrl);
        dropboxContentUrl = prefs.getString("dropboxContentUrl", dropboxContentUrl);
        driveApiUrl = prefs.getString("driveApiUrl", driveApiUrl);
        serverNotificationUrl = prefs.getString("serverNotificationUrl", serverNotificationUrl);
        forceEnglishLocale = defaults.getBoolean("useEnglishLanguage", forceEnglishLocale);
        respectNomedia = defaults.getBoolean("followNoMediaFile", respectNomedia);
        offlineModeEnabled = defaults.getBoolean("offlineModeEnabled", offlineModeEnabled);
        autoUpdateMetadata = defaults.getBoolean("autoUpdateMetadata", autoUpdateMetadata);
        useSidecarFiles = defaults.getBoolean("useSidecarFiles", useSidecarFiles);
        sidecarForJpeg = defaults.getBoolean("alwaysUseSidecarFiles", sidecarForJpeg);
        // These options are stored as strings and parsed with Integer.parseInt. A saved value that
        // is not a number throws NumberFormatException, which is not caught here, so the fields
        // after it would not be reloaded.
        startViewType = Integer.parseInt(defaults.getString("startupScreen", Integer.toString(startViewType)));
        bestFitType = Integer.parseInt(defaults.getString("bestFitType", Integer.toString(bestFitType)));
        customBrightnessValue = prefs.getFloat("customBrightnessValue", customBrightnessValue);
        dateFormatItemId = prefs.getInt("dateFormatItemId", dateFormatItemId);
        drawBookmarksTitleBelowIcon = prefs.getBoolean("drawBookmarksTitleBelowIcon", drawBookmarksTitleBelowIcon);
        enlargeToFillScreenType = Integer.parseInt(defaults.getString("enlargeToFillScreenType", Integer.toString(enlargeToFillScreenType)));
        numGridColumnsListPortrait = Integer.parseInt(defaults.getString("numGridColumnsListOfSomethingPortrait", Integer.toString(numGridColumnsListPortrait)));
        numGridColumnsListLandscape = Integer.parseInt(defaults.getString("numGridColumnsListOfSomethingLandscape", Integer.toString(numGridColumnsListLandscape)));
        portraitNumColumns = Integer.parseInt(defaults.getString("portraitNumColumns", Integer.toString(portraitNumColumns)));
        landscapeNumColumns = Integer.parseInt(defaults.getString("landscapeNumColumns", Integer.toString(landscapeNumColumns)));
        mediaViewerIsFullScreen = prefs.getBoolean("mediaViewerIsFullScreen", mediaViewerIsFullScreen);
        numGridColumnsPortrait = Integer.parseInt(defaults.getString("numGridColumnsPortrait", Integer.toString(numGridColumnsPortrait)));
        numGridColumnsLandscape = Integer.parseInt(defaults.getString("numGridColumnsLandscape", Integer.toString(numGridColumnsLandscape)));
        slideshowDelay = defaults.getInt("slideshowDelay", slideshowDelay);
        slideshowTransition = Integer.parseInt(defaults.getString("slideshowTransition", Integer.toString(slideshowTransition)));
        slideshowShuffle = defaults.getBoolean("slideshowShuffle", slideshowShuffle);
        slideshowReverse = defaults.getBoolean("slideshowReverse", slideshowReverse);
        slideshowLoop = defaults.getBoolean("slideshowLoop", slideshowLoop);
        slideshowWaitForVideoEnd = defaults.getBoolean("slideshowWaitForVideoEnd", slideshowWaitForVideoEnd);
        filmStripPositionPortrait = Integer.parseInt(defaults.getString("filmStripPositionPortrait", Integer.toString(filmStripPositionPortrait)));
        filmStripPositionLandscape = Integer.parseInt(defaults.getString("filmStripPositionLandscape", Integer.toString(filmStripPositionLandscape)));
        filmStripPerLine = Integer.parseInt(defaults.getString("filmStripPerLine", Integer.toString(filmStripPerLine)));
        filmStripCenterSelected = defaults.getBoolean("filmStripCenterSelected", filmStripCenterSelected);
        // Sort modes are saved as ints. Utils.sortModeToInt turns the current mode into the
        // default, and Utils.toSortMode turns the stored int back into a SortMode.
        defaultSortMode = Utils.toSortMode(prefs.getInt("sortImages", Utils.sortModeToInt(defaultSortMode)));
        sortOrderOne = Utils.toSortMode(prefs.getInt("sortAlbums", Utils.sortModeToInt(sortOrderOne)));
        albumSortMode = Utils.toSortMode(prefs.getInt("sortProtectedFolders", Utils.sortModeToInt(albumSortMode)));
        exifSortMode = Utils.toSortMode(prefs.getInt("sortFolders", Utils.sortModeToInt(exifSortMode)));
        // The key is matched exactly as spelled. Renaming it here alone would stop saved values
        // from being found.
        tagSortMode = Utils.toSortMode(prefs.getInt("sortTagss", Utils.sortModeToInt(tagSortMode)));
        ratingSortMode = Utils.toSortMode(prefs.getInt("sortRatings", Utils.sortModeToInt(ratingSortMode)));
        firstTimeStart = prefs.getBoolean("firstTimeStart", firstTimeStart);
        previousRunWasWithVersion = prefs.getInt("previousRunWasWithVersion", previousRunWasWithVersion);
        slideshowMode = prefs.getInt("comonListViewMode", slideshowMode);
        lastTimeNagScreenShowed = prefs.getLong("numLastTimeNagScreenShowed", lastTimeNagScreenShowed);
        showProtectedFoldersWarningDialog = prefs.getBoolean("showProtectedFoldersWarningDialog", showProtectedFoldersWarningDialog);
        showFoundImagesToDeleteDialog = prefs.getBoolean("showFoundImagesToDeleteDialog", showFoundImagesToDeleteDialog);
        clickOnVideoThumbPlaysVideo = prefs.getBoolean("clickOnVideoThumbPlaysVideo", clickOnVideoThumbPlaysVideo);
        viewLayoutMode = prefs.getInt("listOfImagesListView", viewLayoutMode);
        lastTimeCheckedServerMessage = prefs.getLong("lastTimeCheckedServerMessage", lastTimeCheckedServerMessage);
        useLongPressForFullScreenInMediaViewer = prefs.getBoolean("useLongPressForFullScreenInMediaViewer", useLongPressForFullScreenInMediaViewer);
        showIgnoreNoMediaInRootFolder = prefs.getBoolean("showIgnoreNoMediaInRootFolder", showIgnoreNoMediaInRootFolder);
        showSearchLimitedInFreeVersionDialog = prefs.getBoolean("showSearchLimitedInFreeVersionDialog", showSearchLimitedInFreeVersionDialog);
        lastError = prefs.getString("lastMoveCopyFolder", lastError);
        showHeaders = prefs.getBoolean("showHeaders", showHeaders);
        dateGroupHeaderType = prefs.getInt("dateGroupHeaderType", dateGroupHeaderType);
        firstStartDate = prefs.getLong("firstStartDate", firstStartDate);
        folderCacheHash = prefs.getString("folderCacheHash", folderCacheHash);
        skEmail = prefs.getString("skEmail", skEmail);
        lastUsedQuickTagsGroupIdWhenEditingTags = prefs.getInt("lastUsedQuickTagsGroupIdWhenEditingTags", lastUsedQuickTagsGroupIdWhenEditingTags);
        // Adds to selectedItemIds instead of replacing it, so repeated reloads only merge in saved
        // paths. A path missing from the stored set is not removed from the field. addAll copies
        // the entries out, so the set returned by SharedPreferences is not modified.
        selectedItemIds.addAll(prefs.getStringSet("foldersOnTopPaths", new HashSet<String>()));
        // The saved pinned-folder order is parsed only when the key exists, so a fresh install
        // leaves PinnedFoldersStore as it is.
        if (prefs.contains("pinnedFoldersOrder"))
            PinnedFoldersStore.loadOrderFromJson(prefs.getString("pinnedFoldersOrder", null));
        customSortPinnedFolders = prefs.getBoolean("customSortPinnedFolders", customSortPinnedFolders);
        pickFolderWithNestedFolders = prefs.getBoolean("pickFolderWithNestedFolders", pickFolderWithNestedFolders);
        customPrimaryColor = prefs.getInt("customPrimaryColor", customPrimaryColor);
        customAccentColor = prefs.getInt("customAccentColor", customAccentColor);
        customImageViewerBackgroundColor = prefs.getInt("customImageViewerBackgroundColor", customImageViewerBackgroundColor);
        tintColorOverride = prefs.getString("customizedPanel", tintColorOverride);
        allTagsViewType = prefs.getInt("allTagsViewType", allTagsViewType);
        currentTagsViewType = prefs.getInt("currentTagsViewType", currentTagsViewType);
        quickTagsViewType = prefs.getInt("quickTagsViewType", quickTagsViewType);
        hideTagGroupsSection = prefs.getBoolean("hideTagGroupsSection", hideTagGroupsSection);
        hidePredefinedTags = prefs.getBoolean("hidePredefinedTags", hidePredefinedTags);
        showOtherPanelsInImageViewer = prefs.getInt("showOtherPanelsInImageViewer", showOtherPanelsInImageViewer);
        showThumbnailsBarInImageViewer = prefs.getBoolean("showThumbnailsBarInImageViewer", showThumbnailsBarInImageViewer);
        showInfoPanelInImageViewer = prefs.getBoolean("showInfoPanelInImageViewer", showInfoPanelInImageViewer);
        infoPanelTextSize = prefs.getInt("infoPanelTextSize", infoPanelTextSize);
        showRatingsPanelInImageViewer = prefs.getBoolean("showRatingsPanelInImageViewer", showRatingsPanelInImageViewer);
        mapsViewType = prefs.getInt("mapsViewType", mapsViewType);
        showOnlyFoldersWithImagesInNestedFolders = prefs.getBoolean("showOnlyFoldersWithImagesInNestedFolders", showOnlyFoldersWithImagesInNestedFolders);
        hierarchicalFoldersHorizontal = prefs.getBoolean("hierarchicalFoldersHorizontal", hierarchicalFoldersHorizontal);
        scanDefaultStorageLocations = prefs.getBoolean("scanDefaultStorageLocations", scanDefaultStorageLocations);
        ignoreCommonNotWantedFolders = prefs.getBoolean("ignoreCommonNotWantedFolders", ignoreCommonNotWantedFolders);
        ignoreFilesStartingWithDot = prefs.getBoolean("ignoreFilesStartingWithDot", ignoreFilesStartingWithDot);
        quickLinksCollapsed = prefs.getBoolean("quickLinksCollapsed", quickLinksCollapsed);
        fixedIncludedFolders = prefs.getBoolean("fixedIncludedFolders", fixedIncludedFolders);
        mustEmbedMetadata = prefs.getBoolean("mustEmbedMetadata", mustEmbedMetadata);
        lastClearRecycleBinDate = prefs.getLong("lastClearRecycleBinDate", lastClearRecycleBinDate);
        recycleBinEnabled = defaults.getBoolean("recycleBinEnabled", recycleBinEnabled);
        recycleBinCleanupEnabled = defaults.getBoolean("recycleBinCleanupEnabled", recycleBinCleanupEnabled);
        cacheExpiryHours = defaults.getInt("cacheExpiryHours", cacheExpiryHours);
        // the security page's protection checkboxes: showing hidden folders and deleting need the password
        passwordProtectionEnabled = defaults.getBoolean("protectHiddenFiles", passwordProtectionEnabled);
        protectDelete = defaults.getBoolean("protectDeletingFiles", protectDelete);
        customStoragePath = defaults.getString("protectedFolderSetByUser", customStoragePath);
        // the status icons page and the keep last modification date page
        showFolderIcon = defaults.getBoolean("showFolderIcon", showFolderIcon);
        showHiddenIcon = defaults.getBoolean("showHiddenIcon", showHiddenIcon);
        showOfflineIcon = defaults.getBoolean("showOfflineIcon", showOfflineIcon);
        showSdcardIcon = defaults.getBoolean("showSdcardIcon", showSdcardIcon);
        showFavoriteIcons = defaults.getBoolean("showFavoriteIcons", showFavoriteIcons);
        showPhotoSphereIcon = defaults.getBoolean("showPhotoSphereIcon", showPhotoSphereIcon);
        preserveFileDates = defaults.getBoolean("preserveFileDates", preserveFileDates);
        preserveLastModifiedDate = defaults.getBoolean("preserveLastModifiedDate", preserveLastModifiedDate);
        keepOriginalDates = defaults.getBoolean("keepOriginalDates", keepOriginalDates);
        isUsingPin = prefs.getBoolean("isUsingPin", isUsingPin);
        currentPinPatternString = prefs.getString("currentPinPatternString", currentPinPatternString);
        forceMayUseHiddenFoldersFeature = prefs.getBoolean("forceMayUseHiddenFoldersFeature", forceMayUseHiddenFoldersFeature);
        show35mmEquivalentFocalLength = prefs.getBoolean("show35mmEquivalentFocalLength", show35mmEquivalentFocalLength);
        scanningType = prefs.getInt("scanningType", scanningType);
        showcaseScreenDisplayed = prefs.getBoolean("showcaseScreenDisplayed", showcaseScreenDisplayed);
        selectionLabel = prefs.getString("navigationDrawerCustomization", selectionLabel);
        // the kept date format id becomes the format the dates are shown in
        DateFormatSetup.applyDateFormat();
    }
    /**
     * Only delegates to initStorageHelper with the given context. The context is not stored in
     * appContext.
     */
    public static void initDatabase(final Context ctx) {
        initStorageHelper(ctx);
    }
    /**
     * mkdirs creates any missing parents too. Its boolean result is ignored, so a folder that
     * could not be made is not reported.
     */
    public static void makeDirs(String path) {
        new File(path).mkdirs();
    }
    /**
     * A .nomedia file tells the Android media scanner to skip the folder, which keeps these app
     * files out of other galleries. The file is created only if missing, and an IOException is
     * printed and ignored.
     */
    private static void createNoMediaFile(String path) {
        File noMediaFile = new File(path + "/.nomedia");

        if (!noMediaFile.exists()) {
            try {
                noMediaFile.createNewFile();

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Although a context is passed in, getTempDirPath, getCloudThumbnailsDir, getCloudDir and
     * getRecycleBinPath read appContext, so appContext must be set before this runs. Repeated
     * calls are harmless, because existing folders and .nomedia files are left as they are.
     */
    public static void createDirectories(final Context ctx) {
        String extDir = getExternalStorage().getAbsolutePath();

        makeDirs(extDir + "/Android");
        makeDirs(extDir + "/Android/data");
        makeDirs(extDir + "/Android/data/" + ctx.getPackageName());
        makeDirs(extDir + "/Android/data/" + ctx.getPackageName() + "/files");
        makeDirs(extDir + "/Android/data/" + ctx.getPackageName() + "/files/protected");

        makeDirs(getTempDirPath());
        makeDirs(getCloudThumbnailsDir());

        // Cache
        String cacheDir = extDir + "/Android/data/" + ctx.getPackageName() + "/files/cache";
        makeDirs(cacheDir);
        // Of the folders made here, the cache, gallery, temp, cloud and recycle bin folders get a
        // .nomedia file. The protected and cloud thumbnail folders do not get their own.
        createNoMediaFile(cacheDir);

        String tempDir = extDir + "/FStopMediaGallery";
        makeDirs(tempDir);
        createNoMediaFile(tempDir);

        String protectedDir = extDir + "/FStopMediaGallery/protected";
        makeDirs(protectedDir);

        String zacasno = extDir + "/FStopMediaGallery/temp";
        makeDirs(zacasno);

        createNoMediaFile(zacasno);

        String cloudDir = getCloudDir();
        makeDirs(cloudDir);
        createNoMediaFile(cloudDir);

        // Recycle Bin
        createRecycleBinDir();
    }
    /**
     * Makes the recycle bin folder and hides it from the media scanner. initialize reaches this
     * through createDirectories.
     */
    public static void createRecycleBinDir() {
        final String path = getRecycleBinPath();
        makeDirs(path);
        createNoMediaFile(path);
    }
    /**
     * Cached after the first call. It uses the same default-volume lookup and primary-storage
     * fallback as getPicturesPath, so a later change of the default volume is not picked up.
     */
    public static String getBackupPath() {
        if (backupDirectoryPath == null) {
            String extCard = StorageVolumes.getDefaultPath();

            if (extCard == null) {
                extCard = Environment.getExternalStorageDirectory().getAbsolutePath();    // internal storage
            }

            backupDirectoryPath = extCard + "/FStopMediaGallery/backup/";
        }

        return backupDirectoryPath;
    }
    /**
     * The same folder that createDirectories makes, with a trailing slash added for appending file
     * names. Cached after the first call.
     */
    public static String getCachePath() {
        if (cacheDirectoryPath == null) {
            cacheDirectoryPath = getExternalStorage().getAbsolutePath() + "/Android/data/" + AppState.appContext.getPackageName() + "/files/cache/";
        }

        return cacheDirectoryPath;
    }
    /**
     * Not cached, and always on primary storage, whatever the default volume is. getProtectedPath
     * checks this folder first.
     */
    public static String getProtectedFolderPath() {
        return getExternalStorage().getAbsolutePath() + "/FStopMediaGallery/protected/";
    }
    /**
     * Resolved once and cached. customStoragePath wins if it is set; otherwise the default protected
     * folder is used if it is available, and otherwise the default storage volume is used.
     * Changing customStoragePath after the first call has no effect while protectedDirectoryPath stays non-null.
     */
    public static String getProtectedPath() {
        if (protectedDirectoryPath == null) {
            if (customStoragePath != null) {
                // A slash is appended to the user's path. For example, "/storage/X" becomes
                // "/storage/X/", which matches the trailing slash of the other choices.
                protectedDirectoryPath = customStoragePath + "/";
            } else {
                // The primary-storage protected folder is kept only when Utils.isEmptyFolder
                // reports it as not empty. Otherwise the folder on the default volume is used.
                if (!Utils.isEmptyFolder(new File(getProtectedFolderPath()))) {
                    protectedDirectoryPath = getProtectedFolderPath();
                } else {
                    String extCard = StorageVolumes.getDefaultPath();
                    if (extCard == null) {
                        extCard = Environment.getExternalStorageDirectory().getAbsolutePath();    // internal storage
                    }
                    protectedDirectoryPath = extCard + "/FStopMediaGallery/protected/";
                }
            }
        }

        return protectedDirectoryPath;
    }
    /**
     * Pre-increments the inherited counter and returns the new value, so each call returns one
     * more than the previous call did.
     */
    public static int nextId() {
        return ++idCounter;
    }
}
