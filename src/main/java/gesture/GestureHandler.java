/*
 * Turns GestureDetector callbacks into GestureCallback calls, passing confirmed single taps and
 * double taps straight through. Each scroll event is classed by comparing horizontal and vertical
 * travel since the gesture's down event. Horizontal travel over 60 px produces onSwipe with a
 * direction and a per-event delta. Vertical travel over 60 px that starts in the left or right
 * fifth of the screen produces onVerticalScroll, scaled by screen height. lastRawX is the only
 * state carried between events.
 */
package gesture;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.WindowManager;

public class GestureHandler extends GestureDetector.SimpleOnGestureListener {
    private GestureCallback callback;
    private Context context;
    /**
     * Raw x of the previous scroll event. It starts at 0 and is kept across gestures, so a
     * gesture's first delta is measured from where the last scroll ended.
     */
    float lastRawX;

    public GestureHandler(Context context, GestureCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    public static int getScreenHeight(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        return metrics.heightPixels;
    }
    public static int getScreenWidth(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        return metrics.widthPixels;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        callback.onSingleTap();
        return true;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        callback.onDoubleTap(e);
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

        //only one direction is allowed
        float x1 = e1.getRawX();
        float y1 = e1.getRawY();
        float x2 = e2.getRawX();
        float y2 = e2.getRawY();

        Log.i("BI", "x1=" + x1 + ", x2=" + x2);

        // The axis with more total travel wins, and equal travel takes the vertical branch; both
        // branches ignore movement of 60 px or less.
        if (Math.abs(x1-x2) > Math.abs(y1-y2)) {
            //swipe left right
            if (Math.abs(x1-x2) > 60) { //if the movement is big enough
                // True when the pointer ends to the right of its start, e.g. x1 = 100 and x2 =
                // 300.
                boolean swipeLeft = x1 - x2 < 0;

                //how many pixels the pointer has moved since the previous scroll event
                int scrollX = (int)(e2.getRawX() - lastRawX);


                callback.onSwipe(swipeLeft, scrollX);
            }
        } else {
             if (Math.abs(y1-y2) > 60) {
                  //scrolling
                  if (e1.getX() < GestureHandler.getScreenWidth(context) * 1.0 / 5) { //left part
                      // Positive when the finger moves up: on a 2000 px screen, y1 = 1500 and y2 =
                      // 1000 give 0.25. Code 1 marks the left fifth and code 2 the right fifth;
                      // the middle three fifths report nothing.
                      callback.onVerticalScroll((y1-y2)/GestureHandler.getScreenHeight(context), 1);
                  } else if (e1.getX() > GestureHandler.getScreenWidth(context) * 4.0 / 5) { //right part
                      callback.onVerticalScroll((y1-y2)/GestureHandler.getScreenHeight(context), 2);
                  }
             }
        }

        // Set after every scroll, including those under the threshold, so the next delta covers
        // only the latest movement.
        lastRawX = e2.getRawX();
        return true;
    }

}
