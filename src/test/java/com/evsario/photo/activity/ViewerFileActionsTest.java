/*
 * Opens the full-screen viewer on one JPEG inserted into the database and fires menu items,
 * checking the intents they start. Share and set-as must carry a content URI that reads back the
 * exact file bytes; print must reach PrintManager, which a shadow records; show-in-folder and
 * show-on-map must target the list and map screens with the folder path or the image id. The copy
 * and move test walks the folder picker the viewer starts, hands its result back to the viewer and
 * runs the services before checking the files on disk and the database row.
 */
package com.evsario.photo.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import com.evsario.photo.AppState;
import com.evsario.photo.R;
import com.evsario.photo.TestApp;
import com.evsario.photo.contentProvider.FileProvider;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/** Share, set as, print, show in folder and show on map from the viewer's menu. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ViewerFileActionsTest.RecordingPrintManager.class)
public class ViewerFileActionsTest
{
	/** Records the job the print helper hands to the system. */
	@Implements(PrintManager.class)
	public static class RecordingPrintManager
	{
		/**
		 * Static so the test can read it without the shadow instance; setUp clears it so a job
		 * from an earlier test cannot pass the check.
		 */
		static String lastJob;

		@Implementation
		protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes attributes)
		{
			lastJob = printJobName;
			// Only the job name is recorded; no job is returned.
			return null;
		}
	}

	private File folder;
	private File picture;

	@Before
	public void setUp() throws Exception
	{
		TestApp.newProcess();
		AppState.initialize(RuntimeEnvironment.getApplication());
		folder = new File(TestApp.storage(), "Pictures/A");
		picture = TestApp.jpeg(folder, "a1.jpg", 64, 48, Color.RED);
		// The database is opened before insertImage writes the row.
		AppState.databaseHelper.ensureDatabaseOpen();
		AppState.databaseHelper.insertImage(picture.getPath(), folder.getPath(), picture.getName(), 0, 0, picture.length(), picture.lastModified(), 0, 0);
		RecordingPrintManager.lastJob = null;
	}

	/** The picture's bytes read back through the content resolver. */
	private void assertOpensPicture(Uri uri) throws Exception
	{
		// The URI must carry the app's FileProvider authority rather than point at the file
		// directly.
		assertEquals(FileProvider.CONTENT_URI.getAuthority(), uri.getAuthority());
		try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri))
		{
			// One byte more than the file shows whether the stream runs past the file: a longer
			// stream fills the spare byte and fails the comparison.
			byte[] read = new byte[(int) picture.length() + 1];
			int n = 0, r;
			// Reads until the stream ends or the buffer is full; n counts the bytes received.
			while ((r = in.read(read, n, read.length - n)) > 0)
				n += r;
			assertArrayEquals(Files.readAllBytes(picture.toPath()), java.util.Arrays.copyOf(read, n));
		}
	}

	@Test
	public void menuFileActions() throws Exception
	{
		ViewImageActivityNew viewer = ViewerTest.open(picture.getPath(), AppState.ViewCategory.FOLDERS, folder.getPath(), false);

		shadowOf(viewer).clickMenuItem(R.id.shareImagesWithSystemShareMenuItem);
		// Share wraps its ACTION_SEND intent in a chooser; the inner intent is read from
		// EXTRA_INTENT.
		Intent chooser = shadowOf(viewer).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertOpensPicture((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM));

		shadowOf(viewer).clickMenuItem(R.id.setAsMenuItem);
		// Set-as also starts a chooser, with the ACTION_ATTACH_DATA intent inside and the
		// picture's URI as its data.
		Intent attach = shadowOf(viewer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
		assertOpensPicture(attach.getData());

		shadowOf(viewer).clickMenuItem(R.id.printImage);
		// Posted work runs before the recorded job name is checked.
		TestApp.settle();
		assertNotNull(RecordingPrintManager.lastJob);

		shadowOf(viewer).clickMenuItem(R.id.showInFolderMenuItem);
		Intent list = shadowOf(viewer).getNextStartedActivity();
		assertEquals(ListOfSomethingActivity.class.getName(), list.getComponent().getClassName());
		assertEquals(folder.getPath(), list.getStringExtra("FolderPath"));

		shadowOf(viewer).clickMenuItem(R.id.showOnMapMenuItem);
		Intent map = shadowOf(viewer).getNextStartedActivity();
		assertEquals(MapActivity.class.getName(), map.getComponent().getClassName());
		// The map receives the current image's index as a string in the Ids extra.
		assertEquals(String.valueOf(viewer.imageList.getCurrentImage().index), map.getStringExtra("Ids"));
	}

	/** The viewer's menu item, then the folder picker it starts, led to Pictures/folder and confirmed; the task it starts runs. */
	private static void toPickedFolder(ViewImageActivityNew viewer, int menuItem, String folder) throws Exception
	{
		// The item must be visible in the options menu before it is clicked.
		assertTrue(shadowOf(viewer).getOptionsMenu().findItem(menuItem).isVisible());
		shadowOf(viewer).clickMenuItem(menuItem);
		pickFolder(viewer, folder);
	}

	/** The folder picker the viewer started, led to Pictures/folder and confirmed; the task it starts runs. */
	static void pickFolder(ViewImageActivityNew viewer, String folder) throws Exception
	{
		// The viewer starts the picker for a result, and its intent builds the picker.
		ShadowActivity.IntentForResult pick = shadowOf(viewer).getNextStartedActivityForResult();
		FileFolderPickerActivity picker = Robolectric.buildActivity(FileFolderPickerActivity.class, pick.intent).setup().get();
		TestApp.settle();
		// Rows are tapped from Pictures down to the named folder inside it.
		ExcludedFoldersTest.tapRow(picker, "Pictures");
		ExcludedFoldersTest.tapRow(picker, folder);
		picker.findViewById(R.id.floatingActionButton).performClick();
		// The picker's result code and intent are handed back to the viewer by hand, as on return
		// from the picker, then runServices runs the copy or move it starts.
		shadowOf(viewer).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		TestApp.runServices();
	}

	/** The picture opened from its folder's grid is copied to B, then moved to C, each folder picked in the folder picker. */
	@Test
	public void copyAndMoveToPickedFolders() throws Exception
	{
		File b = new File(TestApp.storage(), "Pictures/B");
		File c = new File(TestApp.storage(), "Pictures/C");
		b.mkdirs();
		c.mkdirs();
		ListOfSomethingActivity list = (ListOfSomethingActivity) TestApp.follow(Robolectric.buildActivity(MainActivity.class).setup().get());
		TestApp.settle();
		SortFoldersTest.openFolder(list, "A");
		list.openImage(1, false);
		ViewImageActivityNew viewer = (ViewImageActivityNew) TestApp.follow(list);
		TestApp.settle();

		toPickedFolder(viewer, R.id.copyMenuItem, "B");
		assertTrue(new File(b, "a1.jpg").exists());
		// Copy leaves the source in place; the move below must remove it, and the database must
		// then list the new path.
		assertTrue(picture.exists());
		toPickedFolder(viewer, R.id.moveMenuItem, "C");
		assertTrue(new File(c, "a1.jpg").exists());
		assertFalse(picture.exists());
		assertTrue(AppState.databaseHelper.imageExists(new File(c, "a1.jpg").getPath()));
	}
}
