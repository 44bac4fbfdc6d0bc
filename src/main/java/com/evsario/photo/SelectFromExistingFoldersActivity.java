/*
 * Lets the user pick from the folders that already have images in the database. onCreate reads the
 * distinct Folder values of the Image table and shows them in a multiple-choice list. It
 * pre-checks the folders named in FOLDERS_TO_SELECT, a newline-separated string. OK returns the
 * checked folder names, joined by newlines, as RESULT_STRING.
 */
package com.evsario.photo;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.evsario.database.DatabaseHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class SelectFromExistingFoldersActivity extends Activity {
	ArrayList folders;
	private ListView lv;

	public void onCancelButtonClick(View view) {
		setResult(RESULT_CANCELED);

		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.select_from_existing_folders_activity);

		// collect every distinct folder that has images in the database
		DatabaseHelper database = Globals.database;
		ArrayList folderList = new ArrayList();
		// If the database is not open, the list stays empty.
		if (database.isOpen()) {
			Cursor cursor = database.db.rawQuery("select distinct Folder from Image", null);
			// On an empty result the cursor is already past the end, so the loop body never runs.
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				folderList.add(cursor.getString(0));
				cursor.moveToNext();
			}
			cursor.close();
		}
		folders = folderList;

		lv = (ListView) findViewById(R.id.listOfFoldersListView);
		ArrayAdapter aa = new ArrayAdapter<String>(this, R.layout.custom_multiple_choice_adapter_item, folders);

		lv.setAdapter(aa);
		lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

		Bundle data = getIntent().getExtras();

		String str = data.getString("FOLDERS_TO_SELECT");
		String[] parts = str.split("\n");
		List<String> selectedItemsList = new ArrayList(Arrays.asList(parts));

		int i = 0;
		for (Object item : folders) {
			// Exact string match, so a folder that differs only in case or by a trailing separator
			// stays unchecked.
			if (selectedItemsList.contains((String) item)) {
				lv.setItemChecked(i, true);
			}
			i++;
		}
	}

	public void onOKButtonClick(View view) {
		SparseBooleanArray checked = lv.getCheckedItemPositions();
		ArrayList<String> selectedItems = new ArrayList<String>();
		// Rows keep the query order, so the result lists folders in that order rather than in the
		// order of the input string.
		for (int i = 0; i <= folders.size() - 1; i++) {
			if (checked.get(i)) {

				selectedItems.add((String) folders.get(i));
			}
		}

		Intent myIntent = new Intent();
		myIntent.putExtra("RESULT_STRING", StringJoiner.join((Collection) selectedItems, "\n"));
		setResult(RESULT_OK, myIntent);
		finish();
	}

}
