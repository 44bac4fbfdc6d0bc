/*
 * Draws a scrollable photo-browser collection on a canvas in one of four layouts chosen by
 * AppSettings.slideshowMode: modes 1 and 2 are list rows with a thumbnail and a text line, mode 3
 * is square grid cells, and mode 4 is cells with a 4:3 image above a label. onDraw hands drawing
 * to a ThumbnailLayout built by LayoutFactory for the current mode. The per-entry draw methods
 * share scratch Rects (itemRect, imageRect, contentRect, fullRect, sourceRect), and each step
 * reads what earlier steps or the caller wrote into them. Size changes store the view size and
 * call updateLayout. updateLayout recomputes columns and item height, then sizes child 0 to the
 * full content height so the view can scroll. Settings are mostly read from static AppSettings
 * fields at each call.
 */
package com.evsario.photo;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Display;
import android.widget.FrameLayout;

import app.adapters.IndexedItem;
import app.adapters.ItemWithChildren;
import app.adapters.ListItem;

import java.util.ArrayList;

public abstract class CommonList extends FastScrollView {
    /**
     * Built lazily by getRenderer and replaced whenever AppSettings.slideshowMode no longer equals
     * cachedViewMode.
     */
    private ThumbnailLayout listViewRenderer = null;
    /**
     * Shared by all draw methods, which change its color, text size and alpha. Each method sets
     * what it needs before drawing. drawSelectionOverlay puts the color back and resets alpha to
     * 255 afterwards.
     */
    public Paint paint;
    protected Paint labelBackgroundPaint;
    protected Paint countPaint;
    protected Paint labelPaint;
    protected Paint borderPaint;
    protected Paint textPaint;
    protected int gapSize = 0;
    protected int itemHeight = 0;
    /**
     * -1 means no selection. The draw methods compare it with their row index argument minus one
     * to choose the selected text color and the thumbnail inset.
     */
    public int selectedIndex = -1;
    protected String name = null;
    protected NinePatchDrawable background = null;
    protected BitmapDrawable placeholder = null;
    /**
     * Set by updateColumns and used as a divisor in getItemWidth and getPageCount, so it must stay
     * above zero. It starts at 1.
     */
    protected int columnCount = 1;
    /**
     * Written only in onSizeChanged, so it is 0 until the first layout. In that state the grid
     * branch of getItemWidth returns 1.
     */
    protected int viewWidth;
    protected int viewHeight;
    public ArrayList pendingItems = new ArrayList();
    /**
     * findEntry locks on this list while scanning it.
     */
    public ArrayList items = new ArrayList();
    Drawable doneIcon;
    /**
     * Scratch rectangles reused for every entry to avoid allocating per frame. Their contents
     * carry from one step of an entry's draw to the next; for example, drawThumbnail writes
     * fullRect and drawDetailItem then passes it to drawSelectionOverlay.
     */
    Rect imageRect = new Rect();
    Rect itemRect = new Rect();
    Rect contentRect = new Rect();
    Rect sourceRect = new Rect();
    Rect labelRect = new Rect();
    Rect textBounds = new Rect();
    Rect fullRect = new Rect();
    Rect iconRect = new Rect();
    private Drawable reorderIcon = null;
    private BitmapDrawable playIcon, offlineIcon, folderIcon, sdcardIcon, hiddenIcon;
    private Bitmap emptyFolderBitmap;
    /**
     * Side length of each status icon (folder, offline, sdcard, hidden): 24 dp converted to
     * pixels.
     */
    int iconSize = (int) Utils.dpToPx(24);
    /**
     * Each status-icon method that actually draws places its icon iconIndex * iconSize right of
     * itemRect.left and then increments this counter. The icons therefore line up left to right in
     * call order. With iconSize 63 px, the second icon drawn starts at itemRect.left + 63.
     */
    int iconIndex = 0;
    /**
     * Text block height of textPaint, set in initResources. Mode 4 adds it below the 4:3 image in
     * computeItemHeight.
     */
    int labelHeight = 0;
    public boolean layoutPending = true;
    /**
     * Drag state read by adjustDragRect; when currentDraggedEntry is null no drag adjustment
     * happens.
     */
    ListItem currentDraggedEntry = null;
    public Point startPoint = new Point();
    public Point offsetPoint = new Point();
    private boolean itemsVisible = false;
    private boolean selectMode = false;
    /**
     * -1 matches no mode, so the first getRenderer call always builds a layout.
     */
    private int cachedViewMode = -1;

    /**
     * Each constructor calls initResources after the superclass constructor, because the paints
     * and icons read getResources(), context and AppSettings values that must be available.
     */
    public CommonList(Context context) {
        super(context);
        initResources();
    }

    public CommonList(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initResources();
    }

    public CommonList(Context context, AttributeSet attrs) {
        super(context, attrs);
        initResources();
    }

    /**
     * Builds the text appended to a list row's title. IndexedItem entries get none. When
     * totalCount is known (>= 0), the suffix wraps getCountText. Otherwise it shows the image
     * count, plus the video count when there are videos and showExtraCount is on. Example:
     * imageCount 5, videoCount 2 with the setting on gives " (5, 2)"; with the setting off it
     * gives " (5)".
     */
    private String getCountSuffix(ListItem entry) {
        if (entry instanceof IndexedItem) {
            return "";
        }
        // A negative totalCount marks the total as unknown, so the raw per-type counts are shown
        // instead.
        if (entry.totalCount >= 0) {
            return " (" + getCountText(entry) + ")";
        } else {
            String countSuffix = " (" + entry.imageCount + ")";

            if (entry.videoCount > 0 && AppSettings.showExtraCount) {
                return " (" + entry.imageCount + ", " + entry.videoCount + ")";
            }
            return countSuffix;
        }
    }

    /**
     * Negative image or video counts are treated as zero before summing. Example: imageCount 3,
     * videoCount 1, totalCount 10 gives "4 (10)". Counts -1 and -1 with totalCount 7 give "7".
     * Counts 3 and 1 with totalCount 4 give just "4".
     */
    private String getCountText(ListItem entry) {
        int previousCount = (entry.imageCount >= 0) ? entry.imageCount : 0;
        int currentCount = (entry.videoCount >= 0) ? entry.videoCount : 0;
        int total = previousCount + currentCount;

        // No per-type counts yet, so the stored total is shown alone.
        if (total == 0 && entry.totalCount > 0) {
            return Integer.toString(entry.totalCount);
        }

        String result = Integer.toString(total);
        // The total is appended in brackets only when it is positive and differs from the summed
        // counts.
        if (entry.totalCount > 0 && total != entry.totalCount) {
            result += " (" + entry.totalCount + ")";
        }
        return result;
    }

    /**
     * Compares the cached mode against the live setting on every call, so a mode switch takes
     * effect at the next draw, hit test or reload.
     */
    private ThumbnailLayout getRenderer() {
        if (listViewRenderer == null || cachedViewMode != AppSettings.slideshowMode) {
            listViewRenderer = LayoutFactory.create(this, AppSettings.slideshowMode);
            cachedViewMode = AppSettings.slideshowMode;
        }
        return listViewRenderer;
    }

    /**
     * Empty hook that subclasses can override. drawDetailItem calls it after the select icon and
     * before the selection overlay.
     */
    protected void drawOverlay(Canvas canvas, ListItem item, int selectionIconSize, Rect rect) {

    }

    /**
     * Changes the column count by one step based on horizontal movement. A touch moving left
     * (previous x greater than current) removes a column; any other movement, including equal x,
     * adds one. Grid modes 3 and 4 clamp to 1–10 and store the result in the per-orientation grid
     * settings. List modes clamp to 1–3 and store it in the per-orientation list settings. The
     * method returns false without saving when clamping leaves the count unchanged; for example, a
     * grid at 10 columns asked for 11 stays at 10.
     */
    public boolean adjustColumns(double previousTouchX, double currentTouchX) {
        // getContext() must be an Activity, otherwise this cast throws ClassCastException.
        // Orientation counts as portrait only when width is strictly less than height, which
        // matches getColumnCount.
        Display display = ((Activity) getContext()).getWindowManager().getDefaultDisplay();
        int width = display.getWidth();
        int height = display.getHeight();
        boolean isPortrait = width < height;

        int delta = previousTouchX > currentTouchX ? -1 : 1;
        int slideshowMode = AppSettings.slideshowMode;

        // The grid starts from getColumnCount, which may be a computed value when nothing is
        // stored. The first adjustment therefore writes an explicit count.
        if (slideshowMode == 3 || slideshowMode == 4) {
            int currentColumns = getColumnCount();
            int newColumns = Math.max(1, Math.min(10, currentColumns + delta));
            if (newColumns == currentColumns) {
                return false;
            }
            if (isPortrait) {
                AppSettings.gridColumnsPortrait = newColumns;
            } else {
                AppSettings.gridColumnsLandscape = newColumns;
            }
        } else {
            int currentColumns = Utils.getListColumnCount(width, height);
            int newColumns = Math.max(1, Math.min(3, currentColumns + delta));
            if (newColumns == currentColumns) {
                return false;
            }
            if (isPortrait) {
                AppSettings.portraitNumColumns = newColumns;
            } else {
                AppSettings.landscapeNumColumns = newColumns;
            }
        }

        // The new count is saved first, then updateLayout recomputes columns, item height and
        // content height from the updated settings.
        BrightnessHelper.saveGridColumns(getContext());
        layoutPending = false;
        updateLayout();
        return true;
    }

    /**
     * List modes use the configured row height in dp times density, plus 1 px. Mode 3 cells are
     * square. Mode 4 cells are square when labels overlay the image; otherwise they are a 4:3
     * image plus labelHeight. Example: itemWidth 300 gives 225 + labelHeight. Unknown modes give
     * 1. The result depends on columnCount and viewWidth, so it is recomputed after updateColumns
     * in updateLayout. The value computed during construction uses viewWidth 0.
     */
    public int computeItemHeight() {
        if (AppSettings.slideshowMode == 1) {
            return (int) (Utils.getListRowHeight() * getResources().getDisplayMetrics().density) + 1;
        } else if (AppSettings.slideshowMode == 2) {
            return (int) (Utils.getListRowHeight() * getResources().getDisplayMetrics().density) + 1;
        } else if (AppSettings.slideshowMode == 3) {
            int itemWidth = getItemWidth();
            return itemWidth;
        } else if (AppSettings.slideshowMode == 4) {
            if (AppSettings.overlayLabels)
                return getItemWidth();

            int itemWidth = getItemWidth();
            float f = 1.3333334f;
            itemWidth = (int) ((float) itemWidth / f);

            return itemWidth + Math.abs(labelHeight);
        }

        return 1;
    }

    /**
     * Only the list modes have a density-scaled row gap; every other mode returns 1.
     */
    public int getGapSize() {
        if (AppSettings.slideshowMode == 1) {
            return (int) (Utils.getListRowGap() * getResources().getDisplayMetrics().density);
        } else if (AppSettings.slideshowMode == 2) {
            return (int) (Utils.getListRowGap() * getResources().getDisplayMetrics().density);
        }

        return 1;
    }

    /**
     * On the first call for an item (ellipsizedTitle null), measures the title and count text and
     * caches the results on the item. ellipsizedTitle holds the shown title, groupIndex its pixel
     * width, customKey the count text, width the 7 dp gap, flags the count width and height the
     * combined width. Later changes to subtitle, counts or contentRect width are not picked up
     * while ellipsizedTitle stays non-null. The method then fills a label strip along the bottom
     * of itemRect and draws the title and count centered together in it.
     */
    public void drawLabel(Canvas canvas, ListItem item) {
        if (item.ellipsizedTitle == null) {
            // subtitle must be non-null; text.length() is called on it.
            String text = item.subtitle;
            item.ellipsizedTitle = text;
            textPaint.getTextBounds(text, 0, text.length(), textBounds);
            item.groupIndex = textBounds.right - textBounds.left;

            // The count text follows the same priority as getCountSuffix: a known total first. If
            // both per-type counts are negative there is no count text; otherwise the non-negative
            // counts are summed.
            if (item.totalCount >= 0) {
                item.customKey = getCountText(item);
            } else if (item.imageCount < 0 && item.videoCount < 0) {
                item.customKey = "";
            } else {
                int previousCount = (item.imageCount >= 0) ? item.imageCount : 0;
                int currentCount = (item.videoCount >= 0) ? item.videoCount : 0;
                int total = previousCount + currentCount;
                item.customKey = Integer.toString(total);
            }

            // Gap between title and count. IndexedItem entries have no count, so the gap drops to
            // 0 and the title uses the full width.
            item.width = (int) Utils.dpToPx(7);
            if (item instanceof IndexedItem) {
                item.customKey = "";
                item.width = 0;
            }

            countPaint.getTextBounds(item.customKey, 0, item.customKey.length(), textBounds);
            item.flags = textBounds.right - textBounds.left;

            item.height = item.groupIndex + item.flags + item.width;
            // When title, gap and count together are wider than contentRect, the title is
            // truncated with an ellipsis to the width left after the gap and count, then
            // re-measured. The count is never shortened.
            if (item.height > contentRect.right - contentRect.left) {
                // TextUtils.ellipsize needs a TextPaint, so one is built from textPaint with the
                // same size.
                TextPaint labelTextPaint = new TextPaint(textPaint);
                labelTextPaint.setTextSize(textPaint.getTextSize());
                CharSequence ellipsized = TextUtils.ellipsize(item.subtitle, labelTextPaint,
                        contentRect.right - contentRect.left - item.width - item.flags,
                        TextUtils.TruncateAt.END);
                item.ellipsizedTitle = (String) ellipsized;

                textPaint.getTextBounds(item.ellipsizedTitle, 0, item.ellipsizedTitle.length(), textBounds);

                item.groupIndex = textBounds.right - textBounds.left;
                item.height = item.groupIndex + item.flags + item.width;
            }
        }

        int textAreaHeight;
        // With overlay labels, the strip is tall enough for the text plus extra descent-based
        // padding. Otherwise it covers whatever part of itemRect lies below contentRect, the space
        // left under the image.
        if (AppSettings.overlayLabels) {
            textAreaHeight = (int) (Math.abs(textPaint.ascent()) + textPaint.descent() * 6);
        } else {
            textAreaHeight = itemRect.height() - contentRect.height();
        }

        labelRect.set(itemRect.left, itemRect.bottom - textAreaHeight, itemRect.right, itemRect.bottom);

        canvas.drawRect(labelRect, labelBackgroundPaint);

        // Horizontal offset that centers title, gap and count as one block. Example: strip width
        // 200 and combined width 120 give an offset of 40.
        int centerX = (labelRect.right - labelRect.left) / 2 - item.height / 2;

        // Baseline that vertically centers the glyph box in the strip. With ascent -20 and descent
        // 5, the baseline sits 7.5 px below the strip's middle, so text runs from 12.5 above to
        // 12.5 below the middle.
        float centerY = labelRect.top + labelRect.height() / 2 - textPaint.descent()
                - (textPaint.ascent() - textPaint.descent()) / 2.0f;

        String text = item.ellipsizedTitle != null ? item.ellipsizedTitle : "";
        canvas.drawText(text, labelRect.left + centerX, centerY, textPaint);
        // The count starts after the title's measured width plus the gap and uses countPaint,
        // which has its own text size.
        canvas.drawText(item.customKey, labelRect.left + centerX + item.groupIndex + item.width, centerY, countPaint);
    }

    /**
     * Draws the reorder handle only while itemsVisible is set. In select mode, a disabled entry
     * gets an empty clipRect and no handle. Otherwise computeSelectRect places clipRect at the top
     * center of currentRect and the icon is drawn there.
     */
    void drawSelectIcon(Canvas canvas, ListItem entry) {
        if (!itemsVisible) {
            return;
        }

        if (selectMode && !entry.enabled) {
            entry.clipRect.setEmpty();
            return;
        }

        computeSelectRect(entry);

        Drawable drawable = getReorderIcon();

        drawable.setBounds(entry.clipRect);

        drawable.draw(canvas);

    }

    /**
     * Draws one list row. It loads previews, draws a two-line divider at the row bottom across the
     * full view width, and clips to the row minus 5 px on the right. It then draws the thumbnail
     * into imageRect (which the caller must set), an optional border, a play badge for selected
     * entries, and up to one small tag thumbnail per entry.tags element. After that come the title
     * with its count, the banner hook, status icons and the selection overlay. save and restore
     * keep the clip from leaking to the next row.
     */
    void drawListItem(Canvas canvas, ListItem entry, int index, int left, int top, int right, int bottom, int w, int h) {
        ensureLoaded(entry);

        canvas.save();

        Paint brush = paint;

        // Uses the context field inherited from FastScrollView to read the divider color.
        brush.setColor(context.getResources().getColor(R.color.list_divider));
        canvas.drawLine(0, bottom - 1, getWidth(), bottom - 1, brush);
        canvas.drawLine(0, bottom, getWidth(), bottom, brush);

        // Clip is applied after the dividers so they span the full width while the row content
        // stays within left..right-5.
        canvas.clipRect(left, top, right - 5, bottom, Region.Op.INTERSECT);

        // Thumbnail
        ImageResult image = entry.metadata;
        Bitmap originalBitmap = loadThumbnail(entry, image);
        drawThumbnail(originalBitmap, index, canvas, entry);

        if (AppSettings.showThumbnailBorder && background != null) {
            background.setBounds(imageRect);
            background.draw(canvas);
        }

        // The play badge covers the middle half of itemRect (a quarter inset on each side) at
        // alpha 200 of 255.
        if (entry.selected) {
            Rect rect2 = new Rect(itemRect);
            rect2.inset(itemRect.width() / 4, itemRect.height() / 4);
            playIcon.setBounds(rect2);
            playIcon.setAlpha(200);
            playIcon.draw(canvas);
        }

        // Holds entry.lock while reading tags, the same lock drawGridItem takes. Null elements and
        // any exception from get or the cast just skip that tag.
        synchronized (entry.lock) {
            for (int j = 0; j < entry.tags.size(); j++) {
                ImageResult il;
                try {
                    il = (ImageResult) entry.tags.get(j);
                    if (il == null) {
                        continue;
                    }
                } catch (Exception e1) {
                    continue;
                }

                // Tags are squares 40% of the thumbnail width, bottom-aligned and laid out to the
                // right of imageRect with a 10 px lead and 3 px between them. Example: imageRect
                // width 100 gives 40 px tags; tag 0 starts at right + 10, tag 1 at right + 53.
                // This overwrites contentRect.
                int tagSize = (int) (imageRect.width() * 0.4f);

                Bitmap scaledBitmap = loadThumbnail(entry, il);
                if (scaledBitmap != null) {
                    contentRect.set(imageRect.right + 10 + j * (tagSize + 3), imageRect.bottom - tagSize,
                            imageRect.right + 10 + j * (tagSize + 3) + tagSize, imageRect.bottom);

                    // Without cropping, the tag bitmap is fitted inside the square keeping its
                    // aspect ratio and centered on the short axis. Example: a 200×100 bitmap in a
                    // 40 px square scales by 5 to 40×20, placed 10 px down.
                    if (!AppSettings.cropThumbnails()) {
                        int x, y;
                        float scalingFactor;
                        if (scaledBitmap.getWidth() > scaledBitmap.getHeight()) {
                            scalingFactor = scaledBitmap.getWidth() / (float) tagSize;
                            x = contentRect.left;
                            y = (int) (contentRect.top + ((float) tagSize - (scaledBitmap.getHeight() / scalingFactor)) / 2);
                        } else {
                            scalingFactor = scaledBitmap.getHeight() / (float) tagSize;
                            x = (int) (contentRect.left + ((float) tagSize - (scaledBitmap.getWidth() / scalingFactor)) / 2);
                            y = contentRect.top;
                        }
                        contentRect.set(x, y, (int) (scaledBitmap.getWidth() / scalingFactor) + x,
                                (int) (scaledBitmap.getHeight() / scalingFactor) + y);
                    }

                    Utils.computeSourceRect(scaledBitmap, sourceRect, AppSettings.cropThumbnails());
                    canvas.drawBitmap(scaledBitmap, sourceRect, contentRect, paint);
                }
            }
        }

        // 7 dp gap and 15 dp text, converted to pixels with the display density.
        int padding = (int) (7 * getResources().getDisplayMetrics().density);
        float textSize = 15 * getResources().getDisplayMetrics().density;
        if (selectedIndex != index - 1) {
            paint.setColor(AppSettings.sessionSettings.textColor);
        } else {
            paint.setColor(AppSettings.sessionSettings.selectedTextColor);
        }
        paint.setTextSize(textSize);
        String countSuffix = getCountSuffix(entry);

        String text = entry.subtitle + countSuffix;

        // The text goes to the right of itemRect. The baseline is itemRect.top minus ascent, so
        // the top of the glyphs lines up with itemRect.top.
        canvas.drawText(text, itemRect.right + padding, itemRect.top - paint.ascent(), paint);

        drawBanner(canvas, entry, index, itemRect);

        drawFolderIcon(canvas, entry);

        drawOfflineIcon(canvas, entry);

        drawSdcardIcon(canvas, entry);

        drawHiddenIcon(canvas, entry);

        drawSelectionOverlay(entry, itemRect, canvas, w, h);

        canvas.restore();
    }

    /**
     * Drawn only when pinnedFlag is explicitly false; null leaves no icon. Like the other status
     * icons, it takes the next iconSize slot along itemRect's top edge.
     */
    public void drawOfflineIcon(Canvas canvas, ListItem item) {
        if (item.pinnedFlag != null && !item.pinnedFlag && AppSettings.showOfflineIcon) {
            int shiftX = iconIndex * iconSize;

            offlineIcon.setBounds(itemRect.left + shiftX, itemRect.top, itemRect.left + iconSize + shiftX,
                    itemRect.top + iconSize);

            offlineIcon.draw(canvas);

            iconIndex++;
        }
    }

    /**
     * Drawn for expanded items when the folder icon setting is on, in the next free icon slot.
     */
    public void drawFolderIcon(Canvas canvas, ListItem item) {
        if (item.expanded && AppSettings.showFolderIcon) {
            int shiftX = iconIndex * iconSize;

            folderIcon.setBounds(itemRect.left + shiftX, itemRect.top, itemRect.left + iconSize + shiftX,
                    itemRect.top + iconSize);

            folderIcon.draw(canvas);

            iconIndex++;
        }
    }

    /**
     * Drawn only when favoriteFlag is explicitly false and the sdcard icon setting is on.
     */
    public void drawSdcardIcon(Canvas canvas, ListItem item) {
        if (AppSettings.showSdcardIcon && item.favoriteFlag != null && !item.favoriteFlag) {
            int shiftX = iconIndex * iconSize;

            getSdcardIcon()
                    .setBounds(itemRect.left + shiftX, itemRect.top, itemRect.left + iconSize + shiftX,
                            itemRect.top + iconSize);

            getSdcardIcon().draw(canvas);

            iconIndex++;
        }
    }

    /**
     * Draws one mosaic cell: a 2×2 grid of thumbnails inside itemRect, clipped to it. Quadrant 1
     * (top-left) shows item.metadata. Quadrants 2, 3 and 4 (top-right, bottom-left, bottom-right)
     * show tags[0], tags[1] and tags[2]. After the images come status icons, the label, the select
     * handle, the border, the foreground hook and the selection overlay.
     */
    void drawGridItem(Canvas canvas, ListItem item, int rowIndex, int w, int h) {
        canvas.save();
        canvas.clipRect(itemRect.left, itemRect.top, itemRect.right, itemRect.bottom, Region.Op.INTERSECT);

        ensureLoaded(item);

        // The cell shows up to four images in a 2x2 grid
        for (int i = 1; i <= 4; i++) {
            // Example: itemRect (0,0)-(200,200) gives quadrant 4 at (100,100)-(200,200).
            int w1 = itemRect.width() / 2;
            int h1 = itemRect.height() / 2;

            int x;
            int y;
            if (i == 2 || i == 4) {
                x = itemRect.left + w1;
            } else {
                x = itemRect.left;
            }
            if (i >= 3) {
                y = itemRect.top + h1;
            } else {
                y = itemRect.top;
            }

            imageRect.set(x, y, x + w1, y + h1);

            // The tags.size() >= i - 1 check guarantees index i - 2 exists. Any exception while
            // reading under item.lock leaves that quadrant empty.
            ImageResult iw = null;
            if (i == 1) {
                iw = item.metadata;
            } else {
                synchronized (item.lock) {
                    try {
                        if (item.tags.size() >= i - 1)
                            iw = (ImageResult) item.tags.get(i - 2);
                    } catch (Exception e) {

                    }
                }
            }

            // An entry without its own source path gets a single full-cell icon from loadThumbnail
            // in the first pass, and the other quadrants stay blank. Otherwise each quadrant with
            // an image is loaded by path through drawImageFromPath, which draws inside imageRect
            // and overwrites contentRect.
            if (item.metadata.getSourcePath() == null) {
                if (i == 1) {
                    // The entry has no image of its own, so its icon fills the whole cell
                    imageRect.set(itemRect);
                    Bitmap originalBitmap = loadThumbnail(item, item.metadata);
                    drawThumbnail(originalBitmap, rowIndex, canvas, item);
                }
            } else if (iw != null) {
                drawImageFromPath(iw.getSourcePath(), iw.getSourceId(), canvas);
            }

        }

        // When selected or running, itemRect takes the value of fullRect as last written by
        // drawThumbnail. The icons, label, border and overlay below then use that rectangle.
        if (selectedIndex == rowIndex - 1 || item.isRunning()) {
            itemRect.set(fullRect);
        }

        drawFolderIcon(canvas, item);
        drawOfflineIcon(canvas, item);

        drawSdcardIcon(canvas, item);

        drawHiddenIcon(canvas, item);

        // Draw text
        contentRect.set(itemRect);
        // contentRect equals the cell here, so the title is ellipsized to the full cell width.
        drawLabel(canvas, item);

        drawSelectIcon(canvas, item);

        // The nine-patch frame is used when one is set; otherwise a stroke rectangle in
        // borderPaint's color.
        if (AppSettings.showThumbnailBorder) {
            if (background != null) {
                background.setBounds(itemRect);
                background.draw(canvas);
            } else {
                canvas.drawRect(itemRect, borderPaint);
            }
        }

        // Hook for subclasses; empty in this class.
        drawForeground(canvas, item, rowIndex, itemRect);

        drawSelectionOverlay(item, itemRect, canvas, w, h);

        canvas.restore();
    }

    /**
     * Drawn for hidden items when the setting is on, in the next free icon slot.
     */
    public void drawHiddenIcon(Canvas canvas, ListItem item) {
        if (AppSettings.showHiddenIcon) {
            if (item.hidden) {
                int shiftX = iconIndex * iconSize;

                getHiddenIcon().setBounds(itemRect.left + shiftX, itemRect.top, itemRect.left + iconSize + shiftX,
                        itemRect.top + iconSize);
                getHiddenIcon().draw(canvas);

                iconIndex++;
            }
        }
    }

    /**
     * Draws one detail cell: a single thumbnail with a label. Without overlay labels, the image
     * area is cut to a 4:3 box at the top of itemRect and the label goes in the space below.
     * Example: width 300 gives an image 225 px tall. With overlay labels, the image fills the cell
     * and the label strip sits over its bottom.
     */
    public void drawDetailItem(Canvas canvas, ListItem item, int w, int h, int rowIndex) {
        canvas.save();
        canvas.clipRect(itemRect.left, itemRect.top, itemRect.right, itemRect.bottom, Region.Op.INTERSECT);

        ensureLoaded(item);

        item.getMetadataName();

        contentRect.set(itemRect);

        // drawLabel later derives the strip height as itemRect height minus this contentRect
        // height.
        if (!AppSettings.overlayLabels) {
            contentRect.bottom = (int) (itemRect.top + (itemRect.right - itemRect.left) / 1.3333f);
        }

        imageRect.set(contentRect);
        Bitmap thumbnail = null;

        ImageResult iw = item.metadata;

        thumbnail = loadThumbnail(item, iw);
        fullRect.set(imageRect);

        // drawThumbnail overwrites fullRect with the bitmap's destination bounds. The selection
        // overlay at the end covers that area rather than the whole cell.
        drawThumbnail(thumbnail, rowIndex, canvas, item);

        if (AppSettings.showThumbnailBorder) {
            if (background != null) {
                background.setBounds(contentRect);
                background.draw(canvas);
            } else {
                canvas.drawRect(contentRect, borderPaint);
            }
        }

        // Reset to the image area because the border code above may read it. drawLabel then uses
        // this width for ellipsizing and this height for the strip.
        contentRect.set(imageRect);

        drawFolderIcon(canvas, item);

        drawOfflineIcon(canvas, item);

        drawSdcardIcon(canvas, item);

        drawHiddenIcon(canvas, item);
        drawLabel(canvas, item);

        drawSelectIcon(canvas, item);

        drawOverlay(canvas, item, rowIndex, itemRect);

        // Overlay and done icon are centered on the thumbnail's drawn bounds, not on the label.
        drawSelectionOverlay(item, fullRect, canvas, w, h);

        canvas.restore();
    }

    /**
     * Compact row variant of drawListItem. It does no save, clip or restore, draws no dividers or
     * tag thumbnails, and loads previews even when metadata.ignoreErrors is set. It calls
     * drawFooter instead of drawBanner and draws the select handle. imageRect and itemRect must
     * already be set.
     */
    public void drawCompactItem(Canvas canvas, ListItem entry, int rowIndex, int w, int h) {
        AppSettings.mediaIdGenerator.loadPreviews(entry);

        ImageResult image = entry.metadata;
        String title = entry.subtitle;

        Bitmap bitmap = loadThumbnail(entry, image);

        drawThumbnail(bitmap, rowIndex, canvas, entry);

        if (AppSettings.showThumbnailBorder && background != null) {
            background.setBounds(imageRect);
            background.draw(canvas);
        }

        // Same play badge as in drawListItem: middle half of itemRect at alpha 200.
        if (entry.selected) {
            Rect rect2 = new Rect(itemRect);
            rect2.inset((itemRect.right - itemRect.left) / 4, (itemRect.bottom - itemRect.top) / 4);
            playIcon.setBounds(rect2);
            playIcon.setAlpha(200);
            playIcon.draw(canvas);
        }

        int padding = (int) (7 * getResources().getDisplayMetrics().density);
        int textSize = (int) (15 * getResources().getDisplayMetrics().density);
        if (selectedIndex != rowIndex - 1) {
            paint.setColor(AppSettings.sessionSettings.textColor);
        } else {
            paint.setColor(AppSettings.sessionSettings.selectedTextColor);
        }
        paint.setTextSize(textSize);

        String countSuffix = getCountSuffix(entry);

        String text = title + countSuffix;

        // Baseline at itemRect.top minus ascent, so the text top meets itemRect.top; the text
        // starts 7 dp to the right of itemRect.
        canvas.drawText(text, itemRect.right + padding, itemRect.top - paint.ascent(), paint);

        // Hook for subclasses; empty in this class.
        drawFooter(canvas, entry, rowIndex, itemRect);

        drawFolderIcon(canvas, entry);

        drawOfflineIcon(canvas, entry);

        drawSdcardIcon(canvas, entry);

        drawHiddenIcon(canvas, entry);

        drawSelectIcon(canvas, entry);

        drawSelectionOverlay(entry, itemRect, canvas, w, h);
    }

    /**
     * Draws an entry thumbnail to the {@link android.graphics.Canvas}
     */
    public void drawThumbnail(Bitmap originalBitmap, int rowIndex, Canvas canvas, ListItem item) {
        // Asks the metadata for a drawable sized to the longer side of imageRect. When one is
        // returned, it is drawn instead of the bitmap.
        Drawable placeholder = item.metadata.getDrawable(this, Math.max(imageRect.width(), imageRect.height()));

        // With a bitmap, the Utils helpers derive the source crop and the destination bounds
        // inside imageRect. Without one, fullRect simply equals imageRect.
        if (originalBitmap != null) {
            Utils.computeSourceRect(originalBitmap, sourceRect, AppSettings.cropThumbnails());
            Utils.computeDestRect(originalBitmap, imageRect, fullRect, AppSettings.cropThumbnails());
        } else {
            fullRect.set(imageRect);
        }

        // The selected row (selectedIndex equals rowIndex minus one) and running items have
        // fullRect passed to Utils.inflateRect with the negated currentOffset.
        if (selectedIndex == rowIndex - 1 || item.isRunning()) {
            Utils.inflateRect(fullRect, -item.currentOffset);
        }

        // With neither a drawable nor a bitmap, nothing is drawn.
        if (placeholder != null) {
            drawScaled(canvas, placeholder, fullRect, AppSettings.cropThumbnails());
        } else if (originalBitmap != null) {
            canvas.drawBitmap(originalBitmap, sourceRect, fullRect, paint);
        }
    }

    /**
     * Scales the drawable uniformly and centers it in currentRect, clipping any overflow. Crop
     * mode covers the rect with the larger scale; otherwise it fits with the smaller one. Example:
     * a 100×50 drawable in a 200×200 rect scales by 4 to 400×200 when cropping (sides clipped), or
     * by 2 to 200×100 when fitting (50 px bands above and below).
     */
    private void drawScaled(Canvas canvas, Drawable placeholder, Rect currentRect, boolean crop) {
        int dw = placeholder.getIntrinsicWidth();
        int dh = placeholder.getIntrinsicHeight();
        // Drawables without an intrinsic size report -1 or 0 and cannot be scaled, so nothing is
        // drawn.
        if (dw <= 0 || dh <= 0) {
            return;
        }

        float scaleX = (float) currentRect.width() / dw;
        float scaleY = (float) currentRect.height() / dh;
        float scale = crop ? Math.max(scaleX, scaleY) : Math.min(scaleX, scaleY);

        int scaledW = Math.round(dw * scale);
        int scaledH = Math.round(dh * scale);
        int left = currentRect.centerX() - scaledW / 2;
        int top = currentRect.centerY() - scaledH / 2;

        canvas.save();
        canvas.clipRect(currentRect);
        canvas.translate(left, top);
        canvas.scale(scale, scale);
        placeholder.setBounds(0, 0, dw, dh);
        placeholder.draw(canvas);
        canvas.restore();
    }

    /**
     * Draws an overlay when the item is about to be selected/deselected
     */
    public void drawSelectionOverlay(ListItem item, Rect currentRect, Canvas canvas, int w, int h) {
        // Runs when the item is marked visible (selecting) or its size animation is running.
        // Selecting uses currentSizeValue as the percentage. Deselecting uses 100 minus
        // secondarySize, so the overlay fades out as the animation advances.
        if (item.visible || item.isSizeAnimating()) {
            int percent = item.currentSizeValue;

            boolean selecting = item.visible;
            if (!selecting) {
                percent = item.secondarySize;
            }

            if (!selecting) {
                percent = 100 - percent;
            }

            int oldColor = paint.getColor();

            paint.setColor(AppSettings.sessionSettings.selectionOverlayColor);
            // The overlay's own alpha is scaled by the percentage only while animating. Example:
            // overlay alpha 128 at 50% gives 64. Otherwise the configured alpha is used unchanged.
            if (item.isSizeAnimating()) {
                int alpha2 = Color.alpha(AppSettings.sessionSettings.selectionOverlayColor);
                int alpha = (int) (alpha2 * (percent / 100f));
                paint.setAlpha(alpha);
            }
            canvas.drawRect(currentRect, paint);

            paint.setColor(oldColor);
            paint.setAlpha(255);
            // The done icon is a w×h box centered in currentRect.
            int x = currentRect.left + (currentRect.right - currentRect.left) / 2 - w / 2;
            int y = currentRect.top + (currentRect.bottom - currentRect.top) / 2 - h / 2;

            iconRect.set(x, y, x + w, y + h);

            // Shrink the done icon while the item is animating
            if (percent != 0 && item.isRunning()) {
                // Example: w 48 and percent 25 give a half-width of 24 and an inset of 18 per
                // side, so the icon is 12×12. At 100% it is full size.
                float halfWidth = iconRect.width() / 2;
                int diff = (int) (halfWidth - percent / 100f * halfWidth);
                iconRect.inset(diff, diff);
            }

            getDoneIcon().setBounds(iconRect);
            getDoneIcon().draw(canvas);
        }
    }

    /**
     * Loads the thumbnail for path and draws it into imageRect, writing the destination bounds
     * into contentRect. A null path or a failed load draws nothing.
     */
    public void drawImageFromPath(String path, int sourceId, Canvas canvas) {
        if (path != null) {
            Bitmap b = AppSettings.sessionHelper.getBitmap(path, sourceId, null, Utils.getThumbnailOptions());
            if (b != null) {
                int width = b.getWidth();
                int height = b.getHeight();

                Utils.computeSourceRect(b, sourceRect, AppSettings.cropThumbnails());
                Utils.computeDestRect(b, imageRect, contentRect, AppSettings.cropThumbnails());
                canvas.drawBitmap(b, sourceRect, contentRect, paint);
            }
        }
    }

    public ArrayList getPendingItems() {
        return pendingItems;
    }

    public ArrayList getItems() {
        return items;
    }

    /**
     * Created once with the done-icon color read at that moment. mutate() gives this drawable its
     * own state, so the bounds set per draw do not affect other drawables from the same resource.
     */
    public Drawable getDoneIcon() {
        if (doneIcon == null) {
            doneIcon = ThumbnailFactory.createSizedIcon(context, R.raw.svg_done, AppSettings.sessionSettings.doneIconColor, 48).mutate();
        }
        return doneIcon;
    }

    /**
     * Spacing between grid cells and around them. List modes have none.
     */
    public int getHorizontalPadding() {
        if (AppSettings.slideshowMode == 1)
            return 0;
        if (AppSettings.slideshowMode == 2)
            return 0;
        if (AppSettings.slideshowMode == 3 || AppSettings.slideshowMode == 4) {
            return (int) Utils.dpToPx(Utils.getGridSpacing());
        }

        return 1;
    }

    public abstract AppSettings.MenuState getSource();

    /**
     * List modes split the view width evenly. Grid modes also reserve padding before, between and
     * after columns. Example: width 1080, padding 8, 3 columns gives (1080 - 32) / 3 = 349. Before
     * the first size change (viewWidth 0) and in other modes, the result is 1.
     */
    public int getItemWidth() {
        if (AppSettings.slideshowMode == 1) {
            int size = (viewWidth / columnCount);
            return size;

        } else if (AppSettings.slideshowMode == 2) {
            int size = (viewWidth / columnCount);
            return size;

        } else if ((AppSettings.slideshowMode == 3 || AppSettings.slideshowMode == 4)) {
            if (viewWidth != 0) {
                int slideshowPadding = getHorizontalPadding();
                int itemWidth = (int) Math.floor((viewWidth - slideshowPadding * (columnCount + 1)) / columnCount);

                return itemWidth;
            }
        }

        return 1;
    }

    /**
     * Created once, at 20 dp.
     */
    Drawable getReorderIcon() {
        if (reorderIcon == null) {
            reorderIcon = ThumbnailFactory.createPlainIcon(AppSettings.appContext, R.raw.svg_reorder_horizontal, (int) Utils.dpToPx(20), false);
        }
        return reorderIcon;
    }

    /**
     * Created on first use and reused afterwards.
     */
    public BitmapDrawable getSdcardIcon() {
        if (sdcardIcon == null) {
            sdcardIcon = ThumbnailFactory.createIcon(AppSettings.appContext, R.raw.svg_sdcard);
        }

        return sdcardIcon;
    }

    ArrayList getRenderedItems() {
        return getRenderer().getItems();
    }

    /**
     * Reads the stored grid column count for the current display orientation.
     */
    public int getColumnCount() {
        Display display = ((Activity) getContext()).getWindowManager().getDefaultDisplay();
        int columns;
        // Equal width and height count as landscape here.
        if (display.getWidth() >= display.getHeight()) {
            columns = AppSettings.gridColumnsLandscape;
        } else {
            columns = AppSettings.gridColumnsPortrait;
        }
        // No stored value: fit as many items as the width allows, at least two
        if (columns == 0) {
            float itemWidth = Utils.getGridItemSize() * getResources().getDisplayMetrics().density;
            // Example: viewWidth 1080, padding 8 and an item size of 262.5 px give 1072 / 270.5 =
            // 3.96, so 3 columns. The result is never below 2.
            columns = Math.max((int) (Math.floor(viewWidth - getHorizontalPadding()) / (getHorizontalPadding() + itemWidth)), 2);
        }
        return columns;
    }

    public BitmapDrawable getHiddenIcon() {
        if (hiddenIcon == null) {
            hiddenIcon = ThumbnailFactory.createIcon(AppSettings.appContext, R.raw.svg_eye_off);
        }

        return hiddenIcon;
    }

    /**
     * Linear scan under the items lock, returning the first entry whose folderPath equals path. A
     * null path matches nothing. Every item's folderPath must be non-null because equals is called
     * on it.
     */
    public ListItem findEntry(String path) {
        synchronized (items) {
            for (int i = 0; i <= items.size() - 1; i++) {
                ListItem listItem = (ListItem) items.get(i);
                if (listItem.folderPath.equals(path)) {
                    return listItem;
                }

            }
            return null;
        }
    }

    /**
     * Hit testing is delegated to the current renderer, so it follows the active mode.
     */
    public int getIndexAt(float x, float y) {
        return getRenderer().indexAt(x, y);
    }

    /**
     * Returns the number of rows, rounding up. Example: 10 items in 3 columns give 4 rows. An
     * empty list gives 0.
     */
    public int getPageCount() {
        ArrayList items = getItems();
        if (items.size() == 0) {
            return 0;
        }
        int rows = items.size() / columnCount;

        if (items.size() % columnCount != 0) {
            rows++;
        }

        return rows;
    }

    int getScrollOffset() {
        return getScrollY();
    }

    public int getItemHeight() {
        return itemHeight;
    }

    /**
     * Every known mode returns getHorizontalPadding. computeContentHeight uses the value as the
     * spacing added per row.
     */
    public int getColumns() {
        if (AppSettings.slideshowMode == 1) {
            return getHorizontalPadding();
        } else if (AppSettings.slideshowMode == 2) {
            return getHorizontalPadding();
        } else if (AppSettings.slideshowMode == 3 || AppSettings.slideshowMode == 4) {

            return getHorizontalPadding();
        }
        return 1;
    }

    public int getItemIndexAt(float x, float y) {
        int index = getIndexAt(x, y);
        return index;
    }

    /**
     * Picks the thumbnail by entry kind, in order. An IndexedItem loads its named bitmap, or a
     * grey padded folder icon when it has no name. Loaded entries get a folder icon in the
     * configured color. An ItemWithChildren without a source path gets a cached empty-folder
     * bitmap. Any other entry loads its image. A result of null means nothing was found.
     */
    public Bitmap loadThumbnail(ListItem entry, ImageResult image) {
        if (entry instanceof IndexedItem) {
            if (entry.getMetadataName() != null) {
                return AppSettings.sessionHelper.getBitmap(entry.getMetadataName(), entry.getMetadataValue(), null, Utils.getThumbnailOptions());
            }
            // These icon bitmaps are rebuilt on every call; only the empty-folder bitmap is
            // cached.
            return ThumbnailFactory.createIconDrawable(context, R.raw.svg_folder_padding, 0xffaaaaaa, (int) Utils.dpToPx(60), false, true).getBitmap();
        } else if (entry.loaded) {

            return ThumbnailFactory.createIconDrawable(context, R.raw.svg_folder, AppSettings.sessionSettings.folderIconColor, (int) Utils.dpToPx(60), false, true).getBitmap();
        } else if (entry instanceof ItemWithChildren && image.getSourcePath() == null) {
            if (emptyFolderBitmap == null) {
                emptyFolderBitmap = ThumbnailFactory.createIconDrawable(context, R.raw.svg_folder_empty, AppSettings.sessionSettings.folderIconColor, (int) Utils.dpToPx(60), true, true).getBitmap();
            }
            return emptyFolderBitmap;
        }

        Bitmap imageBitmap = null;

        // Enabled videos with custom thumbnails turned on first try the custom path, or the source
        // path when none is set. The shared bitmap cache is the fallback for videos and the only
        // source for everything else.
        if (image.getSourcePath() != null) {

            if (image.isVideo() && image.isEnabled() && AppSettings.useCustomThumbnails) {
                if (image.customPath != null) {
                    imageBitmap = image.loadBitmap(Utils.toFilePath(image.customPath));
                } else {
                    imageBitmap = image.loadBitmap(image.getSourcePath());
                }
            }

            if (imageBitmap == null) {
                imageBitmap = AppSettings.sessionHelper.getBitmap(image.getSourcePath(), image.getSourceId(), null, Utils.getThumbnailOptions());
            }
        }

        return imageBitmap;
    }

    /**
     * Total scrollable height is rows × (itemHeight + spacing) plus one extra spacing. Example: 4
     * rows of 349 px with spacing 8 give 4 × 357 + 8 = 1436.
     */
    public int computeContentHeight() {
        int contentHeight;
        int pageHeight = (getItemHeight() + getColumns());
        contentHeight = getPageCount() * pageHeight;

        contentHeight += getColumns();
        return contentHeight;
    }

    /**
     * Final so the constructors can call it without a subclass override running first. Colors and
     * text sizes are read from the settings once here, so later settings changes reach these
     * paints only when the view is recreated. paint is the exception, because the draw methods set
     * its color each time.
     */
    public final void initResources() {

        paint = new Paint();
        paint.setFilterBitmap(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setAlpha(255);
        paint.setStrokeWidth(3);
        paint.setAntiAlias(true);
        paint.setColor(Color.BLUE);

        labelBackgroundPaint = new Paint();
        labelBackgroundPaint.setColor(AppSettings.sessionSettings.labelBackgroundColor);
        labelBackgroundPaint.setStrokeWidth(0);

        textPaint = new Paint();
        int labelSize = 0;
        // Grid modes use the configured label size; list modes use 15 dp.
        if (AppSettings.slideshowMode == 4 || AppSettings.slideshowMode == 3) {
            textPaint.setColor(AppSettings.sessionSettings.labelTextColor);
            labelSize = AppSettings.sessionSettings.labelTextSize;
        } else {
            textPaint.setColor(AppSettings.sessionSettings.labelTextColor);
            labelSize = (int) (15 * getResources().getDisplayMetrics().density);
        }
        textPaint.setTextSize(labelSize);
        textPaint.setAntiAlias(true);

        // labelHeight is |ascent| + 2 × |descent|, plus 10%. It must be set before
        // computeItemHeight below, because mode 4 heights include it.
        labelHeight = (int) ((Math.abs(textPaint.ascent()) + Math.abs(textPaint.descent() * 2)) * 1.1f);

        countPaint = new Paint();
        countPaint.setColor(AppSettings.sessionSettings.labelTextColor);
        int countPaintTextSize = AppSettings.sessionSettings.countTextSize;
        countPaint.setTextSize(countPaintTextSize);
        countPaint.setAntiAlias(true);

        labelPaint = new Paint();
        labelPaint.setColor(AppSettings.sessionSettings.labelTextColor);
        int labelPaintTextSize = (int) (15 * getResources().getDisplayMetrics().density);

        labelPaint.setTextSize(labelPaintTextSize);
        labelPaint.setAntiAlias(true);

        borderPaint = new Paint();
        borderPaint.setFilterBitmap(true);
        borderPaint.setAlpha(255);
        borderPaint.setAntiAlias(true);
        borderPaint.setStrokeWidth(0);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(AppSettings.sessionSettings.borderColor);

        // Computed with viewWidth still 0, so grid modes get placeholder values until updateLayout
        // runs after the first size change.
        itemHeight = computeItemHeight();
        gapSize = getGapSize();

        // These two come from resources and must be BitmapDrawables or the cast throws. The folder
        // icon is built eagerly; the sdcard, hidden and reorder icons are built lazily.
        playIcon = (BitmapDrawable) context.getResources().getDrawable(R.drawable.media_play_blue);
        offlineIcon = (BitmapDrawable) context.getResources().getDrawable(R.drawable.offline_status_icon);
        folderIcon = ThumbnailFactory.createIcon(AppSettings.appContext, R.raw.svg_folder_multiple);
    }

    /**
     * getRenderer rebuilds the layout first if the mode changed since the last call.
     */
    @Override
    public void onDraw(Canvas canvas) {
        getRenderer().draw(canvas);
    }

    /**
     * The size is stored before updateLayout because getItemWidth and getColumnCount read
     * viewWidth.
     */
    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);

        this.viewWidth = w;
        this.viewHeight = h;

        updateLayout();
    }

    public boolean isItemsVisible() {
        return itemsVisible;
    }

    public boolean isSelectMode() {
        return selectMode;
    }

    /**
     * Previews are skipped for entries whose metadata has ignoreErrors set.
     */
    void ensureLoaded(ListItem item) {
        if (!item.metadata.ignoreErrors) {
            AppSettings.mediaIdGenerator.loadPreviews(item);
        }
    }

    /**
     * Calls getRenderer, which rebuilds the layout if the mode changed, then asks it for its
     * items.
     */
    public void reload() {
        ThumbnailLayout layout = getRenderer();
        layout.getItems();
    }

    /**
     * List modes take the column count from Utils.getListColumnCount for the given size; grid
     * modes from getColumnCount. Other modes keep the previous value.
     */
    public void updateColumns(int w, int h) {
        if (AppSettings.slideshowMode == 1 || AppSettings.slideshowMode == 2) {
            columnCount = Utils.getListColumnCount(w, h);
        } else if (AppSettings.slideshowMode == 3 || AppSettings.slideshowMode == 4) {
            columnCount = getColumnCount();
        }
    }

    /**
     * Order matters: column count first, then item height, which depends on it, then content
     * height, which depends on both.
     */
    public void updateLayout() {
        int width = getWidth();
        int height = getHeight();

        updateColumns(width, height);

        itemHeight = computeItemHeight();

        // Child 0 must be a FixedHeightView. Both its height and its layout params get the content
        // height.
        FixedHeightView view = (FixedHeightView) getChildAt(0);

        // Child 0 must exist; getChildAt returns null otherwise and these calls throw.
        view.setHeight(computeContentHeight());
        view.setLayoutParams(new FrameLayout.LayoutParams(getMeasuredWidth(), computeContentHeight()));
    }

    public abstract void setSource(AppSettings.MenuState source);

    /**
     * Places a square handle area at the top center of the item's currentRect. Its side is a fifth
     * of the rect width, and it sits a quarter of that side below the top. Example: width 200
     * gives a 40 px square at left + 80, top + 10.
     */
    void computeSelectRect(ListItem item) {
        Rect currentRect = item.currentRect;

        int w1 = currentRect.right - currentRect.left;

        int restrictedWidth = w1 / 5;

        int startX = currentRect.left + (currentRect.right - currentRect.left) / 2 - restrictedWidth / 2;

        int startY = currentRect.top + restrictedWidth / 4;

        item.clipRect.set(startX, startY, startX + restrictedWidth, startY + restrictedWidth);
    }

    /**
     * Hook for compact rows; empty here.
     */
    protected void drawFooter(Canvas canvas, ListItem item, int top, Rect rect) {
    }

    /**
     * Triggers a redraw so the select handles appear or disappear at once.
     */
    public void setItemsVisible(boolean itemsVisible) {
        this.itemsVisible = itemsVisible;
        invalidate();
    }

    /**
     * Hook for list rows; empty here.
     */
    protected void drawBanner(Canvas canvas, ListItem item, int rowIndex, Rect rect) {

    }

    /**
     * No invalidate here, so the change shows at the next redraw.
     */
    public void setSelectMode(boolean selectMode) {
        this.selectMode = selectMode;

    }

    /**
     * Hook for grid cells; empty here.
     */
    protected void drawForeground(Canvas canvas, ListItem entry, int top, Rect rect) {
    }

    /**
     * Moves the dragged entry's currentRect so its top-left lands at startPoint + offsetPoint,
     * with the current scroll added to y, keeping its size. Subtracting x and y from the rect's
     * own position and offsetting by their negatives gives exactly that point. It does nothing
     * when no entry is being dragged.
     */
    void adjustDragRect() {
        if (currentDraggedEntry == null) {
            return;
        }
        int x = currentDraggedEntry.currentRect.left - startPoint.x - offsetPoint.x;
        int y = currentDraggedEntry.currentRect.top - startPoint.y - offsetPoint.y - getScrollY();
        currentDraggedEntry.currentRect.set(currentDraggedEntry.currentRect);
        currentDraggedEntry.currentRect.offset(-x, -y);
    }
}
