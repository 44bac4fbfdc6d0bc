/*
 * Draws the visible items as compact cells, each row followed by a two-pixel divider across the
 * full view width. It then draws any dragged entry on top, and the scrollbar last. It walks the
 * view's item list while holding the list's monitor and tests each item's current rect against the
 * scrolled viewport. Per-item rects and paint settings live in shared fields of the CommonList
 * view, so they are reset for every item.
 */
package com.evsario.photo;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Region;
import android.graphics.drawable.Drawable;

import app.adapters.ListItem;

import java.util.ArrayList;

final class DividerItemDrawer extends ThumbnailLayout 
{
	DividerItemDrawer(CommonList view) 
	{
		super(view);
	}
	
	@Override
	protected void onDraw(Canvas canvas) 
	{
		ArrayList<ListItem> items = view.getItems();
		int offset = view.getScrollOffset();
		int y1 = offset;
		int maxY = y1 + view.getHeight();
		
        int iconSize = view.gapSize/3;
        Drawable drawable = view.getDoneIcon();
        // Scales the done icon's height to keep its aspect ratio at a width of a third of the gap.
        // For example, a gap of 90 gives a width of 30, so a 60x40 icon becomes 40*(30/60)=20
        // high.
        int iconHeight = (int)(drawable.getIntrinsicHeight() * ((float)iconSize / drawable.getIntrinsicWidth()));
		// Stays -1 unless the dragged entry is met among the visible items.
		int drawedIndex = -1;
		int divColor = view.getResources().getColor(R.color.list_divider);
		
		synchronized (items)
		{
			boolean itemVisible = false;
			
			for(int i=0; i<items.size(); ++i)
			{
				ListItem item = items.get(i);
				
				view.iconIndex = 0;
				int nPerRow = view.columnCount;
				// The cell's clip box comes from the index in a fixed grid: column i%columnCount
				// and row i/columnCount. The visibility test below uses the item's own currentRect
				// instead.
				int x = (i%nPerRow)*view.getItemWidth();
				int y = (i/nPerRow)*view.itemHeight;
				int x2 = x+view.getItemWidth();
				int y2 = y+view.itemHeight;
				
				view.itemRect.set(item.currentRect);
				view.imageRect.set(item.currentRect);
				
				if(view.itemRect.bottom < y1 || view.itemRect.top > maxY)
				{
					// Items are taken to run in screen order, so the first off-screen item after a
					// visible one ends the loop.
					if(itemVisible)
						break;
				}
				else
				{
					itemVisible = true;
					
					view.imageRect.set(view.itemRect);
					view.paint.setStyle(Paint.Style.FILL);
					view.paint.setAlpha(255);
					view.paint.setStrokeWidth(1.0f);
					view.paint.setAntiAlias(true);
					canvas.save();
					view.paint.setColor(divColor);
					canvas.drawLine(0, y2-1, view.getWidth(), y2-1, view.paint);
					canvas.drawLine(0, y2, view.getWidth(), y2, view.paint);
					// The clip keeps the item inside its cell, 5 pixels short of the right edge;
					// the save/restore pair keeps each cell's clip from affecting the next.
					canvas.clipRect(x, y, x2-5, y2, Region.Op.INTERSECT);
					if (view.currentDraggedEntry != item)
						view.drawCompactItem(canvas, item, i+2, iconSize, iconHeight);
					else
						drawedIndex = i+2;
					canvas.restore();
				}
			} 
		}
		
		if(view.currentDraggedEntry != null)
		{
			view.itemRect.set(view.currentDraggedEntry.currentRect);
			// Drawn after the loop so the dragged entry sits above every other cell.
			view.drawDetailItem(canvas, view.currentDraggedEntry, iconSize, iconHeight, drawedIndex);
		}
		view.drawScrollbar(canvas);
	}

}
