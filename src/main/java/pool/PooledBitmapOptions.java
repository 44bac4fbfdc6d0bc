package pool;

import android.graphics.BitmapFactory;

/** Decode options kept in an ObjectPool so each decode doesn't allocate new ones. */
public class PooledBitmapOptions extends BitmapFactory.Options implements Poolable {
    @Override
    public void onAcquire() {
    }

    @Override
    public void onRelease() {
        inBitmap = null;
        inTempStorage = null;
        inSampleSize = 1;
        inJustDecodeBounds = false;
    }
}
