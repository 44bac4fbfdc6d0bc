/*
 * Draws a stack of detail text blocks for one ThumbnailItem, laid out by a DetailsItemList.
 * layoutText builds that list on first use or when forced, styles the shared paint, and lays every
 * entry out to the given width minus padding. onMeasure uses the resulting totalHeight as the view
 * height. onDraw repeats the layout at the current width, then draws the blocks upward from the
 * bottom edge. With no item, nothing is drawn.
 */
package com.evsario.photo;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import app.adapters.ThumbnailItem;

public class InfoPanelView extends View {

    public DetailsItemList columnConfig;
    public ThumbnailItem item;
    public static int shadowAlpha = 128;
    public static int textAlpha = 255;
    public static int padding = (int)Utils.dpToPixels(8);
    Activity activity;
    Paint paint;

    public InfoPanelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public void init(Context context) {
        activity = (Activity) context;
        this.paint = new Paint();
        paint.setAntiAlias(true);
        // Text size is AppSettings.infoPanelTextSize, taken as dp.
        int f = (int)Utils.dpToPixels(AppSettings.infoPanelTextSize);
        paint.setTextSize(f);
    }

    public void layoutText(int maxTextWidth) {
        layoutText(maxTextWidth, false);
    }

    public void layoutText(int maxTextWidth, boolean force) {
        // The configuration is rebuilt only when it is absent or forced; when
        // AppSettings.tintColorOverride is set, it is applied onto the defaults as JSON.
        if (columnConfig == null || force) {
            columnConfig = DetailsItemsUtils.createDefault();
            if (AppSettings.tintColorOverride != null) {
                DetailsItemsUtils.fromJson(AppSettings.tintColorOverride, columnConfig);
            }
        }
        this.paint.setColor(Color.WHITE);
        paint.setAlpha(textAlpha);
        Typeface tf = Typeface.create("sans-serif-medium", Typeface.NORMAL);
        this.paint.setTypeface(tf);
        int f = (int)Utils.dpToPixels(AppSettings.infoPanelTextSize);
        paint.setTextSize(f);
        // Padding is taken off both sides of the available width.
        columnConfig.layoutItems(maxTextWidth - padding * 2, paint, item);
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (item == null) {
            return;
        }
        layoutText(getWidth());
        paint.setARGB(shadowAlpha, 0, 0, 0);
        paint.setStrokeWidth(0);
        int totalHeight = 0;
        // Walking from the last entry backwards stacks each block above those already drawn.
        // Heights 20 then 30 place the last block at getHeight() - 30 and the one before it at
        // getHeight() - 50. Hidden, unlaid-out or zero-height entries take no space.
        for (int i = columnConfig.items.size() - 1; i >= 0; i--) {
            DetailsItem column = (DetailsItem) columnConfig.items.get(i);
            if (!column.visible || column.layout == null || column.height == 0) continue;
            canvas.save();
            canvas.translate(padding, getHeight() - column.height - totalHeight);
            column.layout.draw(canvas);
            canvas.restore();
            totalHeight += column.height;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (item == null) {
            // A height spec of 0 is UNSPECIFIED with size 0, so the height falls back to the
            // view's suggested minimum.
            super.onMeasure(widthMeasureSpec, 0);
            return;
        }
        int width = MeasureSpec.getSize(widthMeasureSpec);
        layoutText(width);
        setMeasuredDimension(width, columnConfig.totalHeight);
    }

}
