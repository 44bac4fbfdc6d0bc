package com.evsario.photo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import com.evsario.photo.activity.ListOfSomethingActivity;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Test helpers: media made for the tests in the emulated storage, the started services run as the
 * system would run them, and the main looper drained while the program's threads work.
 */
public final class TestApp
{
	private TestApp() {}

	/** A fresh process: the program keeps its state in statics, which outlive one test. */
	public static void newProcess()
	{
		AppSettings.appContext = null;
		AppState.appDataInitialized = false;
		AppSettings.storageHelper = null;
		AppSettings.mediaScanner = null;
		// the server notice is fetched from this machine only (nothing listens there unless a test serves it)
		RuntimeEnvironment.getApplication().getSharedPreferences("preferences", 0).edit().putString("serverNotificationUrl", "http://127.0.0.1:9/message.xml").commit();
		// settings a test changed (the stored preferences are read with these as defaults)
		AppSettings.scanDefaultStorageLocations = true;
		AppSettings.ignoreFilesStartingWithDot = false;
		AppSettings.hideHiddenFolders = false;
		AppSettings.customStoragePath = null;
		AppSettings.currentPinPatternString = "";
		AppSettings.offlineModeEnabled = AppSettings.autoOfflineModeEnabled = false;
		AppSettings.enlargeToFillScreenType = 0;
		AppSettings.showPhotoSphereIcon = AppSettings.keepOriginalDates = false;
		AppSettings.useSidecarFiles = AppSettings.sidecarForJpeg = false;
		AppSettings.startViewType = 0;
		// the folders kept on top, read back from the stored settings
		AppSettings.selectedItemIds.clear();
		// the menus as the stored settings give them (a test may have changed one)
		app.data.MenuConfig.resetCachedMenus();
		// paths resolved once per process (the last test's temporary storage)
		AppSettings.dataFilePath = AppSettings.protectedDirectoryPath = AppSettings.backupDirectoryPath = null;
		AppSettings.cloudDirectoryPath = AppSettings.cacheDirectoryPath = AppSettings.cloudThumbnailsPath = AppSettings.recycleBinPath = null;
		app.storage.StorageVolumes.reset();
		// all-files access granted, as the user does in the settings GrantPermissionsActivity opens
		Application app = RuntimeEnvironment.getApplication();
		// one mounted volume: the external storage, its public folders and the app's files dirs under it
		ShadowEnvironment.addExternalDir("emulated");
		File emulated = RuntimeEnvironment.getTempDirectory().createIfNotExists("emulated").toFile();
		ShadowEnvironment.setExternalStorageDirectory(emulated.toPath());
		ShadowEnvironment.setExternalStoragePublicDirectory(emulated.toPath());
		ShadowEnvironment.setExternalStorageState(emulated, Environment.MEDIA_MOUNTED);
		shadowOf(app.getPackageManager()).setPackagesForUid(Process.myUid(), app.getPackageName());
		shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
	}

	public static File storage()
	{
		return Environment.getExternalStorageDirectory();
	}

	/** A JPEG of the given size and colour. */
	public static File jpeg(File dir, String name, int width, int height, int color) throws IOException
	{
		dir.mkdirs();
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		new Canvas(bitmap).drawColor(color);
		File file = new File(dir, name);
		try (OutputStream out = new FileOutputStream(file))
		{
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return file;
	}

	/** Two folders of pictures, A with two and B with one. */
	public static void twoFolders() throws IOException
	{
		File pictures = new File(storage(), "Pictures");
		jpeg(new File(pictures, "A"), "a1.jpg", 64, 48, Color.RED);
		jpeg(new File(pictures, "A"), "a2.jpg", 48, 64, Color.GREEN);
		jpeg(new File(pictures, "B"), "b1.jpg", 64, 64, Color.BLUE);
	}

	/** Runs every service the program started, each to its end, as the system would. */
	public static void runServices() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null)
		{
			@SuppressWarnings("unchecked")
			Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
			org.robolectric.android.controller.ServiceController<? extends Service> controller = Robolectric.buildService(type, intent).create();
			Service service = controller.get();
			if (service instanceof android.app.IntentService)
			{
				java.lang.reflect.Method handle = android.app.IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
				handle.setAccessible(true);
				handle.invoke(service, intent);
			}
			else
			{
				service.onStartCommand(intent, 0, 1);
				// a service that works on its own thread: until it stops itself (at most 10 s)
				for (int i = 0; i < 400 && !shadowOf(service).isStoppedBySelf(); i++)
				{
					shadowOf(Looper.getMainLooper()).idle();
					Thread.sleep(25);
				}
			}
			settle();
			// the system destroys a service that stopped itself
			if (shadowOf(service).isStoppedBySelf())
				controller.destroy();
		}
	}

	/** Drains the main looper while the program's background threads finish their work. */
	public static void settle() throws InterruptedException
	{
		for (int i = 0; i < 40; i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * A finger held on the row named name, where the list draws it, until the long press fires, then
	 * lifted; returns the menu of the checked-rows bar the press opens.
	 */
	public static Menu longPress(ListOfSomethingActivity screen, String name)
	{
		ListOfSomethingList list = screen.somethingList;
		list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 1080, 1920);
		for (ItemBounds row : (java.util.ArrayList<ItemBounds>) list.getRenderedItems())
			if (name.equals(row.item.subtitle))
			{
				float x = row.bounds.centerX(), y = row.bounds.centerY() - list.getScrollY();
				long t = SystemClock.uptimeMillis();
				list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
				ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() * 2, TimeUnit.MILLISECONDS);
				list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
				return screen.actionMode.getMenu();
			}
		throw new AssertionError("no row " + name);
	}

	/** A tap on the command, shown in the menu. */
	public static void tap(Menu menu, int command)
	{
		org.junit.Assert.assertTrue(menu.findItem(command).isVisible());
		org.junit.Assert.assertTrue(menu.performIdentifierAction(command, 0));
	}

	/** The screen the activity started last, created and shown. */
	public static Activity follow(Activity from) throws Exception
	{
		Intent next = shadowOf(from).getNextStartedActivity();
		if (next == null)
			next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		@SuppressWarnings("unchecked")
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
		return Robolectric.buildActivity(type, next).setup().get();
	}
}
