package com.evsario.photo;

import entities.FolderItem2;

import com.evsario.photo.activity.ListOfSomethingActivity;

import java.util.ArrayList;

public class ItemsRefreshThread extends Thread  {
    private ListOfSomethingActivity activity;

    public ItemsRefreshThread(ListOfSomethingActivity activity) {
        super();
        this.activity = activity;
    }

    /**
     * Runs off the UI thread. Each item gets its folder info before the list is handed over, and
     * refreshListAsync is called from this thread.
     */
    public void run() {
        // Reload the entire list.
        ArrayList result = AppGlobals.databaseHelper.queryFolderItems();

        // Fill the Folder Info of each item.
        for (FolderItem2 folderItem : (ArrayList<FolderItem2>) result) {
            AppGlobals.databaseHelper.fillFolderInfo(folderItem);
        }
        // Hand the loaded list to the activity.
        activity.applyNewList(result);
    }
}
