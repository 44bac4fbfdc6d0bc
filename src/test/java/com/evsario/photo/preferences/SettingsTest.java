package com.evsario.photo.preferences;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import app.adapters.ThumbnailItem;
import app.billing.PurchaseCache;
import app.dialogs.FileDetailsDialog;
import com.evsario.photo.AppState;
import com.evsario.photo.MyImageView;
import com.evsario.photo.R;
import com.evsario.photo.TestApp;
import com.evsario.photo.activity.AlbumsTest;
import com.evsario.photo.activity.BrowseData;
import com.evsario.photo.activity.ListOfSomethingActivity;
import com.evsario.photo.activity.MainActivity;
import com.evsario.photo.activity.MainPreferenceActivity;
import com.evsario.photo.activity.ViewImageActivityNew;
import com.evsario.photo.activity.ViewerTest;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/** Every settings page opens from the settings screen; changed settings are kept, read back and used. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest
{
	@Before
	public void setUp()
	{
		TestApp.newProcess();
	}

	@After
	public void tearDown()
	{
		// the purchase a test sets is a static of the process: later tests start unpaid
		if (AppState.appContext != null)
			PurchaseCache.clear();
	}

	private static PreferenceFragmentCompat shown(MainPreferenceActivity activity)
	{
		shadowOf(Looper.getMainLooper()).idle();
		return (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.settings);
	}

	/** Clicks every entry of the page that opens another page, and each page that opens, in turn. */
	private static void openAll(MainPreferenceActivity activity, PreferenceGroup group, List<String> opened)
	{
		for (int i = 0; i < group.getPreferenceCount(); i++)
		{
			Preference p = group.getPreference(i);
			if (p.getFragment() != null)
			{
				p.performClick();
				PreferenceFragmentCompat page = shown(activity);
				assertEquals(p.getFragment(), page.getClass().getName());
				assertEquals(page.getPreferenceScreen().getTitle(), activity.toolbar.getTitle());
				opened.add(page.getClass().getSimpleName());
				openAll(activity, page.getPreferenceScreen(), opened);
				activity.getSupportFragmentManager().popBackStack();
				shown(activity);
			}
			else if (p instanceof PreferenceGroup)
				openAll(activity, (PreferenceGroup) p, opened);
		}
	}

	private static Preference find(MainPreferenceActivity activity, String key)
	{
		return shown(activity).findPreference(key);
	}

	/** Taps the list setting on the page shown and picks the named entry from the list it opens. */
	private static void choose(MainPreferenceActivity activity, String key, String entry)
	{
		find(activity, key).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ListView entries = ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < entries.getAdapter().getCount(); i++)
			if (entries.getAdapter().getItem(i).toString().equals(entry))
			{
				entries.performItemClick(null, i, i);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		throw new AssertionError("no " + entry);
	}

	/** Opens the page of the settings screen's entry for the fragment, as a tap on it does; returns the page. */
	public static PreferenceFragmentCompat openPage(MainPreferenceActivity activity, String fragment)
	{
		PreferenceGroup root = shown(activity).getPreferenceScreen();
		for (int i = 0; i < root.getPreferenceCount(); i++)
			if (fragment.equals(root.getPreference(i).getFragment()))
				root.getPreference(i).performClick();
		return shown(activity);
	}

	/** The settings screen as the program opens it: start, list screen, the drawer's settings button. */
	public static MainPreferenceActivity openSettings() throws Exception
	{
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		return settingsOf((ListOfSomethingActivity) TestApp.follow(main)).get();
	}

	/** The settings screen the list screen's settings button opens, kept to pause it as leaving it does. */
	public static ActivityController<MainPreferenceActivity> settingsOf(ListOfSomethingActivity list)
	{
		list.onClickSettingsButton(null);
		return Robolectric.buildActivity(MainPreferenceActivity.class, shadowOf(list).getNextStartedActivity()).setup();
	}

	@Test
	public void everyPageOpensAndChangedSettingsAreReadBack() throws Exception
	{
		MainPreferenceActivity activity = openSettings();
		List<String> opened = new ArrayList<String>();
		openAll(activity, shown(activity).getPreferenceScreen(), opened);
		assertEquals(11, opened.size());
		assertTrue(opened.contains("SettingsFragmentShowStatusIcons"));

		// date format: General -> Date format -> pick yyyy-MM-dd -> OK
		openPage(activity, SettingsFragmentMain.class.getName());
		find(activity, "dateFormat").performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Fragment dialogFragment = shown(activity).getParentFragmentManager().findFragmentByTag("detailsDialog");
		android.app.Dialog dialog = ((androidx.fragment.app.DialogFragment) dialogFragment).getDialog();
		((Spinner) dialog.findViewById(R.id.dateFormatSpinner)).setSelection(2);
		((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("2024-03-05", AppState.dateFormat.format(new Date(124, 2, 5)));

		// language: General -> Use English
		((CheckBoxPreference) find(activity, "useEnglishLanguage")).performClick();
		activity.getSupportFragmentManager().popBackStack();

		// grid columns: Layout and drawing -> portrait columns 5
		openPage(activity, SettingsFragmentLayoutAndDrawing.class.getName());
		choose(activity, "numGridColumnsPortrait", "5");
		activity.finish();
		shadowOf(Looper.getMainLooper()).idle();

		// a new process reads them back
		TestApp.newProcess();
		AppState.dateFormatItemId = 0;
		AppState.dateFormat = null;
		AppState.numGridColumnsPortrait = 0;
		AppState.forceEnglishLocale = false;
		activity = openSettings();
		assertEquals(2, AppState.dateFormatItemId);
		assertEquals(5, AppState.numGridColumnsPortrait);
		assertTrue(AppState.forceEnglishLocale);
		assertEquals("en", activity.getResources().getConfiguration().getLocales().get(0).getLanguage());

		// the date format dialog opens on the kept format
		openPage(activity, SettingsFragmentMain.class.getName());
		find(activity, "dateFormat").performClick();
		shadowOf(Looper.getMainLooper()).idle();
		android.app.Dialog reopened = ((androidx.fragment.app.DialogFragment) shown(activity).getParentFragmentManager().findFragmentByTag("detailsDialog")).getDialog();
		assertEquals("yyyy-MM-dd", ((Spinner) reopened.findViewById(R.id.dateFormatSpinner)).getSelectedItem());

		// a date shown: the viewer's details of a picture last modified on 5 March 2024, in the kept format
		File folder = new File(TestApp.storage(), "Pictures/A");
		File picture = TestApp.jpeg(folder, "a1.jpg", 64, 48, Color.RED);
		picture.setLastModified(new Date(124, 2, 5, 12, 0).getTime());
		AppState.databaseHelper.ensureDatabaseOpen();
		AppState.databaseHelper.insertImage(picture.getPath(), folder.getPath(), picture.getName(), 0, 0, picture.length(), picture.lastModified(), 0, 0);
		ViewImageActivityNew viewer = ViewerTest.open(picture.getPath(), AppState.ViewCategory.FOLDERS, folder.getPath(), false);
		shadowOf(viewer).clickMenuItem(R.id.showExifMenuItem);
		TestApp.settle();
		ListView rows = ((FileDetailsDialog) viewer.getFragmentManager().findFragmentByTag("detailsDialog")).getDialog().findViewById(R.id.basicItemsListView);
		View modified = rows.getAdapter().getView(2, null, rows);
		assertEquals(viewer.getString(R.string.detailsDescription_dateLastModified), ((TextView) modified.findViewById(R.id.fieldDescriptionTextView)).getText().toString());
		assertEquals("2024-03-05", ((TextView) modified.findViewById(R.id.fieldValueTextView)).getText().toString());
	}

	/** The scale the viewer draws the picture at. */
	private static float shownScale(File picture, File folder) throws Exception
	{
		MyImageView image = ViewerTest.open(picture.getPath(), AppState.ViewCategory.FOLDERS, folder.getPath(), false).getCurrentPage().imageView;
		image.draw(new Canvas(Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888)));
		return ViewerTest.scaleOf(image);
	}

	/** The media viewer page's fit setting: a wide picture fills the screen, and shows whole once fitted. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void viewerFitSettingChangesShownSize() throws Exception
	{
		ActivityController<MainPreferenceActivity> settings = settingsOf((ListOfSomethingActivity) TestApp.follow(Robolectric.buildActivity(MainActivity.class).setup().get()));
		// the picture's row as the scan adds it (the scan's native stand-in stays out of this graphics mode)
		File folder = new File(TestApp.storage(), "Pictures/A");
		File wide = TestApp.jpeg(folder, "wide.jpg", 1600, 400, Color.RED);
		AppState.databaseHelper.insertImage(wide.getPath(), folder.getPath(), wide.getName(), 0, 0, wide.length(), wide.lastModified(), 0, 0);
		float filled = shownScale(wide, folder);

		openPage(settings.get(), SettingsFragmentMediaViewer.class.getName());
		ListPreference fit = (ListPreference) find(settings.get(), "enlargeToFillScreenType");
		if (fit.callChangeListener("1"))
			fit.setValue("1");
		settings.pause();
		float fitted = shownScale(wide, folder);
		assertTrue(filled + " -> " + fitted, fitted < filled * 0.8f);
	}

	/** Layout and drawing: two portrait columns picked from the list; the media grid then draws two pictures a row. */
	@Test
	public void gridDrawnWithPickedColumns() throws Exception
	{
		TestApp.twoFolders();
		ActivityController<MainPreferenceActivity> settings = settingsOf((ListOfSomethingActivity) TestApp.follow(Robolectric.buildActivity(MainActivity.class).setup().get()));
		TestApp.runServices();
		openPage(settings.get(), SettingsFragmentLayoutAndDrawing.class.getName());
		choose(settings.get(), "numGridColumnsPortrait", "2");
		settings.pause();
		ListOfSomethingActivity grid = AlbumsTest.grid(true, 0);
		java.util.Set<Integer> lefts = new java.util.HashSet<Integer>(), tops = new java.util.HashSet<Integer>();
		for (Object o : grid.imagesList.visibleImages)
		{
			lefts.add(((ThumbnailItem) o).drawRect.left);
			tops.add(((ThumbnailItem) o).drawRect.top);
		}
		assertEquals(3, grid.imagesList.visibleImages.size());
		assertEquals(2, lefts.size());
		assertEquals(2, tops.size());
	}

	/** General: the startup screen picked from the list opens on the next start while paid; unpaid, the folders do. */
	@Test
	public void nextStartOpensPickedScreen() throws Exception
	{
		BrowseData.paid(true);
		MainPreferenceActivity settings = openSettings();
		openPage(settings, SettingsFragmentMain.class.getName());
		choose(settings, "startupScreen", "Albums");

		TestApp.newProcess();
		ListOfSomethingActivity next = (ListOfSomethingActivity) TestApp.follow(Robolectric.buildActivity(MainActivity.class).setup().get());
		assertEquals(AppState.ViewCategory.ALBUMS, next.listMode);

		BrowseData.paid(false);
		TestApp.newProcess();
		next = (ListOfSomethingActivity) TestApp.follow(Robolectric.buildActivity(MainActivity.class).setup().get());
		assertEquals(AppState.ViewCategory.FOLDERS, next.listMode);
	}

	/** Navigation drawer and toolbars: "Custom" toolbars for selected media enable both toolbar editors. */
	@Test
	public void customToolbarsEnableTheirEditors() throws Exception
	{
		MainPreferenceActivity settings = openSettings();
		openPage(settings, SettingsFragmentNavigationDrawer.class.getName());
		assertFalse(find(settings, "selectedMediaTopToolbar").isEnabled());
		choose(settings, "selectedMediaToolbarMode", "Custom");
		assertTrue(find(settings, "selectedMediaTopToolbar").isEnabled());
		assertTrue(find(settings, "selectedMediaBottomToolbar").isEnabled());
	}

	/** Saves the named picture's metadata from the all-media grid: its selection's "save metadata", then yes. */
	private static void saveMetadata(String name) throws Exception
	{
		ListOfSomethingActivity grid = AlbumsTest.grid(true, 0);
		AlbumsTest.select(grid, name);
		AlbumsTest.run(grid, R.id.saveMetadataMenuItem);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestApp.settle();
	}

	/** General: "Use Sidecar Files" saves metadata into an XMP file beside a picture that can't hold it, "Always..." beside a JPEG too; the pictures stay whole. */
	@Test
	public void sidecarFilesWrittenBesidePictures() throws Exception
	{
		BrowseData.paid(true);
		ActivityController<MainPreferenceActivity> settings = settingsOf((ListOfSomethingActivity) TestApp.follow(Robolectric.buildActivity(MainActivity.class).setup().get()));
		File folder = new File(TestApp.storage(), "Pictures/A");
		// JPEG bytes under a .bmp name: the saver goes by the extension
		File scan = TestApp.jpeg(folder, "scan.bmp", 32, 32, Color.RED);
		File photo = TestApp.jpeg(folder, "photo.jpg", 32, 32, Color.BLUE);
		byte[] scanBytes = Files.readAllBytes(scan.toPath()), photoBytes = Files.readAllBytes(photo.toPath());
		for (File f : new File[] { scan, photo })
			AppState.databaseHelper.insertImage(f.getPath(), folder.getPath(), f.getName(), 0, 0, f.length(), f.lastModified(), 0, 0);

		openPage(settings.get(), SettingsFragmentMain.class.getName());
		find(settings.get(), "useSidecarFiles").performClick();
		settings.pause();
		saveMetadata("scan.bmp");
		assertTrue(new String(Files.readAllBytes(new File(folder, "scan.xmp").toPath())).startsWith("<?xpacket"));

		settings.resume();
		find(settings.get(), "alwaysUseSidecarFiles").performClick();
		settings.pause();
		saveMetadata("photo.jpg");
		assertTrue(new String(Files.readAllBytes(new File(folder, "photo.xmp").toPath())).startsWith("<?xpacket"));
		assertArrayEquals(scanBytes, Files.readAllBytes(scan.toPath()));
		assertArrayEquals(photoBytes, Files.readAllBytes(photo.toPath()));
	}
}
