/*
 * Cache settings screen with two destructive actions: deleting preview images and regenerating
 * thumbnails. Each action first asks for confirmation in an AlertDialog. On Yes it shows the host
 * MainPreferenceActivity's progress dialog, runs the work on a new background thread, and then
 * posts the dismissal of the progress dialog back to the UI thread. No only cancels the dialog.
 */
package com.evsario.photo.preferences;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.preference.Preference;

import com.evsario.photo.AppSettings;
import com.evsario.photo.R;
import com.evsario.photo.Utils;
import com.evsario.photo.activity.MainPreferenceActivity;

public class SettingsFragmentCache extends BaseSettingsFragment {

    @Override
    public void onCreatePreferences(Bundle bundle, String str) {
        super.onCreatePreferences(bundle, str);
        Preference deletePreviewImagesPreference = findPreference("deletePreviewImages");
        deletePreviewImagesPreference.setOnPreferenceClickListener(new androidx.preference.Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The builder uses the platform AlertDialog themed from the current activity, so
                // the fragment must be attached when the row is clicked.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(R.string.mainPreferences_confirmDeletePreviewCache)
                        .setTitle(R.string.mainPreferences_confirm)
                        .setPositiveButton(R.string.general_yes, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                ((MainPreferenceActivity) getActivity()).showProgressDialog(R.string.mainPreferences_pleaseWait,
                                        false, 0, 0);
                                // Deleting the contents of the cache folder can take a long time,
                                // so it runs off the UI thread while the progress dialog shown
                                // just above stays up.
                                new Thread(new Runnable() {

                                    @Override
                                    public void run() {

                                        Utils.deleteFolderContents(AppSettings.getCachePath());
                                        // The activity is fetched only after the work is done. If
                                        // the fragment was detached in the meantime, getActivity
                                        // returns null and the dismissal is skipped.
                                        final Activity activity = SettingsFragmentCache.this.getActivity();
                                        if (activity == null) return;
                                        // Dialog changes must happen on the UI thread, hence the
                                        // hop back through runOnUiThread. The cast assumes the
                                        // host is a MainPreferenceActivity.
                                        activity.runOnUiThread(new Runnable() {

                                            @Override
                                            public void run() {
                                                ((MainPreferenceActivity) activity).dismissProgressDialog();
                                            }
                                        });
                                    }
                                }).start();
                            }
                        }).setNegativeButton(R.string.general_no, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancelling closes the dialog without touching the cache.
                        dialog.cancel();
                    }
                });
                // create followed by show displays the dialog right away; the listeners above run
                // later, when a button is pressed.
                AlertDialog alert = builder.create();
                alert.show();

                // Returning true marks the click as handled; the actual work waits for the Yes
                // button.
                return true;
            }

        });


        Preference refreshCachePreference = findPreference("refreshCache");
        refreshCachePreference.setOnPreferenceClickListener(new androidx.preference.Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(R.string.mainPreferences_confirmRegenerateThumbnails)
                        .setTitle(R.string.mainPreferences_confirm)
                        .setPositiveButton(R.string.general_yes, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ((MainPreferenceActivity) getActivity()).showProgressDialog(R.string.mainPreferences_pleaseWait,
                                        false, 0, 0);

                                // Same pattern as the preview deletion: thumbnails are reset and
                                // then the session helper is cleared, both on the background
                                // thread, before the dismissal is posted.
                                new Thread(new Runnable() {

                                    @Override
                                    public void run() {
                                        Utils.resetThumbnails();
                                        AppSettings.sessionHelper.clearAll();

                                        // Same null check as above, for a fragment that was
                                        // detached while the thumbnails were being reset.
                                        final Activity activity = SettingsFragmentCache.this.getActivity();
                                        if (activity == null) return;
                                        activity.runOnUiThread(new Runnable() {

                                            @Override
                                            public void run() {
                                                ((MainPreferenceActivity) activity).dismissProgressDialog();
                                            }
                                        });
                                    }
                                }).start();
                            }
                        }).setNegativeButton(R.string.general_no, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();

                return true;
            }
        });
    }

    @Override
    public int getFragmentId() {
        return R.xml.preferences_fragment_cache;
    }
}
