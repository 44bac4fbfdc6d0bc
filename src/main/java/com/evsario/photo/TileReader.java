/*
 * Decodes image tiles on a background looper thread and stores them in a TileCache. Callers start
 * the thread and call initHandler before enqueueing. enqueue pushes a pooled Tile onto the front
 * of a shared list and posts drainTask. drainTask runs processQueue on this thread, which takes
 * tiles newest first, skips cached ones, decodes with the region decoder and bitmap pool set
 * beforehand, caches the result and refreshes the viewer. The owning activity must be a
 * ViewImageActivityOld, since every processed tile calls refreshViewerCache on it.
 */
package com.evsario.photo;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.os.Handler;
import android.os.HandlerThread;

import com.evsario.photo.activity.ViewImageActivityOld;
import pool.BitmapPool;
import pool.ItemFactory;
import pool.ObjectPool;
import pool.Poolable;

import java.util.ArrayList;

public class TileReader extends HandlerThread {

    /**
     * The only state shared between callers and the reader thread; every access holds its lock.
     */
    TileQueue queue = new TileQueue();
    public TileCache cache;
    long lastTime;
    Handler handler;
    ObjectPool pool;
    Activity activity;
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

            // Only the removal holds the lock, so callers can enqueue while a tile decodes.
            synchronized (queue.tiles) {
                if (queue.tiles.size() == 0) {
                    break;
                }

                tile = queue.tiles.get(0);
                queue.tiles.remove(0);
            }

            if (cache.contains(tile.column, tile.row)) {
                continue mainloop;
            }

            String filePath = null;

            if (tile.sourceType == TileReader.Tile.SOURCE_TYPE_PATH) {
                filePath = tile.path;
            } else {
                filePath = Utils.resolveFileName(tile.fileName);
            }

            Bitmap bmp = null;

            try {
                bmp = Utils.decodeTile(filePath, tile.region, regionDecoder, callback, tile.sampleSize, tile.zoom);
            } catch (OutOfMemoryError e) {
                cache.clear();
            } catch (Exception e) {
                e.printStackTrace();
            }

            cache.put(bmp, tile.path, tile.column, tile.row, tile.zoom);

            lastTime = System.currentTimeMillis();

            // The cache is filled on this thread, but the viewer is refreshed on the UI thread
            // once per processed tile.
            activity.runOnUiThread(new Runnable() {
                              @Override
                              public void run() {
                                  ((ViewImageActivityOld)activity).refreshViewerCache();
                              }
                          });

            pool.release(tile);

        }
    }

    public TileReader(Activity activity) {
        super("TileReader");
        this.activity = activity;

        cache = new TileCache();
        lastTime = 0;
        pool = new ObjectPool(new TileFactory(), 50);
    }

    public void enqueue(String path, int sourceType, String fileName, Rect region, int column, int row, int sampleSize, int zoom) {

        synchronized (queue.tiles) {
            final Tile tile;

            // Attempt to recycle a Tile object. Failing that, allocate a
            // new one.
            tile = (Tile) pool.acquire();
            tile.setValues(path, sourceType, fileName, region, column, row, sampleSize, zoom);

            // Index 0 makes the queue last-in-first-out, so the newest request decodes first.
            queue.tiles.add(0, tile);
        }

        // Each call posts drainTask, and runs that find the list already empty exit at once.
        // handler is null until initHandler runs.
        handler.post(drainTask);
    }

    public void clearQueue() {
        synchronized (queue.tiles) {
            queue.tiles.clear();
        }

    }

    public void initHandler() {
        // Call only after start(), because getLooper returns null before the thread starts.
        handler = new Handler(getLooper());
    }

    /**
     * A tile already being decoded still finishes and is put into the now-empty cache.
     */
    public void cancel() {
        if (callback != null) {
            callback.cancel();
        }

        cache.clear();

        synchronized (queue.tiles) {
            queue.tiles.clear();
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
        public int sampleSize;
        public int zoom = 1;

        public final static int SOURCE_TYPE_PATH = 0;

        public Tile() {
        }

        @Override
        public void onAcquire() {

        }

        @Override
        public void onRelease() {

        }

        public void setValues(String path, int sourceType, String fileName, Rect region, int column, int row, int sampleSize, int zoom) {
            this.path = path;
            this.sourceType = sourceType;
            this.fileName = fileName;
            // Copied so the caller may reuse or change its Rect after enqueue.
            this.region = new Rect(region);
            this.column = column;
            this.row = row;
            this.sampleSize = sampleSize;
            this.zoom = zoom;
        }
    }

    public class TileFactory implements ItemFactory {

        @Override
        public Poolable create() {
            return new Tile();
        }
    }
}
