/*
 * Lists tags through TagsAdapter and offers dialogs to edit a tag, delete a tag and remove unused
 * tags. The adapter and dialog listeners report back through onActionComplete, which reloads the
 * list for actions 1 and 2 and shows any message as a toast. selectedTagId names the tag the edit
 * dialog works on. It is carried across configuration changes:
 * onRetainCustomNonConfigurationInstance retains it and onCreate reads it back.
 */
package com.evsario.photo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

public class EditTagsActivity extends FragmentActivity implements TagActionListener {
	private final int editTagDialogId = 1;
	private final int deleteTagDialogId = 2;
	private final int removeUnusedDialogId = 3;
	/**
	 * Fixed view id given to the edit dialog's EditText, so onPrepareDialog can find that field
	 * again.
	 */
	private static int editTextId = 100000;

	/**
	 * Stays -1 until a tag is chosen.
	 */
	int selectedTagId = -1;
	TagsAdapter tagsAdapter;

	private boolean showingUnusedDialog = false;

	@Override
	public final void onActionComplete(int action, String msg) {
		switch (action) {
		case 1:
		case 2:
			tagsAdapter.reload();
			break;
		}

		if ((msg != null)) {
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.edit_tags_activity);

		ListView tagsListView = (ListView) findViewById(R.id.tagsListView);

		tagsAdapter = new TagsAdapter(this, this);

		tagsListView.setAdapter(tagsAdapter);

		Object o = getLastCustomNonConfigurationInstance();
		// The retained object is the boxed selectedTagId from
		// onRetainCustomNonConfigurationInstance.
		if (o != null)
			selectedTagId = (Integer) o;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
		case editTagDialogId: {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setTitle(R.string.listOfTags_editTag);
			EditText editText = new EditText(this);
			editText.setId(editTextId);

			builder.setView(editText);

			builder.setPositiveButton(R.string.general_ok, new EditTagOkListener(this, editText));

			builder.setNegativeButton(R.string.general_cancel, new EditTagCancelListener(this));

			dialog = builder.create();
			break;
		}
		case removeUnusedDialogId: {
			showingUnusedDialog = true;

			AlertDialog.Builder builder = new AlertDialog.Builder(tagsAdapter.context);
			// The count is read when the dialog is built. Above zero, the dialog asks for
			// confirmation; at zero, it only informs, with a single OK button.
			int count = tagsAdapter.countUnusedTags();
			if (count > 0) {
				// The string resource takes the count as a format argument, so three unused tags
				// give a message containing 3.
				builder.setMessage(String.format(getResources().getString(R.string.editTagsActivity_confirmDeleteUnusedTags), count))
						.setIcon(android.R.drawable.ic_dialog_alert).setTitle(getResources().getString(R.string.editTagsActivity_confirm))
						.setCancelable(false).setPositiveButton(getResources().getString(R.string.general_yes), new RemoveUnusedTagsYesListener(this))
						.setNegativeButton(getResources().getString(R.string.general_no), new RemoveUnusedTagsNoListener(this));
				dialog = builder.create();
			} else {
				builder.setMessage(getResources().getString(R.string.editTagsActivity_noUnusedTags)).setIcon(android.R.drawable.ic_dialog_info)
						.setTitle(getResources().getString(R.string.general_information)).setCancelable(false)
						.setPositiveButton(getResources().getString(R.string.general_ok), new NoUnusedTagsOkListener(this));
				dialog = builder.create();
			}
			break;
		}
		case deleteTagDialogId: {
			AlertDialog.Builder builder = new AlertDialog.Builder(tagsAdapter.context);
			builder.setMessage(getResources().getString(R.string.editTagsActivity_confirmDeleteTag)).setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(getResources().getString(R.string.editTagsActivity_confirm)).setCancelable(false)
					.setPositiveButton(getResources().getString(R.string.general_yes), new DeleteTagYesListener(this))
					.setNegativeButton(getResources().getString(R.string.general_no), new DeleteTagNoListener(this));
			dialog = builder.create();
			break;
		}
		default:
			dialog = null;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.edit_tags_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		switch (item.getItemId()) {
		case R.id.removeUnusedTagsMenuItem:
			// This menu entry shows dialog 3; any other item is passed to the superclass.
			showDialog(removeUnusedDialogId);
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	@Override
	protected void onPrepareDialog(int pId, Dialog dialog) {
		switch (pId) {
		case editTagDialogId:
			// Runs before every showing, so the field is refilled with the current tag's name and
			// selected for overwriting. If the name lookup returns null, the previous text stays.
			EditText editText = (EditText) dialog.findViewById(editTextId);
			if (editText != null) {
				String s = Globals.database.getTagName(selectedTagId);
				if (s != null) {
					editText.setText(s);
					editText.selectAll();
				}
			}
			break;
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		return selectedTagId;
	}
}
