/*
 * Draws the items of a CommonList that fall inside the visible scroll range in one pass over the
 * list. It then draws any dragged entry last so it sits above the rest, and finally the scrollbar.
 */
package com.evsario.photo;

import android.graphics.Canvas;
import android.graphics.Rect;

import java.util.ArrayList;

import app.adapters.ListItem;

final class StripDrawer extends ThumbnailLayout {

    StripDrawer(CommonList view) {
        super(view);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // Thumbnails are a third of the item width; only entries whose
        // rects intersect the visible range are drawn.

        ArrayList<ListItem> items = view.getItems();
        int top = view.getScrollOffset();
        int bottom = top + view.getHeight();

        int thumbSize = view.getItemWidth() / 3;
        // The detail icon keeps the done icon's aspect ratio at thumbnail width: a thumbSize of
        // 120 with a 48 by 24 icon gives a height of 60.
        int detailIconHeight = (int) (((float) thumbSize / view.getDoneIcon().getIntrinsicWidth()) * view.getDoneIcon().getIntrinsicHeight());

        synchronized (items) {
            boolean inView = false;

            for (int i = 0; i < items.size(); ++i) {
                ListItem entry = items.get(i);
                view.iconIndex = 0;
                view.itemRect.set(entry.currentRect);

                if (view.itemRect.bottom >= top && view.itemRect.top <= bottom) {
                    inView = true;
                    if (view.currentDraggedEntry != entry) {
                        view.drawDetailItem(canvas, entry, thumbSize, detailIconHeight, i + 2);
                    }
                } else if (inView) {
                    // Stops at the first item outside the range that follows a visible one, which
                    // relies on items being stored in vertical order.
                    break;
                }
            }
        }

        // The dragged entry is drawn on top of the others.
        if (view.currentDraggedEntry != null) {
            view.itemRect.set(view.currentDraggedEntry.currentRect);
            view.drawDetailItem(canvas, view.currentDraggedEntry, thumbSize, detailIconHeight, items.size() + 1);
        }

        view.drawScrollbar(canvas);
    }
}
