/*
 * Settings activity that starts a backup on LongTaskService, shows a progress dialog while it runs
 * and closes it when the service broadcasts the finished action. The local receiver for that
 * action is registered in onResume and removed in onPause, so a finish broadcast sent while paused
 * is missed; onResume makes up for this by dropping a leftover dialog when no long task is
 * running. A folder chooser result with request code 11 keeps read and write access to the chosen
 * tree. Each pause also reloads the default shared preferences through AppHelper.
 */
package com.evsario.photo;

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
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.widget.Toast;

import com.evsario.photo.Services.LongTaskService;
import com.evsario.photo.callbacks.ActionCallbacks;
import com.evsario.photo.callbacks.LifecycleCallbacks;
import com.evsario.photo.fragments.BackupDialog;
import com.evsario.photo.fragments.MainPreferenceProvider;
import com.evsario.photo.fragments.ProgressDialogFragment;

public class MainPreferences2 extends BaseMaterialPreferenceActivity implements BackupDialog.BackupListener, ActionCallbacks,
        LifecycleCallbacks {
    /**
     * Null when no dialog is shown; showProgressDialog sets it and every dismiss path clears it,
     * so a second dismiss is skipped.
     */
    ProgressDialogFragment progressDialog;

    /**
     * A new receiver is built on each call; it is paired with the unregister in onPause, so resume
     * and pause keep one registration at a time.
     */
    private void registerTaskReceiver() {
        IntentFilter filter = new IntentFilter("com.evsario.photo.longtaskservice.finished");
        taskReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent i) {
                if (i.getAction().equals("com.evsario.photo.longtaskservice.finished")) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }

                    int taskType = i.getIntExtra("taskType", -1);
                    String errorMessage = i.getStringExtra("errorMessage");
                    // Only an error is reported; a successful task just closes the dialog.
                    if (errorMessage != null) {
                        Toast.makeText(MainPreferences2.this, errorMessage, Toast.LENGTH_LONG).show();
                    }

                }
            }

        };

        // The local broadcast manager delivers only broadcasts sent inside this app process.
        LocalBroadcastManager.getInstance(this).registerReceiver(taskReceiver, filter);
    }

    /**
     * Kept so onPause can unregister the same instance that onResume registered.
     */
    BroadcastReceiver taskReceiver;

    @Override
    public void chooseFolder() {
        AppHelper.openFolderChooser(this);
    }

    /**
     * The dialog goes under the tag "dialog"; progress is reset to 0 after creation, and the
     * backup call passes indeterminate with max 0.
     */
    public void showProgressDialog(int messageId, boolean determinate, int max, int progress) {
        this.progressDialog = (ProgressDialogFragment) ProgressDialogFragment.newInstance(messageId, determinate, max, progress);
        progressDialog.setProgress(0);
        progressDialog.show(this.getFragmentManager(), "dialog");
    }

    @Override
    public void restoreBackup(final String backupFileName) {
        AppHelper.restoreBackup(backupFileName, this, true);
    }

    @Override
    public void startBackup(String backupFileName, boolean backupThumbnails) {
        // start the service that will process this file
        Intent intent = new Intent(AppState.appContext, LongTaskService.class);
        // Task type 15 travels with the file name and thumbnail flag; the dialog opened next is
        // closed by the finished broadcast.
        Bundle bundle = new Bundle();
        bundle.putInt("taskType", 15);
        bundle.putString("backupFileName", backupFileName);
        bundle.putBoolean("backupThumbnails", backupThumbnails);
        intent.putExtras(bundle);
        AppState.appContext.startService(intent);

        showProgressDialog(R.string.commonTask_performingBackup, false, 0, 0);
    }

    @Override
    public void onStorageChanged() {

    }

    @Override
    public com.brivilia.materialpreferences.c b_() {
        return new MainPreferenceProvider();
    }

    public void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 11 with RESULT_OK is handled; the returned intent must then carry the
        // tree URI.
        if ((requestCode == 11) && (resultCode == Activity.RESULT_OK)) {
            Uri treeUri = data.getData();
            // Persistable URI permissions exist from Lollipop on; taking them keeps access to the
            // tree after restarts, and a SecurityException becomes a toast.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                final int takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
                try {
                    getContentResolver().takePersistableUriPermission(treeUri, takeFlags);
                } catch (SecurityException e) {
                    Toast.makeText(this, R.string.general_errorSecurityException, Toast.LENGTH_LONG).show();

                }
            }

        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        // The background colour is applied to the window before super.onCreate runs.
        getWindow().setBackgroundDrawable(new ColorDrawable(ThemeUtils.getBackgroundColor()));
        super.onCreate(bundle);
    }

    @Override
    public void onPause() {
        super.onPause();

        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(taskReceiver);
        } catch (Exception ex) {
            // the receiver may not be registered
        }
        // Runs after the unregister attempt, whether or not that threw.
        AppHelper.loadPreferences(PreferenceManager.getDefaultSharedPreferences(getBaseContext()));
    }

    @Override
    public void onResume() {
        super.onResume();

        registerTaskReceiver();

        // The receiver was off while paused, so a finished task may have left the dialog open; it
        // is closed here when no long task runs.
        if (progressDialog != null) {
            if (!AppHelper.isLongTaskRunning(this)) {
                progressDialog.dismiss();
                progressDialog = null;
            }

        }

    }

}
