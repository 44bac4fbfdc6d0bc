package com.evsario.photo.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.RadioButton;
import app.adapters.ListItem;
import com.evsario.photo.R;
import com.evsario.photo.TestApp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** J4: the sort menu's dialog orders the folder list by the chosen field and direction. */
@RunWith(RobolectricTestRunner.class)
public class SortFoldersTest
{
	@Before
	public void setUp() throws Exception
	{
		TestApp.newProcess();
		BrowseData.twoFoldersInDatabase();
	}

	private static List<String> titles(ListOfSomethingActivity list)
	{
		List<String> shown = new ArrayList<String>();
		for (Object o : list.somethingList.items)
			shown.add(((ListItem) o).title);
		return shown;
	}

	private static void sortByName(ListOfSomethingActivity list, int button) throws Exception
	{
		shadowOf(list).clickMenuItem(R.id.sortMenuItem);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((RadioButton) dialog.findViewById(R.id.sortByNameRadio)).setChecked(true);
		dialog.findViewById(button).performClick();
		TestApp.settle();
	}

	@Test
	public void sortDialogOrdersFoldersByName() throws Exception
	{
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListOfSomethingActivity list = (ListOfSomethingActivity) TestApp.follow(main);
		TestApp.settle();
		sortByName(list, R.id.descendingButton);
		assertEquals(Arrays.asList("B", "A"), titles(list));
		sortByName(list, R.id.ascendingButton);
		assertEquals(Arrays.asList("A", "B"), titles(list));
	}

	@Test
	public void sortDialogOrdersPicturesOfOpenFolderByName() throws Exception
	{
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListOfSomethingActivity list = (ListOfSomethingActivity) TestApp.follow(main);
		TestApp.settle();
		for (Object o : list.somethingList.items)
			if ("A".equals(((ListItem) o).subtitle))
				list.onItemClick((ListItem) o);
		TestApp.settle();
		sortByName(list, R.id.descendingButton);
		assertEquals(Arrays.asList("a2.jpg", "a1.jpg"), files(list));
		sortByName(list, R.id.ascendingButton);
		assertEquals(Arrays.asList("a1.jpg", "a2.jpg"), files(list));
	}

	private static List<String> files(ListOfSomethingActivity list)
	{
		List<String> shown = new ArrayList<String>();
		for (Object o : list.imagesList.visibleImages)
			shown.add(new java.io.File(((app.adapters.ThumbnailItem) o).path).getName());
		return shown;
	}
}
