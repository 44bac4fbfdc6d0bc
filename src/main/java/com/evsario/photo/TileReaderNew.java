/*
 * Decodes image tiles on a background looper thread, hands them to a TileManager and announces
 * each result with a local broadcast. Callers start the thread and call initHandler, then enqueue
 * tiles. Each enqueue pushes a pooled Tile onto the front of a shared list and posts drainTask.
 * drainTask runs processQueue here, which takes tiles newest first, skips those the manager
 * already holds, decodes the region at the tile's sample size and reports it. reset empties the
 * queue and the manager for reuse, while shutdown tears everything down and ends the thread.
 */
package com.evsario.photo;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.os.Handler;
import android.os.HandlerThread;

import pool.BitmapPool;
import pool.ItemFactory;
import pool.ObjectPool;
import pool.Poolable;
import app.data.TileManager;

import java.util.ArrayList;

public class TileReaderNew extends HandlerThread {

    TileQueue queue = new TileQueue();
    public TileManager cacheManager;
    long lastTime;
    Handler handler;
    ObjectPool pool;
    /**
     * One Intent is reused for every tile-loaded broadcast.
     */
    Intent loadedIntent = new Intent("com.evsario.photo.tileLoaded");

    BitmapRegionDecoder regionDecoder;

    Runnable drainTask = new Runnable() {
        @Override
        public void run() {
            processQueue();
        }
    };

    public void processQueue() {

        mainloop:
        for (; ; ) {
            Tile tile;

            synchronized (queue.tiles) {
                if (queue.tiles.size() == 0) {
                    break;
                }

                tile = queue.tiles.get(0);
                queue.tiles.remove(0);
            }

            // Tiles the manager already holds are skipped without decoding.
            if (cacheManager.hasTile(tile.column, tile.row)) {
                continue mainloop;
            }

            if (tile.sourceType != TileReaderNew.Tile.SOURCE_TYPE_PATH) {
                Utils.resolveFileName(tile.fileName);
            }

            Bitmap bmp = null;

            try {
                bmp = Utils.decodeRegion(tile.region, regionDecoder, callback, tile.sampleSize);
            } catch (OutOfMemoryError e) {
                cacheManager.clearTiles();
            } catch (Exception e) {
                e.printStackTrace();
            }

            cacheManager.onTileLoaded(bmp, tile.path, tile.column, tile.row, tile.sampleSize);

            lastTime = System.currentTimeMillis();

            // Sent after every processed tile, failed ones included, through the application
            // context.
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(AppSettings.appContext).sendBroadcast(loadedIntent);

            pool.release(tile);

        }
    }

    public TileReaderNew() {
        super("TileReaderNew");

        lastTime = 0;
        pool = new ObjectPool(new TileFactory(), 50);

        cacheManager = new TileManager();
    }


    public void enqueue(String path, int sourceType, String fileName, Rect region, int column, int row, int sampleSize) {

        synchronized (queue.tiles) {
            final Tile tile;
            // Attempt to recycle a Tile object. Failing that, allocate a
            // new one.
            tile = (Tile) pool.acquire();
            tile.setValues(path, sourceType, fileName, region, column, row, sampleSize);

            // Index 0 makes the queue last-in-first-out, so the newest request decodes first.
            queue.tiles.add(0, tile);
        }

        // handler is null unless initHandler ran after start().
        handler.post(drainTask);
    }

    public void clearQueue() {
        synchronized (queue.tiles) {
            queue.tiles.clear();
        }

    }

    public void initHandler() {
        handler = new Handler(getLooper());
    }

    public void reset() {
        // A tile already being decoded can still reach the manager after it has been reset.
        clearQueue();
        cacheManager.reset();
    }

    public void shutdown() {
        // With a handler, cleanup runs on the reader thread. It waits for any decode in progress,
        // because the looper handles one message at a time. removeCallbacksAndMessages drops
        // pending drainTask posts, and postAtFrontOfQueue makes cleanup the next message to run.
        // Without a handler, cleanup runs on the caller's thread.
        Runnable cleanup = () -> {
            clearQueue();
            TileManager cacheManager = this.cacheManager;
            if (cacheManager != null) {
                cacheManager.shutdown();
            }
            regionDecoder = null;
            callback = null;
            quitSafely();
        };

        Handler handler = this.handler;
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler.postAtFrontOfQueue(cleanup);
        } else {
            cleanup.run();
        }
    }

    public void setCallback(BitmapPool callback) {
        this.callback = callback;
    }

    public void setRegionDecoder(BitmapRegionDecoder regionDecoder) {
        this.regionDecoder = regionDecoder;
    }

    class TileQueue {
        private final ArrayList<Tile> tiles = new ArrayList<Tile>();
    }

    BitmapPool callback;

    private class Tile implements Poolable {
        public String path;
        public int sourceType;
        public String fileName;
        public Rect region;
        public int column;
        public int row;
        /**
         * Starts at 1 until setValues overwrites it.
         */
        public int sampleSize = 1;

        public final static int SOURCE_TYPE_PATH = 0;

        public Tile() {
        }

        @Override
        public void onAcquire() {

        }

        @Override
        public void onRelease() {

        }

        public void setValues(String path, int sourceType, String fileName, Rect region, int column, int row, int sampleSize) {
            this.path = path;
            this.sourceType = sourceType;
            this.fileName = fileName;
            // Copied so the caller may reuse its Rect after enqueue.
            this.region = new Rect(region);
            this.column = column;
            this.row = row;
            this.sampleSize = sampleSize;
        }
    }

    public class TileFactory implements ItemFactory {

        @Override
        public Poolable create() {
            return new Tile();
        }
    }
}
