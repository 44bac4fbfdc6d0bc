/*
 * Opens the settings screen and clicks its about, language, what's new and other-apps entries in
 * turn, checking what each one shows. The about and language pages are framework dialog fragments
 * found by tag, what's new is a support-library dialog fragment, and other apps is a new activity
 * reached through TestApp.follow. Each dialog is dismissed before the next click.
 */
package com.evsario.photo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import com.evsario.photo.R;
import com.evsario.photo.TestApp;
import com.evsario.photo.preferences.SettingsTest;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The settings' about, language-help, what's new and other-apps entries show their pages. */
@RunWith(RobolectricTestRunner.class)
public class AboutAndHelpTest
{
	@Before
	public void setUp()
	{
		// Clears the statics an earlier test left and mounts the emulated storage with all-files
		// access.
		TestApp.newProcess();
	}

	/**
	 * The click only posts the fragment transaction, so the looper is idled and pending
	 * transactions run first; otherwise findFragmentByTag gives null and getDialog throws.
	 */
	private static Dialog dialog(MainPreferenceActivity settings, String tag)
	{
		shadowOf(Looper.getMainLooper()).idle();
		settings.getFragmentManager().executePendingTransactions();
		return ((DialogFragment) settings.getFragmentManager().findFragmentByTag(tag)).getDialog();
	}

	private static String text(Dialog dialog, int id)
	{
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	@Test
	public void aboutHelpAndOtherAppsPagesShow() throws Exception
	{
		MainPreferenceActivity settings = SettingsTest.openSettings();
		PreferenceFragmentCompat root = (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.settings);

		root.findPreference("aboutThisApp").performClick();
		Dialog about = dialog(settings, "about");
		assertTrue(about.isShowing());
		assertTrue(text(about, R.id.info_text).startsWith("Photo gallery"));
		assertTrue(text(about, R.id.translators_text).length() > 0);
		about.dismiss();

		root.findPreference("setLanguage").performClick();
		Dialog language = dialog(settings, "translators_needed_dialog");
		assertTrue(language.isShowing());
		assertTrue(text(language, R.id.textView).startsWith("Translators needed"));
		language.dismiss();

		// What's new: its first pages show their pictures
		root.findPreference("whatsNew").performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// This dialog is held by the support fragment manager, not the framework one that dialog()
		// searches, so that helper can't find it.
		Dialog whatsNew = ((androidx.fragment.app.DialogFragment) settings.getSupportFragmentManager().findFragmentByTag("customizable_dialog")).getDialog();
		ViewPager pages = whatsNew.findViewById(R.id.viewPagerView);
		// The pager must already hold three page views, since getChildAt returns null past its
		// last child.
		for (int i = 0; i < 3; i++)
			assertTrue(((ImageView) pages.getChildAt(i).findViewById(R.id.imageView)).getDrawable() instanceof BitmapDrawable);
		whatsNew.dismiss();

		root.findPreference("ourApps").performClick();
		OtherAppsActivity apps = (OtherAppsActivity) TestApp.follow(settings);
		RecyclerView list = apps.findViewById(R.id.mainRecyclerView);
		// A measure spec of 0 is UNSPECIFIED; the layout that follows makes the list bind its
		// rows, so position 0 has a view holder.
		list.measure(0, 0);
		list.layout(0, 0, 1080, 1920);
		assertEquals(4, list.getAdapter().getItemCount());
		RecyclerView.ViewHolder first = list.findViewHolderForAdapterPosition(0);
		assertTrue(((TextView) first.itemView.findViewById(R.id.titleTextView)).getText().length() > 0);
		// The first row is this app itself, so its click opens the store page for this package.
		first.itemView.findViewById(R.id.mainLayout).performClick();
		Intent store = shadowOf(apps).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.evsario.photo", store.getData().toString());
	}
}
