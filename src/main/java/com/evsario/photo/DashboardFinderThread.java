package com.evsario.photo;

import android.app.Activity;
import android.content.Intent;
import broadcast.BroadcastSender;

/**
 * Fills mediaScanner's item slots in the background. A "working" broadcast is sent with true
 * before the lookups and with false after them.
 */
public class DashboardFinderThread extends Thread {
    public DashboardFinderThread(Activity activity) {
        setName("DashboardFinder");
    }

    @Override
    public void run() {
        {

            Intent intent = new Intent("com.evsario.photo.dashboardfinderworking");
            intent.putExtra("dashboardFinderWorking", true);
            BroadcastSender.getInstance(AppGlobals.appContext).send(intent);
            AppGlobals.mediaScanner.itemSlot1 = AppGlobals.storageHelper.findItemForSlot1();
            AppGlobals.mediaScanner.itemSlot2 = AppGlobals.storageHelper.findItemForSlot2();
            AppGlobals.mediaScanner.itemSlot3 = AppGlobals.storageHelper.findItemForSlot3();
            AppGlobals.mediaScanner.itemSlot4 = AppGlobals.storageHelper.findItemForSlot4();
            // Slot 6 is set to -1 rather than looked up.
            AppGlobals.mediaScanner.itemSlot6 = -1;
            AppGlobals.mediaScanner.itemSlot5 = AppGlobals.storageHelper.findItemForSlot5();
            AppGlobals.mediaScanner.itemSlot7 = AppGlobals.storageHelper.findItemForSlot7();
            AppGlobals.mediaScanner.itemSlot8 = AppGlobals.storageHelper.findItemForSlot8();
            AppGlobals.mediaScanner.itemSlot9 = AppGlobals.storageHelper.findItemForSlot9();
            AppGlobals.mediaScanner.itemSlot10 = AppGlobals.storageHelper.findItemForSlot10();
            AppGlobals.mediaScanner.itemSlot11 = AppGlobals.storageHelper.findItemForSlot11();
            AppGlobals.mediaScanner.itemSlot12 = AppGlobals.storageHelper.findItemForSlot12();
            AppGlobals.mediaScanner.itemSlot13 = AppGlobals.storageHelper.findItemForSlot13();

            // If any lookup above throws, this broadcast is never sent and receivers keep the
            // working state.
            Intent intent2 = new Intent("com.evsario.photo.dashboardfinderworking");
            intent2.putExtra("dashboardFinderWorking", false);
            BroadcastSender.getInstance(AppGlobals.appContext).send(intent2);

        }
    }


}
