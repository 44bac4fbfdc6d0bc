/*
 * Holds a key string with an arbitrary data object; the constructor leaves both TextView fields
 * null.
 */
package com.evsario.photo;

import android.widget.TextView;

public class KeyValueRow {
    TextView keyView;
    TextView titleView;

    public KeyValueRow(String key, Object data) {
        this.key = key;
        this.data = data;
    }

    String key;
    Object data;

}
