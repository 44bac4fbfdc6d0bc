package animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Matrix;
import android.view.animation.Interpolator;

import app.adapters.ThumbnailItem;

import callbacks.ViewerCallback;

/**
 * Moves an item's image matrix from where it is to a target matrix (fit, centre, zoom, back from
 * a drag), blending the nine matrix values frame by frame and asking the view to redraw.
 */
public class ImageAnimator {
    public interface AnimationListener {
        /** progress runs from 0 to 1. */
        void onAnimationUpdate(float progress);
    }

    private final Matrix matrix;
    private final float[] startValues = new float[9];
    private final float[] endValues = new float[9];
    private final float[] values = new float[9];
    private final Matrix endMatrix;
    private final ThumbnailItem item;
    private final ViewerCallback callback;
    private final int index;
    private final ValueAnimator animator;
    private AnimationListener listener;
    private boolean canceled;

    /**
     * matrix is changed in place (normally item.imageMatrix); its values now are the start.
     * index is the page reported through onIndexChanged at the end, or -1 for none.
     */
    public ImageAnimator(Matrix matrix, Matrix endMatrix, ThumbnailItem item, ViewerCallback callback, int index) {
        this.matrix = matrix;
        this.endMatrix = new Matrix(endMatrix);
        this.item = item;
        this.callback = callback;
        this.index = index;
        matrix.getValues(startValues);
        endMatrix.getValues(endValues);

        animator = ValueAnimator.ofFloat(0.0f, 1.0f);
        animator.setDuration(300);
        animator.addUpdateListener(animation -> onUpdate((Float) animation.getAnimatedValue()));
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (canceled)
                    return;
                ImageAnimator.this.matrix.set(ImageAnimator.this.endMatrix);
                ImageAnimator.this.callback.requestRedraw();
                ImageAnimator.this.callback.onAnimationEnd();
                if (ImageAnimator.this.index != -1)
                    ImageAnimator.this.callback.onIndexChanged(ImageAnimator.this.index);
            }
        });
    }

    private void onUpdate(float progress) {
        for (int i = 0; i < 9; i++)
            values[i] = startValues[i] + (endValues[i] - startValues[i]) * progress;
        matrix.setValues(values);
        if (listener != null)
            listener.onAnimationUpdate(progress);
        callback.requestRedraw();
    }

    public void setAnimationListener(AnimationListener listener) {
        this.listener = listener;
    }

    public void setInterpolator(Interpolator interpolator) {
        animator.setInterpolator(interpolator);
    }

    public void setDuration(long duration) {
        animator.setDuration(duration);
    }

    public void start() {
        canceled = false;
        animator.start();
    }

    /** Stops where the matrix is now; the end callbacks are not called. */
    public void cancel() {
        canceled = true;
        animator.cancel();
    }

    public boolean isRunning() {
        return animator.isRunning();
    }
}
