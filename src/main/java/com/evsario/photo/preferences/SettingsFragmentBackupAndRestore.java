/*
 * Backup and restore settings screen that wires three preference rows to dialogs. The backup row
 * and the restore row each open their own dialog; the restore row also marks the cached sort
 * settings as unloaded and flags a reload. The folder-migration row asks for confirmation before
 * it broadcasts a migration request within the app.
 */
package com.evsario.photo.preferences;

import app.dialogs.BackupDialog;
import app.dialogs.MessageDialog;
import app.dialogs.RestoreBackupDialog;

import android.content.Intent;
import android.os.Bundle;

import androidx.preference.Preference;

import com.evsario.photo.AppSettings;
import com.evsario.photo.R;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.listeners.ClickAction;

public class SettingsFragmentBackupAndRestore extends BaseSettingsFragment {

    @Override
    public void onCreatePreferences(Bundle bundle, String str) {
        super.onCreatePreferences(bundle, str);
        final Preference backupPreference = findPreference("performBackup");
        final Preference restorePreference = findPreference("restoreBackup");
        final Preference migrateFoldersPreference = findPreference("migrateFoldersPrepare");

        // The backup and restore dialogs go through the activity's platform FragmentManager, while
        // the migration dialog below uses the support FragmentManager.
        backupPreference.setOnPreferenceClickListener(new androidx.preference.Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                BackupDialog backupDialog = BackupDialog.newInstance();
                backupDialog.show(getActivity().getFragmentManager(), "backup dialog");
                return true;
            }

        });

        restorePreference.setOnPreferenceClickListener(new androidx.preference.Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                RestoreBackupDialog newFragment = RestoreBackupDialog.newInstance();
                newFragment.show(SettingsFragmentBackupAndRestore.this.getActivity().getFragmentManager(), "restore dialog");

                // These flags are set as soon as the dialog is shown, whether or not a restore
                // then completes, so the next code that reads them sees both sort settings as not
                // loaded.
                AppSettings.primarySortSettings.loaded = false;
                AppSettings.secondarySortSettings.loaded = false;
                AppSettings.reloadAfterRestore = true;

                return true;
            }
        });

        migrateFoldersPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                MessageDialog dialog = (MessageDialog) MessageDialog.newInstanceFromResources(
                        R.string.backupRestore_prepareFoldersTitle,
                        R.string.backupRestore_prepareFoldersDescription
                );
                // The no-dismiss variant keeps the dialog open until perform() closes it, and that
                // happens only after the broadcast has been sent.
                dialog.setPositiveButtonNoDismiss(
                        R.string.general_ok,
                        new ClickAction() {
                            @Override
                            public void perform() {
                                final String actionTaskId = "com.evsario.photo.performFolderMigration";
                                final Intent intent = new Intent(actionTaskId);
                                // LocalBroadcastManager delivers the intent only within this
                                // process, to receivers registered for this exact action string.
                                LocalBroadcastManager.getInstance(AppSettings.appContext).sendBroadcast(intent);
                                dialog.dismiss();
                            }
                        }
                );
                dialog.setNegativeButton(
                        R.string.general_cancel,
                        new ClickAction() {
                            @Override
                            public void perform() {
                                // Cancel only closes the dialog; nothing is broadcast.
                                dialog.dismiss();
                            }
                        }
                );
                dialog.show(getActivity().getSupportFragmentManager(), "customizable_dialog");
                return true;
            }
        });

    }

    @Override
    public int getFragmentId() {
        return R.xml.preferences_fragment_backup_and_restore;
    }
}
