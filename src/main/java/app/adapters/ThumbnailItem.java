/*
 * Holds the state of one gallery cell, which may be an image, an album or a folder: row data,
 * per-item display overrides, animation values and thumbnail loading. The kind decides where a
 * path comes from. currentPath and loadThumbnail read albumSource or folderSource for albums and
 * folders, and use buildPath for images. loadThumbnail first tries a frame from a
 * GifAnimationThread and otherwise falls back to AppSettings.sessionHelper.getBitmap. getDrawable
 * loads an animated Drawable asynchronously and has the view redraw when it arrives. An animation
 * runs when a caller sets start and target values, channel flags, a start time and a duration,
 * then calls animateStep on each frame until it returns false.
 */
package app.adapters;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.StaticLayout;
import android.view.View;

import com.evsario.photo.AnimationParams;
import com.evsario.photo.AppSettings;
import com.evsario.photo.MediaMetadata;
import com.evsario.photo.Utils;
import com.jag.universalstorage.MyFolderPermissionsHelper;

import app.data.BitmapLoader;
import app.data.GifAnimationThread;
import app.database.ImageDatabaseHelper;

import animation.AnimationTarget;
import com.evsario.photo.BitmapRequestListener;
import app.storage.StorageFile;
import app.storage.RawFile;
import app.storage.NetworkFile;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

/**
 * After deserialization, transient fields hold null, zero or false rather than their initializers.
 * The rects, matrices, lists and bitmapsEnabled must therefore be set again before use.
 * For a media item read from the Image table (ImageDatabase.loadImagesFromQuery): index = _ID,
 * path = FullPath, label = Folder, mimeName = ImageName, dateAdded = DatePhotoTaken, dateTaken =
 * LastModifiedDate, lastModified = Rating, levelValue = IsFavorite, widthValue/heightValue =
 * Width/Height, fileSize = Size, itemType = Orientation, widthPx = IsVideo, rotation = IsProtected,
 * pathTag = ProtectedUniqueId, archiveId = DeleteDate, storageType = DataSourceType, folderId =
 * CloudProviderId, uniqueCloudId = CloudUniqueId, sourceKind = NumberOfViews, title = ImageName
 * (as mimeName), cachedName/cachedPath = Title/Descrption, scaleY/scaleX =
 * Latitude/Longitude, hidden = IsHiddenFile; sortOrder is the order in which items were selected.
 */
public class ThumbnailItem extends CachedFlagsBase implements AnimationTarget, Serializable, BitmapRequestListener {
    public int groupIndex;
    /**
     * Read only when kind is ALBUM; currentPath and loadThumbnail dereference it without a null
     * check in that case.
     */
    public transient SerializableItem albumSource;
    /**
     * Read only when kind is FOLDER, and dereferenced directly there.
     */
    public transient ListItem folderSource;
    public String description;
    public transient boolean animating;
    public transient long animStartTime;
    public transient long animDuration;
    public transient long updateStamp;
    /**
     * Filled on first use by isAnimatedGif; being transient, it is null again after
     * deserialization and gets recomputed.
     */
    transient Boolean cachedIsGif;
    public long id;
    public String title;
    public long dateTaken;
    public long dateAdded;
    public long lastModified;
    /**
     * Starts at -1; buildPath, getSource and getDisplayPath pass it on to Utils and NetworkFile.
     */
    public int index = -1;
    /**
     * getFileSource returns null when this is null or empty.
     */
    public String path = "";
    public String mimeName = "";
    public int widthValue = 0;
    public int heightValue = 0;
    /**
     * Each time setSelected turns this true, sortOrder takes a new number.
     */
    private boolean selected = false;
    /**
     * When null, getEffectiveType falls back to itemType; only setOverrideType assigns it, and
     * nothing in this class clears it.
     */
    private Integer overrideType = null;
    /**
     * Gates the per-item settings: above 0, getLevel, getOverrideRows, getZoomX and getZoomY
     * answer from this item. Otherwise they use AppSettings defaults, and zoom becomes 0.
     */
    private int overrideCount;
    private int overrideValue;
    private float zoomX;
    private float zoomY;
    public transient ArrayList children = new ArrayList();
    public MediaType kind = MediaType.IMAGE;
    public boolean hidden = false;
    public transient boolean isLoaded = false;
    public transient int lastReloadCount = 0;
    public int storageType = 0;
    public int itemType;
    public String typeLabel = "";
    public int folderId = 0;
    /**
     * The cloud's own id for a cloud item (the Image row's CloudUniqueId).
     */
    public String uniqueCloudId;
    /**
     * Set by CloudThumbnailCache for a cloud item that already has a stored thumbnail.
     */
    public transient boolean pinned;
    public transient Rect cropRect = new Rect();
    public transient Rect boundsRect = new Rect();
    public transient Rect clipRect = new Rect();
    /**
     * animateStep writes this rect: for animRect it interpolates between endRect and startRect,
     * and for animInset it shrinks a copy of startRect.
     */
    public transient Rect drawRect = new Rect();
    public transient Rect zoomRect = new Rect();
    /**
     * Reached when the interpolated value is 1 (endRect when it is 0). For example, start.left
     * 100, end.left 0 and t 0.25 give drawRect.left 25.
     */
    public transient Rect startRect = new Rect();
    public transient Rect endRect = new Rect();
    public Float scaleX;
    public Float scaleY;
    public transient boolean pendingLoad = false;
    public transient int cacheIndex = -1;
    public transient boolean animFlag = false;
    public transient Boolean cachedBool = null;
    /**
     * Opaque by default; animateStep and resetAnimation only change it while animAlpha is set.
     */
    public transient int alphaValue = 255;
    /**
     * Subtracted from the elapsed time in animateStep, so progress stays negative and the cell
     * waits until the delay has passed.
     */
    public transient long animDelay = 0;
    public transient boolean animRect = false;
    public transient boolean animAlpha = false;
    public transient boolean animInset = false;
    public transient boolean animBottom = false;
    public transient boolean animRotate = false;
    public transient boolean animDone = false;
    public transient int sortOrder = 0;
    public transient String cacheKeyA = null;
    public transient String cacheKeyB = null;
    public transient String cacheKeyC = null;
    public transient String cacheKeyD = null;
    public transient String cacheKeyE = null;
    public transient String cacheKeyF = null;
    public transient String cacheKeyG = null;
    public transient String cacheKeyH = null;
    public transient String cacheKeyI = null;
    public transient String cacheKeyJ = null;
    public transient String cacheKeyK = null;
    public transient String cacheKeyL = null;
    public transient Boolean cachedIsVideo = null;
    public transient String cacheKeyM = null;
    public transient String cacheKeyN = null;
    public transient String cacheKeyO = null;
    /**
     * animateStep moves alphaValue from alphaStart toward alphaTarget; resetAnimation jumps
     * straight to alphaTarget.
     */
    public transient int alphaStart;
    public transient int alphaTarget;
    public transient Matrix imageMatrix = new Matrix();
    public transient Matrix drawMatrix = new Matrix();
    /**
     * Read by getDisplayWidth and getDisplayHeight, which swap x and y for some effective types.
     */
    public transient Point sizePoint = new Point();
    public transient boolean needsRedraw = false;
    public transient long lastUpdate = 0;
    public transient String label;
    public transient String tagLabel = "";
    public final transient ArrayList listeners = new ArrayList();
    public transient boolean measured = false;
    public transient boolean layoutDone = false;
    /**
     * Assigned through setLeftTarget; animateStep uses it as the starting value of the bottom
     * animation.
     */
    public transient int topStart;
    /**
     * The shared starting value for both rightValue and leftValue when the rotate channel
     * animates.
     */
    public transient int rightStart;
    public transient int rightTarget;
    public transient int bottomTarget;
    public transient MediaMetadata thumbLoader;
    public transient int rightValue;
    public transient int bottomValue;
    public transient int leftValue;
    public transient int layoutX;
    public transient int layoutY;
    public Integer exifRotation;
    public int rotation;
    public int sourceKind;
    public int sortRank;
    public long archiveId;
    transient Boolean cachedIsVideoFlag = null;
    public Integer levelValue;
    /**
     * A boxed Boolean that loadBitmap and loadThumbnail unbox, so it must be non-null before they
     * run. loadBitmap sets it false once the loader reports a non-animated file, which turns the
     * frame path off.
     */
    transient Boolean bitmapsEnabled = true;
    /**
     * True while an async drawable load is outstanding, so getDrawable does not start a second
     * one.
     */
    transient boolean requested = false;
    /**
     * Set once a load for the current key has finished, even with a null result, so a failed load
     * is not retried until the key changes.
     */
    transient boolean drawableSet = false;
    transient GifAnimationThread loader = null;
    /**
     * The path the current drawable or pending request belongs to; a different path in getDrawable
     * discards the old drawable.
     */
    transient String lastDrawableKey = null;
    transient Drawable drawable = null;
    public transient boolean busy;
    public int widthPx;
    public transient boolean showText = false;
    transient Boolean cachedIsImage = null;
    public transient String cachedName;
    public transient String cachedPath;
    public String pathTag;
    public transient StaticLayout textLayout = null;
    /**
     * When set, takes precedence over both overrideType and itemType in getRotationOrType.
     */
    public transient Integer overrideRotation = null;
    public transient Boolean cachedFlagL;

    public static boolean hasDefaultLevel() {
        // Reports whether the global default level is in use, ignoring this item's own
        // overrideCount.
        return AppSettings.defaultOverrideCount > 0;
    }

    // For types 0, 9, 1 and 3 the stored width and height are swapped.
    public int getDisplayWidth() {
        // Uses getEffectiveType, so an override also swaps. For example, sizePoint (400, 300) with
        // effective type 1 gives width 300.
        return ((getEffectiveType() == 0 || getEffectiveType() == 9 || getEffectiveType() == 1 || getEffectiveType() == 3) ? sizePoint.y : sizePoint.x);
    }

    public int getDisplayHeight() {
        return ((getEffectiveType() == 0 || getEffectiveType() == 9 || getEffectiveType() == 1 || getEffectiveType() == 3) ? sizePoint.x : sizePoint.y);
    }

    public boolean isSelected() {
        return this.selected;
    }

    public String getDisplayPath() {
        // Local items (storageType 0) return the raw path; any other storage type is formatted by
        // Utils.formatStoragePath together with index and folderId.
        return (this.storageType != 0 ? Utils.formatStoragePath(this.path, this.index, this.folderId, false) : this.path);
    }

    public int getEffectiveType() {
        return (this.overrideType != null ? this.overrideType : this.itemType);
    }

    public int getNaturalWidth() {
        // Unlike getDisplayWidth, this reads the stored widthValue and heightValue and the raw
        // itemType, ignoring setOverrideType. For example, 4000x3000 with itemType 3 gives 3000.
        return ((this.itemType == 0 || this.itemType == 9 || this.itemType == 1 || this.itemType == 3) ? this.heightValue : this.widthValue);
    }

    /**
     * Strips the suffix that Utils.getSuffixLength reports, plus one '_' left before it, then
     * resolves the rest through Utils.resolveFile. For example, if the suffix length of a path
     * ending "_abcd" is 4, both "abcd" and the '_' are removed.
     */
    public StorageFile getFileSource() {
        String str = this.path;
        if (str != null && !str.isEmpty()) {
            int suffixLength = Utils.getSuffixLength(str);
            if (suffixLength > 0) {
                str = str.substring(0, str.length() - suffixLength);
                // The length check keeps charAt from failing when the suffix took up the whole
                // string.
                if (str.length() > 0 && str.charAt(str.length() - 1) == '_')
                    str = str.substring(0, str.length() - 1);
            }
            return StorageFile.forPath(Utils.resolveFile(new File(str)).getAbsolutePath(), AppSettings.appContext);
        }
        return null;
    }

    public int getOverrideRows() {
        // Falls back to AppSettings.defaultOverrideValue when this item has no override count,
        // even if overrideValue was set.
        return (this.overrideCount > 0 ? this.overrideValue : AppSettings.defaultOverrideValue);
    }

    public float getZoomX() {
        return (this.overrideCount > 0 ? this.zoomX : 0.0F);
    }

    public float getZoomY() {
        return (this.overrideCount > 0 ? this.zoomY : 0.0F);
    }

    public int getLevel() {
        return (this.overrideCount > 0 ? this.overrideCount : AppSettings.defaultOverrideCount);
    }

    public int getRotationOrType() {
        // Precedence is overrideRotation, then overrideType, then itemType.
        return (this.overrideRotation == null ? getEffectiveType() : this.overrideRotation);
    }

    /**
     * Paths that MyFolderPermissionsHelper treats as directly accessible become a RawFile whatever
     * the storage type. Otherwise 0 opens locally and 3 looks up the cloud provider by folderId.
     * Every other storage type, or a missing provider, gives null.
     */
    public StorageFile getSourceFor(String targetPath) {
        if (MyFolderPermissionsHelper.isDirectAccessPath(targetPath)) {
            return new RawFile(targetPath);
        }
        if (this.storageType == 0) {
            return StorageFile.forPath(targetPath, AppSettings.appContext);
        }
        if (this.storageType == 3) {
            ImageDatabaseHelper.PhotoInfo photoInfo = AppSettings.storageHelper.getCloudProvider(this.folderId);
            if (photoInfo == null)
                return null;
            return new NetworkFile(targetPath, photoInfo.description, photoInfo.cameraMake, photoInfo.title, this.index);
        }
        return null;
    }

    public String buildPath() {
        // The archived flag is archiveId != 0; rotation and pathTag also go into the built path.
        return Utils.buildFilePath(this.folderId, this.index, this.path, (archiveId != 0), this.rotation, this.pathTag);
    }

    public int getIndex() {
        return this.index;
    }

    public String getPath() {
        return this.path;
    }

    /**
     * For local items an archived item opens the built path as a RawFile, and rotation 1 with
     * useFull false opens the built path. Otherwise the original path is opened. For example,
     * rotation 1 and archiveId 0 give the built path for getSource(false) and the original path
     * for getSource(true). Storage type 3 needs its provider row, and other types open the path
     * directly.
     */
    public StorageFile getSource(boolean useFull) {
        if (this.storageType == 0) {
            String resolved = Utils.buildFilePath(this.folderId, this.index, this.path, (archiveId != 0), this.rotation, this.pathTag);
            if (this.archiveId != 0)
                return new RawFile(resolved);
            if (this.rotation == 1 && !useFull)
                return StorageFile.forPath(resolved, AppSettings.appContext);
            return StorageFile.forPath(this.path, AppSettings.appContext);
        } else if (this.storageType == 3) {
            ImageDatabaseHelper.PhotoInfo photoInfo = AppSettings.storageHelper.getCloudProvider(this.folderId);
            if (photoInfo == null)
                return null;
            return new NetworkFile(this.path, photoInfo.description, photoInfo.cameraMake, photoInfo.title, this.index);
        } else
            return StorageFile.forPath(this.path, AppSettings.appContext);
    }

    public int getNaturalHeight() {
        // Mirror of getNaturalWidth, using the stored values and the raw itemType.
        return ((this.itemType == 0 || this.itemType == 9 || this.itemType == 1 || this.itemType == 3) ? this.widthValue : this.heightValue);
    }

    public boolean isRotateAnimating() {
        return this.animRotate;
    }

    public boolean isChecked() {
        return this.selected;
    }

    public boolean isVideo() {
        // cachedIsVideo is kept apart from isImageFile's cache, so each answers from its own input.
        if (this.cachedIsVideo == null)
            this.cachedIsVideo = AppSettings.getMediaType(Utils.getExtension(this.mimeName)) == 4;
        return this.cachedIsVideo;
    }

    /**
     * The first non-null filePath fixes the cached answer, and later calls with any other path
     * return it unchanged; a null path returns false without caching.
     */
    public boolean isImageFile(String filePath) {
        if (filePath == null)
            return false;
        if (this.cachedIsImage == null)
            this.cachedIsImage = AppSettings.getMediaType(Utils.getExtension(filePath)) == 4;
        return this.cachedIsImage;
    }

    public boolean hasLevel() {
        // True when either this item or the global default has a count above 0.
        return this.overrideCount > 0 || AppSettings.defaultOverrideCount > 0;
    }

    public boolean hasOverride() {
        return this.overrideCount > 0;
    }

    public boolean isCachedVideo() {
        // Has its own cache, computed from mimeName like isVideo but compared with a different
        // type number.
        if (this.cachedIsVideoFlag == null)
            this.cachedIsVideoFlag = AppSettings.getMediaType(Utils.getExtension(this.mimeName)) == 18;
        return this.cachedIsVideoFlag;
    }

    @Override
    public int getBottomValue() {
        return this.bottomValue;
    }

    public boolean isAnimatedGif() {
        // Compares with the same type number that getDrawable tests on currentPath.
        if (this.cachedIsGif == null)
            this.cachedIsGif = AppSettings.getMediaType(Utils.getExtension(this.mimeName)) == 6;
        return this.cachedIsGif;
    }

    @Override
    public void setAnimating(boolean value) {
        this.animating = value;
    }

    @Override
    public int getFolderId() {
        return this.folderId;
    }

    public void setSelected(boolean value) {
        this.selected = value;
        // Each selection takes a fresh number from AppSettings.getNextId, and deselecting leaves
        // sortOrder as it was.
        if (this.selected)
            this.sortOrder = AppSettings.nextId();
    }

    @Override
    public void setRightTarget(int value) {
        this.rightTarget = value;
    }

    public void setOverrideType(int value) {
        this.overrideType = value;
    }

    public void setOverrideValue(int value) {
        this.overrideValue = value;
    }

    @Override
    public void setRotateAnim(boolean value) {
        this.animRotate = value;
    }

    public void setZoomX(float x) {
        this.zoomX = x;
    }

    @Override
    public void setAnimStartTime(long time) {
        this.animStartTime = time;
    }

    public void setZoomY(float y) {
        this.zoomY = y;
    }

    @Override
    public void resetAnimation() {
        // Snaps each enabled channel to the value interpolation 1 would give and then clears every
        // channel flag. The rect and inset channels return to startRect, and the rotate channel
        // sets both rightValue and leftValue to rightTarget. A caller must set the flags again
        // before the next animation.
        this.animating = false;
        if (this.animRect)
            this.drawRect.set(this.startRect);
        if (this.animAlpha)
            this.alphaValue = this.alphaTarget;
        if (this.animInset)
            this.drawRect.set(this.startRect);
        if (this.animBottom)
            this.bottomValue = this.bottomTarget;
        if (this.animRotate) {
            this.rightValue = this.rightTarget;
            this.leftValue = this.rightTarget;
        }
        this.animBottom = false;
        this.animRect = false;
        this.animAlpha = false;
        this.animInset = false;
        this.animRotate = false;
        this.animDone = false;
    }

    public void setOverrideCount(int value) {
        this.overrideCount = value;
    }

    @Override
    public void setLeftTarget(int value) {
        // Stores into topStart, which animateStep uses as the starting value of the bottom
        // channel.
        this.topStart = value;
    }

    public void setOverrideRotation(int value) {
        this.overrideRotation = value;
    }

    @Override
    public boolean animateStep(AnimationParams params, long currentTime) {
        if (this.animating) {
            float progress = (float) (currentTime - this.animStartTime - this.animDelay) / this.animDuration;
            if (progress < 0.0F)
                return true;
            if (progress > 1.0F) {
                this.resetAnimation();
                this.animating = false;
                return false;
            }
            // One curve value is shared by the rect, alpha, inset and bottom channels; the rotate
            // channel evaluates its own interpolators.
            float interpolated = params.interpolator.getInterpolation(progress);
            if (this.animRect) {
                this.drawRect.left = (int) ((this.startRect.left - this.endRect.left) * interpolated + this.endRect.left);
                this.drawRect.top = (int) ((this.startRect.top - this.endRect.top) * interpolated + this.endRect.top);
                this.drawRect.bottom = (int) ((this.startRect.bottom - this.endRect.bottom) * interpolated + this.endRect.bottom);
                this.drawRect.right = (int) ((this.startRect.right - this.endRect.right) * interpolated + this.endRect.right);
            }
            if (this.animAlpha)
                this.alphaValue = (int) (this.alphaStart + (this.alphaTarget - this.alphaStart) * interpolated);
            if (this.animInset) {
                // Half the width scaled by the remaining fraction. For example, a 200-wide
                // startRect at t 0.5 is inset by 50 on each side, leaving a centered 100-wide
                // rect; at t 1 there is no inset.
                float ratio = ((float) this.startRect.right - this.startRect.left) * (1.0F - interpolated) / 2;
                this.drawRect.set(this.startRect);
                this.drawRect.inset((int) ratio, (int) ratio);
            }
            if (this.animBottom)
                this.bottomValue = (int) (this.topStart + (this.bottomTarget - this.topStart) * interpolated);
            if (this.animRotate) {
                // rightValue and leftValue travel the same range from rightStart to rightTarget
                // along two different curves; progress is overwritten only after every other
                // channel has used it.
                interpolated = params.sizeInterpolator.getInterpolation(progress);
                this.rightValue = (int) (this.rightStart + (this.rightTarget - this.rightStart) * interpolated);
                progress = params.secondarySizeInterpolator.getInterpolation(progress);
                this.leftValue = (int) (this.rightStart + (this.rightTarget - this.rightStart) * progress);
            }
        }
        // When not animating, returns false without touching any value.
        return this.animating;
    }

    @Override
    public void setBottomValue(int value) {
        this.bottomValue = value;
    }

    @Override
    public void setRightValue(int value) {
        this.rightValue = value;
    }

    @Override
    public int getStorageType() {
        return this.storageType;
    }

    @Override
    public boolean isAnimating() {
        return this.animating;
    }

    @Override
    public void setBottomAnim(boolean value) {
        this.animBottom = value;
    }

    @Override
    public void setBottomTarget(int value) {
        this.bottomTarget = value;
    }

    @Override
    public void setLeftValue(int value) {
        this.leftValue = value;
    }

    @Override
    public void setRightStart(int value) {
        this.rightStart = value;
    }

    @Override
    public void setAnimDuration(int value) {
        this.animDuration = value;
    }

    /**
     * Returns null below API 28, and for paths whose type is not 6. A drawable already held is
     * attached to target and restarted on every call. Without one, the first call starts an async
     * load and returns null; the callback later invalidates target so that the next draw finds it.
     */
    public Drawable getDrawable(View target, int position) {
        if (Build.VERSION.SDK_INT < 28)
            return null;
        String currentPath = this.currentPath();
        if (currentPath != null && AppSettings.getMediaType(Utils.getExtension(currentPath)) == 6) {
            // A new path for this cell stops the old drawable and detaches it from its view, then
            // clears the flags so that the new path can be requested.
            if (this.lastDrawableKey != null && !this.lastDrawableKey.equals(currentPath)) {
                BitmapLoader.stopAnimation(this.drawable);
                if (this.drawable != null)
                    this.drawable.setCallback(null);
                this.drawable = null;
                this.drawableSet = false;
                this.requested = false;
            }
            this.lastDrawableKey = currentPath;
            if (this.drawable != null) {
                this.drawable.setCallback(target);
                BitmapLoader.startAnimation(this.drawable);
                return this.drawable;
            }
            // Once drawableSet is true for this key, no further request is made, even if the load
            // gave null.
            if (!this.drawableSet && !this.requested) {
                this.requested = true;
                BitmapLoader.loadDrawableAsync(currentPath, position, drawable1 -> this.onDrawableLoaded(currentPath, target, drawable1));
            }
        }
        return null;
    }

    private void onDrawableLoaded(String path, View target, Drawable loadedDrawable) {
        // Cleared even for a stale result, so that a request for the newer key can go out.
        this.requested = false;
        // Drops a result whose path no longer matches, so a slow load cannot show another item's
        // image.
        if (!path.equals(this.lastDrawableKey))
            return;
        this.drawableSet = true;
        if (loadedDrawable == null)
            return;
        this.drawable = loadedDrawable;
        this.drawable.setCallback(target);
        BitmapLoader.startAnimation(this.drawable);
        target.invalidate();
    }

    // Waits up to one second for the loader thread's current frame.
    private Bitmap loadBitmap(String filePath) {
        // A failed loader's animated flag decides whether frames are still wanted; once it is
        // false, this method returns null on every call.
        if (this.loader != null && this.loader.hasFailed())
            this.bitmapsEnabled = this.loader.animated;
        if (!this.bitmapsEnabled)
            return null;
        if ((this.loader == null || this.loader.hasFailed()) && this.bitmapsEnabled) {
            // A new thread is started only when none exists or the previous one failed; otherwise
            // the running one is reused.
            this.loader = new GifAnimationThread(filePath, 1);
            this.loader.start();
        }
        try {
            if (this.loader.frameLock.tryLock(1, TimeUnit.SECONDS)) {
                Bitmap result;
                try {
                    // Read under frameLock together with the frame, so both come from the same
                    // state of the thread. A lock timeout or an exception gives null.
                    this.bitmapsEnabled = this.loader.animated;
                    result = this.loader.getCurrentFrame();
                } finally {
                    this.loader.frameLock.unlock();
                }
                return result;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private String currentPath() {
        // For an album this uses the album's metadata name only when rank is non-zero or the name
        // is non-null. Otherwise, or for a kind outside the three, the result is null and
        // getDrawable does nothing.
        if (this.kind == MediaType.ALBUM && (this.albumSource.rank != 0 || this.albumSource.getMetadataName() != null))
            return this.albumSource.getMetadataName();
        else if (this.kind == MediaType.FOLDER)
            return this.folderSource.getMetadataName();
        else if (this.kind == MediaType.IMAGE)
            return this.buildPath();
        else
            return null;
    }

    /**
     * Chooses the path and index the same way as currentPath. For an image, the raw path goes to
     * isImageFile and sessionHelper while the built path keys the frame loader.
     */
    public Bitmap loadThumbnail() {
        int sourceIndex = 0;
        String sourcePath = null;
        String thumbKey = null;
        if (this.kind == MediaType.ALBUM && this.albumSource.rank != 0) {
            sourcePath = this.albumSource.getMetadataName();
            sourceIndex = this.albumSource.getMetadataValue();
            thumbKey = sourcePath;
        } else if (this.kind == MediaType.ALBUM && this.albumSource.getMetadataName() != null) {
            sourcePath = this.albumSource.getMetadataName();
            sourceIndex = this.albumSource.getMetadataValue();
            thumbKey = sourcePath;
        } else if (this.kind == MediaType.FOLDER) {
            sourcePath = this.folderSource.getMetadataName();
            sourceIndex = this.folderSource.getMetadataValue();
            thumbKey = sourcePath;
        } else if (this.kind == MediaType.IMAGE) {
            sourcePath = this.getPath();
            sourceIndex = this.getIndex();
            thumbKey = this.buildPath();
        }
        Bitmap result = null;
        // The frame path needs stored dimensions of at most 1500 on both sides, so for example a
        // 2000x1000 item goes straight to sessionHelper; this call also fixes isImageFile's cache.
        if (this.isImageFile(sourcePath) && this.bitmapsEnabled && this.widthValue <= 1500 && this.heightValue <= 1500 && AppSettings.animatedThumbnailsEnabled)
            result = this.loadBitmap(thumbKey);
        if (result == null)
            result = AppSettings.sessionHelper.getBitmap(sourcePath, sourceIndex, this, Utils.getThumbnailOptions());
        return result;
    }

    /**
     * Keyed by path; containsKey and get run in one block synchronized on the map, so code that
     * also locks the map cannot remove the entry between them. A missing entry and a stored null
     * both return null.
     */
    public Bitmap getBitmapFromCache(HashMap lruCache) {
        Bitmap result;
        synchronized (lruCache) {
            if (!lruCache.containsKey(this.path))
                return null;
            result = (Bitmap) lruCache.get(this.path);
        }
        return result;
    }

    /**
     * Chooses whether paths come from albumSource, folderSource or this item's own path.
     */
    public enum MediaType {
        IMAGE, ALBUM, FOLDER
    }

    /**
     * The cloud provider (CloudProvider _ID) a cloud item belongs to.
     */
    @Override
    public int getCloudProviderId() {
        return this.folderId;
    }

    /**
     * 0 local, 1 Dropbox, 2 Google Drive, 3 SMB share.
     */
    @Override
    public int getDataSourceType() {
        return this.storageType;
    }

    /**
     * The film strip's cached cell rect; null until FilmStrip.computeAllRects has run over it.
     */
    public transient Rect cachedRect;

    /**
     * The Image row's Size in bytes.
     */
    public long fileSize;

    /**
     * The Image row's MediaType (the type number AppSettings.getMediaType gives the extension).
     */
    public int mediaType;

    /**
     * The Image row's InSync: 0 while the rating or tags still have to be written to the file.
     */
    public Integer inSync;

    /**
     * The Image row's MetadataProcessed.
     */
    public int metadataProcessed;

    /**
     * Set when the item was read from the Image table.
     */
    public transient boolean loadedFromDatabase;

    /**
     * The Image row's CameraMake and CameraModel.
     */
    public String cameraMake;
    public String cameraModel;
}
