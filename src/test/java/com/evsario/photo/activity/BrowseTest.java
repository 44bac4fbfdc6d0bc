package com.evsario.photo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.DatabaseUtils;
import android.graphics.Color;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;
import app.adapters.ListItem;
import app.adapters.ThumbnailItem;
import com.evsario.photo.AppState;
import com.evsario.photo.R;
import com.evsario.photo.TestApp;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The drawer switches between categories, and a folder opens into its media grid. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest
{
	private ListOfSomethingActivity list;

	@Before
	public void setUp() throws Exception
	{
		TestApp.newProcess();
		TestApp.twoFolders();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		list = (ListOfSomethingActivity) TestApp.follow(main);
		TestApp.runServices();
	}

	@Test
	public void drawerSwitchesCategoriesAndBack() throws Exception
	{
		int[] items = { 3, 4, 5, 6, 8, 1 };
		AppState.ViewCategory[] shown = { AppState.ViewCategory.ALBUMS, AppState.ViewCategory.TAGS, AppState.ViewCategory.RATINGS,
				AppState.ViewCategory.FAVORITES, AppState.ViewCategory.VIDEOS, AppState.ViewCategory.FOLDERS };
		for (int i = 0; i < items.length; i++)
		{
			list.onNavItemClicked(items[i]);
			TestApp.settle();
			assertEquals(shown[i], list.listMode);
		}
		assertEquals(2, list.somethingList.items.size());
	}

	@Test
	public void folderOpensIntoItsMediaGrid() throws Exception
	{
		ListItem folderA = null;
		for (Object o : list.somethingList.items)
			if ("A".equals(((ListItem) o).title))
				folderA = (ListItem) o;
		list.onItemClick(folderA);
		TestApp.settle();
		assertEquals(2, list.imagesList.visibleImages.size());
	}

	/** Opens the drawer entry's list, finds the row shown with the given name (the list draws subtitle) and opens it into its media grid. */
	private void openRow(int navItem, String name) throws Exception
	{
		list.onNavItemClicked(navItem);
		TestApp.settle();
		ListItem row = null;
		for (Object o : list.somethingList.items)
			if (name.equals(((ListItem) o).subtitle))
				row = (ListItem) o;
		assertTrue(name, row != null);
		list.onItemClick(row);
		TestApp.settle();
		assertEquals(2, list.imagesList.visibleImages.size());
	}

	@Test
	public void tagAndRatingRowsShowTheirNamesAndOpen() throws Exception
	{
		ArrayList a = AppState.storageHelper.queryImages("select * from Image where Folder like '%/A'", false);
		for (Object o : a)
			AppState.storageHelper.addTagToImage("Furry", ((ThumbnailItem) o).index, null);
		AppState.storageHelper.setRating(a, 3, false);
		openRow(4, "Furry");
		openRow(5, "General three Stars");
	}

	/** Runs the folder list's menu command if the menu shows it. */
	private void menuCommand(int id) throws Exception
	{
		list.onPrepareOptionsMenu(list.toolbar.getMenu());
		MenuItem item = list.toolbar.getMenu().findItem(id);
		assertTrue(item != null && item.isVisible());
		shadowOf(list).clickMenuItem(id);
		TestApp.runServices();
		TestApp.settle();
	}

	@Test
	public void hiddenFoldersHideAndShowFromTheMenu() throws Exception
	{
		// a folder holding .nomedia is scanned (the scan doesn't follow .nomedia by default) and marked hidden
		File hidden = new File(new File(TestApp.storage(), "Pictures"), "C");
		TestApp.jpeg(hidden, "c1.jpg", 32, 32, Color.BLACK);
		new File(hidden, ".nomedia").createNewFile();
		AppState.scanFolders(null);
		TestApp.runServices();
		TestApp.settle();
		assertTrue(SortFoldersTest.titles(list).contains("C"));

		menuCommand(R.id.hideHiddenFoldersMenuItem);
		assertFalse(SortFoldersTest.titles(list).contains("C"));
		assertEquals(2, SortFoldersTest.titles(list).size());

		menuCommand(R.id.showHiddenFoldersMenuItem);
		assertTrue(SortFoldersTest.titles(list).contains("C"));
	}

	/** A long press on a folder row shows the folder commands: rename, details, exclude and delete do their work. */
	@Test
	public void folderRowRenamedDetailedExcludedAndDeleted() throws Exception
	{
		SortFoldersTest.renameFolder(list, "A", "Trip");
		File trip = new File(TestApp.storage(), "Pictures/Trip");
		assertTrue(new File(trip, "a1.jpg").exists());
		assertEquals("[B, Trip]", new java.util.TreeSet<String>(SortFoldersTest.titles(list)).toString());

		// the details dialog: the folder's path and its two pictures, as the database holds them now
		TestApp.tap(TestApp.longPress(list, "Trip"), R.id.folderDetailsMenuItem);
		TestApp.settle();
		ListView details = ShadowDialog.getLatestDialog().findViewById(R.id.listView);
		assertEquals(trip.getPath(), ((TextView) details.getAdapter().getView(0, null, details).findViewById(R.id.fieldValueTextView)).getText());
		assertEquals("2", ((TextView) details.getAdapter().getView(1, null, details).findViewById(R.id.fieldValueTextView)).getText());

		TestApp.tap(TestApp.longPress(list, "B"), R.id.excludeFolderMenuItem);
		TestApp.runServices();
		TestApp.settle();
		assertEquals(Arrays.asList("Trip"), SortFoldersTest.titles(list));

		TestApp.tap(TestApp.longPress(list, "Trip"), R.id.deleteFolderMenuItem);
		TestApp.runServices();
		TestApp.settle();
		assertFalse(trip.exists());
		assertEquals(0, list.somethingList.items.size());
	}

	/** A folder row's hide puts a .nomedia file in the folder, so the scan marks its media hidden; its show takes it out. */
	@Test
	public void folderRowHiddenAndShownAgain() throws Exception
	{
		File b = new File(TestApp.storage(), "Pictures/B");
		TestApp.tap(TestApp.longPress(list, "B"), R.id.hideFolderMenuItem);
		TestApp.runServices();
		TestApp.settle();
		assertTrue(new File(b, ".nomedia").exists());
		assertEquals(1, DatabaseUtils.longForQuery(AppState.storageHelper.database, "select IsHiddenFile from Image where ImageName = 'b1.jpg'", null));

		TestApp.tap(TestApp.longPress(list, "B"), R.id.showFolderMenuItem);
		TestApp.runServices();
		TestApp.settle();
		assertFalse(new File(b, ".nomedia").exists());
		assertEquals(0, DatabaseUtils.longForQuery(AppState.storageHelper.database, "select IsHiddenFile from Image where ImageName = 'b1.jpg'", null));
	}
}
