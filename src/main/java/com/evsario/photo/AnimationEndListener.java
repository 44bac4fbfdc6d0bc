/*
 * Completes the viewer animation: at the end the current item's image matrix is reset to its draw
 * matrix, panning is reapplied, the viewer is redrawn and resetView is called. Cancellation does
 * nothing extra.
 */
package com.evsario.photo;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

class AnimationEndListener extends AnimatorListenerAdapter {
    final ViewerAnimator owner;

    AnimationEndListener(ViewerAnimator viewerAnimator) {
        owner = viewerAnimator;
    }

    @Override
    public void onAnimationCancel(Animator animation) {
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);
        // This drops the scale and offset left by the last AnimationUpdateListener frame before
        // the pan is reapplied.
        owner.viewer.currentItem.imageMatrix.set(owner.viewer.currentItem.drawMatrix);
        owner.viewer.applyPan(false);
        owner.viewer.invalidate();
        owner.viewer.resetView(false, false);
    }

    @Override
    public void onAnimationStart(Animator animation) {
        super.onAnimationStart(animation);
    }
}
