/*
 * Builds and shows autocomplete suggestions. buildSuggestionCursor collects the autocomplete terms
 * and tag names that match the typed text into an in-memory cursor with the columns _id, text and
 * type. The adapter then binds each row by showing column 1 as text and choosing an icon from
 * column 2. The two icon bitmaps are loaded once in the constructor. Colors for background, text
 * and icon tint are read from the global session settings on every bind, so a change to those
 * settings shows on rows bound after it.
 */
package app.gallery;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import app.adapters.TagItem;
import app.ui.widget.ColorStateDrawable;
import app.ui.widget.TintStateDrawable;

import com.evsario.photo.AppGlobals;
import com.evsario.photo.ThumbnailFactory;
import com.evsario.photo.AppUtils;
import com.evsario.photo.R;

import java.util.ArrayList;
import java.util.List;

public class AutocompleteCursorAdapter extends CursorAdapter {
    private static final String[] RESULT_PROJECTION_COLUMNS = new String[]{
            "_id",
            "result"
    };
    private static final String[] RESULT_COLUMN = new String[]{
            "result"
    };

    private static final int[] TEXT_VIEW_IDS = new int[]{
            android.R.id.text1,
    };

    public BitmapDrawable historyIcon;
    public BitmapDrawable tagIcon;
    private TintStateDrawable tagDrawable;
    private TintStateDrawable historyDrawable;

    public AutocompleteCursorAdapter(Context context, Cursor cursor, List list) {
        // The false flag turns off automatic requery, so the caller must replace the cursor to
        // show new suggestions.
        super(context, cursor, false);

        historyIcon = ThumbnailFactory.createIcon(context, R.raw.svg_history);
        tagIcon = ThumbnailFactory.createIcon(context, R.raw.svg_tag);

        // Base tinted icons; bindView gives each row its own copy.
        tagDrawable = new TintStateDrawable(tagIcon, AppGlobals.sessionSettings.navDrawerIconColorFilterNormal, AppGlobals.sessionSettings.navDrawerIconColorFilterPressed, true);
        historyDrawable = new TintStateDrawable(historyIcon, AppGlobals.sessionSettings.navDrawerIconColorFilterNormal, AppGlobals.sessionSettings.navDrawerIconColorFilterPressed, true);
    }

    /**
     * Matching is a case-insensitive substring test, and name must not be null. An empty name
     * matches every entry. Autocomplete terms come first, then tags, and _id runs on across both.
     * Example: name "ca", terms {"Cat","dog"} and a tag "Cake" of type 2 give the rows (0,"Cat",1)
     * and (1,"Cake",2).
     */
    public static Cursor buildSuggestionCursor(String name) {
        String[] suggestionProjection = {"_id", "text", "type"};
        MatrixCursor mc = new MatrixCursor(suggestionProjection);

        int index = 0;
        // One array is reused for every row, and all three slots are overwritten before each
        // addRow, so the starting values never appear in the cursor.
        Object[] row = new Object[]{0, "default", 0};

        String[] names = AppGlobals.databaseHelper.getAutocompleteTerms();
        if (names != null) {
            for (String entry : names) {
                if (entry.toLowerCase().contains(name.toLowerCase())) {
                    row[0] = index++;
                    row[1] = entry;
                    // Type 1 is the case that bindView shows with the history icon.
                    row[2] = 1;
                    mc.addRow(row);
                }
            }
        }

        ArrayList<TagItem> tagItems = AppGlobals.databaseHelper.getTags();
        if (tagItems != null) {
            for (TagItem tagItem : tagItems) {
                if (tagItem.name.toLowerCase().contains(name.toLowerCase())) {
                    row[0] = index++;
                    row[1] = tagItem.name;
                    // The tag keeps its own type. bindView shows the tag icon only when this is 2
                    // and shows no icon for any other value except 1.
                    row[2] = tagItem.type;
                    mc.addRow(row);
                }
            }
        }

        return mc;
    }

    /**
     * Reads columns by position, so it depends on the order text = 1 and type = 2 used in
     * buildSuggestionCursor.
     */
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ((TextView) view.findViewById(R.id.text1)).setText(cursor.getString(1));

        // A new background drawable is made on each bind, so recycled views get no state left over
        // from an earlier row.
        view.setBackgroundDrawable(new ColorStateDrawable(AppGlobals.sessionSettings.navDrawerBackgroundListViewColor, AppGlobals.sessionSettings.navDrawerBackgroundPressedListViewColor));

        ((TextView) view.findViewById(R.id.text1)).setTextColor(AppUtils.createColorStateList(AppGlobals.sessionSettings.navDrawerDescriptionTextColor, AppGlobals.sessionSettings.navDrawerDescriptionPressedTextColor));
        ImageView typeImageView = ((ImageView) view.findViewById(R.id.typeImageView));
        // Every bitmap is wrapped in a new BitmapDrawable and TintStateDrawable, so rows never
        // share a drawable whose pressed state would affect other rows.
        switch (cursor.getInt(2)) {
            case 1:
                typeImageView.setImageDrawable(new TintStateDrawable(new BitmapDrawable(context.getResources(), historyIcon.getBitmap()), AppGlobals.sessionSettings.navDrawerIconColorFilterNormal, AppGlobals.sessionSettings.navDrawerIconColorFilterPressed, true));
                break;
            case 2:
                typeImageView.setImageDrawable(new TintStateDrawable(new BitmapDrawable(context.getResources(), tagIcon.getBitmap()), AppGlobals.sessionSettings.navDrawerIconColorFilterNormal, AppGlobals.sessionSettings.navDrawerIconColorFilterPressed, true));
                break;
            default:
                typeImageView.setImageDrawable(null);
                break;
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        int layout = R.layout.autocomplete_adapter_item;

        final LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflating with a null parent means the root layout parameters of the item layout are not
        // applied against the list.
        final View view = inflater.inflate(layout, null);

        return view;
    }
}
