/*
 * Lets the user check several ratings (0 to 5) or file extension codes and returns the chosen
 * values to the calling activity. The DataType extra picks which list is shown, and any other
 * value cancels at once. Values listed one per line in OBJECTS_TO_SELECT start out checked. The OK
 * action returns the checked values, one per line, in RESULT_STRING with RESULT_OK.
 */
package com.evsario.photo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import com.evsario.photo.R;
import com.evsario.photo.ThemeHelper;
import com.evsario.photo.ThumbnailFactory;
import com.evsario.photo.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import app.zaltedex.ExtensionTypeCondition;

public class MultipleChoiceSelectionForZalteDexActivity extends com.evsario.photo.activity.NavigationDrawerBaseActivity
{
	/**
	 * ArrayAdapter displays toString(), so the list shows label, while value is what gets matched
	 * and returned.
	 */
	public class ChoiceItem
	{
		public String label;
		public int value;
		public ChoiceItem(String label, int value)
		{
			this.label = label;
			this.value = value;
		}
		
		@Override
		public String toString()
		{
			return label;
		}
	}
	
	private ListView listView;

	private ArrayList choices = new ArrayList();
	private Toolbar toolbar;
	
	@Override
	public void onPrepareSearchMenu(Menu menu) {
		MenuItem okMenuItem = menu.findItem(R.id.okMenuItem);
		if (okMenuItem != null) {
			okMenuItem.setIcon(ThumbnailFactory.createIcon(this, R.raw.svg_done));
		}
		MenuItem cancelMenuItem = menu.findItem(R.id.cancelMenuItem);
		if (cancelMenuItem != null) {
			cancelMenuItem.setIcon(ThumbnailFactory.createIcon(this, R.raw.svg_clear));
		}
	}

	@Override
	public int getLayoutResId() {
		return R.layout.select_objects_for_smart_album_activity;
	}
	
	public void addExtensionChoices()
	{
		// Strips one leading dot and upper-cases with a fixed English locale, so ".jpg" shows as
		// "JPG" whatever the device language. The extension's code becomes the value.
		for (ExtensionTypeCondition.ExtensionEntry ext : (ArrayList<ExtensionTypeCondition.ExtensionEntry>) ExtensionTypeCondition.extensionTypes)
		{
			String extensionString = ext.toString();
			if (extensionString.length()>0 && extensionString.charAt(0)=='.')
				extensionString = extensionString.substring(1);
			extensionString = extensionString.toUpperCase(Locale.ENGLISH);
			
			choices.add(new ChoiceItem(extensionString, ext.code));
		}
	}
	
	public void addRatingChoices()
	{
		// Values equal the star count, with 0 meaning not rated.
		choices.add(new ChoiceItem(getResources().getString(R.string.general_notRated), 0));
		choices.add(new ChoiceItem(getResources().getString(R.string.general_oneStar), 1));
		choices.add(new ChoiceItem(getResources().getString(R.string.general_twoStars), 2));
		choices.add(new ChoiceItem(getResources().getString(R.string.general_threeStars), 3));
		choices.add(new ChoiceItem(getResources().getString(R.string.general_fourStars), 4));
		choices.add(new ChoiceItem(getResources().getString(R.string.general_fiveStars), 5));
	}
	
	public void onCancelButtonClick(View v)
	{
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The theme is set before super.onCreate so that the views it creates use it.
		setTheme(ThemeHelper.getThemeStyle(1));

		applyPendingSettings();
		super.onCreate(savedInstanceState);
		toolbar = (Toolbar)findViewById(R.id.toolbarAB);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setTitle(R.string.selectMultipleItemsFroZalteDexCriteria_title);
		
		String dataType = getIntent().getStringExtra("DataType");
		
	    // Ends with RESULT_CANCELED before building anything when DataType is missing or is
	    // neither value.
	    if (!"RATINGS".equals(dataType) && !"EXTENSIONS".equals(dataType))
	    {
	    	setResult(RESULT_CANCELED);
			finish();
			return;
	    }
	    
	    String objectsToSelect = getIntent().getStringExtra("OBJECTS_TO_SELECT");
	    if (objectsToSelect==null)
	    	objectsToSelect="";
	    
	    // A missing extra becomes [""], which matches no value. Matching compares strings, so "3"
	    // checks the three-star row but " 3" does not.
	    String[] objectsToSelectArray = objectsToSelect.split("\n");
	    ArrayList objectsToSelectList = new ArrayList(Arrays.asList(objectsToSelectArray));
	    
		if (dataType.equals("RATINGS"))
			addRatingChoices();
		if (dataType.equals("EXTENSIONS"))
			addExtensionChoices();
		
		listView = (ListView)findViewById(R.id.listOfObjectsListView);
		ArrayAdapter<MultipleChoiceSelectionForZalteDexActivity.ChoiceItem> adapter 
			= new ArrayAdapter<MultipleChoiceSelectionForZalteDexActivity.ChoiceItem>(this, R.layout.custom_multiple_choice_adapter_item, choices);
		listView.setAdapter(adapter);
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		
		int index=0;
		for (ChoiceItem ci : (ArrayList<ChoiceItem>) choices)
		{
			// index is the adapter position, which works because the adapter shows choices in list
			// order.
			if (objectsToSelectList.contains(Integer.toString(ci.value)))
				listView.setItemChecked(index, true);
			index++;
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.select_from_multiple_choice_menu, menu);
	    onPrepareSearchMenu(menu);
	    return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean canExitOnBack() {
		return false;
	}
	
	public void onOKButtonClick(View v)
	{
		// Positions that were never checked read as false. Values keep list order; for example,
		// checking two and four stars gives "2\n4".
		SparseBooleanArray sbArray = listView.getCheckedItemPositions();
		ArrayList checkedOjects = new ArrayList();
		for (int i=0;i<=choices.size()-1;i++)
		{
			if (sbArray.get(i))
				checkedOjects.add(Integer.toString(((ChoiceItem)choices.get(i)).value));
		}
		
		Intent intent = new Intent();
		String s = Utils.join(checkedOjects, "\n");
		intent.putExtra("RESULT_STRING", s);
		
		setResult(RESULT_OK, intent);
		finish();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
	    // The base class gets the first chance to handle the item. The cancel menu item finishes
	    // without calling setResult, leaving the activity's default RESULT_CANCELED.
	    if (super.onOptionsItemSelected(item))
	        return true;
	    
		switch (item.getItemId())
		{
			case R.id.okMenuItem:
				onOKButtonClick(null);
				break;
			case R.id.cancelMenuItem:
				finish();
				break;
			case android.R.id.home:
				finish();
				return true;
			default:
				return false;
		}
		
		return true;
	}
	
	@Override
	public boolean hasDrawer() {
		return false;
	}

}
