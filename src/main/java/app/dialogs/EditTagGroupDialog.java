/*
 * Lets the user create or edit a tag group made of a name, two counts from 0 to 30 and a set of
 * checked tags. onCreateDialog reads the group id argument and inflates the layout. It fills the
 * TagGroupView with every tag loaded from AppState.storageHelper and wires each seek bar to its
 * count label. Only then does it call loadGroup, so stored values overwrite the defaults. Tapping
 * a tag toggles its style between checked and normal. OK runs saveGroup, which stores the checked
 * ids and hands the returned id to the host activity if that activity implements
 * TagGroupSaveListener.
 */
package app.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import app.adapters.ToolbarItem;
import app.database.ImageDatabaseHelper.AlbumRecord;

import com.evsario.photo.AppState;
import com.evsario.photo.R;
import com.evsario.photo.TagGroupView;
import com.evsario.photo.TextStyle;
import com.evsario.photo.TextStyle.StyleType;
import com.evsario.photo.ThemeHelper;
import com.evsario.photo.Utils;

import java.util.ArrayList;

public class EditTagGroupDialog extends DialogFragment {
	/**
	 * Callback interface that the host activity should implement so the
	 * dialog can notify when a tag-group has been saved.
	 */
	public interface TagGroupSaveListener {
		/**
		 * Called when a tag-group has been inserted or updated.
		 * 
		 * @param id
		 *            the id returned when storing the tag-group.
		 */
		void onTagGroupSaved(long id);
	}


	// items inside layout
	SeekBar recentTagsSeekBar;
	SeekBar mostUsedTagsSeekBar;
	EditText groupNameEditText;
	TagGroupView tagGroupView;

	private View dialogView;

	/**
	 * Stays 0 until onCreateDialog reads the argument. A value of 0 picks the "new group" title;
	 * any other value picks the "edit group" title.
	 */
	private int groupId = 0;

	/**
	 * Raw list that storageHelper.loadTags fills in onCreateDialog. Its elements are then cast to
	 * ToolbarItem.
	 */
	public ArrayList tags = new ArrayList();

	/**
	 * The id goes into the arguments bundle under "groupId", which onCreateDialog reads back.
	 * Because of this the id is still there when the dialog is recreated.
	 */
	public static EditTagGroupDialog newInstance(int groupId) {
		EditTagGroupDialog f = new EditTagGroupDialog();

		// Supply the group id as an argument.
		Bundle args = new Bundle();
		args.putInt("groupId", groupId);
		f.setArguments(args);

		return f;
	}

	/**
	 * Load all data from tag-group into all GUI
	 */
	public void loadGroup() {
		// Needs groupNameEditText, both seek bars and tagGroupView to be assigned, so it must run
		// after onCreateDialog has looked them up. If storage returns no group, every control
		// keeps its default.
		AlbumRecord group = AppState.storageHelper.getTagGroup(groupId);

		if (group == null) return;
		groupNameEditText.setText(group.name);
		// setProgress fires the seek-bar listeners when the value changes. The listeners are
		// attached before loadGroup runs, so the count labels follow the loaded values.
		recentTagsSeekBar.setProgress(group.parentId);
		mostUsedTagsSeekBar.setProgress(group.sortOrder);

		ArrayList<Integer> tagIds = group.imageIds;

		for (Integer tagId : tagIds) {

			// Stored ids with no matching tag in the view are skipped, so they are not checked and
			// the next save does not store them.
			TextStyle ts = tagGroupView.findTagById(tagId);

			if (ts != null) {
				ts.setStyle(StyleType.tsChecked);
			}

		}


	}

	/**
	 * Save all data from GUI into tag-group
	 * 
	 * @return id returned when storing the tag-group
	 */
	public long saveGroup() {
		String groupName = groupNameEditText.getText().toString();
		int recent = recentTagsSeekBar.getProgress();
		int mostUsed = mostUsedTagsSeekBar.getProgress();

		// This is the same view as tagGroupView. Only tags left in the checked style are stored,
		// using their id as the tag id.
		TagGroupView allTagsGroupView = (TagGroupView) dialogView.findViewById(R.id.allTagsGroupView);
		// Only tags still in the checked style are collected. For example, tags 3, 7 and 9 with 3
		// and 9 checked give [3, 9].
		ArrayList<TextStyle> commonTags2 = allTagsGroupView.getTags();

		ArrayList<Integer> checkedTagIds = new ArrayList<>();

		for (TextStyle textStyle : commonTags2) {
			if (textStyle.style == StyleType.tsChecked) {
				checkedTagIds.add(textStyle.id);
			}
		}

		// groupId is passed as it is, and the id that storage returns is handed back to the
		// caller.
		long result = AppState.storageHelper.saveTagGroup(groupId,
				groupName,
				recent,
				mostUsed,
				checkedTagIds
		);


		return result;
	}

	/**
	 * Show number of most used tags
	 * 
	 * @param num
	 *            number of most used tags
	 */
	public void showMostUsedCount(int num) {
		// show number of tags
		TextView tv = (TextView) dialogView.findViewById(R.id.numMostUsedTagsTextView);
		// The label reads as the resource text followed by ": " and the count, e.g. "...: 5".
		tv.setText(AppState.getResourceString(R.string.editTagGroupDialog_numberOfMostUsedTags) + ": " + num);
	}

	/**
	 * Show number of recent tags
	 * 
	 * @param num
	 *            number of recent tags
	 */
	public void showRecentCount(int num) {
		// show number of tags
		TextView tv = (TextView) dialogView.findViewById(R.id.numRecentTagsTextView);
		tv.setText(AppState.getResourceString(R.string.editTagGroupDialog_numberOfRecentTags) + ": " + num);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps this fragment and its fields alive across configuration changes. onDestroyView
		// below pairs with this setting.
		setRetainInstance(true);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		groupId = getArguments().getInt("groupId");

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = getActivity().getLayoutInflater();
		dialogView = inflater.inflate(R.layout.edit_quick_tag_group_dialog, null);

		builder.setView(dialogView);
		builder.setTitle(AppState.appContext.getResources().getString(groupId == 0 ? R.string.editQuickTagGroup_newGroup : R.string.editQuickTagGroup_editGroup));
		builder.setPositiveButton(R.string.general_ok, new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				// The group is saved before the host is told, so the listener receives the stored
				// id.
				long insertedId = saveGroup();
				if (getActivity() instanceof TagGroupSaveListener) {
					((TagGroupSaveListener) getActivity()).onTagGroupSaved(insertedId);
				}

				dismiss();
			}
		});
		builder.setNegativeButton(R.string.general_cancel, new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dismiss();
			}
		});


		tagGroupView = (TagGroupView) dialogView.findViewById(R.id.allTagsGroupView);

		tagGroupView.setOnTagClickListener(new TagGroupView.TagClickListener() {
			@Override
			public void onTagClick(TextStyle textStyle) {
				// Flips between checked and normal. invalidate forces a redraw so the new style
				// shows at once.
				textStyle.style = textStyle.style == StyleType.tsChecked ? StyleType.tsNormal : StyleType.tsChecked;
				tagGroupView.invalidate();
			}
		});

		tagGroupView.setCheckedFillColor(ThemeHelper.getPrimaryColor());
		// Border color 0 is passed through unchanged. The checked text color is chosen to contrast
		// with the primary-color fill.
		tagGroupView.setBorderColor(0);
		tagGroupView.setCheckedTextColor(Utils.getContrastColor(ThemeHelper.getPrimaryColor()));

		AppState.storageHelper.loadTags(tags, false);
		ArrayList<TextStyle> commonTags = new ArrayList<>();


		// Each ToolbarItem becomes a TextStyle that uses itemId as its id and title as its text.
		// saveGroup and loadGroup match tags by that id.
		for (ToolbarItem tagString : (ArrayList<ToolbarItem>) tags) {
			commonTags.add(new TextStyle(tagString.itemId, tagString.title));
		}

		tagGroupView.setTags(commonTags);

		// controls of the dialog
		recentTagsSeekBar = (SeekBar) dialogView.findViewById(R.id.recentTagsSeekBar);
		mostUsedTagsSeekBar = (SeekBar) dialogView.findViewById(R.id.mostUsedTagsSeekBar);
		groupNameEditText = (EditText) dialogView.findViewById(R.id.groupNameEditText);

		// Both seek bars range from 0 to 30.
		recentTagsSeekBar.setMax(30);
		recentTagsSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				showRecentCount(progress);

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}
		});

		mostUsedTagsSeekBar.setMax(30);
		mostUsedTagsSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				showMostUsedCount(progress);

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}
		});

		// Labels start at 0 because the listeners only fire when progress changes. loadGroup may
		// update them afterwards.
		showMostUsedCount(0);
		showRecentCount(0);

		Dialog dlg = builder.create();
		// Tapping outside the dialog does not dismiss it, so edits are only closed through OK or
		// Cancel.
		dlg.setCanceledOnTouchOutside(false);

		dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		loadGroup();
		return dlg;
	}

	@Override
	public void onDestroyView() {
		// With a retained instance, the dialog would otherwise be dismissed when its view is
		// destroyed during a configuration change. Clearing the dismiss message keeps it open.
		if (getDialog() != null && getRetainInstance()) {
			getDialog().setDismissMessage(null);
		}
		super.onDestroyView();
	}


}
