package com.evsario.photo.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.RadioButton;
import app.adapters.ListItem;
import com.evsario.photo.AppGlobals;
import com.evsario.photo.AppSettings;
import com.evsario.photo.AppState;
import com.evsario.photo.R;
import com.evsario.photo.TestApp;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The sort menu's dialog orders the folder list by the chosen field and direction. */
@RunWith(RobolectricTestRunner.class)
public class SortFoldersTest
{
	@Before
	public void setUp() throws Exception
	{
		TestApp.newProcess();
		BrowseData.twoFoldersInDatabase();
	}

	/** The sort choices a test made go back to their defaults: the statics outlive the test. */
	@After
	public void tearDown() throws Exception
	{
		AppSettings.exifSortMode = AppSettings.SortMode.sbExifPhotoTakenDateModifiedDateDescending;
		AppSettings.isFlagR2Enabled = false;
		AppSettings.slideshowMode = 1;
		forgetFolderIndex();
	}

	/** The custom order the program read once in this process, forgotten as a new process would. */
	private static void forgetFolderIndex() throws Exception
	{
		java.lang.reflect.Field loaded = app.data.FolderIndex.class.getDeclaredField("indexLoaded");
		loaded.setAccessible(true);
		loaded.setBoolean(null, false);
	}

	/** A folder at each path under the storage, with one picture in the database, as the scan adds it. */
	private static void addFolders(String... paths) throws Exception
	{
		for (String path : paths)
		{
			File f = TestApp.jpeg(new File(TestApp.storage(), path), "p.jpg", 32, 32, Color.GRAY);
			AppGlobals.databaseHelper.insertImage(f.getPath(), f.getParent(), f.getName(), 0, 0, f.length(), f.lastModified(), 0, 0);
		}
	}

	static List<String> titles(ListOfSomethingActivity list)
	{
		List<String> shown = new ArrayList<String>();
		for (Object o : list.somethingList.items)
			shown.add(((ListItem) o).title);
		return shown;
	}

	private static void sortByName(ListOfSomethingActivity list, int button) throws Exception
	{
		sortBy(list, R.id.sortByNameRadio, button);
	}

	private static void sortBy(ListOfSomethingActivity list, int radio, int button) throws Exception
	{
		shadowOf(list).clickMenuItem(R.id.sortMenuItem);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((RadioButton) dialog.findViewById(radio)).setChecked(true);
		dialog.findViewById(button).performClick();
		TestApp.settle();
	}

	private static ListOfSomethingActivity openFolders() throws Exception
	{
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListOfSomethingActivity list = (ListOfSomethingActivity) TestApp.follow(main);
		TestApp.settle();
		return list;
	}

	/** Custom order from the sort dialog; B dragged onto A and saved stays first, also after a restart. */
	@Test
	public void customOrderKeepsDraggedFolderFirst() throws Exception
	{
		ListOfSomethingActivity list = openFolders();
		// the grid view, where A and B stand side by side, so the drag below goes sideways from B to A
		changeView(list, R.id.viewGridMenuItem);
		sortBy(list, R.id.sortCustomRadio, R.id.ascendingButton);
		assertEquals(Arrays.asList("A", "B"), titles(list));
		assertEquals(ListOfSomethingActivity.ActionModeType.amtCustomSort, list.actionModeType);

		// drawn as the screen draws it, with a reorder handle on each folder
		list.somethingList.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(320, 480, android.graphics.Bitmap.Config.ARGB_8888)));
		ListItem a = (ListItem) list.somethingList.items.get(0);
		ListItem b = (ListItem) list.somethingList.items.get(1);
		long t = SystemClock.uptimeMillis();
		list.somethingList.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, b.clipRect.centerX(), b.clipRect.centerY(), 0));
		// a finger drawn from B's handle to A's
		for (int i = 1; i <= 5; i++)
			list.somethingList.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, b.clipRect.centerX() + (a.clipRect.centerX() - b.clipRect.centerX()) * i / 5, b.clipRect.centerY(), 0));
		list.somethingList.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, a.clipRect.centerX(), a.clipRect.centerY(), 0));
		list.actionMode.getMenu().performIdentifierAction(R.id.saveFoldersCustomSortOrderMenuItem, 0);
		TestApp.settle();
		assertEquals(Arrays.asList("B", "A"), titles(list));
		assertEquals(Arrays.asList("folder:" + b.folderPath, "folder:" + a.folderPath), AppGlobals.databaseHelper.getFoldersCustomOrder());

		// a new process: the sort choice comes back from the settings, the order from the database
		AppSettings.exifSortMode = AppSettings.SortMode.sbNameAscending;
		forgetFolderIndex();
		AppState.reloadSettings();
		assertEquals(Arrays.asList("B", "A"), titles(openFolders()));
	}

	/** Put Folder On Top from a long press on Zoo lists it first, also after a restart and renamed; Cancel Folder On Top sorts it back by name. */
	@Test
	public void folderPutOnTopStaysFirst() throws Exception
	{
		addFolders("Pictures/Home", "Pictures/Walk", "Pictures/Zoo");
		ListOfSomethingActivity list = openFolders();
		sortByName(list, R.id.ascendingButton);
		TestApp.tap(TestApp.longPress(list, "Zoo"), R.id.putFolderOnTopMenuItem);
		TestApp.settle();
		assertEquals(Arrays.asList("Zoo", "A", "B", "Home", "Walk"), titles(list));

		TestApp.newProcess();
		list = openFolders();
		assertEquals(Arrays.asList("Zoo", "A", "B", "Home", "Walk"), titles(list));

		renameFolder(list, "Zoo", "Park");
		assertEquals(Arrays.asList("Park", "A", "B", "Home", "Walk"), titles(list));

		TestApp.tap(TestApp.longPress(list, "Park"), R.id.cancelFolderOnTopMenuItem);
		TestApp.settle();
		assertEquals(Arrays.asList("A", "B", "Home", "Park", "Walk"), titles(list));
	}

	/** On a fresh start, Put Folder On Top on the last folder lists it first; a picture deleted in the viewer leaves it there, also after a new start. */
	@Test
	public void folderPutOnTopFromStartOutlivesViewerDelete() throws Exception
	{
		ListOfSomethingActivity list = openFolders();
		String last = titles(list).get(1);
		TestApp.tap(TestApp.longPress(list, last), R.id.putFolderOnTopMenuItem);
		TestApp.settle();
		assertEquals(last, titles(list).get(0));

		// a picture of A opened by a tap on it, then deleted in the viewer (no confirmation is asked by default)
		openFolder(list, "A");
		android.graphics.Rect r = ((app.adapters.ThumbnailItem) list.imagesList.visibleImages.get(0)).drawRect;
		ReorderListsTest.touch(list.imagesList, MotionEvent.ACTION_DOWN, r.centerX(), r.centerY());
		ReorderListsTest.touch(list.imagesList, MotionEvent.ACTION_UP, r.centerX(), r.centerY());
		TestApp.settle();
		ViewImageActivityNew viewer = (ViewImageActivityNew) TestApp.follow(list);
		shadowOf(viewer).clickMenuItem(R.id.deleteMenuItem);
		TestApp.runServices();
		assertEquals(1, new File(TestApp.storage(), "Pictures/A").list().length);

		assertEquals(last, titles(openFolders()).get(0));
		TestApp.newProcess();
		assertEquals(last, titles(openFolders()).get(0));
	}

	/** Sort By Name orders folders under different parents by their names, Sort Full Path by their paths, both ways; the tags list sorts by name too. */
	@Test
	public void nameSortsByNameAndFullPathByPath() throws Exception
	{
		addFolders("DCIM/Zoo", "Movies/Mango", "Pictures/Apple");
		ListOfSomethingActivity list = openFolders();
		sortByName(list, R.id.ascendingButton);
		assertEquals(Arrays.asList("A", "Apple", "B", "Mango", "Zoo"), titles(list));
		sortByName(list, R.id.descendingButton);
		assertEquals(Arrays.asList("Zoo", "Mango", "B", "Apple", "A"), titles(list));
		sortBy(list, R.id.sortFullPathRadio, R.id.ascendingButton);
		assertEquals(Arrays.asList("Zoo", "Mango", "A", "Apple", "B"), titles(list));
		sortBy(list, R.id.sortFullPathRadio, R.id.descendingButton);
		assertEquals(Arrays.asList("B", "Apple", "A", "Mango", "Zoo"), titles(list));

		for (Object o : TagsTest.images("beach.jpg"))
			for (String tag : new String[] { "Holiday", "Sea" })
				AppState.storageHelper.addTagToImage(tag, ((app.adapters.ThumbnailItem) o).index, null);
		list.onNavItemClicked(4);
		TestApp.settle();
		sortByName(list, R.id.descendingButton);
		assertEquals(Arrays.asList("Sea", "Holiday"), titles(list));
		sortByName(list, R.id.ascendingButton);
		assertEquals(Arrays.asList("Holiday", "Sea"), titles(list));
	}

	/** A long press on the folder row, its rename command, and the new name typed into the dialog and confirmed. */
	static void renameFolder(ListOfSomethingActivity list, String name, String newName) throws Exception
	{
		TestApp.tap(TestApp.longPress(list, name), R.id.renameFolderMenuItem);
		TestApp.settle();
		AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) rename.findViewById(R.id.inputEditText)).setText(newName);
		rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestApp.settle();
	}

	/** Taps "Change View" in the list's toolbar, where a phone's width puts it in the overflow, and picks the choice from the menu it opens. */
	static void changeView(ListOfSomethingActivity list, int choice) throws Exception
	{
		android.view.ViewGroup bar = (android.view.ViewGroup) list.toolbar.getChildAt(list.toolbar.getChildCount() - 1);
		bar.getChildAt(bar.getChildCount() - 1).performClick();
		ReorderListsTest.pickFromPopup(R.id.changeViewMenuItem);
		ReorderListsTest.pickFromPopup(choice);
		TestApp.settle();
	}

	/** "Change View" on each list offers grid and list; on the folders the grid puts A and B side by side, the list one under the other. */
	@Test
	public void changeViewRedrawsTheListInTheChosenLayout() throws Exception
	{
		ListOfSomethingActivity list = openFolders();
		android.graphics.Canvas canvas = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(320, 480, android.graphics.Bitmap.Config.ARGB_8888));
		for (int choice : new int[] { R.id.viewGridMenuItem, R.id.viewListMenuItem })
		{
			changeView(list, choice);
			list.somethingList.draw(canvas);
			ListItem a = (ListItem) list.somethingList.items.get(0), b = (ListItem) list.somethingList.items.get(1);
			assertEquals(choice == R.id.viewGridMenuItem, a.currentRect.top == b.currentRect.top);
		}
		// the albums, tags and ratings lists from the drawer, then the protected folders' list
		for (int navItem : new int[] { 3, 4, 5, 0 })
		{
			if (navItem > 0)
				list.onNavItemClicked(navItem);
			else
				com.evsario.photo.ListOfSomethingLauncher.startProtectedFolders(list, 0);
			TestApp.settle();
			list = navItem > 0 ? list : (ListOfSomethingActivity) TestApp.follow(list);
			changeView(list, R.id.viewGridMenuItem);
			assertEquals(3, AppSettings.slideshowMode);
			changeView(list, R.id.viewListMenuItem);
			assertEquals(1, AppSettings.slideshowMode);
		}
	}

	/** With the build's collated sorting (flag R2) names sort naturally, img2 before img10. */
	@Test
	public void nameSortIsNatural() throws Exception
	{
		addFolders("Pictures/img10", "Pictures/img2");
		AppSettings.isFlagR2Enabled = true;
		ListOfSomethingActivity list = openFolders();
		sortByName(list, R.id.ascendingButton);
		assertEquals(Arrays.asList("A", "B", "img2", "img10"), titles(list));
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
		openFolder(list, "A");
		sortByName(list, R.id.descendingButton);
		assertEquals(Arrays.asList("a2.jpg", "a1.jpg"), files(list));
		sortByName(list, R.id.ascendingButton);
		assertEquals(Arrays.asList("a1.jpg", "a2.jpg"), files(list));
	}

	/** The folder named name opened from the folder list, as a tap on its row opens it. */
	public static void openFolder(ListOfSomethingActivity list, String name) throws Exception
	{
		for (Object o : list.somethingList.items)
			if (name.equals(((ListItem) o).subtitle))
				list.onItemClick((ListItem) o);
		TestApp.settle();
	}

	/** The file names of the media the list shows, in its order. */
	public static List<String> files(ListOfSomethingActivity list)
	{
		List<String> shown = new ArrayList<String>();
		for (Object o : list.imagesList.visibleImages)
			shown.add(new java.io.File(((app.adapters.ThumbnailItem) o).path).getName());
		return shown;
	}
}
