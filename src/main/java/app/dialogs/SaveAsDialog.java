/*
 * Asks for a file name and a folder, then reports "folder/filename" to a host activity that
 * implements SaveAsListener. The folder starts at StorageVolumes' default path and can be changed
 * through FileFolderPickerActivity under request code 1006. The OK logic lives in okListener,
 * which is also reattached directly to the positive button in onShow. That way an empty name shows
 * a toast and keeps the dialog open instead of closing it.
 */
package app.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import app.storage.StorageVolumes;

import com.evsario.photo.AppState;
import com.evsario.photo.R;
import com.evsario.photo.activity.FileFolderPickerActivity;

public class SaveAsDialog extends DialogFragment {

	public interface SaveAsListener {
		void onPathChosen(String path);
	}

	SaveAsListener listener;

	View dialogView;

	String folderPath;

	/**
	 * No arguments are needed; onCreateDialog sets up all state.
	 */
	public static DialogFragment newInstance() {
		DialogFragment f = new SaveAsDialog();

		return f;

	}

	public void loadDefaultFolder() {
		folderPath = StorageVolumes.getDefaultPath();
	}

	public void setupFolderClick() {
		TextView tv = (TextView) dialogView.findViewById(R.id.FolderTextView);
		tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				launchFolderPicker();

			}
		});
	}

	public void updateFolderText() {
		TextView tv = (TextView) dialogView.findViewById(R.id.FolderTextView);
		tv.setText(folderPath);
	}

	public void launchFolderPicker() {
		Intent intent = new Intent(getActivity(), FileFolderPickerActivity.class);
		startActivityForResult(intent, 1006);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == 1006 && resultCode == Activity.RESULT_OK) {
			// The local name shadows the field. A missing path leaves the current folder
			// unchanged.
			String folderPath = data.getStringExtra("path");
			if (folderPath == null) return;
			this.folderPath = folderPath;
			updateFolderText();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = getActivity().getLayoutInflater();
		dialogView = inflater.inflate(R.layout.save_as_dialog, null);

		builder.setView(dialogView);
		builder.setTitle(R.string.pickFilenameDialog_filename);
		final DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int id) {
				// With no listener, the name is not checked and OK simply dismisses.
				if (listener != null) {
					EditText et = (EditText) dialogView.findViewById(R.id.filenameEditText);
					String filename = et.getText().toString();
					if (filename == null || filename.equals("")) {
						Toast.makeText(getActivity(), AppState.getResourceString(R.string.saveAsDialog_errorInputFilename), Toast.LENGTH_LONG).show();
						return;
					}

					// The parts are joined with a slash, so "/sdcard/Pictures" and "a.jpg" give
					// "/sdcard/Pictures/a.jpg". No extension is added and the result is not
					// checked for existence.
					String chosenPath = folderPath + "/" + filename;

					listener.onPathChosen(chosenPath);
				}

				dismiss();
			}
		};
		builder.setPositiveButton(R.string.general_ok, okListener);
		builder.setNegativeButton(R.string.general_cancel, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int id) {
				dismiss();

			}
		});

		final AlertDialog dlg = builder.create();

		// These calls need dialogView to be inflated. The default folder loads before the text is
		// set. Because this runs on every onCreateDialog, a recreated dialog goes back to the
		// default folder.
		setupFolderClick();
		loadDefaultFolder();
		updateFolderText();
		dlg.setCanceledOnTouchOutside(false);
		dlg.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface d) {
				// A View listener on the button replaces AlertDialog's own handling, so the button
				// no longer closes the dialog automatically. okListener decides when to dismiss.
				dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						okListener.onClick(dlg, DialogInterface.BUTTON_POSITIVE);
					}
				});
			}
		});

		// The listener is taken from the host activity. If the activity does not implement
		// SaveAsListener, the chosen path is never reported.
		if (getActivity() instanceof SaveAsListener) {
			listener = (SaveAsListener) getActivity();
		}

		return dlg;

	}

	@Override
	public void onDestroyView() {
		if (getDialog() != null && getRetainInstance()) getDialog().setDismissMessage(null);
		super.onDestroyView();
	}

}
