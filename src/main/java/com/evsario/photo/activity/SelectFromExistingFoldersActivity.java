/*
 * Shows a multi-select list of folder paths and returns the checked ones as one newline-joined
 * string. The list starts with the folders from AppState.storageHelper. Paths passed in
 * FOLDERS_TO_SELECT (newline-separated) are appended if missing and then checked. A typed path can
 * be added and is checked right away, and long-pressing a row copies its path into the text field
 * for editing. OK returns RESULT_OK with RESULT_STRING, while cancel, the home button and the
 * cancel menu item close without it.
 */
package com.evsario.photo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.evsario.photo.AppState;
import com.evsario.photo.ThumbnailFactory;
import com.evsario.photo.R;
import com.evsario.photo.ThemeHelper;
import com.evsario.photo.Utils;

import java.util.ArrayList;
import java.util.Arrays;

public class SelectFromExistingFoldersActivity extends NavigationDrawerBaseActivity {
    /**
     * The same list given to folderAdapter, so adding to it and calling notifyDataSetChanged
     * updates the rows.
     */
    ArrayList folderPaths;
    ArrayAdapter folderAdapter;
    private ListView folderListView;
    Toolbar toolbar6;

    @Override
    public void onPrepareSearchMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.okMenuItem);
        if (item != null) {
            item.setIcon(ThumbnailFactory.createIcon(this, R.raw.svg_done));
        }

        MenuItem cancelItem = menu.findItem(R.id.cancelMenuItem);
        if (cancelItem != null) {
            cancelItem.setIcon(ThumbnailFactory.createIcon(this, R.raw.svg_clear));
        }
    }

    @Override
    public int getLayoutResId() {
        return R.layout.select_from_existing_folders_activity;
    }

    public void onAddButtonClick(View v) {
        EditText folderPathEditText = (EditText) findViewById(R.id.folderPathEditText);
        String folderPath = folderPathEditText.getText().toString();

        // Empty input and paths already in the list are ignored, so no row appears twice.
        if (folderPath.equals(""))
            return;
        if (folderPaths.contains(folderPath))
            return;

        folderPaths.add(folderPathEditText.getText().toString());
        folderAdapter.notifyDataSetChanged();
        // The new path was appended at the end, so its position is size() - 1, and it is checked
        // at once.
        this.folderListView.setItemChecked(folderPaths.size() - 1, true);
        folderPathEditText.setText("");
        folderListView.requestFocus();

        Toast.makeText(this, R.string.selectFromExistingFolders_folderAdded, Toast.LENGTH_LONG).show();
    }

    public void onCancelButtonClick(View v) {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so that views created by the base class pick
        // it up.
        setTheme(ThemeHelper.getThemeStyle(1));

        applyPendingSettings();
        super.onCreate(savedInstanceState);

        toolbar6 = (Toolbar) findViewById(R.id.toolbarAB);
        setSupportActionBar(toolbar6);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle(R.string.selectFromExistingFolders_title);

        folderPaths = AppState.storageHelper.getFolders();
        folderListView = (ListView) findViewById(R.id.listOfFoldersListView);
        folderAdapter = new ArrayAdapter(this, R.layout.custom_multiple_choice_adapter_item, folderPaths);
        // A long press copies the path into the text field and returns true, so the press is
        // consumed and the row's checked state stays as it was.
        folderListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                String item = (String) folderPaths.get(arg2);
                EditText folderEditText = (EditText) findViewById(R.id.folderPathEditText);
                folderEditText.setText(item);
                return true;
            }
        });
        folderListView.setAdapter(folderAdapter);
        folderListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        folderListView.requestFocus();

        String foldersToSelect = getIntent().getStringExtra("FOLDERS_TO_SELECT");
        // Without the extra, the empty string splits into one empty entry, which the loop below
        // skips.
        foldersToSelect = foldersToSelect == null ? "" : foldersToSelect;
        // For example, "/a\n/b" splits into ["/a", "/b"].
        String[] folderSplit = foldersToSelect.split("\n");
        ArrayList folderSplitArray = new ArrayList(Arrays.asList(folderSplit));

        // Requested paths that the stored list lacks are appended so they can be shown as checked.
        for (String f : folderSplit) {
            if (f.equals(""))
                continue;
            if (!folderPaths.contains(f))
                folderPaths.add(f);
        }

        // The position counter walks in step with folderPaths, so each row whose path was
        // requested is checked.
        int i = 0;
        for (String f : (ArrayList<String>) folderPaths) {
            if (folderSplitArray.contains(f))
                folderListView.setItemChecked(i, true);
            i++;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.select_from_existing_folders_menu, menu);
        onPrepareSearchMenu(menu);

        return super.onCreateOptionsMenu(menu);
    }

    public void onOKButtonClick(View v) {
        // In CHOICE_MODE_MULTIPLE this array holds the checked positions, and a position that was
        // never checked reads false.
        SparseBooleanArray checked = this.folderListView.getCheckedItemPositions();
        ArrayList<String> selectedItems = new ArrayList<String>();

        // Paths are collected in list order. For example, with rows 0 and 2 checked, the result is
        // "path0\npath2".
        for (int i = 0; i <= folderPaths.size() - 1; i++)
            if (checked.get(i))
                selectedItems.add((String) folderPaths.get(i));

        Intent data = new Intent();
        data.putExtra("RESULT_STRING", Utils.joinStrings(selectedItems, "\n"));
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items the base class handles are not processed again here.
        if (super.onOptionsItemSelected(item))
            return true;

        switch (item.getItemId()) {
        case R.id.okMenuItem:
            this.onOKButtonClick(null);
            return true;
        case R.id.cancelMenuItem:
            finish();
            return true;
        // Finishing without setResult leaves the default RESULT_CANCELED for the caller.
        case android.R.id.home:
            finish();
            return true;
        }

        return false;
    }


    @Override
    public boolean hasDrawer() {
        return false;
    }

    @Override
    public boolean canExitOnBack() {
        return false;
    }
}
