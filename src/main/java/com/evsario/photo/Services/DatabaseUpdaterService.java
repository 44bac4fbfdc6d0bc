/*
 * Runs a background media scan as an Android service. onStartCommand starts one UpdaterThread, or
 * flags a restart if one already exists. The thread asks the database to queue images, then loops:
 * it fetches cursor batches from the cloud helper, turns each row into a ScanItem, and hands each
 * item to a pool of up to two threads. In that pool processItem reads metadata, builds a thumbnail
 * and writes both in one transaction. The static cancelRequested flag and AppState.scanPaused
 * steer the loop, and the pause/resume receiver flips scanPaused and swaps the foreground
 * notification between its scanning and paused forms. When the loop ends it broadcasts completion,
 * clears shared caches and, unless paused, stops the service.
 */
package com.evsario.photo.Services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteFullException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evsario.photo.AppState;
import com.evsario.photo.DateParser;
import com.evsario.photo.MediaMetadata;
import com.evsario.photo.R;
import com.evsario.photo.ThumbnailFactory;
import com.evsario.photo.Utils;
import com.evsario.photo.activity.ListOfSomethingActivity;

import java.io.File;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import com.hierynomus.smbj.common.SMBRuntimeException;

import com.evsario.photo.BitmapRequestListener;

public class DatabaseUpdaterService extends Service {
    /**
     * Processor count, read once, used only to cap the pool size in processUnprocessedImages.
     */
    static final int cpuCount;
    /**
     * Capacity of the executor's work queue: Math.max(8, 15) is 15, and 15 * 5 + 5 gives 80 slots.
     */
    static final int queueCapacity;
    /**
     * Set true only after the empty-library check passes, and false again as the last step of
     * processUnprocessedImages.
     */
    public static boolean isRunning = false;
    /**
     * Guards the check-and-create of worker in onStartCommand and every decrement of
     * AppState.scanTotalCount by pool threads.
     */
    private static final Object lock;
    /**
     * Static so that a second start command sees the running thread instead of starting another;
     * only onDestroy clears it.
     */
    static UpdaterThread worker;
    /**
     * Checked before each batch, for each row in loadItems and at the start of each queued task; a
     * full database also sets it.
     */
    protected static boolean cancelRequested;

    static {
        worker = null;
        cpuCount = Runtime.getRuntime().availableProcessors();
        queueCapacity = Math.max(8, 15) * 5 + 5;
        lock = new Object();
    }

    /**
     * A single Paint shared by every createThumbnail call from the pool threads.
     */
    Paint paint;

    Notification notification;
    int threadCount = 2;
    BroadcastReceiver pauseReceiver;

    /**
     * Serializes building, posting and cancelling the notification between the scan thread and the
     * pause/resume receiver.
     */
    final Object notificationLock;
    ThreadPoolExecutor executor;
    /**
     * Parent folders of processed items, filled by pool threads under this list's own monitor and
     * read once the loop ends.
     */
    private ArrayList changedFolders = new ArrayList();
    NotificationCompat.Builder notificationBuilder;
    /**
     * Makes startForeground happen at most once per service instance.
     */
    Boolean foregroundStarted = false;
    ArrayBlockingQueue taskQueue = new ArrayBlockingQueue<>(queueCapacity);
    /**
     * Set when a start command arrives while a worker exists, so that the next empty batch
     * triggers one more fetch instead of ending the scan.
     */
    Boolean pendingRestart = false;

    public DatabaseUpdaterService() {
        this.notificationLock = new Object();
    }

    /**
     * The flag is static and persists, so once set the loop exits at once on every later start
     * until this resets it.
     */
    public static void clearCancel() {
        cancelRequested = false;
    }

    /**
     * Tries DateParser from position 0 first; any exception falls back to the "yyyy MM dd" pattern
     * in the default locale, and null is returned if that also throws.
     */
    public static Date parseDate(String d) {
        try {
            return DateParser.parse(d, new ParsePosition(0));
        } catch (Exception e) {
            try {
                return new SimpleDateFormat("yyyy MM dd", Locale.getDefault()).parse(d);
            } catch (Exception e2) {
                return null;
            }
        }
    }

    public static void requestCancel() {
        cancelRequested = true;
    }

    /**
     * On API 26 and above, registers a channel with vibration, lights and sound switched off under
     * the id both notification builders use. It runs at the start of processUnprocessedImages,
     * before any notification is posted.
     */
    public void createNotificationChannel2() {
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager manager2 = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel2 = new NotificationChannel("com.evsario.photo.channel.scanning_media3", getString(R.string.general_channel_name_scanning_media), 3);
            channel2.enableVibration(false);
            channel2.enableLights(false);
            channel2.setSound(null, null);
            manager2.createNotificationChannel(channel2);
        }
    }

    // ─── Service lifecycle ────────────────────────────────────────────────────

    @Override // android.app.Service
    public IBinder onBind(Intent intent) {
        // Started-only service; binding is not supported.
        return null;
    }

    @Override // android.app.Service
    public void onCreate() {
        super.onCreate();
        this.paint = new Paint();
        this.notificationBuilder = new NotificationCompat.Builder(this, "com.evsario.photo.channel.scanning_media3");
        // One receiver handles both the pause and the resume action, telling them apart by the
        // "selectedButton" extra.
        IntentFilter filter = new IntentFilter("com.evsario.photo.pauseDatabaseUpdaterService");
        filter.addAction("com.evsario.photo.resumeDatabaseUpdaterService");
        this.pauseReceiver = new ServicePauseResumeBroadcastReceiver();
        // On API 33 and above the receiver is registered as not exported, so other apps cannot
        // send it these actions.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(this.pauseReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(this.pauseReceiver, filter);
        }
        try {
            // A failure here is shown as a long toast, and the service keeps going.
            Utils.initialize();
        } catch (Exception e) {
            Toast.makeText(AppState.appContext, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Override // android.app.Service
    public void onDestroy() {
        try {
            // Clearing worker lets the next start command create a fresh thread; shutdown lets
            // queued tasks finish but accepts no new ones.
            worker = null;
            if (this.executor != null) {
                this.executor.shutdown();
            }
            unregisterReceiver(this.pauseReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override // android.app.Service
    public int onStartCommand(Intent intent, int flags, int startId) {
        boolean alreadyRunning;
        // The check and the creation happen under one lock so two start commands cannot both
        // create a thread; start() runs outside it.
        synchronized (lock) {
            if (worker != null) {
                alreadyRunning = true;
                pendingRestart = true;
            } else {
                worker = new UpdaterThread();
                alreadyRunning = false;
            }
        }
        if (!alreadyRunning) {
            worker.start();
        }
        // START_STICKY asks the system to recreate the service if it is killed.
        return START_STICKY;
    }

    public Notification buildScanningNotification() {
        // A fresh builder each time keeps addAction from piling a second button onto the earlier
        // notification.
        this.notificationBuilder = new NotificationCompat.Builder(this, "com.evsario.photo.channel.scanning_media3");
        Intent pauseDatabaseUpdaterServiceIntent = new Intent();
        pauseDatabaseUpdaterServiceIntent.setAction("com.evsario.photo.pauseDatabaseUpdaterService");
        Bundle b = new Bundle();
        // Extra 1 is what the receiver treats as pause.
        b.putInt("selectedButton", 1);
        pauseDatabaseUpdaterServiceIntent.putExtras(b);
        PendingIntent pauseScanningMediaPendingIntent = PendingIntent.getBroadcast(this, 12345, pauseDatabaseUpdaterServiceIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Tapping the notification body opens ListOfSomethingActivity.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, ListOfSomethingActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        this.notificationBuilder.setContentTitle(AppState.getString(R.string.databaseUpdaterService_scanningMedia)).setSmallIcon(R.drawable.notification_icon).setContentIntent(contentIntent).setPriority(1);
        this.notificationBuilder.addAction(R.drawable.notification_icon, "Pause", pauseScanningMediaPendingIntent);
        return this.notificationBuilder.build();
    }

    public Notification buildPausedNotification() {
        // Same shape as the scanning notification, but with the paused title and a Resume button.
        this.notificationBuilder = new NotificationCompat.Builder(this, "com.evsario.photo.channel.scanning_media3");
        Intent cancelDatabaseUpdaterServiceIntent = new Intent();
        cancelDatabaseUpdaterServiceIntent.setAction("com.evsario.photo.resumeDatabaseUpdaterService");
        Bundle b = new Bundle();
        // Extra 2 is what the receiver treats as resume.
        b.putInt("selectedButton", 2);
        cancelDatabaseUpdaterServiceIntent.putExtras(b);
        PendingIntent cancelScanningMediaPendingIntent = PendingIntent.getBroadcast(this, 12345, cancelDatabaseUpdaterServiceIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, ListOfSomethingActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        this.notificationBuilder.setContentTitle(AppState.getString(R.string.databaseUpdaterService_scanningPaused)).setSmallIcon(R.drawable.notification_icon).setContentIntent(contentIntent).setPriority(1);
        this.notificationBuilder.addAction(R.drawable.notification_icon, "Resume", cancelScanningMediaPendingIntent);
        return this.notificationBuilder.build();
    }

    public void cancelNotification() {
        // Cancels id 1, the same id used by startForeground and by the receiver's notify, and only
        // if a notification was ever built.
        synchronized (this.notificationLock) {
            if (this.notification != null) {
                AppState.lastSearchText = "cancelNotification 1";
                NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                if (manager != null) {
                    manager.cancel(1);
                }
                AppState.lastSearchText = "";
            }
        }
    }

    /**
     * True while the progress count is non-zero or thumbnail creation is enabled; this decides
     * whether the loop enters the foreground.
     */
    public boolean hasPendingWork() {
        if (AppState.scanProgressCount != 0 || AppState.createThumbnails) {
            return true;
        }
        return false;
    }

    /**
     * Reads one metadata string from the file and parses it with parseDate. Any exception yields
     * null, and the retriever is released in every case.
     */
    public Date readMediaDate(String fullpath) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(AppState.appContext, Uri.fromFile(new File(fullpath)));
            String time = retriever.extractMetadata(5);
            return parseDate(time);
        } catch (Exception e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Snapshot of one cursor row, built by loadItems and consumed by processItem. It is also
     * passed to readMetadata as the BitmapRequestListener that exposes provider id and source
     * type.
     */
    class ScanItem implements BitmapRequestListener {
        int cloudProviderId;
        String cloudUniqueId;
        int dataSourceType;
        String fullPath;
        int id;
        int inSync;
        int isProcessed;
        int isProtected;
        int isVideo;
        int metadataProcessed;
        /**
         * Same value for every row of a batch: the refresh flag that nextCursorBatch returned.
         */
        boolean needsRefresh;
        int orientation;
        String protectedUniqueId;
        /**
         * Filled from the TempInt column and passed back unchanged to updateImageMetadata.
         */
        int tempInt;
        boolean isDeleted;

        public ScanItem(int i, String fp, int isProcessed, int isProtected, String protectedUniqueId, int isVideo, int metadataProcessed, int tempPathId, int orientation, int cloudProviderId, String cloudUniqueId, boolean needsRefresh, int inSync, int dataSourceType, boolean isDeleted) {
            this.id = i;
            this.fullPath = fp;
            this.isProcessed = isProcessed;
            this.isProtected = isProtected;
            this.protectedUniqueId = protectedUniqueId;
            this.isVideo = isVideo;
            this.metadataProcessed = metadataProcessed;
            this.tempInt = tempPathId;
            this.orientation = orientation;
            this.cloudProviderId = cloudProviderId;
            this.cloudUniqueId = cloudUniqueId;
            this.needsRefresh = needsRefresh;
            this.inSync = inSync;
            this.dataSourceType = dataSourceType;
            this.isDeleted = isDeleted;
        }

        @Override
        public int getCloudProviderId() {
            return this.cloudProviderId;
        }

        @Override
        public int getDataSourceType() {
            return this.dataSourceType;
        }
    }

    /**
     * The single scanning thread. pendingItems is touched only by this thread, while hasProcessed
     * is written by pool threads and reported in the final broadcast.
     */
    private class UpdaterThread extends Thread {
        boolean hasProcessed;
        ArrayList pendingItems;

        int tickCounter;

        private UpdaterThread() {
            this.hasProcessed = false;
            this.tickCounter = 0;
            this.pendingItems = new ArrayList();
        }

        /**
         * Empty hook, called once per batch.
         */
        public void onIdle() {
        }

        public void processItem(ScanItem itemInfo) {
            // fullpath is the local file used for all I/O. itemInfo.fullPath stays the key for the
            // thumbnail file, the database row, the folder set and the broadcast.
            String fullpath = Utils.getLocalPath(itemInfo.cloudProviderId, itemInfo.dataSourceType, itemInfo.id, itemInfo.fullPath, itemInfo.isDeleted, itemInfo.isProtected, itemInfo.protectedUniqueId);
            Bitmap thumbnail = null;
            MediaMetadata metadata = new MediaMetadata();
            // Metadata is read only when MetadataProcessed is 0; otherwise only the stored
            // orientation is kept, so the thumbnail can still be rotated.
            if (itemInfo.metadataProcessed == 0) {
                // For source type 3, an SMBRuntimeException from readMetadata is shown to the user and the item is
                // still saved with whatever metadata was filled.
                if (itemInfo.dataSourceType == 3) {
                    try {
                        Utils.readMetadata(fullpath, metadata, itemInfo.fullPath, itemInfo.dataSourceType, itemInfo.id, itemInfo);
                    } catch (SMBRuntimeException ex) {
                        Utils.showMessage("Error: " + ex.getMessage() + ". " + AppState.getString(R.string.samba_maybeV1), DatabaseUpdaterService.this);
                        ex.printStackTrace();
                    }
                } else {
                    Utils.readMetadata(fullpath, metadata, itemInfo.fullPath, itemInfo.dataSourceType, itemInfo.id, itemInfo);
                }
                this.hasProcessed = true;
                // Videos with no date get one from the retriever. getYear() counts from 1900, so a
                // year of 1910 or earlier is ignored.
                if (itemInfo.isVideo == 1 && metadata.dateTaken == null) {
                    Date readDate = DatabaseUpdaterService.this.readMediaDate(fullpath);
                    if (readDate != null && readDate.getYear() > 10) {
                        metadata.dateTaken = readDate;
                    }
                }
            } else {
                metadata.orientation = itemInfo.orientation;
            }
            File fileToIndex = new File(fullpath);
            boolean hasThumbnail = false;
            // Captured here, before thumbnail work, and stored as the row's last-modified time.
            long lastModified = fileToIndex.lastModified();
            // A thumbnail is built when creation is on and the row is not yet processed, or when
            // the batch forces a refresh. Only items with cloudProviderId of 0 or less get one;
            // others leave hasThumbnail false.
            if ((AppState.createThumbnails && itemInfo.isProcessed != 1) || itemInfo.needsRefresh) {
                if (itemInfo.cloudProviderId <= 0) {
                    Object[] objs2 = null;
                    if (itemInfo.isVideo == 0) {
                        // Files with an .svg extension, in any case, go through ThumbnailFactory;
                        // an exception leaves the slots null, so no source bitmap is used.
                        if (("." + Utils.getExtension(fullpath)).toLowerCase(Locale.getDefault()).equals(".svg")) {
                            objs2 = new Object[3];
                            try {
                                objs2[0] = ThumbnailFactory.loadThumbnail(fullpath, Utils.getThumbnailSize(), Utils.getThumbnailSize());
                                objs2[1] = Integer.valueOf(objs2[0] != null ? ((Bitmap) objs2[0]).getWidth() : 1);
                                objs2[2] = Integer.valueOf(objs2[0] != null ? ((Bitmap) objs2[0]).getHeight() : 1);
                            } catch (Exception ignored) {
                            }
                        } else {
                            // Other images are decoded at the configured thumbnail size; only
                            // element 0 of the returned array is used below.
                            objs2 = Utils.decodeThumbnail(fullpath, Utils.getThumbnailSize(), null, itemInfo.dataSourceType, itemInfo.cloudProviderId);
                        }
                    } else {
                        try {
                            Bitmap videoThumbnail = ThumbnailUtils.createVideoThumbnail(fileToIndex.getAbsolutePath(), 2);
                            objs2 = new Object[3];
                            objs2[0] = videoThumbnail;
                            objs2[1] = 1;
                            objs2[2] = 2;
                        } catch (Exception ex2) {
                            ex2.printStackTrace();
                        }
                    }
                    // createThumbnail applies the orientation, and the source is then handed to
                    // the thumbnail executor to be recycled.
                    Bitmap sourceBitmap = objs2 == null ? null : (Bitmap) objs2[0];
                    if (sourceBitmap != null) {
                        thumbnail = Utils.createThumbnail(sourceBitmap, metadata.orientation, DatabaseUpdaterService.this.paint);
                        AppState.getThumbnailExecutor().recycle(sourceBitmap);
                    }
                    // A placeholder is stored when decoding gave nothing, so hasThumbnail is true
                    // even for unreadable files.
                    if (thumbnail == null) {
                        thumbnail = Utils.getPlaceholderBitmap();
                    }
                    hasThumbnail = true;
                }
            }
            // The cached thumbnail file is deleted for every item, whether or not a new thumbnail
            // was made.
            Utils.getThumbnailFile(itemInfo.fullPath).delete();
            try {
                // Dimensions stay 1 x 1 unless metadata is read now. Images are measured with
                // inJustDecodeBounds, which reads only the header and not the pixels.
                int width = 1;
                int height = 1;
                if (itemInfo.metadataProcessed == 0) {
                    if (itemInfo.isVideo == 1) {
                        int[] result = Utils.getVideoDimensions(fileToIndex.getAbsolutePath());
                        if (result != null && result.length == 2) {
                            width = result[0];
                            height = result[1];
                        }
                    } else {
                        BitmapFactory.Options opts = new BitmapFactory.Options();
                        opts.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(fullpath, opts);
                        width = opts.outWidth;
                        height = opts.outHeight;
                    }
                }
                try {
                    // Metadata and thumbnail are written in one transaction so that both commit
                    // together; endTransaction is called only if a transaction is still open.
                    AppState.db.database.beginTransactionNonExclusive();
                    if (itemInfo.metadataProcessed == 0) {
                        AppState.db.updateImageMetadata(itemInfo.id, metadata, width, height, fileToIndex.length(), lastModified, itemInfo.metadataProcessed, itemInfo.tempInt, itemInfo.cloudProviderId, itemInfo.inSync);
                    }
                    if (hasThumbnail) {
                        AppState.db.saveThumbnail(itemInfo.id, itemInfo.fullPath, thumbnail);
                        // Only thumbnails wider than 1 pixel are passed on to the background
                        // executor.
                        if (thumbnail.getWidth() > 1) {
                            AppState.getBackgroundExecutor().add(thumbnail);
                        }
                    }
                    AppState.db.database.setTransactionSuccessful();
                } finally {
                    if (AppState.db.database.inTransaction()) {
                        AppState.db.database.endTransaction();
                    }
                }
                String folder = new File(itemInfo.fullPath).getParent();
                // Each folder is recorded once; the list is shared by all pool threads.
                synchronized (DatabaseUpdaterService.this.changedFolders) {
                    if (!DatabaseUpdaterService.this.changedFolders.contains(folder)) {
                        DatabaseUpdaterService.this.changedFolders.add(folder);
                    }
                }
                // After the commit: cached bitmaps for the id are evicted, the id is released from
                // inUseIds, the remaining total drops by one and listeners get the path.
                AppState.sessionHelper.removeBitmaps(itemInfo.id);
                synchronized (AppState.getCloudHelper().inUseIds) {
                    AppState.getCloudHelper().inUseIds.remove(itemInfo.id);
                }
                synchronized (DatabaseUpdaterService.lock) {
                    AppState.scanTotalCount--;
                }
                Intent broadcastIntent = new Intent("com.evsario.photo.databaseUpdaterProcessedItem");
                broadcastIntent.putExtra("path", itemInfo.fullPath);
                LocalBroadcastManager.getInstance(AppState.appContext).sendBroadcast(broadcastIntent);
            } catch (Throwable th) {
                // If anything throws, a still-open transaction is ended without being marked
                // successful, so it rolls back; the error is then rethrown to the task.
                if (AppState.db.database.inTransaction()) {
                    AppState.db.database.endTransaction();
                }
                throw th;
            }
        }

        /**
         * Repeatedly fetches the next batch of items from the database and hands them
         * to the executor until no items are left or cancellation is requested.
         */
        public void processUnprocessedImages() {
            AppState.log("processUnprocessedImages start");
            AppState.getCloudHelper().resetCounts();
            DatabaseUpdaterService.this.createNotificationChannel2();
            // The pool is capped at two threads: 8 processors give 2, and 1 processor gives 1.
            DatabaseUpdaterService.this.threadCount = DatabaseUpdaterService.cpuCount > 1 ? 2 : DatabaseUpdaterService.cpuCount;

            // The executor is created once per service instance and reused by later runs; core and
            // maximum size are both threadCount.
            if (DatabaseUpdaterService.this.executor == null) {
                DatabaseUpdaterService.this.executor = new ThreadPoolExecutor(DatabaseUpdaterService.this.threadCount, DatabaseUpdaterService.this.threadCount, 1L,
                        TimeUnit.MINUTES, DatabaseUpdaterService.this.taskQueue);
            }

            // An empty library stops the service before isRunning is set, and no finished
            // broadcast is sent.
            if (AppState.db.countAllImages() <= 0) {
                DatabaseUpdaterService.this.stopSelf();
                return;
            }

            AppState.db.countUnprocessedImages();

            isRunning = true;
            final ThreadPoolExecutor tpExecutor = DatabaseUpdaterService.this.executor;
            try {
                while (!DatabaseUpdaterService.cancelRequested) {
                    // While paused, the loop polls every 2 seconds without fetching anything.
                    if (AppState.scanPaused) {
                        Thread.sleep(2000);
                    } else {
                        tick();
                        onIdle();
                        Intent broadcastIntent = new Intent("com.evsario.photo.progressbarupdater");
                        LocalBroadcastManager.getInstance(AppState.appContext).sendBroadcast(broadcastIntent);

                        // find next set of images from db
                        Object[] objs = AppState.getCloudHelper().nextCursorBatch();
                        // nextCursorBatch returns the cursor in slot 0, which may be null, and the
                        // refresh flag in slot 1.
                        Boolean refreshExistingThumbnails = (Boolean) objs[1];
                        Cursor cursor = (Cursor) objs[0];
                        loadItems(cursor, refreshExistingThumbnails);

                        // Taken before the list is cleared, because after the wait it decides
                        // whether the scan ends.
                        boolean hasAddedItems = pendingItems.size() > 0;

                        if (cursor != null) {
                            cursor.close();
                        }

                        // Each task counts itself in, skips work if cancel was requested
                        // meanwhile, and always decrements pending in finally, so pendingCount
                        // falls back even when processItem throws.
                        for (int i = 0; i <= pendingItems.size() - 1; i++) {
                            ScanItem itemInfo = (ScanItem) pendingItems.get(i);
                            try {
                                tpExecutor.execute(new Runnable() {
                                    @Override // java.lang.Runnable
                                    public void run() {
                                        AppState.getCloudHelper().incrementCounts();
                                        try {
                                            if (!DatabaseUpdaterService.cancelRequested) {
                                                processItem(itemInfo);
                                            }
                                        } catch (SQLiteFullException ex) {
                                            Utils.showMessage("Not enough storage space. F-Stop can not work.", DatabaseUpdaterService.this);
                                            DatabaseUpdaterService.cancelRequested = true;
                                        } finally {
                                            AppState.getCloudHelper().decrementPending();
                                        }
                                    }
                                });
                            } catch (OutOfMemoryError e) {
                                AppState.sessionHelper.clearAll();
                            }
                        }
                        pendingItems.clear();


                        // Drain the TPE after queuing this batch before fetching the next
                        while (!AppState.getCloudHelper().hasCapacity(threadCount, executor.getQueue().size())
                                || (!hasAddedItems && !DatabaseUpdaterService.this.pendingRestart && AppState.getCloudHelper().pendingCount.intValue() > 0)) {
                            try {
                                Thread.sleep(50);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        // An empty batch ends the scan unless a restart was requested; that
                        // request is consumed and the loop fetches again.
                        if (!hasAddedItems) {
                            if (DatabaseUpdaterService.this.pendingRestart) {
                                DatabaseUpdaterService.this.pendingRestart = false;
                                continue;
                            } else {
                                break;
                            }
                        }
                        // The foreground is entered once, after the first non-empty batch and only
                        // if there is pending work; API 34 and above also pass the data-sync type.
                        if (!DatabaseUpdaterService.this.foregroundStarted && DatabaseUpdaterService.this.hasPendingWork()) {
                            synchronized (DatabaseUpdaterService.this.notificationLock) {
                                AppState.lastSearchText = "Before start Foreground";
                                DatabaseUpdaterService.this.notification = DatabaseUpdaterService.this.buildScanningNotification();
                                AppState.lastSearchText += ", notification is built";
                                if (Build.VERSION.SDK_INT >= 34) {
                                    DatabaseUpdaterService.this.startForeground(1, DatabaseUpdaterService.this.notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
                                } else {
                                    DatabaseUpdaterService.this.startForeground(1, DatabaseUpdaterService.this.notification);
                                }

                                AppState.lastSearchText = "";
                                DatabaseUpdaterService.this.foregroundStarted = true;
                            }
                        }
                    }
                }


            } catch (Exception e2) {
                e2.printStackTrace();
                AppState.log("Exception " + e2);
            }

            // Each folder touched during this run has its cached entry removed from
            // mediaIdGenerator.
            Iterator<String> it = DatabaseUpdaterService.this.changedFolders.iterator();
            while (it.hasNext()) {
                String folder = it.next();
                AppState.mediaIdGenerator.remove(folder);
            }

            Intent broadcastIntent2 = new Intent("com.evsario.photo.databaseUpdaterFinished");
            // somethingChanged is true if any item had its metadata read during this run.
            broadcastIntent2.putExtra("somethingChanged", this.hasProcessed);
            LocalBroadcastManager.getInstance(AppState.appContext).sendBroadcast(broadcastIntent2);

            // If the loop ended while paused, the counters, notification and service are left as
            // they are.
            if (!AppState.scanPaused) {
                AppState.scanProgressCount = 0;
                AppState.scanTotalCount = 0;

                DatabaseUpdaterService.this.cancelNotification();
                DatabaseUpdaterService.this.stopSelf();
            }

            // Shared id sets and the thumbnail queue are cleared for every run, paused or not.
            AppState.getCloudHelper().usedIds.clear();
            AppState.getThumbnailExecutor().clear();
            synchronized (AppState.getCloudHelper().recentIds) {
                AppState.getCloudHelper().recentIds.clear();
            }
            AppState.log("processUnprocessedImages end");
            isRunning = false;
        }

        /**
         * A null or empty cursor adds nothing. Column indices are looked up once, and every row
         * gets the same refresh flag.
         */
        public void loadItems(Cursor cursor, boolean refreshChildrenThumbnails) {
            if (cursor != null && cursor.moveToFirst()) {
                int idCol = cursor.getColumnIndex("_ID");
                int fullPathCol = cursor.getColumnIndex("FullPath");
                int isProcessedCol = cursor.getColumnIndex("IsProcessed");
                int isProtectedCol = cursor.getColumnIndex("IsProtected");
                int protectedUniqueIdCol = cursor.getColumnIndex("ProtectedUniqueId");
                int isVideoCol = cursor.getColumnIndex("IsVideo");
                int metadataProcessedCol = cursor.getColumnIndex("MetadataProcessed");
                int tempPathIdCol = cursor.getColumnIndex("TempInt");
                int orientationCol = cursor.getColumnIndex("Orientation");
                int cloudProviderIdCol = cursor.getColumnIndex("CloudProviderId");
                int cloudUniqueIdCol = cursor.getColumnIndex("CloudUniqueId");
                int inSyncCol = cursor.getColumnIndex("InSync");
                int dataSourceTypeCol = cursor.getColumnIndex("DataSourceType");
                int deleteDateCol = cursor.getColumnIndex("DeleteDate");

                do {
                    // A cancel request stops reading rows, so the rest of the batch is not queued.
                    if (DatabaseUpdaterService.cancelRequested) {
                        break;
                    }
                    int itemId = cursor.getInt(idCol);
                    String fp = cursor.getString(fullPathCol);
                    int ip = cursor.getInt(isProcessedCol);
                    int ig = cursor.getInt(isProtectedCol);
                    String purga = cursor.getString(protectedUniqueIdCol);
                    int iv = cursor.getInt(isVideoCol);
                    int mp = cursor.getInt(metadataProcessedCol);
                    int t = cursor.getInt(tempPathIdCol);
                    int o = cursor.getInt(orientationCol);
                    int cpi = cursor.getInt(cloudProviderIdCol);
                    String cui = cursor.getString(cloudUniqueIdCol);
                    int is = cursor.getInt(inSyncCol);
                    int dst = cursor.getInt(dataSourceTypeCol);
                    // A row counts as deleted whenever its DeleteDate column is not null.
                    boolean deleted = !cursor.isNull(deleteDateCol);
                    pendingItems.add(new ScanItem(itemId, fp, ip, ig, purga, iv, mp, t, o, cpi, cui, refreshChildrenThumbnails, is, dst, deleted));
                } while (cursor.moveToNext());
            }
        }

        /**
         * The counter goes 1, 2, 3, 4 and then wraps to 0 on the fifth call, so unprocessed images
         * are recounted once every five batches.
         */
        public void tick() {
            int i = this.tickCounter + 1;
            this.tickCounter = i;
            if (i == 5) {
                this.tickCounter = 0;
            }
            if (this.tickCounter == 0) {
                AppState.db.countUnprocessedImages();
            }
        }

        /**
         * Names the thread, has the database queue images, then runs the scan loop to its end.
         */
        @Override // java.lang.Thread, java.lang.Runnable
        public void run() {
            setName("DatabaseUpdaterService.MyThread");
            AppState.db.queueImagesForProcessing(15, null);
            processUnprocessedImages();
        }
    }

    /**
     * Handles the Pause and Resume buttons from the notification. Intents without extras are
     * ignored, and a missing key reads as 0, which matches neither case.
     */
    public class ServicePauseResumeBroadcastReceiver extends BroadcastReceiver {
        public ServicePauseResumeBroadcastReceiver() {
        }

        @Override // android.content.BroadcastReceiver
        public void onReceive(Context context, Intent intent) {
            Bundle b = intent.getExtras();
            if (b == null) {
                return;
            }
            int userAnswer = b.getInt("selectedButton");
            // Pausing sets the flag the loop polls, and if a notification exists it is replaced
            // under id 1 with the paused form.
            if (userAnswer == 1) {
                AppState.scanPaused = true;
                synchronized (DatabaseUpdaterService.this.notificationLock) {
                    if (DatabaseUpdaterService.this.notification != null) {
                        AppState.lastSearchText = "userAnswer == 1";
                        NotificationManager manager = (NotificationManager) DatabaseUpdaterService.this.getSystemService(Context.NOTIFICATION_SERVICE);
                        if (manager != null) {
                            manager.notify(1, DatabaseUpdaterService.this.buildPausedNotification());
                        }
                        AppState.lastSearchText = "";
                    }
                }
            } else if (userAnswer == 2) {
                // Resuming clears the flag and puts the scanning form with its Pause button back.
                AppState.scanPaused = false;
                synchronized (DatabaseUpdaterService.this.notificationLock) {
                    if (DatabaseUpdaterService.this.notification != null) {
                        AppState.lastSearchText = "userAnswer == 2";
                        NotificationManager manager2 = (NotificationManager) DatabaseUpdaterService.this.getSystemService(Context.NOTIFICATION_SERVICE);
                        if (manager2 != null) {
                            manager2.notify(1, DatabaseUpdaterService.this.buildScanningNotification());
                        }
                        AppState.lastSearchText = "";
                    }
                }
            }
        }
    }


}
