package com.evsario.photo.activity;

import android.app.Activity;
import com.evsario.photo.AppSettings;
import com.evsario.photo.AppState;
import com.evsario.photo.ImageFile;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Image rows put in the database as the folder scan puts them (updateImagesInTransaction). */
final class ImageRows
{
	private ImageRows() {}

	static void add(File... files)
	{
		AppState.initialize(RuntimeEnvironment.getApplication());
		ArrayList<ImageFile> scanned = new ArrayList<ImageFile>();
		for (File f : files)
		{
			String name = f.getName().toLowerCase();
			boolean video = name.endsWith(".mp4");
			scanned.add(new ImageFile(f.getAbsolutePath(), f.getName(), f.getParent(), f.length(), f.lastModified(), false, video));
		}
		AppSettings.database.updateImagesInTransaction(scanned, new HashMap<String, Object>(), new HashSet<String>(), new ArrayList(), new ArrayList(), false);
	}

	/** A plain screen to call the program's intent builders from (they take an Activity). */
	static Activity host()
	{
		return Robolectric.buildActivity(Activity.class).setup().get();
	}
}
