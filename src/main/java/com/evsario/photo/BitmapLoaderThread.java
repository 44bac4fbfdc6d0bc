package com.evsario.photo;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;

/**
 * The loader thread a ThumbnailCache starts: reads the stored thumbnail of a path from the
 * database on its own looper and hands it back through ThumbnailCache.putBitmap. startHandler must
 * run after start().
 */
public class BitmapLoaderThread extends HandlerThread {
    ThumbnailCache cache;
    Handler handler;

    public BitmapLoaderThread(ThumbnailCache cache) {
        super("BitmapLoaderThread");
        this.cache = cache;
    }

    public void startHandler() {
        handler = new Handler(getLooper());
    }

    public void requestThumbnail(final String fullPath, final int cellId, BitmapRequestListener listener, boolean synchronous, final int thumbDim) {
        if (synchronous) {
            load(fullPath, cellId, thumbDim);
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                load(fullPath, cellId, thumbDim);
            }
        });
    }

    void load(String fullPath, int cellId, int thumbDim) {
        Bitmap bmp = AppState.databaseHelper.getThumbnailBitmap(fullPath, AppState.sessionHelper, thumbDim);
        if (bmp != null) {
            cache.putBitmap(fullPath, cellId, bmp, true, thumbDim);
        }
    }
}
