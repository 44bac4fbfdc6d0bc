package callbacks;

import com.evsario.photo.AppSettings.AnimationReason;

/**
 * What the viewer's image animators (animation.ImageAnimator, animation.FlingAnimator) tell the
 * view they move: redraw each frame, and the end of an animation. MyImageView implements it.
 */
public interface ViewerCallback {
    void requestRedraw();

    void onAnimationEnd();

    /** The animation ended on page position; animators started with -1 never call it. */
    void onIndexChanged(int position);

    void setLastAnimationReason(AnimationReason reason);
}
