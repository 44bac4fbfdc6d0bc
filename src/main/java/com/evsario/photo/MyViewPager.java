/*
 * A ViewPager whose touch handling can be switched off and whose height can follow its tallest
 * child. Interception depends on the interceptEnabled flag and, during a move, on an optional
 * TouchInterceptor whose answer is kept until the gesture ends; onTouchEvent follows only the
 * flag. When wrapContentHeight is set, onMeasure measures each child with unbounded height and
 * fixes the pager's height to the largest result. Selecting a page requests a layout so that
 * measuring runs again.
 */
package com.evsario.photo;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class MyViewPager extends ViewPager
{
	/**
	 * Read by both touch overrides; while false the pager neither intercepts nor handles touches,
	 * so drags never change pages.
	 */
	private boolean interceptEnabled = false;
	private boolean wrapContentHeight = false;
	/**
	 * Null means no decision yet for the current gesture; it is set on every move and cleared on
	 * up or cancel.
	 */
	private Boolean lastInterceptResult = null;
	private TouchInterceptor touchInterceptor;
	private androidx.viewpager.widget.PagerAdapter dataSetObserver;

	public interface TouchInterceptor
	{
		// true to intercept, false to release
		public boolean shouldIntercept(MotionEvent ev);
	}

	public MyViewPager(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setupPageListener();
	}

	private void setupPageListener()
	{
		addOnPageChangeListener(new SimpleOnPageChangeListener()
		{
			@Override
			public void onPageSelected(int arg0)
			{
				// Need to redraw.
				requestLayout();
			}
		});
	}

	public void setTouchInterceptor(TouchInterceptor touchInterceptor)
	{
		this.touchInterceptor = touchInterceptor;
	}

	public void setInterceptEnabled(boolean en)
	{
		interceptEnabled = en;
	}

	public void setWrapContentHeight(boolean en)
	{
		wrapContentHeight = en;
	}

	@Override
	public void onAttachedToWindow()
	{
		super.onAttachedToWindow();

		if (dataSetObserver != null)
			super.setAdapter(dataSetObserver);
	}

	@Override
	public void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		dataSetObserver = null;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		switch (ev.getAction() & MotionEvent.ACTION_MASK)
		{
		case MotionEvent.ACTION_DOWN:
			break;

		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			lastInterceptResult = null;
			break;

		case MotionEvent.ACTION_MOVE:
			if (touchInterceptor != null)
				lastInterceptResult = touchInterceptor.shouldIntercept(ev);
			break;
		default:
			break;
		}

		// Example: with the flag on and no move yet (null) this is true, so the base pager
		// decides; after a move where the interceptor returned false, it stays false until up or
		// cancel.
		boolean shouldIntercept = false;
		if (interceptEnabled)
		{
			shouldIntercept = lastInterceptResult == null || lastInterceptResult == true;
		}

		try
		{
			if (shouldIntercept)
			{
				return super.onInterceptTouchEvent(ev);
			}
			else
			{
				// Reached only when shouldIntercept is false, so the && short-circuits, the base
				// method is not called and the result is always false.
				boolean ret = shouldIntercept && super.onInterceptTouchEvent(ev);
				return ret;
			}
		}
		catch (Exception ex)
		{
			// An exception from the base interception is printed and the event is treated as not
			// intercepted.
			ex.printStackTrace();
		}
		return false;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		if (!wrapContentHeight)
		{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}

		int maxChildHeight = 0;
		for (int index = 0; index < this.getChildCount(); ++index)
		{
			View b = this.getChildAt(index);
			// Each child gets the pager's width spec but an unbounded height, so it reports its
			// natural height.
			b.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			int h = b.getMeasuredHeight();
			if (h > maxChildHeight)
			{
				maxChildHeight = h;
			}
		}

		// With no children or only zero heights, the incoming height spec is kept.
		if (maxChildHeight != 0)
		{
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxChildHeight, MeasureSpec.EXACTLY);
		}

		// Always use the specified width measurement
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		// Mirrors interception: when the flag is off the event is reported as unhandled and the
		// base pager never sees it.
		if (interceptEnabled)
		{
			return super.onTouchEvent(ev);
		}
		else
		{
			boolean ret = interceptEnabled && super.onTouchEvent(ev);

			return ret;
		}
	}

}
