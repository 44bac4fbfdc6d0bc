/*
 * Builds a new white Paint with a stroke width of 3 on each call.
 */
package app.image2;

import android.graphics.Color;
import android.graphics.Paint;

public abstract class PaintFactory {
    public static Paint createPaint() {
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(3.0f);
        return paint;
    }
}
