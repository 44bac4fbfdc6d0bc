/*
 * Shows the six rating levels, not rated through five stars, as a multiple-choice list, pre-checks
 * the ones the caller passed in, and returns the user's final choice. onCreate fills the list and
 * checks entries from a newline-separated string of rating numbers, and onOKButtonClick reads the
 * checked rows back through the same ratings list and returns their numbers.
 */
package com.evsario.photo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

public class SelectRatingsActivity extends Activity {
	/**
	 * List position doubles as the index into this list, so both loops depend on the items staying
	 * in the order onCreate adds them.
	 */
	private ArrayList ratings = new ArrayList();
	private ListView listView;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.select_ratings_activity);
		
		ratings.add(new RatingItem(this, getResources().getString(R.string.general_notRated),0));
		ratings.add(new RatingItem(this, getResources().getString(R.string.general_oneStar),1));
		ratings.add(new RatingItem(this, getResources().getString(R.string.general_twoStars),2));
		ratings.add(new RatingItem(this, getResources().getString(R.string.general_threeStars),3));
		ratings.add(new RatingItem(this, getResources().getString(R.string.general_fourStars),4));
		ratings.add(new RatingItem(this, getResources().getString(R.string.general_fiveStars),5));
		
		listView = (ListView)findViewById(R.id.listOfRatingsListView);
		ArrayAdapter adapter =   new ArrayAdapter(this, R.layout.custom_multiple_choice_adapter_item, ratings);
	    listView.setAdapter(adapter);
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		
		// Without extras this dereference fails; e.g. "0\n3" checks the not-rated and three-star
		// rows.
		String selectedRatingsStr = getIntent().getExtras().getString("RATINGS_TO_SELECT");
		String[] selectedRatingsArr = selectedRatingsStr.split("\n");
		
		ArrayList<String> list = new ArrayList<String>(Arrays.asList(selectedRatingsArr));
		int count=0;
		for (RatingItem i : (ArrayList<RatingItem>)ratings)
		{
			// Matching is by exact string, so a padded value such as " 3" checks nothing.
			if (list.contains(Integer.toString(i.rating)))
				listView.setItemChecked(count, true);
			count++;
		}
	}
	
	public void onOKButtonClick(View view)
	{
		SparseBooleanArray checkedItems = listView.getCheckedItemPositions();
		
		ArrayList<String> list = new ArrayList<String>();
		
		for (int i=0; i<=ratings.size()-1; i++)
		{
   	     // Positions never touched are absent from the array and read as false.
   	     if (checkedItems.get(i)) {
	    	 RatingItem ri = (RatingItem)ratings.get(i);
	    	 list.add(Integer.toString(ri.rating));
   	     }
		}
		
		Intent intent = new Intent();
		// E.g. checking one and five stars returns "1\n5", the same newline format the caller
		// sends.
		intent.putExtra("RESULT_STRING", StringUtils.join((Collection) list, "\n"));
		setResult(RESULT_OK, intent);
		finish();
	}

	public void onCancelButtonClick(View view)
	{
		setResult(RESULT_CANCELED);
		finish();
	}
}
