/*
 * Picks a backup file and hands it to the host activity for a restore, along with a migration
 * flag. Tapping the file text opens FileFolderPickerActivity in file mode, and onActivityResult
 * shows the chosen path. The OK handler is replaced in onShow so the dialog stays open when it
 * returns early. It first asks DatabaseUpdaterService to cancel, then stops image inserting
 * through AppState flags. Each wait is limited to about a second, and if either task is still
 * running the user gets a toast. Only then does it require a picked path, call onRestore on a host
 * that implements RestoreListener, and dismiss.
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
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.evsario.photo.AppState;
import com.evsario.photo.R;
import com.evsario.photo.Services.DatabaseUpdaterService;
import com.evsario.photo.activity.FileFolderPickerActivity;

public class RestoreBackupDialog extends DialogFragment {

	private TextView fileTextView;
	private View dialogView;

	/**
	 * Stays null until the picker returns a path. While it is null, the text view shows the "pick
	 * filename" prompt.
	 */
	String pickedPath = null;
	private CheckBox migrateCheckBox;

	public interface RestoreListener {
		void onRestore(String absolutePath, boolean doMigration);
	}

	private RestoreListener listener = null;

	public static RestoreBackupDialog newInstance() {
		RestoreBackupDialog f = new RestoreBackupDialog();
		Bundle args = new Bundle();
		f.setArguments(args);

		return f;

	}

	public void setupPickButton() {
		fileTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				launchFilePicker();
			}
		});

	}

	public void updateFileText() {
		fileTextView.setText(pickedPath == null ? AppState.getResourceString(R.string.pickFilenameDialog_pickFilename) : pickedPath);
	}

	public void launchFilePicker() {
		Intent intent = new Intent(getActivity(), FileFolderPickerActivity.class);
		intent.putExtra("pickFile", true);
		// Started from the fragment, so the result comes back to this fragment's onActivityResult
		// under request code 1008.
		startActivityForResult(intent, 1008);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == 1008 && resultCode == Activity.RESULT_OK) {
			String folderPath = data.getStringExtra("path");
			// A cancelled pick, or a result without a path, leaves the earlier choice in place.
			if (folderPath == null) return;
			pickedPath = folderPath;
			updateFileText();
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
		dialogView = inflater.inflate(R.layout.restore_backup_dialog, null);

		fileTextView = (TextView) dialogView.findViewById(R.id.fileTextView);
		migrateCheckBox = (CheckBox) dialogView.findViewById(R.id.migrateCheckBox);

		builder.setTitle(R.string.restoreDialog_title);

		builder.setView(dialogView);
		// both buttons are handled in onShow
		builder.setPositiveButton(R.string.general_ok, new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
			}
		});
		builder.setNegativeButton(R.string.general_cancel, new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {}
		});

		// Both calls need fileTextView, which is assigned above.
		setupPickButton();
		updateFileText();

		final AlertDialog dlg = builder.create();

		dlg.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				Button b = dlg.getButton(AlertDialog.BUTTON_POSITIVE);
				b.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						DatabaseUpdaterService.requestCancel();

						// Polls every 100 ms and gives up once more than 1000 ms have passed, so
						// there are roughly ten checks before the toast.
						long start = System.currentTimeMillis();
						while (DatabaseUpdaterService.isRunning) {
							try {
								Thread.currentThread().sleep(100);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}

							if (System.currentTimeMillis() - start > 1000) break;
						}

						if (DatabaseUpdaterService.isRunning) {
							Toast.makeText(getActivity(), R.string.restoreDialog_cantRestoreWhileDatabaseUpdaterRunning, Toast.LENGTH_LONG).show();
							return;
						}
						
						// Inserting is asked to stop only after the database updater has been
						// confirmed idle. This click does not reset the flag.
						AppState.stopInsertingImages = true;

						start = System.currentTimeMillis();

						while (AppState.insertingImages) {
							try {
								Thread.currentThread().sleep(100);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}

							if (System.currentTimeMillis() - start > 1000) break;
						}

						if (AppState.insertingImages) {
							Toast.makeText(getActivity(), R.string.restoreDialog_cantRestoreWhileInsertingImages, Toast.LENGTH_LONG).show();
							return;
						}

						// Without a picked path the click does nothing more and the dialog stays
						// open.
						if (pickedPath == null || pickedPath.equals("")) {
							return;
						}

						// The text view shows pickedPath once one is picked, so its text is the
						// chosen file path.
						if (getActivity() instanceof RestoreListener) {
							((RestoreListener) getActivity()).onRestore(fileTextView.getText().toString(),
									migrateCheckBox.isChecked());
						}

						dismiss();

					}
				});

				// Cancel is also given a plain dismiss handler.
				b = dlg.getButton(AlertDialog.BUTTON_NEGATIVE);
				b.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						dismiss();
					}
				});

			}
		});

		return dlg;

	}

	@Override
	public void onDestroyView() {
		if (getDialog() != null && getRetainInstance()) getDialog().setDismissMessage(null);
		super.onDestroyView();
	}

}
