/*
 * Holds an editable working copy of the media scanner's visible drawer rows. reloadItems fills the
 * copy, the caller reorders it with removeItem and insertItem, getView draws each row and writes
 * check box taps into it, and saveOrder hands the list back to AppGlobals.mediaScanner.
 */
package app.gallery;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.evsario.photo.AppGlobals;
import com.evsario.photo.ThumbnailFactory;
import com.evsario.photo.R;
import com.evsario.photo.RowHolder;

import java.util.ArrayList;

public class CustomizeDrawerAdapter extends ArrayAdapter {
    Activity activity;
    /**
     * Working list read by getCount, getItem and getView; the ArrayAdapter's own storage stays
     * empty because the super constructor gets no data.
     */
    ArrayList items = new ArrayList();

    BitmapDrawable dragIcon;

    public CustomizeDrawerAdapter(Context context) {
        super(context, R.layout.customize_drawer_list_item);
        this.activity = (Activity) context;

        dragIcon =
                ThumbnailFactory.createTintedIcon(activity, R.raw.svg_reorder, 0xFFAAAAAA);

        reloadItems();
    }

    /**
     * Builds a new list, one createItem result per visible row index, keeping the old order and
     * carrying over each row's selected flag.
     */
    public void reloadItems() {
        items = new ArrayList();
        for (RowHolder rowHolder : (ArrayList<RowHolder>) AppGlobals.mediaScanner.visibleItems) {
            RowHolder r = AppGlobals.mediaScanner.createItem(rowHolder.index, AppGlobals.appContext);
            r.selected = rowHolder.selected;
            items.add(r);
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public RowHolder getItem(int index) {
        return (RowHolder) items.get(index);
    }

    /**
     * index must be between 0 and getCount(). Neither this nor removeItem calls
     * notifyDataSetChanged.
     */
    public void insertItem(RowHolder item, int index) {
        items.add(index, item);
    }

    public void removeItem(RowHolder item) {
        items.remove(item);
    }

    /**
     * Afterwards visibleItems and items are the same list object, so later insertItem or
     * removeItem calls edit the scanner's list until reloadItems builds a new one.
     */
    public void saveOrder() {
        AppGlobals.mediaScanner.visibleItems = items;
        AppGlobals.mediaScanner.ensureOneChecked();
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        View r = convertView;
        if (r == null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            r = inflater.inflate(R.layout.customize_drawer_list_item, parent, false);
        }
        RowHolder item = (RowHolder) items.get(position);

        TextView textView = (TextView) r.findViewById(R.id.textView);
        textView.setText(item.label);

        ImageView drag_imageView = (ImageView) r.findViewById(R.id.drag_handle);
        drag_imageView.setImageDrawable(dragIcon);

        CheckBox cb = (CheckBox) r.findViewById(R.id.checkBox);
        cb.setChecked(item.selected);
        // The listener reads the position from the tag at click time, so a recycled row updates
        // the item it currently shows.
        cb.setTag(Integer.valueOf(position));
        cb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Integer index = (Integer) v.getTag();
                RowHolder item = (RowHolder) items.get(index);
                item.selected = ((CheckBox) v).isChecked();
            }
        });

        return r;
    }
}
