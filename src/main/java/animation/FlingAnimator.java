package animation;

import android.graphics.Matrix;
import android.graphics.RectF;

import androidx.dynamicanimation.animation.DynamicAnimation;
import androidx.dynamicanimation.animation.FlingAnimation;
import androidx.dynamicanimation.animation.FloatValueHolder;
import androidx.dynamicanimation.animation.SpringAnimation;
import androidx.dynamicanimation.animation.SpringForce;

import app.adapters.ThumbnailItem;

import com.evsario.photo.MyImageView;

/**
 * Flings a panned image along one axis (one animator per axis, the two linked) and keeps it
 * within the view: the image slides on with the release velocity and stops at its edges. An
 * image already pulled past an edge, or narrower than the view, springs back to the edge or the
 * centre. When both linked animators have finished, the view hears onAnimationEnd.
 */
public class FlingAnimator {
    private final MyImageView view;
    private final int viewWidth;
    private final int viewHeight;
    private final boolean horizontal;
    private final ThumbnailItem item;
    private FlingAnimator linked;
    private DynamicAnimation animation;
    /** True from creation until this axis has finished or stopped, so the linked axis that ends
     * first does not report the end on its own. */
    private boolean running = true;
    private float lastValue;

    public FlingAnimator(MyImageView view, int viewWidth, int viewHeight, boolean horizontal, ThumbnailItem item) {
        this.view = view;
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        this.horizontal = horizontal;
        this.item = item;
    }

    public void linkWith(FlingAnimator other) {
        linked = other;
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * velocity in px per second along this animator's axis.
     */
    public void start(float velocity) {
        if (item == null) {
            finish();
            return;
        }
        Matrix matrix = item.imageMatrix;
        RectF bounds = new RectF(0, 0, view.getOrientedDisplayWidth(0), view.getOrientedDisplayHeight(0));
        matrix.mapRect(bounds);

        float start = horizontal ? bounds.left : bounds.top;
        float end = horizontal ? bounds.right : bounds.bottom;
        float size = horizontal ? viewWidth : viewHeight;

        // The range of offsets the image may move by: an image larger than the view keeps both
        // edges outside it, a smaller one is centred.
        float minOffset;
        float maxOffset;
        if (end - start <= size) {
            minOffset = maxOffset = (size - (end - start)) / 2.0f - start;
        } else {
            minOffset = size - end;
            maxOffset = -start;
        }

        lastValue = 0.0f;
        FloatValueHolder holder = new FloatValueHolder(0.0f);
        if (minOffset > 0.0f || maxOffset < 0.0f) {
            // Outside the allowed range: spring back to its nearest end.
            float target = minOffset > 0.0f ? minOffset : maxOffset;
            SpringAnimation spring = new SpringAnimation(holder);
            SpringForce force = new SpringForce(target);
            force.setDampingRatio(SpringForce.DAMPING_RATIO_NO_BOUNCY);
            force.setStiffness(SpringForce.STIFFNESS_LOW);
            spring.setSpring(force);
            spring.setStartVelocity(velocity);
            animation = spring;
        } else if (velocity == 0.0f || minOffset == maxOffset) {
            finish();
            return;
        } else {
            FlingAnimation fling = new FlingAnimation(holder);
            fling.setStartVelocity(velocity);
            fling.setMinValue(minOffset);
            fling.setMaxValue(maxOffset);
            fling.setFriction(1.1f);
            animation = fling;
        }

        animation.addUpdateListener((anim, value, v) -> {
            float delta = value - lastValue;
            lastValue = value;
            if (horizontal)
                item.imageMatrix.postTranslate(delta, 0.0f);
            else
                item.imageMatrix.postTranslate(0.0f, delta);
            view.requestRedraw();
        });
        animation.addEndListener((anim, canceled, value, v) -> {
            if (!canceled)
                finish();
            else
                running = false;
        });
        running = true;
        animation.start();
    }

    private void finish() {
        running = false;
        if (linked == null || !linked.running)
            view.onAnimationEnd();
    }

    /** Stops at once, where the image is now; onAnimationEnd is not called. */
    public void stop() {
        if (animation != null && animation.isRunning())
            animation.cancel();
        running = false;
    }
}
