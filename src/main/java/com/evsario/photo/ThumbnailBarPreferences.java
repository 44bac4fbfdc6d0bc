/*
 * Shows a settings screen built from an XML preference resource, themed by API level, and reloads
 * saved values into the app's globals whenever it pauses.
 */
package com.evsario.photo;

import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

public class ThumbnailBarPreferences extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so it is in place when the activity builds its
        // views.
        if (Build.VERSION.SDK_INT < 11)
            setTheme(android.R.style.Theme_Black_NoTitleBar);
        else {
            if (Build.VERSION.SDK_INT < 21)
                setTheme(ThemeHelper.getThemeStyle(1));
            else {
                if (ThemeHelper.isStandardMode())
                    setTheme(android.R.style.Theme_Material_Light);
                else
                    setTheme(android.R.style.Theme_Material);

            }
        }

        super.onCreate(savedInstanceState);


        // Values edited here are stored in the default shared preferences, which onPause reads
        // back.
        addPreferencesFromResource(R.xml.thumbnails_bar_preferences);
    }

    public void onPause() {
        super.onPause();

        // Reloads the saved preferences into the app globals on every pause, so edits take effect.
        AppUtils.readPreferences(PreferenceManager.getDefaultSharedPreferences(getBaseContext()));
    }

}
