/*
 * Settings screen that hosts SettingsFragmentRoot and runs backup, restore and folder migration
 * through LongTaskService. Each task starts the service with a taskType extra (15, 16 or 17) and
 * shows a non-cancelable progress dialog tagged "dialog". A local broadcast receiver, registered
 * in onResume and removed in onPause, dismisses that dialog and shows a result toast when the
 * service reports that it has finished. The same receiver starts a folder migration on request.
 * After a recreation, onCreate finds the dialog again by its tag, and onResume drops it if no long
 * task is still running.
 */
package com.evsario.photo.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evsario.photo.AppGlobals;
import com.evsario.photo.AppUtils;
import com.evsario.photo.R;
import com.evsario.photo.Services.LongTaskService;
import com.evsario.photo.ThemeHelper;
import com.evsario.photo.Utils;
import com.evsario.photo.preferences.SettingsFragmentRoot;

import java.util.ArrayList;

import app.dialogs.BackupDialog;
import app.dialogs.ProgressDialogFragment;
import app.dialogs.RestoreBackupDialog;
import helpers.MigrationDialog;
import listeners.BackupRestoreCallback;
import app.storage2.StorageVolumes;

public class MainPreferenceActivity extends BaseActivity implements BackupDialog.BackupListener, RestoreBackupDialog.RestoreListener, BackupRestoreCallback
{
	public Toolbar toolbar;

	/**
	 * Null when no dialog is showing. Every code path that dismisses it also clears it.
	 */
	ProgressDialogFragment progressDialog;
	BroadcastReceiver taskReceiver;

	/**
	 * Builds a new receiver on each call and registers it locally. onPause must unregister it, or
	 * each resume would add another receiver.
	 */
	private void registerTaskReceiver()
	{
		IntentFilter intentFilter = new IntentFilter("com.evsario.photo.longtaskservice.finished");
		intentFilter.addAction("com.evsario.photo.performFolderMigration");

		taskReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				// The migration action starts the task. The finished action closes the dialog and
				// reports the outcome.
				if (intent.getAction().equals("com.evsario.photo.performFolderMigration"))
				{
					performFolderMigration();
				}
				else if (intent.getAction().equals("com.evsario.photo.longtaskservice.finished"))
				{
					if (progressDialog != null)
					{
						progressDialog.dismiss();
						progressDialog = null;
					}

					// A missing taskType becomes -1, which shows no toast.
					int taskType = intent.getIntExtra("taskType", -1);
					String errorMessage = intent.getStringExtra("errorMessage");
					showTaskResultToast(taskType, errorMessage);
				}

			}
		};

		LocalBroadcastManager.getInstance(this).registerReceiver(taskReceiver, intentFilter);
	}

	public void showMigrationPrompt()
	{
		MigrationDialog dialog = new MigrationDialog(this);
		dialog.showIfNeeded();
	}

	public void showProgressDialog(int message, boolean cancelable, int maxValue, int currValue)
	{
		// Overwrites any previous reference. The "dialog" tag is what onCreate uses to find the
		// dialog again.
		progressDialog = (ProgressDialogFragment) ProgressDialogFragment.newInstance(message, cancelable, maxValue, currValue);
		progressDialog.setProgress(0);
		progressDialog.show(getFragmentManager(), "dialog");
	}

	public void dismissProgressDialog()
	{
		if (progressDialog != null)
		{
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	/**
	 * A null errorMessage shows the success string, and a non-null one is shown as it is. Task
	 * types other than 15 and 16, including migration, show no toast.
	 */
	public void showTaskResultToast(int taskType, String errorMessage)
	{
		// 15 = backup, 16 = restore
		switch (taskType)
		{
		case 15:
			Toast.makeText(this, errorMessage == null ? getResources().getString(R.string.backupRestore_finishedBackingUp) : errorMessage, Toast.LENGTH_LONG).show();
			break;

		case 16:
			Toast.makeText(this, errorMessage == null ? getResources().getString(R.string.backupRestore_finishedRestore) : errorMessage, Toast.LENGTH_LONG).show();
			break;

		}
	}

	public void performFolderMigration()
	{
		// If requestWriteAccessIfNeeded returns true for any storage path, the method returns
		// before the service starts and no progress dialog appears.
		ArrayList<String> paths = StorageVolumes.getStoragePaths();
		for (String path : paths)
		{
			if (Utils.requestWriteAccessIfNeeded(this, path))
				return;
		}

		Intent intent = new Intent(AppGlobals.appContext, LongTaskService.class);
		Bundle extras = new Bundle();
		extras.putInt("taskType", 17);
		intent.putExtras(extras);
		// The service is started through the application context rather than this activity.
		AppGlobals.appContext.startService(intent);

		showProgressDialog(R.string.commonTask_performingFolderMigration, false, 0, 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);

		// Request 11 persists the returned URI grant so that access survives restarts. A
		// SecurityException is reported with a toast and nothing else is done.
		if (requestCode == 11 && resultCode == Activity.RESULT_OK)
		{
			Uri uri = intent.getData();

			final int flags = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
			try
			{
				getContentResolver().takePersistableUriPermission(uri, flags);
			}
			catch (SecurityException e)
			{
				Toast.makeText(this, R.string.general_errorSecurityException, Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// The theme must be set before super.onCreate for it to apply to the views inflated
		// afterwards.
		setTheme(ThemeHelper.getThemeStyle(1));
		super.onCreate(savedInstanceState);
		// Recovers a progress dialog that the fragment manager restored after a configuration
		// change.
		progressDialog = (ProgressDialogFragment) getFragmentManager().findFragmentByTag("dialog");

		setContentView(R.layout.main_preference);

		toolbar = (Toolbar) findViewById(R.id.toolbarAB);
		setSupportActionBar(toolbar);
		setTitle("Settings");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		try
		{
			AppUtils.styleToolbar(toolbar, false);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		SettingsFragmentRoot f = new SettingsFragmentRoot();
		getSupportFragmentManager().beginTransaction().replace(R.id.settings, f).commit();

		applyPendingSettings();

		showMigrationPrompt();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		if (id == android.R.id.home)
		{
			// Up pops a nested settings fragment while the back stack has one, and finishes the
			// screen only at the root.
			if (getSupportFragmentManager().getBackStackEntryCount() == 0)
				finish();
			else
				getSupportFragmentManager().popBackStack();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Any exception from unregistering is printed and ignored, so the pause always goes on.
		try
		{
			LocalBroadcastManager.getInstance(this).unregisterReceiver(taskReceiver);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		// Every pause re-reads the default SharedPreferences through AppUtils.readPreferences.
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		AppUtils.readPreferences(sharedPref);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		registerTaskReceiver();

		// check if progress dialog is still valid
		if (progressDialog != null)
			if (!AppUtils.isLongTaskRunning(this))
			{
				progressDialog.dismiss();
				progressDialog = null;
			}
	}

	@Override
	public void onFolderPicked(String path)
	{
		AppUtils.handlePickedFolder(path, this, true);
	}

	@Override
	public void onBackupConfirmed(String fileName, boolean backupThumbails)
	{
		Intent intent = new Intent(AppGlobals.appContext, LongTaskService.class);
		Bundle extras = new Bundle();
		// Backup is task 15 and carries the file name and the thumbnail flag.
		extras.putInt("taskType", 15);
		extras.putString("backupFileName", fileName);
		extras.putBoolean("backupThumbnails", backupThumbails);
		intent.putExtras(extras);
		AppGlobals.appContext.startService(intent);

		showProgressDialog(R.string.commonTask_performingBackup, false, 0, 0);
	}

	@Override
	public void onRestore(String fileName, boolean performFolderUpdate)
	{
		Intent intent = new Intent(AppGlobals.appContext, LongTaskService.class);
		Bundle extras = new Bundle();
		// Restore is task 16 and carries the file name and whether to perform a folder migration.
		extras.putInt("taskType", 16);
		extras.putString("backupFileName", fileName);
		extras.putBoolean("performFolderMigration", performFolderUpdate);
		intent.putExtras(extras);
		AppGlobals.appContext.startService(intent);

		showProgressDialog(R.string.commonTask_performingRestore, false, 0, 0);
	}
}
