/*
 * Shows and edits the folder store's list of included folders, and a switch for scanning the
 * default storage locations, which are listed as text. IncludedFolderAdapter loads the included
 * folders from AppState.folderStore and reloads them after each change. Adding goes through
 * FolderPickerDialog and is refused with a toast when the path is already among the store's
 * folders. Deleting is confirmed first: the row's path is parked in pendingFolderPath, the managed
 * DIALOG_DELETE dialog is shown, and Yes removes that path. pendingFolderPath survives
 * configuration changes through the retained non-configuration instance. Every list change clears
 * AppState.folderScanComplete.
 */
package com.evsario.photo.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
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
import android.widget.Toast;

import com.evsario.storage.StorageLocations;
import com.evsario.photo.AppState;
import com.evsario.photo.AppUtils;
import com.evsario.photo.R;
import com.evsario.photo.ThumbnailFactory;
import com.evsario.photo.dialogs.FolderPickerDialog;

import java.util.ArrayList;

public class IncludedFoldersActivity extends NavigationDrawerBaseActivity
{
	public class IncludedFolderAdapter extends ArrayAdapter
	{
		Context         context;
		/**
		 * Holds the rows; the base ArrayAdapter gets no list, so getCount reports this list's
		 * size.
		 */
		ArrayList<IncludedFolderItem> items = new ArrayList<IncludedFolderItem>();
		
		Drawable       deleteIcon;
		
		// Constructor
		public IncludedFolderAdapter(Context context)
		{
			super(context, R.layout.included_folders_adapter_item);
			this.context = context;
			
			deleteIcon = ThumbnailFactory.createTintedIcon((Activity)context, R.raw.svg_clear, Color.argb(0xaa, 0xff, 0xff, 0xff));
			reloadFolders();
		}
		
		/**
		 * Rebuilds items from the store each time, so the list always matches the store after an
		 * add or delete.
		 */
		public void reloadFolders()
		{
			items.clear();
			AppState.folderStore.loadIncludedFolders(items, (IncludedFoldersActivity)context);
    		notifyDataSetChanged();
		}
		
		/**
		 * The field is cleared first so a null row leaves no stale path behind; the dialog reads
		 * pendingFolderPath only when Yes is clicked.
		 */
		@SuppressWarnings("deprecation")
		protected void showDeleteConfirmation(final int pos)
		{
			pendingFolderPath = null;
			
			final IncludedFolderItem it = adapter.items.get(pos);
			if (it == null)
				return;			
			
			pendingFolderPath = it.path;

			IncludedFoldersActivity.this.showDialog(DIALOG_DELETE);
		}

		
		@Override
		public int getCount()
		{
			return items.size();
		}

		@Override
        public View getView(final int position, View convertView, ViewGroup parent) {
			if (convertView == null)
		        convertView = ((Activity)context).getLayoutInflater().inflate(R.layout.included_folders_adapter_item, null, true);
		
			convertView.setOnClickListener(null);
			
		    IncludedFolderItem item = items.get(position);
		    TextView folderNameTextView = (TextView)convertView.findViewById(R.id.folderNameTextView);
		    folderNameTextView.setText(item.path);
		    
		    ImageView deleteButton = (ImageView)convertView.findViewById(R.id.deleteButton);
		    deleteButton.setImageDrawable(deleteIcon);
		    // The tag is rewritten on each bind, so a recycled row's button refers to the item it
		    // now shows.
		    deleteButton.setTag(position);
		    deleteButton.setOnClickListener(new View.OnClickListener()
		    {
				@Override
				public void onClick(View v)
				{
					int selectedIndex = (int)((ImageView)v).getTag();
					showDeleteConfirmation(selectedIndex);
				}
		    	
		    });
		    
		    return convertView;
		}
	}
	
	public class IncludedFolderItem
	{
		public String   path;
		public int folderId;
	}
	
	CheckBox scanDefaultLocationsCheckBox;
	
	@Override
	public boolean isNavigationDrawerEnabled()
	{
		return false;
	}

	@Override
	public int getLayoutResId()
	{
		return R.layout.included_folders_activity;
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
				// A path already known to the store is rejected with a long toast, and nothing is
				// stored or reloaded.
				if (AppUtils.contains(AppState.folderStore.getFolders(), path))
				{
					Toast.makeText(AppState.appContext, AppState.getString(R.string.includedFolders_folderAlreadyExist), Toast.LENGTH_LONG).show();
					return;
				}

				AppState.folderStore.includeFolder(path);
				adapter.reloadFolders();
				AppState.folderScanComplete = false;				
			}
			
		});
		
		fpd.show(getFragmentManager(), "select dialog");
	}

	public void onClickAddFolder(View view)
	{
		showFolderSelector();
	}

	/**
	 * Shared id that links showDialog in the adapter to the case in onCreateDialog.
	 */
	private final int           DIALOG_DELETE = 2;
	private IncludedFolderAdapter adapter;
	/**
	 * Path awaiting delete confirmation; it is set before the dialog opens and handed back after a
	 * configuration change.
	 */
	private String              pendingFolderPath = "";

	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		ListView lv = (ListView) findViewById(R.id.includedFoldersListView);
		adapter = new IncludedFolderAdapter(this);
		lv.setAdapter(adapter);
		
		
		// After a configuration change such as a rotation, restores the path saved in
		// onRetainCustomNonConfigurationInstance so a reopened delete dialog still targets the
		// same folder.
		Object data = getLastCustomNonConfigurationInstance();
		if (data != null)
		{
			pendingFolderPath = (String)data;
		}
		
		TextView defaultStorageLocationsTextView = (TextView)findViewById(R.id.defaultStorageLocationsTextView);
		// The default locations are joined with a comma and space, so two locations A and B show
		// as "A, B".
		defaultStorageLocationsTextView.setText(AppUtils.join(StorageLocations.getDefaultStorageLocations(), ", "));
		
		scanDefaultLocationsCheckBox = (CheckBox)findViewById(R.id.scanDefaultLocationsCheckBox);
		// The saved state is applied before the listener is attached, so this call does not save
		// settings again.
		scanDefaultLocationsCheckBox.setChecked(AppState.scanDefaultStorageLocations);
		scanDefaultLocationsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				AppState.scanDefaultStorageLocations = scanDefaultLocationsCheckBox.isChecked();
				AppUtils.saveSettings(IncludedFoldersActivity.this);
			}
		});
	}
	
	/**
	 * Android builds a managed dialog once per id and reuses it on later showDialog calls, so the
	 * Yes handler must read pendingFolderPath at click time rather than capture a path here; any
	 * other id yields null.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		switch (id)
		{
			case DIALOG_DELETE:
				AlertDialog.Builder builder = new AlertDialog.Builder(adapter.context);
				builder.setMessage(getResources().getString(R.string.includedFolders_confirmDelete))
						.setTitle(getResources().getString(R.string.includedFolders_confirm)).setPositiveButton(getResources().getString(R.string.general_yes), new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int id)
							{
								// Does nothing when the list is already empty; otherwise removes
								// the pending path, reloads the rows and clears the scan flag.
								if (adapter.items.size() <= 0)
									return;
								
								AppState.folderStore.removeIncludedFolder(pendingFolderPath);
								adapter.reloadFolders();
								AppState.folderScanComplete = false;
							}
						})
						.setNegativeButton(getResources().getString(R.string.general_no), new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int id)
							{
								dialog.cancel();
							}
						});
				dialog = builder.create();
				break;
		}

		return dialog;
	}
	
	/**
	 * Hands the pending path to the next instance of this activity, where onCreate reads it back.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		return pendingFolderPath;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
