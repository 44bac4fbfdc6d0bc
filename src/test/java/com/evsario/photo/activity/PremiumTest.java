package com.evsario.photo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import androidx.preference.CheckBoxPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import app.billing.PurchaseCache;
import com.evsario.photo.R;
import com.evsario.photo.TestApp;
import com.evsario.photo.preferences.SettingsFragmentMain;
import com.evsario.photo.preferences.SettingsTest;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J30: a paid option opens the paywall; buying without the Play service ends unpaid, gates closed. */
@RunWith(RobolectricTestRunner.class)
public class PremiumTest
{
	@Before
	public void setUp()
	{
		TestApp.newProcess();
	}

	@Test
	public void purchaseWithoutPlayServiceEndsUnpaid() throws Exception
	{
		MainPreferenceActivity settings = SettingsTest.openSettings();
		PreferenceFragmentCompat page = (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.settings);
		PreferenceGroup root = page.getPreferenceScreen();
		for (int i = 0; i < root.getPreferenceCount(); i++)
			if (SettingsFragmentMain.class.getName().equals(root.getPreference(i).getFragment()))
				root.getPreference(i).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		page = (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.settings);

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
