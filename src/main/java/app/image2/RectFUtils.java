/*
 * Moves or resizes a RectF in place: rotateRect orbits its center around a pivot, and scaleRect
 * grows or shrinks it about its own center.
 */
package app.image2;

import android.graphics.RectF;

public abstract class RectFUtils {
    public static void rotateRect(RectF rect,float cx,float cy,float angle) {
        float currentCX = rect.centerX();
        float currentCY = rect.centerY();
        float sin = (float)Math.sin(Math.toRadians(angle));
        float cos = (float)Math.cos(Math.toRadians(angle));
        float offsetX = currentCX-cx;
        float offsetY = currentCY-cy;
        // Only the center moves and the width and height stay, so the rectangle itself is not
        // turned. A center at (10,0) rotated around (0,0) by 90 degrees goes to (0,10).
        rect.offset(cx+offsetX*cos-offsetY*sin-currentCX,cy+offsetY*cos+offsetX*sin
                -currentCY);
    }
    public static void scaleRect(RectF rect,float scale) {
        float width = rect.width();
        float height = rect.height();
        float targetWidth = width*scale;
        float targetHeight = height*scale;
        float deltaWidth = targetWidth-width;
        float deltaHeight = targetHeight-height;
        // Half the growth goes to each side: a width of 100 at scale 1.5 moves left and right out
        // by 25 each.
        rect.left=rect.left-(deltaWidth/2f);
        rect.top = rect.top-(deltaHeight/2f);
        rect.right = rect.right+(deltaWidth/2f);
        rect.bottom = rect.bottom+(deltaHeight/2f);
    }
}
