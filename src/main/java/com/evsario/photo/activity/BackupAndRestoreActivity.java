/*
 * Hosts the backup and restore settings screen and runs backup (task type 15), restore (16) and
 * folder migration (17) on LongTaskService, with a progress dialog tagged "dialog" shown
 * meanwhile. One local receiver, registered in onResume and removed in onPause, starts migration
 * on the performFolderMigration action and, on the finished action, closes the dialog and toasts
 * the result. Because the dialog fragment survives recreation, onCreate re-binds it by tag and
 * onResume drops it when no long task still runs. Each pause also re-reads the default shared
 * preferences through AppUtils.
 */
package com.evsario.photo.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.storage.StorageVolumes;
import com.evsario.photo.AppUtils;
import com.evsario.photo.AppState;
import com.evsario.photo.R;
import com.evsario.photo.Services.LongTaskService;
import com.evsario.photo.ThemeHelper;
import com.evsario.photo.preferences.SettingsFragmentBackupAndRestore;

import app.dialogs.BackupDialog;
import app.dialogs.ProgressDialogFragment;
import app.dialogs.RestoreBackupDialog;

/**
 * Activity that holds the Backup & Restore settings (SettingsFragmentBackupAndRestore, the same
 * screen the settings host shows).
 */
public class BackupAndRestoreActivity extends BaseActivity implements BackupDialog.BackupListener, RestoreBackupDialog.RestoreListener {
    /**
     * Replaced on every registerTaskReceiver call and unregistered in onPause.
     */
    BroadcastReceiver taskReceiver;
    /**
     * Null while no dialog is shown; re-bound from the fragment manager in onCreate after
     * recreation.
     */
    ProgressDialogFragment progressDialog;

    private void registerTaskReceiver() {
        IntentFilter filter = new IntentFilter("com.evsario.photo.longtaskservice.finished");
        // The same receiver also listens for a migration request, so a broadcast can start
        // startFolderMigration while this activity is resumed.
        filter.addAction("com.evsario.photo.performFolderMigration");
        taskReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent i) {
                if (i.getAction().equals("com.evsario.photo.performFolderMigration")) {
                    startFolderMigration();
                } else if (i.getAction().equals("com.evsario.photo.longtaskservice.finished")) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }

                    // A missing taskType yields -1, which matches no case in showTaskResult, so
                    // nothing is shown.
                    int taskType = i.getIntExtra("taskType", -1);
                    String errorMessage = i.getStringExtra("errorMessage");
                    showTaskResult(taskType, errorMessage);
                }
            }

        };

        LocalBroadcastManager.getInstance(this).registerReceiver(taskReceiver, filter);
    }

    /**
     * For example, type 15 with a null error toasts the finished-backup text, type 16 with error
     * "x" toasts "x", and type 17 or any other value shows nothing, error or not.
     */
    public void showTaskResult(int taskType, String errorMessage) {
        switch (taskType) {
            case 15:
                Toast.makeText(this, errorMessage == null ? getResources().getString(R.string.backupRestore_finishedBackingUp) : errorMessage,
                        Toast.LENGTH_LONG).show();
                break;
            case 16:
                Toast.makeText(this, errorMessage == null ? getResources().getString(R.string.backupRestore_finishedRestore) : errorMessage,
                        Toast.LENGTH_LONG).show();
                break;
        }
    }

    /**
     * The tag "dialog" is what onCreate searches for after recreation.
     */
    public void showProgressDialog(int messageId, boolean determinate, int max, int progress) {
        this.progressDialog = (ProgressDialogFragment) ProgressDialogFragment.newInstance(messageId, determinate, max, progress);
        progressDialog.setProgress(0);
        progressDialog.show(this.getFragmentManager(), "dialog");
    }

    /**
     * The dialog closes on the finished broadcast, and showTaskResult then toasts under type 15.
     */
    @Override
    public void onBackupConfirmed(String backupFileName, boolean backupThumbnails) {
        // start the service that will process this file
        Intent intent = new Intent(AppState.appContext, LongTaskService.class);
        Bundle bundle = new Bundle();
        bundle.putInt("taskType", 15);
        bundle.putString("backupFileName", backupFileName);
        bundle.putBoolean("backupThumbnails", backupThumbnails);
        intent.putExtras(bundle);
        AppState.appContext.startService(intent);

        showProgressDialog(R.string.commonTask_performingBackup, false, 0, 0);
    }

    /**
     * Task type 16 carries the migration flag for the service to act on; the result toast comes
     * through showTaskResult under type 16.
     */
    @Override
    public void onRestore(String backupFileName, boolean performFolderMigration) {
        // start the service that will process this file
        Intent intent = new Intent(AppState.appContext, LongTaskService.class);
        Bundle bundle = new Bundle();
        bundle.putInt("taskType", 16);
        bundle.putString("backupFileName", backupFileName);
        bundle.putBoolean("performFolderMigration", performFolderMigration);
        intent.putExtras(bundle);
        AppState.appContext.startService(intent);

        showProgressDialog(R.string.commonTask_performingRestore, false, 0, 0);
    }

    /**
     * Placed into R.id.settings only on first creation in onCreate.
     */
    public Fragment createMainFragment() {
        return new SettingsFragmentBackupAndRestore();
    }

    /**
     * Each volume path is checked in order; the first one for which requestAccessIfNeeded returns
     * true ends the method before the service starts. With paths A and B where A needs access,
     * nothing starts, and this method does not retry by itself.
     */
    public void startFolderMigration() {
        java.util.ArrayList<String> pp = StorageVolumes.getAllVolumePaths();
        for (String p : pp) {
            // stop while access to a storage path still has to be granted
            if (AppUtils.requestAccessIfNeeded(this, p)) {
                return;
            }
        }

        // start the service that will process this
        Intent intent = new Intent(AppState.appContext, LongTaskService.class);
        Bundle bundle = new Bundle();
        // Task 17 needs no extras beyond its type.
        bundle.putInt("taskType", 17);
        intent.putExtras(bundle);
        AppState.appContext.startService(intent);

        showProgressDialog(R.string.commonTask_performingFolderMigration, false, 0, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 11 with RESULT_OK keeps read and write access to the chosen tree from
        // Lollipop on.
        if ((requestCode == 11) && (resultCode == Activity.RESULT_OK)) {
            Uri treeUri = data.getData();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                final int takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
                getContentResolver().takePersistableUriPermission(treeUri, takeFlags);
            }

        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        // Without session settings the window keeps the theme background.
        if (AppState.sessionSettings != null) {
            getWindow().setBackgroundDrawable(new ColorDrawable(AppState.sessionSettings.backgroundColor));
        }
        // setTheme comes before super.onCreate and setContentView so the views are built with this
        // style.
        setTheme(ThemeHelper.getThemeStyle(1));
        super.onCreate(bundle);

        // After recreation the progress dialog is restored by the fragment manager; keep a reference to it.
        android.app.Fragment restoredDialog = getFragmentManager().findFragmentByTag("dialog");
        // instanceof rejects both null and any other fragment using the "dialog" tag.
        if (restoredDialog instanceof ProgressDialogFragment) {
            progressDialog = (ProgressDialogFragment) restoredDialog;
        }

        setContentView(R.layout.main_preference);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbarAB);
        setSupportActionBar(toolbar);
        setTitle(R.string.backupAndRestore_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // On recreation the fragment manager restores the settings fragment, so it is only added
        // on first launch.
        if (bundle == null)
            getSupportFragmentManager().beginTransaction().replace(R.id.settings, createMainFragment()).commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes this activity.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(taskReceiver);
        } catch (Exception ex) {
            // the receiver may not be registered
        }
        // Runs after the unregister attempt, even when that throws.
        AppUtils.readPreferences(PreferenceManager.getDefaultSharedPreferences(getBaseContext()));
    }

    @Override
    public void onResume() {
        super.onResume();

        registerTaskReceiver();

        // The receiver was off while paused, so a finish broadcast may have been missed; the stale
        // dialog is closed when no long task runs.
        if (progressDialog != null) {
            if (!AppUtils.isLongTaskRunning(this)) {
                progressDialog.dismiss();
                progressDialog = null;
            }

        }

    }
}
