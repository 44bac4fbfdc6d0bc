// Stand-in for com.andrognito.pinlockview (PinLockView library, not served): only the members the app uses.
package com.andrognito.pinlockview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * PIN keypad view: buttons 1-9, 0 and a delete button ("<"), as the library's keypad. A PIN is
 * complete at 4 digits (the library's default length); the listener then gets onComplete and
 * onPinEntered with it.
 */
public class PinLockView extends LinearLayout {
    private static final int PIN_LENGTH = 4;
    private PinLockListener pinLockListener;
    private IndicatorDots indicatorDots;
    private String pin = "";

    public PinLockView(Context context) {
        this(context, null);
    }

    public PinLockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        String[] rows = {"123", "456", "789", "0<"};
        for (String keys : rows) {
            LinearLayout row = new LinearLayout(context);
            for (final char key : keys.toCharArray()) {
                Button button = new Button(context);
                button.setText(String.valueOf(key));
                button.setOnClickListener(v -> onKey(key));
                row.addView(button);
            }
            addView(row);
        }
    }

    private void onKey(char key) {
        if (key == '<') {
            if (pin.isEmpty())
                return;
            pin = pin.substring(0, pin.length() - 1);
            if (pinLockListener != null) {
                if (pin.isEmpty())
                    pinLockListener.onEmpty();
                else
                    pinLockListener.onPinChange(pin.length(), pin);
            }
            return;
        }
        if (pin.length() >= PIN_LENGTH)
            return;
        pin = pin + key;
        if (pinLockListener == null)
            return;
        if (pin.length() == PIN_LENGTH) {
            String entered = pin;
            pinLockListener.onComplete(entered);
            pinLockListener.onPinEntered(entered);
        } else {
            pinLockListener.onPinChange(pin.length(), pin);
        }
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
