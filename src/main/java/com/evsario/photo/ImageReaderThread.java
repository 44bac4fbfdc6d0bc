/*
 * Loads bitmaps on a dedicated background looper thread and hands each result to the viewing
 * activity on the UI thread. Callers start the thread, call createHandler, then enqueue requests;
 * each enqueue edits the shared request list and posts a processQueue run, which drains the list
 * from its head. currentPath and currentRequest mark the request being decoded so isPending can
 * report it, and the UI callback clears them only if no later request has replaced it. Every
 * change to the request list happens under a lock on that list.
 */
package com.evsario.photo;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Pair;
import android.widget.ImageView;

import entities.ImageItem;
import app.ui.widget.ResourceMessageException;

import com.evsario.photo.activity.ViewImageActivityOld;

import java.util.ArrayList;

public class ImageReaderThread extends HandlerThread {
    Handler handler;
    RequestQueue queue = new RequestQueue();
    Activity activity;
    /**
     * When true, each request waits 10 ms before it is decoded.
     */
    boolean throttle = true;
    /**
     * Written while holding the list lock, but isPending reads it without that lock.
     */
    private String currentPath = null;
    private LoadRequest currentRequest = null;
    public ImageReaderThread(Activity a) {
        // The name just describes the thread.
        super("ImageReader");
        activity = a;
    }

    public void enqueue(String originalPath, int isProtected, String pathKey, ImageView imageView, boolean toBeShown, Utils.ResolutionType resolutionMode, int fullSize, ImageItem fileInfo) {
        // Drop all pending jobs first, unless this is a low-resolution request,
        // which only replaces pending jobs for the same path.

        // Create a new LoadRequest with the parameters that it was called with.
        synchronized (queue.items) {
            if (resolutionMode != Utils.ResolutionType.irtLowResolution) {
                queue.items.clear();
            } else {
                queue.removeByPath(originalPath);
            }
            LoadRequest loadRequest = new LoadRequest(originalPath, isProtected, pathKey, resolutionMode, fullSize, fileInfo);

            // Add in the new LoadRequest created above.
            if (toBeShown) {
                // A request that is to be shown goes to the front so it is decoded next; other
                // requests wait at the back.
                queue.items.add(0, loadRequest);
            } else {
                queue.items.add(loadRequest);
            }
        }

        // Runnable for the handler to process the queue.
        Runnable processQueue = new Runnable() {
            public void run() {
                try {
                    // processQueue() does not declare this exception; the dead throw keeps the catch legal.
                    if (false) {
                        throw (ResourceMessageException) null;
                    }
                    processQueue();
                } catch (ResourceMessageException e) {
                    e.printStackTrace();
                }
            }
        };

        // Post the processQueue to the ImageReader thread, which takes the
        // items out of the queue one at a time.
        handler.post(processQueue);
    }

    private class LoadRequest {
        public LoadRequest(String path, int isProtected, String pathKey, Utils.ResolutionType resolutionMode, int fullSize, ImageItem fileInfo) {
            this.originalPath = path;
            this.isProtected = isProtected;
            this.pathKey = pathKey;
            this.resolutionMode = resolutionMode;
            this.fullSize = fullSize;
            this.fileInfo = fileInfo;
        }

        public String originalPath;
        public int isProtected;
        public String pathKey;
        public Utils.ResolutionType resolutionMode;
        public int fullSize;
        public ImageItem fileInfo;
    }

    public void processQueue() {
        for (; ; ) {
            LoadRequest loadRequest = null;

            synchronized (queue.items) {
                // A posted run that finds the list already drained by an earlier run exits at
                // once, so the extra posts from repeated enqueue calls do little work.
                if (queue.items.size() == 0)
                    break;
                // The head is taken, recorded as current and removed in one locked step.
                loadRequest = (LoadRequest) queue.items.get(0);
                currentPath = loadRequest.originalPath;
                currentRequest = loadRequest;
                queue.items.remove(0);
            }

            if (throttle) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                }
            }

            final Point size = new Point();
            final String resolvedPath;
            // An item with a nonzero album id is resolved through its index, an unprotected
            // request uses its own path, and a protected request is resolved from its path key.
            if (loadRequest.fileInfo != null && loadRequest.fileInfo.albumId != 0L) {
                resolvedPath = AppUtils.resolveAlbumPath(loadRequest.fileInfo.index);
            } else if (loadRequest.isProtected == 0) {
                resolvedPath = loadRequest.originalPath;
            } else {
                resolvedPath = AppUtils.resolvePathKey(loadRequest.pathKey);
            }
            final Pair<Bitmap, Boolean> result;
            final Bitmap b;
            try {
                // fullSize is passed as a boolean, and only the value 1 counts as true.
                result = AppUtils.loadBitmap(activity, resolvedPath, size, loadRequest.pathKey, loadRequest.resolutionMode, loadRequest.fullSize == 1, loadRequest.fileInfo);
                b = result != null ? result.first : null;
            } catch (Exception error) {
                // Stores the failing paths in the shared lastPath before rethrowing, which ends
                // both the loop and this run.
                AppGlobals.lastPath="Path=" + resolvedPath + ", isProtected=" + loadRequest.isProtected + ", originalPath=" + loadRequest.originalPath;
                throw error;
            }
            final String path = loadRequest.originalPath;
            final LoadRequest request = loadRequest;
            // The result is shown under the original path, not the resolved one, so it matches the
            // path callers passed to enqueue.
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    synchronized (queue.items) {
                        // A later request may already be current by the time this runs, and the
                        // identity check leaves that request's marker in place.
                        if (currentRequest == request) {
                            currentPath = null;
                            currentRequest = null;
                        }
                    }
                    // A null result shows nothing, but a result that holds a null bitmap is still
                    // passed on.
                    if (result != null)
                        ((ViewImageActivityOld) activity).showBitmap(b, path, size, result.second);
                }
            });
        }
    }

    class RequestQueue {
        private ArrayList items = new ArrayList();
        public synchronized void removeByPath(String path) {
            for(int i=0; i<this.items.size(); i++) {
                if (((LoadRequest) this.items.get(i)).originalPath != null && ((LoadRequest) this.items.get(i)).originalPath.equals(path)) {
                    this.items.remove(i);
                    // Stepping back after a removal keeps the element that shifted into this slot
                    // from being skipped; for example, matches at 2 and 3 are both removed.
                    i--;
                }
            }
        }
    }

    /**
     * This creates a new Handler associated with the HandlerThread.
     * This needs to be run after .start is called.
     * No return value, but the handler is saved into this.handler.
     */
    public void createHandler() {
        // enqueue posts through this handler, so it has to exist before the first enqueue.
        handler = new Handler(getLooper());
    }

    public boolean isPending(String path) {
        if (path == null)
            return false;
        // The value is copied once so that the null check and the comparison see the same value.
        String current = currentPath;
        if (current != null && current.equals(path))
            return true;
        synchronized (queue.items) {
            for (int i = 0; i < queue.items.size(); i++)
                if (((LoadRequest) this.queue.items.get(i)).originalPath.equals(path))
                    return true;
        }
        return false;
    }
}
