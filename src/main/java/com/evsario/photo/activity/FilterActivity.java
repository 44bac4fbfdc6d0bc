/*
 * Edits the shared filter in AppSettings.cameraSettings: a name, six rating slots, selected tags,
 * a favorite state and a set of file extensions. onCreate builds the views, extension chips and
 * tag suggestions, then loadFilter copies the stored filter onto them. Tags move from the
 * suggestion group into selectedTags on click, and clicking a selected tag removes it. Confirm
 * writes the views back through saveFilter, calls Utils.onFilterChanged, returns result -1 and
 * finishes. Reset clears only the screen, so the stored filter changes only on confirm.
 */
package com.evsario.photo.activity;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.evsario.photo.AppSettings;
import com.evsario.photo.ThumbnailFactory;
import com.evsario.photo.R;
import com.evsario.photo.TagGroupView;
import com.evsario.photo.TextStyle;
import com.evsario.photo.Utils;
import com.evsario.photo.view.FavoriteFilterView;
import com.evsario.photo.view.RatingFilterView;

import java.util.ArrayList;

import app.zaltedex.ExtensionTypeCondition;

public class FilterActivity extends NavigationDrawerBaseActivity {
	/**
	 * Shows selectedTags; it is re-set after every change to that list.
	 */
	TagGroupView filteredTagsGroupView;
	/**
	 * Holds one chip per ExtensionTypeCondition entry; its chip styles are the extension selection
	 * itself.
	 */
	TagGroupView extensionsGroupView;

	/**
	 * Shows the suggestions built by loadTagSuggestions.
	 */
	TagGroupView searchedTagsGroupView;

	EditText nameEditText;
	EditText tagsEditText;

	RatingFilterView ratingFilterView;
	FavoriteFilterView favoriteFilterView;

	/**
	 * Working copy of the tag filter; entries have code 0 and checked style, and addTag and
	 * addTagFromInput skip names already present.
	 */
	ArrayList<TextStyle> selectedTags = new ArrayList<>();

	// Cycles the tag through its states; tri-state tags also pass through the mixed state.
	private static void toggleTagState(TagGroupView tagGroupView, TextStyle tagStyle) {
		// Tri-state trace: normal goes to the last branch and becomes mixed, mixed becomes
		// checked, checked becomes normal. A two-state tag just flips between checked and normal.
		if (tagStyle.allowMixed) {
			if (tagStyle.style == TextStyle.StyleType.tsMixed) {
				tagStyle.setStyle(TextStyle.StyleType.tsChecked);
			} else if (tagStyle.style == TextStyle.StyleType.tsChecked) {
				tagStyle.setStyle(TextStyle.StyleType.tsNormal);
			} else {
				tagStyle.setStyle(TextStyle.StyleType.tsMixed);
			}
		} else {
			if (tagStyle.style == TextStyle.StyleType.tsChecked) {
				tagStyle.setStyle(TextStyle.StyleType.tsNormal);
			} else {
				tagStyle.setStyle(TextStyle.StyleType.tsChecked);
			}
		}

		// The style is changed in place on the group's own object, so a redraw is needed to show
		// it.
		tagGroupView.invalidate();
	}

	private void addTag(TextStyle tagStyle) {
		// A new checked TextStyle is created instead of reusing the clicked suggestion, so the
		// suggestion chip keeps its own style.
		if (containsTag(tagStyle.name))
			return;
		
		TextStyle ts = new TextStyle(0, tagStyle.name);
		ts.setStyle(TextStyle.StyleType.tsChecked);
		selectedTags.add(ts);
		filteredTagsGroupView.setTags(selectedTags);
	}

	private void removeTag(TextStyle tagStyle) {
		selectedTags.remove(tagStyle);
		filteredTagsGroupView.setTags(selectedTags);
	}

	private void addTagFromInput(EditText tagEditText, View v) {
		// Empty input does nothing; a duplicate returns before the field is cleared, so the typed
		// text stays.
		if (tagEditText.getText() == null || tagEditText.getText().toString().equals(""))
			return;
		if (containsTag(tagEditText.getText().toString()))
			return;
		
		TextStyle ts = new TextStyle(0, tagEditText.getText().toString());
		ts.setStyle(TextStyle.StyleType.tsChecked);
		selectedTags.add(ts);
		filteredTagsGroupView.setTags(selectedTags);
		// Clearing the field fires afterTextChanged, so the suggestions fall back to the recent
		// tags.
		tagEditText.setText("");
	}

	private void setupExtensionClicks(TagGroupView extensionsTagGroupView) {
		extensionsTagGroupView.setOnTagClickListener(tagStyle -> {
			toggleTagState(extensionsTagGroupView, tagStyle);
		});
	}

	@Override
	public void onPrepareSearchMenu(Menu menu) {
		// Both icons are built at runtime from raw SVG; each item is looked up separately and
		// skipped if the menu lacks it.
		MenuItem confirmItem = menu.findItem(R.id.resetFilterMenuItem);
		if (confirmItem != null) {
			confirmItem.setIcon(ThumbnailFactory.createIcon(FilterActivity.this, R.raw.svg_reset));
		}

		confirmItem = menu.findItem(R.id.confirmMenuItem);
		if (confirmItem != null) {
			confirmItem.setIcon(ThumbnailFactory.createIcon(FilterActivity.this, R.raw.svg_check_bold));
		}
	}

	@Override
	public int getLayoutResId() {
		return R.layout.filter_activity;
	}

	/**
	 * Exact, case-sensitive comparison on the tag name, scanned linearly.
	 */
	boolean containsTag(String t) {
		for (TextStyle tt : selectedTags) {
			if (tt.name.equals(t))
				return true;
		}

		return false;
	}

	void loadFilter() {
		nameEditText.setText(AppSettings.cameraSettings.filterName);

		// Copies indices 0 to 5 one by one.
		for (int i = 0; i < 6; i++) {
			ratingFilterView.ratings[i] = AppSettings.cameraSettings.ratings[i];
			ratingFilterView.invalidate();
		}

		selectedTags.clear();
		// Stored names are rebuilt as checked TextStyle objects with code 0.
		for (String t : (ArrayList<String>) AppSettings.cameraSettings.tags) {
			TextStyle ts = new TextStyle(0, t);
			ts.setStyle(TextStyle.StyleType.tsChecked);
			selectedTags.add(ts);
		}
		filteredTagsGroupView.setTags(selectedTags);

		favoriteFilterView.setState(AppSettings.cameraSettings.favorite);

		// Compares the dot-less chip name, the same form saveFilter stores, and only marks matches
		// checked.
		for (TextStyle ts : (ArrayList<TextStyle>) extensionsGroupView.getTags()) {
			if (AppSettings.cameraSettings.extensions.contains(ts.name)) {
				ts.style = TextStyle.StyleType.tsChecked;
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must run before loadFilter, which reads these views and the chips that bindViews
		// creates.
		bindViews();
		loadFilter();

		setTitle(AppSettings.getResourceString(R.string.filterActivity_title));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.filter_activity_menu, menu);
		onPrepareSearchMenu(menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Rebuilding the extension chips gives fresh TextStyle objects, discarding any earlier
		// checked or mixed states.
		if (item.getItemId() == R.id.resetFilterMenuItem) {
			tagsEditText.setText("");
			nameEditText.setText("");
			selectedTags.clear();
			filteredTagsGroupView.setTags(selectedTags);
			loadExtensionTags();
			ratingFilterView.reset();
			favoriteFilterView.setState(FavoriteFilterView.FilterState.NOT_INITIALIZED);
		} else if (item.getItemId() == android.R.id.home) {
			finish();
		} else if (item.getItemId() == R.id.confirmMenuItem) {
			saveFilter();
			Utils.onFilterChanged();
			// -1 is the value of Activity.RESULT_OK.
			setResult(-1);
			finish();
		}
		// Reports every item as handled, including unmatched ones.
		return true;
	}

	@Override
	public boolean hasDrawer() {
		return false;
	}

	/**
	 * Tags and extensions are cleared first so the stored lists mirror the screen exactly.
	 */
	void saveFilter() {
		// name
		AppSettings.cameraSettings.filterName = nameEditText.getText().toString();

		// tags
		AppSettings.cameraSettings.tags.clear();
		for (TextStyle t : selectedTags)
			AppSettings.cameraSettings.tags.add(t.name);

		// favorites
		AppSettings.cameraSettings.favorite = favoriteFilterView.getState();

		// rating
		for (int i = 0; i < 6; i++)
			AppSettings.cameraSettings.ratings[i] = ratingFilterView.ratings[i];

		// extensions
		AppSettings.cameraSettings.extensions.clear();
		// Only fully checked chips are stored; normal and mixed ones are dropped.
		for (TextStyle ts : (ArrayList<TextStyle>) extensionsGroupView.getTags()) {
			if (ts.style == TextStyle.StyleType.tsChecked) {
				AppSettings.cameraSettings.extensions.add(ts.name);
			}
		}

		AppSettings.cameraSettings.favorite = favoriteFilterView.getState();

	}

	void loadExtensionTags() {
		// Each entry's code becomes the TextStyle's first argument.
		ArrayList extensionTypes = new ArrayList();
		// extensions are stored with a leading dot, which is not shown
		for (ExtensionTypeCondition.ExtensionEntry extensionType : (ArrayList<ExtensionTypeCondition.ExtensionEntry>) ExtensionTypeCondition.extensionTypes)
			extensionTypes.add(new TextStyle(extensionType.code, extensionType.extension.substring(1)));
		extensionsGroupView.setTags(extensionTypes);
	}

	void bindViews() {
		filteredTagsGroupView = findViewById(R.id.filteredTagsTagGroupView);
		extensionsGroupView = findViewById(R.id.extensionsTagGroupView);
		searchedTagsGroupView = findViewById(R.id.searchedTagsTagGroupView);
		nameEditText = findViewById(R.id.nameEditText);
		tagsEditText = findViewById(R.id.tagsEditText);
		ratingFilterView = findViewById(R.id.ratingBar);
		favoriteFilterView = findViewById(R.id.favoriteFilterView);

		loadExtensionTags();
		setupExtensionClicks(extensionsGroupView);

		// Same view as tagsEditText, held in a final local for the listeners below.
		final EditText tagEditText = findViewById(R.id.tagsEditText);
		tagEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Every edit reloads the suggestions.
				loadTagSuggestions(s.toString());
			}
		});

		// Initial fill uses the empty filter, that is the recent tags.
		loadTagSuggestions("");

		searchedTagsGroupView.setOnTagClickListener(tagStyle -> {
			addTag(tagStyle);
		});

		filteredTagsGroupView.setOnTagClickListener(tagStyle -> {
			removeTag(tagStyle);
		});

		// Alpha comes from one theme attribute and RGB from another: alpha data 128 with color
		// 0xFF336699 gives 0x80336699.
		TypedValue iconColorStyle = new TypedValue();
		getTheme().resolveAttribute(R.attr.tagsIconsColor, iconColorStyle, true);
		TypedValue iconAlphaStyle = new TypedValue();
		getTheme().resolveAttribute(R.attr.filterActivityIconsAlpha, iconAlphaStyle, true);
		int color = Color.argb(iconAlphaStyle.data, Color.red(iconColorStyle.data), Color.green(iconColorStyle.data), Color.blue(iconColorStyle.data));
		BitmapDrawable d = ThumbnailFactory.createTintedIcon(AppSettings.appContext, R.raw.svg_add, color);

		ImageButton addTagImageView = findViewById(R.id.addTagImageView);
		addTagImageView.setImageDrawable(d);
		addTagImageView.setOnClickListener(v -> {
			addTagFromInput(tagEditText, v);
		});

		Button invertExtensionsButton = findViewById(R.id.invertExtensionsButton);
		invertExtensionsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				for (TextStyle ts : (ArrayList<TextStyle>) extensionsGroupView.getTags()) {
					if (ts.style == TextStyle.StyleType.tsChecked) {
						// Checked becomes normal; normal and mixed both become checked.
						ts.style = TextStyle.StyleType.tsNormal;
					} else {
						ts.style = TextStyle.StyleType.tsChecked;
					}
				}

				extensionsGroupView.invalidate();
			}
		});
	}

	void loadTagSuggestions(String tagFilter) {
		// Doubling single quotes keeps an apostrophe inside the SQL string literal, so o'neil
		// becomes o''neil.
		tagFilter = tagFilter.replace("'", "''");
		ArrayList tags;

		// No filter lists the ten most recently used tags; otherwise up to twenty tags containing
		// the text.
		if (tagFilter == null || tagFilter.equals("")) {
			String query = "select Tag from Tag order by LastUsedDate desc LIMIT 10";
			tags = AppSettings.storageHelper.getTagsFromQuery(query);
		} else {
			String query = "select Tag from Tag where Tag like '%" + tagFilter + "%' limit 20";
			tags = AppSettings.storageHelper.getTagsFromQuery(query);
		}

		// Suggestions get code 0 and the default style.
		ArrayList tgs = new ArrayList();
		for (String tag : (ArrayList<String>) tags)
			tgs.add(new TextStyle(0, tag));
		searchedTagsGroupView.setTags(tgs);
	}

}
