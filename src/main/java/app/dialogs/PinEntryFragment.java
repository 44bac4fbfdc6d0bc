/*
 * Keypad page for PIN entry inside PinPatternDialog, working in one of two modes. In mode 1 it
 * asks for a new PIN twice, tracking progress in step, and hands a matching pair to the parent's
 * onPinEntered. In mode 2 each entered PIN goes straight to the parent's checkPin and the keypad
 * is cleared. Results reach a parent only when this fragment is nested as a child of a
 * PinPatternDialog.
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

public class PinEntryFragment extends Fragment
{

    PinLockView pinLockView;
    TextView descriptionView;

    /**
     * 1 while waiting for the first entry and 2 while waiting for the confirmation. The field
     * outlives view rebuilds.
     */
    int step = 1;
    /**
     * Set through setMode before the view handles input; defaults to 1.
     */
    int mode = 1;  // mode 1 => when pin & pattern mode, 2 => when pin only

    String firstPin = "";
    String secondPin = "";

    private void resetPinInput()
    {
        pinLockView.resetPinLockView();
    }

    private void showInputPinPrompt()
    {
        descriptionView.setText(R.string.pinPattern_inputPin);
    }

    private void showInputPinAgainPrompt()
    {
        descriptionView.setText(R.string.pinPattern_inputPinAgain);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.pin_fragment, container, false);

        IndicatorDots mIndicatorDots = v.findViewById(R.id.indicatorDots);
        pinLockView = v.findViewById(R.id.pinLockView);
        pinLockView.attachIndicatorDots(mIndicatorDots);

        PinLockListener mPinLockListener = new PinLockListener()
        {
            @Override
            public void onComplete(String pin)
            {
                // In mode 2 a PIN is handled by onPinEntered instead, so completion is ignored
                // here.
                if (mode == 2)
                {
                    return;
                }
                createHandler: {
                    if (step == 1)
                    {
                        firstPin = pin;
                        step = 2;
                        showInputPinAgainPrompt();
                        resetPinInput();
                        break createHandler;
                    }
                    secondPin = pin;
                    // Example: 1234 then 1243 resets step to 1 and asks again from the start,
                    // while 1234 then 1234 forwards 1234 to the parent.
                    if (!secondPin.equals(firstPin))
                    {
                        step = 1;
                        showInputPinPrompt();
                        resetPinInput();
                    } else
                    {
                        forwardPinConfirmed(pin);
                    }
                }
            }

            @Override
            public void onEmpty()
            {
            }

            @Override
            public void onPinEntered(String pin)
            {
                if (mode == 2)
                {
                    forwardPinEntered(pin);
                    resetPinInput();
                }

            }

            @Override
            public void onPinChange(int pinLength, String intermediatePin)
            {
            }
        };

        pinLockView.setPinLockListener(mPinLockListener);

        descriptionView = v.findViewById(R.id.descriptionTextView);

        // After a view rebuild at step 2 the prompt is not set here and the layout's text stays.
        if (step == 1)
        {
            descriptionView.setText(R.string.pinPattern_inputPin);
        }

        return v;
    }

    /**
     * Does nothing when the parent is not a PinPatternDialog, so the PIN is dropped.
     */
    void forwardPinEntered(String pin)
    {
        Fragment parent = getParentFragment();

        if (parent instanceof PinPatternDialog)
        {
            PinPatternDialog dlg = (PinPatternDialog) parent;
            dlg.checkPin(pin);
        }
    }

    /**
     * Used only after both entries matched. As with forwardPinEntered, the PIN is dropped without
     * a PinPatternDialog parent.
     */
    void forwardPinConfirmed(String pin)
    {
        Fragment parent = getParentFragment();

        if (parent instanceof PinPatternDialog)
        {
            PinPatternDialog dlg = (PinPatternDialog) parent;
            dlg.onPinEntered(pin);
        }
    }

    public void setMode(int mode)
    {
        this.mode = mode;
    }
}
