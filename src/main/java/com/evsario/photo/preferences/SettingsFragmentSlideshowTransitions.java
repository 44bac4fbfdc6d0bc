/*
 * Shows the slideshow transition settings inflated from
 * R.xml.preferences_fragment_slideshow_transitions, adding no behavior beyond
 * BaseSettingsFragment.
 */
package com.evsario.photo.preferences;

import android.os.Bundle;

import com.evsario.photo.R;

public class SettingsFragmentSlideshowTransitions extends BaseSettingsFragment {
    @Override
    public int getFragmentId() {
        return R.xml.preferences_fragment_slideshow_transitions;
    }

    @Override
    public void onCreatePreferences(Bundle bundle, String rootKey) {
        super.onCreatePreferences(bundle, rootKey);
    }
}
