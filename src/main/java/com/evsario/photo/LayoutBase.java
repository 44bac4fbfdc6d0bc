/*
 * Base for strategies that place and draw the thumbnails of a ListOfImagesList. draw, indexAt and
 * getContentHeight first call ensureLayout. ensureLayout reruns the subclass computeLayout and
 * then remeasures when layout is not done, custom sort is active, or the item count, section
 * count, width or folder-row count differs from the values cached at the last measurement.
 */
package com.evsario.photo;

import android.graphics.Canvas;
import android.graphics.Rect;

import com.evsario.photo.activity.ListOfSomethingActivity;

import app.adapters.ThumbnailItem;

import java.util.ArrayList;

public abstract class LayoutBase
{
    protected final ListOfImagesList host;
    private int contentHeight = 0;
    /**
     * These start at -1, so the first ensureLayout always recomputes.
     */
    private int cachedCount = -1, cachedColumns = -1, cachedWidth = -1, cachedOffset = -1;

    LayoutBase(ListOfImagesList host)
	{
        this.host = host;
	}
	
	protected abstract void computeLayout();
	
	protected abstract void drawItems(Canvas canvas);
	
	private void computeContentHeight(ArrayList<ThumbnailItem> list)
	{
        contentHeight = 0;
        for (ThumbnailItem item : list)
        {
            // Content height is the lowest bottom edge of any item or, with headers shown, of any
            // section.
            contentHeight = Math.max(contentHeight, item.drawRect.bottom);
        }
        if (host.showHeaders) {
            for (ListOfImagesList.Section header : host.sections)
            {
                contentHeight = Math.max(contentHeight, header.bounds.bottom);
            }
        }
        cachedCount = list.size();
        cachedColumns = host.sections.size();
        cachedWidth = host.getWidth();
        cachedOffset = host.getFolderRows();
	}

	public final void draw(Canvas canvas)
	{
		ensureLayout();
		drawItems(canvas);
	}
	
	protected final void drawVisibleItems(Canvas canvas)
	{
        // Draws at most four pinned items, in slots 0 to 3. The dragged item is skipped here and
        // drawn last in slot 0, so it appears on top.
        for (int slot = 0, size = host.pinnedItems.size(); slot < size && slot <= 3; slot++) {
            ThumbnailItem entry = host.pinnedItems.get(slot);
            if (entry != host.draggedItem) {
                setHighlightRect(entry);
                host.drawItem(entry, canvas, slot, false);
            }
        }
        if (host.itemDragging && host.draggedItem != null) {
            setHighlightRect(host.draggedItem);
            host.drawItem(host.draggedItem, canvas, 0, false);
        }
	}
	
	public final void ensureLayout()
	{
        ArrayList<ThumbnailItem> list = host.activeList();
        if (!host.layoutDone || host.activity.actionModeType == ListOfSomethingActivity.ActionModeType.amtCustomSort || cachedCount != list.size() || cachedColumns != host.sections.size() || cachedWidth != host.getWidth() || cachedOffset != host.getFolderRows())
        {
            computeLayout();
            computeContentHeight(list);
        }
	}

    public final int indexAt(float x, float y)
	{
		ensureLayout();
        float scrollY = host.getScrollY() + y;
        ArrayList<ThumbnailItem> list = host.activeList();
        for (int i = 0; i < list.size(); i++)
        {
            ThumbnailItem item = list.get(i);
            // Edges are inclusive and the scan follows list order, so a point on a shared border
            // hits the earlier item.
            if (x >= item.drawRect.left && x <= item.drawRect.right && scrollY >= item.drawRect.top && scrollY <= item.drawRect.bottom)
            {
                // Returns a 1-based position in visibleImages. An item absent from it yields 0
                // through indexOf, and -1 below means no item was hit.
                return list == host.visibleImages ? i + 1 : host.visibleImages.indexOf(item) + 1;
            }
        }
        return -1;
	}

    public final int getContentHeight()
	{
		ensureLayout();
		return contentHeight;
	}

    protected final boolean isRowVisible(Rect rect, int translationY, int translationHeight)
	{
        // The visible band starts at translationY less topOffset, plus headerOffset when headers
        // show, and ends at translationHeight.
        int top = translationY - host.topOffset + (host.showHeaders ? host.headerOffset : 0);
        return rect.bottom >= top && rect.top <= translationHeight;
	}


    protected final void setHighlightRect(ThumbnailItem item)
	{
        host.highlightRect.set(item.drawRect);
	}
}
