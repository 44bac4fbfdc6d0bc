/*
 * Two-step screen for batch renaming the items in AppState.selectedList. The first step collects a
 * name pattern, with items from a picker dialog inserted at the cursor, plus counter start,
 * interval and width. Next switches to the second step and builds a preview on a background
 * thread, checking each new name for a missing source, a clash with an existing file, or a
 * duplicate within the batch. Start doesn't rename files: it returns the pattern and counter
 * values to the caller as the activity result and finishes. The pattern is carried to the next
 * instance through AppState.captionText.
 */
package com.evsario.photo.activity;

import app.dialogs.BatchRenameDialog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evsario.photo.AppState;
import com.evsario.photo.R;
import com.evsario.photo.Utils;

import listeners.ImageItemListener;

import java.io.File;
import java.util.ArrayList;

import app.adapters.ImageGridAdapter;
import app.adapters.ThumbnailItem;
import app.gallery.BatchResultsAdapter;

import app.data.BatchRenameItem;
import app.data.BatchRenamer;
import app.data.InfoPair;

public class BatchRenameActivity extends NavigationDrawerBaseActivity {
    EditText patternEditText;
    EditText counterStartEditText;
    EditText counterIntervalEditText;
    EditText counterLengthEditText;
    TextView statusTextView;
    RelativeLayout buttonsLayout;
    Button backButton;
    Button renameButton;
    RelativeLayout firstStepLayout;
    LinearLayout secondStepLayout;
    RecyclerView previewRecyclerView;
    RecyclerView thumbnailsRecyclerView;
    Toolbar toolbar2;
    ImageGridAdapter thumbnailAdapter;
    /**
     * Latest preview worker; a worker only updates the UI while it is still the one stored here,
     * so an older preview can't overwrite a newer one.
     */
    Thread previewThread;

    BroadcastReceiver bitmapReceiver;

    /**
     * Makes the thumbnail strip redraw all items when a bitmap finishes loading; registered in
     * onResume and unregistered in onPause.
     */
    private void registerBroadcastReceiver() {
        IntentFilter filter = new IntentFilter("com.evsario.photo.bitmapLoaded");

        bitmapReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent == null || intent.getAction() == null)
                    return;

                String action = intent.getAction();

                switch (action) {
                    case "com.evsario.photo.bitmapLoaded":
                        // thumbnailAdapter is created in onCreate through setupThumbnails, before
                        // onResume registers this receiver.
                        thumbnailAdapter.notifyDataSetChanged();
                        break;
                    default:
                        break;
                }
            }
        };

        LocalBroadcastManager.getInstance(this).registerReceiver(bitmapReceiver, filter);
    }

    private void insertPatternItem(BatchRenameItem item) {
        // The item is inserted at the selection start and the cursor is moved just past it; for
        // example, text "ab" with the cursor at 1 and pattern "P" becomes "aPb" with the cursor at
        // 2.
        int cursorPos = patternEditText.getSelectionStart();
        String text = patternEditText.getText().toString();

        String newText = text.substring(0, cursorPos) + item.pattern
                + text.substring(cursorPos);

        patternEditText.setText(newText);
        patternEditText.setSelection(cursorPos + item.pattern.length(),
                cursorPos + item.pattern.length());
    }

    private void showProgress(int currentIndex) {
        // Shows the please-wait text followed by "i/n", where i is the index of the item being
        // checked and n is the size of selectedList.
        statusTextView.setText(AppState.getResourceString(R.string.batchRename_pleaseWait) + " " + currentIndex + "/" + AppState.selectedList.size());
        statusTextView.setVisibility(View.VISIBLE);
    }

    private void showPreview(boolean hasErrors, ArrayList<InfoPair> renamedItems) {
        // The rename button is shown only when no item in the preview has an error.
        renameButton.setVisibility(hasErrors ? View.GONE : View.VISIBLE);

        previewRecyclerView = (RecyclerView) findViewById(R.id.previewRecyclerView);
        previewRecyclerView.setLayoutManager(new GridLayoutManager(BatchRenameActivity.this, 1));

        BatchResultsAdapter adapter = new BatchResultsAdapter(renamedItems, false);

        previewRecyclerView.setAdapter(adapter);

        // The status line is hidden and the buttons, which startRenaming hid, are shown again.
        statusTextView.setVisibility(View.GONE);
        buttonsLayout.setVisibility(View.VISIBLE);
    }

    private void setupThumbnails() {
        thumbnailsRecyclerView = (RecyclerView) findViewById(R.id.thumbnailsRecyclerView);

        // Shows the selected items as a single horizontal row; the click and long-click handlers
        // do nothing.
        thumbnailAdapter = new ImageGridAdapter(this);

        thumbnailAdapter.setItems(AppState.selectedList);
        thumbnailAdapter.setListener(new ImageItemListener() {
            @Override
            public void onItemClick(ThumbnailItem thumb) {
            }

            @Override
            public void onItemLongClick(ThumbnailItem thumb) {

            }
        });

        thumbnailsRecyclerView.setLayoutManager(new GridLayoutManager(this, 1, GridLayoutManager.HORIZONTAL, false));
        thumbnailsRecyclerView.setAdapter(thumbnailAdapter);
    }

    @Override
    public int getLayoutResId() {
        return R.layout.activity_batch_rename;
    }

    boolean validateInputs() {
        try {
            // Start and interval must parse as integers of at least 1 and the pattern must be
            // non-empty; any failure, including non-numeric text, lands in the catch and shows a
            // single toast. Counter length isn't checked here.
            int counterStart = Integer.parseInt(counterStartEditText.getText().toString());

            if (counterStart < 1)
                throw new Exception("error");

            int counterInterval = Integer.parseInt(counterIntervalEditText.getText().toString());

            if (counterInterval < 1)
                throw new Exception("error");

            String pattern = patternEditText.getText().toString();

            if (pattern == null || pattern.equals("")) {
                throw new Exception("error");
            }

        } catch (Exception ex) {
            Toast.makeText(this, R.string.batchRename_errorInputValuesWrong, Toast.LENGTH_LONG).show();
            ex.printStackTrace();
            return false;
        }

        return true;
    }

    public void onBackButtonClick(View v) {
        firstStepLayout.setVisibility(View.VISIBLE);
        secondStepLayout.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onBackPressed() {

        // In the second step, Back returns to the first step instead of leaving the screen.
        if (secondStepLayout.getVisibility() == View.VISIBLE) {
            onBackButtonClick(null);
        } else {
            super.onBackPressed();
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        patternEditText = (EditText) findViewById(R.id.patternEditText);
        counterStartEditText = (EditText) findViewById(R.id.counterStartEditText);
        counterIntervalEditText = (EditText) findViewById(R.id.counterIntervalEditText);
        counterLengthEditText = (EditText) findViewById(R.id.counterLengthEditText);
        statusTextView = (TextView) findViewById(R.id.statusTextView);
        buttonsLayout = (RelativeLayout) findViewById(R.id.buttonsRelativeLayout);
        backButton = (Button) findViewById(R.id.backButton);
        renameButton = (Button) findViewById(R.id.renameButton);
        firstStepLayout = (RelativeLayout) findViewById(R.id.firstStepRelativeLayout);
        secondStepLayout = (LinearLayout) findViewById(R.id.secondStepRelativeLayout);
        previewRecyclerView = (RecyclerView) findViewById(R.id.previewRecyclerView);

        toolbar2 = (Toolbar) findViewById(R.id.toolbarAB);
        setSupportActionBar(toolbar2);
        setTitle(R.string.batchRename_title);

        // Restores the pattern that a previous instance stored in onDestroy.
        String originalPattern = AppState.captionText;
        if (originalPattern != null && !originalPattern.equals("")) {
            patternEditText.setText(AppState.captionText);
        }

        setupThumbnails();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Stores the pattern so the next instance can restore it in onCreate.
        AppState.captionText = patternEditText.getText().toString();

        Utils.clearBatchRenameState();
    }

    public void onNextButtonClick(View v) {
        firstStepLayout.setVisibility(View.INVISIBLE);
        secondStepLayout.setVisibility(View.VISIBLE);

        // The old preview is cleared before the new computation starts, so stale results aren't
        // shown while it runs.
        previewRecyclerView.setAdapter(null);

        startRenaming();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(bitmapReceiver);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void onPickPatternItemClick(View v) {
        // The picked item is inserted into the pattern at the cursor through the listener.
        BatchRenameDialog frag = (BatchRenameDialog) BatchRenameDialog.newInstance();
        frag.setListener(item -> insertPatternItem(item));
        frag.show(getSupportFragmentManager(), "pickBatchRenameItem");
    }

    @Override
    public void onResume() {
        super.onResume();

        registerBroadcastReceiver();
    }

    public void onStartButtonClick(View v) {
        if (!validateInputs()) {
            return;
        }

        String batchRenamePattern = patternEditText.getText().toString();
        // These defaults stay when a field doesn't parse; start and interval have already passed
        // validateInputs, so only the length can fall back here, for example an empty length field
        // gives 2.
        int batchRenameCounterStart = 1;
        int batchRenameCounterInterval = 1;
        int batchRenameCounterLength = 2;
        try {
            batchRenameCounterStart = Integer.parseInt(
                    counterStartEditText.getText().toString());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            batchRenameCounterInterval = Integer.parseInt(
                    counterIntervalEditText.getText().toString());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            batchRenameCounterLength = Integer.parseInt(
                    counterLengthEditText.getText().toString());
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        Intent intent = new Intent();
        intent.putExtra("batchRenamePattern", batchRenamePattern);
        intent.putExtra("counterStart", batchRenameCounterStart);
        intent.putExtra("counterInterval", batchRenameCounterInterval);
        intent.putExtra("counterLength", batchRenameCounterLength);

        // The caller receives the pattern and the three counter values under these extra keys
        // together with RESULT_OK.
        setResult(RESULT_OK, intent);

        finish();
    }

    @Override
    public boolean hasDrawer() {
        return false;
    }

    void startRenaming() {
        // The buttons stay hidden until showPreview runs.
        buttonsLayout.setVisibility(View.GONE);

        // Each Next starts a new thread and replaces previewThread; an earlier thread keeps
        // running, but its UI updates are dropped by the worker == previewThread check.
        previewThread = new Thread(new Runnable() {
            @Override
            public void run() {
                computeRenamePreview();
            }
        });
        previewThread.start();
    }

    void computeRenamePreview() {
        Thread worker = Thread.currentThread();
        // Reads the fields again on the worker thread with the same defaults as
        // onStartButtonClick, so values that don't parse fall back to start 1, interval 1 and
        // width 2.
        String batchRenamePattern = patternEditText.getText().toString();
        int batchRenameCounterStart = 1;
        int batchRenameCounterInterval = 1;
        int batchRenameCounterLength = 2;
        try {
            batchRenameCounterStart = Integer.parseInt(
                    counterStartEditText.getText().toString());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            batchRenameCounterInterval = Integer.parseInt(
                    counterIntervalEditText.getText().toString());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            batchRenameCounterLength = Integer.parseInt(
                    counterLengthEditText.getText().toString());
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // The renamer is seeded with counter start, step and width; buildName is then called once
        // per item, in selection order.
        BatchRenamer batchRenamer = new BatchRenamer();
        batchRenamer.setCounterValue(batchRenameCounterStart);
        batchRenamer.setCounterStep(batchRenameCounterInterval);
        batchRenamer.setCounterWidth(batchRenameCounterLength);

        boolean hasErrors = false;
        int currentIndex = 0;
        ArrayList<InfoPair> renamedItems = new ArrayList<>();
        ArrayList<String> renamedFilePaths = new ArrayList<>();

        for (
                ThumbnailItem item : (ArrayList<ThumbnailItem>) AppState.selectedList) {
            File f = new File(item.path);
            String folderPath = f.getParent();
            String sourceFilename = f.getName();
            String newFilename =
                    batchRenamer.buildName(batchRenamePattern, item);
            // The new name keeps the item in its current folder.
            String newPath = folderPath + "/" + newFilename;
            String error = null;

            File newFile = new File(newPath);
            // Checks run in priority order and only the first match is recorded: source missing; a
            // different name whose target already exists (keeping the same name is not a clash); a
            // path already produced earlier in this batch. For example, two items in one folder
            // that both map to "a.jpg" give the second one the duplicated error.
            if (!f.exists()) {
                error = AppState.getResourceString(R.string.batchRename_errorFileDoesNotExist);
            } else if (!sourceFilename.equals(newFilename) && newFile.exists()) {
                error = AppState.getResourceString(R.string.batchRename_errorFileNameExists);
            } else if (renamedFilePaths.contains(newPath)) {
                error = AppState.getResourceString(R.string.batchRename_errorFileNameDuplicated);
            }

            if (error != null) {
                hasErrors = true;
            }

            // Every item is listed, with a null error when it is fine; the path is recorded even
            // when the item has an error, so later items are still checked against it.
            renamedItems.add(new InfoPair(folderPath, f.getName(), newFilename,
                    error));
            renamedFilePaths.add(newPath);

            // update the progress text every 10 items
            if (currentIndex % 10 == 0) {
                int finalCurrentIndex = currentIndex;
                // Runs at indexes 0, 10, 20 and so on; the index is copied into an effectively
                // final variable for the lambda.
                runOnUiThread(() -> {
                    if (worker == previewThread)
                        showProgress(finalCurrentIndex);
                });
            }

            currentIndex++;
        }

        boolean finalHasErrors = hasErrors;
        // The finished preview is posted to the UI thread and is dropped if a newer preview has
        // started since.
        runOnUiThread(() -> {
            if (worker == previewThread)
                showPreview(finalHasErrors, renamedItems);
        });

    }
}
