/*
 * Builds the navigation-drawer settings screen from R.xml.preferences_fragment_navigation_drawer
 * and wires its clicks. Three toolbar editor preferences each open EditToolbarAndMenuItemsActivity
 * with their own menu id while PurchaseCache reports the app unlocked, and show an unlock dialog
 * otherwise. The selected-media toolbar mode list controls whether the top and bottom editors are
 * enabled. That state is set from the stored mode when the screen is built and set again on every
 * mode change. Opening a toolbar editor or changing the mode marks the host activity's result as
 * RESULT_OK.
 */
package com.evsario.photo.preferences;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.preference.ListPreference;
import androidx.preference.Preference;

import app.billing.PurchaseCache;

import com.evsario.photo.R;
import com.evsario.photo.Utils;
import com.evsario.photo.activity.EditToolbarAndMenuItemsActivity;

public class SettingsFragmentNavigationDrawer extends BaseSettingsFragment {
    @Override
    public int getFragmentId() {
        return R.xml.preferences_fragment_navigation_drawer;
    }

    /**
     * Returning true lets the ListPreference accept and store newValue. The editors are updated
     * from newValue rather than from getValue(), because the list still holds the old value while
     * its change listener runs.
     */
    private boolean handleToolbarModeChange(Preference top, Preference bottom, Preference p, Object newValue) {
        updateToolbarPrefsEnabled(top, bottom, newValue.toString());
        setResultOk();
        return true;
    }

    /**
     * getActivity() is null when the fragment is not attached, and in that case the result is not
     * set.
     */
    private void setResultOk() {
        if (getActivity() != null) {
            getActivity().setResult(Activity.RESULT_OK);
        }
    }

    private void updateToolbarPrefsEnabled(Preference top, Preference bottom, String modeValue) {
        // The toolbar editors are only enabled for mode "2"
        boolean customEnabled = Integer.toString(2).equals(modeValue);
        if (top != null) {
            top.setEnabled(customEnabled);
        }
        if (bottom != null) {
            bottom.setEnabled(customEnabled);
        }
    }

    /**
     * A null preference (its key is absent from the XML) gets no listener. The id reaches the
     * editor as the "menuId" extra, and the activity is started with request code 1012. The unlock
     * check runs on every click, so it reflects the purchase state at tap time.
     */
    void bindToolbarEditor(Preference preference, final int menuId) {
        if (preference == null) {
            return;
        }
        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference p) {
                if (!PurchaseCache.isUnlocked()) {
                    Utils.showUnlockRequiredDialog(getActivity());
                } else {
                    Intent intent = new Intent(getActivity(), EditToolbarAndMenuItemsActivity.class);
                    intent.putExtra("menuId", menuId);
                    startActivityForResult(intent, 1012);
                    setResultOk();
                }
                return true;
            }
        });
    }

    @Override
    public void onCreatePreferences(Bundle bundle, String rootKey) {
        super.onCreatePreferences(bundle, rootKey);

        findPreference("customizeNavigationDrawer").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Utils.showCustomizeNavigationDrawerDialog(getActivity(), null);

                return true;
            }
        });

        // The menu ids passed to the editor are 10 for the image viewer bottom toolbar, 11 for the
        // selected-media top toolbar and 12 for the selected-media bottom toolbar.
        bindToolbarEditor(findPreference("imageViewerBottomToolbar"), 10);
        final Preference topPreference = findPreference("selectedMediaTopToolbar");
        final Preference bottomPreference = findPreference("selectedMediaBottomToolbar");
        bindToolbarEditor(topPreference, 11);
        bindToolbarEditor(bottomPreference, 12);

        final ListPreference toolbarModePreference = (ListPreference) findPreference("selectedMediaToolbarMode");
        if (toolbarModePreference != null) {
            // The stored mode is applied before any change happens, so the editors start in the
            // correct enabled state.
            updateToolbarPrefsEnabled(topPreference, bottomPreference, toolbarModePreference.getValue());
            toolbarModePreference.setOnPreferenceChangeListener((p, newValue) ->
                    handleToolbarModeChange(topPreference, bottomPreference, p, newValue));
        }

    }
}
