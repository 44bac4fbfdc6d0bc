/*
 * Holds the decoded bitmaps for a list of PhotoItems, keyed by path, for a viewer that shows one
 * item at a time. preloadAround sets the current index, asks an ImageLoaderThread to load the
 * current item and its two neighbours, and then recycles every cached bitmap outside that window.
 * Loaded bitmaps come back through onImageLoaded and are stored by path. The size helpers read the
 * cached bitmap and swap width and height according to the rotation code. items, currentIndex and
 * the map are shared state that callers also set directly.
 */
package app.image;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Point;

import app.gallery.PhotoItem;

import com.evsario.photo.AppGlobals;
import com.evsario.photo.AppUtils;
import com.evsario.photo.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

public class ImageCache {
    public ArrayList<PhotoItem> items = null;
    public HashMap<String, Bitmap> bitmaps = new HashMap<>();
    public ImageLoaderThread loader;
    public int viewWidth = 0, viewHeight = 0;
    int currentIndex = -1;

    public ImageCache(Activity activity) {
        // The thread must be started before createHandler, because the handler is built on the
        // thread's looper, and a HandlerThread has no looper until it runs.
        loader = new ImageLoaderThread(activity);
        loader.start();
        loader.createHandler();
    }

    public boolean needsRotation(PhotoItem item) {
        if (AppGlobals.autoRotateMode == 1) return false;

        if (item == null) {
            return false;
        }

        if (item.cropX == 0 || item.cropY == 0 || viewWidth == 0 || viewHeight == 0) return false;

        // Rotation codes 6 and 8 take cropX as the width, and every other code swaps the two.
        // Example: a 1080x1920 view is portrait. An item with rotation 0, cropX 4000 and cropY
        // 3000 gets imageWidth 3000 and imageHeight 4000, a ratio of 0.75, so imageIsPortrait is
        // false; the two flags differ and the result is true.
        boolean viewIsPortrait = (float) viewHeight / (float) viewWidth > 1.0f;

        int imageWidth, imageHeight;
        if (item.rotation == 8 || item.rotation == 6) {
            imageWidth = item.cropX;
            imageHeight = item.cropY;
        } else {
            imageWidth = item.cropY;
            imageHeight = item.cropX;
        }
        boolean imageIsPortrait = (float) imageWidth / (float) imageHeight > 1.0f;

        return imageIsPortrait != viewIsPortrait;
    }

    public void putBitmap(String path, Bitmap bitmap) {
        bitmaps.put(path, bitmap);
    }

    /**
     * Clamps the index into 0..size-1; with a null or empty list, currentIndex ends as -1 and
     * nothing is loaded.
     */
    public void preloadAround(int index) {
        currentIndex = index;

        if (items == null) {
            currentIndex = -1;
            return;
        }

        if (index < 0) currentIndex = 0;
        if (currentIndex >= items.size())
            currentIndex = items.size() - 1;

        if (currentIndex == -1) return;

        preload(getItem(currentIndex));
        preload(getItem(currentIndex - 1));
        preload(getItem(currentIndex + 1));

        // Runs straight after enqueuing, so it removes only bitmaps already cached; bitmaps for
        // these three items that arrive later are not affected by this call.
        recycleDistant(1);
    }

    public void renameKey(String oldKey, String newKey) {
        Bitmap b = bitmaps.get(oldKey);
        if (b != null) {
            bitmaps.remove(oldKey);
            bitmaps.put(newKey, b);
        }
    }

    public int scaledWidth(PhotoItem item) {
        return scaledWidth(item, item.getEffectiveRotation());
    }

    public int scaledWidth(PhotoItem item, int rotation) {
        // A null item gives 1 rather than 0; otherwise the bitmap size is multiplied by the
        // drawMatrix scale and truncated, so 300 px at scale 1.5 gives 450.
        if (item == null) return 1;

        int w = bitmapWidth(item, rotation);
        int ret = (int) (w * AppUtils.getDrawScale(item.drawMatrix));
        return ret;
    }

    public int scaledHeight(PhotoItem item) {
        return scaledHeight(item, item.getEffectiveRotation());
    }

    public int scaledHeight(PhotoItem item, int rotation) {
        if (item == null) return 1;
        int h = bitmapHeight(item, rotation);
        int ret = (int) (h * AppUtils.getDrawScale(item.drawMatrix));
        return ret;
    }

    public int bitmapWidth(PhotoItem item) {
        return bitmapWidth(item, item.getEffectiveRotation());
    }

    /**
     * Gives 0 when no bitmap is cached. For codes 6 and 8 the bitmap's own width is reported, and
     * for any other code its height, so a 400x300 bitmap with code 1 reports 300; bitmapHeight
     * mirrors this.
     */
    public int bitmapWidth(PhotoItem item, int rotation) {
        Bitmap b = getBitmap(item.path);
        if (b == null) return 0;

        if (rotation == 6) {
            return b.getWidth();
        } else if (rotation == 8) {
            return b.getWidth();
        } else {
            return b.getHeight();
        }
    }

    public void preload(PhotoItem item) {
        if (item == null) return;

        synchronized (bitmaps) {
            // Enqueues only when nothing is cached for the path and the loader has not been
            // released. item.orientation becomes the loader's source type, item.title its id and
            // item.width its width argument.
            if (getBitmap(item.path) == null) {
                if (loader != null)
                    loader.enqueue(item.path, item.orientation, item.title, false, Utils.ResolutionType.irtMediumResolution, item.width, item);
            }
        }
    }

    public int bitmapHeight(PhotoItem item) {
        return bitmapHeight(item, item.getEffectiveRotation());
    }

    public int bitmapHeight(PhotoItem item, int rotation) {
        Bitmap b = getBitmap(item.path);
        if (b == null) return 0;

        if (rotation == 6) {
            return b.getHeight();
        } else if (rotation == 8) {
            return b.getHeight();
        } else {
            return b.getWidth();
        }
    }

    public Bitmap getBitmap(String path) {
        synchronized (bitmaps) {
            if (bitmaps.containsKey(path))
                return bitmaps.get(path);
            else
                return null;
        }
    }

    public int getCurrentIndex() {
        return currentIndex;
    }


    public PhotoItem getCurrentItem() {
        if (items == null) return null;
        if (currentIndex < 0) return null;
        if (currentIndex >= items.size()) return null;
        return items.get(currentIndex);
    }

    public Bitmap getBitmap(PhotoItem item) {
        return getBitmap(item.path);
    }

    public PhotoItem getItem(int index) {
        if (index < 0) return null;
        if (items.size() == 0) return null;
        if (index >= items.size()) return null;
        return items.get(index);
    }

    PhotoItem findItem(String path) {
        if (items == null) {
            return null;
        }

        if (path == null) return null;

        synchronized (items) {
            for (PhotoItem item : items) {
                if (item.path.equals(path)) {
                    return item;
                }
            }
        }


        return null;
    }

    /**
     * Collects the items whose isHidden() is true, in the order set by AppGlobals.sortByOrder; an
     * unset list gives an empty result. hasSelectedItem applies the same test.
     */
    public ArrayList<PhotoItem> getSelectedItems() {
        ArrayList<PhotoItem> ret = new ArrayList<>();

        if (items == null) return ret;

        for (PhotoItem item : items) {
            if (item.isHidden())
                ret.add(item);
        }

        AppGlobals.sortByOrder(ret);

        return ret;
    }

    public boolean hasSelectedItem() {
        if (items == null) return false;

        for (PhotoItem item : items) {
            if (item.isHidden())
                return true;
        }

        return false;
    }


    public void onImageLoaded(Bitmap b, String path, Point realSize, Boolean bitmapNeverScaled, Utils.ResolutionType requestType, PhotoItem item) {
        storeLoadedBitmap(b, path, realSize, bitmapNeverScaled, requestType, item);
    }

    public void storeLoadedBitmap(Bitmap b, String path, Point realSize, Boolean bitmapNeverScaled, Utils.ResolutionType requestType, PhotoItem item) {
        if (b == null) {
            return;
        }

        // Prefers the listed item with the same path, so the size update reaches that object
        // rather than the one captured with the request; the bitmap is stored even when no item
        // matches.
        PhotoItem itemFromFindItem = findItem(path);
        if (itemFromFindItem != null) item = itemFromFindItem;

        if (item != null) {
            item.sizePoint.set(realSize.x, realSize.y);
            item.highlighted = false;
        }

        bitmaps.put(path, b);
    }

    public void release() {
        loader.getLooper().quit();
        loader = null;
    }


    /**
     * Expects items to be set. It keeps only the paths at indices currentIndex-n through
     * currentIndex+n, so currentIndex 5 with n 1 keeps items 4, 5 and 6. Every other bitmap is
     * recycled and must not be drawn afterwards.
     */
    public void recycleDistant(int n) {
        HashSet<String> pathsToKeep = new HashSet<>();

        int start = currentIndex - n;
        int finish = currentIndex + n;

        for (int i = start; i <= finish; i++) {
            if (i < 0) continue;
            if (i >= items.size()) continue;


            pathsToKeep.add(items.get(i).path);
        }

        Iterator bitmapsIterator = bitmaps.entrySet().iterator();
        while (bitmapsIterator.hasNext()) {
            Map.Entry pair = (Map.Entry) bitmapsIterator.next();
            if (!pathsToKeep.contains(pair.getKey())) {
                ((Bitmap) pair.getValue()).recycle();
                bitmapsIterator.remove(); // avoids a ConcurrentModificationException
            }
        }
    }


    /**
     * Drops the map entries without recycling them, then pulls currentIndex back inside the list,
     * to -1 if the list is now empty.
     */
    public void removeItems(ArrayList<PhotoItem> itemsToRemove) {
        for (PhotoItem item : itemsToRemove) {
            bitmaps.remove(item.path);
            items.remove(item);
        }

        if (currentIndex >= items.size()) currentIndex = items.size() - 1;
    }

    public void rotateItem(PhotoItem item) {
        if (item == null) return;
        
        Bitmap b = getBitmap(item.path);
        if (b == null) return;

        // If no rotation is needed, or the item has a nonzero width, the item's own rotation is
        // cached; otherwise it gets an override turned one step left in mode 3 and right in any
        // other mode.
        if (!needsRotation(item) || item.width != 0) {
            item.setRotationCache(item.getRotation());
        } else {
            item.setRotationOverride(AppUtils.rotateOrientation(item.rotation, AppGlobals.autoRotateMode == 3 ? AppGlobals.RotateMode.ROTATE_LEFT : AppGlobals.RotateMode.ROTATE_RIGHT));
        }
    }

}
