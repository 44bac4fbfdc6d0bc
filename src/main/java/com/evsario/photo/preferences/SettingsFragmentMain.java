/*
 * Main settings screen that wires click and change listeners onto preferences from the main XML.
 * It opens the date format dialog and the included or excluded folders activity. It launches an
 * icon toggle activity in a separate package when that package is installed. Depending on
 * PurchaseCache.isUnlocked, it removes one of two startup screen entries and sends locked features
 * to an upgrade dialog. It also keeps alwaysUseSidecarFiles enabled only while useSidecarFiles is
 * on, switches the app locale, and requires PIN or pattern authentication before followNoMediaFile
 * can be turned off, remembering success in pinVerified.
 */
package com.evsario.photo.preferences;

import app.billing.PurchaseCache;
import app.dialogs.DateFormatDialog;
import app.dialogs.MessageDialog;
import app.dialogs.PinPatternDialog;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceScreen;

import com.evsario.photo.AppSettings;
import com.evsario.photo.LocaleHelper;
import com.evsario.photo.R;
import com.evsario.photo.Utils;
import com.evsario.photo.activity.IncludedExcludedFoldersActivity;

public class SettingsFragmentMain extends BaseSettingsFragment {

    /**
     * Looked up once during creation; when the icon package is missing, the row stays visible but
     * disabled.
     */
    Preference showHideKeyPreference;
    /**
     * Request code passed to startActivityForResult when the icon toggle activity is launched.
     */
    public final int SHOW_HIDE_ICON = 1;
    /**
     * Set once PIN or pattern authentication succeeds and never reset, so for the life of this
     * fragment instance later followNoMediaFile clicks skip all checks.
     */
    boolean pinVerified;

    @Override
    public void onCreatePreferences(Bundle bundle, String str) {
        super.onCreatePreferences(bundle, str);
        Preference dateFormatPreference = findPreference("dateFormat");

        if (dateFormatPreference != null) {
            dateFormatPreference.setOnPreferenceClickListener(new androidx.preference.Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    DateFormatDialog dfd = DateFormatDialog.newInstance();
                    dfd.show(getFragmentManager(), "detailsDialog");
                    return true;
                }
            });
        }

        Preference includedFoldersPreference = findPreference("includedFolders");

        if (includedFoldersPreference != null) {
            includedFoldersPreference.setOnPreferenceClickListener(new androidx.preference.Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent(getActivity(), IncludedExcludedFoldersActivity.class);
                    // This boolean extra is the only difference from the excluded-folders handler
                    // below, which passes false.
                    intent.putExtra("isIncludedFolders", true);
                    startActivity(intent);

                    // Result code 1000 is set on the host activity whenever either folder list is
                    // opened, regardless of what the user changes there.
                    Intent i = new Intent();
                    getActivity().setResult(1000, i);

                    return true;
                }
            });
        }

        Preference excludedFoldersPreference = findPreference("excludedFolders");

        if (excludedFoldersPreference != null) {
            excludedFoldersPreference.setOnPreferenceClickListener(new androidx.preference.Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent(getActivity(), IncludedExcludedFoldersActivity.class);
                    intent.putExtra("isIncludedFolders", false);
                    startActivity(intent);

                    Intent i = new Intent();
                    getActivity().setResult(1000, i);

                    return true;
                }
            });
        }

        // Shared by the premium-only preferences when the app is not unlocked. By the time it runs
        // the checkbox has already toggled, so setChecked(false) undoes a user turning the option
        // on, and a box that is already off stays off.
        final Preference.OnPreferenceClickListener clickListener = new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {

                Utils.showUpgradeDialog(getActivity());

                if (preference instanceof CheckBoxPreference) {
                    CheckBoxPreference cbp = (CheckBoxPreference) preference;
                    cbp.setChecked(false);
                }

                return true;
            }
        };

        showHideKeyPreference = findPreference("showHideKeyIcon");

        // The click handler is installed only when Utils reports the icon package as installed;
        // otherwise the row is disabled.
        if (Utils.isKeyAppInstalled()) {
            setShowHideIconPreferenceText(showHideKeyPreference);
            showHideKeyPreference.setOnPreferenceClickListener(new androidx.preference.Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    try {
                        Bundle b = new Bundle();
                        // showIcon carries the current hidden state, so it is true exactly when
                        // the icon is hidden right now.
                        b.putBoolean("showIcon", Utils.isProIconHidden());
                        Intent i = new Intent();
                        i.putExtras(b);
                        i.setComponent(new ComponentName("com.evsario.photo.key", "com.evsario.photo.key.HideShowIconActivity"));
                        SettingsFragmentMain.this.startActivityForResult(i, SHOW_HIDE_ICON);
                    } catch (Exception e) {
                        Toast.makeText(SettingsFragmentMain.this.getActivity(), R.string.prefs_updateKeyApp, Toast.LENGTH_LONG).show();
                    }
                    return true;
                }
            });
        } else {
            showHideKeyPreference.setEnabled(false);
        }

        Preference unlockPreference;

        PreferenceCategory otherCategory = (PreferenceCategory) ((PreferenceScreen) findPreference("generalScreen")).findPreference
                ("generalScreen_otherCategory");

        // When unlocked, startupScreenDisabled is removed from the other category; when locked,
        // startupScreen is removed and the remaining placeholder gets an upgrade prompt. Each
        // removal is skipped if the category or the preference is missing.
        if (PurchaseCache.isUnlocked()) {

            Preference disabledPreference = findPreference("startupScreenDisabled");

            if (otherCategory != null && disabledPreference != null) {
                otherCategory.removePreference(disabledPreference);
            }

        } else {
            Preference startupScreenPreference = findPreference("startupScreen");

            if (otherCategory != null && startupScreenPreference != null) {
                otherCategory.removePreference(startupScreenPreference);
            }

            // These three lookups are not null-checked, so the XML must define all three keys
            // whenever the app is not unlocked.
            unlockPreference = findPreference("autoUpdateMetadata");
            unlockPreference.setOnPreferenceClickListener(clickListener);

            unlockPreference = findPreference("useSidecarFiles");
            unlockPreference.setOnPreferenceClickListener(clickListener);

            unlockPreference = findPreference("alwaysUseSidecarFiles");
            unlockPreference.setOnPreferenceClickListener(clickListener);

            unlockPreference = findPreference("startupScreenDisabled");
            if (unlockPreference != null) {
                // Unlike clickListener, this handler only shows the upgrade dialog and never
                // unchecks anything.
                unlockPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        Utils.showUpgradeDialog(getActivity());
                        return true;
                    }
                });
            }
        }

        CheckBoxPreference useSidecarsPref = (CheckBoxPreference) findPreference("useSidecarFiles");

        if (useSidecarsPref != null) {
            // The enabled state follows the value being saved: turning useSidecarFiles off
            // disables alwaysUseSidecarFiles immediately, and returning true keeps the change.
            useSidecarsPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    setAlwaysUseSidecarEnabled((Boolean) newValue);
                    return true;
                }
            });
        }

        CheckBoxPreference offlineModePref = (CheckBoxPreference) findPreference("offlineModeEnabled");
        if (offlineModePref != null) {
            offlineModePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Only turning offline mode off shows the warning; the change is accepted
                    // either way.
                    if (!(Boolean) newValue) {
                        MessageDialog dialog = (MessageDialog) MessageDialog.newInstanceFromResources(
                                R.string.general_warning,
                                R.string.mainPreferences_disableOfflineModeWarning
                        );
                        dialog.setPositiveButton(R.string.general_ok, null, true);
                        dialog.show(getActivity().getSupportFragmentManager(), "disabling offline mode");
                    }
                    return true;
                }
            });
        }

        final CheckBoxPreference englishPreference = (CheckBoxPreference) findPreference("useEnglishLanguage");
        // isChecked is read after the toggle, so checking the box passes en to LocaleHelper and
        // unchecking it passes an empty string.
        englishPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (englishPreference.isChecked()) {
                    LocaleHelper.setLocale(AppSettings.appContext, "en");
                } else {
                    LocaleHelper.setLocale(AppSettings.appContext, "");
                }
                return false;
            }
        });

        Preference followNoMediaFilePreference = findPreference("followNoMediaFile");
        followNoMediaFilePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (pinVerified) {
                    return true;
                }

                // Turning this off while a PIN or pattern is set requires authentication first
                final CheckBoxPreference currentPreference = (CheckBoxPreference) preference;
                // Because the box has already toggled, isChecked being true means the user just
                // turned it on. Turning it on while both AppSettings strings are empty shows the
                // protection dialog. Turning it off while both are empty needs no check. In every
                // case this branch returns without authentication.
                if (currentPreference.isChecked() ||
                        (AppSettings.currentPinPatternString.equals("") && AppSettings.cloudSyncStatus.equals(""))) {
                    if (currentPreference.isChecked() && AppSettings.currentPinPatternString.equals("")
                            && AppSettings.cloudSyncStatus.equals("")) {
                        Utils.showProtectionDialog((AppCompatActivity) getActivity(), null);
                    }
                    return false;
                }

                // Reaching here means the user is turning the box off while a PIN or pattern
                // string or a cloud sync status is set, so the box is put back on until the dialog
                // succeeds.
                currentPreference.setChecked(true);

                // The dialog receives the stored PIN or pattern and whether it is a PIN. On
                // success, pinVerified is set before the box is unchecked; on cancel, the box
                // stays checked.
                PinPatternDialog dialog = PinPatternDialog.newInstance(
                        2,
                        AppSettings.currentPinPatternString,
                        AppSettings.isUsingPin
                );
                dialog.setListener(new PinPatternDialog.AuthCallback() {
                    @Override
                    public void onSuccess() {
                        pinVerified = true;
                        currentPreference.setChecked(false);
                    }

                    @Override
                    public void onCancel() {
                    }
                });
                dialog.show(getActivity().getSupportFragmentManager(), "pinPatternDialog");

                return false;
            }
        });

        // Brings alwaysUseSidecarFiles in line with the stored setting once, at creation; after
        // that, the change listener above keeps it in line.
        setAlwaysUseSidecarEnabled(AppSettings.useSidecarFiles);
    }

    @Override
    public int getFragmentId() {
        return R.xml.preferences_fragment_main;
    }


    /**
     * The title and summary describe what a click will do: the show texts when the icon is hidden
     * now, and the hide texts otherwise.
     */
    public void setShowHideIconPreferenceText(Preference preference) {
        if (Utils.isProIconHidden()) {
            preference.setTitle(R.string.prefs_showProIcon);
            preference.setSummary(R.string.prefs_showProIconSummary);
        } else {
            preference.setTitle(R.string.prefs_hideProIcon);
            preference.setSummary(R.string.prefs_hideProIconSummary);
        }
    }
    
    /**
     * Looks the preference up again on each call and assumes it exists in the inflated XML.
     */
    protected void setAlwaysUseSidecarEnabled(boolean isUseSidecarEnabled) {
        Preference preference = (CheckBoxPreference) findPreference("alwaysUseSidecarFiles");
        preference.setEnabled(isUseSidecarEnabled);
    }
}
