/*
 * Sets or animates the opacity of one view. setAlpha changes it at once, while builder() wraps the
 * view's ViewPropertyAnimatorCompat so calls to alpha, setDuration and fadeSequence can be chained
 * before start. For example, fadeSequence(0f, 1f).setDuration(300).start(null) puts the view at
 * full transparency at once and then fades it in over 300 ms.
 */
package com.evsario.photo.exoVideoPlayer;

import android.view.View;
import android.view.animation.PathInterpolator;

import androidx.core.view.ViewCompat;
import androidx.core.view.ViewPropertyAnimatorCompat;
import androidx.core.view.ViewPropertyAnimatorListener;

public class ViewAlphaAnimator {

    View view;

    public ViewAlphaAnimator(View v) {
        this.view = v;
    }

    public static ViewAlphaAnimator of(View v) {
        return new ViewAlphaAnimator(v);
    }

    /**
     * Applies the value immediately with no animation. A null view is skipped, and the same
     * instance is returned so calls can be chained.
     */
    public ViewAlphaAnimator setAlpha(float alpha) {
        if (view != null)
            ViewCompat.setAlpha(view, alpha);
        return this;
    }

    public AlphaAnimatorBuilder builder() {
        return new AlphaAnimatorBuilder(this);
    }

    public static class AlphaAnimatorBuilder {

        final ViewPropertyAnimatorCompat animator;
        final ViewAlphaAnimator owner;

        AlphaAnimatorBuilder(ViewAlphaAnimator viewAlphaAnimator) {
            this.animator = ViewCompat.animate(viewAlphaAnimator.view);
            this.owner = viewAlphaAnimator;
            this.animator.setListener(new NoOpAnimatorListener(this));
        }

        public AlphaAnimatorBuilder alpha(float alpha) {
            animator.alpha(alpha);
            return this;
        }

        public AlphaAnimatorBuilder setInterpolator(PathInterpolator cubicBezier) {
            return this;
        }

        public AlphaAnimatorBuilder setDuration(long duration) {
            animator.setDuration(duration);
            return this;
        }

        /**
         * Order matters here: the start alpha is set on the view before the target is queued, so
         * the animation runs from first to second rather than from the view's current opacity.
         */
        public AlphaAnimatorBuilder fadeSequence(float first, float second) {
            owner.setAlpha(first);
            return alpha(second);
        }

        /**
         * Runs the animation; a non-null endAction runs when it ends.
         */
        public void start(Runnable endAction) {
            // As with the platform animator, the end action runs only when the animation finishes
            // normally, not when it is cancelled.
            if (endAction != null)
                animator.withEndAction(endAction);
            animator.start();
        }
    }

    static class NoOpAnimatorListener implements ViewPropertyAnimatorListener {
        AlphaAnimatorBuilder builder;

        public NoOpAnimatorListener(AlphaAnimatorBuilder builder) {
            this.builder = builder;
        }

        @Override
        public void onAnimationStart(View view) {

        }

        @Override
        public void onAnimationEnd(View view) {

        }

        @Override
        public void onAnimationCancel(View view) {

        }
    }
}
