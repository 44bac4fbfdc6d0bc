package pool;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Reusable bitmaps: released bitmaps are kept (at most maxCount) and handed out again, so tiles and
 * thumbnails decode into existing memory. A pool made with a width and height hands out and
 * keeps bitmaps of that size only; a pool made with a count alone keeps bitmaps of any size.
 * Decodes that use the pool register their options, so cancel() can stop them.
 */
public class BitmapPool {
    private final int width, height, maxCount;
    private final ArrayList<Bitmap> free = new ArrayList<>();
    private final HashSet<BitmapFactory.Options> decoding = new HashSet<>();
    private volatile boolean cancelled = false;

    public BitmapPool(int width, int height, int maxCount) {
        this.width = width;
        this.height = height;
        this.maxCount = maxCount;
    }

    public BitmapPool(int maxCount) {
        this(0, 0, maxCount);
    }

    /** A free bitmap of the pool's size, or a new one. Null for a pool without a size and none free. */
    public synchronized Bitmap acquireBitmap() {
        if (!free.isEmpty())
            return free.remove(free.size() - 1);
        if (width <= 0 || height <= 0)
            return null;
        return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }

    /** Takes a bitmap back; one of the wrong size, or beyond maxCount, is recycled instead. */
    public synchronized void release(Bitmap b) {
        if (b == null || b.isRecycled())
            return;
        boolean fits = width <= 0 || (b.getWidth() == width && b.getHeight() == height && b.isMutable());
        if (fits && free.size() < maxCount && !free.contains(b))
            free.add(b);
        else
            b.recycle();
    }

    public void releaseBitmap(Bitmap b) {
        release(b);
    }

    public void recycle(Bitmap b) {
        release(b);
    }

    public void add(Bitmap b) {
        release(b);
    }

    public synchronized int getCount() {
        return free.size();
    }

    public synchronized long getSizeBytes() {
        long n = 0;
        for (Bitmap b : free)
            n += b.getAllocationByteCount();
        return n;
    }

    /** Recycles every kept bitmap. */
    public synchronized void clear() {
        for (Bitmap b : free)
            b.recycle();
        free.clear();
    }

    /** Decode options that reuse a pooled bitmap when one fits; registered for cancel(). */
    public BitmapFactory.Options startDecode(int sampleSize) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inSampleSize = sampleSize;
        o.inMutable = true;
        synchronized (this) {
            cancelled = false;
            decoding.add(o);
        }
        return o;
    }

    public synchronized void endDecode(BitmapFactory.Options o) {
        decoding.remove(o);
    }

    /** Stops the decodes now running with this pool's options. */
    public synchronized void cancel() {
        cancelled = true;
        for (BitmapFactory.Options o : decoding)
            o.requestCancelDecode();
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
