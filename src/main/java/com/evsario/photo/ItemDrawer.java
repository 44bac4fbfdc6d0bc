/*
 * Draws the visible items as grid cells, then the scrollbar over them. It walks the view's item
 * list while holding the list's monitor and loads each item's current rect into the view's shared
 * itemRect. It stops at the first off-screen item once a visible one has been drawn.
 */
package com.evsario.photo;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import app.adapters.ListItem;

import java.util.ArrayList;

final class ItemDrawer extends ThumbnailLayout 
{
	ItemDrawer(CommonList view) 
	{
		super(view);
	}
	
	@Override
	protected void onDraw(Canvas canvas) 
	{
		ArrayList<ListItem> items = view.getItems();
		int offset = view.getScrollOffset();
		int y1 = offset;
		int y2 = y1 + view.getHeight();
		
        // The icon is a third of the item height wide; its height is scaled by the done icon's
        // aspect ratio.
        int iconSize = view.computeItemHeight()/3;
        Drawable drawable = view.getDoneIcon();
        int iconHeight = (int)(drawable.getIntrinsicHeight() * ((float)iconSize / drawable.getIntrinsicWidth()));
		
		synchronized (items)
		{
			boolean itemVisible = false;
			
			for(int i=0; i<items.size(); ++i)
			{
				ListItem item = items.get(i);
				
				view.iconIndex = 0;
				view.itemRect.set(item.currentRect);
				// The selected item is matched against i + 1, not i.
				if (view.selectedIndex == i + 1 || item.isRunning()) // keep the full rect, then shift the cell rect by the item's offset
				{
					// fullRect keeps the unshifted rect, so the drawing code can still reach the
					// whole area after itemRect moves by -currentOffset.
					view.fullRect.set(view.itemRect);
					Utils.shiftRect(view.itemRect, -item.currentOffset);
				}
				
				// The shifted rect is used here, so an item's offset can move it into or out of
				// the viewport.
				if(view.itemRect.bottom < y1 || view.itemRect.top > y2)
				{
					if(itemVisible) break;
				}
				else
				{
					itemVisible = true;
					
					view.drawGridItem(canvas, item, i+2, iconSize, iconHeight);
				}
			} 
		}
		view.drawScrollbar(canvas);
	}
}
