/*
 * A view whose measured height is the stored height field, whatever the parent asks for; setHeight
 * only stores a new value for the next measure pass.
 */
package com.evsario.photo;

import android.content.Context;
import android.view.View;

import listeners.OnFolderChangeListener;

public class	FixedHeightView extends View
{
	public	int	height;
	public	int	flags = 0;
	
	public	FixedHeightView(Context context, int height)
	{
		super(context);
		this.height = height;
	}
	
	public	void	setHeight(int h)
	{
		height = h;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
	{
		setMeasuredDimension(widthMeasureSpec, height);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
        super.onSizeChanged(w, h, oldw, oldh);

        Context context = getContext();
        // Size changes are forwarded only when the hosting context implements the folder listener.
        if(context instanceof OnFolderChangeListener)
        {
        	((OnFolderChangeListener)context).onChildSizeChanged(w, h, oldw,
					oldh);
        }
    }
}
