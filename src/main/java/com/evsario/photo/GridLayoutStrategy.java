/*
 * Lays out and draws the thumbnails of a ListOfImagesList host as a fixed-column grid of square
 * cells, with optional section headers. computeLayout writes each item's drawRect and zoomRect and
 * each section's bounds. drawItems later reads those rects to find and draw the items in the
 * scrolled window. It then draws the headers and asks for another frame while any item is still
 * animating.
 */
package com.evsario.photo;

import android.graphics.Canvas;
import android.graphics.Rect;

import app.adapters.ThumbnailItem;

import java.util.ArrayList;

final class GridLayoutStrategy extends LayoutBase {

    GridLayoutStrategy(ListOfImagesList host) {
        super(host);
    }

    @Override
    protected void drawItems(Canvas canvas) {
        ArrayList active = host.activeList();
        int size = active.size();
        if (size == 0)
            return;

        int scrollY = host.getScrollY();
        int thumb = host.cellSize;
        // The visible band runs from scrollY to scrollY + cellSize + getToolbarHeight(), the height
        // of the window the list scrolls in. For example, scrollY 500, cellSize 200 and a window
        // of 1000 give a bottom of 1700.
        int bottom = scrollY + thumb + host.getToolbarHeight();

        host.drawPending = false;

        // Step through the items 100 at a time to find roughly where the visible ones start.
        int firstVisIdx;
        int i = 0;
        while (true) {
            if (i >= size) {
                firstVisIdx = 0;
                break;
            }
            if (((ThumbnailItem) active.get(i)).drawRect.bottom >= scrollY) {
                // Backing off 100 items plus one row from the first sample past scrollY covers the
                // items skipped between samples. With 4 columns and item 300 found first, drawing
                // starts at 196. If no sample reaches scrollY, drawing starts at 0.
                firstVisIdx = Math.max(0, i - 100 - host.columns);
                break;
            }
            i += 100;
        }

        boolean sawAnimating = false;
        boolean sawRow = false;
        ThumbnailItem firstVisItem = null;

        for (int idx = firstVisIdx; idx < size; idx++) {
            ThumbnailItem item = (ThumbnailItem) active.get(idx);
            host.itemOffset = 0;
            setHighlightRect(item);

            boolean inRow = isRowVisible(host.highlightRect, scrollY, bottom);
            if (!inRow) {
                // Stop once the visible run of items has ended.
                if (sawRow)
                    break;
                continue;
            }

            sawRow = true;
            if (firstVisItem == null)
                firstVisItem = item;

            // Pending items still count as visible and can become firstVisItem, but they are not
            // drawn here.
            if (!item.pendingLoad) {
                if (host.drawItem(item, canvas, idx, true))
                    sawAnimating = true;
            }
        }

        drawVisibleItems(canvas);
        host.drawStickyHeaders(canvas, scrollY, bottom, firstVisItem);
        host.drawHeaderLabel(firstVisItem, canvas, scrollY);

        // drawItem returns true for an item still animating, and invalidate schedules the next
        // frame for it.
        if (sawAnimating)
            host.invalidate();
    }

    @Override
    protected void computeLayout() {
        host.layoutDone = true;

        ArrayList active = host.activeList();
        int col = 1;
        int row = 1;
        int compactIdx = 0;
        boolean atStart = true;
        int lastSectionEnd = -1;
        int headerRow = 0;
        int sIdx = 0;

        while (sIdx < active.size()) {
            ThumbnailItem thumb = (ThumbnailItem) active.get(sIdx++);

            // Place the headers of all sections that begin before this item.
            if (host.showHeaders && !host.sections.isEmpty()) {
                int secStart = lastSectionEnd == -1 ? 0 : ((ListOfImagesList.Section) host.sections.get(lastSectionEnd)).itemIndex;
                int nextSection = lastSectionEnd + 1;
                boolean didNewRow = false;

                // sIdx was already advanced, so a section whose itemIndex equals this item's index
                // is placed before it. Several sections before one item break the row only once,
                // and none break it at the start of a row.
                while (host.sections.size() > nextSection && sIdx > ((ListOfImagesList.Section) host.sections.get(nextSection)).itemIndex) {
                    ListOfImagesList.Section sec = (ListOfImagesList.Section) host.sections.get(nextSection);
                    secStart = sec.itemIndex;
                    int prevHeaderRow = headerRow;
                    headerRow++;
                    if (!didNewRow && !atStart) {
                        row++;
                        col = 1;
                        didNewRow = true;
                    }
                    // Header top adds one gap unless this is the first header, plus the heights of
                    // earlier headers. With folder rows 0, cellSize 200, gapWidth 10 and
                    // headerHeight 50, a second header on row 3 sits at 400 + 20 + 10 + 50 = 480.
                    sec.bounds.top = host.getFolderRows() + (int) ((row - 1) * host.cellSize + host.gapWidth * (row - 1) + (prevHeaderRow == 0 ? 0 : host.gapWidth)) + prevHeaderRow * host.headerHeight;
                    sec.bounds.set(0, sec.bounds.top, host.getWidth(), sec.bounds.top + host.headerHeight);
                    lastSectionEnd = nextSection;
                    nextSection++;
                }
            }

            // Items with animDone keep their current rects and take no cell.
            if (thumb.animDone) {
                atStart = false;
            } else {
                if (!thumb.pendingLoad) {
                    thumb.drawRect.top = host.getFolderRows() + (int) ((row - 1) * host.cellSize + host.gapWidth * (row - 1) + host.gapWidth);
                    if (host.showHeaders)
                        thumb.drawRect.top += headerRow * host.headerHeight;
                    // Cells step by cellSize plus gapWidth after a leading gap, so column 3 with
                    // cellSize 200 and gapWidth 10 starts at 430.
                    thumb.drawRect.left = (int) ((col - 1) * host.cellSize + host.gapWidth * (col - 1) + host.gapWidth);
                    col++;
                    if (col > host.columns) {
                        row++;
                        atStart = true;
                        col = 1;
                    } else {
                        atStart = false;
                    }
                } else {
                    // Pending items are stacked with a small offset instead of taking grid cells.
                    if (compactIdx == 0 && ++col > host.columns) {
                        row++;
                        col = 1;
                    }
                    // Only the first pending item uses up a grid cell, since compactIdx is 0 only
                    // for it. The y position adds getScrollY to turn the drag point into content
                    // coordinates, and each later item sits 4 dp further.
                    thumb.drawRect.left = (int) (host.dragPoint.x + host.dragOffset.x + compactIdx * Utils.dpToPixels(4.0f));
                    thumb.drawRect.top = (int) (host.dragPoint.y + host.getScrollY() + host.dragOffset.y + compactIdx * Utils.dpToPixels(4.0f));
                    compactIdx++;
                    atStart = false;
                }

                // Every placed item is a square of cellSize, and zoomRect starts out equal to
                // drawRect.
                Rect dr = thumb.drawRect;
                dr.right = dr.left + host.cellSize;
                dr.bottom = dr.top + host.cellSize;
                thumb.zoomRect.set(thumb.drawRect);
            }
        }
    }
}
