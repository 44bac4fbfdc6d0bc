/*
 * Adds an excluded folder through the folder screen and checks what the database keeps. Opened
 * with isIncludedFolders false, the screen's floating button starts FileFolderPickerActivity for a
 * result. The test moves the picker into Pictures and then into B with tapRow, confirms, and hands
 * the picker's result intent back to the screen. After the screen is paused, stopped and
 * destroyed, AppGlobals.databaseHelper.getFolders(false) must hold exactly that folder's absolute
 * path.
 */
package com.evsario.photo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import app.database.PhotoDatabase;
import com.evsario.photo.AppGlobals;
import com.evsario.photo.AppState;
import com.evsario.photo.R;
import com.evsario.photo.TestApp;
import java.io.File;
import java.util.ArrayList;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** A folder picked in the folder picker is kept as an excluded folder. */
@RunWith(RobolectricTestRunner.class)
public class ExcludedFoldersTest
{
	@Before
	public void setUp() throws Exception
	{
		TestApp.newProcess();
		TestApp.twoFolders();
		AppState.initialize(RuntimeEnvironment.getApplication());
	}

	/** Taps the picker row showing name and waits for the picker to list that folder. */
	static void tapRow(FileFolderPickerActivity picker, String name) throws Exception
	{
		// The list has no row views until it is measured and laid out; getChildAt below reads only
		// the rows that this creates.
		RecyclerView rows = (RecyclerView) picker.findViewById(R.id.mainRecyclerView);
		rows.measure(1080, 1920);
		rows.layout(0, 0, 1080, 1920);
		for (int i = 0; i < rows.getChildCount(); i++)
		{
			android.view.View row = rows.getChildAt(i);
			// A row matches when the first TextView found depth-first in it has exactly the given
			// text.
			TextView title = findText(row);
			if (title != null && name.contentEquals(title.getText()))
			{
				((app.viewholder.RelativeItemHolder) rows.getChildViewHolder(row)).relativeLayout.performClick();
				TestApp.settle();
				return;
			}
		}
		// When no row matches, the error gives the current path, each shown row title and the
		// adapter's item count, so a failure shows what the picker was listing.
		StringBuilder shown = new StringBuilder();
		for (int i = 0; i < rows.getChildCount(); i++)
			shown.append(findText(rows.getChildAt(i)).getText()).append(',');
		throw new AssertionError("no row " + name + " in " + picker.folderAdapter.getCurrentPath() + ": " + shown + " of " + rows.getAdapter().getItemCount());
	}

	/**
	 * Depth-first search: returns the view itself if it is a TextView, otherwise the first
	 * TextView among its descendants in child order, or null when there is none.
	 */
	private static TextView findText(android.view.View v)
	{
		if (v instanceof TextView)
			return (TextView) v;
		if (v instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++)
			{
				TextView t = findText(((android.view.ViewGroup) v).getChildAt(i));
				if (t != null)
					return t;
			}
		return null;
	}

	@Test
	public void pickedFolderIsStoredAsExcluded() throws Exception
	{
		Intent open = new Intent(RuntimeEnvironment.getApplication(), IncludedExcludedFoldersActivity.class).putExtra("isIncludedFolders", false);
		ActivityController<IncludedExcludedFoldersActivity> controller = Robolectric.buildActivity(IncludedExcludedFoldersActivity.class, open).setup();
		IncludedExcludedFoldersActivity screen = controller.get();
		screen.findViewById(R.id.floatingActionButton).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
		// The screen must request the picker with request code 1006; the result is later delivered
		// under this same intent.
		assertEquals(1006, pick.requestCode);

		ActivityController<FileFolderPickerActivity> pickerController = Robolectric.buildActivity(FileFolderPickerActivity.class, pick.intent).setup();
		FileFolderPickerActivity picker = pickerController.get();
		TestApp.settle();
		// The test goes into Pictures and then into B, the folder to exclude, settling after each
		// tap.
		tapRow(picker, "Pictures");
		tapRow(picker, "B");
		picker.findViewById(R.id.floatingActionButton).performClick();
		assertTrue(picker.isFinishing());
		String folderB = new File(new File(TestApp.storage(), "Pictures"), "B").getAbsolutePath();
		// The picker returns the chosen folder's absolute path in the path extra.
		assertEquals(folderB, shadowOf(picker).getResultIntent().getStringExtra("path"));

		shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
		// The screen goes through pause, stop and destroy before the database is read, so the
		// stored list is checked after its whole lifecycle.
		controller.pause().stop().destroy();
		ArrayList<String> excluded = new ArrayList<String>();
		// Each row from getFolders(false) is cast to PhotoDatabase.IdName; only the names are
		// compared, and the list must equal the single path with nothing else in it.
		for (Object o : AppGlobals.databaseHelper.getFolders(false))
			excluded.add(((PhotoDatabase.IdName) o).name);
		assertEquals(java.util.Arrays.asList(folderB), excluded);
	}
}
