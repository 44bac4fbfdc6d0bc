package animation;

import java.util.ArrayList;

/**
 * Told by a ListAnimator after each frame and when the animation of its items has ended.
 */
public interface AnimationCallback {
    void onAnimationFrame();

    void onAnimationFinished(ArrayList items);
}
