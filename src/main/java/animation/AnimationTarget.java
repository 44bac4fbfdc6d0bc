package animation;

import com.evsario.photo.AnimationParams;

/**
 * A grid item whose rect, alpha, bottom edge and side edges are animated together: each step moves
 * the enabled properties from their start to their target values.
 */
public interface AnimationTarget {
    int getBottomValue();

    void setAnimating(boolean value);

    int getFolderId();

    void setRightTarget(int value);

    void setRotateAnim(boolean value);

    void setAnimStartTime(long time);

    /**
     * Ends the animation at its target values.
     */
    void resetAnimation();

    void setLeftTarget(int value);

    /**
     * Moves the item to where it is at currentTime; returns true while it still has to run.
     */
    boolean animateStep(AnimationParams params, long currentTime);

    void setBottomValue(int value);

    void setRightValue(int value);

    int getStorageType();

    boolean isAnimating();

    void setBottomAnim(boolean value);

    void setBottomTarget(int value);

    void setLeftValue(int value);

    void setRightStart(int value);

    void setAnimDuration(int value);
}
