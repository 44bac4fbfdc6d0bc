/*
 * A View that measures its height from a stored field rather than from the parent's spec. When its
 * Context implements ViewSizeListener, every size change is forwarded to that Context.
 */
package com.evsario.photo;

import android.content.Context;
import android.view.View;

import listeners.ViewSizeListener;

public class ResizableView extends View {
	public int height;
	public int paddingWidth = 0;
	
	public ResizableView(Context context, int height1) {
		super(context);		
		height = height1;		
	}
	
	/**
	 * Only stores the value; it takes effect at the next measure pass.
	 */
	public void setHeight(int height1) {
		height = height1;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {			
		setMeasuredDimension(widthMeasureSpec, height);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {	
		super.onSizeChanged(w, h, oldw, oldh);
		Context context = getContext();
							
		// Contexts that do not implement the listener are silently skipped.
		if(context instanceof ViewSizeListener) {
			((ViewSizeListener) context).onViewSizeChanged(w, h, oldw, oldh);
		}
	};
	

}
