/*
 * Listens to the slide animation started by PreDrawFadeStarter, marking the activity's image
 * viewer as animating while it runs and then scrolling the film strip to the viewer's position.
 */
package com.evsario.photo.activity;

import android.view.View;
import android.view.animation.Animation;

class ImageFadeListener implements Animation.AnimationListener {
    final PreDrawFadeStarter starter;

    ImageFadeListener(PreDrawFadeStarter localPreDrawFadeStarter) {
        this.starter = localPreDrawFadeStarter;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        ViewImageActivity localViewImageActivity = starter.activity;
        // The flag set in onAnimationStart is cleared before the strip scrolls.
        localViewImageActivity.imageViewer.animating = false;
        starter.strip.scrollToPosition(
                starter.activity.imageViewer.position, false);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    @Override
    public void onAnimationStart(Animation animation) {
        ViewImageActivity localViewImageActivity = starter.activity;
        localViewImageActivity.imageViewer.animating = true;
        View localView = starter.view;
        // The view is made visible only when the slide begins.
        localView.setVisibility(View.VISIBLE);
    }
}
