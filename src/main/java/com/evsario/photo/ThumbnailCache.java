/*
 * Caches thumbnail bitmaps in memory under a byte budget and hands misses to a BitmapLoaderThread.
 * fetchBitmap returns a cached bitmap, or queues a load and returns null; the loaded bitmap then
 * comes back through putBitmap, which stores it, evicts least recently used entries over the
 * budget and sends a local "bitmapLoaded" broadcast so views can redraw. Entries are keyed by cell
 * id and thumbnail size, and every access to the map happens while holding the lock object.
 */
package com.evsario.photo;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Thread-safe bitmap cache bounded by total bitmap byte size.
 *
 * - Default max size: 8 MiB
 * - Entries are keyed by an id and a size variant
 * - Evicts least-recently-used items to respect the byte cap
 * - Missing bitmaps are requested from the loader thread
 */
public class ThumbnailCache {
    /**
     * Shared intent with no extras, reused for each broadcast that carries no path.
     */
    Intent loadedIntent = new Intent("com.evsario.photo.bitmapLoaded");
    /**
     * Built in access order, so each get moves an entry to the end and iteration starts at the
     * least recently used one.
     */
    private final LinkedHashMap cache;
    /**
     * Reusable probe key for lookups and removals; it is changed in place, so callers must hold
     * lock while using it.
     */
    private final CacheKey lookupKey = new CacheKey(0, 1);

    private static class CacheKey {
        int primary;
        int secondary;

        CacheKey(int primary, int secondary) {
            this.primary = primary;
            this.secondary = secondary;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof CacheKey)) return false;
            CacheKey other = (CacheKey) o;
            return primary == other.primary && secondary == other.secondary;
        }

        @Override
        public int hashCode() {
            // For example primary 5 and secondary 2 give 31 * 5 + 2 = 157.
            int result = primary;
            result = 31 * result + secondary;
            return result;
        }
    }

    private static class CacheEntry {
        final Bitmap bitmap;
        /**
         * Recorded when the entry is added, so removal subtracts exactly the amount that was
         * added.
         */
        final long sizeBytes;

        CacheEntry(Bitmap bitmap, long sizeBytes) {
            this.bitmap = bitmap;
            this.sizeBytes = sizeBytes;
        }
    }

    // default 8 MiB
    public static long maxSizeBytes = 8 * 1024 * 1024;  // 8 MB

    public static int initialCapacity = 50;

    private final Object lock = new Object();

    public BitmapLoaderThread loader;

    // total bytes required by entries in this map
    private long currentSize = 0;
    // configurable max
    private long maxSize = maxSizeBytes;

    /**
     * Each cache starts its own loader thread. Its byte limit is copied from maxSizeBytes when the
     * instance is created, so later changes to maxSizeBytes affect only new caches.
     */
    public ThumbnailCache() {
        cache = new LinkedHashMap(initialCapacity, 0.75f, true);
        loader = new BitmapLoaderThread(this);
        loader.start();
        loader.startHandler();
    }

    public void onBitmapReady(Bitmap bmp, int cellId) {

    }

    /**
     * Clear the cache.
     */
    public void clear() {
        synchronized (lock) {
            cache.clear();
            currentSize = 0;
        }
    }

    /**
     * Return the byte size of the bitmap's allocation, or rowBytes * height
     * if the allocation size cannot be read.
     */
    public static long sizeOf(Bitmap b) {
        // A null bitmap counts as 0 bytes, which putEntry refuses.
        if (b == null) {
            return 0;
        }

        // In the fallback, a 100 x 100 ARGB_8888 bitmap has 400 row bytes, giving 40,000; the long
        // cast keeps the product from overflowing int.
        try {
            return b.getAllocationByteCount();
        } catch (Throwable t) {
            // defensive fallback in case of odd objects
            return (long) b.getRowBytes() * b.getHeight();
        }
    }

    private CacheEntry getEntry(int primaryId, int secondaryKey) {
        lookupKey.primary = primaryId;
        lookupKey.secondary = secondaryKey;
        return (CacheEntry) cache.get(lookupKey);
    }

    /**
     * Any existing entry for the key is removed first, so a refused replacement still drops the
     * old bitmap. Bitmaps of 0 bytes or larger than the whole budget are refused, and the result
     * is true only if the new entry is still present after trimming.
     */
    private boolean putEntry(int primaryId, int secondaryKey, Bitmap bmp) {
        long newBytes = sizeOf(bmp);
        removeEntry(primaryId, secondaryKey);

        if (newBytes <= 0 || newBytes > maxSize) {
            return false;
        }

        cache.put(new CacheKey(primaryId, secondaryKey), new CacheEntry(bmp, newBytes));
        currentSize += newBytes;
        trimToSize();

        return getEntry(primaryId, secondaryKey) != null;
    }

    private CacheEntry removeEntry(int primaryId, int secondaryKey) {
        lookupKey.primary = primaryId;
        lookupKey.secondary = secondaryKey;
        CacheEntry entry = (CacheEntry) cache.remove(lookupKey);
        if (entry != null) {
            currentSize -= entry.sizeBytes;
        }
        return entry;
    }

    /**
     * Evicts from the start of the access-ordered map, the least recently used entries, until
     * currentSize fits within maxSize or the map is empty.
     */
    private void trimToSize() {
        Iterator iterator = cache.entrySet().iterator();
        while (currentSize > maxSize && iterator.hasNext()) {
            Map.Entry eldest = (Map.Entry) iterator.next();
            CacheEntry oldEntry = (CacheEntry) eldest.getValue();
            currentSize -= oldEntry.sizeBytes;
            iterator.remove();
        }
    }

    public Bitmap getBitmapById(int id) {
        return null;
    }

    /**
     * Set the maximum allowed bytes for the cache. If current size exceeds new max, evict LRU entries until within limit.
     */
    public void setMaxSize(long maxBytes) {
        synchronized (lock) {
            // A negative limit becomes 0, which evicts every entry and makes putEntry refuse every
            // later bitmap.
            this.maxSize = Math.max(0, maxBytes);
            trimToSize();
        }
    }

    /**
     * Get configured maximum size in bytes.
     */
    public long getMaxSize() {
        synchronized (lock) {
            return maxSize;
        }
    }

    /**
     * Get current total size in bytes of all cached bitmaps.
     */
    public long getCurrentSize() {
        synchronized (lock) {
            return currentSize;
        }
    }

    /**
     * Number of entries in the cache.
     */
    public int size() {
        synchronized (lock) {
            return cache.size();
        }
    }

    public Bitmap getBitmap(String fullPath, int cellId, BitmapRequestListener listener, int thumbDim) {
        return fetchBitmap(fullPath, cellId, listener, false, thumbDim);
    }

    /**
     * A hit returns the bitmap and makes it the most recently used. A miss, or a bitmap recycled
     * since it was stored, queues a load on the loader thread and returns null; the result arrives
     * later through putBitmap.
     */
    public Bitmap fetchBitmap(String fullPath, int cellId, BitmapRequestListener listener, boolean synchronous, int thumbDim) {
        if (fullPath == null) {
            return null;
        }

        Bitmap bitmap;
        boolean queued = false;
        synchronized (lock) {
            CacheEntry entry = getEntry(cellId, thumbDim);
            bitmap = entry == null ? null : entry.bitmap;
            if (bitmap != null && bitmap.isRecycled()) {
                removeEntry(cellId, thumbDim);
                bitmap = null;
            }

            if (bitmap == null) {
                loader.requestThumbnail(fullPath, cellId, listener, synchronous, thumbDim);
                queued = true;
            }
        }

        return queued ? null : bitmap;
    }

    public void broadcastLoaded(String fullPath) {
        LocalBroadcastManager.getInstance(AppGlobals.appContext).sendBroadcast(loadedIntent);
    }

    /**
     * Bitmaps with a null path or cell id 0 are neither stored nor broadcast. When
     * bitmapEntryReady is true the broadcast carries fullPath and id; otherwise the shared intent
     * without extras is sent.
     */
    public void putBitmap(String fullPath, int cellId, Bitmap bitmap, boolean bitmapEntryReady, int thumbDim) {
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }

        boolean entryStored = false;
        synchronized (lock) {
            if (fullPath != null && cellId != 0) {
                entryStored = putEntry(cellId, thumbDim, bitmap);
            }
        }

        // A bitmap that was not stored sends no broadcast.
        if (!entryStored) {
            return;
        }

        if (!bitmapEntryReady) {
            LocalBroadcastManager.getInstance(AppGlobals.appContext).sendBroadcast(loadedIntent);
        } else {
            Intent intent = new Intent("com.evsario.photo.bitmapLoaded");
            Bundle b = new Bundle();
            b.putString("fullPath", fullPath);
            b.putInt("id", cellId);
            intent.putExtras(b);
            LocalBroadcastManager.getInstance(AppGlobals.appContext).sendBroadcast(intent);
        }
    }

    /**
     * Only thumbnail sizes 1, 2, 4 and 8 are removed; entries stored under any other thumbDim for
     * this cell remain.
     */
    public void removeAllVariants(int cellId) {
        synchronized (lock) {
            removeEntry(cellId, 1);
            removeEntry(cellId, 2);
            removeEntry(cellId, 4);
            removeEntry(cellId, 8);
        }
    }
}
