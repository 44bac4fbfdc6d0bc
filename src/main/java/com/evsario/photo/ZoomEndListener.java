/*
 * When the animation finishes, the current item's draw matrix is set to its simple matrix, the
 * viewer's animating flag is cleared, and the view is redrawn and its controls refreshed.
 */
package com.evsario.photo;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

class ZoomEndListener extends AnimatorListenerAdapter {
    final ImageViewerZoomAnimator zoomAnimator;

    ZoomEndListener(ImageViewerZoomAnimator zoomAnimator) {
        this.zoomAnimator = zoomAnimator;
    }

    /**
     * Nothing happens here, but ValueAnimator also calls onAnimationEnd after a cancel, so the
     * resting state is still applied.
     */
    @Override
    public void onAnimationCancel(Animator a) {
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);
        zoomAnimator.viewer.currentItem.drawMatrix.set(zoomAnimator.viewer.currentItem.simpleMatrix);
        zoomAnimator.viewer.setAnimating(false);
        zoomAnimator.viewer.invalidate();
        zoomAnimator.viewer.updateControls(false, false);
    }

    @Override
    public void onAnimationStart(Animator animation) {
        super.onAnimationStart(animation);
    }

}
