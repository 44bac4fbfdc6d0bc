/*
 * Lets the user edit one smart album filter rule, whose concrete class and widgets depend on the
 * type chosen in the item type spinner. onCreate fills every spinner from the lists in
 * AppState.sourceFolderHelper and loads a working criteria. It selects that criteria's type and
 * operator, then refreshCriteriaViews copies its fields into the widgets. The date dialog and the
 * folder, rating, extension and tag child activities write straight into the criteria field and
 * redraw it. onOKButtonClick reads the remaining widgets back into it. The criteria field is the
 * shared state; it is handed to the next instance across a configuration change through
 * onRetainCustomNonConfigurationInstance.
 */
package com.evsario.photo;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.evsario.photo.zaltedex.CriteriaCategory;
import com.evsario.photo.zaltedex.CriteriaOperator;
import com.evsario.photo.zaltedex.CriteriaType;
import com.evsario.photo.zaltedex.DateCriteria;
import com.evsario.photo.zaltedex.ExtensionCriteria;
import com.evsario.photo.zaltedex.ExtensionType;
import com.evsario.photo.zaltedex.FavoriteCriteria;
import com.evsario.photo.zaltedex.FileNameCriteria;
import com.evsario.photo.zaltedex.FloatNumberCriteria;
import com.evsario.photo.zaltedex.FolderCriteria;
import com.evsario.photo.zaltedex.GpsCriteria;
import com.evsario.photo.zaltedex.InLastOption;
import com.evsario.photo.zaltedex.IntegerNumberCriteria;
import com.evsario.photo.zaltedex.MediaTypeCriteria;
import com.evsario.photo.zaltedex.OrientationCriteria;
import com.evsario.photo.zaltedex.RatingCriteria;
import com.evsario.photo.zaltedex.ZalteDexCriteria;
import com.evsario.photo.zaltedex.TagCriteria;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Edits a single smart album criteria. The criteria field is a working copy whose concrete class
 * must match the type selected in itemTypeSpinner, because every case casts it to that class. OK
 * publishes the copy through AppState.albumHelper; Cancel discards it.
 */
public class EditZalteDexCriteriaActivity extends FragmentActivity {
    /**
     * Stays null when nothing was retained and AppState.albumHelper is null. onCreate then
     * restores no widgets.
     */
    ZalteDexCriteria criteria;

    /**
     * Handles the date picked for operator 6 and stores it in onDate. The calendar starts at the
     * current instant and only year, month and day are replaced, so the hour, minute and second
     * are those of the moment of picking. DatePicker and Calendar both count months from zero, so
     * monthOfYear is passed through unchanged.
     */
    private DatePickerDialog.OnDateSetListener dateOnListener = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            Calendar cal = new GregorianCalendar();
            cal.set(Calendar.YEAR, year);
            cal.set(Calendar.MONTH, monthOfYear);
            cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);

            ((DateCriteria) criteria).onDate = (cal.getTime());
            // Redraws the widgets so the exact date text view shows the value just stored.
            refreshCriteriaViews();
        }
    };

    /**
     * Same as dateOnListener, but for operator 7; it writes afterDate.
     */
    private DatePickerDialog.OnDateSetListener dateAfterListener = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            Calendar cal = new GregorianCalendar();
            cal.set(Calendar.YEAR, year);
            cal.set(Calendar.MONTH, monthOfYear);
            cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);

            ((DateCriteria) criteria).afterDate = (cal.getTime());
            refreshCriteriaViews();
        }
    };

    /**
     * Same as dateOnListener, but for operator 8; it writes beforeDate.
     */
    private DatePickerDialog.OnDateSetListener dateBeforeListener = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            Calendar cal = new GregorianCalendar();
            cal.set(Calendar.YEAR, year);
            cal.set(Calendar.MONTH, monthOfYear);
            cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);

            ((DateCriteria) criteria).beforeDate = (cal.getTime());
            refreshCriteriaViews();
        }
    };

    /**
     * Starts true. onCreate sets it to false before it selects spinner items for a loaded
     * criteria.
     */
    boolean selectionEnabled = true;

    /**
     * Reads the operator id live from the date operator spinner, whose items are the
     * CriteriaOperator objects from sourceFolderHelper.dateOperators. Both the dialog and the
     * refresh therefore follow the operator the user has chosen now, not the one stored in the
     * criteria.
     */
    private int getSelectedDateOperator() {
        Spinner spinner = (Spinner) findViewById(R.id.dateOperatorsSpinner);
        CriteriaOperator co = (CriteriaOperator) spinner.getSelectedItem();
        return co.id;
    }

    /**
     * Copies the working criteria into the widgets of the panel for the selected type. Widgets
     * that are only read back on OK, such as the operator spinners and the date operator, are not
     * touched here.
     */
    public final void refreshCriteriaViews() {
        CriteriaType ct = null;
        Spinner itemTypeSpinner = (Spinner) findViewById(R.id.itemTypeSpinner);
        ct = (CriteriaType) itemTypeSpinner.getSelectedItem();

        // The branch comes from the spinner's selected type, not from criteria.getType(). Each
        // branch casts criteria to that type's class, so the spinner and the object must agree
        // before this runs.
        switch (ct.type) {
            case FOLDER: {
                TextView tv = (TextView) findViewById(R.id.listOfFoldersTextView);
                tv.setText(StringJoiner.join(((FolderCriteria) criteria).folders, "\n"));
            }
            break;

            case DATE_TAKEN_DAILY:
            case DATE_TAKEN_MONTHLY: {
                TextView tv;
                DateCriteria dc = (DateCriteria) criteria;
                tv = (TextView) findViewById(R.id.exactDateTextView);

                DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(getApplicationContext());

                // Only the date belonging to the chosen operator is displayed. When that date is
                // null, the localized "undefined" text is shown instead. For operator 21, the
                // count and unit are restored instead.
                switch (getSelectedDateOperator()) {
                    case 6:
                        if (dc.onDate != null)
                            tv.setText(dateFormat.format(dc.onDate));
                        else
                            tv.setText(getResources().getString(R.string.editZalteDexCriteria_undefined));
                        break;
                    case 7:
                        if (dc.afterDate != null)
                            tv.setText(dateFormat.format(dc.afterDate));
                        else
                            tv.setText(getResources().getString(R.string.editZalteDexCriteria_undefined));
                        break;
                    case 8:
                        if (dc.beforeDate != null)
                            tv.setText(dateFormat.format(dc.beforeDate));
                        else
                            tv.setText(getResources().getString(R.string.editZalteDexCriteria_undefined));
                        break;
                    case 21: {
                        EditText et = (EditText) findViewById(R.id.inLastEditText);
                        et.setText(Integer.toString(dc.inLastCount));
                        Spinner inLastSpinner = (Spinner) findViewById(R.id.inLastSpinner);
                        // Maps the stored unit id back to a position in inLastOptions, the same
                        // list that backs inLastSpinner in onCreate.
                        inLastSpinner.setSelection(AppState.sourceFolderHelper.indexOfInLastOption(AppState.sourceFolderHelper.inLastOptions, dc.inLastUnit));
                    }
                    break;
                }
            }
            break;

            case ORIENTATION: {
                CheckBox portraitCheckBox = (CheckBox) findViewById(R.id.portraitCheckBox);
                CheckBox landscapeCheckBox = (CheckBox) findViewById(R.id.landscapeCheckBox);
                CheckBox squareCheckBox = (CheckBox) findViewById(R.id.squareCheckBox);

                // All three boxes are cleared first, so an orientation missing from the list ends
                // up unchecked rather than keeping an earlier state.
                portraitCheckBox.setChecked(false);
                landscapeCheckBox.setChecked(false);
                squareCheckBox.setChecked(false);

                OrientationCriteria oc = (OrientationCriteria) criteria;
                // Codes map as 1 to landscape, 2 to portrait and 3 to square. These are the same
                // codes onOKButtonClick writes. Any other value checks nothing.
                for (int orientation : oc.orientations)
                    if (orientation == 1)
                        landscapeCheckBox.setChecked(true);
                    else if (orientation == 2)
                        portraitCheckBox.setChecked(true);
                    else if (orientation == 3)
                        squareCheckBox.setChecked(true);
            }
            break;

            case RATING: {
                TextView tv = (TextView) findViewById(R.id.listOfRatingsTextView);
                RatingCriteria rc = (RatingCriteria) criteria;

                // Builds one line per rating without a trailing newline. For example, ratings [3,
                // 5] give ratingToString(3) + "\n" + ratingToString(5), and an empty list gives an
                // empty string.
                String s = "";
                boolean first = true;
                for (int rating : rc.ratings) {
                    if (first)
                        first = false;
                    else
                        s += "\n";
                    s += StringJoiner.ratingToString(rating);
                }
                tv.setText(s);
            }
            break;

            case TAG: {
                TextView tv = (TextView) findViewById(R.id.listOfTagsTextView);
                tv.setText(StringJoiner.join(((TagCriteria) criteria).tags, "\n"));

                EditText et = (EditText) findViewById(R.id.tagEditBox);
                et.setText(((TagCriteria) criteria).tagText);
            }
            break;

            case MEDIA_TYPE: {
                RadioButton imageRadioButton;
                RadioButton videoRadioButton;

                imageRadioButton = (RadioButton) findViewById(R.id.imageRadioButton);
                videoRadioButton = (RadioButton) findViewById(R.id.videoRadioButton);

                // A mediaType of 1 checks the image button and 2 checks the video button. Any
                // other value leaves both unchecked.
                imageRadioButton.setChecked(((MediaTypeCriteria) criteria).mediaType == 1);
                videoRadioButton.setChecked(((MediaTypeCriteria) criteria).mediaType == 2);
            }
            break;

            case IS_FAVORITE: {
                RadioButton isFavoriteRadio;
                RadioButton isNotFavoriteRadio;

                isFavoriteRadio = (RadioButton) findViewById(R.id.isFavoriteRadio);
                isNotFavoriteRadio = (RadioButton) findViewById(R.id.isNotFavoriteRadio);

                // The two radios are set as exact opposites, so exactly one of them is checked.
                isFavoriteRadio.setChecked(((FavoriteCriteria) criteria).favorite);
                isNotFavoriteRadio.setChecked(!((FavoriteCriteria) criteria).favorite);
            }
            break;

            case HAS_GPS_DATA: {
                RadioButton hasGpsDataRadio;
                RadioButton doesNotHaveGpsDataRadio;

                hasGpsDataRadio = (RadioButton) findViewById(R.id.hasGpsDataRadio);
                doesNotHaveGpsDataRadio = (RadioButton) findViewById(R.id.doesNotHavaGpsDataRadio);

                // Same opposite pairing as the favorite radios, driven by hasGpsData.
                hasGpsDataRadio.setChecked(((GpsCriteria) criteria).hasGpsData);
                doesNotHaveGpsDataRadio.setChecked(!((GpsCriteria) criteria).hasGpsData);
            }
            break;

            case EXTENSIONS: {
                TextView tv = (TextView) findViewById(R.id.includedExtensionsTextView);
                ExtensionCriteria ec = (ExtensionCriteria) criteria;
                tv.setText(ec.getExtensionsText());
            }
            break;

            case FILE_NAME: {
                EditText et = (EditText) findViewById(R.id.fileNameEditText);
                et.setText(((FileNameCriteria) criteria).fileName);
            }
            break;

            case FLOAT_NUMBER: {
                EditText et = (EditText) findViewById(R.id.floatNumberEditText);
                // Float.toString renders, for example, 2.0f as "2.0". onOKButtonClick parses the
                // text back with Float.parseFloat.
                et.setText(Float.toString(((FloatNumberCriteria) criteria).value));
            }
            break;

            case INTEGER_NUMBER: {
                EditText et = (EditText) findViewById(R.id.integerNumberEditText);
                et.setText(Integer.toString(((IntegerNumberCriteria) criteria).value));
            }
            break;
        }
    }

    /**
     * Hides all twelve type panels, then shows the one for the category of ct. A category that
     * matches no branch leaves every panel hidden. It works on the category, not on the exact
     * type, so the daily and monthly date types share one panel.
     */
    public final void showFrameForItemType(CriteriaType ct) {
        View folderFrameLayout = findViewById(R.id.folderFrameLayout);
        folderFrameLayout.setVisibility(View.GONE);

        View dateFrameLayout = findViewById(R.id.dateFrameLayout);
        dateFrameLayout.setVisibility(View.GONE);

        View ratingFrameLayout = findViewById(R.id.ratingFrameLayout);
        ratingFrameLayout.setVisibility(View.GONE);

        View tagFrameLayout = findViewById(R.id.tagFrameLayout);
        tagFrameLayout.setVisibility(View.GONE);

        View orientationFrameLayout = findViewById(R.id.orientationFrameLayout);
        orientationFrameLayout.setVisibility(View.GONE);

        View mediaTypeFrameLayout = findViewById(R.id.mediaTypeFrameLayout);
        mediaTypeFrameLayout.setVisibility(View.GONE);

        View extensionFrameLayout = findViewById(R.id.extensionFrameLayout);
        extensionFrameLayout.setVisibility(View.GONE);

        View fileNameFrameLayout = findViewById(R.id.fileNameFrameLayout);
        fileNameFrameLayout.setVisibility(View.GONE);

        View floatNumberFrameLayout = findViewById(R.id.floatNumberFrameLayout);
        floatNumberFrameLayout.setVisibility(View.GONE);

        View integerNumberFrameLayout = findViewById(R.id.integerNumberFrameLayout);
        integerNumberFrameLayout.setVisibility(View.GONE);

        View isFavoriteFrameLayout = findViewById(R.id.isFavoriteFrameLayout);
        isFavoriteFrameLayout.setVisibility(View.GONE);

        View hasGpsdataFrameLayout = findViewById(R.id.hasGpsdataFrameLayout);
        hasGpsdataFrameLayout.setVisibility(View.GONE);

        // The panel views were fetched above so that they can be hidden first. Without that, a
        // panel from an earlier type would stay visible next to the new one.
        if (ct.category == CriteriaCategory.FOLDER) {
            folderFrameLayout.setVisibility(View.VISIBLE);
        } else if (ct.category == CriteriaCategory.DATE) {
            dateFrameLayout.setVisibility(View.VISIBLE);
            // Inside the date panel, the exact date row and the "in the last" row are
            // alternatives. The date operator spinner decides which one is shown.
            View v = findViewById(R.id.dateOnLayout);
            View v2 = findViewById(R.id.dateInTheLastLayout);
            Spinner spinner = (Spinner) findViewById(R.id.dateOperatorsSpinner);
            CriteriaOperator co = (CriteriaOperator) spinner.getSelectedItem();
            // operator 21 is "in the last", which has its own input layout
            if (co.id == 21) {
                v.setVisibility(View.GONE);
                v2.setVisibility(View.VISIBLE);
            } else {
                v.setVisibility(View.VISIBLE);
                v2.setVisibility(View.GONE);
            }
        } else if (ct.category == CriteriaCategory.RATING) {
            ratingFrameLayout.setVisibility(View.VISIBLE);
        } else if (ct.category == CriteriaCategory.TAG) {
            tagFrameLayout.setVisibility(View.VISIBLE);
        } else if (ct.category == CriteriaCategory.ORIENTATION) {
            orientationFrameLayout.setVisibility(View.VISIBLE);
        } else if (ct.category == CriteriaCategory.MEDIA_TYPE) {
            mediaTypeFrameLayout.setVisibility(View.VISIBLE);
        } else if (ct.category == CriteriaCategory.EXTENSION) {
            extensionFrameLayout.setVisibility(View.VISIBLE);
        } else if (ct.category == CriteriaCategory.FILE_NAME) {
            fileNameFrameLayout.setVisibility(View.VISIBLE);
        } else if (ct.category == CriteriaCategory.FLOAT_NUMBER) {
            floatNumberFrameLayout.setVisibility(View.VISIBLE);
        } else if (ct.category == CriteriaCategory.INTEGER_NUMBER) {
            integerNumberFrameLayout.setVisibility(View.VISIBLE);
        } else if (ct.category == CriteriaCategory.FAVORITE) {
            isFavoriteFrameLayout.setVisibility(View.VISIBLE);
        } else if (ct.category == CriteriaCategory.GPS_DATA) {
            hasGpsdataFrameLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Receives the results of the four pickers started by the onClickSelect methods. Request codes
     * 2, 3, 4 and 5 must match the codes passed to startActivityForResult there. Each result
     * arrives as one newline-separated string in RESULT_STRING. It replaces the matching list
     * wholesale and then redraws. A result other than RESULT_OK leaves the criteria unchanged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 2) // Select Folders result
        {
            if (resultCode == RESULT_OK) {
                final String resultString = data.getStringExtra("RESULT_STRING");
                // The split gives one entry per line. Empty entries, for example from "a\n\nb",
                // are skipped below, so the list becomes [a, b].
                String[] children = resultString.split("\n");

                ((FolderCriteria) criteria).folders = new ArrayList<String>();
                for (String fs : children) {
                    if (fs != null && !fs.equals(""))
                        ((FolderCriteria) criteria).folders.add(fs);
                }
                refreshCriteriaViews();
            }
        } else if (requestCode == 3) // Ratings
        {
            if (resultCode == RESULT_OK) {
                final String resultString = data.getStringExtra("RESULT_STRING");
                String[] ratingStrings = resultString.split("\n");

                ((RatingCriteria) criteria).ratings = new ArrayList<Integer>();
                for (String rs : ratingStrings) {
                    // Each non-empty line must be a decimal integer, because Integer.parseInt
                    // throws NumberFormatException on anything else.
                    if (rs != null && !rs.equals(""))
                        ((RatingCriteria) criteria).ratings.add(Integer.parseInt(rs));
                }
                refreshCriteriaViews();
            }
        } else if (requestCode == 4) // Extensions
        {
            if (resultCode == RESULT_OK) {
                final String resultString = data.getStringExtra("RESULT_STRING");
                String[] parts = resultString.split("\n");

                ((ExtensionCriteria) criteria).extensions = new ArrayList<ExtensionType>();
                for (String s : parts) {
                    if (s != null && !s.equals("")) {
                        // Lines are numeric extension ids. findType maps each to an ExtensionType,
                        // and ids that give null are dropped instead of being stored.
                        ExtensionType type = ExtensionCriteria.findType(Integer.parseInt(s));

                        if (type != null)
                            ((ExtensionCriteria) criteria).extensions.add(type);
                    }
                }
                refreshCriteriaViews();
            }
        } else if (requestCode == 5) {
            if (resultCode == RESULT_OK) {
                final String resultString = data.getStringExtra("RESULT_STRING");
                String[] parts = resultString.split("\n");

              ((TagCriteria) criteria).tags = new ArrayList<String>();
                // Same line-splitting rule as for folders. Blank lines are skipped and the
                // remaining tags keep their order.
                for (String s : parts) {
                    if (s != null && !s.equals(""))
                        ((TagCriteria) criteria).tags.add(s);
                }
                refreshCriteriaViews();
            }
        }
    }

    /**
     * Setting RESULT_CANCELED without touching AppState.albumHelper leaves the stored criteria as
     * it was before this screen opened.
     */
    public void onCancelButtonClick(View v) {
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Dialog id 999 must match the case in onCreateDialog. With managed dialogs, Android calls
     * onCreateDialog only the first time an id is shown, so the dialog is removed first and gets
     * the listener for the date operator selected now.
     */
    public void onClickSelectExactDate(View v) {
        removeDialog(999);
        showDialog(999);
    }

    /**
     * Sends the currently selected extension ids so the chooser can pre-check them. Its answer
     * comes back to onActivityResult under request code 4.
     */
    public void onClickSelectExtensions(View v) {
        Intent i = new Intent(this, MultipleChoiceSelectionForZalteDexActivity.class);
        int objectsToSelect[] = ((ExtensionCriteria) criteria).getSelectedIds();
        i.putExtra("OBJECTS_TO_SELECT", objectsToSelect);
        i.putExtra("DataType", "EXTENSIONS");
        startActivityForResult(i, 4);
    }

    /**
     * Pre-selects the current folders, joined one per line, in the same format that
     * onActivityResult splits when request code 2 returns.
     */
    public void onClickSelectFolders(View v) {
        Intent i = new Intent(this, SelectFromExistingFoldersActivity.class);
        i.putExtra("FOLDERS_TO_SELECT", StringJoiner.join(((FolderCriteria) criteria).folders, "\n"));
        startActivityForResult(i, 2);
    }

    /**
     * Same chooser activity as for extensions; the DataType extra "RATINGS" tells it which list to
     * offer. The reply uses request code 3.
     */
    public void onClickSelectRatings(View v) {
        Intent i = new Intent(this, MultipleChoiceSelectionForZalteDexActivity.class);
        int objectsToSelect[] = ((RatingCriteria) criteria).getSelectedIds();
        i.putExtra("OBJECTS_TO_SELECT", objectsToSelect);
        i.putExtra("DataType", "RATINGS");
        startActivityForResult(i, 3);
    }

    /**
     * Passes the current tags one per line; the reply is handled under request code 5.
     */
    public void onClickSelectTags(View v) {
        Intent i = new Intent(this, SelectTagsActivity.class);
        i.putExtra("TAGS_TO_SELECT", StringJoiner.join(((TagCriteria) criteria).tags, "\n"));
        startActivityForResult(i, 5);
    }


    /**
     * Order matters here. The layout is inflated before any findViewById. Adapters and listeners
     * are installed before the loaded criteria drives setSelection. refreshCriteriaViews runs
     * last, once the type spinner points at the criteria's type.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_smart_album_criteria_activity);

        // This is non-null only when the activity is re-created after a configuration change; it
        // is the object returned by onRetainCustomNonConfigurationInstance.
        Object o = getLastCustomNonConfigurationInstance();

        if (o != null) {
            criteria = (ZalteDexCriteria) o;
        }

        final Spinner itemTypeSpinner = (Spinner) findViewById(R.id.itemTypeSpinner);
        // The item type spinner lists sourceFolderHelper.types. Positions in it are the indexes
        // that indexOfType returns further down.
        ArrayAdapter<CriteriaType> itemTypeApater = new ArrayAdapter<CriteriaType>(this, android.R.layout.simple_spinner_item,
                AppState.sourceFolderHelper.types
        );
        itemTypeApater.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        itemTypeSpinner.setAdapter(itemTypeApater);
        itemTypeSpinner.setOnItemSelectedListener(new ItemTypeSelectionListener(this, itemTypeSpinner));

        Spinner spinner = (Spinner) findViewById(R.id.folderOperatorsSpinner);
        ArrayAdapter<CriteriaOperator> operatorsAdapter = new ArrayAdapter<CriteriaOperator>(this, android.R.layout.simple_spinner_item,
                AppState.sourceFolderHelper.folderOperators);
        operatorsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(operatorsAdapter);

        Spinner ospinner = (Spinner) findViewById(R.id.tagOperatorsSpinner);
        ArrayAdapter<CriteriaOperator> oadapter = new ArrayAdapter<CriteriaOperator>(this, android.R.layout.simple_spinner_item,
                AppState.sourceFolderHelper.tagOperators);
        oadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        ospinner.setAdapter(oadapter);

        Spinner dateOperatorsSpinner = (Spinner) findViewById(R.id.dateOperatorsSpinner);
        operatorsAdapter = new ArrayAdapter<CriteriaOperator>(this, android.R.layout.simple_spinner_item,
                AppState.sourceFolderHelper.dateOperators);
        operatorsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        dateOperatorsSpinner.setAdapter(operatorsAdapter);

        spinner = (Spinner) findViewById(R.id.inLastSpinner);
        ArrayAdapter<InLastOption> inLastAdapter = new ArrayAdapter<InLastOption>(this, android.R.layout.simple_spinner_item,
                AppState.sourceFolderHelper.inLastOptions);
        inLastAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(inLastAdapter);

        spinner = (Spinner) findViewById(R.id.extensionTypeOperatorsSpinner);
        operatorsAdapter = new ArrayAdapter<CriteriaOperator>(this, android.R.layout.simple_spinner_item,
                AppState.sourceFolderHelper.extensionOperators);
        operatorsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(operatorsAdapter);

        spinner = (Spinner) findViewById(R.id.fileNameOperatorsSpinner);
        operatorsAdapter = new ArrayAdapter<CriteriaOperator>(this, android.R.layout.simple_spinner_item,
                AppState.sourceFolderHelper.fileNameOperators);
        operatorsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(operatorsAdapter);

        spinner = (Spinner) findViewById(R.id.floatNumberOperatorsSpinner);
        operatorsAdapter = new ArrayAdapter<CriteriaOperator>(this, android.R.layout.simple_spinner_item,
                AppState.sourceFolderHelper.floatNumberOperators);
        operatorsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(operatorsAdapter);

        spinner = (Spinner) findViewById(R.id.integerNumberOperatorsSpinner);
        operatorsAdapter = new ArrayAdapter<CriteriaOperator>(this, android.R.layout.simple_spinner_item,
                AppState.sourceFolderHelper.integerNumberOperators);
        operatorsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(operatorsAdapter);

        // The tag operator spinner is the only operator spinner besides the date one that gets a
        // selection listener here.
        ospinner.setOnItemSelectedListener(new TagOperatorSelectionListener(this, ospinner));

        // The date operator listener is given the item type spinner rather than the date spinner
        // itself.
        dateOperatorsSpinner.setOnItemSelectedListener(new DateOperatorSelectionListener(this, itemTypeSpinner));

        // A criteria retained across a configuration change takes precedence, so edits in progress
        // are not replaced by the stored original. Working on a copy leaves
        // AppState.albumHelper untouched if the user cancels.
        if (criteria == null && AppState.albumHelper != null)
            criteria = AppState.albumHelper.copy();

        // When there is no criteria, the spinners keep their first items and no widget is filled.
        if (criteria != null) {
            selectionEnabled = false;

            ZalteDexCriteria sac = criteria;
            Spinner typeSpinner = (Spinner) findViewById(R.id.itemTypeSpinner);
            AppState.sourceFolderHelper.indexOfType(sac.getType());
            // The type spinner is moved to the criteria's own type, which the casts in
            // refreshCriteriaViews and onOKButtonClick rely on.
            typeSpinner.setSelection(AppState.sourceFolderHelper.indexOfType(sac.getType()));
            // Restores the saved operator for types that have an operator spinner. Orientation,
            // rating, media type, favorite and GPS types have none, so they are skipped. Each
            // lookup searches the same list that backs that spinner's adapter.
            switch (sac.getType()) {
                case FOLDER: {
                    Spinner folderSpinner = (Spinner) findViewById(R.id.folderOperatorsSpinner);
                    folderSpinner.setSelection(AppState.sourceFolderHelper.indexOfOperator(AppState.sourceFolderHelper.folderOperators, ((FolderCriteria) sac).operator));
                }
                break;
                case TAG: {
                    Spinner tagSpinner = (Spinner) findViewById(R.id.tagOperatorsSpinner);
                    tagSpinner.setSelection(AppState.sourceFolderHelper.indexOfOperator(AppState.sourceFolderHelper.tagOperators, ((TagCriteria) sac).operator));
                }
                break;

                case DATE_TAKEN_DAILY:
                case DATE_TAKEN_MONTHLY: {
                    Spinner s = (Spinner) findViewById(R.id.dateOperatorsSpinner);
                    s.setSelection(AppState.sourceFolderHelper.indexOfOperator(AppState.sourceFolderHelper.dateOperators, ((DateCriteria) sac).operator));
                }
                break;

                case EXTENSIONS: {
                    Spinner s = (Spinner) findViewById(R.id.extensionTypeOperatorsSpinner);
                    s.setSelection(AppState.sourceFolderHelper.indexOfOperator(AppState.sourceFolderHelper.extensionOperators, ((ExtensionCriteria) sac).operator));
                }
                break;

                case FILE_NAME: {
                    Spinner s = (Spinner) findViewById(R.id.fileNameOperatorsSpinner);
                    s.setSelection(AppState.sourceFolderHelper.indexOfOperator(AppState.sourceFolderHelper.fileNameOperators, ((FileNameCriteria) sac).operator));
                }
                break;

                case FLOAT_NUMBER: {
                    Spinner s = (Spinner) findViewById(R.id.floatNumberOperatorsSpinner);
                    s.setSelection(AppState.sourceFolderHelper.indexOfOperator(AppState.sourceFolderHelper.floatNumberOperators, ((FloatNumberCriteria) sac).operator));
                }
                break;

                case INTEGER_NUMBER: {
                    Spinner s = (Spinner) findViewById(R.id.integerNumberOperatorsSpinner);
                    s.setSelection(AppState.sourceFolderHelper.indexOfOperator(AppState.sourceFolderHelper.integerNumberOperators, ((IntegerNumberCriteria) sac).operator));
                }
                break;
            }

            // Fills the type-specific widgets from the criteria once the spinner selections above
            // are in place.
            refreshCriteriaViews();
        }

        // Keeps the soft keyboard closed when the screen opens, even though it has several text
        // fields.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

    }

    /**
     * Builds managed dialog 999 as a date picker that starts at today's date. The listener is
     * chosen from the date operator selected at this moment: 6 writes onDate, 7 writes afterDate
     * and 8 writes beforeDate.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 999:
                GregorianCalendar cal = new GregorianCalendar();
                DatePickerDialog dialog = null;
                // Any other operator, such as 21, matches none of the branches and leaves dialog
                // null.
                if (getSelectedDateOperator() == 6)
                    dialog = new DatePickerDialog(this, dateOnListener, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
                            cal.get(Calendar.DAY_OF_MONTH));
                else if (getSelectedDateOperator() == 7)
                    dialog = new DatePickerDialog(this, dateAfterListener, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
                            cal.get(Calendar.DAY_OF_MONTH));
                else if (getSelectedDateOperator() == 8)
                    dialog = new DatePickerDialog(this, dateBeforeListener, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
                            cal.get(Calendar.DAY_OF_MONTH));
                // DatePickerDialog.getDatePicker exists only from API level 11 (Honeycomb), so
                // older devices keep the picker's default minimum.
                if (dialog!=null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    DatePicker picker = dialog.getDatePicker();
                    // The bound works out to 1000 ms × 60 × 60 × 24 × 365 × 1000 =
                    // 31,536,000,000,000 ms before the epoch, counting 365-day years. The leading
                    // 1000L makes the product long; in int arithmetic it would overflow.
                    if (picker != null) {
                        // allow dates roughly 1000 years before the epoch
                        picker.setMinDate(-1000L * 60 * 60 * 24 * 365 * 1000);
                    }
                }
                // A null return here means nothing is shown for dialog 999.
                return dialog;

        }
        return null;
    }

    /**
     * Reads the widgets of the selected type back into the working criteria, checks them and
     * finishes with RESULT_OK. On invalid input it shows a toast and keeps the screen open, so the
     * user can correct the value.
     */
    public void onOKButtonClick(View v) {
        Spinner spinner = (Spinner) findViewById(R.id.itemTypeSpinner);
        CriteriaType ct = (CriteriaType) spinner.getSelectedItem();

        // The result intent carries no extras. The edited criteria is handed over only through
        // AppState.albumHelper.
        Intent i = new Intent();
        // Paid types are stopped before any field is written. The activity stays open and
        // AppState.albumHelper is left unchanged.
        if (!ct.freeFeature && !AppState.fullVersion) {
            StringJoiner.showFeatureLockedMessage(this);
            return;
        }

        // Assigned before any validation below. An early return on bad input therefore still
        // leaves AppState.albumHelper pointing at this working copy, with whatever fields were
        // already written.
        AppState.albumHelper = criteria;
        // OK is cleared only by the missing-date check. Parse failures leave the method at once
        // through return instead.
        boolean OK = true;
        // As in refreshCriteriaViews, the cast is chosen by the spinner's type, which must match
        // the working criteria's class.
        switch (ct.type) {
            case FOLDER: {
                Spinner s = (Spinner) findViewById(R.id.folderOperatorsSpinner);
                CriteriaOperator co = (CriteriaOperator) s.getSelectedItem();

                ((FolderCriteria) criteria).operator = co.id;
            }
            break;

            case TAG: {
                Spinner s = (Spinner) findViewById(R.id.tagOperatorsSpinner);
                CriteriaOperator co = (CriteriaOperator) s.getSelectedItem();

                TagCriteria tc = ((TagCriteria) criteria);
                tc.operator = co.id;

                EditText et = (EditText) findViewById(R.id.tagEditBox);
                tc.tagText = et.getText().toString();
            }
            break;

            case DATE_TAKEN_DAILY:
            case DATE_TAKEN_MONTHLY: {
                Spinner s = (Spinner) findViewById(R.id.dateOperatorsSpinner);
                EditText inLastEditText = (EditText) findViewById(R.id.inLastEditText);

                Spinner inLastSpinner = (Spinner) findViewById(R.id.inLastSpinner);

                CriteriaOperator co = (CriteriaOperator) s.getSelectedItem();
                InLastOption o = (InLastOption) inLastSpinner.getSelectedItem();

                DateCriteria dc = (DateCriteria) criteria;
                dc.operator = co.id;

                // For operator 21, the unit comes from the spinner and the count from the text
                // field. Both are kept only when the count parses to a non-zero integer.
                if (co.id == 21) {
                    dc.inLastUnit = o.id;
                    try {
                        // The check rejects only zero. For example "0" raises the exception thrown
                        // just below and "abc" raises NumberFormatException; both reach the same
                        // toast. A negative value such as "-3" is accepted.
                        dc.inLastCount = Integer.parseInt(inLastEditText.getText().toString());
                        if (dc.inLastCount == 0)
                            throw new Exception();
                    } catch (Exception e) {
                        Toast.makeText(this, R.string.general_errorIncorrectValue, Toast.LENGTH_LONG).show();
                        return;
                    }
                } else {
                    // For every other operator, the in-last fields are overwritten with the fixed
                    // values 7 and unit id 2. Earlier in-last input is not kept.
                    dc.inLastCount = 7;
                    dc.inLastUnit = 2;
                }

                // Operators 6, 7 and 8 each need the date set through the matching picker
                // listener. A missing one blocks finishing but leaves the operator and in-last
                // fields already written above.
                if ((co.id == 6 && ((DateCriteria) criteria).onDate == null) || (co.id == 7 && ((DateCriteria) criteria).afterDate == null)
                        || (co.id == 8 && ((DateCriteria) criteria).beforeDate == null)) {
                    OK = false;
                    Toast.makeText(this, getResources().getString(R.string.editZalteDexCriteria_selectDate), Toast.LENGTH_LONG)
                            .show();
                }
            }
            break;

            case ORIENTATION: {
                OrientationCriteria oc = (OrientationCriteria) criteria;
                CheckBox portraitCheckBox = (CheckBox) findViewById(R.id.portraitCheckBox);
                CheckBox landscapeCheckBox = (CheckBox) findViewById(R.id.landscapeCheckBox);
                CheckBox squareCheckBox = (CheckBox) findViewById(R.id.squareCheckBox);

                // The list is rebuilt from the boxes in the fixed order portrait, landscape,
                // square. For example, portrait and square checked give [2, 3].
                oc.orientations.clear();
                if (portraitCheckBox.isChecked())
                    oc.orientations.add(2);
                if (landscapeCheckBox.isChecked())
                    oc.orientations.add(1);
                if (squareCheckBox.isChecked())
                    oc.orientations.add(3);
            }
            break;

            case RATING: {

            }
            break;

            case MEDIA_TYPE: {
                MediaTypeCriteria mtc = (MediaTypeCriteria) criteria;
                RadioButton imageRadioButton;

                imageRadioButton = (RadioButton) findViewById(R.id.imageRadioButton);
                // Anything other than the image button counts as video, including the case where
                // neither radio is checked.
                if (imageRadioButton.isChecked())
                    mtc.mediaType = 1;
                else
                    mtc.mediaType = 2;
            }
            break;

            case IS_FAVORITE: {
                FavoriteCriteria fc = (FavoriteCriteria) criteria;
                RadioButton isFavoriteRadio;

                isFavoriteRadio = (RadioButton) findViewById(R.id.isFavoriteRadio);
                // Only the "is favorite" radio is read. An unchecked state means false, whatever
                // the opposite radio shows.
                fc.favorite = isFavoriteRadio.isChecked();
            }
            break;

            case HAS_GPS_DATA: {
                GpsCriteria gc = (GpsCriteria) criteria;
                RadioButton hasGpsDataRadio;

                hasGpsDataRadio = (RadioButton) findViewById(R.id.hasGpsDataRadio);
                gc.hasGpsData = hasGpsDataRadio.isChecked();
            }
            break;

            case EXTENSIONS: {
                Spinner s = (Spinner) findViewById(R.id.extensionTypeOperatorsSpinner);
                CriteriaOperator co = (CriteriaOperator) s.getSelectedItem();

                ExtensionCriteria ec = ((ExtensionCriteria) criteria);
                ec.operator = co.id;
            }
            break;

            case FILE_NAME: {
                Spinner s = (Spinner) findViewById(R.id.fileNameOperatorsSpinner);
                CriteriaOperator co = (CriteriaOperator) s.getSelectedItem();

                FileNameCriteria fnc = ((FileNameCriteria) criteria);
                fnc.operator = co.id;

                EditText et = (EditText) findViewById(R.id.fileNameEditText);
                fnc.fileName = et.getText().toString();
            }
            break;

            case FLOAT_NUMBER: {
                Spinner s = (Spinner) findViewById(R.id.floatNumberOperatorsSpinner);
                CriteriaOperator co = (CriteriaOperator) s.getSelectedItem();

                FloatNumberCriteria fnc = ((FloatNumberCriteria) criteria);
                fnc.operator = co.id;

                EditText et = (EditText) findViewById(R.id.floatNumberEditText);
                try {
                    // Float.parseFloat accepts surrounding whitespace and exponent forms such as
                    // "1e3". An empty field throws NumberFormatException, which leads to the toast
                    // and return.
                    fnc.value = Float.parseFloat(et.getText().toString());
                } catch (NumberFormatException e) {
                    Toast.makeText(this, R.string.general_errorIncorrectValue, Toast.LENGTH_LONG).show();
                    return;
                }
            }
            break;

            case INTEGER_NUMBER: {
                Spinner s = (Spinner) findViewById(R.id.integerNumberOperatorsSpinner);
                CriteriaOperator co = (CriteriaOperator) s.getSelectedItem();

                IntegerNumberCriteria fnc = ((IntegerNumberCriteria) criteria);
                fnc.operator = co.id;

                EditText et = (EditText) findViewById(R.id.integerNumberEditText);
                try {
                    // Integer.parseInt accepts no whitespace or decimal point. For example "12 "
                    // or "1.5" goes to the toast, as does any value outside the int range.
                    fnc.value = Integer.parseInt(et.getText().toString());
                } catch (NumberFormatException e) {
                    Toast.makeText(this, R.string.general_errorIncorrectValue, Toast.LENGTH_LONG).show();
                    return;
                }
            }
            break;
        }

        // The result is set only when the date check passed. Every other path that reaches this
        // point finishes with RESULT_OK.
        if (OK) {
            setResult(RESULT_OK, i);
            finish();
        }
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    /**
     * Hands the working criteria, including unsaved picker changes, to the next instance, where
     * onCreate reads it back with getLastCustomNonConfigurationInstance.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        return criteria;
    }


}
