/*
 * Lets the user edit one smart-album filter condition, with a type spinner choosing which kind of
 * condition and which input frame is shown. The working condition comes from the instance kept
 * across a configuration change or from a copy of AppSettings.albumHelper. populateFromCondition
 * and updateValueViews copy it into the widgets. List values come back as newline-separated
 * strings from picker activities in onActivityResult, and dates come from a DatePickerDialog.
 * onOKButtonClick writes the widget values back into the condition, stores it in
 * AppSettings.albumHelper and finishes with RESULT_OK; the result Intent itself carries no extras.
 */
package com.evsario.photo.activity;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import app.billing.PurchaseCache;

import com.evsario.photo.AppSettings;
import com.evsario.photo.ThumbnailFactory;
import com.evsario.photo.R;
import com.evsario.photo.SelectTagsActivity;
import com.evsario.photo.ThemeHelper;
import com.evsario.photo.Utils;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import app.zaltedex.AgeUnitOption;
import app.zaltedex.DateCondition;
import app.zaltedex.ExtensionTypeCondition;
import app.zaltedex.FileNameCondition;
import app.zaltedex.FilterItem;
import app.zaltedex.FolderCondition;
import app.zaltedex.FullPathCondition;
import app.zaltedex.HasGpsDataCondition;
import app.zaltedex.IsFavoriteCondition;
import app.zaltedex.MediaTypeCondition;
import app.zaltedex.NumberOfTagsCondition;
import app.zaltedex.OperatorItem;
import app.zaltedex.OrientationCondition;
import app.zaltedex.RatingCondition;
import app.zaltedex.SizeInMPCondition;
import app.zaltedex.ZalteDexOptions;
import app.zaltedex.SmartCondition;
import app.zaltedex.TagCondition;

/**
 * Changing the type in itemTypeSpinner replaces the working condition with a new, empty one of
 * that type, so values typed for the earlier type are lost. Every cast of condition in this class
 * relies on the condition's type matching the spinner's selected type.
 */
public class EditZalteDexCriteriaActivity extends NavigationDrawerBaseActivity
{
	/**
	 * The condition being edited, shared by every handler here; it is also what
	 * onRetainCustomNonConfigurationInstance hands over to the next instance.
	 */
	SmartCondition condition;
	private Toolbar toolbar;
	/**
	 * When false, the next type-spinner callback keeps the current condition even if its type
	 * differs; that callback then sets it back to true.
	 */
	private boolean recreateCondition = true;

	/**
	 * Reads the code of the selected date operator; the date spinner's adapter holds OperatorItem
	 * objects, so the cast holds once onCreate has set it up.
	 */
	private int getDateOperatorValue()
	{
		Spinner dateOperatorsSpinner = findViewById(R.id.dateOperatorsSpinner);
		OperatorItem item = (OperatorItem) dateOperatorsSpinner.getSelectedItem();
		return item.code;
	}

	/**
	 * Gives the OK and cancel items icons built from raw SVG resources; the null checks let a menu
	 * that lacks either item pass through unchanged.
	 */
	@Override
	public void onPrepareSearchMenu(Menu menu)
	{
		MenuItem okItem = menu.findItem(R.id.okMenuItem);
		if (okItem != null)
		{
			Drawable ab_done = ThumbnailFactory.createIcon(this, R.raw.svg_done);
			okItem.setIcon(ab_done);
		}
		MenuItem cancelItem = menu.findItem(R.id.cancelMenuItem);
		if (cancelItem != null)
		{
			Drawable ab_cancel = ThumbnailFactory.createIcon(this, R.raw.svg_clear);
			cancelItem.setIcon(ab_cancel);
		}
	}

	@Override
	public int getLayoutResId()
	{
		return R.layout.edit_smart_album_criteria_activity;
	}

	/**
	 * Selects the type spinner row and the matching operator spinner row for conditionToUse, then
	 * refreshes the value widgets. updateValueViews reads the field condition, not this parameter,
	 * so both must be the same object for the widgets to show this condition's values.
	 */
	public void populateFromCondition(SmartCondition conditionToUse)
	{
		Spinner itemTypeSpinner = findViewById(R.id.itemTypeSpinner);

		AppSettings.sourceFolderHelper.indexOfField(conditionToUse.getType());
		// The index comes from the same rules list that backs the type spinner's adapter in
		// onCreate, so the row positions line up.
		itemTypeSpinner.setSelection(AppSettings.sourceFolderHelper.indexOfField(conditionToUse.getType()));

		Spinner folderOperatorsSpinner;
		Spinner dateOperatorsSpinner;
		Spinner tagOperatorsSpinner;
		Spinner includedExtensionsOperatorsSpinner;
		Spinner fileNameOperatorsSpinner;
		Spinner floatNumberOperatorsSpinner;
		Spinner integerNumberOperatorsSpinner;

		// Each lookup must use the same operator list that onCreate gave that spinner's adapter,
		// or the index would select the wrong row. For example, the extension spinner is built
		// from folderOperators and the integer spinner from floatOperators, and both are looked up
		// in those same lists here.
		switch (conditionToUse.getType())
		{
			case DateModified:
			case DatePhotoTaken:
				dateOperatorsSpinner = findViewById(R.id.dateOperatorsSpinner);
				dateOperatorsSpinner.setSelection(
						AppSettings.sourceFolderHelper.indexOfOperator(AppSettings.sourceFolderHelper.dateOperators, ((DateCondition) conditionToUse).operator));
				break;
			case Tag:
				tagOperatorsSpinner = findViewById(R.id.tagOperatorsSpinner);
				tagOperatorsSpinner.setSelection(
						AppSettings.sourceFolderHelper.indexOfOperator(AppSettings.sourceFolderHelper.tagOperators, ((TagCondition) conditionToUse).operator));
				break;
			case Folder:
				folderOperatorsSpinner = findViewById(R.id.folderOperatorsSpinner);
				folderOperatorsSpinner.setSelection(
						AppSettings.sourceFolderHelper.indexOfOperator(AppSettings.sourceFolderHelper.inclusionOperators, ((FolderCondition) conditionToUse).operator));
				break;
			case ExtensionType:
				includedExtensionsOperatorsSpinner = findViewById(R.id.extensionTypeOperatorsSpinner);
				includedExtensionsOperatorsSpinner
						.setSelection(AppSettings.sourceFolderHelper.indexOfOperator(AppSettings.sourceFolderHelper.folderOperators, ((ExtensionTypeCondition) conditionToUse).mode));
				break;
			case FileName:
				fileNameOperatorsSpinner = findViewById(R.id.fileNameOperatorsSpinner);
				fileNameOperatorsSpinner
						.setSelection(AppSettings.sourceFolderHelper.indexOfOperator(AppSettings.sourceFolderHelper.stringOperators, ((FileNameCondition) conditionToUse).operator));
				break;
			case SizeInMP:
				floatNumberOperatorsSpinner = findViewById(R.id.floatNumberOperatorsSpinner);
				floatNumberOperatorsSpinner
						.setSelection(AppSettings.sourceFolderHelper.indexOfOperator(AppSettings.sourceFolderHelper.numberOperators, ((SizeInMPCondition) conditionToUse).operator));
				break;
			case NumberOfTags:
				integerNumberOperatorsSpinner = findViewById(R.id.integerNumberOperatorsSpinner);
				integerNumberOperatorsSpinner
						.setSelection(AppSettings.sourceFolderHelper.indexOfOperator(AppSettings.sourceFolderHelper.floatOperators, ((NumberOfTagsCondition) conditionToUse).operator));
				break;
		}

		// Runs after the setSelection calls so that the date branch in updateValueViews reads the
		// operator just selected.
		updateValueViews();
	}

	/**
	 * Hides every input frame first, then shows the one for the field type, so only one frame is
	 * visible at a time. A type matched by none of the branches leaves all frames hidden.
	 */
	public void showFrameForType(FilterItem theObject)
	{
		View folderFrame, dateFrame;
		View tagFrame;
		View orientationFrame;
		View mediaTypeFrame;
		View extensionFrame;
		View fileNameFrame;
		View floatNumberFrame;
		View integerNumberFrame;
		View ratingFrame;
		View isFavoriteFrame;
		View hasGpsDataFrame;

		folderFrame = findViewById(R.id.folderFrameLayout);
		folderFrame.setVisibility(View.GONE);

		dateFrame = findViewById(R.id.dateFrameLayout);
		dateFrame.setVisibility(View.GONE);

		ratingFrame = findViewById(R.id.ratingFrameLayout);
		ratingFrame.setVisibility(View.GONE);

		tagFrame = findViewById(R.id.tagFrameLayout);
		tagFrame.setVisibility(View.GONE);

		orientationFrame = findViewById(R.id.orientationFrameLayout);
		orientationFrame.setVisibility(View.GONE);

		mediaTypeFrame = findViewById(R.id.mediaTypeFrameLayout);
		mediaTypeFrame.setVisibility(View.GONE);

		extensionFrame = findViewById(R.id.extensionFrameLayout);
		extensionFrame.setVisibility(View.GONE);

		fileNameFrame = findViewById(R.id.fileNameFrameLayout);
		fileNameFrame.setVisibility(View.GONE);

		floatNumberFrame = findViewById(R.id.floatNumberFrameLayout);
		floatNumberFrame.setVisibility(View.GONE);

		integerNumberFrame = findViewById(R.id.integerNumberFrameLayout);
		integerNumberFrame.setVisibility(View.GONE);

		isFavoriteFrame = findViewById(R.id.isFavoriteFrameLayout);
		isFavoriteFrame.setVisibility(View.GONE);

		hasGpsDataFrame = findViewById(R.id.hasGpsdataFrameLayout);
		hasGpsDataFrame.setVisibility(View.GONE);

		// The FieldType comparisons decide the frame: String shows the file-name frame, Float the
		// decimal-number frame and Integer the whole-number frame.
		if (theObject.condition == ZalteDexOptions.FieldType.Folder)
		{
			folderFrame.setVisibility(View.VISIBLE);
		}
		else if (theObject.condition == ZalteDexOptions.FieldType.Date)
		{
			dateFrame.setVisibility(View.VISIBLE);
			View dateOnLayout = findViewById(R.id.dateOnLayout);
			View dateInTheLastLayout = findViewById(R.id.dateInTheLastLayout);
			// Inside the date frame, only one of the two sub-layouts is shown: the "in the last"
			// amount and unit inputs, or the exact-date picker row.
			OperatorItem operatorItem = (OperatorItem) ((Spinner) findViewById(R.id.dateOperatorsSpinner)).getSelectedItem();
			// 21: "in the last" operator
			if (operatorItem.code == 21)
			{
				dateOnLayout.setVisibility(View.GONE);
				dateInTheLastLayout.setVisibility(View.VISIBLE);
			}
			else
			{
				dateOnLayout.setVisibility(View.VISIBLE);
				dateInTheLastLayout.setVisibility(View.GONE);
			}
		}
		else if (theObject.condition == ZalteDexOptions.FieldType.Rating)
		{
			ratingFrame.setVisibility(View.VISIBLE);
		}
		else if (theObject.condition == ZalteDexOptions.FieldType.Tag)
		{
			tagFrame.setVisibility(View.VISIBLE);
		}
		else if (theObject.condition == ZalteDexOptions.FieldType.Orientation)
		{
			orientationFrame.setVisibility(View.VISIBLE);
		}
		else if (theObject.condition == ZalteDexOptions.FieldType.MediaType)
		{
			mediaTypeFrame.setVisibility(View.VISIBLE);
		}
		else if (theObject.condition == ZalteDexOptions.FieldType.ExtensionType)
		{
			extensionFrame.setVisibility(View.VISIBLE);
		}
		else if (theObject.condition == ZalteDexOptions.FieldType.String)
		{
			fileNameFrame.setVisibility(View.VISIBLE);
		}
		else if (theObject.condition == ZalteDexOptions.FieldType.Float)
		{
			floatNumberFrame.setVisibility(View.VISIBLE);
		}
		else if (theObject.condition == ZalteDexOptions.FieldType.Integer)
		{
			integerNumberFrame.setVisibility(View.VISIBLE);
		}
		else if (theObject.condition == ZalteDexOptions.FieldType.IsFavorite)
		{
			isFavoriteFrame.setVisibility(View.VISIBLE);
		}
		else if (theObject.condition == ZalteDexOptions.FieldType.HasGpsData)
		{
			hasGpsDataFrame.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Copies the current condition into the widgets of the frame for the selected type. The cast
	 * in each case assumes the type-spinner listener has already made condition match that type.
	 */
	public void updateValueViews()
	{
		// Switches on FilterItem.type, while showFrameForType uses FilterItem.condition, so a new
		// type needs handling in both places.
		FilterItem itemType = (FilterItem) ((Spinner) findViewById(R.id.itemTypeSpinner)).getSelectedItem();

		switch (itemType.type)
		{
			case Rating:
				RatingCondition ratingCondition = (RatingCondition) condition;
				TextView listOfRatingsTextView = findViewById(R.id.listOfRatingsTextView);

				// An empty list hides the text view entirely rather than showing blank text.
				if (ratingCondition.ratings.size() == 0)
				{
					listOfRatingsTextView.setVisibility(View.GONE);
				}
				else
				{
					listOfRatingsTextView.setVisibility(View.VISIBLE);
					String str = ratingCondition.getRatingsText();
					listOfRatingsTextView.setText(str);
				}

				break;
			case Folder:
				FolderCondition folderCondition = (FolderCondition) condition;
				TextView listOfFoldersTextView = findViewById(R.id.listOfFoldersTextView);
				ScrollView foldersScrollView = findViewById(R.id.foldersScrollView);

				if (folderCondition.folders.size() == 0)
				{
					foldersScrollView.setVisibility(View.GONE);
				}
				else
				{
					foldersScrollView.setVisibility(View.VISIBLE);
					// Folders are shown one per line, using the same newline format the folder
					// picker sends back.
					String str = Utils.join(folderCondition.folders, "\n");
					listOfFoldersTextView.setText(str);
				}

				break;
			case Tag:
				TagCondition tagCondition = (TagCondition) condition;
				TextView listOfTagsTextView = findViewById(R.id.listOfTagsTextView);
				ScrollView tagsScrollView = findViewById(R.id.tagsScrollView);

				if (tagCondition.tags.size() == 0)
				{
					tagsScrollView.setVisibility(View.GONE);
				}
				else
				{
					tagsScrollView.setVisibility(View.VISIBLE);
					String str = Utils.join(tagCondition.tags, "\n");
					listOfTagsTextView.setText(str);
				}

				// The typed tag value is filled in here whatever the operator is; the tag operator
				// listener decides whether this box or the tag list is visible.
				EditText tagEditBox = findViewById(R.id.tagEditBox);
				tagEditBox.setText(tagCondition.strValue);

				break;
			case DateModified:
			case DatePhotoTaken:
				DateCondition dateCondition = (DateCondition) condition;
				TextView exactDateTextView = findViewById(R.id.exactDateTextView);
				// Dates are formatted in the device's short locale format; each operator shows
				// only its own date field, and an unset field shows the "undefined" string.
				DateFormat localDateFormat = android.text.format.DateFormat.getDateFormat(getApplicationContext());

				// 6: on, 7: before, 8: after, 21: in the last
				switch (getDateOperatorValue())
				{
					case 6:
						if (dateCondition.dateOn != null)
						{
							exactDateTextView.setText(localDateFormat.format(dateCondition.dateOn));
						}
						else
						{
							exactDateTextView.setText(getResources().getString(R.string.editZalteDexCriteria_undefined));
						}
						break;
					case 7:
						if (dateCondition.dateBefore != null)
						{
							exactDateTextView.setText(localDateFormat.format(dateCondition.dateBefore));
						}
						else
						{
							exactDateTextView.setText(getResources().getString(R.string.editZalteDexCriteria_undefined));
						}
						break;
					case 8:
						if (dateCondition.dateAfter != null)
						{
							exactDateTextView.setText(localDateFormat.format(dateCondition.dateAfter));
						}
						else
						{
							exactDateTextView.setText(getResources().getString(R.string.editZalteDexCriteria_undefined));
						}
						break;
					case 21:
						EditText editText = findViewById(R.id.inLastEditText);
						// For "in the last", the number box and the unit spinner are filled from
						// the condition instead of the exact-date text.
						editText.setText(Integer.toString(dateCondition.inTheLastValue));

						Spinner spinner = findViewById(R.id.inLastSpinner);
						// The row is found by looking up the condition's unit in ageUnits, the
						// same list that backs inLastSpinner.
						spinner.setSelection(AppSettings.sourceFolderHelper.indexOfAgeUnit(AppSettings.sourceFolderHelper.ageUnits, dateCondition.inTheLastType));

						break;
				}

				break;
			case Orientation:
				CheckBox portraitCheckBox = findViewById(R.id.portraitCheckBox);
				CheckBox landscapeCheckBox = findViewById(R.id.landscapeCheckBox);
				CheckBox squareCheckBox = findViewById(R.id.squareCheckBox);
				OrientationCondition orientationCondition = (OrientationCondition) condition;

				// All three boxes are cleared first, so a code missing from the list leaves its
				// box unchecked.
				portraitCheckBox.setChecked(false);
				landscapeCheckBox.setChecked(false);
				squareCheckBox.setChecked(false);

				// The codes map as 2 to portrait, 1 to landscape and 3 to square, the same mapping
				// onOKButtonClick uses when it rebuilds the list. An unknown code checks nothing.
				for (int i : orientationCondition.orientations)
				{
					switch (i)
					{
						case 2:
							portraitCheckBox.setChecked(true);
							break;
						case 1:
							landscapeCheckBox.setChecked(true);
							break;
						case 3:
							squareCheckBox.setChecked(true);
							break;
					}
				}

				break;
			case MediaType:
				RadioButton imageRadioButton = findViewById(R.id.imageRadioButton);
				RadioButton videoRadioButton = findViewById(R.id.videoRadioButton);
				MediaTypeCondition mediaTypeCondition = (MediaTypeCondition) condition;

				// Code 1 checks the image button and code 2 the video button; any other value
				// leaves both unchecked.
				imageRadioButton.setChecked(mediaTypeCondition.mediaType == 1);
				videoRadioButton.setChecked(mediaTypeCondition.mediaType == 2);
				break;
			case IsFavorite:
				RadioButton isFavoriteRadio = findViewById(R.id.isFavoriteRadio);
				RadioButton isNotFavoriteRadio = findViewById(R.id.isNotFavoriteRadio);
				IsFavoriteCondition isFavoriteCondition = (IsFavoriteCondition) condition;

				// The two buttons are always set to opposite states, so exactly one of them is
				// checked.
				isFavoriteRadio.setChecked(isFavoriteCondition.isFavorite);
				isNotFavoriteRadio.setChecked(!isFavoriteCondition.isFavorite);
				break;
			case HasGpsData:
				RadioButton hasGpsDataRadio = findViewById(R.id.hasGpsDataRadio);
				RadioButton doesNotHavaGpsDataRadio = findViewById(R.id.doesNotHavaGpsDataRadio);
				HasGpsDataCondition hasGpsDataCondition = (HasGpsDataCondition) condition;

				hasGpsDataRadio.setChecked(hasGpsDataCondition.hasGpsData);
				doesNotHavaGpsDataRadio.setChecked(!hasGpsDataCondition.hasGpsData);
				break;
			case ExtensionType:
				TextView includedExtensionsTextView = findViewById(R.id.includedExtensionsTextView);
				ExtensionTypeCondition extensionCondition = (ExtensionTypeCondition) condition;

				// The extension names come from getExtensionNames, and an empty selection hides
				// the view.
				if (extensionCondition.extensions.size() == 0)
				{
					includedExtensionsTextView.setVisibility(View.GONE);
				}
				else
				{
					includedExtensionsTextView.setVisibility(View.VISIBLE);
					String str = extensionCondition.getExtensionNames();
					includedExtensionsTextView.setText(str);
				}
				break;
			case FileName:
				EditText fileNameEditText = findViewById(R.id.fileNameEditText);
				fileNameEditText.setText(((FileNameCondition) condition).value);
				break;
			case NumberOfTags:
				EditText integerNumberEditText = findViewById(R.id.integerNumberEditText);
				// Shows the stored tag count as plain decimal text, which onOKButtonClick parses
				// back with Integer.parseInt.
				integerNumberEditText.setText(Integer.toString(((NumberOfTagsCondition) condition).value));
				break;
			case SizeInMP:
				EditText floatNumberEditText = findViewById(R.id.floatNumberEditText);
				// Float.toString can produce a form such as "2.0", which Float.parseFloat reads
				// back unchanged on OK.
				floatNumberEditText.setText(Float.toString(((SizeInMPCondition) condition).value));
				break;
		}
	}

	/**
	 * Handles the replies from the pickers: request 2 for folders, 3 for ratings, 4 for extensions
	 * and 5 for tags. Each reply is a newline-separated string under RESULT_STRING.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);
		// Any other request code, or any result other than RESULT_OK, leaves the condition
		// unchanged.
		switch (requestCode)
		{
			case 2:
				if (resultCode == RESULT_OK)
				{
					// The old folder list is replaced with a new one, not merged with it. Blank
					// lines are skipped, so "a\n\nb" gives the two folders a and b.
					String resultString = intent.getStringExtra("RESULT_STRING");
					// Update the folders list in the smart criteria
					String[] lines = resultString.split("\n");
					((FolderCondition) condition).folders = new ArrayList<String>();

					for (String s : lines)
					{
						if (s == null || s.equals(""))
							continue;
						((FolderCondition) condition).folders.add(s);
					}

					updateValueViews();
				}
				break;
			case 3:
				if (resultCode == RESULT_OK)
				{
					String resultString = intent.getStringExtra("RESULT_STRING");
					// Update the ratings list in the smart criteria
					String[] lines = resultString.split("\n");
					((RatingCondition) condition).ratings = new ArrayList<Integer>();

					// Each non-blank line must parse as an integer rating. The list is rebuilt
					// from scratch, so its order follows the reply.
					for (String s : lines)
					{
						if (s == null || s.equals(""))
							continue;
						((RatingCondition) condition).ratings.add(Integer.parseInt(s));
					}

					updateValueViews();
				}
				break;
			case 4:
				if (resultCode == RESULT_OK)
				{
					String resultString = intent.getStringExtra("RESULT_STRING");
					// Update the extensions list in the smart criteria
					String[] lines = resultString.split("\n");
					((ExtensionTypeCondition) condition).extensions = new ArrayList<ExtensionTypeCondition.ExtensionEntry>();

					for (String s : lines)
					{
						if (s == null || s.equals(""))
							continue;

						// Each line is an extension code; a code that findByCode does not know
						// returns null and is dropped, not stored.
						ExtensionTypeCondition.ExtensionEntry entry = ExtensionTypeCondition.findByCode(Integer.parseInt(s));
						if (entry != null)
						{
							((ExtensionTypeCondition) condition).extensions.add(entry);
						}
					}

					updateValueViews();
				}
				break;
			case 5:
				if (resultCode == RESULT_OK)
				{
					String resultString = intent.getStringExtra("RESULT_STRING");
					// Update the tags list in the smart criteria
					String[] lines = resultString.split("\n");
					((TagCondition) condition).tags = new ArrayList<String>();

					// Tags are rebuilt the same way as folders, one per non-blank line.
					for (String s : lines)
					{
						if (s == null || s.equals(""))
							continue;
						((TagCondition) condition).tags.add(s);
					}

					updateValueViews();
				}
				break;
		}
	}

	/**
	 * Leaves the shared condition untouched, since only onOKButtonClick assigns
	 * AppSettings.albumHelper.
	 */
	public void onCancelButtonClick(View v)
	{
		setResult(RESULT_CANCELED);
		finish();
	}

	/**
	 * Calling removeDialog first forces onCreateDialog to run again, so the picker is wired to
	 * whichever date operator is selected now.
	 */
	public void onClickSelectExactDate(View v)
	{
		removeDialog(999);
		showDialog(999);
	}

	/**
	 * Sends the current extension codes, one per line, so the picker can start from them; the
	 * reply comes back as request 4.
	 */
	public void onClickSelectExtensions(View v)
	{

		Intent intent = new Intent(EditZalteDexCriteriaActivity.this, MultipleChoiceSelectionForZalteDexActivity.class);
		intent.putExtra("OBJECTS_TO_SELECT", ((ExtensionTypeCondition) condition).getCodesMultiline());
		intent.putExtra("DataType", "EXTENSIONS");
		startActivityForResult(intent, 4);
	}

	/**
	 * Sends the current folders joined by newlines; the reply arrives as request 2 and replaces
	 * the list.
	 */
	public void onClickSelectFolders(View v)
	{
		Intent intent = new Intent(EditZalteDexCriteriaActivity.this, SelectFromExistingFoldersActivity.class);
		intent.putExtra("FOLDERS_TO_SELECT", Utils.join(((FolderCondition) condition).folders, "\n"));
		startActivityForResult(intent, 2);
	}

	/**
	 * Sends the current ratings as lines under the "RATINGS" data type; the reply comes back as
	 * request 3.
	 */
	public void onClickSelectRatings(View v)
	{
		String ratingsLines = ((RatingCondition) condition).getRatingsLines();

		Intent intent = new Intent(EditZalteDexCriteriaActivity.this, MultipleChoiceSelectionForZalteDexActivity.class);
		intent.putExtra("OBJECTS_TO_SELECT", ratingsLines);
		intent.putExtra("DataType", "RATINGS");
		startActivityForResult(intent, 3);
	}

	/**
	 * Sends the current tags joined by newlines; the reply arrives as request 5.
	 */
	public void onClickSelectTags(View v)
	{
		Intent intent = new Intent(EditZalteDexCriteriaActivity.this, SelectTagsActivity.class);
		intent.putExtra("TAGS_TO_SELECT", Utils.join(((TagCondition) condition).tags, "\n"));
		startActivityForResult(intent, 5);
	}

	/**
	 * Order matters here: the condition is restored first, the spinners get adapters and listeners
	 * next, and populateFromCondition runs last, because it calls setSelection on spinners that
	 * need their adapters already in place.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The theme is set before super.onCreate because Android applies it when the views are
		// inflated; the findViewById calls right after depend on the layout already being in
		// place.
		this.setTheme(ThemeHelper.getThemeStyle(1));
		applyPendingSettings();
		super.onCreate(savedInstanceState);

		toolbar = findViewById(R.id.toolbarAB);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setTitle(R.string.editZalteDex_title);

		// After a configuration change, the previous instance's condition comes back here, so
		// unsaved edits survive a rotation.
		Object object = getLastCustomNonConfigurationInstance();
		if (object != null)
		{
			condition = (SmartCondition) object;
		}

		// The type spinner lists AppSettings.sourceFolderHelper.rules; each row is a FilterItem
		// that carries both the type and the field kind.
		Spinner itemTypeSpinner = findViewById(R.id.itemTypeSpinner);
		ArrayAdapter dataAdapter = new ArrayAdapter<FilterItem>(this, android.R.layout.simple_spinner_item, AppSettings.sourceFolderHelper.rules);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		itemTypeSpinner.setAdapter(dataAdapter);

		// The first callback after populateFromCondition keeps the loaded condition because
		// recreateCondition is false. Later callbacks create a new condition only when the chosen
		// type differs from the current one, so choosing the same type again keeps the values.
		itemTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				FilterItem theItem = (FilterItem) itemTypeSpinner.getSelectedItem();

				if (theItem != null)
					showFrameForType(theItem);

				if (recreateCondition)
				{
					// A null condition, as when there was nothing to copy, also gets a new
					// condition of the selected type.
					if ((condition == null) || (condition.getType() != theItem.type))
					{
						condition = ZalteDexOptions.createCondition(theItem.type);
					}
				}
				// Reset after every callback so that only the one callback after loading is
				// skipped.
				recreateCondition = true;

				updateValueViews();
			}

			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});

		// Each operator spinner gets its own list from sourceFolderHelper; populateFromCondition
		// must look up indices in the same list for each spinner.
		Spinner folderOperatorsSpinner = findViewById(R.id.folderOperatorsSpinner);
		dataAdapter = new ArrayAdapter<OperatorItem>(this, android.R.layout.simple_spinner_item, AppSettings.sourceFolderHelper.inclusionOperators);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		folderOperatorsSpinner.setAdapter(dataAdapter);

		Spinner tagOperatorsSpinner = findViewById(R.id.tagOperatorsSpinner);
		dataAdapter = new ArrayAdapter<OperatorItem>(this, android.R.layout.simple_spinner_item, AppSettings.sourceFolderHelper.tagOperators);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		tagOperatorsSpinner.setAdapter(dataAdapter);

		Spinner dateOperatorsSpinner = findViewById(R.id.dateOperatorsSpinner);
		dataAdapter = new ArrayAdapter<OperatorItem>(this, android.R.layout.simple_spinner_item, AppSettings.sourceFolderHelper.dateOperators);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		dateOperatorsSpinner.setAdapter(dataAdapter);

		Spinner inLastSpinner = findViewById(R.id.inLastSpinner);
		dataAdapter = new ArrayAdapter<AgeUnitOption>(this, android.R.layout.simple_spinner_item, AppSettings.sourceFolderHelper.ageUnits);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		inLastSpinner.setAdapter(dataAdapter);

		Spinner extensionTypeOperatorsSpinner = findViewById(R.id.extensionTypeOperatorsSpinner);
		dataAdapter = new ArrayAdapter<OperatorItem>(this, android.R.layout.simple_spinner_item, AppSettings.sourceFolderHelper.folderOperators);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		extensionTypeOperatorsSpinner.setAdapter(dataAdapter);

		Spinner fileNameOperatorsSpinner = findViewById(R.id.fileNameOperatorsSpinner);
		dataAdapter = new ArrayAdapter<OperatorItem>(this, android.R.layout.simple_spinner_item, AppSettings.sourceFolderHelper.stringOperators);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		fileNameOperatorsSpinner.setAdapter(dataAdapter);

		Spinner floatNumberOperatorsSpinner = findViewById(R.id.floatNumberOperatorsSpinner);
		dataAdapter = new ArrayAdapter<OperatorItem>(this, android.R.layout.simple_spinner_item, AppSettings.sourceFolderHelper.numberOperators);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		floatNumberOperatorsSpinner.setAdapter(dataAdapter);

		Spinner integerNumberOperatorsSpinner = findViewById(R.id.integerNumberOperatorsSpinner);
		dataAdapter = new ArrayAdapter<OperatorItem>(this, android.R.layout.simple_spinner_item, AppSettings.sourceFolderHelper.floatOperators);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		integerNumberOperatorsSpinner.setAdapter(dataAdapter);

		// Hides both tag sub-frames, then shows either the selected-tags list or the typed-value
		// box depending on the operator code.
		tagOperatorsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				OperatorItem theItem = (OperatorItem) tagOperatorsSpinner.getSelectedItem();

				View tagSubFrameLayoutSelectFolders = findViewById(R.id.tagSubFrameLayoutSelectFolders);
				tagSubFrameLayoutSelectFolders.setVisibility(View.GONE);

				View tagSubFrameLayoutSetValue = findViewById(R.id.tagSubFrameLayoutSetValue);
				tagSubFrameLayoutSetValue.setVisibility(View.GONE);

				// Operators 3, 4 and 5 work on a selected list of tags, the others on a typed value
				switch (theItem.code)
				{
					case 3:
					case 4:
					case 5:
						tagSubFrameLayoutSelectFolders.setVisibility(View.VISIBLE);
						break;
					default:
						tagSubFrameLayoutSetValue.setVisibility(View.VISIBLE);
						break;
				}
			}

			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});

		// Changing the date operator refreshes the shown date for the new operator, then re-runs
		// showFrameForType so the exact-date and "in the last" sub-layouts swap.
		dateOperatorsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				updateValueViews();
				FilterItem theItem = (FilterItem) itemTypeSpinner.getSelectedItem();
				if (theItem != null)
					showFrameForType(theItem);
			}

			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});

		// Only when nothing was retained is the shared condition copied, so edits do not touch
		// AppSettings.albumHelper until OK assigns the edited object back.
		if (condition == null)
		{
			if (AppSettings.albumHelper != null)
			{
				condition = AppSettings.albumHelper.copy();
			}
		}

		// With no shared condition, nothing is loaded and the type listener creates a new
		// condition for the first type shown.
		if (condition != null)
		{
			// Cleared just before the loading setSelection calls, so the resulting type callback
			// keeps this condition.
			recreateCondition = false;
			populateFromCondition(condition);
		}

		// Keeps the on-screen keyboard closed when the screen opens, even though it contains edit
		// boxes.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	/**
	 * Builds the date picker for dialog 999, starting at today's date, and picks the listener that
	 * stores into the field for the current operator (on, before or after). Any other operator
	 * gets no dialog.
	 */
	@Override
	protected Dialog onCreateDialog(final int id)
	{
		Dialog dialog = null;
		Calendar c = new GregorianCalendar();

		if (id == 999)
		{
			switch (getDateOperatorValue())
			{
				case 6:
					dialog = new DatePickerDialog(this, dateOnListener, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
					break;
				case 7:
					dialog = new DatePickerDialog(this, dateBeforeListener, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
					break;
				case 8:
					dialog = new DatePickerDialog(this, dateAfterListener, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
					break;
			}
		}

		if (dialog != null)
		{
			// The minimum is 1000 times 31,536,000,000 ms, which is a 365-day year counted back
			// from the epoch.
			DatePicker datePicker = ((DatePickerDialog)dialog).getDatePicker();
			if (datePicker != null)
			{
				// Allows picking dates up to about 1000 years before 1970
				datePicker.setMinDate(-31536000000000L);
			}
		}

		return dialog;
	}

	/**
	 * Inflates the menu and sets its icons right away, so the icons are in place from the first
	 * time the menu is shown.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.edit_smart_album_criteria_menu, menu);
		onPrepareSearchMenu(menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Each date listener stores the picked date in one field and clears the other two, so after a
	 * pick at most one of dateOn, dateBefore and dateAfter is set.
	 */
	private DatePickerDialog.OnDateSetListener dateOnListener = new DatePickerDialog.OnDateSetListener()
	{
		// java.util.Date takes the year minus 1900, and DatePicker already gives a zero-based
		// month, so it is passed through unchanged; the time of day is midnight local time.
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
		{
			((DateCondition) condition).dateOn = new Date(year - 1900, monthOfYear, dayOfMonth);
			((DateCondition) condition).dateBefore = ((DateCondition) condition).dateAfter = null;
			updateValueViews();
			// Removing the dialog makes the next showDialog(999) call onCreateDialog again, so the
			// new dialog gets the listener for whatever date operator is selected then.
			// onClickSelectExactDate also removes it before showing, so a dialog built for
			// another operator is not reused.
			removeDialog(999);
		}
	};

	/**
	 * Same as the "on" listener, but it stores into dateBefore.
	 */
	private DatePickerDialog.OnDateSetListener dateBeforeListener = new DatePickerDialog.OnDateSetListener()
	{
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
		{
			((DateCondition) condition).dateBefore = new Date(year - 1900, monthOfYear, dayOfMonth);
			((DateCondition) condition).dateOn = ((DateCondition) condition).dateAfter = null;
			updateValueViews();
			removeDialog(999);
		}
	};

	/**
	 * Same as the "on" listener, but it stores into dateAfter.
	 */
	private DatePickerDialog.OnDateSetListener dateAfterListener = new DatePickerDialog.OnDateSetListener()
	{
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
		{
			((DateCondition) condition).dateAfter = new Date(year - 1900, monthOfYear, dayOfMonth);
			((DateCondition) condition).dateBefore = ((DateCondition) condition).dateOn = null;
			updateValueViews();
			removeDialog(999);
		}
	};


	/**
	 * Checks the unlock for paid types, publishes the condition, then writes the selected type's
	 * widget values into it. Invalid input shows a toast and returns without finishing, so the
	 * user stays on the screen.
	 */
	public void onOKButtonClick(View v)
	{
		FilterItem itemType = (FilterItem) ((Spinner) findViewById(R.id.itemTypeSpinner)).getSelectedItem();
		Intent intent;

		intent = new Intent();

		// Types not marked free need PurchaseCache to report an unlock; otherwise the unlock
		// dialog opens and nothing is saved.
		if (!itemType.free)
		{
			if (!PurchaseCache.isUnlocked())
			{
				Utils.showUnlockDialog(EditZalteDexCriteriaActivity.this);
				return;
			}
		}

		// The caller reads the result through this shared reference, because the returned Intent
		// has no extras.
		AppSettings.albumHelper = condition;

		// List-based values such as ratings, folders, tags and extensions are already in the
		// condition from onActivityResult, so these cases only read operators and typed values.
		switch (itemType.type)
		{
			case Rating:
				RatingCondition ratingCondition = (RatingCondition) condition;

				break;
			case Folder:
				FolderCondition folderCondition = (FolderCondition) condition;
				folderCondition.operator = ((OperatorItem) ((Spinner) findViewById(R.id.folderOperatorsSpinner)).getSelectedItem()).code;
				break;
			case Tag:
				TagCondition tagCondition = (TagCondition) condition;
				tagCondition.operator = ((OperatorItem) ((Spinner) findViewById(R.id.tagOperatorsSpinner)).getSelectedItem()).code;
				tagCondition.strValue = ((EditText) findViewById(R.id.tagEditBox)).getText().toString();
				break;
			case DateModified:
			case DatePhotoTaken:
				DateCondition dateCondition = (DateCondition) condition;

				Spinner dateOperatorSpinner = findViewById(R.id.dateOperatorsSpinner);
				EditText inLastEditText = findViewById(R.id.inLastEditText);
				Spinner inLastSpinner = findViewById(R.id.inLastSpinner);

				OperatorItem operatorItem = ((OperatorItem) dateOperatorSpinner.getSelectedItem());
				AgeUnitOption ageUnitItem = (AgeUnitOption) inLastSpinner.getSelectedItem();

				// The operator is stored before validation, so the code 21 check right after reads
				// the freshly selected value.
				dateCondition.operator = operatorItem.code;

				// 21: "in the last" operator
				if (dateCondition.operator == 21)
				{
					dateCondition.inTheLastType = ageUnitItem.code;

					// Text that does not parse, and a parsed value of 0, both lead to the same
					// "incorrect value" toast; for example, "abc" and "0" are both rejected.
					try
					{
						dateCondition.inTheLastValue = Integer.parseInt(inLastEditText.getText().toString());

						if (dateCondition.inTheLastValue == 0)
							throw new Exception();
					}
					catch (Exception e)
					{
						Toast.makeText(this, R.string.general_errorIncorrectValue, Toast.LENGTH_LONG).show();
						return;
					}
				}
				else
				{
					// For exact-date operators, the "in the last" fields are reset to fixed values
					// instead of keeping whatever was typed.
					dateCondition.inTheLastValue = 7;
					dateCondition.inTheLastType = 2;
				}

				// 6: on, 7: before, 8: after
				if ((operatorItem.code == 6 && ((DateCondition) condition).dateOn == null) || (operatorItem.code == 7 && ((DateCondition) condition).dateBefore == null)
						|| (operatorItem.code == 8 && ((DateCondition) condition).dateAfter == null))
				{
					// Reached when the operator needs a picked date and the matching field is
					// still null, for example "before" with no date chosen yet.
					Toast.makeText(this, getResources().getString(R.string.editZalteDexCriteria_selectDate), Toast.LENGTH_LONG).show();
					return;
				}

				break;
			case Orientation:
				OrientationCondition orientationCondition = (OrientationCondition) condition;

				CheckBox portraitCheckBox = findViewById(R.id.portraitCheckBox);
				CheckBox landscapeCheckBox = findViewById(R.id.landscapeCheckBox);
				CheckBox squareCheckBox = findViewById(R.id.squareCheckBox);

				// The list is rebuilt from the boxes, so with none checked it ends up empty.
				orientationCondition.orientations.clear();
				if (portraitCheckBox.isChecked())
				{
					orientationCondition.orientations.add(2);
				}
				if (landscapeCheckBox.isChecked())
				{
					orientationCondition.orientations.add(1);
				}
				if (squareCheckBox.isChecked())
				{
					orientationCondition.orientations.add(3);
				}

				break;
			case MediaType:
				MediaTypeCondition mediaTypeCondition = (MediaTypeCondition) condition;
				RadioButton imageRadioButton = findViewById(R.id.imageRadioButton);
				// Any state other than the image button being checked stores 2.
				if (imageRadioButton.isChecked())
					mediaTypeCondition.mediaType = 1;
				else
					mediaTypeCondition.mediaType = 2;
				break;
			case IsFavorite:
				((IsFavoriteCondition) condition).isFavorite = ((RadioButton) findViewById(R.id.isFavoriteRadio)).isChecked();
				break;
			case HasGpsData:
				((HasGpsDataCondition) condition).hasGpsData = ((RadioButton) findViewById(R.id.hasGpsDataRadio)).isChecked();
				break;
			case ExtensionType:
				ExtensionTypeCondition extensionCondition = (ExtensionTypeCondition) condition;
				extensionCondition.mode = ((OperatorItem) ((Spinner) findViewById(R.id.extensionTypeOperatorsSpinner)).getSelectedItem()).code;
				break;
			case FileName:
				FileNameCondition fileNameCondition = (FileNameCondition) condition;
				fileNameCondition.operator = ((OperatorItem) ((Spinner) findViewById(R.id.fileNameOperatorsSpinner)).getSelectedItem()).code;
				fileNameCondition.value = ((EditText) findViewById(R.id.fileNameEditText)).getText().toString();
				break;
			case FullPath:
				FullPathCondition fullPathCondition = (FullPathCondition) condition;
				fullPathCondition.operator = ((OperatorItem) ((Spinner) findViewById(R.id.fileNameOperatorsSpinner)).getSelectedItem()).code;
				fullPathCondition.value = ((EditText) findViewById(R.id.fileNameEditText)).getText().toString();
				break;
			case NumberOfTags:
				NumberOfTagsCondition numberOfTagsCondition = (NumberOfTagsCondition) condition;
				numberOfTagsCondition.operator = ((OperatorItem) ((Spinner) findViewById(R.id.integerNumberOperatorsSpinner)).getSelectedItem()).code;
				try
				{
					// An empty box or non-numeric text throws NumberFormatException, which is
					// caught and shown as a toast.
					numberOfTagsCondition.value = Integer.parseInt(((EditText) findViewById(R.id.integerNumberEditText)).getText().toString());
				}
				catch (NumberFormatException e)
				{
					Toast.makeText(this, R.string.general_errorIncorrectValue, Toast.LENGTH_LONG).show();
					return;
				}
				break;
			case SizeInMP:
				SizeInMPCondition sizeInMPCondition = (SizeInMPCondition) condition;
				sizeInMPCondition.operator = ((OperatorItem) ((Spinner) findViewById(R.id.floatNumberOperatorsSpinner)).getSelectedItem()).code;
				try
				{
					// Float.parseFloat also rejects an empty box with NumberFormatException, so ""
					// shows the toast and "1.5" is stored as 1.5.
					sizeInMPCondition.value = Float.parseFloat(((EditText) findViewById(R.id.floatNumberEditText)).getText().toString());
				}
				catch (NumberFormatException e)
				{
					Toast.makeText(this, R.string.general_errorIncorrectValue, Toast.LENGTH_LONG).show();
					return;
				}
				break;
		}

		// Only reached once every check for the selected type has passed.
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * The base class handles the item first; only when it declines are OK, cancel and home handled
	 * here.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (super.onOptionsItemSelected(item))
			return true;

		switch (item.getItemId())
		{
			case R.id.okMenuItem:
				// Passing null works because onOKButtonClick never reads its View argument.
				onOKButtonClick(null);
				break;
			case R.id.cancelMenuItem:
				// No result is set here, so the caller gets Android's default of RESULT_CANCELED.
				finish();
				break;
			case android.R.id.home:
				finish();
				break;
			default:
				return false;
		}

		return true;
	}

	@Override
	public void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
	}

	/**
	 * Hands the working condition to the next instance after a configuration change; onCreate
	 * reads it back with getLastCustomNonConfigurationInstance.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		return condition;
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
