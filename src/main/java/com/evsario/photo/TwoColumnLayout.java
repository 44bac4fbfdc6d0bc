/*
 * Lays out and draws the thumbnails of a ListOfImagesList host as a grid. computeLayout walks the
 * active list once, giving each item a drawRect cell and giving each section header a band between
 * rows; drawItems then draws only the items whose thumbnail square falls in the scrolled viewport,
 * followed by sticky headers, the other visible items and the header label.
 */
package com.evsario.photo;

import android.graphics.Canvas;
import app.adapters.ThumbnailItem;

import java.util.ArrayList;

/**
 * Places items on a grid of host.columns columns. Each section header inserts headerHeight of
 * vertical space, and dragged items are stacked at the drag point.
 */
final class TwoColumnLayout extends LayoutBase {
    TwoColumnLayout(ListOfImagesList host) { super(host); }

    @Override protected void drawItems(Canvas canvas) {
        ArrayList<ThumbnailItem> list = host.activeList();
        int scrollY = host.getScrollY();
        int bottom = scrollY + host.getHeight();

        // vertical offset so squares sit centered in each row band
        int rowInset = (host.rowHeight - host.thumbSize) / 2;

        boolean passedVisibleRange = false;
        ThumbnailItem lastViewableitem = null;

        // The loop relies on items being in row order: it skips the leading invisible items and
        // stops at the first invisible one after a visible run.
        for (int i = 0; i < list.size(); ++i) {
            ThumbnailItem item = list.get(i);
            int yFromLeft = rowInset;
            host.itemOffset = 0;
            host.highlightRect.set(item.drawRect);

            // The thumbnail square sits thumbLeftMargin in from the cell's left edge and rowInset
            // below its top; for example rowHeight 120 and thumbSize 100 give an inset of 10.
            item.boundsRect.set(
                    item.drawRect.left + host.thumbLeftMargin,
                    item.drawRect.top  + yFromLeft,
                    item.drawRect.left + host.thumbSize + host.thumbLeftMargin,
                    item.drawRect.top  + yFromLeft + host.thumbSize
            );
            host.visibleRect.set(item.boundsRect);

            boolean rowIsVisible = isRowVisible(host.visibleRect, scrollY, bottom);

            if (!rowIsVisible) {
                if (passedVisibleRange) break;      // we've moved past visible area -> cut
                else                     continue;  // keep searching until we hit a visible row
            }

            passedVisibleRange = true;
            host.highlightRect.set(host.visibleRect);
            // Set only while null, so it ends up holding the first visible item.
            lastViewableitem = (lastViewableitem == null) ? item : lastViewableitem;

            // Items with pendingLoad set are not drawn in this loop.
            if (!item.pendingLoad) {
                host.drawItem(item, canvas, i, true);
            }
        }

        // Later draws paint over earlier ones on the canvas, so the header label drawn last sits
        // on top of headers and items.
        host.drawStickyHeaders(canvas, scrollY, bottom, lastViewableitem);
        drawVisibleItems(canvas);
        host.drawHeaderLabel(lastViewableitem, canvas, scrollY);
    }

    @Override
    protected void computeLayout() {
        host.layoutDone = true;
        ArrayList<ThumbnailItem> list = host.activeList();

        // row and col start at 1; rowUpdateEven is true at the start and right after a row wraps,
        // before any other cell is placed in it.
        int row = 1, col = 1;
        boolean rowUpdateEven = true;
        int lastInfoItemPosition = -1, i = 0, posInSectionCounter = 0, sectionCount = 0;

        while (i < list.size()) {
            ThumbnailItem item = list.get(i);
            // i now counts the items seen, so a section whose itemIndex is below i starts at or
            // before this item.
            i++;

            if (host.showHeaders && !host.sections.isEmpty()) {
                int sectionInfoPosition = (lastInfoItemPosition == -1) ? 0
                        : ((ListOfImagesList.Section) host.sections.get(lastInfoItemPosition)).itemIndex;
                boolean rowAdvanced = false;
                while (host.sections.size() > lastInfoItemPosition + 1
                        && i > ((ListOfImagesList.Section) host.sections.get(lastInfoItemPosition + 1)).itemIndex) {
                    ListOfImagesList.Section sectionInfo = (ListOfImagesList.Section) host.sections.get(lastInfoItemPosition + 1);
                    sectionInfoPosition = sectionInfo.itemIndex;

                    // a header starts on a fresh row
                    if (!rowAdvanced && !rowUpdateEven) {
                        row++;
                        col = 1;
                        rowAdvanced = true;
                    }

                    // Example: folderRows 0, rowHeight 100, headerHeight 40, one earlier header
                    // and row 3 give top 200 + 40 = 240 and bounds 240 to 280; the next item then
                    // gets top 200 + 2 * 40 = 280, right under it.
                    sectionInfo.bounds.top = host.getFolderRows() + host.rowHeight * (row - 1) + sectionCount * host.headerHeight;
                    sectionInfo.bounds.set(0, sectionInfo.bounds.top, host.getWidth(), sectionInfo.bounds.top + host.headerHeight);
                    sectionCount++;
                    lastInfoItemPosition++;
                }
            }

            // animDone items keep their previous drawRect and take no column.
            if (item.animDone) {
                rowUpdateEven = false;
            } else {

                if (!item.pendingLoad) {                    // normal cell
                    item.drawRect.top = host.getFolderRows() + host.rowHeight * (row - 1) + (host.showHeaders ? (host.headerHeight * sectionCount) : 0);
                    item.drawRect.bottom = item.drawRect.top + host.rowHeight;
                    item.drawRect.left = host.columnWidth * (col - 1);
                    item.drawRect.right = item.drawRect.left + host.columnWidth;

                    col++;
                    // With two columns, col runs 1, 2 and wraps to the next row when it reaches 3.
                    if (col > host.columns) {
                        row++;
                        col = 1;
                        rowUpdateEven = true;
                    } else {
                        rowUpdateEven = false;
                    }
                } else { // dragged items are stacked at the drag position
                    // posInSectionCounter is never reset, so only the first dragged item in the
                    // list advances the column.
                    if (posInSectionCounter == 0) {
                        col++;
                        if (col > host.columns) {
                            row++;
                            col = 1;
                        }
                    }
                    // Each further dragged item is shifted 4 dp right and down; adding scrollY
                    // turns the drag point into content coordinates.
                    item.drawRect.left   = (int)(host.dragPoint.x + host.dragOffset.x + Utils.dpToPx(4.0F) * posInSectionCounter);
                    item.drawRect.top    = (int)(host.dragPoint.y + host.getScrollY() + host.dragOffset.y + posInSectionCounter * Utils.dpToPx(4.0F));
                    item.drawRect.right  = item.drawRect.left + host.thumbSize;
                    item.drawRect.bottom = item.drawRect.top + host.thumbSize;
                    posInSectionCounter++;
                    rowUpdateEven = false;
                }
                item.zoomRect.set(item.drawRect);
            }
        }
    }
}
