/*
 * Renders SVG documents through AndroidSVG into square or sized ARGB_8888 bitmaps for icons and
 * thumbnails. The load overloads form a chain, each filling in one default before calling the
 * next: a null colour, a size of -1 (24 dp), dp units, then renderIconDrawable in tint-only mode
 * off. renderIconDrawable colours the rendered icon either by redrawing it through a SRC_IN filter
 * or by setting a filter and an alpha on the drawable. loadBitmapFromFile renders a file into a
 * bitmap taken from the thumbnail cache when its size matches, and renderPlainIconDrawable renders
 * with no colouring.
 */
package com.evsario.photo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;

import java.io.FileInputStream;
import java.io.FileNotFoundException;

import com.caverock.androidsvg.SVGParseException;
import com.caverock.androidsvg.SVG;

public abstract class IconDrawables
{
  /**
   * A dp of -1 means the default 24 dp. The cast truncates, so 24 dp at density 1.5 gives 36 px
   * and 10 dp at 1.33 gives 13 px.
   */
  public static int dpToPixels(Context context, int dp)
  {
    if (dp == -1)
    {
      dp = 24;
    }
    int pixels = (int) (dp * context.getResources().getDisplayMetrics().density);
    return pixels;
  }

  public static BitmapDrawable loadIconDrawable(Context context, int resid)
  {
    return loadTintedIconDrawable(context, resid, null);
  }

  public static BitmapDrawable loadTintedIconDrawable(Context context, int resid, Integer color)
  {
    return loadSizedIconDrawable(context, resid, color, -1);
  }

  public static BitmapDrawable loadSizedIconDrawable(Context context, int resid, Integer color, int size)
  {

    return loadFlaggedIconDrawable(context, resid, color, size, false);
  }

  public static BitmapDrawable loadFlaggedIconDrawable(Context context, int resid, Integer color, int size, boolean pixels)
  {
    return renderIconDrawable(context, resid, color, size, pixels, false);
  }

  public static BitmapDrawable renderIconDrawable(Context context, int resid, Integer color, int size, boolean pixels, boolean useTintOnly)
  {
    // When pixels is true the size is used as is; otherwise it is treated as dp, so the default 24
    // at density 2.0 gives 48 px.
    int scaleSize = !pixels ? IconDrawables.dpToPixels(context, size) : size;
    SVG imageDecoder = null;

    Bitmap bitmap = Bitmap.createBitmap(scaleSize, scaleSize, Bitmap.Config.ARGB_8888);
    // DENSITY_NONE stops the bitmap from being rescaled for screen density when drawn.
    bitmap.setDensity(Bitmap.DENSITY_NONE);
    Canvas canvas = new Canvas(bitmap);
    canvas.setDrawFilter(null);

    try
    {
      imageDecoder = SVG.getFromResource(context, resid);
    }
    catch (SVGParseException e1)
    {
      e1.printStackTrace();
    }

    // Setting the document to the bitmap size makes the SVG scale to fill the square canvas.
    imageDecoder.setDocumentHeight((float) scaleSize);
    imageDecoder.setDocumentWidth((float) scaleSize);

    // A null color falls back to the icon color of AppGlobals.sessionSettings.
    int colorFilter = color == null ? AppGlobals.sessionSettings.iconColor : color;
    // When the aspect ratio comes back as -1, nothing is drawn and the bitmap stays transparent. A
    // failed render is swallowed the same way.
    if (imageDecoder.getDocumentAspectRatio() != -1)
    {
      try
      {
        imageDecoder.renderToCanvas(canvas);
      }
      catch (Exception e)
      {
      }
    }
    BitmapDrawable returnDrawable;

    // SRC_IN keeps the icon's alpha mask but replaces every pixel colour with the tint, including
    // the tint's own alpha, in a new bitmap.
    if (useTintOnly)
    {
      Paint p = new Paint();
      PorterDuffColorFilter filter = new PorterDuffColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
      p.setColorFilter(filter);

      Bitmap tintedBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
      Canvas tintedCanvas = new Canvas(tintedBitmap);
      tintedCanvas.drawBitmap(bitmap, 0, 0, p);
      returnDrawable = new BitmapDrawable(tintedBitmap);
    }
    else
    {
      // The colour is split into an opaque filter and a separate drawable alpha; for example,
      // 0x80FF0000 gives alpha 128 and the filter colour 0xFFFF0000.
      int alpha = Color.alpha(colorFilter);
      int opaqueColor = Color.argb(255, Color.red(colorFilter), Color.green(colorFilter), Color.blue(colorFilter));
      returnDrawable = new BitmapDrawable(bitmap);
      returnDrawable.setColorFilter(opaqueColor, PorterDuff.Mode.SRC_ATOP);
      returnDrawable.setAlpha(alpha);
    }

    return returnDrawable;
  }

  public static Bitmap loadBitmapFromFile(String filePath, int width, int height)
  {
    final Bitmap bitmap = AppGlobals.getThumbnailCache().acquireBitmap();
    Bitmap renderBitmap = null;

    // A cached bitmap is reused only when its size matches exactly; otherwise it goes back to the
    // cache and a new one is allocated.
    if (bitmap == null || bitmap.getWidth() != width || bitmap.getHeight() != height)
    {
      if (bitmap != null)
      {
        AppGlobals.getThumbnailCache().releaseBitmap(bitmap);
      }
      renderBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }
    else
    {
      renderBitmap = bitmap;
    }

    if (renderBitmap == null)
    {
      return null;
    }

    renderBitmap.setDensity(Bitmap.DENSITY_NONE);
    // Clearing to transparent removes any earlier thumbnail left in a reused bitmap.
    renderBitmap.eraseColor(0x00000000);
    Canvas canvas = new Canvas(renderBitmap);
    canvas.setDrawFilter(null);
    SVG imageDecoder = null;

    try
    {
      imageDecoder = SVG.getFromInputStream(new FileInputStream(filePath));
    }
    catch (SVGParseException e1)
    {
      e1.printStackTrace();
    }
    catch (FileNotFoundException e)
    {
      e.printStackTrace();
    }

    // Returns null when the file is missing or does not parse.
    if (imageDecoder == null)
    {
      return null;
    }

    try
    {
      imageDecoder.setDocumentHeight((float) height);
      imageDecoder.setDocumentWidth((float) width);

      if (imageDecoder.getDocumentAspectRatio() != -1)
      {
        imageDecoder.renderToCanvas(canvas);
      }
    }
    catch (Exception e)
    {
      // A render error recycles the bitmap, so the caller never gets one that is half drawn.
      renderBitmap.recycle();
      return null;
    }
    return renderBitmap;
  }

  /**
   * Same pipeline as renderIconDrawable, but returns the bitmap with no colour filter or alpha
   * applied.
   */
  public static BitmapDrawable renderPlainIconDrawable(Context context, int resid, int size, boolean pixels)
  {
    int scaleSize = !pixels ? IconDrawables.dpToPixels(context, size) : size;
    SVG imageDecoder = null;

    Bitmap bitmap = Bitmap.createBitmap(scaleSize, scaleSize, Bitmap.Config.ARGB_8888);
    bitmap.setDensity(Bitmap.DENSITY_NONE);
    Canvas canvas = new Canvas(bitmap);
    canvas.setDrawFilter(null);

    try
    {
      imageDecoder = SVG.getFromResource(context, resid);
    }
    catch (SVGParseException e1)
    {
      e1.printStackTrace();
    }
    imageDecoder.setDocumentHeight((float) scaleSize);
    imageDecoder.setDocumentWidth((float) scaleSize);
    if (imageDecoder.getDocumentAspectRatio() != -1)
    {
      try
      {
        imageDecoder.renderToCanvas(canvas);
      }
      catch (Exception e)
      {
      }
    }

    BitmapDrawable returnDrawable = new BitmapDrawable(bitmap);
    return returnDrawable;
  }
}
