/*
 * Builds the security settings screen: clearing the recycle bin, changing the protected-folder
 * password or PIN, choosing the protected-folder location, and two checkboxes for hidden files and
 * deletions. Clearing the bin, and changing the location when protected images exist, go through
 * confirmation MessageDialogs. Relocation opens FileFolderPickerActivity with request code 1006.
 * onActivityResult then stores the chosen path in AppState and in the default SharedPreferences
 * and refreshes the location summary. Unchecking either checkbox, and changing an existing
 * credential, first require a check through FingerprintDialog, PinPatternDialog or
 * BaseActivity.requestPasswordOrPin, whose success callbacks set protectionConfirmed. Once that
 * field is true, the checkboxes toggle without prompting for the rest of this fragment instance's
 * life.
 */
package com.evsario.photo.preferences;

import app.dialogs.FingerprintDialog;
import app.dialogs.MessageDialog;
import app.dialogs.PinPatternDialog;

import listeners.PasswordDialogListener;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;

import com.evsario.photo.AppState;
import com.evsario.photo.R;
import com.evsario.photo.Services.RecycleBinCleanerService;
import com.evsario.photo.Utils;
import com.evsario.photo.activity.BaseActivity;
import com.evsario.photo.activity.FileFolderPickerActivity;

public class SettingsFragmentSecurity extends BaseSettingsFragment {
    @Override
    public int getFragmentId() {
        return R.xml.preferences_fragment_security;
    }

    /**
     * Starts false on each new fragment instance and is set to true by any of the three success
     * callbacks. Nothing in this class sets it back, so one successful check covers both
     * checkboxes.
     */
    boolean protectionConfirmed;

    /**
     * Yes starts the cleaner service and Cancel only closes the dialog. Returning true consumes
     * the click.
     */
    private boolean showClearRecycleBinDialog(Preference p) {
        final MessageDialog dialog = (MessageDialog) MessageDialog.newInstanceFromResources(R.string.general_confirm,
                R.string.preferences_confirmClearRecycleBin);
        dialog.setPositiveButtonNoDismiss(R.string.general_yes, () -> onClearRecycleBinConfirmed(dialog));
        dialog.setNeutralButton(R.string.general_cancel, () -> dismissDialog(dialog));
        dialog.show(getActivity().getSupportFragmentManager(), "customizable_dialog");

        return true;
    }

    private void onClearRecycleBinConfirmed(MessageDialog dialog) {
        // The service is started from AppState.appContext with clearAll set to true. The toast
        // only reports that deletion has begun, not that it has finished.
        Intent i = new Intent(AppState.appContext, RecycleBinCleanerService.class);
        i.putExtra("clearAll", true);
        AppState.appContext.startService(i);
        Toast.makeText(getActivity(), R.string.recycleBin_startedDeletingRecycleBin, Toast.LENGTH_LONG).show();
        dialog.dismiss();
    }

    private static void dismissDialog(MessageDialog dialog) {
        dialog.dismiss();
    }

    private boolean onProtectedFoldersPasswordClick(Preference p) {
        // Picks the branch in this order. A non-empty AppState.cloudSyncStatus shows
        // FingerprintDialog asking for the old password. Otherwise, an empty
        // currentPinPatternString opens the set-password dialog with no check. Otherwise,
        // PinPatternDialog in mode 2 checks the stored PIN or pattern. Example: both strings ""
        // leads straight to set-password.
        if (!AppState.cloudSyncStatus.equals("")) {
            FingerprintDialog fragment = new FingerprintDialog();
            Bundle b = new Bundle();
            b.putInt("messageId", R.string.general_inputOldPasswordToChangePassword);
            fragment.setArguments(b);
            fragment.setCallback(new PasswordEntryCallback());

            fragment.show(getActivity().getFragmentManager(), "input password");
        } else {
            if (AppState.currentPinPatternString.equals("")) {
                Utils.showSetPasswordDialog((AppCompatActivity) getActivity(), null);
            } else {
                PinPatternDialog dialog = PinPatternDialog.newInstance(2, AppState.currentPinPatternString,
                        AppState.isUsingPin);
                dialog.setListener(new PinPatternCallback());
                dialog.show(getActivity().getSupportFragmentManager(), "pinPatternDialog");
            }
        }

        return true;
    }

    private boolean onProtectedFoldersLocationClick(Preference p) {
        // The warning appears only when protected images already exist, and its OK continues to
        // the folder picker. With none, the picker opens directly.
        if (AppState.storageHelper.hasProtectedImages()) {
            final MessageDialog dialog = (MessageDialog) MessageDialog.newInstanceFromResources(R.string.prefs_warning_changing_location,
                    R.string.prefs_warning_you_have_protected_files);
            dialog.setPositiveButtonNoDismiss(R.string.general_ok, () -> onChangeLocationConfirmed(dialog));
            dialog.setNegativeButton(R.string.general_cancel, () -> dismissLocationDialog(dialog));
            dialog.show(getActivity().getSupportFragmentManager(), "customizable_dialog");
        } else {
            showSelectFolderDialog();
        }

        return true;
    }

    private void onChangeLocationConfirmed(MessageDialog dialog) {
        showSelectFolderDialog();
        dialog.dismiss();
    }

    private static void dismissLocationDialog(MessageDialog dialog) {
        dialog.dismiss();
    }

    /**
     * Returns true so a click on the PIN/pattern entry counts as handled and does nothing else.
     */
    private static boolean acceptPinPatternClick(Preference p) {
        return true;
    }

    /**
     * Until protectionConfirmed is set, every click returns false. If d0() is false and a password
     * or PIN exists, e0(true) runs before the password dialog (with a password) or the PIN/pattern
     * dialog. If d0() is true and neither exists, set-password opens.
     */
    private boolean onProtectionToggle(Preference p) {
        if (protectionConfirmed) {
            // Already confirmed by the user
            return true;
        }

        // The cast assumes this listener is attached only to CheckBoxPreferences, as
        // onCreatePreferences does. androidx flips the checked state before calling the click
        // listener, so !isChecked() here means the user has just cleared the box. Example: the
        // guard is on, a PIN is set and the user taps. The box reads unchecked, is re-checked and
        // authentication starts. On success it is unchecked and protectionConfirmed becomes true;
        // on cancel it stays checked.
        CheckBoxPreference chkBoxPreference = (CheckBoxPreference) p;
        if (!chkBoxPreference.isChecked() && (!AppState.currentPinPatternString.equals("") || !AppState.cloudSyncStatus.equals(""))) {
            chkBoxPreference.setChecked(true);
            // Asks for the password when there is one, else for the PIN or pattern.
            PinPatternToggleCallback callback = new PinPatternToggleCallback(chkBoxPreference);
            ((BaseActivity) getActivity()).requestPasswordOrPin(callback::onCancel, callback::onSuccess);
        } else if (chkBoxPreference.isChecked()) {
            // Here the box has just been turned on while neither a PIN/pattern nor cloudSyncStatus
            // is set, so the set-password dialog opens and the box stays checked. If the box is
            // cleared while both are empty, neither branch runs and it stays cleared.
            if (AppState.currentPinPatternString.equals("") && AppState.cloudSyncStatus.equals("")) {
                Utils.showSetPasswordDialog((AppCompatActivity) getActivity(), null);
            }
        }

        // Returning false does not undo the toggle. It only lets the preference's default click
        // handling continue.
        return false;
    }

    /**
     * Holds the checkbox that was re-checked so that success can clear it. Cancel leaves it
     * checked.
     */
    private class PinPatternToggleCallback implements PinPatternDialog.AuthCallback {
        final CheckBoxPreference preference;

        PinPatternToggleCallback(CheckBoxPreference preference) {
            this.preference = preference;
        }

        @Override
        public void onCancel() {
        }

        @Override
        public void onSuccess() {
            // The flag is set first, so later taps on either checkbox take the early exit without
            // prompting.
            protectionConfirmed = true;
            preference.setChecked(false);
        }
    }

    /**
     * Receives the outcome of FingerprintDialog's old-password check. Success opens the
     * set-password dialog, and cancel changes nothing.
     */
    private class PasswordEntryCallback implements PasswordDialogListener {
        @Override
        public void onCancel() {
        }

        @Override
        public void onSuccess() {
            protectionConfirmed = true;
            Utils.showSetPasswordDialog((AppCompatActivity) getActivity(), null);
        }
    }

    /**
     * Works like PasswordEntryCallback, but for PinPatternDialog: success sets the flag and opens
     * the set-password dialog.
     */
    private class PinPatternCallback implements PinPatternDialog.AuthCallback {
        @Override
        public void onCancel() {
        }

        @Override
        public void onSuccess() {
            protectionConfirmed = true;
            Utils.showSetPasswordDialog((AppCompatActivity) getActivity(), null);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Only 1006, the request code used by showSelectFolderDialog, is handled. Other codes do
        // nothing beyond the super call.
        switch (requestCode) {
            case 1006:
                if (resultCode == Activity.RESULT_OK) {
                    // A cancelled result or a missing "path" extra leaves every setting unchanged.
                    String path = intent.getStringExtra("path");
                    if (path == null) {
                        return;
                    }

                    AppState.customStoragePath = path;
                    AppState.protectedDirectoryPath = null;
                    SharedPreferences prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(getActivity());
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("protectedFolderSetByUser", AppState.customStoragePath);
                    // commit() writes synchronously, so the new path is saved before the summary
                    // is refreshed.
                    editor.commit();

                    setSummaryForProtectedFoldersLocation();
                }
        }
    }

    /**
     * The summary shows the custom path, or "Default: " followed by AppState.getProtectedPath()
     * when no custom path is set. It runs when the screen is created and after a folder is picked.
     */
    public void setSummaryForProtectedFoldersLocation() {
        Preference defaultDirectoryPathPreference = findPreference("protectedFoldersLocation");
        defaultDirectoryPathPreference.setSummary(
                AppState.customStoragePath == null ? "Default: " + AppState.getProtectedPath() : AppState.customStoragePath);
    }

    public void showSelectFolderDialog() {
        Intent intent = new Intent(getActivity(), FileFolderPickerActivity.class);
        startActivityForResult(intent, 1006);
    }

    @Override
    public void onCreatePreferences(Bundle bundle, String rootKey) {
        super.onCreatePreferences(bundle, rootKey);

        @SuppressWarnings("deprecation")
        Preference clearRecycleBinPreference = (Preference) findPreference("clearRecycleBin");
        clearRecycleBinPreference.setOnPreferenceClickListener(this::showClearRecycleBinDialog);

        @SuppressWarnings("deprecation")
        Preference changeProtectedFoldersPassword = (Preference) findPreference("protectedFoldersPassword");
        if (changeProtectedFoldersPassword != null) {
            changeProtectedFoldersPassword.setOnPreferenceClickListener(this::onProtectedFoldersPasswordClick);
        }

        Preference protectedFoldersLocation = (Preference) findPreference("protectedFoldersLocation");
        // The summary is filled in before the listener is attached, so it is correct from the
        // first display.
        setSummaryForProtectedFoldersLocation();
        protectedFoldersLocation.setOnPreferenceClickListener(this::onProtectedFoldersLocationClick);

        Preference protectedFoldersPinPattern = (Preference) findPreference("protectedFoldersPinPattern");
        if (protectedFoldersPinPattern != null) {
            protectedFoldersPinPattern.setOnPreferenceClickListener(SettingsFragmentSecurity::acceptPinPatternClick);
        }

        // This entry is always disabled here, whatever its stored state.
        findPreference("protectProtectedFolders").setEnabled(false);

        // One listener instance serves both checkboxes, so they share the protectionConfirmed
        // state.
        Preference.OnPreferenceClickListener chkBoxListener = this::onProtectionToggle;

        @SuppressWarnings("deprecation")
        CheckBoxPreference chkBoxPreference = (CheckBoxPreference) findPreference("protectHiddenFiles");
        chkBoxPreference.setOnPreferenceClickListener(chkBoxListener);

        @SuppressWarnings("deprecation")
        CheckBoxPreference chkBoxPreference2 = (CheckBoxPreference) findPreference("protectDeletingFiles");
        chkBoxPreference2.setOnPreferenceClickListener(chkBoxListener);
    }
}
