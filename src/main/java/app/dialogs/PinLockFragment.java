/*
 * PIN entry screen that holds state between listener callbacks in step and firstPin: the first
 * completed PIN is stored, the field is cleared, and the next one is compared to it. A match goes
 * to the parent's onPinEntered, while a mismatch discards both and starts over. Mode 2 adds a
 * second path in which every entered PIN also goes to the parent's checkPin. Both parent calls are
 * dropped when the fragment is not nested in a PinPatternDialog.
 */
package app.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.andrognito.pinlockview.IndicatorDots;
import com.andrognito.pinlockview.PinLockView;
import com.evsario.photo.R;

import com.andrognito.pinlockview.PinLockListener;

/**
 * Hosted inside PinPatternDialog. In mode 2, callback onPinEntered sends each PIN to the parent for
 * checking. Callback onComplete runs the enter-twice flow in every mode.
 */
public class PinLockFragment extends Fragment {
    PinLockView pinLockView;

    /**
     * 1 while waiting for the first entry, 2 while waiting for the repeat.
     */
    int step = 1;
    /**
     * Only the value 2 changes behaviour; any other value leaves onPinEntered idle.
     */
    int mode = 1;

    String firstPin = "";
    String confirmPin = "";

    TextView descriptionView;

    private void clearPin() {
        pinLockView.resetPinLockView();
    }

    private void showInputPinPrompt() {
        descriptionView.setText(R.string.pinPattern_inputPin);
    }

    private void showRepeatPinPrompt() {
        descriptionView.setText(R.string.pinPattern_inputPinAgain);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.pin_fragment, container, false);

        IndicatorDots indicatorDots = (IndicatorDots) view.findViewById(R.id.indicatorDots);
        pinLockView = (PinLockView) view.findViewById(R.id.pinLockView);

        pinLockView.attachIndicatorDots(indicatorDots);

        pinLockView.setPinLockListener(new PinLockListener() {
            @Override
            public void onPinChange(int code, String message) {
            }

            @Override
            public void onPinEntered(String message) {
                if (mode == 2) {
                    notifyPinEntered(message);
                    // Clears the field so the next PIN can be typed straight away.
                    clearPin();
                }
            }

            @Override
            public void onComplete(String message) {
                if (step == 1) {
                    firstPin = message;
                    step = 2;
                    showRepeatPinPrompt();
                    // Empties the field, and with it the attached indicator dots, so the repeat
                    // starts blank.
                    clearPin();
                } else {
                    confirmPin = message;

                    // Example: 1234 then 1234 confirms; 1234 then 1243 returns to step 1 and the
                    // next entry becomes the new first PIN.
                    if (confirmPin.equals(firstPin)) {
                        // step stays 2 after a match, so a later complete entry is again compared
                        // with the same firstPin.
                        notifyPinConfirmed(message);
                    } else {
                        step = 1;
                        showInputPinPrompt();
                        clearPin();
                    }
                }
            }

            @Override
            public void onEmpty() {
            }
        });

        descriptionView = (TextView) view.findViewById(R.id.descriptionTextView);
        // Only step 1 sets the prompt here; in step 2 the text stays as the layout defines it.
        if (step == 1)
            descriptionView.setText(R.string.pinPattern_inputPin);

        return view;
    }

    void notifyPinConfirmed(String pin) {
        Fragment parentFragment = getParentFragment();
        // Does nothing unless the direct parent fragment is a PinPatternDialog.
        if (parentFragment instanceof PinPatternDialog) {
            PinPatternDialog dialog = (PinPatternDialog) parentFragment;
            dialog.onPinEntered(pin);
        }
    }

    void notifyPinEntered(String pin) {
        Fragment parentFragment = getParentFragment();
        if (parentFragment instanceof PinPatternDialog) {
            PinPatternDialog dialog = (PinPatternDialog) parentFragment;
            dialog.checkPin(pin);
        }
    }

    /**
     * onPinEntered reads mode on every call, so a change takes effect with the next entry.
     */
    public void setMode(int mode) {
        this.mode = mode;
    }
}
