package interfaces;

import com.evsario.photo.ListAnimator;

/** A list item that a ListAnimator moves and fades while the list is reordered. */
public interface AnimatableItem {
    int getAlpha();

    void setAlpha(int value);

    void setStartAlpha(int value);

    void setTargetAlpha(int value);

    void setAlphaAnimating(boolean value);

    void setAnimating(boolean value);

    boolean isAnimating();

    void setMoving(boolean value);

    void setStartPos(int value);

    void setTargetPos(int value);

    void setCurrentX(int value);

    void setCurrentY(int value);

    void setStartTime(long value);

    void setDuration(int value);

    void reset();

    boolean advanceAnimation(ListAnimator manager, long currentTime);
}
