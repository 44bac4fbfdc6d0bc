/*
 * Shows a list of images full screen and lets the user browse, rate, rotate, tag, delete and
 * slideshow them. onCreate builds the media list from one of several sources: a view intent,
 * intent extras, the shared current media list, a database query, or retained state after a
 * configuration change. It then hands that list to the ImageViewer along with two image loader
 * threads and a worker thread. A film strip of thumbnails is docked on one screen edge and shares
 * the viewer's item list and selected index. Rating and rotating are two-step: an options item
 * sets pendingAction and opens the context menu, whose selection is then applied to the current
 * image. Deleting is done after a confirm dialog, or else by taking the item out of the list,
 * showing an undo bar, and deleting it later through showUpgradeDialog.
 */
package com.evsario.photo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.view.ContextMenu;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.evsario.database.PhotoDatabase;
import com.evsario.model.MediaItem;
import com.evsario.model.MediaSorter;
import com.evsario.model.MediaType;
import com.evsario.photo.callbacks.ImageSelectionListener;
import com.evsario.photo.contentProvider.FileProvider;
import com.evsario.photo.callbacks.ViewerEventsListener;
import com.evsario.photo.dialogs.InfoDialog;
import com.evsario.photo.dialogs.MediaViewerUiDialog;
import com.evsario.photo.dialogs.SetTagsDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ViewImageActivity extends NavigationDrawerBaseActivity implements ImageSelectionListener, ViewerEventsListener
{
	/**
	 * Created anew and registered in onResume for two local broadcast actions, and unregistered in
	 * onPause, so it only receives while the activity is in the foreground.
	 */
	BroadcastReceiver finishedReceiver;
	ImageViewer imageViewer;;
	public FilmStrip filmStrip;
	/**
	 * Main-thread handler that posts slideshowRunnable. startSlideshow, the back key and onDestroy
	 * each remove the pending post.
	 */
	Handler handler4;
	private String extraImagePath;
	public final int slideshowIntervalMs = 4000; //4 seconds
	/**
	 * Set from the "Slideshow" extra or the slideshow menu item, and cleared by the back key.
	 * While it is true, getImagePosition always starts at index 0.
	 */
	public boolean slideshowRunning = false;
	/**
	 * Each loader thread is started before createHandler is called, and its looper is quit in
	 * onDestroy after the viewer's reference to it is cleared.
	 */
	public ImageLoaderThread thumbnailThread;
	public ImageLoaderThread fullImageThread;
	boolean uiVisible = true;
	/**
	 * Edge code used by setupFilmStrip: 2 and 3 give a vertical strip on the left or right, 4 and
	 * 5 a horizontal strip at the top or bottom. Any other value gives a horizontal strip with no
	 * alignment rule.
	 */
	public int filmStripPosition = 1;
	public WorkerThread workerThread;
	boolean isFromShortcut;
	protected Menu optionsMenu2 = null;
	// action handled by the next context menu selection
	public int pendingAction = PendingAction.NONE;
	public HashMap imageCache = new HashMap();

	ExecutorService executor;
	/**
	 * True only for ACTION_VIEW launches. Combined with isExternalFile, it decides which menu
	 * items are hidden and where the Up button leads.
	 */
	private boolean openedFromView = false;
	/**
	 * For view intents, this holds whether the path was found in the database. It is set to true
	 * whenever extras are supplied. When it is false, the image is decoded straight from the
	 * intent's URI.
	 */
	public boolean isExternalFile = false;
	private String imageIdString;
	/**
	 * Holds the undo bar created by an undoable delete. showUpgradeDialog sets it to null, and a
	 * later delete replaces it.
	 */
	com.cocosw.undobar.l undoBar = null;
	/**
	 * Item taken out of imageViewer.items by an undoable delete, together with its index in that
	 * list, so that showUpgradeDialog can put it back in the same slot before deleting it.
	 */
	ImageListItem removedItem;
	int removedIndex;
	String imagePath;
	/**
	 * Rebuilt from the settings on every startSlideshow call.
	 */
	ArrayList transitionTypes = new ArrayList();
	public Runnable slideshowRunnable = new SlideshowRunnable(this);

	/**
	 * Linear scan that returns the index of the first item whose path equals imagePath. For
	 * example, with paths [a, b, c] and imagePath b, the result is 1. It returns 0 when the list
	 * is null, when a slideshow is running, or when no path matches, including a null imagePath.
	 */
	private int getImagePosition(ImageViewer imageViewer, String imagePath)
	{
		int position = 0;

		if (imageViewer.mediaItems == null || slideshowRunning)
		{
			return 0;
		}

		for (MediaItem i : (ArrayList<MediaItem>) imageViewer.mediaItems)
		{
			if (i.path.equals(imagePath))
				return position;

			position++;
		}

		return 0;
	}

	/**
	 * Copies the content stream into a single temp.jpg in the cache path, overwriting any earlier
	 * copy, and then decodes that file at full size. It returns null if the stream cannot be
	 * opened or decoding fails. Exceptions other than FileNotFoundException are also shown in a
	 * toast.
	 */
	private Bitmap loadBitmapFromUri(Uri imageUri, Point deviceSize)
	{
		Bitmap b = null;

		try
		{
			String tempFilename = AppSettings.getCachePath() + "temp.jpg";

			InputStream is = getContentResolver().openInputStream(imageUri);
			FileOutputStream fos = new FileOutputStream(new File(tempFilename));

			byte[] buffer = new byte[1024];
			int len = 0;

			try
			{
				// The copy moves 1 KB at a time. read returns -1 at end of stream, which ends the
				// loop. A read error stops the copy, and the partly written file is still decoded
				// afterwards.
				while ((len = is.read(buffer)) > 0)
				{
					fos.write(buffer, 0, len);
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			finally
			{
				// The finally block closes both streams even when the copy loop threw.
				fos.close();
				is.close();
			}

			b = StringJoiner.loadBitmap(this, tempFilename, deviceSize, null, BitmapLoadMode.FULL, false, null);
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
		}

		return b;
	}

	/**
	 * Wraps a new FilmStrip in a vertical or horizontal scroll container, docks it to the chosen
	 * edge, and lays the image viewer out beside it so the two do not overlap.
	 */
	private void setupFilmStrip(int position)
	{
		RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.relativeLayout);

		filmStripPosition = position;
		View filmStripParentView = null;
		RelativeLayout.LayoutParams rparams = null;

		// 2 and 3 are the left and right positions, which use a vertical strip
		if (position == 3 || position == 2)
		{
			MyVerticalScrollView v = new MyVerticalScrollView(this);
			rparams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
			v.setId(R.id.filmStripVerticalScrollView);
			filmStripParentView = v;
		}
		else
		{
			MyHorizontalScrollView v = new MyHorizontalScrollView(this);
			rparams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			v.setId(R.id.filmStripHorizontalScrollView);
			filmStripParentView = v;
		}

		// An anchor of -1 is RelativeLayout.TRUE, meaning the rule applies to the parent rather
		// than to a sibling view.
		if (position == 3)
		{
			rparams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
		}
		else if (position == 2)
		{
			rparams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
		}
		else if (position == 4)
		{
			rparams.addRule(RelativeLayout.ALIGN_PARENT_TOP, -1);
		}
		else if (position == 5)
		{
			rparams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
		}

		filmStripParentView.setLayoutParams(rparams);
		filmStripParentView.setVerticalFadingEdgeEnabled(false);
		filmStripParentView.setHorizontalFadingEdgeEnabled(false);

		// The strip is given the viewer's own items list rather than a copy, so removals from
		// imageViewer.items show up in the strip after it is invalidated.
		filmStrip = new FilmStrip(this, filmStripPosition);
		filmStrip.thumbnailSize = AppSettings.filmStripThumbnailSize;
		filmStrip.setId(R.id.filmStripId);
		filmStrip.items = imageViewer.items;
		filmStrip.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		filmStrip.selectedIndex = imageViewer.currentIndex;

		if (position == 3 || position == 2)
		{
			MyVerticalScrollView f = (MyVerticalScrollView) filmStripParentView;
			f.addView(filmStrip);
		}
		else
		{
			MyHorizontalScrollView f = (MyHorizontalScrollView) filmStripParentView;
			f.addView(filmStrip);
		}

		relativeLayout.addView(filmStripParentView);

		// The viewer is positioned against the container's id, not the strip's. For positions 4
		// and 5 that id is the horizontal one; for 2 and 3 it is the vertical one.
		RelativeLayout.LayoutParams imageViewParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		if (position == 3)
		{
			imageViewParams.addRule(RelativeLayout.LEFT_OF, R.id.filmStripVerticalScrollView);
		}
		else if (position == 2)
		{
			imageViewParams.addRule(RelativeLayout.RIGHT_OF, R.id.filmStripVerticalScrollView);
		}
		else if (position == 4)
		{
			imageViewParams.addRule(RelativeLayout.BELOW, R.id.filmStripHorizontalScrollView);
		}
		else if (position == 5)
		{
			imageViewParams.addRule(RelativeLayout.ABOVE, R.id.filmStripHorizontalScrollView);
		}

		imageViewer.setLayoutParams(imageViewParams);

		filmStrip.invalidate();
	}

	private boolean handleContextAction(int id)
	{
		// pendingAction is reset to NONE before the action is applied, so a later context menu is
		// not treated as the same action. For RATE, the menu item id itself is stored as the
		// rating. initDrawerLayout then reloads the current image, and the method returns true.
		if (pendingAction == PendingAction.RATE)
		{
			pendingAction = PendingAction.NONE;

			if (imageViewer.getCurrentImage() != null)
			{
				ArrayList temp = new ArrayList();
				temp.add(imageViewer.getCurrentImage().mediaItem);

				try
				{
					AppSettings.db.setRating(temp, id);
				}
				catch (Exception ex)
				{
					Toast.makeText(this, ex.getMessage(), Toast.LENGTH_LONG).show();
				}
			}

			initDrawerLayout();

			return true;
		}

		// For ROTATE, the item id is first mapped to a rotation type and written to the database.
		// Rotations are then recomputed before the thumbnails, the loaded images and the current
		// item's cached entry are dropped. Keeping this order makes loadImages pick up the new
		// angle. This branch returns false.
		if (pendingAction == PendingAction.ROTATE)
		{
			pendingAction = PendingAction.NONE;

			int rotationType = StringJoiner.getRotationFromMenuId(id);

			ArrayList temp = new ArrayList();
			temp.add(imageViewer.getCurrentImage().mediaItem);

			AppSettings.db.rotateImages(temp, rotationType, (OperationCallback) null);
			
			updateImageRotations();
			
			if (filmStrip != null)
				filmStrip.invalidate();
			//invalidate all the thumbnails
			workerThread.thumbnailLoader.invalidateAll();

			imageViewer.invalidateImages(true);

			if (imageViewer.currentItem != null && imageViewer.currentItem.imageInfo != null)
			{
				imageViewer.loadedImages.remove(imageViewer.currentItem.imageInfo.id);
				imageViewer.invalidate();
			}

			if (imageViewer != null)
				imageViewer.loadImages();
		}

		return false;
	}

	private void startSlideshow()
	{	
		// With left-right and zoom transitions enabled and random turned on, otherTransitions is
		// [1, 2] and nextInt(2) keeps one of them. With random off, both are kept. With none
		// enabled, the list stays empty.
		transitionTypes.clear();

		ArrayList otherTransitions = new ArrayList();
		
		if (AppSettings.slideshowLeftRightTransition)
			otherTransitions.add(Integer.valueOf(1));

		if (AppSettings.slideshowZoomTransition)
			otherTransitions.add(Integer.valueOf(2));

		if (AppSettings.slideshowUpDownTransition)
			otherTransitions.add(Integer.valueOf(3));

		if (!AppSettings.slideshowRandomTransition)
		{
			for (Object t:otherTransitions)
				transitionTypes.add(t);
		}
		else
		{
			if (otherTransitions.size() > 0)
			{
				Random random = new Random();
				int next = random.nextInt(otherTransitions.size());
				transitionTypes.add(otherTransitions.get(next));
			}
		}			

		// Removing any pending post first keeps at most one slideshow tick queued. slideshowDelay
		// is in seconds; for example, 5 becomes a 5000 ms delay.
		handler4.removeCallbacks(slideshowRunnable);
		handler4.postDelayed(slideshowRunnable, AppSettings.slideshowDelay * 1000);

		// The UI is hidden only when a slideshow is actually running. onCreate calls this method
		// on every launch.
		if (slideshowRunning)
			animateCollapseIcon(false);
	}

	private void shuffleImages()
	{
		int size = imageViewer.mediaItems.size();

		// The early return is needed because Random.nextInt(0) throws IllegalArgumentException.
		if (size == 0)
			return;

		Random random = new Random();
		// Performs size × 10 random swaps in place; for example, 4 items get 40 swaps. A swap
		// where p1 equals p2 leaves the list unchanged.
		for (int i = 1; i <= size * 10; i++)
		{
			int p1 = random.nextInt(size);
			int p2 = random.nextInt(size);

			MediaItem temp = (MediaItem) imageViewer.mediaItems.get(p2);
			imageViewer.mediaItems.set(p2, imageViewer.mediaItems.get(p1));
			imageViewer.mediaItems.set(p1, temp);
		}
	}

	private void updateImageRotations()
	{
		Display display = getWindowManager().getDefaultDisplay();
		int w = display.getWidth();
		int h = display.getHeight();

		if (imageViewer != null && imageViewer.mediaItems != null)
		{
			for (MediaItem i : (ArrayList<MediaItem>) imageViewer.mediaItems)
			{
				// Uses the display size at the time of the call, so a call after rotating the
				// device computes rotations for the new width and height.
				if (AppSettings.autoRotateImages)
				{					
					i.rotation = StringJoiner.calculateRotation(w, h, i.exifRotation, i.width, i.height);
				}				
				else
					i.rotation = i.exifRotation;
			}
		}
	}

	@Override
	public final int getThemeType() {
		return 2;
	}

	@Override
	public final int getBackgroundColor() {
		return AppSettings.sessionSettings.backgroundColor;
	}
	
	@Override
	public final void loadCurrentTheme()
	{
		// The secondary theme is loaded at most once, guarded by its loaded flag, with the theme
		// type set to 2 before the load. It then becomes the session theme that getBackgroundColor
		// and addExtraMenuItems read from.
		if (!AppSettings.secondarySortSettings.loaded)
		{
			Theme theme = AppSettings.secondarySortSettings;
			AppSettings.setThemeType(2);
			theme.load(this);
		}
		
		AppSettings.sessionSettings = AppSettings.secondarySortSettings;
	}
	
	@Override
	public final void mapViewTypeToCode(int viewType)
	{
		ImageListItem currentImage = imageViewer.currentItem;

		// viewType is used as an index into imageViewer.items. For example, if the current item is
		// at 3, a call with 5 releases that image and jumps to 5, while a call with 3 does
		// nothing. If there is no current item, indexOf gives -1, so any other index moves.
		int cp = imageViewer.items.indexOf(currentImage);
		
		if (cp != viewType)
		{
			if (currentImage != null)
			{
				imageViewer.releaseImage(currentImage.imageInfo.id);
			}

			imageViewer.setCurrentIndex(viewType, AppSettings.transitionType);
			imageViewer.updateCurrentItem();
			imageViewer.invalidate();
			imageViewer.loadImages();
		}
	}
	
	@Override
	public final void addExtraMenuItems(Menu menu)
	{
		// Each icon is swapped for an SVG drawable from the session theme. The null checks are
		// there because the menu may not contain every item.
		MenuItem item = menu.findItem(R.id.showHideThumbnailsMenuItem);
		if (item != null)
			item.setIcon(SvgUtils.createDrawable(this, AppSettings.sessionSettings.thumbnailsIcon, null, -1));
		
		item = menu.findItem(R.id.deleteMenuItem);
		if (item != null)
			item.setIcon(SvgUtils.createDrawable(this, AppSettings.sessionSettings.deleteIcon, null, -1));
		
		item = menu.findItem(R.id.shareMenuItem);
		if (item != null)
			item.setIcon(SvgUtils.createDrawable(this, AppSettings.sessionSettings.shareIcon, null, -1));
			
		item = menu.findItem(R.id.rateMenuItem);
		if (item != null)
			item.setIcon(SvgUtils.createDrawable(this, AppSettings.sessionSettings.rateIcon, null, -1));
	}

	public final void deleteImage(ImageInfo imageToDelete, int index)
	{
		ArrayList temp = new ArrayList();

		// When no image is given, the current one is deleted.
		if (imageToDelete == null)
			imageToDelete = imageViewer.getCurrentImage();

		if (imageToDelete != null)
		{
			temp.add(imageToDelete.mediaItem);

			// If the database reports an error, only a toast is shown. The image is still removed
			// from the viewer at index, which must be that image's position in the viewer's list.
			String errorMessage = AppSettings.db.deleteImages(temp);
			if (errorMessage != null)
			{
				Toast.makeText(ViewImageActivity.this, AppSettings.getString(R.string.viewImage_errorDeletingImage) + ": " + errorMessage, Toast.LENGTH_LONG).show();
			}

			imageViewer.removeImage(index);

			FilmStrip f = (FilmStrip) findViewById(R.id.filmStripId);

			if (f != null)
				f.invalidate();
		}
	}

	public final void animateCollapseIcon(boolean suspendTimer)
	{
		// Only when suspendTimer is false is the hidden-UI choice written to the settings and
		// saved.
		if (!suspendTimer)
		{
			AppSettings.showUi = false;
			StringJoiner.saveUiState(this);
		}
		
		ActionBar actionBar = a();
		if (actionBar != null)
			actionBar.d();

		// During a slideshow, the flags fall back by API level. Immersive mode is used only on
		// KitKat or later with the setting on; otherwise Jelly Bean or later hides the navigation
		// and status bars, and Honeycomb or later uses low profile.
		if (slideshowRunning)
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && StringJoiner.isImmersiveModeEnabled(this))
			{
				((RelativeLayout) findViewById(R.id.relativeLayout)).setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);

			}
			else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			{
				((RelativeLayout) findViewById(R.id.relativeLayout)).setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);

			}
			else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			{
				((RelativeLayout) findViewById(R.id.relativeLayout)).setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);

			}
		}
		else
		{
			// Outside a slideshow there is no Jelly Bean step. For example, on API 17, or on API
			// 19 with immersive mode off, only low profile is set.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && StringJoiner.isImmersiveModeEnabled(this))
				((RelativeLayout) findViewById(R.id.relativeLayout)).setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
			else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				((RelativeLayout) findViewById(R.id.relativeLayout)).setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
		}

		uiVisible = false;
	}

	public final void exitFullScreen(boolean suspendTimer)
	{
		if (!suspendTimer)
		{
			AppSettings.showUi = true;
			StringJoiner.saveUiState(this);
		}
		
		ActionBar actionBar = a();
		if (actionBar != null)
			actionBar.c();

		// Passing 0 clears every system UI flag set by animateCollapseIcon.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			((RelativeLayout) findViewById(R.id.relativeLayout)).setSystemUiVisibility(0);

		uiVisible = true;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		return super.dispatchTouchEvent(ev);
	}

	public final void showUpgradeDialog()
	{
		undoBar = null;

		// The held item is re-inserted at removedIndex so that deleteImage's
		// removeImage(removedIndex) removes exactly that item. For example, an item taken from
		// slot 4 goes back to 4 and is then removed from 4.
		if (removedItem != null)
		{
			//add the removed image back to the image list
			imageViewer.items.add(removedIndex, removedItem);

			ImageInfo imageToDelete = (ImageInfo) removedItem.images.get(0);
			// Clearing removedItem before deleting makes a second call a no-op.
			removedItem = null;

			if (imageToDelete != null)
			{
				deleteImage(imageToDelete, removedIndex);
			}
		}

	}

	public final void rebuildDrawer()
	{
		// With the thumbnails bar enabled, the filmStrip reference is dropped. It is recreated
		// only if no strip container is currently in the layout.
		if (AppSettings.showThumbnailsBarInImageViewer)
		{
			filmStrip = null;
		}

		Display display = getWindowManager().getDefaultDisplay();
		int w = display.getWidth();
		int h = display.getHeight();

		if (AppSettings.showThumbnailsBarInImageViewer && !AppSettings.filmStripTemporarilyHidden)
		{
			View sv = (View) findViewById(R.id.filmStripHorizontalScrollView);
			if (sv == null)
			{
				sv = (View) findViewById(R.id.filmStripVerticalScrollView);
			}

			// add the filmstrip only if it isn't already there
			if (sv == null)
			{
				// A wider-than-tall display uses the landscape position. For example, 1920 × 1080
				// uses filmStripPositionLandscape.
				if (w > h)
					setupFilmStrip(AppSettings.filmStripPositionLandscape);
				else
					setupFilmStrip(AppSettings.filmStripPositionPortrait);
			}
		}
		else
		{
			// When the bar is disabled or temporarily hidden, whichever of the two containers
			// exists is removed.
			RelativeLayout r = (RelativeLayout) findViewById(R.id.relativeLayout);
			View sv = (View) findViewById(R.id.filmStripHorizontalScrollView);
			if (sv == null)
			{
				sv = (View) findViewById(R.id.filmStripVerticalScrollView);
			}
			if (sv != null)
			{
				r.removeView(sv);
			}
		}
	}	

	public final void initDrawerLayout()
	{
		// Marking the current image as not loaded and passing it to updateImage makes the viewer
		// reload it. Rating uses this to refresh what is shown.
		if (imageViewer != null && imageViewer.getCurrentImage() != null)
		{
			imageViewer.getCurrentImage().loaded = false;
			imageViewer.updateImage(imageViewer.getCurrentImage().id, imageViewer.getCurrentImage());
		}
	}

	public final void setResultOk()
	{
		setResult(RESULT_OK, new Intent());
	}

	@Override
	public final void resumeImageViewer()
	{
		// Clears the temporary hide, so the next rebuildDrawer can add the strip again.
		AppSettings.filmStripTemporarilyHidden = false;
		imageViewer.resume();
	}

	@Override
	public final int getLayoutResId()
	{
		return R.layout.image_view_activity;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int id = item.getItemId();

		// The result of handleContextAction is ignored, so every context selection is reported as
		// consumed.
		handleContextAction(id);

		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		AppState.initialize(this);

		boolean translucentFlagSet = false;
		// Looks up a platform boolean resource by name. An id of 0 means the resource does not
		// exist, and the window then falls back to plain fullscreen.
		int id = getResources().getIdentifier("config_enableTranslucentDecor", "bool", "android");
		if (id != 0)
			translucentFlagSet = getResources().getBoolean(id);

		if (translucentFlagSet)
		{
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
		}
		else
		{
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		// Window features cannot be requested after content is added, so this request comes before
		// super.onCreate.
		requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

		super.onCreate(savedInstanceState);

		// Each thread is started before its handler is created, because the handler is tied to
		// that thread's looper. The worker's handler is built directly on its looper.
		handler4 = new Handler();
		thumbnailThread = new ImageLoaderThread(this);
		thumbnailThread.start();

		thumbnailThread.createHandler();

		fullImageThread = new ImageLoaderThread(this);
		fullImageThread.start();

		fullImageThread.createHandler();

		workerThread = new WorkerThread(this);
		workerThread.start();
		workerThread.handler = new Handler(workerThread.getLooper());

		// Restores the saved hidden-UI choice without saving it again.
		if (!AppSettings.showUi)
			animateCollapseIcon(false);

		Intent intent = getIntent();
		String action = intent.getAction();

		imagePath = null;
		
		// Defaults used when the intent has no extras. In that case sqlQuery is an empty string.
		String sqlQuery = "";
		String sort_path = null;
		int sort_id = 0;
		int sort_per_item_sorting_type = ItemSortType.DEFAULT;

		Uri data = intent.getData();

		if (Intent.ACTION_VIEW.equals(action))
		{
			openedFromView = true;

			if (data != null)
			{
				// A file: URI gives its path directly. Any other scheme is resolved through
				// getPathFromUri, and failures are ignored, which leaves imagePath null.
				boolean isFile = data.getScheme() != null && data.getScheme().equals("file");
				if (isFile)
				{
					imagePath = data.getPath();
					isExternalFile = AppSettings.db.imageExists(imagePath);
				}
				else
				{
					try 
					{
						String p = StringJoiner.getPathFromUri(data, this);
						if (p != null)
						{
							imagePath = p;
							isExternalFile = AppSettings.db.imageExists(imagePath);
						}
					}
					catch (Exception ex)
					{
						//ignore
					}
				}					
			}

		}
		else
		{
			Bundle extras = getIntent().getExtras();
			if (extras != null)
			{
				// An extras launch reads the starting path, slideshow flag, shortcut flag, query
				// and sort parameters. Any extras launch also sets isExternalFile to true.
				extraImagePath = extras.getString("ImagePath");
				slideshowRunning = extras.getBoolean("Slideshow");
				isFromShortcut = extras.getBoolean("IsFromShortcut", false);
				sqlQuery = extras.getString("NoThumbsSqlQuery");
				
				isExternalFile = true;
				
				sort_path = extras.getString("sortPath");
				sort_id = extras.getInt("sortId");
				sort_per_item_sorting_type = extras.getInt("sortPerItemSortingType");								
			}
		}

		imageViewer = (ImageViewer) this.findViewById(R.id.imageViewer);
		imageViewer.thumbnailThread = thumbnailThread;
		imageViewer.fullImageThread = fullImageThread;
		imageViewer.workerThread = workerThread;

		// State retained across a configuration change takes priority. It reuses the same list and
		// position with no query, sort or shuffle.
		Object previousState = getLastCustomNonConfigurationInstance();

		if (previousState != null)
		{
			imageViewer.mediaItems = ((RetainedState) previousState).images;
		}
		else if (Intent.ACTION_VIEW.equals(action) && !isExternalFile)
		{
			// For an image not found in the database, a single placeholder item is created with an
			// empty path and the content path, if one could be resolved.
			if (data != null)
			{
				MediaItem image = new MediaItem();

				String imagePart = null;
				
				try
				{
					imagePart = StringJoiner.getContentPath(data, this);
				}
				catch (Exception ex) 
				{
					ex.printStackTrace();
				}

				image.path = "";
				image.contentPath = imagePart == null? "" : imagePart;
				
				imageViewer.mediaItems = new ArrayList();
				imageViewer.mediaItems.add(image);
			}
		}
		else
		{
			if (Intent.ACTION_VIEW.equals(action))
			{
				String sql; 
				File file;
				file = new File(imagePath);
				// Loads every unprotected image in the viewed file's folder. Single quotes are
				// doubled for the SQL literal; for example, /pics/it's/a.jpg gives Folder =
				// '/pics/it''s'.
				sql = "select * from Image where IsProtected = 0 and Folder = '" + new File(file.getParent()).getAbsolutePath().replace("'", "''") + "'";
				
				imageViewer.mediaItems = PhotoDatabase.queryImages(sql);
				// Copying the path into extraImagePath lets getImagePosition open on the viewed
				// file within its folder.
				extraImagePath = imagePath;
			}
			else if (AppSettings.currentMediaItems != null)
			{
				// Keeps only the image entries of the shared current media list, in their existing
				// order, before sorting.
				imageViewer.mediaItems = new ArrayList();

				for (MediaItem image : (ArrayList<MediaItem>) AppSettings.currentMediaItems)
				{
					if (image.mediaType == MediaType.IMAGE)
						imageViewer.mediaItems.add(image);
				}
			}
			else
			{
				imageViewer.mediaItems = PhotoDatabase.queryImages(sqlQuery);
			}

			// Only lists built fresh here are sorted, and shuffled when a slideshow starts with
			// shuffle on. A shuffled list is not re-sorted.
			MediaSorter.sort(AppSettings.defaultSortMode, imageViewer.mediaItems, sort_path, sort_id, sort_per_item_sorting_type);

			if (slideshowRunning && AppSettings.slideshowShuffle)
				shuffleImages();
		}

		// Rotations must be set before initialize, so that the viewer starts with them.
		updateImageRotations();
		imageViewer.initialize();

		// The position is the retained one after a configuration change, and otherwise the index
		// of extraImagePath.
		int position = previousState != null ? ((RetainedState) previousState).position : getImagePosition(imageViewer, extraImagePath);

		imageViewer.setCurrentIndex(position, AppSettings.transitionType);

		rebuildDrawer();

		startSlideshow();

		a().a(true);

		getSystemService(Context.POWER_SERVICE);

		// Registering the viewer is what allows openContextMenu(imageViewer) to show the rating
		// and rotation menus.
		registerForContextMenu(imageViewer);

		//an image that isn't in the database is shown straight from the intent's uri
		if (data != null && Intent.ACTION_VIEW.equals(action) && !isExternalFile)
		{
			Point deviceSize = new Point();
			// deviceSize is passed as an empty Point, and the same object is handed to showBitmap.
			Bitmap bitmap = loadBitmapFromUri(data, deviceSize);
			imageViewer.showBitmap(bitmap, "", deviceSize);
		}
		
		// The dialog is shown only if newInstance returns one.
		InfoDialog dialog = InfoDialog.newInstance(2, AppSettings.getString(R.string.general_information));

		if (dialog != null)
		{
			dialog.show(getFragmentManager(), "longpress");
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		// The menu's contents depend on pendingAction. With NONE, nothing is added.
		if (pendingAction == PendingAction.RATE)
		{
			StringJoiner.addRatingMenuItems(menu);
		}
		else if (pendingAction == PendingAction.ROTATE)
		{
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.rotate_images_menu, menu);
			menu.setHeaderTitle(R.string.listOfImages_rotateImages_menuTitle);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = super.onCreateDialog(id);

		// Dialog 48 is built here only if the base class returned no dialog for that id.
		if (dialog == null)
		{
			switch (id)
			{
				case 48:
					dialog = new ExifDialog(this);
					dialog.setOwnerActivity(this);				
					break;
			}
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.view_image_menu, menu);

		// For an image shown straight from a URI, items that need a database entry are hidden.
		if (openedFromView && !isExternalFile)
		{
			menu.findItem(R.id.deleteMenuItem).setVisible(false);
			menu.findItem(R.id.shareMenuItem).setVisible(false);
			menu.findItem(R.id.rateMenuItem).setVisible(false);
			menu.findItem(R.id.editTagsMenuItem).setVisible(false);
			MenuItem item = menu.findItem(R.id.rotateMenuItem);
			item.setVisible(false).setVisible(false);
			menu.findItem(R.id.slideshowMenuItem).setVisible(false);
		}

		optionsMenu2 = menu;

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		// The slideshow post is removed first, so no tick runs against a viewer that is being torn
		// down.
		handler4.removeCallbacks(slideshowRunnable);

		// Each thread reference is cleared on the viewer before that thread's looper is quit.
		imageViewer.thumbnailThread = null;
		thumbnailThread.getLooper().quit();

		imageViewer.fullImageThread = null;
		fullImageThread.getLooper().quit();

		workerThread.getLooper().quit();
		
		if (workerThread.currentTask != null)
			workerThread.currentTask.cancel();
		
		workerThread.thumbnailLoader.cancelAll();
		
		// The cache list is cleared while holding its own lock, the same object other code can
		// synchronize on.
		synchronized (workerThread.bitmapCache.entries)
		{
			workerThread.bitmapCache.entries.clear();
		}

		imageViewer.workerThread = null;
		imageViewer.release(true);

		if (executor != null)
		{
			executor.shutdown();
			executor = null;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean result = false;
		// Back during a slideshow only stops the slideshow and consumes the key. A second back
		// goes to the base class.
		if (keyCode == KeyEvent.KEYCODE_BACK && slideshowRunning)
		{
			slideshowRunning = false;
			handler4.removeCallbacks(slideshowRunnable);
			Toast.makeText(this, AppSettings.getString(R.string.viewImage_slideshowStopped), Toast.LENGTH_LONG).show();

			return true;
		}
		else
		{			
			result = super.onKeyDown(keyCode, event);	
		}
		
		return result;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		// The base class gets the first chance to handle the item.
		if (super.onOptionsItemSelected(item))
			return true;

		// With no current image, every item except the thumbnails dialog is consumed without doing
		// anything.
		if (imageViewer.getCurrentImage() == null && item.getItemId() != R.id.showHideThumbnailsMenuItem)
			return true;

		switch (item.getItemId())
		{
			case android.R.id.home:
				
				// A normal launch simply finishes. A view or shortcut launch first opens a listing
				// of the image's parent folder when a path is known; for example, /pics/trip/a.jpg
				// opens /pics/trip titled "trip".
				if (!openedFromView && !isFromShortcut)
				{
					finish();
				}
				else
				{
					if ((openedFromView && imagePath != null)
							|| (isFromShortcut && extraImagePath != null))
					{
						String imagePath2 = openedFromView ? imagePath : extraImagePath;
						String parentFolder = new File(imagePath2).getParent();

						Bundle extras = new Bundle();
						extras.putString("FolderPath", parentFolder);
						extras.putBoolean("isQuickLink", true);
						extras.putBoolean("ForceShowDrawerOnBack", true);
						extras.putString("Title", new File(parentFolder).getName());

						Intent viewImageIntent = new Intent(ViewImageActivity.this, ListOfSomethingActivity.class);
						viewImageIntent.putExtras(extras);

						startIntentWithPickFlags(this, viewImageIntent, false);
					}					
					
					finish();
				}
				return true;

			case R.id.slideshowMenuItem:
				if (!slideshowRunning)
				{
					slideshowRunning = true;
					startSlideshow();
				}
				
				return true;

			case R.id.editTagsMenuItem:
				if (imageViewer.getCurrentImage() != null)
				{
					long imageId = imageViewer.getCurrentImage().mediaItem.id;
					// The id is cast to int before being turned into a string, so ids above
					// Integer.MAX_VALUE wrap around.
					imageIdString = Integer.toString((int) imageId);

					AppSettings.lastSelectedTags = null;
					
					ArrayList selectedItems = new ArrayList();
					ImageListItem i = new ImageListItem();
					selectedItems.add(i);					
					ImageInfo imageInfo = new ImageInfo();
					i.images.add(imageInfo);
					imageInfo.mediaItem = imageViewer.getCurrentImage().mediaItem;
					i.imageInfo = imageInfo;
					
					SetTagsDialog dialog = SetTagsDialog.newInstance(imageIdString);
					dialog.selectedItems = selectedItems;
					dialog.show(getFragmentManager(), "setTags");

					setResultOk();
				}

				return true;

			case R.id.showHideThumbnailsMenuItem:
				MediaViewerUiDialog dialog = MediaViewerUiDialog.newInstance();

				dialog.show(getFragmentManager(), "set_media_viewer_UI_dialog");

				return true;

			case R.id.deleteMenuItem:
				imageViewer.cancelInteraction();
				
				// If editing is blocked for the current image, nothing is deleted, but RESULT_OK
				// is still set below.
				if (!StringJoiner.isEditingBlocked(this, imageViewer.getCurrentImage().id))
				{
					// With confirmation on, the dialog's listeners handle the rest. Otherwise the
					// item is removed from the list now, and the database delete is deferred.
					if (AppSettings.confirmDelete)
					{
						new AlertDialog.Builder(this).setMessage(R.string.viewImage_confirmDeleteImage).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.viewImage_confirm).setCancelable(false).setPositiveButton(R.string.general_yes, new DeleteConfirmListener(this)).setNegativeButton(R.string.general_no, new DeleteCancelListener(this)).show();
					}
					else if (imageViewer.currentIndex >= 0)
					{
						if (undoBar != null)
							undoBar.c();

						undoBar = null;
						
						ImageListItem someImageInfo = imageViewer.currentItem;
						
						if (someImageInfo != null)
						{
							// Removing from the shared list also removes the item from the strip,
							// which is then laid out again and scrolled to the current index.
							imageViewer.items.remove(someImageInfo);
							FilmStrip f = (FilmStrip) findViewById(R.id.filmStripId);
							if (f != null)
							{
								f.requestLayout();
								f.invalidate();
								f.scrollToIndex(imageViewer.currentIndex);
							}

							imageViewer.showNextImage(false, AppSettings.transitionType);
							imageViewer.invalidate();

							// removedIndex is read after showNextImage has moved on, and is the
							// slot showUpgradeDialog re-inserts into.
							removedItem = someImageInfo;
							removedIndex = imageViewer.currentIndex;

							undoBar = new com.cocosw.undobar.l(this);
							
							//move the undobar up so the filmstrip doesn't hide it
							if (ImageViewer.isFilmStripVisible())
							{
								// For example, a viewer 1000 px tall with the strip's top at 850
								// lifts the bar by 150 px.
								Rect r = new Rect();
								imageViewer.getFilmStripRect(r);
								undoBar.a(imageViewer.getHeight() - r.top);
							}
							
							//the deletion is done when the undobar goes away
							undoBar.a().a(new UndoDeleteListener(this)).b();
						}
					}
				}

				setResultOk();
				
				return true;
			case R.id.shareMenuItem:
				if (imageViewer.getCurrentImage() != null)
				{
					try
					{
						StringJoiner.shareImage(imageViewer.getCurrentImage().id, this);
					}
					catch (ActivityNotFoundException ex)
					{
						Toast.makeText(this, R.string.general_errorNoAppToHandleShare, Toast.LENGTH_LONG).show();
					}
				}

				return true;

			case R.id.rateMenuItem:
				// The pending action is set before the context menu opens, so that
				// onCreateContextMenu and handleContextAction both see it.
				pendingAction = PendingAction.RATE;
				
				openContextMenu(imageViewer);
				
				setResultOk();
				
				return true;

			case R.id.rotateMenuItem:
				// Rotation is refused up front when editing is blocked, so the menu never opens in
				// that case.
				if (StringJoiner.isEditingBlocked(this, imageViewer.getCurrentImage().id))
					return true;

				pendingAction = PendingAction.ROTATE;
				
				openContextMenu(imageViewer);
				
				setResultOk();
				
				return true;

			case R.id.editMenuItem:
				if (imageViewer.getCurrentImage() == null)
					return false;

				try
				{
					Intent i = new Intent(Intent.ACTION_EDIT);
					i.setDataAndType(FileProvider.getUriForPath(imageViewer.getCurrentImage().mediaItem.path, ViewImageActivity.this), StringJoiner.getMimeType(imageViewer.getCurrentImage().mediaItem.path));
					// The edit intent gets a FileProvider URI plus read and write grants. Any
					// failure, including no app able to handle it, ends in a toast.
					i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
					startActivity(i);
					setResultOk();
				}
				catch (Exception ex)
				{
					Toast.makeText(ViewImageActivity.this, R.string.general_errorCallingActionEditIntent, Toast.LENGTH_LONG).show();
				}

				return true;

			case R.id.setAsMenuItem:
				StringJoiner.setImageAs(imageViewer.getCurrentImage().mediaItem.path, this);
				return true;
			
			case R.id.showOnMapMenuItem:
				StringJoiner.showOnMap(imageViewer.getCurrentImage().mediaItem, this);
				return true;

			case R.id.savePositionAndZoonMenuItem:
				if (imageViewer.getCurrentBitmap() != null)				
				{
					// Stores the translation together with scale multiplied by the bitmap width,
					// cast to int. For example, scale 1.5 on an 800 px bitmap stores 1200.
					float scale = imageViewer.getScale(imageViewer.getCurrentImage().savedMatrix);
					float tx = imageViewer.getTranslateX(imageViewer.getCurrentImage().savedMatrix);
					float ty = imageViewer.getTranslateY(imageViewer.getCurrentImage().savedMatrix);
					
					AppSettings.db.setSavedPosition(imageViewer.getCurrentImage().mediaItem.id, tx, ty, (int) (scale * imageViewer.getCurrentBitmap().getWidth()));
					
					// Clearing zoomLoaded makes reloadImage apply the newly saved position.
					if (imageViewer.getCurrentImage().mediaItem != null)
						imageViewer.getCurrentImage().mediaItem.zoomLoaded = false;
					
					imageViewer.reloadImage(imageViewer.getCurrentImage(), AppSettings.transitionType);
					imageViewer.invalidate();
				}

				return true;
				
			case R.id.resetPositionAndZoonMenuItem:
				if (imageViewer.getCurrentBitmap() != null)				
				{
					// Zero translation and a zero size clear the saved position.
					AppSettings.db.setSavedPosition(imageViewer.getCurrentImage().mediaItem.id, 0, 0, 0);
					
					if (imageViewer.getCurrentImage().mediaItem != null)
						imageViewer.getCurrentImage().mediaItem.zoomLoaded = false;
					
					imageViewer.reloadImage(imageViewer.getCurrentImage(), AppSettings.transitionType);
					imageViewer.invalidate();
				}

				return true;

			case R.id.showExifMenuItem:
				showDialog(48);
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();

		if (undoBar != null)
			undoBar.c();

		// Unregisters the receiver registered in onResume, which avoids a duplicate registration
		// on the next resume.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(finishedReceiver);

		imageViewer.cancelInteraction();
		// Pending thumbnail loads are dropped while the activity is not in the foreground.
		imageViewer.workerThread.thumbnailLoader.cancelAll();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		
		switch (id)
		{
			case 48:
				// The dialog is reused, so the current image's path is set each time it is shown.
				if (imageViewer.getCurrentImage() != null)
				{
					String imagePath = imageViewer.getCurrentImage().mediaItem.path;
					((ExifDialog) dialog).setImagePath(imagePath);
				}
				break;
		}
		
	}

	@Override
	public void onResume()
	{
		super.onResume();

		AppSettings.viewImageActivity = this;

		// A single-thread executor is created on the first resume and kept until onDestroy shuts
		// it down.
		if (executor == null)
			executor = Executors.newFixedThreadPool(1);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		if (AppSettings.fullBrightness)
		{
			WindowManager.LayoutParams lp = getWindow().getAttributes();
			// A screenBrightness of 1 is the maximum window brightness.
			lp.screenBrightness = 1;
			getWindow().setAttributes(lp);
		}

		IntentFilter iff = new IntentFilter("com.evsario.photo.finishedInitializingBitmapTilesManager");
		iff.addAction("com.evsario.photo.bitmapLoaded");

		// A new receiver is created on each resume. It is unregistered in onPause.
		finishedReceiver = new ImageLoadedReceiver(this);

		LocalBroadcastManager.getInstance(this).registerReceiver(finishedReceiver, iff);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Saves the list and current index, which onCreate reads back through
		// getLastCustomNonConfigurationInstance.
		RetainedState i = new RetainedState();

		i.images = imageViewer.mediaItems;
		i.position = imageViewer.currentIndex;
		return i;
	}

	@Override
	public void onStop()
	{
		super.onStop();
		// Clears the global reference that onResume set.
		AppSettings.viewImageActivity = null;
	}
	
	public void onZoomIn(android.view.View v)
	{
		ImageViewer imgViewer = imageViewer;
		ImageListItem thi = imgViewer.currentItem;
		
		if (thi != null && thi.imageInfo != null)
		{
			float scale = 1.5f;
			
			// Scales by 1.5 about the view's centre, then copies the result into savedMatrix,
			// which the save-position item reads. Zooming in and then out gives 1.5 × 0.7 = 1.05,
			// not 1.
			thi.imageInfo.matrix.postScale(scale, scale, imgViewer.viewWidth / 2, imgViewer.viewHeight / 2);
			thi.imageInfo.savedMatrix.set(thi.imageInfo.matrix);
			
			imgViewer.invalidate();
		}
	}
	
	public void onZoomOut(android.view.View v)
	{
		ImageViewer imgViewer = imageViewer;
		ImageListItem thi = imgViewer.currentItem;
		
		if (thi != null && thi.imageInfo != null)
		{
			// Scales by 0.7 about the view's centre. Two steps out give 0.49 of the previous
			// scale.
			float scale = 0.7f;
			
			thi.imageInfo.matrix.postScale(scale, scale, imgViewer.viewWidth / 2, imgViewer.viewHeight / 2);
			thi.imageInfo.savedMatrix.set(thi.imageInfo.matrix);
			
			imgViewer.invalidate();
		}
	}

	@Override
	public final boolean useDefaultTransition() {
		return false;
	}		
}
