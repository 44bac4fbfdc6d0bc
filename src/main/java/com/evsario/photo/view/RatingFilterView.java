/*
 * Draws a row of six equal cells for ratings 0 to 5 and flips ratings[i] when cell i is tapped.
 * onTouchEvent stores the finger-up x in touchX before passing the event to the View's click
 * handling, and the click listener set in init() turns that x into a cell index. onDraw reads
 * ratings on every pass, filling kept cells and outlining the rest. Both constructors call init()
 * to set up the icon colour, the star icon, the text paint and the click listener.
 */
package com.evsario.photo.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.evsario.photo.AppGlobals;
import com.evsario.photo.AppUtils;
import com.evsario.photo.R;
import com.evsario.photo.ThumbnailFactory;

/**
 * The ratings part of the filter: six cells, 0 (unrated) to 5 stars, each one toggled by a tap.
 * ratings[i] is true for every rating the filter keeps (FilterActivity copies it to and from
 * SearchFilter.ratings). Assigning ratings directly does not redraw; call invalidate().
 */
public class RatingFilterView extends View {
  public boolean[] ratings = new boolean[6];

  BitmapDrawable starIcon;
  Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  RectF cell = new RectF();
  int iconColor;
  /**
   * Stays -1 until the first finger-up, and the click listener ignores clicks while it is
   * negative.
   */
  float touchX = -1;

  public RatingFilterView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public RatingFilterView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init();
  }

  void init() {
    // Same icon colour as FavoriteFilterView: RGB from tagsIconsColor, alpha from
    // filterActivityIconsAlpha.
    TypedValue typedValue = new TypedValue();
    Resources.Theme theme = getContext().getTheme();
    theme.resolveAttribute(R.attr.tagsIconsColor, typedValue, true);
    TypedValue typedValueAlpha = new TypedValue();
    theme.resolveAttribute(R.attr.filterActivityIconsAlpha, typedValueAlpha, true);
    iconColor = Color.argb(typedValueAlpha.data, Color.red(typedValue.data), Color.green(typedValue.data), Color.blue(typedValue.data));

    starIcon = ThumbnailFactory.createTintedIcon(AppGlobals.appContext, R.raw.svg_star, iconColor);

    paint.setTextSize(AppUtils.dpToPx(14));
    paint.setTextAlign(Paint.Align.CENTER);

    setClickable(true);
    setOnClickListener((View v) -> {
      if (touchX < 0 || getWidth() <= 0)
        return;
      // Multiplying before dividing keeps the float product, so with width 600 and touchX 250 the
      // index is 250 * 6 / 600 = 2.5, truncated to 2. A touch at exactly x = 600 gives 6, which
      // the range check below skips.
      int i = (int) (touchX * ratings.length / getWidth());
      if (i >= 0 && i < ratings.length) {
        ratings[i] = !ratings[i];
        invalidate();
      }
    });
  }

  /**
   * Clears every rating, so the filter keeps all ratings again.
   */
  public void reset() {
    for (int i = 0; i < ratings.length; i++)
      ratings[i] = false;
    invalidate();
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    if (event.getAction() == MotionEvent.ACTION_UP) {
      touchX = event.getX();
    }
    return super.onTouchEvent(event);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int width = MeasureSpec.getSize(widthMeasureSpec);
    // Height is 48dp unless the parent fixes it exactly; an AT_MOST limit is not applied. Width
    // always takes the spec's size.
    int height = (int) AppUtils.dpToPx(48);
    if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY)
      height = MeasureSpec.getSize(heightMeasureSpec);
    setMeasuredDimension(width, height);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    float gap = AppUtils.dpToPx(4);
    float w = (float) getWidth() / ratings.length;
    float h = getHeight();
    // The icon is half the cell height, capped at 20dp: a 48dp view gives 24dp, so 20dp is used.
    int iconSize = (int) Math.min(h / 2, AppUtils.dpToPx(20));

    for (int i = 0; i < ratings.length; i++) {
      // Each cell is inset by the gap on every side, leaving 8dp between neighbouring cells.
      cell.set(i * w + gap, gap, (i + 1) * w - gap, h - gap);

      // A kept rating is a filled cell; the others are outlined.
      paint.setColor(iconColor);
      paint.setStyle(ratings[i] ? Paint.Style.FILL : Paint.Style.STROKE);
      paint.setStrokeWidth(AppUtils.dpToPx(1));
      canvas.drawRoundRect(cell, 3.0f, 3.0f, paint);

      paint.setStyle(Paint.Style.FILL);
      paint.setColor(ratings[i] ? Color.WHITE : iconColor);
      // Ascent is negative and descent positive, so this baseline puts the text's vertical middle
      // on the cell's centre line.
      float textY = cell.centerY() - (paint.descent() + paint.ascent()) / 2;

      if (i == 0 || starIcon == null) {
        canvas.drawText(Integer.toString(i), cell.centerX(), textY, paint);
      } else {
        // the number followed by a star
        float textW = paint.measureText(Integer.toString(i));
        // Centres the number and the star together as one group: the group's left edge is the cell
        // centre minus half their combined width.
        float left = cell.centerX() - (textW + iconSize) / 2;
        canvas.drawText(Integer.toString(i), left + textW / 2, textY, paint);
        starIcon.setBounds((int) (left + textW), (int) (cell.centerY() - iconSize / 2f), (int) (left + textW + iconSize), (int) (cell.centerY() + iconSize / 2f));
        canvas.save();
        starIcon.draw(canvas);
        canvas.restore();
      }
    }
  }
}
