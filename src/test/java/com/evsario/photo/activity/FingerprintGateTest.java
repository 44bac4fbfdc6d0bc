/*
 * Tests the password and PIN gates with fingerprint unlock on. setUp installs FakeAndroidKeyStore,
 * grants USE_FINGERPRINT and makes the shadow FingerprintManager report hardware with one enrolled
 * fingerprint. The first two tests open a folder list and set AppState's password hash or PIN
 * fields directly. They then call requestPasswordOrPin with counting callbacks and drive the gate
 * found by its fragment tag. The third test unchecks a protection on the security settings page
 * and answers the password dialog; two of the tests put AppState fields back at their end.
 */
package com.evsario.photo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.hardware.fingerprint.FingerprintManager;
import android.widget.EditText;
import androidx.preference.CheckBoxPreference;
import androidx.preference.PreferenceFragmentCompat;
import com.evsario.photo.AppState;
import com.evsario.photo.R;
import com.evsario.photo.TestApp;
import com.evsario.photo.Utils;
import com.evsario.photo.preferences.SettingsFragmentSecurity;
import com.evsario.photo.preferences.SettingsTest;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;
import com.evsario.photo.ListOfSomethingLauncher;

/** With a password and fingerprint unlock on, the gate refuses a wrong password and opens on a fingerprint. */
@RunWith(RobolectricTestRunner.class)
public class FingerprintGateTest
{
	@Before
	public void setUp() throws Exception
	{
		TestApp.newProcess();
		// Installed before any screen starts, so a lookup of the AndroidKeyStore provider finds
		// the fake with an empty key map.
		FakeAndroidKeyStore.install();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.USE_FINGERPRINT);
		// Hardware present and one enrolled fingerprint are set on the application's
		// FingerprintManager before any gate reads them.
		FingerprintManager fm = RuntimeEnvironment.getApplication().getSystemService(FingerprintManager.class);
		((ShadowFingerprintManager) Shadow.extract(fm)).setIsHardwareDetected(true);
		((ShadowFingerprintManager) Shadow.extract(fm)).setDefaultFingerprints(1);
	}

	@Test
	public void wrongPasswordRefusedFingerprintAccepted() throws Exception
	{
		// (opened first, the list screen reads the settings before BaseActivity initialises them)
		AppState.initialize(RuntimeEnvironment.getApplication());
		android.app.Activity host = ImageRows.host();
		ListOfSomethingLauncher.startFolders(host, 0);
		ListOfSomethingActivity list = (ListOfSomethingActivity) TestApp.follow(host);
		// set by no screen of the program: the password hash and the fingerprint switch
		AppState.cloudSyncStatus = Utils.hashPassword("secret");
		AppState.fingerprintEnabled = true;
		// Counts calls of the success action: it must stay 0 after the wrong password and become 1
		// after the fingerprint.
		AtomicInteger passed = new AtomicInteger();
		list.requestPasswordOrPin(null, passed::incrementAndGet);
		TestApp.settle();
		DialogFragment gate = (DialogFragment) list.getFragmentManager().findFragmentByTag("input password");
		assertNotNull(gate);
		AlertDialog dialog = (AlertDialog) gate.getDialog();

		((EditText) dialog.findViewById(R.id.passwordEditText)).setText("wrong");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(list.getString(R.string.inputPasswordDialog_passwordNotCorrect), ShadowToast.getTextOfLatestToast());
		assertEquals(0, passed.get());
		assertTrue(dialog.isShowing());

		FingerprintManager fm = list.getSystemService(FingerprintManager.class);
		((ShadowFingerprintManager) Shadow.extract(fm)).authenticationSucceeds();
		TestApp.settle();
		assertEquals(1, passed.get());
		assertFalse(dialog.isShowing());
	}

	/** The PIN gate with fingerprint unlock: after Cancel, a later touch of the sensor opens nothing. */
	@Test
	public void pinGateCancelledIgnoresLaterFingerprint() throws Exception
	{
		AppState.initialize(RuntimeEnvironment.getApplication());
		android.app.Activity host = ImageRows.host();
		ListOfSomethingLauncher.startFolders(host, 0);
		ListOfSomethingActivity list = (ListOfSomethingActivity) TestApp.follow(host);
		// a PIN and no password hash, so the PIN gate asks
		AppState.cloudSyncStatus = "";
		AppState.currentPinPatternString = "1234";
		AppState.isUsingPin = true;
		AppState.fingerprintUnlockEnabled = true;
		AtomicInteger passed = new AtomicInteger();
		AtomicInteger cancelled = new AtomicInteger();
		list.requestPasswordOrPin(cancelled::incrementAndGet, passed::incrementAndGet);
		TestApp.settle();
		// The PIN gate is looked up on getSupportFragmentManager as an androidx fragment, whereas
		// the password gate is a platform DialogFragment found on getFragmentManager.
		androidx.fragment.app.Fragment gate = list.getSupportFragmentManager().findFragmentByTag("pinPatternDialog");
		assertNotNull(gate);

		gate.getView().findViewById(R.id.cancelButtonView).performClick();
		TestApp.settle();
		assertEquals(1, cancelled.get());

		FingerprintManager fm = list.getSystemService(FingerprintManager.class);
		// authenticationSucceeds may throw IllegalStateException when no authentication is
		// pending; that is caught, since only the passed count is checked afterwards.
		try
		{
			((ShadowFingerprintManager) Shadow.extract(fm)).authenticationSucceeds();
		}
		catch (IllegalStateException noAuthenticationLeft)
		{
		}
		TestApp.settle();
		assertEquals(0, passed.get());
		// Turns the switch back off at the end of the test.
		AppState.fingerprintUnlockEnabled = false;
	}

	/** The security page with a password and no PIN: unchecking a protection asks for the password, which unchecks it. */
	@Test
	public void protectionUncheckedWithThePassword() throws Exception
	{
		// Stored as true before the settings open, so the security page starts with the box
		// ticked.
		androidx.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("protectHiddenFiles", true).commit();
		MainPreferenceActivity settings = SettingsTest.openSettings();
		AppState.cloudSyncStatus = Utils.hashPassword("secret");
		PreferenceFragmentCompat security = SettingsTest.openPage(settings, SettingsFragmentSecurity.class.getName());
		CheckBoxPreference hidden = security.findPreference("protectHiddenFiles");
		assertTrue(hidden.isChecked());
		hidden.performClick();
		TestApp.settle();
		assertTrue("checked until the password", hidden.isChecked());
		// The dialog is looked up on the settings activity's platform fragment manager, under the
		// same tag as the list screen's password gate.
		DialogFragment gate = (DialogFragment) settings.getFragmentManager().findFragmentByTag("input password");
		assertNotNull("the password is asked for", gate);
		AlertDialog dialog = (AlertDialog) gate.getDialog();
		((EditText) dialog.findViewById(R.id.passwordEditText)).setText("secret");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestApp.settle();
		assertFalse(hidden.isChecked());
		// Sets the hash back to the empty string, the same no-password state the PIN test uses.
		AppState.cloudSyncStatus = "";
	}
}
