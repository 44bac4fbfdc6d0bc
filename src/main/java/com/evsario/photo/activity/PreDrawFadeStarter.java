/*
 * On the first pre-draw pass, this listener removes itself from the observer and starts a 300 ms
 * ViewSlideAnimation on the view. The slide is sized by the film strip's slide distance and uses
 * the activity's interpolator. The ImageFadeListener attached to the animation then handles
 * visibility, the viewer's animating flag and strip scrolling.
 */
package com.evsario.photo.activity;

import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;

import com.evsario.photo.FilmStrip;
import com.evsario.photo.GlobalSettings;
import anim.ViewSlideAnimation;

class PreDrawFadeStarter implements ViewTreeObserver.OnPreDrawListener {

    final ViewImageActivity activity;
    final ViewTreeObserver observer;
    final View view;
    final FilmStrip strip;


    PreDrawFadeStarter(ViewImageActivity activity, ViewTreeObserver observer, View view, FilmStrip strip) {
        this.activity = activity;
        this.observer = observer;
        this.view = view;
        this.strip = strip;

    }

    @Override
    public boolean onPreDraw() {


        int i = activity.imageViewer.position;
        int j = GlobalSettings.positionModulus;

        if ((i + 1) % j != 0) {
            int next = (i + 1) % j;
        }

        // Runs once: slide the view in before its first draw
        observer.removeOnPreDrawListener(this);
        Animation animation;
        animation = new ViewSlideAnimation(view, 0, strip.getSlideDistance(), false, activity.uiHelper.getAnimationInterpolator());

        animation.setDuration(300L);
        // setFillBefore applies the animation's starting transformation before it runs.
        animation.setFillBefore(true);
        animation.setAnimationListener(new ImageFadeListener(this));
        view.startAnimation(animation);

        // Returning true lets the current draw pass go ahead.
        return true;
    }
}
