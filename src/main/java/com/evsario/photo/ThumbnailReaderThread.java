/*
 * Loads thumbnail bitmaps on a background looper thread and hands them to a BitmapCache. enqueue
 * drops requests whose path/id key is already queued, fills a pooled ThumbnailRequest, puts it at
 * the front of the queue and posts processQueue if no run is pending. processQueue drains the
 * queue. It delivers each loaded bitmap, unindexes its key, passes ids with no thumbnail on for
 * generation and returns the request to the pool. The thread must be started and initHandler
 * called before the first enqueue.
 */
package com.evsario.photo;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

import pool.ObjectPool;
import pool.Poolable;
import pool.ItemFactory;

public class ThumbnailReaderThread extends HandlerThread {
    JobQueue queue = new JobQueue();
    Handler handler;
    BitmapCache callback;
    Object lock = new Object();
    /**
     * Read and written only under lock, and always while queue.items is also held. Because of
     * this, a request added by enqueue is either seen by the running loop or causes a new post.
     */
    boolean idle = true;
    HashMap<Integer, byte[]> pendingBitmaps = new HashMap<Integer, byte[]>();
    HashMap<Integer, Integer> openFailCache = new HashMap<Integer, Integer>();
    /**
     * Caches each id's data source type for requests without a listener, so repeated misses query
     * the database once per id.
     */
    HashMap<Integer, Integer> typeCache = new HashMap<Integer, Integer>();

    ObjectPool requestPool = new ObjectPool(new RequestFactory(), 50);
    Runnable soloRunnable = new Runnable() {
        @Override
        public void run() {
            processQueue();
        }
    };

    public ThumbnailReaderThread(BitmapCache callback) {
        super("ThumbnailReader");
        this.callback = callback;
    }

    public void enqueue(String path, int id, BitmapRequestListener source, boolean forceReload, int size) {
        String jobId = Utils.thumbnailKey(path, id);
        // While a key is still indexed, a repeat call only raises forceReload on the existing
        // request. The entry stays until processQueue has delivered the bitmap.
        synchronized (queue.index) {
            if (queue.index.containsKey(jobId)) {
                if (forceReload)
                    ((ThumbnailRequest) queue.index.get(jobId)).forceReload = true;
                return; // already being processed
            }
        }
        synchronized (queue.items) { // start async query
            ThumbnailRequest req = (ThumbnailRequest) requestPool.acquire();
            req.setRequest(path, id, source, forceReload, size);
            // Inserting at index 0 makes the queue last-in first-out: if A and then B are queued,
            // B is loaded first.
            queue.items.add(0, req);
            queue.index.put(jobId, req);
            synchronized (lock) {
                if (idle) {
                    idle = false;
                    // Removing before posting keeps at most one soloRunnable pending.
                    handler.removeCallbacks(soloRunnable);
                    handler.post(soloRunnable);
                }
            }
        }
    }

    public void processQueue() {
        for (; ; ) {
            ThumbnailRequest bj = null;
            synchronized (queue.items) {
                if (queue.items.size() != 0) {
                    bj = (ThumbnailRequest) queue.items.get(0);
                    queue.items.remove(0);
                }
            }

            if (bj != null) {
                Bitmap bmp = AppGlobals.databaseHelper.getThumbnailBitmap(bj.path, callback, bj.size);
                if (bmp != null)
                    callback.putBitmap(bj.path, bj.id, bmp, bj.forceReload, bj.size);

                synchronized (queue.index) {
                    queue.index.remove(Utils.thumbnailKey(bj.path, bj.id));
                }

                // With no thumbnail available, a cache is asked to produce one, unless the
                // DatabaseUpdaterService queue already has this id. Type 0 goes to that queue. Other types
                // go to the meta cache only when there is no source or the source type is 3.
                if (bmp == null) {
                    // The presence check and the releaseId or remember call happen under one lock
                    // on recentIds, so code that also locks that map cannot run between them.
                    synchronized (AppGlobals.getCloudHelper().recentIds) {
                        if (!AppGlobals.getCloudHelper().recentIds.containsKey(bj.id)) {
                            int type;
                            if (bj.source == null) {
                                if (typeCache.containsKey(bj.id))
                                    type = typeCache.get(bj.id);
                                else {
                                    type = AppGlobals.databaseHelper.getDataSourceType(bj.id);
                                    typeCache.put(bj.id, type);
                                }
                            } else {
                                type = bj.source.getDataSourceType();
                            }
                            if (type == 0)
                                AppGlobals.getCloudHelper().releaseId(bj.id);
                            else if (bj.source == null || bj.source.getDataSourceType() == 3)
                                AppGlobals.getMetaCache().remember(bj.id);
                        }
                    }
                }

                // onRelease clears path and source so pooled requests hold no references. The int
                // and boolean fields are overwritten by the next setRequest.
                requestPool.release(bj);
                pendingBitmaps.clear();
            }

            synchronized (queue.items) {
                if (queue.items.size() == 0) {
                    synchronized (lock) {
                        idle = true;
                    }
                    return;
                }
            }
        }
    }

    /**
     * getLooper waits for the started thread's looper and returns null if the thread was never
     * started, so call this after start.
     */
    public void initHandler() {
        handler = new Handler(getLooper());
    }

    /**
     * The fixed value 7 lies between Thread.NORM_PRIORITY (5) and MAX_PRIORITY (10).
     */
    public void applyPriority(int p) {
        if (AppGlobals.useCustomThreadPriority)
            setPriority(p);
        else
            setPriority(7);
    }

    private class ThumbnailRequest implements Poolable {
        public String path;
        public BitmapRequestListener source;
        public int id, size;
        public boolean forceReload;

        @Override
        public void onAcquire() {
        }

        @Override
        public void onRelease() {
            path = null;
            source = null;
        }

        public void setRequest(String p, int i, BitmapRequestListener s, boolean r, int sz) {
            path = p;
            source = s;
            forceReload = r;
            id = i;
            size = sz;
        }
    }

    /**
     * A request stays in items only until processQueue takes it, but stays in index until after
     * delivery; each collection is guarded by its own lock.
     */
    class JobQueue {
        private ArrayList<ThumbnailRequest> items;
        private Hashtable<String, ThumbnailRequest> index;

        public JobQueue() {
            items = new ArrayList<ThumbnailRequest>();
            index = new Hashtable<String, ThumbnailRequest>();
        }
    }

    public class RequestFactory implements ItemFactory {
        @Override
        public Poolable create() {
            return new ThumbnailRequest();
        }
    }
}
