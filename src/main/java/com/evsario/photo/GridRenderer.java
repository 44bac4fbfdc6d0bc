/*
 * Draws a CommonList's items as a grid while holding a lock on the item list, placing each cell by
 * index and culling by the item's stored currentRect, then draws the scrollbar on top.
 */
package com.evsario.photo;

import android.graphics.Canvas;
import android.graphics.Paint;

import app.adapters.ListItem;

import java.util.ArrayList;

final class GridRenderer extends ThumbnailLayout
{
	GridRenderer(CommonList view)
	{
			super(view);
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		ArrayList<ListItem> items = view.getItems();
		int currentTop = view.getScrollOffset();
		int visibleBottom = view.getHeight() + currentTop;
		int width = view.gapSize / 3;
		// Scales the done icon to a third of the gap and keeps its aspect ratio: gapSize 30 and a
		// 48×48 icon give 10×10.
		int height = (int) (view.getDoneIcon().getIntrinsicHeight() * ((float) width / (float) view.getDoneIcon().getIntrinsicWidth()));
	
		synchronized (items)
		{
			boolean foundFirst = false;
			for (int i = 0; i < items.size(); i++)
			{
				ListItem item = items.get(i);
				
				view.iconIndex = 0;
				view.paint.setStyle(Paint.Style.FILL);
				view.paint.setAlpha(255);
				view.paint.setStrokeWidth(1f);
				view.paint.setAntiAlias(true);
				// Cell from index: with columnCount 4 and viewWidth 1080, i = 5 is column 1, row
				// 1, so left is 270 and right is 540. columnCount must not be zero.
				int leftmost = i % view.columnCount;
				int top = i / view.columnCount;
				int left = Math.round((float)leftmost * ((float)view.viewWidth / view.columnCount));
				
				top = top * view.itemHeight;
				int right = left + Math.round((float)view.viewWidth / view.columnCount);
				int bottom = top + view.itemHeight;
				
				view.itemRect.set(item.currentRect);
				view.imageRect.set(item.currentRect);
				
				if (view.itemRect.bottom >= currentTop && view.itemRect.top <= visibleBottom) 
				{
					foundFirst = true;
					view.drawListItem(canvas, item, i + 2, left, top, right, bottom, width, height);
					
				} else if (foundFirst)
				{
					// Assumes items run top to bottom, so the first hidden item after a visible
					// run ends the pass.
					break;
				}
			}
		}
	
		view.drawScrollbar(canvas);
	}

}
