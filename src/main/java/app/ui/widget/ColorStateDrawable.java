/*
 * Builds a flat-color background that shows pressedColor while pressed and normalColor otherwise;
 * the pressed entry goes first because the wildcard matches every state.
 */
package app.ui.widget;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;

public class ColorStateDrawable extends StateListDrawable {
    public ColorStateDrawable(int normalColor, int pressedColor) {
        ColorDrawable pressedDrawable = new ColorDrawable(pressedColor);
        addState(new int[]{android.R.attr.state_pressed}, pressedDrawable);
        ColorDrawable normalDrawable = new ColorDrawable(normalColor);
        addState(StateSet.WILD_CARD, normalDrawable);
    }
}
