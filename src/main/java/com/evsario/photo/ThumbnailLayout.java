/*
 * Base class for list renderers. draw, getItems and indexAt each call ensureLayout first, so
 * positions and the hit-test cache are brought up to date before use. Two geometries are kept.
 * layoutItems writes each item's currentRect, which subclasses draw from. buildCache stores
 * separate padded bounds for hit-testing. Both walk the visible items in list order across
 * columnCount columns.
 */
package com.evsario.photo;

import android.graphics.Canvas;
import android.graphics.Rect;

import app.adapters.ListItem;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Owns the item positions and bounds, layout invalidation, and hit-testing.
 * Drawing logic lives in the concrete subclasses.
 */
abstract class ThumbnailLayout {

    protected final CommonList view;

    /**
     * ItemBounds for non-hidden items in list order, rebuilt by buildCache.
     */
    private final ArrayList items = new ArrayList<>();
    /**
     * -1 means nothing is cached yet; a list size is never -1, so the first ensureLayout always
     * rebuilds.
     */
    private int cachedCount = -1;
    private int cachedWidth = -1;
    private int cachedColumns = -1;

    ThumbnailLayout(CommonList view) {
        this.view = view;
    }

    /**
     * Rebuilds when the view's layoutPending flag is false or isItemsVisible() is true. It also
     * rebuilds when the list size, the width or the column count differs from the cached value.
     * layoutItems then sets layoutPending to true.
     */
    private void ensureLayout() {
        ArrayList list = view.getItems();
        if (!view.layoutPending || view.isItemsVisible()
                || cachedCount != list.size()
                || cachedWidth != view.getWidth()
                || cachedColumns != view.columnCount) {
            layoutItems(list);
            buildCache(list);
        }
    }

    /**
     * Cells are counted by 1-based column x and row y, and hidden items take no cell. Outside
     * modes 3 and 4 each item is a gapSize square, moved right by 3 density-pixels and down by
     * half of itemHeight minus gapSize. Example: item width 100, itemHeight 100, gapSize 80,
     * density 2, second item in row one: left 100+6 = 106, top 10, giving rect 106,10,186,90.
     */
    private void layoutItems(ArrayList list) {
        int x = 1, y = 1;
        int itemWidth = view.getItemWidth();
        int pw = view.getHorizontalPadding();
        int yOffset = (view.itemHeight - view.gapSize) / 2;
        int xOffset = (int) (view.getResources().getDisplayMetrics().density * 3.0F);

        synchronized (list) {
            for (Iterator it = list.iterator(); it.hasNext(); ) {
                ListItem en = (ListItem) it.next();
                if (en.hidden) continue;
                if (AppState.slideshowMode != 4 && AppState.slideshowMode != 3) {
                    int left = Math.round((x - 1) * view.getItemWidth());
                    int top = (y - 1) * view.itemHeight + yOffset;
                    int size = view.gapSize;
                    en.currentRect.set(left + xOffset, top, left + size + xOffset, top + size);
                } else {
                    // Layout modes 3 and 4 use padded cells; a dragged item follows the pointer
                    if (view.currentDraggedEntry == en) {
                        // The dragged item still uses up a cell, so the items after it keep their
                        // grid positions.
                        en.currentRect.left = view.startPoint.x + view.offsetPoint.x;
                        en.currentRect.top = view.startPoint.y + view.offsetPoint.y;
                    } else {
                        // Each cell has pw padding before it in both directions: with item width
                        // 100 and pw 8, the third column starts at 2*108+8 = 224.
                        en.currentRect.left = (x - 1) * (itemWidth + pw) + pw;
                        en.currentRect.top = (y - 1) * (view.itemHeight + pw) + pw;
                    }
                    en.currentRect.right = en.currentRect.left + itemWidth;
                    en.currentRect.bottom = en.currentRect.top + view.itemHeight;
                }
                x++;
                if (x > view.columnCount) {
                    x = 1;
                    y++;
                }
            }
        }
        view.layoutPending = true;
    }

    // Computes each item's cell from the padding and size metrics and caches it for hit-testing.
    private void buildCache(ArrayList list) {
        items.clear();
        int x = 1, y = 1;
        synchronized (list) {
            for (ListItem entry : (ArrayList<ListItem>) list) {
                if (entry.hidden) continue;
                // Padding is counted for every row and column up to and including this one: with
                // padding 8, item height 100 and row 2, top is 8*2+100 = 116 and bottom 216.
                int top = view.getHorizontalPadding() * y + view.getItemHeight() * (y - 1);
                int bottom = view.getItemHeight() + top;
                int left = view.getHorizontalPadding() * x + view.getItemWidth() * (x - 1);
                int right = view.getItemWidth() + left;
                items.add(new ItemBounds(entry, new Rect(left, top, right, bottom)));
                x++;
                if (x > view.columnCount) {
                    x = 1;
                    y++;
                }
            }
        }
        // Stores the full list size, hidden items included, to match the list.size() test in
        // ensureLayout.
        cachedCount = list.size();
        cachedWidth = view.getWidth();
        cachedColumns = view.columnCount;
    }

    final void draw(Canvas canvas) {
        ensureLayout();
        onDraw(canvas);
    }

    protected abstract void onDraw(Canvas canvas);

    /**
     * Returns the internal cache itself, which later calls rebuild in place.
     */
    final ArrayList getItems() {
        ensureLayout();
        return items;
    }

    /**
     * Returns the hit item's 1-based position in the view's list, or -1 on a miss. Edges are
     * inclusive, so a shared border hits the earlier item.
     */
    final int indexAt(float touchX, float touchY) {
        ensureLayout();
        // Adding the view's scroll offset puts the touch y in the same coordinates as the cached
        // bounds.
        touchY += view.getScrollOffset();
        for (int i = 0; i < items.size(); i++) {
            ItemBounds item = (ItemBounds) items.get(i);
            Rect r = item.bounds;
            if (touchX >= r.left && touchX <= r.right && touchY >= r.top && touchY <= r.bottom) {
                // The cache skips hidden items, so the position is looked up in the view's list.
                int position = view.getItems().indexOf(item.item);
                return position == -1 ? -1 : position + 1;
            }
        }
        return -1;
    }
}
