/*
 * Lets the user check, uncheck or mark as mixed the tags of the images whose ids arrive as a
 * comma-separated "selectedIds" extra, and create new tags along the way. Stored tags are read
 * into currentTags and flattened into allTags; together with newTags these lists are the source
 * from which the all-tags, current-tags and quick-tags views are rebuilt, always in the order
 * filterTags → refreshAllTags → refreshAllViews. A click on a tag in any view changes its style
 * and then writes that style by id into every view and list, so the next rebuild keeps it. On OK
 * the changes go either to LongTaskService, whose finish broadcast closes the screen, or straight
 * to storage, and the activity finishes with the task type and any error message.
 */
package com.evsario.photo.activity;

import app.dialogs.ProgressDialogFragment;
import app.dialogs.DontAskAgainDialog;
import app.dialogs.EditTagGroupDialog;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.appcompat.widget.TooltipCompat;

import app.billing.PurchaseCache;
import app.listeners.DismissListener;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.database.ImageDatabaseHelper;

import com.evsario.photo.AppSettings;
import com.evsario.photo.ThumbnailFactory;
import com.evsario.photo.FilmStrip;
import com.evsario.photo.R;
import com.evsario.photo.Services.LongTaskService;
import com.evsario.photo.TagGroupView;
import com.evsario.photo.TextStyle;
import com.evsario.photo.ThemeHelper;
import com.evsario.photo.BrightnessHelper;
import com.evsario.photo.Utils;

import java.lang.reflect.Field;
import java.util.ArrayList;

import app.adapters.ToolbarItem;

/**
 * Implements TagGroupSaveListener so the create/edit group dialog can hand back the saved group
 * id; onTagGroupSaved then selects and loads that group.
 */
public class SetTagsActivity extends NavigationDrawerBaseActivity implements EditTagGroupDialog.TagGroupSaveListener {
	/**
	 * ToolbarItems filled from storage by loadCurrentTags; their hasSettings, transientHidden,
	 * transientExpanded and transientSelected flags carry each tag's state across the selected
	 * images.
	 */
	public ArrayList<ToolbarItem> currentTags = new ArrayList<ToolbarItem>();
	/**
	 * Flat list built from currentTags, one TextStyle per stored tag, whose font points back at
	 * its ToolbarItem; refreshAllTags rebuilds the all-tags view from it and from newTags.
	 */
	public ArrayList<TextStyle> allTags = new ArrayList<TextStyle>();

	TagGroupView allTagGroupView;
	TagGroupView quickTagGroupView;
	TagGroupView currentTagGroupView;

	Toolbar toolbar7;
	TextView currentTagsEmptyText;
	TextView quickTagsEmptyText;
	TextView allTagsEmptyText;

	SearchView searchView;
	ImageButton addTagButton;
	Drawable closeButtonDrawable;
	BroadcastReceiver taskReceiver;

	ProgressDialogFragment progressDialog;

	/**
	 * Holds the tag lists, group id, id counter and progress dialog across a configuration change;
	 * filled by onRetainCustomNonConfigurationInstance and read back in onCreate.
	 */
	class RetainedState {
		ArrayList<ToolbarItem> currentTags = null;
		public ArrayList<TextStyle> allTags = null;
		public ArrayList<TextStyle> newTags = null;
		public ArrayList<TextStyle> selectedNewTags = null;
		public ProgressDialogFragment progressDialog;
		Integer groupId;
		int nextNewTagId = -1;
	}

	/**
	 * Comma-separated image ids from the intent; onCreate finishes the activity unless isIdList
	 * accepts it, and it is then placed into SQL "in (...)" clauses.
	 */
	String selectedIds;
	/**
	 * Filled once by initDefaultGroups with the predefined groups -1 to -4; shown in the group
	 * menu and used for their labels.
	 */
	public ArrayList<DefaultGroup> defaultGroups = new ArrayList<DefaultGroup>();
	/**
	 * Number of images found for selectedIds; used as the total count of the tagging progress
	 * dialog.
	 */
	int imageCount = 0;

	/**
	 * 0 means no group chosen yet, a positive value is a stored tag group id, and -1 to -4 are the
	 * predefined groups.
	 */
	int selectedGroupId = 0;
	/**
	 * Set only by loadGroupTags; updateGroupMenuLabel reads its name whenever selectedGroupId is
	 * positive.
	 */
	ImageDatabaseHelper.AlbumRecord selectedGroup = null;

	// Newly created tags, not yet saved to the database
	ArrayList<TextStyle> newTags = new ArrayList<TextStyle>();
	/**
	 * New tags the user has checked; refreshCurrentTags adds these to the current-tags view even
	 * though they are on no image yet.
	 */
	ArrayList<TextStyle> selectedNewTags = new ArrayList<TextStyle>();
	int nextNewTagId = -1; // Auto-decrementing ID for new tags (starts at -1)
	/**
	 * Mirrors the search box focus; it sets the hint colour and decides whether Back only clears
	 * focus.
	 */
	boolean searchFocused = false;

	/**
	 * Read from the "showProgressDialog" intent extra, default true; chooses between the
	 * background service with a progress dialog and a direct, synchronous save.
	 */
	private boolean showProgressDialog = true;

	/**
	 * Linear search by itemId; returns null when no current tag has that id.
	 */
	private ToolbarItem findCurrentTagById(int itemId) {
		for (ToolbarItem item : currentTags) {
			if (item.itemId == itemId)
				return item;
		}
		return null;
	}

	/**
	 * The -1 limit keeps trailing empty parts, so "3,5," fails because "" is not a number, while
	 * "3, 5" passes because each part is trimmed.
	 */
	private static boolean isIdList(String ids) {
		for (String part : ids.split(",", -1)) {
			try {
				Long.parseLong(part.trim());
			} catch (NumberFormatException e) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Hides and disables the button while the query is empty and shows it again once text is
	 * typed; the first empty-query call saves the original drawable so it can be put back later.
	 */
	private void updateSearchCloseButton() {
		try {
			ImageView closeButton = findSearchCloseButton();
			if (closeButton != null) {
				String query = searchView.getQuery().toString();
				if (query.equals("")) {
					// Input is empty - hide the close button
					if (closeButtonDrawable == null) {
						closeButtonDrawable = closeButton.getDrawable();
					}
					closeButton.setVisibility(View.GONE);
					// A transparent drawable is set in addition to GONE, so nothing is painted
					// even if the visibility is changed elsewhere.
					closeButton.setImageDrawable(new ColorDrawable(Color.TRANSPARENT));
					closeButton.setEnabled(false);
				} else {
					// Input is not empty - show the close button
					closeButton.setVisibility(View.VISIBLE);
					closeButton.setImageDrawable(closeButtonDrawable);
					closeButton.setEnabled(true);
				}
			}
		} catch (Exception e) {
			// Any reflection or view failure is only logged; the search box keeps working without
			// this tweak.
			Log.e("BI", "Error finding close button", e);
		}
	}

	/**
	 * Called from onResume and undone in onPause, so broadcasts only arrive while the activity is
	 * in the foreground.
	 */
	private void registerBroadcastReceiver() {
		IntentFilter filter = new IntentFilter("com.evsario.photo.longtaskservice.finished");
		filter.addAction("com.evsario.photo.longtaskservice.updateprogress");

		taskReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent i) {
				// The finish broadcast dismisses the dialog from startTagging and closes the
				// activity with the task type and error message the service sent.
				if (i.getAction().equals("com.evsario.photo.longtaskservice.finished")) {
					if (progressDialog != null) {
						progressDialog.dismiss();
					}

					int taskType = i.getIntExtra("taskType", -1);
					String errorMessage = i.getStringExtra("errorMessage");
					finishWithResult(taskType, errorMessage);
				} else if (i.getAction().equals("com.evsario.photo.longtaskservice.updateprogress")) {
					if (progressDialog != null) {
						// -1 is passed on when the broadcast has no progress extra.
						int progress = i.getIntExtra("progress", -1);
						progressDialog.setProgress(progress);
					}
				}
			}
		};
		LocalBroadcastManager.getInstance(this).registerReceiver(taskReceiver, filter);
	}

	private void onAddTagClick(View v) {
		addNewTagFromSearch();
	}

	/**
	 * Installed on all three views, so a tag behaves the same whichever pane it is clicked in.
	 */
	private void setupTagClickListener(TagGroupView tagGroup) {
		tagGroup.setOnTagClickListener(new TagGroupView.TagClickListener() {
			@Override
			public void onTagClick(TextStyle tag) {
				// allowMixed is true only for tags that some, but not all, selected images carry;
				// only those can go back to the mixed state.
				if (tag.allowMixed) {
					// Cycle: MIXED → CHECKED → NORMAL → MIXED
					if (tag.style == TextStyle.StyleType.tsMixed)
						tag.setStyle(TextStyle.StyleType.tsChecked);
					else if (tag.style == TextStyle.StyleType.tsChecked)
						tag.setStyle(TextStyle.StyleType.tsNormal);
					else
						tag.setStyle(TextStyle.StyleType.tsMixed);
				} else {
					// Toggle: CHECKED ↔ NORMAL
					if (tag.style == TextStyle.StyleType.tsChecked)
						tag.setStyle(TextStyle.StyleType.tsNormal);
					else
						tag.setStyle(TextStyle.StyleType.tsChecked);
				}

				// Copies the new style to the same id in the other views and in allTags, newTags
				// and selectedNewTags, before filterTags rebuilds the views from those lists.
				updateTagStates(tag);

				// A checked tag that is on no image (for example a predefined-group name with a
				// negative id) becomes a new tag; the checks against existing ids stop it from
				// being added twice.
				if (!tag.isCurrent && tag.style == TextStyle.StyleType.tsChecked) {
					// Track newly created tag by ID
					if (findTagInList(selectedNewTags, tag.id) == null)
						selectedNewTags.add(tag);
					if (findTagInList(newTags, tag.id) == null && findTagInList(allTagGroupView.getTags(), tag.id) == null)
						newTags.add(tag);
				}

				// Rebuilds every pane with the current query still applied, so the click does not
				// drop the filter.
				filterTags(searchView.getQuery().toString());

				// Invalidate all three views
				currentTagGroupView.invalidate();
				allTagGroupView.invalidate();
				quickTagGroupView.invalidate();
			}
		});
	}

	private void updateSearchHint() {
		String text = AppSettings.getResourceString(R.string.setTagsActivity_searchTags);
		SpannableString spannableString = new SpannableString(text);

		// 16 is in dip because the second argument is true.
		spannableString.setSpan(new AbsoluteSizeSpan(16, true), 0, text.length(), 0);

		// Unfocused, the hint is white with high alpha; focused it is dimmer. The dark theme uses
		// the lower alpha in both cases.
		if (!searchFocused) {
			spannableString.setSpan(new ForegroundColorSpan(AppSettings.sessionSettings.isDarkTheme ? 0xCCFFFFFF : 0xDDFFFFFF), 0, text.length(), 0);
		} else {
			spannableString.setSpan(new ForegroundColorSpan(AppSettings.sessionSettings.isDarkTheme ? 0x33FFFFFF : 0x66FFFFFF), 0, text.length(), 0);
		}

		searchView.setQueryHint(spannableString);
	}

	/**
	 * A tag with id 7 may exist as a separate object in each view and list; each holder found by
	 * id gets the same style.
	 */
	private void updateTagStates(TextStyle tag) {
		TextStyle currentTag = currentTagGroupView.findTagById(tag.id);
		if (currentTag != null)
			currentTag.setStyle(tag.style);

		TextStyle allTag = allTagGroupView.findTagById(tag.id);
		if (allTag != null)
			allTag.setStyle(tag.style);

		TextStyle quickTag = quickTagGroupView.findTagById(tag.id);
		if (quickTag != null)
			quickTag.setStyle(tag.style);

		// Update tag in our full tag list
		TextStyle fullListTag = findTagInList(allTags, tag.id);
		if (fullListTag != null)
			fullListTag.setStyle(tag.style);

		// Update tag in newly created tags list
		TextStyle newTag = findTagInList(newTags, tag.id);
		if (newTag != null)
			newTag.setStyle(tag.style);

		TextStyle selectedNewTag = findTagInList(selectedNewTags, tag.id);
		if (selectedNewTag != null)
			selectedNewTag.setStyle(tag.style);
	}

	/**
	 * Must run after searchView is assigned in onCreate; the first updateSearchCloseButton call
	 * happens while the query is empty, which saves the button's drawable.
	 */
	private void setupSearchView() {
		updateSearchCloseButton();
		updateSearchHint();

		// Setup search functionality
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextChange(String query) {
				// Every keystroke makes the tag panes visible again, refilters them and updates
				// both buttons.
				showNormalView();
				filterTags(query);
				updateAddButtonVisibility(query);
				updateSearchCloseButton();
				return false;
			}

			@Override
			public boolean onQueryTextSubmit(String s) {
				// Returning false leaves submit handling to SearchView; a new tag is only added
				// through addTagButton.
				return false;
			}
		});

		// Setup close button functionality
		View closeButton = findSearchCloseButton();
		if (closeButton != null) {
			closeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Clearing the text fires onQueryTextChange with "", which removes the filter
					// and hides the button.
					searchView.setQuery("", false);
				}
			});
		}

		setupFocusListener();
	}

	// Show or hide the "add tag" button depending on whether the query matches an existing tag name.
	private void updateAddButtonVisibility(String query) {
		String q = query == null ? "" : query.trim();
		// findTagByName is case-sensitive, so with "Sky" stored, typing "sky" still shows the add
		// button.
		boolean show = !q.equals("") && findTagByName(q) == null;
		addTagButton.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	/**
	 * Does nothing for a blank query or a name already in allTags or newTags.
	 */
	private void addNewTagFromSearch() {
		String tagName = searchView.getQuery().toString().trim();
		if (tagName.equals("") || findTagByName(tagName) != null)
			return;

		// Each new tag takes the next negative id (-1, -2, …), so new tags never share an id with
		// each other.
		TextStyle newTag = new TextStyle(nextNewTagId--, tagName);
		newTag.isNew = true;
		newTag.isCurrent = false;
		newTag.allowMixed = false;
		newTag.style = TextStyle.StyleType.tsChecked;

		newTags.add(newTag);
		selectedNewTags.add(newTag);

		// Clearing the query fires the text listener, which refilters the views and so shows the
		// new, checked tag in the current-tags pane.
		searchView.setQuery("", false);
	}

	private void showProgress(int progressDialogType, boolean btnCancelVisible, int numTotalItems, int numCompletedItems) {
		// progressDialog is kept so the broadcast receiver can update and dismiss it, and it is
		// retained across rotation.
		progressDialog = (ProgressDialogFragment) ProgressDialogFragment.newInstance(progressDialogType, btnCancelVisible, numTotalItems, numCompletedItems);
		progressDialog.setProgress(0);
		progressDialog.show(getFragmentManager(), "dialog");
	}

	/**
	 * Matching is a case-insensitive substring test: "ch" keeps "Beach" and "Church". The views
	 * are filtered separately, each from its own freshly rebuilt list.
	 */
	private void filterTags(String query) {
		// Always restore all tags first, then apply the filter if needed
		refreshAllTags();

		// Refresh the current and group tag views
		refreshAllViews();

		String filterText = query == null ? "" : query.trim();
		if (filterText.equals("")) {
			// No filter needed - all views now show all items
			return;
		}

		// Filter each view separately
		ArrayList<TextStyle> filteredCurrentTags = filterTagList(currentTagGroupView.getTags(), filterText);
		ArrayList<TextStyle> filteredQuickTags = filterTagList(quickTagGroupView.getTags(), filterText);
		ArrayList<TextStyle> filteredAllTags = filterTagList(allTagGroupView.getTags(), filterText);

		currentTagGroupView.setTags(filteredCurrentTags);
		quickTagGroupView.setTags(filteredQuickTags);
		allTagGroupView.setTags(filteredAllTags);

		setGroupEmptyState(currentTagGroupView, currentTagsEmptyText, false);
		setGroupEmptyState(quickTagGroupView, quickTagsEmptyText, false);
		setGroupEmptyState(allTagGroupView, allTagsEmptyText, false);

		TextView numAllTagsTextView = findViewById(R.id.numAllTagsTextView);
		// The count shows the filtered number, e.g. "(3)", while refreshAllTags shows the
		// unfiltered total.
		numAllTagsTextView.setText("(" + filteredAllTags.size() + ")");
	}

	private ImageView findSearchCloseButton() {
		try {
			// Reads the private SearchView field named "B" by reflection; if the field is missing
			// or is not an ImageView, the exception is logged and null is returned, and callers
			// then skip the button.
			Field privateCloseButtonField = SearchView.class.getDeclaredField("B");
			privateCloseButtonField.setAccessible(true);
			ImageView closeButton = (ImageView) privateCloseButtonField.get(searchView);
			return closeButton;
		} catch (Exception e) {
			Log.e("BI", "Error finding close button", e);
			return null;
		}
	}

	/**
	 * Builds a new list with the TextStyle(TextStyle) constructor for each match; an empty list
	 * comes back when nothing matches.
	 */
	private ArrayList<TextStyle> filterTagList(ArrayList<TextStyle> sourceTags, String filterText) {
		ArrayList<TextStyle> matchingTags = new ArrayList<TextStyle>();
		String lower = filterText.toLowerCase();
		for (TextStyle tag : sourceTags) {
			if (tag.name.toLowerCase().contains(lower))
				matchingTags.add(new TextStyle(tag));
		}
		return matchingTags;
	}

	/**
	 * Returns null if the tag group no longer exists. Order is group members, then recent tags, then
	 * most-used tags. Each id appears once, and only tags present in allTags are added.
	 */
	public ArrayList<TextStyle> loadGroupTags() {
		// Group members are taken from allTagGroupView, so refreshAllTags must have run first;
		// recent and most-used ids are looked up in allTags only, so unsaved new tags are never
		// added by those two steps.
		ImageDatabaseHelper.AlbumRecord group = AppSettings.storageHelper.getTagGroup(selectedGroupId);
		if (group == null)
			return null;

		// Kept for updateGroupMenuLabel, which shows this group's name.
		selectedGroup = group;

		ArrayList<TextStyle> groupTags = new ArrayList<TextStyle>();
		for (TextStyle tag : allTagGroupView.getTags()) {
			if (group.containsImage(tag.id))
				groupTags.add(new TextStyle(tag));
		}

		// Recent tags are added only when the group's parentId is positive; the id passed to
		// getRecentTagIds is that parentId.
		if (group.parentId > 0) {
			ArrayList<Integer> recentTags = AppSettings.storageHelper.getRecentTagIds(group.parentId);
			for (Integer tagId : recentTags) {
				if (findTagInList(groupTags, tagId) == null) {
					TextStyle tag = findTagInList(allTags, tagId);
					if (tag != null)
						groupTags.add(new TextStyle(tag));
				}
			}
		}

		// Most-used tags are added only when sortOrder is positive; sortOrder is what is passed to
		// getTopTagIds.
		if (group.sortOrder > 0) {
			ArrayList<Integer> mostUsedTags = AppSettings.storageHelper.getTopTagIds(group.sortOrder);
			for (Integer tagId : mostUsedTags) {
				if (findTagInList(groupTags, tagId) == null) {
					TextStyle tag = findTagInList(allTags, tagId);
					if (tag != null)
						groupTags.add(new TextStyle(tag));
				}
			}
		}

		return groupTags;
	}

	/**
	 * Returns the first entry with that id, or null.
	 */
	public TextStyle findTagInList(ArrayList<TextStyle> tags, int tagId) {
		for (TextStyle tag : tags) {
			if (tag.id == tagId)
				return tag;
		}

		return null;
	}

	/**
	 * Does nothing when selectedIds is null. It rebuilds both currentTags and allTags from
	 * storage, so any in-memory style changes to stored tags are lost.
	 */
	public void loadCurrentTags() {
		if (selectedIds == null)
			return;

		currentTags.clear();
		AppSettings.storageHelper.loadTags(currentTags, false);

		// Count commas to determine the number of selected ids
		int differentIdsCount = 1;
		for (int i = 0; i < selectedIds.length(); i++) {
			if (selectedIds.charAt(i) == ',')
				differentIdsCount++;
		}

		// Determine tag checked state for multiple tag selection
		{
			// One row per tag present on at least one selected image, with the number of those
			// images carrying it.
			Cursor cur = AppSettings.storageHelper.database.rawQuery("select TagId, count(*) as NumImagesWithTag from ImageTag where ImageId in (" + selectedIds + ") group by TagId", null);

			cur.moveToFirst();
			while (!cur.isAfterLast()) {
				int tagId = cur.getInt(0);
				int numImagesWithTag = cur.getInt(1);

				ToolbarItem tagItem = findCurrentTagById(tagId);

				if (tagItem != null) {
					// These flags mark the tag as on the images; with 3 selected images a tag on
					// all 3 ends up checked, while a tag on 2 also gets transientHidden and
					// transientSelected and becomes mixed with allowMixed set.
					tagItem.hasSettings = true;
					tagItem.transientExpanded = true;
					tagItem.transientHidden = false;

					if (differentIdsCount != numImagesWithTag) {
						tagItem.transientHidden = true;
						tagItem.transientSelected = true;
					}
				}

				cur.moveToNext();
			}
			cur.close();
		}

		// Rebuild the flat tag list from currentTags
		allTags.clear();
		for (ToolbarItem currentItem : currentTags) {
			TextStyle tagItem = new TextStyle(currentItem.itemId, currentItem.title);
			tagItem.font = currentItem;
			// transientExpanded becomes isCurrent and transientSelected becomes allowMixed; tags
			// on no image keep both false and start as normal.
			tagItem.isCurrent = currentItem.transientExpanded;
			tagItem.allowMixed = currentItem.transientSelected;
			applyTagState(currentItem, tagItem);
			allTags.add(tagItem);
		}
	}

	/**
	 * Maps the view-type menu ids to the value passed to setLayoutMode: -8→5, -7→4, -6→3, -5→2,
	 * -4→1, and any other id → 1.
	 */
	public int viewTypeToColumns(int viewType) {
		int columns = 1;
		switch (viewType) {
		case -8:
			columns = 5;
			break;
		case -7:
			columns = 4;
			break;
		case -6:
			columns = 3;
			break;
		case -5:
			columns = 2;
			break;
		case -4:
			columns = 1;
			break;
		}

		return columns;
	}

	/**
	 * updateHeight is called before invalidate so the view is resized to its new layout mode
	 * before it is redrawn.
	 */
	public void refreshTagGroupView(TagGroupView tagGroupView) {
		tagGroupView.updateHeight();
		tagGroupView.invalidate();
	}

	/**
	 * RESULT_OK is set even when errorMessage is not null; the caller has to read the
	 * "errorMessage" extra.
	 */
	public void finishWithResult(int taskType, String errorMessage) {
		Intent data = new Intent();
		data.putExtra("errorMessage", errorMessage);
		data.putExtra("taskType", taskType);
		setResult(RESULT_OK, data);
		DontAskAgainDialog dialog = DontAskAgainDialog.newInstance(5, AppSettings.getResourceString(R.string.embedMetadataReminderTitle));
		// When newInstance returns null the activity finishes at once; otherwise it finishes only
		// after the reminder dialog is dismissed.
		if (dialog != null) {
			dialog.setListener(new DismissListener() {
				@Override
				public void onDismiss() {
					finish();
				}
			});
			dialog.show(getFragmentManager(), "save metadata");
		} else {
			finish();
		}
	}

	/**
	 * Returns true only when the search box is unfocused and empty. With "sky" typed, Back clears
	 * the text, the next Back clears focus, and only a third Back leaves.
	 */
	public boolean consumeSearchBack() {
		String query = searchView.getQuery().toString();
		if (!searchFocused && query.equals("")) {
			return true;
		} else {
			if (!query.equals(""))
				searchView.setQuery("", false);
			else
				searchView.clearFocus();
		}
		return false;
	}

	/**
	 * Compares each tag's style with the state recorded on its ToolbarItem; for changed ones it
	 * sets isDefault and rewrites the flags, so that startTagging's filter and the save see the
	 * new state.
	 */
	public void saveTags() {
		ArrayList<TextStyle> allTagItemsArrayList = getAllTagItems();

		for (TextStyle tag : allTagItemsArrayList) {
			if (tag.font != null) {
				TextStyle.StyleType oldState = tagStateOf(tag.font);
				TextStyle.StyleType newState = tag.style;

				if (oldState != newState) {
					// isDefault is the mark startTagging uses to pick modified stored tags; tags
					// with no font (new tags) are always picked.
					tag.font.isDefault = true;

					if (newState == TextStyle.StyleType.tsMixed) {
						// Mixed means "leave as it is on each image": transientHidden is set and
						// hasSettings cleared.
						tag.font.transientHidden = true;
						tag.font.hasSettings = false;
					} else {
						tag.font.transientHidden = false;
						// Checked adds the tag to all images; normal (hasSettings false) removes
						// it.
						tag.font.hasSettings = (newState == TextStyle.StyleType.tsChecked);
					}
				}
			}
		}

		startTagging(selectedIds, getAllTagItems());
	}

	/**
	 * Lists newTags first, then allTags; an empty list swaps the view for its "no data" text.
	 */
	public void refreshAllTags() {
		ArrayList<TextStyle> allTagItems = getAllTagItems();
		allTagGroupView.setTags(allTagItems);
		setGroupEmptyState(allTagGroupView, allTagsEmptyText, allTagItems.size() == 0);

		// Update the count text view
		TextView numAllTagsTextView = findViewById(R.id.numAllTagsTextView);
		numAllTagsTextView.setText("(" + allTagItems.size() + ")");
	}

	public void setupTagGroupStyle(TagGroupView tagGroupView) {
		tagGroupView.setCheckedFillColor(ThemeHelper.getPrimaryColor());
		tagGroupView.setCheckedTextColor(Utils.getContrastColor(ThemeHelper.getPrimaryColor()));
	}

	/**
	 * Reads isCurrent from allTagGroupView, so it must run after refreshAllTags.
	 */
	public void refreshCurrentTags() {
		// Shows the tags already on the selected images plus the selected newly created tags
		ArrayList<TextStyle> groupTags = new ArrayList<TextStyle>();
		for (TextStyle allViewTag : allTagGroupView.getTags()) {
			if (allViewTag.isCurrent)
				groupTags.add(new TextStyle(allViewTag));
		}

		for (TextStyle newTag : selectedNewTags) {
			if (!groupTags.contains(newTag))
				groupTags.add(new TextStyle(newTag));
		}

		currentTagGroupView.setTags(groupTags);

		setGroupEmptyState(currentTagGroupView, currentTagsEmptyText, groupTags.size() == 0);
	}

	@Override
	public void onPrepareSearchMenu(Menu menu) {
		MenuItem okMenuItem = menu.findItem(R.id.okMenuItem);
		if (okMenuItem != null) {
			okMenuItem.setIcon(ThumbnailFactory.createIcon(this, R.raw.svg_done));
		}
		MenuItem cancelMenuItem = menu.findItem(R.id.cancelMenuItem);
		if (cancelMenuItem != null) {
			cancelMenuItem.setIcon(ThumbnailFactory.createIcon(this, R.raw.svg_clear));
		}
	}

	/**
	 * Picks the first group returned by getTagGroups(""); with none stored, selectedGroupId stays
	 * 0.
	 */
	public void loadDefaultGroupId() {
		ArrayList<ImageDatabaseHelper.AlbumRecord> groups = AppSettings.storageHelper.getTagGroups("");
		if (groups.size() > 0)
			selectedGroupId = (int) groups.get(0).id;
	}

	/**
	 * For a positive id this relies on loadGroupTags having set selectedGroup; for a negative id
	 * the name comes from defaultGroups.
	 */
	public void updateGroupMenuLabel() {
		TextView groupMenuButton = findViewById(R.id.groupMenuButton);

		if (selectedGroupId == 0)
			groupMenuButton.setText(AppSettings.getResourceString(R.string.setTagsActivity_groups));
		else if (selectedGroupId > 0)
			groupMenuButton.setText(selectedGroup.name);
		else {
			groupMenuButton.setText(getDefaultGroupName(selectedGroupId));
		}
	}

	public void showNormalView() {
		ScrollView firstTagNormalView = findViewById(R.id.normalViewScrollView);
		firstTagNormalView.setVisibility(View.VISIBLE);
	}

	/**
	 * Order matters only within the pair: both methods read allTagGroupView, which refreshAllTags
	 * must have filled first.
	 */
	public void refreshAllViews() {
		refreshCurrentTags();
		reloadGroupTags();
	}

	// Reloads the quick tags view for the selected tag group.
	public void reloadGroupTags() {
		// Cleared so a stale group's name is never shown; loadGroupTags sets it again for positive
		// ids.
		selectedGroup = null;

		// With no group chosen, the last used group is restored, or the first stored group when
		// none was used.
		if (selectedGroupId == 0) {
			if (AppSettings.lastUsedQuickTagsGroupIdWhenEditingTags == 0)
				loadDefaultGroupId();
			else
				selectedGroupId = AppSettings.lastUsedQuickTagsGroupIdWhenEditingTags;
		}

		// Still 0 means no stored groups exist and none was used before, so the pane shows its
		// empty text.
		if (selectedGroupId == 0) {
			updateGroupMenuLabel();

			ArrayList<TextStyle> emptyTags = new ArrayList<TextStyle>();
			quickTagGroupView.setTags(emptyTags);
			setGroupEmptyState(quickTagGroupView, quickTagsEmptyText, true);

			return;
		} else if (selectedGroupId > 0) {
				ArrayList<TextStyle> groupTags = loadGroupTags();

				// The stored group was deleted; the method returns before the label and last-used
				// id are updated.
				if (groupTags == null) {
					setGroupEmptyState(quickTagGroupView, quickTagsEmptyText, true);
					return;
				}

				quickTagGroupView.setTags(groupTags);
			} else {
				ArrayList<TextStyle> predefinedGroupTags = loadPredefinedGroup(selectedGroupId);
				quickTagGroupView.setTags(predefinedGroupTags);
			}

		updateGroupMenuLabel();

		// Remembered in AppSettings so the next visit, or a reload with id 0, opens the same
		// group.
		AppSettings.lastUsedQuickTagsGroupIdWhenEditingTags = selectedGroupId;

		// Ensure tag states are in sync with allTagGroupView
		for (TextStyle tag : quickTagGroupView.getTags()) {
			TextStyle allViewTag = allTagGroupView.findTagById(tag.id);
			if (allViewTag != null) {
				tag.setStyle(allViewTag.style);
			}
		}

		setGroupEmptyState(quickTagGroupView, quickTagsEmptyText, false);
	}

	public void setupFocusListener() {
		searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				searchFocused = hasFocus;
				showNormalView();
				updateSearchCloseButton();
				updateSearchHint();
			}
		});
	}

	/**
	 * Mixed wins over checked, then normal; see tagStateOf.
	 */
	public void applyTagState(ToolbarItem tagItem, TextStyle tag) {
		tag.setStyle(tagStateOf(tagItem));
	}

	public void updateQuickTagsVisibility() {
		findViewById(R.id.quickTagsContainerFrameLayout).setVisibility(AppSettings.hideTagGroupsSection ? View.GONE : View.VISIBLE);
	}

	public void setGroupEmptyState(TagGroupView tagGroupView, TextView emptyText, boolean isEmpty) {
		if (isEmpty) {
			tagGroupView.setVisibility(View.GONE);
			emptyText.setVisibility(View.VISIBLE);
		} else {
			tagGroupView.setVisibility(View.VISIBLE);
			emptyText.setVisibility(View.GONE);
		}
	}

	/**
	 * If any selected file is missing the method returns and the activity stays open.
	 */
	public void startTagging(String selectedIds, ArrayList<TextStyle> tagItems) {
		if (AppSettings.verifyFilesBeforeTagging) {
			// Get all selected images
			String cmd = "select * from Image where _ID in (" + selectedIds + ")";
			boolean missingFiles = Utils.checkMissingFiles(this, AppSettings.storageHelper.queryImages(cmd, false));
			if (missingFiles)
				return;
		}

		if (showProgressDialog) {
			// Filter the items to only include new ones and the ones that have been modified
			ArrayList<TextStyle> filteredItems = new ArrayList<>();
			for (TextStyle item : tagItems) {
				// Only new tags (no font) and stored tags marked isDefault by saveTags are sent,
				// so unchanged tags are left alone by the service.
				if (item.font == null || item.font.isDefault) {
					filteredItems.add(item);
				}
			}

			Intent intent = new Intent(AppSettings.appContext, LongTaskService.class);
			Bundle b = new Bundle();
			// Task type 3 is the same value that finishWithResult reports on the direct-save path.
			b.putInt("taskType", 3);
			b.putString("selectedIds", selectedIds);
			b.putSerializable("tagItems", filteredItems);
			intent.putExtras(b);
			AppSettings.appContext.startService(intent);

			// The dialog total is imageCount; the receiver updates it and closes it when the
			// service finishes.
			showProgress(R.string.listOfImages_taggingMedia, true, imageCount, 0);
		} else {
			String errorMessage = null;
			try {
				// The direct path passes the full list, unfiltered, and runs on the calling
				// thread.
				AppSettings.storageHelper.updateTagsForImages(this.selectedIds, tagItems);
			} catch (Exception ex) {
				// A save error shows a toast and is passed back in the result as the error message.
				Toast.makeText(AppSettings.appContext, ex.getMessage(), Toast.LENGTH_LONG).show();
				errorMessage = ex.getMessage() != null ? ex.getMessage() : ex.toString();
			}

			finishWithResult(3, errorMessage);
		}
	}

	@Override
	public int getLayoutResId() {
		return R.layout.set_tags_activity;
	}

	@Override
	public void onTagGroupSaved(long groupId) {
		// A newly created group's id replaces the current selection, so the pane switches to it.
		selectedGroupId = (int) groupId;
		reloadGroupTags();
	}

	/**
	 * Reached from the layout (it takes a View and is public); the popup has only the view-type
	 * submenu.
	 */
	public void onAllTagOverflowClick(View _v) {
		ImageView btn = findViewById(R.id.allTagsOverflowButton);
		PopupMenu popup = new PopupMenu(SetTagsActivity.this, btn);
		addViewTypeSubmenu(popup.getMenu());
		popup.show();
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			public boolean onMenuItemClick(android.view.MenuItem item) {
				// The column count is stored in AppSettings.allTagsViewType and reapplied to this
				// view in onCreate. The current-tags and quick-tags views use rowSpacing and
				// thumbnailPadding.
				if (item.getItemId() == -8 || item.getItemId() == -7 || item.getItemId() == -6 || item.getItemId() == -5 || item.getItemId() == -4) {
					// The value goes through viewTypeToColumns, so picking menu id -6 stores 3.
					int columnSpacing = viewTypeToColumns(item.getItemId());
					AppSettings.allTagsViewType = columnSpacing;

					allTagGroupView.setLayoutMode(columnSpacing);
					refreshTagGroupView(allTagGroupView);
				}

				return true;
			}
		});
	}

	@Override
	public void onBackPressed() {
		if (consumeSearchBack()) {
			super.onBackPressed();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Android requires window features to be requested before any content is added, so these
		// run before super.onCreate.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		requestWindowFeature(Window.FEATURE_PROGRESS);

		super.onCreate(savedInstanceState);

		toolbar7 = findViewById(R.id.toolbarAB);
		setSupportActionBar(toolbar7);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setTitle(R.string.setTagsActivity_title);
		applyToolbarColor(toolbar7);

		currentTagsEmptyText = findViewById(R.id.currentTagsNoDataDescription);
		quickTagsEmptyText = findViewById(R.id.quickTagsNoDataDescription);
		allTagsEmptyText = findViewById(R.id.allTagsNoDataDescription);

		// Must run before any reload, because getDefaultGroupName reads defaultGroups when a
		// predefined group is selected.
		initDefaultGroups();

		selectedIds = getIntent().getStringExtra("selectedIds");

		// An empty, missing or non-numeric id list closes the screen as cancelled and skips the
		// rest of setup, so searchView and the tag views stay unset.
		if (selectedIds == null || selectedIds.equals("") || !isIdList(selectedIds)) {
			setResult(RESULT_CANCELED);
			finish();
		} else {
			showProgressDialog = getIntent().getBooleanExtra("showProgressDialog", true);

			FilmStrip imagesFilmStrip = findViewById(R.id.imagesFilmStrip);
			imagesFilmStrip.showMarks = false;
			// These FilmStrip settings fix how the selected images are shown; the meaning of the
			// numbers lies in FilmStrip.
			imagesFilmStrip.orientation = 4;
			imagesFilmStrip.showSelection = false;
			imagesFilmStrip.perLine = 1;
			imagesFilmStrip.sizeLevel = 4;
			imagesFilmStrip.refreshCellSize();

			// Get all selected images
			if (selectedIds != null && !selectedIds.equals("")) {
				String cmd = "select * from Image where _ID in (" + selectedIds + ")";
				imagesFilmStrip.items = Utils.toImageList(AppSettings.storageHelper.queryImages(cmd, false));
				// imageCount becomes the total of the progress dialog in startTagging.
				imageCount = imagesFilmStrip.items.size();
			}

			currentTagGroupView = findViewById(R.id.currentTagsGroupView);
			setupTagGroupStyle(currentTagGroupView);
			currentTagGroupView.filterMode = TagGroupView.TagFilterMode.gtCurrentTags;
			setupTagClickListener(currentTagGroupView);
			currentTagGroupView.setLayoutMode(AppSettings.currentTagsViewType);

			allTagGroupView = findViewById(R.id.allTagsGroupView);
			setupTagGroupStyle(allTagGroupView);
			allTagGroupView.filterMode = TagGroupView.TagFilterMode.gtAllTags;
			setupTagClickListener(allTagGroupView);
			allTagGroupView.setLayoutMode(AppSettings.allTagsViewType);

			quickTagGroupView = findViewById(R.id.quickTagsGroupView);
			setupTagGroupStyle(quickTagGroupView);
			quickTagGroupView.filterMode = TagGroupView.TagFilterMode.gtGroup;
			setupTagClickListener(quickTagGroupView);
			quickTagGroupView.setLayoutMode(AppSettings.quickTagsViewType);

			TextView groupMenuButton = findViewById(R.id.groupMenuButton);

			BitmapDrawable downIcon = ThumbnailFactory.createTintedIcon(this, R.raw.svg_menu_down, AppSettings.sessionSettings.iconColor);

			ImageView groupMenuDownImageView = findViewById(R.id.quickTagsGroupDownImageView);
			groupMenuDownImageView.setImageDrawable(downIcon);

			ImageView quickTagsOverflowButton = findViewById(R.id.quickTagsOverflowButton);
			BitmapDrawable overflowIcon = ThumbnailFactory.createTintedIcon(this, R.raw.svg_dots_horizontal_right_aligned, AppSettings.sessionSettings.iconColor);
			quickTagsOverflowButton.setImageDrawable(overflowIcon);

			((ImageView) findViewById(R.id.allTagsOverflowButton)).setImageDrawable(overflowIcon);
			((ImageView) findViewById(R.id.currentTagsOverflowButton)).setImageDrawable(overflowIcon);

			// Restore retained state (survives screen rotation)
			Object savedState = getLastCustomNonConfigurationInstance();
			// After a rotation the retained lists, id counter and dialog replace the fresh ones,
			// so unsaved edits and new tags survive.
			if (savedState != null) {
				RetainedState state = (RetainedState) savedState;
				selectedGroupId = state.groupId;
				currentTags = state.currentTags;
				allTags = state.allTags;
				newTags = state.newTags;
				selectedNewTags = state.selectedNewTags;
				nextNewTagId = state.nextNewTagId;
				progressDialog = state.progressDialog;
				// refreshAllTags has to come first since the current and quick panes are built
				// from allTagGroupView; none of these calls touch searchView, which is assigned
				// only below.
				refreshAllTags();
				refreshAllViews();
				reloadGroupTags();
			} else {
				// Fresh start - load current tags and display them
				loadCurrentTags();
				// A fresh start reads the tags from storage; refreshAllViews also loads the
				// quick-tags group.
				refreshAllTags();
				refreshAllViews();
			}

			searchView = toolbar7.findViewById(R.id.mainSearchView);

			addTagButton = toolbar7.findViewById(R.id.addTagButton);
			addTagButton.setImageDrawable(ThumbnailFactory.createTintedIcon(this, R.raw.svg_add_tag, AppSettings.sessionSettings.menuIconColor));
			TooltipCompat.setTooltipText(addTagButton, AppSettings.getResourceString(R.string.setTagsActivity_addTag));
			addTagButton.setOnClickListener(v -> onAddTagClick(v));

			// Opens the search box expanded without focusing it, so the keyboard stays hidden
			// together with SOFT_INPUT_STATE_HIDDEN below.
			searchView.setIconified(false);
			searchView.clearFocus();
			showNormalView();

			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
			getWindow().setStatusBarColor(ThemeHelper.getPrimaryColorOrZero());

			setupSearchView();
			updateQuickTagsVisibility();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.set_tags_menu, menu);
		onPrepareSearchMenu(menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Same view-type handling as the all-tags menu, but it stores into
	 * AppSettings.currentTagsViewType.
	 */
	public void onCurrentTagOverflowClick(View _v) {
		ImageView btn = findViewById(R.id.currentTagsOverflowButton);
		PopupMenu popup = new PopupMenu(SetTagsActivity.this, btn);
		addViewTypeSubmenu(popup.getMenu());
		popup.show();

		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			public boolean onMenuItemClick(android.view.MenuItem item) {
				if (item.getItemId() == -8 || item.getItemId() == -7 || item.getItemId() == -6 || item.getItemId() == -5 || item.getItemId() == -4) {
					int rowSpacing = viewTypeToColumns(item.getItemId());
					AppSettings.currentTagsViewType = rowSpacing;

					currentTagGroupView.setLayoutMode(rowSpacing);
					refreshTagGroupView(currentTagGroupView);
				}

				return true;
			}

		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Runs on every destroy, including the one caused by a rotation.
		BrightnessHelper.saveAllSettings(this);
	}

	/**
	 * Stored groups use their database id as menu id and predefined groups their negative id, so
	 * the chosen item id can be used as selectedGroupId directly.
	 */
	public void onGroupMenuClick(View _v) {
		TextView btn = findViewById(R.id.groupMenuButton);
		PopupMenu popup = new PopupMenu(SetTagsActivity.this, btn);
		ArrayList<ImageDatabaseHelper.AlbumRecord> groups = AppSettings.storageHelper.getTagGroups("");
		Menu popupMenu = popup.getMenu();
		for (ImageDatabaseHelper.AlbumRecord group : groups)
			popupMenu.add(0, (int) group.id, 0, group.name);

		if (!AppSettings.hidePredefinedTagGroups) {
			for (DefaultGroup group : defaultGroups)
				popupMenu.add(0, group.id, 0, group.name);
		}

		popup.show();

		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			public boolean onMenuItemClick(android.view.MenuItem item) {
				selectedGroupId = item.getItemId();
				reloadGroupTags();
				return true;
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The base class gets the first chance at the item; only items it does not handle reach
		// the switch.
		if (super.onOptionsItemSelected(item))
			return true;

		switch (item.getItemId()) {
		case android.R.id.home:
			// Up acts like Back: it first clears the search text or focus and finishes only when
			// there is nothing to clear.
			if (consumeSearchBack())
				SetTagsActivity.this.finish();
			break;
		case R.id.hideTagGroupsSection:
			AppSettings.hideTagGroupsSection = true;
			updateQuickTagsVisibility();
			// onPrepareOptionsMenu is called directly so the hide/show pair swaps at once.
			onPrepareOptionsMenu(toolbar7.getMenu());
			break;
		case R.id.showTagGroupsSection:
			AppSettings.hideTagGroupsSection = false;
			updateQuickTagsVisibility();
			onPrepareOptionsMenu(toolbar7.getMenu());
			break;
		case R.id.cancelMenuItem:
			setResult(RESULT_CANCELED);
			finish();
			break;
		case R.id.okMenuItem:
			saveTags();
			break;
		default:
			return false;
		}

		return true;
	}

	@Override
	public void onPause() {
		super.onPause();
		try {
			// Unregistering can throw when the receiver was never registered, and that exception
			// is ignored.
			LocalBroadcastManager.getInstance(this).unregisterReceiver(taskReceiver);
		} catch (Exception ex) {
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem mi = menu.findItem(R.id.hideTagGroupsSection);
		MenuItem showTagGroupsSectionItem = menu.findItem(R.id.showTagGroupsSection);
		// Exactly one of the two items is visible, matching the current section state.
		mi.setVisible(!AppSettings.hideTagGroupsSection);
		showTagGroupsSectionItem.setVisible(AppSettings.hideTagGroupsSection);

		return true;
	}

	/**
	 * Menu ids -1 to -3 are group actions, -9 and -10 toggle predefined groups, and -4 to -8 come
	 * from the view-type submenu; they do not overlap within this popup.
	 */
	public void onQuickTagOverflowClick(View _v) {
		ImageView btn = findViewById(R.id.quickTagsOverflowButton);
		PopupMenu popup = new PopupMenu(SetTagsActivity.this, btn);

		Menu popupMenu = popup.getMenu();
		popupMenu.add(0, -1, 0, AppSettings.getResourceString(R.string.setTagsActivity_createNewGroup));
		popupMenu.add(0, -2, 0, AppSettings.getResourceString(R.string.setTagsActivity_editThisGroup));
		popupMenu.add(0, -3, 0, AppSettings.getResourceString(R.string.setTagsActivity_deleteThisGroup));
		if (AppSettings.hidePredefinedTagGroups)
			popupMenu.add(0, -10, 0, AppSettings.getResourceString(R.string.setTagsActivity_showPredefinedTagGroups));
		else
			popupMenu.add(0, -9, 0, AppSettings.getResourceString(R.string.setTagsActivity_hidePredefinedTagGroups));
		addViewTypeSubmenu(popupMenu);
		popup.show();

		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			public boolean onMenuItemClick(android.view.MenuItem item) {
				switch (item.getItemId()) {
				case -1:
					// Creating a group is allowed when the app is unlocked or when no stored group
					// exists yet.
					if (PurchaseCache.isUnlocked() || (AppSettings.storageHelper.getTagGroups("").size() <= 0)) {
						EditTagGroupDialog dialog = EditTagGroupDialog.newInstance(0);
						dialog.show(getFragmentManager(), "create group");
					} else {
						Utils.showPurchaseRequired(SetTagsActivity.this);
						return true;
					}
					break;
				case -2:
					// Edit and delete apply only to stored groups; with a predefined or no group
					// selected, the item does nothing.
					if (selectedGroupId <= 0)
						return true;

					EditTagGroupDialog dialog = EditTagGroupDialog.newInstance(selectedGroupId);
					dialog.show(getFragmentManager(), "edit group");
					break;
				case -3:
					if (selectedGroupId <= 0)
						return true;

					AlertDialog.Builder builder = new AlertDialog.Builder(SetTagsActivity.this);
					builder.setTitle(R.string.setTagsActivity_confirm);
					builder.setMessage(R.string.setTagsActivity_confirmDeleteTagGroup);
					builder.setPositiveButton(R.string.general_yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int which) {
							AppSettings.storageHelper.deleteTagsGroup(selectedGroupId);
							selectedGroup = null;
							selectedGroupId = 0;
							// With predefined groups shown, -1 here makes the next reload fall back
							// to predefined group -1, because the stored index is used when the id
							// is 0. When they are hidden, 0 makes it pick the first album.
							AppSettings.lastUsedQuickTagsGroupIdWhenEditingTags = AppSettings.hidePredefinedTagGroups ? 0 : -1;
							reloadGroupTags();
						}
					});
					builder.setNegativeButton(R.string.general_no, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int which) {
						}
					});
					builder.create().show();
					break;
				case -10:
					// Only the setting is flipped; the quick pane is not reloaded and keeps its
					// current group.
					AppSettings.hidePredefinedTagGroups ^= true;
					break;
				case -9:
					AppSettings.hidePredefinedTagGroups ^= true;

					// Hiding predefined groups while one is selected falls back to 0, and the
					// negative last-used id is reset, so the reload picks the first stored group.
					if (selectedGroupId < 0) {
						selectedGroupId = 0;
						selectedGroup = null;
					}
					if (AppSettings.lastUsedQuickTagsGroupIdWhenEditingTags < 0)
						AppSettings.lastUsedQuickTagsGroupIdWhenEditingTags = 0;

					reloadGroupTags();
					break;
				case -4:
				case -5:
				case -6:
				case -7:
				case -8:
					// Same mapping as the other panes, stored into AppSettings.quickTagsViewType.
					int columnSpacing = viewTypeToColumns(item.getItemId());

					AppSettings.quickTagsViewType = columnSpacing;
					quickTagGroupView.setLayoutMode(columnSpacing);
					refreshTagGroupView(quickTagGroupView);
					break;
				}

				return true;
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		registerBroadcastReceiver();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		RetainedState state = new RetainedState();
		state.groupId = selectedGroupId;
		state.currentTags = currentTags;
		state.allTags = allTags;
		state.newTags = newTags;
		state.selectedNewTags = selectedNewTags;
		state.nextNewTagId = nextNewTagId;
		state.progressDialog = progressDialog;
		return state;
	}

	/**
	 * The ids -4 to -8 added here are what viewTypeToColumns maps; R.id.setViewSubmenu only opens
	 * the submenu.
	 */
	public void addViewTypeSubmenu(Menu popupMenu) {
		SubMenu viewTypeSubmenu = popupMenu.addSubMenu(0, R.id.setViewSubmenu, 0, R.string.setTagsActivity_viewType);
		viewTypeSubmenu.add(0, -4, 0, R.string.setTagsActivity_viewTypeFlow);
		viewTypeSubmenu.add(0, -5, 0, R.string.setTagsActivity_viewType1Column);
		viewTypeSubmenu.add(0, -6, 0, R.string.setTagsActivity_viewType2Columns);
		viewTypeSubmenu.add(0, -7, 0, R.string.setTagsActivity_viewType3Columns);
		viewTypeSubmenu.add(0, -8, 0, R.string.setTagsActivity_viewType4Columns);

	}

	@Override
	public boolean hasDrawer() {
		return false;
	}

	/**
	 * Reads the flags loadCurrentTags and saveTags set: transientHidden gives mixed, otherwise
	 * hasSettings gives checked, and neither gives normal.
	 */
	public TextStyle.StyleType tagStateOf(ToolbarItem tagItem) {
		if (tagItem.transientHidden)
			return TextStyle.StyleType.tsMixed;

		if (tagItem.hasSettings)
			return TextStyle.StyleType.tsChecked;

		return TextStyle.StyleType.tsNormal;
	}

	@Override
	public boolean canExitOnBack() {
		return false;
	}

	/**
	 * The ids -1 to -4 match the branches of loadPredefinedGroup; calling this twice would list
	 * each group twice.
	 */
	public void initDefaultGroups() {
		defaultGroups.add(new DefaultGroup(AppSettings.getResourceString(R.string.defaultGroup_general), -1));
		defaultGroups.add(new DefaultGroup(AppSettings.getResourceString(R.string.defaultGroup_outdoorPhotography), -2));
		defaultGroups.add(new DefaultGroup(AppSettings.getResourceString(R.string.defaultGroup_portraitPhotography), -3));
		defaultGroups.add(new DefaultGroup(AppSettings.getResourceString(R.string.defaultGroup_weddingPhotography), -4));
	}

	/**
	 * New tags come first so they appear at the top of the all-tags pane; each entry is built with
	 * the TextStyle(TextStyle) constructor.
	 */
	public ArrayList<TextStyle> getAllTagItems() {
		ArrayList<TextStyle> result = new ArrayList<>();

		// Newly created tags first, then existing tags
		for (TextStyle t : newTags) {
			TextStyle copy = new TextStyle(t);
			result.add(copy);
		}
		for (TextStyle t : allTags) {
			TextStyle copy = new TextStyle(t);
			result.add(copy);
		}

		return result;
	}

	/**
	 * Exact, case-sensitive match, checking stored tags before new ones; null when neither list
	 * has the name.
	 */
	public TextStyle findTagByName(String name) {
		for (TextStyle tag : allTags) {
			if (tag.name.equals(name))
				return tag;
		}
		for (TextStyle tag : newTags) {
			if (tag.name.equals(name))
				return tag;
		}
		return null;
	}

	/**
	 * Returns null for an id outside -1 to -4.
	 */
	public ArrayList<TextStyle> loadPredefinedGroup(int groupId) {
		String[] predefinedTags = null;

		if (groupId == -2) {
			predefinedTags = new String[] {
					AppSettings.getResourceString(R.string.defaultGroup_landscape),
					AppSettings.getResourceString(R.string.defaultGroup_macro),
					AppSettings.getResourceString(R.string.defaultGroup_flowersAndPlants),
					AppSettings.getResourceString(R.string.defaultGroup_spring),
					AppSettings.getResourceString(R.string.defaultGroup_summer),
					AppSettings.getResourceString(R.string.defaultGroup_fall),
					AppSettings.getResourceString(R.string.defaultGroup_winter),
					AppSettings.getResourceString(R.string.defaultGroup_wildlife),
					AppSettings.getResourceString(R.string.defaultGroup_people) };
		} else if (groupId == -3) {
			predefinedTags = new String[] {
					AppSettings.getResourceString(R.string.defaultGroup_outdoor),
					AppSettings.getResourceString(R.string.defaultGroup_candid),
					AppSettings.getResourceString(R.string.defaultGroup_fashion),
					AppSettings.getResourceString(R.string.defaultGroup_pets),
					AppSettings.getResourceString(R.string.defaultGroup_headshots),
					AppSettings.getResourceString(R.string.defaultGroup_individuals),
					AppSettings.getResourceString(R.string.defaultGroup_kids),
					AppSettings.getResourceString(R.string.defaultGroup_babies),
					AppSettings.getResourceString(R.string.defaultGroup_families) };
		} else if (groupId == -4) {
			predefinedTags = new String[] {
					AppSettings.getResourceString(R.string.defaultGroup_bride),
					AppSettings.getResourceString(R.string.defaultGroup_groom),
					AppSettings.getResourceString(R.string.defaultGroup_candid),
					AppSettings.getResourceString(R.string.defaultGroup_weddingParty),
					AppSettings.getResourceString(R.string.defaultGroup_family),
					AppSettings.getResourceString(R.string.defaultGroup_blackAndWhite),
					AppSettings.getResourceString(R.string.defaultGroup_preCeremony),
					AppSettings.getResourceString(R.string.defaultGroup_ceremony),
					AppSettings.getResourceString(R.string.defaultGroup_reception) };
		} else if (groupId == -1) {
			predefinedTags = new String[] {
					AppSettings.getResourceString(R.string.defaultGroup_animals),
					AppSettings.getResourceString(R.string.defaultGroup_artistic),
					AppSettings.getResourceString(R.string.defaultGroup_family),
					AppSettings.getResourceString(R.string.defaultGroup_food),
					AppSettings.getResourceString(R.string.defaultGroup_friends),
					AppSettings.getResourceString(R.string.defaultGroup_fun),
					AppSettings.getResourceString(R.string.defaultGroup_happy),
					AppSettings.getResourceString(R.string.defaultGroup_holiday),
					AppSettings.getResourceString(R.string.defaultGroup_kids),
					AppSettings.getResourceString(R.string.defaultGroup_me),
					AppSettings.getResourceString(R.string.defaultGroup_mobile),
					AppSettings.getResourceString(R.string.defaultGroup_music),
					AppSettings.getResourceString(R.string.defaultGroup_nature),
					AppSettings.getResourceString(R.string.defaultGroup_people),
					AppSettings.getResourceString(R.string.defaultGroup_places),
					AppSettings.getResourceString(R.string.defaultGroup_professional),
					AppSettings.getResourceString(R.string.defaultGroup_sports),
					AppSettings.getResourceString(R.string.defaultGroup_travel),
					AppSettings.getResourceString(R.string.defaultGroup_work) };
		}

		if (predefinedTags == null)
			return null;

		ArrayList<TextStyle> result = new ArrayList<>();

		for (String tagName : predefinedTags) {
			TextStyle existingTag = findTagByName(tagName);

			// A name that is not yet a tag gets a fresh negative id each time the group is loaded;
			// once the user checks it, the click handler adds it to newTags and later loads find
			// it by name.
			if (existingTag == null) {
				TextStyle newTag = new TextStyle(nextNewTagId--, tagName);
				result.add(newTag);
				newTag.isNew = true;
				newTag.isCurrent = false;
				newTag.allowMixed = false;
				newTag.style = TextStyle.StyleType.tsNormal;
			} else {
				result.add(new TextStyle(existingTag));
			}
		}

		return result;
	}

	/**
	 * Returns null when no predefined group has the id.
	 */
	public String getDefaultGroupName(int id) {
		for (DefaultGroup defaultGroup : defaultGroups) {
			if (defaultGroup.id == id)
				return defaultGroup.name;
		}

		return null;
	}

	/**
	 * Name and negative id of a predefined tag group listed in the group menu.
	 */
	class DefaultGroup {
		String name;
		int id;

		public DefaultGroup(String name, int id) {
			this.name = name;
			this.id = id;
		}
	}
}
