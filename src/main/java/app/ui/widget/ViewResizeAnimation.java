/*
 * Animates a view's width or height between two sizes by writing its layout params on each frame
 * and requesting layout.
 */
package app.ui.widget;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class ViewResizeAnimation extends Animation {
    private final View view;
    private final int endSize;
    private final boolean grow;
    private final int startSize;
    private boolean horizontal;

    public ViewResizeAnimation(View view, int startSize, int endSize, boolean grow, boolean horizontal) {
        this.view = view;
        this.endSize = endSize;
        this.grow = grow;
        this.startSize = startSize;
        this.horizontal = horizontal;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        int newSize;
        // Both branches give startSize + (endSize - startSize) * t: going from 100 to 300 at t =
        // 0.25 gives 150, and the second form gives 300 - 200 * 0.75 = 150.
        if (grow) {
            newSize = (int)(startSize + ((endSize-startSize) * interpolatedTime));
        } else {
            newSize = (int)(endSize + ((startSize-endSize) * (1-interpolatedTime)));
        }
        if (horizontal)
            view.getLayoutParams().width = newSize;
        else
            view.getLayoutParams().height = newSize;

        view.requestLayout();
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
    }

    /**
     * True because each frame resizes the view.
     */
    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
