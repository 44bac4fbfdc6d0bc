/*
 * Shows one item of the viewer's pager as a tiled image view or, for items whose widthPx is 1, a
 * texture video view with player controls, together with an info panel and a rating and favorite
 * panel. onCreateView inflates the layout, registers a local broadcast receiver and sets the
 * panels. onActivityCreated then binds the per-page ImageViewerViewModel, which keeps the item,
 * tile host and playback state across recreation, starts the background metadata load and calls
 * setupViews. Metadata reads run on plain threads and rating or favorite writes run on the
 * activity's executor; each posts its UI refresh back through the shared handler. Broadcasts from
 * the activity show, hide or reload the panels.
 */
package app.dialogs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Address;
import android.location.Geocoder;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.adapters.ThumbnailItem;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.exceptions.StorageException;
import app.storage.SafFileUtils;
import app.viewmodels.ImageViewerViewModel;

import com.evsario.photo.AppSettings;
import com.evsario.photo.InfoPanelView;
import com.evsario.photo.MyImageView;
import com.evsario.photo.MediaMetadata;
import com.evsario.photo.R;
import com.evsario.photo.RatingAndFavoriteView;
import com.evsario.photo.TextureVideoView;
import com.evsario.photo.TileReaderNew;
import com.evsario.photo.Utils;
import com.evsario.photo.activity.ViewImageActivityNew;
import com.github.ogapants.playercontrolview.PlayerControlView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Pages are built with the two-argument constructor. After recreation the no-argument constructor
 * leaves both item and tile host null, so onActivityCreated takes them from the view model
 * instead.
 */
public class ImageViewerFragment extends Fragment { 
    /**
     * Item given to the constructor; it is copied into the view model only on the first load, and
     * later code reads viewModel.image.
     */
    ThumbnailItem initialImage;
    /**
     * Tile host for imageView, mirrored into viewModel.tileHost so it survives recreation, and set
     * to null in onDestroyView.
     */
    TileReaderNew dataSource;
    public MyImageView imageView;
    public InfoPanelView infoPanel;
    public RatingAndFavoriteView ratingPanel;
    TextureVideoView videoView;
    /**
     * Created in setupViews only for video items, so it stays null on image pages.
     */
    PlayerControlView playerControlView;

    View rootView;
    /**
     * Registered in onCreateView and unregistered in onDestroyView with the local broadcast
     * manager.
     */
    BroadcastReceiver filterReceiver;
    public final int delayMs = 300;
    /**
     * A paused video resumes in place; otherwise the item's source is loaded and the saved state
     * is applied. The controls are lifted by the activity's bottom toolbar height. Playback starts
     * at once when isFlagV3Enabled is set or the video was playing at the last onPause. A saved
     * position is seeked to once and then reset to 0 so it is not applied again. Reached through
     * scheduleVideoStart's delayed post.
     */
    private void startVideoPlayback() { 
    	if (videoView.isPaused()) {
            imageView.setVisibility(View.INVISIBLE);
            videoView.start();
            playerControlView.show();
        } else {
            try {
                loadVideo(viewModel.image);
            } catch (IllegalStateException e) {
                Toast.makeText(getActivity(), "Error starting video. Please contact our support, so we can fix it.", Toast.LENGTH_LONG).show();
                return;
            }
            // The cast requires the control view to sit in a RelativeLayout.
            ViewGroup.MarginLayoutParams layoutParams = (RelativeLayout.LayoutParams) playerControlView.getLayoutParams();
            ViewImageActivityNew activity =  (ViewImageActivityNew) getActivity();
            if (activity != null && layoutParams != null) {
                layoutParams.setMargins(0,0,0,activity.getToolbarBottomHeight());
                playerControlView.setLayoutParams(layoutParams);
                if (AppSettings.isFlagV3Enabled || viewModel.wasPlaying) {
                    playVideoImmediately();
                }
                // Position 0 means nothing was saved. Otherwise the still image is hidden so the
                // frame at the seek point shows.
                if (viewModel.playbackPosition != 0) {
                    videoView.seekTo(viewModel.playbackPosition);
                    viewModel.playbackPosition = 0;
                    imageView.setVisibility(View.INVISIBLE);
                }
                // With the toolbar up, the controls stay shown, and RenderStartListener shows them
                // again once the first video frame renders.
                if (activity.isToolbarVisible) {
                    playerControlView.setAlwaysShow(true);
                    videoView.setOnInfoListener(new RenderStartListener(this));
                }
            }
        }
    }
    /**
     * Returns the host only when it is a ViewImageActivityNew, and null while detached or in
     * another host; callers check for null.
     */
    ViewImageActivityNew getImageViewerActivity() {
        final ViewImageActivityNew activityNew;
        final FragmentActivity activity = getActivity();
        if (activity instanceof ViewImageActivityNew) {
            activityNew = (ViewImageActivityNew) activity;
        } else {
            activityNew = null;
        }
        return activityNew;
    }
    /**
     * Only hides panels; showPanels shows them. Both fade out when isFlagH0bEnabled is set, or
     * when showOtherPanelsInImageViewer is 3 and the toolbar is hidden or about to hide. Otherwise
     * each panel whose own flag is off fades out (C0 for info, E0 for rating). For example, with
     * mode 3 and willHideToolbar true, both hide while the toolbar is still visible.
     */
    public void updatePanelsVisibility(Boolean isLingeringToHideToolbar) {
        ViewImageActivityNew activity = getImageViewerActivity();
        if (activity == null) {
            return;
        }
        if (AppSettings.isFlagH0bEnabled || (AppSettings.showOtherPanelsInImageViewer == 3 &&
                (!activity.isToolbarVisible || isLingeringToHideToolbar))) {
            // The VISIBLE check keeps a panel that is already gone from fading a second time.
            if (infoPanel.getVisibility() == View.VISIBLE) {
                hideWithFade(infoPanel);
            }
            if (ratingPanel.getVisibility() == View.VISIBLE) {
                hideWithFade(ratingPanel);
            }
            return;
        }
        if (!AppSettings.isFlagC0Enabled) {
            if (infoPanel.getVisibility() == View.VISIBLE) {
                hideWithFade(infoPanel);
            }
        }
        if (!AppSettings.isFlagE0Enabled) {
            if (ratingPanel.getVisibility() == View.VISIBLE) {
                hideWithFade(ratingPanel);
            }
        }
    }

    /**
     * Binds the image and video views to the page's item, tile host and the activity's list and
     * timer, then builds player controls for video items. It reads viewModel, so it has to run
     * after the view model is set, which is why onActivityCreated calls it last.
     */
    public void setupViews() {
        imageView = (MyImageView) rootView.findViewById(R.id.imageView);
        videoView = (TextureVideoView) rootView.findViewById(R.id.videoView);
        videoView.setAudioFocusEnabled(false);
        registerForContextMenu(imageView);
        imageView.setImage(viewModel.image);
        imageView.setTileHost(dataSource);
        ViewImageActivityNew viewerActivity = getImageViewerActivity();
        if (viewerActivity != null) {
            imageView.setImageSource(viewerActivity.imageList);
            imageView.setImageCallback(viewerActivity.elapsedTimer);
        }
        // Runs before tile loading starts, so the activity's list already holds this item.
        ensureImageInList();
        // reloadImage also makes these two loading calls.
        if (!AppSettings.isFlagF0Enabled) {
            imageView.loadTilesWhenReady();
            imageView.loadLargeImageWhenReady();
        }
        // type 1 marks a video item
        if (viewModel.image != null && viewModel.image.widthPx == 1) {
            playerControlView = new PlayerControlView(getActivity());
            videoView.setMediaController(playerControlView.getMediaControllerWrapper());
            videoView.setOnCompletionListener(mp -> onVideoCompletion(mp));
            playerControlView.setAlwaysShow(true);
            // The controls' visibility drives the activity's toolbar. Showing the controls shows
            // the UI and hiding them hides it, each only when the toolbar is in the other state.
            playerControlView.setOnVisibilityChangedListener(new PlayerControlView.OnVisibilityChangedListener() {
                @Override
                public void onShown(PlayerControlView playerControlView) {
                    final ViewImageActivityNew viewerActivity = getImageViewerActivity();
                    if (viewerActivity != null && !viewerActivity.isToolbarVisible) {
                        viewerActivity.showUi();
                    }
                }
                @Override
                public void onHidden(PlayerControlView playerControlView) {
                    final ViewImageActivityNew viewerActivity = getImageViewerActivity();
                    if (viewerActivity != null && viewerActivity.isToolbarVisible) {
                        viewerActivity.hideUi();
                    }
                }
            });
        }
        // After 100 ms only the page that is then current schedules its video start, and that adds
        // 700 ms more before playback.
        handler.postDelayed(() -> startVideoIfSelected(), 100);
        updateFavoriteMenuItem(imageView.currentImage);
        updateLockMenuItem();
        updateSavePositionMenuItem(imageView.currentImage);
    }
    /**
     * Does nothing until setupViews has bound imageView.
     */
    public void setImageEnabled(boolean enabled) {
        if (imageView == null) {
            return;
        }
        imageView.initializeTileManager(enabled);
    }
    /**
     * At the end of a video, isFlagI4Enabled broadcasts videoPlayFinished to local receivers, and
     * isFlagI3bEnabled starts the video again, so it loops.
     */
    private void onVideoCompletion(MediaPlayer mp) {
        if (AppSettings.isFlagI4Enabled) {
            Intent intent = new Intent("com.evsario.photo.videoPlayFinished");
            LocalBroadcastManager.getInstance(AppSettings.appContext).sendBroadcast(intent);
        }
        if (AppSettings.isFlagI3bEnabled) {
            videoView.start();
        }
    }
    /**
     * The star count comes from the item's lastModified and the favorite state from levelValue,
     * the same fields the save runnables write. Views that are not bound yet are skipped.
     */
    public void refreshRatingPanel() {
        if (imageView != null) {
            imageView.invalidate();
        }
        if (ratingPanel != null && imageView != null && imageView.currentImage != null) {
            ratingPanel.setRating((int) imageView.currentImage.lastModified);
            ratingPanel.setFavorite(Utils.isTrue(imageView.currentImage.levelValue));
            ratingPanel.invalidate();
        }
    }
    /**
     * Compares by reference with the activity list's current item, so a different object with the
     * same path does not match.
     */
    public boolean isCurrentImage() {
        final ViewImageActivityNew viewerActivity = getImageViewerActivity();
        if (viewerActivity == null) {
            return false;
        }
        return getCurrentImage() == viewerActivity.imageList.getCurrentImage();
    }
    private void startVideoIfSelected() {
        if (isCurrentImage()) {
        	scheduleVideoStart(); 
        } 
    }
    
    /**
     * Listens for five local actions. onReceive handles four of them and drops long-press.
     */
    private void registerBroadcastReceivers() {
        IntentFilter filter = new IntentFilter("com.evsario.photo.longPressInImageViewer");
        filter.addAction("com.evsario.photo.showFragmentPanels");
        filter.addAction("com.evsario.photo.hideFragmentPanels");
        filter.addAction("com.evsario.photo.resetPanels");
        filter.addAction("com.evsario.photo.cloudimagedownloaded");
        filterReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent == null) {
                    return;
                }
                if (intent.getAction() == null) {
                    return;
                }
                String longPressAction = "com.evsario.photo.longPressInImageViewer";
                if (longPressAction.equals(intent.getAction())) {
                    return;
                }
                final String action = intent.getAction();
                if ("com.evsario.photo.showFragmentPanels".equals(action)) {
                    showPanels();
                    return;
                }
                String HIDE_FRAGMENT_PANELS = "com.evsario.photo.hideFragmentPanels";
                if (HIDE_FRAGMENT_PANELS.equals(action)) {
                    // willHideToolbar defaults to false, so without it panels are hidden by their
                    // flags and the toolbar's present state.
                    boolean isLingeringToHideToolbar = intent.getBooleanExtra("willHideToolbar", false);
                    updatePanelsVisibility(isLingeringToHideToolbar);
                    return;
                }
                // the file of this page's cloud item arrived: its extras are read again, now from it
                if ("com.evsario.photo.cloudimagedownloaded".equals(action)) {
                    // Matches the item's index against the id extra; a missing extra reads as 0.
                    if (viewModel.image != null && viewModel.image.index == intent.getIntExtra("id", 0)) {
                        viewModel.image.isLoaded = false;
                        loadAdditionalInfo(viewModel.image.path, viewModel.image);
                    }
                    return;
                }
                String resetPanelsExtraAction = "com.evsario.photo.resetPanels";
                if (resetPanelsExtraAction.equals(action)) {
                    final ThumbnailItem image;

                    image = viewModel.image;
                    if (image != null) {
                        // Clearing isLoaded makes the loader reread the extras instead of only
                        // refreshing the panels.
                        image.isLoaded = false;
                        loadAdditionalInfo(image.path, image);
                    }
                    // Visibility, margins and info text are reset at once from the current data.
                    // The reload thread posts another refresh when it ends.
                    updatePanelVisibility();
                    updatePanelMargins();
                    updateInfoPanel(viewModel.image);
                }
            }
        };
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(filterReceiver, filter);
    }
    public void setCurrentRating(final int rating) {
        saveImageRating(getCurrentImage(), rating);
    }
    /**
     * Checks the storage permission, queues the write on the activity's executor and marks the
     * activity result for refresh. The item itself is not changed here; SaveImageRunnable updates
     * lastModified only after the write succeeds.
     */
    public void saveImageRating(final ThumbnailItem image, final int rating) {
        if (image == null) {
            return;
        }
        List<ThumbnailItem> selectedItems = new ArrayList<>();
        selectedItems.add(image);
        // Paths that still need a storage access permission are refused with a toast before any
        // write.
        if (SafFileUtils.needsPermissionRequest(image.path)) {
            Toast.makeText(getActivity(), R.string.imageViewer_noSDCardPermissions, Toast.LENGTH_LONG).show();
            return;
        }
        final ViewImageActivityNew viewerActivity = getImageViewerActivity();
        if (viewerActivity == null) {
            return;
        }
        viewerActivity.executor.execute(new SaveImageRunnable(image, rating));
        viewerActivity.setResultRefresh(true);
    }
    /**
     * Runs on the executor thread, and UI work is posted to handler. On a storage, I/O or SQLite
     * error it shows a message and refreshes the panel from the unchanged item, so the stars
     * return to the stored rating.
     */
    public class SaveImageRunnable implements Runnable {
        private ThumbnailItem image;
        private int rating;
        public SaveImageRunnable(final ThumbnailItem image, final int rating) {
            this.image = image;
            this.rating = rating;
        }
        @Override
        public void run() {
            try {
                AppSettings.storageHelper.setRating(new ArrayList<>(Arrays.asList(image)), rating, true);
            } catch (StorageException e) {
                Utils.showMessage(getActivity(), e.getMessage());
                handler.post(() -> refreshRatingPanel());
                return;
            } catch (IOException e) {
                Utils.showMessage(getActivity(), e.getMessage());
                handler.post(() -> refreshRatingPanel());
                return;
            } catch (android.database.sqlite.SQLiteException e) {
                Utils.showMessageRes(getActivity(), R.string.general_crashError_storageMayBeFull);
                handler.post(() -> refreshRatingPanel());
                return;
            }
            // Set only after a successful write; the panel reads this field.
            image.lastModified = rating;
            handler.post(() -> finishSave());
        }
        /**
         * Runs on the UI thread. With isFlagM2bEnabled set, a nonzero rating moves the pager to
         * the next page; rating 0 never advances it.
         */
        private void finishSave() {
            final ViewImageActivityNew viewerActivity = getImageViewerActivity();
            if (AppSettings.isFlagM2bEnabled && rating != 0 && viewerActivity != null) {
                viewerActivity.scrollToNextPage();
            }
            refreshRatingPanel();
            if (viewerActivity != null) {
                viewerActivity.updateFilmStripItemState(image, rating);
            }
        }
    }
    /**
     * Adds this page's item to the activity's list when no entry has the same path, so later
     * lookups there find it.
     */
    public void ensureImageInList() {
        if (viewModel.image == null) {
            return;
        }
        final ViewImageActivityNew viewerActivity = getImageViewerActivity();
        if (viewerActivity != null) {
            final ThumbnailItem image = viewerActivity.imageList.findImage(viewModel.image.path);
            if (image == null) {
                viewerActivity.imageList.addImage(viewModel.image);
            }
        }
        if (imageView != null) {
            imageView.invalidate();
        }
    }
    public void lockImageZoom() {
        if (imageView == null) {
           return;
        }
        // Applies the default zoom with true as its argument; skipped before the image view
        // exists.
        imageView.applyDefaultZoom(true);
    }
    /**
     * Points the panel at the item and lays out its text at the panel's current width, which is 0
     * before the first layout pass. A null item or panel leaves everything unchanged.
     */
    public void updateInfoPanel(final ThumbnailItem image) {
        if (image == null) {
            return;
        }
        if (infoPanel == null) {
            return;
        }
        infoPanel.item = image;
        if (infoPanel.columnConfig != null) {
            infoPanel.columnConfig.invalidateLayout();
        }
        infoPanel.layoutText(infoPanel.getWidth(), true);
        infoPanel.requestLayout();
        infoPanel.invalidate();
    }
    /**
     * Pushes the view model's item into both panels. A null levelValue leaves the favorite state
     * as it was. The rating panel is locked unless storageType is 0 or 3, the two types loadVideo
     * handles, and disabled for any nonzero archiveId.
     */
    public void refreshInfoPanels() {
        if (viewModel == null) {
            return;
        }
        final ThumbnailItem image = viewModel.image;
        if (image == null) {
            return;
        }
        updateInfoPanel(image);
        Integer imageThumbnail = image.levelValue;
        if (imageThumbnail != null) {
            ratingPanel.setFavorite(imageThumbnail == 1);
        }
        ratingPanel.setRating((int) image.lastModified);
        ratingPanel.setLocked(image.storageType != 0 && image.storageType != 3);
        ratingPanel.setDisabled(image.archiveId != 0);
        ratingPanel.invalidate();
        infoPanel.invalidate();
    }
    /**
     * Places the panel row 20 px from each side and lifts it by the activity's getPageTopOffset.
     * The cast requires a ViewImageActivityNew host.
     */
    public void updatePanelMargins() {
        ViewImageActivityNew activity = (ViewImageActivityNew) getActivity();
        if (activity == null) {
            return;
        }
        int toolbarBottomHeight = activity.getPageTopOffset();
        View panelsLayout = rootView.findViewById(R.id.panelsLinearLayout);
        ViewGroup.MarginLayoutParams layoutParams = (RelativeLayout.LayoutParams) panelsLayout.getLayoutParams();
        layoutParams.setMargins(20, 0, 20, toolbarBottomHeight);
        panelsLayout.setLayoutParams(layoutParams);
    }
    /**
     * Sets both panels without animation. Each is VISIBLE only when isFlagH0bEnabled is off, its
     * own flag is on (E0 for rating, C0 for info) and showOtherPanelsInImageViewer is not 1;
     * otherwise it is GONE.
     */
    public void updatePanelVisibility() {
        rootView.findViewById(R.id.panelsLinearLayout).requestLayout();
        int ratingVisibility = View.GONE;
        if (!AppSettings.isFlagH0bEnabled) {
            if (AppSettings.isFlagE0Enabled && AppSettings.showOtherPanelsInImageViewer != 1) {
                ratingVisibility = View.VISIBLE;
            }
        }
        ratingPanel.setVisibility(ratingVisibility);
        int infoVisibility = View.GONE;
        if (!AppSettings.isFlagH0bEnabled) {
            if (AppSettings.isFlagC0Enabled && AppSettings.showOtherPanelsInImageViewer != 1) {
                infoVisibility = View.VISIBLE;
            }
        }
        infoPanel.setVisibility(infoVisibility);
    }
    /**
     * interpolatedTime goes from 0 to 1 over 300 ms, and the bottom margin is start + (end -
     * start) * t. For example, 0 to 120 gives 60 at t = 0.5.
     */
    public void animatePanelMargins(final int startingMargin, final int endingMargin) {
        final View panelsLayout = rootView.findViewById(R.id.panelsLinearLayout);
        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) panelsLayout.getLayoutParams();
                params.setMargins(20, 0, 20, (int) (startingMargin + (endingMargin - startingMargin) * interpolatedTime));
                panelsLayout.setLayoutParams(params);
                panelsLayout.requestLayout();
            }
        };
        animation.setDuration(300);
        panelsLayout.startAnimation(animation);
    }
    /**
     * Each call starts a new thread, and AdditionalInfoLoader posts the panel refresh when it
     * finishes.
     */
    public void loadAdditionalInfo(String path, ThumbnailItem image) {
        Runnable r = new AdditionalInfoLoader(path, image);
        new Thread(r).start();
    }
    /**
     * Only the activity's current page updates the toolbar icon, so other pages the pager has
     * built leave it alone.
     */
    public void setMenuItemChecked(int menuItemId, boolean isChecked) {
        final ViewImageActivityNew activity = getImageViewerActivity();
        if (activity == null) {
            return;
        }
        if (activity.getCurrentPage() != this) {
            return;
        }
        activity.appToolbar.updateItemIcon(menuItemId, isChecked);
    }
    public void updateFavoriteMenuItem(ThumbnailItem image) {
        if (image == null) {
            return;
        }
        setMenuItemChecked(R.id.toggleFavoriteMenuItem, Utils.isTrue(image.levelValue));
    }
    public void updateLockMenuItem() {
        // Reflects a class-wide setting, not this item.
        setMenuItemChecked(R.id.toggleLockPositionAndZoomMenuItem, ThumbnailItem.hasDefaultLevel());
    }
    public void updateSavePositionMenuItem(ThumbnailItem image) {
        if (image == null) {
            return;
        }
        setMenuItemChecked(R.id.toggleSavePositionAndZoomMenuItem, image.hasLevel());
    }
    public void loadVideo(ThumbnailItem thumbnailItem) {
        // storage type 0 plays from a file path, 3 through a resolved URI
        if (thumbnailItem.storageType == 0) {
            videoView.setVideoPath(thumbnailItem.buildPath());
        } else if (thumbnailItem.storageType == 3) {
            String uriStr = Utils.getContentUri(getActivity(), thumbnailItem);
            // When no content URI resolves, no source is set, and other storage types get no
            // source either.
            if (uriStr != null) {
                videoView.setVideoUri(Uri.parse(uriStr));
            }
        }
    }
    void setupRatingPanel(View rootView) {
        ratingPanel = rootView.findViewById(R.id.ratingPanelView);
        ratingPanel.setListener(new RatingAndFavoriteView.RatingListener2() {
            @Override
            public void onRatingChanged(int rating) {
                saveImageRating(getCurrentImage(), rating);
            }
            @Override
            public void onFavoriteChanged(boolean isFavorite) {
                toggleFavorite(isFavorite);
            }
        });
    }
    /**
     * Fades in each enabled panel that is not already VISIBLE. When the mode is 1 or
     * isFlagH0bEnabled is set, both panels stay hidden.
     */
    public void showPanels() {
        if (AppSettings.showOtherPanelsInImageViewer == 1 || AppSettings.isFlagH0bEnabled) {
            return;
        }
        if (AppSettings.isFlagC0Enabled && infoPanel.getVisibility() != View.VISIBLE) {
            infoPanel.setVisibility(View.VISIBLE);
            showWithFade(infoPanel);
        }
        if (AppSettings.isFlagE0Enabled && ratingPanel.getVisibility() != View.VISIBLE) {
            ratingPanel.setVisibility(View.VISIBLE);
            showWithFade(ratingPanel);
        }
    }
    /**
     * Acts only on video items, and hides the still image so the video surface shows.
     */
    public void playVideoImmediately() {
        if (viewModel.image.widthPx != 1) {
            return;
        }
        imageView.setVisibility(View.INVISIBLE);
        videoView.start();
    }
    /**
     * A non-null forceFavoriteValue sets 1 or 0. Null flips 1 to 0 and any other value to 1, so
     * both 0 and 2 become 1. An item with a null levelValue is left alone. The item holds the new
     * value before the background write starts.
     */
    public void toggleFavorite(final Boolean forceFavoriteValue) {
        final ThumbnailItem image = getCurrentImage();
        if (image == null) {
            return;
        }
        final Integer levelValue = image.levelValue;
        if (levelValue == null) {
            return;
        }
        if (SafFileUtils.needsPermissionRequest(image.path)) {
            Toast.makeText(getActivity(), R.string.imageViewer_noSDCardPermissions, Toast.LENGTH_LONG).show();
            return;
        }
        if (forceFavoriteValue != null) {
            image.levelValue = forceFavoriteValue ? 1 : 0;
        } else {
            image.levelValue = levelValue == 1 ? 0 : 1;
        }
        final ViewImageActivityNew activity = getImageViewerActivity();
        if (activity == null) {
            return;
        }
        activity.executor.execute(new SetRatingRunnable(image, image.levelValue));
    }
    /**
     * Writes the favorite flag through setFavorite. On failure it shows a message and still posts
     * the refresh, and the item keeps the toggled value.
     */
    public class SetRatingRunnable implements Runnable {
        private ThumbnailItem image;
        private int rating;

        public SetRatingRunnable(final ThumbnailItem image, final int rating) {
            this.image = image;
            this.rating = rating;
        }
        @Override
        public void run() {
            try {
                AppSettings.storageHelper.setFavorite(new ArrayList<>(Arrays.asList(image)), rating, true);
            } catch (IOException e) {
                Utils.showMessage(getActivity(), e.getMessage());
                e.printStackTrace();
            } catch (StorageException e) {
                Utils.showMessage(getActivity(), e.getMessage());
                e.printStackTrace();
            }

            handler.post(new Runnable() {
                @Override
                public void run() { refreshRatingPanel();
                    final ViewImageActivityNew viewerActivity = getImageViewerActivity();
                    if (viewerActivity == null) {
                        return;
                    }
                    onFavoriteChanged(image);
                }
            });
        }
    }

    /**
     * Brings the toolbar icon, the film strip entry and the current and adjacent pages in line
     * with the item's favorite value.
     */
    void onFavoriteChanged(ThumbnailItem image) {
        if (image == null) {
            return;
        }
        updateFavoriteMenuItem(image);
        getImageViewerActivity().updateFilmStripItem(image, image.levelValue);
        getImageViewerActivity().refreshCurrentAndAdjacent();
    }
    /**
     * Looks up one address for the item's coordinates off the UI thread and stores it in
     * locationName; it is null when none is found.
     */
    private class GpsAddressTask extends AsyncTask<MediaMetadata, Void, Void> {
        @Override
        protected Void doInBackground(MediaMetadata... params) {
            Thread.currentThread().setName("GetGpsAddressTask");
            MediaMetadata photoExtras = params[0];
            // Marks the lookup as done before any early return, so AdditionalInfoLoader starts no
            // further task for these extras.
            photoExtras.starred = true;

            if (photoExtras.longitude == null || photoExtras.latitude == null) {
                return null;
            }
            FragmentActivity activity = getActivity();
            if (activity == null) {
                return null;
            }
            Geocoder geocoder = new Geocoder(activity, Locale.getDefault());
            List<Address> addresses = null;
            String addressStr = null;

            try {
                // Geocoder takes latitude then longitude. At most one result is requested.
                addresses = geocoder.getFromLocation(photoExtras.latitude, photoExtras.longitude, 1);
                if (addresses != null && addresses.size() > 0) {
                    addressStr = Utils.formatAddress(addresses);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
            }

            // Set to null when nothing is found or the lookup fails, which replaces any earlier
            // name.
            photoExtras.locationName = addressStr;

            // Posted from the worker thread; onPostExecute then refreshes the rating panel again
            // on the UI thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    refreshInfoPanels();
                    refreshRatingPanel();
                }
            });

            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            // Only invalidates the info panel's column layout.
            cancelInfoTask();
            refreshRatingPanel();
        }
    }
    public void pauseVideoIfPlaying() {
        if (videoView != null && viewModel != null && viewModel.image != null) {
            if (viewModel.image.widthPx == 1) {
                if (videoView.isPlaying()) {
                    videoView.pause();
                }
            }
        }
    }
    @Override
    public void onPause() {
        super.onPause();
        viewModel.wasPlaying = videoView.isPlaying();
        viewModel.wasPaused = videoView.isPaused();
        viewModel.playbackPosition = videoView.getCurrentPosition();
        pauseVideoIfPlaying();
    }
    /**
     * True allows the pager to swipe, and with no image view the swipe is always allowed.
     */
    public boolean onImageTouch(MotionEvent event) {
        if (imageView == null) {
            return true;
        }
        return imageView.canSwipeToNext(event);
    }
    /**
     * Fades alpha from 1 to 0 over 300 ms. fillAfter keeps the view transparent until
     * onAnimationEnd clears the animation and sets GONE, so the view keeps its layout space while
     * it fades.
     */
    public void hideWithFade(final View view) {
        Animation animation = new AlphaAnimation(1.00f, 0.00f);
        animation.setDuration(300);
        animation.setFillAfter(true);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationRepeat(Animation animation) {}
            @Override
            public void onAnimationStart(Animation animation) {}
            @Override
            public void onAnimationEnd(Animation animation) {
                view.clearAnimation();
                view.setVisibility(View.GONE);
            }
        });
        view.startAnimation(animation);
    }
    /**
     * Sets VISIBLE and view alpha to 1 first, so the 0-to-1 animation alone controls what shows
     * during the fade.
     */
    public void showWithFade(final View view) {
        Animation animation = new AlphaAnimation(0.00f, 1.00f);
        animation.setDuration(300);
        view.setAlpha(1);
        animation.setFillAfter(true);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationRepeat(Animation animation) {}
            @Override
            public void onAnimationStart(Animation animation) {}
            @Override
            public void onAnimationEnd(Animation animation) {
                view.clearAnimation();
            }
        });
        view.setVisibility(View.VISIBLE);
        view.startAnimation(animation);
    }
    /**
     * Invalidates the info panel's column layout and stops no task.
     */
    public void cancelInfoTask() {
        if (infoPanel.columnConfig != null) {
            infoPanel.columnConfig.invalidateLayout();
        }
    }
    /**
     * Bound to the looper of the thread that constructs the fragment. All posted refreshes and
     * delayed video starts go through it, and resetImageState removes the pending ones.
     */
    Handler handler = new Handler();
    
    /**
     * Starts playback 700 ms later, only for video items.
     */
    public void scheduleVideoStart() {
        if (viewModel == null || viewModel.image == null || viewModel.image.widthPx != 1) {
            return;
        }
        handler.postDelayed(() -> startVideoPlayback(), 700L);
    }

    /**
     * Requests tiles and the large image again, schedules video start and reinitializes the tile
     * manager with false.
     */
    public void reloadImage() {
        if (viewModel == null) {
            return;
        }
        if (imageView != null) {
            imageView.loadTilesWhenReady();
            imageView.loadLargeImageWhenReady();
        }
        scheduleVideoStart();
        if (imageView != null) {
            imageView.initializeTileManager(false);
        }
    }

    /**
     * First drops every pending handler callback, including delayed video starts and posted
     * refreshes. Then, depending on flags, it resets the image view and zoom, and finally pauses
     * any playing video.
     */
    public void resetImageState() {
        handler.removeCallbacksAndMessages(null);
        if (AppSettings.isFlagF0Enabled) {
            if (imageView != null) {
                imageView.cancelGifThread();
                imageView.resetImageState();
            }
        }
        if (imageView != null) {
            if (!AppSettings.isFlagG0Enabled) {
                // Restores the item's display type from its itemType before the default zoom is
                // applied.
                imageView.currentImage.setOverrideType(imageView.currentImage.itemType);
                imageView.applyDefaultZoom(true);
                imageView.invalidate();
            }
        }
        pauseVideoIfPlaying();
    }
    /**
     * Scoped to this fragment through ViewModelProvider, so it outlives view and configuration
     * recreation. It is null until onActivityCreated.
     */
    ImageViewerViewModel viewModel;
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        viewModel = new androidx.lifecycle.ViewModelProvider(this).get(ImageViewerViewModel.class);
        if (dataSource != null) {
            viewModel.tileHost = dataSource;
        } else {
            dataSource = viewModel.tileHost;
        }
        if (viewModel.firstLoad) {
            viewModel.firstLoad = false;
            viewModel.image = initialImage;
        }
        if (viewModel.image != null) {
            loadAdditionalInfo(viewModel.image.path, viewModel.image);
            updateInfoPanel(viewModel.image);
        }
        setupViews();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The panels are looked up here because the receiver and updatePanelVisibility use them.
        // viewModel is still null, so nothing that depends on the item runs yet.
        rootView = inflater.inflate(R.layout.fragment_image_viewer, container, false);
        infoPanel = rootView.findViewById(R.id.infoPanelView);
        ratingPanel = rootView.findViewById(R.id.ratingPanelView);
        registerBroadcastReceivers();
        setupPreDrawLayout();
        updatePanelVisibility();
        setupRatingPanel(rootView);
        return rootView;
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        imageView.cancelGifThread();
        imageView.resetImageState();
        try {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(filterReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (imageView != null) {
            imageView.setImageSource(null);
            imageView.setImageCallback(null);
        }
        // Clears the fragment's reference once its view is gone; viewModel.tileHost still keeps
        // the host.
        dataSource = null;
    }
    /**
     * Runs once before the next draw and removes itself. Returning true lets that frame draw.
     */
    void setupPreDrawLayout() {
        rootView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                rootView.getViewTreeObserver().removeOnPreDrawListener(this);
                updatePanelMargins();
                return true;
            }
        });
    }

    public ThumbnailItem getCurrentImage() {
        if (viewModel == null) {
            return null;
        }
        return viewModel.image;
    }
    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public ImageViewerFragment() {}

    public ImageViewerFragment(ThumbnailItem imageThumbnail, TileReaderNew dataSource) {
        initialImage = imageThumbnail;
        this.dataSource = dataSource;
    }

    /**
     * Runs on its own thread. An item already loaded only gets a panel refresh. Otherwise extras
     * are read into a fresh MediaMetadata, an address lookup starts when the extras are not
     * starred, details load from storage, and a database row with this _ID overrides rotation,
     * people and keywords. The UI refresh is posted back to handler.
     */
    public class AdditionalInfoLoader implements Runnable {
        public String path;
        public ThumbnailItem image;
        public AdditionalInfoLoader(String path, ThumbnailItem image) {
            this.path = path;
            this.image = image;
        }
        @Override
        public void run() {
            Thread.currentThread().setName("AdditionalInfoLoader Thread");
            if (image == null || image.isLoaded) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        refreshInfoPanels();
                    }
                });
                return;
            }

            image.thumbLoader = new MediaMetadata();
            Utils.readExtras(image.getDisplayPath(), image.thumbLoader, image.getDisplayPath(), image.storageType, image.index,image);
            if (!image.thumbLoader.starred) {
                new GpsAddressTask().execute(image.thumbLoader);
            }
            AppSettings.storageHelper.loadImageDetails(image.path, image);
            ArrayList<ThumbnailItem> imageList = AppSettings.storageHelper.queryWithRetry("select * from Image where _ID=?", new String[]{Integer.toString(image.index)});
            // Exactly one row is required; zero or several rows leave the values read from the
            // file.
            if (imageList.size() == 1) {
                ThumbnailItem imageFromDatabase = imageList.get(0);
                // Rotation comes from the row's lastModified, and people and keywords from its
                // cachedName and cachedPath, each list ending up with that single value.
                image.thumbLoader.rotation = (int) imageFromDatabase.lastModified;
                image.thumbLoader.people.clear();
                image.thumbLoader.people.add(imageFromDatabase.cachedName);
                image.thumbLoader.keywords.clear();
                image.thumbLoader.keywords.add(imageFromDatabase.cachedPath);
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    refreshRatingPanel();
                    refreshInfoPanels();
                }
            });
        }
    }
}
