/*
 * Prompts for one text value, with its initial text, title and description passed in newInstance
 * arguments. onCreateDialog copies the arguments into package-visible fields, builds the dialog
 * and attaches an InputTextShowListener. That listener's OkButtonListener reads id,
 * allowCloseOnEmptyEditBox and listener straight from this fragment. The entered text goes to the
 * listener from setListener, or else to a target fragment or activity that implements
 * InputTextListener.
 */
package app.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.evsario.photo.R;

public class InputTextDialog extends DialogFragment {
	public interface InputTextListener {
		/**
		 * id is the value the caller passed to newInstance, returned unchanged, so one receiver
		 * can tell several dialogs apart.
		 */
		void onTextEntered(String text, int id);
	}

	int id;
	String initialText;
	boolean allowCloseOnEmptyEditBox;

	/**
	 * Not stored in the arguments, so it lives only as long as this instance; setRetainInstance
	 * keeps the instance across configuration changes.
	 */
	InputTextListener listener = null;

	public static InputTextDialog newInstance(String initialText, int id, int titleId, int llID, boolean allowCloseOnEmptyEditBox) {
		InputTextDialog f = new InputTextDialog();

		Bundle args = new Bundle();
		args.putString("initialText", initialText);
		args.putInt("id", id);
		args.putInt("titleId", titleId);
		// llID is saved under the key "messageId" and read back under the same key below.
		args.putInt("messageId", llID);
		args.putBoolean("allowCloseOnEmptyEditBox", allowCloseOnEmptyEditBox);
		f.setArguments(args);
		return f;
	}

	public void setListener(InputTextListener listener) {
		this.listener = listener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setRetainInstance(true);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The arguments are read without a null check, so instances must be created through
		// newInstance.
		initialText = getArguments().getString("initialText");
		id = getArguments().getInt("id");
		int titleId = getArguments().getInt("titleId");
		int llID = getArguments().getInt("messageId");
		allowCloseOnEmptyEditBox = getArguments().getBoolean("allowCloseOnEmptyEditBox");

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(titleId);

		View layoutView = getActivity().getLayoutInflater().inflate(R.layout.input_text_dialog, null);

		TextView tv = (TextView) layoutView.findViewById(R.id.descriptionTextView);
		EditText editText = (EditText) layoutView.findViewById(R.id.inputEditText);
		editText.setText(initialText);
		editText.selectAll();
		// setText(int) treats llID as a string resource id, so the caller must pass a valid one.
		tv.setText(llID);

		builder.setView(layoutView);

		builder.setPositiveButton(R.string.general_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				/*
				 * only here because it is needed in order to show the
				 * positive button. later on it will be redeclared in
				 * setOnShowListener
				 */
			}
		});

		builder.setNegativeButton(R.string.general_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				/* User clicked cancel */
			}
		});

		final AlertDialog a = builder.create();
		// Keeps the soft keyboard open and resizes the window so the buttons stay above it.
		a.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		final InputTextShowListener p = new InputTextShowListener(this, editText, a);

		a.setOnShowListener(p);

		return a;
	}

	@Override
	public void onDestroyView() {
		if (getDialog() != null && getRetainInstance()) {
			getDialog().setDismissMessage(null);
		}

		super.onDestroyView();
	}
}
