/*
 * Shows and edits the folder store's list of excluded folders, plus two ignore settings kept in
 * AppState. ExcludedFolderAdapter pulls the excluded folders from AppState.folderStore into its
 * own list and rebuilds that list after every change. A row's delete button removes that folder at
 * once. The add button opens FolderPickerDialog, then a Yes/No confirmation, and only then stores
 * the exclusion. Each change to the list clears AppState.folderScanComplete, and each checkbox
 * change writes its AppState flag and saves settings straight away.
 */
package com.evsario.photo.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evsario.photo.AppState;
import com.evsario.photo.AppUtils;
import com.evsario.photo.R;
import com.evsario.photo.ThumbnailFactory;
import com.evsario.photo.dialogs.FolderPickerDialog;

import java.util.ArrayList;

public class ExcludedFoldersActivity extends NavigationDrawerBaseActivity
{
	/**
	 * The base ArrayAdapter is built without a data list, so rows live in items and getCount is
	 * overridden to report items.size() instead of the empty base list.
	 */
	public class ExcludedFolderAdapter extends ArrayAdapter
	{
		Context         context;
		ArrayList<ExcludedFolderItem> items = new ArrayList<ExcludedFolderItem>();
		
		Drawable       deleteIcon;
		
		// Constructor
		public ExcludedFolderAdapter(Context context)
		{
			super(context, R.layout.excluded_folders_adapter_item);
			this.context = context;
			
			// One tinted delete icon is built per adapter and shared by every row; the tint is
			// white at alpha 0xaa, which is 170 of 255, about two thirds opaque.
			deleteIcon = ThumbnailFactory.createTintedIcon((Activity)context, R.raw.svg_clear, Color.argb(0xaa, 0xff, 0xff, 0xff));
			reloadFolders();
		}
		
		/**
		 * Rebuilds items from the folder store every time rather than editing it in place, so
		 * after any add or remove the list mirrors the store, then redraws the ListView.
		 */
		public void reloadFolders()
		{
			items.clear();
			AppState.folderStore.loadExcludedFolders(items, (ExcludedFoldersActivity)context);
    		notifyDataSetChanged();
		}
		
		@Override
		public int getCount()
		{
			return items.size();
		}

		@Override
        public View getView(final int position, View convertView, ViewGroup parent) {
			if (convertView == null)
		        convertView = ((Activity)context).getLayoutInflater().inflate(R.layout.excluded_folders_adapter_item, null, true);
		
			// Recycled rows may carry an old click handler, so it is cleared; only the delete
			// button reacts to taps.
			convertView.setOnClickListener(null);
			
		    ExcludedFolderItem item = items.get(position);
		    
		    TextView folderNameTextView = (TextView)convertView.findViewById(R.id.folderNameTextView);
		    folderNameTextView.setText(item.path);

		    ImageView deleteButton = (ImageView)convertView.findViewById(R.id.deleteButton);
		    deleteButton.setImageDrawable(deleteIcon);
		    // The tag is rewritten on every bind, so a recycled row's button always points at the
		    // item it currently shows.
		    deleteButton.setTag(position);
		    deleteButton.setOnClickListener(new View.OnClickListener()
		    {
				@Override
				public void onClick(View v)
				{
					int selectedIndex = (int)((ImageView)v).getTag();
					ExcludedFolderItem item = items.get(selectedIndex);
					// Removal is by path, and the list is reloaded at once; the scan flag is
					// cleared because the set of excluded folders just changed.
					AppState.folderStore.removeExcludedFolder(item.path);
					reloadFolders();
					AppState.folderScanComplete = false;
				}
		    	
		    });
		    
		    return convertView;
		}
	}
	
	public class ExcludedFolderItem
	{
		public String   path;
		public int folderId;
	}
	
	/**
	 * Both save methods ignore their parameters and read the checkbox itself, which holds the same
	 * value when called from its listener; each toggle is persisted immediately.
	 */
	private void saveIgnoreFilesStartingWithDotSetting(CompoundButton buttonView, boolean isChecked)
	{
		AppState.ignoreFilesStartingWithDot = ignoreFilesStartingWithDotCheckBox.isChecked();
		AppUtils.saveSettings(this);
	}
	
	private void saveIgnoreCommonFoldersSetting(CompoundButton buttonView, boolean isChecked)
	{
		AppState.ignoreCommonNotWantedFolders = ignoreCommonNotWantedFoldersCheckBox.isChecked();
		AppUtils.saveSettings(this);
	}
	
	private ExcludedFolderAdapter adapter;
	
	/**
	 * Called with the path chosen in the folder picker; choosing No cancels the dialog and leaves
	 * the store unchanged.
	 */
	public void showExcludeFolderConfirmation(final String folder)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getResources().getString(R.string.excludedFolders_confirmExcludeFolder)).setTitle(getResources().getString(R.string.excludedFolders_confirm))
				.setPositiveButton(getResources().getString(R.string.general_yes), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int id)
					{
						ArrayList<String> parts = new ArrayList<String>();
						// excludeFolders takes a list, so the single chosen path is wrapped in a
						// one-element list.
						parts.add(folder);
						AppState.folderStore.excludeFolders(parts);
						AppState.folderScanComplete = false;
						adapter.reloadFolders();
					}
				})
				.setNegativeButton(getResources().getString(R.string.general_no),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int id)
							{
								dialog.cancel();
							}
						});
		AlertDialog alert = builder.create();
		alert.show();
	}

	@Override
	public boolean isNavigationDrawerEnabled()
	{
		return false;
	}

	@Override
	public int getLayoutResId()
	{
		return R.layout.excluded_folders_activity;
	}

	@Override
	public boolean isHomeButtonEnabled()
	{
		return false;
	}
	
	public void showFolderSelector()
	{
		FolderPickerDialog fpd = FolderPickerDialog.newInstance();
		fpd.setOnFolderSelectedListener(new FolderPickerDialog.FolderSelectedListener()
		{

			@Override
			public void onFolderSelected(String path)
			{
				// The picked path is not stored here but passed on for confirmation first.
				showExcludeFolderConfirmation(path);
			}
			
		});
		
		fpd.show(getFragmentManager(), "select folder");
	}

	public void onClickAddFolder(View view)
	{
		showFolderSelector();
	}

	CheckBox ignoreCommonNotWantedFoldersCheckBox;
	CheckBox ignoreFilesStartingWithDotCheckBox;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		ListView lv = (ListView) findViewById(R.id.excludedFoldersListView);
		adapter = new ExcludedFolderAdapter(this);
		lv.setAdapter(adapter);
		
		ignoreCommonNotWantedFoldersCheckBox = (CheckBox) findViewById(R.id.ignoreCommonNotWantedFoldersCheckBox);
		// Each checkbox gets its saved state before its listener is attached, so this initial
		// setChecked call does not trigger a save.
		ignoreCommonNotWantedFoldersCheckBox.setChecked(AppState.ignoreCommonNotWantedFolders);
		ignoreCommonNotWantedFoldersCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> saveIgnoreCommonFoldersSetting(buttonView, isChecked));
		
		ignoreFilesStartingWithDotCheckBox = (CheckBox) findViewById(R.id.ignoreFilesStartingWithDot);
		ignoreFilesStartingWithDotCheckBox.setChecked(AppState.ignoreFilesStartingWithDot);
		ignoreFilesStartingWithDotCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> saveIgnoreFilesStartingWithDotSetting(buttonView, isChecked));
		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			// The up button only closes this screen; other items fall through to the base class.
			case android.R.id.home:
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
