/*
 * Shows the entries supplied by OtherAppsAdapter as a vertical scrolling list, on a screen without
 * the navigation drawer whose toolbar home action closes it.
 */
package com.evsario.photo.activity;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evsario.photo.R;

import app.gallery.OtherAppsAdapter;

public class OtherAppsActivity extends NavigationDrawerBaseActivity {
    RecyclerView mainRecyclerView;
    OtherAppsAdapter mainAdapter;

    @Override
    public int getLayoutResId() {
        return R.layout.other_apps_activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mainRecyclerView = (RecyclerView)findViewById(R.id.mainRecyclerView);
        mainAdapter = new OtherAppsAdapter(this);

        mainRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        // Declares that the list's own size does not depend on adapter content, so RecyclerView
        // can skip relaying out the view itself when items change.
        mainRecyclerView.setHasFixedSize(true);
        mainRecyclerView.setAdapter(mainAdapter);
    }

    @Override
    public boolean hasDrawer() {
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // All other items fall through to the base class.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
