/*
 * Robolectric tests of the grid's selection bar, starting from the three images a.jpg, b.jpg and
 * c.jpg. setUp selects a.jpg and c.jpg through AlbumsTest. open() runs a bar command and returns
 * the viewer that the grid started. NATIVE graphics mode makes bitmaps go through the real
 * graphics library.
 */
package com.evsario.photo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import app.adapters.ThumbnailItem;
import com.evsario.photo.R;
import com.evsario.photo.TestApp;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** Commands of the grid's selection bar: the selection in the viewer, as a slideshow, in its folder, its EXIF data. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SelectionCommandsTest
{
	/**
	 * Set again by setUp before every test; a.jpg and c.jpg are selected in it.
	 */
	ListOfSomethingActivity grid;

	@Before
	public void setUp() throws Exception
	{
		TestApp.newProcess();
		TagsTest.images("a.jpg", "b.jpg", "c.jpg");
		grid = AlbumsTest.grid(true, 0);
		AlbumsTest.select(grid, "a.jpg");
		AlbumsTest.select(grid, "c.jpg");
	}

	/** The command tapped in the bar, then the viewer it opens. */
	private ViewImageActivityNew open(int command) throws Exception
	{
		// TestApp.follow takes the viewer from the activity the grid started.
		AlbumsTest.run(grid, command);
		ViewImageActivityNew viewer = (ViewImageActivityNew) TestApp.follow(grid);
		TestApp.settle();
		return viewer;
	}

	/** The names of the pictures the viewer shows, sorted. */
	public static String names(ViewImageActivityNew viewer)
	{
		ArrayList<String> names = new ArrayList<String>();
		// Sorting makes the check ignore viewer order, and toString gives "[a.jpg, c.jpg]".
		for (Object o : viewer.imageList.images)
			names.add(((ThumbnailItem) o).title);
		Collections.sort(names);
		return names.toString();
	}

	@Test
	public void slideshowAndOpenSelectedShowTheSelectionAlone() throws Exception
	{
		ViewImageActivityNew viewer = open(R.id.slideshowSelectedItemsMenuItem);
		assertEquals("[a.jpg, c.jpg]", names(viewer));
		// After 3 seconds the slideshow has moved from page 0 to page 1. The plain viewer, checked
		// below, stays on page 0.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(1, viewer.viewPager.getCurrentItem());

		// The grid still holds the same selection after the first command, so the second command
		// shows the same two pictures.
		viewer = open(R.id.openImageViewerForSelectedItemsMenuItem);
		assertEquals("[a.jpg, c.jpg]", names(viewer));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(0, viewer.viewPager.getCurrentItem());
	}

	@Test
	public void exifDataAndShowInFolder() throws Exception
	{
		// a tap drops c.jpg: a.jpg alone is selected
		AlbumsTest.select(grid, "c.jpg");
		AlbumsTest.run(grid, R.id.exifDataMenuItem);
		ListView rows = ShadowDialog.getLatestDialog().findViewById(R.id.exifItemsListView);
		ArrayList<String> shown = new ArrayList<String>();
		// Each row is built with a null convertView, and the field's name and value are read as
		// "name: value".
		for (int i = 0; i < rows.getAdapter().getCount(); i++)
		{
			View row = rows.getAdapter().getView(i, null, rows);
			shown.add(((TextView) row.findViewById(R.id.fieldDescriptionTextView)).getText() + ": " + ((TextView) row.findViewById(R.id.fieldValueTextView)).getText());
		}
		assertTrue(shown.toString(), shown.contains("Image Width: 32 pixels") && shown.contains("Image Height: 32 pixels"));

		AlbumsTest.run(grid, R.id.showInFolderMenuItem);
		ListOfSomethingActivity folder = (ListOfSomethingActivity) TestApp.follow(grid);
		TestApp.settle();
		// The folder list opens at the images' folder, Pictures/Trip, and lists all three images,
		// not just the selected one.
		assertEquals(new File(TestApp.storage(), "Pictures/Trip").getAbsolutePath(), folder.folderPath);
		assertEquals("a.jpg,b.jpg,c.jpg", AlbumsTest.titles(folder));
	}
}
