/*
 * Holds one gallery list entry: its media and folder data, sort ranks and flags, plus the
 * animation state that a ListAnimator steps each frame. An animation is set up through the setters
 * (start and target alpha, positions, duration, start time) and the rect fields. advanceAnimation
 * is then called with the current time until it returns false, at which point reset has snapped
 * the values to their targets. getCustomOrderKey and getThumbnailsKey derive string keys from the
 * media id or the folder path, and they throw when neither applies.
 */
package app.gallery;

import android.graphics.Rect;

import com.evsario.photo.ImageRef;
import com.evsario.photo.ListAnimator;

import interfaces.AnimatableItem;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

/**
 * After Java deserialization, the transient children, lock and rect fields are null. Field initializers
 * of a Serializable class do not run on that path.
 */
public class CommonListAdapterItem implements AnimatableItem, Serializable
{
  public int mediaId;
  public String displayName;
  public String fileName;
  public String folderPath;
  public Date dateModified;
  /**
   * Both start at -1; the size comparators in ItemComparators order entries by their sum.
   */
  public int rankPrimary = -1, rankSecondary = -1;
  public int imageWidth, imageHeight, thumbWidth, thumbHeight;
  public int sortIndex = -1;
  public ImageRef folderInfo = new ImageRef();
  public transient ArrayList children = new ArrayList();
  public final transient Object lock = new Object();
  public int counter = 0;
  public String customKey = null;
  public boolean selected = false;

  public Boolean cachedValue = null;
  public boolean checked = false;
  public boolean starred = false;
  public boolean favorite = false;
  public boolean locked = false;
  public boolean virtual = false;

  public boolean pinned = false;
  public boolean animating;
  public Boolean cachedFlag = null;
  public String sourcePath = null;
  public String thumbnailPath = null;
  public int alpha;
  public transient Rect currentRect = new Rect();
  public transient Rect startRect = new Rect();
  public transient Rect targetRect = new Rect();
  public int currentX;
  public int currentY;
  public long startTime;
  public long duration;
  /**
   * Added to startTime before the ratio is computed, so a delayed item waits without changing its
   * values.
   */
  public long startDelay = 0;

  public boolean rectAnimating = false;
  public boolean alphaAnimating = false;
  public boolean moveAnimating = false;
  public int startAlpha;
  public int targetAlpha;
  public int targetPos;
  public int startPos;
  public boolean dirty = false;
  public transient Rect hitRect = new Rect();

  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
  {
    // Must run first to restore the non-transient fields. The rects are rebuilt afterwards because
    // advanceAnimation and reset write into them.
    in.defaultReadObject();
    currentRect = new Rect();
    startRect = new Rect();
    targetRect = new Rect();
    hitRect = new Rect();
  }

  @Override
  public int getAlpha()
  {
    return alpha;
  }

  @Override
  public void setAnimating(boolean value)
  {
    animating = value;
  }

  public String getCustomOrderKey()
  {
    if (virtual)
    {
      // Virtual entries are keyed by media id, for example virtual:42; all other entries need a
      // folder path.
      return "virtual:" + Integer.toString(mediaId);
    }
    if (folderPath == null || folderPath.equals(""))
    {
      throw new UnsupportedOperationException("CommonListAdapterItem.getCustomOrderKey() not implemented");
    }
    return "folder:" + folderPath;
  }

  @Override
  public void setTargetPos(int value)
  {
    targetPos = value;
  }

  @Override
  public void setMoving(boolean value)
  {
    moveAnimating = value;
  }

  @Override
  public void setStartTime(long value)
  {
    startTime = value;
  }

  /**
   * Snaps alpha, X and the rect to their targets only for the animations still running, then
   * clears every flag. currentY keeps its last frame value.
   */
  @Override
  public void reset()
  {
    animating = false;
    if (alphaAnimating)
    {
      alpha = targetAlpha;
    }
    if (moveAnimating)
    {
      currentX = targetPos;
    }
    if (rectAnimating)
    {
      // The target rect's values are copied into currentRect, so the two rects stay separate
      // objects.
      currentRect.set(targetRect);
    }

    alphaAnimating = false;
    moveAnimating = false;
    rectAnimating = false;
    dirty = false;
  }

  @Override
  public void setStartAlpha(int value)
  {
    startAlpha = value;
  }

  @Override
  public boolean advanceAnimation(ListAnimator manager, long currentTime)
  {
    if (animating)
    {
      // Fraction of the run elapsed after the start delay. Example: startTime 1000, startDelay
      // 100, duration 200 and currentTime 1200 give 0.5; before 1100 the fraction is negative.
      float ratio = (float)(currentTime - startTime - startDelay)/(float)duration;
      if (ratio < 0)
      {
        // still not started
        return true;
      }
      // Past the end, reset snaps the running values to their targets and false tells the caller
      // this item is done. A ratio of exactly 1 is still drawn as a normal frame.
      if (ratio > 1)
      {
        reset();
        animating = false;
        return false;
      }

      float currentValue = manager.interpolator.getInterpolation(ratio);

      if (rectAnimating)
      {
        currentRect.left = (int)(startRect.left + (targetRect.left - startRect.left)*currentValue);
        currentRect.top = (int)(startRect.top + (targetRect.top - startRect.top)*currentValue);
        currentRect.bottom = (int)(startRect.bottom + (targetRect.bottom - startRect.bottom)*currentValue);
        currentRect.right = (int)(startRect.right + (targetRect.right - startRect.right)*currentValue);
      }
      if (alphaAnimating)
      {
        alpha = (int)(startAlpha + (targetAlpha - startAlpha)*currentValue);
      }
      if (moveAnimating)
      {
        // X follows the overshoot curve and Y the anticipate curve, both between startPos and
        // targetPos, so the two axes trace different paths over the same range.
        currentValue = manager.overshootInterpolator.getInterpolation(ratio);
        currentX = (int)(startPos + (targetPos - startPos)*currentValue);

        currentValue = manager.anticipateInterpolator.getInterpolation(ratio);
        currentY = (int)(startPos + (targetPos - startPos)*currentValue);

      }
      return animating;
    }
    return false;
  }

  @Override
  public void setAlpha(int value)
  {
    alpha = value;
  }

  @Override
  public void setCurrentX(int value)
  {
    currentX = value;
  }

  public int getItemCount()
  {
    return folderInfo.getKind();
  }

  @Override
  public boolean isAnimating()
  {
    return animating;
  }

  @Override
  public void setAlphaAnimating(boolean value)
  {
    alphaAnimating = value;
  }

  @Override
  public void setTargetAlpha(int value)
  {
    targetAlpha = value;
  }

  @Override
  public void setCurrentY(int value)
  {
    currentY = value;
  }

  @Override
  public void setStartPos(int value)
  {
    startPos = value;
  }

  @Override
  public void setDuration(int value)
  {
    duration = value;
  }

  public String getKey()
  {
    // Delegates to folderInfo, so the key is whatever source that ImageRef reports.
    return this.folderInfo.getSource();
  }

  public String getThumbnailsKey()
  {
    // A positive media id is used as a decimal string, for example 42 gives "42". Ids of zero or
    // below fall back to the folder path and throw when it is empty.
    if (mediaId > 0)
    {
      return Integer.toString(mediaId);
    }
    else
    {
      if (folderPath == null || folderPath.equals(""))
      {
        throw new UnsupportedOperationException("CommonListAdapterItem.getThumbnailsKey() not implemented");
      }
      else
      {
        return folderPath;
      }
    }
  }

  public boolean isMoving()
  {
    return moveAnimating;
  }
}
