/*
 * On each frame, the current item moves from its drag pose toward rest. Its vertical offset
 * shrinks linearly to zero while its scale and the drawer layout's alpha grow linearly to 1, and
 * then the view is redrawn.
 */
package com.evsario.photo;

import android.animation.ValueAnimator;
import android.view.View;

class ZoomUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    final ImageViewerZoomAnimator zoomAnimator;

    ZoomUpdateListener(ImageViewerZoomAnimator zoomAnimator) {
        this.zoomAnimator = zoomAnimator;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        // This counts down from 100 to 0, so the offset goes from startAlpha on the first frame to
        // 0 on the last.
        float percent = zoomAnimator.animRange - (float) animation.getAnimatedValue();
        float newOffsetY = percent * zoomAnimator.startAlpha / zoomAnimator.animRange;

        // dragScale is read live on each frame; for example, a dragScale of 0.8 at value 50 gives
        // 0.8 + 50 * 0.2 / 100 = 0.9.
        float newScale = zoomAnimator.viewer.dragScale + (float) animation.getAnimatedValue() * (1.0f - zoomAnimator.viewer.dragScale) / zoomAnimator.animRange;

        float newAlpha = zoomAnimator.viewer.dragAlpha + (float) animation.getAnimatedValue() * (1.0f - zoomAnimator.viewer.dragAlpha) / zoomAnimator.animRange;

        // Resetting to simpleMatrix first keeps each frame's transform absolute, so scale and
        // offset do not pile up from one frame to the next.
        zoomAnimator.viewer.currentItem.drawMatrix.set(zoomAnimator.viewer.currentItem.simpleMatrix);
        zoomAnimator.viewer.currentItem.drawMatrix.postScale(newScale, newScale, zoomAnimator.viewer.viewWidth / 2, zoomAnimator.viewer.viewHeight / 2);
        zoomAnimator.viewer.currentItem.drawMatrix.postTranslate(0.0f, newOffsetY);

        View v = zoomAnimator.viewer.host.findViewById(R.id.drawer_layout);
        v.setAlpha(newAlpha);

        zoomAnimator.viewer.invalidate();
    }
}
