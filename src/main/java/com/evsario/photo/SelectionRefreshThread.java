/*
 * Reloads the folder list on a worker thread, marks the items whose media id is among the selected
 * ids, and hands the list to the activity. In view modes 1 and 4 the list is invalidated once;
 * otherwise each item is written back as a media item and the list is invalidated after each
 * write.
 */
package com.evsario.photo;

import entities.FolderItem;
import entities.MediaItem2;

import com.evsario.photo.activity.ListOfSomethingActivity;

import java.util.ArrayList;

public class SelectionRefreshThread extends Thread {
    private ListOfSomethingActivity activity;
    ArrayList selectedIds;

    public SelectionRefreshThread(ListOfSomethingActivity activity, ArrayList selectedIds) {
        super();
        this.activity = activity;
        this.selectedIds = selectedIds;
    }

    public void run() {
        // Reload the entire list.
        ArrayList result = AppGlobals.databaseHelper.queryFolderList();
        // Set the checked flag on the items whose ids were selected.
        for (FolderItem f : (ArrayList<FolderItem>) result) {
            // Boxing the id lets indexOf compare by value against Integer elements.
            if (selectedIds.indexOf(Integer.valueOf(f.mediaId)) != -1)
                f.checked = true;
        }
        // Store the loaded and updated list into the activity.
        activity.applyNewList(result);

        int viewMode = AppGlobals.viewMode;
        if ((viewMode == 1) || (viewMode == 4)) {
            activity.invalidateList(false);
        } else {
            for (FolderItem f : (ArrayList<FolderItem>) result) {
                AppGlobals.databaseHelper.updateMediaItem((MediaItem2) f);
                activity.invalidateList(false);
            }
        }
    }
}
