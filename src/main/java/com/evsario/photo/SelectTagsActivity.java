/*
 * Shows every tag loaded from the app database as a multiple-choice list, pre-checks those whose
 * titles appear in the newline-separated "TAGS_TO_SELECT" extra, and on OK returns the checked
 * titles as "RESULT_STRING" with RESULT_OK; cancel returns RESULT_CANCELED. List positions equal
 * indexes in the tags field, which both onCreate and onOKButtonClick rely on.
 */
package com.evsario.photo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import app.adapters.ToolbarItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class SelectTagsActivity extends Activity {
	private ListView tagsListView;
	public ArrayList<ToolbarItem> tags = new ArrayList<ToolbarItem>();

	public void onCancelButtonClick(View v) {
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_tags_activity);

		AppSettings.database.loadTags(tags, false);

		tagsListView = (ListView) findViewById(R.id.listOfTagsListView);
		ArrayAdapter<ToolbarItem> adapter = new ArrayAdapter<ToolbarItem>(this,
				R.layout.custom_multiple_choice_adapter_item, tags);
		tagsListView.setAdapter(adapter);
		tagsListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

		Bundle extras = getIntent().getExtras();
		// This local shadows the tags field, so the loop below uses this.tags.
		String tags = "";

		if (extras != null) {
			tags = extras.getString("TAGS_TO_SELECT");
		}

		List<String> selectedTagsArray = new ArrayList<String>();

		// Stays null when the extra key is absent, leaving nothing checked.
		if (tags != null) {
			String selectedTags[] = tags.split("\n");
			selectedTagsArray = new ArrayList<String>(Arrays
					.asList(selectedTags));
		}

		// Tracks the list position, since the adapter wraps the same list.
		int count = 0;
		for (ToolbarItem tagItem : this.tags) {
			if (selectedTagsArray.contains(tagItem.title)) {
				tagsListView.setItemChecked(count, true);
			}

			count++;
		}
	}

	public void onOKButtonClick(View v) {
		SparseBooleanArray checked = tagsListView.getCheckedItemPositions();

		ArrayList<String> selectedItems = new ArrayList<String>();

		for (int i = 0; i <= tags.size() - 1; i++) {
			// Positions never toggled read as false.
			if (checked.get(i)) {
				selectedItems.add(tags.get(i).title);
			}
		}

		Intent intent = new Intent();
		// Checking titles a and c gives "a\nc", the same format read from "TAGS_TO_SELECT".
		intent.putExtra("RESULT_STRING", Utils.join((Collection<String>) selectedItems, "\n"));
		setResult(RESULT_OK, intent);
		finish();
	}

}
