/*
 * A star rating view that draws starCount stars side by side from SVG drawables and turns taps and
 * drags into whole-star ratings. While indicator is true every star uses the highlight color;
 * setRatingInternal clears indicator, so stars then show filled up to the rating and outlined
 * after it. Touch events go to the tap detector first, and unhandled up and move events, like
 * single taps, map x to a star count and notify the listener only when that count changes.
 */
package com.evsario.photo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import util.SvgUtils;

public class ColoredRatingBar extends View {

	Context context;
	private int starCount = 5;
	private float rating = 0f;
	/**
	 * Last touch position in star units before rounding up.
	 */
	private float touchRating;

	private OnRatingChangeListener ratingListener;

	public boolean indicator = true;
	private gestures.TapDetector gestureDetector;

	// drawing stuff
	int starSize;
	BitmapDrawable filledStar;
	BitmapDrawable emptyStar;
	BitmapDrawable coloredStar;

	// constructors
	public ColoredRatingBar(Context context, AttributeSet arg1) {
		super(context, arg1);
		init(context);
	}

	public ColoredRatingBar(Context context, AttributeSet arg1, int arg2) {
		super(context, arg1, arg2);
		init(context);
	}

	/**
	 * A star is filled when its index is below the rating, so a rating of 2.5 fills stars 0, 1 and
	 * 2.
	 */
	private void drawStar(Canvas c, int xStart) {
		// choose drawable for empty or filled star, use coloredstar if indicator = true
		BitmapDrawable drawable = indicator ? coloredStar : (xStart < rating ? filledStar: emptyStar);

		// xStart is index of Star, scale up for starSize to get draw position		
		int left = xStart * starSize;
		// Centers the star vertically in the view's height.
		int top = getHeight() / 2 - starSize / 2;
		int right = left + starSize;
		int bottom = top + starSize;

		drawable.setBounds(left, top, right, bottom);
		drawable.draw(c);
	}

	private float clampRating(float x) {
		// Converts a pixel x to star units and clamps it to 0..starCount; with starSize 40, x =
		// 100 gives 2.5 and x = -5 gives 0.
		return Math.min(Math.max(x / starSize, 0), starCount);
	}

	private void init(Context context) {
		this.context = context;

		gestureDetector = new gestures.TapDetector(new SingleTapListener());
		getResources();

		filledStar = SvgUtils.createDrawable(Globals.resources, R.raw.svg_star, Globals.sessionSettings.iconColor);
		emptyStar = SvgUtils.createDrawable(Globals.resources, R.raw.svg_star_outline, Globals.sessionSettings.iconColor);
		coloredStar = SvgUtils.createDrawable(Globals.resources, R.raw.svg_star, ThemeUtils.getHighlightColor());
		
		// Each star occupies a starSize square, taken from the filled star's height.
		starSize = filledStar.getIntrinsicHeight();
	}

	public interface OnRatingChangeListener {
		public void onRatingChanged(ColoredRatingBar prRatingBar, float prRating,
				boolean prFromTouch);
	}

	void notifyListener(boolean isFromTouch) {
		if (ratingListener != null) {
			ratingListener.onRatingChanged(this, getRating(), isFromTouch);
		}
	}

	public boolean getIndicator() {
		return this.indicator;
	}

	public float getRating() {
		return rating;
	}

	public void setIndicator(boolean indicator) {
		this.indicator = indicator;
		invalidate();
	}
	
	public void setRating(float prRating) {
		setRatingInternal(prRating, false);
	}

	void setRatingInternal(float prRating, boolean isTouchEvent) {
		// Any explicit rating switches the view out of indicator mode.
		indicator = false;
		// Only the upper bound is clamped here; a negative value from setRating is stored as
		// given.
		if (prRating > starCount)
			this.rating = starCount;
		else
			this.rating = prRating;
		invalidate();
		notifyListener(isTouchEvent);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		for (int i = 0; i < starCount; i++) {
			drawStar(canvas, i);
		}
	}

	// solve wrap_content problem
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (emptyStar != null)
			setMeasuredDimension(starCount * starSize,
					View.MeasureSpec.getSize(heightMeasureSpec));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (gestureDetector.onTouchEvent(event))
			return true;
		int eventAction = event.getAction();
		if (eventAction == 1 || eventAction == 2) {
			// eventAction == 1 --- MotionEvent.ACTION_UP;
			// eventAction == 2 --- MotionEvent.ACTION_MOVE;
			touchRating = clampRating(event.getX());
			// Rounds up to whole stars: 2.1 and 3.0 both become 3, while x at or left of 0 gives
			// 0.
			float r = (int) Math.ceil(touchRating);
			if (r != this.rating)
				setRatingInternal(r, true);
			return true;
		}
		// Every event is consumed so that later move and up events still reach this view.
		return true;
	}

	// GestureListener
	class SingleTapListener extends gestures.TapDetector.SimpleListener {
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			// Uses the same x-to-stars mapping as onTouchEvent.
			touchRating = clampRating(e.getX());
			float r = (int) Math.ceil(touchRating);
			if (r != rating)
				setRatingInternal(r, true);
			return false;
		}
	}
}
