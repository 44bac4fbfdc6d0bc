package com.evsario.photo;

import android.widget.TextView;

/**
 * LabelHolder pairs a label text with an associated object and the views that show it.
 */

public class LabelHolder {
    public LabelHolder(String text, Object t) {
        this.text = text;
        tag = t;
    }

    /**
     * titleView and countView are not set by the constructor and start null.
     */
    String text;
    TextView titleView;
    TextView countView;
    Object tag;
}
