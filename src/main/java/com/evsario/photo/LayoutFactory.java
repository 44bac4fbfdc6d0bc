/*
 * Maps a layout id to a renderer: 2 grid, 3 ItemDrawer, 4 StripDrawer, and any other id
 * DividerItemDrawer.
 */
package com.evsario.photo;

abstract class LayoutFactory {

    static ThumbnailLayout create(CommonList view, int layoutId) {
        if (layoutId == 2) {
            return new GridRenderer(view);
        } else if (layoutId == 3) {
            return new ItemDrawer(view);
        } else if (layoutId == 4) {
            return new StripDrawer(view);
        }
        return new DividerItemDrawer(view);
    }
}
