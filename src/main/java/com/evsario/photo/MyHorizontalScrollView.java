package com.evsario.photo;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * The HorizontalScrollView that holds the viewer's film strip. FilmStrip draws only the thumbnails inside
 * the visible part of its parent, reading the parent's scroll offset, so it is redrawn whenever
 * the strip is scrolled across.
 */
public class MyHorizontalScrollView extends HorizontalScrollView {
	public MyHorizontalScrollView(Context context) {
		super(context);
	}

	public MyHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (getChildCount() > 0)
			getChildAt(0).invalidate();
	}
}
