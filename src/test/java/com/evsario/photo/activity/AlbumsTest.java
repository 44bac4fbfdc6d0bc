package com.evsario.photo.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.Spinner;
import app.adapters.ThumbnailItem;
import app.billing.PurchaseCache;
import app.zaltedex.FilterItem;
import app.zaltedex.OperatorItem;
import com.evsario.photo.AppState;
import com.evsario.photo.R;
import com.evsario.photo.TestApp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J14: a smart album made on its screens lists the media that match all its criteria. */
@RunWith(RobolectricTestRunner.class)
public class AlbumsTest
{
	@Before
	public void setUp() throws Exception
	{
		TestApp.newProcess();
	}

	static void select(Spinner spinner, boolean operator, Object wanted)
	{
		for (int i = 0; i < spinner.getAdapter().getCount(); i++)
		{
			Object item = spinner.getAdapter().getItem(i);
			if (operator ? ((OperatorItem) item).code == (Integer) wanted : ((FilterItem) item).type.name().equals(wanted))
			{
				spinner.setSelection(i);
				shadowOf(android.os.Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("no " + wanted);
	}

	/** Adds a condition on the criteria screen: its type, its operator (by code) and the text typed. */
	static void addCondition(EditZalteDexActivity edit, String type, int operatorSpinner, int operator, int textBox, String text) throws Exception
	{
		edit.findViewById(R.id.addNewConditionButton).performClick();
		Intent started = shadowOf(edit).getNextStartedActivityForResult().intent;
		EditZalteDexCriteriaActivity criteria = Robolectric.buildActivity(EditZalteDexCriteriaActivity.class, started).setup().get();
		select((Spinner) criteria.findViewById(R.id.itemTypeSpinner), false, type);
		select((Spinner) criteria.findViewById(operatorSpinner), true, operator);
		((EditText) criteria.findViewById(textBox)).setText(text);
		shadowOf(criteria).clickMenuItem(R.id.okMenuItem);
		shadowOf(edit).receiveResult(started, shadowOf(criteria).getResultCode(), shadowOf(criteria).getResultIntent());
	}

	static String shownInAlbum(int albumId, String name) throws Exception
	{
		Activity from = Robolectric.buildActivity(Activity.class).setup().get();
		com.evsario.photo.ListOfSomethingLauncher.startAlbumQuickLink(from, 0, albumId, name, false);
		ListOfSomethingActivity grid = (ListOfSomethingActivity) TestApp.follow(from);
		TestApp.settle();
		ArrayList<String> names = new ArrayList<String>();
		for (Object o : grid.imagesList.visibleImages)
			names.add(((ThumbnailItem) o).title);
		Collections.sort(names);
		return String.join(",", names);
	}

	@Test
	public void smartAlbumWithTwoCriteriaListsMatchingMedia() throws Exception
	{
		ArrayList items = TagsTest.images("beach.jpg", "city.jpg", "city2.jpg");
		ArrayList tagged = new ArrayList();
		tagged.add(items.get(0));
		tagged.add(items.get(1));
		TagsTest.tag(tagged, "Holiday");
		// the file-name condition is not free: paid, as the billing cache stores a purchase
		HashSet<String> skus = new HashSet<String>();
		skus.add("unlock");
		RuntimeEnvironment.getApplication().getSharedPreferences("preferences", 0).edit().putStringSet("purchasedInAppPurchasesAndSubscriptions", skus).commit();
		PurchaseCache.init();

		// the albums list's "new smart album" item
		EditZalteDexActivity edit = Robolectric.buildActivity(EditZalteDexActivity.class, new Intent(RuntimeEnvironment.getApplication(), EditZalteDexActivity.class)).setup().get();
		addCondition(edit, "Tag", R.id.tagOperatorsSpinner, 9, R.id.tagEditBox, "Holiday");
		addCondition(edit, "FileName", R.id.fileNameOperatorsSpinner, 9, R.id.fileNameEditText, "city");
		((EditText) edit.findViewById(R.id.albumNameEdit)).setText("City holidays");
		shadowOf(edit).clickMenuItem(R.id.okMenuItem);

		Cursor c = AppState.storageHelper.database.rawQuery("select _ID from Album where AlbumName=? and IsZalteDex=1", new String[] {"City holidays"});
		c.moveToFirst();
		int albumId = c.getInt(0);
		c.close();
		assertEquals("city.jpg", shownInAlbum(albumId, "City holidays"));
	}
}
