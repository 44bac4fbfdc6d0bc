package com.evsario.photo;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;

import java.util.concurrent.TimeUnit;

import app.data.BitmapLoader;
import app.data.GifAnimationThread;

/**
 * Holds the source of a thumbnail image, an optional custom path and a
 * lazily loaded {@link Drawable}.
 */
public class ImageResult {
    private int sourceId = 0;

    private String sourcePath = null;

    private boolean cached = false;

    public boolean useCustomPath = false;

    /**
     * Custom path; when set, {@link #getDrawable(View, int)} decodes from it.
     */
    public String customPath = null;

    /**
     * Cached value tracking whether the source is a video.
     * Computed lazily by {@link #isVideo()}.
     */
    private Boolean videoCache = null;

    /**
     * Once a failed loader reports a non-animated source, this stays false. Neither reset nor
     * setSource restores it, so loadBitmap keeps returning null.
     */
    private Boolean isEnabled = true;

    public Boolean ignoreErrors = false;

    /**
     * Optional frame loader.
     */
    transient GifAnimationThread loader = null;
    /**
     * Decoded {@link Drawable} cached by {@link #getDrawable(View, int)}.
     */
    transient Drawable drawable = null;
    /**
     * Set once a load for the current source has finished. Cleared by
     * {@link #setSourceAndFlag} when sourcePath changes.
     */
    transient boolean drawableLoaded = false;
    /**
     * Set while a load for the current source is in flight.
     */
    transient boolean loadRequested = false;

    public ImageResult() {
    }

    public ImageResult(int id, String filePath) {
        setSourceAndFlag(id, filePath, false);
    }

    public ImageResult(int id, String filePath, boolean cached) {
        setSourceAndFlag(id, filePath, cached);
    }

    private void onDrawableLoaded(String expectedSourcePath, View view, Drawable drawable) {
        // Cleared even for a stale result, so a newer request for the current source is not
        // blocked.
        loadRequested = false;
        // Race: setSourceAndFlag may have swapped sourcePath while we
        // were waiting. The reset already cleared `drawable` & `drawableLoaded`;
        // discard whatever this stale load produced rather than caching it as ours.
        if (!expectedSourcePath.equals(getSourcePath())) return;
        drawableLoaded = true;
        // A null result still counts as loaded, so getDrawable does not retry until the path
        // changes.
        if (drawable == null) return;
        this.drawable = drawable;
        drawable.setCallback(view);
        BitmapLoader.startAnimation(this.drawable);
        view.invalidate();
    }

    // returns the loader's current frame, or null if none is available
    public Bitmap loadBitmap(String path) {

        // After a failure, a non-animated source disables further loads; an animated one is
        // retried below.
        if (loader != null && loader.hasFailed())
            isEnabled = loader.animated;

        if (!isEnabled) return null;

        // A new loader starts on the first call or after a failure.
        if ((loader == null || loader.hasFailed()) && isEnabled) {
            loader = new GifAnimationThread(path, 1);
            loader.start();
        }

        Bitmap cachedBitmap = null;

        try {
            // wait up to a second for the loader's frame
            if (loader.frameLock.tryLock(1, TimeUnit.SECONDS)) {
                try {
                    isEnabled = loader.animated;
                    cachedBitmap = loader.getCurrentFrame();
                } finally {
                    loader.frameLock.unlock();
                }
            }
        } catch (Exception e) {
            e.printStackTrace(); // typically InterruptedException
        }

        return cachedBitmap;
    }

    /**
     * Returns the cached {@link Drawable} for this result, starting an async
     * decode on the first miss. Returns null until the decode has finished,
     * below API 28, or when {@link AppSettings#isFlagC4Enabled} is off.
     */
    public Drawable getDrawable(View view, int thumbnailSize) {
        // Always null below API 28.
        if (Build.VERSION.SDK_INT < 28) return null;
        if (!AppSettings.isFlagC4Enabled) return null;
        // Resolve lazily - sourcePath may be set after construction.
        String effectivePath = getSourcePath();
        if (effectivePath == null) return null;
        // Only sources of media type 6 are decoded as drawables.
        if (AppSettings.getMediaType(Utils.getExtension(effectivePath)) != 6)
            return null;
        if (drawable != null) {
            // Refresh the callback in case another view now renders this result.
            drawable.setCallback(view);
            BitmapLoader.startAnimation(drawable);
            return drawable;
        }
        // At most one load per source path; a finished load is not repeated until setSourceAndFlag
        // changes the path.
        if (drawableLoaded || loadRequested) return null;
        loadRequested = true;
        // customPath, when set, replaces sourcePath as the decode source.
        String decodePath = customPath == null
                ? effectivePath
                : Utils.resolveCustomPath(customPath);
        // Staleness is judged on sourcePath even when customPath supplies the decode path.
        String expectedPath = effectivePath;
        final ImageResult self = this;
        BitmapLoader.loadDrawableAsync(decodePath, thumbnailSize, result ->
                self.onDrawableLoaded(expectedPath, view, result));
        return null;
    }

    public boolean isCached() {
        return cached;
    }

    public int getSourceId() {
        return sourceId;
    }

    public String getSourcePath() {
        return sourcePath;
    }

    public boolean isEnabled() {
        return isEnabled;
    }

    /**
     * @return {@code true} if this item is a video file
     */
    public boolean isVideo() {
        // Computed once. setSourceAndFlag and reset do not clear it, so the first answer sticks
        // after the path changes.
        if (videoCache == null) {
            if (getSourcePath() == null) {
                videoCache = false;
            } else {
                videoCache = AppSettings.getMediaType(Utils.getExtension(getSourcePath())) == 4;
            }
        }

        return videoCache;
    }

    /**
     * Reset this {@code ImageResult} for re-use:
     * clears the source ID, path, and cache flag.
     */
    public void reset() {
        // The cached Drawable and load flags survive. A later setSource with a non-null path drops
        // them, since null to a path counts as a change.
        sourceId = 0;
        sourcePath = null;
        cached = false;
    }

    /**
     * Update the source with a new ID and path. The cache flag is reset to {@code false}.
     *
     * @param id       new source ID
     * @param filePath new source path
     */
    public void setSource(int id, String filePath) {
        setSourceAndFlag(id, filePath, false);
    }

    /**
     * Update the source with a new ID, path, and cache flag.
     *
     * @param id       new source ID
     * @param filePath new source path
     * @param cached   new cache flag
     */
    public void setSourceAndFlag(int id, String filePath, boolean cached) {
        // Path actually changed - drop any cached decoded Drawable so the
        // next getDrawable() call loads the new source. Calls with the same
        // path keep the Drawable.
        boolean pathChanged = (sourcePath == null) ? (filePath != null) : !sourcePath.equals(filePath);
        if (pathChanged) {
            // Releases and detaches the old Drawable before dropping the reference, so it no
            // longer calls back into the previous view.
            BitmapLoader.stopAnimation(drawable);
            if (drawable != null) drawable.setCallback(null);
            drawable = null;
            drawableLoaded = false;
            loadRequested = false;
        }
        this.sourceId = id;
        this.sourcePath = filePath;
        this.cached = cached;
    }

    /**
     * Copy the source from another ImageResult.
     *
     * @param other the source {@code ImageResult}; if null, this is reset
     */
    public void copyFrom(ImageResult other) {
        if (other != null) {
            setSourceAndFlag(other.getSourceId(), other.getSourcePath(), other.isCached());
        } else {
            reset();
        }
    }

    /**
     * Configure the custom-path override for this result.
     *
     * @param enabled new value of {@link #useCustomPath}
     * @param path    new value of {@link #customPath}
     */
    public void setCustomPath(boolean enabled, String path) {
        // getDrawable checks only whether customPath is non-null, not useCustomPath. Changing the
        // path here does not drop an already cached Drawable.
        this.useCustomPath = enabled;
        this.customPath = path;
    }
}
