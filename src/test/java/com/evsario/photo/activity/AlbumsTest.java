package com.evsario.photo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcel;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import app.adapters.ThumbnailItem;
import app.billing.PurchaseCache;
import app.zaltedex.DateCondition;
import app.zaltedex.FilterItem;
import app.zaltedex.OperatorItem;
import com.evsario.photo.AppState;
import com.evsario.photo.R;
import com.evsario.photo.TestApp;
import java.util.ArrayList;
import java.util.Collections;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** A smart album made on its screens lists the media that match all its criteria. */
@RunWith(RobolectricTestRunner.class)
public class AlbumsTest
{
	@Before
	public void setUp() throws Exception
	{
		TestApp.newProcess();
	}

	@After
	public void tearDown()
	{
		// the purchase set by a test is a static of the process: later tests start unpaid
		if (AppState.appContext != null)
			PurchaseCache.clear();
	}

	static void select(Spinner spinner, boolean operator, Object wanted)
	{
		for (int i = 0; i < spinner.getAdapter().getCount(); i++)
		{
			Object item = spinner.getAdapter().getItem(i);
			if (operator ? ((OperatorItem) item).code == (Integer) wanted : ((FilterItem) item).type.name().equals(wanted))
			{
				spinner.setSelection(i);
				shadowOf(android.os.Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("no " + wanted);
	}

	/** Adds a condition on the criteria screen: its type, its operator (by code) and the text typed. */
	static void addCondition(EditZalteDexActivity edit, String type, int operatorSpinner, int operator, int textBox, String text) throws Exception
	{
		edit.findViewById(R.id.addNewConditionButton).performClick();
		Intent started = shadowOf(edit).getNextStartedActivityForResult().intent;
		EditZalteDexCriteriaActivity criteria = Robolectric.buildActivity(EditZalteDexCriteriaActivity.class, started).setup().get();
		select((Spinner) criteria.findViewById(R.id.itemTypeSpinner), false, type);
		select((Spinner) criteria.findViewById(operatorSpinner), true, operator);
		((EditText) criteria.findViewById(textBox)).setText(text);
		shadowOf(criteria).clickMenuItem(R.id.okMenuItem);
		shadowOf(edit).receiveResult(started, shadowOf(criteria).getResultCode(), shadowOf(criteria).getResultIntent());
	}

	/** The titles of the media the grid shows, sorted, joined by commas. */
	static String titles(ListOfSomethingActivity grid)
	{
		ArrayList<String> names = new ArrayList<String>();
		for (Object o : grid.imagesList.visibleImages)
			names.add(((ThumbnailItem) o).title);
		Collections.sort(names);
		return String.join(",", names);
	}

	public static ListOfSomethingActivity grid(boolean allMedia, int albumId) throws Exception
	{
		Activity from = Robolectric.buildActivity(Activity.class).setup().get();
		if (allMedia)
			com.evsario.photo.ListOfSomethingLauncher.startAllMedia(from, 0);
		else
			com.evsario.photo.ListOfSomethingLauncher.startAlbumQuickLink(from, 0, albumId, "Album", false);
		ListOfSomethingActivity grid = (ListOfSomethingActivity) TestApp.follow(from);
		TestApp.settle();
		return grid;
	}

	/** Selects the named media in the grid as a finger does: a long press while none is selected, else a tap (which drops a selected one). */
	public static void select(ListOfSomethingActivity grid, String name)
	{
		for (Object o : grid.imagesList.visibleImages)
			if (((ThumbnailItem) o).title.equals(name))
			{
				android.graphics.Rect r = ((ThumbnailItem) o).drawRect;
				ReorderListsTest.touch(grid.imagesList, android.view.MotionEvent.ACTION_DOWN, r.centerX(), r.centerY() - grid.imagesList.getScrollY());
				if (grid.actionMode == null)
					org.robolectric.shadows.ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
				ReorderListsTest.touch(grid.imagesList, android.view.MotionEvent.ACTION_UP, r.centerX(), r.centerY() - grid.imagesList.getScrollY());
			}
	}

	/** Runs a command of the selected-media menus, as the grid shows them by default, on the grid's selection. */
	public static void run(ListOfSomethingActivity grid, int command) throws Exception
	{
		TestApp.tap(grid.actionMode.getMenu(), command);
	}

	/** Runs the command, then picks the entry with the given title from the menu it opens on the grid. */
	static void pick(ListOfSomethingActivity grid, int command, String title) throws Exception
	{
		run(grid, command);
		ListView entries = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < entries.getAdapter().getCount(); i++)
			if (((MenuItem) entries.getAdapter().getItem(i)).getTitle().toString().equals(title))
			{
				entries.performItemClick(null, i, 0);
				shadowOf(android.os.Looper.getMainLooper()).idle();
				return;
			}
		throw new AssertionError("no " + title);
	}

	static String albumMedia(String album)
	{
		Cursor c = AppState.storageHelper.database.rawQuery("select Image.ImageName from Image, ImageAlbum, Album where Image._ID = ImageAlbum.ImageId and ImageAlbum.AlbumId = Album._ID and Album.AlbumName = ? order by Image.ImageName", new String[] {album});
		StringBuilder sb = new StringBuilder();
		while (c.moveToNext())
			sb.append(sb.length() > 0 ? "," : "").append(c.getString(0));
		c.close();
		return sb.toString();
	}

	@Test
	public void albumCreatedFilledAndEmptiedFromTheGrid() throws Exception
	{
		TagsTest.images("beach.jpg", "city.jpg");
		ListOfSomethingActivity all = grid(true, 0);
		// "add to album" on the selection, then the album menu's "new album" entry
		select(all, "beach.jpg");
		pick(all, R.id.addImagesToAlbumMenuItem, all.getString(R.string.newAlbumDialog_newAlbum));
		android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.albumNameEditText)).setText("Trip");
		dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("beach.jpg", albumMedia("Trip"));

		// add city.jpg to the existing album, the album menu's entry "Trip"; a tap drops beach.jpg from the selection
		select(all, "beach.jpg");
		select(all, "city.jpg");
		pick(all, R.id.addImagesToAlbumMenuItem, "Trip");
		assertEquals("beach.jpg,city.jpg", albumMedia("Trip"));

		Cursor c = AppState.storageHelper.database.rawQuery("select _ID from Album where AlbumName='Trip'", null);
		c.moveToFirst();
		int albumId = c.getInt(0);
		c.close();

		// the album's grid shows both; removing beach.jpg there leaves city.jpg
		ListOfSomethingActivity album = grid(false, albumId);
		assertEquals(2, album.imagesList.visibleImages.size());
		select(album, "beach.jpg");
		run(album, R.id.removeImageFromAlbumMenuItem);
		assertEquals("city.jpg", albumMedia("Trip"));

		// the albums list: a long press on the album, its edit renames it, then its delete
		Activity from = Robolectric.buildActivity(Activity.class).setup().get();
		com.evsario.photo.ListOfSomethingLauncher.startAlbums(from, 0);
		ListOfSomethingActivity albums = (ListOfSomethingActivity) TestApp.follow(from);
		TestApp.settle();
		TestApp.tap(TestApp.longPress(albums, "Trip"), R.id.editAlbumMenuItem);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.albumNameEditText)).setText("Journey");
		dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("city.jpg", albumMedia("Journey"));
		TestApp.settle();
		// an edit whose name is cleared renames nothing, as a new album with no name is not made
		TestApp.tap(TestApp.longPress(albums, "Journey"), R.id.editAlbumMenuItem);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.albumNameEditText)).setText("");
		dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("city.jpg", albumMedia("Journey"));
		TestApp.settle();
		TestApp.tap(TestApp.longPress(albums, "Journey"), R.id.deleteAlbumMenuItem);
		Cursor left = AppState.storageHelper.database.rawQuery("select count(*) from Album", null);
		left.moveToFirst();
		assertEquals(0, left.getInt(0));
		left.close();
	}

	/** The albums list is left (home) while an album's edit dialog is open: the saved state, the album the dialog holds included, goes into a parcel. */
	@Test
	public void albumEditDialogStateIsSavedWhenTheListIsLeft() throws Exception
	{
		AppState.initialize(RuntimeEnvironment.getApplication());
		AppState.storageHelper.insertAlbum("Trip", 0, "", 0, 0);
		Activity from = Robolectric.buildActivity(Activity.class).setup().get();
		com.evsario.photo.ListOfSomethingLauncher.startAlbums(from, 0);
		ActivityController<ListOfSomethingActivity> albums = Robolectric.buildActivity(ListOfSomethingActivity.class, shadowOf(from).getNextStartedActivity()).setup();
		TestApp.settle();
		TestApp.tap(TestApp.longPress(albums.get(), "Trip"), R.id.editAlbumMenuItem);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Bundle state = new Bundle();
		albums.pause().saveInstanceState(state).stop();
		Parcel parcel = Parcel.obtain();
		state.writeToParcel(parcel, 0);
		assertTrue(parcel.dataSize() > 0);
		parcel.recycle();
	}

	/** The albums list's "new smart album" menu item. */
	static EditZalteDexActivity newSmartAlbum() throws Exception
	{
		Activity from = Robolectric.buildActivity(Activity.class).setup().get();
		com.evsario.photo.ListOfSomethingLauncher.startAlbums(from, 0);
		ListOfSomethingActivity albums = (ListOfSomethingActivity) TestApp.follow(from);
		assertTrue(albums.toolbar.getMenu().findItem(R.id.newZalteDexMenuItem).isVisible());
		shadowOf(albums).clickMenuItem(R.id.newZalteDexMenuItem);
		return (EditZalteDexActivity) TestApp.follow(albums);
	}

	@Test
	public void smartAlbumWithTwoCriteriaListsMatchingMedia() throws Exception
	{
		ArrayList items = TagsTest.images("beach.jpg", "city.jpg", "city2.jpg");
		ArrayList tagged = new ArrayList();
		tagged.add(items.get(0));
		tagged.add(items.get(1));
		TagsTest.tag(tagged, "Holiday");
		// the file-name condition is not free: paid, as the billing cache stores a purchase
		BrowseData.paid(true);

		EditZalteDexActivity edit = newSmartAlbum();
		addCondition(edit, "Tag", R.id.tagOperatorsSpinner, 9, R.id.tagEditBox, "Holiday");
		addCondition(edit, "FileName", R.id.fileNameOperatorsSpinner, 9, R.id.fileNameEditText, "city");
		((EditText) edit.findViewById(R.id.albumNameEdit)).setText("City holidays");
		shadowOf(edit).clickMenuItem(R.id.okMenuItem);

		Cursor c = AppState.storageHelper.database.rawQuery("select _ID from Album where AlbumName=? and IsZalteDex=1", new String[] {"City holidays"});
		c.moveToFirst();
		int albumId = c.getInt(0);
		c.close();
		assertEquals("city.jpg", titles(grid(false, albumId)));
	}

	/** Text with "&" typed into a smart album's conditions is saved and read back: the album lists only the matching media. */
	@Test
	public void smartAlbumCriteriaWithAmpersandListMatchingMedia() throws Exception
	{
		ArrayList items = TagsTest.images("b&w.jpg", "b&w2.jpg", "city.jpg");
		ArrayList tagged = new ArrayList();
		tagged.add(items.get(0));
		tagged.add(items.get(2));
		TagsTest.tag(tagged, "R&D");
		BrowseData.paid(true);

		EditZalteDexActivity edit = newSmartAlbum();
		addCondition(edit, "Tag", R.id.tagOperatorsSpinner, 9, R.id.tagEditBox, "R&D");
		addCondition(edit, "FileName", R.id.fileNameOperatorsSpinner, 9, R.id.fileNameEditText, "b&w");
		((EditText) edit.findViewById(R.id.albumNameEdit)).setText("Lab");
		shadowOf(edit).clickMenuItem(R.id.okMenuItem);

		Cursor c = AppState.storageHelper.database.rawQuery("select _ID from Album where AlbumName=? and IsZalteDex=1", new String[] {"Lab"});
		c.moveToFirst();
		int albumId = c.getInt(0);
		c.close();
		assertEquals("b&w.jpg", titles(grid(false, albumId)));
	}

	@Test
	public void paidConditionNeedsPurchaseFreeOneDoesNot() throws Exception
	{
		TagsTest.images("beach.jpg");
		PurchaseCache.clear();
		EditZalteDexActivity edit = newSmartAlbum();
		addCondition(edit, "FileName", R.id.fileNameOperatorsSpinner, 9, R.id.fileNameEditText, "beach");
		assertEquals(0, edit.albumData.conditions.size());
		addCondition(edit, "Tag", R.id.tagOperatorsSpinner, 9, R.id.tagEditBox, "Holiday");
		assertEquals(1, edit.albumData.conditions.size());
	}

	/** The date picker closed once unused, the operator changed to "before", a date picked: the condition keeps that date. */
	@Test
	public void dateConditionTakesTheDatePickedAfterTheOperatorChanged() throws Exception
	{
		TagsTest.images("beach.jpg");
		EditZalteDexActivity edit = newSmartAlbum();
		edit.findViewById(R.id.addNewConditionButton).performClick();
		Intent started = shadowOf(edit).getNextStartedActivityForResult().intent;
		EditZalteDexCriteriaActivity criteria = Robolectric.buildActivity(EditZalteDexCriteriaActivity.class, started).setup().get();
		select((Spinner) criteria.findViewById(R.id.itemTypeSpinner), false, "DatePhotoTaken");
		select((Spinner) criteria.findViewById(R.id.dateOperatorsSpinner), true, 6);
		criteria.findViewById(R.id.exactDateTextView).performClick();
		((DatePickerDialog) ShadowDialog.getLatestDialog()).cancel();
		shadowOf(android.os.Looper.getMainLooper()).idle();

		select((Spinner) criteria.findViewById(R.id.dateOperatorsSpinner), true, 7);
		criteria.findViewById(R.id.exactDateTextView).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(2020, 0, 15);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		shadowOf(criteria).clickMenuItem(R.id.okMenuItem);
		shadowOf(edit).receiveResult(started, shadowOf(criteria).getResultCode(), shadowOf(criteria).getResultIntent());

		assertEquals(1, edit.albumData.conditions.size());
		DateCondition date = (DateCondition) edit.albumData.conditions.get(0);
		assertEquals(7, date.operator);
		assertNotNull("the picked date is the 'before' date", date.dateBefore);
	}
}
