/*
 * Checks the folder scan end to end in Robolectric with native graphics. setUp writes a fixture
 * tree under the emulated storage's Pictures folder: two JPEGs (one with EXIF date, orientation
 * and GPS), a JPEG in a dot folder, a GIF, and an MP4 whose metadata and frame come from the
 * retriever's shadow. The first test starts MainActivity, runs the queued services, draws the
 * screen so it asks for thumbnails, then compares each Image row and the Thumbnail rows with the
 * fixtures. It then changes the files and sends a storage-mounted broadcast to check the rescan.
 * The second test stores included and excluded folders and the dot-folder option, then checks that
 * only one folder's files are scanned.
 */
package com.evsario.photo.Services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.media.ExifInterface;
import android.net.Uri;
import android.view.View;
import com.evsario.photo.AppGlobals;
import com.evsario.photo.AppSettings;
import com.evsario.photo.SdCardBroadcastReceiver;
import com.evsario.photo.TestApp;
import com.evsario.photo.activity.MainActivity;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.TimeZone;
import javax.imageio.ImageIO;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/** The background scan fills Image rows with the pictures' metadata and follows the files on a rescan. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FolderScannerServiceTest
{
	/**
	 * Root of the fixture tree, rebuilt by setUp before each test; every expected path and Folder
	 * value is built from it.
	 */
	private File pictures;

	@Before
	public void setUp() throws Exception
	{
		TestApp.newProcess();
		// native graphics looks up its NIO classes on first use: done here, on the test's thread
		Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(java.nio.ByteBuffer.allocate(4));
		pictures = new File(TestApp.storage(), "Pictures");
		TestApp.jpeg(new File(pictures, "C"), "plain.jpg", 40, 30, Color.RED);
		// Kept so its EXIF tags can be rewritten in place; saveAttributes writes them back into
		// the same file the scan reads.
		File exif = TestApp.jpeg(new File(pictures, "C"), "exif.jpg", 80, 60, Color.BLUE);
		ExifInterface tags = new ExifInterface(exif.getPath());
		tags.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, "2021:05:06 07:08:09");
		// Stored as orientation code 6, which the first test expects in the Orientation column
		// instead of the default 1.
		tags.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
		// Degrees, minutes, seconds as rationals: 48 + 30/60 = 48.5 and 11 + 15/60 = 11.25, the
		// values the first test expects with N and E refs.
		tags.setAttribute(ExifInterface.TAG_GPS_LATITUDE, "48/1,30/1,0/1");
		tags.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N");
		tags.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, "11/1,15/1,0/1");
		tags.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "E");
		tags.saveAttributes();
		// The leading dot makes this folder hidden; with the default settings it is still scanned,
		// but its row gets IsHiddenFile = 1.
		TestApp.jpeg(new File(pictures, ".hidden"), "h.jpg", 20, 20, Color.GREEN);
		// a GIF and a short clip (what the platform's retriever reads from it is given to its shadow)
		new File(pictures, "M").mkdirs();
		// An indexed-colour 12 x 10 image written as GIF, expected with MediaType 4 and
		// Width/Height 12 and 10.
		ImageIO.write(new BufferedImage(12, 10, BufferedImage.TYPE_BYTE_INDEXED), "gif", new File(pictures, "M/anim.gif"));
		File clip = new File(pictures, "M/clip.mp4");
		try (FileOutputStream out = new FileOutputStream(clip))
		{
			// an MP4's first box (ftyp, brand isom)
			out.write(new byte[] { 0, 0, 0, 16, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0 });
		}
		// The shadow answers for this exact path, so the scan must open the clip by its file path
		// for these values to apply.
		ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "32");
		ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "24");
		// The rotation is given, yet the test still expects Orientation 1 and an unswapped 32 x
		// 24, so it is not applied to the video row.
		ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "90");
		ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
		// This date ends in Z, so the test parses its expected time in UTC, unlike the EXIF date.
		ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_DATE, "20210506T070809.000Z");
		// A frame at 500000 microseconds (half the 1000 ms duration) lets a thumbnail be taken
		// from the clip.
		ShadowMediaMetadataRetriever.addFrame(clip.getPath(), 500000, Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888));
	}

	@Test
	public void scanFillsRowsWithMetadataAndRescanFollowsTheFiles() throws Exception
	{
		Activity screen = TestApp.follow(Robolectric.buildActivity(MainActivity.class).setup().get());
		TestApp.runServices();
		TestApp.settle();
		// the screen drawn with the scanned folders asks for their thumbnails
		View root = screen.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
		root.layout(0, 0, root.getWidth(), root.getHeight());
		root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
		// The draw queues thumbnail work; settling and running the services again lets it finish
		// before the Thumbnail table is read.
		TestApp.settle();
		TestApp.runServices();

		// Folder, Size, MediaType (2: .jpg, 4: .gif, 1001: .mp4), IsVideo, DatePhotoTaken (-1: none), Width, Height,
		// Orientation, MetadataProcessed, Latitude, Longitude, Rating, IsHiddenFile
		Map<String, Object[]> rows = rows();
		// Five rows: plain, exif, anim.gif, clip.mp4 and the hidden h.jpg. The key set is the
		// failure message, so a stray or missing path shows at once.
		assertEquals(rows.keySet().toString(), 5, rows.size());
		File plain = new File(pictures, "C/plain.jpg");
		assertArrayEquals(new Object[] { plain.getParent(), plain.length(), 2L, 0L, -1L, 40L, 30L, 1L, 1L, null, null, 0L, 0L }, rows.get(plain.getPath()));
		File exif = new File(pictures, "C/exif.jpg");
		// The EXIF date has no zone, so the expected time is parsed in the JVM's default zone, as
		// the scan is expected to read it.
		long taken = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss").parse("2021:05:06 07:08:09").getTime();
		assertArrayEquals(new Object[] { exif.getParent(), exif.length(), 2L, 0L, taken, 80L, 60L, 6L, 1L, 48.5, 11.25, 0L, 0L }, rows.get(exif.getPath()));
		File gif = new File(pictures, "M/anim.gif");
		assertArrayEquals(new Object[] { gif.getParent(), gif.length(), 4L, 0L, -1L, 12L, 10L, 1L, 1L, null, null, 0L, 0L }, rows.get(gif.getPath()));
		File clip = new File(pictures, "M/clip.mp4");
		SimpleDateFormat utc = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
		utc.setTimeZone(TimeZone.getTimeZone("UTC"));
		assertArrayEquals(new Object[] { clip.getParent(), clip.length(), 1001L, 1L, utc.parse("2021:05:06 07:08:09").getTime(), 32L, 24L, 1L, 1L, null, null, 0L, 0L }, rows.get(clip.getPath()));
		// hidden folders are scanned under the default settings, their media marked hidden
		File hidden = new File(pictures, ".hidden/h.jpg");
		assertArrayEquals(new Object[] { hidden.getParent(), hidden.length(), 2L, 0L, -1L, 20L, 20L, 1L, 1L, null, null, 0L, 1L }, rows.get(hidden.getPath()));

		// thumbnails of what the screen showed (a cover a folder), each made from its file, not the 1 px placeholder
		HashSet<String> covered = new HashSet<String>();
		// Joins each thumbnail to its image's folder, so the set below holds the folders that got
		// at least one thumbnail.
		try (Cursor c = AppGlobals.databaseHelper.database.rawQuery("select Folder, MicroThumbnail from Thumbnail t join Image i on i._ID = t.ImageId", null))
		{
			while (c.moveToNext())
			{
				// A thumbnail only 1 px wide would be the placeholder, so any width above 1 shows
				// it was decoded from the file.
				assertTrue(BitmapFactory.decodeByteArray(c.getBlob(1), 0, c.getBlob(1).length).getWidth() > 1);
				covered.add(c.getString(0));
			}
		}
		// Three folders (C, M and .hidden) each get a cover thumbnail; the clip in M need not have
		// its own.
		assertEquals(new HashSet<String>(Arrays.asList(plain.getParent(), gif.getParent(), hidden.getParent())), covered);

		// a picture added, one deleted; the storage comes back (the program's receiver rescans)
		TestApp.jpeg(new File(pictures, "C"), "added.jpg", 16, 16, Color.YELLOW);
		assertTrue(new File(pictures, "C/plain.jpg").delete());
		// The broadcast names the storage root as its data URI, the form the receiver gets when
		// the card is mounted again.
		new SdCardBroadcastReceiver().onReceive(RuntimeEnvironment.getApplication(), new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(TestApp.storage())));
		TestApp.runServices();

		rows = rows();
		assertFalse(rows.containsKey(new File(pictures, "C/plain.jpg").getPath()));
		File added = new File(pictures, "C/added.jpg");
		assertArrayEquals(new Object[] { added.getParent(), added.length(), 2L, 0L, -1L, 16L, 16L, 1L, 1L, null, null, 0L, 0L }, rows.get(added.getPath()));
		// Still five rows: added.jpg takes the place of the deleted plain.jpg, and no row is kept
		// for the missing file.
		assertEquals(5, rows.size());
	}

	@Test
	public void onlyIncludedFoldersAreScannedWhenDefaultLocationsAreOffExcludedAndDotFoldersSkipped() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		// as the included / excluded folders screen stores its options: dot folders ignored too
		app.getSharedPreferences("preferences", 0).edit().putBoolean("scanDefaultStorageLocations", false).putBoolean("ignoreFilesStartingWithDot", true).commit();
		AppSettings.appContext = app;
		AppSettings.initStorageHelper(app);
		AppGlobals.databaseHelper.ensureDatabaseOpen();
		// as the included / excluded folders screen stores them
		AppGlobals.databaseHelper.database.execSQL("insert into IncludedFolder (FullPath) values (?)", new Object[] { new File(pictures, "C").getPath() });
		AppGlobals.databaseHelper.database.execSQL("insert into ExcludedFolder (FullPath) values (?)", new Object[] { new File(pictures, "C/skip").getPath() });
		TestApp.jpeg(new File(pictures, "C/skip"), "s.jpg", 10, 10, Color.BLACK);
		TestApp.jpeg(new File(pictures, "D"), "d.jpg", 10, 10, Color.BLACK);
		TestApp.jpeg(new File(pictures, "C/.dot"), "x.jpg", 10, 10, Color.BLACK);

		TestApp.follow(Robolectric.buildActivity(MainActivity.class).setup().get());
		TestApp.runServices();

		// D is not included, C/skip is excluded, C/.dot is skipped as a dot folder, and .hidden is
		// outside C. Only C's two setUp pictures are left.
		assertEquals(new HashSet<String>(Arrays.asList(new File(pictures, "C/plain.jpg").getPath(), new File(pictures, "C/exif.jpg").getPath())), rows().keySet());
	}

	/** FullPath -> the columns listed in the first test */
	private static Map<String, Object[]> rows()
	{
		// Keyed by FullPath, so each fixture row can be looked up by the path the test builds.
		Map<String, Object[]> rows = new HashMap<String, Object[]>();
		try (Cursor c = AppGlobals.databaseHelper.database.rawQuery("select FullPath, Folder, Size, MediaType, IsVideo, DatePhotoTaken, Width, Height, Orientation, MetadataProcessed,"
				+ " Latitude, Longitude, Rating, IsHiddenFile from Image", null))
		{
			// Every numeric column is read as a long, to match the Long values in the expected
			// arrays. The two coordinates are read only when not null, so a picture with no
			// position compares as null and not as a number.
			while (c.moveToNext())
				rows.put(c.getString(0), new Object[] { c.getString(1), c.getLong(2), c.getLong(3), c.getLong(4), c.getLong(5), c.getLong(6), c.getLong(7), c.getLong(8), c.getLong(9),
						c.isNull(10) ? null : c.getDouble(10), c.isNull(11) ? null : c.getDouble(11), c.getLong(12), c.getLong(13) });
		}
		return rows;
	}
}
