package com.evsario.photo;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;

import listeners.AnimationTarget;

import java.util.ArrayList;

/**
 * Runs the animations of a list's items (AnimationTarget) for one view: every frame each item is
 * advanced to the current time and the view is redrawn. Positions and rects move through
 * interpolator, sizes through sizeInterpolator and secondary sizes through
 * secondarySizeInterpolator.
 */
public class AnimationParams {
    public Interpolator interpolator = new AccelerateDecelerateInterpolator();
    public Interpolator sizeInterpolator = new OvershootInterpolator();
    public Interpolator secondarySizeInterpolator = new AnticipateInterpolator();

    final View view;
    final ArrayList items;
    ValueAnimator animator;
    boolean cancelled = false;

    public AnimationParams(View view, ArrayList items) {
        this.view = view;
        this.items = items;
    }

    /**
     * Starts every item now and drives frames for duration milliseconds; at the end every item is
     * set to its target values.
     */
    public void start(int duration) {
        long now = System.currentTimeMillis();
        synchronized (items) {
            for (Object o : items) {
                AnimationTarget item = (AnimationTarget) o;
                item.setStartTime(now);
                item.setRunning(true);
            }
        }
        animator = ValueAnimator.ofInt(0, duration);
        animator.setDuration(duration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                if (cancelled)
                    return;
                long t = System.currentTimeMillis();
                synchronized (items) {
                    for (Object o : items) {
                        ((AnimationTarget) o).advanceAnimation(AnimationParams.this, t);
                    }
                }
                view.invalidate();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                resetItems();
                view.invalidate();
            }
        });
        animator.start();
    }

    /**
     * Stops at once; the items jump to their target values.
     */
    public void cancel() {
        cancelled = true;
        if (animator != null)
            animator.end();
        resetItems();
    }

    void resetItems() {
        synchronized (items) {
            for (Object o : items) {
                ((AnimationTarget) o).reset();
            }
        }
    }
}
