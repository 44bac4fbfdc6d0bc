package com.evsario.photo.Services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import app.adapters.ThumbnailItem;
import app.dialogs.NewFolderDialog;
import com.evsario.photo.AppSettings;
import com.evsario.photo.AppState;
import com.evsario.photo.R;
import com.evsario.photo.TestApp;
import com.evsario.photo.Utils;
import com.evsario.photo.ListOfSomethingLauncher;
import com.evsario.photo.activity.BatchRenameActivity;
import com.evsario.photo.activity.BrowseData;
import com.evsario.photo.activity.FileFolderPickerActivity;
import com.evsario.photo.activity.MainActivity;
import com.evsario.photo.activity.MainPreferenceActivity;
import com.evsario.photo.preferences.SettingsFragmentAdvanced;
import com.evsario.photo.preferences.SettingsFragmentKeepLastModificationDate;
import com.evsario.photo.preferences.SettingsFragmentBackupAndRestore;
import com.evsario.photo.preferences.SettingsFragmentSecurity;
import androidx.preference.CheckBoxPreference;
import androidx.preference.SeekBarPreference;
import com.evsario.photo.preferences.SettingsTest;
import androidx.preference.PreferenceFragmentCompat;
import com.evsario.photo.activity.ListOfSomethingActivity;
import com.evsario.photo.activity.AlbumsTest;
import com.evsario.photo.activity.SortFoldersTest;
import java.io.File;
import java.util.ArrayList;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * File actions, batch rename, backup and restore and the recycle bin: LongTaskService tasks sent
 * as the program's callers build them, checked in the files and the Image table.
 */
@RunWith(RobolectricTestRunner.class)
public class FileTasksTest
{
	File folder;

	@Before
	public void setUp() throws Exception
	{
		TestApp.newProcess();
		AppState.initialize(RuntimeEnvironment.getApplication());
		folder = new File(TestApp.storage(), "Pictures/A");
	}

	/** A picture in folder A with its Image row, added as the scan adds it. */
	int picture(String name) throws Exception
	{
		File f = TestApp.jpeg(folder, name, 32, 24, Color.RED);
		AppSettings.database.ensureDatabaseOpen();
		AppSettings.database.insertImage(f.getAbsolutePath(), folder.getAbsolutePath(), name, 0, 0, f.length(), f.lastModified(), 0, 0);
		return AppSettings.database.getImageByPath(f.getAbsolutePath()).index;
	}

	/** Starts LongTaskService with the extras, as the callers do, and runs it. */
	static void task(Bundle b) throws Exception
	{
		Intent intent = new Intent(AppState.appContext, LongTaskService.class);
		intent.putExtras(b);
		AppState.appContext.startService(intent);
		TestApp.runServices();
	}

	static String path(int id)
	{
		Cursor c = AppSettings.database.database.rawQuery("select FullPath from Image where _ID=" + id, null);
		String p = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return p;
	}

	/** The all-media grid's delete, confirmed, on all the media it shows, selected as a long press and taps select them. */
	static void deleteAllFromGrid() throws Exception
	{
		ListOfSomethingActivity grid = com.evsario.photo.activity.AlbumsTest.grid(true, 0);
		for (Object o : new ArrayList<Object>(grid.imagesList.visibleImages))
			AlbumsTest.select(grid, ((ThumbnailItem) o).title);
		AlbumsTest.run(grid, R.id.deleteImagesMenuItem);
		((AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestApp.settle();
	}

	/** Rename (task 30), copy (5), move (14) and a new folder from the list screen's dialog. */
	@Test
	public void renameCopyMoveAndNewFolder() throws Exception
	{
		int a1 = picture("a1.jpg");
		int a2 = picture("a2.jpg");
		ArrayList<ThumbnailItem> one = new ArrayList<ThumbnailItem>();

		Bundle rename = new Bundle();
		rename.putInt("taskType", 30);
		rename.putInt("imageId", a1);
		rename.putString("newFileName", "renamed");
		task(rename);
		File renamed = new File(folder, "renamed.jpg");
		assertTrue(renamed.exists());
		assertFalse(new File(folder, "a1.jpg").exists());
		assertEquals(renamed.getAbsolutePath(), path(a1));

		File dest = new File(TestApp.storage(), "Pictures/B");
		dest.mkdirs();
		one.add(AppSettings.database.getImageById(a1));
		Utils.copyOrMoveMedia(one, dest.getAbsolutePath(), false);
		TestApp.runServices();
		assertTrue(renamed.exists());
		assertTrue(new File(dest, "renamed.jpg").exists());
		assertEquals(renamed.getAbsolutePath(), path(a1));

		one.clear();
		one.add(AppSettings.database.getImageById(a2));
		Utils.copyOrMoveMedia(one, dest.getAbsolutePath(), true);
		TestApp.runServices();
		assertFalse(new File(folder, "a2.jpg").exists());
		assertTrue(new File(dest, "a2.jpg").exists());
		assertEquals(new File(dest, "a2.jpg").getAbsolutePath(), path(a2));

		AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
		host.setTheme(androidx.appcompat.R.style.Theme_AppCompat);
		NewFolderDialog.newInstance(folder.getAbsolutePath()).show(host.getFragmentManager(), "new folder");
		host.getFragmentManager().executePendingTransactions();
		AlertDialog dialog = (AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(100000)).setText("C");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestApp.settle();
		assertTrue(new File(folder, "C").isDirectory());
	}

	/**
	 * The folder list the program opens on start, after its scan, with the folder opened into its
	 * grid and the media named selected.
	 */
	static ListOfSomethingActivity gridSelecting(String folderName, String media) throws Exception
	{
		ListOfSomethingActivity list = (ListOfSomethingActivity) TestApp.follow(Robolectric.buildActivity(com.evsario.photo.activity.MainActivity.class).setup().get());
		TestApp.runServices();
		SortFoldersTest.openFolder(list, folderName);
		AlbumsTest.select(list, media);
		return list;
	}

	/** The grid's rename of one selected picture, typed into the dialog it shows and confirmed. */
	@Test
	public void gridRenameThroughDialog() throws Exception
	{
		picture("a1.jpg");
		ListOfSomethingActivity grid = gridSelecting("A", "a1.jpg");
		AlbumsTest.run(grid, R.id.renameImageMenuItem);
		AlertDialog dialog = (AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
		EditText name = (EditText) dialog.findViewById(100000);
		assertEquals("a1.jpg", name.getText().toString());
		name.setText("beach");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestApp.settle();
		assertTrue(new File(folder, "beach.jpg").exists());
		assertFalse(new File(folder, "a1.jpg").exists());
		assertEquals(java.util.Arrays.asList("beach.jpg"), SortFoldersTest.files(grid));
	}

	/** The grid's copy or move (command) of its selection into the folder picked in the list screen's picker, run. */
	static void copyOrMoveTo(ListOfSomethingActivity grid, int command, String folderName) throws Exception
	{
		AlbumsTest.run(grid, command);
		org.robolectric.shadows.ShadowActivity.IntentForResult pick = shadowOf(grid).getNextStartedActivityForResult();
		ListOfSomethingActivity picker = Robolectric.buildActivity(ListOfSomethingActivity.class, pick.intent).setup().get();
		TestApp.settle();
		SortFoldersTest.openFolder(picker, folderName);
		assertTrue(shadowOf(picker).getOptionsMenu().findItem(R.id.pickFolderOKMenuItem).isVisible());
		shadowOf(picker).clickMenuItem(R.id.pickFolderOKMenuItem);
		shadowOf(grid).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		TestApp.settle();
		TestApp.runServices();
	}

	/** With the keep last modification date page's "When copying" checked, the grid's copy keeps the picture's date. */
	@Test
	public void gridCopyKeepsDateWhenSet() throws Exception
	{
		File beach = TestApp.jpeg(folder, "beach.jpg", 32, 24, Color.RED);
		beach.setLastModified(1709640000000L);
		File pets = new File(TestApp.storage(), "Pictures/Pets");
		TestApp.jpeg(pets, "cat.jpg", 32, 24, Color.BLUE);
		ActivityController<MainPreferenceActivity> settings = SettingsTest.settingsOf((ListOfSomethingActivity) TestApp.follow(Robolectric.buildActivity(MainActivity.class).setup().get()));
		SettingsTest.openPage(settings.get(), SettingsFragmentAdvanced.class.getName());
		((CheckBoxPreference) SettingsTest.openPage(settings.get(), SettingsFragmentKeepLastModificationDate.class.getName()).findPreference("keepOriginalDates")).performClick();
		settings.pause();
		copyOrMoveTo(gridSelecting("A", "beach.jpg"), R.id.copyImagesMenuItem, "Pets");
		assertEquals(1709640000000L, new File(pets, "beach.jpg").lastModified());
	}

	/** The grid's copy into the folder picked in the list screen's picker; the copy's row shows in that folder's grid. */
	@Test
	public void gridCopyShowsInTargetFolder() throws Exception
	{
		picture("beach.jpg");
		File pets = new File(TestApp.storage(), "Pictures/Pets");
		TestApp.jpeg(pets, "cat.jpg", 32, 24, Color.BLUE);
		ListOfSomethingActivity grid = gridSelecting("A", "beach.jpg");
		copyOrMoveTo(grid, R.id.copyImagesMenuItem, "Pets");
		assertTrue(new File(pets, "beach.jpg").exists());
		grid.onBackPressed();
		SortFoldersTest.openFolder(grid, "Pets");
		assertTrue(SortFoldersTest.files(grid).contains("beach.jpg"));
	}

	/** The grid's move into the folder picked in the list screen's picker; the picture leaves its folder's grid. */
	@Test
	public void gridMoveLeavesTheFolder() throws Exception
	{
		picture("beach.jpg");
		picture("city.jpg");
		File pets = new File(TestApp.storage(), "Pictures/Pets");
		TestApp.jpeg(pets, "cat.jpg", 32, 24, Color.BLUE);
		ListOfSomethingActivity grid = gridSelecting("A", "beach.jpg");
		copyOrMoveTo(grid, R.id.moveImagesMenuItem, "Pets");
		assertFalse(new File(folder, "beach.jpg").exists());
		assertTrue(new File(pets, "beach.jpg").exists());
		assertEquals(java.util.Arrays.asList("city.jpg"), SortFoldersTest.files(grid));
	}

	/** Runs the recycle bin cleaner if the screens started it; the other services they started (the scans) are dropped. */
	static void runStartedCleaner() throws Exception
	{
		ArrayList<Intent> cleaners = new ArrayList<Intent>();
		Intent i;
		while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
			if (i.getComponent().getClassName().equals(RecycleBinCleanerService.class.getName()))
				cleaners.add(i);
		for (Intent c : cleaners)
			RuntimeEnvironment.getApplication().startService(c);
		TestApp.runServices();
	}

	/** A screen opened more than an hour after the cleaner last ran, as BaseActivity checks. */
	static ListOfSomethingActivity openBinAnHourLater() throws Exception
	{
		AppState.lastClearRecycleBinDate = System.currentTimeMillis() - 2 * 3600 * 1000;
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		ListOfSomethingLauncher.startRecycleBin(host, 0);
		ListOfSomethingActivity bin = (ListOfSomethingActivity) TestApp.follow(host);
		TestApp.settle();
		runStartedCleaner();
		return bin;
	}

	/** The bin turned on in the security settings; a list delete goes to the bin, the bin list restores, an aged deletion is purged when a screen opens. */
	@Test
	public void recycleBinDeleteRestoreAndPurge() throws Exception
	{
		BrowseData.paid(true);
		int a1 = picture("a1.jpg");
		int a2 = picture("a2.jpg");
		File f1 = new File(folder, "a1.jpg");

		// Settings -> Security: use the bin, empty it automatically, keep deleted media 24 hours
		Activity list = TestApp.follow(Robolectric.buildActivity(com.evsario.photo.activity.MainActivity.class).setup().get());
		((ListOfSomethingActivity) list).onClickSettingsButton(null);
		org.robolectric.android.controller.ActivityController<MainPreferenceActivity> settings = Robolectric.buildActivity(MainPreferenceActivity.class, shadowOf(list).getNextStartedActivity()).setup();
		PreferenceFragmentCompat page = SettingsTest.openPage(settings.get(), SettingsFragmentSecurity.class.getName());
		page.findPreference("recycleBinEnabled").performClick();
		page.findPreference("recycleBinCleanupEnabled").performClick();
		((SeekBarPreference) page.findPreference("cacheExpiryHours")).setValue(24);
		settings.pause();
		assertTrue(Utils.isRecycleBinAction(false));

		// the all-media grid deletes both into the bin
		deleteAllFromGrid();
		assertFalse(f1.exists());
		assertTrue(new File(Utils.getRecycleBinPath(a1)).exists());
		assertEquals(2, AppSettings.database.countDeletedImages());

		// the recycle bin list (the drawer's entry) restores a1 through its selected-media action
		ListOfSomethingActivity bin = openBinAnHourLater();
		assertEquals(2, bin.imagesList.visibleImages.size());
		bin.startMultiSelect();
		for (Object o : bin.imagesList.visibleImages)
			((ThumbnailItem) o).setSelected(((ThumbnailItem) o).index == a1);
		assertTrue(bin.actionMode.getMenu().performIdentifierAction(com.evsario.photo.R.id.restoreFromRecycleBinMenuItem, 0));
		TestApp.runServices();
		TestApp.settle();
		assertEquals(1, bin.imagesList.visibleImages.size());
		// a2, opened from the bin, is shown without the viewer's file actions
		bin.openImage(1, false);
		assertEquals(android.view.View.GONE, ((com.evsario.photo.activity.ViewImageActivityNew) TestApp.follow(bin)).appToolbar.getVisibility());
		assertTrue(f1.exists());
		assertFalse(new File(Utils.getRecycleBinPath(a1)).exists());
		assertEquals(f1.getAbsolutePath(), path(a1));
		assertEquals(1, AppSettings.database.countDeletedImages());

		// a2 was deleted just now: the 24 hours keep it; once its deletion is older, the next screen an hour later purges it
		openBinAnHourLater();
		assertEquals(1, AppSettings.database.countDeletedImages());
		AppSettings.database.database.execSQL("update Image set DeleteDate=1000 where _ID=" + a2);
		openBinAnHourLater();
		assertEquals(0, AppSettings.database.countDeletedImages());
		assertNull(path(a2));
		assertFalse(new File(Utils.getRecycleBinPath(a2)).exists());
		assertTrue(f1.exists());
	}

	/** In the recycle bin's grid, Open selected shows the selected deleted pictures and no others. */
	@Test
	public void openSelectedInTheRecycleBin() throws Exception
	{
		BrowseData.paid(true);
		picture("a1.jpg");
		picture("a2.jpg");
		picture("a3.jpg");
		// Settings -> Security: use the bin; the all-media grid deletes all three into it
		ListOfSomethingActivity list = (ListOfSomethingActivity) TestApp.follow(Robolectric.buildActivity(MainActivity.class).setup().get());
		ActivityController<MainPreferenceActivity> settings = SettingsTest.settingsOf(list);
		SettingsTest.openPage(settings.get(), SettingsFragmentSecurity.class.getName()).findPreference("recycleBinEnabled").performClick();
		settings.pause();
		deleteAllFromGrid();

		// the drawer's recycle bin: a1 and a3 selected, opened in the viewer
		list.onNavItemClicked(15);
		TestApp.settle();
		AlbumsTest.select(list, "a1.jpg");
		AlbumsTest.select(list, "a3.jpg");
		AlbumsTest.run(list, R.id.openImageViewerForSelectedItemsMenuItem);
		com.evsario.photo.activity.ViewImageActivityNew viewer = (com.evsario.photo.activity.ViewImageActivityNew) TestApp.follow(list);
		TestApp.settle();
		assertEquals("[a1.jpg, a3.jpg]", com.evsario.photo.activity.SelectionCommandsTest.names(viewer));
		// as a picture tapped in the bin: without the viewer's file actions
		assertEquals(android.view.View.GONE, viewer.appToolbar.getVisibility());
	}

	/** The list screen's delete follows the viewer's rule: with the recycle bin off, media is deleted for good. */
	@Test
	public void listDeleteWithRecycleBinOffRemovesForGood() throws Exception
	{
		BrowseData.paid(true);
		AppSettings.recycleBinEnabled = false;
		int a1 = picture("a1.jpg");
		deleteAllFromGrid();
		assertFalse(new File(folder, "a1.jpg").exists());
		assertFalse(new File(Utils.getRecycleBinPath(a1)).exists());
		assertNull(path(a1));
	}

	/** The batch rename screen previews the new names; task 35 renames files and rows. */
	@Test
	public void batchRenamePreviewThenRename() throws Exception
	{
		int a1 = picture("a1.jpg");
		int a2 = picture("a2.jpg");
		// the selected media, where the screen reads them
		AppState.selectedList = AppSettings.database.queryImages("select * from Image where _ID in (" + a1 + "," + a2 + ") order by ImageName", false);
		BatchRenameActivity screen = Robolectric.buildActivity(BatchRenameActivity.class).setup().get();
		EditText pattern = screen.findViewById(R.id.patternEditText);
		pattern.setText("trip_");
		pattern.setSelection(5);
		// the counter token picked from the screen's pattern list
		((ViewGroup) pattern.getParent()).getChildAt(1).performClick();
		TestApp.settle();
		RecyclerView items = ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("pickBatchRenameItem")).getDialog().findViewById(R.id.mainRecyclerView);
		items.scrollToPosition(19);
		TestApp.settle();
		RecyclerView.ViewHolder counter = items.findViewHolderForAdapterPosition(19);
		assertEquals("<counter>", ((TextView) counter.itemView.findViewById(R.id.patternTextView)).getText().toString());
		counter.itemView.performClick();
		assertEquals("trip_<counter>", pattern.getText().toString());
		((EditText) screen.findViewById(R.id.counterStartEditText)).setText("1");
		((EditText) screen.findViewById(R.id.counterIntervalEditText)).setText("1");
		((EditText) screen.findViewById(R.id.counterLengthEditText)).setText("3");
		screen.findViewById(R.id.nextButton).performClick();
		TestApp.settle();
		RecyclerView preview = screen.findViewById(R.id.previewRecyclerView);
		assertEquals("a1.jpg --> trip_001.jpg", ((TextView) preview.getChildAt(0).findViewById(R.id.oldFilenameTextView)).getText().toString());
		assertEquals("a2.jpg --> trip_002.jpg", ((TextView) preview.getChildAt(1).findViewById(R.id.oldFilenameTextView)).getText().toString());
		assertTrue(new File(folder, "a1.jpg").exists());

		screen.findViewById(R.id.renameButton).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		// nothing in the program reads this result: the test stands in for the missing caller and
		// starts task 35 with the returned extras on the selected media
		Bundle b = shadowOf(screen).getResultIntent().getExtras();
		b.putInt("taskType", 35);
		b.putString("selectedIds", AppSettings.database.joinImageIds(AppState.selectedList));
		task(b);
		assertTrue(new File(folder, "trip_001.jpg").exists());
		assertTrue(new File(folder, "trip_002.jpg").exists());
		assertFalse(new File(folder, "a1.jpg").exists());
		assertEquals(new File(folder, "trip_001.jpg").getAbsolutePath(), path(a1));
		assertEquals(new File(folder, "trip_002.jpg").getAbsolutePath(), path(a2));
	}

	/** The backup page's Back up, with the name typed and OK. */
	private static void backUp(MainPreferenceActivity settings, PreferenceFragmentCompat page, String name) throws Exception
	{
		page.findPreference("performBackup").performClick();
		settings.getFragmentManager().executePendingTransactions();
		AlertDialog backup = (AlertDialog) ((android.app.DialogFragment) settings.getFragmentManager().findFragmentByTag("backup dialog")).getDialog();
		((EditText) backup.findViewById(R.id.backupNameEditText)).setText(name);
		backup.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestApp.settle();
	}

	/** The backup page's Restore, with the file picked in FileFolderPickerActivity: the restore dialog, not yet confirmed. */
	private static AlertDialog pickBackup(MainPreferenceActivity settings, PreferenceFragmentCompat page, File backupFile)
	{
		page.findPreference("restoreBackup").performClick();
		settings.getFragmentManager().executePendingTransactions();
		AlertDialog restore = (AlertDialog) ((android.app.DialogFragment) settings.getFragmentManager().findFragmentByTag("restore dialog")).getDialog();
		restore.findViewById(R.id.fileTextView).performClick();
		Intent pick = shadowOf(settings).getNextStartedActivityForResult().intent;
		FileFolderPickerActivity picker = Robolectric.buildActivity(FileFolderPickerActivity.class, pick).setup().get();
		picker.onFileSelected(backupFile);
		shadowOf(settings).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		return restore;
	}

	/** A backup made from the settings' backup page, restored there from the picked file, brings back the tags and ratings set before it. */
	@Test
	public void backupThenRestoreBringsBackTagsAndRatings() throws Exception
	{
		int a1 = picture("a1.jpg");
		ArrayList<ThumbnailItem> items = AppSettings.database.queryImages("select * from Image where _ID=" + a1, false);
		AppSettings.database.setRating(items, 4, false);
		AppSettings.database.addTagToImage("holiday", a1, null);

		// Settings -> Backup and restore -> Back up, named test.bak
		MainPreferenceActivity settings = SettingsTest.openSettings();
		TestApp.runServices();
		PreferenceFragmentCompat page = SettingsTest.openPage(settings, SettingsFragmentBackupAndRestore.class.getName());
		backUp(settings, page, "test.bak");
		TestApp.runServices();
		File backupFile = new File(AppState.getBackupPath(), "test.bak");
		assertTrue(backupFile.exists());

		AppSettings.database.database.execSQL("delete from ImageTag");
		AppSettings.database.database.execSQL("update Image set Rating=0");

		// Restore: the file is picked in FileFolderPickerActivity, then OK
		AlertDialog restore = pickBackup(settings, page, backupFile);
		assertEquals(backupFile.getAbsolutePath(), ((TextView) restore.findViewById(R.id.fileTextView)).getText().toString());
		restore.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestApp.runServices();
		Cursor c = AppSettings.database.database.rawQuery("select Image.Rating, Tag.Tag from Image, ImageTag, Tag where Image._ID=ImageTag.ImageId and Tag._ID=ImageTag.TagId and Image._ID=" + a1, null);
		assertTrue(c.moveToFirst());
		assertEquals(4, c.getInt(0));
		assertEquals("holiday", c.getString(1));
		c.close();
	}

	/** A backup written by version 39 of a library begun before version 25 (whose rebuilt Image table already has SavedRotation) is upgraded when restored and brings back its ratings. */
	@Test
	public void restoreUpgradesABackupOfAnOlderVersion() throws Exception
	{
		int a1 = picture("a1.jpg");
		ArrayList<ThumbnailItem> items = AppSettings.database.queryImages("select * from Image where _ID=" + a1, false);
		AppSettings.database.setRating(items, 4, false);
		MainPreferenceActivity settings = SettingsTest.openSettings();
		TestApp.runServices();
		PreferenceFragmentCompat page = SettingsTest.openPage(settings, SettingsFragmentBackupAndRestore.class.getName());
		backUp(settings, page, "old.bak");
		TestApp.runServices();
		File backupFile = new File(AppState.getBackupPath(), "old.bak");
		// as version 39 left it: without the FoldersCustomOrder table (41) and the indexes of 42
		android.database.sqlite.SQLiteDatabase old = android.database.sqlite.SQLiteDatabase.openDatabase(backupFile.getPath(), null, android.database.sqlite.SQLiteDatabase.OPEN_READWRITE);
		old.execSQL("drop table FoldersCustomOrder");
		old.execSQL("drop index if exists idx_isProtected");
		old.execSQL("drop index if exists idx_deleteDate");
		old.setVersion(39);
		old.close();
		AppSettings.database.database.execSQL("update Image set Rating=0");

		AlertDialog restore = pickBackup(settings, page, backupFile);
		restore.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestApp.runServices();
		Cursor c = AppSettings.database.database.rawQuery("select Rating from Image where _ID=" + a1, null);
		assertTrue(c.moveToFirst());
		assertEquals(4, c.getInt(0));
		c.close();
	}

	/** The restore dialog turned with the screen keeps the picked backup: OK restores that file. */
	@Test
	public void restoreDialogKeepsPickedFileWhenTurned() throws Exception
	{
		File backupFile = new File(AppState.getBackupPath(), "old.bak");
		backupFile.getParentFile().mkdirs();
		backupFile.createNewFile();
		ActivityController<MainPreferenceActivity> screen = SettingsTest.settingsOf((ListOfSomethingActivity) TestApp.follow(Robolectric.buildActivity(MainActivity.class).setup().get()));
		MainPreferenceActivity settings = screen.get();
		TestApp.runServices();
		pickBackup(settings, SettingsTest.openPage(settings, SettingsFragmentBackupAndRestore.class.getName()), backupFile);

		// the screen turns; the dialog comes back and still shows the picked file
		settings = screen.recreate().get();
		TestApp.settle();
		AlertDialog restore = (AlertDialog) ((android.app.DialogFragment) settings.getFragmentManager().findFragmentByTag("restore dialog")).getDialog();
		assertEquals(backupFile.getAbsolutePath(), ((TextView) restore.findViewById(R.id.fileTextView)).getText().toString());
		restore.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent task = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(backupFile.getAbsolutePath(), task.getStringExtra("backupFileName"));
	}

	/** The screen turned while a backup runs: its progress dialog goes once the backup ends. */
	@Test
	public void backupProgressGoesAfterScreenTurns() throws Exception
	{
		picture("a1.jpg");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ActivityController<MainPreferenceActivity> controller = SettingsTest.settingsOf((ListOfSomethingActivity) TestApp.follow(main));
		MainPreferenceActivity settings = controller.get();
		TestApp.runServices();
		PreferenceFragmentCompat page = SettingsTest.openPage(settings, SettingsFragmentBackupAndRestore.class.getName());
		backUp(settings, page, "test.bak");
		assertTrue(settings.getFragmentManager().findFragmentByTag("dialog") != null);

		controller.recreate();
		TestApp.runServices();
		TestApp.settle();
		assertNull(controller.get().getFragmentManager().findFragmentByTag("dialog"));
	}

	/** Task 35 with a new name that is already taken: that file and its row stay, the batch reports an error. */
	@Test
	public void batchRenameKeepsFileWhoseNewNameIsTaken() throws Exception
	{
		int a1 = picture("a1.jpg");
		int a2 = picture("a2.jpg");
		TestApp.jpeg(folder, "x_02.jpg", 8, 8, Color.BLUE);
		final String[] error = new String[1];
		androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(AppState.appContext).registerReceiver(new android.content.BroadcastReceiver()
		{
			@Override
			public void onReceive(android.content.Context context, Intent intent)
			{
				error[0] = intent.getStringExtra("errorMessage");
			}
		}, new android.content.IntentFilter("com.evsario.photo.longtaskservice.finished"));

		Bundle b = new Bundle();
		b.putString("batchRenamePattern", "x_<counter>");
		b.putInt("counterStart", 1);
		b.putInt("counterInterval", 1);
		b.putInt("counterLength", 2);
		b.putInt("taskType", 35);
		b.putString("selectedIds", a1 + "," + a2);
		task(b);
		assertEquals(new File(folder, "x_01.jpg").getAbsolutePath(), path(a1));
		assertEquals(new File(folder, "a2.jpg").getAbsolutePath(), path(a2));
		assertTrue(new File(folder, "a2.jpg").exists());
		assertTrue(error[0] != null);
	}

	/** Restore (task 11) of a picture whose folder was removed meanwhile: the folder comes back with it. */
	@Test
	public void restoreRecreatesRemovedFolder() throws Exception
	{
		BrowseData.paid(true);
		AppSettings.recycleBinEnabled = true;
		int a1 = picture("a1.jpg");
		Bundle delete = new Bundle();
		delete.putInt("taskType", 31);
		delete.putString("selectedIds", Integer.toString(a1));
		task(delete);
		assertTrue(folder.delete());

		Utils.restoreFromRecycleBin(AppSettings.database.queryImages("select * from Image where _ID=" + a1, false));
		TestApp.runServices();
		assertTrue(new File(folder, "a1.jpg").isFile());
		assertEquals(new File(folder, "a1.jpg").getAbsolutePath(), path(a1));
		assertEquals(0, AppSettings.database.countDeletedImages());
	}
}
