/*
 * Edits either the info panel or the list view, chosen by the boolean extra customizeListView, on
 * one layout with a reorderable item list and size seek bars. onCreate loads a DetailsItemList for
 * the chosen mode into a PanelItemAdapter and sets the seek bars from stored values with fixed
 * offsets. In list mode it also shows the extra list-only controls. Dragging reorders the adapter.
 * OK copies the seek bar values and the adapter order back into ListColumns or AppState fields,
 * stores the items as JSON, saves all settings and finishes with RESULT_OK. Saving in panel mode
 * requires PurchaseCache.isUnlocked.
 */
package com.evsario.photo.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import app.adapters.PanelItemAdapter;
import app.billing.PurchaseCache;

import com.evsario.photo.AppState;
import com.evsario.photo.DetailsItem;
import com.evsario.photo.DetailsItemList;
import com.evsario.photo.DetailsItemsUtils;
import com.evsario.photo.ListColumns;
import com.evsario.photo.BrightnessHelper;
import com.evsario.photo.R;
import com.evsario.photo.ThumbnailFactory;
import com.evsario.photo.Utils;
import com.mobeta.android.dslv.DragSortListView;

public class CustomizePanelActivity extends NavigationDrawerBaseActivity
{
	private PanelItemAdapter panelAdapter;
	DetailsItemList panelConfig;

	DragSortListView listView;
	SeekBar primaryTextSizeSeekBar;
	TextView textSizeLabel;

	CheckBox show35mmCheckBox;

	/**
	 * These four fields are assigned only in list mode, and saveAndFinish reads them only in that
	 * mode.
	 */
	TextView secondaryTextSizeLabel;
	SeekBar secondaryTextSizeSeekBar;

	TextView lineSpacingLabel;
	SeekBar lineSpacingSeekBar;

	/**
	 * Set once from the launch intent in onCreate, and every later mode branch tests it.
	 */
	boolean customizingListView;

	// Moves the dragged item to the position where it was dropped
	private DragSortListView.DropListener dragListener = new DragSortListView.DropListener() {
		@Override
		public void drop(int from, int to)
		{
			// Same move as remove then reinsert at index to, and a drop onto the same slot is
			// ignored.
			if (from != to)
			{
				DragSortListView list = listView;
				DetailsItem item = panelAdapter.getItem(from);
				panelAdapter.removeItem(item);
				panelAdapter.addItem(item, to);
				panelAdapter.notifyDataSetInvalidated();
			}
		}
	};

	@Override
	public void onPrepareSearchMenu(Menu menu)
	{
		MenuItem item;
		item = menu.findItem(R.id.okMenuItem);
		if (item != null)
			item.setIcon(ThumbnailFactory.createIcon(this, AppState.sessionSettings.okIconRes));
		item = menu.findItem(R.id.cancelMenuItem);
		if (item != null)
			item.setIcon(ThumbnailFactory.createIcon(this, AppState.sessionSettings.cancelIconRes));
	}

	@Override
	public int getLayoutResId()
	{
		return R.layout.customize_panel_activity;
	}

	public void cancelAndFinish()
	{
		setResult(Activity.RESULT_CANCELED);
		finish();
	}

	public void saveAndFinish()
	{
		if (customizingListView)
		{
			// Each seek bar holds the value minus its display offset, so the offset is added back.
			// Primary progress 4 saves 14, secondary progress 4 saves 12, and line spacing is
			// saved unshifted.
			ListColumns.maxColumnCount = primaryTextSizeSeekBar.getProgress() + 10;
			ListColumns.minColumnCount = secondaryTextSizeSeekBar.getProgress() + 8;
			ListColumns.defaultColumnCount = lineSpacingSeekBar.getProgress();
			
			// The adapter's list carries the dragged order, so it replaces the config's items
			// before the config is turned into JSON.
			panelConfig.items = panelAdapter.getItems();
			ListColumns.configFileName = DetailsItemsUtils.toJson(panelConfig);

			BrightnessHelper.saveAllSettings(this);

			setResult(Activity.RESULT_OK);
			finish();
		}
		else
		{
			// Panel mode writes only the primary size and the 35mm flag, since the list-only seek
			// bars were never looked up here.
			AppState.infoPanelTextSize = primaryTextSizeSeekBar.getProgress() + 10;
			AppState.show35mmEquivalentFocalLength = show35mmCheckBox.isChecked();

			panelConfig.items = panelAdapter.getItems();
			AppState.tintColorOverride = DetailsItemsUtils.toJson(panelConfig);
			BrightnessHelper.saveAllSettings(this);

			// Runs only after the new values are in AppState and saved.
			Utils.onDisplaySettingsChanged();

			setResult(Activity.RESULT_OK);
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		Intent intent = getIntent();
		// A missing extra means panel mode.
		customizingListView = intent.getBooleanExtra("customizeListView", false);

		if (!customizingListView)
		{
			// The flag goes on the window ahead of super.onCreate. List mode keeps the normal
			// window.
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		super.onCreate(savedInstanceState);

		// Both modes start from defaults. List mode overlays the columns saved in
		// ListColumns.configFileName; panel mode overlays its saved JSON when there is some.
		if (customizingListView)
			panelConfig = ListColumns.loadColumnConfig();
		else
			panelConfig = DetailsItemsUtils.createDefault();

		if (!customizingListView && AppState.tintColorOverride != null)
		{
			DetailsItemsUtils.fromJson(AppState.tintColorOverride, panelConfig);
		}

		panelAdapter = new PanelItemAdapter(this);
		// The adapter starts from the loaded items, and saveAndFinish reads them back through
		// getItems after any drags.
		panelAdapter.setItems(panelConfig.items);

		listView = (DragSortListView) findViewById(R.id.listView);
		listView.setAdapter(panelAdapter);
		listView.setDropListener(dragListener);

		// Locked panel mode still opens but warns at once. The OK handler is what blocks the save.
		if (!customizingListView && !PurchaseCache.isUnlocked())
		{
			Toast.makeText(this, R.string.customizePanelActivity_onlyAvailableInPro, Toast.LENGTH_LONG).show();
		}

		textSizeLabel = (TextView) findViewById(R.id.textSizeTextView);
		primaryTextSizeSeekBar = (SeekBar) findViewById(R.id.seekBar);
		show35mmCheckBox = (CheckBox) findViewById(R.id.show35MMEquivalent);
		// Set in both modes. List mode hides the box below, and its save path never reads it.
		show35mmCheckBox.setChecked(AppState.show35mmEquivalentFocalLength);
		// Range 0..20 with a +10 offset gives sizes 10 to 30. A stored 14 shows as progress 4 with
		// the label 14.
		primaryTextSizeSeekBar.setMax(20);

		primaryTextSizeSeekBar.setProgress(customizingListView ? ListColumns.maxColumnCount - 10 : AppState.infoPanelTextSize - 10);
		textSizeLabel.setText(Integer.toString(primaryTextSizeSeekBar.getProgress() + 10));

		primaryTextSizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				// The label shows the value that will be saved, not the raw progress.
				textSizeLabel.setText(Integer.toString(progress + 10));
			}
		});

		// ListView section
		if (customizingListView)
		{
			if (getSupportActionBar() != null)
				getSupportActionBar().setTitle(R.string.customizeListView_title);

			findViewById(R.id.textSizeDescriptionTextView).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.textSizeDescriptionTextView)).setText(R.string.customizeListView_primaryTextSize);
			findViewById(R.id.listSecondaryTextSizeLayout).setVisibility(View.VISIBLE);

			show35mmCheckBox.setVisibility(View.GONE);

			secondaryTextSizeLabel = (TextView) findViewById(R.id.secondaryTextSizeTextView);
			secondaryTextSizeSeekBar = (SeekBar) findViewById(R.id.secondaryTextSizeSeekBar);
			// The secondary size uses offset 8, so its range is 8 to 28.
			secondaryTextSizeSeekBar.setMax(20);
			secondaryTextSizeSeekBar.setProgress(ListColumns.minColumnCount - 8);
			secondaryTextSizeLabel.setText(Integer.toString(ListColumns.minColumnCount));

			secondaryTextSizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onStopTrackingTouch(SeekBar seekBar)
				{
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar)
				{
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					secondaryTextSizeLabel.setText(Integer.toString(progress + 8));
				}
			});

			lineSpacingLabel = (TextView) findViewById(R.id.lineSpacingTextView);
			lineSpacingSeekBar = (SeekBar) findViewById(R.id.lineSpacingSeekBar);
			// Line spacing has no offset, so progress 0..7 is the saved value itself.
			lineSpacingSeekBar.setMax(7);
			lineSpacingSeekBar.setProgress(ListColumns.defaultColumnCount);
			lineSpacingLabel.setText(Integer.toString(ListColumns.defaultColumnCount));

			lineSpacingSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onStopTrackingTouch(SeekBar seekBar)
				{
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar)
				{
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					lineSpacingLabel.setText(Integer.toString(progress));
				}
			});
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.customize_panel_menu, menu);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (super.onOptionsItemSelected(item))
			return true;

		// Handle item selection
		switch (item.getItemId())
		{
		case R.id.okMenuItem:
			// Locked panel mode shows the upgrade dialog and stays open instead of saving. List
			// mode is never gated.
			if (!customizingListView && !PurchaseCache.isUnlocked())
			{
				Utils.showProVersionDialog(this);
				return true;
			}
			saveAndFinish();
			return true;
		case R.id.cancelMenuItem:
			cancelAndFinish();
			return true;
		case android.R.id.home:
			// Up is handled like the back key rather than by finishing directly.
			onBackPressed();
			return true;
		}
		return false;
	}

	@Override
	public boolean hasDrawer()
	{
		return false;
	}
}
