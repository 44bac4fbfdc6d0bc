// Stand-in for com.andrognito.patternlockview (PatternLockView library, not served): only the members the app uses.
package com.andrognito.patternlockview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.andrognito.patternlockview.listener.PatternLockViewListener;

import java.util.ArrayList;

/**
 * 3x3 pattern view. The stand-in keeps its listeners and the current pattern; it draws nothing.
 */
public class PatternLockView extends View {
    private final ArrayList<PatternLockViewListener> listeners = new ArrayList<>();
    private final ArrayList<Dot> pattern = new ArrayList<>();

    public PatternLockView(Context context) {
        super(context);
    }

    public PatternLockView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addPatternLockListener(PatternLockViewListener listener) {
        listeners.add(listener);
    }

    /** Clears the drawn pattern and tells the listeners. */
    public void clearPattern() {
        pattern.clear();
        for (PatternLockViewListener listener : listeners)
            listener.onCleared();
    }

    /** One dot of the grid, by row and column (0..2). */
    public static class Dot {
        private final int row;
        private final int column;

        public Dot(int row, int column) {
            this.row = row;
            this.column = column;
        }

        public int getRow() {
            return row;
        }

        public int getColumn() {
            return column;
        }
    }
}
