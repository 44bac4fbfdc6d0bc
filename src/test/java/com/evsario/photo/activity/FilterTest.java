/*
 * Checks that a tag filter set on FilterActivity narrows the all-media grid. shown opens the grid
 * from a given activity and returns its titles through AlbumsTest.titles. The test tags one of two
 * images and reads the grid. It then sets the tag filter through the filter screen's text field,
 * add button and confirm item, and reads the grid again.
 */
package com.evsario.photo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import com.evsario.photo.AppSettings;
import com.evsario.photo.ListOfSomethingLauncher;
import com.evsario.photo.R;
import com.evsario.photo.TestApp;
import java.util.ArrayList;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The filter picked on FilterActivity (kept in AppSettings.cameraSettings) narrows the media grid. */
@RunWith(RobolectricTestRunner.class)
public class FilterTest
{
	@Before
	public void setUp() throws Exception
	{
		TestApp.newProcess();
	}

	@After
	public void tearDown()
	{
		// the filter is a static of the process; later tests start unfiltered
		AppSettings.cameraSettings.reset();
	}

	/**
	 * Each call starts a new grid through ListOfSomethingLauncher.startAllMedia and follows the
	 * started activity, so the second call sees the filter set in between.
	 */
	static String shown(Activity from) throws Exception
	{
		ListOfSomethingLauncher.startAllMedia(from, 0);
		ListOfSomethingActivity grid = (ListOfSomethingActivity) TestApp.follow(from);
		TestApp.settle();
		return AlbumsTest.titles(grid);
	}

	@Test
	public void filterByTagNarrowsTheGrid() throws Exception
	{
		ArrayList items = TagsTest.images("beach.jpg", "city.jpg");
		ArrayList city = new ArrayList();
		// Only city.jpg gets the Holiday tag, so the filter should leave it alone in the grid.
		city.add(items.get(1));
		TagsTest.tag(city, "Holiday");
		Activity from = Robolectric.buildActivity(Activity.class).setup().get();
		assertEquals("beach.jpg,city.jpg", shown(from));

		// on the filter screen: the tag typed and added, then OK
		FilterActivity filter = Robolectric.buildActivity(FilterActivity.class).setup().get();
		((EditText) filter.findViewById(R.id.tagsEditText)).setText("Holiday");
		filter.findViewById(R.id.addTagImageView).performClick();
		shadowOf(filter).clickMenuItem(R.id.confirmMenuItem);
		assertTrue(filter.isFinishing());
		assertEquals("city.jpg", shown(from));
	}
}
