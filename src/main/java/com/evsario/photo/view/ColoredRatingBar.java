/*
 * Draws a horizontal row of starCount star icons, each as wide as the star icon's intrinsic
 * height, and lets the user set a rating by tapping or dragging. Touches reach xToRating either
 * through onTouchEvent or through TapListener. The result is rounded up to whole stars and stored
 * by applyRating, which triggers a redraw. onDraw then picks a filled, outline or highlight icon
 * for each star. The selectedAll flag overrides the per-star display until a rating is applied.
 */
package com.evsario.photo.view;

import app.ui.widget.GestureDetector2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.evsario.photo.AppGlobals;
import com.evsario.photo.ThemeHelper;
import com.evsario.photo.ThumbnailFactory;
import com.evsario.photo.R;
import com.evsario.photo.ThemeColors;

public class ColoredRatingBar extends View {
  private int starCount = 5;

  private float rating = 0;

  BitmapDrawable outlineDrawable;
  BitmapDrawable starDrawable;
  BitmapDrawable selectedDrawable;

  private GestureDetector2 gestureDetector;

  private float touchRating;



  int starSize;

  /**
   * When true, every star uses the contrast-tinted selectedDrawable whatever the rating; any
   * applyRating call clears it.
   */
  public boolean selectedAll = true;
  Context context;

  public ColoredRatingBar(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context);
  }

  public ColoredRatingBar(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init(context);
  }

  private void drawStar(Canvas canvas, int iStarIndex) {
    // Stars whose index is below the rating are filled, so a rating of 2.5 fills indices 0, 1 and
    // 2 and leaves 3 and 4 outlined.
    BitmapDrawable sd = selectedAll ? selectedDrawable : (iStarIndex < rating ? starDrawable : outlineDrawable);

    int left = starSize * iStarIndex;
    // Centers the star vertically, so a 48-pixel star in a 60-pixel-high view starts at top 6.
    int top = (getHeight() / 2) - (starSize / 2);

    sd.setBounds(left, top, left + starSize, top + starSize);

    sd.draw(canvas);
  }

  private float xToRating(float touchX) {
    // Maps touch x to a fractional star count clamped to 0..starCount; with starSize 48, x=100
    // gives about 2.08 and x=-10 gives 0.
    return Math.min(Math.max(touchX / starSize, 0), starCount);
  }

  private void init(Context context) {
    this.context = context;

    gestureDetector = new GestureDetector2(new TapListener());

    getResources();

    selectedDrawable = ThumbnailFactory.createTintedIcon(AppGlobals.appContext, R.raw.svg_star, ThemeHelper.getContrastOverlayColor());

    starDrawable = ThumbnailFactory.createTintedIcon(AppGlobals.appContext, R.raw.svg_star, AppGlobals.sessionSettings.lastFolder);

    outlineDrawable = ThumbnailFactory.createTintedIcon(AppGlobals.appContext, R.raw.svg_star_outline, AppGlobals.sessionSettings.lastFolder);

    // starSize drives the measured width, star placement and touch mapping, so it must be set here
    // before any measure, draw or touch.
    starSize = starDrawable.getIntrinsicHeight();
  }

  void notifyRatingChanged(boolean fromUser) {

  }

  public boolean isAllSelected() {
    return selectedAll;
  }

  public float getRating() {
    return rating;
  }

  public void setAllSelected(boolean selectedAll) {
    this.selectedAll = selectedAll;
    invalidate();
  }

  public void setRating(float rating) {
    applyRating(rating, false);
  }

  void applyRating(float rating, boolean fromUser) {
    // Applying any rating leaves all-selected mode so the per-star display shows.
    this.selectedAll = false;
    // Only the upper bound is capped here; the touch paths already clamp at zero through
    // xToRating.
    if (rating > starCount) this.rating = starCount;
    else this.rating = rating;

    invalidate();
    notifyRatingChanged(fromUser);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    for (int i = 0; i < starCount; i++) {
      drawStar(canvas, i);
    }
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    // The width is derived from the icons only once they exist; the height is taken as offered by
    // the parent spec.
    if (outlineDrawable != null) {
      int height = MeasureSpec.getSize(heightMeasureSpec);

      int width = starSize * starCount;

      setMeasuredDimension(width, height);
    }
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    if (gestureDetector.onTouchEvent(event)) {
      return true;
    }

    int iAction = event.getAction();
    if (iAction == MotionEvent.ACTION_UP || iAction == MotionEvent.ACTION_MOVE) {
      touchRating = xToRating(event.getX());

      // Rounding up means any touch inside a star selects it: 2.08 becomes 3, while exactly 0
      // stays 0.
      float newRating = (int) Math.ceil(touchRating);

      if (newRating != rating) {
        applyRating(newRating, true);
      }
    }
    // The event is always reported as handled so the view keeps receiving the move and up events
    // of the gesture.
    return true;
  }

  class TapListener extends GestureDetector2.SimpleOnGestureListener {

    @Override
    public boolean onSingleTapUp(MotionEvent event) {
      // A single tap applies the same rounding and change check as the move and up path.
      touchRating = xToRating(event.getX());

      float newRating = (int) Math.ceil(touchRating);

      if (newRating != rating) {
        applyRating(newRating, true);
      }
      return false;
    }

  }
}
