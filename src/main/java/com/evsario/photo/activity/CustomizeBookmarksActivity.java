/*
 * Screen for reordering bookmarks, the entries of AppState.uiState.quickLinks, by drag and drop,
 * and for choosing whether their titles are drawn below the icons. On each resume it registers a
 * receiver and starts QuickLinksLoaderThread; when the loaded broadcast arrives, the recycler view
 * is set up again from the shared list. A drop moves the entry within that list and saves the full
 * new order through storageHelper. The receiver is unregistered in onPause.
 */
package com.evsario.photo.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;

import com.ernestoyaquello.dragdropswiperecyclerview.DragDropSwipeRecyclerView;
import com.ernestoyaquello.dragdropswiperecyclerview.listener.OnItemDragListener;
import com.evsario.photo.AppState;
import com.evsario.photo.PreferencesWriter;
import com.evsario.photo.QuickLinkRequest;
import com.evsario.photo.QuickLinksLoaderThread;
import com.evsario.photo.R;

import app.adapters.DragItemAdapter;

public class CustomizeBookmarksActivity extends NavigationDrawerBaseActivity {
    DragDropSwipeRecyclerView bookmarksRecyclerView;
    DragItemAdapter bookmarksAdapter;

    private BroadcastReceiver quickLinksReceiver;

    private void registerBroadcastReceiver() {
        IntentFilter filter = new IntentFilter("com.evsario.photo.quicklinksloaded");

        quickLinksReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                if (action.equals("com.evsario.photo.quicklinksloaded")) {
                    setupRecyclerView();
                }
            }
        };

        LocalBroadcastManager.getInstance(this).registerReceiver(quickLinksReceiver, filter);
    }

    /**
     * Reads the state from the checkbox itself, which matches isChecked, and saves the preference
     * immediately.
     */
    private static void onTitleBelowIconChanged(CheckBox v, CompoundButton buttonView, boolean isChecked) {
        AppState.drawBookmarksTitleBelowIcon = v.isChecked();
        PreferencesWriter.saveDrawBookmarksTitleBelowIcon();
    }

    @Override
    public int getLayoutResId() {
        return R.layout.activity_customize_bookmarks;
    }

    void setupRecyclerView() {
        // A new adapter over the shared quickLinks list is created on every loaded broadcast.
        bookmarksAdapter = new DragItemAdapter(this, AppState.uiState.quickLinks);

        bookmarksRecyclerView = (DragDropSwipeRecyclerView) findViewById(R.id.mainRecyclerView);
        bookmarksRecyclerView.setLayoutManager(new GridLayoutManager(CustomizeBookmarksActivity.this, 1));
        bookmarksRecyclerView.setHasFixedSize(true);

        bookmarksRecyclerView.setAdapter(bookmarksAdapter);

        bookmarksRecyclerView.setDragListener(new OnItemDragListener<Object>() {
            @Override
            public void onItemDragged(int i, int i2, Object o) {

            }

            // moves the bookmark to its new position and saves the order
            @Override
            public void onItemDropped(int fromIndex, int toIndex, Object o) {
                // The entry is removed and then inserted at toIndex; for example, [A, B, C]
                // dragged from 0 to 2 becomes [B, C] and then [B, C, A], after which the whole
                // order is stored.
                QuickLinkRequest request = (QuickLinkRequest) AppState.uiState.quickLinks.get(fromIndex);
                AppState.uiState.quickLinks.remove(fromIndex);
                AppState.uiState.quickLinks.add(toIndex, request);

                AppState.storageHelper.updateQuickLinkOrder(AppState.uiState.quickLinks);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CheckBox v = (CheckBox) findViewById(R.id.titleBelowIconCheckBox);
        // The initial state is set before the listener is attached, so this call doesn't trigger a
        // save.
        v.setChecked(AppState.drawBookmarksTitleBelowIcon);
        v.setOnCheckedChangeListener((buttonView, isChecked) -> onTitleBelowIconChanged(v, buttonView, isChecked));

        setTitle(R.string.quickLinksView_customizeQuickLinksTitle);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (super.onOptionsItemSelected(item)) {
            return true;
        }
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(quickLinksReceiver);
        } catch (Exception ex) {
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        registerBroadcastReceiver();

        // The list is only set up from the receiver, after this thread reports that loading is
        // done; it starts once the receiver listens, so its report can't come before.
        QuickLinksLoaderThread thread = new QuickLinksLoaderThread();
        thread.start();
    }

    @Override
    public boolean hasDrawer() {
        return false;
    }
}
