/*
 * Full-screen viewer screen for a list of images. It builds the list from one of several sources:
 * a list kept across a configuration change, the folder of an externally opened file, a list
 * handed over in GlobalSettings.pendingImages, or a database query from the launch extras. It
 * gives the list to the ImageViewer and keeps a film strip, an info panel and a rating panel in
 * step with the viewer's current position. Three loader threads are created in onCreate, attached
 * to the viewer, and quit in onDestroy. Deletes, copies and ratings are passed to LongTaskService
 * or MediaUtils and show a progress dialog; the local broadcast receiver, registered in onResume
 * and removed in onPause, dismisses that dialog when a task finishes and routes the task type to
 * onTaskFinished. A Handler drives the slideshow by reposting slideshowRunnable, and toolbar,
 * system bars and panels are shown or hidden together.
 */
package com.evsario.photo.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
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
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.print.PrintHelper;

import b3.ActionBarHost;
import b3.FilmStripActions;
import b3.ImageActions;

import com.adobe.internal.xmp.XMPMetaFactory;
import com.cocosw.undobar.UndoBarController;
import com.drew.imaging.ImageMetadataReader;
import com.drew.imaging.ImageProcessingException;
import com.drew.metadata.xmp.XmpDirectory;
import com.evsario.photo.FilmStrip;
import com.evsario.photo.FolderNavigator;
import com.evsario.photo.GlobalSettings;
import com.evsario.photo.ImageLoaderThread;
import com.evsario.photo.ImageViewer;
import com.evsario.photo.InfoPanelView;
import com.evsario.photo.MediaRef;
import com.evsario.photo.MediaUtils;
import com.evsario.photo.MyHorizontalScrollView;
import com.evsario.photo.MyVerticalScrollView;
import com.evsario.photo.PromptFactory;
import com.evsario.photo.R;
import com.evsario.photo.RatingAndFavoriteView;
import com.evsario.photo.Services.LongTaskService;

import h3.ImageDecodeException;
import h3.OrientationListener;
import h3.ViewSlideAnimation;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import k2.ImageItem;
import k2.ImageSorter;

import q2.IconTheme;
import q2.SortConfig;
import q2.TileThread;
import q2.ShareTarget;

import x2.DetailsDialog;
import x2.InfoDialog;
import x2.MediaViewerSettingsDialog;
import x2.ProgressDialogFragment;
import x2.RenameDialog;

import app.billing.PurchaseCache;

public class ViewImageActivity extends NavigationDrawerBaseActivity
		implements ImageActions, FilmStripActions, OrientationListener.Callback, ActionBarHost {
	/**
	 * Snapshot passed from onRetainCustomNonConfigurationInstance to the next onCreate across a
	 * configuration change, so the image list, position, thumbnails and chrome state survive
	 * without reloading. thumbnailCache is null when images are fitted to the screen, and onCreate
	 * then keeps the viewer's own cache.
	 */
	static class RetainedState {
		int position;
		public ArrayList<ImageItem> images = null;
		public HashMap<String, Bitmap> thumbnailCache = new HashMap<>();
		/**
		 * Filled from the viewer when state is retained; zoomMode is None unless the viewer
		 * reported a saved zoom.
		 */
		public ImageViewer.ZoomMode zoomMode;
		public float zoomScale = 0;
		ProgressDialogFragment progressDialog;
		/**
		 * Read by onCreate: false makes the next instance start with system bars hidden and the
		 * toolbar invisible.
		 */
		public boolean chromeVisible = true;
		public boolean orientationLocked = false;
	}

	/**
	 * Query passed in the launch extras. It loads the list when no images were handed over, and
	 * reloads it for shortcut launches when the folder scanner reports changes.
	 */
	private String noThumbsSqlQuery;

	/**
	 * Set from the launch extras; when true no options menu is inflated and canMoveToRecycleBin
	 * returns false.
	 */
	private boolean isRecycleBin;

	OrientationListener orientationListener;

	/**
	 * Loader threads started in onCreate. Each is waited on until its handler exists before the
	 * viewer is given it, and each is quit in onDestroy.
	 */
	public ImageLoaderThread imageLoaderThread;
	public ImageLoaderThread thumbnailThread;
	public TileThread tileThread;

	ProgressDialogFragment progressDialog;

	/**
	 * Path of the image to open first. It comes from the extras or is set to filePath by
	 * loadFolderImages, and findImagePosition matches against it.
	 */
	private String imagePath;
	/**
	 * For external views this is the local path of the opened content, or the URI string when no
	 * path could be resolved.
	 */
	String filePath;
	private boolean isExternalView;
	/**
	 * True for internal launches. For external ones it is true only when the database already
	 * knows filePath, which switches from a one-image view to browsing the file's folder.
	 */
	public boolean isSingleImage;
	boolean isFromShortcut;

	ImageViewer imageViewer;
	public RatingAndFavoriteView ratingPanel;
	public InfoPanelView infoPanel;
	public FilmStrip filmStrip;

	Handler handler;
	BroadcastReceiver receiver;
	public ExecutorService executor;
	public final int slideshowInterval = 4000;
	/**
	 * Duration in milliseconds of the panel fades and of the film strip slide-out.
	 */
	public final int animationDuration = 300;
	/**
	 * While true, slideshowRunnable keeps rescheduling itself, and findImagePosition returns 0.
	 */
	public boolean slideshowActive = false;
	public boolean chromeVisible = true;
	/**
	 * Position code of the current film strip: 2 left, 3 right, 4 top, 5 bottom. Any other code
	 * gets a horizontal strip with no edge rule.
	 */
	public int filmStripPosition = 1;

	protected Menu optionsMenu = null;

	/**
	 * Decides which list onCreateContextMenu inflates and how onContextItemSelected reads the
	 * chosen id; it is reset to NORMAL once an item is handled.
	 */
	public GlobalSettings.MenuState pendingAction = GlobalSettings.MenuState.NORMAL;

	public HashMap<Integer, Integer> idMap = new HashMap<>();

	/**
	 * Undo bar for the most recent delete-with-undo; null when none is pending.
	 */
	UndoBarController.d_2 undoBar = null;

	/**
	 * Image taken out of the list but not yet deleted, together with the viewer position used to
	 * re-insert it on undo.
	 */
	ImageItem lastDeletedImage;
	int lastDeletedPosition;

	/**
	 * Set when an unindexed external file is shown, so that onResume starts a scan of its parent
	 * folder once.
	 */
	boolean pendingFolderScan = false;

	/**
	 * Set by the more-share-items action so the next share submenu is built with group id -1
	 * instead of 5.
	 */
	boolean forceShareMenu = false;

	/**
	 * Targets listed in the share submenu; a menu item id of 500 + n selects entry n.
	 */
	private ArrayList<ShareTarget> shareTargets = new ArrayList<>();

	public boolean panelsVisible = true;

	/**
	 * Asks the end-of-animation handler in removeFilmStrip to add a strip again once the old one
	 * is gone.
	 */
	public boolean pendingShowFilmStrip = false;

	/**
	 * Rating sent by rateImages and waiting for the rate task to finish; -1 means none is pending.
	 */
	public int pendingRating = -1;

	/**
	 * True when setupOrientationLock requested a different fixed orientation; onCreate then skips
	 * the initial setPosition.
	 */
	public boolean isOrientationLocked = false;

	/**
	 * Sent back to the caller as the refreshData result extra.
	 */
	public boolean refreshOnFinish = false;

	// Transition types (1, 2, 3) used by the running slideshow
	private ArrayList<Integer> slideshowTransitions = new ArrayList<>();

	/**
	 * Images sent to the delete or recycle-bin task. onTaskFinished applies them and then clears
	 * the list.
	 */
	ArrayList<ImageItem> pendingDeleteList = new ArrayList<>();

	/**
	 * Film strip and thumbnail settings captured just before the display settings dialog opens,
	 * and compared by hasSettingsChanged.
	 */
	public int savedLayoutA;
	public int savedLayoutB;
	public int savedLayoutC;
	public int savedLayoutD;

	/**
	 * Runs one slideshow step and reposts itself after slideshowDelay seconds; a delay setting of
	 * 5 gives 5000 ms. The chain stops when slideshowActive turns false, and also at the last
	 * image unless looping is on.
	 */
	public Runnable slideshowRunnable = new Runnable() {
		@Override
		public void run() {
			if (slideshowActive) {
				ArrayList<ImageItem> images = imageViewer.images;
				if (images != null) {
					int delay = GlobalSettings.slideshowDelay * 1000;
					// Ends at the last image. With 10 images and currentPosition 9 the test 10 <=
					// 10 holds, so the toast shows and nothing is reposted, while slideshowActive
					// is left true.
					if (images.size() <= imageViewer.currentPosition + 1 && !GlobalSettings.loopSlideshow) {
						Toast.makeText(ViewImageActivity.this, GlobalSettings.getString(R.string.viewImage_slideshowFinished),
								Toast.LENGTH_SHORT).show();
					} else {
						// Resets the viewer's transition bookkeeping before one of its transition
						// runnables is posted.
						imageViewer.transitionFrame = -1;
						imageViewer.transitionStartTime = System.currentTimeMillis();
						imageViewer.slideshowTransition = true;
						// An empty list means no transition type was enabled, so the viewer's
						// default transition runs. Otherwise one listed type is drawn at random on
						// every step.
						if (slideshowTransitions.size() == 0) {
							handler.postDelayed(imageViewer.defaultTransitionRunnable, 1);
						} else {
							int index = new Random().nextInt(slideshowTransitions.size());
							int transition = slideshowTransitions.get(index);
							if (transition == 1) {
								handler.postDelayed(imageViewer.fadeTransitionRunnable, 1);
							} else if (transition == 2) {
								handler.postDelayed(imageViewer.slideTransitionRunnable, 1);
							} else if (transition == 3) {
								handler.postDelayed(imageViewer.zoomTransitionRunnable, 1);
							}
						}
						handler.postDelayed(slideshowRunnable, delay);
					}
				}
			}
		}
	};

	/**
	 * Shares the film strip selection, or the current image, through the system chooser. Any
	 * exception while building or starting the intent becomes an error toast.
	 */
	private void shareImages() {
		try {
			ArrayList<ImageItem> paths = getCurrentImages();

			if (paths.size() == 0)
				return;

			Intent intent = MediaUtils.createShareIntent(this, paths);

			Intent chooserIntent = Intent.createChooser(intent, getResources().getString(R.string.general_shareUsing));
			startActivity(chooserIntent);

		} catch (Exception e) {
			Toast.makeText(this, R.string.listOfImages_errorSharing, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The boolean chooses move over copy. The progress dialog's maximum is the number of images
	 * handed to MediaUtils.
	 */
	private void copyOrMoveImages(boolean move, String folderPath) {
		ArrayList<ImageItem> paths = getCurrentImages();
		MediaUtils.copyMedia(paths, folderPath, move);

		showProgressDialog(R.string.listOfImages_copyingMedia, true, paths.size(), 0);
	}

	/**
	 * The fragment is kept in progressDialog so the finished broadcast or onResume can dismiss it,
	 * and so it can be retained across a configuration change.
	 */
	private void showProgressDialog(int msgId, boolean cancelable, int max, int pos) {
		ProgressDialogFragment frag = (ProgressDialogFragment) ProgressDialogFragment.newInstance(msgId, cancelable, max, pos);
		progressDialog = frag;
		frag.setProgress(0);
		frag.show(getFragmentManager(), "dialog");
	}

	/**
	 * Builds a film strip inside a scroll view for the given position code, attaches it to the
	 * root RelativeLayout, then rebinds the image viewer container to sit beside it. When
	 * animated, the strip starts with zero width or height and a PreDrawFadeStarter is registered
	 * on the scroll view's tree observer. Otherwise the strip uses wrap-content and is scrolled to
	 * the current image at once.
	 */
	private void setupFilmStrip(int position, boolean animated) {
		final RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.relativeLayout);

		View filmStripScrollView;
		RelativeLayout.LayoutParams layoutParams;

		filmStripPosition = position;

		// Codes 2 and 3 put the strip on a side and need vertical scrolling; every other code
		// scrolls horizontally.
		if (position == 3 || position == 2) {
			// Left or right side
			filmStripScrollView = new MyVerticalScrollView(this);
			int width = animated ? 0 : RelativeLayout.LayoutParams.WRAP_CONTENT;
			layoutParams = new RelativeLayout.LayoutParams(width, RelativeLayout.LayoutParams.MATCH_PARENT);
			// refreshFilmStrip, removeFilmStrip and isFilmStripShown find the strip later through
			// these fixed ids.
			filmStripScrollView.setId(R.id.filmStripVerticalScrollView);
		} else {
			// Top or bottom
			filmStripScrollView = new MyHorizontalScrollView(this);
			int height = animated ? 0 : RelativeLayout.LayoutParams.WRAP_CONTENT;
			layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height);
			filmStripScrollView.setId(R.id.filmStripHorizontalScrollView);
		}

		if (position == 3)
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		else if (position == 2)
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
		else if (position == 4)
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
		else if (position == 5)
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);

		filmStripScrollView.setLayoutParams(layoutParams);

		filmStripScrollView.setVerticalFadingEdgeEnabled(false);
		filmStripScrollView.setHorizontalFadingEdgeEnabled(false);

		FilmStrip filmStrip = new FilmStrip(this, filmStripPosition);
		filmStrip.setBackgroundColor(getBackgroundColor());
		this.filmStrip = filmStrip;

		filmStrip.thumbnailSize = GlobalSettings.thumbnailSize;
		filmStrip.setId(R.id.filmStripId);
		// The strip gets its own item list built from the viewer's images, so later changes to the
		// viewer list must be copied to it separately.
		filmStrip.items = MediaUtils.toItemList(imageViewer.images);
		filmStrip.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		filmStrip.selectedIndex = imageViewer.currentPosition;

		if (position == 3 || position == 2)
			((MyVerticalScrollView) filmStripScrollView).addView(filmStrip);
		else
			((MyHorizontalScrollView) filmStripScrollView).addView(filmStrip);

		// Add the ScrollView to the relative layout
		relativeLayout.addView(filmStripScrollView);

		// Now reorganize ImageViewer and FilmStrip
		RelativeLayout.LayoutParams imageViewerLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);

		// The container gets fresh params on every call, so any relation to an earlier strip is
		// dropped. For codes without a rule the container simply fills the parent.
		if (position == 3)
			imageViewerLayoutParams.addRule(RelativeLayout.LEFT_OF, R.id.filmStripVerticalScrollView);
		else if (position == 2)
			imageViewerLayoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.filmStripVerticalScrollView);
		else if (position == 4)
			imageViewerLayoutParams.addRule(RelativeLayout.BELOW, R.id.filmStripHorizontalScrollView);
		else if (position == 5)
			imageViewerLayoutParams.addRule(RelativeLayout.ABOVE, R.id.filmStripHorizontalScrollView);

		RelativeLayout imageViewerRelativeLayout = (RelativeLayout) this.findViewById(R.id.imageViewerContainer);
		imageViewerRelativeLayout.setLayoutParams(imageViewerLayoutParams);

		if (animated) {
			ViewTreeObserver observer = filmStripScrollView.getViewTreeObserver();
			observer.addOnPreDrawListener(new PreDrawFadeStarter(this, observer, filmStripScrollView, filmStrip));
		} else {
			filmStrip.invalidate();
			filmStrip.scrollToIndex(imageViewer.currentPosition);
		}
	}

	/**
	 * Snapshots the four layout settings before the dialog can change them, so hasSettingsChanged
	 * can compare them afterwards.
	 */
	private void showDisplaySettingsDialog() {

		savedLayoutA = GlobalSettings.portraitFilmStripSize;
		savedLayoutB = GlobalSettings.landscapeFilmStripSize;
		savedLayoutC = GlobalSettings.thumbnailSize;
		savedLayoutD = GlobalSettings.stripPadding;

		MediaViewerSettingsDialog.newInstance().show(getFragmentManager(), "set_media_viewer_UI_dialog");
	}

	/**
	 * Only the current image is offered here, not the selection. The targets that are built are
	 * kept so onOptionsItemSelected can map item ids back to them.
	 */
	private void populateShareMenu(int groupId, SubMenu shareSubmenu) {
		if (imageViewer.currentImage == null) {
			return;
		}

		ArrayList<ImageItem> images = new ArrayList<>();
		images.add(imageViewer.currentImage);
		shareTargets = MediaUtils.buildShareTargets(shareSubmenu, this, images, groupId);
	}

	/**
	 * Shuffles the list in place with numImages*10 random swaps; 3 images get 30 swaps. Swapping
	 * an index with itself changes nothing, and an empty list returns before Random.nextInt is
	 * called with 0, which would throw.
	 */
	private void shuffleImages() {
		Random rand = new Random();
		int numImages = imageViewer.images.size();

		if (numImages == 0)
			return;

		// Swap random images 10*numImages times
		for (int i = 1; i <= numImages * 10; i++) {
			int a = rand.nextInt(numImages);
			int b = rand.nextInt(numImages);

			ImageItem temp = imageViewer.images.get(b);
			imageViewer.images.set(b, imageViewer.images.get(a));
			imageViewer.images.set(a, temp);
		}
	}

	/**
	 * Decodes the current image while ignoring the max texture size limit, and prints it scaled to
	 * fit the page. For sourceType 1 the path is looked up from mediaId instead of using the local
	 * path.
	 */
	private void printImage() {
		if (imageViewer.currentImage == null)
			return;

		PrintHelper printHelper = new PrintHelper(activityContext);
		printHelper.setScaleMode(PrintHelper.SCALE_MODE_FIT);

		try {
			String imagePathOrUri = imageViewer.currentImage.getLocalPath();

			ImageItem image = imageViewer.currentImage;
			if (image.sourceType == 1)
				imagePathOrUri = MediaUtils.getPathFromId(image.mediaId);

			Point size = new Point();
			Pair pair = MediaUtils.decodeImage(this, imagePathOrUri, size, image.mediaId,
					MediaUtils.ResolutionLevel.irtIgnoreMaxTextureSizeResolution, image.kind == 1, image);
			// A null decode result prints nothing; decode failures are only logged.
			if (pair != null)
				printHelper.printBitmap("F-Stop " + imageViewer.currentImage.name, (Bitmap) pair.first);
		} catch (ImageDecodeException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Hides seven editing and slideshow items when an external file is viewed that the database
	 * does not know; otherwise it shows them.
	 */
	private void updateMenuVisibility(Menu menu) {
		boolean visible = true;
		if (isExternalView && !isSingleImage)
			visible = false;

		MenuItem deleteItem = menu.findItem(R.id.deleteMenuItem);
		if (deleteItem != null)
			deleteItem.setVisible(visible);

		MenuItem rateItem = menu.findItem(R.id.rateMenuItem);
		if (rateItem != null)
			rateItem.setVisible(visible);

		MenuItem editTagItem = menu.findItem(R.id.editTagsMenuItem);
		if (editTagItem != null)
			editTagItem.setVisible(visible);

		MenuItem rotateItem = menu.findItem(R.id.rotateMenuItem);
		if (rotateItem != null)
			rotateItem.setVisible(visible);

		MenuItem saveAndItem = menu.findItem(R.id.savePositionAndZoomMenuItem);
		if (saveAndItem != null)
			saveAndItem.setVisible(visible);

		MenuItem resetAndItem = menu.findItem(R.id.resetPositionAndZoomMenuItem);
		if (resetAndItem != null)
			resetAndItem.setVisible(visible);

		MenuItem slideshowItem = menu.findItem(R.id.slideshowMenuItem);
		if (slideshowItem != null)
			slideshowItem.setVisible(visible);
	}

	/**
	 * Sets each image's displayScale from the current screen size when fit-to-screen is on, or
	 * copies defaultScale otherwise. It is called again after sorting, rotating and reloading.
	 */
	private void updateImageSizes() {
		Display display = getWindowManager().getDefaultDisplay();

		int screenWidth = display.getWidth();
		int screenHeight = display.getHeight();

		if (imageViewer != null && imageViewer.images != null) {
			for (ImageItem img : imageViewer.images) {
				if (GlobalSettings.fitImagesToScreen) {
					img.displayScale = MediaUtils.computeFitScale(screenWidth, screenHeight, img.defaultScale, img.width, img.height);
				} else {
					img.displayScale = img.defaultScale;
				}
			}
		}
	}

	/**
	 * Re-sorts the list with the default sort and clears the tile, pending-load and thumbnail
	 * caches. It then returns to the image at imagePath, or index 0 when none matches, and
	 * rebuilds the film strip items.
	 */
	private void reloadImages() {
		ImageSorter.sort(GlobalSettings.defaultSortMode, imageViewer.images, null, 0, SortConfig.defaultSortType);

		updateImageSizes();

		TileThread tileThread = imageViewer.tileLoader;

		if (tileThread != null)
			tileThread.tileManager.reset();

		imageViewer.pendingLoads.clear();
		imageViewer.thumbnailCache.clear();

		int position = findImagePosition(imageViewer, imagePath);
		if (position == -1)
			position = 0;

		imageViewer.setPosition(position, GlobalSettings.animateTransitions);

		if (filmStrip != null) {
			filmStrip.items = MediaUtils.toItemList(imageViewer.images);
			filmStrip.requestLayout();
			filmStrip.scrollToIndex(position);
		}
	}

	/**
	 * Listens on the app-local broadcast bus. It is registered in onResume and unregistered in
	 * onPause, so broadcasts sent while the screen is paused are not seen here.
	 */
	private void registerBroadcastReceiver() {
		IntentFilter filter = new IntentFilter("com.evsario.photo.finishedInitializingBitmapTilesManager");
		filter.addAction("com.evsario.photo.bitmapLoaded");
		filter.addAction("com.evsario.photo.folderscannerimagesadded");
		filter.addAction("com.evsario.photo.folderscannerimagesdeleted");
		filter.addAction("com.evsario.photo.panelchanged");
		filter.addAction("com.evsario.photo.longtaskservice.finished");
		filter.addAction("com.evsario.photo.cloudimagedownloaded");
		filter.addAction("com.evsario.photo.databaseUpdaterProcessedItem");
		filter.addAction("com.evsario.photo.databaseUpdaterFinished");
		receiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().equals("com.evsario.photo.finishedInitializingBitmapTilesManager")) {
					imageViewer.invalidate();
				} else if (intent.getAction().equals("com.evsario.photo.panelchanged")) {
					// After a panel change the viewer's layout and rects are recomputed, and then
					// it and the info panel are laid out and drawn again.
					imageViewer.refreshLayout();
					imageViewer.updateRects();
					imageViewer.invalidate();
					infoPanel.requestLayout();
				} else if (intent.getAction().equals("com.evsario.photo.folderscannerimagesadded")
						|| intent.getAction().equals("com.evsario.photo.folderscannerimagesdeleted")) {
					// For an external view the scan may have indexed the opened file; if so the
					// view switches to the whole folder, and the menu is refreshed in either case.
					// Shortcut launches instead run their query again.
					if (filePath != null) {
						isSingleImage = GlobalSettings.database.imageExists(filePath);
						if (isSingleImage) {
							loadFolderImages();
							reloadImages();
						}
						// Refresh the state of the options menu
						updateMenuVisibility(toolbar.getMenu());
					} else if (isFromShortcut) {
						imageViewer.images = GlobalSettings.database.queryImages(noThumbsSqlQuery, false);
						reloadImages();
					}
				} else if (intent.getAction().equals("com.evsario.photo.bitmapLoaded")) {
					if (filmStrip != null) {
						filmStrip.invalidate();
					}
				} else if (intent.getAction().equals("com.evsario.photo.longtaskservice.finished")) {
					if (progressDialog != null) {
						progressDialog.dismiss();
						progressDialog = null;
					}

					// Missing extras give -1 and null; -1 matches no case in onTaskFinished.
					int taskType = intent.getIntExtra("taskType", -1);
					String errorMessage = intent.getStringExtra("errorMessage");
					onTaskFinished(taskType, errorMessage);
				} else if (intent.getAction().equals("com.evsario.photo.cloudimagedownloaded")) {
					if (imageViewer != null) {
						imageViewer.reloadAt(imageViewer.currentPosition, true);
						imageViewer.invalidate();
						refreshCurrentImage();
					}
				} else if (intent.getAction().equals("com.evsario.photo.databaseUpdaterProcessedItem")) {
					String path = intent.getStringExtra("path");
					if (imageViewer != null && path != null) {
						// The processed file's thumbnail is dropped before the current image is
						// reloaded from scratch.
						imageViewer.thumbnailCache.remove(path);
						imageViewer.reloadAt(imageViewer.currentPosition, true);
						imageViewer.invalidate();
						refreshCurrentImage();
					}

				}
			}
		};
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
	}

	private void invalidateViewer() {
		imageViewer.invalidate();
	}

	/**
	 * Runs off the UI thread when started by loadInBackground, because the metadata read does file
	 * I/O; only the redraw is posted back to the UI thread.
	 */
	private void updateAndInvalidate(ImageItem item) {
		ensurePanoramaFlag(item);
		runOnUiThread(() -> invalidateViewer());
	}

	public void loadInBackground(ImageItem item) {
		new Thread(() -> updateAndInvalidate(item)).start();
	}

	/**
	 * The caller receives the current image id, or 0 when there is none, and whether it should
	 * refresh its data; the result code is always RESULT_OK.
	 */
	public void setResultIntent() {
		Intent intent = new Intent();
		int resCode = RESULT_OK;

		int imageId;
		if (imageViewer == null || imageViewer.currentImage == null)
			imageId = 0;
		else
			imageId = imageViewer.currentImage.id;

		intent.putExtra("selectImageId", imageId);
		intent.putExtra("refreshData", refreshOnFinish);
		setResult(resCode, intent);
	}

	@Override
	public int getLayoutResId() {
		return R.layout.image_view_activity;
	}

	public void setRefreshResult(boolean value) {
		refreshOnFinish = value;
		setResultIntent();
	}

	/**
	 * Ignores a request for the index that already holds the current image. Otherwise it evicts
	 * the current image's cached bitmap, moves to the new index, resets pan and zoom, and
	 * refreshes the panels.
	 */
	@Override
	public void onImagePositionChanged(int position) {
		if (imageViewer.images.indexOf(imageViewer.currentImage) == position) {
			return;
		}

		if (imageViewer.currentImage != null)
			imageViewer.removeFromCache(imageViewer.currentImage.path);
		imageViewer.setPosition(position, GlobalSettings.animateTransitions);
		imageViewer.resetTransform(false);
		imageViewer.invalidate();
		imageViewer.refreshPanels();
	}

	@Override
	public void onPanelsRefresh() {
		// Re-enables chrome globally, then locks the viewer and refreshes its images and the info
		// panel contents.
		GlobalSettings.chromeDisabled = false;
		imageViewer.setLocked(true);
		imageViewer.invalidateImages();
		if (infoPanel != null && infoPanel.controller != null) {
			infoPanel.controller.refresh();
			infoPanel.requestLayout();
		}
	}

	@Override
	public int getViewMode() {
		return 2;
	}

	/**
	 * A recycle-bin move needs the setting on, a purchase, and not already being inside the
	 * recycle bin; otherwise deleteImages deletes permanently with task 4.
	 */
	public boolean canMoveToRecycleBin() {
		return GlobalSettings.recycleBinEnabled && !isRecycleBin && PurchaseCache.isPurchased();
	}

	/**
	 * Brings back the panels, the toolbar and the system bars. The toolbar fade runs only when
	 * chrome was hidden, so chromeVisible is set at the very end, after that test.
	 */
	public void showChrome(boolean animated) {
		showPanelsIfEnabled();
		ActionBar actionBar = getSupportActionBar();

		if (actionBar != null) {
			actionBar.E();

			if (chromeVisible == false) {
				final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbarAB);

				AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
				anim.setDuration(300);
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
						actionBar.E();
					}
				});
				toolbar.setVisibility(View.VISIBLE);
				toolbar.startAnimation(anim);
			}
		}

		// Show the navigation bar again
		int currApi = android.os.Build.VERSION.SDK_INT;

		// On KitKat or later with a navigation bar, the decor view flags are set back to visible.
		// Otherwise, from Ice Cream Sandwich on, the flags that setSlideshowHidden set on the root
		// layout are cleared.
		if (currApi >= android.os.Build.VERSION_CODES.KITKAT && MediaUtils.hasNavigationBar(this)) {
			final View decorView = getWindow().getDecorView();
			int uiOptions = View.SYSTEM_UI_FLAG_VISIBLE;
			decorView.setSystemUiVisibility(uiOptions);
		} else {
			if (currApi >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				View rl = findViewById(R.id.relativeLayout);
				int uiOptions = 0;
				rl.setSystemUiVisibility(uiOptions);
			}
		}

		chromeVisible = true;
	}

	/**
	 * Removes the strip when strips are off or chrome is disabled. Otherwise it adds one only if
	 * neither scroll view id is present, passing the portrait or landscape setting as the position
	 * code. A square screen counts as portrait because width <= height.
	 */
	public void refreshFilmStrip(boolean animateFilmStrip) {
		Display display = getWindowManager().getDefaultDisplay();
		int width = display.getWidth();
		int height = display.getHeight();

		boolean portraitOrientation = width <= height;

		if (GlobalSettings.filmStripEnabled == false || GlobalSettings.chromeDisabled) {
			removeFilmStrip(animateFilmStrip);
		} else {
			View filmStripView = findViewById(R.id.filmStripHorizontalScrollView);
			if (filmStripView == null)
				filmStripView = findViewById(R.id.filmStripVerticalScrollView);

			if (filmStripView == null) {
				if (portraitOrientation)
					setupFilmStrip(GlobalSettings.portraitFilmStripSize, animateFilmStrip);
				else
					setupFilmStrip(GlobalSettings.landscapeFilmStripSize, animateFilmStrip);
			}
		}
	}

	/**
	 * Fades in each enabled panel that is not already visible; nothing happens in panel layout
	 * mode 1 or while chrome is disabled.
	 */
	public void showPanelsIfEnabled() {
		if (GlobalSettings.panelLayoutMode != 1 && GlobalSettings.chromeDisabled == false) {
			if (GlobalSettings.showInfoPanel && infoPanel.getVisibility() != View.VISIBLE) {
				infoPanel.setVisibility(View.VISIBLE);
				animateShowPanel(infoPanel);
			}
			if (GlobalSettings.showRatingPanel && ratingPanel.getVisibility() != View.VISIBLE) {
				ratingPanel.setVisibility(View.VISIBLE);
				animateShowPanel(ratingPanel);
			}

			panelsVisible = true;
		}
	}

	@Override
	public boolean isTransparentBackground() {
		return false;
	}

	/**
	 * Sends the image removed by deleteWithUndo to the real delete; lastDeletedImage stays set.
	 */
	public void finishPendingDelete() {
		undoBar = null;
		if (lastDeletedImage != null) {
			ArrayList<ImageItem> images = new ArrayList<>();
			images.add(lastDeletedImage);
			deleteImages(images);
		}
	}

	/**
	 * Does nothing unless slideshowActive is already true. It builds the transition pool from the
	 * enabled settings. Without randomizing, every enabled type goes in and slideshowRunnable
	 * picks one per step; with randomizing, one type is drawn here and used for the whole run.
	 * With shuffle on, the list is shuffled and the viewer moves to wherever the current image
	 * landed, so the same image stays on screen.
	 */
	public void startSlideshow() {
		if (slideshowActive && imageViewer.images != null) {
			slideshowTransitions.clear();

			ArrayList<Integer> transitions = new ArrayList<>();

			if (GlobalSettings.transitionFade)
				transitions.add(1);
			if (GlobalSettings.transitionSlide)
				transitions.add(2);
			if (GlobalSettings.transitionZoom)
				transitions.add(3);

			if (GlobalSettings.shuffleSlideshow) {
				ImageItem currImage = imageViewer.currentImage;
				shuffleImages();
				int newCurrPos = 0;
				for (int i = 0; i < imageViewer.images.size(); i++)
					if (imageViewer.images.get(i) == currImage) {
						newCurrPos = i;
						break;
					}
				imageViewer.moveToPosition(newCurrPos, false, true);
				if (filmStrip != null) {
					filmStrip.items = MediaUtils.toItemList(imageViewer.images);
					filmStrip.invalidate();
					filmStrip.scrollToIndex(newCurrPos);
				}
			}

			if (!GlobalSettings.randomizeTransitions) {
				for (Integer transition : transitions)
					slideshowTransitions.add(transition);
			} else {
				if (transitions.size() > 0) {
					Random r = new Random();
					int val = r.nextInt(transitions.size());

					slideshowTransitions.add(transitions.get(val));
				}
			}

			// Removing first keeps a restart from running two chains of the runnable at once.
			handler.removeCallbacks(slideshowRunnable);
			handler.postDelayed(slideshowRunnable, GlobalSettings.slideshowDelay * 1000);

			// Starting a slideshow hides chrome and the system bars.
			setSlideshowHidden(false);
		}
	}

	/**
	 * Hands deletion to LongTaskService by joined image ids: task 31 moves to the recycle bin,
	 * task 4 deletes. The selection is cleared, a progress dialog sized to the image count is
	 * shown, and pendingDeleteList keeps the images for onTaskFinished.
	 */
	public void deleteImages(ArrayList<ImageItem> imagesToDelete) {
		String selectedIds = GlobalSettings.database.joinImageIds(imagesToDelete);
		GlobalSettings.clearSelection();
		int taskType;
		int progressDialogMessage;

		if (canMoveToRecycleBin()) {
			taskType = 31;
			progressDialogMessage = R.string.listOfImages_movingToRecycleBin;
		} else {
			taskType = 4;
			progressDialogMessage = R.string.listOfImages_deletingMedia;
		}

		Intent service = new Intent(GlobalSettings.appContext, LongTaskService.class);
		Bundle bundle = new Bundle();
		bundle.putInt("taskType", taskType);
		bundle.putString("selectedIds", selectedIds);
		service.putExtras(bundle);

		GlobalSettings.appContext.startService(service);
		showProgressDialog(progressDialogMessage, true, imagesToDelete.size(), 0);
		pendingDeleteList.clear();
		pendingDeleteList.addAll(imagesToDelete);
	}

	/**
	 * True when any of the four settings differs from the snapshot taken by
	 * showDisplaySettingsDialog.
	 */
	public boolean hasSettingsChanged() {
		return savedLayoutA != GlobalSettings.portraitFilmStripSize || savedLayoutB != GlobalSettings.landscapeFilmStripSize ||
				savedLayoutC != GlobalSettings.thumbnailSize || savedLayoutD != GlobalSettings.stripPadding;
	}

	/**
	 * Captures the target images before any prompt, and gives up when MediaUtils.checkAccess
	 * returns true. When an app lock code or hint is configured and the password check is on, the
	 * password is asked for first.
	 */
	protected void requestDelete() {
		ImageItem currItem = imageViewer.currentImage;
		ArrayList<ImageItem> selectedImages = getCurrentImages();
		if (MediaUtils.checkAccess(this, selectedImages))
			return;

		Runnable deleteRunnable = new Runnable() {
			@Override
			public void run() {
				deleteWithUndo(selectedImages);
			}
		};

		if (GlobalSettings.requirePasswordCheck && (!GlobalSettings.appLockCode.equals("") || !GlobalSettings.appLockHint.equals("")))
			promptPassword(null, deleteRunnable);
		else
			deleteRunnable.run();
	}

	/**
	 * There are two paths. When deletes are disabled in settings or this is the recycle-bin view,
	 * the user must confirm, and the passed images go straight to deleteImages. Otherwise only the
	 * current image is removed from the lists at once and an undo bar is shown; its callbacks
	 * either re-insert the image or pass it on to finishPendingDelete.
	 */
	void deleteWithUndo(final ArrayList<ImageItem> selectedImages) {
		boolean readOnly = isRecycleBinView();

		if (GlobalSettings.disableDelete || readOnly) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// The message names the recycle bin when moves are possible; otherwise it formats the
			// image count into the delete text.
			builder.setMessage(canMoveToRecycleBin()
					? GlobalSettings.getString(R.string.viewImage_confirmMoveToRecycleBin)
					: String.format(GlobalSettings.getString(R.string.viewImage_confirmDeleteImages), selectedImages.size())).setTitle(R.string.viewImage_confirm)
					.setPositiveButton(R.string.general_yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							deleteImages(selectedImages);
							refreshViewer();
						}
					}).setNegativeButton(R.string.general_no, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});

			AlertDialog alert = builder.create();
			alert.show();
		} else {
			// With a negative position the method does nothing.
			if (imageViewer.currentPosition < 0)
				return;

			if (undoBar != null)
				undoBar.e();

			undoBar = null;

			ImageItem item = imageViewer.currentImage;
			if (item == null) {
				return;
			}

			// The viewer list drops the item by identity. The film strip drops it by the current
			// index before refreshAfterChange runs, while that index still points at the same
			// entry.
			imageViewer.images.remove(item);

			FilmStrip filmStrip = (FilmStrip) findViewById(R.id.filmStripId);
			if (filmStrip != null) {
				filmStrip.items.remove(imageViewer.currentPosition);
				filmStrip.layoutValid = false;
				filmStrip.requestLayout();
				filmStrip.invalidate();
				filmStrip.scrollToIndex(imageViewer.currentPosition);
			}

			imageViewer.refreshAfterChange(false, GlobalSettings.animateTransitions);
			imageViewer.invalidate();

			// lastDeletedPosition is read after refreshAfterChange, so it holds whatever position
			// the viewer has at that point; undo re-inserts the image there.
			lastDeletedImage = item;
			lastDeletedPosition = imageViewer.currentPosition;

			undoBar = new UndoBarController.d_2(this);
			undoBar.g(R.string.viewImage_imageHasBeenDeleted).f(new UndoBarController.c_2() {

				// Both b and c finish the pending delete and refresh the viewer; only a restores
				// the image.
				@Override
				public void b() {
					finishPendingDelete();
					refreshViewer();
				}

				// Re-inserts the image at the recorded index and clears lastDeletedImage, so a
				// later finish has nothing to delete. It then rebuilds the strip's item list from
				// the viewer's list.
				@Override
				public void a(Parcelable token) {
					if (lastDeletedImage != null) {
						imageViewer.images.add(lastDeletedPosition, lastDeletedImage);
						lastDeletedImage = null;
						imageViewer.setPosition(lastDeletedPosition, true);

						FilmStrip filmStrip = (FilmStrip) findViewById(R.id.filmStripId);
						if (filmStrip != null) {
							filmStrip.items = MediaUtils.toItemList(imageViewer.images);
							filmStrip.layoutValid = false;
							filmStrip.requestLayout();
							filmStrip.invalidate();
							filmStrip.scrollToIndex(lastDeletedPosition);
						}
						imageViewer.refreshAfterChange(false, GlobalSettings.animateTransitions);
						imageViewer.invalidate();
					}
				}

				@Override
				public void c(Parcelable token) {
					finishPendingDelete();
					refreshViewer();
				}
			}).h(true);
		}
	}

	/**
	 * A strip counts as shown when a view with either scroll view id is in the layout.
	 */
	public boolean isFilmStripShown() {
		View filmStrip = findViewById(R.id.filmStripHorizontalScrollView);
		if (filmStrip == null)
			filmStrip = findViewById(R.id.filmStripVerticalScrollView);

		if (filmStrip != null)
			return true;

		return false;
	}

	/**
	 * Opens the current file, reads up to its first 500 bytes and closes it; errors are only
	 * logged. Request code 17 calls this before starting a folder scan.
	 */
	public void touchCurrentFile() {
		if (imageViewer.currentImage != null) {
			File file = new File(imageViewer.currentImage.path);
			FileInputStream fis;
			try {
				fis = new FileInputStream(file);
				byte[] buffer = new byte[500];
				fis.read(buffer);
				fis.close();
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public boolean supportsLongPress() {
		return true;
	}

	/**
	 * A deleted image hides every item that acts on the file. With no current image all of them
	 * stay visible and the saved zoom counts as absent. This runs after updateMenuVisibility and
	 * again on every onPrepareOptionsMenu, so for the items both methods set, the choices made
	 * here replace that method's.
	 */
	protected void updateOptionsMenu(Menu menu) {
		boolean notDeleted = true;
		boolean hasZoomState = false;

		ImageItem currentImage = imageViewer.currentImage;

		if (currentImage != null) {
			notDeleted = currentImage.deleted == 0;
			hasZoomState = currentImage.hasSavedPosition();
		}

		MenuItem shareItem = menu.findItem(R.id.shareMenuItem);
		if (shareItem != null)
			shareItem.setVisible(notDeleted);

		MenuItem copyItem = menu.findItem(R.id.copyMenuItem);
		if (copyItem != null)
			copyItem.setVisible(notDeleted);

		MenuItem moveItem = menu.findItem(R.id.moveMenuItem);
		if (moveItem != null)
			moveItem.setVisible(notDeleted);

		MenuItem editTagsItem = menu.findItem(R.id.editTagsMenuItem);
		if (editTagsItem != null)
			editTagsItem.setVisible(notDeleted);

		MenuItem rateItem = menu.findItem(R.id.rateMenuItem);
		if (rateItem != null)
			rateItem.setVisible(notDeleted);

		MenuItem renameItem = menu.findItem(R.id.renameMenuItem);
		if (renameItem != null)
			renameItem.setVisible(notDeleted);

		MenuItem rotateItem = menu.findItem(R.id.rotateMenuItem);
		if (rotateItem != null) {
			rotateItem.setVisible(notDeleted);
		}

		MenuItem editItem = menu.findItem(R.id.editMenuItem);
		if (editItem != null)
			editItem.setVisible(notDeleted);

		MenuItem setAsItem = menu.findItem(R.id.setAsMenuItem);
		if (setAsItem != null)
			setAsItem.setVisible(notDeleted);

		MenuItem showInFolderItem = menu.findItem(R.id.showInFolderMenuItem);
		if (showInFolderItem != null) {
			showInFolderItem.setVisible(notDeleted);
		}

		// A zoomLockWidth above 0 means a lock is active, so only the unlock item shows; onResume
		// resets the value to -1.
		MenuItem lockAndItem = menu.findItem(R.id.lockPositionAndZoomMenuItem);
		if (lockAndItem != null)
			lockAndItem.setVisible(GlobalSettings.zoomLockWidth <= 0);

		MenuItem unlockAndItem = menu.findItem(R.id.unlockPositionAndZoomMenuItem);
		if (unlockAndItem != null)
			unlockAndItem.setVisible(GlobalSettings.zoomLockWidth > 0);

		MenuItem saveAndItem = menu.findItem(R.id.savePositionAndZoomMenuItem);
		if (saveAndItem != null)
			saveAndItem.setVisible(hasZoomState == false);

		MenuItem resetAndItem = menu.findItem(R.id.resetPositionAndZoomMenuItem);
		if (resetAndItem != null)
			resetAndItem.setVisible(hasZoomState);
	}

	protected void refreshViewer() {
		imageViewer.refreshViewerState();
		imageViewer.refreshLayout();
		infoPanel.requestLayout();
		infoPanel.invalidate();
	}

	/**
	 * Uses the same orientation rule as refreshFilmStrip: landscape only when the width exceeds
	 * the height.
	 */
	public int getOrientationGridSize() {
		Display display = getWindowManager().getDefaultDisplay();
		int width = display.getWidth();
		int height = display.getHeight();

		return width > height ? GlobalSettings.landscapeFilmStripSize : GlobalSettings.portraitFilmStripSize;
	}

	/**
	 * Returns -1 only for a null list. During a slideshow, and when no image has the path, it
	 * returns 0. Paths are compared as exact strings, and images with a null path are skipped.
	 */
	public int findImagePosition(ImageViewer iv, String path) {
		if (iv.images == null)
			return -1;

		if (slideshowActive)
			return 0;

		int pos = 0;
		for (ImageItem img : iv.images) {
			if (img.path != null && img.path.equals(path))
				return pos;
			pos++;
		}

		return 0;
	}

	/**
	 * Uses the film strip selection when a strip exists. If that yields nothing, the single entry
	 * is imageViewer.currentImage as it stands.
	 */
	public ArrayList<ImageItem> getCurrentImages() {
		ArrayList<ImageItem> paths = new ArrayList<>();
		if (filmStrip != null)
			paths = imageViewer.getSelectedImages();

		if (paths.size() == 0)
			paths.add(imageViewer.currentImage);

		return paths;
	}

	public boolean isRecycleBinView() {
		return imageViewer.isReadOnly();
	}

	/**
	 * Hides chrome for slideshows and full-screen viewing. Panels go through
	 * updateChromeVisibility, the toolbar fades out when chrome was visible, and the system bars
	 * are hidden according to the API level.
	 */
	public void setSlideshowHidden(boolean animated) {
		updateChromeVisibility(Boolean.TRUE);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.l();

			if (chromeVisible) {
				final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbarAB);

				AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
				anim.setDuration(300);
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
						actionBar.l();
					}
				});
				toolbar.setVisibility(View.VISIBLE);
				toolbar.startAnimation(anim);
			}
		}

		// Hide the navigation bar
		int currApi = android.os.Build.VERSION.SDK_INT;

		// KitKat with a navigation bar gets sticky immersive mode. Jelly Bean hides the navigation
		// and status bars through the root layout. Ice Cream Sandwich can only dim them with low
		// profile.
		if (currApi >= android.os.Build.VERSION_CODES.KITKAT && MediaUtils.hasNavigationBar(this)) {
			final View decorView = getWindow().getDecorView();
			int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | // hide nav bar
					View.SYSTEM_UI_FLAG_FULLSCREEN | // hide status bar
					View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY; // bring back if swipe
			decorView.setSystemUiVisibility(uiOptions);
		} else if (currApi >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
			View rl = this.findViewById(R.id.relativeLayout);
			int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | // hide nav bar
					View.SYSTEM_UI_FLAG_FULLSCREEN; // hide status bar
			rl.setSystemUiVisibility(uiOptions);
		} else if (currApi >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			View rl = this.findViewById(R.id.relativeLayout);
			int uiOptions = View.SYSTEM_UI_FLAG_LOW_PROFILE;
			rl.setSystemUiVisibility(uiOptions);
		}

		// Cleared last because the toolbar fade above tests the old value.
		chromeVisible = false;
	}

	/**
	 * Fades a panel out over animationDuration and only then sets it GONE. The animation is
	 * cleared first so its filled-after alpha does not stay on the view.
	 */
	public void animateHidePanel(final View panel) {
		AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
		anim.setDuration(animationDuration);
		anim.setFillAfter(true);
		anim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationEnd(Animation animation) {
				panel.clearAnimation();
				panel.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

		});

		panel.startAnimation(anim);
	}

	/**
	 * Resets the view's own alpha to 1 first, because a view alpha below 1 would scale the
	 * animated value. The panel is made VISIBLE before the fade starts.
	 */
	public void animateShowPanel(final View panel) {
		AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
		anim.setDuration(animationDuration);
		panel.setAlpha(1);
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
				panel.clearAnimation();
			}
		});

		panel.setVisibility(View.VISIBLE);
		panel.startAnimation(anim);
	}

	/**
	 * Fixes the activity to the orientation the listener reports. Both portrait readings map to
	 * plain portrait, while reversed landscape keeps its own value.
	 */
	@Override
	public void onOrientationChange(OrientationListener.Orientation orientation) {
		switch (orientation) {
			case LANDSCAPE:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				break;
			case REVERSED_LANDSCAPE:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
				break;
			case PORTRAIT:
			case REVERSED_PORTRAIT:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				break;
			default:
				break;
		}
	}

	/**
	 * With animation, the strip's edge rules tell whether it is vertical, and its width or height
	 * is given to ViewSlideAnimation together with 0. The viewer's own animation is suppressed
	 * until the view is removed at the end. If pendingShowFilmStrip is set, a strip is then added
	 * again through refreshFilmStrip, so a remove and a re-add run one after the other.
	 */
	public void removeFilmStrip(boolean animateFilmStrip) {
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.relativeLayout);
		View filmStrip = this.findViewById(R.id.filmStripHorizontalScrollView);
		if (filmStrip == null)
			filmStrip = this.findViewById(R.id.filmStripVerticalScrollView);

		if (filmStrip != null) {
			if (animateFilmStrip) {
				getOrientationGridSize();
				int[] rules = ((RelativeLayout.LayoutParams) filmStrip.getLayoutParams()).getRules();
				boolean isVerticalFilmStrip = rules[RelativeLayout.ALIGN_PARENT_RIGHT] == RelativeLayout.TRUE
						|| rules[RelativeLayout.ALIGN_PARENT_LEFT] == RelativeLayout.TRUE;
				int size = isVerticalFilmStrip ? filmStrip.getWidth() : filmStrip.getHeight();
				final Animation animation = new ViewSlideAnimation(filmStrip, size, 0, true, isVerticalFilmStrip);
				animation.setDuration(animationDuration);
				final View view = filmStrip;
				animation.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation a) {
						imageViewer.suppressAnimation = true;
					}

					@Override
					public void onAnimationRepeat(Animation a) {
					}

					@Override
					public void onAnimationEnd(Animation a) {
						imageViewer.suppressAnimation = false;
						if (view != null) {
							layout.removeView(view);
						}
						if (pendingShowFilmStrip) {
							pendingShowFilmStrip = false;
							refreshFilmStrip(true);
						}
					}
				});
				filmStrip.startAnimation(animation);
			} else {
				layout.removeView(filmStrip);
			}
		}
	}

	/**
	 * Initializes the billing helper once, with prompt type 2, and stores it in
	 * GlobalSettings.theme.
	 */
	@Override
	public void showPurchasePrompt() {
		if (!GlobalSettings.billingHelper.initialized)
			GlobalSettings.billingHelper.initialize(this, PromptFactory.create(2));
		GlobalSettings.theme = GlobalSettings.billingHelper;
	}

	/**
	 * Hides both panels when chrome is disabled, or in panel layout mode 3 when chrome is hidden
	 * or visible is TRUE; setSlideshowHidden passes TRUE. Otherwise only panels switched off in
	 * settings are hidden, and panelsVisible is left as it was.
	 */
	public void updateChromeVisibility(Boolean visible) {
		if (GlobalSettings.chromeDisabled || (GlobalSettings.panelLayoutMode == 3 && (!chromeVisible || visible))) {
			if (infoPanel.getVisibility() == View.VISIBLE) {
				animateHidePanel(infoPanel);
			}
			if (ratingPanel.getVisibility() == View.VISIBLE) {
				animateHidePanel(ratingPanel);
			}

			panelsVisible = false;
		} else {
			if (GlobalSettings.showInfoPanel == false) {
				if (infoPanel.getVisibility() == View.VISIBLE) {
					animateHidePanel(infoPanel);
				}
			}
			if (GlobalSettings.showRatingPanel == false) {
				if (ratingPanel.getVisibility() == View.VISIBLE) {
					animateHidePanel(ratingPanel);
				}
			}
		}
	}

	/**
	 * Reads the file's XMP metadata and reports a panorama when it has a ProjectionType property
	 * under the prefix registered for the panorama namespace, using GPano: when no prefix is
	 * registered. Null paths, read errors and even OutOfMemoryError give false.
	 */
	public boolean isPanorama(String path) {
		if (path == null)
			return false;
		try {
			XmpDirectory xmpDir = ImageMetadataReader.readMetadata(new File(path)).getFirstDirectoryOfType(XmpDirectory.class);

			String prefix = XMPMetaFactory.getSchemaRegistry().getNamespacePrefix("http://ns.google.com/photos/1.0/panorama/");

			if (prefix == null) {
				prefix = "GPano:";
			}

			if (xmpDir != null && xmpDir.getXmpProperties().containsKey(prefix + "ProjectionType"))
				return true;
		} catch (ImageProcessingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		} catch (Exception e) {
		}

		return false;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		return super.dispatchTouchEvent(event);
	}

	/**
	 * Sets the favorite flag on the image at pos in the viewer's list; pos must be a valid index.
	 */
	@Override
	public void setFavoriteAt(int pos, boolean favorite) {
		ImageItem image = imageViewer.images.get(pos);
		image.setFavorite(favorite);
	}

	/**
	 * Each icon comes from the session's icon settings, resolved through IconTheme; items missing
	 * from the menu are skipped.
	 */
	@Override
	public void updateMenuIcons(Menu menu) {
		MenuItem showHideItem = menu.findItem(R.id.showHideThumbnailsMenuItem);
		if (showHideItem != null) {
			int icon = IconTheme.resolveIcon(this, GlobalSettings.sessionSettings.showHideThumbnailsIcon);
			showHideItem.setIcon(icon);
		}

		MenuItem deleteItem = menu.findItem(R.id.deleteMenuItem);
		if (deleteItem != null) {
			int icon = IconTheme.resolveIcon(this, GlobalSettings.sessionSettings.deleteIcon);
			deleteItem.setIcon(icon);
		}

		MenuItem shareItem = menu.findItem(R.id.shareMenuItem);
		if (shareItem != null) {
			int icon = IconTheme.resolveIcon(this, GlobalSettings.sessionSettings.shareIcon);
			shareItem.setIcon(icon);
		}

		MenuItem rateItem = menu.findItem(R.id.rateMenuItem);
		if (rateItem != null) {
			int icon = IconTheme.resolveIcon(this, GlobalSettings.sessionSettings.rateIcon);
			rateItem.setIcon(icon);
		}

		MenuItem editTagsItem = menu.findItem(R.id.editTagsMenuItem);
		if (editTagsItem != null) {
			int icon = IconTheme.resolveIcon(this, GlobalSettings.sessionSettings.editTagsIcon);
			editTagsItem.setIcon(icon);
		}
	}

	/**
	 * Request 15 refreshes the layout. Request 14 is the tag editor, and on success it returns
	 * before the superclass is called. Requests 9 and 10 are the copy and move folder pickers,
	 * with 10 meaning move. Request 17 reads the current file and starts a folder scan.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == 15) {
			imageViewer.refreshLayout();
			imageViewer.invalidate();
			infoPanel.requestLayout();
		}

		// Edit tags completed
		if (requestCode == 14) {
			if (resultCode == RESULT_OK) {
				refreshCurrentImage();
				imageViewer.refreshLayout();
				imageViewer.invalidate();
				return;
			}
		} else if (requestCode == 9 || requestCode == 10) // result of the copy/move folder picker
		{
			if (resultCode == RESULT_OK) {
				// The picker returns its choice in the folderPath extra; a true result from
				// checkFolderAccess stops the copy or move.
				String folderPath = intent.getExtras().getString("folderPath", null);
				if (MediaUtils.checkFolderAccess(this, folderPath))
					return;

				copyOrMoveImages(requestCode == 10, folderPath);
			}
		} else if (requestCode == 17) {
			touchCurrentFile();

			GlobalSettings.startFolderScanner(null, true);
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * pendingAction is reset before acting, so a later context menu is not read as the same
	 * action. For ratings the item id is passed straight through as the rating. For rotation the
	 * id is mapped through MediaUtils.rotationFor, only the current image is rotated in the
	 * database, and the tiles are cleared and rebuilt.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();

		if (pendingAction == GlobalSettings.MenuState.RATE_IMAGES) {
			pendingAction = GlobalSettings.MenuState.NORMAL;
			rateImages(itemId);
			return true;
		}

		if (pendingAction == GlobalSettings.MenuState.ROTATE) {
			pendingAction = GlobalSettings.MenuState.NORMAL;
			GlobalSettings.RotateMode r = MediaUtils.rotationFor(itemId);
			ArrayList<ImageItem> filesToRotate = new ArrayList<>();
			filesToRotate.add(imageViewer.currentImage);

			GlobalSettings.database.rotateImages(filesToRotate, r);

			updateImageSizes();

			if (filmStrip != null)
				filmStrip.invalidate();

			tileThread.tileManager.reset();

			imageViewer.setRotated(true);
			imageViewer.rebuildTiles();
			if (imageViewer != null)
				imageViewer.refreshPanels();
		}

		return true;
	}

	/**
	 * Builds the whole screen. Window flags, the overlay feature and the orientation lock are set
	 * before super.onCreate, because window features must be requested before content is set.
	 * Loader threads are started and waited on before the viewer gets them. The image list then
	 * comes from retained state, a one-item list for an unindexed external file, the opened file's
	 * folder, GlobalSettings.pendingImages, or the query from the extras, in that order of
	 * precedence.
	 */
	@SuppressLint("WrongConstant")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		RetainedState retainedState = (RetainedState) getLastCustomNonConfigurationInstance();
		isOrientationLocked = setupOrientationLock();

		// After a configuration change keep the chrome hidden if it was hidden before
		boolean goFullscreen = false;
		if (retainedState != null) {
			goFullscreen = retainedState.chromeVisible == false;
		}

		GlobalSettings.initialize(this);

		// Short-edges cutout mode exists only from Android P; on older versions the attributes are
		// written back unchanged.
		if (GlobalSettings.layoutInCutout) {
			WindowManager.LayoutParams lp = getWindow().getAttributes();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
				lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
			}
			getWindow().setAttributes(lp);
		}
		if (goFullscreen) {
			getWindow().getDecorView().setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | // hide nav bar
							View.SYSTEM_UI_FLAG_FULLSCREEN | // hide status bar
							View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		}

		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
						| WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION,
				WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
						| WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);

		if (!goFullscreen)
			requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

		super.onCreate(savedInstanceState);

		if (goFullscreen) {
			toolbar.setVisibility(View.INVISIBLE);
			chromeVisible = false;
		}

		infoPanel = (InfoPanelView) findViewById(R.id.infoPanelView);
		ratingPanel = (RatingAndFavoriteView) findViewById(R.id.ratingPanelView);

		handler = new Handler();

		imageLoaderThread = new ImageLoaderThread(this);
		imageLoaderThread.start();
		// Each start is followed by a wait, so the thread's handler exists before any request can
		// be posted to it.
		imageLoaderThread.waitForHandler();

		thumbnailThread = new ImageLoaderThread(this);
		thumbnailThread.start();
		thumbnailThread.waitForHandler();

		tileThread = new TileThread(this);
		tileThread.start();
		tileThread.waitUntilReady();

		// With chrome disabled the panels become INVISIBLE rather than GONE, so they still take up
		// their layout space.
		if (GlobalSettings.chromeDisabled) {
			infoPanel.setVisibility(View.INVISIBLE);
			ratingPanel.setVisibility(View.INVISIBLE);

			panelsVisible = false;
		} else {
			updatePanelVisibility();
		}

		Intent intent = getIntent();
		String action = intent.getAction();
		filePath = null;

		int sortPerSingleAlbumOrAlbum = SortConfig.defaultSortType;
		String sortPerSingleAlbumOrAlbumSortedPath = null;
		int sortPerSingleAlbumOrAlbumID = 0;
		boolean externallyViewed = false;
		boolean isFile = false;

		// The VIEW action and the camera review action count as external opens; every other launch
		// reads its setup from the extras.
		if (Intent.ACTION_VIEW.equals(action) || "com.android.camera.action.REVIEW".equals(action)) {
			externallyViewed = true;
		}

		Uri data = intent.getData();

		if (externallyViewed) {
			isExternalView = true;
			if (data != null) {
				// A file: URI gives a path directly. Other URIs are resolved to a path where
				// possible; otherwise filePath keeps the URI string and the screen shows only that
				// one item.
				isFile = data.getScheme() != null && data.getScheme().equals("file");
				if (isFile) {
					String path = data.getPath();
					filePath = path;
					isSingleImage = GlobalSettings.database.imageExists(path);
				} else {
					try {
						String resolvedPath = MediaUtils.resolveUriPath(this, data);
						if (resolvedPath != null) {
							isFile = true;
							filePath = resolvedPath;
							isSingleImage = GlobalSettings.database.imageExists(resolvedPath);
						} else {
							filePath = data.toString();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} else {
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				isRecycleBin = extras.getBoolean("isRecycleBin");
				imagePath = extras.getString("ImagePath");
				slideshowActive = extras.getBoolean("Slideshow", false);
				isFromShortcut = extras.getBoolean("IsFromShortcut", false);
				noThumbsSqlQuery = extras.getString("NoThumbsSqlQuery");

				sortPerSingleAlbumOrAlbumSortedPath = extras.getString("sortPath");
				sortPerSingleAlbumOrAlbumID = extras.getInt("sortId");
				sortPerSingleAlbumOrAlbum = extras.getInt("sortPerItemSortingType");

				// Internal launches therefore never take the one-item external branch below.
				isSingleImage = true;
			}
		}

		imageViewer = (ImageViewer) findViewById(R.id.imageViewer);
		imageViewer.imageLoader = imageLoaderThread;
		imageViewer.thumbnailLoader = thumbnailThread;
		imageViewer.tileLoader = tileThread;

		// After a configuration change the lists and caches are reused instead of being loaded
		// again.
		if (retainedState != null) {
			progressDialog = retainedState.progressDialog;
			imageViewer.images = retainedState.images;
			if (retainedState.thumbnailCache != null) {
				imageViewer.thumbnailCache = retainedState.thumbnailCache;
			}
			restoreZoomState(retainedState.zoomMode, retainedState.zoomScale);
		} else if (externallyViewed && !isSingleImage) {
			if (data != null) {
				ImageItem item = new ImageItem();
				String displayName;
				try {
					displayName = MediaUtils.resolveDataPath(data, this);
				} catch (Exception e) {
					e.printStackTrace();
					displayName = null;
				}
				// The item's path is the resolved path or URI string held in filePath, and its
				// name is the display name or empty.
				item.path = "";
				item.name = displayName == null ? "" : displayName;
				item.path = this.filePath;
				imageViewer.images = new ArrayList<>();
				imageViewer.images.add(item);
			}
		} else {
			boolean reloadImages;
			if (externallyViewed) {
				loadFolderImages();
				reloadImages = true;
			} else if (GlobalSettings.pendingImages != null) {
				// Images handed over by the calling activity; only images are shown here
				imageViewer.images = new ArrayList<>();
				for (ImageItem im : GlobalSettings.pendingImages)
					if (im.type == ImageItem.Type.IMAGE)
						imageViewer.images.add(im);
				// Cleared so the same hand-over is not used twice. This list is not re-sorted.
				GlobalSettings.pendingImages = null;
				reloadImages = false;
			} else {
				imageViewer.images = GlobalSettings.database.queryImages(noThumbsSqlQuery, false);
				reloadImages = true;
			}

			// Folder and query results are sorted with the sort path, id and type from the extras;
			// external views have none and pass null, 0 and the default type.
			if (reloadImages) {
				ImageSorter.sort(GlobalSettings.defaultSortMode, imageViewer.images, sortPerSingleAlbumOrAlbumSortedPath, sortPerSingleAlbumOrAlbumID,
						sortPerSingleAlbumOrAlbum);
			}

			// With shuffle on, a new slideshow starts in random order; startSlideshow shuffles
			// once more.
			if (slideshowActive && GlobalSettings.shuffleSlideshow)
				shuffleImages();
		}

		updateImageSizes();

		int currentImagePosition;
		if (retainedState != null) {
			currentImagePosition = retainedState.position;
		} else {
			currentImagePosition = findImagePosition(imageViewer, imagePath);
			if (currentImagePosition == -1)
				currentImagePosition = 0;
		}
		imageViewer.currentPosition = currentImagePosition;

		refreshFilmStrip(false);

		// A fresh start jumps to the image unless an orientation change was just requested. After
		// recreation, moveToPosition is used, with its third argument true when fitting to the
		// screen or when the previous instance had locked the orientation.
		if (retainedState == null) {
			if (!isOrientationLocked)
				imageViewer.setPosition(currentImagePosition, GlobalSettings.animateTransitions);
		} else
			imageViewer.moveToPosition(currentImagePosition, GlobalSettings.animateTransitions,
					GlobalSettings.fitImagesToScreen || retainedState.orientationLocked);

		if (filmStrip != null)
			filmStrip.scrollToIndex(currentImagePosition);

		if (slideshowActive) {
			startSlideshow();
		}

		getSupportActionBar().u(true);

		registerForContextMenu(imageViewer);

		// An unindexed external file is decoded from its URI and shown directly, and
		// pendingFolderScan makes onResume scan its folder.
		if (data != null && externallyViewed && !isSingleImage) {
			Point size = new Point();
			Bitmap bitmap = decodeUriToBitmap(data, size, isFile);
			imageViewer.setBitmap(bitmap, filePath, size, Boolean.FALSE);
			pendingFolderScan = true;
		}

		// When newInstance returns null, no dialog is shown.
		DialogFragment newFragment = InfoDialog.newInstance(2, GlobalSettings.getString(R.string.general_information));
		if (newFragment != null) {
			newFragment.show(getFragmentManager(), "longpress");
		}

		if (goFullscreen == false) {
			// Delayed hiding of the action bar (otherwise it jumps around at startup)
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (GlobalSettings.hideChromeOnStart) {
						setSlideshowHidden(false);
					}
				}
			}, 700);
		}

		ratingPanel.attachViewer(imageViewer);

		updateFilmStripMargins();

		// Shortcut launches start a scan right away; the receiver runs their query again when the
		// scan reports changes.
		if (isFromShortcut)
			GlobalSettings.startFolderScanner(null, false);
	}

	/**
	 * The viewer's single context menu serves two actions; while pendingAction is NORMAL nothing
	 * is inflated.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		if (pendingAction == GlobalSettings.MenuState.RATE_IMAGES) {
			MediaUtils.inflateRatingMenu(menu);
		} else if (pendingAction == GlobalSettings.MenuState.ROTATE) {
			getMenuInflater().inflate(R.menu.rotate_images_menu, menu);
			menu.setHeaderTitle(R.string.listOfImages_rotateImages_menuTitle);
		}
	}

	/**
	 * Returns whatever the superclass creates, null included.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = super.onCreateDialog(id);

		if (dialog != null)
			return dialog;

		return null;
	}

	/**
	 * The recycle-bin view shows no options menu but still reports the menu as handled.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (isRecycleBin)
			return true;

		getMenuInflater().inflate(R.menu.view_image_menu, menu);
		updateMenuVisibility(menu);

		optionsMenu = menu;
		updateOptionsMenu(menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Stops the slideshow chain, quits the three loader loopers and detaches them from the viewer,
	 * and cleans up the tile thread. It also shuts down the executor created in onResume and
	 * disables any orientation listener.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		handler.removeCallbacks(slideshowRunnable);
		imageViewer.imageLoader = null;
		imageLoaderThread.getLooper().quit();
		imageViewer.thumbnailLoader = null;
		thumbnailThread.getLooper().quit();

		tileThread.getLooper().quit();
		tileThread.cleanup();

		imageViewer.tileLoader = null;

		if (executor != null) {
			executor.shutdown();
			executor = null;
		}

		if (orientationListener != null) {
			orientationListener.disable();
		}
	}

	/**
	 * While a slideshow runs, Back stops it and is consumed. D-pad and space move between images
	 * and still reach the superclass. Volume keys move only when volume navigation is on and are
	 * then consumed, with volume up going back and volume down going forward.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && slideshowActive) {
			slideshowActive = false;
			handler.removeCallbacks(slideshowRunnable);
			Toast.makeText(this, GlobalSettings.getString(R.string.viewImage_slideshowStopped), Toast.LENGTH_LONG).show();
			return true;
		}

		if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_SPACE) {
			imageViewer.showAdjacentImage(true);
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
			imageViewer.showAdjacentImage(false);
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP && GlobalSettings.volumeKeyNav) {
			imageViewer.showAdjacentImage(false);
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN && GlobalSettings.volumeKeyNav) {
			imageViewer.showAdjacentImage(true);
			return true;
		}

		return super.onKeyDown(keyCode, event);

	}

	/**
	 * Digit keys 0 to 5 rate the selection, or the current image, with that value.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_0:
				rateImages(0);
				return true;
			case KeyEvent.KEYCODE_1:
				rateImages(1);
				return true;
			case KeyEvent.KEYCODE_2:
				rateImages(2);
				return true;
			case KeyEvent.KEYCODE_3:
				rateImages(3);
				return true;
			case KeyEvent.KEYCODE_4:
				rateImages(4);
				return true;
			case KeyEvent.KEYCODE_5:
				rateImages(5);
				return true;
			default:
				return super.onKeyUp(keyCode, event);
		}
	}

	/**
	 * Items in group 1000 belong to the share submenu; all other items are handled by id in the
	 * switch below.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (super.onOptionsItemSelected(item))
			return true;

		if (item.getGroupId() == 1000) {
			if (item.getItemId() == R.id.openSystemShareDialog) {
				shareImages();
			} else if (item.getItemId() == R.id.moreShareItems) {
				// After 50 ms the share item is opened again with forceShareMenu set, so the
				// submenu is rebuilt with group id -1 instead of 5.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						forceShareMenu = true;
						toolbar.getMenu().performIdentifierAction(R.id.shareMenuItem, 0);
					}
				}, 50);
			} else {
				if (imageViewer.currentImage == null)
					return true;

				// Share target ids start at 500, so id 502 picks shareTargets entry 2; ids outside
				// the list are ignored.
				int index = item.getItemId() - 500;
				if (index < 0 || index > shareTargets.size() - 1)
					return true;

				ComponentName cn = shareTargets.get(index).componentName;
				Intent intentToSend = MediaUtils.createShareIntent(this, getCurrentImages());
				intentToSend.setComponent(cn);
				try {
					startActivity(intentToSend);
				} catch (SecurityException e) {
					Toast.makeText(this, R.string.general_errorSecurityException, Toast.LENGTH_LONG).show();
					return true;
				}

				GlobalSettings.database.trimSharingUsage(cn.getPackageName());
				GlobalSettings.database.trimSharingUsage(20);
			}
		}

		// Without a current image only home and the display settings item are handled; every other
		// item is consumed with no effect.
		if (imageViewer.currentImage == null && item.getItemId() != R.id.showHideThumbnailsMenuItem && item.getItemId() != android.R.id.home)
			return true;

		switch (item.getItemId()) {
			case android.R.id.home: {
				// Internal launches just finish. External and shortcut launches first open the
				// parent folder of filePath or imagePath, then finish.
				if (!isExternalView && !isFromShortcut) {
					finish();
				} else {
					if (isExternalView && filePath != null || isFromShortcut && imagePath != null) {
						String parentDir;
						if (isExternalView) {
							parentDir = new File(filePath).getParent();
						} else {
							parentDir = new File(imagePath).getParent();
						}
						if (parentDir != null) {
							FolderNavigator.openFolder(parentDir, this, false, BaseActivity.listMode, true);
						}
					}
					finish();
				}
				return true;
			}

			case R.id.showInFolderMenuItem: {
				String photoDir = new File(imageViewer.currentImage.path).getParent();

				// A path with no parent directory cannot be shown in a folder, so an error toast
				// appears instead.
				if (photoDir == null || photoDir.equals("")) {
					Toast.makeText(this, R.string.general_errorPathUnknown, Toast.LENGTH_LONG).show();

					return true;
				}

				FolderNavigator.showInFolder(this, hostActivity, photoDir, imageViewer.currentImage.path);

				return true;
			}

			case R.id.slideshowMenuItem: {
				if (slideshowActive == false) {
					slideshowActive = true;
					startSlideshow();
				}

				return true;
			}

			case R.id.rateMenuItem: {
				// Rating and rotation both open the viewer's context menu; pendingAction tells the
				// context menu callbacks which action it is for. The caller is also told to
				// refresh.
				pendingAction = GlobalSettings.MenuState.RATE_IMAGES;
				openContextMenu(imageViewer);
				setRefreshResult(true);
				return true;
			}

			case R.id.rotateMenuItem: {
				if (MediaUtils.checkFolderAccess(this, imageViewer.currentImage.path)) {
					return true;
				}

				pendingAction = GlobalSettings.MenuState.ROTATE;
				openContextMenu(imageViewer);
				setRefreshResult(true);
				return true;
			}

			case R.id.setAsMenuItem: {
				ImageItem p = imageViewer.currentImage;
				MediaUtils.setAs(p.path, p, this);
				return true;
			}

			case R.id.deleteMenuItem: {
				imageViewer.stopLoading();
				requestDelete();
				setRefreshResult(true);
				return true;
			}

			case R.id.shareMenuItem:
				// With shareDirectly the chooser opens at once. Otherwise the submenu is filled
				// just before it shows, and forceShareMenu is used up.
				if (GlobalSettings.shareDirectly) {
					if (imageViewer.currentImage != null) {
						shareImages();
					}
				} else {
					populateShareMenu(!forceShareMenu ? 5 : -1, item.getSubMenu());
					forceShareMenu = false;
				}

				return true;

			case R.id.copyMenuItem:
				// Request codes 9 and 10 come back through onActivityResult to copyOrMoveImages.
				MediaUtils.startPicker(this, hostActivity, 9, false);
				return true;

			case R.id.moveMenuItem:
				MediaUtils.startPicker(this, hostActivity, 10, false);
				return true;

			case R.id.editTagsMenuItem: {
				ImageItem currentImage = imageViewer.currentImage;
				if (currentImage != null) {
					// Tag editing runs in SetTagsActivity with request 14, for the selection or
					// the current image.
					GlobalSettings.pendingTags = null;
					ArrayList<ImageItem> images = getCurrentImages();
					String selectedIds = MediaUtils.idsOf(images);
					ArrayList<MediaRef> itemList = MediaUtils.toItemList(images);
					Intent intent = new Intent(this, SetTagsActivity.class);
					Bundle bundle = new Bundle();
					bundle.putSerializable("images", itemList);
					bundle.putString("selectedIds", selectedIds);
					bundle.putBoolean("showProgressDialog", false);
					intent.putExtras(bundle);
					startActivityForResult(intent, 14);
					setRefreshResult(true);
				}

				return true;
			}

			case R.id.renameMenuItem: {
				renameImage();

				return true;
			}

			case R.id.editMenuItem: {
				ImageItem currentImage = imageViewer.currentImage;
				if (currentImage == null)
					return false;

				try {
					MediaUtils.editImage(currentImage.path, this);
				} catch (Exception e) {
					Toast.makeText(this, R.string.general_errorCallingActionEditIntent, Toast.LENGTH_LONG).show();
				}

				return true;
			}

			case R.id.showExifMenuItem: {
				ImageItem currentImage = imageViewer.currentImage;
				DetailsDialog frag = (DetailsDialog) DetailsDialog.newInstance(currentImage.getLocalPath(), currentImage.exifFlags, currentImage.id);

				frag.show(getFragmentManager(), "detailsDialog");

				return true;
			}

			case R.id.showHideThumbnailsMenuItem: {
				showDisplaySettingsDialog();

				return true;
			}

			case R.id.showOnMapMenuItem:
				MediaUtils.showOnMap(imageViewer.currentImage, this);
				return true;

			case R.id.printImage:
				printImage();
				return true;

			case R.id.lockPositionAndZoomMenuItem: {
				// The lock stores the zoomed width in pixels plus the offsets; with scale 2.0 and
				// a 1080-pixel viewport, zoomLockWidth becomes 2160. The neighbouring images'
				// states are then recomputed under the new lock.
				float scale = imageViewer.getScale(imageViewer.currentImage.viewState);
				float currentX = imageViewer.getOffsetX(imageViewer.currentImage.viewState);
				float currentY = imageViewer.getOffsetY(imageViewer.currentImage.viewState);
				GlobalSettings.zoomLockWidth = (int) (scale * imageViewer.getViewport().getWidth());
				GlobalSettings.zoomLockX = currentX;
				GlobalSettings.zoomLockY = currentY;

				// Update prev and next scales
				if (imageViewer.prevImage != null)
					imageViewer.updateImageState(imageViewer.prevImage, false);
				if (imageViewer.nextImage != null)
					imageViewer.updateImageState(imageViewer.nextImage, false);

				imageViewer.invalidate();
				return true;
			}

			case R.id.unlockPositionAndZoomMenuItem: {
				// -1 marks no lock, the same value onResume sets.
				GlobalSettings.zoomLockWidth = -1;
				GlobalSettings.zoomLockX = 0;
				GlobalSettings.zoomLockY = 0;

				// Update prev and next scales
				if (imageViewer.prevImage != null)
					imageViewer.updateImageState(imageViewer.prevImage, false);
				if (imageViewer.nextImage != null)
					imageViewer.updateImageState(imageViewer.nextImage, false);

				imageViewer.invalidate();
				return true;
			}

			case R.id.savePositionAndZoomMenuItem: {
				if (imageViewer.getViewport() != null) {
					float scale = imageViewer.getScale(imageViewer.currentImage.viewState);
					float currentX = imageViewer.getOffsetX(imageViewer.currentImage.viewState);
					float currentY = imageViewer.getOffsetY(imageViewer.currentImage.viewState);
					// The saved position uses the same width-in-pixels form as the lock.
					// zoomStateLoaded is cleared before updateImageState runs.
					GlobalSettings.database.setSavedPosition(imageViewer.currentImage.id, currentX, currentY, (int) (scale * imageViewer.getViewport().getWidth()));
					if (imageViewer.currentImage != null)
						imageViewer.currentImage.zoomStateLoaded = false;
					imageViewer.updateImageState(imageViewer.currentImage, GlobalSettings.animateTransitions);
					imageViewer.invalidate();
				}
				return true;
			}

			case R.id.resetPositionAndZoomMenuItem: {
				if (imageViewer.getViewport() != null) {
					// Zeros are stored in place of a saved position.
					GlobalSettings.database.setSavedPosition(imageViewer.currentImage.id, 0, 0, 0);
					if (imageViewer.currentImage != null)
						imageViewer.currentImage.zoomStateLoaded = false;
					imageViewer.updateImageState(imageViewer.currentImage, GlobalSettings.animateTransitions);
					imageViewer.invalidate();
				}
				return true;
			}
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Unregisters the receiver added in onResume, then stops the viewer's loading and releases it.
	 */
	@Override
	public void onPause() {
		super.onPause();

		if (undoBar != null)
			undoBar.e();

		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);

		imageViewer.stopLoading();
		imageViewer.release();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		updateOptionsMenu(menu);
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Any earlier zoom lock is dropped every time the screen resumes.
		GlobalSettings.zoomLockWidth = -1;
		GlobalSettings.currentActivity = this;

		// A single-thread executor, created lazily and shut down in onDestroy.
		if (executor == null)
			executor = Executors.newFixedThreadPool(1);

		if (GlobalSettings.keepScreenOn) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}

		// Maximum brightness wins over a custom value; 1 is the top of the window brightness
		// range.
		if (GlobalSettings.forceMaxBrightness) {
			android.view.WindowManager.LayoutParams params = getWindow().getAttributes();
			params.screenBrightness = 1;
			getWindow().setAttributes(params);
		} else if (GlobalSettings.customBrightness) {
			android.view.WindowManager.LayoutParams params = getWindow().getAttributes();
			params.screenBrightness = GlobalSettings.customBrightnessValue;
			getWindow().setAttributes(params);
		}

		// Registered here because onPause unregisters it; each resume replaces the field with a
		// new receiver instance.
		registerBroadcastReceiver();

		// Runs at most once for an unindexed external file, scanning the file's parent folder.
		if (pendingFolderScan && filePath != null) {
			File file = new File(filePath);
			ArrayList<String> arr = new ArrayList<>();
			arr.add(file.getParent());
			GlobalSettings.startFolderScanner(arr);
			pendingFolderScan = false;
		}

		// Reload the image when the file changed on disk by more than 5 seconds
		if (this.imageViewer.currentImage != null && this.imageViewer.currentImage.path != null) {
			File f = new File(imageViewer.currentImage.path);
			// For example, a stored time of 10000 ms and a file time of 16000 ms differ by 6000,
			// which is over the 5000 ms limit, so the image is reloaded.
			if (f.exists() && Math.abs(f.lastModified() - imageViewer.currentImage.lastModified) > 5000)
				reloadIfModified(imageViewer.currentImage);
		}

		// A dialog left over from earlier is dismissed when MediaUtils.isStillVisible returns
		// false.
		if (progressDialog != null && MediaUtils.isStillVisible(this) == false) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	/**
	 * Packs the viewer state into RetainedState for the next onCreate. The thumbnail cache is
	 * passed on only when images are not fitted to the screen. Otherwise it is cleared and null is
	 * passed, so the next onCreate keeps the viewer's own cache.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		RetainedState state = new RetainedState();
		state.progressDialog = progressDialog;
		state.position = imageViewer.currentPosition;
		state.images = imageViewer.images;
		state.orientationLocked = isOrientationLocked;
		if (!GlobalSettings.fitImagesToScreen) {
			state.thumbnailCache = imageViewer.thumbnailCache;
		} else {
			state.thumbnailCache = null;
			imageViewer.thumbnailCache.clear();
		}

		if (imageViewer.hasSavedZoom) {
			state.zoomMode = imageViewer.zoomMode;
		} else {
			state.zoomMode = ImageViewer.ZoomMode.None;
		}

		if (imageViewer.currentImage != null) {
			state.zoomScale = imageViewer.getScale(imageViewer.currentImage.savedViewState);
		}

		state.chromeVisible = chromeVisible;
		return state;
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * Pairs with onResume, which sets currentActivity.
	 */
	@Override
	public void onStop() {
		super.onStop();

		GlobalSettings.currentActivity = null;
	}

	public void onZoomIn(View v) {
		imageViewer.zoomIn();
	}

	public void onZoomOut(View v) {
		imageViewer.zoomOut();
	}

	/**
	 * Decodes only the header (inJustDecodeBounds) to refresh width, height and size. It drops
	 * tiles and thumbnails built from the old content, then reloads the image at its index.
	 */
	public void reloadIfModified(ImageItem item) {
		File file = new File(item.path);
		if (file.exists()) {
			// Update image dimensions
			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(file.getAbsolutePath(), options);
			item.width = options.outWidth;
			item.height = options.outHeight;
			item.size.set(item.width, item.height);

			imageViewer.tileLoader.tileManager.reset();
			imageViewer.thumbnailCache.clear();

			int currentImagePosition = findImagePosition(imageViewer, file.getAbsolutePath());
			if (currentImagePosition == -1)
				currentImagePosition = 0;

			imageViewer.setPosition(currentImagePosition, GlobalSettings.animateTransitions);
		}
	}

	/**
	 * Marks the current image as not loaded so reloadCurrent fetches it again.
	 */
	public void refreshCurrentImage() {
		if (imageViewer != null) {
			ImageItem item = imageViewer.currentImage;
			if (item != null) {
				item.loaded = false;
				imageViewer.reloadCurrent(item.path, item);
			}
		}
	}

	/**
	 * The viewer removes the entry at position, but the film strip drops the entry at the index
	 * that was current before, which is captured before removeAt runs.
	 */
	public void removeImageAt(int position) {
		int currentPosition = imageViewer.currentPosition;
		imageViewer.removeAt(position);

		FilmStrip filmStrip = (FilmStrip) findViewById(R.id.filmStripId);
		if (filmStrip != null) {
			filmStrip.invalidate();
			filmStrip.items.remove(currentPosition);
			filmStrip.layoutValid = false;
			filmStrip.scrollToIndex(imageViewer.currentPosition);
		}
	}

	/**
	 * The viewer takes the list through setImagesList, while the strip removes those images from
	 * its own items; onTaskFinished passes the deleted images here.
	 */
	public void setImages(ArrayList<ImageItem> images) {
		imageViewer.setImagesList(images);

		FilmStrip filmStrip = (FilmStrip) findViewById(R.id.filmStripId);
		if (filmStrip != null) {
			filmStrip.removeItems(images);
			filmStrip.layoutValid = false;
			filmStrip.invalidate();
			filmStrip.scrollToIndex(imageViewer.currentPosition);
		}
	}

	/**
	 * Asks for a new name in RenameDialog. On success the viewer's cache keys, the item's path and
	 * its name follow the new path. A true result from checkFolderAccess stops the rename.
	 */
	public void renameImage() {
		ImageItem item = imageViewer.currentImage;

		if (MediaUtils.checkFolderAccess(this, item.path))
			return;

		RenameDialog frag = (RenameDialog) RenameDialog.newInstance(item.path, item.id, item.kind);
		frag.setListener(new RenameDialog.Listener() {
			@Override
			public void onRenamed(String newPath) {
				if (newPath != null) {
					imageViewer.renameCache(item.path, newPath);
					item.path = newPath;
					item.name = new File(newPath).getName();
					imageViewer.refreshLayout();
					imageViewer.invalidate();
					imageViewer.refreshAfterRename();
				}
			}
		});
		frag.show(getFragmentManager(), "renameDialog");
	}

	/**
	 * Mode 2 follows the sensor through OrientationListener, mode 3 freezes the current rotation,
	 * and modes 4 and 5 force portrait or landscape. Only modes 4 and 5 return true, and only when
	 * the device was not already in that orientation: mode 4 in landscape requests portrait and
	 * returns true.
	 */
	public boolean setupOrientationLock() {
		int currentOrientationMode = OrientationListener.getRotation(this);
		if (GlobalSettings.orientationLockMode == 2) {
			orientationListener = new OrientationListener(this, SensorManager.SENSOR_DELAY_NORMAL, this);
			orientationListener.enable();
			return false;
		} else if (GlobalSettings.orientationLockMode == 3) {
			setRequestedOrientation(currentOrientationMode);
		} else if (GlobalSettings.orientationLockMode == 4 && currentOrientationMode != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			return true;
		} else if (GlobalSettings.orientationLockMode == 5 && currentOrientationMode != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			return true;
		}
		return false;
	}

	/**
	 * Adds a one-shot pre-draw listener that removes itself as soon as it runs. Once the viewer
	 * has been measured, it puts retained bitmaps back and recomputes the current image's state.
	 */
	public void restoreZoomState(final ImageViewer.ZoomMode zoomMode, final float zoomScale) {
		imageViewer.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				imageViewer.getViewTreeObserver().removeOnPreDrawListener(this);

				// The viewer has its dimensions now; put back the cached bitmaps
				if (imageViewer.images != null) {
					for (ImageItem item : imageViewer.images) {
						Bitmap b = item.getCachedBitmap(imageViewer.thumbnailCache);
						if (b != null)
							imageViewer.setBitmap(b, item.path, item.size, Boolean.FALSE);
					}
				}

				imageViewer.updateImageState(imageViewer.currentImage, GlobalSettings.animateTransitions);
				ImageViewer.ZoomMode resetMode = ImageViewer.ZoomMode.None;
				imageViewer.invalidate();

				return true;
			}
		});
	}

	/**
	 * Points the info panel at the image, refreshes its controller when there is one, and lays the
	 * panel out again.
	 */
	public void setInfoPanelImage(ImageItem image) {
		infoPanel.image = image;
		if (infoPanel.controller != null) {
			infoPanel.controller.refresh();
		}
		infoPanel.requestLayout();
		infoPanel.invalidate();
	}

	/**
	 * A panel is VISIBLE only when chrome is enabled, its own setting is on and the panel layout
	 * mode is not 1; otherwise it is GONE.
	 */
	public void updatePanelVisibility() {
		findViewById(R.id.panelsLinearLayout).requestLayout();

		ratingPanel.setVisibility(!GlobalSettings.chromeDisabled && GlobalSettings.showRatingPanel && GlobalSettings.panelLayoutMode != 1
				? View.VISIBLE : View.GONE);
		infoPanel.setVisibility(!GlobalSettings.chromeDisabled && GlobalSettings.showInfoPanel && GlobalSettings.panelLayoutMode != 1
				? View.VISIBLE : View.GONE);
	}

	/**
	 * Lifts the panels above the navigation bar by its height, unless a horizontal film strip is
	 * present, in which case the bottom margin is 0.
	 */
	public void updateFilmStripMargins() {
		View panels = findViewById(R.id.panelsLinearLayout);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) panels.getLayoutParams();
		int bottomMargin = MediaUtils.getNavigationBarHeight(this);
		if (GlobalSettings.filmStripEnabled && filmStrip != null && filmStrip.isVertical() == false) {
			bottomMargin = 0;
		}
		params.setMargins(0, 0, 0, bottomMargin);
		panels.setLayoutParams(params);
	}

	/**
	 * Mode 5 uses the custom colour, 4 white, 3 a fixed opaque grey and 2 black; mode 1 and any
	 * other value use the session background colour.
	 */
	@Override
	public int getBackgroundColor() {
		int backgroundColor = GlobalSettings.sessionSettings.backgroundColor;
		switch (GlobalSettings.imageViewerBackground) {
			case 5:
				backgroundColor = GlobalSettings.customImageViewerBackgroundColor;
				break;
			case 4:
				backgroundColor = Color.WHITE;
				break;
			case 3:
				backgroundColor = 0xFF7D7D7D;
				break;
			case 2:
				backgroundColor = Color.BLACK;
				break;
			case 1:
				backgroundColor = GlobalSettings.sessionSettings.backgroundColor;
				break;
		}

		return backgroundColor;
	}

	/**
	 * panorama is a Boolean where null means not yet checked, so the metadata is read at most once
	 * per item.
	 */
	public void ensurePanoramaFlag(ImageItem image) {
		if (image == null)
			return;

		if (image.panorama == null) {
			image.panorama = isPanorama(image.getFilePath());
		}
	}

	/**
	 * Loads every unprotected, undeleted image in the opened file's folder, and sets imagePath so
	 * findImagePosition lands on the opened file. Single quotes are doubled for the SQL literal,
	 * so a folder /sdcard/it's becomes /sdcard/it''s.
	 */
	public void loadFolderImages() {
		File file = new File(filePath);

		String fileDirPath = new File(file.getParent()).getAbsolutePath();
		String fileDirPathFormatted = fileDirPath.replace("'", "''");

		String where = "select * from Image where IsProtected = 0 and DeleteDate is null and Folder = '" + fileDirPathFormatted + "'";
		imageViewer.images = GlobalSettings.database.queryImages(where, false);
		this.imagePath = filePath;
	}

	@Override
	public void onReloadRequested(boolean a) {
		if (a)
			refreshCurrentImage();
	}

	/**
	 * Switches between hidden and shown chrome; either way refreshFilmStrip(true) then checks
	 * again whether a strip should exist.
	 */
	public void toggleChrome() {
		if (chromeVisible) {
			setSlideshowHidden(false);
			refreshFilmStrip(true);
		} else {
			showChrome(false);
			refreshFilmStrip(true);
		}
		imageViewer.invalidate();
	}

	public void scrollFilmStripTo(int selectedIndex) {
		FilmStrip filmStrip = (FilmStrip) findViewById(R.id.filmStripId);
		if (filmStrip == null)
			return;

		filmStrip.scrollToIndex(selectedIndex);
	}

	@Override
	public void onImageRefresh() {
		imageViewer.invalidateImages();
	}

	public void setBitmap(Bitmap temp, String path, Point size, Boolean centerAndZoom) {
		imageViewer.setBitmap(temp, path, size, centerAndZoom);
	}

	/**
	 * Applies the outcome of a finished task by its type; unlisted types, including -1, do
	 * nothing. Type 13 updates the strip's ratings only when there was no error message and a
	 * rating was pending. Type 14 removes the current image only on success.
	 */
	public void onTaskFinished(int taskType, String message) {
		switch (taskType) {
			case 4: // delete
			case 31: // move to recycle bin
				setImages(pendingDeleteList);
				pendingDeleteList.clear();
				break;
			case 5: // copy
				if (message == null) {
					message = getResources().getString(R.string.listOfImages_finishedCopyingMedia);
				}
				Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				GlobalSettings.startFolderScanner(null);
				break;
			case 13: // rate
				if (filmStrip != null) {
					if (message == null && pendingRating != -1) {
						ArrayList<ImageItem> images = getCurrentImages();
						filmStrip.updateRatings(images, pendingRating);
						pendingRating = -1;
					}

					filmStrip.invalidate();
				}
				refreshCurrentImage();
				break;
			case 14:
				if (message == null) {
					removeImageAt(imageViewer.currentPosition);
				} else {
					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				}
				break;
		}
	}

	public void resetZoom() {
		if (imageViewer != null) {
			imageViewer.resetZoomState();
		}
	}

	/**
	 * Only images found to be panoramas are opened. The external viewer gets a URI from
	 * MediaUtils.createPanoramaUri, with read and write grants.
	 */
	public void openPanorama(ImageItem image) {
		ensurePanoramaFlag(image);
		if (image.panorama) {
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			intent.setComponent(new ComponentName("com.google.android.gms", "com.google.android.gms.panorama.PanoramaViewActivity"));

			Uri uri = MediaUtils.createPanoramaUri(image.getFilePath(), image, this);
			intent.setDataAndType(uri, MediaUtils.getMimeType(image.getFilePath()));
			intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			startActivity(intent);
		}
	}

	/**
	 * Applies the rating through MediaUtils to the selection or the current image and stores it in
	 * pendingRating for onTaskFinished. It then shows a non-cancelable progress dialog and updates
	 * the rating panel at once.
	 */
	public void rateImages(int rating) {
		ArrayList<ImageItem> images = getCurrentImages();
		MediaUtils.applyRating(images, rating);
		pendingRating = rating;
		showProgressDialog(R.string.listOfImages_ratingMedia, false, 0, 0);
		ratingPanel.setRating(rating);
	}

	/**
	 * Copies the content behind the URI into temp.jpg in the temp folder in 1 KB chunks, then
	 * decodes that file at medium resolution. A read error ends the copy early, but the partial
	 * file is still decoded; any other failure returns null.
	 */
	public Bitmap decodeUriToBitmap(Uri selectedImage, Point size, boolean isFile) {
		try {
			// Copy the content to a temporary file and decode that
			String outputFile = GlobalSettings.getTempPath() + "temp.jpg";

			InputStream inputStream = getContentResolver().openInputStream(selectedImage);
			FileOutputStream output = new FileOutputStream(new File(outputFile));
			byte[] bytes = new byte[1024];
			try {
				while (true) {
					int count = inputStream.read(bytes);

					// read returns -1 at the end of the stream, so a count of 0 or less ends the
					// loop.
					if (count <= 0)
						break;

					output.write(bytes, 0, count);

				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				output.close();
			}
			inputStream.close();
			return (Bitmap) MediaUtils.decodeImage(this, outputFile, size, null, MediaUtils.ResolutionLevel.irtMediumResolution, false, null).first;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}
}
