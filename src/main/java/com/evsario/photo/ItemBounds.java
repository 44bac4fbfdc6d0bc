/*
 * Pairs a list item with its own copy of a screen rectangle, taken when the pair is created.
 */
package com.evsario.photo;

import android.graphics.Rect;

import app.adapters.ListItem;

public final class ItemBounds {
    public final ListItem item;
    public final Rect     bounds = new Rect();

    ItemBounds(ListItem item, Rect rect) {
        this.item = item;
        this.bounds.set(rect);
    }
}
