/*
 * Keeps decoded bitmaps, keyed by image path, for a list of thumbnail items, and holds only the
 * bitmaps around the current position. preloadAround clamps and stores the current index, has
 * loadImage queue each missing neighbour on an ImageReaderThread, then drops every bitmap outside
 * the window. Finished decodes return through onBitmapLoaded and putBitmap, which store the bitmap
 * and copy its size onto the matching item. The bitmaps map is the shared state: getBitmap,
 * loadImage, the cache counters and release lock on it, while findImage and addImage lock the
 * images list. The size helpers read the cached bitmap, swap axes by orientation and apply the
 * item's matrix scale.
 */
package app.data;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Point;

import app.adapters.ThumbnailItem;

import com.evsario.photo.AppState;
import com.evsario.photo.BitmapCache;
import com.evsario.photo.ThumbnailCache;
import com.evsario.photo.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

public class ImageCache {
    /**
     * Stays null until addImage or a caller sets it; getImage and recycleOutsideWindow read its
     * size directly, so preloadAround checks for null before calling them.
     */
    public ArrayList<ThumbnailItem> images = null;
    /**
     * Keys are the same strings as ThumbnailItem.path, which is how findImage, putBitmap and
     * recycleOutsideWindow match entries to items.
     */
    public HashMap<String, Bitmap> bitmaps = new HashMap<>();
    /**
     * Stays 0 until a caller sets it; needsRotation returns false while either screen dimension is
     * 0.
     */
    public int screenWidth = 0;
    public int screenHeight = 0;
    // Async reader thread
    public ImageReaderThread reader;
    // Index of the current image
    int currentIndex = -1;

    public ImageCache(Activity activity) {
        reader = new ImageReaderThread(activity);
        // createHandler must follow start, because HandlerThread.getLooper returns null for a
        // thread that has not been started.
        reader.start();
        reader.createHandler();
    }

    // Rotate image and set the override rotation or override type
    public void rotateImage(ThumbnailItem image) {
        if (image == null)
            return;

        // Nothing is rotated until the image's bitmap is in the cache.
        Bitmap bitmap = getBitmap(image.path);
        if (bitmap == null)
            return;

        // An item that needs rotation and has widthPx 0 gets its type turned one step left when
        // autoRotateMode is 3 and right otherwise, stored as an override type; any other item
        // stores its current effective type as an override rotation.
        if (needsRotation(image) && image.widthPx == 0) {
            int newType = Utils.applyRotation(image.itemType,
                    AppState.autoRotateMode == 3 ? AppState.RotateMode.ROTATE_LEFT : AppState.RotateMode.ROTATE_RIGHT);
            image.setOverrideType(newType);
        } else {
            image.setOverrideRotation(image.getEffectiveType());
        }
    }

    // Check if an image needs rotation
    public boolean needsRotation(ThumbnailItem image) {
        // A mode of 1 turns the check off for every image.
        if (AppState.autoRotateMode == 1)
            return false;

        if (image == null)
            return false;

        if (image.widthValue == 0 || image.heightValue == 0)
            return false;

        if (screenWidth == 0 || screenHeight == 0)
            return false;

        // Equal sides count as landscape, because the ratio must be strictly above 1.
        boolean screenPortrait = ((float) screenHeight / (float) screenWidth) > 1.0f;

        int bw, bh;
        // For types 8 and 6 the stored sizes are used as they are, for any other type they are
        // swapped. Example: 4000x3000 with type 1 gives bw 3000, bh 4000, ratio 0.75, not
        // portrait; on a 1080x1920 portrait screen the result is true.
        if (image.itemType == 8 || image.itemType == 6) {
            bw = image.widthValue;
            bh = image.heightValue;
        } else {
            bw = image.heightValue;
            bh = image.widthValue;
        }

        float ratioOrig = ((float) bw / (float) bh);
        boolean bitmapPortrait = ratioOrig > 1.0f;

        return screenPortrait != bitmapPortrait;
    }

    // Preloading with window ±1
    public void preloadAround(int imgIndex) {
        // The index is clamped so that a negative index becomes 0 and one past the end becomes the
        // last index. With an empty list, size minus 1 gives -1, and the -1 check below stops the
        // preload.
        currentIndex = imgIndex;

        if (images == null) {
            currentIndex = -1;
            return;
        }

        if (imgIndex < 0)
            currentIndex = 0;

        if (currentIndex >= images.size())
            currentIndex = images.size() - 1;

        if (currentIndex == -1)
            return;

        // The current image is queued first, so the reader's first-in, first-out list decodes it
        // before its neighbours. getImage returns null at either end of the list, and loadImage
        // ignores null.
        loadImage(getImage(currentIndex));
        loadImage(getImage(currentIndex - 1));
        loadImage(getImage(currentIndex + 1));

        // Recycle outside window (keep only ±1)
        recycleOutsideWindow(1);
    }

    /**
     * Moves an entry to a new key, replacing anything already stored under newKey. An absent
     * oldKey leaves the map unchanged.
     */
    public void renameBitmapKey(String oldKey, String newKey) {
        Bitmap bitmap = bitmaps.get(oldKey);
        if (bitmap != null) {
            bitmaps.remove(oldKey);
            bitmaps.put(newKey, bitmap);
        }
    }

    // Get scaled width
    public int getScaledWidth(ThumbnailItem image) {
        return getScaledWidthForOrientation(image, image.getRotationOrType());
    }

    /**
     * Returns 1 for a null item and 0 when no bitmap is cached. Otherwise it returns the oriented
     * bitmap width times the matrix scale, truncated, so 1000 at scale 0.5 gives 500.
     */
    public int getScaledWidthForOrientation(ThumbnailItem image, int orientation) {
        if (image == null)
            return 1;
        int width = getBitmapWidthForOrientation(image, orientation);
        float matrixScale = Utils.getMatrixScale(image.imageMatrix);
        return (int) (width * matrixScale);
    }

    // Get scaled height
    public int getScaledHeight(ThumbnailItem image) {
        return getScaledHeightForOrientation(image, image.getRotationOrType());
    }

    public int getScaledHeightForOrientation(ThumbnailItem image, int orientation) {
        if (image == null)
            return 1;

        int height = getBitmapHeightForOrientation(image, orientation);
        float matrixScale = Utils.getMatrixScale(image.imageMatrix);
        return (int) (height * matrixScale);
    }

    public int getBitmapWidth(ThumbnailItem image) {
        return getBitmapWidthForOrientation(image, image.getRotationOrType());
    }

    /**
     * Orientations 6 and 8 return the bitmap's own width and any other returns its height, and the
     * height method does the reverse. Example: a 3000x4000 bitmap with orientation 1 reports width
     * 4000 and height 3000.
     */
    public int getBitmapWidthForOrientation(ThumbnailItem image, int orientation) {
        Bitmap bitmap = getBitmap(image.path);
        if (bitmap == null)
            return 0;

        if (orientation == 6) {
            return bitmap.getWidth();
        } else if (orientation == 8) {
            return bitmap.getWidth();
        } else
            return bitmap.getHeight();
    }

    public void loadImage(ThumbnailItem image) {
        if (image == null)
            return;

        // The lookup and the enqueue run under one lock, so other callers that lock bitmaps can't
        // act between them. A medium-resolution request is appended, not put in front, and widthPx
        // is passed as the reader's flag. After release, reader is null and nothing is queued.
        synchronized (bitmaps) {
            Bitmap bitmap = getBitmap(image.path);
            if (bitmap == null) {
                if (reader != null) {
                    reader.enqueue(image.path, image.rotation, image.pathTag, false,
                            Utils.ResolutionType.irtMediumResolution, image.widthPx, image);
                }
            }
        }
    }

    public int getBitmapHeight(ThumbnailItem image) {
        return getBitmapHeightForOrientation(image, image.getRotationOrType());
    }

    public int getBitmapHeightForOrientation(ThumbnailItem image, int orientation) {
        Bitmap bitmap = getBitmap(image.path);
        if (bitmap == null)
            return 0;

        if (orientation == 6) {
            return bitmap.getHeight();
        } else if (orientation == 8) {
            return bitmap.getHeight();
        } else
            return bitmap.getWidth();
    }

    public Bitmap getBitmap(String imagePath) {
        synchronized (bitmaps) {
            // A path mapped to null and a path with no entry both give null.
            if (bitmaps.containsKey(imagePath)) {
                Bitmap bitmap = bitmaps.get(imagePath);
                return bitmap;
            }

            return null;
        }
    }

    // Get cache size
    public long getCacheSize() {
        long size = 0;
        synchronized (bitmaps) {
            // Adds up ThumbnailCache.sizeOf for each cached bitmap under the map lock.
            for (Bitmap bitmap : bitmaps.values()) {
                size += ThumbnailCache.sizeOf(bitmap);
            }
        }
        return size;
    }

    // Get cache count
    public int getCacheCount() {
        synchronized (bitmaps) {
            return bitmaps.size();
        }
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    // Get image at the current index
    public ThumbnailItem getCurrentImage() {
        // Returns null when there is no list or the index is out of range, including the -1 state.
        if (images == null)
            return null;

        if (currentIndex < 0)
            return null;

        if (currentIndex >= images.size())
            return null;

        return (ThumbnailItem) images.get(currentIndex);
    }

    public Bitmap getImageBitmap(ThumbnailItem image) {
        Bitmap bitmap = getBitmap(image.path);
        return bitmap;
    }

    // Get image at the given index
    public ThumbnailItem getImage(int index) {
        // Returns null for a negative index, an empty list or an index past the end; images must
        // already be set.
        if (index < 0)
            return null;

        if (images.size() == 0)
            return null;

        if (index >= images.size())
            return null;


        return images.get(index);
    }

    // Find image by path
    public ThumbnailItem findImage(String imagePath) {
        if (images == null)
            return null;

        if (imagePath == null)
            return null;

        synchronized (images) {
            // Linear scan that returns the first item whose path is equal to the one given.
            for (ThumbnailItem image : images) {
                if (image.path.equals(imagePath)) {
                    return image;
                }
            }
        }

        return null;
    }

    // Append an image to the list, creating the list if there is none yet
    public void addImage(ThumbnailItem image) {
        if (images == null)
            images = new ArrayList<>();

        synchronized (images) {
            images.add(image);
        }
    }

    public ArrayList getSelectedImages() {
        // Returns an empty list, never null, when there are no images. Selected items are
        // collected in list order and then reordered by AppState.sortBySortOrder.
        ArrayList toReturn = new ArrayList();

        if (images == null)
            return toReturn;

        for (ThumbnailItem image : images)
            if (image.isSelected())
                toReturn.add(image);

        AppState.sortBySortOrder(toReturn);
        return toReturn;
    }

    public boolean hasSelectedImages() {
        if (images == null)
            return false;

        // Stops at the first selected item.
        for (ThumbnailItem image : images)
            if (image.isSelected())
                return true;
        return false;
    }

    public void onBitmapLoaded(Bitmap bitmap, String path, Point point, Boolean mustRotate,
                               Utils.ResolutionType resolution, ThumbnailItem sourceItem) {
        putBitmap(bitmap, path, point, mustRotate, resolution, sourceItem);
    }

    public void putBitmap(Bitmap bitmap, String path, Point point, Boolean mustRotate,
                          Utils.ResolutionType resolution, ThumbnailItem sourceItem) {
        // A null bitmap changes nothing, so a failed decode leaves the cache as it was.
        if (bitmap == null)
            return;

        // The item currently in the list is preferred over the one carried by the request, and the
        // request's item is the fallback when the path is no longer listed.
        ThumbnailItem image = findImage(path);
        if (image == null)
            image = sourceItem;

        if (image != null) {
            // point must be non-null whenever an item is found.
            image.sizePoint.set(point.x, point.y);
            image.showText = false;
        }

        bitmaps.put(path, bitmap);
    }

    // Release all bitmaps and stop thread
    public void release() {
        if (reader != null) {
            // Quitting the looper ends the reader thread; with reader null, later loadImage calls
            // queue nothing.
            reader.getLooper().quit();
            reader = null;
        }

        synchronized (bitmaps) {
            bitmaps.clear();
        }
    }

    // Recycle bitmaps outside the keep window
    public void recycleOutsideWindow(int window) {
        // Collects the paths at indices currentIndex minus window through currentIndex plus window
        // that fall inside the list. Example: index 0 with window 1 keeps indices 0 and 1.
        HashSet keep = new HashSet();
        for (int i = currentIndex - window; i <= currentIndex + window; i++) {
            if (i >= 0 && i < images.size()) {
                keep.add(((ThumbnailItem) images.get(i)).path);
            }
        }

        // Entries are removed through the iterator so the map can shrink while it is walked. Each
        // dropped bitmap is recycled, so nothing may draw it afterwards.
        Iterator<Map.Entry<String, Bitmap>> it = bitmaps.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Bitmap> e = it.next();
            if (!keep.contains(e.getKey())) {
                e.getValue().recycle();
                it.remove();
            }
        }
    }

    // Remove images from cache and list
    public void removeImages(ArrayList imagesToDelete) {
        // Each item is removed both by path from the cache and from the list. The index is then
        // clamped, and emptying the list leaves -1.
        for (ThumbnailItem image : (ArrayList<ThumbnailItem>) imagesToDelete) {
            bitmaps.remove(image.path);
            images.remove(image);
        }

        if (currentIndex >= images.size())
            currentIndex = images.size() - 1;
    }
}
