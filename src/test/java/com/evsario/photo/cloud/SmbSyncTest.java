package com.evsario.photo.cloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.evsario.photo.AppState;
import com.evsario.photo.R;
import com.evsario.photo.Services.CloudScannerService;
import com.evsario.photo.TestApp;
import com.evsario.photo.activity.AddCloudServiceActivity;
import com.evsario.photo.activity.MainActivity;
import com.evsario.photo.activity.PickSambaFolderActivity;
import com.evsario.photo.activity.ViewImageActivityNew;
import com.evsario.photo.activity.ViewerTest;
import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

/**
 * An SMB share account is added through the account screen and its folder picker, its
 * folder listed with thumbnails, a picture downloaded into the viewer and deleted on the share.
 * The share is Debian's samba on loopback that .ci/samba starts (share "photos" over SHARE).
 */
@RunWith(RobolectricTestRunner.class)
public class SmbSyncTest
{
	static final File SHARE = new File("/tmp/smb-ci/photos");

	@Before
	public void setUp() throws Exception
	{
		// .ci/run starts samba before the tests; run alone, the test starts it the same way
		Process samba = new ProcessBuilder("bash", ".ci/samba").inheritIO().start();
		assertEquals("bash .ci/samba could not start samba on 127.0.0.1:445", 0, samba.waitFor());
		TestApp.newProcess();
		for (String name : new String[] { "a.jpg", "b.jpg", "sub/c.jpg", "sub" })
			new File(SHARE, name).delete();
		TestApp.jpeg(SHARE, "a.jpg", 40, 30, Color.RED);
		TestApp.jpeg(SHARE, "b.jpg", 30, 40, Color.BLUE);
		TestApp.jpeg(new File(SHARE, "sub"), "c.jpg", 20, 20, Color.GREEN);
	}

	@Test
	public void shareIsAddedListedViewedAndDeleted() throws Exception
	{
		TestApp.follow(Robolectric.buildActivity(MainActivity.class).setup().get());
		TestApp.runServices();

		// the SMB form: a passing connection test opens the folder picker on the share's server
		AddCloudServiceActivity add = Robolectric.buildActivity(AddCloudServiceActivity.class).setup().get();
		add.onProviderSelected(0, 3);
		TestApp.settle();
		EditText server = add.findViewById(R.id.serverEditText);
		server.setText("127.0.0.1");
		((EditText) add.findViewById(R.id.titleEditText)).setText("NAS");
		((EditText) add.findViewById(R.id.usernameEditText)).setText("smbtest");
		((EditText) add.findViewById(R.id.passwordEditText)).setText("smbpass");
		ViewGroup form = (ViewGroup) server.getParent();
		form.getChildAt(form.getChildCount() - 1).performClick();
		Intent pick = null;
		for (int i = 0; i < 20 && pick == null; i++)
		{
			TestApp.settle();
			// (the start screen's permission request is on the same list)
			for (ShadowActivity.IntentForResult next; (next = shadowOf(add).getNextStartedActivityForResult()) != null; )
				if (next.intent.getComponent() != null && next.intent.getComponent().getClassName().equals(PickSambaFolderActivity.class.getName()))
					pick = next.intent;
		}
		assertNotNull("the picker was not started", pick);

		// the picker lists the shares; "photos" is opened and picked
		PickSambaFolderActivity picker = Robolectric.buildActivity(PickSambaFolderActivity.class, pick).setup().get();
		RecyclerView folders = picker.findViewById(R.id.foldersRecyclerView);
		rowNamed(folders, "photos/").performClick();
		TestApp.settle();
		assertNotNull(rowNamed(folders, "sub/"));
		// files are listed by their names; only folders end with '/'
		assertNotNull(rowNamed(folders, "a.jpg"));
		picker.onOptionsItemSelected(new RoboMenuItem(R.id.okMenuItem));
		assertTrue(picker.isFinishing());
		shadowOf(add).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
		assertEquals("photos/", ((EditText) add.findViewById(R.id.folderEditText)).getText().toString());
		add.onOptionsItemSelected(new RoboMenuItem(R.id.doneMenuItem));
		assertTrue(add.isFinishing());
		int account;
		try (Cursor c = AppState.storageHelper.database.rawQuery("select _ID, CloudType, Host, Folder, Username from CloudProvider", null))
		{
			assertEquals(1, c.getCount());
			assertTrue(c.moveToFirst());
			account = c.getInt(0);
			assertEquals(3, c.getInt(1));
			assertEquals("127.0.0.1", c.getString(2));
			assertEquals("photos/", c.getString(3));
			assertEquals("smbtest", c.getString(4));
		}

		// the new account's scan lists the picked folder; its thumbnail scanner reads the pictures from the share
		TestApp.runServices();
		Map<String, Integer> rows = DropboxSyncTest.rows(account);
		assertEquals(rows.toString(), 2, rows.size());
		assertTrue(rows.toString(), rows.containsKey("photos/a.jpg") && rows.containsKey("photos/b.jpg"));
		try (Cursor c = AppState.storageHelper.database.rawQuery("select MicroThumbnail from Thumbnail where ImageId = ?", new String[] { "" + rows.get("photos/a.jpg") }))
		{
			assertTrue(c.moveToFirst());
			Bitmap thumb = BitmapFactory.decodeByteArray(c.getBlob(0), 0, c.getBlob(0).length);
			assertEquals(40, thumb.getWidth());
			assertEquals(30, thumb.getHeight());
		}

		File local = new File(AppState.storageHelper.getImageById(rows.get("photos/a.jpg")).buildPath());
		assertArrayEquals(Files.readAllBytes(new File(SHARE, "a.jpg").toPath()), Files.readAllBytes(local.toPath()));

		// the viewer, opened on b as the list opens a folder's picture, shows it; its delete removes it on the share
		ViewImageActivityNew viewer = ViewerTest.open("photos/b.jpg", AppState.ViewCategory.FOLDERS, "photos", false);
		assertEquals("photos/b.jpg", viewer.getCurrentPage().getCurrentImage().path);
		Bitmap shown = viewer.imageList.getBitmap("photos/b.jpg");
		assertNotNull(shown);
		assertEquals(30, shown.getWidth());
		viewer.onOptionsItemSelected(new RoboMenuItem(R.id.deleteMenuItem));
		TestApp.runServices();
		assertFalse(new File(SHARE, "b.jpg").exists());
		assertTrue(new File(SHARE, "a.jpg").exists());

		// a rescan follows the share: b's row goes; the subfolder lists into rows of its own
		Intent scan = new Intent(RuntimeEnvironment.getApplication(), CloudScannerService.class).putExtra("cloudProviderId", account);
		RuntimeEnvironment.getApplication().startService(scan);
		TestApp.runServices();
		assertEquals(DropboxSyncTest.rows(account).toString(), 1, DropboxSyncTest.rows(account).size());
		RuntimeEnvironment.getApplication().startService(new Intent(scan).putExtra("fullPath", "photos/sub"));
		TestApp.runServices();
		assertTrue(DropboxSyncTest.rows(account).toString(), DropboxSyncTest.rows(account).containsKey("photos/sub/c.jpg"));
	}

	/** The picker's row showing name (laid out first). */
	static View rowNamed(RecyclerView list, String name)
	{
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		for (int i = 0; i < list.getChildCount(); i++)
		{
			View row = list.getChildAt(i);
			if (name.equals(((TextView) row.findViewById(R.id.folderNameTextView)).getText().toString()))
				return row.findViewById(R.id.mainContainer);
		}
		return null;
	}
}
