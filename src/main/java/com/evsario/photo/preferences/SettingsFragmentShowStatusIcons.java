/*
 * Shows the status-icon settings inflated from R.xml.preferences_fragment_show_status_icons,
 * adding no behavior beyond BaseSettingsFragment.
 */
package com.evsario.photo.preferences;

import android.os.Bundle;

import com.evsario.photo.R;

public class SettingsFragmentShowStatusIcons extends BaseSettingsFragment {
    @Override
    public int getFragmentId() {
        return R.xml.preferences_fragment_show_status_icons;
    }

    @Override
    public void onCreatePreferences(Bundle bundle, String rootKey) {
        super.onCreatePreferences(bundle, rootKey);
    }
}
