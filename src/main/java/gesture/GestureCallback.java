package gesture;

import android.view.MotionEvent;

public interface GestureCallback {
    void onSingleTap();
    void onDoubleTap(MotionEvent event);
    /**
     * Called on a horizontal swipe.
     * @param swipeLeft true if the pointer is now at a larger x than where the gesture started
     * @param horizontalScrolled pixels moved horizontally since the previous scroll event
     */
    void onSwipe(boolean swipeLeft, int horizontalScrolled);
    /**
     * percentage is the upward move as a fraction of screen height. leftRight is 1 for the left
     * edge and 2 for the right edge.
     */
    void onVerticalScroll(float percentage, int leftRight);

}
