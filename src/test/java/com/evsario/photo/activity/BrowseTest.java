package com.evsario.photo.activity;

import static org.junit.Assert.assertEquals;

import app.adapters.ListItem;
import com.evsario.photo.AppState;
import com.evsario.photo.TestApp;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J2: the drawer switches between categories, and a folder opens into its media grid. */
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
}
