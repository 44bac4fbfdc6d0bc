/*
 * Positions and draws thumbnail items for the host list view in one of two grid styles. When the
 * layout mode setting is 3, computeLayout builds a masonry of equal-width columns. Otherwise it
 * builds justified rows whose items share a height. Both write each item's drawRect and zoomRect
 * and place section header bounds between groups. drawItems then walks the active list, draws only
 * the items whose rows fall in the scrolled window, and passes the topmost visible item to the
 * host for sticky headers and the header label. All state lives on the host, which these methods
 * read and write directly.
 */
package com.evsario.photo;

import android.graphics.Canvas;
import android.graphics.Rect;

import app.adapters.ThumbnailItem;

import java.util.ArrayList;

final class GridListLayout extends LayoutBase {
    GridListLayout(ListOfImagesList host) {
        super(host);
    }

    @Override
    protected void drawItems(Canvas canvas) {
        ArrayList<ThumbnailItem> items = host.activeList();
        int itemCount = items.size();
        // An empty list draws nothing, not even headers.
        if (itemCount == 0) return;

        int scrollY = host.getScrollY();
        int visibleBottom = scrollY + host.getHeight();

        host.drawPending = false;
        int idx = 0;
        boolean visibleFound = false;
        boolean hasPending = false;
        ThumbnailItem topmostVisible = null;

        for (int i = 0; i < itemCount; i++) {
            ThumbnailItem tmp = (ThumbnailItem) items.get(i);
            host.itemOffset = 0;
            setHighlightRect(tmp);

            // Stop once more than 10 items past the visible area were skipped.
            if (!isRowVisible(host.highlightRect, scrollY, visibleBottom)) {
                // idx is reset to 0 on every visible item, so it counts consecutive off-screen
                // items. Items above the window never end the loop, because visibleFound is still
                // false there.
                if (visibleFound && ++idx > 10) break;
                continue;
            }

            if (topmostVisible == null) topmostVisible = tmp;
            visibleFound = true;
            idx = 0;

            // Items still waiting for their image are skipped. A true result from drawItem marks
            // the frame as unfinished, so another frame is requested at the end.
            if (!tmp.pendingLoad && host.drawItem(tmp, canvas, i, true)) {
                hasPending = true;
            }
        }

        drawVisibleItems(canvas);
        host.drawStickyHeaders(canvas, scrollY, visibleBottom, topmostVisible);
        host.drawHeaderLabel(topmostVisible, canvas, scrollY);
        if (hasPending) host.invalidate();
    }

    // ── Layout ──────────────────────────────────────────────────

    @Override
    protected void computeLayout() {
        host.layoutDone = true;
        if (AppSettings.viewLayoutMode == 3) {
            layoutColumns();
        } else {
            layoutRows();
        }
    }

    // ── Rows version (justified by aspect ratio) ────────────────

    private void layoutRows() {
        ArrayList<ThumbnailItem> allItems = host.activeList();
        int totalItems = allItems.size();

        // Rows start one gap below the folder rows area. currentRowStart tracks the bottom of the
        // last placed item, which is where the next section header goes.
        float currentY = host.getFolderRows() + host.gapWidth;
        float currentX = 0;
        int currentRowStart = host.getFolderRows();
        int rowHeight = 0;
        int columnsPerRow = 0;
        float sumAspectRatios = 0;
        float availableWidth = 0;
        int nextGridEntryIdx = 0;
        int currentGridEntryLastIndex = -1;
        int remainingInGroup = -1;
        boolean groupEntrySeen = true;
        boolean afterBreak = false;

        for (int i = 0; i < totalItems; i++) {
            ThumbnailItem item = (ThumbnailItem) allItems.get(i);

            if (host.showHeaders && !host.sections.isEmpty()) {
                // Consumes each section whose start index is at or before i (i + 1 > itemIndex).
                // The header is set below the last placed item and currentY moves under it. The
                // items left in the group are recorded for the column count, and a new row is
                // forced. Setting groupEntrySeen false stops that row from also adding the
                // previous row height.
                while (host.sections.size() > nextGridEntryIdx && i + 1 > host.sections.get(nextGridEntryIdx).itemIndex) {
                    ListOfImagesList.Section gridEntry = host.sections.get(nextGridEntryIdx);
                    // The group ends where the next one starts, or at the end of the list.
                    int prevEnd = host.sections.size() > nextGridEntryIdx + 1 ? host.sections.get(nextGridEntryIdx + 1).itemIndex : totalItems;
                    currentGridEntryLastIndex = prevEnd - 1;
                    gridEntry.bounds.set(0, currentRowStart, host.getWidth(), currentRowStart + host.headerHeight);
                    currentY = gridEntry.bounds.bottom;
                    remainingInGroup = prevEnd - i;
                    nextGridEntryIdx++;
                    columnsPerRow = 0;
                    groupEntrySeen = false;
                    currentX = 0;
                }
            }

            // Items with animDone set keep their old rectangles and take no slot in the row.
            if (item.animDone) continue;

            if (columnsPerRow == 0) {
                columnsPerRow = host.findBestColumnCount(i, allItems, remainingInGroup);
                sumAspectRatios = host.sumAspectRatios(columnsPerRow, i, allItems);
                // This is the width left after one gap before each item and one at the end. For
                // example, width 1080, gap 10 and 3 columns leave 1080 - 40 = 1040.
                availableWidth = host.getWidth() - host.gapWidth * (columnsPerRow + 1);
                if (groupEntrySeen) {
                    currentY += rowHeight + host.gapWidth;
                }
                // Marks a row that would reach past the group's last item, which is the group's
                // final, possibly short row.
                afterBreak = currentGridEntryLastIndex != -1 && i + columnsPerRow > currentGridEntryLastIndex;
                groupEntrySeen = true;
                currentX = 0;
            }

            float aspectRatio = host.getAspectRatio(item);
            // Width is shared in proportion to aspect ratio (width over height, as the division
            // below implies), so every item gets height availableWidth / sumAspectRatios. For
            // example, ratios 1.5, 1.0 and 1.5 sum to 4.0, so in 1040 px the first item is 390
            // wide and 260 high.
            float widthRatio = aspectRatio / sumAspectRatios;
            int finalWidth = (int) (widthRatio * availableWidth);
            currentX += host.gapWidth;
            int finalHeight = (int) (finalWidth / aspectRatio);

            if (afterBreak) {
                // If the final row's first item would be taller than columnWidth, availableWidth
                // is scaled so it is exactly that high. A height of 400 against a limit of 200
                // halves it, and the reduced width stays for the rest of that row.
                if (finalHeight > host.columnWidth) {
                    availableWidth = availableWidth * (host.columnWidth / (float) finalHeight);
                    finalWidth = (int) (widthRatio * availableWidth);
                    finalHeight = (int) (finalWidth / aspectRatio);
                }
                afterBreak = false;
            }
            // The last item's height sets how far currentY moves when the next row starts.
            rowHeight = finalHeight;

            item.drawRect.set((int) currentX, (int) currentY, (int) currentX + finalWidth, (int) (currentY + finalHeight));
            currentRowStart = item.drawRect.bottom;
            currentX += finalWidth;
            item.zoomRect.set(item.drawRect);
            columnsPerRow--;
        }
    }

    // ── Columns version ─────────────────────────────────────────

    private void layoutColumns() {
        ArrayList<ThumbnailItem> items = host.activeList();
        int cols = host.columns;
        int[] colBottom = new int[cols];
        for (int c = 0; c < cols; c++) colBottom[c] = host.getFolderRows();
        int nextGridEntryIdx = 0;
        for (int idx = 0; idx < items.size(); idx++) {
            ThumbnailItem item = (ThumbnailItem) items.get(idx);

            if (host.showHeaders && !host.sections.isEmpty()) {
                while (host.sections.size() > nextGridEntryIdx && idx + 1 > host.sections.get(nextGridEntryIdx).itemIndex) {
                    ListOfImagesList.Section gridEntry = host.sections.get(nextGridEntryIdx);
                    // A header spans the full width below the tallest column, and every column
                    // then continues from its bottom, so groups never interleave.
                    int maxY = colBottom[0];
                    for (int cc = 0; cc < cols; cc++) maxY = Math.max(maxY, colBottom[cc]);
                    gridEntry.bounds.set(0, maxY, host.getWidth(), maxY + host.headerHeight);
                    for (int cc = 0; cc < cols; cc++) colBottom[cc] = gridEntry.bounds.bottom;
                    nextGridEntryIdx++;
                }
            }

            if (item.animDone) continue;


            // Each item goes into the shortest column; on a tie the leftmost wins because the
            // comparison is strict.
            int col = 0;
            for (int cc = 1; cc < host.columns; cc++)
                if (colBottom[cc] < colBottom[col]) col = cc;

            int nw = item.getNaturalWidth(), nh = item.getNaturalHeight();
            // nh / nw is height per unit width; a zero dimension falls back to a square cell.
            float aspect = (nw != 0 && nh != 0) ? (float) nh / (float) nw : 1.0f;

            // Column c starts after c cells and c + 1 gaps. With cellSize 300 and gap 10, column 2
            // spans 630 to 930, and an item with aspect 0.75 is 225 high.
            item.drawRect.left = (int) (col * host.cellSize + (col + 1) * host.gapWidth);
            item.drawRect.right = item.drawRect.left + host.cellSize;
            item.drawRect.top = (int) (colBottom[col] + host.gapWidth);
            item.drawRect.bottom = (int) (item.drawRect.top + host.cellSize * aspect);
            colBottom[col] = item.drawRect.bottom;
            item.zoomRect.set(item.drawRect);
        }
    }
}
