/*
 * Runs one integer ValueAnimator and, on each frame, lets every animating item move itself forward
 * using the current value. startAnimation connects the start callback to startItems, and the end
 * callback to resetItems followed by the listener's finish call. Each update passes the value to
 * applyUpdate and then reports a frame. All passes over the items lock the items list itself.
 */
package com.evsario.photo;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;

import java.util.ArrayList;

/**
 * Drives per-item animations from one ValueAnimator. The items list must hold only
 * animation.Animatable elements, or the casts below throw.
 */
public class ListAnimator implements ValueAnimator.AnimatorUpdateListener {
    /**
     * Both counters are static: each construction increments instanceCount and copies it into
     * instanceId, so instanceId, shared by all instances, holds the count at the most recent
     * construction.
     */
    public static int instanceCount = 0;
    public static int instanceId = 0;

    ValueAnimator animator;
    public Interpolator interpolator;
    public Interpolator overshootInterpolator;
    public Interpolator anticipateInterpolator;
    animation.AnimationCallback listener;
    ArrayList items;
    /**
     * Once this is set, onAnimationUpdate ignores every later frame of this instance.
     */
    boolean cancelled = false;
    boolean running;

    public ListAnimator(animation.AnimationCallback callback, ArrayList items) {
        new ArrayList<>();
        this.listener = callback;
        this.items = items;
        ++instanceCount;
        instanceId = instanceCount;
    }

    /**
     * Returns the same list object, unchanged.
     */
    public static ArrayList toList(ArrayList list) {
        return list;
    }

    private boolean applyUpdate(int value) {
        boolean needsUpdate = false;
        long start = System.currentTimeMillis();
        ArrayList arrayList = this.items;
        if (arrayList != null) {
            synchronized (arrayList) {
                int size = this.items.size();
                for (int i = 0; i < size; ++i) {
                    animation.Animatable itemAnimation =
                            (animation.Animatable) this.items.get(i);

                    // Items that are not animating are skipped, and needsUpdate becomes true if
                    // any animate call returned true.
                    if (itemAnimation.isAnimating()) {
                        if (itemAnimation.animate(this, value))
                            needsUpdate = true;
                    }
                }
            }
        }
        return needsUpdate;
    }

    public void resetItems() {
        ArrayList<animation.Animatable> arrayList = this.items;
        if (arrayList != null) {
            synchronized (arrayList) {
                int i = 0;
                for (int count = this.items.size(); i < count; i++) {
                    ((animation.Animatable) this.items.get(i)).resetAnimation();
                }
            }
        }
        this.running = false;
    }


    public void startItems() {
        this.running = true;
        long k = System.currentTimeMillis();
        ArrayList arrayList = this.items;
        if (arrayList != null) {
            synchronized (arrayList) {
                int j = 0;
                int k1 = this.items.size();
                while (j < k1) {
                    animation.Animatable m = (animation.Animatable) this.items.get(j);
                    m.setAnimStartTime(0L);
                    m.setAnimateBounds(true);
                    j++;
                }
            }
        }
    }

    public void setInterpolator(Interpolator i) {
        this.interpolator = i;
    }

    public void startAnimation(int duration) {
        // A main interpolator that was set earlier is kept, and accelerate-decelerate is used
        // otherwise; the overshoot and anticipate interpolators are recreated on every start.
        if (this.interpolator == null)
            this.interpolator = (Interpolator) new AccelerateDecelerateInterpolator();
        this.overshootInterpolator = new OvershootInterpolator();
        this.anticipateInterpolator = new AnticipateInterpolator();
        // The value climbs from 0 to duration over duration milliseconds, so with duration 300 the
        // last frame passes 300.
        this.animator = ValueAnimator.ofInt(new int[]{0, duration});
        this.animator.addUpdateListener(this);
        this.animator.addListener(new AnimatorListenerAdapter() {
            public void onAnimationEnd(Animator animator) {
                ListAnimator.this.resetItems();
                if (ListAnimator.this.listener != null)

                    ListAnimator.this.listener.onAnimationFinished((ArrayList) ListAnimator.this.items);
            }

            public void onAnimationStart(Animator animator) {
                ListAnimator.this.startItems();
            }
        });
        this.animator.setDuration(duration);
        this.animator.start();
    }

    public void cancel() {
        this.cancelled = true;
        ValueAnimator valueAnimator = this.animator;
        // Ending a running animator fires onAnimationEnd, which resets the items and notifies the
        // listener; the resetItems call that follows then runs the reset a second time.
        if (valueAnimator != null)
            valueAnimator.end();
        resetItems();
    }


    public void onAnimationUpdate(ValueAnimator animator) {
        if (this.cancelled)
            return;
        // The frame is reported to the listener whatever applyUpdate returned.
        applyUpdate(((Integer) animator.getAnimatedValue()).intValue());
        if (this.listener != null)
            this.listener.onAnimationFrame();
    }
}
