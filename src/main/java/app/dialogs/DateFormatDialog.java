/*
 * Shows a spinner of the patterns in DateFormatSetup.formats with the current choice preselected.
 * On OK it writes the chosen option's id to AppState.dateFormatItemId, then calls
 * BrightnessHelper.saveDateFormat and DateFormatSetup.applyDateFormat. The spinner rows are built
 * in the same order as that list, so a spinner position is also a list index. dialogView is
 * inflated in onCreateDialog and both helpers read it, so they work only after it is set.
 */
package app.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.fragment.app.DialogFragment;

import com.evsario.photo.AppState;
import com.evsario.photo.BrightnessHelper;
import com.evsario.photo.R;
import app.dateformat.DateFormatOption;
import app.dateformat.DateFormatSetup;

import java.util.ArrayList;
import java.util.List;

public class DateFormatDialog extends DialogFragment {
    View dialogView;

    public static DateFormatDialog newInstance() {
        return new DateFormatDialog();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        dialogView = inflater.inflate(R.layout.date_format_dialog, null);
        builder.setView(dialogView);
        builder.setTitle("Set date format");

        builder.setPositiveButton(R.string.general_ok, new OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                saveSelectedFormat();
            }
        });

        builder.setNegativeButton(R.string.general_cancel, new OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dismiss();
            }
        });

        // Must come after the inflate above, because populateSpinner finds the spinner through
        // dialogView.
        populateSpinner();

        return builder.create();
    }

    void populateSpinner() {
        Spinner spinner = dialogView.findViewById(R.id.dateFormatSpinner);

        List<String> spinnerArray = new ArrayList<String>();
        int index = 0;
        int selected = 0;
        // selected ends at the index of the last option whose id equals AppState.dateFormatItemId,
        // and stays 0 when none matches. For ids 3, 7, 9 and a stored 7, the spinner opens on
        // position 1.
        for (DateFormatOption row : (ArrayList<DateFormatOption>) DateFormatSetup.formats) {
            spinnerArray.add(row.pattern);
            if (row.id == AppState.dateFormatItemId)
                selected = index;
            index++;
        }

        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, spinnerArray);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinner.setAdapter(spinnerArrayAdapter);
        spinner.setSelection(selected);
    }

    void saveSelectedFormat() {
        Spinner spinner = dialogView.findViewById(R.id.dateFormatSpinner);
        int selectedPosition = (int) spinner.getSelectedItemPosition();
        // The position is used directly as the list index, so this holds only while
        // DateFormatSetup.formats keeps the order populateSpinner used.
        var fmt = (DateFormatOption) DateFormatSetup.formats.get(selectedPosition);
        // The id goes into AppState first because the save and apply calls that follow receive no
        // format argument.
        AppState.dateFormatItemId = fmt.id;
        BrightnessHelper.saveDateFormat(AppState.appContext);
        DateFormatSetup.applyDateFormat();
    }
}
