/*
 * Asks for a new file name and renames one media item by its id. The OK handler is attached in
 * onShow. It ignores empty input, calls renameMedia, keeps the returned path in newName and drops
 * cached bitmaps for the id. renameMedia picks a path by the item's storageType. For 0 it renames
 * directly through renameFileForMedia and renameFile (file, database, media store and XMP sidecar)
 * and then dismisses. For 3 it starts LongTaskService and shows a progress dialog, and a local
 * "finished" broadcast closes both. onDismiss reports newName to the listener passed to
 * setListener.
 */
package app.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.adapters.ThumbnailItem;
import app.storage.SafFileUtils;

import com.evsario.photo.AppState;
import com.evsario.photo.R;
import com.evsario.photo.Services.LongTaskService;
import com.evsario.photo.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

public class RenameFileDialog extends DialogFragment {

	private RenameListener listener = null;

	public interface RenameListener {
		void onRenamed(String newPath);
	}

	String filePath;
	int fileId;
	int isVideo;

	ProgressDialogFragment progressDialog;
	BroadcastReceiver finishReceiver;

	/**
	 * Stays null unless a direct rename returns a path. It is also null when the service performs
	 * the rename.
	 */
	String newName = null;

	/**
	 * The progress fragment is kept in progressDialog so the finish receiver can dismiss it later.
	 */
	private void showProgress(int title, boolean indeterminate, int min, int max) {
		progressDialog = (ProgressDialogFragment)ProgressDialogFragment.newInstance(title, indeterminate, min, max);
		progressDialog.setProgress(0);
		progressDialog.show(getFragmentManager(), "dialog");
	}

	/**
	 * Gives the EditText that is created in code an id. Android needs an id to save and restore a
	 * view's state.
	 */
	private static int EDIT_TEXT_ID = 100000;

	public static DialogFragment newInstance(String pathToFile, int fileId, int isVideo) {
		DialogFragment f = new RenameFileDialog();

		// Supply path, id and media type as arguments.
		Bundle args = new Bundle();
		args.putString("path", pathToFile);
		args.putInt("id", fileId);
		args.putInt("isVideo", isVideo);
		f.setArguments(args);

		return f;

	}

	/**
	 * Registers with LocalBroadcastManager, so only broadcasts sent inside the app reach this
	 * receiver.
	 */
	private void registerFinishReceiver() {
		IntentFilter intentFilter = new IntentFilter("com.evsario.photo.longtaskservice.finished");
		finishReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().equals("com.evsario.photo.longtaskservice.finished")) {
					// Closes the progress dialog and clears the reference. The receiver is then
					// unregistered before dismissing, so a second broadcast finds nothing
					// registered.
					if (progressDialog != null) {
						progressDialog.dismiss();
						progressDialog = null;
					}

					intent.getIntExtra("taskType", -1);
					intent.getStringExtra("errorMessage");
					unregisterFinishReceiver();
					dismiss();
				}
			}
		};

		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(finishReceiver, intentFilter);
	}

	private void unregisterFinishReceiver() {
		// Any exception while unregistering is swallowed. One example is getActivity() returning
		// null after the fragment has detached.
		try {
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(finishReceiver);
		} catch (Exception e) {

		}
	}

	/**
	 * Returns the new absolute path only on a successful storageType 0 rename. It returns null if
	 * the id is unknown, for storageType 3 (the result arrives asynchronously), for any other
	 * type, and on failure.
	 */
	public String renameMedia(int id, String newName, int isVideo, Activity activity) {
		ThumbnailItem ti = AppState.storageHelper.getImageById(id);
		if (ti == null) return null;

		if (ti.storageType == 0) {
			File file = new File(ti.path);
			String extension = Utils.getExtension(newName);

			String originalExtension = Utils.getExtension(file.getName());
			// Re-appends the original extension when the typed name lacks it or has a different
			// one, compared without regard to case. For example, "IMG_1.jpg" renamed to "holiday"
			// becomes "holiday.jpg", while "holiday.JPG" is kept as typed.
			if (originalExtension != null && (extension == null || !extension.toLowerCase(Locale.US).equals(originalExtension.toLowerCase(Locale.US)))) {
				newName = newName + "." + originalExtension;
			}

			// The target stays in the same parent folder; only the name changes.
			String result = renameFileForMedia(ti, file, new File(file.getParent() + "/" + newName), id, activity);
			dismiss();
			return result;
		} else if (ti.storageType == 3) {
			// renaming is done by the long task service
			registerFinishReceiver();
			// The service receives taskType 30, the item's index and the name exactly as typed.
			// This path does not re-append the extension.
			Intent localIntent = new Intent(AppState.appContext, LongTaskService.class);
			Bundle args = new Bundle();
			args.putInt("taskType", 30);
			args.putInt("imageId", ti.index);
			args.putString("newFileName", newName);
			localIntent.putExtras(args);
			AppState.appContext.startService(localIntent);

			showProgress(R.string.commonTask_renamingMedia, false, 0, 0);

		}

		return null;

	}

	/**
	 * Returns the new absolute path once the file itself has been renamed, or null. The rename is
	 * refused when the target exists, and also when both the source and the target XMP sidecars
	 * exist.
	 */
	public String renameFile(File file, File renamedFile, int id, Activity activity) {
		boolean androidSeemsToWorkSuccess = false;
		String renamedPath = null;

		File xmpFile = new File(Utils.getXmpPath(file.getAbsolutePath()));
		File renamedXmpFile = new File(Utils.getXmpPath(renamedFile.getAbsolutePath()));

		if (!renamedFile.exists() && (!renamedXmpFile.exists() || !xmpFile.exists())) {

			// A target path that the database already holds as an image counts as a clash, and the
			// rename is refused with a toast.
			boolean useDocumentFile = !AppState.storageHelper.imageExists(renamedFile.getAbsolutePath());

			if (!useDocumentFile) {
				Toast.makeText(activity, R.string.listOfImages_renameFileFailed, Toast.LENGTH_LONG).show();
				return renamedPath;
			} else {
				try {
					androidSeemsToWorkSuccess = SafFileUtils.renameFile(file, renamedFile);
				} catch (SecurityException e) {
					// A SecurityException leaves the success flag false, so null is returned after
					// the toast.
					Toast.makeText(getActivity(), R.string.renameDialog_errorRenamingFile, Toast.LENGTH_LONG).show();
				}
			}

			if (androidSeemsToWorkSuccess) {
				renamedPath = renamedFile.getAbsolutePath();

				try {
					// Media-store cleanup and rescanning happen only when the database update
					// reports success. A database exception only shows a toast, and the renamed
					// path is still returned.
					if (AppState.storageHelper.updateImagePath(file.getAbsolutePath(), renamedFile.getName(), renamedFile.getAbsolutePath())) {
						Utils.removeFromMediaStore(AppState.appContext, file.getAbsolutePath(), id);
						ArrayList<String> paths = new ArrayList<>();
						paths.add(renamedFile.getAbsolutePath());
						Utils.scanFiles(paths);
					}

				} catch (Exception e) {
					Toast.makeText(getActivity(), "Error while updating database, please contact support: " + e.getMessage(), Toast.LENGTH_LONG).show();
				}

				// The sidecar is renamed only after the main file. If that fails, a toast appears
				// but the result is unchanged.
				if (xmpFile.exists()) {
					boolean xmpRenameSuccess = SafFileUtils.renameFile(xmpFile, renamedXmpFile);
					if (!xmpRenameSuccess) {
						Toast.makeText(activity, R.string.listOfImages_renameSidecarFileFailed, Toast.LENGTH_LONG).show();
					}
				}

			}
		} else {
			Toast.makeText(activity, R.string.listOfImages_rename_fileAlreadyExists, Toast.LENGTH_LONG).show();
		}

		return renamedPath;
	}

	/**
	 * When rotation is 1, only the database path is updated and no file is touched. The new path
	 * is returned if the update succeeds, null otherwise. Any other value runs renameFile on the
	 * item's stored path.
	 */
	public String renameFileForMedia(ThumbnailItem ti, File file, File renamedFile, int id, Activity activity) {
		if (ti.rotation == 1) {
			if (AppState.storageHelper.updateImagePath(file.getAbsolutePath(), renamedFile.getName(), renamedFile.getAbsolutePath())) {
				return renamedFile.getAbsolutePath();
			}
		} else {
			return renameFile(new File(ti.path), renamedFile, id, activity);
		}
		return null;
	}

	/**
	 * Without a listener, onDismiss reports nothing.
	 */
	public void setListener(RenameListener listener) {
		this.listener = listener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		filePath = getArguments().getString("path");
		fileId = getArguments().getInt("id");
		isVideo = getArguments().getInt("isVideo");
		File file = new File(filePath);
		String filename = file.getName();

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.listOfImages_renameFile);
		builder.setMessage(R.string.listOfImages_inputFilename);

		final EditText edittext = new EditText(getActivity());
		// The field is prefilled with the full current name, extension included, and all of it is
		// selected so typing replaces it.
		edittext.setText(filename);
		edittext.selectAll();
		edittext.setId(EDIT_TEXT_ID);
		builder.setView(edittext);

		// the click is handled in onShow so the dialog stays open
		builder.setPositiveButton(R.string.general_ok, new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {}
		});

		builder.setNegativeButton(R.string.general_cancel, new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dismiss();

			}
		});

		final AlertDialog dlg = builder.create();
		// Asks for the soft keyboard to stay visible and resizes the window so the field is not
		// covered.
		dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		dlg.setOnShowListener(new DialogInterface.OnShowListener() {

			private void showKeyboard(EditText editText) {
				// Returns quietly when the fragment is detached, because the delayed call may run
				// after that.
				if (getActivity() == null) return;
				InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				if (mgr != null)
					mgr.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);

			}

			@Override
			public void onShow(DialogInterface dialog) {
				edittext.requestFocus();
				edittext.selectAll();
				// The keyboard is requested 200 ms after focus is requested instead of
				// immediately.
				edittext.postDelayed(() -> {
					showKeyboard(edittext);
				}, 200);
				Button b = dlg.getButton(AlertDialog.BUTTON_POSITIVE);
				b.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// An empty name does nothing, and the dialog stays open for another try.
						if (edittext.getText() == null || edittext.getText().toString().equals("")) return;

						String newName = edittext.getText().toString();
						// Sets the field rather than the local of the same name. It is null for
						// the service path and on failure.
						RenameFileDialog.this.newName = RenameFileDialog.this.renameMedia(fileId, newName, isVideo, getActivity());

						// Cached bitmaps for the id are dropped whatever the rename outcome.
						AppState.sessionHelper.removeBitmaps(fileId);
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

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);

		if (listener != null) {
			// The listener can receive null, e.g. on Cancel, on failure, or when the service
			// performed the rename.
			listener.onRenamed(newName);
		}
	}

}
