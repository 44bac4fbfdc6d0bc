package com.evsario.photo.activity;

import com.evsario.photo.AppGlobals;
import com.evsario.photo.AppState;
import com.evsario.photo.TestApp;
import java.io.File;
import org.robolectric.RuntimeEnvironment;

/** Pictures in the emulated storage, entered in the database as the folder scan enters them. */
public final class BrowseData
{
	private BrowseData() {}

	/** Paid, as the billing leaves it in the preferences store; read again on the next check. */
	public static void paid(boolean paid) throws Exception
	{
		java.util.HashSet<String> skus = new java.util.HashSet<String>();
		if (paid)
			skus.add("premium");
		RuntimeEnvironment.getApplication().getSharedPreferences("preferences", 0).edit().putStringSet("purchasedInAppPurchasesAndSubscriptions", skus).commit();
		java.lang.reflect.Field loaded = app.billing.PurchaseCache.class.getDeclaredField("loaded");
		loaded.setAccessible(true);
		loaded.setBoolean(null, false);
	}

	static void twoFoldersInDatabase() throws Exception
	{
		TestApp.twoFolders();
		AppState.initialize(RuntimeEnvironment.getApplication());
		File pictures = new File(TestApp.storage(), "Pictures");
		AppGlobals.databaseHelper.ensureDatabaseOpen();
		for (String name : new String[] { "A/a1.jpg", "A/a2.jpg", "B/b1.jpg" })
		{
			File f = new File(pictures, name);
			AppGlobals.databaseHelper.insertImage(f.getPath(), f.getParent(), f.getName(), 0, 0, f.length(), f.lastModified(), 0, 0);
		}
	}
}
