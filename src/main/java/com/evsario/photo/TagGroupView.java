/*
 * Lays out a list of TextStyle tags as rounded boxes inside one view, draws them, and reports
 * which tag the user tapped. measureHeight does the core work: it assigns each tag's bounds, its
 * underlined flag and its radius offset, and returns the total height. onMeasure and updateHeight
 * call it, and onDraw and the click handler then read those bounds, so layout must run before
 * drawing or hit-testing. Colors come from styled attributes and setTags copies them into every
 * tag. To find the tapped tag, onTouchEvent stores the lift point, and the click listener then
 * hit-tests it.
 */
package com.evsario.photo;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Iterator;

public class TagGroupView extends View {
    /**
     * Only gtCurrentTags and gtAllTags change drawing: in onDraw they select which tags get a
     * dashed border.
     */
    public enum TagFilterMode {
        gtNone,
        gtCurrentTags,
        gtGroup,
        gtAllTags
    }

    public interface TagClickListener {
        void onTagClick(TextStyle tag);
    }

    public TagFilterMode filterMode = TagFilterMode.gtNone;
    /**
     * This list is shared with whoever called setTags or getTags, and layout writes bounds and
     * flags straight into these objects.
     */
    ArrayList<TextStyle> tags = new ArrayList<TextStyle>();
    /**
     * Inner space between each box edge and its text, applied on all four sides.
     */
    Rect padding = new Rect();
    /**
     * Space between the view edges and the outermost boxes.
     */
    Rect margin = new Rect();
    Paint paint;
    int tagSpacing;
    int lineSpacing;
    /**
     * Cached once in init from textSize; measureHeight and onDraw both rely on it, so it would go
     * stale if textSize changed later.
     */
    Paint.FontMetrics fontMetrics;
    /**
     * Last finger-lift position, written by onTouchEvent and read by the click listener.
     */
    PointF touchPoint = new PointF();
    TagClickListener listener = null;
    int normalTextColor = Color.BLACK;
    int normalFillColor = Color.WHITE;
    int mixedTextColor = Color.BLACK;
    int mixedFillColor = Color.RED;
    int checkedTextColor = Color.WHITE;
    int checkedFillColor = Color.BLUE;
    /**
     * 1 means left-to-right flow; any other value n places n - 1 equal-width tags per row.
     */
    int layoutMode = 1;
    // for border
    int borderColor;
    /**
     * Text size in pixels, read from the styled attributes in the constructor.
     */
    int textSize;

    public TagGroupView(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.tagGroupStyle);

        init();
    }

    public TagGroupView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Attribute values are read by index into chipAttrs, and the listed defaults apply when
        // neither the XML nor the style gives a value; recycle in finally frees the TypedArray
        // even if a read throws.
        TypedArray aStyled = context.obtainStyledAttributes(attrs, R.styleable.chipAttrs, defStyle, R.style.TagGroup);

        try {
            borderColor = aStyled.getColor(3, 0xffaaaaaa);
            normalTextColor = aStyled.getColor(6, Color.BLACK);
            normalFillColor = aStyled.getColor(0, Color.WHITE);
            checkedTextColor = aStyled.getColor(7, Color.WHITE);
            checkedFillColor = aStyled.getColor(1, 0xff468dc6);
            mixedTextColor = aStyled.getColor(8, Color.BLACK);
            mixedFillColor = aStyled.getColor(2, 0xfff5ba74);
            textSize = (int)aStyled.getDimension(9, AppUtils.dpToPx(13));
        } finally {
            aStyled.recycle();
        }

        // This must come after the attribute reads, because init sets the paint's text size and
        // font metrics from textSize.
        init();
    }

    /**
     * Linear scan that returns the first tag with a matching id, or null when none matches.
     */
    public TextStyle findTagById(int tagId) {
        for (int i = 0, len = tags.size(); i < len; i++)
            if (((TextStyle)tags.get(i)).id == tagId)
                return ((TextStyle)tags.get(i));

        return null;
    }

    /**
     * Returns the live list, not a copy.
     */
    public ArrayList<TextStyle> getTags() {
        return tags;
    }

    public void init() {
        // The view is made clickable so the base onTouchEvent turns a tap into a call to the click
        // listener below.
        setClickable(true);

        paint = new Paint();
        paint.setAntiAlias(true);

        tagSpacing = (int)AppUtils.dpToPx(8);
        lineSpacing = (int)AppUtils.dpToPx(8);
        padding.set((int)AppUtils.dpToPx(7), (int)AppUtils.dpToPx(7), (int)AppUtils.dpToPx(7), (int)AppUtils.dpToPx(7));

        margin.set((int)AppUtils.dpToPx(1), (int)AppUtils.dpToPx(1), (int)AppUtils.dpToPx(1), (int)AppUtils.dpToPx(1));

        paint.setTextSize(textSize);
        fontMetrics = paint.getFontMetrics();

        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (int i = 0, len = tags.size(); i < len; i++) {
                    TextStyle t = (TextStyle)tags.get(i);

                    // The comparisons are strict, so a tap exactly on an edge hits no tag; the
                    // first tag in list order that contains the point wins.
                    if (touchPoint.x > t.bounds.left && touchPoint.x < t.bounds.right && touchPoint.y > t.bounds.top && touchPoint.y < t.bounds.bottom) {
                        if (listener != null) {
                            listener.onTagClick(t);
                        }

                        break;
                    }
                }
            }
        });
    }

    /**
     * Positions every tag for a view w pixels wide and returns the height needed. As a side effect
     * it overwrites each tag's bounds, underlined and radius, which onDraw and the click handler
     * use. It returns 0 for an empty list or zero width and leaves bounds as they were.
     */
    public float measureHeight(int w) {
        Rect textBound = new Rect();

        if (tags.size() == 0)
            return 0;
        if (w == 0)
            return 0;

        paint.setTextSize(textSize);

        // Height of one single-line box: the full font height plus top and bottom padding.
        float tagHeight = fontMetrics.bottom - fontMetrics.top + padding.top + padding.bottom;
        float t = margin.top;
        float l = margin.left;

        int perRowPerTag = layoutMode - 1;
        ArrayList extraTags = new ArrayList();
        float lineHeight = 0;
        float maxHeight = 0;

        // p counts the tags placed on the current row. When a new row starts, t advances by
        // lineHeight, which is the previous row's height plus lineSpacing.
        for (int i = 0, p = 0, len = tags.size(); i < len; i++) {
            TextStyle tag = (TextStyle)tags.get(i);

            tag.underlined = false;
            tag.radius = 0;

            final float tw = paint.measureText(tag.name);

            if (layoutMode != 1) {
                // fixed number of tags per row
                extraTags.add(tag);

                TextPaint tp0 = new TextPaint(paint);
                float tw0 = tw + padding.left + padding.right;
                // Equal column width: the space between the margins, minus the gaps between
                // columns, divided by the column count. With w = 400, side margins of 2,
                // tagSpacing 16 and layoutMode 3, ww = (400 - 4 - 16) / 2 = 190.
                int ww = (w - margin.left - margin.right - tagSpacing * (layoutMode - 2)) / perRowPerTag;

                if (p == 0) {
                    t += lineHeight;
                    lineHeight = 0;
                }

                // Text too wide for the column is wrapped with a StaticLayout of the column's
                // inner width, and the box grows to the wrapped height; underlined tells onDraw to
                // draw it the same way.
                if (ww < tw0) {
                    StaticLayout sl = new StaticLayout(tag.name, tp0, ww - padding.left - padding.right, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0, false);
                    float th2 = sl.getHeight() + padding.top + padding.bottom;
                    float newLineHeight = th2 + lineSpacing;
                    if (newLineHeight > lineHeight) {
                        lineHeight = newLineHeight;
                    }
                    tag.underlined = true;
                    tag.bounds.set(l, t, l + ww, t + th2);
                } else {
                    if (p == 0)
                        t += lineHeight;
                    tag.bounds.set(l, t, l + ww, t + tagHeight);
                    float newLineHeight = tagHeight + lineSpacing;
                    if (newLineHeight > lineHeight)
                        lineHeight = newLineHeight;
                    tag.underlined = false;
                }

                if (maxHeight < tag.bounds.height())
                    maxHeight = tag.bounds.height();

                l = l + ww + tagSpacing;
                p++;

                // A final row with fewer than perRowPerTag tags never reaches this block, so its
                // tags keep their own heights and radius 0.
                if (p == perRowPerTag) {
                    // row complete: give all its tags the same height and center their text
                    l = margin.left;
                    for (Iterator<TextStyle> iter = extraTags.iterator(); iter.hasNext(); ) {
                        TextStyle extraTag = iter.next();

                        // radius is half the extra height, and onDraw subtracts it from the
                        // baseline to center a shorter tag's text; for example, maxHeight 80 and a
                        // height of 40 give 20.
                        extraTag.radius = (maxHeight - extraTag.bounds.height()) / 2f;
                        extraTag.bounds.bottom = extraTag.bounds.top + maxHeight;
                    }
                    maxHeight = 0;
                    p = 0;
                    extraTags.clear();
                }
            } else {
                // left-to-right flow
                float tw0 = padding.left + tw + padding.right + (p > 0 ? tagSpacing : 0);

                // Overflow test: the tag, plus tagSpacing if it is not first on the row, must end
                // at or before w - margin.right. With w = 300, margins 2, padded width 128 and
                // tagSpacing 16, two tags end at 130 and 274; a third would end at 418, so it
                // moves to a new row.
                if (w - margin.right < l + tw0) {
                    if (w < padding.left + tw + padding.right + margin.left + margin.right) {
                        // tag wider than the view: wrap its text on several lines
                        TextPaint tp0 = new TextPaint(paint);
                        // The wrap width is the view width minus both paddings and both margins,
                        // so the box spans from margin.left to w - margin.right.
                        StaticLayout sl = new StaticLayout(tag.name, tp0, w - padding.left - padding.right - margin.left - margin.right, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0, false);
                        float th2 = sl.getHeight() + padding.top + padding.bottom;
                        float newlineHeight = th2 + lineSpacing;
                        l = margin.right;
                        t += lineHeight;
                        tag.bounds.set(margin.left, t, margin.left + w - padding.left - padding.right - margin.left - margin.right + padding.left + padding.right, t + th2);
                        // Setting p to 0 makes the next tag begin a fresh row below this one.
                        p = 0;
                        tag.underlined = true;
                        lineHeight = newlineHeight;
                    } else {
                        // A tag that fits on an empty row starts that row at the left margin; p =
                        // 1 so the next tag adds spacing.
                        l = margin.left + tw + padding.left + padding.right;
                        t += lineHeight;
                        tag.bounds.set(margin.left, t, margin.left + tw + padding.left + padding.right, t + tagHeight);
                        lineHeight = tagHeight + lineSpacing;
                        p = 1;
                    }
                } else {
                    if (p == 0) {
                        t += lineHeight;
                    }
                    p++;

                    l += tw0;
                    // Bounds leave out the leading tagSpacing: the right edge is the new l, and
                    // the left edge is that minus the padded text width.
                    tag.bounds.set(l - tw - padding.left - padding.right, t, l, t + tagHeight);
                    lineHeight = tagHeight + lineSpacing;
                }
            }
        }

        // The last row's lineHeight already includes lineSpacing, so the total is the last row's
        // top plus its height, lineSpacing and the bottom margin.
        t = t + lineHeight + margin.bottom;

        return t;
    }

    public void setCheckedFillColor(int checkedFillColor) {
        this.checkedFillColor = checkedFillColor;
    }

    public void setCheckedTextColor(int checkedTextColor) {
        this.checkedTextColor = checkedTextColor;
    }

    public void setNormalFillColor(int normalFillColor_) {
        normalFillColor = normalFillColor_;
    }

    public void setBorderColor(int borderColor) {
        this.borderColor = borderColor;
    }

    public void setOnTagClickListener(TagClickListener tagClickListener) {
        listener = tagClickListener;
    }

    /**
     * Keeps the given list itself and copies the view's current colors into every tag. Colors set
     * later through the setters do not reach these tags until setTags runs again, except
     * borderColor, which onDraw reads directly.
     */
    public void setTags(ArrayList<TextStyle> tags) {
        this.tags = tags;

        for (Iterator<TextStyle> iter = tags.iterator(); iter.hasNext(); ) {
            TextStyle tag = iter.next();

            tag.strokeColor = normalTextColor;
            tag.fillColor = normalFillColor;
            tag.backgroundColor = checkedTextColor;
            tag.tintColor = checkedFillColor;
            tag.shadowColor = mixedTextColor;
            tag.glowColor = mixedFillColor;
        }

        updateHeight();
        invalidate();
    }

    public void updateHeight() {
        // With no width there is nothing to lay out yet; onMeasure handles the first layout.
        if (getWidth() <= 0)
            return;

        ViewGroup.LayoutParams lp;

        lp = getLayoutParams();

        int h = (int)measureHeight(getWidth());

        lp.height = h;

        lp.width = getWidth();

        // Setting the params requests a new layout, so the parent applies the new height.
        setLayoutParams(lp);
    }

    /**
     * Maps the tag's style to the fill color stored by setTags; a style not listed here leaves the
     * paint color unchanged.
     */
    protected void applyFillColor(TextStyle item) {
        switch (item.style) {
        case tsNormal:
            paint.setColor(item.fillColor);
            break;

        case tsMixed:
            paint.setColor(item.glowColor);
            break;

        case tsChecked:
            paint.setColor(item.tintColor);
            break;
        }
    }

    /**
     * Same mapping for text color, using the text-color fields that setTags filled.
     */
    protected void applyTextColor(TextStyle item) {
        switch (item.style) {
        case tsNormal:
            paint.setColor(item.strokeColor);
            break;

        case tsMixed:
            paint.setColor(item.shadowColor);
            break;

        case tsChecked:
            paint.setColor(item.backgroundColor);
            break;
        }
    }

    /**
     * Bounds change only on the next measureHeight call.
     */
    public void setLayoutMode(int x) {
        layoutMode = x;
    }

    @Override
    public void onDraw(Canvas canvas) {
        for (int i = 0, len = tags.size(); i < len; i++) {
            TextStyle tag = (TextStyle)tags.get(i);

            paint.setStyle(Paint.Style.FILL);
            applyFillColor(tag);
            // The fill is drawn first, with a 3-pixel corner radius, so the border stroke below
            // lands on top.
            canvas.drawRoundRect(tag.bounds, 3.0f, 3.0f, paint);

            // Draw border
            paint.setColor(borderColor);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(AppUtils.dpToPx(1));
            boolean showDash = false;
            // A dashed border marks tags whose isCurrent is false in gtCurrentTags mode, or new
            // tags in gtAllTags mode; otherwise only tsNormal tags get a border.
            if ((!tag.isCurrent && filterMode == TagFilterMode.gtCurrentTags) || (tag.isNew && filterMode == TagFilterMode.gtAllTags)) {
                paint.setPathEffect(new DashPathEffect(new float[]{10, 10}, 0));
                showDash = true;
            }
            if (tag.style == TextStyle.StyleType.tsNormal || showDash)
                canvas.drawRoundRect(tag.bounds, 3.0f, 3.0f, paint);
            // Reset so the next tag's solid border is not dashed.
            paint.setPathEffect(null);

            paint.setStyle(Paint.Style.FILL);
            applyTextColor(tag);

            if (!tag.underlined) {
                // The baseline sits above the box bottom by fontMetrics.bottom, the bottom padding
                // and radius; with bottom 100, fontMetrics.bottom 4, padding 14 and radius 20, it
                // is 62.
                canvas.drawText(tag.name, tag.bounds.left + padding.left, tag.bounds.bottom - fontMetrics.bottom - padding.bottom - tag.radius, paint);
            } else {
                StaticLayout sl;
                canvas.save();
                // Wrapped text is drawn from the padded top-left corner at the same inner width
                // measureHeight used; save and restore keep the translation from shifting later
                // tags.
                canvas.translate(tag.bounds.left + padding.left, tag.bounds.top + padding.top);
                TextPaint tp2 = new TextPaint(paint);
                if (layoutMode == 1)
                    sl = new StaticLayout(tag.name, tp2, (int)tag.bounds.width() - padding.left - padding.right, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0, false);
                else
                    sl = new StaticLayout(tag.name, tp2, (int)tag.bounds.width() - padding.left - padding.right, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0, false);
                sl.draw(canvas);
                canvas.restore();
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height comes from measureHeight at the spec's size, which also refreshes every tag's
        // bounds before the next draw.
        setMeasuredDimension(widthMeasureSpec, (int)measureHeight(MeasureSpec.getSize(widthMeasureSpec)));
    }

    /**
     * Does nothing; bounds are recomputed only by measureHeight, through onMeasure or
     * updateHeight.
     */
    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The lift point is stored before calling the base class, whose tap handling fires the
        // click listener that hit-tests it.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            touchPoint.set(event.getX(), event.getY());
        }
        return super.onTouchEvent(event);
    }
}
