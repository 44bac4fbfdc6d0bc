/*
 * Shows included folders through IncludedFoldersAdapter. Adding a folder uses a
 * FolderSelectionDialog with an IncludedFolderSelectedListener. Dialog 2 asks before a delete, and
 * its yes and no buttons are handled by their own listeners. lastSelectedFolder survives
 * configuration changes through onRetainNonConfigurationInstance and onCreate.
 */
package com.evsario.photo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

public class IncludedFoldersActivity extends Activity {
	private final int addFolderDialogId = 1;
	private final int confirmDeleteDialogId = 2;
	IncludedFoldersAdapter foldersAdapter;
	String lastSelectedFolder = "";

	public void onClickAddFolder(View view) {
		FolderSelectionDialog dialog = FolderSelectionDialog.newInstance();
		dialog.setListener(new IncludedFolderSelectedListener(this));
		dialog.show(this.getFragmentManager(), "select dialog");

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme must be set before super.onCreate for it to apply.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			this.setTheme(android.R.style.Theme_Black_NoTitleBar);
		}

		super.onCreate(savedInstanceState);

		setContentView(R.layout.included_folders_activity);

		ListView includedFoldersListView = (ListView) findViewById(R.id.includedFoldersListView);

		foldersAdapter = new IncludedFoldersAdapter(this, this);

		includedFoldersListView.setAdapter(foldersAdapter);

		Object o = getLastNonConfigurationInstance();
		// Restores the folder string retained by onRetainNonConfigurationInstance; otherwise it
		// stays empty.
		if (o != null)
			lastSelectedFolder = (String) o;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
		case confirmDeleteDialogId: {
			AlertDialog.Builder builder = new AlertDialog.Builder(foldersAdapter.context);
			builder.setMessage(getResources().getString(R.string.includedFolders_confirmDelete)).setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(getResources().getString(R.string.includedFolders_confirm)).setCancelable(false)
					.setPositiveButton(getResources().getString(R.string.general_yes), new DeleteIncludedFolderYesListener(this))
					.setNegativeButton(getResources().getString(R.string.general_no), new DeleteIncludedFolderNoListener(this));
			dialog = builder.create();
			break;
		}
		default:
			// Any other id gets no dialog here.
			dialog = null;
		}
		return dialog;
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		return lastSelectedFolder;
	}
}
