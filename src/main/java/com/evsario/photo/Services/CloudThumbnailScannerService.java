/*
 * Runs as an IntentService that fetches thumbnails for items in the app's metadata cache and saves
 * them to the database. onHandleIntent pulls batches from the cache and hands them to queueTasks,
 * which submits one task per ThumbnailItem to a four-thread pool. Each task loads an image from
 * Dropbox, Drive or an SMB share depending on storageType, then rotates it, saves it, and removes
 * the item from the cache's queued set. The loop ends only when the cache returns no pending items
 * and that queued set is empty. Drive failures raise a shared backoffFactor, which lengthens the
 * pause between rounds.
 */
package com.evsario.photo.Services;

import android.app.IntentService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;

import com.evsario.photo.AppState;
import com.evsario.photo.MediaMetadata;
import com.evsario.photo.R;
import com.evsario.photo.Utils;

import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import app.adapters.ThumbnailItem;

import app.cloud.DropboxClient;
import app.drive.DriveApi;
import app.drive.MetadataHelper;

import app.drive.DriveException;

import com.hierynomus.smbj.common.SMBRuntimeException;

public class CloudThumbnailScannerService extends IntentService {

    /**
     * Set in onStartCommand and cleared when onHandleIntent finishes, so a start request that
     * arrives while a scan is running is dropped rather than queued.
     */
    private Boolean running = false;
    /**
     * Work queue for the pool. With the pool's default rejection policy, execute throws once 100
     * tasks are waiting; the wait loop in onHandleIntent lets a new batch in only when at most 4
     * tasks are waiting.
     */
    ArrayBlockingQueue<Runnable> taskQueue = new ArrayBlockingQueue<Runnable>(100);
    /**
     * Created on the first intent and reused afterwards, with core and maximum size both 4.
     */
    ThreadPoolExecutor threadPool;
    /**
     * Raw list of ThumbnailItem returned by queryThumbnails; it is replaced each round and read by
     * queueTasks.
     */
    ArrayList pendingTasks;
    /**
     * Multiplier for the pause between rounds, kept between 1 and 20 by decreaseBackoff and
     * increaseBackoff and shared by all pool threads.
     */
    int backoffFactor = 1;
    /**
     * A single Paint reused by every task when it calls rotateBitmap.
     */
    Paint paint = new Paint();
    /**
     * Milliseconds the last SMB metadata read took; both timers are reset to 0 at the start of
     * each intent.
     */
    long storeMillis = 0;
    long checkMillis = 0;

    public CloudThumbnailScannerService ()
    {
        super ("CloudThumbnailScannerService");
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId)
    {
        // Returning START_NOT_STICKY skips super.onStartCommand, so the intent never reaches
        // onHandleIntent and the system does not redeliver it.
        synchronized ( running )
        {
            if ( running )
                return START_NOT_STICKY;
            running = true;
        }

        return super.onStartCommand (intent, flags, startId);
    }

    /**
     * Each Drive success lowers the factor by one, but never below 1.
     */
    private synchronized void decreaseBackoff ()
    {
        --backoffFactor;

        if ( backoffFactor < 1 )
            backoffFactor = 1;
    }

    /**
     * Each Drive failure doubles the factor up to a cap of 20 (1, 2, 4, 8, 16, then 20), so the
     * round pause grows from 100 ms to at most 2 s.
     */
    private synchronized void increaseBackoff ()
    {
        backoffFactor *= 2;

        if ( backoffFactor > 20 )
            backoffFactor = 20;
    }

    /**
     * Returns false without submitting anything when the list is null or empty; onHandleIntent
     * ignores the return value.
     */
    public boolean queueTasks ()
    {
        if ( pendingTasks == null || pendingTasks.size () == 0 )
            return false;

        for ( ThumbnailItem item : (ArrayList<ThumbnailItem>) pendingTasks )
        {
            // Drive items are spaced out by a 1 ms pause before each submission.
            if ( item.storageType == 2 )
            {
                try
                {
                    Thread.currentThread ().sleep (1);
                } catch ( InterruptedException e )
                {
                    e.printStackTrace ();
                }
            }

            threadPool.execute (new Runnable ()
            {
                @Override
                public void run ()
                {
                    try
                    {
                    // Stays 1 unless an SMB directory item supplies a stored or freshly read
                    // value; rotateBitmap uses it later.
                    int orientation = 1;
                    Boolean skipStore = false;
                    Boolean storeMetadata = false;
                    Bitmap bitmap = null;

                    // Storage types 1, 2 and 3 choose the source. Any other type leaves bitmap
                    // null, so a placeholder is stored.
                    if ( item.storageType == 1 )
                        bitmap = DropboxClient.getThumbnail (item.path, item.folderId);
                    else if ( item.storageType == 2 )
                    {
                        try
                        {
                            bitmap = DriveApi.getThumbnail (item.uniqueCloudId, item.index, item.folderId);
                            decreaseBackoff ();
                        }
                        catch ( DriveException e1 )
                        {
                            bitmap = null;
                            increaseBackoff ();
                            // failed downloads are retried later, nothing is stored
                            skipStore = true;
                        }
                        catch ( Exception e )
                        {
                            bitmap = null;
                            increaseBackoff ();
                            skipStore = true;
                        }
                    }
                    else if ( item.storageType == 3 )
                    {
                        // A zero widthPx sends the item down the SMB download path. Otherwise
                        // generateThumbnail builds the image, and a non-null result is also
                        // written out with saveThumbnailFile.
                        if ( item.widthPx == 0 )
                        {
                            long t1 = 0;
                            String smbPath = Utils.getSmbPath (item.path, item.index, item.folderId, true);
                            boolean isDirectory = Utils.isDirectory (item.path);

                            if ( isDirectory )
                            {
                                // A stored orientation is reused; 0 means none was recorded, which
                                // triggers readMetadata below.
                                orientation = AppState.db.getOrientationIfProcessed (item.index);

                                // orientation not known yet, read it from the file
                                if ( orientation == 0 )
                                {
                                    t1 = System.currentTimeMillis ();
                                    MediaMetadata metadata = new MediaMetadata ();
                                    Utils.readMetadata (item.path, metadata, item.path, item.storageType, item.index, item);
                                    long t2 = System.currentTimeMillis ();
                                    storeMillis = t2 - t1;
                                    orientation = metadata.orientation;
                                }
                            }

                            if ( isDirectory && !item.pinned )
                            {
                                // Success in loadThumbnail below clears this flag, so
                                // updateMetadata runs only when that call throws
                                // SMBRuntimeException.
                                storeMetadata = true;

                                try
                                {
                                    t1 = System.currentTimeMillis ();
                                    t1 = System.currentTimeMillis () - t1;
                                    checkMillis = t1;

                                } catch ( Exception e )
                                {
                                    e.printStackTrace ();
                                    storeMetadata = false;
                                }
                            }

                            try
                            {
                                MetadataHelper.loadMetadata (item);
                                bitmap = (Bitmap) Utils.loadThumbnail (smbPath, Utils.getThumbnailSize (), null, 3, item.folderId)[0];
                                storeMetadata = false;
                            } catch ( SMBRuntimeException e )
                            {
                                // An SMB protocol failure shows a toast with the error and a hint
                                // string; bitmap stays null, so a placeholder is stored.
                                Utils.showToast ("Error: " + e.getMessage () + ". " + AppState.getString (R.string.samba_maybeV1), CloudThumbnailScannerService.this);
                                e.printStackTrace ();
                            }
                        }
                        else
                        {
                            try
                            {
                                bitmap = Utils.generateThumbnail (item, CloudThumbnailScannerService.this);
                                if ( bitmap != null )
                                    Utils.saveThumbnailFile (item.path, bitmap);
                            } catch ( Throwable e ) {
                                e.printStackTrace ();
                            }
                        }
                    }

                    // Rotation happens before saving, so stored thumbnails already reflect the
                    // orientation.
                    if ( bitmap != null )
                        bitmap = Utils.rotateBitmap (bitmap, orientation, paint);

                    // Skipped only after a Drive failure, which leaves both the database and the
                    // cached bitmaps untouched.
                    if ( !skipStore )
                    {
                        // Any other item that produced no image still gets a stored placeholder.
                        if ( bitmap == null )
                            bitmap = Utils.getPlaceholderBitmap ();
                        AppState.db.saveThumbnail (item.index, item.path, bitmap);

                        // The cached bitmap is dropped and the lists are told about the path, so
                        // they reload the stored thumbnail.
                        AppState.sessionHelper.removeBitmaps (item.index);
                        AppState.sessionHelper.broadcastLoaded (item.path);
                    }

                    if ( storeMetadata )
                    {
                        AppState.db.updateMetadata (item, false);
                    }
                    }
                    finally
                    {

                    // Runs even when the task throws, so the item's index always leaves queued and
                    // cannot stall the completion check in onHandleIntent.
                    synchronized ( AppState.getMetaCache ().queued )
                    {
                        AppState.getMetaCache ().queued.remove (item.index);
                    }
                    }
                }
            });
        }

        return true;
    }

    @Override
    protected void onHandleIntent (Intent intent)
    {
        try
        {
            Boolean done = false;

            storeMillis = 0;
            checkMillis = 0;

            if ( threadPool == null )
                threadPool = new ThreadPoolExecutor (4, 4, 1, TimeUnit.MINUTES, taskQueue);

            // The first batch is fetched before the loop so that queueTasks has work on its first
            // call.
            pendingTasks = AppState.getMetaCache ().queryThumbnails (10);

            while ( done == false )
            {
                queueTasks ();
                // The pause scales with backoffFactor, for example 100 ms normally and 800 ms
                // after three Drive failures in a row starting from 1.
                Thread.currentThread ().sleep (100 * backoffFactor);

                // wait until the pool has room for more work
                while ( threadPool.getQueue ().size () > 4 || threadPool.getActiveCount () > 4 )
                    Thread.currentThread ().sleep (200);

                pendingTasks = AppState.getMetaCache ().queryThumbnails (10);

                // An empty batch is not enough to stop: running tasks keep their index in queued
                // until their finally block removes it.
                if ( pendingTasks.size () == 0 )
                {
                    synchronized ( AppState.getMetaCache ().queued )
                    {
                        // now check that no tasks are being downloaded
                        if ( AppState.getMetaCache ().queued.size () == 0 )
                            done = true;
                    }
                }
            }
        } catch ( InterruptedException e )
        {
            // An interrupt ends the scan early; running is still reset below because that block
            // sits outside the try.
            e.printStackTrace ();
        }

        synchronized ( running )
        {
            running = false;
        }
    }
}
