package com.evsario.photo.cloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.webkit.WebView;
import android.widget.RadioButton;
import app.adapters.ListItem;
import app.adapters.ThumbnailItem;
import app.cloud.CloudServices;
import app.cloud.DropboxClient;
import app.dialogs.OfflineModeWarningDialog;
import com.evsario.photo.AppState;
import com.evsario.photo.R;
import com.evsario.photo.activity.AddCloudServiceActivity;
import com.evsario.photo.Services.CloudCacheLimiterService;
import com.evsario.photo.Services.CloudScannerService;
import com.evsario.photo.TestApp;
import com.evsario.photo.activity.ListOfSomethingActivity;
import com.evsario.photo.activity.MainActivity;
import com.evsario.photo.activity.ViewImageActivityNew;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A Dropbox account is added, listed into the database, a picture downloaded, one deleted remotely, the cache trimmed. */
@RunWith(RobolectricTestRunner.class)
public class DropboxSyncTest
{
	static final String TOKEN = "local-token";
	File remote;
	LocalDropboxServer dropbox;

	@Before
	public void setUp() throws Exception
	{
		TestApp.newProcess();
		DropboxClient.accessTokens.clear();
		remote = RuntimeEnvironment.getTempDirectory().createIfNotExists("dropbox").toFile();
		TestApp.jpeg(remote, "a.jpg", 40, 30, Color.RED);
		TestApp.jpeg(remote, "b.jpg", 30, 40, Color.BLUE);
		TestApp.jpeg(new File(remote, "sub"), "c.jpg", 20, 20, Color.GREEN);
		dropbox = new LocalDropboxServer(remote, TOKEN, "me@example.org");
		RuntimeEnvironment.getApplication().getSharedPreferences("preferences", 0).edit()
				.putString("dropboxApiUrl", dropbox.apiUrl()).putString("dropboxContentUrl", dropbox.contentUrl()).commit();
	}

	@After
	public void tearDown()
	{
		dropbox.stop();
	}

	@Test
	public void accountIsListedDownloadedDeletedAndCacheTrimmed() throws Exception
	{
		File photo = TestApp.jpeg(new File(TestApp.storage(), "Pictures"), "p.jpg", 20, 20, Color.GRAY);
		ListOfSomethingActivity list = (ListOfSomethingActivity) TestApp.follow(Robolectric.buildActivity(MainActivity.class).setup().get());
		TestApp.runServices();

		AddCloudServiceActivity add = signIn();
		assertTrue(add.isFinishing());
		int account;
		try (Cursor c = AppState.storageHelper.database.rawQuery("select _ID, CloudType, AccessToken, Username from CloudProvider", null))
		{
			assertEquals(1, c.getCount());
			assertTrue(c.moveToFirst());
			account = c.getInt(0);
			assertEquals(1, c.getInt(1));
			assertEquals(TOKEN, c.getString(2));
			assertEquals("me@example.org", c.getString(3));
		}

		// the account screen started the scan of the new account's root
		TestApp.runServices();
		Intent scan = new Intent(RuntimeEnvironment.getApplication(), CloudScannerService.class).putExtra("cloudProviderId", account);

		Map<String, Integer> rows = rows(account);
		assertEquals(rows.toString(), 2, rows.size());
		assertTrue(rows.toString(), rows.containsKey("/a.jpg") && rows.containsKey("/b.jpg"));

		// the thumbnail scanner the scan starts fetched Dropbox's thumbnail (here the picture itself)
		try (Cursor c = AppState.storageHelper.database.rawQuery("select MicroThumbnail from Thumbnail where ImageId = ?", new String[] { "" + rows.get("/a.jpg") }))
		{
			assertTrue(c.moveToFirst());
			Bitmap thumb = BitmapFactory.decodeByteArray(c.getBlob(0), 0, c.getBlob(0).length);
			assertEquals(40, thumb.getWidth());
			assertEquals(30, thumb.getHeight());
		}

		// the drawer's cloud item lists the accounts and rescans each; the account opens into its
		// pictures, not into another account's
		AppState.storageHelper.insertImageFull("/other.jpg", "", "other.jpg", 1, 0, 10, 1000, 0, account + 1, 1, null, null, 0);
		list.onNavItemClicked(14);
		TestApp.settle();
		assertEquals("[" + account + "]", scansStarted().toString());
		TestApp.runServices();
		assertEquals(1, list.somethingList.items.size());
		ListItem item = (ListItem) list.somethingList.items.get(0);
		assertEquals(account, item.itemId);
		list.onItemClick(item);
		TestApp.settle();
		assertEquals(2, list.imagesList.visibleImages.size());
		AppState.storageHelper.database.execSQL("delete from Image where CloudProviderId = ?", new Object[] { account + 1 });

		// a local picture with changes not yet written to it is gone: the scan turns offline mode on
		// (automatic offline mode has no setting; the warning's delayed thread turns it on)
		AppState.autoOfflineModeEnabled = true;
		AppState.storageHelper.database.execSQL("update Image set InSync = 0 where FullPath = ?", new Object[] { photo.getPath() });
		photo.delete();
		AppState.scanFolders(null);
		TestApp.runServices();
		assertTrue(AppState.offlineModeEnabled);
		// the list screen warns; turning automatic offline mode off for good scans each account again
		AlertDialog warning = (AlertDialog) ((OfflineModeWarningDialog) list.getFragmentManager().findFragmentByTag("autoEnabledDialogFragment")).getDialog();
		((RadioButton) warning.findViewById(R.id.disableAutoOfflineModeForeverRadio)).setChecked(true);
		warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestApp.settle();
		assertFalse(AppState.offlineModeEnabled || AppState.autoOfflineModeEnabled);
		assertEquals("[" + account + "]", scansStarted().toString());
		TestApp.runServices();

		ThumbnailItem a = AppState.storageHelper.getImageById(rows.get("/a.jpg"));
		assertEquals(1, a.storageType);
		CloudServices.downloadIfMissing(a);
		File local = new File(a.buildPath());
		assertTrue(local.getPath(), local.exists());
		assertArrayEquals(Files.readAllBytes(new File(remote, "a.jpg").toPath()), Files.readAllBytes(local.toPath()));

		ThumbnailItem b = AppState.storageHelper.getImageById(rows.get("/b.jpg"));
		assertTrue(AppState.storageHelper.deleteMediaFile(b));
		assertFalse(new File(remote, "b.jpg").exists());
		assertTrue(new File(remote, "a.jpg").exists());

		// a rescan follows the remote folder: b's row goes, a's stays as it was
		RuntimeEnvironment.getApplication().startService(scan);
		TestApp.runServices();
		assertEquals(rows(account).toString(), 1, rows(account).size());
		assertEquals(rows.get("/a.jpg"), rows(account).get("/a.jpg"));
		// the subfolder is kept once, and lists into rows of its own
		try (Cursor c = AppState.storageHelper.database.rawQuery("select FolderName, ParentFolderPath from CloudFolder where CloudProviderId = ?", new String[] { "" + account }))
		{
			assertEquals(1, c.getCount());
			assertTrue(c.moveToFirst());
			assertEquals("sub", c.getString(0));
			assertEquals("", c.getString(1));
		}
		RuntimeEnvironment.getApplication().startService(new Intent(scan).putExtra("fullPath", "/sub"));
		TestApp.runServices();
		assertTrue(rows(account).toString(), rows(account).containsKey("/sub/c.jpg"));
		assertEquals(2, rows(account).size());

		// cache limit of 1 MB: an older 2 MB file goes, the fresh download stays
		AppState.scanErrorCount = 1;
		File old = new File(local.getParentFile(), "old.jpg");
		try (RandomAccessFile f = new RandomAccessFile(old, "rw"))
		{
			f.setLength(2 * 1048576);
		}
		old.setLastModified(local.lastModified() - 100000);
		TestApp.runServices();
		CloudCacheLimiterService.lastStartTime = 0;
		CloudCacheLimiterService.startLimiter();
		TestApp.runServices();
		assertFalse(old.exists());
		assertTrue(local.exists());
	}

	/** A picture of the account opened from its grid is downloaded into the cloud cache and shown full size. */
	@Test
	public void openedPictureIsDownloadedAndShown() throws Exception
	{
		ListOfSomethingActivity list = accountGrid();
		ThumbnailItem item = (ThumbnailItem) list.imagesList.visibleImages.get(0);
		list.openImage(1, false);
		ViewImageActivityNew viewer = (ViewImageActivityNew) TestApp.follow(list);
		TestApp.settle();

		File local = new File(item.buildPath());
		assertArrayEquals(Files.readAllBytes(new File(remote, item.path).toPath()), Files.readAllBytes(local.toPath()));
		Bitmap shown = viewer.imageList.getBitmap(item.path);
		Bitmap full = BitmapFactory.decodeFile(local.getPath());
		assertEquals(full.getWidth(), shown.getWidth());
		assertEquals(full.getHeight(), shown.getHeight());
	}

	/** Download on the grid's selection brings the picture's bytes to the device. */
	@Test
	public void selectedPictureIsDownloaded() throws Exception
	{
		ListOfSomethingActivity list = accountGrid();
		ThumbnailItem item = (ThumbnailItem) list.imagesList.visibleImages.get(0);
		File local = new File(item.buildPath());
		assertFalse(local.exists());
		com.evsario.photo.activity.AlbumsTest.select(list, item.title);
		com.evsario.photo.activity.AlbumsTest.run(list, R.id.downloadMenuItem);
		TestApp.runServices();
		assertArrayEquals(Files.readAllBytes(new File(remote, item.path).toPath()), Files.readAllBytes(local.toPath()));
	}

	/** The start, the account signed in, then the drawer's cloud list and the account's grid. */
	static ListOfSomethingActivity accountGrid() throws Exception
	{
		ListOfSomethingActivity list = (ListOfSomethingActivity) TestApp.follow(Robolectric.buildActivity(MainActivity.class).setup().get());
		TestApp.runServices();
		signIn();
		TestApp.runServices();
		list.onNavItemClicked(14);
		TestApp.settle();
		TestApp.runServices();
		list.onItemClick((ListItem) list.somethingList.items.get(0));
		TestApp.settle();
		return list;
	}

	/** Dropbox picked in the account screen; its sign-in page redirects to localhost with the token. */
	static AddCloudServiceActivity signIn() throws Exception
	{
		AddCloudServiceActivity add = Robolectric.buildActivity(AddCloudServiceActivity.class).setup().get();
		add.onProviderSelected(0, 1);
		WebView web = add.findViewById(R.id.authWebView);
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://localhost/#access_token=" + TOKEN + "&token_type=bearer&uid=1"));
		TestApp.settle();
		return add;
	}

	/** The accounts of the cloud scans started and not yet run. */
	static List<Integer> scansStarted()
	{
		List<Integer> ids = new ArrayList<>();
		for (Intent started : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices())
			if (started.getComponent().getClassName().equals(CloudScannerService.class.getName()))
				ids.add(started.getIntExtra("cloudProviderId", 0));
		return ids;
	}

	static Map<String, Integer> rows(int account)
	{
		Map<String, Integer> rows = new HashMap<>();
		try (Cursor c = AppState.storageHelper.database.rawQuery("select _ID, FullPath from Image where CloudProviderId = ?", new String[] { "" + account }))
		{
			while (c.moveToNext())
				rows.put(c.getString(1), c.getInt(0));
		}
		return rows;
	}
}
