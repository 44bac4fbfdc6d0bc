/*
 * Represents one gallery entry (an image, an album or a folder) with its file metadata, per-item
 * zoom, crop and rotation, and per-item animation state. createSource, getSource and getFileSource
 * turn the path, type and albumIndex into a StorageFile, RawFile or NetworkFile. getBitmap picks a
 * key and count from itemType, tries a decoded frame through loadThumbnail when its conditions
 * hold, and otherwise asks AppGlobals.sessionHelper with this object as the listener. An animation
 * is armed through the setters (start and end values, channel flags, start time, duration);
 * animate is then called each tick until it returns false, and resetAnimation snaps every armed
 * channel to its end value.
 */
package app.gallery;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.text.StaticLayout;

import animation.Animatable;
import com.evsario.photo.AppGlobals;
import com.evsario.photo.AppUtils;
import com.evsario.photo.ListAnimator;
import com.evsario.photo.SearchCriteria;
import com.jag.universalstorage.MyFolderPermissionsHelper;
import app.database.PhotoDatabase;
import app.image.GifAnimationThread;
import com.evsario.photo.BitmapRequestListener;
import app.database.ImageDatabaseHelper;
import app.storage.NetworkFile;
import app.storage.RawFile;
import app.storage.StorageFile;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

public class PhotoItem extends BooleanCache implements Animatable, Serializable, BitmapRequestListener {
    /**
     * Per-item pan. getOffsetX and getOffsetY return 0 unless zoomLevel is positive, so values set
     * earlier only take effect once setZoomLevel gets a value above zero.
     */
    private float offsetX;
    private float offsetY;
    /**
     * A value of zero or below makes the item follow AppGlobals' default zoom level and steps. A
     * positive value switches getZoomSteps, getOffsetX, getOffsetY and getSampleSize to the
     * per-item fields.
     */
    private int zoomLevel;
    private int zoomSteps;
    public int index;
    public int orientation;
    public int rotation;
    public int cropX;
    public int cropY;
    public String path;
    public String sourceUri;
    public long albumId;
    public String extension;
    public String title;
    public String mimeType;
    public int imageCount;
    public long dateModified;
    public long dateAdded;
    public long fileSize;
    public long dateTaken;
    private boolean selected;
    /**
     * Boxed so that null means "not set". In that case getRotation falls back to the rotation
     * field.
     */
    private Integer rotationOverride;
    public ItemType itemType;
    public transient ArrayList tags;
    /**
     * When non-null, getEffectiveRotation returns this in place of getRotation(). getWidth and
     * getHeight do not read it.
     */
    public transient Integer rotationCache;
    public transient boolean visible;
    public boolean hidden;
    public Float scaleX;
    public Float scaleY;
    public Integer ratingValue;
    public Integer priority;
    public transient String thumbnailPath;
    public transient CommonListAdapterItem folderSource;
    public transient FolderEntry albumSource;
    public transient SearchCriteria searchCriteria;
    public transient String mediaKey;
    public transient boolean loading;
    public transient int retryCount;
    public int type;
    public String sortPrefix;
    public int sortOrder;
    public int albumIndex;
    public transient String cachedPath;
    public transient Rect bounds;
    public transient Rect thumbBounds;
    public transient Rect cropBounds;
    public transient Rect drawBounds;
    public transient Rect startBounds;
    public transient Rect endBounds;
    public transient Rect currentBounds;
    public transient boolean dirty;
    public transient int lastSampleSize;
    public transient long animStartTime;
    public transient long animDuration;
    public transient int startScale;
    /**
     * These are lazy caches for isAnimated and isVideo. Null means not yet computed.
     */
    transient Boolean animatedFlag;
    transient Boolean videoFlag;
    public transient boolean decoded;
    public transient Boolean sizeFlag;
    public transient Boolean checkedFlag;
    public transient int targetWidth;
    public transient int targetHeight;
    public transient int currentAlpha;
    public transient int startAlpha;
    public transient long animDelay;
    public transient int endAlpha;
    public transient int startOffsetY;
    public transient int startLeft;
    public transient int targetBottom;
    public transient boolean animateBounds;
    public transient boolean animateOffset;
    public transient boolean animateInset;
    public transient boolean animateCropY;
    public transient boolean animateCropX;
    public transient boolean animateAlpha;
    public transient int animateOrientation;
    public transient String albumPath;
    public transient String folderPath;
    public transient String thumbnailKey;
    public transient String previewPath;
    public transient String exifPath;
    public transient String cachePath;
    public transient String mimeKey;
    public transient String tagList;
    public transient String lastError;
    public transient String alternatePath;
    public transient String displayKey;
    public transient String sortKey;
    public transient int cropOffsetY;
    public transient boolean animating;
    public transient int cropOffsetX;
    public transient int alpha;
    /**
     * Set to TRUE by the constructor and afterwards only copied from loadTask.animated. Once a
     * task reports false, loadThumbnail returns null and starts no new thread.
     */
    transient Boolean loadable;
    public transient Boolean cachedVideoFlag;
    public transient String rawPath;
    public transient Matrix drawMatrix;
    public transient Matrix inverseMatrix;
    /**
     * Holds the raw dimensions. getWidth and getHeight read x and y swapped or not, depending on
     * getRotation().
     */
    public transient Point sizePoint;
    public transient boolean recycled;
    public transient long loadTime;
    public transient String statusText;
    /**
     * Transient fields are skipped by Java serialization, and deserializing a Serializable class
     * does not run its own constructor. After a round trip, this field, the Rects, the matrices
     * and loadable therefore read as null.
     */
    public final transient ArrayList listeners;
    /**
     * Holds the running or most recent frame-decoding thread. Its lock guards getFrame and its
     * animated result.
     */
    transient GifAnimationThread loadTask;
    public transient boolean pinned;
    public transient boolean measured;
    public transient StaticLayout textLayout;
    public transient boolean highlighted;
    public int flags;
    public int width;
    public transient long lastUpdateTime;

    /**
     * Checks only the global default. isZoomable also accepts a positive per-item zoomLevel.
     */
    public static boolean isZoomed() {
        return AppGlobals.defaultZoomLevel > 0;
    }

    // Frames are decoded on a background thread; waits up to a second for the current frame.
    private Bitmap loadThumbnail(String source) {
        // A finished task's animated result decides whether another decode is attempted. A task
        // still running leaves loadable unchanged.
        if (this.loadTask != null && this.loadTask.isFinished()) {
            this.loadable = this.loadTask.animated;
        }

        // Unboxing here means loadable must be non-null.
        if (!this.loadable) {
            return null;
        } else {
            // A new thread starts only when none exists or the last one has finished. Repeated
            // calls while decoding therefore share one thread.
            if (this.loadTask == null || this.loadTask.isFinished()) {
                if (this.loadable) {
                    this.loadTask = new GifAnimationThread(source, 1);
                    this.loadTask.start();
                }
            }

            try {
                // If the lock is not obtained within the second, control falls through to return
                // null. An interrupt during the wait lands in the catch.
                if (this.loadTask.lock.tryLock(1L, TimeUnit.SECONDS)) {
                    try {
                        // Refreshed under the lock so the flag matches the frame being returned.
                        this.loadable = this.loadTask.animated;
                        Bitmap frame = this.loadTask.getFrame();
                        return frame;
                    } finally {
                        // Runs in finally so the lock is released even if getFrame throws.
                        this.loadTask.lock.unlock();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }
    }

    /**
     * Type 0 uses the stored path as is. Any other type builds a path from path, index and
     * albumIndex.
     */
    public String getDisplayPath() {
        return this.type != 0 ? AppUtils.buildItemPath(this.path, this.index, this.albumIndex, false) : this.path;
    }

    public PhotoItem() {
        // -1 until a real index is assigned. getBitmap passes this value as the count for image
        // items.
        this.index = -1;
        this.path = "";
        this.extension = "";
        this.cropX = 0;
        this.cropY = 0;
        this.selected = false;
        this.rotationOverride = null;
        this.tags = new ArrayList();
        this.itemType = ItemType.IMAGE;
        this.hidden = false;
        this.loading = false;
        this.retryCount = 0;
        this.type = 0;
        this.sortPrefix = "";
        this.albumIndex = 0;
        this.bounds = new Rect();
        this.thumbBounds = new Rect();
        this.cropBounds = new Rect();
        this.drawBounds = new Rect();
        this.startBounds = new Rect();
        this.endBounds = new Rect();
        this.currentBounds = new Rect();
        this.dirty = false;
        this.lastSampleSize = -1;
        this.decoded = false;
        this.sizeFlag = null;
        this.currentAlpha = 255;
        this.animDelay = 0L;
        this.animateBounds = false;
        this.animateOffset = false;
        this.animateInset = false;
        this.animateCropY = false;
        this.animateCropX = false;
        this.animateAlpha = false;
        this.animateOrientation = 0;
        this.albumPath = null;
        this.folderPath = null;
        this.thumbnailKey = null;
        this.previewPath = null;
        this.exifPath = null;
        this.cachePath = null;
        this.mimeKey = null;
        this.tagList = null;
        this.lastError = null;
        this.alternatePath = null;
        this.displayKey = null;
        this.sortKey = null;
        this.cachedVideoFlag = null;
        this.rawPath = null;
        this.drawMatrix = new Matrix();
        this.inverseMatrix = new Matrix();
        this.sizePoint = new Point();
        this.recycled = false;
        this.loadTime = 0L;
        this.statusText = "";
        this.listeners = new ArrayList();
        this.pinned = false;
        this.measured = false;
        this.textLayout = null;
        this.highlighted = false;
        this.rotationCache = null;
        this.visible = false;
        this.videoFlag = null;
        this.animatedFlag = null;
        // Starts as TRUE so the first qualifying getBitmap call can try a frame decode.
        this.loadable = Boolean.TRUE;
        this.loadTask = null;
    }

    public int getRotation() {
        return this.rotationOverride != null ? this.rotationOverride : this.rotation;
    }

    public int getExifOrientation() {
        // Reads the raw rotation field, not getRotation(), so rotationOverride has no effect here.
        // For rotation 0, 9, 1 or 3 it returns cropY; for any other value, such as 6, it returns
        // cropX.
        boolean unrotated = this.rotation == 0 || this.rotation == 9 || this.rotation == 1 || this.rotation == 3;
        return unrotated ? this.cropY : this.cropX;
    }

    public StorageFile getFileSource() {
        // A null or empty path yields null without touching storage.
        if (this.path != null && !this.path.isEmpty()) {
            String basePath = this.path;
            int suffixLength = AppUtils.getSuffixLength(basePath);
            // The suffix is cut first, then one trailing underscore (char code 95). For example,
            // with a suffix length of 2, "dir/pic_01" becomes "dir/pic_" and then "dir/pic".
            if (suffixLength > 0) {
                basePath = basePath.substring(0, basePath.length() - suffixLength);
                if (basePath.length() > 0 && basePath.charAt(basePath.length() - 1) == 95) {
                    basePath = basePath.substring(0, basePath.length() - 1);
                }
            }

            // The trimmed path goes through AppUtils.resolveFile before its absolute form is
            // handed to StorageFile.forPath.
            return StorageFile.forPath(AppUtils.resolveFile(new File(basePath)).getAbsolutePath(), AppGlobals.appContext);
        } else {
            return null;
        }
    }

    public int getZoomSteps() {
        return this.zoomLevel > 0 ? this.zoomSteps : AppGlobals.defaultZoomSteps;
    }

    public float getOffsetX() {
        return this.zoomLevel > 0 ? this.offsetX : 0.0F;
    }

    public float getOffsetY() {
        return this.zoomLevel > 0 ? this.offsetY : 0.0F;
    }

    public int getSampleSize() {
        // Returns the per-item zoomLevel when positive, else the global default. isZoomable is
        // true exactly when this returns a positive value.
        return this.zoomLevel > 0 ? this.zoomLevel : AppGlobals.defaultZoomLevel;
    }

    public int getEffectiveRotation() {
        // A set rotationCache wins; otherwise rotationOverride, then rotation, via getRotation.
        return this.rotationCache == null ? this.getRotation() : this.rotationCache;
    }

    public StorageFile createSource(String filePath) {
        // A true result from isDirectAccessPath wins over type, so such paths always become a RawFile.
        if (MyFolderPermissionsHelper.isDirectAccessPath(filePath)) {
            return new RawFile(filePath);
        } else if (this.type == 0) {
            return StorageFile.forPath(filePath, AppGlobals.appContext);
        } else {
            // The provider record is looked up by albumIndex. When none is found, or the type is
            // neither 0 nor 3, the result is null.
            if (this.type == 3) {
                ImageDatabaseHelper.PhotoInfo summary;
                if ((summary = AppGlobals.databaseHelper.getCloudProvider(this.albumIndex)) == null) {
                    return null;
                } else {
                    return new NetworkFile(filePath, summary.description, summary.cameraMake, summary.title, this.index);
                }
            } else {
                return null;
            }
        }
    }

    public String getThumbnailPath() {
        // albumId is reduced to a flag: any nonzero id passes true.
        return AppUtils.buildThumbnailPath(this.albumIndex, this.index, this.path, this.albumId != 0L, this.orientation, this.sourceUri);
    }

    public int getIndex() {
        return this.index;
    }

    public String getUri() {
        return this.path;
    }

    public StorageFile getSource(boolean useOriginal) {
        // For type 0, the thumbnail path is built up front because two of the three outcomes use
        // it.
        if (this.type == 0) {
            String thumbnail = AppUtils.buildThumbnailPath(this.albumIndex, this.index, this.path, this.albumId != 0L, this.orientation, this.sourceUri);
            // A nonzero albumId always reads the thumbnail path as a RawFile, whatever useOriginal
            // is.
            if (this.albumId != 0L) {
                return new RawFile(thumbnail);
            } else {
                // The thumbnail path is used only when orientation is 1 and useOriginal is false.
                // Otherwise the original path is used.
                return this.orientation != 1 || useOriginal ? StorageFile.forPath(this.path, AppGlobals.appContext) : StorageFile.forPath(thumbnail, AppGlobals.appContext);
            }
        } else if (this.type == 3) {
            ImageDatabaseHelper.PhotoInfo summary;
            if ((summary = AppGlobals.databaseHelper.getCloudProvider(this.albumIndex)) == null) {
                return null;
            } else {
                return new NetworkFile(this.path, summary.description, summary.cameraMake, summary.title, this.index);
            }
        } else {
            // Unlike createSource, any type other than 0 or 3 still gets a StorageFile for the
            // path here.
            return StorageFile.forPath(this.path, AppGlobals.appContext);
        }
    }

    public int getSwappedRotation() {
        // This is the counterpart of getExifOrientation. For the same rotation it returns the
        // other crop field, so the pair always splits cropX and cropY between them.
        boolean unrotated = this.rotation == 0 || this.rotation == 9 || this.rotation == 1 || this.rotation == 3;
        return unrotated ? this.cropX : this.cropY;
    }

    public boolean isFlagged() {
        // Reports the animateCropX channel flag. resetAnimation clears that flag to false.
        return this.animateCropX;
    }

    public boolean isSelected() {
        return this.selected;
    }

    public boolean isVideo() {
        // Computed once, so later changes to extension are not seen.
        if (this.videoFlag == null) {
            this.videoFlag = AppGlobals.getFileTypeCode(AppUtils.getFileExtension(this.extension)) == 4;
        }

        return this.videoFlag;
    }

    // Keeps its own cached result, apart from isVideo()'s, so each answers from its own input.
    public boolean isVideoPath(String filePath) {
        if (filePath == null) {
            return false;
        } else {
            // The first non-null filePath fixes the cached answer, and later calls return it
            // whatever path they pass. A null path returns false without filling the cache.
            if (this.cachedVideoFlag == null) {
                this.cachedVideoFlag = AppGlobals.getFileTypeCode(AppUtils.getFileExtension(filePath)) == 4;
            }

            return this.cachedVideoFlag;
        }
    }

    public boolean isZoomable() {
        // True when either the item or the global default has a positive zoom level.
        return this.zoomLevel > 0 || AppGlobals.defaultZoomLevel > 0;
    }

    public boolean isCropped() {
        return this.zoomLevel > 0;
    }

    public boolean isAnimated() {
        if (this.animatedFlag == null) {
            this.animatedFlag = AppGlobals.getFileTypeCode(AppUtils.getFileExtension(this.extension)) == 18;
        }

        return this.animatedFlag;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
        if (selected) {
            // Selecting draws a fresh id from AppGlobals.nextId(). Deselecting leaves the previous
            // id in place.
            this.animateOrientation = AppGlobals.nextId();
        }

    }

    public void setRotationOverride(int rotationOverride) {
        this.rotationOverride = rotationOverride;
    }

    public void setZoomSteps(int zoomSteps) {
        this.zoomSteps = zoomSteps;
    }

    @Override
    public int getAlpha() {
        return this.alpha;
    }

    public void setOffsetX(float offsetX) {
        this.offsetX = offsetX;
    }

    @Override
    public void setAnimateBounds(boolean animating) {
        // Sets only the running flag that animate checks first. The per-channel flags such as
        // animateBounds are untouched.
        this.animating = animating;
    }

    public void setOffsetY(float offsetY) {
        this.offsetY = offsetY;
    }

    @Override
    public int getSortIndex() {
        return this.albumIndex;
    }

    public void setZoomLevel(int zoomLevel) {
        this.zoomLevel = zoomLevel;
    }

    @Override
    public void setTargetBottom(int targetBottom) {
        this.targetBottom = targetBottom;
    }

    public void setRotationCache(int rotationCache) {
        this.rotationCache = rotationCache;
    }

    @Override
    public void setAnimateCropX(boolean animateCropX) {
        this.animateCropX = animateCropX;
    }

    @Override
    public void setAnimStartTime(long animStartTime) {
        this.animStartTime = animStartTime;
    }

    @Override
    public void resetAnimation() {
        // Stops the run first, then writes the end value of every armed channel.
        this.animating = false;
        // The bounds and inset channels both end on endBounds.
        if (this.animateBounds) {
            this.drawBounds.set(this.endBounds);
        }

        // The offset channel ends on startScale, which is the end value animate interpolates
        // currentAlpha toward.
        if (this.animateOffset) {
            this.currentAlpha = this.startScale;
        }

        if (this.animateInset) {
            this.drawBounds.set(this.endBounds);
        }

        if (this.animateCropY) {
            this.alpha = this.endAlpha;
        }

        // Both crop offsets land exactly on targetBottom.
        if (this.animateCropX) {
            this.cropOffsetY = this.targetBottom;
            this.cropOffsetX = this.targetBottom;
        }

        // Every channel flag is cleared, animateAlpha included. A later animate call changes
        // nothing until channels and animating are armed again.
        this.animateCropY = false;
        this.animateBounds = false;
        this.animateOffset = false;
        this.animateInset = false;
        this.animateCropX = false;
        this.animateAlpha = false;
    }

    @Override
    public void setStartOffsetY(int startOffsetY) {
        this.startOffsetY = startOffsetY;
    }

    @Override
    public boolean animate(ListAnimator animator, long time) {
        if (this.animating) {
            // Elapsed time after the delay is taken as a fraction of duration. For example, start
            // 1000, delay 100, duration 400 and time 1300 give 200 / 400 = 0.5. With a zero
            // duration, any positive elapsed time divides to infinity and snaps to the end.
            float progress = (float) (time - this.animStartTime - this.animDelay) / (float) this.animDuration;
            // Still inside the delay: nothing is written, but true keeps the caller ticking.
            if (progress < 0.0F) {
                return true;
            }

            // Only a value strictly above 1 ends the run. At exactly 1.0 the channels are
            // interpolated once more, and the next tick resets.
            if (progress > 1.0F) {
                this.resetAnimation();
                this.animating = false;
                return false;
            }

            // One eased value drives every channel except the crop channel below.
            float interpolation = animator.interpolator.getInterpolation(progress);
            if (this.animateBounds) {
                // Each edge moves linearly from currentBounds to endBounds, and the int cast
                // truncates. For example, left 0 to 100 at 0.25 gives 25.
                this.drawBounds.left = (int) ((float) (this.endBounds.left - this.currentBounds.left) * interpolation + (float) this.currentBounds.left);
                this.drawBounds.top = (int) ((float) (this.endBounds.top - this.currentBounds.top) * interpolation + (float) this.currentBounds.top);
                this.drawBounds.bottom = (int) ((float) (this.endBounds.bottom - this.currentBounds.bottom) * interpolation + (float) this.currentBounds.bottom);
                this.drawBounds.right = (int) ((float) (this.endBounds.right - this.currentBounds.right) * interpolation + (float) this.currentBounds.right);
            }

            if (this.animateOffset) {
                // currentAlpha moves from startAlpha toward startScale.
                this.currentAlpha = (int) ((float) this.startAlpha + (float) (this.startScale - this.startAlpha) * interpolation);
            }

            if (this.animateInset) {
                // The inset is half the end width times what remains. For example, width 200 at
                // interpolation 0.5 gives 50 per side. The same amount is applied vertically, and
                // at interpolation 0 the width collapses to zero.
                float inset = ((float) this.endBounds.right - (float) this.endBounds.left) * (1.0F - interpolation) / 2.0F;
                this.drawBounds.set(this.endBounds);
                this.drawBounds.inset((int) inset, (int) inset);
            }

            if (this.animateCropY) {
                // alpha moves from startOffsetY toward endAlpha.
                this.alpha = (int) ((float) this.startOffsetY + (float) (this.endAlpha - this.startOffsetY) * interpolation);
            }

            if (this.animateCropX) {
                // interpolation is overwritten here by the overshoot and anticipate curves. This
                // block must therefore stay last, or any channel after it would use the wrong
                // curve.
                interpolation = animator.overshootInterpolator.getInterpolation(progress);
                this.cropOffsetY = (int) ((float) this.startLeft + (float) (this.targetBottom - this.startLeft) * interpolation);
                interpolation = animator.anticipateInterpolator.getInterpolation(progress);
                this.cropOffsetX = (int) ((float) this.startLeft + (float) (this.targetBottom - this.startLeft) * interpolation);
            }
        }

        return this.animating;
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    @Override
    public void setCropOffsetY(int cropOffsetY) {
        this.cropOffsetY = cropOffsetY;
    }

    /**
     * The cloud provider (CloudProvider _ID) a cloud item belongs to.
     */
    @Override
    public int getCloudProviderId() {
        return this.albumIndex;
    }

    @Override
    public int getDataSourceType() {
        return this.type;
    }

    @Override
    public boolean isAnimating() {
        return this.animating;
    }

    @Override
    public void setAnimateCropY(boolean animateCropY) {
        this.animateCropY = animateCropY;
    }

    @Override
    public void setEndAlpha(int endAlpha) {
        this.endAlpha = endAlpha;
    }

    @Override
    public void setCropOffsetX(int cropOffsetX) {
        this.cropOffsetX = cropOffsetX;
    }

    @Override
    public void setStartLeft(int startLeft) {
        this.startLeft = startLeft;
    }

    @Override
    public void setAnimDuration(int animDuration) {
        this.animDuration = (long) animDuration;
    }

    public Bitmap getBitmap() {
        String thumbnailSource;
        String key;
        int count;
        // Album and folder items read albumSource or folderSource, so the matching field must be
        // non-null. An album with a zero counter and a null key falls back to a null key and count
        // 0.
        if (this.itemType == ItemType.ALBUM) {
            if (this.albumSource.counter != 0) {
                key = this.albumSource.getKey();
                count = this.albumSource.getItemCount();
            } else if (this.albumSource.getKey() != null) {
                key = this.albumSource.getKey();
                count = this.albumSource.getItemCount();
            } else {
                key = null;
                count = 0;
            }

            thumbnailSource = key;
        } else if (this.itemType == ItemType.FOLDER) {
            key = this.folderSource.getKey();
            count = this.folderSource.getItemCount();
            thumbnailSource = key;
        } else if (this.itemType == ItemType.IMAGE) {
            // Image items use the path as key and index as count. The frame source is the
            // thumbnail path, not the key.
            key = this.getUri();
            count = this.getIndex();
            thumbnailSource = this.getThumbnailPath();
        } else {
            thumbnailSource = key = null;
            count = 0;
        }

        Bitmap bitmap;
        // A frame is tried only when the key is judged a video, loadable is still true, both crop
        // dimensions are at most 1500 and the global switch is on. A null key fails the first
        // test.
        if (this.isVideoPath(key) && this.loadable.booleanValue() && this.cropX <= 1500 && this.cropY <= 1500 && AppGlobals.animatedThumbnailsEnabled) {
            bitmap = this.loadThumbnail(thumbnailSource);
        } else {
            bitmap = null;
        }

        // A null frame, whether skipped, timed out or failed, falls back to the session helper,
        // which is given this item as its listener.
        return bitmap == null ? AppGlobals.sessionHelper.getBitmap(key, count, this, com.evsario.photo.Utils.getThumbnailOptions()) : bitmap;
    }

    public Bitmap getCachedBitmap(HashMap bitmapCache) {
        // The lookup locks the map itself, so containsKey and get see the same state against other
        // code synchronizing on it. The result is null both when the path is absent and when it
        // maps to null.
        synchronized (bitmapCache) {
            if (bitmapCache.containsKey(this.path)) {
                Bitmap bitmap = (Bitmap) bitmapCache.get(this.path);
                return bitmap;
            }
        }

        return null;
    }

    public int getWidth() {
        // Uses getRotation(), so rotationOverride counts but rotationCache does not. For rotation
        // 0, 9, 1 or 3 the width is sizePoint.y; otherwise it is sizePoint.x.
        boolean unrotated = this.getRotation() == 0 || this.getRotation() == 9 || this.getRotation() == 1 || this.getRotation() == 3;
        return unrotated ? this.sizePoint.y : this.sizePoint.x;
    }

    public int getHeight() {
        boolean unrotated = this.getRotation() == 0 || this.getRotation() == 9 || this.getRotation() == 1 || this.getRotation() == 3;
        return unrotated ? this.sizePoint.x : this.sizePoint.y;
    }

    public boolean isHidden() {
        return this.hidden;
    }

    /**
     * getBitmap branches on this value to choose between image, albumSource and folderSource data.
     */
    public enum ItemType {
        IMAGE,
        ALBUM,
        FOLDER
    }
}
