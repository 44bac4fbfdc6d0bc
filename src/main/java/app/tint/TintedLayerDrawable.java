/*
 * Layer drawable that applies one tint color as a SRC_ATOP color filter and switches to a darker
 * shade while the view is pressed or focused. Reporting itself as stateful makes the framework
 * deliver state sets to onStateChange. That method picks the filter color and then lets
 * LayerDrawable handle the state as usual. The darker shade keeps hue and saturation and scales
 * only brightness, so a value of 1.0 becomes 0.7.
 */
package app.tint;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

public class TintedLayerDrawable extends LayerDrawable {
    private int tintColor;

    public TintedLayerDrawable(Drawable[] layers, int tintColor) {
        super(layers);
        this.tintColor = tintColor;
    }

    private int darkenColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] *= 0.7f; // Darken by 30%
        return Color.HSVToColor(hsv);
    }

    @Override
    public boolean isStateful() {
        return true;
    }

    @Override
    protected boolean onStateChange(int[] stateSet) {
        boolean isPressed = false;
        for (int state : stateSet) {
            // Focused counts the same as pressed; any matching entry in the set picks the darker
            // tint.
            if (state == android.R.attr.state_pressed || state == android.R.attr.state_focused) {
                isPressed = true;
            }
        }
        if (isPressed) {
            super.setColorFilter(darkenColor(tintColor), PorterDuff.Mode.SRC_ATOP);
        } else {
            super.setColorFilter(tintColor, PorterDuff.Mode.SRC_ATOP);
        }
        return super.onStateChange(stateSet);
    }
}
