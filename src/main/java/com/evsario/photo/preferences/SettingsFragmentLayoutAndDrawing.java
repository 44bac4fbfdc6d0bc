/*
 * Grid layout settings screen where one shared change listener is attached to four column-count
 * list preferences: the portrait and landscape grids and the list-of-something grids. Any change
 * shows an information dialog, and pressing OK records result code 1000 on the host activity.
 */
package com.evsario.photo.preferences;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.ListPreference;
import androidx.preference.Preference;

import com.evsario.photo.R;

public class SettingsFragmentLayoutAndDrawing extends BaseSettingsFragment {

    @Override
    public void onCreatePreferences(Bundle bundle, String str) {
        super.onCreatePreferences(bundle, str);

        // One listener instance serves all four preferences; it ignores both which preference
        // changed and the new value.
        Preference.OnPreferenceChangeListener listener = new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(R.string.mainPreferences_numGridColumnsInformation)
                        .setTitle(R.string.mainPreferences_information)
                        .setPositiveButton(R.string.general_ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                Intent intent = new Intent();
                                // The result is set only on OK. Dismissing the dialog some other
                                // way, such as with Back, leaves the activity's result unchanged.
                                SettingsFragmentLayoutAndDrawing.this.getActivity().setResult(1000, intent);
                                dialog.cancel();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
                // Returning true lets the new value be saved at once, independent of the dialog;
                // the dialog is informational and cannot veto the change.
                return true;
            }
        };

        // Each lookup casts to ListPreference, so these four keys must name list preferences in
        // the inflated XML.
        ListPreference landscapeGridPreference = (ListPreference) findPreference("numGridColumnsLandscape");
        landscapeGridPreference.setOnPreferenceChangeListener(listener);

        ListPreference portraitGridPreference = (ListPreference) findPreference("numGridColumnsPortrait");
        portraitGridPreference.setOnPreferenceChangeListener(listener);

        ListPreference listOfSomethingPortraitGridPreference = (ListPreference) findPreference(
                "numGridColumnsListOfSomethingPortrait");
        listOfSomethingPortraitGridPreference.setOnPreferenceChangeListener(listener);

        ListPreference listOfSomethingLandscapeGridPreference = (ListPreference) findPreference(
                "numGridColumnsListOfSomethingLandscape");
        listOfSomethingLandscapeGridPreference.setOnPreferenceChangeListener(listener);
    }

    @Override
    public int getFragmentId() {
        return R.xml.preferences_fragment_layout_and_drawing;
    }
}
