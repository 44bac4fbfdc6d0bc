/*
 * Draws tabCount rectangles in a row, colouring each by whether it comes before, at or after
 * selectedIndex, with a separate colour for the selected tab when it is the final one. The
 * android:gravity attribute places the row: left, right or centred at the fixed tab width, or
 * stretched across the padded width for fill_horizontal; vertically at the top, the bottom or the
 * centre. onMeasure asks for the fixed-width row plus padding, and resolveSize lets the parent's
 * constraint win. With tabCount at zero, nothing is drawn.
 */
package com.evsario.photo;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;

/**
 * A strip of tabs showing which step of a multi-step flow is the current one
 */
public class StepPagerStrip extends View {

    /**
     * The one requested attribute is read back at index 0 in the constructor; the field's default
     * applies when the layout leaves it unset.
     */
    private static final int[] ATTRS = new int[]{
            android.R.attr.gravity
    };

    private int gravity = Gravity.LEFT | Gravity.TOP;

    private int tabCount;

    private int selectedIndex;

    /**
     * Reused for every tab in onDraw, so no rectangle is allocated per frame.
     */
    private RectF tabRect = new RectF();

    private float tabWidth;
    private float tabHeight;
    private float tabSpacing;

    private Paint previousTabPaint;
    private Paint selectedTabPaint;
    private Paint lastTabPaint;
    private Paint nextTabPaint;

    public StepPagerStrip(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StepPagerStrip(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        final TypedArray a = context.obtainStyledAttributes(attrs, ATTRS);
        gravity = a.getInteger(0, gravity);
        a.recycle();

        final Resources res = getResources();

        tabWidth = res.getDimensionPixelSize(R.dimen.step_pager_tab_width);
        tabHeight = res.getDimensionPixelSize(R.dimen.step_pager_tab_height);
        tabSpacing = res.getDimensionPixelSize(R.dimen.step_pager_tab_spacing);

        previousTabPaint = new Paint();
        previousTabPaint.setColor(res.getColor(R.color.step_pager_previous_tab_color));
        selectedTabPaint = new Paint();
        selectedTabPaint.setColor(res.getColor(R.color.step_pager_selected_tab_color));
        lastTabPaint = new Paint();
        lastTabPaint.setColor(res.getColor(R.color.step_pager_selected_last_tab_color));
        nextTabPaint = new Paint();
        nextTabPaint.setColor(res.getColor(R.color.step_pager_next_tab_color));
    }

    private void onLayoutChanged() {}

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (tabCount == 0) return;

        // Row width at the fixed tab width, n tabs plus n - 1 gaps: 5 tabs of 40 with spacing 8
        // give 5 x 48 - 8 = 232.
        final float stripWidth = tabCount * (tabWidth + tabSpacing) - tabSpacing;

        boolean split = false;
        float start = 0;
        switch (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
            case Gravity.CENTER_HORIZONTAL:
                // Centring uses the full view width and ignores padding, unlike the left and right
                // cases.
                start = (getWidth() - stripWidth) / 2.f;
                break;
            case Gravity.RIGHT:
                start = getWidth() - getPaddingRight() - stripWidth;
                break;
            case Gravity.FILL_HORIZONTAL:
                split = true;
                start = getPaddingLeft();
                break;
            // Any other horizontal gravity falls through to the left-aligned case.
            default:
            case Gravity.LEFT:
                start = getPaddingLeft();
                break;
        }
        switch (gravity & Gravity.VERTICAL_GRAVITY_MASK) {
            case Gravity.CENTER_VERTICAL:
                // The cast applies before the division, so the top is a whole pixel: a height of
                // 21 with tabs 8 high gives (21 - 8) / 2 = 6.
                tabRect.top = (int) (getHeight() - tabHeight) / 2;
                break;
            case Gravity.BOTTOM:
                tabRect.top = getHeight() - getPaddingBottom() - tabHeight;
                break;
            default:
            case Gravity.TOP:
                tabRect.top = getPaddingTop();
                break;
        }
        tabRect.bottom = tabRect.top + tabHeight;

        // Determine tab width
        float currentTabWidth = tabWidth;
        if (split) {
            // Fill mode divides the padded width, minus all gaps, evenly: a 400 px view with 16 px
            // padding on each side, 4 tabs and spacing 8 gives (400 - 32 - 24) / 4 = 86 px per
            // tab.
            currentTabWidth = (getWidth() - getPaddingRight() - getPaddingLeft() - (tabCount - 1) * tabSpacing) / tabCount;
        }

        // Paint each tab
        for (int i = 0; i < tabCount; i++) {
            tabRect.left = start + (currentTabWidth + tabSpacing) * i;
            tabRect.right = tabRect.left + currentTabWidth;

            // With 4 tabs, selectedIndex 1 paints tab 0 as previous, tab 1 as selected and tabs 2
            // and 3 as next; selectedIndex 3 paints tabs 0 to 2 as previous and tab 3 in the
            // last-tab colour.
            Paint paint = i < selectedIndex ? previousTabPaint : ( i > selectedIndex ? nextTabPaint
                    : (i == tabCount - 1 ? lastTabPaint : selectedTabPaint));

            canvas.drawRect(tabRect, paint);
        }

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int desiredWidth = (int) (tabCount * (tabWidth + tabSpacing) - tabSpacing) + getPaddingLeft() +
                getPaddingRight();
        int desiredHeight = (int) tabHeight + getPaddingTop() + getPaddingBottom();

        // An exact spec replaces the desired size, an at-most spec caps it, and an unspecified
        // spec keeps it.
        setMeasuredDimension(resolveSize(desiredWidth, widthMeasureSpec),
                resolveSize(desiredHeight, heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        onLayoutChanged();
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }
}
