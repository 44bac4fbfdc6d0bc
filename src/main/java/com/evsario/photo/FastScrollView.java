/*
 * A ScrollView that hides the platform vertical scrollbar and draws its own track and round thumb
 * instead. The thumb slides in once a scroll or a finger move passes a distance threshold, and it
 * can be dragged to jump through the content. onScrollChanged and onTouchEvent keep scroll and
 * touch state, schedule hideRunnable and resetRunnable on one shared Handler, and call
 * showScrollbar. fadeIn and fadeOut animate animatedOffset, which drawIndicator uses as a
 * horizontal shift. onDraw repaints the indicator from geometry that getThumbRect and
 * getTrackBounds recompute from the current scroll position.
 */
package com.evsario.photo;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;
import android.widget.ScrollView;

import listeners.OnScrollChangedListener;

public class FastScrollView extends ScrollView {
	protected Context context;
    protected boolean scrolling = false;
    private boolean scrollbarVisible = false;
    private Drawable indicatorDrawable;
    private BitmapDrawable scrollbarDrawable;
    private BitmapDrawable pressedScrollbarDrawable;

    /**
     * Static, so every instance shares it; getScrollbarWidth fills it in lazily while it is still
     * 0.
     */
    public static int scrollbarWidth = 0;
    private static int dragThreshold = 0;

    public boolean dragging = false;
    private Handler handler = new Handler();

    /**
     * -1 means there is no active baseline; hideRunnable resets scrollYAtDown to it, and the end
     * of a drag resets touchDownY to it.
     */
    private float touchDownY = -1.0f;
    private float scrollYAtDown = -1.0f;

    protected Rect thumbRect = new Rect();
    private Rect trackRect = new Rect();

    private int thumbHeight = 0;
    private int thumbInset = 0;
	private OnScrollChangedListener scrollListener = null;
	/**
	 * Runs from 0 to 100; drawIndicator shifts the indicator right by 100 minus this value in
	 * pixels, so 100 is fully in place and 0 is pushed 100px right.
	 */
	private int animatedOffset = 0;

    public FastScrollView(Context context) {
        super(context);
        this.context = context;
        initScrollbar();
    }

    public FastScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initScrollbar();
    }

    public FastScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        initScrollbar();
    }

    /**
     * The fade-in only runs on a hidden-to-visible change, so repeated calls during one scroll
     * don't restart the animation.
     */
    private void showScrollbar() {
        if (getChildCount() == 0)
            return;

        boolean needToShow = scrollbarVisible == false ? true : false;
        scrollbarVisible = true;

        setVerticalScrollBarEnabled(false);
        scrollbarVisible = true;

        if (needToShow) {
            fadeIn();
        }
    }

    /**
     * Animates the offset from 100 to 0 over 500ms. scrollbarVisible is cleared only when the
     * animation ends, so the indicator keeps being drawn while it slides away.
     */
    public void fadeOut() {
        ValueAnimator anim = ValueAnimator.ofInt(100, 0);
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                scrollbarVisible = false;
                invalidate();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }
        });
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                animatedOffset = (int)animation.getAnimatedValue();
                invalidate();
            }
        });
        anim.setDuration(500);
        anim.setInterpolator(new DecelerateInterpolator());
        anim.start();

    }

    /**
     * Callers set scrollbarVisible before this runs, so every animation frame draws the indicator
     * as it slides in from 100px to the right.
     */
    public void fadeIn() {
        ValueAnimator anim = ValueAnimator.ofInt(0, 100);
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                invalidate();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }
        });
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                animatedOffset = (int)animation.getAnimatedValue();
                invalidate();
            }
        });
        anim.setDuration(500);
        anim.setInterpolator(new DecelerateInterpolator());
        anim.start();

    }

    /**
     * trackRect is in content coordinates, so the view-relative y has getScrollY added. trackRect
     * holds the area from the last drawn frame only.
     */
    public boolean isPointInIndicator(float x, float y) {
        float adjustedY = y + getScrollY();
        return trackRect.contains((int) x, (int) adjustedY);
    }

    public void drawScrollbar(Canvas canvas) {
        if (scrollbarVisible) {
            drawIndicator(canvas);
        }
    }

    Drawable thumbDrawable = null;
    Paint paint = new Paint();
    Rect trackBounds = new Rect();

    public void drawIndicator(Canvas canvas) {
        if (getChildCount() == 0)
            return;

        Rect trackBounds = getTrackBounds();
        Rect thumbRect = getThumbRect();

        canvas.save();
        // The translate follows the fade animation, so the track and thumb move together.
        canvas.translate(100 - animatedOffset, 0);

        paint.setColor(0x66AAAAAA);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        canvas.drawRect(trackBounds, paint);


        // trackRect is the thumb widened 37dp to the left. It serves both as the clip for the arc
        // below and as the touch hit area.
        trackRect.set(thumbRect);
        trackRect.left -= thumbInset;


        paint.setColor(ThemeUtils.getTextColor());
        RectF rf = new RectF(thumbRect);
        // The oval extends 10dp past the thumb on each side and 30dp above and below, then moves
        // 8dp right. After clipping to trackRect, only the rounded left part inside the widened
        // area shows.
        rf.inset(-Utils.dpToPx(10), -Utils.dpToPx(30));

        canvas.clipRect(trackRect, Region.Op.INTERSECT);
        rf.offset(Utils.dpToPx(8), 0);
        canvas.drawArc(rf, 0, 360, false, paint);

        canvas.restore();

    }

    /**
     * Lazily converts 300dp once and keeps it in a static field shared by all instances.
     */
    public int getDragThreshold() {
        if (dragThreshold == 0) {
            dragThreshold = (int) Utils.dpToPx(300);
        }
        return dragThreshold;
    }

    /**
     * The first change after a quiet period calls onScrollStart. The scrollbar appears only after
     * moving more than the threshold from the scroll position at touch down. The 1s hide timer
     * restarts unless the thumb is being dragged, and the 200ms reset timer marks the end of
     * scrolling.
     */
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        if (!scrolling)
            onScrollStart();
        scrolling = true;

        if (Math.abs(getScrollY() - scrollYAtDown) > getDragThreshold() && scrollYAtDown != -1)
            showScrollbar();

        if (!dragging) {
            handler.removeCallbacks(hideRunnable);
            handler.postDelayed(hideRunnable, 1000);
        }

        handler.removeCallbacks(resetRunnable);
        handler.postDelayed(resetRunnable, 200);
        if (this.scrollListener != null) {
			scrollListener.onScrollChanged(l, t, oldl, oldt);
		}
    }

    /**
     * Returns 0 once resetRunnable has marked scrolling as finished.
     */
    public int getScrollDelta() {
        if (!scrolling)
            return 0;

        return (int) (getScrollY() - scrollYAtDown);
    }

    /**
     * Maps the scroll fraction onto the child height minus the thumb height. Example: child 3000,
     * view 1000, thumb 200, scrollY 1000 gives a fraction of 1000/2000 = 0.5 and yPos = 2800 × 0.5
     * = 1400 in content coordinates.
     */
    public Rect getThumbRect() {
        if (getChildCount() == 0)
            return null;

        int viewWidth = getWidth();
        int availableHeight = getChildAt(0).getHeight() - getHeight();
        int yPos = (int) ((getChildAt(0).getHeight() - thumbHeight) * ((double) getScrollY() / availableHeight));
        int bottom = yPos + thumbHeight;
        Rect trackBounds = getTrackBounds();
        if (trackBounds == null)
            return null;

        thumbRect.set(trackBounds.left, yPos, trackBounds.right, bottom);
        return thumbRect;
    }

    /**
     * Covers the rightmost scrollbar-width strip, from 400px above the visible top to the visible
     * bottom, in content coordinates. The same Rect is reused, so each call overwrites the last
     * result.
     */
    public Rect getTrackBounds() {
        trackBounds.set(getWidth() - getScrollbarWidth(), getScrollY() - 400, getWidth(), getScrollY() + getHeight());

        return trackBounds;
    }

    /**
     * Clearing scrollYAtDown stops onScrollChanged from showing the scrollbar again until the next
     * touch down sets a new baseline.
     */
    public Runnable hideRunnable = new Runnable() {
        public void run() {
            if (scrollbarVisible) {
                fadeOut();
            }
            scrollYAtDown = -1;
            invalidate();
        }
    };

    public void onScrollStart() {

    }

    public void onScrollEnd() {

    }

    public Runnable resetRunnable = new Runnable() {
        public void run() {
            scrolling = false;
            onScrollEnd();
        }
    };

    /**
     * The indicator is drawn before super.onDraw, so anything ScrollView draws there lies above
     * it.
     */
    @Override
    public void onDraw(Canvas canvas) {
        drawScrollbar(canvas);
        super.onDraw(canvas);
    }

    public boolean onTouchEvent(MotionEvent ev) {
        int act = ev.getAction();
        switch (act) {
            case MotionEvent.ACTION_DOWN:
                // ScrollView sees the down event even when it is then consumed for dragging, so
                // its own gesture state stays set up. The hide timer is cancelled for the whole
                // touch.
                super.onTouchEvent(ev);
                handler.removeCallbacks(hideRunnable);
                scrollYAtDown = getScrollY();
                touchDownY = (int) ev.getY();
                // A down inside the last drawn thumb area starts a drag unless
                // AppState.fastScrollDisabled is set; returning true keeps ScrollView's fling
                // handling out of it.
                if (scrollbarVisible && isPointInIndicator((int) ev.getX(), (int) ev.getY())) {
                    if (!AppState.fastScrollDisabled) {
                        dragging = true;
                        return true;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Lifting the finger always restarts the 1s hide timer, whether or not a drag
                // happened.
                handler.removeCallbacks(hideRunnable);
                handler.postDelayed(hideRunnable, 1000);
                if (dragging) {
                    touchDownY = -1;
                    dragging = false;
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // touchDownY is -1 after a drag ends, which blocks this check until the next down.
                if (Math.abs(touchDownY - ev.getY()) > getDragThreshold() && touchDownY != -1 && !scrollbarVisible) {
                    showScrollbar();
                }

                if (dragging && getChildAt(0) != null) {
                    // Finger travel is taken as a fraction of the free track height and scaled to
                    // the scrollable range. Example: view 1000, thumb 200, child 3000, finger
                    // moved 400 gives 400/800 = 0.5, which scrolls 1000px from scrollYAtDown.
                    int availableTrackHeight = getHeight() - thumbHeight;
                    double percentage = (double) (ev.getY() - touchDownY) / availableTrackHeight;
                    double deltaY = percentage * (getChildAt(0).getHeight() - getHeight());
                    int dest = (int) (deltaY + scrollYAtDown);
                    scrollTo(getScrollX(), dest);
                    // Returning without calling super keeps ScrollView from also scrolling with
                    // the finger.
                    return true;
                }
                break;
        }

        return super.onTouchEvent(ev);
    }

    /**
     * Lazily converts 10dp once into the shared static field.
     */
    public int getScrollbarWidth() {
        if (scrollbarWidth == 0)
            scrollbarWidth = (int) Utils.dpToPx(10);

        return scrollbarWidth;
    }

    /**
     * Every constructor calls this after assigning context, which it needs to load the drawables.
     * It tints the two scrollbar bitmaps with the theme text color and fixes the thumb height at
     * 70dp and the inset at 37dp.
     */
    public final void initScrollbar() {
        scrollbarDrawable = (BitmapDrawable) context.getResources().getDrawable(R.drawable.scrollbar);
        indicatorDrawable = context.getResources().getDrawable(R.drawable.scroll_indicator);
        scrollbarDrawable.setColorFilter(ThemeUtils.getTextColor(), PorterDuff.Mode.SRC_ATOP);
        pressedScrollbarDrawable = (BitmapDrawable) context.getResources().getDrawable(R.drawable.scrollbar_pressed);
        pressedScrollbarDrawable.setColorFilter(ThemeUtils.getTextColor(), PorterDuff.Mode.SRC_ATOP);
        thumbHeight = (int) Utils.dpToPx(70);
        thumbInset = (int) Utils.dpToPx(37);

        // Disable standard scrollbar
        setVerticalScrollBarEnabled(false);
    }

    public boolean isScrolling() {
        return scrolling;
    }

    /**
     * Returns false only when the touch lands on the visible indicator, where this view handles
     * it.
     */
    public boolean shouldPassTouch(MotionEvent ev) {
        if (scrollbarVisible && isPointInIndicator((int) ev.getX(), (int) ev.getY())) {
            return false;
        }

        return true;

    }

	/**
	 * Holds one listener; each call replaces the previous one, and passing null stops forwarding
	 * from onScrollChanged.
	 */
	public void setScrollListener(OnScrollChangedListener listener) {
		scrollListener = listener;
	}
}
