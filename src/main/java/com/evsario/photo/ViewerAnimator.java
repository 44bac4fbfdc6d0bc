/*
 * Runs a 200 ms accelerate-decelerate animation of a float from 0 to range for the viewer's
 * current item. AnimationUpdateListener applies each frame, and AnimationEndListener settles the
 * item's matrices when it finishes.
 */
package com.evsario.photo;

import android.animation.ValueAnimator;
import android.view.animation.AccelerateDecelerateInterpolator;

class ViewerAnimator {
    final ImageViewer viewer;
    float startX;
    float startY;
    float endX;
    float startOffsetY;
    float range;
    float startScale;
    ValueAnimator animator;

    ViewerAnimator(ImageViewer viewer) {
        this.viewer = viewer;
        // The listeners divide the animated value by range, so 100 is just the scale for the 0 to
        // 1 progress.
        range = 100;
        animator = ValueAnimator.ofFloat(0, range);
        // These values are read from the current item's matrices when the animator is created, not
        // when start is called.
        startX = viewer.getMatrixScale(viewer.currentItem.drawMatrix);
        startY = viewer.getMatrixTranslateY(viewer.currentItem.drawMatrix);
        endX = viewer.getMatrixScale(viewer.currentItem.imageMatrix);
        startOffsetY = viewer.closingOffset;
        startScale = viewer.getMatrixTranslateX(viewer.currentItem.drawMatrix);
    }

    public void start() {
        animator.addListener(new AnimationEndListener(this));
        animator.addUpdateListener(new AnimationUpdateListener(this));
		animator.setDuration(200);
		AccelerateDecelerateInterpolator interpolator = new AccelerateDecelerateInterpolator();
		animator.setInterpolator(interpolator);
		animator.start();
    }
}
