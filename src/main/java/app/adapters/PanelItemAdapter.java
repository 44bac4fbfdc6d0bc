/*
 * Backs a reorderable settings list of details entries. Each row shows an entry's label, a drag
 * handle and a checkbox tied to its visible flag. The list starts empty; a caller fills it with
 * setItems or addItem, moves entries with addItem and removeItem, and reads the result back with
 * getItems.
 */
package app.adapters;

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

import com.evsario.photo.DetailsItem;
import com.evsario.photo.ThumbnailFactory;
import com.evsario.photo.R;

import java.util.ArrayList;

public class PanelItemAdapter extends ArrayAdapter {
    ArrayList<DetailsItem> items = new ArrayList<>();
    Activity activity;
    BitmapDrawable dragHandle;

    public PanelItemAdapter(Context context) {
        super(context, R.layout.customize_panel_list_item);
        this.activity = (Activity) context;
        dragHandle = ThumbnailFactory.createTintedIcon(activity, R.raw.svg_reorder, 0xFFAAAAAA);
    }

    @Override
    public DetailsItem getItem(int position) {
        return (DetailsItem) items.get(position);
    }

    /**
     * Returns the live list, not a copy, so visibility changes made through the checkboxes already
     * show up in it.
     */
    public ArrayList<DetailsItem> getItems() {
        return items;
    }

    /**
     * location must lie between 0 and the current size, else add throws IndexOutOfBoundsException.
     * Nothing here notifies the list view, so it only redraws after notifyDataSetChanged.
     */
    public void addItem(DetailsItem item, int location) {
        items.add(location, item);
    }

    public void removeItem(DetailsItem item) {
        items.remove(item);
    }

    public void setItems(ArrayList<DetailsItem> items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;

        if (view == null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            view = inflater.inflate(R.layout.customize_panel_list_item, parent, false);
        }

        DetailsItem detailsItem = (DetailsItem) items.get(position);

        TextView textView = (TextView) view.findViewById(R.id.textView);
        textView.setText(detailsItem.getLabel());

        ImageView dragHandle = view.findViewById(R.id.drag_handle);
        dragHandle.setImageDrawable(this.dragHandle);
        CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkBox);

        // Set on every bind, because a recycled row keeps the previous entry's checkbox state.
        checkBox.setChecked(detailsItem.visible);

        checkBox.setTag(position);
        checkBox.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The position comes from the tag at click time, so it matches whatever entry the
                // recycled checkbox now shows.
                int position = (Integer) v.getTag();
                DetailsItem detailsItem = (DetailsItem) items.get(position);
                detailsItem.visible = ((CheckBox) v).isChecked();
            }
        });

        return view;
    }
}
