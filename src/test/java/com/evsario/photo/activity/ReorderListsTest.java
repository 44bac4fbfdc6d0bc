/*
 * Robolectric tests that drive the drag-to-reorder lists by touch and check that the new order is
 * saved. One test covers the quick links in CustomizeBookmarksActivity; the other covers a
 * toolbar's items in EditToolbarAndMenuItemsActivity. dragFirstOntoThird lays the RecyclerView out
 * at a fixed screen size and moves the first row's handle onto the third row in small steps. Each
 * test then compares live state with the expected list, and compares again after the data is
 * reloaded. pickFromPopup finds the open popup's list through WindowManagerGlobal and is also used
 * by other tests.
 */
package com.evsario.photo.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import androidx.recyclerview.widget.RecyclerView;
import com.evsario.photo.AppState;
import com.evsario.photo.QuickLinkRequest;
import com.evsario.photo.R;
import com.evsario.photo.TestApp;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

/** The drag lists reorder quick links and toolbar items and keep the order. */
@RunWith(RobolectricTestRunner.class)
public class ReorderListsTest
{
	@Before
	public void setUp() throws Exception
	{
		TestApp.newProcess();
		BrowseData.twoFoldersInDatabase();
		BrowseData.paid(true);
	}

	/**
	 * Down time and event time are the same. The event is recycled after dispatch because it is
	 * not used again.
	 */
	static void touch(View v, int action, float x, float y)
	{
		long t = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	private static void layout(View v)
	{
		// Measures and lays out at an exact 1080×1920, so the RecyclerView creates and positions
		// its rows even in a test without a real window.
		v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		v.layout(0, 0, 1080, 1920);
	}

	/** Drags the first row by its handle onto the third row and lets go. */
	private static void dragFirstOntoThird(RecyclerView rows, int handleId) throws Exception
	{
		layout(rows);
		View handle = rows.getChildAt(0).findViewById(handleId);
		// The touch starts at the centre of the handle, so the drag is recognised as a handle
		// drag.
		float x = handle.getLeft() + handle.getWidth() / 2f, y = handle.getTop() + handle.getHeight() / 2f;
		touch(rows, MotionEvent.ACTION_DOWN, x, y);
		View third = rows.getChildAt(2);
		for (int i = 1; i <= 10; i++)
		{
			// Ten steps move from the handle to 5 px above the third row's bottom. For example,
			// with y = 60 and a bottom of 500 the target is 495, and step 5 is at 60 + 435 × 5/10
			// = 277.5. A relayout after each step lets the list move its rows while the drag is in
			// progress.
			touch(rows, MotionEvent.ACTION_MOVE, x, y + (third.getBottom() - 5 - y) * i / 10f);
			layout(rows);
		}
		touch(rows, MotionEvent.ACTION_UP, x, third.getBottom() - 5);
		// the row settles back with an animation; the drop is reported when it ends
		org.robolectric.shadows.ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
		layout(rows);
	}

	/**
	 * Reads the in-memory quick links in their current order as paths.
	 */
	private static List<String> linkPaths()
	{
		List<String> paths = new ArrayList<String>();
		for (Object o : AppState.uiState.quickLinks)
			paths.add(((QuickLinkRequest) o).path);
		return paths;
	}

	@Test
	public void bookmarksScreenReordersQuickLinksAndSavesTheOrder() throws Exception
	{
		File pictures = new File(TestApp.storage(), "Pictures");
		for (String name : new String[] {"A", "B", "C"})
			AppState.database.addQuickLink(1, new File(pictures, name).getPath(), 0, null);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListOfSomethingActivity list = (ListOfSomethingActivity) TestApp.follow(main);
		list.onContextItemSelected(new RoboMenuItem(R.id.customizeQuickLinksMenuItem));
		// Customizing the quick links starts the editor for a result with request code 1010. The
		// editor is built from that same intent.
		ShadowActivity.IntentForResult open = shadowOf(list).getNextStartedActivityForResult();
		assertEquals(1010, open.requestCode);
		CustomizeBookmarksActivity edit = Robolectric.buildActivity(CustomizeBookmarksActivity.class, open.intent).setup().get();
		TestApp.settle();
		List<String> expected = linkPaths();
		assertEquals(3, expected.size());

		RecyclerView rows = (RecyclerView) edit.findViewById(R.id.mainRecyclerView);
		dragFirstOntoThird(rows, R.id.dragIcon);
		// Moving the first entry to index 2 mirrors the drag: [A, B, C] becomes [B, C] after the
		// removal, then [B, C, A].
		expected.add(2, expected.remove(0));
		assertEquals(expected, linkPaths());

		// the order comes back from the database
		AppState.database.loadQuickLinks();
		assertEquals(expected, linkPaths());
	}

	private static List<Integer> itemIds(int menuId)
	{
		List<Integer> ids = new ArrayList<Integer>();
		// Reads the item ids of the menu with this type, in their stored order.
		for (menu.MenuItemModel item : app.data.MenuConfig.getMenuByType(menuId).items)
			ids.add(item.id);
		return ids;
	}

	/** Opens the editor row's visibility popup and picks the popup's item choice. */
	private static void pickVisibility(View row, int choice) throws Exception
	{
		row.findViewById(R.id.visibilityStatusImageView).performClick();
		pickFromPopup(choice);
	}

	/** Picks the item choice from the popup menu open on top. */
	static void pickFromPopup(int choice) throws Exception
	{
		org.robolectric.shadows.ShadowLooper.idleMainLooper();
		android.widget.ListView popup = null;
		// The popup lives in its own window, so the check goes through every root view
		// WindowManagerGlobal holds. The last root that contains a list is taken as the popup on
		// top.
		java.lang.reflect.Field views = Class.forName("android.view.WindowManagerGlobal").getDeclaredField("mViews");
		views.setAccessible(true);
		for (Object root : (List<?>) views.get(org.robolectric.util.ReflectionHelpers.callStaticMethod(Class.forName("android.view.WindowManagerGlobal"), "getInstance")))
			popup = HierarchicalFoldersTest.findList((View) root) != null ? HierarchicalFoldersTest.findList((View) root) : popup;
		// Clicks every row whose item id equals choice. A choice that matches no row leaves the
		// popup without a click.
		for (int i = 0; i < popup.getAdapter().getCount(); i++)
			// a submenu's title heads its list as a row without an item
			if (popup.getAdapter().getItem(i) != null && ((android.view.MenuItem) popup.getAdapter().getItem(i)).getItemId() == choice)
				popup.performItemClick(null, i, 0);
		org.robolectric.shadows.ShadowLooper.idleMainLooper();
	}

	@Test
	public void toolbarEditorHidesAndReordersAnItemAndSavesIt() throws Exception
	{
		// the image viewer's bottom toolbar, as the settings screen opens it
		int menuId = 10;
		Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), EditToolbarAndMenuItemsActivity.class);
		intent.putExtra("menuId", menuId);
		ActivityController<EditToolbarAndMenuItemsActivity> c = Robolectric.buildActivity(EditToolbarAndMenuItemsActivity.class, intent).setup();
		EditToolbarAndMenuItemsActivity edit = c.get();
		List<Integer> before = itemIds(menuId);

		RecyclerView rows = (RecyclerView) edit.findViewById(R.id.mainRecyclerView);
		// Laid out first, so row 1 exists to be tapped.
		layout(rows);
		// hide the second item through its visibility popup
		int hidden = before.get(1);
		pickVisibility(rows.getChildAt(1), R.id.hideMenuItem);
		dragFirstOntoThird(rows, R.id.drag_icon);
		// The editor is taken through pause, stop and destroy before the stored menu is read, as
		// when the user leaves the screen.
		c.pause().stop().destroy();

		List<Integer> expected = new ArrayList<Integer>(before);
		expected.add(2, expected.remove(0));
		// Only the first item moves; hiding the second item does not change the order.
		assertEquals(expected, itemIds(menuId));
		// the next start reads the saved order back (a new process has no cached menu)
		TestApp.newProcess();
		// Builds AppState again after the fresh process, so the menu is read from storage.
		AppState.initialize(org.robolectric.RuntimeEnvironment.getApplication());
		assertEquals(expected, itemIds(menuId));
		// Exactly one item must carry the hidden id together with type 3, which shows the hide
		// choice was saved with it.
		int hiddenItems = 0;
		for (menu.MenuItemModel item : app.data.MenuConfig.getMenuByType(menuId).items)
			if (item.id == hidden && item.type == 3)
				hiddenItems++;
		assertEquals(1, hiddenItems);
	}
}
