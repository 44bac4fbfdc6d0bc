package com.evsario.photo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;
import com.evsario.photo.AppSettings;
import com.evsario.photo.ListOfSomethingLauncher;
import java.io.File;
import java.nio.file.Files;
import org.robolectric.shadows.ShadowDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import androidx.fragment.app.Fragment;
import com.andrognito.pinlockview.PinLockView;
import com.evsario.photo.AppState;
import com.evsario.photo.R;
import com.evsario.photo.TestApp;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import androidx.preference.PreferenceFragmentCompat;
import com.evsario.photo.preferences.SettingsFragmentSecurity;
import com.evsario.photo.preferences.SettingsTest;

/** The protected folders first set a PIN, then ask for it, refuse a wrong one and open with the right one. */
@RunWith(RobolectricTestRunner.class)
public class ProtectedFoldersTest
{
	@Before
	public void setUp() throws Exception
	{
		TestApp.newProcess();
		TestApp.twoFolders();
	}

	static void type(View root, String digits)
	{
		PinLockView keypad = root.findViewById(R.id.pinLockView);
		for (char d : digits.toCharArray())
			press(keypad, String.valueOf(d));
	}

	static boolean press(View v, String key)
	{
		if (v instanceof Button && ((Button) v).getText().toString().equals(key))
			return v.performClick();
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				if (press(((ViewGroup) v).getChildAt(i), key))
					return true;
		return false;
	}

	@Test
	public void pinGateRefusesWrongPinAndOpensWithRightOne() throws Exception
	{
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListOfSomethingActivity first = (ListOfSomethingActivity) TestApp.follow(main);

		// the drawer's "Protected folders" item without a password: yes to setting one, PIN 1234
		first.onNavItemClicked(7);
		TestApp.settle();
		((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		TestApp.settle();
		View set = first.getSupportFragmentManager().findFragmentByTag("setPassword").getView();
		type(set, "1234");
		type(set, "1234");
		TestApp.settle();
		ListOfSomethingActivity list = (ListOfSomethingActivity) TestApp.follow(first);
		assertEquals(AppState.ViewCategory.PROTECTED_FOLDERS, list.listMode);

		// next time the item asks for it
		TestApp.newProcess();
		list = (ListOfSomethingActivity) TestApp.follow(Robolectric.buildActivity(MainActivity.class).setup().get());
		list.onNavItemClicked(7);
		TestApp.settle();
		Fragment gate = list.getSupportFragmentManager().findFragmentByTag("pinPatternDialog");
		assertNotNull("the PIN is asked for", gate);

		type(gate.getView(), "9999");
		TestApp.settle();
		assertEquals(list.getString(R.string.pinPattern_WrongPin), ShadowToast.getTextOfLatestToast());
		assertTrue("still asking", gate.isAdded());
		assertNotEquals(AppState.ViewCategory.PROTECTED_FOLDERS, list.listMode);

		// the same wrong PIN again is no confirmation: still asking, still refused
		type(gate.getView(), "9999");
		TestApp.settle();
		assertTrue("still asking after the same wrong PIN", gate.isAdded());
		assertNotEquals(AppState.ViewCategory.PROTECTED_FOLDERS, list.listMode);

		type(gate.getView(), "1234");
		TestApp.settle();
		assertTrue("the gate closes", !gate.isAdded());
		assertEquals(AppState.ViewCategory.PROTECTED_FOLDERS, list.listMode);
	}

	/** The security page's "protect hidden files" and "protect deleting files": showing hidden folders and a viewer delete wait for the PIN. */
	@Test
	public void protectionCheckboxesMakeHiddenFoldersAndDeleteAskForThePin() throws Exception
	{
		// a PIN set earlier, as the set-password dialog stores it
		RuntimeEnvironment.getApplication().getSharedPreferences("preferences", 0).edit()
				.putString("currentPinPatternString", "1234").putBoolean("isUsingPin", true).commit();
		MainPreferenceActivity settings = SettingsTest.openSettings();
		PreferenceFragmentCompat security = SettingsTest.openPage(settings, SettingsFragmentSecurity.class.getName());
		security.findPreference("protectHiddenFiles").performClick();
		security.findPreference("protectDeletingFiles").performClick();

		// a new process reads them back
		TestApp.newProcess();
		ListOfSomethingActivity list = (ListOfSomethingActivity) TestApp.follow(Robolectric.buildActivity(MainActivity.class).setup().get());
		TestApp.runServices();
		shadowOf(list).clickMenuItem(R.id.hideHiddenFoldersMenuItem);
		shadowOf(list).clickMenuItem(R.id.showHiddenFoldersMenuItem);
		TestApp.settle();
		Fragment gate = list.getSupportFragmentManager().findFragmentByTag("pinPatternDialog");
		assertTrue("hidden folders stay hidden until the PIN", AppState.hideHiddenFolders);
		type(gate.getView(), "1234");
		TestApp.settle();
		assertFalse(AppState.hideHiddenFolders);

		// the viewer's delete asks first too
		SortFoldersTest.openFolder(list, "A");
		list.openImage(1, false);
		ViewImageActivityNew viewer = (ViewImageActivityNew) TestApp.follow(list);
		TestApp.settle();
		shadowOf(viewer).clickMenuItem(R.id.deleteMenuItem);
		TestApp.settle();
		assertNotNull(viewer.getSupportFragmentManager().findFragmentByTag("pinPatternDialog"));
		assertTrue(new File(TestApp.storage(), "Pictures/A/a1.jpg").exists());
	}

	@Test
	public void mediaProtectedAndUnprotectedFromTheGrids() throws Exception
	{
		File photo = new File(TestApp.storage(), "Pictures/A/a1.jpg");
		// the location picked in the security settings, as they store it, read back at the start
		File vault = new File(TestApp.storage(), "Vault");
		vault.mkdirs();
		androidx.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("protectedFolderSetByUser", vault.getAbsolutePath()).commit();
		File other = new File(TestApp.storage(), "Pictures/A/a2.jpg");
		ImageRows.add(photo, other);
		byte[] original = Files.readAllBytes(photo.toPath());

		// the all-media grid: "protect" on the selection, then the folder menu's "new protected folder" entry
		ListOfSomethingActivity all = AlbumsTest.grid(true, 0);
		AlbumsTest.select(all, "a1.jpg");
		AlbumsTest.pick(all, R.id.protectImagesMenuItem, all.getString(R.string.newProtectedFolderDialog_newProtectedFolder));
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.folderNameEditText)).setText("Secret");
		dialog.findViewById(R.id.okButton).performClick();
		TestApp.settle();
		// then a2.jpg into the folder now on that menu
		all = AlbumsTest.grid(true, 0);
		AlbumsTest.select(all, "a2.jpg");
		AlbumsTest.pick(all, R.id.protectImagesMenuItem, "Secret");
		TestApp.settle();
		SQLiteDatabase db = AppSettings.database.database;
		String imageId = DatabaseUtils.stringForQuery(db, "select _ID from Image where FullPath = ?", new String[] { photo.getAbsolutePath() });
		assertFalse("the original is moved away", photo.exists());
		assertFalse(other.exists());
		assertEquals(1, DatabaseUtils.longForQuery(db, "select IsProtected from Image where _ID = " + imageId, null));
		assertEquals(2, DatabaseUtils.longForQuery(db, "select count(*) from ProtectedFolderImage, ProtectedFolder, Image where ProtectedFolderId = ProtectedFolder._ID and FolderName = 'Secret' and ImageId = Image._ID and IsProtected = 1", null));
		String tag = DatabaseUtils.stringForQuery(db, "select ProtectedUniqueId from Image where _ID = " + imageId, null);
		assertArrayEquals(original, Files.readAllBytes(new File(vault, tag).toPath()));

		// the protected folders list, as the screens open it once the PIN is given: the folder's grid unprotects
		Activity host = ImageRows.host();
		ListOfSomethingLauncher.startProtectedFolders(host, 0);
		ListOfSomethingActivity list = (ListOfSomethingActivity) TestApp.follow(host);
		TestApp.settle();
		SortFoldersTest.openFolder(list, "Secret");
		AlbumsTest.select(list, "a1.jpg");
		AlbumsTest.run(list, R.id.unprotectImagesMenuItem);
		TestApp.settle();
		assertArrayEquals(original, Files.readAllBytes(photo.toPath()));
		assertEquals(0, DatabaseUtils.longForQuery(db, "select IsProtected from Image where _ID = " + imageId, null));
		assertFalse(new File(vault, tag).exists());
	}

	/** A long press on a row of the protected folders list shows its commands: edit renames the folder, delete removes it. */
	@Test
	public void protectedFolderRowRenamedAndDeleted() throws Exception
	{
		// the list as the start screen opens it once the PIN is given; its menu's new protected folder
		ListOfSomethingActivity first = (ListOfSomethingActivity) TestApp.follow(Robolectric.buildActivity(MainActivity.class).setup().get());
		ListOfSomethingLauncher.startProtectedFolders(first, 0);
		ListOfSomethingActivity list = (ListOfSomethingActivity) TestApp.follow(first);
		TestApp.settle();
		shadowOf(list).clickMenuItem(R.id.newProtectedFolderMenuItem);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.folderNameEditText)).setText("Secret");
		dialog.findViewById(R.id.okButton).performClick();
		TestApp.settle();

		TestApp.tap(TestApp.longPress(list, "Secret"), R.id.editProtectedFolderMenuItem);
		dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.folderNameEditText)).setText("Private");
		dialog.findViewById(R.id.okButton).performClick();
		TestApp.settle();
		SQLiteDatabase db = AppSettings.database.database;
		assertEquals("Private", DatabaseUtils.stringForQuery(db, "select FolderName from ProtectedFolder", null));

		TestApp.tap(TestApp.longPress(list, "Private"), R.id.deleteProtectedFolderMenuItem);
		TestApp.settle();
		assertEquals(0, DatabaseUtils.longForQuery(db, "select count(*) from ProtectedFolder", null));
		assertEquals(0, list.somethingList.items.size());
	}

	/** In a protected folder's grid, Open selected and Slideshow show the selected pictures and no others. */
	@Test
	public void openSelectedAndSlideshowInAProtectedFolder() throws Exception
	{
		TestApp.jpeg(new File(TestApp.storage(), "Pictures/A"), "a3.jpg", 32, 32, android.graphics.Color.BLACK);
		// a PIN set earlier, as the set-password dialog stores it
		RuntimeEnvironment.getApplication().getSharedPreferences("preferences", 0).edit()
				.putString("currentPinPatternString", "2580").putBoolean("isUsingPin", true).commit();
		ListOfSomethingActivity list = (ListOfSomethingActivity) TestApp.follow(Robolectric.buildActivity(MainActivity.class).setup().get());
		TestApp.runServices();
		// folder A's three pictures protected into a new protected folder, Safe
		SortFoldersTest.openFolder(list, "A");
		for (String name : new String[] { "a1.jpg", "a2.jpg", "a3.jpg" })
			AlbumsTest.select(list, name);
		AlbumsTest.pick(list, R.id.protectImagesMenuItem, list.getString(R.string.newProtectedFolderDialog_newProtectedFolder));
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.folderNameEditText)).setText("Safe");
		dialog.findViewById(R.id.okButton).performClick();
		TestApp.settle();

		// Safe opened from the drawer with the PIN; a1 and a3 selected
		list.onNavItemClicked(7);
		TestApp.settle();
		type(list.getSupportFragmentManager().findFragmentByTag("pinPatternDialog").getView(), "2580");
		TestApp.settle();
		SortFoldersTest.openFolder(list, "Safe");
		AlbumsTest.select(list, "a1.jpg");
		AlbumsTest.select(list, "a3.jpg");
		for (int command : new int[] { R.id.openImageViewerForSelectedItemsMenuItem, R.id.slideshowSelectedItemsMenuItem })
		{
			AlbumsTest.run(list, command);
			ViewImageActivityNew viewer = (ViewImageActivityNew) TestApp.follow(list);
			TestApp.settle();
			assertEquals("[a1.jpg, a3.jpg]", SelectionCommandsTest.names(viewer));
		}
	}
}
