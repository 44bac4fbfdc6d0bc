/*
 * Produces recolored copies of a bitmap by drawing a mutable ARGB_8888 copy onto itself through a
 * ColorMatrix filter with the SRC transfer mode. SRC replaces each pixel with its filtered value
 * instead of blending, and the input bitmap is not modified.
 */
package app.image2;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

public abstract class ColorFilters {
    public static Bitmap applyColorMatrixTint(Bitmap bitmap,float c) {
        // Identity matrix with c added to the red, green and blue offsets and alpha left as is;
        // with c = 40, a red value of 100 becomes 140, and results are clamped at 255.
        float[] array = new float[]{1.0f,0.0f,0.0f,0.0f,c,
                                   0.0f,1.0f,0.0f,0.0f,c,
                                    0.0f,0.0f,1.0f,0.0f,c,
                                    0.0f,0.0f,0.0f,1.0f,0.0f};
        ColorMatrix colorMatrix = new ColorMatrix();
        colorMatrix.setSaturation(0);
        colorMatrix.set(array);
        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(colorMatrix);
        Paint paint = new Paint();
        paint.setColorFilter(filter);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        Bitmap grayScale = bitmap.copy(Bitmap.Config.ARGB_8888,true);
        Canvas canvas = new Canvas(grayScale);
        canvas.drawBitmap(grayScale,0,0,paint);
        return grayScale;
    }
    public static Bitmap adjustSaturation(Bitmap bitmap,float saturation) {
        ColorMatrix colorMatrix = new ColorMatrix();
        // A saturation of 0 yields gray, and 1 leaves colors unchanged.
        colorMatrix.setSaturation(saturation);
        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(colorMatrix);
        Paint paint = new Paint();
        paint.setColorFilter(filter);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        Bitmap result = bitmap.copy(Bitmap.Config.ARGB_8888,true);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(result,0,0,paint);
        return result;
    }
}
