/*
 * Mutable holder for style values, namely drawables, icon size, position, gravity, minimum sizes
 * and an enabled flag. Each value is set on its own through a setter that does no validation.
 */
package ui;

import android.graphics.drawable.Drawable;

public class StyleConfig {
    /**
     * Drawables stay null until set, so readers must handle a missing icon, overlay or background.
     */
    private Drawable icon;
    private int iconSize;

    private Drawable overlay;
    private Drawable background;
    private int position;
    private int gravity;
    /**
     * Sizes and gravity default to 0, and the setters store any int, negatives included.
     */
    private int minHeight;
    private int minWidth;

    /**
     * Defaults to false, so a new config reads as disabled until setEnabled(true) is called.
     */
    private boolean enabled;

    public Drawable getIcon () {
        return icon;
    }
    public int getIconSize () {
        return iconSize;
    }

    public Drawable getOverlay () {
        return overlay;
    }

    public Drawable getBackground () {
        return background;
    }
    public int getGravity () { return gravity; }
    public int getMinWidth () { return minWidth; }
    public int getMinHeight () { return minHeight; }


    public boolean isEnabled () {
        return enabled;
    }
    public void setIcon(Drawable icon) {
        this.icon = icon;
    }
    public void setIconSize (int iconSize) {
        this.iconSize = iconSize;
    }

    public void setOverlay(Drawable overlay) {
        this.overlay = overlay;
    }
    public void setBackground(Drawable background) {
        this.background = background;
    }
    public void setPosition(int position) {
        this.position = position;
    }
    public void setGravity(int gravity) {
        this.gravity = gravity;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setMinWidth(int minWidth) {
        this.minWidth = minWidth;
    }

    public void setMinHeight(int minHeight) {
        this.minHeight = minHeight;
    }
}
