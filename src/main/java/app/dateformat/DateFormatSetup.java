/*
 * Turns the stored format id in AppSettings into the formatter the app uses, written to
 * AppSettings.dateFormat. A static list built at class load holds the selectable options: id 0 as
 * the locale default, then nine fixed day, month and year orders with dot, dash or slash
 * separators.
 */
package app.dateformat;

import android.text.format.DateFormat;

import com.evsario.photo.AppSettings;
import com.evsario.photo.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public abstract class DateFormatSetup {

    /**
     * Raw list of DateFormatOption entries; readers cast each element on get.
     */
    public static ArrayList formats = new ArrayList();

    static {
        // This entry holds a label, not a pattern; id 0 takes the locale branch, so it never
        // reaches SimpleDateFormat.
        formats.add(new DateFormatOption(AppSettings.getResourceString(R.string.general_default), 0));
        formats.add(new DateFormatOption("yyyy.MM.dd", 1));
        formats.add(new DateFormatOption("yyyy-MM-dd", 2));
        formats.add(new DateFormatOption("yyyy/MM/dd", 3));
        formats.add(new DateFormatOption("dd.MM.yyyy", 4));
        formats.add(new DateFormatOption("dd-MM-yyyy", 5));
        formats.add(new DateFormatOption("dd/MM/yyyy", 6));
        formats.add(new DateFormatOption("MM.dd.yyyy", 7));
        formats.add(new DateFormatOption("MM-dd-yyyy", 8));
        formats.add(new DateFormatOption("MM/dd/yyyy", 9));
    }

    public static void applyDateFormat() {
        // dateFormatItemId is the chosen format id; 0 selects the locale's date format.
        if (AppSettings.dateFormatItemId == 0) {
            AppSettings.dateFormat = DateFormat.getDateFormat(AppSettings.appContext);
        } else {
            // Linear scan by id; for example, id 5 matches "dd-MM-yyyy" and ends the method.
            for (int i = 0; i < DateFormatSetup.formats.size(); i++) {
                DateFormatOption dfo = (DateFormatOption) formats.get(i);
                if (dfo.id == AppSettings.dateFormatItemId) {
                    AppSettings.dateFormat = new SimpleDateFormat(dfo.pattern, Locale.getDefault());
                    return;
                }
            }
            // An id with no matching entry, such as 12, falls back to the locale format.
            AppSettings.dateFormat = DateFormat.getDateFormat(AppSettings.appContext);
        }
    }

}
