/*
 * Screen that edits either the included or the excluded folder list, chosen by the
 * "isIncludedFolders" extra, along with the scanning options. onCreate loads the matching list
 * from databaseHelper into an IncludedFoldersAdapter. The list grows through folders returned by
 * FileFolderPickerActivity, and onDestroy writes it back together with the scanning type taken
 * from the radio buttons. Each checkbox toggle copies its state into an AppGlobals field and saves
 * all preferences at once. The add-folder button hides and shows as the list is scrolled or
 * dragged.
 */
package com.evsario.photo.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.gallery.IncludedFoldersAdapter;

import com.evsario.photo.AppGlobals;
import com.evsario.photo.AppUtils;
import com.evsario.photo.IconDrawables;
import com.evsario.photo.PreferencesWriter;
import com.evsario.photo.R;
import com.evsario.photo.ThemeHelper;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;

import app.storage2.StorageVolumes;

public class IncludedExcludedFoldersActivity extends NavigationDrawerBaseActivity
{
	RecyclerView folderRecyclerView;
	public IncludedFoldersAdapter folderAdapter;

	RadioButton scanMediaStoreRadio;
	RadioButton scanCustomRadio;
	FloatingActionButton addFolderFab;
	CheckBox scanDefaultLocationsCheckBox;
	CheckBox ignoreCommonFoldersCheckBox;
	CheckBox ignoreDotFilesCheckBox;

	/**
	 * Selects which list is loaded and saved and which settings block is hidden. It stays true
	 * unless the extra says otherwise.
	 */
	boolean includedMode = true;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// 1006 = folder picked in FileFolderPickerActivity
		if (requestCode == 1006 && resultCode == Activity.RESULT_OK)
		{
			// A result without a "path" extra leaves the list unchanged.
			String resultPath = data.getStringExtra("path");
			if (resultPath == null)
				return;

			// The whole list is refreshed because the adapter does not report where the folder was
			// inserted.
			folderAdapter.addFolder(resultPath);
			folderAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// When the extra is missing, getBoolean falls back to true, so the screen opens in
		// included mode.
		if (getIntent() != null && getIntent().getExtras() != null)
			includedMode = getIntent().getExtras().getBoolean("isIncludedFolders", true);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbarAB);
		setSupportActionBar(toolbar);
		AppUtils.styleToolbar(toolbar, false);

		setTitle(includedMode ? R.string.includedFolders_titleIncluded : R.string.includedFolders_titleExcluded);

		// Hides the block that belongs to the other mode: included mode hides the excluded-folders
		// settings, and excluded mode hides the included-folders settings.
		LinearLayout hideLayout = (LinearLayout) findViewById(includedMode ? R.id.excludedFoldersSettingsLinearLayout : R.id.includedFoldersSettingsLinearLayout);
		hideLayout.setVisibility(View.GONE);

		scanMediaStoreRadio = (RadioButton) findViewById(R.id.scanTypeMediaStoreRadio);
		scanCustomRadio = (RadioButton) findViewById(R.id.scanTypeCustomScanningRadio);

		// Value 1 means MediaStore scanning, and any other value checks the custom radio.
		// onDestroy writes back only 1 or 2.
		if (AppGlobals.scanningType == 1)
			scanMediaStoreRadio.setChecked(true);
		else
			scanCustomRadio.setChecked(true);

		addFolderFab = (FloatingActionButton) findViewById(R.id.floatingActionButton);
		addFolderFab.setBackgroundTintList(ColorStateList.valueOf(ThemeHelper.getAccentColor()));
		BitmapDrawable bd = IconDrawables.loadTintedIconDrawable(this, R.raw.svg_add, Color.WHITE);
		addFolderFab.setImageDrawable(bd);
		addFolderFab.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View view)
			{
				Intent intent = new Intent(IncludedExcludedFoldersActivity.this, FileFolderPickerActivity.class);
				startActivityForResult(intent, 1006);
			}
		});

		folderRecyclerView = (RecyclerView) findViewById(R.id.mainRecyclerView);
		folderAdapter = new IncludedFoldersAdapter(this);

		ArrayList<String> inputFolders;
		// Both branches differ only in the flag passed to getFolders. True loads the included
		// list.
		if (includedMode)
		{
			inputFolders = AppGlobals.databaseHelper.getFolders(true);
			folderAdapter.setFolders(inputFolders);
		}
		else
		{
			inputFolders = AppGlobals.databaseHelper.getFolders(false);
			folderAdapter.setFolders(inputFolders);
		}

		TextView defaultStorageLocationsTextView = (TextView) findViewById(R.id.defaultStorageLocationsTextView);
		// Shows every storage volume path joined by ", ", for example "/storage/emulated/0,
		// /storage/ABCD-1234".
		defaultStorageLocationsTextView.setText(AppUtils.join(StorageVolumes.getVolumePaths(), ", "));

		ignoreCommonFoldersCheckBox = (CheckBox) findViewById(R.id.ignoreCommonNotWantedFoldersCheckBox);
		ignoreDotFilesCheckBox = (CheckBox) findViewById(R.id.ignoreFilesStartingWithDotCheckBox);

		ignoreCommonFoldersCheckBox.setChecked(AppGlobals.ignoreCommonNotWantedFolders);
		ignoreDotFilesCheckBox.setChecked(AppGlobals.ignoreFilesStartingWithDot);
		// Listeners are attached after setChecked, so setting the initial state does not trigger a
		// preferences save.
		ignoreCommonFoldersCheckBox.setOnCheckedChangeListener((b, c) -> onCommonFoldersToggled(b, c));
		ignoreDotFilesCheckBox.setOnCheckedChangeListener((b, c) -> onDotFilesToggled(b, c));

		scanDefaultLocationsCheckBox = (CheckBox) findViewById(R.id.scanDefaultLocationsCheckBox);
		scanDefaultLocationsCheckBox.setChecked(AppGlobals.scanDefaultStorageLocations);
		scanDefaultLocationsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean arg1)
			{
				// The state is read from the checkbox itself rather than from the callback
				// argument. Every toggle saves all preferences, not just this flag.
				AppGlobals.scanDefaultStorageLocations = scanDefaultLocationsCheckBox.isChecked();
				PreferencesWriter.saveAllPreferences(IncludedExcludedFoldersActivity.this);
			}
		});

		// A grid with a span count of 1 lays the folders out as a single-column list.
		folderRecyclerView.setLayoutManager(new GridLayoutManager(this, 1));
		folderRecyclerView.setHasFixedSize(true);
		folderRecyclerView.setAdapter(folderAdapter);

		BitmapDrawable placeholderThumbnailDrawable;
		placeholderThumbnailDrawable = IconDrawables.loadIconDrawable(this, R.raw.svg_folder);
		folderAdapter.setPlaceholder(placeholderThumbnailDrawable);

		folderRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
		{
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy)
			{
				super.onScrolled(recyclerView, dx, dy);

				// Positive dy means the content moved up because the user scrolled toward the end.
				// The visibility checks keep hide and show from being called again while they
				// already apply.
				if (dy > 0 && addFolderFab.getVisibility() == View.VISIBLE)
				{
					addFolderFab.hide();
				}
				else if (dy < 0 && addFolderFab.getVisibility() != View.VISIBLE)
				{
					addFolderFab.show();
				}
			}
		});

		// Toggles the button once per touch gesture when the finger rises more than 20dp from
		// where it went down. With 20dp equal to 40px, a move from y=500 to y=459 gives 41 > 40,
		// which toggles. Returning false lets the RecyclerView still scroll.
		folderRecyclerView.setOnTouchListener(new View.OnTouchListener()
		{
			boolean dragged = false;
			boolean fabVisible = true;
			float startY;

			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				switch (event.getAction() & MotionEvent.ACTION_MASK)
				{
				case MotionEvent.ACTION_DOWN:
					dragged = false;
					startY = event.getY();
					break;

				case MotionEvent.ACTION_MOVE:
					float newStartY = event.getY();
					if (startY - newStartY > AppUtils.dpToPx(20))
					{
						if (!dragged)
						{
							// fabVisible follows the hide/show callbacks rather than
							// getVisibility, so an upward drag shows a button that is already
							// hidden.
							if (fabVisible)
								addFolderFab.hide(visibilityListener);
							else
								addFolderFab.show(visibilityListener);
							dragged = true;
						}
					}
					break;
				}
				return false;
			}

			// This initializer runs when the anonymous listener is constructed, so it is set
			// before any touch arrives even though it is declared after onTouch.
			FloatingActionButton.OnVisibilityChangedListener visibilityListener = new FloatingActionButton.OnVisibilityChangedListener()
			{
				public void onHidden(FloatingActionButton fab)
				{
					super.onHidden(fab);
					fabVisible = false;
				}

				public void onShown(FloatingActionButton fab)
				{
					super.onShown(fab);
					fabVisible = true;
				}
			};
		});

		TextView t = (TextView) findViewById(R.id.additionalIncludedExcludedFoldersTextView);
		// Only excluded mode replaces this text; included mode keeps the layout's own text.
		if (!includedMode)
			t.setText(AppGlobals.getStringById(R.string.includedFolders_titleExcluded));

	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		// The folder list is saved only here, so folders added on this screen reach the database
		// only when the activity is destroyed.
		AppGlobals.databaseHelper.updateExcludedFolders(folderAdapter.getFolders(), includedMode);

		// Defaults to custom scanning (2) and switches to 1 only when the MediaStore radio is
		// checked, matching how onCreate reads the value.
		AppGlobals.scanningType = 2;
		if (scanMediaStoreRadio.isChecked())
			AppGlobals.scanningType = 1;

		PreferencesWriter.saveScanningType();
	}

	/**
	 * Up navigation finishes the screen, and every other item is also reported as handled.
	 */
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		if (itemId == android.R.id.home)
		{
			finish();
			return true;
		}

		return true;
	}

	@Override
	public boolean hasDrawer()
	{
		return false;
	}

	@Override
	public boolean canExitOnBack()
	{
		return false;
	}

	@Override
	public int getLayoutResId()
	{
		return R.layout.activity_included_excluded_folders;
	}

	/**
	 * Both parameters are unused; the new state is read from the checkbox field before all
	 * preferences are saved.
	 */
	private void onCommonFoldersToggled(CompoundButton a, boolean b)
	{
		AppGlobals.ignoreCommonNotWantedFolders = ignoreCommonFoldersCheckBox.isChecked();
		PreferencesWriter.saveAllPreferences(IncludedExcludedFoldersActivity.this);
	}

	private void onDotFilesToggled(CompoundButton a, boolean b)
	{
		AppGlobals.ignoreFilesStartingWithDot = ignoreDotFilesCheckBox.isChecked();
		PreferencesWriter.saveAllPreferences(IncludedExcludedFoldersActivity.this);
	}
}
