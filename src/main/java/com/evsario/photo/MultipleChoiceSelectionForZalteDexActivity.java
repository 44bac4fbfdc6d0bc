/*
 * Lets the user tick values for a smart album criterion. The intent supplies DataType, either
 * RATINGS or EXTENSIONS, and OBJECTS_TO_SELECT, a newline-separated list of values already chosen.
 * onCreate builds ChoiceItem rows and pre-checks those whose value appears in that list; any other
 * DataType leaves the list empty. OK returns the checked values, joined by newlines, as
 * RESULT_STRING, and Cancel returns RESULT_CANCELED.
 */
package com.evsario.photo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.evsario.photo.smartalbums.ExtensionCriteria;
import com.evsario.photo.smartalbums.ExtensionType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

public class MultipleChoiceSelectionForZalteDexActivity extends Activity {
	private ArrayList choices = new ArrayList();
	private ListView lv;

	private void populateExtensions() {
		ArrayList<ExtensionType> extensionTypes = ExtensionCriteria.extensionTypes;

		for (ExtensionType item : extensionTypes) {
			String value = item.toString();
			// Drops one leading dot and upper-cases by English rules, so ".jpg" becomes "JPG"
			// whatever the device locale.
			if (value.length() > 0 && value.charAt(0) == '.')
				value = value.substring(1);
			choices.add(new ChoiceItem(this, value.toUpperCase(Locale.ENGLISH), item.id));
		}
	}

	public void onCancelButtonClick(View view) {
		setResult(RESULT_CANCELED);

		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.select_objects_for_smart_album_activity);

		Bundle data = getIntent().getExtras();

		String str = data.getString("OBJECTS_TO_SELECT");
		// An empty string splits into one empty element, which matches no value, so nothing is
		// pre-checked.
		String[] parts = str.split("\n");
		String dataType = data.getString("DataType");
		List<String> selectedItemsList = new ArrayList(Arrays.asList(parts));

		if (dataType.equals("RATINGS")) {
			choices.add(new ChoiceItem(this, getResources().getString(R.string.general_notRated), 0));
			choices.add(new ChoiceItem(this, getResources().getString(R.string.general_oneStar), 1));
			choices.add(new ChoiceItem(this, getResources().getString(R.string.general_twoStars), 2));
			choices.add(new ChoiceItem(this, getResources().getString(R.string.general_threeStars), 3));
			choices.add(new ChoiceItem(this, getResources().getString(R.string.general_fourStars), 4));
			choices.add(new ChoiceItem(this, getResources().getString(R.string.general_fiveStars), 5));
		}

		if (dataType.equals("EXTENSIONS")) {
			populateExtensions();
		}

		lv = (ListView) findViewById(R.id.listOfObjectsListView);
		ArrayAdapter aa = new ArrayAdapter<ChoiceItem>(this, R.layout.custom_multiple_choice_adapter_item, choices);

		lv.setAdapter(aa);
		lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

		int i = 0;
		for (Object item : choices) {
			ChoiceItem ct = (ChoiceItem) item;
			// Matching is on the decimal text of the value, so "3" checks the three-star row.
			if (selectedItemsList.contains(Integer.toString(ct.value))) {
				lv.setItemChecked(i, true);
			}
			i++;
		}
	}

	public void onOKButtonClick(View view) {
		SparseBooleanArray checked = lv.getCheckedItemPositions();
		ArrayList<String> selectedItems = new ArrayList<String>();
		// Positions never set in checked read as false.
		for (int i = 0; i <= choices.size() - 1; i++) {
			if (checked.get(i)) {

				selectedItems.add(Integer.toString(((ChoiceItem) choices.get(i)).value));
			}
		}

		Intent myIntent = new Intent();
		// Checking the one-star and three-star rows gives "1\n3".
		myIntent.putExtra("RESULT_STRING", StringJoiner.join((Collection) selectedItems, "\n"));
		setResult(RESULT_OK, myIntent);
		finish();
	}

}
