/*
 * Shows a dialog for picking a sort field and a direction, with optional sections for date group
 * headers, an only-this-folder checkbox and pinned folders. The constructor stores the offered
 * SortOption values, the current SortMode and three flags. onCreate sets the layout, hides the
 * radios for options not offered, checks the radio for the current mode and wires both direction
 * buttons to onClick. A click first writes the header and pinned-folder settings into AppSettings.
 * It then maps the checked radio and the pressed button to a SortMode, passes that mode to the
 * owning context if it is an OnImagesLoadedListener, and dismisses the dialog. setSortMode and
 * setSortType let the owner change the mode shown after creation.
 */
package com.evsario.photo;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;

import com.evsario.photo.AppSettings.SortMode;

import java.util.ArrayList;
import java.util.Iterator;

import listeners.OnImagesLoadedListener;

public class SortDialog extends Dialog implements View.OnClickListener {
    /**
     * Values a caller offers through availableSorts. hideUnavailableSortOptions hides the radio of
     * each value that is missing, except ssNumViews, whose radio is hidden every time.
     */
    public enum SortOption {
        ssName,
        ssDateTaken,
        ssDateModified,
        ssDateTakenDateModified,
        ssNumViews,
        ssNumImages,
        ssRating,
        ssFileSize,
        ssCustomSort,
        ssFullPathSort
    }

    /**
     * The spinner shows toString, so the label is what appears. The value is the number stored in
     * AppSettings.dateGroupHeaderType.
     */
    public class DateHeaderOption {
        String label;
        int value;

        public DateHeaderOption(String l, int v) {
            label = l;
            value = v;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    Context context;
    /**
     * Taken from the ascending button as inflated, before any underline is added.
     * defaultPaintFlags is the base that setSortMode adds the underline flag to, and also
     * restores.
     */
    int defaultPaintFlags;
    int defaultTextColor;
    /**
     * SortOption values offered by the caller. Only membership matters, and it is tested with
     * indexOf.
     */
    private ArrayList availableSorts = new ArrayList();
    /**
     * The mode that the radios and underline reflect. It is changed by setSortType and
     * setSortMode, not by clicking a radio.
     */
    private SortMode currentSort;
    Button descendingButton;
    Button ascendingButton;
    /**
     * These flags choose which optional sections appear, and onClick writes back only the settings
     * of the sections that were shown.
     */
    boolean showHeaders = false;
    boolean showOnlyThisFolder = false;
    boolean showPinnedFolders = false;

    /**
     * Stores the arguments only. Every view is looked up in onCreate, after the layout is set.
     */
    public SortDialog(Context context, ArrayList availableSorts, SortMode currentSort, boolean showHeaders,
            boolean showOnlyThisFolder, boolean showPinnedFolders) {
        super(context);
        this.context = context;
        this.availableSorts = availableSorts;
        this.currentSort = currentSort;
        this.showHeaders = showHeaders;
        this.showOnlyThisFolder = showOnlyThisFolder;
        this.showPinnedFolders = showPinnedFolders;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The content must be set before any findViewById below, including the lookups inside
        // hideUnavailableSortOptions and checkCurrentSortOption.
        setContentView((int) R.layout.sort_dialog);
        setTitle((int) R.string.general_sortBy);
        hideUnavailableSortOptions();
        checkCurrentSortOption();
        // The buttons are assigned only here, so setSortMode, which writes their paint flags, can
        // run only after onCreate.
        this.ascendingButton = (Button) findViewById(R.id.ascendingButton);
        this.ascendingButton.setOnClickListener(this);
        this.descendingButton = (Button) findViewById(R.id.descendingButton);
        this.descendingButton.setOnClickListener(this);
        this.defaultTextColor = this.ascendingButton.getTextColors().getDefaultColor();
        this.defaultPaintFlags = this.ascendingButton.getPaintFlags();
        CheckBox showHeadersCheckBox = (CheckBox) findViewById(R.id.showHeadersCheckBox);
        Spinner dateHeaderTypesSpinner = (Spinner) findViewById(R.id.dateHeaderTypesSpinner);
        LinearLayout showHeadersLayout = (LinearLayout) findViewById(R.id.showHeadersLayout);
        if (this.showHeaders) {
            showHeadersCheckBox.setChecked(AppSettings.showHeaders);
            ArrayList options = new ArrayList();
            options.add(new DateHeaderOption(AppSettings.getResourceString(R.string.sortDialog_groupByDay), 1));
            options.add(new DateHeaderOption(AppSettings.getResourceString(R.string.sortDialog_groupByWeek), 2));
            options.add(new DateHeaderOption(AppSettings.getResourceString(R.string.sortDialog_groupByMonth), 3));
            options.add(new DateHeaderOption(AppSettings.getResourceString(R.string.sortDialog_groupByYear), 4));
            options.add(new DateHeaderOption(AppSettings.getResourceString(R.string.sortDialog_groupMixed), 5));
            // Counts options until one matches the stored type. Example: a stored type of 3 passes
            // values 1 and 2 and stops at index 2, the month option.
            int selectedIndex = 0;
            Iterator it = options.iterator();
            while (it.hasNext() && ((DateHeaderOption) it.next()).value != AppSettings.dateGroupHeaderType) {
                selectedIndex++;
            }
            // A stored value that matches no option (0 until the first choice is saved) shows the first.
            if (selectedIndex == options.size())
                selectedIndex = 0;
            ArrayAdapter<DateHeaderOption> adapter = new ArrayAdapter(this.context,
                    17367048, options);
            adapter.setDropDownViewResource(17367049);
            dateHeaderTypesSpinner.setAdapter(adapter);
            dateHeaderTypesSpinner.setSelection(selectedIndex);
            // Sets the spinner's first visibility from the radio that checkCurrentSortOption
            // checked above.
            updateDateHeaderSpinnerVisibility();
        } else {
            showHeadersLayout.setVisibility(View.GONE);
        }
        // The checkbox is still read in applyAscending and applyDescending while its layout is
        // hidden.
        if (!this.showOnlyThisFolder) {
            ((LinearLayout) findViewById(R.id.onlyThisFolderLayout)).setVisibility(View.GONE);
        }
        LinearLayout pinnedFoldersLayout = (LinearLayout) findViewById(R.id.customSortPinnedFoldersLayout);
        CheckBox pinnedFoldersCheckbox = (CheckBox) findViewById(R.id.customSortPinnedFoldersCheckBox);
        if (this.showPinnedFolders) {
            pinnedFoldersCheckbox.setChecked(AppSettings.customSortPinnedFolders);
        } else {
            pinnedFoldersLayout.setVisibility(View.GONE);
        }
        ((RadioGroup) findViewById(R.id.sortRadioGroup)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            // Keeps the spinner in step with the chosen field as the user switches radios.
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                SortDialog.this.updateDateHeaderSpinnerVisibility();
            }
        });
    }

    /**
     * Hides each radio whose SortOption is not offered. The view-count radio is hidden whatever
     * the list holds, and an empty list hides every radio.
     */
    private void hideUnavailableSortOptions() {
        if (this.availableSorts.indexOf(SortOption.ssName) == -1) {
            ((RadioButton) findViewById(R.id.sortByNameRadio)).setVisibility(View.GONE);
        }
        if (this.availableSorts.indexOf(SortOption.ssDateTaken) == -1) {
            ((RadioButton) findViewById(R.id.sortByDateTakenRadio)).setVisibility(View.GONE);
        }
        if (this.availableSorts.indexOf(SortOption.ssDateTakenDateModified) == -1) {
            ((RadioButton) findViewById(R.id.sortByDateTakenDateModifiedRadio)).setVisibility(View.GONE);
        }
        if (this.availableSorts.indexOf(SortOption.ssDateModified) == -1) {
            ((RadioButton) findViewById(R.id.sortByDateModifiedRadio)).setVisibility(View.GONE);
        }
        ((RadioButton) findViewById(R.id.sortByNumViewsRadio)).setVisibility(View.GONE);
        if (this.availableSorts.indexOf(SortOption.ssNumImages) == -1) {
            ((RadioButton) findViewById(R.id.sortByNumImagesRadio)).setVisibility(View.GONE);
        }
        if (this.availableSorts.indexOf(SortOption.ssRating) == -1) {
            ((RadioButton) findViewById(R.id.sortByRatingRadio)).setVisibility(View.GONE);
        }
        if (this.availableSorts.indexOf(SortOption.ssFileSize) == -1) {
            ((RadioButton) findViewById(R.id.sortByFileSizeRadio)).setVisibility(View.GONE);
        }
        if (this.availableSorts.indexOf(SortOption.ssCustomSort) == -1) {
            ((RadioButton) findViewById(R.id.sortCustomRadio)).setVisibility(View.GONE);
        }
        if (this.availableSorts.indexOf(SortOption.ssFullPathSort) == -1) {
            ((RadioButton) findViewById(R.id.sortFullPathRadio)).setVisibility(View.GONE);
        }
    }

    /**
     * Changes the sort shown as current, e.g. before the dialog is shown again for another list.
     */
    public void setSortType(SortMode sortMode) {
        this.currentSort = sortMode;
        if (findViewById(R.id.sortByNameRadio) != null) {
            checkCurrentSortOption();
        }
    }

    /**
     * Each mode belongs to at most one ascending/descending pair, so at most one branch sets
     * radioButton. A mode in no pair leaves every radio as it was.
     */
    private void checkCurrentSortOption() {
        RadioButton radioButton = null;
        if (this.currentSort == SortMode.sbNameDescending || this.currentSort == SortMode.sbNameAscending) {
            radioButton = (RadioButton) findViewById(R.id.sortByNameRadio);
        }
        if (this.currentSort == SortMode.sbExifPhotoTakenDateDescending
                || this.currentSort == SortMode.sbExifPhotoTakenDateAscending) {
            radioButton = (RadioButton) findViewById(R.id.sortByDateTakenRadio);
        }
        if (this.currentSort == SortMode.sbLastModifiedDateDescending
                || this.currentSort == SortMode.sbLastModifiedDateAscending) {
            radioButton = (RadioButton) findViewById(R.id.sortByDateModifiedRadio);
        }
        if (this.currentSort == SortMode.sbExifPhotoTakenDateModifiedDateDescending
                || this.currentSort == SortMode.sbExifPhotoTakenDateModifiedDateAscending) {
            radioButton = (RadioButton) findViewById(R.id.sortByDateTakenDateModifiedRadio);
        }
        if (this.currentSort == SortMode.sbNumberOfViewsDescending
                || this.currentSort == SortMode.sbNumberOfViewsAscending) {
            radioButton = (RadioButton) findViewById(R.id.sortByNumViewsRadio);
        }
        if (this.currentSort == SortMode.sbNumImagesDescending
                || this.currentSort == SortMode.sbNumImagesAscending) {
            radioButton = (RadioButton) findViewById(R.id.sortByNumImagesRadio);
        }
        if (this.currentSort == SortMode.sbRatingDescending || this.currentSort == SortMode.sbRatingAscending) {
            radioButton = (RadioButton) findViewById(R.id.sortByRatingRadio);
        }
        if (this.currentSort == SortMode.sbFileSizeDescending || this.currentSort == SortMode.sbFileSizeAscending) {
            radioButton = (RadioButton) findViewById(R.id.sortByFileSizeRadio);
        }
        if (this.currentSort == SortMode.sbCustomSortDescending || this.currentSort == SortMode.sbCustomSortAscending) {
            radioButton = (RadioButton) findViewById(R.id.sortCustomRadio);
        }
        if (this.currentSort == SortMode.sbFullPathDescending || this.currentSort == SortMode.sbFullPathAscending) {
            radioButton = (RadioButton) findViewById(R.id.sortFullPathRadio);
        }
        if (radioButton != null) {
            radioButton.setChecked(true);
        }
    }

    /**
     * True only for the ten ascending modes listed. Every other mode, including each descending
     * one, makes setSortMode underline the descending button.
     */
    public boolean isAscending() {
        return this.currentSort == SortMode.sbNameAscending || this.currentSort == SortMode.sbExifPhotoTakenDateAscending
                || this.currentSort == SortMode.sbLastModifiedDateAscending
                || this.currentSort == SortMode.sbExifPhotoTakenDateModifiedDateAscending
                || this.currentSort == SortMode.sbNumberOfViewsAscending
                || this.currentSort == SortMode.sbNumImagesAscending || this.currentSort == SortMode.sbRatingAscending
                || this.currentSort == SortMode.sbFileSizeAscending
                || this.currentSort == SortMode.sbCustomSortAscending
                || this.currentSort == SortMode.sbFullPathAscending;
    }

    /**
     * Starts from name ascending, so with no radio checked the result is sbNameAscending. Each
     * later check overrides the earlier ones. Example: with the date-taken radio checked, the
     * result is sbExifPhotoTakenDateAscending.
     */
    public void applyAscending(View v) {
        SortMode newSort = SortMode.sbNameAscending;
        if (((RadioButton) findViewById(R.id.sortByNameRadio)).isChecked()) {
            newSort = SortMode.sbNameAscending;
        }
        if (((RadioButton) findViewById(R.id.sortByDateTakenRadio)).isChecked()) {
            newSort = SortMode.sbExifPhotoTakenDateAscending;
        }
        if (((RadioButton) findViewById(R.id.sortByDateModifiedRadio)).isChecked()) {
            newSort = SortMode.sbLastModifiedDateAscending;
        }
        if (((RadioButton) findViewById(R.id.sortByDateTakenDateModifiedRadio)).isChecked()) {
            newSort = SortMode.sbExifPhotoTakenDateModifiedDateAscending;
        }
        if (((RadioButton) findViewById(R.id.sortByNumViewsRadio)).isChecked()) {
            newSort = SortMode.sbNumberOfViewsAscending;
        }
        if (((RadioButton) findViewById(R.id.sortByNumImagesRadio)).isChecked()) {
            newSort = SortMode.sbNumImagesAscending;
        }
        if (((RadioButton) findViewById(R.id.sortByRatingRadio)).isChecked()) {
            newSort = SortMode.sbRatingAscending;
        }
        if (((RadioButton) findViewById(R.id.sortByFileSizeRadio)).isChecked()) {
            newSort = SortMode.sbFileSizeAscending;
        }
        if (((RadioButton) findViewById(R.id.sortCustomRadio)).isChecked()) {
            newSort = SortMode.sbCustomSortAscending;
        }
        if (((RadioButton) findViewById(R.id.sortFullPathRadio)).isChecked()) {
            newSort = SortMode.sbFullPathAscending;
        }
        // When the context is not an OnImagesLoadedListener, the choice is passed nowhere. The
        // second argument is the only-this-folder checkbox state.
        if (this.context instanceof OnImagesLoadedListener) {
            ((OnImagesLoadedListener) this.context)
                    .onSortOrderChanged(newSort, ((CheckBox) findViewById(R.id.onlyThisFolderCheckBox)).isChecked());
        }
    }

    /**
     * Same mapping as applyAscending but to descending modes. With no radio checked, the result is
     * sbNameDescending.
     */
    public void applyDescending(View v) {
        SortMode newSort = SortMode.sbNameDescending;
        if (((RadioButton) findViewById(R.id.sortByNameRadio)).isChecked()) {
            newSort = SortMode.sbNameDescending;
        }
        if (((RadioButton) findViewById(R.id.sortByDateTakenRadio)).isChecked()) {
            newSort = SortMode.sbExifPhotoTakenDateDescending;
        }
        if (((RadioButton) findViewById(R.id.sortByDateModifiedRadio)).isChecked()) {
            newSort = SortMode.sbLastModifiedDateDescending;
        }
        if (((RadioButton) findViewById(R.id.sortByDateTakenDateModifiedRadio)).isChecked()) {
            newSort = SortMode.sbExifPhotoTakenDateModifiedDateDescending;
        }
        if (((RadioButton) findViewById(R.id.sortByNumViewsRadio)).isChecked()) {
            newSort = SortMode.sbNumberOfViewsDescending;
        }
        if (((RadioButton) findViewById(R.id.sortByNumImagesRadio)).isChecked()) {
            newSort = SortMode.sbNumImagesDescending;
        }
        if (((RadioButton) findViewById(R.id.sortByRatingRadio)).isChecked()) {
            newSort = SortMode.sbRatingDescending;
        }
        if (((RadioButton) findViewById(R.id.sortByFileSizeRadio)).isChecked()) {
            newSort = SortMode.sbFileSizeDescending;
        }
        if (((RadioButton) findViewById(R.id.sortCustomRadio)).isChecked()) {
            newSort = SortMode.sbCustomSortDescending;
        }
        if (((RadioButton) findViewById(R.id.sortFullPathRadio)).isChecked()) {
            newSort = SortMode.sbFullPathDescending;
        }
        if (this.context instanceof OnImagesLoadedListener) {
            ((OnImagesLoadedListener) this.context)
                    .onSortOrderChanged(newSort, ((CheckBox) findViewById(R.id.onlyThisFolderCheckBox)).isChecked());
        }
    }

    /**
     * Example: sbRatingDescending is not ascending, so the descending button gets the underline,
     * the ascending button is reset to its saved flags, and the rating radio is checked.
     */
    public void setSortMode(SortMode sortMode) {
        this.currentSort = sortMode;
        // underline (paint flag 8) the button matching the current direction
        if (isAscending()) {
            this.ascendingButton.setPaintFlags(this.defaultPaintFlags | 8);
            this.descendingButton.setPaintFlags(this.defaultPaintFlags);
        } else {
            this.descendingButton.setPaintFlags(this.defaultPaintFlags | 8);
            this.ascendingButton.setPaintFlags(this.defaultPaintFlags);
        }
        checkCurrentSortOption();
    }

    /**
     * Shows the header-type spinner only while one of the three date sorts is checked. INVISIBLE
     * rather than GONE keeps the spinner's space, so the layout doesn't shift as the radios
     * change.
     */
    public void updateDateHeaderSpinnerVisibility() {
        Spinner dateHeaderTypesSpinner = (Spinner) findViewById(R.id.dateHeaderTypesSpinner);
        RadioButton dateTakenRadio = (RadioButton) findViewById(R.id.sortByDateTakenRadio);
        RadioButton dateModifiedRadio = (RadioButton) findViewById(R.id.sortByDateModifiedRadio);
        RadioButton dateTakenDateModifiedRadio = (RadioButton) findViewById(R.id.sortByDateTakenDateModifiedRadio);
        if (dateTakenRadio.isChecked() || dateModifiedRadio.isChecked() || dateTakenDateModifiedRadio.isChecked()) {
            dateHeaderTypesSpinner.setVisibility(View.VISIBLE);
        } else {
            dateHeaderTypesSpinner.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        // The settings are stored before the sort is applied, so they are already in AppSettings
        // when onSortOrderChanged runs.
        if (this.showPinnedFolders) {
            AppSettings.customSortPinnedFolders = ((CheckBox) findViewById(R.id.customSortPinnedFoldersCheckBox)).isChecked();
        }
        if (this.showHeaders) {
            AppSettings.showHeaders = ((CheckBox) findViewById(R.id.showHeadersCheckBox)).isChecked();
            // Stores the selected option's value, 1 to 5, which onCreate matches back to a spinner
            // position the next time the dialog is built.
            AppSettings.dateGroupHeaderType = ((DateHeaderOption) ((Spinner) findViewById(R.id.dateHeaderTypesSpinner))
                    .getSelectedItem()).value;
            // Persists through BrightnessHelper only when the header section is shown.
            BrightnessHelper.saveAllSettings(this.context);
        }
        // Any other view passed here only updates the settings above and neither applies a sort
        // nor closes the dialog.
        if (v == this.ascendingButton) {
            applyAscending(v);
            dismiss();
        }
        if (v == this.descendingButton) {
            applyDescending(v);
            dismiss();
        }
    }
}
