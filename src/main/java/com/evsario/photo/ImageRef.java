/*
 * Serializable reference to an image by kind and source, with an override path and a lazily
 * computed special-folder flag. loadBitmap drives a GifAnimationThread: it starts a loader when
 * none is running, then reads the current frame under the loader's lock. The loader is transient,
 * so a deserialized instance starts a new one on its next loadBitmap call.
 */
package com.evsario.photo;

import android.graphics.Bitmap;

import app.image.GifAnimationThread;

import java.io.Serializable;
import java.util.concurrent.TimeUnit;

public class ImageRef implements Serializable {
  private int kind = 0;
  private String source = null;
  private boolean fromCache = false;
  public boolean hasOverride = false;
  public String overridePath = null;
  private Boolean cachedSpecial = null;

  /**
   * Private and set only from a loader's animated flag in loadBitmap, so once a finished loader
   * reports false, every later loadBitmap call returns null.
   */
  private Boolean enabled = true;
  public Boolean defaultDisabled = false;
  transient GifAnimationThread loader = null;

  public ImageRef() {
  }

  public ImageRef(int kind, String source) {
    setAll(kind, source, false);
  }

  public ImageRef(int kind, String source, boolean fromCache) {
    setAll(kind, source, fromCache);
  }

  public Bitmap loadBitmap(String path) {
    if (loader != null && loader.isFinished())
      enabled = loader.animated;

    if (!enabled)
      return null;

    if ((loader == null || loader.isFinished()) && enabled) {
      loader = new GifAnimationThread(path, 1);
      loader.start();
    }

    Bitmap frame = null;
    try {
      // Waits up to one second for the lock; on timeout or interruption the method returns null.
      if (loader.lock.tryLock(1, TimeUnit.SECONDS)) {
        try {
          enabled = loader.animated;
          frame = loader.getFrame();
        } finally {
          loader.lock.unlock();
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    return frame;
  }

  public boolean isFromCache() {
    return fromCache;
  }

  public int getKind() {
    return kind;
  }

  public String getSource() {
    return source;
  }

  public boolean isEnabled() {
    return enabled;
  }

  /**
   * Computed from the source on the first call and then kept; setAll, reset and copyFrom leave the
   * cached answer unchanged.
   */
  public boolean isSpecialFolder() {
    if (cachedSpecial == null) {
      if (getSource() == null) {
        cachedSpecial = false;
      } else
        cachedSpecial = AppGlobals.getFileTypeCode(AppUtils.getExtension(getSource())) == 4;
    }

    return cachedSpecial;
  }

  public void reset() {
    kind = 0;
    source = null;
    fromCache = false;
  }

  public void setKindAndSource(int kind, String source) {
    setAll(kind, source, false);
  }

  public void setAll(int kind, String source, boolean fromCache) {
    this.kind = kind;
    this.source = source;
    this.fromCache = fromCache;
  }

  /**
   * Copies kind, source and the cache flag only; a null argument resets them.
   */
  public void copyFrom(ImageRef imageRef) {
    if (imageRef != null)
      setAll(imageRef.getKind(), imageRef.getSource(), imageRef.isFromCache());
    else
      reset();
  }

  public void setOverride(boolean b, String ovr) {
    hasOverride = b;
    overridePath = ovr;
  }
}
