/*
 * A Robolectric test that runs a Google Drive account end to end against a LocalDriveServer
 * serving a temp folder. setUp writes three JPEGs, two at the root and one in "sub", starts the
 * server with the token and account it accepts, and points the "driveApiUrl" preference at it. The
 * test adds the account through the chooser result, runs the queued services, and checks the
 * Image, CloudFolder and Thumbnail rows. It then downloads and views a picture, deletes another
 * remotely, and rescans. Static state in ShadowGoogleAuthUtil and DriveApi.accountNames is reset
 * before each test, and tearDown stops the server.
 */
package com.evsario.photo.cloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import app.adapters.ThumbnailItem;
import app.cloud.CloudServices;
import app.drive.DriveApi;
import com.evsario.photo.AppState;
import com.evsario.photo.Services.CloudScannerService;
import com.evsario.photo.TestApp;
import com.evsario.photo.activity.AddCloudServiceActivity;
import com.evsario.photo.activity.MainActivity;
import com.evsario.photo.activity.ViewImageActivityNew;
import com.evsario.photo.activity.ViewerTest;
import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** A Google Drive account is added, listed into the database with thumbnails, a picture downloaded, one deleted remotely. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGoogleAuthUtil.class)
public class DriveSyncTest
{
	/**
	 * The account the shadow returns and the server expects; it is read back as
	 * CloudProvider.Username.
	 */
	static final String ACCOUNT = "me@gmail.example";
	File remote;
	LocalDriveServer drive;

	@Before
	public void setUp() throws Exception
	{
		TestApp.newProcess();
		// DriveApi.accountNames is static, so it is cleared to keep names from an earlier test out
		// of this one.
		DriveApi.accountNames.clear();
		ShadowGoogleAuthUtil.account = ACCOUNT;
		// This token must match the one the server is built with below; switching it later to
		// "expired" makes the server refuse the listing.
		ShadowGoogleAuthUtil.token = "drive-token";
		remote = RuntimeEnvironment.getTempDirectory().createIfNotExists("drive").toFile();
		TestApp.jpeg(remote, "a.jpg", 40, 30, Color.RED);
		TestApp.jpeg(remote, "b.jpg", 30, 40, Color.BLUE);
		// c.jpg sits under "sub", so a root scan yields two Image rows and one CloudFolder row
		// rather than three images.
		TestApp.jpeg(new File(remote, "sub"), "c.jpg", 20, 20, Color.GREEN);
		drive = new LocalDriveServer(remote, "drive-token", ACCOUNT);
		// The preference is committed before any activity is built, pointing the app's Drive API
		// base URL at the local server.
		RuntimeEnvironment.getApplication().getSharedPreferences("preferences", 0).edit().putString("driveApiUrl", drive.apiUrl()).commit();
	}

	@After
	public void tearDown()
	{
		// @After runs even when the test fails, so the server is stopped either way.
		drive.stop();
	}

	@Test
	public void accountIsListedDownloadedAndDeleted() throws Exception
	{
		TestApp.follow(Robolectric.buildActivity(MainActivity.class).setup().get());
		TestApp.runServices();

		// Google Drive picked in the account screen; the system's account chooser answers with the account
		AddCloudServiceActivity add = Robolectric.buildActivity(AddCloudServiceActivity.class).setup().get();
		add.onProviderSelected(1, 2);
		Intent chooser = shadowOf(add).peekNextStartedActivityForResult().intent;
		// Answering the started-for-result chooser intent with RESULT_OK and KEY_ACCOUNT_NAME
		// completes the account pick without any UI.
		shadowOf(add).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, ACCOUNT));
		TestApp.settle();
		assertTrue(add.isFinishing());
		int account;
		try (Cursor c = AppState.storageHelper.database.rawQuery("select _ID, CloudType, Username from CloudProvider", null))
		{
			assertEquals(1, c.getCount());
			assertTrue(c.moveToFirst());
			// The provider id is kept for every later query and for the scan intents'
			// cloudProviderId extra.
			account = c.getInt(0);
			assertEquals(2, c.getInt(1));
			assertEquals(ACCOUNT, c.getString(2));
		}

		// the account screen started the scan of the new account's root
		TestApp.runServices();
		// The map holds FullPath to Image _ID, filled by DropboxSyncTest.rows.
		Map<String, Integer> rows = DropboxSyncTest.rows(account);
		assertEquals(rows.toString(), 2, rows.size());
		assertTrue(rows.toString(), rows.containsKey("/a.jpg") && rows.containsKey("/b.jpg"));
		try (Cursor c = AppState.storageHelper.database.rawQuery("select FolderName, UniqueCloudId from CloudFolder where CloudProviderId = ?", new String[] { "" + account }))
		{
			assertEquals(1, c.getCount());
			assertTrue(c.moveToFirst());
			assertEquals("sub", c.getString(0));
			// The folder is stored with its Drive id, the value later passed as cloudFolderId to
			// list it.
			assertEquals(drive.id("sub"), c.getString(1));
		}

		// the thumbnail scanner fetched the file's thumbnailLink (here the picture itself)
		try (Cursor c = AppState.storageHelper.database.rawQuery("select MicroThumbnail from Thumbnail where ImageId = ?", new String[] { "" + rows.get("/a.jpg") }))
		{
			assertTrue(c.moveToFirst());
			Bitmap thumb = BitmapFactory.decodeByteArray(c.getBlob(0), 0, c.getBlob(0).length);
			// A 40x30 thumbnail matches a.jpg's own size, because the server's thumbnailLink
			// serves the picture itself.
			assertEquals(40, thumb.getWidth());
			assertEquals(30, thumb.getHeight());
		}

		ThumbnailItem a = AppState.storageHelper.getImageById(rows.get("/a.jpg"));
		assertEquals(2, a.storageType);
		CloudServices.downloadIfMissing(a);
		File local = new File(a.buildPath());
		// A byte-for-byte comparison shows the file at buildPath is an exact copy of the remote
		// one.
		assertArrayEquals(Files.readAllBytes(new File(remote, "a.jpg").toPath()), Files.readAllBytes(local.toPath()));

		// the downloaded copy opens in the viewer as the list screen opens a cloud picture
		ViewImageActivityNew viewer = ViewerTest.open(a.path, AppState.ViewCategory.CLOUD_SERVICES, null, false);
		assertEquals(a.path, viewer.getCurrentPage().getCurrentImage().path);
		Bitmap shown = viewer.imageList.getBitmap(a.path);
		assertEquals(40, shown.getWidth());
		assertEquals(30, shown.getHeight());

		ThumbnailItem b = AppState.storageHelper.getImageById(rows.get("/b.jpg"));
		assertTrue(AppState.storageHelper.deleteMediaFile(b));
		assertFalse(new File(remote, "b.jpg").exists());
		// Checking that a.jpg still exists shows the delete removed only b's remote file.
		assertTrue(new File(remote, "a.jpg").exists());

		// a rescan follows the remote folder by Drive id: b's row goes, a's stays as it was
		Intent scan = new Intent(RuntimeEnvironment.getApplication(), CloudScannerService.class).putExtra("cloudProviderId", account);
		RuntimeEnvironment.getApplication().startService(scan);
		TestApp.runServices();
		assertEquals(DropboxSyncTest.rows(account).toString(), 1, DropboxSyncTest.rows(account).size());
		// The same _ID as before shows a's row was kept, not deleted and reinserted.
		assertEquals(rows.get("/a.jpg"), DropboxSyncTest.rows(account).get("/a.jpg"));
		// the subfolder lists by its id
		RuntimeEnvironment.getApplication().startService(new Intent(scan).putExtra("fullPath", "/sub").putExtra("cloudFolderId", drive.id("sub")));
		TestApp.runServices();
		assertTrue(DropboxSyncTest.rows(account).toString(), DropboxSyncTest.rows(account).containsKey("/sub/c.jpg"));
		// The two rows are a.jpg and /sub/c.jpg.
		assertEquals(2, DropboxSyncTest.rows(account).size());
		// a listing the server refuses (a token it no longer accepts) leaves the rows as they are
		ShadowGoogleAuthUtil.token = "expired";
		RuntimeEnvironment.getApplication().startService(scan);
		TestApp.runServices();
		// The count stays at 2, so a refused listing removes no rows.
		assertEquals(2, DropboxSyncTest.rows(account).size());
	}
}
