/*
 * Applies each frame of the viewer animation. The animated value runs from 0 to owner.range. Over
 * that run the scale moves from closingScale up to 1, the drawer layout's alpha moves from
 * closingAlpha up to 1, and the vertical offset shrinks from startOffsetY to 0.
 */
package com.evsario.photo;

import android.animation.ValueAnimator;

class AnimationUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    final ViewerAnimator owner;

    AnimationUpdateListener(ViewerAnimator viewerAnimator) {
        owner = viewerAnimator;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        float reverseTime = owner.range - (Float) animation.getAnimatedValue();
        float y = reverseTime * owner.startOffsetY / owner.range;
        // With range 100, closingScale 0.5 and value 50, the scale is 0.5 + 50 * 0.5 / 100 = 0.75.
        float scale = owner.viewer.closingScale + (Float)animation.getAnimatedValue() * (1 - owner.viewer.closingScale) / owner.range;
        float alpha = owner.viewer.closingAlpha + (Float)animation.getAnimatedValue() * (1 - owner.viewer.closingAlpha) / owner.range;

        // Each frame starts again from drawMatrix, so scales from earlier frames do not compound.
        owner.viewer.currentItem.imageMatrix.set(owner.viewer.currentItem.drawMatrix);
        owner.viewer.currentItem.imageMatrix.postScale(
                scale,
                scale,
                owner.viewer.viewWidth / 2,
                owner.viewer.viewHeight / 2
        );

        owner.viewer.currentItem.imageMatrix.postTranslate(0, y);
        owner.viewer.activity.findViewById(R.id.drawer_layout).setAlpha(alpha);
        owner.viewer.invalidate();
    }
}
