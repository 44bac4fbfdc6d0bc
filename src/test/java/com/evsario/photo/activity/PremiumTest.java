package com.evsario.photo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import androidx.preference.CheckBoxPreference;
import androidx.preference.PreferenceFragmentCompat;
import app.billing.PurchaseCache;
import com.evsario.photo.R;
import com.evsario.photo.TestApp;
import com.evsario.photo.preferences.SettingsFragmentMain;
import com.evsario.photo.preferences.SettingsTest;
import java.util.Collections;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A paid option opens the paywall; buying without the Play service ends unpaid, gates closed. */
@RunWith(RobolectricTestRunner.class)
public class PremiumTest
{
	@Before
	public void setUp()
	{
		TestApp.newProcess();
	}

	@After
	public void tearDown()
	{
		PurchaseCache.clear();
	}

	/** Paid (state set here, in the test): no upgrade entry, the startup screen choice and sidecars open. */
	@Test
	public void paidStateOpensGatedSettings() throws Exception
	{
		RuntimeEnvironment.getApplication().getSharedPreferences("preferences", 0).edit()
				.putStringSet("purchasedInAppPurchasesAndSubscriptions", Collections.singleton("test_purchase")).commit();
		com.evsario.photo.AppState.appContext = RuntimeEnvironment.getApplication();
		PurchaseCache.init();
		// started after the program's start, not through the list screen: the paid list screen's
		// drawer header does not lay out yet (RelativeLayout params in a LinearLayout placeholder)
		Robolectric.buildActivity(MainActivity.class).setup();
		MainPreferenceActivity settings = Robolectric.buildActivity(MainPreferenceActivity.class).setup().get();
		PreferenceFragmentCompat root = (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.settings);
		assertNull(root.findPreference("buyKey"));
		PreferenceFragmentCompat general = SettingsTest.openPage(settings, SettingsFragmentMain.class.getName());
		assertNotNull(general.findPreference("startupScreen"));
		assertNull(general.findPreference("startupScreenDisabled"));
		CheckBoxPreference sidecars = general.findPreference("useSidecarFiles");
		shadowOf(settings).clearNextStartedActivities();
		sidecars.performClick();
		assertTrue(sidecars.isChecked());
		assertNull(shadowOf(settings).getNextStartedActivity());
	}

	@Test
	public void purchaseWithoutPlayServiceEndsUnpaid() throws Exception
	{
		com.evsario.photo.AppState.appContext = RuntimeEnvironment.getApplication();
		PurchaseCache.init();
		MainPreferenceActivity settings = SettingsTest.openSettings();
		PreferenceFragmentCompat page = SettingsTest.openPage(settings, SettingsFragmentMain.class.getName());

		// a paid option, locked: the paywall opens and the box stays unchecked
		CheckBoxPreference sidecars = page.findPreference("useSidecarFiles");
		sidecars.performClick();
		assertFalse(sidecars.isChecked());
		PaywallActivity paywall = (PaywallActivity) TestApp.follow(settings);

		// lifetime, buy
		paywall.findViewById(R.id.option3).performClick();
		paywall.findViewById(R.id.buyButton).performClick();
		Activity purchase = TestApp.follow(paywall);
		assertTrue(purchase instanceof PurchasePremiumActivity);
		TestApp.settle();

		assertEquals(Activity.RESULT_CANCELED, shadowOf(purchase).getResultCode());
		assertTrue(purchase.isFinishing());
		assertFalse(PurchaseCache.isUnlocked());
		assertFalse(PurchaseCache.isPurchased());
	}
}
