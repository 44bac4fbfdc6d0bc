package com.evsario.photo.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.os.Bundle;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SeekBarPreference;
import app.dialogs.FileDetailsDialog;
import app.dialogs.ImageViewerFragment;
import com.evsario.photo.AppSettings;
import com.evsario.photo.AppState;
import com.evsario.photo.DetailsItem;
import com.evsario.photo.DetailsItemList;
import com.evsario.photo.DetailsItemsUtils;
import com.evsario.photo.FilmStrip;
import com.evsario.photo.MyImageView;
import com.evsario.photo.R;
import com.evsario.photo.StringJoiner;
import com.evsario.photo.TestApp;
import com.evsario.photo.ThumbnailBarPreferences;
import com.evsario.photo.preferences.SettingsFragmentMediaViewer;
import com.evsario.photo.preferences.SettingsFragmentNavigationDrawer;
import com.evsario.photo.preferences.SettingsFragmentSlideshowTransitions;
import com.evsario.photo.preferences.SettingsTest;
import java.io.File;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.util.ReflectionHelpers;

/** The full-screen viewer opened on a folder's pictures as the list screen opens it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewerTest
{
	private File folder;
	private File first;
	private File second;

	@Before
	public void setUp() throws Exception
	{
		TestApp.newProcess();
		AppState.initialize(RuntimeEnvironment.getApplication());
		folder = new File(TestApp.storage(), "Pictures/A");
		first = TestApp.jpeg(folder, "a1.jpg", 64, 48, Color.RED);
		second = TestApp.jpeg(folder, "a2.jpg", 48, 64, Color.GREEN);
		// rows as the folder scan inserts them (its batch opens the database first)
		AppState.databaseHelper.ensureDatabaseOpen();
		for (File f : new File[] { first, second })
			AppState.databaseHelper.insertImage(f.getPath(), folder.getPath(), f.getName(), 0, 0, f.length(), f.lastModified(), 0, 0);
	}

	/** The settings a test changed go back to their defaults: the statics outlive the test. */
	@After
	public void tearDown() throws Exception
	{
		BrowseData.paid(false);
		AppSettings.slideshowDelay = 3;
		AppSettings.slideshowTransition = 0;
		AppSettings.slideshowReverse = false;
		AppSettings.slideshowLoop = false;
		AppSettings.showThumbnailsBarInImageViewer = false;
		AppSettings.filmStripPerLine = 0;
		AppSettings.filmStripPositionPortrait = 0;
		AppSettings.tintColorOverride = null;
	}

	private ViewImageActivityNew open(File picture, boolean slideshow) throws Exception
	{
		return open(picture.getPath(), AppState.ViewCategory.FOLDERS, folder.getPath(), slideshow);
	}

	/** The viewer started with the extras ListOfSomethingActivity.openImage puts on its intent for a picture of a category's list. */
	public static ViewImageActivityNew open(String imagePath, AppState.ViewCategory category, String folderPath, boolean slideshow) throws Exception
	{
		Bundle b = new Bundle();
		b.putString("ImagePath", imagePath);
		b.putBoolean("Slideshow", slideshow);
		String sql = StringJoiner.buildImagesQuery(StringJoiner.getImageColumns(), category, folderPath, 0, 0, 0, 0, null, 0, false, null);
		b.putString("NoThumbsSqlQuery", sql);
		StringJoiner.putListExtras(b, category, folderPath, 0, 0, 0, 0);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ViewImageActivityNew.class);
		intent.putExtras(b);
		ViewImageActivityNew viewer = Robolectric.buildActivity(ViewImageActivityNew.class, intent).setup().get();
		TestApp.settle();
		return viewer;
	}

	/** The picture opened from the list is shown; a swipe shows the next (names sort descending by default). */
	@Test
	public void showsOpenedPictureAndSwipesToNext() throws Exception
	{
		ViewImageActivityNew viewer = open(second, false);
		assertEquals(2, viewer.imageList.images.size());
		assertEquals(0, viewer.viewPager.getCurrentItem());
		assertEquals(second.getPath(), viewer.getCurrentPage().getCurrentImage().path);
		assertEquals("a2.jpg", viewer.toolbar.getTitle().toString());
		int pixel = centre(viewer.imageList.getBitmap(second.getPath()));
		assertTrue(Color.green(pixel) > 200 && Color.red(pixel) < 60);

		swipeLeft(viewer.viewPager);
		assertEquals(1, viewer.viewPager.getCurrentItem());
		assertEquals(first.getPath(), viewer.getCurrentPage().getCurrentImage().path);
		assertEquals("a1.jpg", viewer.toolbar.getTitle().toString());
		pixel = centre(viewer.imageList.getBitmap(first.getPath()));
		assertTrue(Color.red(pixel) > 200 && Color.green(pixel) < 60);
	}

	/** A touch on the rating stars that the system cancels (a call, the notification shade) leaves the swipe to the next picture working. */
	@Test
	public void swipeWorksAfterCancelledTouchOnStars() throws Exception
	{
		ViewImageActivityNew viewer = open(second, false);
		View stars = viewer.getCurrentPage().ratingPanel, window = viewer.getWindow().getDecorView();
		assertEquals(View.VISIBLE, stars.getVisibility());
		int[] at = new int[2];
		stars.getLocationInWindow(at);
		float x = at[0] + stars.getWidth() / 2f, y = at[1] + stars.getHeight() / 2f;
		ReorderListsTest.touch(window, MotionEvent.ACTION_DOWN, x, y);
		ReorderListsTest.touch(window, MotionEvent.ACTION_CANCEL, x, y);
		TestApp.settle();

		swipeLeft(viewer.viewPager);
		assertEquals(1, viewer.viewPager.getCurrentItem());
		assertEquals("a1.jpg", viewer.toolbar.getTitle().toString());
	}

	/** A picture the database knows, opened from another app, is shown among its folder's pictures. */
	@Test
	public void viewIntentOfKnownPictureShowsItsFolder() throws Exception
	{
		Intent intent = new Intent(Intent.ACTION_VIEW, android.net.Uri.fromFile(second));
		intent.setClass(RuntimeEnvironment.getApplication(), ViewImageActivityNew.class);
		ViewImageActivityNew viewer = Robolectric.buildActivity(ViewImageActivityNew.class, intent).setup().get();
		TestApp.settle();
		assertEquals(2, viewer.imageList.images.size());
	}

	/** A double tap zooms into the picture. */
	@Test
	public void doubleTapZoomsIn() throws Exception
	{
		ViewImageActivityNew viewer = open(second, false);
		MyImageView image = viewer.getCurrentPage().imageView;
		float before = scaleOf(image);
		float x = image.getWidth() / 2f, y = image.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		image.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		image.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x, y, 0));
		image.dispatchTouchEvent(MotionEvent.obtain(t + 120, t + 120, MotionEvent.ACTION_DOWN, x, y, 0));
		image.dispatchTouchEvent(MotionEvent.obtain(t + 120, t + 160, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		TestApp.settle();
		assertTrue(before + " -> " + scaleOf(image), scaleOf(image) > before * 1.2f);
	}

	public static float scaleOf(MyImageView image)
	{
		float[] m = new float[9];
		image.currentImage.imageMatrix.getValues(m);
		return m[Matrix.MSCALE_X];
	}

	/** The right arrow (and space) shows the next picture, the left arrow the previous one. */
	@Test
	public void arrowKeysBrowse() throws Exception
	{
		ViewImageActivityNew viewer = open(second, false);
		viewer.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		TestApp.settle();
		assertEquals("a1.jpg", viewer.toolbar.getTitle().toString());
		viewer.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
		TestApp.settle();
		assertEquals("a2.jpg", viewer.toolbar.getTitle().toString());
		viewer.onKeyDown(KeyEvent.KEYCODE_SPACE, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SPACE));
		TestApp.settle();
		assertEquals(1, viewer.viewPager.getCurrentItem());
	}

	/** A slideshow started from the list moves on after its delay, sliding with the chosen transition. */
	@Test
	public void slideshowAdvancesWithTransition() throws Exception
	{
		// the slideshow settings, set directly (reverseSlideshowGoesBackwards sets them through the settings screen)
		AppSettings.slideshowDelay = 3;
		AppSettings.slideshowTransition = 2;
		ViewImageActivityNew viewer = open(second, true);
		assertEquals(0, viewer.viewPager.getCurrentItem());
		View leaving = viewer.getPageAt(0).getView();

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(1, viewer.viewPager.getCurrentItem());
		// early in the 1.5 s slide the page that leaves is zoomed out and dimmed (transition 2)
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		viewer.viewPager.computeScroll();
		assertTrue(leaving.getScaleX() < 0.99f && leaving.getAlpha() < 0.99f);

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		viewer.viewPager.computeScroll();
		TestApp.settle();
		assertEquals("a1.jpg", viewer.toolbar.getTitle().toString());
		assertEquals(first.getPath(), viewer.getCurrentPage().getCurrentImage().path);
	}

	/** Reversed and looping, the slideshow goes backwards: from the first picture round to the last, then on down. */
	@Test
	public void reverseSlideshowGoesBackwards() throws Exception
	{
		File third = TestApp.jpeg(folder, "a3.jpg", 64, 64, Color.BLUE);
		AppState.databaseHelper.insertImage(third.getPath(), folder.getPath(), third.getName(), 0, 0, third.length(), third.lastModified(), 0, 0);
		// the slideshow settings as the user sets them: Settings -> Media viewer -> Slideshow transitions, then leaves
		ActivityController<MainPreferenceActivity> settings = Robolectric.buildActivity(MainPreferenceActivity.class).setup();
		SettingsTest.openPage(settings.get(), SettingsFragmentMediaViewer.class.getName());
		PreferenceFragmentCompat page = SettingsTest.openPage(settings.get(), SettingsFragmentSlideshowTransitions.class.getName());
		SeekBarPreference delay = page.findPreference("slideshowDelay");
		if (delay.callChangeListener(2))
			delay.setValue(2);
		page.findPreference("slideshowReverse").performClick();
		page.findPreference("slideshowLoop").performClick();
		settings.pause();
		ViewImageActivityNew viewer = open(third, true);
		assertEquals("a3.jpg", viewer.toolbar.getTitle().toString());

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("a3.jpg", viewer.toolbar.getTitle().toString());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		TestApp.settle();
		assertEquals("a1.jpg", viewer.toolbar.getTitle().toString());

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3600));
		viewer.viewPager.computeScroll();
		TestApp.settle();
		assertEquals("a2.jpg", viewer.toolbar.getTitle().toString());
	}

	/** The film strip lists the folder's pictures; a tap on one shows it. */
	@Test
	public void filmStripTapShowsThatPicture() throws Exception
	{
		// the panel settings: thumbnail bar on; one row at the bottom, chosen on the thumbnails bar screen
		AppSettings.showThumbnailsBarInImageViewer = true;
		ActivityController<ThumbnailBarPreferences> settings = Robolectric.buildActivity(ThumbnailBarPreferences.class).setup();
		((android.preference.ListPreference) settings.get().findPreference("filmStripPerLine")).setValue("1");
		((android.preference.ListPreference) settings.get().findPreference("filmStripPositionPortrait")).setValue("5");
		settings.pause();
		ViewImageActivityNew viewer = open(second, false);
		FilmStrip strip = viewer.filmStrip;
		View bar = viewer.findViewById(R.id.filmStripHorizontalScrollView);
		assertEquals(((View) bar.getParent()).getHeight(), bar.getBottom());
		// the pages sit above the strip, not under it
		assertEquals(bar.getTop(), viewer.viewPager.getBottom());
		assertEquals(2, strip.items.size());
		assertEquals(0, strip.selectedIndex);

		// the strip lays its cells out across, then along: a horizontal strip swaps x and y
		Rect cell = strip.getItemRect(1);
		long t = SystemClock.uptimeMillis();
		strip.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, cell.centerY(), cell.centerX(), 0));
		strip.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, cell.centerY(), cell.centerX(), 0));
		TestApp.settle();
		assertEquals(1, strip.selectedIndex);
		assertEquals(1, viewer.viewPager.getCurrentItem());
		assertEquals("a1.jpg", viewer.toolbar.getTitle().toString());
	}

	/** Four stars chosen from the viewer's rate menu are stored and shown when the picture is opened again. */
	@Test
	public void ratingIsStoredAndShownAgain() throws Exception
	{
		ViewImageActivityNew viewer = open(second, false);
		shadowOf(viewer).clickMenuItem(R.id.rateMenuItem);
		viewer.onContextItemSelected(new RoboMenuItem(R.id.rate4MenuItem));
		TestApp.runServices();
		TestApp.settle();

		try (Cursor c = AppState.databaseHelper.database.rawQuery("select Rating from Image where FullPath=?", new String[] { second.getPath() }))
		{
			assertTrue(c.moveToFirst());
			assertEquals(4, c.getInt(0));
		}
		assertEquals(4, (int) viewer.getCurrentPage().getCurrentImage().lastModified);

		ViewImageActivityNew again = open(second, false);
		ImageViewerFragment page = again.getCurrentPage();
		assertEquals(second.getPath(), page.getCurrentImage().path);
		assertEquals(4, (int) ReflectionHelpers.getField(page.ratingPanel, "rating"));
	}

	/** Four stars picked from the grid's rating menu for the selected picture are stored. */
	@Test
	public void ratingPickedInTheGridIsStored() throws Exception
	{
		ListOfSomethingActivity all = AlbumsTest.grid(true, 0);
		AlbumsTest.select(all, "a2.jpg");
		AlbumsTest.pick(all, R.id.editImageRatingMenuItem, all.getString(R.string.general_fourStars));
		TestApp.settle();
		assertEquals(4, DatabaseUtils.longForQuery(AppState.databaseHelper.database, "select Rating from Image where FullPath=?", new String[] { second.getPath() }));
	}

	/** The viewer's favourite menu item marks the picture, stored and shown when it is opened again. */
	@Test
	public void favouriteIsStoredAndShownAgain() throws Exception
	{
		ViewImageActivityNew viewer = open(second, false);
		shadowOf(viewer).clickMenuItem(R.id.toggleFavoriteMenuItem);
		TestApp.settle();

		try (Cursor c = AppState.databaseHelper.database.rawQuery("select IsFavorite from Image where FullPath=?", new String[] { second.getPath() }))
		{
			assertTrue(c.moveToFirst());
			assertEquals(1, c.getInt(0));
		}
		ImageViewerFragment page = open(second, false).getCurrentPage();
		assertEquals(true, ReflectionHelpers.getField(page.ratingPanel, "favorite"));
	}

	/** A finger's tap where the viewer's bottom toolbar draws the button titled title (its tooltip). */
	private static void tapToolbarButton(ViewImageActivityNew viewer, int title)
	{
		ViewGroup buttons = (ViewGroup) viewer.appToolbar.getChildAt(0);
		for (int i = 0; i < buttons.getChildCount(); i++)
			if (viewer.getString(title).equals(String.valueOf(buttons.getChildAt(i).getTooltipText())))
			{
				View button = buttons.getChildAt(i), window = viewer.getWindow().getDecorView();
				int[] at = new int[2];
				button.getLocationInWindow(at);
				float x = at[0] + button.getWidth() / 2f, y = at[1] + button.getHeight() / 2f;
				ReorderListsTest.touch(window, MotionEvent.ACTION_DOWN, x, y);
				ReorderListsTest.touch(window, MotionEvent.ACTION_UP, x, y);
				return;
			}
		throw new AssertionError("no button " + viewer.getString(title));
	}

	/** The bottom toolbar shows the buttons that fit, then the overflow; copy/move, then Copy, copies the picture to the folder picked. */
	@Test
	public void toolbarCopiesToPickedFolder() throws Exception
	{
		ViewImageActivityNew viewer = open(second, false);
		ViewGroup buttons = (ViewGroup) viewer.appToolbar.getChildAt(0);
		StringBuilder shown = new StringBuilder(), fit = new StringBuilder();
		for (int i = 0; i < buttons.getChildCount(); i++)
			shown.append(buttons.getChildAt(i).getTooltipText()).append(';');
		for (int title : new int[] { R.string.imageViewer_share, R.string.viewImageMenu_delete, R.string.viewImageMenu_copy_move, R.string.listOfImagesList_showExifData, R.string.imageViewer_slideshow, R.string.viewImageMenu_editTags })
			fit.append(viewer.getString(title)).append(';');
		// the overflow button, untitled, last
		assertEquals(fit + "null;", shown.toString());

		File b = new File(TestApp.storage(), "Pictures/B");
		b.mkdirs();
		tapToolbarButton(viewer, R.string.viewImageMenu_copy_move);
		ReorderListsTest.pickFromPopup(R.id.copyMenuItem);
		ViewerFileActionsTest.pickFolder(viewer, "B");
		assertTrue(new File(b, "a2.jpg").exists());
	}

	/** On a wider screen the rate button fits: 3 from its popup is stored; "Show toolbar" unchecked in the toolbar's editor hides the toolbar. */
	@Test
	@Config(qualifiers = "w411dp")
	public void toolbarRatesAndItsEditorHidesIt() throws Exception
	{
		ViewImageActivityNew viewer = open(second, false);
		tapToolbarButton(viewer, R.string.general_rateImagesWithPopup);
		ReorderListsTest.pickFromPopup(R.id.rate3MenuItem);
		TestApp.runServices();
		TestApp.settle();
		assertEquals(3, DatabaseUtils.longForQuery(AppState.databaseHelper.database, "select Rating from Image where FullPath=?", new String[] { second.getPath() }));

		// Settings, Navigation drawer and toolbars, Media viewer toolbar
		BrowseData.paid(true);
		ActivityController<MainPreferenceActivity> settings = Robolectric.buildActivity(MainPreferenceActivity.class).setup();
		SettingsTest.openPage(settings.get(), SettingsFragmentNavigationDrawer.class.getName()).findPreference("imageViewerBottomToolbar").performClick();
		ActivityController<EditToolbarAndMenuItemsActivity> edit = Robolectric.buildActivity(EditToolbarAndMenuItemsActivity.class, shadowOf(settings.get()).getNextStartedActivity()).setup();
		((CheckBox) edit.get().findViewById(R.id.showToolbarCheckBox)).performClick();
		edit.pause().stop().destroy();
		assertEquals(View.GONE, open(second, false).appToolbar.getVisibility());
	}

	/** The viewer's details menu shows the picture's path, size and the camera data in its EXIF. */
	@Test
	public void detailsDialogShowsFileData() throws Exception
	{
		addExif(second);
		ViewImageActivityNew viewer = open(second, false);
		shadowOf(viewer).clickMenuItem(R.id.showExifMenuItem);
		TestApp.settle();

		FileDetailsDialog details = (FileDetailsDialog) viewer.getFragmentManager().findFragmentByTag("detailsDialog");
		assertTrue(details.getDialog().isShowing());
		ListView list = details.getDialog().findViewById(R.id.basicItemsListView);
		Map<String, String> rows = new HashMap<String, String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
		{
			View row = list.getAdapter().getView(i, null, list);
			rows.put(((TextView) row.findViewById(R.id.fieldDescriptionTextView)).getText().toString(),
					((TextView) row.findViewById(R.id.fieldValueTextView)).getText().toString());
		}
		assertEquals(second.getPath(), rows.get(viewer.getString(R.string.detailsDescription_fullPath)));
		String dimensions = rows.get(viewer.getString(R.string.detailsDescription_dimensions));
		assertTrue(dimensions, dimensions.startsWith("48 x 64"));
		assertEquals("TestMaker", rows.get(viewer.getString(R.string.detailsDescription_cameraMaker)));
		assertEquals("Model 7", rows.get(viewer.getString(R.string.detailsDescription_cameraModel)));
		// the date taken in the locale's date format, the settings' default date format
		assertEquals(android.text.format.DateFormat.getDateFormat(viewer).format(new java.util.Date(121, 4, 4, 12, 0)), rows.get(viewer.getString(R.string.detailsDescription_dateOriginal)));
		String gps = rows.get(viewer.getString(R.string.detailsDescription_gps));
		assertTrue(gps, gps.startsWith("48.8") && gps.contains(", 2.3"));
	}

	/** The info panel, set to show the camera and GPS rows, shows them from the picture's EXIF. */
	@Test
	public void infoPanelShowsCameraAndPlace() throws Exception
	{
		// the panel as CustomizePanelActivity stores it, camera and GPS rows switched on
		DetailsItemList panel = DetailsItemsUtils.createDefault();
		for (Object o : panel.items)
			if (((DetailsItem) o).itemId == 7 || ((DetailsItem) o).itemId == 13)
				((DetailsItem) o).visible = true;
		AppSettings.tintColorOverride = DetailsItemsUtils.toJson(panel);
		addExif(second);
		ViewImageActivityNew viewer = open(second, false);

		Map<Integer, String> shown = new HashMap<Integer, String>();
		for (Object o : viewer.getCurrentPage().infoPanel.columnConfig.items)
			shown.put(((DetailsItem) o).itemId, (String) ReflectionHelpers.getField(o, "cachedText"));
		assertEquals(second.getPath(), shown.get(3));
		assertTrue(shown.get(7), shown.get(7).contains("TestMaker") && shown.get(7).contains("Model 7"));
		assertTrue(shown.get(13), shown.get(13).startsWith("48\u00b0") && shown.get(13).contains("N, 2\u00b0"));
	}

	/** Camera, date taken and GPS position written into the picture's EXIF. */
	private static void addExif(File picture) throws Exception
	{
		ExifInterface exif = new ExifInterface(picture.getPath());
		exif.setAttribute(ExifInterface.TAG_MAKE, "TestMaker");
		exif.setAttribute(ExifInterface.TAG_MODEL, "Model 7");
		exif.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, "2021:05:04 12:00:00");
		exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, "48/1,51/1,0/1");
		exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N");
		exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, "2/1,21/1,0/1");
		exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "E");
		exif.saveAttributes();
	}

	private static int centre(Bitmap shown)
	{
		return shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
	}

	/** A finger drawn from right to left across the pager. */
	private static void swipeLeft(View view) throws Exception
	{
		long t = SystemClock.uptimeMillis();
		float y = view.getHeight() / 2f;
		float x = view.getWidth() * 0.9f;
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 10; i++)
		{
			x = view.getWidth() * (0.9f - 0.08f * i);
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x, y, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x, y, 0));
		TestApp.settle();
	}
}
