/*
 * Draws one dot per page of an attached ViewPager, using a separate paint for the selected page's
 * dot. setViewPager registers this view as the pager's page change listener and reads its current
 * item. After that, onPageSelected updates currentPage and redraws. The page count is read from
 * the pager's adapter on every draw, so nothing is drawn while there is no pager or adapter.
 */
package com.evsario.photo.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * Row of dots under a ViewPager, one per page, the current page's dot in its own colour.
 */
public class InkPageIndicator extends View implements ViewPager.OnPageChangeListener {
    private final Paint pagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint currentPagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ViewPager viewPager;
    private int currentPage;

    public InkPageIndicator(Context context) {
        this(context, null);
    }

    public InkPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Default colours are partly transparent white for the other pages and opaque white for
        // the current one; the two setters below replace them and redraw.
        pagePaint.setColor(0x8AFFFFFF);
        currentPagePaint.setColor(0xFFFFFFFF);
    }

    public void setPageIndicatorColor(int color) {
        pagePaint.setColor(color);
        invalidate();
    }

    public void setCurrentPageIndicatorColor(int color) {
        currentPagePaint.setColor(color);
        invalidate();
    }

    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
        viewPager.addOnPageChangeListener(this);
        // The current item is read here because onPageSelected reports only later changes.
        currentPage = viewPager.getCurrentItem();
        invalidate();
    }

    private int getPageCount() {
        if (viewPager == null || viewPager.getAdapter() == null)
            return 0;
        return viewPager.getAdapter().getCount();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getPageCount();
        if (count == 0)
            return;
        // Dots are as tall as the view's content area and one diameter apart, centred.
        float diameter = getHeight() - getPaddingTop() - getPaddingBottom();
        float radius = diameter / 2f;
        float gap = diameter;
        float totalWidth = count * diameter + (count - 1) * gap;
        // For example, 3 pages with a 10 px height and no padding give a diameter and gap of 10
        // and a totalWidth of 50; in a 100 px wide view, left is 25 and the dot centres fall at
        // 30, 50 and 70.
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - totalWidth) / 2f;
        float cy = getPaddingTop() + radius;
        for (int i = 0; i < count; i++) {
            float cx = left + radius + i * (diameter + gap);
            canvas.drawCircle(cx, cy, radius, i == currentPage ? currentPagePaint : pagePaint);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        currentPage = position;
        invalidate();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
