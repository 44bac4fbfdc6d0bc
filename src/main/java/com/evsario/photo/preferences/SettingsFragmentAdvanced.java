/*
 * Settings screen with no behavior beyond the base class; it only supplies the advanced
 * preferences XML for inflation and title handling.
 */
package com.evsario.photo.preferences;

import android.os.Bundle;

import com.evsario.photo.R;

public class SettingsFragmentAdvanced extends BaseSettingsFragment {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        super.onCreatePreferences(savedInstanceState, rootKey);
    }

    @Override
    public int getFragmentId() {
        return R.xml.preferences_fragment_advanced;
    }
}
