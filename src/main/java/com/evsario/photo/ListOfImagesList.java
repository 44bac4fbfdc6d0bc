package com.evsario.photo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.evsario.photo.activity.ListOfSomethingActivity;

import app.adapters.ThumbnailItem;

import java.util.ArrayList;

/**
 * The image grid of the list screen (layout id imagesGridView). It scrolls a FixedHeightView child
 * sized to the content height and draws the thumbnails itself through a LayoutBase chosen by
 * AppSettings.viewLayoutMode (see ListLayoutFactory). Taps and long presses go to the activity.
 */
public class ListOfImagesList extends FastScrollView {

    /**
     * A header placed before the item at itemIndex (1-based end of the previous section).
     */
    public static class Section {
        public int itemIndex;
        public String title;
        public Rect bounds = new Rect();
    }

    public ListOfSomethingActivity activity;
    /** Every loaded image; visibleImages is the filtered part that is shown and laid out. */
    public ArrayList allImages = new ArrayList();
    public ArrayList visibleImages = new ArrayList();
    public ArrayList<Section> sections = new ArrayList<>();
    /** Items dragged together in custom sort, drawn stacked at the drag point. */
    public ArrayList<ThumbnailItem> pinnedItems = new ArrayList<>();
    public ThumbnailItem draggedItem = null;
    public boolean itemDragging = false;
    public Point dragPoint = new Point();
    public Point dragOffset = new Point();

    public boolean animateChanges = true;
    /** False forces the layout to be computed again on the next draw. */
    public boolean layoutDone = false;
    public boolean showHeaders = false;
    public boolean drawPending = false;
    public int scrollToIndex = -1;
    public int selectedIndex = -1;
    public int itemOffset = 0;

    /** The rect of the item being drawn, and the part of it tested for visibility. */
    public Rect highlightRect = new Rect();
    public Rect visibleRect = new Rect();

    public int columns = 1;
    public int cellSize = 0;
    public int gapWidth = 0;
    public int headerHeight = 0;
    public int headerOffset = 0;
    public int topOffset = 0;
    public int rowHeight = 0;
    public int columnWidth = 0;
    public int thumbSize = 0;
    public int thumbLeftMargin = 0;

    private LayoutBase layout = null;
    private int layoutMode = -1;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect srcRect = new Rect();
    private final GestureDetector gestureDetector;

    public ListOfImagesList(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (context instanceof ListOfSomethingActivity)
            activity = (ListOfSomethingActivity) context;
        gapWidth = (int) Utils.dpToPx(2);
        headerHeight = (int) Utils.dpToPx(40);
        thumbLeftMargin = (int) Utils.dpToPx(8);
        textPaint.setTextSize(Utils.dpToPx(15));
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                selectedIndex = getIndexAt((int) e.getX(), (int) e.getY());
                invalidate();
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                activity.onTouchSelect(e, false);
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                // A long press starts multi-select on the pressed image; inside multi-select it
                // selects the range from the last tapped image.
                if (getIndexAt((int) e.getX(), (int) e.getY()) == -1)
                    return;
                if (activity.actionModeType == ListOfSomethingActivity.ActionModeType.amtNone) {
                    activity.startMultiSelect();
                    activity.onTouchSelect(e, false);
                } else {
                    activity.onTouchSelect(e, true);
                }
            }
        });
    }

    public ArrayList<ThumbnailItem> activeList() {
        return visibleImages;
    }

    /** Content y where the first row starts. */
    public int getFolderRows() {
        return topOffset;
    }

    /** Height of the window the list scrolls in. */
    public int getToolbarHeight() {
        return getHeight();
    }

    private LayoutBase getLayout() {
        if (layout == null || layoutMode != AppSettings.viewLayoutMode) {
            layoutMode = AppSettings.viewLayoutMode;
            layout = ListLayoutFactory.create(this, layoutMode);
            layoutDone = false;
        }
        return layout;
    }

    /**
     * Column count and cell sizes for the current width and layout mode.
     */
    public void updateLayout() {
        int width = getWidth();
        int height = getHeight();
        if (width <= 0)
            return;
        boolean landscape = width > height;
        if (AppSettings.viewLayoutMode == 2)
            columns = Utils.getListColumnCount(width, height);
        else
            columns = Math.max(1, landscape ? AppSettings.numGridColumnsLandscape : AppSettings.numGridColumnsPortrait);
        cellSize = (width - gapWidth * (columns + 1)) / columns;
        columnWidth = width / columns;
        rowHeight = (int) Utils.dpToPx(Utils.getListRowHeight());
        thumbSize = rowHeight - (int) Utils.dpToPx(8);
        layoutDone = false;
        FixedHeightView child = getChildCount() > 0 && getChildAt(0) instanceof FixedHeightView ? (FixedHeightView) getChildAt(0) : null;
        if (child != null) {
            child.setHeight(computeContentHeight());
            child.requestLayout();
        }
    }

    public void computeLayout() {
        layoutDone = false;
        getLayout().ensureLayout();
    }

    public int computeContentHeight() {
        return getLayout().getContentHeight() + gapWidth;
    }

    public void setRelayoutRequested(boolean requested) {
        layoutDone = !requested;
    }

    /**
     * Forgets every item's place, so the next layout places all of them without animating from
     * the old ones.
     */
    public void clearPositions() {
        for (ThumbnailItem item : (ArrayList<ThumbnailItem>) visibleImages) {
            item.drawRect.setEmpty();
            item.zoomRect.setEmpty();
        }
        layoutDone = false;
    }

    /** 1-based index into visibleImages, or -1. */
    public int getIndexAt(int x, int y) {
        return getLayout().indexAt(x, y);
    }

    public int getFirstVisibleIndex() {
        int scrollY = getScrollY();
        synchronized (visibleImages) {
            for (int i = 0; i < visibleImages.size(); i++) {
                if (((ThumbnailItem) visibleImages.get(i)).drawRect.bottom > scrollY)
                    return i;
            }
        }
        return -1;
    }

    public ArrayList<ThumbnailItem> getSelected() {
        ArrayList<ThumbnailItem> selected = new ArrayList<>();
        synchronized (visibleImages) {
            for (ThumbnailItem item : (ArrayList<ThumbnailItem>) visibleImages) {
                if (item.isSelected())
                    selected.add(item);
            }
        }
        return selected;
    }

    public ThumbnailItem getFirstSelected() {
        synchronized (visibleImages) {
            for (ThumbnailItem item : (ArrayList<ThumbnailItem>) visibleImages) {
                if (item.isSelected())
                    return item;
            }
        }
        return null;
    }

    /** Items per justified row: the column count, cut at the end of the list or group. */
    public int findBestColumnCount(int start, ArrayList items, int remainingInGroup) {
        int count = Math.min(columns, items.size() - start);
        if (remainingInGroup > 0)
            count = Math.min(count, remainingInGroup);
        return Math.max(1, count);
    }

    public float sumAspectRatios(int count, int start, ArrayList items) {
        float sum = 0;
        for (int i = start; i < start + count && i < items.size(); i++)
            sum += getAspectRatio((ThumbnailItem) items.get(i));
        return sum;
    }

    /** Width over height; 1 when a side is unknown. */
    public float getAspectRatio(ThumbnailItem item) {
        int w = item.getNaturalWidth(), h = item.getNaturalHeight();
        return w > 0 && h > 0 ? (float) w / (float) h : 1.0f;
    }

    /**
     * Draws the item's thumbnail into highlightRect (the whole cell in the grids, the square
     * beside the title in the list layout), with its title, video mark and selection. Returns true
     * while the thumbnail is not loaded yet or the item animates, so another frame is drawn.
     */
    public boolean drawItem(ThumbnailItem item, Canvas canvas, int index, boolean animate) {
        Rect dst = highlightRect;
        Bitmap bitmap = item.loadThumbnail();
        if (bitmap != null) {
            // centre crop
            int bw = bitmap.getWidth(), bh = bitmap.getHeight();
            float scale = Math.max(dst.width() / (float) bw, dst.height() / (float) bh);
            int sw = (int) (dst.width() / scale), sh = (int) (dst.height() / scale);
            srcRect.set((bw - sw) / 2, (bh - sh) / 2, (bw - sw) / 2 + sw, (bh - sh) / 2 + sh);
            paint.setAlpha(item.alphaValue);
            canvas.drawBitmap(bitmap, srcRect, dst, paint);
            paint.setAlpha(255);
        }
        if (dst.width() < item.drawRect.width() && item.title != null) {
            textPaint.setColor(AppSettings.sessionSettings.listTextColor);
            canvas.drawText(item.title, dst.right + thumbLeftMargin, dst.centerY() - (textPaint.ascent() + textPaint.descent()) / 2, textPaint);
        }
        if (item.isVideo()) {
            Drawable play = getResources().getDrawable(R.drawable.media_play_blue);
            int s = Math.min(dst.width(), dst.height()) / 3;
            play.setBounds(dst.centerX() - s / 2, dst.centerY() - s / 2, dst.centerX() + s / 2, dst.centerY() + s / 2);
            play.draw(canvas);
        }
        if (item.isSelected() || index + 1 == selectedIndex) {
            paint.setColor(AppSettings.sessionSettings.selectionOverlayColor);
            paint.setAlpha(item.isSelected() ? 128 : 64);
            canvas.drawRect(dst, paint);
            paint.setAlpha(255);
        }
        return bitmap == null || item.isAnimating();
    }

    /** Section headers inside the band scrollY..bottom. */
    public void drawStickyHeaders(Canvas canvas, int scrollY, int bottom, ThumbnailItem firstVisible) {
        if (!showHeaders)
            return;
        textPaint.setColor(AppSettings.sessionSettings.labelTextColor);
        for (Section section : sections) {
            if (section.bounds.bottom < scrollY || section.bounds.top > bottom || section.title == null)
                continue;
            canvas.drawText(section.title, thumbLeftMargin, section.bounds.centerY() - (textPaint.ascent() + textPaint.descent()) / 2, textPaint);
        }
    }

    /** Keeps the title of the section of the first visible item pinned at the top. */
    public void drawHeaderLabel(ThumbnailItem firstVisible, Canvas canvas, int scrollY) {
        if (!showHeaders || firstVisible == null)
            return;
        int index = visibleImages.indexOf(firstVisible) + 1;
        Section current = null;
        for (Section section : sections) {
            if (section.itemIndex <= index)
                current = section;
        }
        if (current == null || current.title == null)
            return;
        paint.setColor(AppSettings.sessionSettings.labelBackgroundColor);
        canvas.drawRect(0, scrollY + headerOffset, getWidth(), scrollY + headerOffset + headerHeight, paint);
        textPaint.setColor(AppSettings.sessionSettings.labelTextColor);
        canvas.drawText(current.title, thumbLeftMargin, scrollY + headerOffset + headerHeight / 2 - (textPaint.ascent() + textPaint.descent()) / 2, textPaint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        updateLayout();
    }

    @Override
    public void onDraw(Canvas canvas) {
        LayoutBase l = getLayout();
        synchronized (visibleImages) {
            l.draw(canvas);
        }
        if (scrollToIndex != -1) {
            // set by the view-mode buttons: come back to the item that was first on screen
            int index = scrollToIndex;
            scrollToIndex = -1;
            if (index < visibleImages.size())
                scrollTo(0, Math.max(0, ((ThumbnailItem) visibleImages.get(index)).drawRect.top - gapWidth));
        }
        super.onDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (shouldPassTouch(event)) {
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                selectedIndex = -1;
                invalidate();
            }
            gestureDetector.onTouchEvent(event);
        }
        return super.onTouchEvent(event);
    }
}
