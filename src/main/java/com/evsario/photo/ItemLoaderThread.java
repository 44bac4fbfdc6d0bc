/*
 * Runs on a background thread. It loads the child albums from startIndex and fills each one's
 * preview and last-modified date before handing the list to the activity. It then fills item
 * counts, redrawing the list after each item.
 */
package com.evsario.photo;

import com.evsario.photo.activity.ListOfSomethingActivity;
import app.adapters.SerializableItem;

import java.util.ArrayList;

public class ItemLoaderThread extends Thread {
    private ListOfSomethingActivity activity;
    private int startIndex = 0;

    public ItemLoaderThread(ListOfSomethingActivity activity, int startIndex) {
        this.activity = activity;
        this.startIndex = startIndex;
    }

    @Override
    public void run() {
        ArrayList<SerializableItem> items = new ArrayList<SerializableItem>();
        AppState.storageHelper.loadChildAlbums(items, startIndex);

        for (SerializableItem item : items) {
            AppState.storageHelper.loadAlbumPreview(item);
        }
        for (SerializableItem item : items) {
            AppState.storageHelper.loadLastModifiedDate(item);
        }

        activity.applyNewList(items);

        // Only items with sortKey 1 get type counts. thumbnailKey is cleared while holding the
        // item's monitor, and the list is invalidated after each item, so changes appear one by
        // one.
        for (SerializableItem item : items) {
            if (item.sortKey == 1)
                AppState.storageHelper.countItemsByType(item);

            synchronized (item) {
                item.thumbnailKey = null;
            }
            activity.invalidateList(true);
        }
    }

}
