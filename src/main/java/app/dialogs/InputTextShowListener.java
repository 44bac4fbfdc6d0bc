/*
 * Runs when the input dialog appears: it focuses and selects the text field and asks for the soft
 * keyboard after a short delay. It also replaces the positive button's handler with an
 * OkButtonListener, so the dialog closes only when that listener accepts the input.
 * OkButtonListener reads the fragment and field through this object's package-visible fields.
 */
package app.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

class InputTextShowListener implements DialogInterface.OnShowListener {

    final InputTextDialog fragment;
    final EditText editText;
    final AlertDialog alertDialog;

    InputTextShowListener(InputTextDialog fragment, EditText editText, AlertDialog alertDialog) {
        this.fragment = fragment;
        this.editText = editText;
        this.alertDialog = alertDialog;
    }

    private void showKeyboard(EditText e) {
        // After the fragment detaches, its activity is null, and the delayed keyboard request is
        // dropped.
        if (fragment.getActivity() == null)
            return;

        InputMethodManager imm = (InputMethodManager) fragment.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(e, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    @Override
    public void onShow(final DialogInterface dialog) {
        editText.requestFocus();
        editText.selectAll();

        EditText e = editText;

        // Asks for the keyboard 200 ms after the dialog appears, through showKeyboard, which
        // rechecks the activity at that moment.
        e.postDelayed(() -> showKeyboard(e), 200);

        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new OkButtonListener(this));
    }
}
