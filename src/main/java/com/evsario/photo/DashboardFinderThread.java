/*
 * Refreshes the dashboard counts held on AppGlobals.mediaScanner on a background thread. It
 * broadcasts dashboardFinderWorking as true, runs each AppGlobals.storageHelper count query in
 * turn and stores each result, then broadcasts false, so receivers can read the counts once the
 * false broadcast arrives.
 */
package com.evsario.photo;

import android.app.Activity;
import android.content.Intent;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class DashboardFinderThread extends Thread {
    /**
     * Only sets the thread name; the activity is not stored.
     */
    public DashboardFinderThread(Activity activity) {
        setName("DashboardFinder");
    }

    @Override
    public void run() {
        {

            Intent intent = new Intent("com.evsario.photo.dashboardfinderworking");
            intent.putExtra("dashboardFinderWorking", true);
            LocalBroadcastManager.getInstance(AppGlobals.appContext).sendBroadcast(intent);
            // Each count is written to the shared mediaScanner as soon as it is computed, so a
            // reader during the scan can see new and old values mixed.
            AppGlobals.mediaScanner.folderCount = AppGlobals.storageHelper.countFolders();
            AppGlobals.mediaScanner.albumCount = AppGlobals.storageHelper.countAlbums();
            AppGlobals.mediaScanner.tagCount = AppGlobals.storageHelper.countDistinctTags();
            AppGlobals.mediaScanner.ratingCount = AppGlobals.storageHelper.countRatings();
            // The protected folder count is set to -1 rather than looked up.
            AppGlobals.mediaScanner.protectedFolderCount = -1;
            AppGlobals.mediaScanner.favoriteCount = AppGlobals.storageHelper.getFavoriteCount();
            AppGlobals.mediaScanner.videoCount = AppGlobals.storageHelper.countVideos();
            AppGlobals.mediaScanner.placesCount = AppGlobals.storageHelper.countViewedImages();
            AppGlobals.mediaScanner.allMediaCount = AppGlobals.storageHelper.countFilteredImages();
            AppGlobals.mediaScanner.outOfSyncCount = AppGlobals.storageHelper.countUnsyncedImages();
            AppGlobals.mediaScanner.mapCount = AppGlobals.storageHelper.getGeotaggedCount();
            AppGlobals.mediaScanner.cloudCount = AppGlobals.storageHelper.getCloudProviderCount();
            AppGlobals.mediaScanner.recycleBinCount = AppGlobals.storageHelper.countDeletedImages();

            // If any count call throws, run() ends before this broadcast is sent.
            Intent intent2 = new Intent("com.evsario.photo.dashboardfinderworking");
            intent2.putExtra("dashboardFinderWorking", false);
            LocalBroadcastManager.getInstance(AppGlobals.appContext).sendBroadcast(intent2);

        }
    }


}
