/*
 * Checks the start-up path when all-files access is missing. allFilesAccess sets this app's
 * MANAGE_EXTERNAL_STORAGE app-op mode in the shadow AppOpsManager. With that mode errored,
 * MainActivity must start GrantPermissionsActivity, whose first button opens the system all-files
 * access settings for a result. Once the mode is switched to allowed and the result is delivered,
 * the grant screen must start MainActivity again and finish.
 */
package com.evsario.photo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import com.evsario.photo.TestApp;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Without all-files access the start opens the grant screen; once granted it starts over. */
@RunWith(RobolectricTestRunner.class)
public class GrantPermissionsTest
{
	@Before
	public void setUp()
	{
		TestApp.newProcess();
	}

	private static void allFilesAccess(int mode)
	{
		Application app = RuntimeEnvironment.getApplication();
		// The mode is set for this process's uid and the app's package name, so it applies to this
		// app only.
		shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), app.getPackageName(), mode);
	}

	/**
	 * Depth-first search: returns the view itself if it is a Button, otherwise the first Button
	 * among its descendants in child order, or null when there is none.
	 */
	private static Button findButton(View v)
	{
		if (v instanceof Button)
			return (Button) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
			{
				Button b = findButton(((ViewGroup) v).getChildAt(i));
				if (b != null)
					return b;
			}
		return null;
	}

	@Test
	public void missingAccessOpensGrantScreenAndGrantingRestartsTheStart() throws Exception
	{
		allFilesAccess(AppOpsManager.MODE_ERRORED);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Activity grant = TestApp.follow(main);
		assertTrue(grant instanceof GrantPermissionsActivity);

		// The first button found in the decor view is taken as the grant button; it must start the
		// settings screen with request code 2.
		findButton(grant.getWindow().getDecorView()).performClick();
		ShadowActivity.IntentForResult settings = shadowOf(grant).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.intent.getAction());
		assertEquals(2, settings.requestCode);

		// Access is allowed before the result arrives, so the grant screen sees it allowed on
		// return; the result carries no intent.
		allFilesAccess(AppOpsManager.MODE_ALLOWED);
		shadowOf(grant).receiveResult(settings.intent, Activity.RESULT_OK, null);
		Intent again = shadowOf(grant).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), again.getComponent().getClassName());
		assertTrue(grant.isFinishing());
	}
}
