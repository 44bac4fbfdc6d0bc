/*
 * Holds recently used bitmaps under string keys in a small LRU cache. The cache evicts by entry
 * count, because no sizeOf override is shown. Each method is synchronized, so callers on different
 * threads see one consistent cache.
 */
package app.data;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.evsario.photo.ThumbnailCache;

import java.util.Collection;

public class BitmapCache {

    private final LruCache cache = new LruCache(6);

    public synchronized void put(String key, Bitmap bitmap) {
        cache.put(key, bitmap);
    }

    public synchronized void clear() {
        cache.evictAll();
    }

    public synchronized Bitmap get(String key) {
        return (Bitmap) cache.get(key);
    }

    public synchronized long getTotalBytes() {
        long total = 0;
        // Sums ThumbnailCache.sizeOf over a snapshot of the cache, so the loop does not touch the
        // live cache while adding up bytes.
        for (Object value : (Collection<Bitmap>) cache.snapshot().values()) {
            total += ThumbnailCache.sizeOf((Bitmap) value);
        }
        return total;
    }

    public synchronized int size() {
        return cache.size();
    }
}
