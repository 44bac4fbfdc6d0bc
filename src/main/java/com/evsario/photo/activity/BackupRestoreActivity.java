/*
 * Shows the backup and restore screen. onCreate requests the progress window features and sets the
 * theme before the superclass runs, then installs the toolbar as the action bar and puts
 * PickActionFragment into the fragment container.
 */
package com.evsario.photo.activity;

import android.os.Bundle;
import androidx.fragment.app.FragmentTransaction;
import androidx.appcompat.widget.Toolbar;
import android.view.Window;

import com.evsario.photo.R;
import com.evsario.photo.ThemeHelper;
import com.evsario.photo.backup.fragments.PickActionFragment;

public class BackupRestoreActivity extends BaseActivity
{
    Toolbar toolbar;


    public void showPickActionFragment()
    {
        PickActionFragment pif = PickActionFragment.newInstance();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Replace drops whatever fragment already sits in the container, so repeated calls leave
        // one "pickAction" fragment.
        ft.replace(R.id.fragmentLayout, pif, "pickAction");
        ft.commit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Window features must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        requestWindowFeature(Window.FEATURE_PROGRESS);

        // The theme is set before super.onCreate so that inflated views pick it up.
        setTheme(ThemeHelper.getThemeStyle(1));
        applyPendingSettings();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.backup_restore_activity);
        toolbar = (Toolbar) findViewById(R.id.toolbarAB);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle(R.string.backupAndRestore_title);
        applyToolbarColor(toolbar);

        showPickActionFragment();
    }

}
