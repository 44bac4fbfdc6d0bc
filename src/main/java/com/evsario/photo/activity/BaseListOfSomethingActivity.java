/*
 * Base for screens that show a CommonList supplied by a subclass through getList, adding shared
 * menu handling, dialogs and broadcast listening. While the screen is resumed, a local broadcast
 * receiver repaints the list when a bitmap finishes loading, and rebuilds and shows dialog 11 with
 * the ids carried by a found-images-to-delete broadcast. The receiver is registered in onResume
 * and unregistered in onPause. Menu choices change shared AppState flags (hidden folders,
 * slideshowMode), then reload the list through refreshList and save preferences. A static
 * reference to the activity is set in onCreate and cleared in onDestroy.
 */
package com.evsario.photo.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.evsario.photo.AppState;
import com.evsario.photo.CommonList;
import com.evsario.photo.PreferencesWriter;
import com.evsario.photo.R;
import com.evsario.photo.Utils;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import app.billing.PurchaseCache;

public abstract class BaseListOfSomethingActivity extends NavigationDrawerBaseActivity {
    Menu optionsMenu3;
    volatile boolean isRunning = false;
    /**
     * Static, so it refers to the instance whose onCreate ran last; onDestroy sets it back to
     * null.
     */
    static Activity currentActivity;
    Handler handler2;
    /**
     * Filled by the receiver just before dialog 11 is rebuilt; onCreateDialog reads it to build
     * the found-images dialog.
     */
    private String idsToDelete;

    SwipeRefreshLayout swipeRefreshLayout;

    BroadcastReceiver messageReceiver;

    private static void onReviewTaskDone(Task<Void> task) {
    }

    /**
     * Called when requestReviewFlow completes; only a successful request yields a ReviewInfo to
     * launch the flow with, otherwise nothing happens.
     */
    private void startReviewFlow(ReviewManager manager, Task<ReviewInfo> task) {
        if (task.isSuccessful()) {
            ReviewInfo reviewInfo = task.getResult();
            Task<Void> flow = manager.launchReviewFlow(this, reviewInfo);
            flow.addOnCompleteListener(task2 -> onReviewTaskDone(task2));
        }
    }

    /**
     * Registers the receiver for loaded bitmaps and for found images to delete.
     */
    private void registerReceivers() {
        // One filter carries both actions, so a single receiver handles bitmap loads and found
        // images.
        IntentFilter filter = new IntentFilter("com.evsario.photo.foundimagestodelete");
        filter.addAction("com.evsario.photo.bitmapLoaded");

        // A new receiver object is created on every call; onPause unregisters the one stored in
        // this field, so the field must hold the last registered instance.
        messageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                if (action.equals("com.evsario.photo.bitmapLoaded")) {
                    if (getList() != null) {
                        // Only a redraw is requested, no relayout, so the newly loaded bitmap gets
                        // painted into the existing layout.
                        getList().invalidate();
                    }
                } else if (action.equals("com.evsario.photo.foundimagestodelete")) {
                    idsToDelete = intent.getStringExtra("listOfIds");
                    // Removed first, so onCreateDialog builds it again from these ids.
                    removeDialog(11);
                    showDialog(11);
                }
            }
        };

        LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver,
                filter);
    }

    /**
     * Hides menu items that are not used in the current view
     */
    protected void hideUnusedMenuItems(Menu menu) {
        // onPrepareOptionsMenu passes null, so in that path the items changed are those of the
        // toolbar's menu.
        if (menu == null) {
            menu = toolbar.getMenu();
        }
        // In any launch mode other than defaultMode, slideshow, custom sort and show-on-map are
        // hidden; select-all is hidden only in modeFirst.
        if (launchMode != defaultMode) {
            if (launchMode == modeFirst) {
                MenuItem menuItem = menu
                        .findItem(R.id.selectAllMenuItem);

                if (menuItem != null)
                    menuItem.setVisible(false);
            }

            MenuItem menuItem = menu.findItem(R.id.slideshowMenuItem);

            if (menuItem != null)
                menuItem.setVisible(false);

            menuItem = menu.findItem(R.id.startCustomSort);

            if (menuItem != null)
                menuItem.setVisible(false);

            menuItem = menu.findItem(R.id.showOnMapMenuItem);

            if (menuItem != null)
                menuItem.setVisible(false);
        }

        // hide nested folders menu items
        if (listMode != AppState.ViewCategory.NESTED_FOLDERS) {
            MenuItem menuItem = menu
                    .findItem(R.id.showOnlyFoldersWithImagesMenuItem);
            if (menuItem != null)
                menuItem.setVisible(false);

            menuItem = menu.findItem(R.id.showAllNestedFoldersMenuItem);
            if (menuItem != null)
                menuItem.setVisible(false);
        }

        // hide custom sort menu item in cloud services and the recycle bin
        if (listMode == AppState.ViewCategory.CLOUD_SERVICES || listMode == AppState.ViewCategory.RECYCLE_BIN) {
            MenuItem menuItem = menu.findItem(R.id.startCustomSort);

            if (menuItem != null)
                menuItem.setVisible(false);
        }

        // Exactly one of the show/hide hidden folders items is visible: "show" while folders are
        // hidden, "hide" while they are shown; unlike the blocks above, these items are also made
        // visible again.
        MenuItem menuItem = menu.findItem(R.id.showHiddenFoldersMenuItem);
        if (menuItem != null) {
            menuItem.setVisible(AppState.hideHiddenFolders);
        }

        menuItem = menu.findItem(R.id.hideHiddenFoldersMenuItem);
        if (menuItem != null) {
            menuItem.setVisible(!AppState.hideHiddenFolders);
        }
    }

    /**
     * Hook for subclasses; returning true makes the four view-mode menu items report unhandled and
     * leave slideshowMode unchanged.
     */
    protected boolean isViewChangeBlocked() {
        return false;
    }


    /**
     * Invoked when the user presses the camera button
     */
    public void onClickCameraButton(View v) {
        try {
            // Opens a camera app in still-image mode; if startActivity throws, for example when no
            // camera app exists, the exception is ignored and the drawer stays open.
            Intent intent = new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA);
            startActivity(intent);
            drawerLayout.closeDrawer(leftDrawer);
        } catch (Exception e) {

        }
    }

    @Override
    public void onContextMenuClosed(Menu menu) {
        CommonList csv = getList();

        if (csv == null)
            return;

        // Restores the list's menu source to NORMAL; onWindowFocusChanged also calls this with a
        // null menu, so the reset runs whenever the window regains focus.
        if (csv.getSource() != AppState.MenuState.NORMAL) {
            csv.setSource(AppState.MenuState.NORMAL);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features have to be requested before any content is added, so these calls come
        // before super.onCreate.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        requestWindowFeature(Window.FEATURE_PROGRESS);
        currentActivity = this;
        super.onCreate(savedInstanceState);

        handler2 = new Handler();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialogs from the superclass take precedence; id 11 is only built here when the
        // superclass returns null.
        Dialog res = super.onCreateDialog(id);
        if (res != null) {
            return res;
        } else {
            switch (id) {
                // found images to delete
                case 11:
                    // Utils may return no builder, in which case no dialog is created for id 11.
                    AlertDialog.Builder theDialog = Utils.createFoundImagesDialog(this, idsToDelete);

                    if (theDialog != null) {
                        return theDialog.create();
                    } else {
                        return null;
                    }

            }
        }
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        currentActivity = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Superclass handlers get the first chance; only items they leave unhandled reach this
        // switch.
        boolean r = super.onOptionsItemSelected(item);
        if (r) {
            return true;
        }
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.cameraMenuItem:
                onClickCameraButton(null);
                return true;
            case R.id.settingsMenuItem:
                openSettings();
                return true;
            case R.id.hideHiddenFoldersMenuItem:
                // Hiding runs at once: set the flag, let the subclass react, rescan folders, show
                // the refresh spinner and refresh folder views; showing goes through
                // toggleHiddenFolders, which may ask for a password first.
                AppState.hideHiddenFolders = true;

                onHiddenFoldersChanged();

                AppState.scanFolders(null);
                if (swipeRefreshLayout != null)
                    swipeRefreshLayout.setRefreshing(true);

                Utils.refreshFolderViews(this);
                return true;
            case R.id.showHiddenFoldersMenuItem:
                toggleHiddenFolders();

                return true;
            case R.id.viewEnhancedListMenuItem:
                if (!isViewChangeBlocked()) {
                    // The view modes map to slideshowMode as enhanced list 2, list 1, grid 3 and
                    // one big thumb 4; each then reloads the list and saves all preferences so the
                    // choice persists.
                    AppState.slideshowMode = 2;
                    reloadList();
                    PreferencesWriter.saveAllPreferences(this);
                    return true;
                }
                return false;
            case R.id.viewListMenuItem:
                if (!isViewChangeBlocked()) {
                    AppState.slideshowMode = 1;
                    reloadList();
                    PreferencesWriter.saveAllPreferences(this);
                    return true;
                }
                return false;
            case R.id.viewGridMenuItem:
                if (!isViewChangeBlocked()) {
                    AppState.slideshowMode = 3;
                    reloadList();
                    PreferencesWriter.saveAllPreferences(this);
                    return true;
                }
                return false;
            case R.id.viewOneBigThumb:
                if (!isViewChangeBlocked()) {
                    AppState.slideshowMode = 4;
                    reloadList();
                    PreferencesWriter.saveAllPreferences(this);
                    return true;
                }
                return false;
        }

        return false;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pairs with registerReceivers in onResume, so no broadcasts reach this screen while it is
        // paused.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(
                messageReceiver);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // After creation the indeterminate indicator starts hidden and the progress bar is set to
        // the value kept by Utils.
        setProgressVisible(false);
        setProgress(Utils.getProgressValue());
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Called with null, so the toolbar's menu is the one adjusted, not the menu argument.
        hideUnusedMenuItems(null);

        return super.onPrepareOptionsMenu(menu);

    }

    @Override
    public void onResume() {
        super.onResume();

        // Requires getList to return a list at resume time; the layout is refreshed before the
        // receivers start delivering redraws.
        getList().updateLayout();

        registerReceivers();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus) {
            onContextMenuClosed(null);
        }
    }

    /**
     * Subclasses supply the list; refreshList and onContextMenuClosed both tolerate a null return.
     */
    public abstract CommonList getList();


    /**
     * Hook run right after AppState.hideHiddenFolders changes and before folders are rescanned.
     */
    public void onHiddenFoldersChanged() { }


    /**
     * Hook run by refreshList only when its argument is true.
     */
    public void onListReloaded() { }


    public void reloadList() {
        // Always passes true, so onListReloaded runs on every reload.
        refreshList(true);
    }

    public void refreshList(boolean incrementLoadResponseNumber) {
        CommonList theList = getList();

        if (theList == null)
            return;

        // Clears the pending-layout flag, reloads resources and lays out again before the optional
        // subclass hook, then invalidates last so the redraw uses the new layout.
        theList.layoutPending = false;
        theList.initResources();
        theList.updateLayout();
        if (incrementLoadResponseNumber)
            onListReloaded();
        theList.invalidate();
    }

    void toggleHiddenFolders() {
        // Same steps as hiding, with the flag set to false; wrapped in a Runnable so it can be
        // deferred until the password or pin check.
        final Runnable r = new Runnable() {
            public void run() {
                AppState.hideHiddenFolders = false;

                onHiddenFoldersChanged();

                AppState.scanFolders(null);
                if (swipeRefreshLayout != null)
                    swipeRefreshLayout.setRefreshing(true);

                Utils.refreshFolderViews(BaseListOfSomethingActivity.this);
            }
        };

        // ask for the password or pin first if protection is set up
        if (AppState.passwordProtectionEnabled && (!AppState.currentPinPatternString.equals("") || !AppState.cloudSyncStatus.equals(""))) {
            // Protection applies only when it is enabled and either the pin/pattern string or the
            // cloud sync status is non-empty; otherwise the folders are shown immediately.
            requestPasswordOrPin(null, r);
        } else {
            r.run();
        }
    }

    public void setProgressVisible(final boolean visible) {
        // Posted through runOnUiThread, so it can be called from background threads.
        runOnUiThread(new Runnable() {
            public void run() {
                setProgressBarIndeterminateVisibility(visible);
            }
        });
    }

    void maybeRequestReview() {
        // A review is requested only while PurchaseCache reports the app unlocked; otherwise the
        // method returns without contacting the review service.
        if (!PurchaseCache.isUnlocked()) {
            return;
        }
        ReviewManager manager = ReviewManagerFactory.create(this);
        manager.requestReviewFlow()
                .addOnCompleteListener(task -> startReviewFlow(manager, task));

    }



}
