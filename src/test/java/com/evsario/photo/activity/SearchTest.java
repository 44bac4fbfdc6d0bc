package com.evsario.photo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.widget.ExpandableListView;
import androidx.appcompat.widget.SearchView;
import app.gallery.SearchResultsAdapter;
import com.evsario.photo.R;
import com.evsario.photo.SearchActivity;
import com.evsario.photo.SearchFinderItem;
import com.evsario.photo.TestApp;
import java.util.ArrayList;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The search screen finds media by name and by tag and suggests earlier searches and tags. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest
{
	@Before
	public void setUp() throws Exception
	{
		TestApp.newProcess();
	}

	/** Types the query and submits it, then returns the result types and counts shown ("type:count,..."). */
	static String search(SearchActivity activity, String query) throws Exception
	{
		SearchView search = activity.findViewById(R.id.mainSearchView);
		search.setQuery(query, true);
		TestApp.settle();
		ExpandableListView list = activity.findViewById(R.id.searchResultsListView);
		SearchResultsAdapter adapter = (SearchResultsAdapter) list.getExpandableListAdapter();
		StringBuilder sb = new StringBuilder();
		for (Object o : adapter.items)
			sb.append(sb.length() > 0 ? "," : "").append(((SearchFinderItem) o).type).append(':').append(((SearchFinderItem) o).count);
		return sb.toString();
	}

	/** The suggestions the search view offers after a search for the typed text. */
	static String suggestions(SearchActivity activity, String typed) throws Exception
	{
		search(activity, typed);
		SearchView search = activity.findViewById(R.id.mainSearchView);
		Cursor c = search.getSuggestionsAdapter().getCursor();
		StringBuilder sb = new StringBuilder();
		while (c.moveToNext())
			sb.append(sb.length() > 0 ? "," : "").append(c.getString(1));
		return sb.toString();
	}

	/** The search screen, opened from the start screen's drawer search button. */
	static SearchActivity openSearch() throws Exception
	{
		ListOfSomethingActivity start = (ListOfSomethingActivity) TestApp.follow(Robolectric.buildActivity(MainActivity.class).setup().get());
		start.onClickSearchButton(null);
		SearchActivity activity = (SearchActivity) TestApp.follow(start);
		TestApp.settle();
		return activity;
	}

	@Test
	public void searchFindsByNameAndTagWithSuggestions() throws Exception
	{
		ArrayList items = TagsTest.images("beach.jpg", "city.jpg");
		ArrayList city = new ArrayList();
		city.add(items.get(1));
		TagsTest.tag(city, "Holiday");

		// the drawer's search button
		SearchActivity activity = openSearch();

		// by name: all fields and file name find beach.jpg only
		String byName = search(activity, "beach");
		assertTrue(byName, byName.startsWith("0:1,"));
		assertTrue(byName, byName.contains("2:1"));
		// by tag: the Holiday tag summary and the tag itself
		String byTag = search(activity, "holiday");
		assertTrue(byTag, byTag.contains("4:1"));
		assertTrue(byTag, byTag.contains("3:1"));
		// the tag's row shows its picture
		ExpandableListView list = activity.findViewById(R.id.searchResultsListView);
		for (Object o : ((SearchResultsAdapter) list.getExpandableListAdapter()).items)
			if (((SearchFinderItem) o).type == 3)
				assertEquals(((app.adapters.ThumbnailItem) city.get(0)).path, ((SearchFinderItem) o).image.thumbnailInfo.getSource());

		// opening the all-fields result keeps the search as a suggestion
		list.getExpandableListAdapter().getGroupView(0, false, null, list).performClick();
		assertEquals("holiday,Holiday", suggestions(activity, "hol"));
	}

	/** With a PIN set, switching the search to protected media asks for it first. */
	@Test
	public void protectedMediaSourceAsksForThePin() throws Exception
	{
		RuntimeEnvironment.getApplication().getSharedPreferences("preferences", 0).edit()
				.putString("currentPinPatternString", "1234").putBoolean("isUsingPin", true).commit();
		SearchActivity activity = openSearch();
		((android.widget.Spinner) activity.findViewById(R.id.dataSourceSpinner)).setSelection(1);
		TestApp.settle();
		assertTrue(activity.getSupportFragmentManager().findFragmentByTag("pinPatternDialog") != null);
	}
}
