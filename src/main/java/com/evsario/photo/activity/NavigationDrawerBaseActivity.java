/*
 * Abstract base activity that builds the side navigation drawer, its quick-link grid and the
 * toolbar search view, and turns drawer and quick-link clicks into list modes. onCreate applies
 * the theme, inflates the subclass layout, wires the toolbar and drawer toggle, runs settings
 * migrations and schedules the drawer contents to be filled a second later. onResume registers a
 * local broadcast receiver that keeps counts and quick links fresh, and onPause unregisters it.
 * When the running activity is a ListOfSomethingActivity, navigation switches its list mode in
 * place; otherwise ListOfSomethingLauncher starts a new screen. Much state is shared through
 * AppState statics, notably viewCount, which marks the current drawer entry.
 */
package com.evsario.photo.activity;

import app.adapters.IntValueItem;
import app.adapters.ListItem;
import app.billing.PurchaseCache;
import app.database.ImageDatabaseHelper;
import app.dialogs.DontAskAgainDialog;
import app.dialogs.HtmlDialogFragment;
import app.dialogs.InputTextDialog;
import app.dialogs.MessageDialog;
import app.dialogs.OfflineModeWarningDialog;
import app.ui.widget.ViewResizeAnimation;
import app.ui.widget.TintStateDrawable;
import app.listeners.ClickAction;
import app.listeners.DialogResultListener;
import app.listeners.PremiumRequiredListener;
import app.listeners.QuickLinkClickListener;
import app.listeners.ShortcutCreationHost;
import app.evririo.AlbumListMode;
import app.evririo.CloudListMode;
import app.evririo.FolderListMode;
import app.evririo.RatingListMode;
import app.evririo.TagListMode;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.SpannableStringBuilder;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.appcompat.widget.PopupMenu;
import androidx.drawerlayout.widget.DrawerLayout;

import com.evsario.photo.AppState;
import com.evsario.photo.BrightnessHelper;
import com.evsario.photo.BrowseHistory;
import com.evsario.photo.DashboardFinderThread;
import com.evsario.photo.ImageRef;
import com.evsario.photo.ImageResult;
import com.evsario.photo.ListOfSomethingLauncher;
import com.evsario.photo.NavigationItem;
import com.evsario.photo.PathEntry;
import com.evsario.photo.QuickLinkRequest;
import com.evsario.photo.QuickLinksLoaderThread;
import com.evsario.photo.QuickLinksView;
import com.evsario.photo.R;
import com.evsario.photo.SearchActivity;
import com.evsario.photo.ServerMessage;
import com.evsario.photo.Services.CloudCacheLimiterService;
import com.evsario.photo.StringPair;
import com.evsario.photo.ThemeHelper;
import com.evsario.photo.ThumbnailFactory;
import com.evsario.photo.Utils;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.UUID;

/**
 * Subclasses supply the layout through getLayoutResId and can override hasDrawer, canExitOnBack,
 * the search hooks and the drawer callbacks; the implemented interfaces let dialogs, quick-link
 * tiles and shortcut creators call back into this activity.
 */
public abstract class NavigationDrawerBaseActivity extends BaseActivity
		implements PremiumRequiredListener, DialogResultListener, ShortcutCreationHost, QuickLinkClickListener {
	/**
	 * Back-to-exit timing: the hint toast appears 300 ms after the first press, and a second press
	 * counts as exit only within 4000 ms, after which backPressPending is cleared.
	 */
	private static final long BACK_EXIT_DELAY_MS = 300;
	private static final long BACK_RESET_DELAY_MS = 4000;
	/**
	 * Delay before the cloud cache limiter is started after the cloud entry is opened from the
	 * drawer.
	 */
	private static final long BUY_PREMIUM_NAV_DELAY_MS = 2000;
	private static final int SEARCH_CLOSE_BUTTON_ID = R.id.search_close_btn;
    private static final int SEARCH_MAG_ICON_ID = R.id.search_mag_icon;
    /**
     * Three-character hint text; the middle character (span 1 to 2) is replaced by the search icon
     * as an ImageSpan, leaving one space on each side.
     */
    private static final String SEARCH_HINT_SPACE = "   ";
    private static final int SEARCH_HINT_SPAN_START = 1;
    private static final int SEARCH_HINT_SPAN_END = 2;
    /**
     * The hint icon's edge is the hint text size times this factor, e.g. 40 px text gives a 50 px
     * icon.
     */
    private static final float SEARCH_HINT_ICON_SIZE_FACTOR = 1.25f;

    /**
     * Pivot at half width and half height, so the collapse arrow turns about its own centre.
     */
    private static final float QUICK_LINKS_COLLAPSE_PIVOT_X = 0.5f;
    private static final float QUICK_LINKS_COLLAPSE_PIVOT_Y = 0.5f;

    private static final String RENAME_QUICK_LINK_DIALOG_TAG = "renameQuickLink";
    private static final String NOMEDIA_FILE_IN_ROOT_DIALOG_TAG = "nomediaFileInRoot";
    private static final String AUTO_ENABLED_DIALOG_TAG = "autoEnabledDialogFragment";
    private static final String CUSTOMIZABLE_DIALOG_TAG = "customizable_dialog";
    private static final String UPGRADE_DIALOG_TAG = "upgrade_dialog";
    private static final String SUPPORT_EMAIL = "support@app.example";

    /**
     * Length of the quick-links expand and collapse height animations, checked against elapsed
     * wall-clock time on every frame.
     */
    private static final long ANIMATION_DURATION_MS = 250;
    private static final long COLLAPSE_ICON_ANIMATION_DURATION_MS = 250;
    /**
     * Delay used both for filling the drawer after onCreate and for closing it after settings is
     * opened.
     */
    private static final long DRAWER_OPEN_DELAY_MS = 1000;

	protected androidx.drawerlayout.widget.DrawerLayout drawerLayout;
    private LinearLayout navLinearLayout;
    private LinearLayout quickLinksLayout;
    protected RelativeLayout leftDrawer;
    private FrameLayout quickLinksContent;
	/**
	 * Created in initDrawer only when there is a drawer; null otherwise, which
	 * onConfigurationChanged and onPostCreate check for.
	 */
	public androidx.appcompat.app.ActionBarDrawerToggle drawerToggle;
	private BroadcastReceiver broadcastReceiver;
	/**
	 * Created in onCreate and used for every delayed UI step in this class; stays null when the
	 * layout id is 0.
	 */
	Handler handler;
	protected androidx.appcompat.widget.Toolbar toolbar;
    public Menu optionsMenu;
	/**
	 * Minimum spacing between dashboard refreshes triggered by the update broadcast.
	 */
	public final long updateIntervalMillis = 5000;
	/**
	 * Edge swipe zone in pixels written into the drawer's drag helper while the drawer is open; it
	 * is set to zero when the drawer closes.
	 */
	public final int edgeSize = 90;
	public final int animationDurationMs = 250;
	/**
	 * Count labels of the visible drawer entries, rebuilt by populateNavItems and walked by
	 * refreshItemCounts.
	 */
	public ArrayList<TextView> numberOfItemsViews = new ArrayList<TextView>();
	/**
	 * Time of the last refresh done by updateRunnable; the broadcast receiver compares it with
	 * updateIntervalMillis to throttle refreshes.
	 */
	long lastUpdateTime = 0;
	DecimalFormat decimalFormat = null;
	/**
	 * True between the first back press and either the second press or the 4000 ms reset.
	 */
	boolean backPressPending = false;
	/**
	 * Index handed to the media scanner when an entry is hidden from the context menu; -1 until
	 * set.
	 */
	int contextItemIndex = -1;
    Drawable collapseIcon = null;
    /**
     * Visibility of each toolbar menu item before search hid it, keyed by item id, so
     * restoreMenuItems can put back exactly what was shown.
     */
    private final Map<Integer, Boolean> savedMenuItemVisibility = new HashMap<>();
    /**
     * Integer.MIN_VALUE means no insets are saved; hideMenuItemsForSearch stores the toolbar
     * insets only while this sentinel is present, and restoreMenuItems puts the sentinel back
     * after restoring.
     */
    private int savedContentInsetStart = Integer.MIN_VALUE;
    private int savedContentInsetEnd = Integer.MIN_VALUE;
	/**
	 * Drawer entries by id, each holding the inflated row and its title, count and icon views;
	 * filled by populateNavItems and walked by refreshNavItems and refreshNavItemBackgrounds.
	 */
	Map<Integer, NavigationItem> navItemViewsById = new HashMap<>();
	/**
	 * Read by refreshNavItemColors, which highlights the entry whose view tag equals
	 * drawerSelection.kind.
	 */
	Map<Integer, NavigationItem> navItemViews = new HashMap<>();
    /**
     * Keeps the permission-denied explanation from being shown more than once per activity
     * instance.
     */
    public boolean permissionDialogShown = false;
    /**
     * Cloud provider chosen through a quick link, or kind 0 when none is; reset on every drawer
     * entry click.
     */
    public DrawerSelection drawerSelection = new DrawerSelection();
    // Path history used when opening nested folder and cloud quick links
    BrowseHistory quickLinksState = new BrowseHistory();

	/**
	 * Path and key of the folder or cloud location a quick link opened; written by
	 * onQuickLinkSelected.
	 */
	public StringPair quickLinkSource = new StringPair(null, null);
    public AppState.ViewCategory listMode = AppState.ViewCategory.FOLDERS;
    /**
     * When set while the list is in nested-folder mode, back returns to the flat folder list
     * instead of starting the exit sequence.
     */
    protected boolean nestedFolderBackPending = false;

	/**
	 * Layout passed to setContentView; returning 0 makes onCreate skip all toolbar and drawer
	 * setup.
	 */
	abstract public int getLayoutResId();

	/**
	 * Fills the window with the theme colour; onCreate calls it before super.onCreate so the first
	 * frame already has it.
	 */
	public void applyWindowBackground() {
		getWindow().setBackgroundDrawable(new ColorDrawable(getThemeColor()));
	}

    /**
     * Called each time the drawer finishes opening; empty here so subclasses can react.
     */
    public void onDrawerOpenedHook() {

    }

	/**
	 * Applies one-time settings changes for each version range an upgrade crosses: each block
	 * checks that oldVersion is at or below the last version without the change and newVersion at
	 * or above the first one with it. Every block except the first also requires oldVersion != 0,
	 * so a fresh install skips them; the first has no such check and is guarded by
	 * AppState.upgradeCheckDone instead.
	 */
	private void runVersionMigrations(int oldVersion, int newVersion) {
		// E.g. upgrading from 140 to 360 runs this block, the second (140 ≤ 356, 360 ≥ 357) and
		// the third (360 ≥ 358), but not the fourth or fifth.
		boolean run = (oldVersion <= 149 && newVersion >= 150 && !AppState.upgradeCheckDone);
		if (run) {
			// Records whether storage reported any folders; a null or empty list both count as
			// none.
			ArrayList<String> folderPaths = AppState.storageHelper.getFolders();
			if (folderPaths == null || folderPaths.size() == 0)
				AppState.noFoldersFound = true;
			else
				AppState.noFoldersFound = false;

			AppState.upgradeCheckDone = true;
			BrightnessHelper.saveAllSettings(this);
		}
		boolean run2 = (oldVersion != 0 && oldVersion <= 356 && newVersion >= 357);
		if (run2) {
            // Copies the single old drawSquareThumbs flag (default true) into separate image and
            // folder flags with the same value.
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(AppState.appContext);
			AppState.drawSquareThumbsImages = pref.getBoolean("drawSquareThumbs", true);
			AppState.drawSquareThumbsFolders = AppState.drawSquareThumbsImages;

			SharedPreferences.Editor editor = pref.edit();
			editor.putBoolean("drawSquareThumbsImages", AppState.drawSquareThumbsImages);
			editor.putBoolean("drawSquareThumbsFolders", AppState.drawSquareThumbsFolders);

			// Square thumbnails mean the cached thumbnails must be regenerated: the user is told,
			// and processed-image state is reset on a worker thread so the UI thread is not held
			// up.
			if (AppState.drawSquareThumbsImages) {
				showThumbnailRecreateDialog();
				Thread t = new Thread(() -> runBackgroundRefresh());
				t.start();
			}
		}
		boolean run3 = (oldVersion != 0 && oldVersion <= 357 && newVersion >= 358);
		if (run3) {
			// Users who had best fit enabled are moved to type 3, and only then is the type saved.
			if (AppState.bestFitEnabled) {
				AppState.bestFitType = 3;
				BrightnessHelper.saveBestFitType(AppState.appContext);
			}
		}
		boolean run4 = (oldVersion != 0 && oldVersion <= 405 && newVersion >= 406);
		if (run4) {
			BrightnessHelper.saveBestFitType(AppState.appContext);
		}
		boolean run5 = (oldVersion != 0 && oldVersion <= 409 && newVersion >= 411);
		if (run5) {
			// Users with enlarge-to-fill enabled are moved to type 4; the type is saved for
			// everyone in the version range.
			if (AppState.enlargeToFillEnabled) {
				AppState.enlargeToFillScreenType = 4;
			}
			BrightnessHelper.saveEnlargeToFillScreenType(AppState.appContext);
		}
	}

	/**
	 * Builds the receiver for the app's own local broadcasts and registers it with
	 * LocalBroadcastManager, so only senders in this process reach it. Called from onResume and
	 * undone in onPause, so these updates arrive only while the activity is in the foreground.
	 */
	private void registerBroadcastReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.evsario.photo.updatedashboard");
		filter.addAction("com.evsario.photo.dashboardfinderworking");
		filter.addAction("com.evsario.photo.quicklinksloaded");
		filter.addAction("com.evsario.photo.bitmapLoaded");
		filter.addAction("com.evsario.photo.quicklinkadded");
		filter.addAction("com.evsario.photo.messageServerReceived");
		filter.addAction("com.evsario.photo.databaseUpdaterFinished");
		filter.addAction("com.evsario.photo.progressbarupdater");
		filter.addAction("com.evsario.photo.nomediaFileIsInRoot");
        filter.addAction("com.evsario.photo.autoEnablingOfflineMode");

        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each action string maps to one UI update; actions are compared by exact string,
                // so a sender using any other action is ignored.
                if (intent.getAction().equals("com.evsario.photo.progressbarupdater")) {
                    setProgress(Utils.getProgressValue());
                } else if (intent.getAction().equals("com.evsario.photo.databaseUpdaterFinished")) {
					setProgressBarVisibility(false);
                } else if (intent.getAction().equals("com.evsario.photo.updatedashboard")) {
                    // More than 5000 ms since the last refresh runs it at once on this thread.
                    long millis = System.currentTimeMillis();
					if (millis - lastUpdateTime > updateIntervalMillis) {
						updateRunnable.run();
                    } else {
                        // Using a Runnable so that we can remove it
                        handler.removeCallbacks(updateRunnable);
                        // Cancelling then reposting folds a burst of broadcasts into one refresh
                        // at the end of the interval: a last update at 10,000 ms and a broadcast
                        // at 12,000 ms give a delay of 5000 - 2000 = 3000 ms, so the refresh runs
                        // at 15,000 ms.
                        handler.postDelayed(updateRunnable, updateIntervalMillis - (millis - lastUpdateTime));
                    }
                } else if (intent.getAction().equals("com.evsario.photo.dashboardfinderworking")) {
                    // Counts are refreshed only when the finder reports it has stopped working, so
                    // the labels show finished totals.
                    if (!intent.getBooleanExtra("dashboardFinderWorking", false)) {
                        if (hasDrawer())
                            refreshItemCounts();
                    }
                } else if (intent.getAction().equals("com.evsario.photo.quicklinksloaded")) {
                    if (hasDrawer())
                        populateQuickLinks();
                } else if (intent.getAction().equals("com.evsario.photo.bitmapLoaded")) {
                    // Tile thumbnails load in the background; each load redraws every tile, but
                    // only while the drawer is on screen. Each child of quickLinksLayout is a row
                    // LinearLayout built by populateQuickLinks, which the cast relies on.
                    if (hasDrawer() && drawerLayout.isDrawerVisible(leftDrawer)) {
                        if (quickLinksLayout != null) {
                            quickLinksLayout.invalidate();
                            for (int i = 0; i < quickLinksLayout.getChildCount(); i++) {
                                LinearLayout linearLayout = (LinearLayout) quickLinksLayout.getChildAt(i);
                                for (int j = 0; j < linearLayout.getChildCount(); j++) {
                                    linearLayout.getChildAt(j).invalidate();
                                }
                            }
                        }
                    }
                } else if (intent.getAction().equals("com.evsario.photo.quicklinkadded")) {
                    if (hasDrawer())
                        refreshQuickLinks();
                } else if (intent.getAction().equals("com.evsario.photo.messageServerReceived")) {
                    // Marks the server message as displayed when it qualifies; a RuntimeException
                    // there is logged instead of escaping the receiver.
                    if (ServerMessage.shouldShow(NavigationDrawerBaseActivity.this) && AppState.folderSortHelper != null) {
                        try {
                            AppState.storageHelper.markMessageDisplayed(AppState.folderSortHelper);
                        } catch (RuntimeException e) {
                            Utils.logError(e);
                        }
                    }
                } else if (intent.getAction().equals("com.evsario.photo.databaseUpdaterFinished")) {
                    setProgressBarVisibility(false);
                } else if (intent.getAction().equals("com.evsario.photo.nomediaFileIsInRoot")) {
                    // newInstance can return null, in which case nothing is shown.
                    DialogFragment dialog = DontAskAgainDialog.newInstance(3,
                            AppState.getResourceString(R.string.general_information));
                    if (dialog != null)
                        dialog.show(getFragmentManager(), NOMEDIA_FILE_IN_ROOT_DIALOG_TAG);
                } else if (intent.getAction().equals("com.evsario.photo.autoEnablingOfflineMode")) {
                    // The static showing flag stops a second warning from being stacked when the
                    // broadcast repeats.
                    if (!OfflineModeWarningDialog.showing) {
                        OfflineModeWarningDialog newFragment = OfflineModeWarningDialog.newInstance();
                        newFragment.show(getFragmentManager(), AUTO_ENABLED_DIALOG_TAG);
                    }
                }
			}
		};
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, filter);
	}

	/**
	 * Refresh step shared by the throttled broadcast path; it stamps lastUpdateTime before
	 * starting the refresh so the next broadcast measures from this moment.
	 */
	Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            lastUpdateTime = System.currentTimeMillis();
            refreshQuickLinks();
        }
    };

	/**
	 * Rebuilds the drawer's entry list from AppState.mediaScanner.items, skipping hidden items.
	 * For each visible item a row is inflated, and a second NavigationItem holding the same views
	 * is stored in navItemViewsById under the item id, while the scanner's item also gets
	 * references to those views. The row and its count label are tagged with the id, which the
	 * click handler and setItemCount read back. Afterwards every entry is styled, the footer icons
	 * are tinted and the quick links rebuilt.
	 */
	private void populateNavItems() {
		navLinearLayout.removeAllViews();
		numberOfItemsViews.clear();

		for (int i = 0; i < AppState.mediaScanner.items.size(); i++) {
			NavigationItem ni = (NavigationItem) AppState.mediaScanner.items.get(i);
			if (!ni.visible)
				continue;
			View v = LayoutInflater.from(this).inflate(R.layout.drawer_list_item, null);
			v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

			NavigationItem ni2 = new NavigationItem();
			ni2.id = ni.id;
			ni2.view = v;
			// A repeated id overwrites the earlier entry in the map, leaving only the last row
			// styled through it.
			navItemViewsById.put(ni2.id, ni2);

			setNavItemBackground(ni.id, v);

            TextView descriptionText = (TextView) v.findViewById(R.id.descriptionText);
			ni.titleView = descriptionText;
			ni2.titleView = descriptionText;
			descriptionText.setText(ni.title);

            TextView numberOfItemsText = (TextView) v.findViewById(R.id.numberOfItemsText);
			ni.countView = numberOfItemsText;
			ni2.countView = numberOfItemsText;
			// The tag lets refreshItemCounts pass -1 and have setItemCount look up the count type
			// from the view itself.
			numberOfItemsText.setTag(ni.id);
			numberOfItemsViews.add(numberOfItemsText);
			setItemCount(numberOfItemsText, ni.id);

            ni2.iconView = ni.iconView = (ImageView) v.findViewById(R.id.iconImageView);
			v.setTag(ni.id);
			v.setSoundEffectsEnabled(false);
			v.setOnClickListener(navItemClickListener);
			v.setOnLongClickListener(navItemLongClickListener);
			navLinearLayout.addView(v);
		}
		refreshNavItems();
		updateNavIcons();

		populateQuickLinks();
	}

	/**
	 * Reads the entry id from the row tag; entry 2 clears the cloud selection before dispatch.
	 */
	View.OnClickListener navItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int i = (Integer) v.getTag();

            if (i == 2)
                drawerSelection.select(0);
			onNavItemClicked(i);
        }
    };

	/**
	 * A long press on any entry opens the customise/logo popup; returning true consumes the event
	 * so no click follows.
	 */
	View.OnLongClickListener navItemLongClickListener = new View.OnLongClickListener() {

        @Override
        public boolean onLongClick(View v) {
            showPopupMenu(v);

            return true;
        }
    };

	/**
	 * Runs once, on the first start with permission: logs an analytics event, then arms the rating
	 * prompt with a next time 1,800,000 ms (30 minutes) ahead and an install time moved back by
	 * 432,000,000 ms (5 days). It also schedules a full settings save after 3 s and opens the
	 * drawer after 2 s. Clearing firstStart at the top keeps a recreated activity from repeating
	 * this.
	 */
	private void handleFirstStart() {
		if (AppState.firstStart) {
			AppState.firstStart = false;
			FirebaseAnalytics analytics = AppState.analytics;
			if (analytics != null) {
				analytics.logEvent("FSTOP_firstStartWithPermissionGranted", null);
			}
			AppState.rateDialogShown = false;
			AppState.rateDialogStage = 2;
			AppState.nextRateDialogTime = new Date().getTime() + 1800000L;
			AppState.installTime = new Date().getTime() - 432000000L;

			AlertDialog firstScanDialog = new AlertDialog.Builder(this).create();
			firstScanDialog.setTitle(getResources().getString(R.string.dashboard_firstTimeScan));
			firstScanDialog.setMessage(getResources().getString(R.string.dashboard_firstTimeScan2));
			firstScanDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.general_ok),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});

			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					BrightnessHelper.saveAllSettings(NavigationDrawerBaseActivity.this);
				}
			}, 3000);
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (drawerLayout != null) {
						if (leftDrawer != null) {
							drawerLayout.openDrawer(leftDrawer);
						}
					}
				}
			}, 2000);
		}
	}

	/**
	 * Runs migrations against the stored settings version before that version is overwritten, then
	 * reloads the library when the app version differs from a non-zero stored version, i.e. on an
	 * upgrade rather than a first install. Finally the current version is stored and all settings
	 * saved, so each of these steps happens once per version change.
	 */
	private void checkSettingsVersion() {

        runVersionMigrations(AppState.settingsVersion, AppState.appVersion);

        if (AppState.appVersion != AppState.settingsVersion) {
			if (AppState.settingsVersion != 0) {
				reloadLibrary();
            }
        }
        if (AppState.settingsVersion != AppState.appVersion) {	// update the version
			AppState.settingsVersion = AppState.appVersion;
			BrightnessHelper.saveAllSettings(this);
		}
	}

	/**
	 * Swaps in the pro app icon when the purchase is unlocked; otherwise the layout's own icon
	 * stays.
	 */
	private void updateAppIcon() {
	    if (!hasDrawer()) {
	        return;
        }
        ImageView appIcon = (ImageView) findViewById(R.id.appIconView);
		if (PurchaseCache.isUnlocked()) {
			appIcon.setImageDrawable(AppState.appContext.getResources().getDrawable(R.mipmap.app_icon_pro));
		}
	}

    /**
     * Finds the drawer views and, when the drawer is enabled, creates the toolbar toggle with its
     * callbacks. The toggle is not added as a drawer listener here; refreshDrawerContents adds it,
     * after 1000 ms when refreshDelayed is true, so the callbacks start only once the contents
     * have been built.
     */
    private void initDrawer(boolean refreshDelayed) {
        drawerLayout = (androidx.drawerlayout.widget.DrawerLayout) findViewById(R.id.drawer_layout);
        drawerLayout.setFocusableInTouchMode(false);

        navLinearLayout = (LinearLayout) findViewById(R.id.nav_linear_layout);
        quickLinksLayout = (LinearLayout) findViewById(R.id.quickLinks_linear_layout);
        leftDrawer = (RelativeLayout) findViewById(R.id.left_drawer);
        quickLinksContent = (FrameLayout) findViewById(R.id.quickLinksContent);

        if (hasDrawer()) {
            drawerToggle = new androidx.appcompat.app.ActionBarDrawerToggle(this, drawerLayout, toolbar,
                    R.string.general_empty, R.string.general_empty) {
                @Override
                public void onDrawerClosed(View v) {
                    // Closing refreshes the premium offer text and, in the image viewer, hides its
                    // bars if they were showing; the edge zone then drops to 0.
                    updatePremiumLabel();

                    if (NavigationDrawerBaseActivity.this instanceof ViewImageActivityNew) {
                        ViewImageActivityNew viea = (ViewImageActivityNew) NavigationDrawerBaseActivity.this;
                        if (viea.getSupportActionBar().isShowing()) {
                            viea.hideUi();
                        }
                    }
                    setDrawerEdgeSize(0);
                }

                @Override
                public void onDrawerOpened(View v) {
                    onDrawerOpenedHook();

                    if (NavigationDrawerBaseActivity.this instanceof ViewImageActivityNew) {
                        ViewImageActivityNew viea = (ViewImageActivityNew) NavigationDrawerBaseActivity.this;
                        viea.getSupportActionBar();
                    }

                    // Widens the drag helper's edge zone to edgeSize pixels while the drawer is
                    // open.
                    setDrawerEdgeSize(edgeSize);
                }

                @Override
                public void onDrawerStateChanged(int newState) {
                    NavigationDrawerBaseActivity.this.onDrawerStateChanged();
                }

				@Override
				public void onDrawerSlide(View view, float slideOffset) {
					onDrawerSliding();
				}
            };
		}
		if (hasDrawer()) {
			if (refreshDelayed) {
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						refreshDrawerContents();
					}
				}, DRAWER_OPEN_DELAY_MS);
			}
		} else {
			lockDrawerClosed();
		}
	}

	/**
	 * Hook called on every drawer state change; empty here.
	 */
	public void onDrawerStateChanged() {
	}

	/**
	 * Hook called on every slide step of the drawer; empty here.
	 */
	public void onDrawerSliding() {
	}

	/**
	 * Subclasses override this to run without a drawer; most drawer methods here return early when
	 * it is false.
	 */
	public boolean hasDrawer() {
		return true;
	}

	/**
	 * Re-finds the drawer layout and sets LOCK_MODE_LOCKED_CLOSED; it returns without changes when
	 * hasDrawer() is false.
	 */
	private void lockDrawerClosed() {
		if (!hasDrawer()) {
			return;
		}
        drawerLayout = (androidx.drawerlayout.widget.DrawerLayout) findViewById(R.id.drawer_layout);
        drawerLayout.setDrawerLockMode(androidx.drawerlayout.widget.DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
	}

	void reloadLibrary() {
        Utils.reloadLibrary(this);
	}

	/**
	 * Tells the user thumbnails will be regenerated; OK dismisses explicitly because the button is
	 * set up not to dismiss by itself.
	 */
	private void showThumbnailRecreateDialog() {
		MessageDialog dialog = (MessageDialog) MessageDialog.newInstanceFromResources(
				R.string.general_information,
				R.string.general_thumbnailsWillBeRecreated);
		dialog.setPositiveButtonNoDismiss(R.string.general_ok, new ClickAction() {
			@Override
			public void perform() {
				dialog.dismiss();
			}
		});
		dialog.show(getSupportFragmentManager(), CUSTOMIZABLE_DIALOG_TAG);
	}

	/**
	 * Window colour from the session settings; subclasses can override to use another.
	 */
	public int getThemeColor() {
		return AppState.sessionSettings.windowColor;
	}

	/**
	 * Theme variant handed to ThemeHelper.getThemeStyle in onCreate and onResume.
	 */
	public int getThemeVariant() {
		return 1;
	}

	/**
	 * Makes the expanded search field span the toolbar with a small margin on each side: the
	 * target width is the toolbar width divided by 1.1 and the side padding is the leftover
	 * divided by 1.1 again. E.g. a 1100 px toolbar gives 1000 px and a padding of 100 / 1.1 = 90
	 * px per side; a zero width gives 1 px and 0 padding. Inner frames lose their horizontal
	 * padding and the magnifier is hidden so the text starts at the inset. It is run through
	 * postSearchViewStyle so the toolbar has been measured.
	 */
	private void styleSearchView(SearchView searchView) {
        final int desiredWidth = (int) Math.max(1.0, toolbar.getWidth() / 1.1);
        final int sideInset = (int) Math.max(0.0, (toolbar.getWidth() - desiredWidth) / 1.1);

		searchView.setMaxWidth(Integer.MAX_VALUE);
		searchView.setMinimumWidth(0);
		searchView.setTranslationX(0);

        searchView.setPadding(sideInset,
                searchView.getPaddingTop(),
                sideInset,
                searchView.getPaddingBottom());

        View searchEditFrame = searchView.findViewById(R.id.search_edit_frame);
		if (searchEditFrame != null) {
            ViewGroup.LayoutParams frameParams = searchEditFrame.getLayoutParams();
			if (frameParams != null) {
				frameParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
				searchEditFrame.setLayoutParams(frameParams);
			}
            searchEditFrame.setPadding(0, searchEditFrame.getPaddingTop(), 0, searchEditFrame.getPaddingBottom());
		}

        View searchPlate = searchView.findViewById(R.id.search_plate);
		if (searchPlate != null) {
            searchPlate.setPadding(0, searchPlate.getPaddingTop(), 0, searchPlate.getPaddingBottom());
		}

        ImageView searchMagIcon = (ImageView) searchView.findViewById(SEARCH_MAG_ICON_ID);
		if (searchMagIcon != null)
			searchMagIcon.setVisibility(View.GONE);

        View searchSrcText = (SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text);
		if (searchSrcText != null)
            searchSrcText.setPadding(0, searchSrcText.getPaddingTop(), 0, searchSrcText.getPaddingBottom());
	}

	/**
	 * Colours one drawer entry: the entry whose id equals AppState.viewCount, the current view,
	 * uses the toolbar, icon and divider colours for both normal and pressed states; the others
	 * use the session item colours, which change when pressed. Hidden items are skipped, and any
	 * exception is swallowed so one broken entry does not stop refreshNavItems.
	 */
	public void styleNavItem(NavigationItem item) {
		try {
            if (!item.visible) {
				return;
            }

            if (item.titleView != null) {
                if (item.id == AppState.viewCount) {
                    item.titleView.setTextColor(
                            Utils.createColorStateList(ThemeHelper.getToolbarColor(), ThemeHelper.getToolbarColor()));
                } else {
                    item.titleView.setTextColor(
                            Utils.createColorStateList(AppState.sessionSettings.itemColor, AppState.sessionSettings.selectedItemColor));
                }
            }

            if (item.countView != null) {
                if (item.id == AppState.viewCount) {
                    item.countView.setTextColor(Utils.createColorStateList(ThemeHelper.getIconColor(), ThemeHelper.getIconColor()));
                } else {
                    item.countView.setTextColor(
                            Utils.createColorStateList(AppState.sessionSettings.countColor, AppState.sessionSettings.selectedCountColor));

                }
            }

            if (item.iconView != null) {
                if (item.id == AppState.viewCount) {
                    item.iconView.setImageDrawable(new TintStateDrawable(
                            ThumbnailFactory.createIcon(NavigationDrawerBaseActivity.this,
                                    AppState.mediaScanner.getIconResId(item.id)),
                            ThemeHelper.getDividerColor(), ThemeHelper.getDividerColor(), true));
                } else {
                    item.iconView.setImageDrawable(new TintStateDrawable(
                            ThumbnailFactory.createIcon(NavigationDrawerBaseActivity.this,
                                    AppState.mediaScanner.getIconResId(item.id)),
                            AppState.sessionSettings.iconColor, AppState.sessionSettings.selectedIconColor, true));
                }
            }
        } catch (Exception e) {

        }
	}

	/**
	 * Restyles every built entry, then applies the drawer-selection highlight on top.
	 */
	public void refreshNavItems() {
        Iterator<Entry<Integer, NavigationItem>> it = navItemViewsById.entrySet().iterator();
		while (it.hasNext()) {
            Entry<Integer, NavigationItem> pair = it.next();
            NavigationItem item = pair.getValue();
            styleNavItem(item);
        }
		refreshNavItemColors();
	}

	/**
	 * Gives the entry whose row tag equals drawerSelection.kind the toolbar colour for both
	 * states, and every other entry in navItemViews the normal item colours.
	 */
	public void refreshNavItemColors() {
        Iterator<Entry<Integer, NavigationItem>> it = navItemViews.entrySet().iterator();
		while (it.hasNext()) {
            Entry<Integer, NavigationItem> pair = it.next();
			NavigationItem item = (NavigationItem) pair.getValue();

			if ((Integer) item.view.getTag() == drawerSelection.kind) {
				item.titleView.setTextColor(
						Utils.createColorStateList(ThemeHelper.getToolbarColor(), ThemeHelper.getToolbarColor()));
			} else {
				item.titleView
						.setTextColor(Utils.createColorStateList(AppState.sessionSettings.itemColor, AppState.sessionSettings.selectedItemColor));
			}
        }
	}

	/**
	 * Selected ripple background for the current view, plain ripple for every other entry.
	 */
	public void setNavItemBackground(int id, View view) {
		if (id == AppState.viewCount)
			view.setBackgroundResource(R.drawable.ripple_selected_nav_drawer_item);
		else
			view.setBackgroundResource(R.drawable.ripple_nav_drawer_item);
	}

	/**
	 * Reapplies backgrounds after viewCount changes, using each map key as the entry id.
	 */
	public void refreshNavItemBackgrounds() {
		Iterator<Entry<Integer, NavigationItem>> it = navItemViewsById.entrySet().iterator();
		while (it.hasNext()) {
			Entry<Integer, NavigationItem> pair = it.next();
			NavigationItem item = pair.getValue();
			setNavItemBackground(pair.getKey(), item.view);
		}
	}

	/**
	 * Grouped number format in the default locale with at most two fraction digits, e.g. 12345
	 * becomes 12,345 where comma is the grouping separator.
	 */
	public void initDecimalFormat() {
		decimalFormat = new DecimalFormat();
		decimalFormat.setGroupingUsed(true);
		DecimalFormatSymbols s = decimalFormat.getDecimalFormatSymbols();
		decimalFormat.setDecimalFormatSymbols(s);
		decimalFormat.setMaximumFractionDigits(2);
	}

    /**
     * Animates the quick-links panel open from 0 to its natural height. The panel is first set to
     * WRAP_CONTENT and made visible so the next layout pass measures it; a one-shot pre-draw
     * listener then reads that height, forces the height back to 0 and posts
     * QuickLinksExpandAnimator. Returning false from onPreDraw cancels that frame, so the
     * full-height panel is not drawn before the animation starts.
     */
    public void expandQuickLinks() {
		quickLinksContent.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		final ViewTreeObserver observer = ((LinearLayout) quickLinksContent.getParent()).getViewTreeObserver();

        observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
				observer.removeOnPreDrawListener(this);

                int targetHeight = quickLinksContent.getHeight();
                QuickLinksExpandAnimator expandAnimator = new QuickLinksExpandAnimator(targetHeight);

				quickLinksContent.setLayoutParams(new LinearLayout.LayoutParams(quickLinksContent.getWidth(), 0));

				handler.post(expandAnimator);

				return false;
			}
		});

        quickLinksContent.requestLayout();
        quickLinksContent.getHeight();

		setQuickLinksVisible(true);
	}

	/**
	 * Frame loop that grows the panel height along an accelerate-decelerate curve, reposting
	 * itself every 16 ms. E.g. with a 300 px target, at 125 ms of 250 the curve gives 0.5 and the
	 * panel is 150 px tall. Once 250 ms have passed the height returns to WRAP_CONTENT so later
	 * content changes resize the panel.
	 */
	public class QuickLinksExpandAnimator implements Runnable {

        AccelerateDecelerateInterpolator interpolator = new AccelerateDecelerateInterpolator();
		long startTime = System.currentTimeMillis();
		int targetHeight;

		public QuickLinksExpandAnimator(int targetHeight) {
			this.targetHeight = targetHeight;
		}

		@Override
		public void run() {
			long now = System.currentTimeMillis();
        long elapsed = now - startTime;

        float pctElapsed = elapsed / ((float) ANIMATION_DURATION_MS);
        float interpolatedPct = interpolator.getInterpolation(pctElapsed);
			int h = (int) (interpolatedPct * targetHeight);

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, h);
			quickLinksContent.setLayoutParams(params);

			if (elapsed < ANIMATION_DURATION_MS)
				handler.postDelayed(this, 16);
			else {
				LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				quickLinksContent.setLayoutParams(p);
				setQuickLinksVisible(true);
			}
		}
	}

	/**
	 * Reverse of the expand loop: the height shrinks from the height captured at construction to 0
	 * over 250 ms, then the panel is set to height 0 and hidden through
	 * setQuickLinksVisible(false), which also records the collapsed state.
	 */
	public class QuickLinksCollapseAnimator implements Runnable {

        AccelerateDecelerateInterpolator interpolator = new AccelerateDecelerateInterpolator();
        /**
         * Captured when the animator is created, before any frame has changed it; the constructor
         * reads it once more.
         */
        int startHeight = quickLinksContent.getHeight();
		long startTime = System.currentTimeMillis();

		public QuickLinksCollapseAnimator() {
			startHeight = quickLinksContent.getHeight();
		}

		@Override
		public void run() {
			long now = System.currentTimeMillis();
        long elapsed = now - startTime;

        float pctElapsed = elapsed / ((float) ANIMATION_DURATION_MS);
        float interpolatedPct = interpolator.getInterpolation(pctElapsed);
			int h = startHeight - (int) (interpolatedPct * startHeight);

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(quickLinksContent.getWidth(), h);
			quickLinksContent.setLayoutParams(params);

			if (elapsed < ANIMATION_DURATION_MS)
				handler.postDelayed(this, 16);
			else {
				LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(quickLinksContent.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
				p.height = 0;
				quickLinksContent.setLayoutParams(p);
				setQuickLinksVisible(false);
			}
		}
	}

	/**
	 * Rebuilds the quick-link grid in rows of three while holding the quick-links list lock, so
	 * another thread cannot change the list mid-build. The count is padded up to a multiple of
	 * three and the extra slots get a null link, keeping tiles equal in width; e.g. 4 links give 6
	 * slots in two rows, with slots 4 and 5 empty. No links leaves the count at 0, which shows the
	 * empty description instead of the grid.
	 */
	public void populateQuickLinks() {
		if (!hasDrawer()) {
			return;
		}

        if (quickLinksLayout == null) {
            return;
        }

        ImageView bookmarkIcon = (ImageView) findViewById(R.id.quickLinkIconImageView);
        bookmarkIcon.setImageDrawable(new TintStateDrawable(
                ThumbnailFactory.createIcon(NavigationDrawerBaseActivity.this, R.raw.bookmark), AppState.sessionSettings.iconColor,
                AppState.sessionSettings.selectedIconColor, true));

        boolean isEmpty = true;
			synchronized (AppState.uiState.quickLinks) {
				quickLinksLayout.removeAllViews();

            int numItems = AppState.uiState.quickLinks.size();

            if (numItems % 3 != 0) {
                numItems = (3 - (numItems % 3)) + numItems;
            }

        LinearLayout currentRow = null;
        for (int i = 0; i < numItems; i++) {
				if (i % 3 == 0) {
					currentRow = new LinearLayout(this);
					currentRow.setOrientation(LinearLayout.HORIZONTAL);

					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					params.setMargins(0, 0, 0, (int) Utils.dpToPixels(16));

					currentRow.setLayoutParams(params);
					quickLinksLayout.addView(currentRow);
				}
				QuickLinkRequest ql = (i < AppState.uiState.quickLinks.size() ? (QuickLinkRequest) AppState.uiState.quickLinks.get(i) : null);
				QuickLinksView qlv = new QuickLinksView(this, ql);
				// Width 0 with weight 1 shares each row equally among its three tiles; only the
				// first two get an 8 dp right margin.
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, 10, 1.0f);
				int marginRight = (i % 3 == 2 ? 0 : (int) Utils.dpToPixels(8));
				params.setMargins(0, 0, marginRight, 0);
				qlv.setLayoutParams(params);
				currentRow.addView(qlv);
            }

			isEmpty = (numItems == 0);
			}
        toggleQuickLinksEmptyState(isEmpty);
	}

	/**
	 * True shows the description text in place of the grid, false the grid in place of the text.
	 */
	public void toggleQuickLinksEmptyState(boolean disabled) {
		TextView quickLinksDescription = (TextView) findViewById(R.id.quickLinksDescription);

		if (disabled) {
			quickLinksDescription.setVisibility(View.VISIBLE);
			quickLinksLayout.setVisibility(View.GONE);
		} else {
			quickLinksDescription.setVisibility(View.GONE);
			quickLinksLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Sets the themed arrow and turns it to 180 degrees when the panel is visible.
	 */
	public void updateCollapseIcon() {
		ImageView collapseIcon = ((ImageView) findViewById(R.id.collapseQuickLinkButton));
		collapseIcon.setImageDrawable(getCollapseIcon());
		if (quickLinksContent.getVisibility() == View.VISIBLE)
			collapseIcon.setRotation(180);
	}

	/**
	 * Rebuilds the whole drawer: restores the saved collapsed state, rebuilds entries and quick
	 * links, hides the premium banner once unlocked and refreshes the arrow. The toggle is removed
	 * before it is added, so repeated calls never register it twice.
	 */
	void refreshDrawerContents() {
		if (hasDrawer()) {
            setQuickLinksVisible(!AppState.quickLinksCollapsed);
			populateNavItems();
			if (PurchaseCache.isUnlocked())
				((RelativeLayout) findViewById(R.id.premiumRelativeLayout)).setVisibility(View.GONE);

			updateCollapseIcon();

			drawerLayout.removeDrawerListener(drawerToggle);
			drawerLayout.addDrawerListener(drawerToggle);
		} else {
			lockDrawerClosed();
		}
	}

	/**
	 * Changes how far from the screen edge a drag can start by writing the private mLeftDragger
	 * and mEdgeSize fields of the drawer and its ViewDragHelper through reflection, as neither
	 * class offers a setter. If a field is not found or cannot be set, the exception is printed
	 * and the edge size stays as it was.
	 */
	public void setDrawerEdgeSize(int size) {
		if (!hasDrawer()) {
			return;
		}

        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

		try {
            java.lang.reflect.Field fldDrag = drawerLayout.getClass().getDeclaredField("mLeftDragger");
			fldDrag.setAccessible(true);
			androidx.customview.widget.ViewDragHelper draggerObj = (androidx.customview.widget.ViewDragHelper) fldDrag.get(drawerLayout);

            java.lang.reflect.Field fldEdge = draggerObj.getClass().getDeclaredField("mEdgeSize");
			fldEdge.setAccessible(true);

			fldEdge.setInt(draggerObj, size);

		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Starts a DashboardFinderThread and then, through startDashboardRefresh, a
	 * QuickLinksLoaderThread; both run off the UI thread and this method returns at once.
	 */
	public void refreshQuickLinks() {
		new DashboardFinderThread(this).start();
		startDashboardRefresh();
	}

	public void startDashboardRefresh() {
		QuickLinksLoaderThread qllt = new QuickLinksLoaderThread();
		qllt.start();
	}

	/**
	 * Prefills the dialog with the stored name of the quick link; entering text saves the new
	 * title and reloads the quick links.
	 */
	public void showRenameQuickLinkDialog(final int quickLinkId) {
		InputTextDialog dialog = InputTextDialog.newInstance(AppState.storageHelper.getQuickLink(quickLinkId).name,
				AppState.mainContext, R.string.quickLinksView_renameQuickLink, R.string.quickLinksView_renameQuickLink,
				false);
		dialog.setListener(new InputTextDialog.InputTextListener() {
			@Override
			public void onTextEntered(String text, int which) {
				AppState.storageHelper.setQuickLinkTitle(quickLinkId, text);
				startDashboardRefresh();
			}
		});
		dialog.show(getFragmentManager(), RENAME_QUICK_LINK_DIALOG_TAG);
	}

	/**
	 * Order matters here: the launch mode is read from the extras before the layout check, the
	 * theme and window colour are applied before super.onCreate so the first frame uses them, and
	 * the toolbar becomes the support action bar before initDrawer builds the toggle on it. A
	 * layout id of 0 returns right after super.onCreate.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Storage permission is requested on API levels below 34, and on any level while read
		// permission is not yet recorded.
		if (Build.VERSION.SDK_INT < 34 || !AppState.readPermissionGranted) {
			Utils.requestStoragePermission(this);
		}
		// Registers this activity in the shared list that isLastActivityInStack counts; onDestroy
		// removes it again.
		AppState.prefsHolder.push(this);

		if (getIntent() != null && getIntent().getExtras() != null) {
			try {
				// A missing or non-int extra is ignored and the default launch mode kept.
				launchMode = getIntent().getExtras().getInt("isFromPickIntent");
			} catch (Exception e) {
			}
		}
		// A wallpaper pick request overrides any launch mode taken from the extras.
		if (getIntent() != null && getIntent().getBooleanExtra("pickForWallpaper", false)) {
			launchMode = BaseActivity.modeThird;
		}

		if (getLayoutResId() == 0) {
			super.onCreate(savedInstanceState);
			return;
		}

		handler = new Handler();
		setTheme(ThemeHelper.getThemeStyle(getThemeVariant()));
		applyPendingSettings();
		applyWindowBackground();

		super.onCreate(savedInstanceState);
		setContentView(getLayoutResId());

		toolbar = (Toolbar) findViewById(R.id.toolbarAB);
		setSupportActionBar(toolbar);
		applyToolbarColor(toolbar);

		DrawerLayout layout = (DrawerLayout) findViewById(R.id.drawer_layout);
		if (layout != null) {
			layout.setStatusBarBackgroundColor(ThemeHelper.getBlendedBackgroundColor());
		}

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayOptions(getSupportActionBar().getDisplayOptions() | 0x10);

		if (hasDrawer()) {
			initDrawer(true);
		} else if (layout != null) {
			layout.setDrawerLockMode(androidx.drawerlayout.widget.DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		}

		handleFirstStart();
		Utils.applyScreenSettings(this);
		// Sets the drag edge zone from the start, before the drawer has ever opened.
		setDrawerEdgeSize(edgeSize);
		checkSettingsVersion();

		// When external storage is not mounted, managed dialog 13 is shown through the activity's
		// dialog API.
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			showDialog(13);
		}

		// Posted because the options menu is created after onCreate; when this runs
		// toggleSearchView can usually find the search item, and it returns quietly if the menu is
		// still missing.
		handler.post(new Runnable() {
			@Override
			public void run() {
				toggleSearchView(true);
			}
		});

		updateAppIcon();
		hasDrawer();
		if (hasDrawer()) {
			View heroBackground = findViewById(R.id.heroImageBackgroundView);
			heroBackground.setBackgroundColor(ThemeHelper.getContrastOverlayColor());
			heroBackground.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					showPopupMenu(v);
					return false;
				}
			});
		}

		// Snaps the hero header to the logo setting without animation.
		animateHeroHeader(false);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		AppState.prefsHolder.remove(this);

	}

	/**
	 * Stops the receiver registered in onResume; any exception from unregistering is ignored.
	 */
	@Override
	public void onPause() {
		super.onPause();
		try {
			androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
		} catch (Exception e) {
		}
	}

	/**
	 * The search item expands the search view and home toggles the drawer. Other items return
	 * false so subclasses can handle them, and so does home when there is no drawer.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if (item.getItemId() == R.id.searchMenuItem) {
			toggleSearchView(false);
			return true;
		}

        if (!hasDrawer()) {
            return false;
        }

		if (item.getItemId() == android.R.id.home) {
			if (drawerLayout.isDrawerOpen(leftDrawer))
				drawerLayout.closeDrawer(leftDrawer);
			else
				drawerLayout.openDrawer(leftDrawer);

			return true;
		}
		return false;
	}

	/**
	 * The toggle needs configuration changes to keep its icon sized and placed correctly.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Pass any configuration change to the drawer toggle
		if (drawerToggle != null)
			drawerToggle.onConfigurationChanged(newConfig);
	}

	/**
	 * syncState runs after restoring so the toggle icon matches the drawer's restored open or
	 * closed state.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (drawerToggle != null)
			drawerToggle.syncState();
	}

	@Override
	public void onBackPressed() {
		handleBackPress();
	}

	/**
	 * Subclasses return false to let back leave the screen at once instead of asking for a second
	 * press.
	 */
	public boolean canExitOnBack() {
		return true;
	}

	/**
	 * True when this is the only activity held by prefsHolder, so leaving it ends the app.
	 */
	public boolean isLastActivityInStack() {
		return AppState.prefsHolder.activities.size() == 1;
	}

	/**
	 * Clears the toolbar for the expanded search field: hides the title, zeros the content insets
	 * after saving them the first time, and hides every menu item except search after recording
	 * its visibility. Does nothing before the menu exists.
	 */
	public void hideMenuItemsForSearch() {
		if (optionsMenu == null)
			return;
		if (getSupportActionBar() != null)
			getSupportActionBar().setDisplayShowTitleEnabled(false);
		if (toolbar != null) {
			if (savedContentInsetStart == Integer.MIN_VALUE) {
				savedContentInsetStart = toolbar.getContentInsetStart();
				savedContentInsetEnd = toolbar.getContentInsetEnd();
			}
			toolbar.setContentInsetsRelative(0, 0);
			toolbar.setContentInsetsAbsolute(0, 0);
		}
		savedMenuItemVisibility.clear();
		for (int i = 0; i < optionsMenu.size(); i++) {
			MenuItem item = optionsMenu.getItem(i);
			if (item.getItemId() != R.id.searchMenuItem) {
				savedMenuItemVisibility.put(item.getItemId(), item.isVisible());
				item.setVisible(false);
			}
		}
	}

	/**
	 * Undoes hideMenuItemsForSearch: items with a recorded state get it back, others are left as
	 * they are, and the saved insets are restored only when a save exists.
	 */
	public void restoreMenuItems() {
		if (optionsMenu == null)
			return;
		for (int i = 0; i < optionsMenu.size(); i++) {
			MenuItem item = optionsMenu.getItem(i);
			if (item.getItemId() == R.id.searchMenuItem)
				continue;
			Boolean visible = savedMenuItemVisibility.get(item.getItemId());
			if (visible != null)
				item.setVisible(visible);
		}
		savedMenuItemVisibility.clear();
		if (getSupportActionBar() != null)
			getSupportActionBar().setDisplayShowTitleEnabled(true);
		if (toolbar != null && savedContentInsetStart != Integer.MIN_VALUE) {
			toolbar.setContentInsetsRelative(savedContentInsetStart, savedContentInsetEnd);
			toolbar.setContentInsetsAbsolute(savedContentInsetStart, savedContentInsetEnd);
			savedContentInsetStart = Integer.MIN_VALUE;
			savedContentInsetEnd = Integer.MIN_VALUE;
		}
	}

    /**
     * Returns the search view to its collapsed layout: padding removed, magnifier shown, text
     * indented by the magnifier's current width (0 when it is missing) and the edit frame set to
     * full width.
     */
    protected void restoreSearchView(SearchView searchView) {
        if (searchView == null)
            return;
        searchView.setMinimumWidth(0);
        searchView.setMaxWidth(Integer.MAX_VALUE);
        searchView.setTranslationX(0);
        searchView.setPadding(0,
                searchView.getPaddingTop(),
                0,
                searchView.getPaddingBottom());

        ImageView searchMagIcon = (ImageView) searchView.findViewById(SEARCH_MAG_ICON_ID);
        if (searchMagIcon != null)
            searchMagIcon.setVisibility(View.VISIBLE);

        View searchSrcText = (SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text);
        if (searchSrcText != null) {
            int leftInset = (searchMagIcon != null ? searchMagIcon.getWidth() : 0);
            searchSrcText.setPadding(leftInset, searchSrcText.getPaddingTop(), 0, searchSrcText.getPaddingBottom());
        }

        View searchEditFrame = searchView.findViewById(R.id.search_edit_frame);
        if (searchEditFrame != null) {
            android.view.ViewGroup.LayoutParams frameParams = searchEditFrame.getLayoutParams();
            if (frameParams != null) {
                frameParams.width = android.view.ViewGroup.LayoutParams.MATCH_PARENT;
                searchEditFrame.setLayoutParams(frameParams);
            }
        }
    }

    /**
     * Defers styleSearchView to the toolbar's message queue so widths are read after the expanded
     * view has been laid out.
     */
    protected void postSearchViewStyle(SearchView searchView) {
        if (searchView == null)
            return;
        if (toolbar == null)
            return;
        toolbar.post(() -> styleSearchView(searchView));
    }

	/**
	 * close=true clears the query, iconifies the view and restores the toolbar; close=false hides
	 * the other items first, expands the view and styles it once laid out.
	 */
	protected void toggleSearchView(boolean close) {
		if (optionsMenu == null)
			return;
		MenuItem searchMenuItem = optionsMenu.findItem(R.id.searchMenuItem);

		if (searchMenuItem != null) {
            SearchView searchView = (SearchView) androidx.core.view.MenuItemCompat.getActionView(searchMenuItem);
			if (close) {
				searchView.setQuery("", true);
				searchView.setIconified(true);
				restoreSearchView(searchView);
				restoreMenuItems();
			} else {
				hideMenuItemsForSearch();
				searchView.setIconified(false);
				postSearchViewStyle(searchView);
            }
        }
	}

    /**
     * Expanded means the search view is not iconified; false before the menu exists or when the
     * menu has no search item.
     */
    public boolean isSearchViewExpanded() {
        if (optionsMenu == null)
            return false;
        MenuItem searchMenuItem = optionsMenu.findItem(R.id.searchMenuItem);
        if (searchMenuItem != null) {
            SearchView searchView = (SearchView) androidx.core.view.MenuItemCompat.getActionView(searchMenuItem);
            return !searchView.isIconified();
        }
        return false;
    }

	/**
	 * Back handling in priority order: close an expanded search (except on the search screen),
	 * return from nested folders to the folder list when that is pending, then the
	 * press-twice-to-exit sequence for default-launch drawer screens. tagLimit 1 skips straight to
	 * the default back. Every other case falls through to the normal back, running exit cleanup
	 * first when this is the last activity.
	 */
	protected void handleBackPress() {
		if (isSearchViewExpanded() && !(this instanceof SearchActivity)) {
			toggleSearchView(true);
			return;
		}
		if (AppState.tagLimit == 1) {
		} else {
			if (launchMode == BaseActivity.defaultMode) {

				if (listMode == AppState.ViewCategory.NESTED_FOLDERS && nestedFolderBackPending) {
					nestedFolderBackPending = false;
					openFoldersList();
					return;
				}

				if (hasDrawer() && canExitOnBack()) {
					// First press: show the hint after 300 ms, clear the pending flag after 4000
					// ms, and with tagLimit 3 open the drawer too. A second press inside that
					// window finishes the activity with cleanup.
					if (backPressPending == false) {
						backPressPending = true;
						handler.postDelayed(new Runnable() {
							public void run() {
								Toast toast = Toast.makeText(NavigationDrawerBaseActivity.this,
										R.string.general_pressBackToExit, Toast.LENGTH_SHORT);
						toast.show();
							}
						}, BACK_EXIT_DELAY_MS);
						handler.postDelayed(new Runnable() {
							public void run() {
								backPressPending = false;

							}
						}, BACK_RESET_DELAY_MS);

						if (AppState.tagLimit == 3) {
							if (drawerLayout != null) {
								if (leftDrawer != null) {
									drawerLayout.openDrawer(leftDrawer);
								}
							}
						}
					} else {
						finish();
						Utils.cleanupOnExit();
						super.onBackPressed();
					}
					return;
				}
			}
		}
		if (isLastActivityInStack()) {
			Utils.cleanupOnExit();
		}
		super.onBackPressed();
	}

	/**
	 * Opens search without a transition, carrying the launch mode, closes the drawer and resets
	 * viewCount to 0.
	 */
	public void onClickSearchButton(View v) {
		Intent intent = new Intent(this, SearchActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivityWithPickExtra(intent);
		overridePendingTransition(0, 0);
		drawerLayout.closeDrawer(leftDrawer);
		AppState.viewCount = 0;
	}

	/**
	 * Composes a support email with the recipient and subject prefilled, started in a new task.
	 */
	public void onClickContactUsButton(View v) {
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		Uri data = Uri.parse("mailto:");
		emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		emailIntent.setData(data);
		emailIntent.setType("vnd.android.cursor.item/email");

		String[] TO = {SUPPORT_EMAIL};

		emailIntent.putExtra(Intent.EXTRA_EMAIL, TO);
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, "App problem and/or suggestion");

		startActivity(emailIntent);
	}

	/**
	 * Opens the forum address in a browser; any failure, such as no app able to handle it, is
	 * swallowed and the drawer stays open.
	 */
	public void onClickHelpButton(View v) {
		try {
			Intent browserIntent = new Intent(Intent.ACTION_VIEW);
			browserIntent.setData(Uri.parse(AppState.developerForumUrl));
			startActivity(browserIntent);
			drawerLayout.closeDrawer(leftDrawer);
		} catch (Exception e) {
	}
	}

	public void onClickSettingsButton(View v) {
		openSettings();
	}

	/**
	 * The drawer is closed 1000 ms later, after the settings screen has been started.
	 */
	protected void openSettings() {
		Utils.openSettingsActivity(this);

		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				drawerLayout.closeDrawer(leftDrawer);
			}
		}, DRAWER_OPEN_DELAY_MS);
	}

	/**
	 * Toggles the panel by its current visibility; the arrow rotates 180 to 0 when collapsing and
	 * 0 to 180 when expanding.
	 */
	public void onClickCollapseQuickLinksButton(View v) {
		if (quickLinksContent.getVisibility() == View.VISIBLE) {
			QuickLinksCollapseAnimator c = new QuickLinksCollapseAnimator();
			handler.postDelayed(c, 0);
			rotateCollapseButton(true);
		} else {
			expandQuickLinks();
			rotateCollapseButton(false);
		}
	}

	/**
	 * Stores the menu for the search helpers, keeps the other items in step with the search item's
	 * expand and collapse, and routes submits to onSearchSubmitted. After the subclass hook adds
	 * its items, the close and search icons are swapped for themed ones and the hint becomes the
	 * search icon between spaces.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		optionsMenu = menu;
		MenuItem searchMenuItem = optionsMenu.findItem(R.id.searchMenuItem);

		if (searchMenuItem != null) {
			androidx.core.view.MenuItemCompat.setOnActionExpandListener(searchMenuItem,
                    new androidx.core.view.MenuItemCompat.OnActionExpandListener() {
				@Override
				public boolean onMenuItemActionCollapse(MenuItem item) {
					restoreMenuItems();
					return true;
				}

				@Override
				public boolean onMenuItemActionExpand(MenuItem item) {
					hideMenuItemsForSearch();
					return true;
                }
            });

            ((SearchView) androidx.core.view.MenuItemCompat.getActionView(searchMenuItem)).setOnQueryTextListener(new SearchView.OnQueryTextListener() {
				// Returning false on text changes leaves them to the default handling; only
				// submits are acted on.
				@Override
				public boolean onQueryTextChange(String newText) {
					return false;
				}

				@Override
				public boolean onQueryTextSubmit(String query) {
					onSearchSubmitted();
					return true;
				}
			});
		}
		onPrepareSearchMenu(menu);

		if (searchMenuItem != null) {
            SearchView searchView = (SearchView) androidx.core.view.MenuItemCompat.getActionView(searchMenuItem);
            searchView.setMaxWidth(Integer.MAX_VALUE);
			Drawable d = ThumbnailFactory.createIcon(this, AppState.sessionSettings.searchCloseIconRes);
			ImageView closeIcon = (ImageView) searchView.findViewById(SEARCH_CLOSE_BUTTON_ID);
			closeIcon.setImageDrawable(d);

			d = ThumbnailFactory.createIcon(this, AppState.sessionSettings.searchIconRes);
			ImageView searchIcon = (ImageView) searchView.findViewById(R.id.search_button);
			searchIcon.setImageDrawable(d);

            TextView searchText = (SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text);
            SpannableStringBuilder ssb = new SpannableStringBuilder(SEARCH_HINT_SPACE);
            int iconSize = (int) (searchText.getTextSize() * SEARCH_HINT_ICON_SIZE_FACTOR);
            // The same drawable instance just set on the search button is given the hint icon size
            // here.
            d.setBounds(0, 0, iconSize, iconSize);
            ssb.setSpan(new android.text.style.ImageSpan(d), SEARCH_HINT_SPAN_START, SEARCH_HINT_SPAN_END, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			searchText.setHint(ssb);
		}

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Hook run when a query is submitted; empty here.
	 */
	public void onSearchSubmitted() {
	}

	/**
	 * Hook for subclasses to adjust the menu before the search icons are themed; empty here.
	 */
	public void onPrepareSearchMenu(Menu menu) {

	}

	/**
	 * Passes -1 so each label looks up its own count type from its tag.
	 */
	public void refreshItemCounts() {
		for (int i = 0; i < numberOfItemsViews.size(); i++) {
			TextView tv = numberOfItemsViews.get(i);
			setItemCount(tv, -1);
		}
	}

	/**
	 * Maps a drawer entry id to the scanner's count; ids without a count, e.g. 2, 11 or 16, give
	 * -1, which leaves the label blank.
	 */
	public int getItemCountForType(int type) {
		switch (type) {
        case 1:
				return AppState.mediaScanner.folderCount;
        case 3:
				return AppState.mediaScanner.albumCount;
        case 4:
				return AppState.mediaScanner.tagCount;
        case 5:
				return AppState.mediaScanner.ratingCount;
        case 6:
				return AppState.mediaScanner.favoriteCount;
        case 7:
				return AppState.mediaScanner.protectedFolderCount;
        case 8:
				return AppState.mediaScanner.videoCount;
        case 9:
				return AppState.mediaScanner.placesCount;
        case 10:
				return AppState.mediaScanner.allMediaCount;
        case 12:
				return AppState.mediaScanner.outOfSyncCount;
        case 13:
				return AppState.mediaScanner.mapCount;
        case 14:
				return AppState.mediaScanner.cloudCount;
        case 15:
				return AppState.mediaScanner.recycleBinCount;
			}
		return -1;
	}

	/**
	 * A pending restart relaunches MainActivity in a cleared task and finishes this one; otherwise
	 * the theme and settings are reapplied, the receiver registered and the quick links refreshed.
	 * The server message check and hiding the progress bar run in both cases.
	 */
	@Override
	public void onResume() {
		super.onResume();

		if (!hasDrawer()) {
			lockDrawerClosed();
		}

		if (AppState.restartRequired) {
			AppState.restartRequired = false;

			Intent intent = new Intent(this, MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			finish();
			startActivityWithPickExtra(intent);
		} else {
			setTheme(ThemeHelper.getThemeStyle(getThemeVariant()));
			applyPendingSettings();

			registerBroadcastReceiver();
			refreshQuickLinks();
        }

		new ServerMessage().refreshIfDue();

		setProgressBarVisibility(false);
	}

	public void onClickBuyPremiumButton(View v) {
		Utils.openPurchaseScreen(this);
	}

	/**
	 * Refreshes the offers and shows the active offer text, falling back to a fixed label when
	 * there is none or it is empty.
	 */
	public void updatePremiumLabel() {
		AppState.cloudSettings.refreshOffers();
        TextView premiumTextView = (TextView) findViewById(R.id.premiumTextView);
		if (premiumTextView != null) {
            String label = AppState.cloudSettings.getActiveOfferText();
			if (label == null || label.isEmpty())
				label = "Premium / Remove ads";
			premiumTextView.setText(label);
		}
	}

	/**
	 * Extra key for the shortcut type carried by the intent the shortcut launches.
	 */
	private static final String SHORTCUT_TYPE_EXTRA = "shortcutType";

	/**
	 * ShortcutCreationHost entry point; the arguments are passed on in the same order to
	 * createLauncherShortcut.
	 */
	@Override
	public void addHomeShortcut(int category, String name, String filePath, String thumbPath, int kind, int subValue,
			int intentShortcutType, int extra, int viewMode) {
		createLauncherShortcut(category, name, filePath, thumbPath, kind, subValue, intentShortcutType, extra, viewMode);
	}

	
	/**
	 * Builds a launcher shortcut that reopens MainActivity in a cleared task with extras naming
	 * the target. The arguments land in extras by position: category as shortcutId, model as
	 * shortcutValue, capturedBy as viewType and sessionStart as nestedFolderLevel. The icon is the
	 * thumbnail, then for type 5 the folder's thumbnail, then the launcher icon, drawn into a
	 * square of the launcher's large icon size.
	 */
	public void createLauncherShortcut(int category, String name, String path, String thumbPath, int mediaType, int model,
			int intentShortcutType, int sessionStart, int capturedBy) {

		ActivityManager mngr = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		int iconSize = mngr.getLauncherLargeIconSize();

		Intent s;

			s = new Intent(getApplicationContext(), MainActivity.class);
			s.setAction(Intent.ACTION_MAIN);
			s.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			s.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			s.putExtra(SHORTCUT_TYPE_EXTRA, intentShortcutType);
			s.putExtra("shortcutPath", path);
			s.putExtra("shortcutId", category);
			s.putExtra("shortcutValue", model);
			s.putExtra("viewType", capturedBy);
			s.putExtra("nestedFolderLevel", sessionStart);

		Intent shortcutIntent = new Intent();
		shortcutIntent.setAction("android.intent.action.CREATE_SHORTCUT");
		shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, s);
		shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);

		Bitmap bitmap = AppState.sessionHelper.getBitmap(thumbPath, mediaType, null, Utils.getThumbnailOptions());

		// Only type 5 shortcuts fall back to the folder's own thumbnail.
		if ((bitmap == null) && (intentShortcutType == 5)) {
			ImageResult imageRef = AppState.storageHelper.getFolderThumbnail(path);
			bitmap = AppState.sessionHelper.getBitmap(imageRef.getSourcePath(), imageRef.getSourceId(), null, Utils.getThumbnailOptions());
		}

		if (bitmap == null) {
			bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
		}

		// The source bitmap is scaled to fill the whole square, so a non-square source is
		// stretched, e.g. 400x300 drawn into 192x192.
		Bitmap rotatedBitmap = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888);
		Canvas bg = new Canvas(rotatedBitmap);
		Paint paint = new Paint();

		if (bitmap != null)
			bg.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()),
					new Rect(0, 0, iconSize, iconSize), paint);

		bitmap = rotatedBitmap;

		shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, bitmap);

		// Pinned shortcuts need API 26
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Each request gets a random id, so pinning the same target twice gives two separate
			// shortcuts. Where pinning is not supported, and below API 26, the legacy install
			// broadcast is sent instead.
			ShortcutManager mgr = getSystemService(ShortcutManager.class);
			if (mgr.isRequestPinShortcutSupported()) {
				ShortcutInfo pinShortcutInfo = new ShortcutInfo.Builder(this, UUID.randomUUID().toString())
						.setIcon(Icon.createWithBitmap(rotatedBitmap)).setShortLabel(name).setIntent(s).build();

				mgr.requestPinShortcut(pinShortcutInfo, null);
		} else {
				Toast.makeText(this, "Shortcut pinning not supported", Toast.LENGTH_LONG).show();
				shortcutIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
				getApplicationContext().sendBroadcast(shortcutIntent);
		}
		} else {
			shortcutIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
			getApplicationContext().sendBroadcast(shortcutIntent);
			Toast.makeText(this, "Shortcut created", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Launches with no folder pick and request code 0.
	 */
	public static void startFromPickIntent(Context context, Intent intent, int launchMode) {
		startFromPickIntentWithFolder(context, intent, launchMode, false, 0);
	}

	public static void startFromPickIntentWithFolder(Context context, Intent intent, int launchMode,
			boolean isFromFolder, int requestCode) {
		launchIntentWithFlags(context, intent, launchMode, isFromFolder, requestCode, false);
	}

	/**
	 * Stores the launch mode and request code as extras. A folder pick that does not forward
	 * results is started for a result, which needs the context to be an Activity; otherwise it is
	 * a plain start, with FLAG_ACTIVITY_FORWARD_RESULT when forwarding so the result goes to the
	 * caller's caller.
	 */
	public static void launchIntentWithFlags(Context context, Intent intent, int launchMode, boolean isFromFolder,
			int requestCode, boolean forwardResult) {
		intent.putExtra("isFromPickIntent", launchMode);
		intent.putExtra("requestCode", requestCode);
		if (isFromFolder) {
			intent.putExtra("isFromPickFolder", isFromFolder);
		}
		if (isFromFolder && !forwardResult) {
			((Activity) context).startActivityForResult(intent, requestCode);
		} else {
			if (forwardResult) {
				intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
			}
			context.startActivity(intent);
		}
	}

	/**
	 * Request 11 keeps read and write access to the chosen tree across restarts; 8 with OK
	 * rebuilds the drawer; 7 re-animates the hero header after 200 ms; 1010 is the bookmark editor
	 * started by openCustomizeBookmarks and rebuilds the quick links.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 11) {
			if (resultCode == RESULT_OK) {
				Uri treeUri = data.getData();
				getContentResolver().takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION
						| Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			}
		} else if (requestCode == 8) {
			if (resultCode == RESULT_OK) {
				refreshDrawerContents();
			}
		} else if (requestCode == 7) {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					animateHeroHeader(true);
				}
			}, 200);
		} else if (requestCode == 1010) {
			populateQuickLinks();
		}
	}

	/**
	 * Opens a quick-link tile by its kind: 1 folder, 2 album, 3 tag, 4 rating, 5 nested folder, 6
	 * cloud location. In a ListOfSomethingActivity the list mode, viewCount and dialog helper are
	 * switched in place, the view reset and the item opened; elsewhere ListOfSomethingLauncher
	 * starts a new screen. Any other kind does nothing.
	 */
	@Override
	public void onQuickLinkSelected(QuickLinkRequest quickLinkRequest) {
        if (quickLinkRequest.kind == 1) {
			if (this instanceof ListOfSomethingActivity) {
				ListOfSomethingActivity a = (ListOfSomethingActivity) this;
				a.listMode = AppState.ViewCategory.FOLDERS;
				AppState.viewCount = 1;
				a.dialogHelper = new FolderListMode();
				a.resetView();
				a.refreshAll();
				ListItem listItem = new ListItem();
				listItem.subtitle = new File(quickLinkRequest.path).getName();
				listItem.folderPath = quickLinkRequest.path;
				a.openFolder(listItem, null);
			} else
				ListOfSomethingLauncher.startFolderQuickLink(this, launchMode, quickLinkRequest.path, null);
        } else if (quickLinkRequest.kind == 3) {
			if (this instanceof ListOfSomethingActivity) {
				ListOfSomethingActivity a = (ListOfSomethingActivity) this;
				a.listMode = AppState.ViewCategory.TAGS;
				AppState.viewCount = 4;
				a.dialogHelper = new TagListMode();
				a.resetView();
				a.refreshAll();
				ListItem listItem = new ListItem();
				listItem.subtitle = quickLinkRequest.name;
				listItem.itemId = quickLinkRequest.id;
				a.openFolder(listItem, null);
			} else
				ListOfSomethingLauncher.startTagQuickLink(this, launchMode, quickLinkRequest.id, quickLinkRequest.name);
        } else if (quickLinkRequest.kind == 2) {
			if (this instanceof ListOfSomethingActivity) {
				ListOfSomethingActivity a = (ListOfSomethingActivity) this;
				a.listMode = AppState.ViewCategory.ALBUMS;
				AppState.viewCount = 3;
				a.dialogHelper = new AlbumListMode();
				a.resetView();
				a.refreshAll();
				ListItem listItem = new ListItem();
				listItem.subtitle = quickLinkRequest.name;
				listItem.itemId = quickLinkRequest.id;
				a.openFolder(listItem, null);
			} else
				ListOfSomethingLauncher.startAlbumQuickLink(this, launchMode, quickLinkRequest.id, quickLinkRequest.name, false);
        } else if (quickLinkRequest.kind == 4) {
			if (this instanceof ListOfSomethingActivity) {
				ListOfSomethingActivity a = (ListOfSomethingActivity) this;
				a.listMode = AppState.ViewCategory.RATINGS;
				AppState.viewCount = 5;
				a.dialogHelper = new RatingListMode();
				a.resetView();
				a.refreshAll();
				IntValueItem intItem = new IntValueItem();
				intItem.subtitle = quickLinkRequest.name;
				intItem.value = quickLinkRequest.id;
				a.openFolder(intItem, null);
			} else
				ListOfSomethingLauncher.startRatingQuickLink(this, launchMode, quickLinkRequest.id, quickLinkRequest.name);
        }

        // Nested-folder links restart the browse history and rebuild it from the folder path
        // before opening the folder.
        if (quickLinkRequest.kind == 5) {
			quickLinksState.reset();
			if (this instanceof ListOfSomethingActivity) {
				ListOfSomethingActivity a = (ListOfSomethingActivity) this;
				a.listMode = AppState.ViewCategory.NESTED_FOLDERS;
				AppState.viewCount = 2;
				a.dialogHelper = new FolderListMode();
				a.resetView();
				a.refreshAll();
				ListItem listItem = new ListItem();
				listItem.subtitle = new File(quickLinkRequest.path).getName();
				listItem.folderPath = quickLinkRequest.path;
				a.quickLinkSource.update(quickLinkRequest.path, null);
				quickLinksState.restoreFromFilePath(quickLinkRequest.path);
				a.openFolder(listItem, AppState.ViewCategory.NESTED_FOLDERS);

			} else {
				ListOfSomethingLauncher.startNestedFolders(this, quickLinkRequest.path, quickLinkRequest.id, launchMode, false, 0);
            }
        }

        // For cloud links the provider is selected first, and its count picks how the history is
        // rebuilt: 3 rebuilds from the slash-separated path, any other count from the key. The
        // current history entry then becomes quickLinkSource, replacing the value set just above,
        // since a is this activity. Without a key the source and history are cleared.
        if (quickLinkRequest.kind == 6) {
			quickLinksState.reset();
			if (this instanceof ListOfSomethingActivity) {
				ListOfSomethingActivity a = (ListOfSomethingActivity) this;
				a.listMode = AppState.ViewCategory.CLOUD_SERVICES;
				AppState.viewCount = 14;
				a.dialogHelper = new CloudListMode();
				a.resetView();
				a.refreshAll();
				ListItem listItem = new ListItem();
				if (quickLinkRequest.path != null)
					listItem.subtitle = new File(quickLinkRequest.path).getName();
				listItem.folderPath = quickLinkRequest.path;
				a.quickLinkSource.update(quickLinkRequest.path, quickLinkRequest.key);
				a.folderPath = a.quickLinkSource.getFirst();
				drawerSelection.select(quickLinkRequest.id);
				if (quickLinkRequest.key != null) {
					if (drawerSelection.count == 3)
						quickLinksState.restoreFromSlashPath(listItem.folderPath, drawerSelection.kind);
					else
						quickLinksState.restoreFromKeys(quickLinkRequest.key, drawerSelection.kind);
					PathEntry pe = quickLinksState.getCurrent();
					quickLinkSource.update(pe.path, pe.key);
				} else {
					quickLinkSource.update(null, null);
					quickLinksState.reset();
				}
				a.openFolder(listItem, AppState.ViewCategory.CLOUD_SERVICES);
		} else
				ListOfSomethingLauncher.startCloudQuickLink(this, launchMode, quickLinkRequest.id, "some title", quickLinkRequest.path, quickLinkRequest.key);
		}
	}

	/**
	 * Handles a drawer entry id: the cloud selection and browse history are reset first, then each
	 * id switches the current list in place or starts its screen, setting viewCount to match.
	 * Entries 7 and 13 close the drawer, and entry 14 also starts the cloud cache limiter after
	 * 2000 ms.
	 */
	public void onNavItemClicked(int i) {
		drawerSelection.select(0);
		quickLinksState.reset();

        switch (i) {
            case 1: {
				openFoldersList();
                break;
            }
            case 2: {
				openNestedFolders();
                break;
            }
            case 16: {
				ListOfSomethingLauncher.startHierarchicalFolders(this, launchMode);
                break;
            }
            case 3: {
				AppState.viewCount = 3;
				if (this instanceof ListOfSomethingActivity) {
					ListOfSomethingActivity a = (ListOfSomethingActivity) this;
					a.listMode = AppState.ViewCategory.ALBUMS;
					a.dialogHelper = new AlbumListMode();
					a.resetView();
					a.refreshAll();
				} else
					ListOfSomethingLauncher.startAlbums(this, launchMode);
                break;
            }
            case 4: {
				AppState.viewCount = 4;
				if (this instanceof ListOfSomethingActivity) {
					ListOfSomethingActivity a = (ListOfSomethingActivity) this;
					a.listMode = AppState.ViewCategory.TAGS;
					a.dialogHelper = new TagListMode();
					a.resetView();
					a.refreshAll();
				} else
					ListOfSomethingLauncher.startTags(this, launchMode);
                break;
            }
            case 5: {
				AppState.viewCount = 5;
				if (this instanceof ListOfSomethingActivity) {
					ListOfSomethingActivity a = (ListOfSomethingActivity) this;
					a.listMode = AppState.ViewCategory.RATINGS;
					a.dialogHelper = new RatingListMode();
					a.resetView();
					a.refreshAll();
				} else
					ListOfSomethingLauncher.startRatings(this, launchMode);
                break;
            }
            case 6: {
				AppState.viewCount = 6;
				if (this instanceof ListOfSomethingActivity) {
					ListOfSomethingActivity a = (ListOfSomethingActivity) this;
                    a.openFolder(null, AppState.ViewCategory.FAVORITES);
					a.refreshAll();
				} else
					ListOfSomethingLauncher.startFavorites(this, launchMode);
                break;
            }
            case 7: {
				onClickProtectedFoldersButton(null);
				drawerLayout.closeDrawer(leftDrawer);
                break;
            }
            case 8: {
				AppState.viewCount = 8;
				if (this instanceof ListOfSomethingActivity) {
					ListOfSomethingActivity a = (ListOfSomethingActivity) this;
					a.listMode = AppState.ViewCategory.PROTECTED_FOLDERS;
                    a.openFolder(null, AppState.ViewCategory.VIDEOS);
					a.refreshAll();
				} else
					ListOfSomethingLauncher.startVideos(this, launchMode);
                break;
            }
            case 10: {
				AppState.viewCount = 10;
				if (this instanceof ListOfSomethingActivity) {
					ListOfSomethingActivity a = (ListOfSomethingActivity) this;
                    a.openFolder(null, AppState.ViewCategory.ALL_MEDIA);
					a.refreshAll();
				} else
					ListOfSomethingLauncher.startAllMedia(this, launchMode);
                break;
            }
            case 11: {
				AppState.viewCount = 11;
				if (this instanceof ListOfSomethingActivity) {
					ListOfSomethingActivity a = (ListOfSomethingActivity) this;
                    a.openFolder(null, AppState.ViewCategory.OFFLINE_MEDIA);
					a.refreshAll();
				} else
					ListOfSomethingLauncher.startOfflineMedia(this, launchMode);
                break;
            }
            case 12: {
				AppState.viewCount = 12;
				if (this instanceof ListOfSomethingActivity) {
					ListOfSomethingActivity a = (ListOfSomethingActivity) this;
                    a.openFolder(null, AppState.ViewCategory.OUT_OF_SYNC);
					a.refreshAll();
				} else
					ListOfSomethingLauncher.startOutOfSync(this, launchMode);
                break;
            }
            case 15: {
				AppState.viewCount = 15;
				if (this instanceof ListOfSomethingActivity) {
					ListOfSomethingActivity a = (ListOfSomethingActivity) this;
                    a.openFolder(null, AppState.ViewCategory.RECYCLE_BIN);
					a.refreshAll();
				} else
					ListOfSomethingLauncher.startRecycleBin(this, launchMode);
                break;
            }
            case 13: {
				ListOfSomethingLauncher.startMap(this, null, launchMode, false);
				drawerLayout.closeDrawer(leftDrawer);
                break;
            }
            case 14: {
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						CloudCacheLimiterService.startLimiter();
					}
				}, BUY_PREMIUM_NAV_DELAY_MS);

				AppState.viewCount = 14;
				if (this instanceof ListOfSomethingActivity) {
					ListOfSomethingActivity a = (ListOfSomethingActivity) this;
					a.listMode = AppState.ViewCategory.CLOUD_SERVICES;
					a.dialogHelper = new CloudListMode();
					a.resetView();
					a.refreshAll();
				} else
					ListOfSomethingLauncher.startCloudServices(this, launchMode);
                break;
            }
		}
	}

	/**
	 * Switches to the flat folder list; also the target of back from nested folders.
	 */
	public void openFoldersList() {
		AppState.viewCount = 1;
		if (this instanceof ListOfSomethingActivity) {
			ListOfSomethingActivity a = (ListOfSomethingActivity) this;
			a.listMode = AppState.ViewCategory.FOLDERS;
			a.dialogHelper = new FolderListMode();
			a.resetView();
			a.refreshAll();
		} else
			ListOfSomethingLauncher.startFolders(this, launchMode);
	}

	/**
	 * Needs the premium unlock; without it the purchase prompt is shown and nothing else changes.
	 */
	public void openNestedFolders() {
        if (!PurchaseCache.isUnlocked()) {
			Utils.showPremiumPrompt(this);
			return;
		}
		AppState.viewCount = 2;
		if (this instanceof ListOfSomethingActivity) {
			ListOfSomethingActivity a = (ListOfSomethingActivity) this;
			a.resetFolderSelection();
            a.openFolder(null, AppState.ViewCategory.NESTED_FOLDERS);
			a.refreshAll();
		} else
			ListOfSomethingLauncher.startNestedFoldersDefault(this, null, 1, launchMode, false, 0);
	}

	/**
	 * Carries the launch mode to the next screen so a pick flow continues there.
	 */
	public void startActivityWithPickExtra(Intent intent) {
		intent.putExtra("isFromPickIntent", launchMode);
		startActivity(intent);
	}

	/**
	 * HtmlDialogFragment reports its request id here (button code 3); the drawer's one dialog
	 * result is the premium request, so it is handled as one.
	 */
	@Override
	public void onDialogResult(int requestId) {
		onPremiumRequired(requestId);
	}

	/**
	 * Only type 1 opens the upgrade dialog; other types are ignored.
	 */
	@Override
	public void onPremiumRequired(int premiumType) {
        if (premiumType == 1) {
			showUpgradeDialog();
		}
	}

	/**
	 * Shown only while the purchase is not unlocked.
	 */
	public void showUpgradeDialog() {
        if (!PurchaseCache.isUnlocked()) {
			HtmlDialogFragment upgradeDialog = (HtmlDialogFragment) HtmlDialogFragment.createDialog(
					AppState.getResourceString(R.string.general_upgrade), 2, 0, 1, 2, 0);

			upgradeDialog.show(getFragmentManager(), UPGRADE_DIALOG_TAG);
		}
	}

	/**
	 * Shows or hides the panel and its divider, records the state in AppState.quickLinksCollapsed
	 * and saves all settings, so refreshDrawerContents restores the same state next time.
	 */
	public void setQuickLinksVisible(boolean visible) {
		final View quickLinksDivider = findViewById(R.id.quickLinksDivider);

		if (!visible) {
			quickLinksContent.setVisibility(View.GONE);
            AppState.quickLinksCollapsed = true;
			quickLinksDivider.setVisibility(View.GONE);
		} else {
			quickLinksContent.setVisibility(View.VISIBLE);
			AppState.quickLinksCollapsed = false;
			quickLinksDivider.setVisibility(View.VISIBLE);
			quickLinksContent.getParent().requestLayout();
		}

		BrightnessHelper.saveAllSettings(this);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		return super.onCreateDialog(id);
	}

	/**
	 * Header plus edit-list and hide-item entries for the drawer.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		menu.setHeaderTitle(AppState.getResourceString(R.string.navDrawer_navDrawer));
		menu.add(0, R.id.navDrawerEditListMenuItem, 0, AppState.getResourceString(R.string.navDrawer_editList));
		menu.add(0, R.id.navDrawerHideItemMenuItem, 0, AppState.getResourceString(R.string.navDrawer_hideItem));
	}

	/**
	 * Quick-link entries carry the quick link id in the menu item's group id. Delete and rename
	 * return true; the other handled items still return false. Hiding an entry needs the unlock,
	 * then unchecks the item at contextItemIndex, saves and rebuilds the drawer.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.deleteQuickLinkMenuItem) {
			AppState.storageHelper.deleteQuickLink(item.getGroupId());
			return true;
		}
		if (item.getItemId() == R.id.renameQuickLinkMenuItem) {
			showRenameQuickLinkDialog(item.getGroupId());
			return true;
		}
		if (item.getItemId() == R.id.customizeQuickLinksMenuItem) {
			openCustomizeBookmarks();
		} else if (item.getItemId() == R.id.navDrawerEditListMenuItem) {
			Utils.openNavDrawerSettings(this, null);
		} else if (item.getItemId() == R.id.navDrawerHideItemMenuItem) {
			if (!PurchaseCache.isUnlocked()) {
				Utils.showPremiumPrompt(this);
				return true;
			}
			AppState.mediaScanner.uncheckItem(contextItemIndex);
			AppState.mediaScanner.saveItems();
			refreshDrawerContents();
		}
		return false;
	}

	/**
	 * Handles only request 1013. A grant (result 0, PackageManager.PERMISSION_GRANTED) is recorded
	 * and the storage helper initialised; a denial or empty result shows an explanation once, and
	 * both dismissing it and pressing OK ask again.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode != 1013) {
			return;
		}
		if (grantResults.length > 0 && grantResults[0] == 0) {
			AppState.readPermissionGranted = true;
			BrightnessHelper.saveReceivedPermission(this, true);
			AppState.initStorageHelper(null);
		} else {
			if (permissionDialogShown) {
				return;
			}
			permissionDialogShown = true;
			MessageDialog dialog = (MessageDialog) MessageDialog.newInstanceFromResources(
					R.string.general_permissionDenied,
					R.string.general_errorPermissionToReadFoldersNeeded);
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface d) {
					Utils.requestStoragePermission(NavigationDrawerBaseActivity.this);
				}
			});
			dialog.setPositiveButtonNoDismiss(R.string.general_ok, new ClickAction() {
				@Override
				public void perform() {
					Utils.requestStoragePermission(NavigationDrawerBaseActivity.this);
					dialog.dismiss();
				}
			});
			dialog.show(getSupportFragmentManager(), CUSTOMIZABLE_DIALOG_TAG);
		}
	}

	/**
	 * Popup for the drawer header and long-pressed entries: -1 opens drawer settings, and -2 or -3
	 * toggles the logo, which one depending on hideLogo. Toggling needs the unlock; it saves the
	 * setting and animates the header.
	 */
	public void showPopupMenu(View view) {
		PopupMenu popupMenu = new PopupMenu(this, view);
		Menu menu = popupMenu.getMenu();
		menu.add(0, -1, 0, AppState.getResourceString(R.string.navigationDrawer_customize));
		if (AppState.hideLogo) {
			menu.add(0, -2, 0, AppState.getResourceString(R.string.navigationDrawer_showLogo));
		} else {
			menu.add(0, -3, 0, AppState.getResourceString(R.string.navigationDrawer_hideLogo));
		}
		popupMenu.show();
		popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				int itemId = item.getItemId();
				if (itemId != -3 && itemId != -2) {
					if (itemId == -1) {
						Utils.openNavDrawerSettings(NavigationDrawerBaseActivity.this, null);
					}
				} else if (PurchaseCache.isUnlocked()) {
					AppState.hideLogo = !AppState.hideLogo;
					Utils.applyLogoSetting(NavigationDrawerBaseActivity.this);
					BrightnessHelper.saveAllSettings(NavigationDrawerBaseActivity.this);
					animateHeroHeader(true);
				} else {
					Utils.showPremiumPrompt(NavigationDrawerBaseActivity.this);
				}
				return true;
			}
		});
	}

	/**
	 * Runs a 250 ms rotation of the arrow: 0 to 180 for expanding, 180 to 0 for collapsing. The
	 * view's own rotation is reset to 0 first and fillAfter keeps the end angle, so the final
	 * angle comes from the animation alone.
	 */
	public void rotateCollapseButton(boolean reverse) {
        final ImageView imageView = (ImageView) findViewById(R.id.collapseQuickLinkButton);
		Animation ra;

		if (!reverse)
			ra = new RotateAnimation(0f, 180f, Animation.RELATIVE_TO_SELF, QUICK_LINKS_COLLAPSE_PIVOT_X, Animation.RELATIVE_TO_SELF,
					QUICK_LINKS_COLLAPSE_PIVOT_Y);
		else
			ra = new RotateAnimation(180f, 0f, Animation.RELATIVE_TO_SELF, QUICK_LINKS_COLLAPSE_PIVOT_X, Animation.RELATIVE_TO_SELF,
					QUICK_LINKS_COLLAPSE_PIVOT_Y);

		ra.setDuration(COLLAPSE_ICON_ANIMATION_DURATION_MS);
		ra.setRepeatCount(0);
		ra.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});
		imageView.setRotation(0f);
		ra.setFillAfter(true);
		imageView.startAnimation(ra);
	}

	/**
	 * Cloud provider chosen through a quick link: kind is its id, 0 for none, and count is the
	 * provider info's size, 0 when the provider is not found.
	 */
	public static class DrawerSelection {
		int kind;
        int count;

		public void set(int kind, int count) {
			this.kind = kind;
			this.count = count;
		}

		public void select(int pathType) {
			if (pathType == 0) {
				set(pathType, 0);
			} else {
				ImageDatabaseHelper.PhotoInfo pi = AppState.storageHelper.getCloudProvider(pathType);
				set(pathType, (pi != null ? pi.size : 0));
			}
		}
	}

    /**
     * Writes the formatted count for countType, or for the type in the view's tag when countType
     * is -1; types without a count get empty text.
     */
    public void setItemCount(TextView view, int countType) {
        if (decimalFormat == null)
            initDecimalFormat();
        if (countType == -1)
            countType = (Integer) view.getTag();

        if (getItemCountForType(countType) != -1)
            view.setText(decimalFormat.format(getItemCountForType(countType)));
        else
            view.setText("");
    }

    /**
     * Premium-only; the result comes back to onActivityResult with request 1010.
     */
    void openCustomizeBookmarks() {
        if (!PurchaseCache.isUnlocked()) {
			Utils.showPremiumPrompt(this);
            return;
        }

        Intent intent = new Intent(this, CustomizeBookmarksActivity.class);
        startActivityForResult(intent, 1010);
    }

	public boolean hasPremium() {
		return true;
	}

	@Override
	public boolean isToolbarTranslucent() {
		return false;
	}

	/**
	 * Status bar height in pixels from the platform dimension, or 0 when the resource is not
	 * found.
	 */
	public int getStatusBarHeight() {
		int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0)
			result = getResources().getDimensionPixelSize(resourceId);
		return result;
	}

	/**
	 * Static so the migration's worker thread holds no reference to the activity.
	 */
	private static void runBackgroundRefresh() {
		AppState.storageHelper.resetProcessedImages();
	}

    /**
     * Created once and cached, so a later collapseIconColor change is not picked up by this
     * activity.
     */
    public Drawable getCollapseIcon() {
        if (collapseIcon == null) {
            collapseIcon = ThumbnailFactory.createTintedIcon(NavigationDrawerBaseActivity.this,
                    R.raw.svg_menu_down2, AppState.sessionSettings.collapseIconColor);
        }
        return collapseIcon;
	}

	/**
	 * Tints the footer icons present in the layout; missing views are skipped, and the premium
	 * crown is always opaque white.
	 */
	public void updateNavIcons() {
		ImageView b = ((ImageView) findViewById(R.id.settingImageView));
		if (b != null) {
            Drawable iconDrawable = ThumbnailFactory.createTintedIcon(this, R.raw.gear, AppState.sessionSettings.tintColor);
			b.setImageDrawable(iconDrawable);
		}

		b = ((ImageView) findViewById(R.id.contactUsImageView));
		if (b != null) {
            Drawable iconDrawable = ThumbnailFactory.createTintedIcon(this, R.raw.mail, AppState.sessionSettings.tintColor);
			b.setImageDrawable(iconDrawable);
		}

		b = ((ImageView) findViewById(R.id.searchImageView));
		if (b != null) {
            Drawable iconDrawable = ThumbnailFactory.createTintedIcon(this, R.raw.search, AppState.sessionSettings.tintColor);
			b.setImageDrawable(iconDrawable);
		}

		b = ((ImageView) findViewById(R.id.premiumImageView));
		if (b != null) {
            Drawable iconDrawable = ThumbnailFactory.createTintedIcon(this, R.raw.svg_crown, 0xFFFFFFFF);
			b.setImageDrawable(iconDrawable);
		}
	}

	/**
	 * Sizes the drawer header to the logo setting, only when there is a drawer and premium is
	 * unlocked. reload=false snaps the logo visibility and height; reload=true animates, and
	 * returns early when the header already has the target size, e.g. logo hidden and height
	 * already at or below the collapsed height.
	 */
	public void animateHeroHeader(boolean reload) {
		if (!hasDrawer()) {
			return;
		}
		if (!PurchaseCache.isUnlocked())
			return;

		int targetHeroHeight = Math.abs((int) getResources().getDimension(R.dimen.drawerTopMargin));
		int heroHeight = Math.abs((int) getResources().getDimension(R.dimen.heroImageHeight));
		ImageView appIconView = (ImageView) findViewById(R.id.appIconView);
		RelativeLayout heroImageRelativeLayout = (RelativeLayout) findViewById(R.id.heroImageRelativeLayout);
		int currentHeight = heroImageRelativeLayout.getHeight();

		if ((currentHeight <= targetHeroHeight && AppState.hideLogo && reload))
			return;
		if ((currentHeight > targetHeroHeight && !AppState.hideLogo && reload))
			return;

		if (!reload) {
			if (AppState.hideLogo) {
				((ImageView) findViewById(R.id.appIconView)).setVisibility(View.INVISIBLE);
				((ImageView) findViewById(R.id.logoImageView)).setVisibility(View.INVISIBLE);
				heroImageRelativeLayout.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, targetHeroHeight));

			} else {
				((ImageView) findViewById(R.id.appIconView)).setVisibility(View.VISIBLE);
				((ImageView) findViewById(R.id.logoImageView)).setVisibility(View.VISIBLE);
				heroImageRelativeLayout.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, heroHeight));
			}
		} else {

        ImageView appIcon = (ImageView) findViewById(R.id.appIconView);
        ImageView logoImageView = (ImageView) findViewById(R.id.logoImageView);

        android.view.animation.AlphaAnimation a;
        android.view.animation.AlphaAnimation a2;

			ViewResizeAnimation anim3;
			// Hiding fades both icons out over 300 ms while the header shrinks from its current
			// height to the collapsed height over 500 ms after 100 ms; showing grows the header
			// from the collapsed to the full height and fades the icons in after 300 ms.
			if (AppState.hideLogo) {
				a = new android.view.animation.AlphaAnimation(1, 0);
				a.setDuration(300);

				a2 = new android.view.animation.AlphaAnimation(1, 0);
				a2.setDuration(300);

				appIcon.setVisibility(View.VISIBLE);
				logoImageView.setVisibility(View.VISIBLE);

				anim3 = new ViewResizeAnimation(heroImageRelativeLayout, heroImageRelativeLayout.getHeight(),
						targetHeroHeight, true, false);
				anim3.setStartOffset(100);
				anim3.setDuration(500);
			} else {
				a = new android.view.animation.AlphaAnimation(0, 1);
				a.setDuration(300);

				a2 = new android.view.animation.AlphaAnimation(0, 1);
				a2.setDuration(300);

				appIcon.setVisibility(View.INVISIBLE);
				logoImageView.setVisibility(View.INVISIBLE);
				a.setStartOffset(300);
				a2.setStartOffset(300);
				anim3 = new ViewResizeAnimation(heroImageRelativeLayout, targetHeroHeight, heroHeight, false, false);
				anim3.setDuration(500);
			}
			// Fill before and after hold each alpha at its start value during the offset and at
			// its end value once finished.
			a.setFillBefore(true);
			a.setFillAfter(true);
			a2.setFillBefore(true);
			a2.setFillAfter(true);

			appIcon.startAnimation(a);
			logoImageView.startAnimation(a2);

			heroImageRelativeLayout.startAnimation(anim3);
		}
	}

}
