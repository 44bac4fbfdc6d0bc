/*
 * Builds the root settings screen and attaches a click handler to each entry: buying a key, help,
 * about, SD card access, what's new, language, bug reports, other apps and media permissions. The
 * buy-key entry stays only while PurchaseCache reports the app locked. The media-permission entry
 * is removed below API 34. Media permissions go through an Activity Result launcher registered
 * during construction. Its callback sets AppState.mediaPermissionsGranted and persists it only
 * when the request returns a non-empty map in which every entry is granted. SD card access first
 * releases every persisted URI grant and then asks Utils to request a new one.
 */
package com.evsario.photo.preferences;

import app.dialogs.AboutDialog;
import app.dialogs.FeaturedFeaturesDialog;
import app.dialogs.HtmlDialogFragment;
import app.dialogs.MessageDialog;
import app.billing.PurchaseCache;

import app.listeners.ClickAction;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;

import com.evsario.photo.AppState;
import com.evsario.photo.PreferencesWriter;
import com.evsario.photo.R;
import com.evsario.photo.Utils;
import com.evsario.photo.activity.OtherAppsActivity;

import java.util.Map;

public class SettingsFragmentRoot extends BaseSettingsFragment {
    /**
     * Counts taps on the About entry. Each new fragment instance starts it at 0.
     */
    int aboutClickCount = 0;

    @Override
    public int getFragmentId() {
        return R.xml.preferences_fragment_root;
    }

    // Modern permission request launcher using Activity Result API
    private final ActivityResultLauncher<String[]> permissionRequestLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(),
                    result -> handlePermissionResult(result));

    /**
     * Handles the result of permission request:
     * if all permissions are granted -> set app flag and persist it.
     */
    private void handlePermissionResult(Map<String, Boolean> result) {
        // Any single denial blocks the flag. An empty result map (cancelled or interrupted request)
        // does not count as granted.
        if (!result.isEmpty() && !result.containsValue(false)) {
            // Example: a result that maps one permission to true and another to false contains
            // false, so neither the flag nor the stored value changes. This method never sets the
            // flag back to false.
            AppState.mediaPermissionsGranted = true;
            // Stores the same true value through PreferencesWriter alongside the in-memory
            // AppState flag.
            PreferencesWriter.saveReceivedPermission(getActivity(), true);
        }
    }

    /**
     * This is the method reference target for the "ourApps" entry. The Preference argument is
     * unused, and returning true marks the click as handled.
     */
    private boolean openOtherApps(Preference p) {
        Intent intent = new Intent(getActivity(), OtherAppsActivity.class);
        startActivity(intent);
        return true;
    }

    @Override
    public void onCreatePreferences(Bundle bundle, String rootKey) {
        super.onCreatePreferences(bundle, rootKey);

        @SuppressWarnings("deprecation")
        Preference buyKey = findPreference("buyKey");

        // While the app is locked, the entry stays and opens the purchase page. Once unlocked, the
        // else branch removes it and it gets no listener.
        if (!PurchaseCache.isUnlocked()) {
            buyKey.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Any exception thrown while opening the page, for example when no app can
                    // handle links, is turned into a long toast instead of leaving the click
                    // handler.
                    try {
                        Utils.openBuyKeyPage(getActivity());
                    } catch (Exception e) {
                        Toast.makeText(getActivity(), AppState.getResourceString(R.string.general_errorNoAppToHandleLinks), Toast.LENGTH_LONG).show();
                    }
                    return true;
                }
            });
        } else {
            // Remove key unlock preference if unlocked
            PreferenceScreen root = (PreferenceScreen) findPreference("rootPreference");
            // This relies on the XML having a PreferenceScreen keyed "rootPreference" that
            // directly contains "buyKey".
            root.removePreference(findPreference("buyKey"));
        }

        findPreference("help").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // Opens AppState.developerForumUrl in whichever app handles ACTION_VIEW for that
                // URI.
                intent.setData(Uri.parse(AppState.developerForumUrl));
                startActivity(intent);
                return true;
            }
        });

        findPreference("aboutThisApp").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                aboutClickCount++;
                // Uses the framework fragment manager, while the what's-new dialog uses
                // getSupportFragmentManager.
                AboutDialog.newInstance().show(getActivity().getFragmentManager(), "about");

                return true;
            }
        });

        final PreferenceScreen root = (PreferenceScreen) findPreference("rootPreference");
        Preference getPermission = findPreference("getPermissionForSDCard");
        // The SDK level is read once here and used further down to decide whether the
        // media-permission entry stays.
        int sdk = Build.VERSION.SDK_INT;
        getPermission.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // All existing persisted read/write URI grants are released before the new
                // request, so grants from earlier picks are not kept alongside the new one.
                releasePersistedUriPermissions();

                Utils.requestSdCardPermission((AppCompatActivity) getActivity());
                return true;
            }
        });

        findPreference("whatsNew").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                String s = "Version 5.5.515";
                // Passes a fixed version label and the value 1 to FeaturedFeaturesDialog.
                FeaturedFeaturesDialog.newInstance(s, 1).show(getActivity().getSupportFragmentManager(), "customizable_dialog");
                return true;
            }
        });

        findPreference("setLanguage").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Shows the R.raw.translators_needed content in an HtmlDialogFragment titled from
                // translatorsNeededDialog_title. The other integer arguments are passed through as
                // given.
                HtmlDialogFragment dialog = (HtmlDialogFragment) HtmlDialogFragment.newInstance(2, AppState.getResourceString(R.string.translatorsNeededDialog_title), 0,
                        R.raw.translators_needed, 3, 0, 0);
                dialog.show(getActivity().getFragmentManager(), "translators_needed_dialog");

                return true;
            }
        });

        findPreference("reportBugs").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Builds a plain-text ACTION_SEND with a fixed recipient and subject. It is
                // wrapped in a chooser with an empty title so the user picks the sending app.
                Intent i = new Intent(android.content.Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
                i.putExtra(android.content.Intent.EXTRA_SUBJECT, "Bug report/suggestion for FStop app");
                Intent chooser = Intent.createChooser(i, "");

                startActivity(chooser);

                return true;
            }
        });

        findPreference("ourApps").setOnPreferenceClickListener(this::openOtherApps);


        // Android 14 and above only
        Preference selectAccessibleImagesPref = findPreference("selectAccessibleImages");
        if (selectAccessibleImagesPref != null) {
            // The null check covers XML that lacks this key. Removing the entry from
            // getPreferenceScreen() hides it for this fragment's lifetime, and on API 34 and above
            // the entry's click starts the permission flow instead.
            if (sdk < 34) {
                // Remove the key for lower API levels
                PreferenceScreen root2 = getPreferenceScreen();
                root2.removePreference(selectAccessibleImagesPref);
            } else {
                selectAccessibleImagesPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        requestStoragePermissions();
                        return true;
                    }
                });
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void releasePersistedUriPermissions() {
        ContentResolver cr = AppState.appContext.getContentResolver();
        // Walks every persisted URI permission the app holds and releases both read and write
        // access on each one. With none held, the loop does nothing.
        for (UriPermission oritem : cr.getPersistedUriPermissions()) {
            cr.releasePersistableUriPermission(oritem.getUri(), Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
    }

    /**
     * Requests the media permissions if needed.
     * If permissions are already granted, shows a dialog,
     * otherwise requests permissions via the modern launcher.
     */
    void requestStoragePermissions() {
        // The permission list comes from Utils, so this check and the launcher always work on the
        // same set. A launched request reports back asynchronously through handlePermissionResult,
        // not in this method.
        String[] permissions = Utils.getMediaPermissions();
        if (Utils.hasPermissions(getActivity(), permissions)) {
            final MessageDialog dialog = (MessageDialog) MessageDialog.newInstanceFromResources(R.string.general_information, R.string.general_permissionsAlreadySet);
            dialog.setCancelable(true);
            dialog.show(getParentFragmentManager(), "customizable_dialog");
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                }
            });

            // The OK action dismisses the dialog itself.
            dialog.setPositiveButtonNoDismiss(R.string.general_ok, new ClickAction() {
                @Override
                public void perform() {
                    dialog.dismiss();
                }
            });

            // Returning here keeps the launcher from running when every permission is already
            // held.
            return;
        }

        // Modern flow: request multiple permissions
        permissionRequestLauncher.launch(permissions);
    }
}
