/*
 * Media viewer settings screen that relies on the base class to inflate its XML and set the
 * toolbar title, then looks up the size and rotation category nested inside imageViewerScreen.
 */
package com.evsario.photo.preferences;

import android.os.Bundle;

import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceScreen;

import com.evsario.photo.R;

public class SettingsFragmentMediaViewer extends BaseSettingsFragment {

    @Override
    public void onCreatePreferences(Bundle bundle, String str) {
        super.onCreatePreferences(bundle, str);

        PreferenceCategory sizeAndRotationKeyPreferenceCategory = (PreferenceCategory) ((PreferenceScreen) findPreference
                ("imageViewerScreen"))
                .findPreference("imageViewerScreen_SizeAndRotationKey");
    }

    @Override
    public int getFragmentId() {
        return R.xml.preferences_fragment_media_viewer;
    }

}
