package com.evsario.photo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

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

/** J20: the protected folders ask for the PIN, refuse a wrong one and open with the right one. */
@RunWith(RobolectricTestRunner.class)
public class ProtectedFoldersTest
{
	@Before
	public void setUp() throws Exception
	{
		TestApp.newProcess();
		ImageRows.offline();
		TestApp.twoFolders();
		// a PIN set earlier, as the settings store it
		RuntimeEnvironment.getApplication().getSharedPreferences("preferences", 0).edit()
				.putString("currentPinPatternString", "1234").putBoolean("isUsingPin", true).commit();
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
		ListOfSomethingActivity list = (ListOfSomethingActivity) TestApp.follow(main);

		// the drawer's "Protected folders" item
		list.onNavItemClicked(7);
		TestApp.settle();
		Fragment gate = list.getSupportFragmentManager().findFragmentByTag("pinPatternDialog");
		assertNotNull("the PIN is asked for", gate);

		type(gate.getView(), "9999");
		TestApp.settle();
		assertEquals(list.getString(R.string.pinPattern_WrongPin), ShadowToast.getTextOfLatestToast());
		assertTrue("still asking", gate.isAdded());
		assertNotEquals(AppState.ViewCategory.PROTECTED_FOLDERS, list.listMode);

		type(gate.getView(), "1234");
		TestApp.settle();
		assertTrue("the gate closes", !gate.isAdded());
		assertEquals(AppState.ViewCategory.PROTECTED_FOLDERS, list.listMode);
	}
}
