/*
 * Shows a swipeable full-screen pager of images, one fragment per item, with an optional thumbnail
 * film strip, a top action bar and a bottom toolbar. onCreate fills ImageCache.images from
 * retained state, a VIEW intent, a handed-over media list or a database query, then builds the
 * pager adapter and jumps to the start page. Menu, key, context-menu and broadcast handlers act on
 * the current page or the selection. Delete, move, copy and rating run in a long-task service and
 * finish through a local broadcast that updates the list, film strip and title. A Handler drives
 * the slideshow, and background bitmaps wait in a queue until the pager has been laid out.
 */
package com.evsario.photo.activity;

import app.adapters.ImageViewerPagerAdapter;
import app.adapters.ItemSorter;
import app.adapters.ThumbnailItem;
import app.data.BitmapCache;
import app.data.ImageCache;
import app.data.MenuConfig;
import app.dialogs.FileDetailsDialog;
import app.dialogs.ImageViewerFragment;
import app.dialogs.PanelVisibilityDialogFragment;
import app.dialogs.ProgressDialogFragment;
import app.dialogs.RenameFileDialog;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Pair;
import android.view.ContextMenu;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.Transformation;
import android.widget.RelativeLayout;
import android.widget.Scroller;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.evsario.photo.AppSettings;
import com.evsario.photo.ThumbnailFactory;
import com.evsario.photo.FilmStrip;
import com.evsario.photo.FolderType;
import com.evsario.photo.ListOfSomethingLauncher;
import com.evsario.photo.MyAppToolbar;
import com.evsario.photo.MyHorizontalScrollView;
import com.evsario.photo.MyImageView;
import com.evsario.photo.MyVerticalScrollView;
import com.evsario.photo.MyViewPager;
import com.evsario.photo.R;
import com.evsario.photo.Services.LongTaskService;
import com.evsario.photo.ShareTarget;
import com.evsario.photo.ThemeHelper;
import com.evsario.photo.TileReaderNew;
import com.evsario.photo.Utils;
import com.evsario.photo.contentProvider.FileProvider;

import listeners.ItemSelectionListener;
import listeners.PanelSettingsHost;

import transitions.PageTransition1;
import transitions.PageTransition10;
import transitions.PageTransition11;
import transitions.PageTransition12;
import transitions.PageTransition13;
import transitions.PageTransition14;
import transitions.PageTransition15;
import transitions.PageTransition16;
import transitions.PageTransition17;
import transitions.PageTransition18;
import transitions.PageTransition2;
import transitions.PageTransition3;
import transitions.PageTransition4;
import transitions.PageTransition5;
import transitions.PageTransition6;
import transitions.PageTransition7;
import transitions.PageTransition8;
import transitions.PageTransition9;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import app.ui.widget.ViewResizeAnimation;
import util.OrientationHelper;
import app.exceptions.StorageException;

/**
 * Implements three callbacks: orientation changes from OrientationHelper, panel-settings changes
 * from the panel dialog, and film-strip clicks and selection.
 */
public class ViewImageActivityNew extends NavigationDrawerBaseActivity
        implements OrientationHelper.OrientationListener, PanelSettingsHost, ItemSelectionListener {
    /**
     * Static, so one tile reader thread outlives a single activity. initControllers starts it only
     * when it is null and otherwise resets it. onDestroy shuts it down only when the activity is
     * not being recreated for a configuration change.
     */
    public static TileReaderNew tilesManager;
    /**
     * Points at the latest created activity, so getInstance returns null once it has been
     * destroyed or collected. onDestroy clears it only if it still points at this instance, which
     * keeps a newer activity that has already replaced it.
     */
    private static WeakReference instance = new WeakReference<>(null);
    /**
     * Path or uri string taken from a VIEW intent; parseIntent sets it back to null before reading
     * the intent.
     */
    String imagePath;
    private boolean isRecycleBin;
    /**
     * Path requested through the ImagePath extra; restoreCurrentPage clears it once the path is
     * found in the list.
     */
    private String initialImagePath;
    boolean isFromShortcut;
    /**
     * Query passed by the caller; parseIntent uses it to load the list when neither a VIEW intent,
     * retained state nor AppSettings.mediaList supplies one.
     */
    private String noThumbsSqlQuery;
    /** The sensor listener of orientation mode 2, disabled in onDestroy. */
    private OrientationHelper orientationHelper;
    ImageViewerPagerAdapter pagerAdapter;
    public MyAppToolbar appToolbar;
    ProgressDialogFragment progressDialog;
    FilmStrip filmStrip;
    /**
     * Rating sent to the long task by rateImages. It is applied to the in-memory items when the
     * rating task finishes, then set back to -1.
     */
    int pendingRating;
    public ExecutorService executor;
    /**
     * Single-thread executor that copies content uris to a temporary file; it is created on demand
     * and interrupted in onDestroy.
     */
    private ExecutorService copyExecutor;
    private BroadcastReceiver receiver;
    /**
     * Snapshot of four film-strip settings (portrait position, landscape position, per-line count,
     * style), taken before the panel dialog opens and compared by haveFilmStripSettingsChanged.
     */
    public int savedLeft, savedTop, savedRight, savedBottom;
    /**
     * Last pager scroll state seen. A drag that reaches idle while this is still DRAGGING triggers
     * the end-of-list handling.
     */
    ScrollState pageScrollState;
    public ImageCache imageList;
    /**
     * Secondary cache. Only its byte total and entry count are read here, and onDestroy clears it.
     */
    public BitmapCache elapsedTimer;
    public MyViewPager viewPager;
    /**
     * Duration in milliseconds of every toolbar, fade and film-strip animation started in this
     * activity.
     */
    public final int animationDuration;
    private boolean isViewIntent;
    /**
     * True when the list came from the caller's extras or the VIEW intent pointed at a path that
     * storageHelper.imageExists accepts. False means a lone uri is shown, and updateMenuVisibility
     * hides several entries.
     */
    public boolean isSingleFile;
    public boolean isSlideshow;
    /**
     * Posts slideshow steps; stopSlideshow removes everything queued on it.
     */
    Handler slideshowHandler;
    private Runnable slideshowRunnable;
    public boolean isToolbarVisible;
    boolean isLayoutReady;
    /**
     * Actions waiting for the pager's first non-empty layout. Access is synchronized on the list
     * itself in both runWhenReady and runPendingActions.
     */
    public final ArrayList pendingActions;
    /**
     * Handler created with the activity on the UI thread; background loads post their results
     * through it.
     */
    Handler uiHandler;
    /**
     * Top system-window inset from the latest insets dispatch. It is also used as the toolbar's
     * bottom margin when no bottom film strip is shown.
     */
    int statusBarHeight;
    /**
     * Pager index shown last. It starts at -1 so refreshLastPage does nothing before a page has
     * been set.
     */
    int lastPosition;
    /**
     * Position the film strip was built for: 2 left, 3 right, 4 top, 5 bottom. It starts at 1,
     * which matches none of them.
     */
    public int filmStripMode;
    /**
     * Set by toggleFilmStrip so the end of the removal animation rebuilds the strip with the new
     * settings.
     */
    public boolean pendingFilmStripRemoval;
    /**
     * True while the share submenu is reopened from the more-items entry, making showShareSubMenu
     * pass -1 instead of 5.
     */
    boolean shareFromMenu;
    /**
     * Share targets in submenu order; menu id 500 + i maps to element i.
     */
    private ArrayList shareMenuItems;
    public boolean refreshOnReturn;
    /**
     * Lets the insets listener update toolbar margins only on its first dispatch.
     */
    boolean insetsApplied;
    /**
     * The pager is reused each time initAdapter builds a new adapter, so its layout and page
     * listeners are added only once.
     */
    private boolean pagerListenersAdded;
    /**
     * Thickness in pixels of the current film strip, from getStripLength. It is the toolbar's
     * bottom margin while a bottom strip is visible.
     */
    int filmStripSize;
    /**
     * Which context menu openContextMenu should build, rating or rotation; it is reset to NORMAL
     * once an item is picked.
     */
    public AppSettings.MenuState pendingAction;
    /**
     * Window brightness carried across a configuration change. -1 means none, and onResume only
     * applies values above 0.
     */
    private float savedBrightness;
    /**
     * Keeps onResume from registering the receiver again on later resumes.
     */
    boolean receiverRegistered;
    /**
     * True only while the film-strip removal animation runs.
     */
    public boolean isFilmStripAnimating;
    /**
     * Time of the first swipe past the end in the two-swipe end-of-list modes; it is reset to 0
     * after a wrap.
     */
    public long lastBackPressTime;

    /**
     * Every view-dependent field stays null here; views, caches and the adapter are set up in
     * onCreate.
     */
    public ViewImageActivityNew() {
        animationDuration = 300;
        isViewIntent = false;
        isSingleFile = false;
        isSlideshow = false;
        slideshowHandler = new Handler();
        slideshowRunnable = null;
        isToolbarVisible = true;
        isLayoutReady = false;
        pendingActions = new ArrayList<>();
        uiHandler = new Handler();
        statusBarHeight = 0;
        lastPosition = -1;
        filmStripMode = 1;
        pendingFilmStripRemoval = false;
        shareFromMenu = false;
        shareMenuItems = new ArrayList<>();
        refreshOnReturn = false;
        insetsApplied = false;
        filmStripSize = 0;
        pendingAction = AppSettings.MenuState.NORMAL;
        savedBrightness = -1.0F;
        receiverRegistered = false;
        isFilmStripAnimating = false;
        lastBackPressTime = 0L;
    }

    /**
     * Returns null when no activity is alive or the reference has been cleared, so callers must
     * check the result.
     */
    public static ViewImageActivityNew getInstance() {
        return (ViewImageActivityNew) instance.get();
    }

    /**
     * Shows the controls again, rebuilds the film strip and toolbar margins without animation, and
     * asks fragments to reset their panels through a local broadcast.
     */
    @Override
    public void onPanelSettingsReset() {
        AppSettings.controlsHidden = false;

        resetViewState();

        broadcastResetPanels();
    }

    /**
     * At index 0 this defers to handleEndlessScroll, which may wrap or ignore the request.
     * Otherwise it steps back one page without animation, resets the tile reader and refreshes the
     * new page. Example: at index 3, the pager moves to 2.
     */
    public void goToPreviousImageOrEdge() {
        if (viewPager.getCurrentItem() == 0) {
            handleEndlessScroll();
            return;
        }
        int newPos = viewPager.getCurrentItem() - 1;
        if (newPos < 0) {
            if (AppSettings.endOfListBehavior != 1)
                newPos = imageList.images.size() - 1;
            else
                newPos = 0;
        }

        if (newPos < 0)
            return;

        viewPager.setCurrentItem(newPos, false);
        tilesManager.reset();
        refreshCurrentImage();
    }

    /**
     * Mirror of goToPreviousImageOrEdge. On the last page (size - 1) it defers to
     * handleEndlessScroll; otherwise it jumps to the next index without animation. Example: with
     * 10 images at index 9, it wraps only if the end-of-list mode allows it.
     */
    public void goToNextImageOrEdge() {
        if (viewPager.getCurrentItem() == imageList.images.size() - 1) {
            handleEndlessScroll();
            return;
        }
        int newPos = viewPager.getCurrentItem() + 1;
        if (newPos > imageList.images.size() - 1) {
            if (AppSettings.endOfListBehavior != 1)
                newPos = 0;
            else
                newPos = imageList.images.size() - 1;
        }
        viewPager.setCurrentItem(newPos, false);
        tilesManager.reset();
        refreshCurrentImage();
    }

    /**
     * Moves the pager straight to the clicked index and notifies the adapter so the fragments
     * rebind.
     */
    @Override
    public void onFilmStripItemClick(int position) {
        viewPager.setCurrentItem(position, false);
        pagerAdapter.notifyDataSetChanged();
    }

    /**
     * If a strip exists and its settings differ, it is removed with animation and rebuilt in the
     * removal's end callback through pendingFilmStripRemoval. Otherwise updateFilmStrip adds or
     * removes the strip to match the current visibility setting.
     */
    public void toggleFilmStrip() {
        if (hasFilmStrip() && haveFilmStripSettingsChanged()) {
            pendingFilmStripRemoval = true;
            removeFilmStrip(true);
        } else
            updateFilmStrip(true);
    }

    /**
     * Order matters here. The caches must exist before parseIntent fills them, and the views must
     * exist before initAdapter binds the pager. restoreCurrentPage needs the filled list, and
     * setInitialUi uses the fullscreen decision from handleRetainedState. After a configuration
     * change, the retained object supplies the list, bitmaps, position, toolbar state, slideshow
     * flag and brightness.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set before anything else, so getInstance already returns this activity while the pages
        // are being built.
        instance = new WeakReference<>(this);

        removeStaleFragments(savedInstanceState);

        // Non-null only after a configuration change, when it is the RetainedState built in
        // onRetainCustomNonConfigurationInstance.
        Object lastState = getLastCustomNonConfigurationInstance();
        RetainedState retainedState = (RetainedState) lastState;

        if (retainedState != null)
            savedBrightness = retainedState.brightness;

        AppSettings.updateScreenMaxDimension(this);

        initControllers();

        setupOrientation();

        boolean hideToolbar = handleRetainedState(lastState);

        enableFullscreenFlags();

        initViews();

        applyToolbarColor();

        parseIntent(getIntent(), lastState);

        // Clears the showText flag on every item, so no overlay text carries over from a retained
        // or handed-over list.
        clearSelection(imageList.images);

        restoreCurrentPage(lastState);

        // The bottom toolbar is hidden for the recycle bin and when the menu configuration turns
        // it off; setupToolbar and showToolbarAnimated check the same two conditions.
        if (!MenuConfig.isImageViewerBottomMenuVisible() || isRecycleBin) {
            appToolbar.setVisibility(View.GONE);
        }

        refreshFilmStripAfterLoad();
        applyDisplayCutout();
        setupInsetsListener();
        setupToolbar();
        updateTitle();
        setInitialUi(hideToolbar);
        restoreSlideshow(retainedState);

        fixInsetsForAndroid15();
    }

    // Removes pager fragments left over from a previous instance.
    private void removeStaleFragments(Bundle savedInstanceState) {
        // A fresh start has no restored fragments to remove.
        if (savedInstanceState == null)
            return;

        FragmentTransaction tx = null;
        for (Fragment f : getSupportFragmentManager().getFragments()) {
            if (f instanceof ImageViewerFragment) {
                // The transaction is opened lazily, so nothing is committed when no viewer
                // fragments were restored.
                if (tx == null)
                    tx = getSupportFragmentManager().beginTransaction();
                tx.remove(f);
            }
        }
        if (tx != null) {
            tx.commit();
        }
    }

    @Override
    public int getLayoutResId() {
        return R.layout.activity_view_image_new;
    }

    /**
     * Creates the caches for this activity. The static tile reader is started only once, and is
     * just reset when a previous activity left it running.
     */
    void initControllers() {
        imageList = new ImageCache(this);
        elapsedTimer = new BitmapCache();

        if (tilesManager == null) {
            tilesManager = new TileReaderNew();
            tilesManager.start();
            tilesManager.initHandler();
        } else
            tilesManager.reset();
    }

    /**
     * On API 35 and above nothing is set here; the insets listener and fixInsetsForAndroid15
     * handle that case. Below API 28 the attributes are written back unchanged.
     */
    void applyDisplayCutout() {
        int sdk = Build.VERSION.SDK_INT;
        if (sdk >= 35)
            return;

        if (AppSettings.useDisplayCutout) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            if (sdk >= 28)
                lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;

            getWindow().setAttributes(lp);
        }
    }

    /**
     * Records the top inset on every dispatch and updates the toolbar margins on the first one
     * only. On API 35 and above, with display-cutout use off, the main layout is padded by the
     * system-bar insets and the toolbar frame stops fitting system windows. The insets are
     * returned as received, so children still see them.
     */
    void setupInsetsListener() {
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.mainRelativeLayout), (v, windowInsets) -> {
            statusBarHeight = windowInsets.getSystemWindowInsetTop();

            if (!insetsApplied)
                updateToolbarMargins();

            insetsApplied = true;

            if (Build.VERSION.SDK_INT >= 35 && !AppSettings.useDisplayCutout) {
                Insets bars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
                v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
                findViewById(R.id.toolbarFrameLayout).setFitsSystemWindows(false);
            }

            return windowInsets;
        });
    }

    /**
     * Builds or removes the strip for the current setting without animation. It then gives the
     * strip the loaded images through Utils.toSerializableList and scrolls it to the current
     * index.
     */
    void refreshFilmStripAfterLoad() {
        updateFilmStrip(false);
        if (filmStrip != null) {
            filmStrip.items = Utils.toSerializableList(imageList.images);
            filmStrip.requestLayout();
            filmStrip.scrollToPosition(imageList.getCurrentIndex());
        }
    }

    void parseIntent(Intent intent, Object retainedState) {
        String action = intent.getAction();
        RetainedState rsi = null;
        if (retainedState != null) {
            rsi = (RetainedState) retainedState;
        }

        imagePath = null;
        int sortType = FolderType.FOLDER_DEFAULT;
        // The camera review action is handled the same way as ACTION_VIEW.
        boolean viewIntent = Intent.ACTION_VIEW.equals(action) || "com.android.camera.action.REVIEW".equals(action);
        boolean sortImages = true;
        Uri data = intent.getData();
        boolean isFileUri = false;
        String sortPath = null;
        int sortId = 0;
        if (viewIntent) {
            isViewIntent = true;

            if (data != null) {
                // A file uri gives the path directly. Other schemes are turned into a path when
                // Utils.getPathFromUri can do it; otherwise the uri string itself is kept as
                // imagePath.
                isFileUri = data.getScheme() != null && data.getScheme().equals("file");
                if (isFileUri) {
                    imagePath = data.getPath();
                    isSingleFile = AppSettings.storageHelper.imageExists(imagePath);
                } else {
                    try {
                        String path = Utils.getPathFromUri(this, data);
                        if (path != null) {
                            isFileUri = true;
                            imagePath = path;
                            isSingleFile = AppSettings.storageHelper.imageExists(path);
                        } else {
                            imagePath = data.toString();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            // Extras come from the activity's own intent rather than the parameter. Every non-view
            // launch with extras counts as a list launch, so isSingleFile is set to true.
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                isRecycleBin = extras.getBoolean("isRecycleBin");
                initialImagePath = extras.getString("ImagePath");
                isSlideshow = extras.getBoolean("Slideshow", false);
                isFromShortcut = extras.getBoolean("IsFromShortcut", false);
                noThumbsSqlQuery = extras.getString("NoThumbsSqlQuery");
                sortPath = extras.getString("sortPath");
                sortId = extras.getInt("sortId");
                sortType = extras.getInt("sortPerItemSortingType");
                isSingleFile = true;
            }
        }

        // After a configuration change, the list and the decoded bitmaps are reused instead of
        // being queried and decoded again.
        if (rsi != null) {
            progressDialog = rsi.progressDialog;
            imageList.images = rsi.images;

            if (rsi.extraData != null) {
                imageList.bitmaps = rsi.extraData;
            }

            initAdapter();
        } else if (viewIntent && !isSingleFile) {
            // A uri that is not a known stored image becomes a one-item list named by its display
            // name, or by an empty name when that cannot be read.
            if (data != null) {
                ThumbnailItem item = new ThumbnailItem();
                String name = null;
                try {
                    name = Utils.getUriDisplayName(data, this);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                item.path = "";
                item.mimeName = name == null ? "" : name;
                item.path = imagePath;
                imageList.images = new ArrayList<>();
                imageList.images.add(item);
                initAdapter();
            }
        } else {
            if (viewIntent) {
                // A folder opened from a VIEW intent is sorted with the image's parent folder as
                // the sort path and FOLDER_PARENT as the sort type.
                loadFolderImages();

                sortPath = new File(imagePath).getParent();
                sortType = FolderType.FOLDER_PARENT;
            } else if (AppSettings.mediaList != null) {
                imageList.images = new ArrayList<>();
                // Only IMAGE items are kept from the handed-over list. The shared reference is
                // then cleared, and the list keeps its given order.
                for (ThumbnailItem item : (ArrayList<ThumbnailItem>) AppSettings.mediaList) {
                    if (item.kind == ThumbnailItem.MediaType.IMAGE)
                        imageList.images.add(item);
                }
                AppSettings.mediaList = null;
                sortImages = false;
            } else {
                imageList.images = AppSettings.storageHelper.queryImages(noThumbsSqlQuery, false);
            }

            if (sortImages) {
                // Every source except mediaList is sorted with the default sort mode and the sort
                // path, id and type gathered above.
                ItemSorter.sortList(AppSettings.defaultSortMode, imageList.images, sortPath, sortId, sortType);
            }

            initAdapter();
        }

        // Only the placeholder item for an unresolved uri needs its bitmap decoded here, and only
        // when the retained bitmaps do not already hold it. The work runs on copyExecutor.
        if (viewIntent && !isFileUri && !isSingleFile && data != null) {
            ArrayList images = imageList.images;
            if (images != null && !images.isEmpty()) {
                ThumbnailItem firstItem = (ThumbnailItem) imageList.images.get(0);
                if (!imageList.bitmaps.containsKey(firstItem.path)) {
                    loadImageInBackground(data, firstItem);
                }
            }
        }
    }

    /**
     * Fills the bottom toolbar from the menu configuration and routes its clicks into
     * handleMenuItem with a null MenuItem. It is skipped under the same conditions that hide the
     * toolbar in onCreate.
     */
    void setupToolbar() {
        if (MenuConfig.isImageViewerBottomMenuVisible() && !isRecycleBin) {
            appToolbar.setModel(MenuConfig.getImageViewerBottomMenu());
            appToolbar.populate();
            appToolbar.setListener(new MyAppToolbar.ItemClickListener() {
                @Override
                public void onItemClick(int menuItemId, View v) {
                    handleMenuItem(menuItemId, null);
                }
            });
            appToolbar.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                }
            });
        }
    }

    /**
     * Fragments listening on the local broadcast manager reset their panels; the broadcast is sent
     * through the application context.
     */
    void broadcastResetPanels() {
        Intent intent = new Intent("com.evsario.photo.resetPanels");
        LocalBroadcastManager.getInstance(AppSettings.appContext).sendBroadcast(intent);
    }

    /**
     * Mode 2 follows the sensor through onOrientationChanged, and mode 3 requests the value from
     * OrientationHelper.getNaturalOrientation. Modes 4 and 5 lock portrait and landscape. Only
     * those two fixed locks return true; any other mode leaves the requested orientation alone.
     */
    public boolean setupOrientation() {
        int deviceOrientation = OrientationHelper.getNaturalOrientation(this);

        if (AppSettings.orientationMode == 2) {
            orientationHelper = new OrientationHelper(this, 3, this);
            orientationHelper.enable();
            return false;
        }

        if (AppSettings.orientationMode == 3) {
            setRequestedOrientation(deviceOrientation);
            return false;
        }

        if (AppSettings.orientationMode == 4) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            return true;
        }

        if (AppSettings.orientationMode == 5) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            return true;
        }

        return false;
    }

    /**
     * Reversed portrait is requested as plain portrait, while reversed landscape keeps its own
     * reverse constant. Any other value changes nothing.
     */
    @Override
    public void onOrientationChanged(OrientationHelper.ScreenOrientation screenOrientation) {
        switch (screenOrientation) {
            case PORTRAIT:
            case REVERSED_PORTRAIT:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            case REVERSED_LANDSCAPE:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                break;
            case LANDSCAPE:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            default:
                break;
        }
    }

    /**
     * The copy or move result carries the chosen folder in the path extra, and a protected folder
     * cancels the operation. Request 17 only recycles the current page's decoded image. A
     * successful tag edit and a protected target folder return before super is called.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // 14: set tags, 9: copy to folder, 10: move to folder
        if (requestCode == 14) {
            if (resultCode == RESULT_OK) {
                broadcastResetPanels();
                return;
            }
        } else if (requestCode == 9 || requestCode == 10) {
            if (resultCode == RESULT_OK) {
                Bundle extras = data.getExtras();
                String folderPath = extras.getString("path", null);
                if (Utils.isPathProtected(this, folderPath))
                    return;
                copyMedia(requestCode == 10, folderPath);
            }
        } else if (requestCode == 17) {
            ImageViewerFragment frag = getCurrentPage();
            if (frag != null) {
                MyImageView imageView = frag.imageView;
                if (imageView != null)
                    imageView.recycleCurrent();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Brightness rule: maxBrightness forces 1.0. Otherwise a retained brightness above 0 wins over
     * the custom value, which applies only when useCustomBrightness is on. Example: a retained -1
     * with custom brightness off leaves the window untouched.
     */
    @Override
    public void onResume() {
        super.onResume();

        // One-thread pool created on the first resume and kept for later resumes.
        if (executor == null)
            executor = Executors.newFixedThreadPool(1);

        // A locked zoom does not survive leaving the viewer, so each resume starts unlocked.
        AppSettings.lockedZoomWidth = -1;

        if (AppSettings.keepScreenOn) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        if (AppSettings.maxBrightness) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.screenBrightness = 1f;
            getWindow().setAttributes(lp);
        } else {
            if (savedBrightness > 0 || AppSettings.useCustomBrightness) {
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.screenBrightness = savedBrightness > 0 ? savedBrightness : AppSettings.customBrightnessValue;
                getWindow().setAttributes(lp);
            }
        }

        if (!receiverRegistered)
            registerBroadcastReceiver();

        // A progress dialog left from before the pause is dismissed when Utils.isHostVisible
        // reports the host as not visible.
        dismissProgressDialog();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Stops the slideshow without a toast, disables the orientation sensor, unregisters the
     * receiver, releases both caches and interrupts pending uri copies. The caches are then set to
     * null, and the null checks in the cache getters, applyBitmap and showBitmap rely on that.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (instance.get() == this)
            instance.clear();

        stopSlideshow(false);

        if (orientationHelper != null)
            orientationHelper.disable();

        // Any failure while unregistering is logged and does not stop the rest of the cleanup.
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        uiHandler.removeCallbacks(slideshowRunnable);

        if (imageList != null) {
            imageList.release();
        }
        if (elapsedTimer != null) {
            elapsedTimer.clear();
        }
        if (copyExecutor != null) {
            copyExecutor.shutdownNow();
            copyExecutor = null;
        }

        imageList = null;
        elapsedTimer = null;

        // The tiles manager is kept across configuration changes.
        if (!isChangingConfigurations()) {
            if (tilesManager != null) {
                tilesManager.shutdown();
                tilesManager = null;
            }
        }
    }

    /**
     * Builds the menu for the action chosen just before openContextMenu: the rating entries or the
     * rotate menu. Any other state leaves it empty.
     */
    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
        if (pendingAction == AppSettings.MenuState.RATE_IMAGES) {
            Utils.addRatingItems(menu);
        } else if (pendingAction == AppSettings.MenuState.ROTATE) {
            getMenuInflater().inflate(R.menu.rotate_images_menu, menu);
            menu.setHeaderTitle(R.string.listOfImages_rotateImages_menuTitle);
        }
    }

    /**
     * One receiver handles five local actions, and each branch checks the action on its own. It is
     * registered from onResume and removed in onDestroy.
     */
    private void registerBroadcastReceiver() {
        final IntentFilter filter = new IntentFilter("com.evsario.photo.longtaskservice.finished");

        filter.addAction("com.evsario.photo.longPressInImageViewer");
        filter.addAction("com.evsario.photo.tileLoaded");
        filter.addAction("com.evsario.photo.finishedInitializingBitmapTilesManager");
        filter.addAction("com.evsario.photo.videoPlayFinished");

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                // The tile reader has finished initializing, so the current page's panel is
                // refreshed.
                if (intent.getAction().equals("com.evsario.photo.finishedInitializingBitmapTilesManager")) {
                    refreshCurrentPage();
                }

                if (intent.getAction().equals("com.evsario.photo.longtaskservice.finished")) {
                    // DialogFragment.dismiss throws IllegalStateException once the fragment
                    // manager has saved its state. In that case the reference is kept, because the
                    // null assignment is skipped.
                    if (progressDialog != null) {
                        try {
                            progressDialog.dismiss();
                            progressDialog = null;
                        } catch (IllegalStateException ex) {
                            ex.printStackTrace();
                        }
                    }

                    // A missing task type arrives as -1, which onLongTaskFinished does not handle.
                    int taskType = intent.getIntExtra("taskType", -1);
                    String errorMessage = intent.getStringExtra("errorMessage");

                    try {
                        onLongTaskFinished(taskType, errorMessage);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                // A long press re-reads AppSettings.controlsHidden. It rebuilds or removes the
                // film strip to match, then hides or shows the controls; when showing, it also
                // realigns the panel margins on the current page and its neighbours.
                if ("com.evsario.photo.longPressInImageViewer".equals(intent.getAction())) {
                    updateFilmStrip(true);

                    if (AppSettings.controlsHidden) {
                        hideUi();
                    } else {
                        showUi();

                        ImageViewerFragment fragment = getCurrentPage();
                        if (fragment != null) {
                            fragment.updatePanelMargins();
                            refreshAdjacentRotation();
                        }
                    }
                }

                if ("com.evsario.photo.tileLoaded".equals(intent.getAction())) {
                    onTileLoaded();
                }

                // When the slideshow waits for videos, the end of playback posts the next step
                // immediately.
                if ("com.evsario.photo.videoPlayFinished".equals(intent.getAction())) {
                    if (slideshowHandler != null && AppSettings.slideshowWaitForVideoEnd) {
                        slideshowHandler.postDelayed(slideshowRunnable, 0);
                    }
                }
            }
        };

        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
        receiverRegistered = true;
    }

    /**
     * A copy only reports and rescans. A successful move, and every delete or recycle-bin move,
     * drops the selected items from the list, refreshes the film strip, jumps to the current index
     * and marks the caller for refresh. The items removed are the ones selected when the task
     * finishes, so the selection must still match the one the task started with.
     */
    public void onLongTaskFinished(int taskType, String errorMessage) {
        // 5: copy, 14: move, 4: delete, 31: move to recycle bin, 13: rating
        if (taskType == 5) {
            Toast.makeText(this, errorMessage == null ? getResources().getString(R.string.listOfImages_finishedCopyingMedia) : errorMessage, Toast.LENGTH_LONG).show();
            AppSettings.startFolderScanner(null);
        } else if (taskType == 14) {
            Toast.makeText(this, errorMessage == null ? getResources().getString(R.string.listOfImages_finishedCopyingMedia) : errorMessage, Toast.LENGTH_LONG).show();
            AppSettings.startFolderScanner(null);

            // A failed move leaves the list unchanged.
            if (errorMessage == null) {
                ArrayList selectedItems = getSelectedImages();
                imageList.removeImages(selectedItems);

                if (filmStrip != null) {
                    filmStrip.items = Utils.toSerializableList(imageList.images);
                    filmStrip.requestLayout();
                    filmStrip.invalidate();
                    filmStrip.scrollToPosition(imageList.getCurrentIndex());
                }

                goToPageIndex(imageList.getCurrentIndex());
                setResultRefresh(true);

                updateTitle();
            }
        } else if (taskType == 4 || taskType == 31) {
            // Unlike a move, this branch updates the list without checking errorMessage.
            ArrayList selectedItems = getSelectedImages();
            imageList.removeImages(selectedItems);

            if (filmStrip != null) {
                filmStrip.items = Utils.toSerializableList(imageList.images);
                filmStrip.requestLayout();
                filmStrip.invalidate();
                filmStrip.scrollToPosition(imageList.getCurrentIndex());
            }

            goToPageIndex(imageList.getCurrentIndex());
            setResultRefresh(true);

            updateTitle();
        } else if (taskType == 13) {
            // The in-memory ratings follow only a successful task started by rateImages, which set
            // pendingRating.
            if (errorMessage == null && pendingRating != -1) {
                ArrayList selectedItems = getSelectedImages();
                setRatingForList(selectedItems, pendingRating);

                if (filmStrip != null) {
                    filmStrip.setRatings(selectedItems, pendingRating);
                    filmStrip.invalidate();
                }

                pendingRating = -1;
            }
            // Refreshes the current page and both neighbours, so every visible rating panel shows
            // the new value.
            refreshCurrentAndAdjacent();
        }
    }

    /**
     * Keyboard rating for the current page only; onKeyDown passes digits 0 to 5.
     */
    private void rateByKey(int rating) {
        ImageViewerFragment frag = getCurrentPage();
        if (frag == null)
            return;

        frag.setCurrentRating(rating);
    }

    void toggleLockFavorite() {
        ImageViewerFragment frag = getCurrentPage();
        if (frag == null)
            return;

        frag.toggleFavorite(null);
    }

    public void onTileLoaded() {
        refreshCurrentPage();
    }

    /**
     * Builds the share targets for the current image alone and stores them for handleShareItem.
     * position is passed through to Utils.buildShareMenu unchanged.
     */
    private void showShareSubMenu(int position, SubMenu subMenu) {
        if (imageList.getCurrentImage() == null)
            return;

        ArrayList dummy = new ArrayList<>();
        dummy.add(imageList.getCurrentImage());
        shareMenuItems = Utils.buildShareMenu(subMenu, this, dummy, position);
    }

    /**
     * Runs when the options menu is created and before each time it is shown. Items missing from
     * the inflated menu are skipped. Example: a current image with folderId 5 hides share, copy,
     * move, tags, rating, rename, rotate, edit, set-as and show-in-folder; with no current image,
     * all of them show.
     */
    protected void updateMenuItems(final Menu menu) {
        if (imageList == null)
            return;

        ThumbnailItem currentImage = imageList.getCurrentImage();
        boolean isImageInFolder;
        boolean hasOverride;
        if (currentImage != null) {
            isImageInFolder = imageList.getCurrentImage().folderId != 0;
            hasOverride = imageList.getCurrentImage().hasOverride();
        } else {
            isImageInFolder = false;
            hasOverride = false;
        }

        MenuItem miShare = menu.findItem(R.id.shareMenuItem);
        if (miShare != null)
            miShare.setVisible(!isImageInFolder);

        MenuItem miCopy = menu.findItem(R.id.copyMenuItem);
        if (miCopy != null)
            miCopy.setVisible(!isImageInFolder);

        MenuItem miMove = menu.findItem(R.id.moveMenuItem);
        if (miMove != null)
            miMove.setVisible(!isImageInFolder);

        MenuItem setTagsMenuItem = menu.findItem(R.id.editTagsMenuItem);
        if (setTagsMenuItem != null)
            setTagsMenuItem.setVisible(!isImageInFolder);

        MenuItem rateMenuItem = menu.findItem(R.id.rateMenuItem);
        if (rateMenuItem != null)
            rateMenuItem.setVisible(!isImageInFolder);

        MenuItem miRename = menu.findItem(R.id.renameMenuItem);
        if (miRename != null)
            miRename.setVisible(!isImageInFolder);

        MenuItem miRotate = menu.findItem(R.id.rotateMenuItem);
        if (miRotate != null)
            miRotate.setVisible(!isImageInFolder);

        MenuItem miEdit = menu.findItem(R.id.editMenuItem);
        if (miEdit != null)
            miEdit.setVisible(!isImageInFolder);

        MenuItem miSetAs = menu.findItem(R.id.setAsMenuItem);
        if (miSetAs != null)
            miSetAs.setVisible(!isImageInFolder);

        MenuItem miShowInFolder = menu.findItem(R.id.showInFolderMenuItem);
        if (miShowInFolder != null)
            miShowInFolder.setVisible(!isImageInFolder);

        MenuItem miLockPositionAndZoom = menu.findItem(R.id.lockPositionAndZoomMenuItem);
        // Lock and unlock are exclusive: a lockedZoomWidth above 0 means a lock is active.
        if (miLockPositionAndZoom != null)
            miLockPositionAndZoom.setVisible(AppSettings.lockedZoomWidth <= 0);

        MenuItem miUnlockPositionAndZoom = menu.findItem(R.id.unlockPositionAndZoomMenuItem);
        if (miUnlockPositionAndZoom != null)
            miUnlockPositionAndZoom.setVisible(AppSettings.lockedZoomWidth > 0);

        MenuItem miSavePositionAndZoom = menu.findItem(R.id.savePositionAndZoomMenuItem);
        // Save and reset depend on whether the current item already has an override.
        if (miSavePositionAndZoom != null)
            miSavePositionAndZoom.setVisible(!hasOverride);

        MenuItem miResetPositionAndZoom = menu.findItem(R.id.resetPositionAndZoomMenuItem);
        if (miResetPositionAndZoom != null)
            miResetPositionAndZoom.setVisible(hasOverride);
    }

    /**
     * Handles entries from the share submenu, which use group 1000. Returning true ends
     * handleMenuItem; returning false lets it continue into its switch with the same id. The
     * more-items entry waits 50 ms, then reopens the share menu through the toolbar with
     * shareFromMenu set.
     */
    boolean handleShareItem(MenuItem item) {
        if (item.getGroupId() == 1000) {
            if (item.getItemId() == R.id.openSystemShareDialog) {
                shareImages();
            } else if (item.getItemId() == R.id.moreShareItems) {
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        shareFromMenu = true;
                        toolbar.getMenu().performIdentifierAction(R.id.shareMenuItem, 0);
                    }
                }, 50);
            } else {
                if (imageList.getCurrentImage() == null)
                    return true;

                // Share targets are added with ids starting at 500.
                int i = item.getItemId() - 500;

                // Ids outside the stored targets are consumed without sharing. Example: id 502
                // with three stored targets picks the third one.
                if (i >= 0 && i <= shareMenuItems.size() - 1) {
                    ComponentName cn = ((ShareTarget) shareMenuItems.get(i)).componentName;

                    final Intent intent = Utils.buildShareIntent(this, getSelectedImages());

                    intent.setComponent(cn);
                    try {
                        // A target that refuses the intent shows an error and is not counted in
                        // sharing usage.
                        startActivity(intent);
                    } catch (SecurityException ex) {
                        Toast.makeText(this, R.string.general_errorSecurityException, Toast.LENGTH_LONG).show();
                        return true;
                    }

                    // Each successful share records the target's package in the usage list, which
                    // is then trimmed with a limit of 20.
                    AppSettings.storageHelper.insertSharingUsage(cn.getPackageName());

                    AppSettings.storageHelper.trimSharingUsage(20);

                    return false;
                }
                return true;
            }
        }

        return false;
    }

    /**
     * Animates the bottom toolbar's bottom margin from its current value to getBottomInset, fading
     * it in or out when fade is true, and sets the final visibility when the animation ends.
     * Example: going from 0 to a 72 px inset, the margin is 36 px at interpolated time 0.5 and a
     * fading-in alpha is 0.5.
     */
    void animateToolbar(boolean show, boolean fade) {
        int mainHeight = ((RelativeLayout.LayoutParams) appToolbar.getLayoutParams()).bottomMargin;
        int toolbarHeight = getBottomInset();
        Animation anim = new MarginAnimation(mainHeight, toolbarHeight) {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) appToolbar.getLayoutParams();
                p.bottomMargin = startMargin + (int) ((endMargin - startMargin) * interpolatedTime);
                appToolbar.setLayoutParams(p);
                appToolbar.requestLayout();

                if (fade) {
                    float alpha;
                    if (show)
                        alpha = interpolatedTime;
                    else
                        alpha = 1f - interpolatedTime;
                    appToolbar.setAlpha(alpha);
                }
            }
        };
        anim.setDuration(animationDuration);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            // Visibility changes only at the end, so a hiding toolbar stays visible while it
            // slides and fades.
            @Override
            public void onAnimationEnd(Animation animation) {
                if (!show)
                    appToolbar.setVisibility(View.GONE);
                else
                    appToolbar.setVisibility(View.VISIBLE);
            }
        });

        appToolbar.startAnimation(anim);
    }

    /**
     * Called from the options menu with its MenuItem and from the bottom toolbar with null. With
     * null, the share-target check is skipped and shareMenuItem builds no submenu.
     */
    public boolean handleMenuItem(int itemId, MenuItem menuItem) {
        // Share submenu entries are checked first and may consume the event.
        if (menuItem != null) {
            if (handleShareItem(menuItem)) {
                return true;
            }
        }

        switch (itemId) {
            case R.id.lockPositionAndZoomMenuItem:
                lockPositionAndZoom();
                return true;
            case R.id.unlockPositionAndZoomMenuItem:
                unlockPositionAndZoom();
                return true;
            case R.id.toggleLockPositionAndZoomMenuItem:
                toggleLockPosition();
                return true;
            case R.id.savePositionAndZoomMenuItem:
                savePositionAndZoom();
                return true;
            case R.id.resetPositionAndZoomMenuItem:
                resetPositionAndZoom();
                return true;
            case R.id.toggleSavePositionAndZoomMenuItem:
                toggleSaveAndZoom();
                return true;
            // Starting shows a toast and goes through restoreSlideshow without retained state;
            // stopping shows the stopped toast.
            case R.id.slideshowMenuItem:
                if (!isSlideshow) {
                    isSlideshow = true;
                    Toast.makeText(ViewImageActivityNew.this, R.string.viewImage_slideshowStarted, Toast.LENGTH_SHORT).show();
                    restoreSlideshow(null);
                } else {
                    stopSlideshow(true);
                }
                break;
            case R.id.closeMenuItem:
                finish();
                break;
            // Opens the tag editor for the selection with request code 14; an OK result triggers a
            // panel reset in onActivityResult. The caller is marked for refresh before the result
            // arrives.
            case R.id.editTagsMenuItem:
                if (imageList.getCurrentImage() != null) {
                    AppSettings.albumList = null;
                    final ArrayList selectedItems = getSelectedImages();
                    String selectedIds = Utils.getSelectedIdsString(selectedItems);
                    ArrayList listOfItems = Utils.toSerializableList(selectedItems);
                    final Intent intent = new Intent(ViewImageActivityNew.this, SetTagsActivity.class);
                    final Bundle b = new Bundle();
                    b.putSerializable("images", listOfItems);
                    b.putString("selectedIds", selectedIds);
                    b.putBoolean("showProgressDialog", true);
                    intent.putExtras(b);
                    startActivityForResult(intent, 14);
                    setResultRefresh(true);
                }

                break;
            // With the system share option on, the chooser opens directly. Otherwise the item's
            // submenu is filled, at position -1 when reopened from the more-items entry and 5
            // otherwise. From the bottom toolbar (null item) without system share, nothing
            // happens.
            case R.id.shareMenuItem:
                if (AppSettings.useSystemShare) {
                    if (imageList.getCurrentImage() != null)
                        shareImages();
                } else if (menuItem != null) {
                    showShareSubMenu(shareFromMenu ? -1 : 5, menuItem.getSubMenu());
                    shareFromMenu = false;
                }
                break;
            case R.id.showHideThumbnailsMenuItem:
                toggleFilmStripDialog();
                break;
            case R.id.shareImagesWithSystemShareMenuItem:
                if (imageList.getCurrentImage() != null)
                    shareImages();
                break;
            // The current page's decoded image is recycled before the delete flow starts, even
            // though the password or confirmation steps may follow.
            case R.id.deleteMenuItem: {
                clearCurrentImageCache();
                requestDelete();
                break;
            }
            case R.id.printImage:
                printImage();
                break;
            case R.id.editMenuItem: {
                if (imageList.getCurrentImage() == null)
                    return false;

                try {
                    Utils.launchEditIntent(imageList.getCurrentImage().path, this);
                } catch (Exception ex) {
                    Toast.makeText(this, R.string.general_errorCallingActionEditIntent, Toast.LENGTH_LONG).show();
                }

                break;
            }
            case R.id.renameMenuItem: {
                showRenameDialog();
                break;
            }
            case R.id.setAsMenuItem: {
                Utils.setImageAs(imageList.getCurrentImage().path, imageList.getCurrentImage(), this);
                break;
            }
            case R.id.showOnMapMenuItem: {
                Utils.showOnMap(imageList.getCurrentImage(), this);
                break;
            }
            case R.id.showExifMenuItem: {
                ThumbnailItem tn = imageList.getCurrentImage();
                ((FileDetailsDialog) FileDetailsDialog.newInstance(tn.getDisplayPath(), tn.storageType, tn.index)).show(getFragmentManager(), "detailsDialog");
                break;
            }
            // Parent folder of the current image; a path without one shows an error toast instead
            // of opening a folder.
            case R.id.showInFolderMenuItem: {
                String path = new File(imageList.getCurrentImage().path).getParent();
                if (path == null || path.equals("")) {
                    Toast.makeText(this, R.string.general_errorPathUnknown, Toast.LENGTH_LONG).show();
                } else {
                    ListOfSomethingLauncher.startFolderQuickLink(this, launchMode, path, imageList.getCurrentImage().path);
                }
                break;
            }
            case R.id.copyToClipboard: {
                copyPathToClipboard();
                break;
            }
            // The rotate and rate entries only choose which context menu opens over the current
            // image view; the choice is applied in onContextItemSelected. Protected media stops
            // them when checkProtectedMedia is on.
            case R.id.rotateMenuItem: {
                final ArrayList selectedItems = getSelectedImages();
                if (AppSettings.checkProtectedMedia && Utils.isProtectedList(this, selectedItems))
                    return true;
                pendingAction = AppSettings.MenuState.ROTATE;
                openContextMenu(this.getCurrentPage().imageView);

                setResultRefresh(true);
                break;
            }
            case R.id.rateMenuItem: {
                final ArrayList selectedItems = getSelectedImages();
                if (AppSettings.checkProtectedMedia && Utils.isProtectedList(this, selectedItems))
                    return true;
                pendingAction = AppSettings.MenuState.RATE_IMAGES;
                openContextMenu(this.getCurrentPage().imageView);

                setResultRefresh(true);
                break;
            }
            // Direct rating entries skip the context menu and start the rating task at once.
            case R.id.rate1MenuItem:
            case R.id.rate2MenuItem:
            case R.id.rate3MenuItem:
            case R.id.rate4MenuItem:
            case R.id.rate5MenuItem:
            case R.id.removeRatingMenuItem: {
                rateImages(Utils.ratingFromMenuId(itemId));
                break;
            }
            case R.id.toggleFavoriteMenuItem: {
                toggleLockFavorite();
                break;
            }
            case R.id.copyMenuItem: {
                Utils.startFolderPicker(ViewImageActivityNew.this, launchMode, 9, false);
                break;
            }
            case R.id.moveMenuItem: {
                Utils.startFolderPicker(ViewImageActivityNew.this, launchMode, 10, false);
                break;
            }
            // When opened from a VIEW intent or a shortcut, Up first opens the image's folder and
            // then finishes this activity; otherwise it just finishes.
            case android.R.id.home: {
                if (isViewIntent || isFromShortcut) {
                    if ((isViewIntent && imagePath != null) || (isFromShortcut && initialImagePath != null)) {
                        String path;
                        if (isViewIntent) {
                            path = new File(imagePath).getParent();
                        } else {
                            path = new File(initialImagePath).getParent();
                        }
                        if (path != null)
                            ListOfSomethingLauncher.startFolderPath(path, this, false, BaseActivity.defaultMode, true);
                    }
                    finish();
                } else {
                    finish();
                }
                return true;
            }
            default:
                break;
        }
        // Handled and unknown ids both report true; within the switch, only the edit entry without
        // a current image returns false.
        return true;
    }

    /**
     * Saves the current position and zoom when the item has none, otherwise clears it, then
     * updates the page's menu item.
     */
    void toggleSaveAndZoom() {
        ImageViewerFragment frag = getCurrentPage();
        if (frag == null)
            return;
        if (frag.getCurrentImage() == null)
            return;

        ThumbnailItem item = frag.getCurrentImage();

        if (item.hasLevel())
            resetPositionAndZoom();
        else
            savePositionAndZoom();
        frag.updateSavePositionMenuItem(item);
    }

    /**
     * Uses the static default level as the lock flag, then updates the current page's lock item.
     */
    void toggleLockPosition() {
        if (ThumbnailItem.hasDefaultLevel()) {
            unlockPositionAndZoom();
        } else {
            lockPositionAndZoom();
        }
        ImageViewerFragment frag = getCurrentPage();
        if (frag == null)
            return;

        frag.updateLockMenuItem();
    }

    /**
     * A null list is ignored.
     */
    public void clearSelection(ArrayList images) {
        if (images == null)
            return;

        for (ThumbnailItem item : (ArrayList<ThumbnailItem>) images) {
            item.showText = false;
        }
    }

    /**
     * Refreshes the rating panels of the current page and its two neighbours; getPageAt returns
     * null for out-of-range neighbours, so they are skipped.
     */
    public void refreshCurrentAndAdjacent() {
        refreshCurrentPage();
        ImageViewerFragment frag = getPageAt(viewPager.getCurrentItem() - 1);
        if (frag != null)
            frag.refreshRatingPanel();

        frag = getPageAt(viewPager.getCurrentItem() + 1);
        if (frag != null)
            frag.refreshRatingPanel();
    }

    public void refreshCurrentPage() {
        ImageViewerFragment frag = getCurrentPage();
        if (frag != null) {
            frag.refreshRatingPanel();
        }
    }

    public void refreshCurrentPageOverlay() {
        ImageViewerFragment frag = getCurrentPage();
        if (frag != null) {
            frag.refreshInfoPanels();
        }
    }

    public void rotateImage(final ThumbnailItem item, final int offset) {
        // The new orientation is computed before the video check, and videos (widthPx 1) are
        // refused without changes.
        int newOrientation = getCurrentPage().imageView.getOrientationWithOffset(item.imageMatrix, offset);
        if (item.widthPx == 1) {
            Toast.makeText(this, R.string.imageViewer_cantRotateVideos, Toast.LENGTH_LONG).show();
            return;
        }

        // Only the in-memory rotation override changes here; onContextItemSelected writes the
        // stored rotation before calling this.
        item.setOverrideRotation(newOrientation);
        getCurrentPage().refreshRatingPanel();

        if (getCurrentPage() != null && getCurrentPage().imageView != null) {
            // The view animates back to center after the rotation.
            getCurrentPage().imageView.animateToCenter(AppSettings.AnimationReason.BACK_FROM_ROTATE_ZOOM);
        }
    }

    /**
     * Compares the default display's width and height, so a square display counts as portrait.
     */
    public int getFilmStripPosition() {
        Display display = getWindowManager().getDefaultDisplay();
        if (display.getWidth() > display.getHeight()) {
            return AppSettings.filmStripPositionLandscape;
        }
        return AppSettings.filmStripPositionPortrait;
    }

    /**
     * Updates the panel margins of the pages on either side of the current one, so they match the
     * new controls state.
     */
    void refreshAdjacentRotation() {
        ImageViewerFragment frag = getPageAt(viewPager.getCurrentItem() - 1);
        if (frag != null)
            frag.updatePanelMargins();

        frag = getPageAt(viewPager.getCurrentItem() + 1);
        if (frag != null)
            frag.updatePanelMargins();
    }

    /**
     * Recycles the current page's decoded image; without a page there is nothing to release.
     */
    void clearCurrentImageCache() {
        ImageViewerFragment frag = getCurrentPage();
        if (frag == null)
            return;
        frag.imageView.recycleCurrent();
    }

    /**
     * Start page rule: a slideshow always starts at 0, and retained state restores its position.
     * Otherwise the requested path is looked up, falling back to the VIEW path and then to 0.
     * Example: an ImagePath found at index 7 opens page 7 and clears initialImagePath.
     * lastPosition is set to the same index before the pager moves.
     */
    void restoreCurrentPage(Object retained) {
        int index;
        if (isSlideshow) {
            index = 0;
        } else if (retained != null) {
            index = ((RetainedState) retained).position;
        } else {
            index = indexOfPath(initialImagePath);
            if (index == -1 && imagePath != null) {
                index = indexOfPath(imagePath);
            }
            if (index != -1) {
                initialImagePath = null;
            } else {
                index = 0;
            }
        }

        lastPosition = index;

        // Bitmaps around the start index are requested before the pager creates its first
        // fragments.
        imageList.preloadAround(index);

        viewPager.setCurrentItem(index, false);
    }

    /**
     * Linear search by path where the first match wins. A null path or a null list gives -1.
     */
    public int indexOfPath(String pathToFind) {
        ArrayList images = imageList.images;
        if (images == null) {
            return -1;
        }

        int index = 0;
        for (ThumbnailItem item : (ArrayList<ThumbnailItem>) images) {
            if (item.path != null && item.path.equals(pathToFind)) {
                return index;
            }
            index++;
        }

        return -1;
    }

    /**
     * Queries every unprotected, undeleted image in the same folder. Single quotes in the folder
     * path are doubled for the SQL literal, so a'b becomes a''b.
     */
    public void loadFolderImages() {
        File f = new File(imagePath);
        String sql = "select * from Image where IsProtected = 0 and DeleteDate is null and Folder = '" + new File(f.getParent()).getAbsolutePath().replace("'", "''") + "'";
        imageList.images = AppSettings.storageHelper.queryImages(sql, false);
    }

    /**
     * Decides whether the viewer starts without controls: either the retained toolbar was hidden
     * or startFullscreen is set. In that case the system bars are hidden in sticky immersive mode
     * before the views are built.
     */
    public boolean handleRetainedState(Object retained) {
        boolean hideToolbar;
        if (retained != null) {
            hideToolbar = !((RetainedState) retained).toolbarVisible;
        } else {
            hideToolbar = false;
        }

        if (hideToolbar || AppSettings.startFullscreen) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
        return hideToolbar || AppSettings.startFullscreen;
    }

    /**
     * Called from onCreate with the retained state and from the slideshow menu item with null. It
     * always refreshes the visible panels. When a slideshow is on, it hides the controls, may
     * shuffle and restart at page 0 with a new adapter, and schedules the first step after the
     * configured delay.
     */
    void restoreSlideshow(RetainedState retainedState) {
        boolean pausedSlideshow;

        // A slideshow running before a configuration change is resumed.
        if (retainedState != null) {
            pausedSlideshow = retainedState.slideshowOn;
            if (pausedSlideshow)
                isSlideshow = true;
        } else {
            pausedSlideshow = false;
        }

        refreshCurrentAndAdjacent();

        if (isSlideshow || pausedSlideshow) {
            hideUi();
            // Shuffling rebuilds the adapter because the list order changes. Only the non-shuffled
            // path switches to the slideshow transition here; advanceSlideshow sets it again
            // before each animated step.
            if (AppSettings.slideshowShuffle) {
                shuffleImages();
                lastPosition = 0;
                initAdapter();
                imageList.preloadAround(0);
                viewPager.setCurrentItem(0, false);
                viewPager.invalidate();
            } else {
                setPageTransition(AppSettings.slideshowTransition);
                pagerAdapter.notifyDataSetChanged();
            }
            scheduleSlideshow();
        }
    }

    /**
     * Passing the same value as both flags and mask sets all three without clearing other window
     * flags.
     */
    public void enableFullscreenFlags() {
        int flags = WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION;
        getWindow().setFlags(flags, flags);
    }

    /**
     * The image viewer shows no navigation drawer.
     */
    @Override
    public boolean hasDrawer() {
        return false;
    }

    @Override
    boolean shouldApplyDisplaySettings() {
        return false;
    }

    /**
     * Acts only while a rating or rotation context menu is pending, and resets pendingAction first
     * so the next context menu starts clean. Rotation ids map to -90, 90 or 180 degrees, and any
     * other id to 0. Example: rotateRight writes the mode for the current image through
     * storageHelper, then sets its override from the current orientation offset by 90.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item1) {
        final int id = item1.getItemId();

        if (pendingAction == AppSettings.MenuState.RATE_IMAGES) {
            pendingAction = AppSettings.MenuState.NORMAL;
            rateImages(Utils.ratingFromMenuId(id));
            return true;
        }
        if (pendingAction == AppSettings.MenuState.ROTATE) {
            pendingAction = AppSettings.MenuState.NORMAL;

            AppSettings.RotateMode rotationMode = Utils.rotationModeForId(id);
            final int rotationAngle = id == R.id.rotateLeft ? -90
                    : id == R.id.rotateRight ? 90
                    : id == R.id.rotate180 ? 180 : 0;

            ArrayList selectedItems = new ArrayList<>();
            selectedItems.add(getCurrentPage().getCurrentImage());

            AppSettings.storageHelper.rotateImages(selectedItems, rotationMode);

            rotateImage(getCurrentPage().getCurrentImage(), rotationAngle);
        }

        return true;
    }

    /**
     * Starts the rating for the selection through Utils.applyRating and waits for the long-task
     * broadcast of type 13, which applies pendingRating to the items.
     */
    public void rateImages(final int rating) {
        Utils.applyRating(getSelectedImages(), rating);

        pendingRating = rating;

        showProgressDialog(R.string.listOfImages_ratingMedia, false, 0, 0);
    }

    /**
     * The recycle bin shows no options menu; returning true still reports the call as handled.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        if (isRecycleBin)
            return true;

        getMenuInflater().inflate(R.menu.view_image_menu, menu);

        updateMenuVisibility(menu);
        updateMenuItems(menu);

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * A uri opened from another app that is not a stored image gets no delete, rating, tag,
     * rotate, position-and-zoom or slideshow entries.
     */
    private void updateMenuVisibility(final Menu menu) {
        boolean isImageViewerFromIntent = isViewIntent && !isSingleFile;

        MenuItem miDelete = menu.findItem(R.id.deleteMenuItem);
        if (miDelete != null)
            miDelete.setVisible(!isImageViewerFromIntent);

        MenuItem miRate = menu.findItem(R.id.rateMenuItem);
        if (miRate != null)
            miRate.setVisible(!isImageViewerFromIntent);

        MenuItem miSetTags = menu.findItem(R.id.editTagsMenuItem);
        if (miSetTags != null)
            miSetTags.setVisible(!isImageViewerFromIntent);

        MenuItem miRotate = menu.findItem(R.id.rotateMenuItem);
        if (miRotate != null)
            miRotate.setVisible(!isImageViewerFromIntent);

        MenuItem miSavePositionAndZoom = menu.findItem(R.id.savePositionAndZoomMenuItem);
        if (miSavePositionAndZoom != null)
            miSavePositionAndZoom.setVisible(!isImageViewerFromIntent);

        MenuItem miResetPositionAndZoom = menu.findItem(R.id.resetPositionAndZoomMenuItem);
        if (miResetPositionAndZoom != null)
            miResetPositionAndZoom.setVisible(!isImageViewerFromIntent);

        MenuItem miSlideshow = menu.findItem(R.id.slideshowMenuItem);
        if (miSlideshow != null)
            miSlideshow.setVisible(!isImageViewerFromIntent);
    }

    /**
     * The base activity gets the first chance to handle the item.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (super.onOptionsItemSelected(item)) {
            return true;
        }

        return handleMenuItem(item.getItemId(), item);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        updateMenuItems(menu);

        return true;
    }

    /**
     * Keeps the loaded list, bitmap map, position, toolbar and slideshow state, and window
     * brightness for the next instance, so onCreate skips the query and the decoding. The progress
     * dialog and zoom fields keep their defaults.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        RetainedState retainedState = new RetainedState();

        retainedState.position = this.imageList.getCurrentIndex();

        retainedState.toolbarVisible = isToolbarVisible;
        retainedState.extraData = imageList.bitmaps;
        retainedState.images = imageList.images;
        retainedState.slideshowOn = isSlideshow;
        retainedState.brightness = getWindow().getAttributes().screenBrightness;

        return retainedState;
    }

    /**
     * Sets icons from the session settings on those search-menu entries that exist.
     */
    @Override
    public void onPrepareSearchMenu(final Menu menu) {
        MenuItem miShowHideThumbnails = menu.findItem(R.id.showHideThumbnailsMenuItem);
        if (miShowHideThumbnails != null)
            miShowHideThumbnails.setIcon(ThumbnailFactory.createIcon(this, AppSettings.sessionSettings.filmStripIcon));

        MenuItem miDelete = menu.findItem(R.id.deleteMenuItem);
        if (miDelete != null)
            miDelete.setIcon(ThumbnailFactory.createIcon(this, AppSettings.sessionSettings.deleteIcon));

        MenuItem miShare = menu.findItem(R.id.shareMenuItem);
        if (miShare != null)
            miShare.setIcon(ThumbnailFactory.createIcon(this, AppSettings.sessionSettings.shareIcon));

        MenuItem miRate = menu.findItem(R.id.rateMenuItem);
        if (miRate != null)
            miRate.setIcon(ThumbnailFactory.createIcon(this, AppSettings.sessionSettings.rateIcon));

        MenuItem miSetTags = menu.findItem(R.id.editTagsMenuItem);
        if (miSetTags != null)
            miSetTags.setIcon(ThumbnailFactory.createIcon(this, AppSettings.sessionSettings.tagsIcon));
    }

    /**
     * imageViewerBackground picks the background used for the strip and the theme color: 2 is
     * black, 3 a fixed color, 4 white, 5 the custom color, and 1 or any value outside 1 to 5 uses
     * the session background.
     */
    @Override
    public int getThemeColor() {
        switch (AppSettings.imageViewerBackground) {
            case 1:
                return AppSettings.sessionSettings.backgroundColor;
            case 2:
                return Color.BLACK;
            case 3:
                return 0xFF7D7D7D;
            case 4:
                return Color.WHITE;
            case 5:
                return AppSettings.customImageViewerBackgroundColor;
        }

        return AppSettings.sessionSettings.backgroundColor;
    }

    /**
     * Also rewrites the activity result, so the caller sees the new flag.
     */
    public void setResultRefresh(boolean refreshResult) {
        refreshOnReturn = refreshResult;
        setResultIntent();
    }

    /**
     * When the source type (rotation) is 1, the image is decoded from the path resolved from pathTag, not from
     * the display path. The maximum texture size is ignored.
     */
    private void printImage() {
        if (imageList.getCurrentImage() == null)
            return;

        // PrintHelper scales the bitmap to fit the page; the job name is a fixed prefix followed
        // by the item's mimeName.
        androidx.print.PrintHelper p = new androidx.print.PrintHelper(AppSettings.appContext);
        p.setScaleMode(androidx.print.PrintHelper.SCALE_MODE_FIT);

        try {
            String displayPath = imageList.getCurrentImage().getDisplayPath();
            Pair pp = Utils.decodeBitmap(this, imageList.getCurrentImage().rotation == 1 ? Utils.resolveSourcePath(imageList.getCurrentImage().pathTag) : displayPath, new Point(), imageList.getCurrentImage().pathTag, Utils.ResolutionType.irtIgnoreMaxTextureSizeResolution, imageList.getCurrentImage().widthPx == 1, imageList.getCurrentImage());
            // A null result from decodeBitmap prints nothing; runtime failures during decoding or
            // printing are logged.
            if (pp != null) {
                p.printBitmap("F-Stop " + imageList.getCurrentImage().mimeName, (Bitmap) pp.first);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fades in only when the toolbar was not already visible, so a visible one just slides to its
     * margin.
     */
    void showToolbarAnimated() {
        if (MenuConfig.isImageViewerBottomMenuVisible() && !isRecycleBin) {
            boolean fade = appToolbar.getVisibility() != View.VISIBLE;
            appToolbar.setVisibility(View.VISIBLE);
            animateToolbar(true, fade);
        } else
            appToolbar.setVisibility(View.GONE);
    }

    /**
     * Reloads the page now shown, resets the page shown before it, then records the current index;
     * refreshLastPage must run before lastPosition is overwritten.
     */
    public void resetCurrentPageState() {
        resetCurrentPage();
        refreshLastPage();
        lastPosition = viewPager.getCurrentItem();
    }

    public void resetCurrentPage() {
        ImageViewerFragment frag = getCurrentPage();
        if (frag == null)
            return;

        frag.reloadImage();
    }

    /**
     * Result for the caller: selectImageId is the current image's index field, or 0 without a
     * current image, plus the refreshData flag.
     */
    public void setResultIntent() {
        Intent resultIntent = new Intent();
        resultIntent.putExtra("selectImageId", imageList != null && imageList.getCurrentImage() != null ? imageList.getCurrentImage().index : 0);
        resultIntent.putExtra("refreshData", refreshOnReturn);

        setResult(RESULT_OK, resultIntent);
    }

    /**
     * An out-of-range position, or any other failure, is logged and ignored.
     */
    @Override
    public void setItemSelected(int positionInList, boolean selected) {
        try {
            ((ThumbnailItem) imageList.images.get(positionInList)).setSelected(selected);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isFilmStripAnimating() {
        return isFilmStripAnimating;
    }

    /**
     * Replaces the whole result. onPageSelected calls setResultIntent right after this, so the
     * extras from setResultIntent are the ones that remain.
     */
    public void setResultPosition(int position) {
        Intent resultIntent = new Intent();
        resultIntent.putExtra("selectedImagePosition", position);

        setResult(RESULT_OK, resultIntent);
    }

    public boolean isFilmStripVisible() {
        // Mode 5 places the film strip at the bottom.
        return AppSettings.showThumbnailsBarInImageViewer && filmStrip != null && !filmStrip.isCollapsed() && filmStripMode == 5;
    }

    /**
     * Hides the toolbars without animation when starting fullscreen; INVISIBLE keeps their layout
     * space.
     */
    public void setInitialUi(boolean hideToolbar) {
        if (hideToolbar) {
            toolbar.setVisibility(View.INVISIBLE);
            if (MenuConfig.isImageViewerBottomMenuVisible() && !isRecycleBin) {
                appToolbar.setVisibility(View.INVISIBLE);
            }
            isToolbarVisible = false;
        }
    }

    /**
     * Example: a visible bottom strip of 180 px gives 180; with no bottom strip, a 72 px top inset
     * gives 72.
     */
    public int getBottomInset() {
        return isFilmStripVisible() ? filmStripSize : statusBarHeight;
    }

    /**
     * Offset that toggleFullscreen passes to the page panels: appToolbar's height plus the top
     * inset when no bottom strip is visible, and 0 while the controls are hidden. Example: a 72 px
     * inset and a 144 px toolbar give 216.
     */
    public int getPageTopOffset() {
        int res = !isFilmStripVisible() ? statusBarHeight : 0;
        if (isToolbarVisible)
            return res + appToolbar.getHeight();
        return 0;
    }

    /**
     * Sets only appToolbar's bottom margin, to getBottomInset.
     */
    public void updateToolbarMargins() {
        int bottomMargin = getBottomInset();
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) appToolbar.getLayoutParams();
        params.setMargins(0, 0, 0, bottomMargin);
        appToolbar.setLayoutParams(params);
        appToolbar.requestLayout();
    }

    /**
     * Builds a fresh adapter over the current list each time it runs, while the pager keeps the
     * listeners added on the first run. A null list leaves the pager without a new adapter.
     */
    public void initAdapter() {
        if (imageList.images == null) {
            return;
        }

        pagerAdapter = new ImageViewerPagerAdapter(getSupportFragmentManager(), ViewImageActivityNew.tilesManager);

        pagerAdapter.setItems(imageList.images);

        viewPager.setAdapter(pagerAdapter);

        viewPager.setOffscreenPageLimit(1);

        viewPager.setOffscreenPageLimit(0);

        viewPager.setInterceptEnabled(true);

        if (pagerListenersAdded)
            return;
        pagerListenersAdded = true;

        viewPager.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) ->
                onLayoutChanged(v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom));

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageScrollStateChanged(int i) {
                // Dragging and settling both mark the pager as scrolling in AppSettings; idle
                // clears the flag.
                if (i == ViewPager.SCROLL_STATE_DRAGGING) {
                    AppSettings.isPagerScrolling = true;
                    pageScrollState = ScrollState.DRAGGING;
                } else if (i == ViewPager.SCROLL_STATE_SETTLING) {
                    AppSettings.isPagerScrolling = true;
                    pageScrollState = ScrollState.MOVING;
                } else if (i == ViewPager.SCROLL_STATE_IDLE) {
                    AppSettings.isPagerScrolling = false;
                    // A drag that reaches idle without a settling phase goes to
                    // handleEndlessScroll. The state then stays DRAGGING until the next state
                    // change.
                    if (pageScrollState == ScrollState.DRAGGING) {
                        handleEndlessScroll();
                    } else {
                        pageScrollState = ScrollState.IDLE;
                    }

                    refreshCurrentImage();
                }

                // Once the pager is idle on a different index, the new page reloads and the
                // previous one is reset.
                if (i == ViewPager.SCROLL_STATE_IDLE && lastPosition != viewPager.getCurrentItem()) {
                    resetCurrentPageState();
                }
            }

            // Preloads around the new index, disables the new page's image, resets both
            // neighbours, updates the title and syncs the film strip. filmStripCenterSelected
            // decides whether the strip scrolls to center the item or only moves its selection.
            @Override
            public void onPageSelected(int position) {
                imageList.preloadAround(position);
                getCurrentPage().setImageEnabled(false);

                ImageViewerFragment frag = getPageAt(viewPager.getCurrentItem() - 1);
                if (frag != null)
                    frag.resetImageState();

                frag = getPageAt(viewPager.getCurrentItem() + 1);
                if (frag != null)
                    frag.resetImageState();

                setResultPosition(position);

                updateTitle();

                if (filmStrip != null) {
                    if (imageList != null) {
                        if (AppSettings.filmStripCenterSelected)
                            filmStrip.scrollToPosition(imageList.getCurrentIndex());
                        else
                            filmStrip.setSelectedIndex(imageList.getCurrentIndex());
                    }
                }

                setResultIntent();
            }
        });
    }

    /**
     * Redraws the current image view and syncs its favorite, lock and save-position items.
     */
    void refreshCurrentImage() {
        ImageViewerFragment frag = getCurrentPage();
        if (frag != null) {
            View imageView = frag.imageView;
            if (imageView != null) {
                imageView.invalidate();
                frag.updateFavoriteMenuItem(frag.getCurrentImage());
                frag.updateLockMenuItem();
                frag.updateSavePositionMenuItem(frag.getCurrentImage());
            }
        }
    }

    public void updateTitle() {
        if (toolbar != null && imageList != null && imageList.getCurrentImage() != null)
            toolbar.setTitle(imageList.getCurrentImage().mimeName);
    }

    /**
     * Example for modes 3 and 4: a first swipe past the end at 10 000 ms only stores the time, and
     * mode 4 also shows a toast. A second swipe at 11 500 ms is within 2000 ms, so it wraps with
     * wrapToEdge and resets the time. Lists with 0 or 1 item never wrap.
     */
    void handleEndlessScroll() {
        if (imageList == null || imageList.images == null || imageList.images.size() <= 1)
            return;

        // 1: stop, 2: continue, 3: continue on second swipe, 4: as 3 with a notification
        if (AppSettings.endOfListBehavior == 1)
            return;

        if (AppSettings.endOfListBehavior == 2)
            wrapToEdge();

        if (AppSettings.endOfListBehavior == 3 || AppSettings.endOfListBehavior == 4) {
            if ((System.currentTimeMillis() - lastBackPressTime) > 2000) {
                lastBackPressTime = System.currentTimeMillis();

                if (AppSettings.endOfListBehavior == 4)
                    Toast.makeText(this, R.string.endlessImageViewerNotification, Toast.LENGTH_SHORT).show();
            } else {
                wrapToEdge();
                lastBackPressTime = 0;
            }
        }
    }

    /**
     * Digit keys 0 to 5 rate the current page and still reach super. Right arrow and space go
     * forward and left goes back, also passing on to super. Volume keys navigate, and are
     * consumed, only when volumeKeysNavigate is on.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_0) {
            rateByKey(0);
        }

        if (keyCode == KeyEvent.KEYCODE_1) {
            rateByKey(1);
        }

        if (keyCode == KeyEvent.KEYCODE_2) {
            rateByKey(2);
        }

        if (keyCode == KeyEvent.KEYCODE_3) {
            rateByKey(3);
        }

        if (keyCode == KeyEvent.KEYCODE_4) {
            rateByKey(4);
        }

        if (keyCode == KeyEvent.KEYCODE_5) {
            rateByKey(5);
        }

        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_SPACE) {
            goToNextImageOrEdge();
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            goToPreviousImageOrEdge();
        } else {
            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP && AppSettings.volumeKeysNavigate) {
                goToPreviousImageOrEdge();
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN && AppSettings.volumeKeysNavigate) {
                goToNextImageOrEdge();
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Uses instantiateItem to get the fragment at the current index. An empty adapter gives null,
     * and so does any exception, including one thrown when the adapter is null.
     */
    public ImageViewerFragment getCurrentPage() {
        try {
            if (pagerAdapter.getCount() == 0) {
                return null;
            }
            return (ImageViewerFragment) pagerAdapter.instantiateItem(viewPager, viewPager.getCurrentItem());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Out-of-range positions and a missing adapter give null; within range, the adapter's fragment
     * for that position is returned.
     */
    public ImageViewerFragment getPageAt(int pos) {
        if (pos < 0) {
            return null;
        }
        if (pagerAdapter == null) {
            return null;
        }
        if (pos >= pagerAdapter.getCount()) {
            return null;
        }

        return (ImageViewerFragment) pagerAdapter.instantiateItem(viewPager, pos);
    }

    /**
     * Shows the strip only when thumbnails are enabled and controls are not hidden. An existing
     * strip in either orientation is left as it is, so new settings need removeFilmStrip first.
     * The display's width versus height chooses the landscape or portrait position.
     */
    public void updateFilmStrip(boolean animation) {
        Display display = getWindowManager().getDefaultDisplay();
        int width = display.getWidth();
        int height = display.getHeight();

        if (AppSettings.showThumbnailsBarInImageViewer && !AppSettings.controlsHidden) {
            View v = findViewById(R.id.filmStripHorizontalScrollView);
            if (v == null)
                v = findViewById(R.id.filmStripVerticalScrollView);

            if (v == null) {
                if (width > height)
                    setupFilmStrip(AppSettings.filmStripPositionLandscape, animation);
                else
                    setupFilmStrip(AppSettings.filmStripPositionPortrait, animation);
            }
        } else
            removeFilmStrip(animation);
    }

    /**
     * filmStrip is cleared at once, so updates through that field stop while the view shrinks. The
     * shrink axis comes from the layout rules: a left- or right-aligned strip shrinks its width,
     * any other its height.
     */
    public void removeFilmStrip(boolean animate) {
        final RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.relativeLayout);
        View v = findViewById(R.id.filmStripHorizontalScrollView);
        if (v == null)
            v = findViewById(R.id.filmStripVerticalScrollView);

        filmStrip = null;

        if (v != null) {
            if (animate) {
                getFilmStripPosition();

                final View view = v;
                int[] x = ((RelativeLayout.LayoutParams) view.getLayoutParams()).getRules();
                boolean verticalAnimation = x[RelativeLayout.ALIGN_PARENT_RIGHT] == RelativeLayout.TRUE || x[RelativeLayout.ALIGN_PARENT_LEFT] == RelativeLayout.TRUE;
                int size = verticalAnimation ? view.getWidth() : view.getHeight();
                Animation anim = new ViewResizeAnimation(view, size, 0, true, verticalAnimation);
                anim.setDuration(animationDuration);
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        isFilmStripAnimating = true;
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        isFilmStripAnimating = false;
                        if (view != null) {
                            relativeLayout.removeView(view);
                        }

                        // A rebuild requested by toggleFilmStrip runs only after the old view is
                        // gone, so updateFilmStrip no longer finds it.
                        if (pendingFilmStripRemoval) {
                            pendingFilmStripRemoval = false;
                            updateFilmStrip(true);
                        }
                    }
                });
                v.startAnimation(anim);
            } else
                relativeLayout.removeView(v);
        }
    }

    /**
     * Ids 1 to 18 install a page transformer with reversed drawing order; 0, 19 and any other
     * value keep the current transformer.
     */
    void setPageTransition(int pageTransitionId) {
        switch (pageTransitionId) {
            case 1:
                viewPager.setPageTransformer(true, new PageTransition1());
                break;
            case 2:
                viewPager.setPageTransformer(true, new PageTransition2());
                break;
            case 3:
                viewPager.setPageTransformer(true, new PageTransition3());
                break;
            case 4:
                viewPager.setPageTransformer(true, new PageTransition4());
                break;
            case 5:
                viewPager.setPageTransformer(true, new PageTransition5());
                break;
            case 6:
                viewPager.setPageTransformer(true, new PageTransition6());
                break;
            case 7:
                viewPager.setPageTransformer(true, new PageTransition7());
                break;
            case 8:
                viewPager.setPageTransformer(true, new PageTransition8());
                break;
            case 9:
                viewPager.setPageTransformer(true, new PageTransition9());
                break;
            case 10:
                viewPager.setPageTransformer(true, new PageTransition10());
                break;
            case 11: {
                PageTransition11 trans = new PageTransition11().withTarget(new PageTransition11.ViewTarget(R.id.imageView, 2.0f, 2.0f));
                viewPager.setPageTransformer(true, trans);
                break;
            }
            case 12:
                viewPager.setPageTransformer(true, new PageTransition12());
                break;
            case 13:
                viewPager.setPageTransformer(true, new PageTransition13());
                break;
            case 14:
                viewPager.setPageTransformer(true, new PageTransition14());
                break;
            case 15:
                viewPager.setPageTransformer(true, new PageTransition15());
                break;
            case 16:
                viewPager.setPageTransformer(true, new PageTransition16());
                break;
            case 17:
                viewPager.setPageTransformer(true, new PageTransition17());
                break;
            case 18:
                viewPager.setPageTransformer(true, new PageTransition18());
                break;
            default:
                break;
        }
    }

    /**
     * Layouts with an all-zero rectangle are ignored. The first real layout marks the pager ready
     * and flushes the queued actions; later layouts run the same flush on an empty queue.
     */
    private void onLayoutChanged(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        if (left == 0 && top == 0 && right == 0 && bottom == 0) {
            return;
        }
        isLayoutReady = true;
        runPendingActions();
    }

    // Posts every queued action to the UI thread.
    void runPendingActions() {
        synchronized (pendingActions) {
            for (Runnable action : (ArrayList<Runnable>) pendingActions) {
                uiHandler.post(action);
            }
            pendingActions.clear();
        }
    }

    // Runs the action now if the pager has been laid out, otherwise queues it.
    public void runWhenReady(Runnable action) {
        if (isLayoutReady) {
            action.run();
        } else {
            synchronized (pendingActions) {
                pendingActions.add(action);
            }
        }
    }

    /**
     * Defers applyBitmap until the pager is laid out; if it already is, the call runs at once on
     * the calling thread.
     */
    public void applyBitmapWhenReady(final Bitmap bitmap, final String path, final Point size, final Boolean waitForAnimation, final Utils.ResolutionType irt, final ThumbnailItem item) {
        runWhenReady(() -> applyBitmap(bitmap, path, size, waitForAnimation, irt, item));
    }

    /**
     * Stores the bitmap in the cache, reloads any page within one index of the current one that
     * shows that path, and refreshes the current panel. After onDestroy the bitmap is dropped
     * here.
     */
    private void applyBitmap(Bitmap bitmap, String path, Point size, Boolean waitForAnimation, Utils.ResolutionType irt, ThumbnailItem item) {
        if (imageList == null)
            return;
        imageList.onBitmapLoaded(bitmap, path, size, waitForAnimation, irt, item);
        refreshImagePath(path);
        refreshCurrentPage();
    }

    /**
     * Runs on the UI thread with the background result. When the activity is finishing or
     * destroyed, or has no cache, the bitmap is recycled at once because nothing will hold it.
     */
    private void showBitmap(Bitmap bitmap, String path, Point size, ThumbnailItem item) {
        if (bitmap == null)
            return;

        if (imageList != null && !isFinishing() && !isDestroyed()) {
            applyBitmapWhenReady(bitmap, path, size, Boolean.FALSE, Utils.ResolutionType.irtMediumResolution, item);
            return;
        }
        if (!bitmap.isRecycled())
            bitmap.recycle();
    }

    // Copies the content at the uri to a temporary file and decodes it.
    public Bitmap loadExternalImage(Uri imageUri, Point size) {
        // Makes sure the temporary folder exists before the file is created in it.
        AppSettings.makeDirs(AppSettings.getTempPath());

        File imageFile = null;
        try {
            imageFile = File.createTempFile("external_image_", ".jpg", new File(AppSettings.getTempPath()));
            try (InputStream inputStream = getApplicationContext().getContentResolver().openInputStream(imageUri);
                 FileOutputStream outputStream = new FileOutputStream(imageFile)) {
                // A resolver that opens no stream gives null; the finally block still deletes the
                // empty temporary file.
                if (inputStream == null) {
                    return null;
                }
                // Copies in 64 KiB blocks and stops when the thread is interrupted, which
                // shutdownNow in onDestroy does.
                byte[] buffer = new byte[65536];
                int length;
                while ((length = inputStream.read(buffer)) != -1) {
                    if (Thread.currentThread().isInterrupted()) {
                        return null;
                    }
                    outputStream.write(buffer, 0, length);
                }
            }

            // Decoded at medium resolution. A null pair throws inside the try and also ends as
            // null.
            Pair p = Utils.decodeBitmap(this, imageFile.getAbsolutePath(), size, "", Utils.ResolutionType.irtMediumResolution, false, null);
            return (Bitmap) p.first;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            // The temporary file is removed on every path, so only the decoded bitmap remains.
            if (imageFile != null && imageFile.exists()) {
                imageFile.delete();
            }
        }
    }

    /**
     * Runs on copyExecutor; the result, which may be null, is handed to showBitmap on the UI
     * thread.
     */
    private void loadBitmapFromUri(Uri uri, String path, ThumbnailItem item) {
        Point size = new Point();
        Bitmap bitmap = loadExternalImage(uri, size);
        uiHandler.post(() -> showBitmap(bitmap, path, size, item));
    }

    /**
     * A missing or shut-down executor is replaced; a task that the executor rejects is dropped
     * without notice.
     */
    private void loadImageInBackground(Uri uri, ThumbnailItem item) {
        if (copyExecutor == null || copyExecutor.isShutdown())
            copyExecutor = Executors.newSingleThreadExecutor();

        final String path = item.path;
        try {
            copyExecutor.execute(() -> loadBitmapFromUri(uri, path, item));
        } catch (RejectedExecutionException ignored) {
        }
    }

    /**
     * Updates the favorite mark of one strip cell by path and position, if a strip exists.
     */
    public void updateFilmStripItem(ThumbnailItem item, int position) {
        if (filmStrip != null) {
            filmStrip.setFavoriteFlag(item.path, position);
            filmStrip.invalidate();
        }
    }

    /**
     * Updates the rating shown in one strip cell, if a strip exists.
     */
    public void updateFilmStripItemState(ThumbnailItem frameToUpdate, int position) {
        if (filmStrip != null) {
            filmStrip.setRating(frameToUpdate.path, position);
            filmStrip.invalidate();
        }
    }

    /**
     * Opens the system chooser for the selection; an empty selection does nothing, and failures
     * show a toast.
     */
    private void shareImages() {
        try {
            ArrayList selectedItems = getSelectedImages();
            if (selectedItems.size() == 0)
                return;

            startActivity(Intent.createChooser(Utils.buildShareIntent(ViewImageActivityNew.this, selectedItems), getResources().getString(R.string.general_shareUsing)));
        } catch (Exception e) {
            Toast.makeText(ViewImageActivityNew.this, R.string.listOfImages_errorSharing, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks for either strip container in the layout, independently of the filmStrip field.
     */
    public boolean hasFilmStrip() {
        View v = findViewById(R.id.filmStripHorizontalScrollView);
        if (v == null)
            v = findViewById(R.id.filmStripVerticalScrollView);

        return v != null;
    }

    /**
     * True when any of the four film-strip settings differs from the snapshot taken before the
     * dialog opened.
     */
    public boolean haveFilmStripSettingsChanged() {
        return savedLeft != AppSettings.filmStripPositionPortrait
                || savedTop != AppSettings.filmStripPositionLandscape
                || savedRight != AppSettings.filmStripPerLine
                || savedBottom != AppSettings.filmStripStyle;
    }

    // Positions: 2 = left, 3 = right, 4 = top, 5 = bottom.
    private void setupFilmStrip(int filmStripMode, boolean animation) {
        // Modes 2 and 3 use a vertical scroll view, and every other mode a horizontal one. With
        // animation, the container starts at zero thickness and grows to filmStripSize on its
        // first pre-draw. The pager is placed next to the strip through a layout rule that matches
        // the mode.
        final ViewGroup relativeLayout = (RelativeLayout) findViewById(R.id.relativeLayout);

        // Stored before the FilmStrip is built, because the constructor is given
        // this.filmStripMode.
        this.filmStripMode = filmStripMode;

        final View filmStripScrollView;
        RelativeLayout.LayoutParams params;

        if (filmStripMode != 3 && filmStripMode != 2) {
            filmStripScrollView = new MyHorizontalScrollView(this);
            params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, animation ? 0 : RelativeLayout.LayoutParams.WRAP_CONTENT);
            filmStripScrollView.setId(R.id.filmStripHorizontalScrollView);
        } else {
            filmStripScrollView = new MyVerticalScrollView(this);
            params = new RelativeLayout.LayoutParams(animation ? 0 : RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            filmStripScrollView.setId(R.id.filmStripVerticalScrollView);
        }

        if (filmStripMode == 3)
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        else if (filmStripMode == 2)
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        else if (filmStripMode == 4)
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        else if (filmStripMode == 5)
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);

        filmStripScrollView.setLayoutParams(params);
        filmStripScrollView.setVerticalFadingEdgeEnabled(false);
        filmStripScrollView.setHorizontalFadingEdgeEnabled(false);

        final FilmStrip strip = new FilmStrip(this, this.filmStripMode);
        strip.setBackgroundColor(getThemeColor());
        filmStrip = strip;
        strip.perLine = AppSettings.filmStripPerLine;
        strip.setId(R.id.filmStripId);
        strip.items = Utils.toSerializableList(imageList.images);
        strip.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        strip.selectedIndex = imageList.getCurrentIndex();

        if (filmStripMode != 3 && filmStripMode != 2)
            ((MyHorizontalScrollView) filmStripScrollView).addView(strip);
        else
            ((MyVerticalScrollView) filmStripScrollView).addView(strip);

        relativeLayout.addView(filmStripScrollView);

        // The pager fills the rest: left of a right strip, right of a left strip, below a top
        // strip, above a bottom strip.
        RelativeLayout.LayoutParams params4 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        if (filmStripMode == 3)
            params4.addRule(RelativeLayout.LEFT_OF, R.id.filmStripVerticalScrollView);
        else if (filmStripMode == 2)
            params4.addRule(RelativeLayout.RIGHT_OF, R.id.filmStripVerticalScrollView);
        else if (filmStripMode == 4)
            params4.addRule(RelativeLayout.BELOW, R.id.filmStripHorizontalScrollView);
        else if (filmStripMode == 5)
            params4.addRule(RelativeLayout.ABOVE, R.id.filmStripHorizontalScrollView);

        viewPager.setLayoutParams(params4);

        // Read before layout; it is both the grow animation's target and getBottomInset's value
        // for a bottom strip.
        filmStripSize = strip.getStripLength();

        if (animation) {
            final ViewTreeObserver vto = filmStripScrollView.getViewTreeObserver();
            vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    // Removed on first use, so the grow animation starts only once.
                    if (vto.isAlive())
                        vto.removeOnPreDrawListener(this);

                    boolean verticalAnimation = ViewImageActivityNew.this.filmStripMode == 3 || ViewImageActivityNew.this.filmStripMode == 2;
                    Animation anim = new ViewResizeAnimation(filmStripScrollView, 0, filmStripSize, true, verticalAnimation);
                    anim.setDuration(animationDuration);
                    anim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            strip.invalidate();
                            if (imageList != null)
                                strip.scrollToPosition(imageList.getCurrentIndex());
                        }
                    });
                    filmStripScrollView.startAnimation(anim);
                    return true;
                }
            });
        } else {
            strip.invalidate();

            strip.scrollToPosition(imageList.getCurrentIndex());
        }

        // Each size report from the strip re-applies the toolbar margins and lays out the pager
        // again.
        strip.setSizeListener(() -> onFilmStripLaidOut());
    }

    /**
     * The pager relayout is posted, so it runs after the current pass returns.
     */
    private void onFilmStripLaidOut() {
        updateToolbarMargins();
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                viewPager.requestLayout();
            }
        });
    }

    /**
     * Jumps from the first page to the last, or from the last to the first, and returns the new
     * index. A middle index returns -1 and does not move. Example: 10 images at index 9 go to
     * index 0.
     */
    int wrapToEdge() {
        if (imageList.getCurrentIndex() == 0) {
            goToLastPage();
            return imageList.images.size() - 1;
        }
        if (imageList.getCurrentIndex() == imageList.images.size() - 1) {
            goToFirstPage();
            return 0;
        }
        return -1;
    }

    public void goToFirstPage() {
        viewPager.setCurrentItem(0, false);
        pagerAdapter.notifyDataSetChanged();
    }

    public void goToLastPage() {
        viewPager.setCurrentItem(imageList.images.size() - 1, false);
        pagerAdapter.notifyDataSetChanged();
    }

    /**
     * Used after items were removed: the adapter gets the list again, bitmaps around the target
     * are requested, and the page is enabled and its panel refreshed.
     */
    void goToPageIndex(int position) {
        ArrayList images = imageList.images;
        if (images == null)
            return;
        if (pagerAdapter == null)
            return;

        pagerAdapter.setItems(images);
        imageList.preloadAround(position);
        pagerAdapter.notifyDataSetChanged();
        viewPager.setCurrentItem(position, false);
        if (getCurrentPage() != null) {
            getCurrentPage().setImageEnabled(true);
            getCurrentPage().refreshRatingPanel();
        }
    }

    /**
     * Stores the zoom as the scaled bitmap width in pixels, plus offsets and rotation, both in the
     * database and on the item. Example: zoom 1.5 on a 2000 px wide bitmap stores 3000. Nothing is
     * saved until the bitmap is cached.
     */
    public void savePositionAndZoom() {
        ThumbnailItem item = imageList.getCurrentImage();
        if (item == null) {
            return;
        }

        float zoom = Utils.getScaleFactor(item.imageMatrix);
        float offsetX = Utils.getOffsetX(item.imageMatrix);
        float offsetY = Utils.getOffsetY(item.imageMatrix);
        int angle = (int) Utils.getRotationAngle(item.imageMatrix);

        Bitmap bitmap = imageList.getBitmap(item.path);
        if (bitmap == null) {
            return;
        }
        int sizePercents = (int) (zoom * bitmap.getWidth());
        AppSettings.storageHelper.setSavedPositionAndRotation(item.index, offsetX, offsetY, sizePercents, angle);
        item.setOverrideCount(sizePercents);
        item.setZoomX(offsetX);
        item.setZoomY(offsetY);
        item.setOverrideValue(angle);

        item.showText = false;

        refreshCurrentPage();
    }

    /**
     * Clears the lock and the overlay text on both neighbours, then refreshes the panels.
     */
    public void unlockPositionAndZoom() {
        AppSettings.lockedZoomWidth = -1;

        ImageViewerFragment frag = getPageAt(viewPager.getCurrentItem() - 1);
        ImageViewerFragment frag2 = getPageAt(viewPager.getCurrentItem() + 1);

        if (frag != null) {
            frag.imageView.currentImage.showText = false;
            frag.refreshRatingPanel();
        }

        if (frag2 != null) {
            frag2.imageView.currentImage.showText = false;
            frag2.refreshRatingPanel();
        }
        refreshCurrentPage();
    }

    // Locks the current zoom and rotation so they are applied to every image.
    public void lockPositionAndZoom() {
        ThumbnailItem item = imageList.getCurrentImage();
        if (item == null) {
            return;
        }
        // Example: zoom 0.5 on a 4000 px wide bitmap locks a width of 2000. The offsets are
        // derived first, by computeRotatedPosition; without a cached bitmap nothing changes.
        float zoom = Utils.getScaleFactor(item.imageMatrix);
        int angle = (int) Utils.getRotationAngle(item.imageMatrix);
        Bitmap bitmap = imageList.getBitmap(item.path);
        if (bitmap == null) {
            return;
        }

        computeRotatedPosition(item, bitmap);

        AppSettings.lockedZoomWidth = (int) (zoom * bitmap.getWidth());
        AppSettings.lockedRotation = angle;

        refreshCurrentPage();

        ImageViewerFragment frag = getPageAt(viewPager.getCurrentItem() - 1);
        ImageViewerFragment frag2 = getPageAt(viewPager.getCurrentItem() + 1);

        if (frag != null) {
            frag.imageView.currentImage.showText = false;
            frag.refreshRatingPanel();
        }

        if (frag2 != null) {
            frag2.imageView.currentImage.showText = false;
            frag2.refreshRatingPanel();
        }
    }

    /**
     * Finds the point that the matrix offset refers to by moving half the scaled size along the
     * rotated axes, then subtracts half the view size. Example at angle 0: a 1000×800 bitmap at
     * zoom 0.5 is 500×400, so offsets -100 and -50 give 150 and 150, and in a 1080×1920 view the
     * locked offsets are -390 and -810. Angles other than 0, ±90 and ±180 use the point 0, 0.
     */
    void computeRotatedPosition(ThumbnailItem item, Bitmap bitmap) {
        if (bitmap == null)
            return;
        if (getCurrentPage() == null)
            return;
        View imageView = getCurrentPage().imageView;
        if (imageView == null)
            return;

        float zoom = Utils.getScaleFactor(item.imageMatrix);
        float offsetX = Utils.getOffsetX(item.imageMatrix);
        float offsetY = Utils.getOffsetY(item.imageMatrix);
        int angle = (int) Utils.getRotationAngle(item.imageMatrix);

        int w = (int) (bitmap.getWidth() * zoom);
        int h = (int) (bitmap.getHeight() * zoom);

        // The offsets and angle are read before the matrix is normalized.
        Utils.normalizeRotation(item.imageMatrix);
        int x;
        int y;
        if (angle == 0) {
            x = (int) (offsetX + w / 2);
            y = (int) (offsetY + h / 2);
        } else if (angle == -90) {
            x = (int) (offsetX + h / 2);
            y = (int) (offsetY - w / 2);
        } else if (angle == 90) {
            x = (int) (offsetX - h / 2);
            y = (int) (offsetY + w / 2);
        } else if (angle == 180 || angle == -180) {
            x = (int) (offsetX - w / 2);
            y = (int) (offsetY - h / 2);
        } else {
            x = 0;
            y = 0;
        }

        AppSettings.lockedOffsetX = x - imageView.getWidth() / 2;
        AppSettings.lockedOffsetY = y - imageView.getHeight() / 2;
    }

    /**
     * Clears the saved offsets and size in the database and on the item.
     */
    public void resetPositionAndZoom() {
        ThumbnailItem item = imageList.getCurrentImage();
        if (item == null) {
            return;
        }

        AppSettings.storageHelper.setSavedPosition(item.index, 0.0F, 0.0F, 0);
        item.setOverrideCount(0);
        item.setZoomX(0.0F);
        item.setZoomY(0.0F);

        refreshCurrentPage();
    }

    /**
     * Without a film strip only the current image counts. With a strip, its selection is used,
     * falling back to the current image when empty. The list is empty only when there is no
     * current image.
     */
    public ArrayList getSelectedImages() {
        ArrayList selectedImages = new ArrayList<>();
        if (filmStrip != null) {
            selectedImages = imageList.getSelectedImages();
        }
        if (selectedImages.size() == 0) {
            if (imageList != null && imageList.getCurrentImage() != null)
                selectedImages.add(imageList.getCurrentImage());
        }

        return selectedImages;
    }

    /**
     * These statistics getters return zero after onDestroy has released the caches.
     */
    public int getImageCount() {
        return imageList == null ? 0 : imageList.getCacheCount();
    }

    public long getCacheSize() {
        return imageList == null ? 0L : imageList.getCacheSize();
    }

    public long getSecondaryCacheSize() {
        return elapsedTimer == null ? 0L : elapsedTimer.getTotalBytes();
    }

    public int getSecondaryCacheCount() {
        return elapsedTimer == null ? 0 : elapsedTimer.size();
    }

    /**
     * Measures the panel offset before and after the switch and lets the page animate between the
     * two values. hideUi and showUi change isToolbarVisible, which getPageTopOffset reads.
     */
    public void toggleFullscreen() {
        if (isToolbarVisible) {
            int oldHeight = getPageTopOffset();
            hideUi();
            int newHeight = getPageTopOffset();

            ImageViewerFragment frag = getCurrentPage();
            if (frag != null)
                frag.animatePanelMargins(oldHeight, newHeight);
        } else {
            int oldHeight = getPageTopOffset();
            showUi();
            int newHeight = getPageTopOffset();

            ImageViewerFragment frag = getCurrentPage();
            if (frag != null)
                frag.animatePanelMargins(oldHeight, newHeight);
        }

        refreshAdjacentRotation();
        refreshCurrentPage();
    }

    /**
     * appToolbar's height plus its bottom margin.
     */
    public int getToolbarBottomHeight() {
        RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) appToolbar.getLayoutParams();
        return appToolbar.getHeight() + p.bottomMargin;
    }

    /**
     * Protected selections stop here. The confirm step runs at once, or after requestPasswordOrPin
     * accepts an entry when protectDelete is on together with the stored sync or PIN condition
     * checked below.
     */
    protected void requestDelete() {
        imageList.getCurrentImage();

        final ArrayList selectedItems = getSelectedImages();
        if (Utils.isProtectedList(this, selectedItems))
            return;

        final Runnable afterPasswordCorrect = new Runnable() {
            @Override
            public void run() {
                confirmDelete(selectedItems);
            }
        };

        if (AppSettings.protectDelete && (!AppSettings.cloudSyncStatus.equals("") || !AppSettings.currentPinPatternString.equals(""))) {
            requestPasswordOrPin(null, afterPasswordCorrect);
        } else {
            afterPasswordCorrect.run();
        }
    }

    /**
     * The dialog is skipped only when confirmDelete is off and imageList.hasSelectedImages is
     * false. The message names the recycle bin, or the count of items. Example: three selected
     * images give the delete message formatted with 3.
     */
    void confirmDelete(final ArrayList selectedItems) {
        boolean anyMediaIsProtected = imageList.hasSelectedImages();

        if (!AppSettings.confirmDelete && !anyMediaIsProtected) {
            deleteImages(selectedItems);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            String message = Utils.isRecycleBinAction(isRecycleBin) ? AppSettings.getResourceString(R.string.viewImage_confirmMoveToRecycleBin)
                    : String.format(AppSettings.getResourceString(R.string.viewImage_confirmDeleteImages), selectedItems.size());

            builder.setMessage(message).setTitle(R.string.viewImage_confirm).setPositiveButton(R.string.general_yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    deleteImages(selectedItems);
                }
            }).setNegativeButton(R.string.general_no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Starts LongTaskService with the joined ids and shows a progress dialog sized by the
     * selection count.
     */
    public void deleteImages(ArrayList selectedItems) {
        String selectedIds = AppSettings.storageHelper.joinImageIds(selectedItems);
        // The service runs the task. Completion arrives as the longtaskservice finished broadcast,
        // with task type 31 or 4.

        int taskType;
        int messageId;

        // 31: move to recycle bin, 4: delete
        if (Utils.isRecycleBinAction(isRecycleBin)) {
            taskType = 31;
            messageId = R.string.listOfImages_movingToRecycleBin;
        } else {
            taskType = 4;
            messageId = R.string.listOfImages_deletingMedia;
        }

        Intent intent = new Intent(AppSettings.appContext, LongTaskService.class);
        Bundle b = new Bundle();
        b.putInt("taskType", taskType);
        b.putString("selectedIds", selectedIds);
        intent.putExtras(b);
        AppSettings.appContext.startService(intent);

        showProgressDialog(messageId, true, selectedItems.size(), 0);
    }

    /**
     * Starts the copy or move of the selection through Utils.copyOrMoveMedia; completion arrives
     * as long task 5 or 14.
     */
    private void copyMedia(boolean isMove, String folderPath) {
        ArrayList selectedItems = getSelectedImages();
        Utils.copyOrMoveMedia(selectedItems, folderPath, isMove);
        showProgressDialog(R.string.listOfImages_copyingMedia, true, selectedItems.size(), 0);
    }

    /**
     * Keeps the dialog reference, so the finished broadcast and onResume can dismiss it.
     */
    private void showProgressDialog(int stringId, boolean iconVisible, int maxProgress, int progress) {
        progressDialog = (ProgressDialogFragment) ProgressDialogFragment.newInstance(stringId, iconVisible, maxProgress, progress);
        progressDialog.setProgress(0);
        progressDialog.show(getFragmentManager(), "dialog");
    }

    void dismissProgressDialog() {
        if (progressDialog != null && !Utils.isHostVisible(this)) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Works only with exactly one selected image and copies its FileProvider content uri; errors
     * are logged.
     */
    void copyPathToClipboard() {
        try {
            ArrayList selectedImages = getSelectedImages();
            if (selectedImages.size() != 1)
                return;

            ThumbnailItem item = (ThumbnailItem) selectedImages.get(0);

            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

            Uri uri = FileProvider.getUriForPath(item.path, this);
            clipboard.setPrimaryClip(ClipData.newUri(getContentResolver(), "Image", uri));

            Toast.makeText(this, R.string.viewImage_dataCopiedToClipboard, Toast.LENGTH_SHORT).show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // Replaces the pager's private scroller so page changes take a fixed duration.
    void setSlideshowScrollDuration(int duration) {
        // Both fields are private to ViewPager, so they are reached by reflection. If either
        // lookup fails, the pager keeps its scroller. A duration of 0 or less falls back to the
        // default.
        try {
            Field scroller = ViewPager.class.getDeclaredField("mScroller");
            scroller.setAccessible(true);

            Field interpolator = ViewPager.class.getDeclaredField("sInterpolator");
            interpolator.setAccessible(true);

            FixedDurationScroller f = new FixedDurationScroller(viewPager.getContext(), (Interpolator) interpolator.get(null));
            if (duration <= 0)
                f.scrollDuration = Utils.getDefaultScrollDuration();
            else
                f.scrollDuration = duration;
            scroller.set(viewPager, f);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the strip without animation and re-applies the toolbar margins.
     */
    void resetViewState() {
        updateFilmStrip(false);
        updateToolbarMargins();
    }

    /**
     * Lazily creates the step runnable and posts it after slideshowDelay seconds. Example: a delay
     * of 4 posts it after 4000 ms.
     */
    public void scheduleSlideshow() {
        if (slideshowRunnable == null) {
            slideshowRunnable = () -> advanceSlideshow();
        }
        slideshowHandler.postDelayed(slideshowRunnable, AppSettings.slideshowDelay * 1000L);
    }

    /**
     * Each step uses a 1500 ms scroll. Going forward the edge is the last index; in reverse it is
     * 0. At the edge, looping wraps to the other end. Without looping no new step is scheduled,
     * and unless the viewer waits for a video, the normal page transition returns.
     */
    private void advanceSlideshow() {
        if (pagerAdapter == null) {
            return;
        }
        if (!isSlideshow) {
            stopSlideshow(true);
            return;
        }

        setSlideshowScrollDuration(1500);

        int edgeCheck;
        int direction;

        if (!AppSettings.slideshowReverse) {
            edgeCheck = pagerAdapter.getCount() - 1;
            direction = 1;
        } else {
            pagerAdapter.getCount();
            direction = -1;
            edgeCheck = 0;
        }

        boolean reachedEnd = true;
        if (viewPager.getCurrentItem() == edgeCheck) {
            if (AppSettings.slideshowLoop) {
                wrapToEdge();
                reachedEnd = false;
            }
        } else {
            try {
                // Transition 19 changes the page without animation.
                if (AppSettings.slideshowTransition == 19) {
                    viewPager.setCurrentItem(viewPager.getCurrentItem() + direction, false);
                } else {
                    setPageTransition(AppSettings.slideshowTransition);
                    viewPager.setCurrentItem(viewPager.getCurrentItem() + direction);
                }
            } catch (Exception ex) {
                AppSettings.debugInfo = "CurrentItem = " + viewPager.getCurrentItem() + ", total size = " + pagerAdapter.getCount();
                throw ex;
            }
            reachedEnd = false;
        }

        // Videos schedule the next slide when playback finishes.
        if (imageList.getCurrentImage().widthPx == 0 || !AppSettings.slideshowWaitForVideoEnd) {
            if (!reachedEnd)
                slideshowHandler.postDelayed(slideshowRunnable, AppSettings.slideshowDelay * 1000L);
            else
                setPageTransition(AppSettings.pageTransition);
        }
    }

    /**
     * Cancels all pending steps, restores the normal scroll duration and transition, and refreshes
     * the panels. The toast shows only when a slideshow was running and showToast is true.
     */
    public void stopSlideshow(boolean showToast) {
        if (isSlideshow && showToast) {
            Toast.makeText(ViewImageActivityNew.this, R.string.viewImage_slideshowStopped, Toast.LENGTH_SHORT).show();
        }
        slideshowHandler.removeCallbacksAndMessages(null);
        isSlideshow = false;
        setSlideshowScrollDuration(Utils.getScrollDuration());
        setPageTransition(AppSettings.pageTransition);
        refreshCurrentAndAdjacent();
    }

    /**
     * Performs size × 10 random swaps with a Random seeded from the time. Example: 25 images get
     * 250 swaps; a swap of an item with itself leaves it in place.
     */
    private void shuffleImages() {
        int size = imageList.images.size();
        if (size == 0) {
            return;
        }
        Random random = new Random(System.currentTimeMillis());
        for (int i = 1; i <= size * 10; i++) {
            int first = random.nextInt(size);
            int second = random.nextInt(size);
            ThumbnailItem temp = (ThumbnailItem) imageList.images.get(second);
            ArrayList images = imageList.images;
            images.set(second, (ThumbnailItem) images.get(first));
            imageList.images.set(first, temp);
        }
    }

    /**
     * Resets the page shown last; an unset lastPosition or a missing page does nothing, and errors
     * are logged.
     */
    public void refreshLastPage() {
        if (lastPosition == -1) {
            return;
        }

        try {
            ImageViewerFragment frag = getPageAt(lastPosition);
            if (frag == null) {
                return;
            }
            frag.resetImageState();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Fragments are told first, then the bottom toolbar and the action bar appear.
     * isToolbarVisible is set last, so the fade runs only when coming from hidden.
     */
    public void showUi() {
        broadcastShowFragmentPanels();
        showToolbarAnimated();

        final ActionBar a = getSupportActionBar();
        if (a != null) {
            a.show();
            if (!isToolbarVisible) {
                final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbarAB);
                Animation anim = new AlphaAnimation(0.0f, 1.0f);
                anim.setDuration(animationDuration);
                anim.setFillAfter(true);
                anim.setFillBefore(true);
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        toolbar.clearAnimation();
                        a.show();
                    }
                });

                toolbar.setVisibility(View.VISIBLE);
                toolbar.startAnimation(anim);
            }
        }

        // Legacy mode sets the flags on the decor view, otherwise on the main layout.
        if (Utils.isLegacyUiMode(this)) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        } else {
            RelativeLayout r = (RelativeLayout) findViewById(R.id.mainRelativeLayout);
            if (r != null)
                r.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }
        isToolbarVisible = true;
    }

    /**
     * The action bar fades out while staying VISIBLE; fillAfter holds it transparent, and the end
     * callback hides it. Only legacy mode uses sticky immersive flags for the system bars.
     */
    public void hideUi() {
        broadcastHideFragmentPanels(Boolean.TRUE);
        updateToolbarAndPanels();

        final ActionBar a = getSupportActionBar();

        if (a != null) {
            a.hide();
            if (isToolbarVisible) {
                final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbarAB);
                Animation anim = new AlphaAnimation(1.0f, 0.0f);
                anim.setDuration(animationDuration);
                anim.setFillAfter(true);
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        toolbar.clearAnimation();
                        a.hide();
                    }
                });

                toolbar.setVisibility(View.VISIBLE);
                toolbar.startAnimation(anim);
            }
        }

        if (Utils.isLegacyUiMode(this)) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        } else {
            RelativeLayout r = (RelativeLayout) findViewById(R.id.mainRelativeLayout);
            if (r != null)
                r.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
        }

        isToolbarVisible = false;
    }

    /**
     * An already hidden toolbar only gets its margins and GONE; a visible one slides and fades
     * out.
     */
    void updateToolbarAndPanels() {
        if (appToolbar.getVisibility() != View.VISIBLE) {
            updateToolbarMargins();
            appToolbar.setVisibility(View.GONE);
        } else {
            animateToolbar(false, true);
        }
    }

    /**
     * Both toolbars use the theme's primary color at alpha 128 of 255. Example: 0xFF3F51B5 becomes
     * 0x803F51B5.
     */
    void applyToolbarColor() {
        int color = ThemeHelper.getPrimaryColor();
        int alphaColor = Color.argb(128, Color.red(color), Color.green(color), Color.blue(color));
        appToolbar.setBackgroundColor(alphaColor);
        toolbar.setBackgroundColor(alphaColor);
    }

    /**
     * Snapshots the film-strip settings before opening the panel dialog; toggleFilmStrip compares
     * them when the settings change.
     */
    private void toggleFilmStripDialog() {
        savedLeft = AppSettings.filmStripPositionPortrait;
        savedTop = AppSettings.filmStripPositionLandscape;
        savedRight = AppSettings.filmStripPerLine;
        savedBottom = AppSettings.filmStripStyle;
        PanelVisibilityDialogFragment.newInstance().show(getFragmentManager(), "set_media_viewer_UI_dialog");
    }

    /**
     * willHideToolbar travels as an extra to the listening fragments.
     */
    public void broadcastHideFragmentPanels(Boolean willHideToolbar) {
        Intent intent = new Intent("com.evsario.photo.hideFragmentPanels");
        intent.putExtra("willHideToolbar", willHideToolbar);
        LocalBroadcastManager.getInstance(AppSettings.appContext).sendBroadcast(intent);
    }

    public void broadcastShowFragmentPanels() {
        Intent intent = new Intent("com.evsario.photo.showFragmentPanels");
        LocalBroadcastManager.getInstance(AppSettings.appContext).sendBroadcast(intent);
    }

    /**
     * Reloads each page within one index of the current one whose item has the given path.
     */
    void refreshImagePath(String path) {
        int currentItem = viewPager.getCurrentItem();

        for (int i = currentItem - 1; i <= currentItem + 1; i++) {
            if (i >= 0 && i < pagerAdapter.getCount()) {
                final ImageViewerFragment frag = getPageAt(i);
                if (frag.getCurrentImage() != null && frag.getCurrentImage().path != null && frag.getCurrentImage().path.equals(path)) {
                    frag.reloadImage();
                }
            }
        }
    }

    /**
     * Protected paths are refused. The listener gets the path and the item captured here, so a
     * later page change does not affect which item is renamed.
     */
    public void showRenameDialog() {
        if (imageList == null)
            return;

        final ThumbnailItem item = imageList.getCurrentImage();
        if (item != null) {
            final String path = item.path;
            if (path != null) {
                if (Utils.isPathProtected(this, path))
                    return;

                RenameFileDialog dialog = (RenameFileDialog) RenameFileDialog.newInstance(item.path, item.index, item.widthPx);
                dialog.setListener(newPath -> onFileRenamed(path, item, newPath));
                dialog.show(getFragmentManager(), "renameDialog");
            }
        }
    }

    /**
     * Moves the cached bitmap to the new key and updates the item's path and name. It refreshes
     * the panels and the title only while the activity is alive. A null path changes nothing.
     */
    private void onFileRenamed(String oldPath, ThumbnailItem item, String newPath) {
        if (newPath != null) {
            if (imageList != null)
                imageList.renameBitmapKey(oldPath, newPath);

            item.path = newPath;
            item.mimeName = new File(newPath).getName();
            if (!isFinishing() && !isDestroyed()) {
                broadcastResetPanels();
                updateTitle();
            }
        }
    }

    /**
     * The rating is stored in each item's lastModified field.
     */
    public void setRatingForList(ArrayList list, int rating) {
        for (ThumbnailItem item : (ArrayList<ThumbnailItem>) list) {
            item.lastModified = rating;
        }
    }

    /**
     * On API 35 and above, both layouts stop fitting system windows, leaving the insets to the
     * padding from setupInsetsListener.
     */
    void fixInsetsForAndroid15() {
        if (Build.VERSION.SDK_INT >= 35) {
            View relativeLayout = findViewById(R.id.relativeLayout);
            View mainRelativeLayout = findViewById(R.id.mainRelativeLayout);
            String appTag = AppSettings.appTag;
            relativeLayout.setFitsSystemWindows(false);
            mainRelativeLayout.setFitsSystemWindows(false);
        }
    }

    @Override
    public void onPanelSettingsChanged() {
        toggleFilmStrip();
    }

    /**
     * Moves one page forward with animation; ViewPager clamps an index past the end to the last
     * page.
     */
    public void scrollToNextPage() {
        viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
    }

    /**
     * Makes the base activity's toolbar the action bar, looks up the pager and bottom toolbar, and
     * applies the normal transition, scroll duration and a 5 dp page gap. Touches on the pager go
     * to the current fragment, which decides whether the pager intercepts them.
     */
    void initViews() {
        setSupportActionBar(toolbar);
        appToolbar = (MyAppToolbar) findViewById(R.id.myAppToolbar);
        viewPager = (MyViewPager) findViewById(R.id.viewPagerView);
        setPageTransition(AppSettings.pageTransition);
        setSlideshowScrollDuration(Utils.getScrollDuration());

        viewPager.setPageMargin((int) Utils.dpToPx(5.0F));

        viewPager.setTouchInterceptor(new MyViewPager.TouchInterceptor() {
            @Override
            public boolean shouldIntercept(MotionEvent event) {
                ImageViewerFragment frag = getCurrentPage();
                if (frag != null)
                    return frag.onImageTouch(event);
                return false;
            }
        });
    }

    /**
     * Carries the viewer's state from one instance to the next across a configuration change.
     */
    static class RetainedState {
        int position;
        ProgressDialogFragment progressDialog;
        public ArrayList images = null;
        public HashMap extraData = new HashMap<>();
        public float zoom = 0.0F;
        public boolean toolbarVisible = true;
        public boolean slideshowOn = false;
        public float brightness = -1.0F;
    }

    /**
     * Pager scroll phases as tracked by the page-change listener.
     */
    public enum ScrollState {
        DRAGGING, MOVING, IDLE
    }

    /**
     * Scroller that replaces any requested duration with scrollDuration, which is 5000 ms unless
     * set.
     */
    public class FixedDurationScroller extends Scroller {
        private int scrollDuration = 5000;

        public FixedDurationScroller(Context context, Interpolator interpolator) {
            super(context, interpolator);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy) {
            // Ignore received duration, use fixed one instead
            super.startScroll(startX, startY, dx, dy, scrollDuration);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            // Ignore received duration, use fixed one instead
            super.startScroll(startX, startY, dx, dy, scrollDuration);
        }
    }

    /**
     * Holds the start and end bottom margins that the toolbar animation's transformation reads.
     */
    abstract static class MarginAnimation extends Animation {
        int startMargin;
        int endMargin;

        public MarginAnimation(int startMargin, int endMargin) {
            this.startMargin = startMargin;
            this.endMargin = endMargin;
        }
    }
}
