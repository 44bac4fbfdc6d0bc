/*
 * Builds or edits a ZalteDex of conditions, names it, and chooses whether it filters only parent
 * images. The album is then inserted or updated through AppState.storageHelper. Each condition is
 * edited in EditZalteDexCriteriaActivity: request code 0 appends a new one, and request code 1
 * replaces the one held in editedCondition. ConditionAdapter shows rows straight from albumData,
 * and a context menu offers edit and delete for the long-pressed row. albumData is handed across
 * configuration changes as the retained non-configuration instance.
 */
package com.evsario.photo.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import zaltedex.ZalteDex;
import app.zaltedex.SmartCondition;

import com.evsario.photo.AppState;
import com.evsario.photo.R;
import com.evsario.photo.ThemeHelper;
import com.evsario.photo.ThumbnailFactory;

/**
 * Editor for a smart album's conditions. A null AppState.folderHelper means a new album.
 * AppState.albumHelper carries one condition to and from EditZalteDexCriteriaActivity.
 */
public class EditZalteDexActivity extends NavigationDrawerBaseActivity
{
	public com.evsario.photo.activity.EditZalteDexActivity.ConditionAdapter conditionAdapter;
	public ZalteDex albumData;
	/**
	 * Row index captured when the context menu opens, and both menu actions act on it. It is -1
	 * until a menu has been shown.
	 */
	private int selectedConditionIndex = -1;

	/**
	 * The condition sent out with request code 1. The result handler finds its position through
	 * this reference to replace it.
	 */
	private SmartCondition editedCondition;

	/**
	 * Read from the ParentAlbumId extra and used only when inserting a new album. It is 0 when the
	 * extra is absent.
	 */
	private int parentAlbumId = 0;
	
	@Override
	public void onPrepareSearchMenu(Menu menu)
	{
		MenuItem item;
		item = menu.findItem(R.id.okMenuItem);
		if (item != null)
			item.setIcon(ThumbnailFactory.createIcon(this, R.raw.svg_done));
		item = menu.findItem(R.id.cancelMenuItem);
		if (item != null)
			item.setIcon(ThumbnailFactory.createIcon(this, R.raw.svg_clear));
	}

	@Override
	public int getLayoutResId()
	{
		return R.layout.edit_smart_album_activity;
	}

	public void editCondition(int conditionIndex)
	{
		// The condition is kept here and also published through AppState.albumHelper before the
		// criteria screen starts, so the result handler can find the original in the list.
		SmartCondition condition = (SmartCondition) albumData.conditions.get(conditionIndex);
		editedCondition = condition;
		AppState.albumHelper = condition;
		Intent editCriteriaIntent = new Intent(EditZalteDexActivity.this, EditZalteDexCriteriaActivity.class);
		startActivityForResult(editCriteriaIntent, 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Check which request we're responding to
		if (requestCode == 0)
		{
			// Make sure the request was successful
			if (resultCode == RESULT_OK)
			{
				// For a new condition, the result comes back in AppState.albumHelper and is
				// appended at the end.
				albumData.conditions.add(AppState.albumHelper);
				conditionAdapter.notifyDataSetChanged();
			}
		}
		else if (requestCode == 1)
		{
			// Make sure the request was successful
			if (resultCode == RESULT_OK)
			{
				// The replacement goes in at the old index, which pushes the original down one
				// slot, and then the original is removed. Editing B in [A,B,C] gives [A,B',B,C]
				// and then [A,B',C].
				int index = albumData.conditions.indexOf(editedCondition);
				albumData.conditions.add(index, AppState.albumHelper);
				albumData.conditions.remove(editedCondition);
				conditionAdapter.notifyDataSetChanged();
			}
		}
	}

	public void onCancelButtonClick(View v)
	{
		finish();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		if (item.getItemId() == 2)
		{
			// Id 2 is Delete from the context menu. Passing an int removes by position.
			albumData.conditions.remove(selectedConditionIndex);
			conditionAdapter.notifyDataSetChanged();
			return true;
		}
		else if (item.getItemId() == 1)
		{
			// Id 1 is Edit. The list is refreshed again when the criteria screen returns.
			editCondition(selectedConditionIndex);
			conditionAdapter.notifyDataSetChanged();
			return true;
		}

		return false;
	}

	Toolbar toolbar3;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The theme and pending settings are applied before super.onCreate. The views looked up
		// just after it already exist by then.
		setTheme(ThemeHelper.getThemeStyle(1));
		applyPendingSettings();

		super.onCreate(savedInstanceState);

		toolbar3 = (Toolbar) findViewById(R.id.toolbarAB);
		setSupportActionBar(toolbar3);
		
		// Relies on setSupportActionBar above having installed the toolbar.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setTitle(R.string.editZalteDex_title);

		Bundle bundle = getIntent().getExtras();
		if (bundle != null)
		{
			parentAlbumId = bundle.getInt("ParentAlbumId");
		}
		
		// After a configuration change, the retained ZalteDex is reused so unsaved edits
		// survive. Otherwise the screen edits folderHelper, or starts a new builder when that is
		// null.
		Object retainedObject = getLastCustomNonConfigurationInstance();
		// The retained object is whatever onRetainCustomNonConfigurationInstance returned, which
		// is albumData.
		if (retainedObject != null)
		{
			albumData = (ZalteDex) retainedObject;
		}

		// The assignment inside the test takes folderHelper only when nothing was retained.
		if (albumData == null && (albumData = AppState.folderHelper) == null)
		{
			albumData = new ZalteDex();
		}

		if (savedInstanceState != null)
		{
			// The edited condition is restored by index because the field is reset on recreation.
			// A value of -1 or one out of range leaves it null.
			int editedIndex = savedInstanceState.getInt("EditedConditionIndex", -1);
			if (editedIndex >= 0 && editedIndex < albumData.conditions.size())
				editedCondition = (SmartCondition) albumData.conditions.get(editedIndex);
		}

		ListView listView = (ListView) findViewById(R.id.conditionsListView);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				editCondition(position);
			}
		});

		listView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

			@Override
			public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info)
			{
				menu.setHeaderTitle(getResources().getString(R.string.editZalteDex_zalteDex));
				String[] menuItems = new String[] { getResources().getString(R.string.editZalteDex_edit), getResources().getString(R.string.editZalteDex_delete) };
				menu.add(Menu.NONE, 1, Menu.NONE, menuItems[0]);
				menu.add(Menu.NONE, 2, Menu.NONE, menuItems[1]);
				AdapterView.AdapterContextMenuInfo adbInfo = (AdapterView.AdapterContextMenuInfo) info;
				// Records the long-pressed row so onContextItemSelected knows which condition to
				// act on.
				selectedConditionIndex = adbInfo.position;
			}
		});

		// album must be set before the adapter is attached, since getCount reads album.conditions.
		conditionAdapter = new ConditionAdapter(this);
		conditionAdapter.album = albumData;
		listView.setAdapter(conditionAdapter);

		Button addNewConditionButton = (Button) findViewById(R.id.addNewConditionButton);
		addNewConditionButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				// Cleared so that no earlier condition is passed to the criteria screen for a new
				// one.
				AppState.albumHelper = null;
				Intent editCriteriaIntent = new Intent(EditZalteDexActivity.this, EditZalteDexCriteriaActivity.class);
				startActivityForResult(editCriteriaIntent, 0);
			}
		});

		EditText albumNameEdit = (EditText) findViewById(R.id.albumNameEdit);
		CheckBox filterOnlyParentImagesCheck = (CheckBox) findViewById(R.id.filterOnlyParentImagesCheck);

		// An empty name gets a default that is selected so typing replaces it. The checkbox then
		// keeps its layout default.
		if (albumData.name == null || albumData.name.length() == 0)
		{
			albumNameEdit.setText(getResources().getString(R.string.editZalteDex_zalteDexName));
			albumNameEdit.requestFocus();
			albumNameEdit.selectAll();
		}
		else
		{
			albumNameEdit.setText(albumData.name);
			// matchType 1 means the parent-only filter is on. It is written back as 1 or 0 on
			// save.
			filterOnlyParentImagesCheck.setChecked(albumData.matchType == 1 ? true : false);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.edit_smart_album_menu, menu);
		onPrepareSearchMenu(menu);

		return super.onCreateOptionsMenu(menu);
	}

	public void onOKButtonClick(View v)
	{
		CheckBox filterOnlyParentImagesCheck = (CheckBox) findViewById(R.id.filterOnlyParentImagesCheck);
		Editable albumName = ((EditText) findViewById(R.id.albumNameEdit)).getText();
		// A blank name stops the save with a toast and keeps the screen open.
		if (albumName == null || albumName.toString().equals(""))
		{
			Toast.makeText(this, getResources().getString(R.string.editZalteDex_inputZalteDexName), Toast.LENGTH_LONG).show();
			return;
		}

		// Insert or update follows the same AppState.folderHelper test that onCreate used.
		// Conditions are stored as albumData.toXml, and the name comes from the field, not from
		// albumData.name.
		if (AppState.folderHelper == null)
			AppState.storageHelper.insertAlbum(albumName.toString(), 1, albumData.toXml(), parentAlbumId, (filterOnlyParentImagesCheck.isChecked() ? 1 : 0));
		else
			AppState.storageHelper.updateAlbum(albumName.toString(), albumData.id, albumData.toXml(), (filterOnlyParentImagesCheck.isChecked() ? 1 : 0));

		setResult(RESULT_OK, new Intent());
		finish();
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
			// onOKButtonClick never reads its view argument, so null is passed.
			onOKButtonClick(null);
			return true;
		case R.id.cancelMenuItem:
			// Cancel and Up both finish with no result set, so the caller gets RESULT_CANCELED.
			finish();
			return true;
		case android.R.id.home:
			finish();
			return true;
		}
		return false;
	}

	public class ConditionAdapter extends ArrayAdapter
	{
		private Activity activity;
		public ZalteDex album;

		public ConditionAdapter(Context context)
		{
			super(context, R.layout.condition_adapter);
			activity = (Activity) context;
		}

		/**
		 * Counts album.conditions instead of the ArrayAdapter's own storage, which stays empty. So
		 * notifyDataSetChanged after changing the list is enough to refresh.
		 */
		@Override
		public int getCount()
		{
			return album.conditions.size();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{

			View layout;
			// Reuses a recycled row when one is given, so only new rows are inflated.
			if (convertView == null)
			{
				LayoutInflater inflater = activity.getLayoutInflater();
				layout = inflater.inflate(R.layout.condition_adapter, null, true);
			}
			else
				layout = convertView;

			SmartCondition condition = (SmartCondition) album.conditions.get(position);
			TextView textView = (TextView) layout.findViewById(R.id.conditionDescriptionTextView);
			textView.setText(condition.toString());

			return layout;
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Hands the edited ZalteDex to the next instance after a configuration change, and
		// onCreate picks it up.
		return albumData;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Stores the position rather than the object, so a recreated activity can point
		// editedCondition at the same slot again.
		outState.putInt("EditedConditionIndex", editedCondition == null ? -1 : albumData.conditions.indexOf(editedCondition));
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
}
