/*
 * Lets the user browse the folders of an SMB server and returns the chosen folder's path to the
 * caller. The server and credentials from the intent extras go to SambaFolderAdapter, and a
 * breadcrumb bar tracks the path. Opening a folder in the list truncates the crumbs after the
 * selected one and appends the new folder. Picking a crumb points the adapter at that crumb's
 * folder and reloads. Back and the OK menu item both read the adapter's current folder.
 */
package com.evsario.photo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.Menu;
import android.view.MenuItem;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.SambaFolderAdapter;
import com.evsario.photo.BreadcrumbLayout;
import com.evsario.photo.ThumbnailFactory;
import com.evsario.photo.LabelHolder;
import com.evsario.photo.R;

import samba.SambaFile;

public class PickSambaFolderActivity extends NavigationDrawerBaseActivity implements SambaFolderAdapter.FolderSelectListener, BreadcrumbLayout.BreadcrumbListener {
    RecyclerView foldersRecyclerView;
    SambaFolderAdapter folderAdapter;
    BreadcrumbLayout breadcrumbLayout;

    @Override
    public int getLayoutResId() {
        return R.layout.pick_samba_folder_layout;
    }

    public void submitSelectedFolder() {
        Intent returnedIntent = new Intent();
        // Returns the folder currently being viewed, not a highlighted row, under the "path"
        // extra.
        returnedIntent.putExtra("path", folderAdapter.currentFolder.getPath());
        setResult(RESULT_OK, returnedIntent);
        finish();
    }

    @Override
    public void onBackPressed() {
        // When the adapter cannot go up, the picker closes. Otherwise the breadcrumb also steps
        // back one, so the crumbs stay in step with the adapter.
        if (!folderAdapter.navigateUp())
            this.finish();
        else
            breadcrumbLayout.selectPrevious();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.pickSambaFolderActivity_title);

        // Lifts every thread-policy restriction for this thread, including the ban on network
        // access that StrictMode enforces on the main thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        foldersRecyclerView = (RecyclerView) findViewById(R.id.foldersRecyclerView);
        folderAdapter = new SambaFolderAdapter(this);
        foldersRecyclerView.setAdapter(folderAdapter);

        // Declared outside the intent check so the ROOT crumb can use the same server and
        // credentials. They stay null if there is no intent.
        String server = null;
        String username = null;
        String password = null;

        if (getIntent() != null) {
            Intent i = getIntent();
            server = i.getStringExtra("server");
            username = i.getStringExtra("username");
            password = i.getStringExtra("password");
            String initialFolder = i.getStringExtra("initialFolder");
            folderAdapter.connect(server, initialFolder, username, password);
        }
        foldersRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        breadcrumbLayout = (BreadcrumbLayout) findViewById(R.id.breadcrumbLayout);
        // The ROOT crumb holds a SambaFile with an empty path on the same server, giving the user
        // a way back to the top level.
        breadcrumbLayout.addItem(new LabelHolder("ROOT", new SambaFile(server, "", username, password)));
        breadcrumbLayout.selectLast();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.pick_samba_folder_menu, menu);
        onPrepareSearchMenu(menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onPrepareSearchMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.okMenuItem);
        if (item != null) {
            item.setIcon(ThumbnailFactory.createIcon(this, R.raw.svg_done));
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        // Handle item selection
        if (itemId == R.id.okMenuItem) {
            submitSelectedFolder();
            return true;
        }

        // Items other than OK return false without reaching the base class.
        return false;
    }

    @Override
    public boolean hasDrawer() {
        return true;
    }

    @Override
    public boolean canExitOnBack() {
        return false;
    }

    @Override
    public void onFolderSelected(int position, SambaFile smbFile) {
        // Slashes are removed for the crumb label. For example, a name "photos/" becomes "photos".
        String title = smbFile.getName().replace("/", "");
        // Dropping the crumbs after the selected one makes the new folder replace any forward
        // path, like opening a new branch in a file browser.
        breadcrumbLayout.removeItemsAfterSelected();

        breadcrumbLayout.addItem(new LabelHolder(title, smbFile));
        breadcrumbLayout.selectLast();
    }

    @Override
    public void onCrumbSelected(Object file) {
        // Every crumb is created with a SambaFile payload, so the cast matches what addItem
        // received.
        folderAdapter.currentFolder = (SambaFile) file;
        folderAdapter.loadFolders();

    }
}
