/*
 * Holds the data for one list or grid entry (title, counts, flags, dates, folder path) together
 * with the state of a timed animation of its offset, size and bounding rect. A caller sets the
 * start and target values, duration, start time, animating flags and running. It then calls
 * advanceAnimation each frame, which interpolates the current values until time passes the end,
 * when reset snaps them to their targets. readObject rebuilds the transient rects and metadata
 * after the default fields are read. getCustomOrderKey and getThumbnailKey derive keys from
 * itemId, expanded or folderPath.
 */
package app.adapters;

import android.graphics.Rect;

import listeners.AnimationTarget;

import com.evsario.photo.AnimationParams;
import com.evsario.photo.ImageResult;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

public class ListItem implements AnimationTarget, Serializable {
    public String title;
    public String subtitle;
    public int groupIndex;
    /**
     * Numbers of images and videos in the item; -1 marks a count not loaded yet.
     */
    public int imageCount = -1;
    public int videoCount = -1;
    /**
     * Set to -1 by the constructor; separate from currentSizeValue, which the animation and
     * setCurrentSize write.
     */
    public int currentSize;
    public int width;
    public int height;
    public int flags;
    public transient ImageResult metadata;
    public String description = null;
    public boolean selected;
    public int rank = 0;
    public transient ArrayList tags = new ArrayList();
    public final transient Object lock = new Object();
    public Date modifiedDate;
    public Boolean pinnedFlag;
    public int itemId;
    public boolean visible;
    public boolean enabled;
    public boolean checked;
    /**
     * Boxed so null can be kept apart from false; the constructor starts it null.
     */
    public Boolean favoriteFlag;
    public boolean hidden;
    public boolean expanded;
    public String folderPath;
    public boolean loaded;
    public String customKey;

    public String thumbnailKey;

    /**
     * The item's total count where one is known apart from the image and video counts; -1 if none.
     */
    public int totalCount = -1;
    /**
     * The label as last fitted to the item's width; null until the list first draws the item.
     */
    public String ellipsizedTitle;

    public transient Rect currentRect;
    public transient Rect startRect;
    public transient Rect targetRect;
    // --------------------------------------------------- Animation
    public int currentOffset;
    /**
     * Animated size written by advanceAnimation, setCurrentSize and reset.
     */
    public int currentSizeValue;
    /**
     * Uses secondarySizeInterpolator over the same start and target sizes, so it can lead or lag
     * currentSizeValue.
     */
    public int secondarySize;
    public int startOffset;
    public int startSize;
    public int targetOffset;
    public int targetSize;
    /**
     * startTime, delay and duration share the unit of the t passed to advanceAnimation.
     */
    public long startTime;
    public long duration;
    public long delay;
    public boolean running;
    public boolean sizeAnimating;
    public boolean offsetAnimating;
    public boolean rectAnimating;
    public boolean flagZ;

    public transient Rect clipRect;

    /**
     * Rects and metadata start as fresh objects, the counts and currentSize at -1, and every
     * animation flag off.
     */
    public ListItem() {
        currentRect = new Rect();
        startRect = new Rect();
        targetRect = new Rect();
        expanded = false;
        loaded = false;
        metadata = new ImageResult();
        description = null;
        selected = false;
        visible = false;
        enabled = false;
        checked = false;
        clipRect = new Rect();
        videoCount = -1;
        checked = false;
        customKey = null;
        thumbnailKey = null;

        favoriteFlag = null;
        hidden = false;

        // Animation
        currentOffset = 0;
        currentSize = -1;
        delay = 0;
        running = false;
        rectAnimating = false;
        offsetAnimating = false;
        sizeAnimating = false;
        flagZ = false;
    }

    /**
     * Deserialization skips transient fields and does not run the constructor, so the rects and
     * metadata are rebuilt here with their earlier contents lost.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        metadata = new ImageResult();
        currentRect = new Rect();
        startRect = new Rect();
        targetRect = new Rect();
        clipRect = new Rect();
    }

    /**
     * Expanded items key by itemId, folder items by path. For example, an expanded item with
     * itemId 7 gives "virtual:7", and folderPath "/a/b" gives "folder:/a/b". Anything else throws.
     */
    public String getCustomOrderKey() {
        if (expanded)
            return "virtual:" + itemId;
        else if (folderPath != null && !folderPath.equals(""))
            return "folder:" + folderPath;
        else
            throw new UnsupportedOperationException("CommonListAdapterItem.getCustomOrderKey() not implemented");
    }

    @Override
    public int getCurrentOffset() {
        return currentOffset;
    }

    @Override
    public void setRunning(boolean running) {
        this.running = running;
    }

    @Override
    public void setTargetSize(int targetSize) {
        this.targetSize = targetSize;
    }

    @Override
    public void setSizeAnimating(boolean sizeAnimating) {
        this.sizeAnimating = sizeAnimating;
    }

    @Override
    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    @Override
    public void reset() {
        // Jumps to the end state; offset, size and rect are set to their targets only if they were
        // animating.
        running = false;
        if (rectAnimating)
            currentRect.set(targetRect);
        if (offsetAnimating)
            currentOffset = targetOffset;
        if (sizeAnimating)
            currentSizeValue = targetSize;

        offsetAnimating = false;
        sizeAnimating = false;
        rectAnimating = false;
        flagZ = false;
    }

    @Override
    public void setStartOffset(int startOffset) {
        this.startOffset = startOffset;
    }

    @Override
    public boolean advanceAnimation(AnimationParams animParams, long t) {
        if (running) {
            // r is the fraction of the duration elapsed after the delay, e.g. startTime 1000,
            // delay 100, duration 200 and t 1200 give r = 0.5.
            float r = (float) ((t - startTime - delay)) / (float) duration;
            // While the delay is still pending the item stays running and its values are left as
            // they are.
            if (r < 0)
                return true;
            // Past the end, reset snaps the animating values to their targets, and false tells the
            // caller to stop.
            if (r > 1) {
                reset();
                running = false;
                return false;
            }

            // The position curve drives both rect and offset; size uses its own two curves.
            float posInterp = animParams.interpolator.getInterpolation(r);
            if (rectAnimating) {

                // Each edge moves from start to target by the eased fraction, truncated by the int
                // cast; e.g. left 0 to 100 at posInterp 0.25 gives 25.
                currentRect.left = (int) ((targetRect.left - startRect.left) * posInterp + startRect.left);
                currentRect.top = (int) ((targetRect.top - startRect.top) * posInterp + startRect.top);
                currentRect.bottom = (int) ((targetRect.bottom - startRect.bottom) * posInterp + startRect.bottom);
                currentRect.right = (int) ((targetRect.right - startRect.right) * posInterp + startRect.right);
            }

            if (offsetAnimating) {
                currentOffset = (int) (startOffset + (targetOffset - startOffset) * posInterp);
            }
            if (sizeAnimating) {
                float sizeInterp = animParams.sizeInterpolator.getInterpolation(r);
                currentSizeValue = (int) (startSize + (targetSize - startSize) * sizeInterp);

                float sizeInterp2 = animParams.secondarySizeInterpolator.getInterpolation(r);
                secondarySize = (int) (startSize + (targetSize - startSize) * sizeInterp2);
            }
        }
        return running;
    }

    @Override
    public void setCurrentOffset(int currentOffset) {
        this.currentOffset = currentOffset;
    }

    @Override
    public void setCurrentSize(int currentSize) {
        this.currentSizeValue = currentSize;
    }

    public int getMetadataValue() {
        return metadata.getSourceId();
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public void setOffsetAnimating(boolean offsetAnimating) {
        this.offsetAnimating = offsetAnimating;
    }

    @Override
    public void setTargetOffset(int targetOffset) {
        this.targetOffset = targetOffset;
    }

    @Override
    public void setSecondarySize(int size) {
        this.secondarySize = size;
    }

    public String getMetadataName() {
        return metadata.getSourcePath();
    }

    public boolean isSizeAnimating() {
        return sizeAnimating;
    }

    @Override
    public void setStartSize(int startSize) {
        this.startSize = startSize;
    }

    @Override
    public void setDuration(int i) {
        this.duration = i;
    }

    /**
     * A positive itemId wins, e.g. 42 gives "42". Otherwise a non-empty folderPath is used as is.
     * With neither it throws, so itemId 0 or below falls through to the path.
     */
    public String getThumbnailKey() {
        if (itemId > 0)
            return Integer.toString(itemId);
        else if (folderPath != null && !folderPath.equals(""))
            return folderPath;
        else
            throw new UnsupportedOperationException("CommonListAdapterItem.getThumbnailsKey() not implemented");
    }
}
