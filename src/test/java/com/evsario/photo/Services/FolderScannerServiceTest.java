package com.evsario.photo.Services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import com.evsario.photo.AppGlobals;
import com.evsario.photo.AppSettings;
import com.evsario.photo.SdCardBroadcastReceiver;
import com.evsario.photo.TestApp;
import com.evsario.photo.activity.MainActivity;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J23: the background scan fills Image rows with the pictures' metadata and follows the files on a rescan. */
@RunWith(RobolectricTestRunner.class)
public class FolderScannerServiceTest
{
	private File pictures;

	@Before
	public void setUp() throws Exception
	{
		TestApp.newProcess();
		pictures = new File(TestApp.storage(), "Pictures");
		TestApp.jpeg(new File(pictures, "C"), "plain.jpg", 40, 30, Color.RED);
		File exif = TestApp.jpeg(new File(pictures, "C"), "exif.jpg", 80, 60, Color.BLUE);
		ExifInterface tags = new ExifInterface(exif.getPath());
		tags.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, "2021:05:06 07:08:09");
		tags.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
		tags.saveAttributes();
		TestApp.jpeg(new File(pictures, ".hidden"), "h.jpg", 20, 20, Color.GREEN);
	}

	@Test
	public void scanFillsRowsWithMetadataAndRescanFollowsTheFiles() throws Exception
	{
		TestApp.follow(Robolectric.buildActivity(MainActivity.class).setup().get());
		TestApp.runServices();

		// Folder, Size, MediaType (2: .jpg), DatePhotoTaken (-1: none), Width, Height, Orientation, MetadataProcessed
		Map<String, Object[]> rows = rows();
		assertEquals(rows.keySet().toString(), 3, rows.size());
		File plain = new File(pictures, "C/plain.jpg");
		assertArrayEquals(new Object[] { plain.getParent(), plain.length(), 2L, -1L, 40L, 30L, 1L, 1L }, rows.get(plain.getPath()));
		File exif = new File(pictures, "C/exif.jpg");
		long taken = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss").parse("2021:05:06 07:08:09").getTime();
		assertArrayEquals(new Object[] { exif.getParent(), exif.length(), 2L, taken, 80L, 60L, 6L, 1L }, rows.get(exif.getPath()));
		// hidden folders are scanned under the default settings
		File hidden = new File(pictures, ".hidden/h.jpg");
		assertArrayEquals(new Object[] { hidden.getParent(), hidden.length(), 2L, -1L, 20L, 20L, 1L, 1L }, rows.get(hidden.getPath()));

		// a picture added, one deleted; the storage comes back (the program's receiver rescans)
		TestApp.jpeg(new File(pictures, "C"), "added.jpg", 16, 16, Color.YELLOW);
		assertTrue(new File(pictures, "C/plain.jpg").delete());
		new SdCardBroadcastReceiver().onReceive(RuntimeEnvironment.getApplication(), new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(TestApp.storage())));
		TestApp.runServices();

		rows = rows();
		assertFalse(rows.containsKey(new File(pictures, "C/plain.jpg").getPath()));
		File added = new File(pictures, "C/added.jpg");
		assertArrayEquals(new Object[] { added.getParent(), added.length(), 2L, -1L, 16L, 16L, 1L, 1L }, rows.get(added.getPath()));
		assertEquals(3, rows.size());
	}

	@Test
	public void onlyIncludedFoldersAreScannedWhenDefaultLocationsAreOffAndExcludedOnesAreSkipped() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		app.getSharedPreferences("preferences", 0).edit().putBoolean("scanDefaultStorageLocations", false).commit();
		AppSettings.appContext = app;
		AppSettings.initStorageHelper(app);
		AppGlobals.databaseHelper.ensureDatabaseOpen();
		// as the included / excluded folders screen stores them
		AppGlobals.databaseHelper.database.execSQL("insert into IncludedFolder (FullPath) values (?)", new Object[] { new File(pictures, "C").getPath() });
		AppGlobals.databaseHelper.database.execSQL("insert into ExcludedFolder (FullPath) values (?)", new Object[] { new File(pictures, "C/skip").getPath() });
		TestApp.jpeg(new File(pictures, "C/skip"), "s.jpg", 10, 10, Color.BLACK);
		TestApp.jpeg(new File(pictures, "D"), "d.jpg", 10, 10, Color.BLACK);

		TestApp.follow(Robolectric.buildActivity(MainActivity.class).setup().get());
		TestApp.runServices();

		assertEquals(new HashSet<String>(Arrays.asList(new File(pictures, "C/plain.jpg").getPath(), new File(pictures, "C/exif.jpg").getPath())), rows().keySet());
	}

	/** FullPath -> Folder, Size, MediaType, DatePhotoTaken, Width, Height, Orientation, MetadataProcessed */
	private static Map<String, Object[]> rows()
	{
		Map<String, Object[]> rows = new HashMap<String, Object[]>();
		try (Cursor c = AppGlobals.databaseHelper.database.rawQuery("select FullPath, Folder, Size, MediaType, DatePhotoTaken, Width, Height, Orientation, MetadataProcessed from Image", null))
		{
			while (c.moveToNext())
				rows.put(c.getString(0), new Object[] { c.getString(1), c.getLong(2), c.getLong(3), c.getLong(4), c.getLong(5), c.getLong(6), c.getLong(7), c.getLong(8) });
		}
		return rows;
	}
}
