/*
 * Drives a cold start: a fresh process with two prepared storage folders, the main screen built
 * and followed to the screen it starts, then the services run. The list's items are gathered into
 * a title-to-count map so each folder's media count can be checked by name.
 */
package com.evsario.photo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import app.adapters.ListItem;
import com.evsario.photo.TestApp;
import java.util.HashMap;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The program starts, scans the storage and shows its folders with their counts. */
@RunWith(RobolectricTestRunner.class)
public class StartTest
{
	@Before
	public void setUp() throws Exception
	{
		TestApp.newProcess();
		TestApp.twoFolders();
	}

	@Test
	public void startScansStorageAndShowsFoldersWithCounts() throws Exception
	{
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Activity next = TestApp.follow(main);
		assertTrue(next instanceof ListOfSomethingActivity);
		// Queued services run before the items are read, so the counts checked below are those
		// after the storage scan.
		TestApp.runServices();
		ListOfSomethingActivity list = (ListOfSomethingActivity) next;
		Map<String, Integer> shown = new HashMap<String, Integer>();
		for (Object o : list.somethingList.items)
			shown.put(((ListItem) o).title, ((ListItem) o).imageCount);
		assertEquals(Integer.valueOf(2), shown.get("A"));
		assertEquals(Integer.valueOf(1), shown.get("B"));
	}
}
