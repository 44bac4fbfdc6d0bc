/*
 * If the view is already laid out with no layout pending, the exclusion rectangle is applied at
 * once; otherwise a layout listener applies it once and then removes itself. Both paths reset one
 * shared Rect to the view's current width and height and pass the same lazily built one-element
 * list holding that Rect.
 */
package app.image2;

import android.graphics.Rect;
import android.view.View;

import androidx.core.view.ViewCompat;

import java.util.List;

import ma.LazyFactory;
import ma.LazyValue;

import na.CollectionUtils;

// Excludes the whole area of the view from system gestures once it is laid out
public final class ViewBoundsTracker {
    private final Rect bounds;
    private final LazyValue lazyList;
    public ViewBoundsTracker(View view) {
        this.bounds = new Rect();
        // The list wraps the bounds field itself, so each updateRect call changes the element the
        // list already holds.
        this.lazyList = LazyFactory.create(() -> CollectionUtils.listOf(this.bounds));
        if(view.isLaidOut() && !view.isLayoutRequested()) {
            ViewCompat.setSystemGestureExclusionRects(view,measureList(view));
        }else {
            view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View view1, int i, int i1, int i2, int i3, int i4, int i5,
                                           int i6, int i7) {
                    // Removing the listener first makes this a one-shot update, so later layouts
                    // do not refresh the exclusion.
                    view1.removeOnLayoutChangeListener(this);
                    ViewCompat.setSystemGestureExclusionRects(view1,measureList(view1));
                }
            });
        }
    }
    private final List<Rect> measureList(View view) {
        updateRect(bounds,view);
        return getCachedList();
    }
    private final Rect updateRect(Rect rect,View view) {
        rect.set(0,0,view.getWidth(),view.getHeight());
        return rect;
    }
    private final List<Rect> getCachedList() {
        return (List<Rect>) lazyList.getValue();
    }
}
