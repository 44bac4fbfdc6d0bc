/*
 * Shows a heart icon for a three-way favorite filter and steps through its states on each click.
 * loadIcons builds three icons tinted with a theme color whose alpha comes from a separate theme
 * attribute. It then shows the icon for the current state and installs the click handler.
 * cycleState and setState both change state and then call updateIcon to swap the drawable.
 * FilterState converts states to and from the integer codes 0, 1 and 2.
 */
package com.evsario.photo.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

import com.evsario.photo.AppGlobals;
import com.evsario.photo.ThumbnailFactory;
import com.evsario.photo.R;

public class FavoriteFilterView extends AppCompatImageView {
  BitmapDrawable enabledIcon;
  BitmapDrawable disabledIcon;
  BitmapDrawable defaultIcon;

  public FilterState state = FilterState.NOT_INITIALIZED;


  public enum FilterState {
    NOT_INITIALIZED, ENABLED, DISABLED;

    /**
     * Codes outside 0..2 yield null, which must not reach setState, because updateIcon switches on
     * the state and a switch on a null enum throws NullPointerException.
     */
    public static FilterState fromCode(int code) {
      switch (code) {
        case 0:
          return NOT_INITIALIZED;
        case 1:
          return ENABLED;
        case 2:
          return DISABLED;
        default:
          return null;
      }
    }

    /**
     * Inverse of fromCode for all three states; the default branch is unreachable for non-null
     * input, and a null argument throws NullPointerException at the switch.
     */
    public static int toCode(FilterState state) {
      switch (state) {
        case NOT_INITIALIZED:
          return 0;
        case ENABLED:
          return 1;
        case DISABLED:
          return 2;
        default:
          return 0;
      }
    }
  }

  public FavoriteFilterView(Context context, AttributeSet attrs) {
    super(context, attrs);
    loadIcons();
  }

  public FavoriteFilterView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    loadIcons();
  }

  private void cycleState(View v) {
    // Each click advances NOT_INITIALIZED to ENABLED, ENABLED to DISABLED, and DISABLED back to
    // NOT_INITIALIZED.
    if (state == FilterState.NOT_INITIALIZED) {
      state = FilterState.ENABLED;
    } else {
      if (state == FilterState.ENABLED) {
        state = FilterState.DISABLED;
      } else {
        state = FilterState.NOT_INITIALIZED;
      }
    }

    updateIcon();
  }

  public FilterState getState() {
    return state;
  }

  void loadIcons() {
    TypedValue typedValue = new TypedValue();
    Resources.Theme theme = this.getContext().getTheme();
    theme.resolveAttribute(R.attr.tagsIconsColor, typedValue, true);
    TypedValue typedValueAlpha = new TypedValue();
    getContext().getTheme().resolveAttribute(R.attr.filterActivityIconsAlpha, typedValueAlpha, true);
    // Keeps the RGB of tagsIconsColor but takes the alpha from the integer data of
    // filterActivityIconsAlpha, so that attribute needs a value in 0..255.
    int newColor = Color.argb(typedValueAlpha.data, Color.red(typedValue.data), Color.green(typedValue.data), Color.blue(typedValue.data));

    enabledIcon = ThumbnailFactory.createTintedIcon(AppGlobals.appContext, R.raw.svg_heart, newColor);
    disabledIcon = ThumbnailFactory.createTintedIcon(AppGlobals.appContext, R.raw.svg_heart_off, newColor);
    defaultIcon = ThumbnailFactory.createTintedIcon(AppGlobals.appContext, R.raw.svg_heart_outline, newColor);

    // Shows the icon for the initial NOT_INITIALIZED state right after construction, before any
    // click.
    updateIcon();

    setOnClickListener((View v) -> {
      cycleState(v);
    });
  }

  void updateIcon() {
    switch (state) {
      case NOT_INITIALIZED:
        setImageDrawable(defaultIcon);
        break;
      case ENABLED:
        setImageDrawable(enabledIcon);
        break;
      case DISABLED:
        setImageDrawable(disabledIcon);
        break;
    }
  }

  public void setState(FilterState state) {
    this.state = state;
    this.updateIcon();
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    // Measures to exactly the sizes the parent specs offer, ignoring the icon's own size.
    int width = MeasureSpec.getSize(widthMeasureSpec);
    int height = MeasureSpec.getSize(heightMeasureSpec);

    setMeasuredDimension(width, height);
  }
}
