/*
 * Robolectric tests that keep a folder or a rating row as a drawer quick link or as a pinned
 * home-screen shortcut, then open it from there and check that the same pictures come back. Each
 * test starts a fresh process and seeds the database through BrowseData with folders A and B,
 * holding a1.jpg and a2.jpg, and b1.jpg. It then long-presses a row and taps a menu item through
 * TestApp. Quick links are checked in AppState.uiState.quickLinks and then tapped as drawer tiles.
 * Shortcuts are read back from ShortcutManager and their intent is launched into MainActivity,
 * which forwards to the list activity.
 */
package com.evsario.photo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ShortcutManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import com.evsario.photo.AppState;
import com.evsario.photo.QuickLinkRequest;
import com.evsario.photo.QuickLinksView;
import com.evsario.photo.R;
import com.evsario.photo.TestApp;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** A folder kept as a quick link or as a home-screen shortcut opens again from there. */
@RunWith(RobolectricTestRunner.class)
public class QuickLinksAndShortcutsTest
{
	@Before
	public void setUp() throws Exception
	{
		// Each test needs a fresh AppState, because quick links and settings are static and would
		// otherwise carry over from an earlier test.
		TestApp.newProcess();
		BrowseData.twoFoldersInDatabase();
		BrowseData.paid(false);
	}

	/** The folder list, with the folder named name long-pressed and the menu item tapped in the menu the press shows. */
	private static ListOfSomethingActivity pressOnFolder(String name, int menuItem) throws Exception
	{
		// MainActivity only forwards, so the list activity is taken from the intent it started.
		// settle() runs the queued work before the long press looks for the row.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListOfSomethingActivity list = (ListOfSomethingActivity) TestApp.follow(main);
		TestApp.settle();
		TestApp.tap(TestApp.longPress(list, name), menuItem);
		TestApp.settle();
		return list;
	}

	/**
	 * Walks the view tree depth-first and adds each QuickLinksView in child order, so into.get(0)
	 * is the first tile. The walk does not look inside a QuickLinksView it has already found.
	 */
	private static void collect(View v, List<QuickLinksView> into)
	{
		if (v instanceof QuickLinksView)
			into.add((QuickLinksView) v);
		else if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), into);
	}

	@Test
	public void quickLinkAddedFromListOpensFolderFromDrawer() throws Exception
	{
		ListOfSomethingActivity list = pressOnFolder("B", R.id.addToQuickLinksMenuItem);
		// The drawer's tiles are rebuilt from uiState here. Without this call the search below
		// would find no tile for the new link.
		list.refreshQuickLinks();
		TestApp.settle();
		assertEquals(1, AppState.uiState.quickLinks.size());
		QuickLinkRequest link = (QuickLinkRequest) AppState.uiState.quickLinks.get(0);
		// The link stores the folder's full path, for example <storage>/Pictures/B.
		assertEquals(new File(new File(TestApp.storage(), "Pictures"), "B").getPath(), link.path);

		List<QuickLinksView> tiles = new ArrayList<QuickLinksView>();
		collect(list.findViewById(R.id.quickLinks_linear_layout), tiles);
		QuickLinksView tile = tiles.get(0);
		// A down and an up 50 ms apart at (5,5), in the tile's own coordinates, form a tap inside
		// the tile.
		long t = SystemClock.uptimeMillis();
		tile.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		tile.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
		TestApp.settle();
		assertTrue(list.showingImages);
		assertEquals(Arrays.asList("b1.jpg"), SortFoldersTest.files(list));
	}

	@Test
	public void homeScreenShortcutReopensFolderThroughMain() throws Exception
	{
		ListOfSomethingActivity list = pressOnFolder("A", R.id.createShortcutMenuItem);
		// Creating a shortcut first shows a confirmation dialog. Only its positive button pins the
		// shortcut.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestApp.settle();
		// Robolectric's ShortcutManager records pinned shortcuts, so exactly one entry shows that
		// one confirmation pinned one shortcut.
		ShortcutManager shortcuts = RuntimeEnvironment.getApplication().getSystemService(ShortcutManager.class);
		assertEquals(1, shortcuts.getPinnedShortcuts().size());
		Intent fromHome = shortcuts.getPinnedShortcuts().get(0).getIntent();

		// Launching MainActivity with the shortcut's intent stands in for a tap on the home-screen
		// icon.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, fromHome).setup().get();
		ListOfSomethingActivity folder = (ListOfSomethingActivity) TestApp.follow(main);
		TestApp.settle();
		assertTrue(folder.showingImages);
		List<String> names = SortFoldersTest.files(folder);
		// Sorted so that only the set of files is checked, not the folder's sort order.
		java.util.Collections.sort(names);
		assertEquals(Arrays.asList("a1.jpg", "a2.jpg"), names);
	}

	/** A long press on a row of the drawer's Ratings list: its add to quick links and create shortcut keep the rating. */
	@Test
	public void ratingRowKeptAsQuickLinkAndShortcut() throws Exception
	{
		// Rates every image in a folder whose path ends in /A with 3 stars, so both a1.jpg and
		// a2.jpg carry the rating.
		AppState.storageHelper.setRating(AppState.storageHelper.queryImages("select * from Image where Folder like '%/A'", false), 3, false);
		ListOfSomethingActivity list = (ListOfSomethingActivity) TestApp.follow(Robolectric.buildActivity(MainActivity.class).setup().get());
		list.onNavItemClicked(5);
		TestApp.settle();
		String threeStars = list.getString(R.string.general_threeStars);
		TestApp.tap(TestApp.longPress(list, threeStars), R.id.addToQuickLinksMenuItem);
		list.refreshQuickLinks();
		TestApp.settle();
		assertEquals(1, AppState.uiState.quickLinks.size());
		QuickLinkRequest link = (QuickLinkRequest) AppState.uiState.quickLinks.get(0);
		// The kept link records the row's kind and, as its id, the rating 3 that was set above.
		assertEquals(4, link.kind);
		assertEquals(3, link.id);

		TestApp.tap(TestApp.longPress(list, threeStars), R.id.createShortcutMenuItem);
		TestApp.settle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestApp.settle();
		ShortcutManager shortcuts = RuntimeEnvironment.getApplication().getSystemService(ShortcutManager.class);
		// The first pinned shortcut's intent reopens the rated list, which must list both pictures
		// of A.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, shortcuts.getPinnedShortcuts().get(0).getIntent()).setup().get();
		ListOfSomethingActivity rated = (ListOfSomethingActivity) TestApp.follow(main);
		TestApp.settle();
		List<String> names = SortFoldersTest.files(rated);
		java.util.Collections.sort(names);
		assertEquals(Arrays.asList("a1.jpg", "a2.jpg"), names);
	}
}
