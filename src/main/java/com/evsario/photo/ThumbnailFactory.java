/*
 * Renders SVG images with the AndroidSVG library into square ARGB_8888 bitmaps, sized in dp or
 * pixels. The icon methods chain into createIconDrawable with defaults filled in, and it tints the
 * result. createPlainIcon renders without a tint. loadThumbnail renders an SVG file into a bitmap
 * reused from the thumbnail executor when its size fits. Parse and render errors leave an icon
 * transparent or make a thumbnail null.
 */
package com.evsario.photo;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;

import com.caverock.androidsvg.SVGParseException;
import com.caverock.androidsvg.SVG;

import java.io.FileInputStream;
import java.io.FileNotFoundException;

public abstract class ThumbnailFactory {
    /**
     * A dp of -1 means the 24 dp default. The product with the screen density is truncated, so 24
     * dp at density 2.625 gives 63 px.
     */
    public static int dpToPx(Context context, int dp) {
        Resources resources = context.getResources();
        if (dp == -1)
            dp = 24;
        return (int) (((float) dp) * resources.getDisplayMetrics().density);
    }

    /**
     * No tint, which later means the session default colour, and the 24 dp default size.
     */
    public static BitmapDrawable createIcon(Context context, int resId) {
        return createTintedIcon(context, resId, null);
    }

    public static BitmapDrawable createTintedIcon(Context context, int resId, Integer tint) {
        return createSizedIcon(context, resId, tint, -1);
    }

    public static BitmapDrawable createSizedIcon(Context context, int resId, Integer tint, int dp) {
        return createScaledIcon(context, resId, tint, dp, false);
    }

    public static BitmapDrawable createScaledIcon(Context context, int resId, Integer tint, int size, boolean alreadyPx) {
        return createIconDrawable(context, resId, tint, size, alreadyPx, false);
    }

    public static BitmapDrawable createIconDrawable(Context context, int resId, Integer tint, int size, boolean alreadyPx, boolean useAfter) {
        ColorFilter colorFilter;
        if (!alreadyPx)
            size = dpToPx(context, size);

        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        bitmap.setDensity(0);
        Canvas canvas = new Canvas(bitmap);
        canvas.setDrawFilter(null);
        SVG decoder = null;
        // If parsing fails or the document has no aspect ratio, the bitmap stays fully
        // transparent; render errors are ignored the same way.
        try {
            decoder = SVG.getFromResource(context, resId);
        } catch (SVGParseException e) {
            e.printStackTrace();
        }
        if (decoder != null) {
            decoder.setDocumentHeight(size);
            decoder.setDocumentWidth(size);
        }
        if (decoder != null && decoder.getDocumentAspectRatio() != -1.0f) {
            try {
                decoder.renderToCanvas(canvas);
            } catch (Exception e) {
            }
        }


        if (tint == null) {
            tint = AppState.sessionSettings.defaultColor;
        }

        BitmapDrawable bitmapDrawable;
        if (useAfter) {
            // SRC_IN keeps only the tint where the icon has pixels, with the icon's alpha scaled
            // by the tint's. The result is baked into a second bitmap.
            colorFilter = new PorterDuffColorFilter(tint, PorterDuff.Mode.SRC_IN);
            Paint paint = new Paint();
            paint.setColorFilter(colorFilter);
            Bitmap newBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            new Canvas(newBitmap).drawBitmap(bitmap, 0.0f, 0.0f, paint);
            bitmapDrawable = new BitmapDrawable(newBitmap);
        } else {
            // Here the tint's colour is applied opaque with SRC_ATOP, and its alpha goes to the
            // drawable instead. A tint of 0x80FF0000 colours the icon's shape red and draws it at
            // alpha 128.
            int alpha = Color.alpha(tint);
            int tintRgb = Color.argb(255, Color.red(tint), Color.green(tint), Color.blue(tint));
            bitmapDrawable = new BitmapDrawable(bitmap);
            bitmapDrawable.setColorFilter(tintRgb, PorterDuff.Mode.SRC_ATOP);
            bitmapDrawable.setAlpha(alpha);
        }

        return bitmapDrawable;
    }

    public static Bitmap loadThumbnail(String path, int targetWidth, int targetHeight) {
        // A pooled bitmap is used only if its size matches exactly; otherwise it goes back to the
        // pool and a fresh one is created.
        Bitmap temp = AppState.getThumbnailExecutor().acquireBitmap();
        if (temp != null && (temp.getWidth() != targetWidth || temp.getHeight() != targetHeight)) {
            AppState.getThumbnailExecutor().releaseBitmap(temp);
            temp = null;
        }
        if (temp == null) {
            temp = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);
        }
        if (temp == null) {
            return null;
        }

        Bitmap bitmap = temp;
        bitmap.setDensity(0);
        // Clearing to transparent removes pixels left over from a pooled bitmap's earlier use.
        bitmap.eraseColor(0);
        Canvas canvas = new Canvas(bitmap);
        canvas.setDrawFilter(null);
        SVG decoder = null;
        try {
            decoder = SVG.getFromInputStream(new FileInputStream(path));
        } catch (SVGParseException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        // A missing file or a parse error gives null.
        if (decoder == null) {
            return null;
        } else {
            try {
                decoder.setDocumentHeight(targetHeight);
                decoder.setDocumentWidth(targetWidth);
                if (decoder.getDocumentAspectRatio() != -1.0F) {
                    decoder.renderToCanvas(canvas);
                }

                return bitmap;
            } catch (Exception ex) {
                // A render error recycles the bitmap before returning null.
                bitmap.recycle();
                return null;
            }
        }
    }

    /**
     * Same rendering as createIconDrawable, but the drawable gets no colour filter or alpha.
     */
    public static BitmapDrawable createPlainIcon(Context context, int resId, int size, boolean alreadyPx) {

        if (!alreadyPx)
            size = dpToPx(context, size);

        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        bitmap.setDensity(0);
        Canvas canvas = new Canvas(bitmap);
        canvas.setDrawFilter(null);
        SVG decoder = null;
        try {
            decoder = SVG.getFromResource(context, resId);
        } catch (SVGParseException e) {
            e.printStackTrace();
        }
        if (decoder != null) {
            decoder.setDocumentHeight(size);
            decoder.setDocumentWidth(size);
        }
        if (decoder != null && decoder.getDocumentAspectRatio() != -1.0f) {
            try {
                decoder.renderToCanvas(canvas);
            } catch (Exception ex) {
            }
        }
        return new BitmapDrawable(bitmap);
    }
}
