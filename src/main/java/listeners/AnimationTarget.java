package listeners;

import com.evsario.photo.AnimationParams;

/**
 * A list item that AnimationParams moves: its offset, size and rect run from a start to a target
 * value over its own duration, starting at its start time.
 */
public interface AnimationTarget {
    int getCurrentOffset();

    void setCurrentOffset(int currentOffset);

    void setStartOffset(int startOffset);

    void setTargetOffset(int targetOffset);

    void setOffsetAnimating(boolean offsetAnimating);

    void setCurrentSize(int currentSize);

    void setStartSize(int startSize);

    void setTargetSize(int targetSize);

    void setSecondarySize(int size);

    void setSizeAnimating(boolean sizeAnimating);

    void setStartTime(long startTime);

    void setDuration(int duration);

    void setRunning(boolean running);

    boolean isRunning();

    /**
     * Moves the item to where it is at time t; returns true while it still has to run.
     */
    boolean advanceAnimation(AnimationParams animParams, long t);

    /**
     * Ends the animation at its target values.
     */
    void reset();
}
