/*
 * Shows excluded folders in a list backed by ExcludedFoldersAdapter. Adding a folder opens a
 * FolderSelectionDialog, whose ExcludedFolderSelectedListener receives the chosen folder.
 */
package com.evsario.photo;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

public class ExcludedFoldersActivity extends Activity {
	private final int folderRequestCode = 1;
	ExcludedFoldersAdapter foldersAdapter;

	public void onClickAddFolder(View view) {
		FolderSelectionDialog dialog = FolderSelectionDialog.newInstance();
		dialog.setListener(new ExcludedFolderSelectedListener(this));
		dialog.show(this.getFragmentManager(), "select folder");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Before Honeycomb a black no-title theme is applied; setTheme has to come before
		// super.onCreate and setContentView to take effect.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			this.setTheme(android.R.style.Theme_Black_NoTitleBar);
		}

		super.onCreate(savedInstanceState);

		setContentView(R.layout.excluded_folders_activity);

		ListView excludedFoldersListView = (ListView) findViewById(R.id.excludedFoldersListView);

		foldersAdapter = new ExcludedFoldersAdapter(this, this);

		excludedFoldersListView.setAdapter(foldersAdapter);
	}
}
