/*
 * Holds the overlays drawn on an image and measures the visible ones once, summing their heights
 * into totalSize until invalidate resets each overlay and allows another pass.
 */
package com.evsario.photo;

import android.graphics.Paint;

import com.evsario.photo.gallery.ImageItem;

import java.util.ArrayList;

public class ImageList {
  public ArrayList<DetailDescription> overlays = null;
  int shadowColor = 0x33000000;
  boolean drawn = false;
  int totalSize = 0;

  public ImageList() {
  }

  public DetailDescription findOverlayById(int id) {
    for (DetailDescription overlay : overlays) {
      if (overlay.kind == id) {
        return overlay;
      }
    }
    return null;
  }

  /**
   * Does nothing for a negative position, an item without a file source, or a pass already done;
   * overlays must be set before any method here is called.
   */
  public void drawOverlays(int pos, Paint p, ImageItem imageItem) {
    if (pos < 0) {
      return;
    }

    if (imageItem.fileSource == null) {
      return;
    }

    if (drawn) {
      return;
    }
    totalSize = 0;
    for (DetailDescription overlay : overlays) {
      if (!overlay.showLabel)
        continue;
      overlay.measure(imageItem, pos, p);
      totalSize += overlay.height;
    }

    drawn = true;
  }

  public void invalidate() {
    for (DetailDescription overlay : overlays) {
      overlay.reset();
    }

    drawn = false;
  }
}
