/*
 * Base class for the settings screens. Each subclass returns its preference XML resource from
 * getFragmentId, which onCreatePreferences inflates at the given root key. The screen's title is
 * copied onto the host activity's toolbar when the fragment is created and again on every resume.
 */
package com.evsario.photo.preferences;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.evsario.photo.activity.MainPreferenceActivity;

public class BaseSettingsFragment extends PreferenceFragmentCompat {

    @Override
    public void onCreatePreferences(Bundle bundle, String key) {
        setPreferencesFromResource(getFragmentId(), key);
        setTitle();
    }


    public int getFragmentId() {
        return 0;
    }

    @Override
    public void onResume() {
        super.onResume();
        setTitle();
    }

    /**
     * Does nothing unless the host is a MainPreferenceActivity that has a toolbar and a preference
     * screen has already been inflated.
     */
    public void setTitle() {
        FragmentActivity activity = getActivity();
        if (activity instanceof MainPreferenceActivity) {
            Preference preferenceScreen = this.getPreferenceScreen();
            if (preferenceScreen != null) {
                Toolbar toolbar = ((MainPreferenceActivity) activity).toolbar;
                if (toolbar != null) {
                    toolbar.setTitle(preferenceScreen.getTitle());
                }
            }
        }
    }
}
