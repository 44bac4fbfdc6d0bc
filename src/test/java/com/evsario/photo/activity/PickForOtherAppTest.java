/*
 * Follows a GET_CONTENT request for images through the program. MainActivity, started with that
 * intent, forwards to the folder list and stays unfinished while the user browses. Tapping folder
 * B opens its grid in the same activity, and a touch-up at the first thumbnail's centre starts
 * MainActivity again. Delivering that intent to the original controller makes it finish with
 * RESULT_OK and a content URI of the FileProvider authority.
 */
package com.evsario.photo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import app.adapters.ListItem;
import com.evsario.photo.TestApp;
import app.adapters.ThumbnailItem;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Another app asks for a picture; the one tapped goes back as a content URI of FileProvider. */
@RunWith(RobolectricTestRunner.class)
public class PickForOtherAppTest
{
	@Before
	public void setUp() throws Exception
	{
		TestApp.newProcess();
		BrowseData.twoFoldersInDatabase();
	}

	@Test
	public void getContentReturnsTappedPictureAsContentUri() throws Exception
	{
		Intent ask = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, ask).setup();
		MainActivity main = controller.get();
		ListOfSomethingActivity folders = (ListOfSomethingActivity) TestApp.follow(main);
		// main must stay open here, because it is the activity whose result the test reads at the
		// end.
		assertTrue(!main.isFinishing());
		TestApp.settle();
		ListItem folderB = null;
		for (Object o : folders.somethingList.items)
			if ("B".equals(((ListItem) o).title))
				folderB = (ListItem) o;
		assertNotNull(folderB);
		folders.onItemClick(folderB);
		TestApp.settle();
		// the folder opens in place, as a grid of its pictures
		ListOfSomethingActivity grid = folders;
		assertTrue(grid.showingImages);
		ThumbnailItem b1 = (ThumbnailItem) grid.imagesList.visibleImages.get(0);
		long t = SystemClock.uptimeMillis();
		// A single ACTION_UP at the centre of the thumbnail's drawn rectangle serves as the tap,
		// with false passed as onTouchSelect's second argument.
		grid.onTouchSelect(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, b1.drawRect.centerX(), b1.drawRect.centerY(), 0), false);

		Intent back = shadowOf(grid).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
		// the program's own screen comes back to the front with the pick
		controller.pause().stop();
		controller.newIntent(back).restart().resume();
		assertTrue(main.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(main).getResultCode());
		Uri uri = shadowOf(main).getResultIntent().getData();
		assertEquals("content", uri.getScheme());
		assertEquals("com.evsario.photo.contentProvider.FileProvider", uri.getAuthority());
	}
}
