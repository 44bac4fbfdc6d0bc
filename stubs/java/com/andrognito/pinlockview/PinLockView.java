// Stand-in for com.andrognito.pinlockview (PinLockView library, not served): only the members the app uses.
package com.andrognito.pinlockview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * PIN keypad view. The stand-in keeps the listener and the attached dots; it shows no keypad.
 */
public class PinLockView extends View {
    private PinLockListener pinLockListener;
    private IndicatorDots indicatorDots;
    private String pin = "";

    public PinLockView(Context context) {
        super(context);
    }

    public PinLockView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void attachIndicatorDots(IndicatorDots indicatorDots) {
        this.indicatorDots = indicatorDots;
    }

    public void setPinLockListener(PinLockListener pinLockListener) {
        this.pinLockListener = pinLockListener;
    }

    /** Clears the typed digits. */
    public void resetPinLockView() {
        pin = "";
    }
}
