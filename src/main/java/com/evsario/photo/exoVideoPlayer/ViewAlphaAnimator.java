package com.evsario.photo.exoVideoPlayer;

import android.view.View;

import animation.CubicBezierInterpolator;
import q0.a1_2;
import q0.h1_2;
import q0.i1_2;

/**
 * Wraps one View so its alpha can be set at once or animated through a builder. A null view makes
 * setAlpha do nothing.
 */
public class ViewAlphaAnimator {

    View view;

    public ViewAlphaAnimator(View v) {
        this.view = v;
    }

    public static ViewAlphaAnimator of(View v) {
        return new ViewAlphaAnimator(v);
    }

    /**
     * Null check lets callers chain calls on a wrapper built from a null view.
     */
    public ViewAlphaAnimator setAlpha(float alpha) {
        if (view != null)
            a1_2.s0(view, alpha);
        return this;
    }

    public AlphaAnimatorBuilder builder() {
        return new AlphaAnimatorBuilder(this);
    }

    public static class AlphaAnimatorBuilder {

        final h1_2 animator;
        final ViewAlphaAnimator owner;

        /**
         * The listener is attached once, when the builder is made, so every animation from this
         * builder carries it.
         */
        AlphaAnimatorBuilder(ViewAlphaAnimator viewAlphaAnimator) {
            this.animator = a1_2.e(viewAlphaAnimator.view);
            this.owner = viewAlphaAnimator;
            this.animator.h(new NoOpAnimatorListener(this));
        }

        public AlphaAnimatorBuilder alpha(float alpha) {
            animator.b(alpha);
            return this;
        }

        public AlphaAnimatorBuilder setInterpolator(CubicBezierInterpolator cubicBezier) {
            return this;
        }

        public AlphaAnimatorBuilder setDuration(long duration) {
            animator.f(duration);
            return this;
        }

        /**
         * The first value is applied to the view at once, before the second is handed to alpha().
         */
        public AlphaAnimatorBuilder fadeSequence(float first, float second) {
            owner.setAlpha(first);
            return alpha(second);
        }
    }

    /**
     * All three callbacks are empty, so attaching this listener changes no behaviour.
     */
    static class NoOpAnimatorListener implements i1_2 {
        AlphaAnimatorBuilder builder;

        public NoOpAnimatorListener(AlphaAnimatorBuilder builder) {
            this.builder = builder;
        }

        @Override
        public void a(View view) {

        }

        @Override
        public void b(View view) {

        }

        @Override
        public void c(View view) {

        }
    }
}
