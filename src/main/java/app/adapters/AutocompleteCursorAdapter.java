/*
 * Supplies search suggestions for an autocomplete field. filterSuggestions builds a cursor of
 * matching folder names and path entries. newView inflates a row, and bindView fills it with the
 * text, a rounded background, tinted text colour and an icon chosen by the row's type column.
 * Colours, alpha values and corner radius are read from AppState.sessionSettings on every bind, so
 * a change there shows on the next bind. The history and tag bitmaps are loaded once per adapter
 * and reused for every row.
 */
package app.adapters;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.provider.BaseColumns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import com.evsario.photo.AppState;
import com.evsario.photo.ThumbnailFactory;
import com.evsario.photo.R;
import com.evsario.photo.Utils;

import java.util.ArrayList;
import java.util.List;

import app.drawables.RoundedBackgroundDrawable;
import app.ui.widget.TintStateDrawable;

public class AutocompleteCursorAdapter extends CursorAdapter {

    private static final String[] projection = {BaseColumns._ID,
            "result"};

    private static final String[] resultProjection = {"result"};

    private static final int[] toViewIds = {android.R.id.text1};

    /**
     * Loaded once in the constructor; bindView wraps their bitmaps in new drawables for each row,
     * so one bitmap backs many rows.
     */
    public BitmapDrawable historyIcon;
    public BitmapDrawable tagIcon;

    private TintStateDrawable tagDrawable;
    private TintStateDrawable historyDrawable;

    public AutocompleteCursorAdapter(Context context, Cursor cursor, List<String> items) {
        // The false flag turns off automatic requery, so new results have to come in as a new
        // cursor.
        super(context, cursor, false);
        historyIcon = ThumbnailFactory.createIcon(context, R.raw.svg_history);
        tagIcon = ThumbnailFactory.createIcon(context, R.raw.svg_tag);

    tagDrawable = new TintStateDrawable(
            tagIcon,
            AppState.sessionSettings.iconColor,
            AppState.sessionSettings.iconAlpha,
            true
    );

    historyDrawable = new TintStateDrawable(
            historyIcon,
            AppState.sessionSettings.iconColor,
            AppState.sessionSettings.iconAlpha,
            true
    );
    }

    /**
     * Matching is a case-insensitive substring test, so an empty constraint matches every name and
     * a null one throws NullPointerException. Folder names come first with type 1, then path
     * entries with their own type. Ids count up from 0 across both groups: two matching folders
     * and one path entry get ids 0, 1 and 2.
     */
    public static Cursor filterSuggestions(String constraint) {
        String[] cols = { BaseColumns._ID, "text", "type" };
        Object[] row = new Object[3];

        int id = 0;
        row[0] = id;
        row[1] = "default";
        row[2] = 0;


        MatrixCursor cursor = new MatrixCursor(cols);

        int i = 0;
        String[] folderNames = AppState.storageHelper.listFolderNames();
        if (folderNames != null) {
            for (String foldername : folderNames) {
                if (foldername.toLowerCase().contains(constraint.toLowerCase())) {
                    row[0] = i++;
                    row[1] = foldername;
                    row[2] = 1;
                    cursor.addRow(row);
                }
            }
        }

        ArrayList<PathEntry> pathEntries = AppState.storageHelper.listPathEntries();
        if (pathEntries != null) {
            for (PathEntry item : pathEntries) {
                if (item.text.toLowerCase().contains(constraint.toLowerCase())) {
                    row[0] = i++;
                    row[1] = item.text;
                    row[2] = item.type;
                    cursor.addRow(row);
                }
            }
        }

        return cursor;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Columns are read by index and depend on the column order filterSuggestions builds: 1 is
        // the text, 2 the type.
        TextView tv = (TextView) view.findViewById(R.id.text1);
        tv.setText(cursor.getString(1));

        // A new background drawable is made on each bind, so a recycled row picks up the current
        // colour and corner radius.
        view.setBackgroundDrawable(new RoundedBackgroundDrawable(AppState.sessionSettings.backgroundColor, AppState.sessionSettings.cornerRadius));

        tv.setTextColor(Utils.withAlpha(AppState.sessionSettings.textColor, AppState.sessionSettings.textAlpha));

        ImageView typeImageView = view.findViewById(R.id.typeImageView);
        int type = cursor.getInt(2);
        // Type 1, which filterSuggestions gives every folder name, shows the history icon and 2
        // shows the tag icon. Any other value clears the image, so a recycled row keeps no stale
        // icon.
        switch (type) {
            default:
                typeImageView.setImageDrawable(null);
                break;

            case 1:
                typeImageView.setImageDrawable(new TintStateDrawable(new BitmapDrawable(context.getResources(), historyIcon.getBitmap()), AppState.sessionSettings.iconColor, AppState.sessionSettings.iconAlpha, true));
                break;

            case 2:
                typeImageView.setImageDrawable(new TintStateDrawable(new BitmapDrawable(context.getResources(), tagIcon.getBitmap()), AppState.sessionSettings.iconColor, AppState.sessionSettings.iconAlpha, true));
                break;

        }


    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        final LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with a null root ignores the layout params on the item layout's root element.
        final View view = inflater.inflate(
                R.layout.autocomplete_adapter_item, null);
        return view;
    }

}
