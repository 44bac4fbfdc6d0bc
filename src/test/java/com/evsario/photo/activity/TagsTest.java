/*
 * Tests tagging end to end. Image rows are inserted as the folder scan inserts them, and media are
 * tagged by typing names into the tagging screen's search box. The stored tags are read back with
 * a join over Tag, ImageTag and Image. The tag list screen and the drawer's Tags list are then
 * driven through rename, delete, put-on-top and delete-unused dialogs. Each step that starts
 * background work is followed by idling the main looper, running the services or settling, before
 * the database or the rows are checked.
 */
package com.evsario.photo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import com.evsario.photo.TextStyle;
import org.robolectric.shadows.ShadowDialog;
import app.adapters.ThumbnailItem;
import android.graphics.Color;
import androidx.appcompat.widget.SearchView;
import com.evsario.photo.AppState;
import com.evsario.photo.ImageFile;
import com.evsario.photo.R;
import com.evsario.photo.TestApp;
import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.TreeMap;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Media are tagged on the tagging screen, the tags show, and the tag list renames and deletes them. */
@RunWith(RobolectricTestRunner.class)
public class TagsTest
{
	@Before
	public void setUp() throws Exception
	{
		TestApp.newProcess();
	}

	/** Image rows put in the database the way the folder scan adds them. */
	static ArrayList images(String... names) throws Exception
	{
		// setUp only starts a fresh process, so AppState is initialized here before storageHelper
		// is used below.
		AppState.initialize(RuntimeEnvironment.getApplication());
		File folder = new File(TestApp.storage(), "Pictures/Trip");
		ArrayList<ImageFile> files = new ArrayList<ImageFile>();
		for (String name : names)
		{
			File f = TestApp.jpeg(folder, name, 32, 32, Color.RED);
			files.add(new ImageFile(f.getAbsolutePath(), name, folder.getAbsolutePath(), f.length(), f.lastModified(), false, false));
		}
		AppState.storageHelper.updateImagesInTransaction(files, new TreeMap(), new HashSet<String>(), new ArrayList(), new ArrayList(), false);
		// Rows come back ordered by ImageName, so callers can index them: for beach.jpg and
		// city.jpg, item 0 is beach.jpg.
		return AppState.storageHelper.queryImages("select * from Image order by ImageName", false);
	}

	static String tagsOf(String imageName)
	{
		// Joins Tag to Image through ImageTag and sorts by tag text, so the result is stable: a
		// picture tagged Sea, then Holiday, yields Holiday,Sea.
		Cursor c = AppState.storageHelper.database.rawQuery("select Tag.Tag from Tag, ImageTag, Image where Tag._ID = ImageTag.TagId and Image._ID = ImageTag.ImageId and Image.ImageName = ? order by Tag.Tag", new String[] {imageName});
		StringBuilder sb = new StringBuilder();
		while (c.moveToNext())
			sb.append(sb.length() > 0 ? "," : "").append(c.getString(0));
		c.close();
		return sb.toString();
	}

	/** The tagging screen opened on the given media from the all-media grid's "tags" action. */
	static SetTagsActivity openSetTags(ArrayList selected) throws Exception
	{
		// Each selected item is ticked in the all-media grid by its title before the tags action
		// runs on the selection.
		ListOfSomethingActivity all = AlbumsTest.grid(true, 0);
		for (Object o : selected)
			AlbumsTest.select(all, ((ThumbnailItem) o).title);
		AlbumsTest.run(all, R.id.editImageTagsMenuItem);
		return (SetTagsActivity) TestApp.follow(all);
	}

	/** Tags the media on the tagging screen: each name typed in its search box and added, then OK. */
	static void tag(ArrayList selected, String... names) throws Exception
	{
		SetTagsActivity tags = openSetTags(selected);
		SearchView search = tags.findViewById(R.id.mainSearchView);
		for (String name : names)
		{
			// The query is set without being submitted (false), so only the add button click acts
			// on it, and names are added in the order given.
			search.setQuery(name, false);
			tags.findViewById(R.id.addTagButton).performClick();
		}
		shadowOf(tags).clickMenuItem(R.id.okMenuItem);
		// Services run after OK so that the stored tag rows can be checked as soon as this
		// returns.
		TestApp.runServices();
	}

	static String rows(ListView list)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
		{
			// getView with no recycled view builds a fresh row, so the text read is what the
			// adapter shows now, even for rows never laid out on screen.
			View row = list.getAdapter().getView(i, null, list);
			sb.append(sb.length() > 0 ? "," : "").append(((TextView) row.findViewById(R.id.folderNameTextView)).getText());
		}
		return sb.toString();
	}

	@Test
	public void tagsSavedShownRenamedAndDeleted() throws Exception
	{
		ArrayList items = images("beach.jpg", "city.jpg");
		ArrayList beach = new ArrayList();
		beach.add(items.get(0));
		// Only beach.jpg is tagged; city.jpg must stay untagged.
		tag(beach, "Holiday", "Sea");
		assertEquals("Holiday,Sea", tagsOf("beach.jpg"));
		assertEquals("", tagsOf("city.jpg"));

		// shown as the picture's current tags when the screen opens again
		SetTagsActivity again = openSetTags(beach);
		StringBuilder shown = new StringBuilder();
		for (TextStyle t : again.currentTagGroupView.getTags())
			shown.append(shown.length() > 0 ? "," : "").append(t.name);
		assertEquals("Holiday,Sea", shown.toString());

		// a tag on no picture, as the tagging code makes it
		ContentValues values = new ContentValues();
		values.put("Tag", "Unused");
		values.put("ThumbnailImageId", 0);
		AppState.storageHelper.database.insert("Tag", null, values);

		EditTagsActivity edit = Robolectric.buildActivity(EditTagsActivity.class).setup().get();
		ListView list = edit.findViewById(R.id.tagsListView);
		// Rows are in tag order, so Holiday is row 0 and the rename below acts on it.
		assertEquals("Holiday,Sea,Unused", rows(list));
		// rename Holiday
		list.getAdapter().getView(0, null, list).findViewById(R.id.editButton).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(100000)).setText("Summer");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the work the positive button posted, and runServices runs
		// the queued rename before the join reads the picture's tags.
		shadowOf(Looper.getMainLooper()).idle();
		TestApp.runServices();
		// With Holiday renamed to Summer, Sea sorts first, which is why the next step deletes row
		// 0 as Sea.
		assertEquals("Sea,Summer", tagsOf("beach.jpg"));
		// delete Sea
		list.getAdapter().getView(0, null, list).findViewById(R.id.deleteButton).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		TestApp.runServices();
		assertEquals("Summer", tagsOf("beach.jpg"));
		// delete unused
		shadowOf(edit).clickMenuItem(R.id.removeUnusedTagsMenuItem);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		TestApp.settle();
		// Unused is gone after the delete-unused command, and Summer remains because beach.jpg
		// still carries it.
		assertEquals("Summer", rows(list));
	}

	/** A long press on a row of the drawer's Tags list shows the tag commands: put on top, edit and delete. */
	@Test
	public void tagRowPutOnTopRenamedAndDeleted() throws Exception
	{
		// Both pictures get both tags straight through the storage helper, with no tagging screen;
		// each item's index names the picture.
		for (Object o : images("beach.jpg", "city.jpg"))
			for (String tag : new String[] { "Holiday", "Sea" })
				AppState.storageHelper.addTagToImage(tag, ((ThumbnailItem) o).index, null);
		ListOfSomethingActivity list = (ListOfSomethingActivity) TestApp.follow(Robolectric.buildActivity(MainActivity.class).setup().get());
		// Drawer item 4 switches the list to the tags, as the titles asserted below show.
		list.onNavItemClicked(4);
		TestApp.settle();
		assertEquals(java.util.Arrays.asList("Holiday", "Sea"), SortFoldersTest.titles(list));

		TestApp.tap(TestApp.longPress(list, "Sea"), R.id.putTagOnTopMenuItem);
		TestApp.settle();
		assertEquals(java.util.Arrays.asList("Sea", "Holiday"), SortFoldersTest.titles(list));

		TestApp.tap(TestApp.longPress(list, "Holiday"), R.id.editTagMenuItem);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The rename dialog opens holding the current name, checked before it is replaced.
		assertEquals("Holiday", ((EditText) dialog.findViewById(100000)).getText().toString());
		((EditText) dialog.findViewById(100000)).setText("Summer");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestApp.settle();
		assertEquals("Sea,Summer", tagsOf("beach.jpg"));

		TestApp.tap(TestApp.longPress(list, "Sea"), R.id.deleteTagMenuItem);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestApp.settle();
		assertEquals("Summer", tagsOf("beach.jpg"));
		// The drawer list drops Sea as well, leaving Summer as its only row.
		assertEquals(java.util.Arrays.asList("Summer"), SortFoldersTest.titles(list));
	}

	/** "Delete unused tags" counts only the tag on no picture; closed with back, that tag then deleted from its row: asked again, the screen says none is left. */
	@Test
	public void unusedTagsDialogClosedWithBackIsBuiltAgain() throws Exception
	{
		// The picture gets Sea through the tagging screen, then Unused is inserted with no
		// picture, so exactly one tag is unused.
		tag(images("beach.jpg"), "Sea");
		ContentValues values = new ContentValues();
		values.put("Tag", "Unused");
		values.put("ThumbnailImageId", 0);
		AppState.storageHelper.database.insert("Tag", null, values);

		EditTagsActivity edit = Robolectric.buildActivity(EditTagsActivity.class).setup().get();
		ListView list = edit.findViewById(R.id.tagsListView);
		shadowOf(edit).clickMenuItem(R.id.removeUnusedTagsMenuItem);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// Sea is on a picture, so the count is 1, not 2.
		assertEquals("Delete 1 unused tags?", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		// Cancelling, as back does, must delete nothing; the idle runs any work the cancel posted.
		dialog.cancel();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("Sea,Unused", rows(list));
		// Unused is row 1 because rows are in tag order.
		list.getAdapter().getView(1, null, list).findViewById(R.id.deleteButton).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		TestApp.runServices();
		assertEquals("Sea", rows(list));

		shadowOf(edit).clickMenuItem(R.id.removeUnusedTagsMenuItem);
		dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// Asked again after the row delete, the dialog must be built anew and say that none is
		// left, not repeat the earlier count.
		assertEquals(edit.getString(R.string.editTagsActivity_noUnusedTags), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
	}
}
