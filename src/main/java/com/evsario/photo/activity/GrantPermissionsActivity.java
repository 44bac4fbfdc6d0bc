/*
 * Sends the user to system settings to grant all-files access on Android 11 and later, then
 * restarts the app at MainActivity once access is granted. openAllFilesAccessSettings tries three
 * settings screens in turn, from this app's own access page to the general list to app details,
 * stopping at the first that starts and showing a toast if none do. Each launch uses request code
 * 2, and onActivityResult rechecks access for that code.
 */
package com.evsario.photo.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.evsario.photo.R;

public class GrantPermissionsActivity extends NavigationDrawerBaseActivity {

        /**
         * Does nothing below Android 11 or when access is already granted.
         */
        public static void openAllFilesAccessSettings(AppCompatActivity activity) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        if (!Environment.isExternalStorageManager()) {
                                // The package URI points the settings screens at this app's own
                                // entry.
                                Uri packageUri = Uri.parse("package:" + activity.getPackageName());

                                if (tryStartActivity(
                                        activity,
                                        new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, packageUri))) {
                                        return;
                                }

                                if (tryStartActivity(
                                        activity,
                                        new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION))) {
                                        return;
                                }

                                if (tryStartActivity(
                                        activity,
                                        new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri))) {
                                        return;
                                }

                                Toast.makeText(activity,
                                        "Unable to open system permission settings.",
                                        Toast.LENGTH_LONG).show();
                        }
                }
        }

        /**
         * A missing handler or a SecurityException returns false so the caller tries the next
         * screen.
         */
        private static boolean tryStartActivity(AppCompatActivity activity, Intent intent) {
                try {
                        // Request code 2 must match the check in onActivityResult.
                        activity.startActivityForResult(intent, 2);
                        return true;
                } catch (ActivityNotFoundException | SecurityException ignored) {
                        return false;
                }
        }

	@Override
	public int getLayoutResId() {
		return R.layout.grant_permissions_activity;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

                // The result code is ignored; the grant is read from Environment itself.
                if (requestCode == 2 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        if (Environment.isExternalStorageManager()) {
                                Intent intent = new Intent(GrantPermissionsActivity.this, MainActivity.class);
                                // Clearing the task leaves nothing behind MainActivity.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        finish();
                        startActivityWithPickExtra(intent);
		}
	}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// No up navigation is offered, and hasDrawer returns false, so the screen shows no drawer.
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		getSupportActionBar().setHomeButtonEnabled(false);
	}

	/**
	 * Signature fits an android:onClick handler set in a layout.
	 */
	public void onGrantPermissionClick(View view) {
		openAllFilesAccessSettings(this);
	}

	@Override
	public boolean hasDrawer() {
		return false;
	}
}
