/*
 * Shows a folder list in a CommonList that is sized and filled from outside. setItemsAndSize
 * copies in the items and re-measures and lays out only when width, height or
 * AppState.slideshowMode change; then it reloads. A positive column limit from the caller
 * overrides the base column choice in updateColumns. Footers are drawn through FolderListMode with
 * date and time formats built once from AppState.appContext.
 */
package com.evsario.photo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.text.format.DateFormat;

import app.adapters.ListItem;
import app.evririo.FolderListMode;

import java.util.ArrayList;

final class FileListView extends CommonList {
    private AppState.MenuState menuType = AppState.MenuState.FOLDER_CONTEXT_MENU;
    private int cachedWidth = -1;
    private int cachedHeight = -1;
    private int cachedVersion = -1;
    private int cachedMaxColumns = -1;
    private int columnCount2;
    private final FolderListMode itemRenderer = new FolderListMode();
    private final java.text.DateFormat dateFormat = DateFormat.getDateFormat(AppState.appContext);
    private final java.text.DateFormat timeFormat = DateFormat.getTimeFormat(AppState.appContext);

    /**
     * Its empty onSizeChanged replaces whatever FixedHeightView does on resize.
     */
    private static final class PlaceholderView extends FixedHeightView {
        PlaceholderView(Context context) {
            super(context, 0);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        }
    }

    FileListView(Context context) {
        super(context);
        addView(new PlaceholderView(context));
    }

    /**
     * Items count as changed when the count differs or any element is a different object by
     * reference, so an equal but newly built item still triggers the copy into items and
     * pendingItems.
     */
    void setItemsAndSize(ArrayList list, int widthPx, int heightPx, int scrollOffset, int maxColumns) {
        int count = items.size();
        int newCount = list.size();
        boolean itemsChanged = count != newCount;
        int i = 0;
        if (!itemsChanged) {
            while (i < list.size()) {
                if (items.get(i) != list.get(i)) {
                    itemsChanged = true;
                    break;
                }
                i++;
            }
        }

        if (itemsChanged) {
            ArrayList arrayList = items;
            arrayList.clear();
            arrayList.addAll(list);
            ArrayList arrayList2 = pendingItems;
            arrayList2.clear();
            arrayList2.addAll(list);
            layoutPending = false;
        }

        // Outside the layout mode the limit is -1, which updateColumns treats as no limit; inside
        // it, 0 or less becomes 1.
        int maxColumns2 = AppState.matchesLayoutMode() ? Math.max(1, maxColumns) : -1;
        boolean maxColumnsChanged = cachedMaxColumns != maxColumns2;
        cachedMaxColumns = maxColumns2;

        boolean versionChanged = cachedVersion != AppState.slideshowMode;

        if (cachedWidth != widthPx || cachedHeight != heightPx || versionChanged) {
            cachedWidth = widthPx;
            cachedHeight = heightPx;
            cachedVersion = AppState.slideshowMode;

            if (versionChanged) {
                initPaints();
            }

            // Negative sizes are clamped to 0, so a widthPx of -5 measures and lays out as width
            // 0.
            int measuredWidth = MeasureSpec.makeMeasureSpec(Math.max(0, widthPx), MeasureSpec.EXACTLY);
            int measuredHeight = MeasureSpec.makeMeasureSpec(Math.max(0, heightPx), MeasureSpec.EXACTLY);
            measure(measuredWidth, measuredHeight);
            layout(0, 0, Math.max(0, widthPx), Math.max(0, heightPx));
            updateLayout();
            layoutPending = false;
        } else if (maxColumnsChanged) {
            // Only the column limit changed, so the measured size stays and only the item layout
            // is redone.
            updateLayout();
        }

        // The scroll offset is kept here and handed back by getScrollOffset.
        this.columnCount2 = scrollOffset;
        reload();
    }

    /**
     * Calls onDraw directly, rendering the list onto the caller's canvas without the view's own
     * draw pass.
     */
    void drawTo(Canvas canvas) {
        onDraw(canvas);
    }

    @Override
    public AppState.MenuState getSource() {
        return this.menuType;
    }

    @Override
    int getScrollOffset() {
        return this.columnCount2;
    }

    @Override
    public void updateColumns(int orientation, int allowAutoColumns) {
        int i = cachedMaxColumns;
        if (i > 0) {
            this.columnCount = i;
        } else {
            super.updateColumns(orientation, allowAutoColumns);
        }
    }

    @Override
    public void setSource(AppState.MenuState source) {
        this.menuType = source;
    }

    @Override
    protected void drawFooter(Canvas canvas, ListItem item, int iconSize, Rect footerRect) {
        this.itemRenderer.drawFolderText(canvas, item, iconSize, footerRect, this, this.dateFormat, this.timeFormat);
    }
}
