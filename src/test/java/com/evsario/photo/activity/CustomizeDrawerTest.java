/*
 * Drives drawer editing from start to finish. The first screen MainActivity starts raises the
 * edit-list context item, and the intent it starts for a result opens
 * CustomizeNavigationDrawerActivity. A checkbox click and a handle drag then change the visibility
 * and the order of the entries. After OK, the ids read from AppState.mediaScanner.items must show
 * the first entry moved to index 2. Once AppState.initialize runs again after TestApp.newProcess,
 * the same order and the unticked entry's hidden flag must come back.
 */
package com.evsario.photo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import com.evsario.photo.AppState;
import com.evsario.photo.NavigationItem;
import com.evsario.photo.R;
import com.evsario.photo.TestApp;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

/** The drawer's "edit list" screen reorders and hides drawer entries and keeps them. */
@RunWith(RobolectricTestRunner.class)
public class CustomizeDrawerTest
{
	@Before
	public void setUp() throws Exception
	{
		TestApp.newProcess();
		TestApp.twoFolders();
	}

	/**
	 * Reads the drawer's current order as the ids of AppState.mediaScanner.items, casting each
	 * element to NavigationItem; each call builds a new list, so a snapshot taken before editing
	 * does not change afterwards.
	 */
	private static List<Integer> drawerIds()
	{
		List<Integer> ids = new ArrayList<Integer>();
		for (Object o : AppState.mediaScanner.items)
			ids.add(((NavigationItem) o).id);
		return ids;
	}

	@Test
	public void editListReordersAndHidesDrawerEntriesAndKeepsThem() throws Exception
	{
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListOfSomethingActivity list = (ListOfSomethingActivity) TestApp.follow(main);
		list.onContextItemSelected(new RoboMenuItem(R.id.navDrawerEditListMenuItem));
		ShadowActivity.IntentForResult open = shadowOf(list).getNextStartedActivityForResult();
		assertEquals(8, open.requestCode);
		CustomizeNavigationDrawerActivity edit = Robolectric.buildActivity(CustomizeNavigationDrawerActivity.class, open.intent).setup().get();

		// Taken before any row is touched, so the expected order can be derived from it after OK.
		List<Integer> before = drawerIds();
		ListView rows = (ListView) edit.findViewById(R.id.listView);
		// The ListView has no row views until it is measured and laid out; getChildAt(0),
		// getChildAt(1) and getChildAt(2) below need those rows laid out within this 1080 by 1920
		// size.
		rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		rows.layout(0, 0, 1080, 1920);
		// untick the second entry, then drag the first entry by its handle onto the third row
		rows.getChildAt(1).findViewById(R.id.checkBox).performClick();
		View handle = rows.getChildAt(0).findViewById(R.id.drag_handle);
		int[] h = new int[2], l = new int[2];
		handle.getLocationInWindow(h);
		rows.getLocationInWindow(l);
		// Touch coordinates are relative to the ListView, so the handle's window position minus
		// the list's window position, plus half the handle's size, lands on the handle's centre;
		// for example a handle at window x 980 and width 60 in a list at x 0 gives 1010.
		ReorderListsTest.touch(rows, MotionEvent.ACTION_DOWN, h[0] - l[0] + handle.getWidth() / 2f, h[1] - l[1] + handle.getHeight() / 2f);
		View third = rows.getChildAt(2);
		// Released 10 px into the third row at its vertical middle, which is meant to drop the
		// dragged entry at index 2.
		ReorderListsTest.touch(rows, MotionEvent.ACTION_UP, third.getLeft() + 10, third.getTop() + third.getHeight() / 2f);

		shadowOf(edit).clickMenuItem(R.id.okMenuItem);
		assertTrue(edit.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
		List<Integer> expected = new ArrayList<Integer>(before);
		// Moves the first id to index 2: with ids [a, b, c, d], remove(0) leaves [b, c, d] and
		// add(2, a) gives [b, c, a, d].
		expected.add(2, expected.remove(0));
		assertEquals(expected, drawerIds());

		// the next start reads the same drawer back
		TestApp.newProcess();
		// The drawer is read again through AppState.initialize, as on a later start, so this
		// checks what OK kept rather than the list that was edited in place.
		AppState.initialize(RuntimeEnvironment.getApplication());
		assertEquals(expected, drawerIds());
		// The entry unticked earlier is found by its id, taken from index 1 of the snapshot made
		// before editing, and must load with visible false.
		for (Object o : AppState.mediaScanner.items)
			if (((NavigationItem) o).id == before.get(1))
				assertFalse(((NavigationItem) o).visible);
	}
}
