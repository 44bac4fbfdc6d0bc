// Stand-in for com.andrognito.pinlockview (PinLockView library, not served): only the members the app uses.
package com.andrognito.pinlockview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Row of dots showing how many PIN digits were typed. The stand-in draws nothing of its own.
 */
public class IndicatorDots extends LinearLayout {
    public IndicatorDots(Context context) {
        super(context);
    }

    public IndicatorDots(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
