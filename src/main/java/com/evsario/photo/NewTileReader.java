/*
 * Decodes image tiles on a background handler thread. enqueueTile fills a pooled request, puts it
 * into a pending list and posts processQueue. processQueue pops requests, skips tiles already
 * cached, decodes each region with the shared region decoder and bitmap pool, stores the result
 * and broadcasts a tile-loaded intent. initHandler must run after the thread is started, because
 * getLooper needs a running thread, and before enqueueTile, which posts to the handler.
 */
package com.evsario.photo;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.os.Handler;
import android.os.HandlerThread;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import tiles.TileBitmapCache;
import pool.BitmapPool;
import pool.ItemFactory;
import pool.ObjectPool;
import pool.Poolable;

import java.util.ArrayList;

public class NewTileReader extends HandlerThread {
    Handler handler;
    BitmapRegionDecoder regionDecoder;
    BitmapPool decodeCallback;

    /**
     * Callers and the worker thread share this list, so every access locks on its items.
     */
    PendingTileList pendingRequests = new PendingTileList();

    public TileBitmapCache tileCache = new TileBitmapCache();
    /**
     * Wall-clock milliseconds at which the most recent tile was stored.
     */
    long lastDecodeTime = 0;

    ObjectPool requestPool = new ObjectPool(new NewTileRequestFactory(), 50);
    Intent loadedIntent = new Intent("com.evsario.photo.tileLoaded");

    Runnable processTask = new Runnable() {
        public void run() {
            processQueue();
        }
    };

    public NewTileReader() {
        super("TileReaderNew");
	}

    class PendingTileList {
        private final ArrayList items = new ArrayList();
    }

    public void enqueueTile(String path, int sourceType, String filePath, Rect region, int tileX, int tileY, int scale) {
        synchronized (pendingRequests.items) {
            NewTileRequest req = (NewTileRequest) requestPool.acquire();
            req.init(path, sourceType, filePath, region, tileX, tileY, scale);
            // processQueue also takes from the head, so the newest request is decoded first.
            // Several posts of processTask do no harm, because one run drains the whole list and
            // later runs find it empty.
            pendingRequests.items.add(0, req);
        }
        handler.post(processTask);
    }

    public void clearQueue() {
        synchronized (pendingRequests.items) {
            pendingRequests.items.clear();
        }
    }

    /**
     * Cancels decoding in the bitmap pool, empties the cache and drops pending requests, in that
     * order.
     */
    public void cancelAll() {
        if (decodeCallback != null)
            decodeCallback.cancel();
        tileCache.clearTiles();
        synchronized (pendingRequests.items) {
            pendingRequests.items.clear();
        }
    }

    public void processQueue() {
        while (true) {
            NewTileRequest req;
            // The lock is held only while popping, so enqueueTile is not blocked during a slow
            // decode.
            synchronized (pendingRequests.items) {
                if (pendingRequests.items.size() == 0)
                    break;

                req = (NewTileRequest) pendingRequests.items.get(0);
                pendingRequests.items.remove(0);
            }

            // The check uses only the tile coordinates, not the scale.
            if (tileCache.hasBitmap(req.tileX, req.tileY))
                continue;

            Bitmap tile;
            if (req.sourceType != 0) {
                String resolvedPath = Utils.resolvePath(req.filePath);
            }

            tile = null;
            try {
                tile = Utils.decodeTile(req.region, regionDecoder, decodeCallback, req.scale);
            } catch (OutOfMemoryError e) {
                tileCache.clearTiles();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            tileCache.putBitmap(tile, req.path, req.tileX, req.tileY, req.scale);
            lastDecodeTime = System.currentTimeMillis();

            LocalBroadcastManager.getInstance(AppGlobals.appContext).sendBroadcast(loadedIntent);

            // The request goes back to the pool only after its fields have been used for caching.
            requestPool.release(req);
        }
    }

    public void initHandler() {
        handler = new Handler(getLooper());
    }

    /**
     * Replaces the cache with a new instance after resetting the old one, so callers holding the
     * previous tileCache reference keep the reset object.
     */
    public void reset() {
        cancelAll();
        tileCache.reset();
        tileCache = new TileBitmapCache();
    }

    public void setDecodeCallback(BitmapPool cb) {
        decodeCallback = cb;
    }

    public void setRegionDecoder(BitmapRegionDecoder decoder) {
        regionDecoder = decoder;
    }

    private class NewTileRequest implements Poolable {
        public String path;
        public int sourceType;
        public String filePath;
        public Rect region;
        public int tileX, tileY;
        public int scale = 1;

        public void init(String path, int sourceType, String filePath, Rect region, int tileX, int tileY, int scale) {
            this.path = path;
            this.sourceType = sourceType;
            this.filePath = filePath;
            // The Rect is copied, so the caller may reuse its own after enqueueing.
            this.region = new Rect(region);
            this.tileX = tileX;
            this.tileY = tileY;
            this.scale = scale;
        }

        public void onAcquire() { }
        public void onRelease() { }
    }

    public class NewTileRequestFactory implements ItemFactory {
        public Poolable create() {
            return new NewTileRequest();
        }
    }
}
