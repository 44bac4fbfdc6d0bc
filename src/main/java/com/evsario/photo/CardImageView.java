package com.evsario.photo;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

public class CardImageView extends View {

	public CardImageView(Context c, AttributeSet attrs, int defStyle) {
		super(c, attrs, defStyle);
	}

	public CardImageView(Context c, AttributeSet attrs) {
		super(c, attrs);
	}
	
	/**
	 * Keeps the background's aspect ratio at the given width. For example, a 400x300 background at
	 * width 800 measures 800x600.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Drawable background = getBackground();
		if (background!=null) {
			int width = MeasureSpec.getSize(widthMeasureSpec);
			// Instead of the actual height, use the background's height to the same relative scale to width as the background
			int height = background.getIntrinsicHeight() * width / background.getIntrinsicWidth();
			setMeasuredDimension(width, height);
		} 
		else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
};
