/*
 * Turns a stream of MotionEvents into tap, double-tap, long-press, scroll and fling callbacks.
 * onTouchEvent records each event in a VelocityTracker and computes the focal point of the active
 * pointers. It then updates shared flags that track whether the gesture can still be a tap.
 * Handler messages 1, 2 and 3 later deliver show-press, long-press and single-tap confirmation,
 * unless a move, an extra pointer, the up or a cancel removes them first. The last down and up
 * events are kept so that the next ACTION_DOWN can be matched as a double tap.
 */
package app.ui.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

import com.evsario.photo.AppUtils;

public class GestureDetector2 {

    /**
     * Read once from the platform defaults, in milliseconds, and shared by every instance.
     */
    private static final int longPressTimeout = ViewConfiguration.getLongPressTimeout();
    private static final int tapTimeout = ViewConfiguration.getTapTimeout();
    private static final int doubleTapTimeout = ViewConfiguration.getDoubleTapTimeout();

    /**
     * Squared limits compared against squared pixel deltas, so no square root is needed; init
     * multiplies the squared slops by AppUtils.scale factors, so they are not plain squares.
     */
    private int touchSlopSquare;
    private int doubleTapSlopSquare;
    /**
     * Used by isConsideredDoubleTap; init computes it from the same inputs and formula as
     * doubleTapSlopSquare, so the two always hold equal values.
     */
    private int doubleTapSlopSquareMax;
    /**
     * Fling thresholds in pixels per second: the minimum gates onFling on ACTION_UP, and the
     * maximum caps computeCurrentVelocity.
     */
    private int minFlingVelocity;
    private int maxFlingVelocity;

    /**
     * True from ACTION_DOWN until the up or a cancel; message 3 reads it to confirm a single tap
     * now or defer it to the up.
     */
    private boolean isDown;
    /**
     * Set when the single-tap confirmation timed out while the finger was still down, so that
     * ACTION_UP delivers onSingleTapConfirmed itself.
     */
    private boolean deferConfirmSingleTap;
    private final OnGestureListener listener;
    private DoubleTapListener doubleTapListener;

    private boolean isLongpressEnabled;

    private VelocityTracker velocityTracker;

    /**
     * Focus where the current touch started; moves are measured from it to decide when the touch
     * slop is exceeded.
     */
    private float downFocusX;
    private float downFocusY;

    /**
     * Focus at the last delivered scroll; onScroll distances are last minus current, so they are
     * positive when the fingers move left or up.
     */
    private float lastFocusX;
    private float lastFocusY;

    /**
     * Copies made with MotionEvent.obtain; each one is recycled before it is replaced.
     */
    private MotionEvent currentDownEvent;
    private MotionEvent previousUpEvent;
    /**
     * Stays true while the touch may still end as a single tap; it is cleared by a move past
     * touchSlopSquare, an extra pointer or a cancel.
     */
    private boolean isTapCandidate;

    /**
     * Set when message 2 fires; after that, moves are ignored and ACTION_UP reports neither a tap
     * nor a fling.
     */
    private boolean longPressFired;
    /**
     * True from a matched second down until the up, so the moves and the up go to
     * onDoubleTapEvent.
     */
    private boolean inDoubleTap;
    /**
     * Cleared once the first tap strays past doubleTapSlopSquare; ACTION_UP leaves it unchanged,
     * so the next down's isConsideredDoubleTap reads the previous tap's value.
     */
    private boolean alwaysInTapRegion;


    private final Handler handler;

    /**
     * Message 1 reports the press after tapTimeout, message 2 fires the long press, and message 3
     * confirms a single tap once doubleTapTimeout passes with no second down; any other code
     * throws.
     */
    private class GestureHandler extends Handler {
        GestureHandler() {
            super();
        }

        GestureHandler(Handler handler) {
            super(handler.getLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    listener.onShowPress(currentDownEvent);
                    break;

                case 2:
                    dispatchLongPress();
                    break;

                case 3:
                    // Message 3 is only scheduled while a double-tap listener is set; if the
                    // finger is still down, the confirmation waits for ACTION_UP.
                    if (doubleTapListener != null) {
                        if (!isDown) {
                            doubleTapListener.onSingleTapConfirmed(currentDownEvent);
                        } else {
                            deferConfirmSingleTap = true;
                        }
                    }
                    break;

                default:
                    throw new RuntimeException("Unknown message " + msg);
            }
        }
    }

    public GestureDetector2(OnGestureListener listener) {
        this(null, listener, null);
    }

    public GestureDetector2(Context context, OnGestureListener listener) {
        this(context, listener, null);
    }

    /**
     * A listener that also implements DoubleTapListener is registered for double taps
     * automatically; init then rejects a null listener and reads the slop and fling settings.
     */
    public GestureDetector2(Context context, OnGestureListener listener, Handler handler) {
        if (handler != null) {
            this.handler = new GestureHandler(handler);
        } else {
            this.handler = new GestureHandler();
        }
        this.listener = listener;
        if (listener instanceof DoubleTapListener) {
            setOnDoubleTapListener((DoubleTapListener) listener);
        }
        init(context);
    }

    /**
     * Full reset for ACTION_CANCEL; onTouchEvent obtains the tracker before it dispatches, so the
     * tracker is non-null here.
     */
    private void cancel() {
        handler.removeMessages(1);
        handler.removeMessages(2);
        handler.removeMessages(3);
        velocityTracker.recycle();
        velocityTracker = null;
        inDoubleTap = false;
        isDown = false;
        longPressFired = false;
        alwaysInTapRegion = false;
        isTapCandidate = false;
        if (deferConfirmSingleTap) {
            deferConfirmSingleTap = false;
        }
    }

    /**
     * Like cancel, but keeps the tracker and isDown because the touch goes on with more pointers,
     * so a multi-finger touch never becomes a tap or long press.
     */
    private void cancelTaps() {
        handler.removeMessages(1);
        handler.removeMessages(2);
        handler.removeMessages(3);
        inDoubleTap = false;
        longPressFired = false;
        alwaysInTapRegion = false;
        isTapCandidate = false;
        if (deferConfirmSingleTap) {
            deferConfirmSingleTap = false;
        }
    }

    /**
     * Removing message 3 and clearing the deferral ensures that no single-tap confirmation follows
     * a long press.
     */
    private void dispatchLongPress() {
        handler.removeMessages(3);
        deferConfirmSingleTap = false;
        longPressFired = true;
        listener.onLongPress(currentDownEvent);
    }

    /**
     * Without a context, the unscaled platform defaults are used and the double-tap slop falls
     * back to the touch slop.
     */
    private void init(Context context) {
        int touchSlop, doubleTapSlop, doubleTapSlopMax;
        if (listener == null) {
            throw new NullPointerException("OnGestureListener must not be null");
        }
        isLongpressEnabled = true;

        if (context == null) {
            touchSlop = ViewConfiguration.getTouchSlop();
            doubleTapSlop = touchSlop;
            doubleTapSlopMax = doubleTapSlop;
            minFlingVelocity = ViewConfiguration.getMinimumFlingVelocity();
            maxFlingVelocity = ViewConfiguration.getMaximumFlingVelocity();
        } else {
            final ViewConfiguration configuration = ViewConfiguration
                    .get(context);
            touchSlop = configuration.getScaledTouchSlop();
            doubleTapSlop = configuration.getScaledDoubleTapSlop();
            doubleTapSlopMax = configuration.getScaledDoubleTapSlop();
            minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
            maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        }
        // Example: a slop of 8 gives a touch limit of 64 times AppUtils.scale(8.0f), cast down to
        // an int.
        touchSlopSquare = (int)(touchSlop * touchSlop * AppUtils.scale(8.0f));
        doubleTapSlopSquare = (int)(doubleTapSlop * doubleTapSlop * AppUtils.scale(125.0f));
        doubleTapSlopSquareMax = (int)(doubleTapSlopMax * doubleTapSlopMax * AppUtils.scale(125.0f));
    }

    /**
     * The first tap must never have left its double-tap region, its up must come at most
     * doubleTapTimeout before the new down, and the two downs must lie within the limit: downs at
     * (100,100) and (110,105) give 100 + 25 = 125.
     */
    private boolean isConsideredDoubleTap(MotionEvent firstDown, MotionEvent firstUp,
                                          MotionEvent secondDown) {
        if (!alwaysInTapRegion) {
            return false;
        }

        final long deltaTime = secondDown.getEventTime() - firstUp.getEventTime();
        if (deltaTime > doubleTapTimeout) {
            return false;
        }

        int deltaX = ((int) firstDown.getX()) - ((int) secondDown.getX());
        int deltaY = ((int) firstDown.getY()) - ((int) secondDown.getY());
        return (deltaX * deltaX + deltaY * deltaY < doubleTapSlopSquareMax);
    }

    /**
     * Returns true when a callback run for this event reports handling it; the scroll,
     * single-tap-up and fling branches take the callback's result directly.
     */
    public boolean onTouchEvent(MotionEvent ev) {
        final int action = ev.getAction();
        boolean handled = false;


        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);

        final boolean pointerUp =
                (action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_UP;
        // On ACTION_POINTER_UP the lifting pointer is left out, so the focus already reflects the
        // pointers that remain.
        final int skipIndex = pointerUp ? ev.getActionIndex() : -1;

        // Determine focal point
        float sumX = 0, sumY = 0;
        final int count = ev.getPointerCount();
        for (int i = 0; i < count; i++) {
            if (skipIndex == i) continue;
            sumX += ev.getX(i);
            sumY += ev.getY(i);
        }
        // Example: pointers at x 100 and 300 with the second lifting give sumX 100 over div 1, so
        // focusX is 100.
        final int div = pointerUp ? count - 1 : count;
        final float focusX = sumX / div;
        final float focusY = sumY / div;


        switch (action & MotionEvent.ACTION_MASK) {
            // Resetting both focus points keeps the scroll from jumping when the average shifts to
            // include the new pointer.
            case MotionEvent.ACTION_POINTER_DOWN:
                lastFocusX = focusX;
                downFocusX = focusX;
                lastFocusY = focusY;
                downFocusY = focusY;
                cancelTaps();
                break;

            case MotionEvent.ACTION_DOWN:
                // A pending message 3 means the last tap ended within doubleTapTimeout; it is
                // removed in either case, and it is sent again below if this down is not a double
                // tap.
                if (doubleTapListener != null) {
                    boolean hadTapMessage = handler.hasMessages(3);
                    if (hadTapMessage)
                        handler.removeMessages(3);
                    if ((currentDownEvent != null) && (previousUpEvent != null) && hadTapMessage
                            && isConsideredDoubleTap(currentDownEvent, previousUpEvent, ev)) {
                        inDoubleTap = true;
                        handled |= doubleTapListener.onDoubleTap(currentDownEvent);
                        handled |= doubleTapListener.onDoubleTapEvent(ev);
                    } else {
                        handler.sendEmptyMessageDelayed(3, doubleTapTimeout);
                    }
                }
                lastFocusX = focusX;
                downFocusX = focusX;
                lastFocusY = focusY;
                downFocusY = focusY;
                // The old copy goes back to the pool before the new down is copied.
                if (currentDownEvent != null) {
                    currentDownEvent.recycle();
                }
                currentDownEvent = MotionEvent.obtain(ev);
                alwaysInTapRegion = true;
                isTapCandidate = true;
                longPressFired = false;
                deferConfirmSingleTap = false;
                isDown = true;
                // The long press is due at the down time plus tapTimeout plus longPressTimeout;
                // timeouts of 100 and 500 would put it 600 ms after the down.
                if (isLongpressEnabled) {
                    handler.removeMessages(2);
                    handler.sendEmptyMessageAtTime(2, currentDownEvent.getDownTime()
                            + tapTimeout + longPressTimeout);
                }
                handler.sendEmptyMessageAtTime(1, currentDownEvent.getDownTime() + tapTimeout);
                handled |= listener.onDown(ev);
                break;

            // The focus resets for the same reason as on ACTION_POINTER_DOWN, and the focus above
            // already excludes the lifting pointer.
            case MotionEvent.ACTION_POINTER_UP:
                lastFocusX = focusX;
                downFocusX = focusX;
                lastFocusY = focusY;
                downFocusY = focusY;

                // Check the dot product of current velocities.
                // If the pointer that left was opposing another velocity vector, clear.
                velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                final int upIndex = ev.getActionIndex();
                final int id1 = ev.getPointerId(upIndex);
                final float x1 = velocityTracker.getXVelocity(id1);
                final float y1 = velocityTracker.getYVelocity(id1);
                for (int i = 0; i < count; i++) {
                    if (i == upIndex) continue;

                    final int id2 = ev.getPointerId(i);
                    final float x = x1 * velocityTracker.getXVelocity(id2);
                    final float y = y1 * velocityTracker.getYVelocity(id2);

                    final float dot = x + y;
                    // Example: a leaving velocity of (200, 0) against a remaining one of (-150, 0)
                    // gives -30000, so the samples are cleared and a later fling measures only the
                    // motion that follows.
                    if (dot < 0) {
                        velocityTracker.clear();
                        break;
                    }
                }
                break;

            case MotionEvent.ACTION_MOVE:
                // After a long press, moves are ignored until the up.
                if (!longPressFired) {
                    float scrollX = lastFocusX - focusX;
                    float scrollY = lastFocusY - focusY;
                    if (inDoubleTap) {
                        handled |= doubleTapListener.onDoubleTapEvent(ev);
                    } else if (isTapCandidate) {
                        int deltaX = (int) (focusX - downFocusX);
                        int deltaY = (int) (focusY - downFocusY);

                        int distance = (deltaX * deltaX) + (deltaY * deltaY);
                        if (distance > touchSlopSquare) {
                            handled = listener.onScroll(currentDownEvent, ev, scrollX, scrollY);
                            lastFocusX = focusX;
                            lastFocusY = focusY;
                            isTapCandidate = false;
                            // Once scrolling starts, the pending confirm, show-press and
                            // long-press messages are dropped, so none of them fire for this
                            // gesture.
                            handler.removeMessages(3);
                            handler.removeMessages(1);
                            handler.removeMessages(2);
                        }
                        // Checked separately from the touch slop: leaving this region stops the
                        // tap from starting a double tap on the next down.
                        if (distance > doubleTapSlopSquare) {
                            alwaysInTapRegion = false;
                        }
                    }
                    else if (Math.abs(scrollX) >= 1 || Math.abs(scrollY) >= 1) {
                        // Later moves scroll only after the focus shifts at least one pixel on an
                        // axis; lastFocus changes only when a scroll is sent, so smaller shifts
                        // add up.
                        handled = listener.onScroll(currentDownEvent, ev, scrollX, scrollY);
                        lastFocusX = focusX;
                        lastFocusY = focusY;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                isDown = false;
                // Copied before the branches because it becomes previousUpEvent for the next
                // double-tap check.
                MotionEvent currentUpEvent = MotionEvent.obtain(ev);
                if (inDoubleTap) {
                    handled |= doubleTapListener.onDoubleTapEvent(ev);
                } else if (longPressFired) {
                    handler.removeMessages(3);
                    longPressFired = false;
                } else if (isTapCandidate) {
                    handled = listener.onSingleTapUp(ev);
                    if (deferConfirmSingleTap && doubleTapListener != null) {
                        doubleTapListener.onSingleTapConfirmed(ev);
                    }
                } else {
                    // A fling uses the velocity of the pointer at index 0 in pixels per second,
                    // capped at maxFlingVelocity, and fires only if either axis exceeds
                    // minFlingVelocity.
                    final VelocityTracker velocityTracker = this.velocityTracker;
                    final int pointerId = ev.getPointerId(0);
                    velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                    final float velocityY = velocityTracker.getYVelocity(pointerId);
                    final float velocityX = velocityTracker.getXVelocity(pointerId);

                    if ((Math.abs(velocityY) > minFlingVelocity) || (Math.abs(velocityX) > minFlingVelocity))
                        handled = listener.onFling(currentDownEvent, ev, velocityX, velocityY);
                }
                if (previousUpEvent != null) {
                    previousUpEvent.recycle();
                }
                previousUpEvent = currentUpEvent;
                if (velocityTracker != null) {
                    velocityTracker.recycle();
                    velocityTracker = null;
                }
                inDoubleTap = false;
                deferConfirmSingleTap = false;
                // Message 3 is left queued so that an undisturbed single tap can still be
                // confirmed after the up.
                handler.removeMessages(1);
                handler.removeMessages(2);
                break;
            case MotionEvent.ACTION_CANCEL:
                cancel();
                break;
        }

        return handled;
    }

    /**
     * Replaces any listener the constructor set; with null, message 3 is never scheduled and no
     * double taps are detected.
     */
    public void setOnDoubleTapListener(DoubleTapListener onDoubleTapListener) {
        doubleTapListener = onDoubleTapListener;
    }

    /**
     * onDoubleTap gets the first tap's down event; onSingleTapConfirmed gets the down event from
     * message 3, or the up event when the confirmation was deferred.
     */
    public interface DoubleTapListener {

        boolean onDoubleTap(MotionEvent e);

        /*
         * Receives the events of a double-tap gesture: the second down,
         * the following moves and the final up.
         */
        boolean onDoubleTapEvent(MotionEvent e);

        boolean onSingleTapConfirmed(MotionEvent e);
    }

    /**
     * Every method is a no-op that returns false; because it implements both interfaces, passing
     * one to the constructor also registers it for double taps.
     */
    public abstract static class SimpleOnGestureListener implements OnGestureListener,
            DoubleTapListener {

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                               float velocityY) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2,
                                float distanceX, float distanceY) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }
    }

    public interface OnGestureListener {

        boolean onDown(MotionEvent e);

        boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                        float velocityY);

        void onLongPress(MotionEvent e);

        boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                         float distanceY);

        void onShowPress(MotionEvent e);

        boolean onSingleTapUp(MotionEvent e);
    }
}
