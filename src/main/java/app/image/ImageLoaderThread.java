/*
 * Loads bitmaps on a background looper thread. enqueue adds a Request to a shared list under that
 * list's lock and posts processQueue to the handler. On this thread, processQueue takes requests
 * from the front one at a time, resolves the file path and loads the bitmap through
 * AppUtils.loadBitmap. A non-null result goes to the activity's loadBitmapAsync on the UI thread.
 * start and then createHandler must both run before the first enqueue, because enqueue posts
 * through the handler.
 */
package app.image;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Pair;

import app.gallery.PhotoItem;
import app.ui.widget.ResourceMessageException;

import com.evsario.photo.AppGlobals;
import com.evsario.photo.AppUtils;
import com.evsario.photo.Utils;
import com.evsario.photo.activity.ViewImageActivityNew;

import java.util.ArrayList;

public class ImageLoaderThread extends HandlerThread {
    Handler handler;
    Activity activity;
    RequestQueue queue = new RequestQueue();
    boolean active = true;
    private String currentPath = null;

    public ImageLoaderThread(Activity activity) {
        super("ImageReaderNew");
        this.activity = activity;
    }

    public void enqueue(String path, int sourceType, String id, boolean moveToBeginning, Utils.ResolutionType resolution, int width, PhotoItem item) {
        synchronized (queue.requests) {

            // A path that is being loaded right now is not queued again, and any pending request
            // for the same path is replaced, so each path waits in the queue at most once.
            if (currentPath != null && currentPath.equals(path)) {
                return;
            }

            queue.removeByPath(path);

            // create the request
            Request request = new Request(path, sourceType, id, resolution, width, item);

            // add it to the beginning of the queue if requested
            if (moveToBeginning)
                queue.requests.add(0, request);
            else {
                queue.requests.add(request);
            }

        }

        // Every call posts a drain; a run that finds the list already emptied by an earlier run
        // returns at once.
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    processQueue();
                } catch (ResourceMessageException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void processQueue() throws ResourceMessageException {
        Point p;

        while (true) {
            Request request;
            synchronized (queue.requests) {
                if (queue.requests.size() == 0) return;

                request = queue.requests.get(0);
                // Set before loading so that enqueue ignores this path in the meantime; it is
                // cleared on both success and failure.
                currentPath = request.path;
                queue.requests.remove(0);
            }

            p = new Point();

            String fullPath;
            // Album items are resolved by their index. Otherwise source type 0 uses the request
            // path as it is, and any other type looks the file up by id.
            if (request.item != null && request.item.albumId != 0) {
                fullPath = AppUtils.getPathFromAlbum(request.item.index);
            } else {
                if (request.sourceType == 0)
                    fullPath = request.path;
                else {
                    fullPath = AppUtils.getPathById(request.id);
                }
            }
            Pair<Bitmap, Boolean> pair;
            Bitmap b = null;
            try {
                pair = AppUtils.loadBitmap(activity, fullPath, p, request.id, request.resolution, request.flag == 1, request.item);
                if (pair != null) {
                    b = pair.first;
                }
            } catch (Exception e) {
                AppGlobals.lastName = e.getMessage() + ", fullPath = " + fullPath;
                e.printStackTrace();
                currentPath = null;
                // The failure is recorded in AppGlobals.lastName and rethrown, which ends this
                // drain; requests still in the list wait for the next posted run.
                throw e;
            }

            currentPath = null;

            final Bitmap finalB = b;
            final String requestPath = request.path;
            final Point finalP = p;
            final Utils.ResolutionType finalRequestType = request.resolution;
            final PhotoItem callbackItem = request.item;

            if (activity != null && b != null) {
                // The result is delivered on the UI thread, and the activity must be a
                // ViewImageActivityNew; a null bitmap is not delivered.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (activity != null)
                            ((ViewImageActivityNew) activity).loadBitmapAsync(finalB, requestPath, finalP, pair.second, finalRequestType, callbackItem);
                    }
                });
            }

        }

    }

    public void createHandler() {
        handler = new Handler(getLooper());
    }

    class RequestQueue {
        private final ArrayList<Request> requests = new ArrayList<>();

        public synchronized void removeByPath(String path) {
            // The index advances only when nothing was removed, so consecutive matches are all
            // removed.
            for (int i = 0; i < requests.size(); ) {
                if (requests.get(i).path.equals(path))
                {
                    requests.remove(i);
                } else
                    i++;
            }
        }

    }

    private class Request {
        public Utils.ResolutionType resolution;
        public String path;
        public String id;
        public PhotoItem item;
        public int sourceType;
        /**
         * Holds the width argument given to enqueue; processQueue passes flag == 1 on to the
         * loader.
         */
        public int flag;

        public Request(String path, int sourceType, String id, Utils.ResolutionType resolution, int flag, PhotoItem item) {
            this.path = path;
            this.sourceType = sourceType;
            this.id = id;
            this.resolution = resolution;
            this.flag = flag;
            this.item = item;
        }

    }

}
