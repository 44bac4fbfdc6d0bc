/*
 * ImageView that hands its width measure spec to ImageView for both dimensions, so width and
 * height are resolved against the same width constraint. Only the constructors taking an
 * AttributeSet exist, so layout inflation or code passing attributes creates it.
 */
package com.evsario.photo;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class SquareImageViewFixedWidth extends ImageView
{
    public SquareImageViewFixedWidth(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);
    }
    
    public SquareImageViewFixedWidth(final Context context, final AttributeSet attrs, final int defStyle)
    {
        super(context, attrs, defStyle);
    }
    
    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec)
    {
        // use the width spec for both dimensions to stay square
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}
