/*
 * Animates the current image back from its drag state to its resting matrix over 200 ms with
 * easing, fading the drawer layout back in. The constructor reads the viewer's current item, so
 * one must be set when this object is built. start() attaches ZoomEndListener and
 * ZoomUpdateListener, which read this object's fields on each frame and at the end.
 */
package com.evsario.photo;

import android.animation.ValueAnimator;
import android.view.animation.AccelerateDecelerateInterpolator;

/*
 * Zoom functionality
 */
class ImageViewerZoomAnimator {
    ValueAnimator animator;
    float startScaleX;
    float startOffsetY;
    float startOffsetX;
    float endScale;
    float startAlpha;
    float animRange;
    final ImageViewer viewer;

    ImageViewerZoomAnimator(ImageViewer viewer) {
        this.viewer = viewer;
        // The animated value runs from 0 to animRange, and the listeners divide by it to get a
        // fraction; for example, a value of 25 is a quarter of the way.
        animRange = 100.0f;
        animator = ValueAnimator.ofFloat(0.0f, animRange);
        startScaleX = viewer.getMatrixScale(viewer.currentItem.simpleMatrix);
        startOffsetY = viewer.getMatrixTranslateY(viewer.currentItem.simpleMatrix);
        endScale = viewer.getMatrixScale(viewer.currentItem.drawMatrix);
        // dragOffsetY is stored here as the vertical offset that the update listener shrinks to
        // zero.
        startAlpha = viewer.dragOffsetY;
        startOffsetX = viewer.getMatrixTranslateX(viewer.currentItem.simpleMatrix);
    }

    void start() {
        animator.addListener(new ZoomEndListener(this));
        animator.addUpdateListener(new ZoomUpdateListener(this));
        animator.setDuration(200L);
        AccelerateDecelerateInterpolator interpolator = new AccelerateDecelerateInterpolator();
        animator.setInterpolator(interpolator);
        animator.start();
    }
}
