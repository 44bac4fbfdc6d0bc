package animation;

import com.evsario.photo.ListAnimator;

/**
 * An item that a ListAnimator moves: its bounds, alpha, offsets and crop run from their start to
 * their target values; setAnimateBounds(true) marks it as running.
 */
public interface Animatable {
    int getAlpha();

    void setAnimateBounds(boolean animating);

    int getSortIndex();

    void setTargetBottom(int targetBottom);

    void setAnimateCropX(boolean animateCropX);

    void setAnimStartTime(long animStartTime);

    /**
     * Ends the animation at its target values.
     */
    void resetAnimation();

    void setStartOffsetY(int startOffsetY);

    /**
     * Moves the item to where it is at the given time; returns true while it still has to run.
     */
    boolean animate(ListAnimator animator, long time);

    void setAlpha(int alpha);

    void setCropOffsetY(int cropOffsetY);

    boolean isAnimating();

    void setAnimateCropY(boolean animateCropY);

    void setEndAlpha(int endAlpha);

    void setCropOffsetX(int cropOffsetX);

    void setStartLeft(int startLeft);

    void setAnimDuration(int animDuration);
}
