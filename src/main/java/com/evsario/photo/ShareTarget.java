package com.evsario.photo;

import android.content.ComponentName;

/**
 * One app offered in the viewer's share submenu: the activity the share intent is sent to and
 * the label shown for it. Utils.buildShareMenu returns them in menu order.
 */
public class ShareTarget {
    public final ComponentName componentName;
    public final CharSequence label;

    public ShareTarget(ComponentName componentName, CharSequence label) {
        this.componentName = componentName;
        this.label = label;
    }
}
