/*
 * Edits a smart album's name, parent-image filter and list of criteria. The album comes from the
 * retained instance, else from Globals.folderHelper, else it is a new ZalteDex. Its criteria are
 * shown through ZalteDexConditionsAdapter. Each criterion is edited in
 * EditZalteDexCriteriaActivity, with Globals.albumHelper carrying it both ways and
 * onActivityResult merging it back. OK writes the album to the database and returns RESULT_OK.
 */
package com.evsario.photo;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.evsario.database.DatabaseHelper;
import com.evsario.photo.smartalbums.ZalteDex;
import com.evsario.photo.smartalbums.ZalteDexCriteria;

/**
 * Edits a smart album. A new album row is added when Globals.folderHelper is null; otherwise
 * the existing row is updated.
 */
public class EditZalteDexActivity extends Activity {
	/**
	 * Stays 0 when the intent has no extras; it is passed to insertAlbum only for new albums.
	 */
	private int parentAlbumId = 0;
	public ZalteDex zalteDex;
	public ZalteDexConditionsAdapter conditionsAdapter;
	/**
	 * The criterion opened for editing; onActivityResult finds its position again with indexOf.
	 */
	private ZalteDexCriteria editingCriteria;

	/**
	 * The criterion is handed over through Globals.albumHelper. Request code 1 marks an edit
	 * and 0 an addition in onActivityResult.
	 */
	public final void openCriteriaEditor(int position) {
		Intent myIntent;
		editingCriteria = (ZalteDexCriteria) zalteDex.criteria.get(position);
		Globals.albumHelper = editingCriteria;

		myIntent = new Intent(this, EditZalteDexCriteriaActivity.class);

		startActivityForResult(myIntent, 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 0) {
			if (resultCode == RESULT_OK) {
				zalteDex.criteria.add(Globals.albumHelper);
				conditionsAdapter.notifyDataSetChanged();
			}
		} else if (requestCode == 1) {
			if (resultCode == RESULT_OK) {
				// Inserting before removing keeps the replacement at the edited position. For [A,
				// B, C] with B edited into a distinct B', add gives [A, B', B, C] and remove gives
				// [A, B', C].
				int index = zalteDex.criteria.indexOf(editingCriteria);
				zalteDex.criteria.add(index, Globals.albumHelper);
				zalteDex.criteria.remove(editingCriteria);
				conditionsAdapter.notifyDataSetChanged();
			}
		}
	}

	public void onCancelButtonClick(View view) {
		this.finish();
	}

	int selectedPosition = -1;

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int menuItemIndex = item.getItemId();
		boolean result = true;
		if (menuItemIndex == 2) {
			// Item 2 deletes and item 1 edits the criterion at selectedPosition, which this method
			// reads but does not assign.
			zalteDex.criteria.remove(selectedPosition);
			conditionsAdapter.notifyDataSetChanged();
		} else if (menuItemIndex == 1) {
			this.openCriteriaEditor(selectedPosition);
			conditionsAdapter.notifyDataSetChanged();
		} else
			result = false;

		return result;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.edit_smart_album_activity);

		Bundle data = getIntent().getExtras();
		if (data != null) {
			parentAlbumId = data.getInt("ParentAlbumId");
		}

		ZalteDex savedZalteDex = null;
		// A retained album from a configuration change takes precedence over
		// Globals.folderHelper, so unsaved edits survive rotation.
		Object data2 = getLastNonConfigurationInstance();
		if (data2 != null)
			savedZalteDex = (ZalteDex) data2;

		zalteDex = savedZalteDex;
		if (zalteDex == null) {
			zalteDex = Globals.folderHelper;
			if (zalteDex == null)
				zalteDex = new ZalteDex();
		}

		// The criterion being edited is restored from the retained album by its position.
		if (savedInstanceState != null && savedZalteDex != null) {
			// A value of -1 marks a missing or unfound index; the bounds check drops it along with
			// any index past the end of the list.
			int editingIndex = savedInstanceState.getInt("EditingCriteriaIndex", -1);
			if (editingIndex >= 0 && editingIndex < zalteDex.criteria.size())
				editingCriteria = (ZalteDexCriteria) zalteDex.criteria.get(editingIndex);
		}

		ListView iv = (ListView) findViewById(R.id.conditionsListView);
		iv.setOnItemClickListener(new ConditionClickListener(this));

		iv.setOnCreateContextMenuListener(new ConditionContextMenuListener(this));

		conditionsAdapter = new ZalteDexConditionsAdapter(this, this);
		conditionsAdapter.zalteDex = zalteDex;
		iv.setAdapter(conditionsAdapter);

		Button b = (Button) findViewById(R.id.addNewConditionButton);
		b.setOnClickListener(new AddConditionClickListener(this));

		EditText et = (EditText) this.findViewById(R.id.albumNameEdit);
		CheckBox tn = (CheckBox) this.findViewById(R.id.filterOnlyParentImagesCheck);
		// A blank name gets a default text, focused and selected so that typing replaces it; in
		// that case the checkbox keeps its layout default.
		if (zalteDex.name == null || zalteDex.name.length() == 0) {
			et.setText(getResources().getString(R.string.editZalteDex_zalteDexName));
			et.requestFocus();
			et.selectAll();
		} else {
			et.setText(zalteDex.name);
			tn.setChecked(zalteDex.filterOnlyParentImages == 1);
		}

	}

	public void onOKButtonClick(View view) {
		CheckBox tn = (CheckBox) this.findViewById(R.id.filterOnlyParentImagesCheck);
		EditText et = (EditText) this.findViewById(R.id.albumNameEdit);
		Editable text = et.getText();
		// An empty name keeps the screen open and shows a toast instead.
		if (text != null && !text.toString().equals("")) {
			if (Globals.folderHelper == null) {
				Globals.database.insertAlbum(text.toString(), 1, zalteDex.toXml(), parentAlbumId, tn.isChecked() ? 1 : 0);
			} else {
				// update the existing album row
				DatabaseHelper database = Globals.database;
				String albumName = text.toString();
				int albumId = zalteDex.id;
				String zalteDexXml = zalteDex.toXml();
				// The checkbox is stored as 1 or 0 on both the insert and the update path.
				int filterOnlyParentImages = tn.isChecked() ? 1 : 0;
				ContentValues values = new ContentValues();
				values.put("AlbumName", albumName);
				values.put("ZalteDexXML", zalteDexXml);
				values.put("FilterOnlyParentImages", Integer.valueOf(filterOnlyParentImages));
				// The row is matched by zalteDex.id.
				database.db.update("Album", values, "_ID=?", new String[] { Integer.toString(albumId) });
			}

			Intent myIntent = new Intent();

			setResult(RESULT_OK, myIntent);

			finish();
		} else {
			Toast.makeText(EditZalteDexActivity.this, getResources().getString(R.string.editZalteDex_inputZalteDexName), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (editingCriteria != null)
			outState.putInt("EditingCriteriaIndex", zalteDex.criteria.indexOf(editingCriteria));
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		return zalteDex;
	}

}
