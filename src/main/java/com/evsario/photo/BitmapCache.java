/*
 * Caches decoded bitmaps by media id in four LRU maps, one for each sample size 1, 2, 4 and 8, and
 * gives each map a pool of spare bitmaps for reuse. When loadBitmap misses, it queues the request
 * on a ThumbnailReaderThread. putBitmap stores a loaded bitmap and sends a local "bitmapLoaded"
 * broadcast. Removed entries go to the matching pool, or are recycled once the pool is full;
 * clearCache recycles entries directly. The public methods that touch the maps and pools all
 * synchronize on the caches array, and the nested locks taken by helper calls are reentrant.
 */
package com.evsario.photo;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Map;

public class BitmapCache {
    /**
     * Starting capacity of each of the four maps; changing it affects only caches built
     * afterwards.
     */
    public static int defaultCacheSize = 50;
    /**
     * Indexed directly by sample size, so only slots 1, 2, 4 and 8 hold a map, and every
     * sampleSize argument must be one of those four. The array itself is the lock object for all
     * cache and pool access.
     */
    protected BitmapLruCache[] caches = null;
    /**
     * Spare bitmaps per sample size, with the same indexing as caches; each list keeps insertion
     * order, and takeFromPool hands out the oldest first.
     */
    ArrayList[] pools = null;
    /**
     * Shared intent without extras, reused by broadcastLoaded and by putBitmap when sendExtras is
     * false.
     */
    Intent loadedIntent = new Intent("com.evsario.photo.bitmapLoaded");
    public ThumbnailReaderThread loaderThread;



    public BitmapCache() {
        caches = new BitmapLruCache[9];
        for (int i = 0; i <= 8; i++)
            caches[i] = null;

        caches[1] = new BitmapLruCache(defaultCacheSize, 1);
        caches[2] = new BitmapLruCache(defaultCacheSize, 2);
        caches[4] = new BitmapLruCache(defaultCacheSize, 4);
        caches[8] = new BitmapLruCache(defaultCacheSize, 8);

        pools = new ArrayList[9];
        for (int i = 0; i <= 8; i++)
            pools[i] = null;

        pools[1] = new ArrayList();
        pools[2] = new ArrayList();
        pools[4] = new ArrayList();
        pools[8] = new ArrayList();

        // Each instance starts its own loader thread, which receives this cache.
        loaderThread = new ThumbnailReaderThread(this);
        loaderThread.start();
        loaderThread.initHandler();
    }

    public void returnToPool(Bitmap bitmap, int sampleSize) {
        synchronized (caches) {
            // Null is ignored, so removeBitmap can pass a missing entry straight through.
            if (bitmap == null)
                return;
            // Keeps the bitmap while pooled plus cached bitmaps stay below capacity plus 10, and
            // otherwise recycles it. With capacity 50 and 45 cached, a pool of 14 gives 59 < 60,
            // so the bitmap is kept; a pool of 15 gives 60, so it is recycled.
            if (caches[sampleSize].getCapacity() + 10 > pools[sampleSize].size()+ caches[sampleSize].size()) {
                pools[sampleSize].add(bitmap);
            } else
                bitmap.recycle();
        }
    }

    public void clearAll() {
        clearCache(1);
        clearCache(2);
        clearCache(4);
        clearCache(8);
    }

    public void clearCache(int sampleSize) {
        // Cleared bitmaps are recycled rather than pooled; values are copied under the lock and
        // recycled only after it is released, and null values are skipped.
        ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();
        synchronized (caches) {
            for (Object value : caches[sampleSize].values()) {
                if (value != null)
                    bitmaps.add((Bitmap) value);
            }
            caches[sampleSize].clear();
        }
        for (Bitmap b : bitmaps) {
            b.recycle();
        }
    }

    public Bitmap takeFromPool(int sampleSize)
    {
        synchronized (caches)
        {
            // Hands out the oldest pooled bitmap and removes it so it cannot be given out twice;
            // returns null when the pool is empty.
            if (pools[sampleSize].size() > 0)
            {
                Bitmap result = (Bitmap) pools[sampleSize].get(0);
                pools[sampleSize].remove(0);
                return result;
            } else
                return null;
        }
    }

    /**
     * Returns a cached bitmap, or null after queueing it for loading if it isn't in cache.
     *
     * @param fullPath Full path of the bitmap to load
     * @param id ID of the bitmap to load
     * @param sampleSize Sample size to be used once the image is loaded
     */
    public Bitmap getBitmap(String fullPath, int id, BitmapRequestListener source, int sampleSize) {
        return loadBitmap(fullPath, id, source, false, sampleSize);
    }

    public Bitmap loadBitmap(String fullPath, int id, BitmapRequestListener source, boolean sendExtras, int sampleSize) {
        // A null fullPath returns null without touching the map or the queue.
        if (fullPath == null)
            return null;

        Bitmap bitmap = null;

        synchronized (caches) {
            // First check the cache
            bitmap = (Bitmap) caches[sampleSize].get(id);

            // Only a key missing from the map is enqueued; a key present with a null value returns
            // null without a second request.
            if (bitmap == null) {
                // Bitmap not cached, take appropriate action
                if (caches[sampleSize].containsKey(id)) {
                    // It has already been requested: Bitmap will be placed in cache once the LoaderThread is done loading it

                } else {
                    // Not in queue to be loaded yet: Send it to the LoaderThread for processing
                    loaderThread.enqueue(fullPath, id, source, sendExtras, sampleSize);
                }
            }
        }

        return bitmap;
    }

    public void broadcastLoaded(String fullPath) {
        // fullPath is not used; listeners get the same extras-free intent that putBitmap sends
        // when sendExtras is false.
        LocalBroadcastManager.getInstance(AppGlobals.appContext).sendBroadcast(loadedIntent);
    }

    public void putBitmap(String fullPath, int mediaID, Bitmap bitmap, boolean sendExtras, int sampleSize) {
        synchronized (caches) {
            // Null paths and id 0 are not stored, but the broadcast below still fires if an
            // earlier put left that id in the map.
            if (fullPath != null && mediaID != 0) {
                caches[sampleSize].put(mediaID, bitmap);
            }

            // Check if bitmap was actually loaded!
            if (caches[sampleSize].containsKey(mediaID)) {
                if (!sendExtras) {
                    LocalBroadcastManager.getInstance(AppGlobals.appContext).sendBroadcast(loadedIntent);
                } else {
                    // A fresh intent carries fullPath and id so receivers can tell which bitmap
                    // arrived.
                    Intent intent = new Intent("com.evsario.photo.bitmapLoaded");

                    Bundle bundle = new Bundle();
                    bundle.putString("fullPath", fullPath);
                    bundle.putInt("id", mediaID);
                    intent.putExtras(bundle);

                    LocalBroadcastManager.getInstance(AppGlobals.appContext).sendBroadcast(intent);
                }
            }
        }
    }

    /**
     * Each nested call re-enters the same monitor, so other threads see the four removals as one
     * step.
     */
    public void removeBitmaps(int id) {
        synchronized (caches) {
            removeBitmap(id,1);
            removeBitmap(id,2);
            removeBitmap(id,4);
            removeBitmap(id,8);
        }
    }

    public void removeBitmap(int id,int sampleSize) {
        synchronized (caches) {
            // A found bitmap is removed and handed to the pool, or recycled if the pool is full;
            // an absent or null entry leaves the map unchanged.
            Bitmap b = (Bitmap) caches[sampleSize].get(id);

            if (b != null) {
                caches[sampleSize].remove(Integer.valueOf(id));
            }
            returnToPool(b, sampleSize);
        }
    }

    /**
     * Sets the capacity of each cache, scaled by its sample size.
     */
    public void evict(int sampleSize) {
        synchronized (caches) {
            for (int i = 0; i <= 8; i++) {
                // Each map gets the argument times its sample size, so 20 gives capacities 20, 40,
                // 80 and 160.
                caches[1].setCapacity(sampleSize);
                caches[2].setCapacity(sampleSize * 2);
                caches[4].setCapacity(sampleSize * 4);
                caches[8].setCapacity(sampleSize * 8);
            }
        }
    }

    /**
     * LRU map that sends bitmaps pushed out by overflow to a pool instead of discarding them.
     */
    public class BitmapLruCache extends LruHashMap {
        int sampleSize;
        public BitmapLruCache(int maxSize, int sampleSize) {
            super(maxSize);
            this.sampleSize = sampleSize;
        }

        @Override
        protected boolean removeEldestEntry(Map.Entry eldest) {
            synchronized(this) {
                // When size exceeds capacity, a non-null eldest bitmap goes to the pool for this
                // map's sample size through AppGlobals.sessionHelper, and the true result lets the
                // eldest entry be dropped.
                if (size() > capacity) {
                    Bitmap bitmap = (Bitmap)eldest.getValue();
                    // Return bitmap to pool
                    if (bitmap != null) {
                        AppGlobals.sessionHelper.returnToPool(bitmap, sampleSize);
                    }
                }

                return size() > capacity;
            }
        }
    }


}
