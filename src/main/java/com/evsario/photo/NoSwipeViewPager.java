/*
 * A ViewPager that ignores drags: both touch overrides reach the base pager only when swipeEnabled
 * is true and otherwise return false, so pages change only from code.
 */
package com.evsario.photo;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class NoSwipeViewPager extends ViewPager
{

	private boolean swipeEnabled = false;

	public NoSwipeViewPager(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		return swipeEnabled && super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		return swipeEnabled && super.onTouchEvent(ev);
	}
}
