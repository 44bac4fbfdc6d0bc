/*
 * Turns a drawn 3x3 lock pattern into a digit string and passes it to a parent PinPatternDialog,
 * either after one entry or only after the same pattern is drawn twice. The listener's onComplete
 * drives a small state machine on step. In mode 2, each completed pattern is cleared and sent to
 * checkPattern. Other modes move to step 2 and show the repeat prompt. A match then goes to
 * onPatternEntered, and a mismatch returns to step 1. setMode must be called before the user
 * draws, since onComplete reads mode on every completion.
 */
package app.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.andrognito.patternlockview.PatternLockView;
import com.evsario.photo.R;
import com.andrognito.patternlockview.listener.PatternLockViewListener;

import java.util.List;

/**
 * Pattern input fragment that reports the entered pattern to its parent fragment.
 */
public class PatternLockFragment extends Fragment {
    /**
     * firstPattern holds the step-1 string that the step-2 entry is compared against;
     * confirmPattern holds the latest repeat.
     */
    String firstPattern, confirmPattern;
    PatternLockView patternView;
    int step = 1; // 1 = first entry, 2 = repeated entry
    /**
     * Starts as 2, the single-entry mode, until setMode changes it.
     */
    int mode = 2;
    private TextView descriptionView;

    /**
     * Select variant of lock screen.
     *
     * @param mode 2 reports the first entered pattern; any other value asks for it twice.
     */
    public void setMode(int mode) {
        this.mode = mode;
    }

    private void showRepeatPrompt() {
        descriptionView.setText(R.string.pinPattern_inputPatternAgain);
    }

    private void showFirstPrompt() {
        descriptionView.setText(R.string.pinPattern_inputPattern);
    }

    /**
     * Each dot adds one digit from getRow() and getColumn(), each in 0..2: digit = row*3 + column
     * + 1. For example, row 1, column 2 gives "6", and dots (0,0), (1,1), (2,2) give "159". A dot with any
     * other value adds nothing.
     */
    private String patternToString(List<PatternLockView.Dot> pattern) {
        String ret = "";
        for (PatternLockView.Dot patternLockDot : pattern) {
            if (patternLockDot.getRow() == 0 && patternLockDot.getColumn() == 0)
                ret += "1";
            if (patternLockDot.getRow() == 0 && patternLockDot.getColumn() == 1)
                ret += "2";
            if (patternLockDot.getRow() == 0 && patternLockDot.getColumn() == 2)
                ret += "3";
            if (patternLockDot.getRow() == 1 && patternLockDot.getColumn() == 0)
                ret += "4";
            if (patternLockDot.getRow() == 1 && patternLockDot.getColumn() == 1)
                ret += "5";
            if (patternLockDot.getRow() == 1 && patternLockDot.getColumn() == 2)
                ret += "6";
            if (patternLockDot.getRow() == 2 && patternLockDot.getColumn() == 0)
                ret += "7";
            if (patternLockDot.getRow() == 2 && patternLockDot.getColumn() == 1)
                ret += "8";
            if (patternLockDot.getRow() == 2 && patternLockDot.getColumn() == 2)
                ret += "9";
        }
        return ret;
    }

    /**
     * The parent is reached only if it is a PinPatternDialog. Otherwise the pattern is dropped.
     */
    private void notifyPatternEntered(String pattern) {
        Fragment parent = getParentFragment();
        if (parent instanceof PinPatternDialog)
            ((PinPatternDialog) parent).checkPattern(pattern);
    }

    /**
     * Used only after both entries match. As on the single-entry path, nothing happens without a
     * PinPatternDialog parent.
     */
    private void notifyPatternConfirmed(String pattern) {
        Fragment parent = getParentFragment();
        if (parent instanceof PinPatternDialog)
            ((PinPatternDialog) parent).onPatternEntered(pattern);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.pattern_fragment, container, false);

        patternView = view.findViewById(R.id.patternLockView);
        patternView.addPatternLockListener(new PatternLockViewListener() {
            @Override
            public void onStarted() {
            }

            @Override
            public void onProgress(List<PatternLockView.Dot> progressPattern) {
            }

            @Override
            public void onComplete(List<PatternLockView.Dot> pattern) {
                if (step == 1) {
                    firstPattern = patternToString(pattern);
                    if (mode == 2) {
                        // The view is cleared before the parent is notified, and step stays 1, so
                        // every later drawing is reported again.
                        patternView.clearPattern();
                        notifyPatternEntered(firstPattern);
                    } else {
                        patternView.clearPattern();
                        step = 2;
                        showRepeatPrompt();
                    }
                } else if (step == 2) {
                    // Strings are compared, not dot lists. A first entry of "123" and a repeat of
                    // "1235" differ and restart at step 1, while a repeated "123" is reported.
                    confirmPattern = patternToString(pattern);
                    if (confirmPattern.equals(firstPattern)) {
                        // On a match the drawn pattern stays on screen and step stays 2.
                        notifyPatternConfirmed(confirmPattern);
                    } else {
                        step = 1;
                        patternView.clearPattern();
                        showFirstPrompt();
                    }
                }
            }

            @Override
            public void onCleared() {
            }
        });

        // Assigned before the view is returned, which is before any onComplete can call the prompt
        // helpers that use it.
        descriptionView = view.findViewById(R.id.descriptionTextView);
        // Only the first prompt is set here; the step-2 prompt comes from showRepeatPrompt in
        // onComplete.
        if (step == 1) {
            descriptionView.setText(R.string.pinPattern_inputPattern);
        }
        return view;
    }
}
