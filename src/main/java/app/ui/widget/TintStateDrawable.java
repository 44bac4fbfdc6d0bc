/*
 * Shows one drawable in every state and tints it by color filter, depending on whether the pressed
 * state is set. onStateChange picks the pressed or normal color. It either applies that color as
 * an SRC_ATOP filter at full alpha, or splits it into a drawable alpha plus an opaque filter
 * color.
 */
package app.ui.widget;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;

public class TintStateDrawable extends StateListDrawable {
    int normalColor;
    int pressedColor;
    /**
     * When true, the color is used directly as the filter, alpha included; when false, the color's
     * alpha becomes the drawable's alpha.
     */
    boolean useSolidTint;
    public TintStateDrawable(Drawable drawable, int normalColor, int pressedColor, boolean useSolidTint) {
        this.useSolidTint = useSolidTint;
        setup(drawable, normalColor, pressedColor);
    }

    /**
     * The same drawable serves both states, so only the tint differs between them.
     */
    public void setup(Drawable drawable, int normalColor, int pressedColor) {
        addState(new int[]{android.R.attr.state_pressed}, drawable);
        addState(StateSet.WILD_CARD, drawable);

        this.normalColor = normalColor;
        this.pressedColor = pressedColor;
    }

    @Override
    protected boolean onStateChange(int[] states) {
        boolean pressed = false;
        for (int state : states)
            if (state == android.R.attr.state_pressed) {
                pressed = true;
                break;
            }
        if (pressed) {
            // A color of -1 leaves the filter and alpha as they were, so opaque white, which
            // equals -1, cannot be used as a tint.
            if (pressedColor != -1) {
                if (useSolidTint) {
                    setAlpha(255);
                    super.setColorFilter(pressedColor, PorterDuff.Mode.SRC_ATOP);
                }
                else {
                    // Example: 0x80FF0000 gives alpha 128 and filter 0xFFFF0000, so the image
                    // turns red at half opacity.
                    int alpha = Color.alpha(pressedColor);
                    int subColor = Color.argb(255, Color.red(pressedColor), Color.green(pressedColor), Color.blue(pressedColor));
                    setAlpha(alpha);
                    super.setColorFilter(subColor, PorterDuff.Mode.SRC_ATOP);
                }
            }
        } else {
            if (normalColor != -1) {
                if (useSolidTint) {
                    setAlpha(255);
                    super.setColorFilter(normalColor, PorterDuff.Mode.SRC_ATOP);
                }
                else {
                    int alpha = Color.alpha(normalColor);
                    int subColor = Color.argb(255, Color.red(normalColor), Color.green(normalColor), Color.blue(normalColor));
                    setAlpha(alpha);
                    super.setColorFilter(subColor, PorterDuff.Mode.SRC_ATOP);
                }
            }
        }
        return super.onStateChange(states);
    }
}
