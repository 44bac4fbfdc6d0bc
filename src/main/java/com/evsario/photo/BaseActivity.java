/*
 * Shared behaviour for the protected-folders feature and two managed dialogs. Tapping the
 * protected folders button either offers to set a password, when Globals.protectedPassword is
 * empty, or shows dialog 4. onCreateDialog builds dialog 4 as a PasswordDialog, and
 * onPrepareDialog clears its field before each showing. After a password is set, onPasswordSet
 * moves the user to the protected folders.
 */
package com.evsario.photo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.EditText;

import com.evsario.photo.callbacks.ProtectionListener;
import com.evsario.sorting.SortHelper;

public class BaseActivity extends ActionBarActivity implements ProtectionListener {
	public boolean protectedModeActive = false;

	@Override
	public final void updateProtectedState() {
		if (this instanceof MainActivity)
			Navigator.updateMainActivity(this, protectedModeActive);

	}

	@Override
	public final void onPasswordSet() {
		Globals.currentListType = 7;

		// A list activity switches to protected folders in place, with a fresh SortHelper adapter;
		// any other activity opens the protected folders screen and closes itself.
		if (this instanceof ListOfSomethingActivity) {
			ListOfSomethingActivity activity = (ListOfSomethingActivity) this;
			activity.listType = AppState.ViewCategory.PROTECTED_FOLDERS;
			activity.listAdapter = new SortHelper();
			activity.showFolderView();
			activity.refreshList();
		} else {
			Navigator.showProtectedFolders(this, protectedModeActive);
			finish();
		}
	}

	public void onClickProtectedFoldersButton(View view) {
		// no password yet: offer to set one, otherwise ask for it
		if (Globals.protectedPassword.equals("")) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getResources().getString(R.string.dashboard_doYouWantToSetPassword)).setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(getResources().getString(R.string.dashboard_setPassword)).setCancelable(false)
					.setPositiveButton(getResources().getString(R.string.general_yes), new SetPasswordYesListener(this))
					.setNegativeButton(getResources().getString(R.string.general_no), new SetPasswordNoListener(this));
			builder.create().show();
		} else {
			showDialog(4);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		case 1: {
			dialog = StringJoiner.createDialog(1, this);
			break;
		}
		case 4: {
			PasswordDialog pd = new PasswordDialog(this);
			pd.setOwnerActivity(this);
			dialog = pd;
			break;
		}
		}

		// Ids other than 1 and 4 yield null, so a caller that tries this first can tell whether
		// the id was handled.
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {

		switch (id) {
		case 1:
			StringJoiner.prepareDialog(1, dialog);
			break;
		case 4: {
			EditText et = (EditText) dialog.findViewById(R.id.passwordEditText);
			// Managed dialogs are built once and reused, so the password typed last time is wiped
			// here before every showing.
			et.setText("");
			break;
		}
		}
	}

}
