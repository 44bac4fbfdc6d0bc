/*
 * Lets the user browse storage and return a folder, or a file when the pickFile extra is set, as
 * the path extra of a RESULT_OK result. FilePickerAdapter lists and navigates folders and reports
 * back through onFolderSelected and onFileSelected, while this activity keeps the breadcrumb bar
 * in step. Each folder crumb holds its File and a volume root crumb holds null, so tapping a crumb
 * or pressing back turns into navigateTo or goToParent. The options menu switches between the
 * default and removable volumes, and the crumbs are reset through a callback once the adapter
 * starts loading the new root.
 */
package com.evsario.photo.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evsario.photo.AppSettings;
import com.evsario.photo.BreadcrumbLayout;
import com.evsario.photo.ThumbnailFactory;
import com.evsario.photo.LabelHolder;
import com.evsario.photo.R;
import com.evsario.photo.ThemeHelper;
import com.evsario.photo.Utils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.util.ArrayList;

import app.gallery.FilePickerAdapter;
import app.storage.StorageVolumes;

public class FileFolderPickerActivity extends BaseActivity implements BreadcrumbLayout.BreadcrumbListener, FilePickerAdapter.FileSelectionListener {

    BreadcrumbLayout breadcrumbLayout;
    FilePickerAdapter folderAdapter;
    RecyclerView recyclerView;
    private FloatingActionButton fab;
    private Toolbar toolbar;
    /**
     * When true the check button is hidden and tapping a file returns it; otherwise the check
     * button returns the folder being shown.
     */
    boolean pickFile = false;
    /**
     * Set only in onCreate and by the storage menu items, not on each folder change; volumeRootOf
     * uses it to resolve a root crumb.
     */
    String currentPath = null;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        setTheme(ThemeHelper.getThemeStyle(1));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_folder_picker);

        String initialPath = null;
        String title = AppSettings.getResourceString(R.string.fileFolderPicker_titlePickFolder);
        // When any extras are present the title comes from the title extra instead of the default
        // pick-folder title.
        if (getIntent() != null && getIntent().getExtras() != null) {
            initialPath = getIntent().getStringExtra("initialPath");
            title = getIntent().getStringExtra("title");
            pickFile = getIntent().getBooleanExtra("pickFile", false);
        }

        final FrameLayout breadcrumbFrameLayout = (FrameLayout) findViewById(R.id.breadcrumbFrameLayout);
        breadcrumbFrameLayout.setBackgroundColor(ThemeHelper.getPrimaryColor());

        fab = (FloatingActionButton) findViewById(R.id.floatingActionButton);
        fab.setBackgroundTintList(ColorStateList.valueOf(ThemeHelper.getAccentColor()));
        BitmapDrawable icon = ThumbnailFactory.createTintedIcon(this, R.raw.svg_check_bold, Color.WHITE);
        fab.setImageDrawable(icon);

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns whatever folder the adapter is showing at the moment of the tap.
                returnPickedPath(folderAdapter.getCurrentPath());
            }
        });
        if (pickFile)
            fab.setVisibility(View.GONE);

        breadcrumbLayout = (BreadcrumbLayout) findViewById(R.id.breadcrumbLayout);
        // A single internal-storage root crumb; showPathBreadcrumbs clears and rebuilds the bar
        // when an initialPath is given.
        breadcrumbLayout.addItem(new LabelHolder(AppSettings.getResourceString(R.string.fileFolderPicker_internalStorage), null));
        breadcrumbLayout.selectLast();

        showPathBreadcrumbs(initialPath);
        // Falls back to the default volume when no initialPath was given, matching the single
        // internal-storage crumb added above.
        currentPath = initialPath != null ? initialPath : StorageVolumes.getDefaultPath();

        folderAdapter = new FilePickerAdapter(this, pickFile);
        folderAdapter.setListener(this);

        BitmapDrawable folderIcon = ThumbnailFactory.createTintedIcon(this, R.raw.svg_folder, AppSettings.sessionSettings.getIconColor());
        folderAdapter.setFolderIcon(folderIcon);

        BitmapDrawable fileIcon = ThumbnailFactory.createTintedIcon(this, R.raw.svg_file, AppSettings.sessionSettings.getIconColor());
        folderAdapter.setFileIcon(fileIcon);

        recyclerView = (RecyclerView) findViewById(R.id.mainRecyclerView);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 1));
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(folderAdapter);

        toolbar = (Toolbar) findViewById(R.id.toolbarAB);
        Utils.styleToolbar(toolbar, false);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        setTitle(title);

        // Load initial path after UI is ready
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The zero delay still defers loading until after onCreate has returned.
                folderAdapter.navigateTo(currentPath);
            }
        }, 0);
    }

    private void scrollBreadcrumbToEnd() {
        breadcrumbLayout.arrowScroll(View.FOCUS_RIGHT);
    }

    /**
     * Used as the completion callback of startLoading, so the bar becomes a single root crumb with
     * a null value for the volume just opened.
     */
    private void showInternalStorageRoot() {
        breadcrumbLayout.clear();
        breadcrumbLayout.addItem(new LabelHolder(AppSettings.getResourceString(R.string.fileFolderPicker_internalStorage), null));
        breadcrumbLayout.selectLast();
    }

    private void showSdCardRoot() {
        breadcrumbLayout.clear();
        breadcrumbLayout.addItem(new LabelHolder(AppSettings.getResourceString(R.string.fileFolderPicker_sdCard), null));
        breadcrumbLayout.selectLast();
    }

    @Override
    public void onFolderSelected(File folder) {
        // Update breadcrumb
        breadcrumbLayout.removeItemsAfterSelected();
        // Appended after removeItemsAfterSelected has dropped the crumbs past the selected one. Entering a
        // folder from an earlier crumb therefore replaces the old tail instead of extending it.
        breadcrumbLayout.addItem(new LabelHolder(folder.getName(), folder));
        // selectLast makes the new crumb the selected one, so the next removeItemsAfterSelected
        // keeps it.
        breadcrumbLayout.selectLast();

        // Scroll breadcrumb to show the newly added folder
        breadcrumbLayout.post(() -> scrollBreadcrumbToEnd());

        // Scroll recycler view to top
        recyclerView.scrollToPosition(0);
    }

    @Override
    public void onFileSelected(File file) {
        // In folder mode a file tap does nothing.
        if (pickFile) {
            returnPickedPath(file.getAbsolutePath());
        }
    }

    @Override
    public void onCrumbSelected(Object folder) {
        // Volume root crumbs carry a null value, so null means the root. It opens the volume root of currentPath.
        if (folder == null) {
            // Root was selected
            folderAdapter.navigateTo(volumeRootOf(currentPath));
        } else {
            folderAdapter.navigateTo(((File) folder).getAbsolutePath());
        }
    }

    /**
     * Walks up from path through its parents and returns the first that is a listed volume path,
     * e.g. /storage/emulated/0/DCIM/Camera gives /storage/emulated/0 when that volume is listed.
     * If no ancestor matches, path itself is returned.
     */
    private String volumeRootOf(String path) {
        ArrayList<String> volumePaths = StorageVolumes.getVolumePathNames();
        for (File f = new File(path); f != null; f = f.getParentFile()) {
            if (volumePaths.contains(f.getAbsolutePath()))
                return f.getAbsolutePath();
        }
        return path;
    }

    @Override
    public void onBackPressed() {
        // When selectPrevious returns true the crumb bar has moved back one step, and the adapter
        // goes up one folder to match; otherwise back cancels the picker.
        if (breadcrumbLayout.selectPrevious()) {
            folderAdapter.goToParent();
        } else {
            // At root level, finish activity
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.file_folder_picker_menu, menu);
        setStorageIcons(menu);
        // With no external volume both storage items are hidden, leaving no volume switch in the
        // menu.
        hideUnavailableStorageItems(menu);
        return super.onCreateOptionsMenu(menu);
    }

    void hideUnavailableStorageItems(Menu menu) {
        if (StorageVolumes.getExternalPath() == null) {
            MenuItem sdCardMenuItem = menu.findItem(R.id.sdCardMenuItem);
            if (sdCardMenuItem != null)
                sdCardMenuItem.setVisible(false);

            MenuItem deviceStorageMenuItem = menu.findItem(R.id.internalStorageMenuItem);
            if (deviceStorageMenuItem != null)
                deviceStorageMenuItem.setVisible(false);
        }
    }

    /**
     * setResult comes before finish so the path extra is delivered to the caller.
     */
    void returnPickedPath(String path) {
        Intent data = new Intent();
        data.putExtra("path", path);
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    /**
     * Builds the crumbs from the path upward: each folder becomes a crumb holding its File until a
     * listed volume path is reached, which becomes a root crumb labelled internal storage or SD
     * card with a null value. E.g. a volume's DCIM/Camera gives Camera, DCIM, root, which the
     * final loop adds in reverse as root, DCIM, Camera. A null path leaves the bar as it is; a
     * path on no volume gets a crumb for every level up to the top.
     */
    public void showPathBreadcrumbs(String path) {
        if (path == null)
            return;

        breadcrumbLayout.clear();
        ArrayList<String> volumePaths = StorageVolumes.getVolumePathNames();

        ArrayList<LabelHolder> pathComponents = new ArrayList<>();

        File currentFile = new File(path);
        do {
            if (volumePaths.contains(currentFile.getAbsolutePath())) {
                String text = StorageVolumes.isDefaultPath(currentFile.getAbsolutePath()) ? AppSettings.getResourceString(R.string.fileFolderPicker_internalStorage) : AppSettings.getResourceString(R.string.fileFolderPicker_sdCard);
                pathComponents.add(new LabelHolder(text, null));
                break;
            } else {
                pathComponents.add(new LabelHolder(currentFile.getName(), currentFile));
                currentFile = currentFile.getParentFile();
            }
        } while (currentFile != null);

        for (int index = pathComponents.size() - 1; index >= 0; index--) {
            LabelHolder pathComponent = pathComponents.get(index);
            breadcrumbLayout.addItem(pathComponent);
        }

        breadcrumbLayout.selectLast();
    }

    void setStorageIcons(Menu menu) {
        MenuItem sdCardMenuItem = menu.findItem(R.id.sdCardMenuItem);
        if (sdCardMenuItem != null) {
            BitmapDrawable icon = ThumbnailFactory.createIcon(this, R.raw.svg_sd);
            sdCardMenuItem.setIcon(icon);
        }

        MenuItem deviceStorageMenuItem = menu.findItem(R.id.internalStorageMenuItem);
        if (deviceStorageMenuItem != null) {
            BitmapDrawable icon = ThumbnailFactory.createIcon(this, R.raw.svg_storage);
            deviceStorageMenuItem.setIcon(icon);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The base class gets the first chance at the item; the cases below run only when it does
        // not handle it.
        if (super.onOptionsItemSelected(item)) {
            return true;
        }

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;

            case R.id.internalStorageMenuItem: {
                // Also sets currentPath so a later root crumb tap resolves to this volume.
                currentPath = StorageVolumes.getDefaultPath();
                // The breadcrumb reset is passed to startLoading as a callback rather than done
                // here.
                folderAdapter.startLoading(currentPath, new Runnable() {
                    @Override
                    public void run() {
                        showInternalStorageRoot();
                    }
                });
                return true;
            }

            case R.id.sdCardMenuItem: {
                // The first path returned is used as the SD card root; a null or empty list means
                // no card, and only a toast is shown.
                ArrayList<String> paths = StorageVolumes.getVolumePaths(null);
                if (paths != null && paths.size() > 0) {
                    currentPath = paths.get(0);
                    folderAdapter.startLoading(currentPath, new Runnable() {
                        @Override
                        public void run() {
                            showSdCardRoot();
                        }
                    });
                } else {
                    Toast.makeText(this, R.string.fileFolderPicker_sdCardNotFound, Toast.LENGTH_LONG).show();
                }
                return true;
            }
        }
        return false;
    }
}
