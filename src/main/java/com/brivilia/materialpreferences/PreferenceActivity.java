/*
 * Hosts one preference fragment under a fixed tag in a layout that has its own toolbar, and that
 * toolbar is made the support action bar. Call showFragment only after onCreate, because the
 * fragment goes into that layout's content container. The home button pops the fragment back stack
 * when it has entries and otherwise closes the activity.
 */
package com.brivilia.materialpreferences;

import android.app.FragmentTransaction;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import com.evsario.photo.R;

public abstract class PreferenceActivity extends ToolbarActivity {

    protected static final String TAG_MAIN_FRAGMENT = "com.brivilia.materialpreferences.MainFragment";
    

    public void showFragment(PreferenceFragment fragment) {
        // Once a fragment holds this tag, later calls return here, so the first fragment shown is
        // kept and never replaced.
        if(getFragmentManager().findFragmentByTag(TAG_MAIN_FRAGMENT) != null) {
            return;
        }

        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.content, fragment, TAG_MAIN_FRAGMENT);
        fragmentTransaction.commit();
    }


    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.mp_activity_settings);

        Toolbar toolbar = findViewById(R.id.mp_toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().b(true);
        getSupportActionBar().a(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home) {
            if(Build.VERSION.SDK_INT > 11 && getFragmentManager().getBackStackEntryCount() > 0){
                getFragmentManager().popBackStack();
            } else {
                finish();
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
