/*
 * Decodes image requests on one background HandlerThread. enqueue adds a ReadRequest to a shared
 * list under that list's lock, replaces any queued request for the same path, skips the path being
 * decoded, and posts processQueue to the thread's handler. processQueue drains the list from the
 * front, picks the file path, decodes it, and passes each non-null bitmap to the activity's
 * applyBitmapWhenReady on the UI thread. createHandler must run after start and before the first
 * enqueue, since handler stays null until then.
 */
package app.data;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Pair;

import app.adapters.ThumbnailItem;
import app.cloud.CloudServices;
import app.exceptions.StorageException;

import com.evsario.photo.AppState;
import com.evsario.photo.Utils;
import com.evsario.photo.activity.ViewImageActivityNew;

import java.util.ArrayList;

public class ImageReaderThread extends HandlerThread {
    Handler handler;
    RequestQueue queue = new RequestQueue();
    boolean enabled = true;
    /**
     * Path of the request being decoded, and null between requests; enqueue reads it to skip
     * duplicates.
     */
    private String currentPath = null;
    Activity activity;

    public ImageReaderThread(Activity activity) {
        super("ImageReaderNew");
        this.activity = activity;
    }

    // Add request to queue
    public void enqueue(String path, int type, String source, boolean inFront,
                        Utils.ResolutionType imageResolutionType, int flag, ThumbnailItem arg) {
        synchronized (queue.items) {
            // After these steps a path appears at most once in the list. inFront puts the request
            // at the head, so it is the next one taken.
            if (currentPath != null && currentPath.equals(path))
                return;
            queue.removeByPath(path);
            ReadRequest req = new ReadRequest(path, type, source, imageResolutionType, flag, arg);
            if (inFront)
                queue.items.add(0, req);
            else
                queue.items.add(req);
        }
        // Each enqueue posts a run, but one run drains the whole list, so later runs can find it
        // empty and return at once.
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    processQueue();
                } catch (StorageException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    // Process queue (FIFO)
    public void processQueue() throws StorageException {
        while (true) {
            ReadRequest req;
            // The request is taken and currentPath is set under the same lock, so a concurrent
            // enqueue of that path is skipped.
            synchronized (queue.items) {
                if (queue.items.size() == 0)
                    break;
                req = queue.items.get(0);
                currentPath = req.path;
                queue.items.remove(0);
            }

            Point size = new Point();
            Bitmap bitmap = null;
            String path = null;

            // Archive items read the entry path from the item's index, type 0 uses the item's
            // built path or the request path, and other types use the source path.
            if (req.item != null && req.item.archiveId != 0) {
                path = Utils.getArchiveEntryPath(req.item.index);
            } else if (req.type == 0)
                // a cloud item is read from its copy in the cloud cache (buildPath), a local one from its path
                path = req.item != null ? req.item.buildPath() : req.path;
            else
                path = Utils.getSourcePath(req.source);

            // a cloud item's file is fetched into the cloud cache first when it isn't there yet
            CloudServices.downloadIfMissing(req.item);

            Pair<Bitmap, Boolean> result = null;

            // On failure the message and path are stored in AppState.currentFolderPath,
            // currentPath is reset and the exception is rethrown. That ends this drain, and
            // requests left in the list wait for the next posted run.
            try {
                result = Utils.decodeImage(activity, path, size, req.source, req.options, req.flag == 1, req.item);
                if (result != null)
                    bitmap = result.first;
            } catch (Exception ex) {
                AppState.currentFolderPath = ex.getMessage() + ", fullPath = " + path;
                currentPath = null;
                ex.printStackTrace();
                throw ex;
            }
            currentPath = null;

            // Copies to final locals for the UI-thread runnable; the activity is cast to
            // ViewImageActivityNew, and a null bitmap gives no callback.
            final String finalPath = req.path;
            final Utils.ResolutionType finalRes = req.options;
            final Point finalSize = size;
            final Pair<Bitmap, Boolean> finalResult = result;
            final ThumbnailItem finalItem = req.item;
            final Bitmap finalBitmap = bitmap;
            if (activity != null && finalBitmap != null)
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        if (activity != null)
                            ((ViewImageActivityNew) activity).applyBitmapWhenReady(finalBitmap, finalPath, finalSize, finalResult.second, finalRes, finalItem);
                    }
                });
        }
    }

    /**
     * Binds the handler to this thread's looper; it has to run after start.
     */
    public void createHandler() {
        handler = new Handler(getLooper());
    }

    // Simple internal queue
    class RequestQueue {
        private final ArrayList<ReadRequest> items = new ArrayList<>();

        /**
         * enqueue calls this while holding the items lock. The i-- keeps the index on the element
         * that moves into the removed slot, so adjacent matches are all removed.
         */
        public synchronized void removeByPath(String path) {
            for (int i = 0; i < items.size(); i++)
                if (items.get(i).path.equals(path))
                    items.remove(i--);
        }
    }

    /**
     * flag carries the widthPx from loadImage and is compared to 1 when decoding; options is the
     * requested resolution.
     */
    private class ReadRequest {
        public String path;
        public int type;
        public String source;
        public Utils.ResolutionType options;
        public int flag;
        public ThumbnailItem item;

        public ReadRequest(String path, int type, String source, Utils.ResolutionType options, int flag, ThumbnailItem item) {
            this.path = path;
            this.type = type;
            this.source = source;
            this.options = options;
            this.flag = flag;
            this.item = item;
        }
    }
}
