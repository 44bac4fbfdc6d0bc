/*
 * Handles OK in InputTextDialog. Unless the fragment allows empty input, an empty field is
 * rejected with a toast. Otherwise the text and request id go to the first receiver found, and the
 * dialog is dismissed. Receivers are tried in order: the listener set on the fragment, then its
 * target fragment, then its activity. If none matches, the dialog still closes.
 */
package app.dialogs;

import android.view.View;
import android.widget.Toast;

class OkButtonListener implements View.OnClickListener {
    final InputTextShowListener showListener;

    OkButtonListener(InputTextShowListener showListener) {
        this.showListener = showListener;
    }

    @Override
    public void onClick(View view) {
        // Only null or a zero-length string counts as empty; whitespace alone is accepted.
        if (showListener.fragment.allowCloseOnEmptyEditBox == false && (showListener.editText.getText() == null || showListener.editText.getText().toString().equals(""))) {
            Toast.makeText(showListener.fragment.getActivity(), "Please input value", Toast.LENGTH_LONG).show();
        } else {
            if (showListener.fragment.listener != null) {
                showListener.fragment.listener.onTextEntered(showListener.editText.getText().toString(), showListener.fragment.id);
            } else if (showListener.fragment.getTargetFragment() instanceof InputTextDialog.InputTextListener) {
                ((InputTextDialog.InputTextListener) showListener.fragment.getTargetFragment()).onTextEntered(showListener.editText.getText().toString(), showListener.fragment.id);
            } else if (showListener.fragment.getActivity() instanceof InputTextDialog.InputTextListener) {
                ((InputTextDialog.InputTextListener) showListener.fragment.getActivity()).onTextEntered(showListener.editText.getText().toString(), showListener.fragment.id);
            }
            // Runs after delivery, and also when no receiver was found.
            showListener.fragment.dismiss();
        }
    }
}
