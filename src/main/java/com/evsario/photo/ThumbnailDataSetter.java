/*
 * Loads preview data for folder items on its own HandlerThread. enqueue adds an item to a FIFO
 * list and a path map and posts the drain task only when the worker is idle; processQueue then
 * loads each item through AppGlobals.mediaIdGenerator and broadcasts after each one. Callers must
 * start the thread and call createHandler before the first enqueue, because enqueue posts through
 * handler.
 */
package com.evsario.photo;

import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.adapters.ItemWithChildren;
import app.adapters.ListItem;
import pool.ItemFactory;
import pool.ObjectPool;
import pool.Poolable;

import java.util.ArrayList;
import java.util.HashMap;

public class ThumbnailDataSetter extends HandlerThread {

    PendingQueue pendingQueue = new PendingQueue();

    Handler handler;

    Object lock = new Object();
    /**
     * True when no dispatchTask is posted or running; read and written only under lock.
     */
    boolean idle = true;

    ObjectPool entryPool = new ObjectPool(new EntryFactory(), 50);

    public class EntryFactory implements ItemFactory {
        @Override
        public Poolable create() {
            return new ThumbnailEntry();
        }
    }

    /**
     * Pooled queue entry; onRelease clears its references so a pooled object does not keep the
     * item alive.
     */
    private class ThumbnailEntry implements Poolable {
        public String path;
        public ListItem item;

        @Override
        public void onAcquire() {
        }

        @Override
        public void onRelease() {
            path = null;
            item = null;
        }

        public void setItem(String path, ListItem item) {
            this.path = path;
            this.item = item;
        }
    }

    public ThumbnailDataSetter() {
        super("ThumbnailDataSetter");
    }

    // Only items with children are queued, at most once per path.
    public void enqueue(ListItem item) {
        // A path stays in entriesByPath until its item has finished loading, so enqueuing the same
        // path again in the meantime does nothing.
        if (!(item instanceof ItemWithChildren)) return;
        final String path = item.folderPath;

        synchronized (pendingQueue.entriesByPath) {
            if (pendingQueue.entriesByPath.containsKey(path)) {
                return;
            }
        }

        synchronized (pendingQueue.entries) {

            ThumbnailEntry entry = (ThumbnailEntry) entryPool.acquire();
            entry.setItem(item.folderPath, item);

            pendingQueue.entries.add(entry);

            pendingQueue.entriesByPath.put(path, entry);

            synchronized (lock) {
                if (idle) {
                    idle = false;
                    // Removing before posting keeps at most one dispatchTask waiting in the
                    // handler's queue.
                    handler.removeCallbacks(dispatchTask);
                    handler.post(dispatchTask);
                }
            }
        }
    }

    Runnable dispatchTask = new Runnable() {
        @Override
        public void run() {
            processQueue();
        }
    };

    /**
     * Runs on the handler thread and takes entries from the front one at a time, so enqueue can
     * add more while an item loads.
     */
    public void processQueue() {
        do {
            ThumbnailEntry entry;
            synchronized (pendingQueue.entries) {
                if (pendingQueue.entries.size() != 0) {
                    entry = (ThumbnailEntry) pendingQueue.entries.get(0);
                    pendingQueue.entries.remove(0);
                } else {
                    entry = null;
                }
            }

            if (entry == null) {
                // continue jumps to the while check, which ends the loop once the list is empty.
                continue;
            }

            AppGlobals.mediaIdGenerator.loadPreviews(entry.item);

            Intent intent = new Intent("com.evsario.photo.thumbnailDataSetterLoadedItem");
            LocalBroadcastManager.getInstance(AppGlobals.appContext).sendBroadcast(intent);

            synchronized (pendingQueue.entriesByPath) {
                pendingQueue.entriesByPath.remove(entry.path);
            }

            entryPool.release(entry);

        }
        while (pendingQueue.entries.size() != 0);

        // Marks the worker idle only after the drain loop ends, so the next enqueue() posts a new
        // dispatchTask.
        // An item added after the loop's last check gets a new dispatchTask here instead.
        synchronized (pendingQueue.entries) {
            // As in enqueue, lock is taken inside pendingQueue.entries, so both places take the
            // two locks in the same order.
            synchronized (lock) {
                idle = true;
                if (pendingQueue.entries.size() != 0) {
                    idle = false;
                    handler.post(dispatchTask);
                }
            }
        }
    }

    class PendingQueue {
        private ArrayList entries = new ArrayList();
        private HashMap entriesByPath = new HashMap();
    }

    /**
     * getLooper() needs the thread to be running, so call this after start().
     */
    public void createHandler() {
        handler = new Handler(getLooper());
    }
}
