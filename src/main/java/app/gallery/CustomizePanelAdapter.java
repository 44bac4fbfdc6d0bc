/*
 * Backs a list of Overlay rows, each showing the overlay's label, a shared grey drag-handle icon
 * and a checkbox bound to the overlay's showLabel flag. The adapter keeps its own raw ArrayList
 * instead of the ArrayAdapter's storage, so getCount, getItem and getView all read that list.
 * addItem, removeItem and setItems change the list without notifying the view, so a refresh needs
 * notifyDataSetChanged from elsewhere.
 */
package app.gallery;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.evsario.photo.IconDrawables;
import com.evsario.photo.Overlay;
import com.evsario.photo.R;

import java.util.ArrayList;

public class CustomizePanelAdapter extends ArrayAdapter
{
    ArrayList items = new ArrayList();
    Activity activity;
    BitmapDrawable dragHandleIcon;

    public CustomizePanelAdapter(Context context) {
        super(context, R.layout.customize_panel_list_item);
        // The context is cast to Activity because getView inflates through the activity's layout
        // inflater; a non-Activity context throws ClassCastException here.
        activity = (Activity) context;
        // Decoded once here and set on every row, not once per bind.
        dragHandleIcon = IconDrawables.loadTintedIconDrawable(activity, R.raw.svg_reorder, 0xffaaaaaa);
    }

    @Override
    public Overlay getItem(int position) {
        return (Overlay) items.get(position);
    }

    public ArrayList getItems()
    {
        // Returns the adapter's own list object, so changes the caller makes to it appear in the
        // adapter.
        return items;
    }

    public void addItem(Overlay overlay, int position)
    {
        // The position follows ArrayList.add: 0 through size is allowed, and anything else throws
        // IndexOutOfBoundsException.
        items.add(position, overlay);
    }

    public void removeItem(Overlay overlay)
    {
        items.remove(overlay);
    }


    public void setItems(ArrayList items)
    {
        this.items = items;
    }

    @Override
    public int getCount()
    {
        return items.size();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final View v;
        if (convertView == null) {
            v = activity.getLayoutInflater().inflate(R.layout.customize_panel_list_item, parent, false);
        } else {
            v = convertView;
        }

        Overlay overlay = (Overlay) items.get(position);
        TextView textView = (TextView) v.findViewById(R.id.textView);
        textView.setText(overlay.getLabel());
        ImageView drag_handle = (ImageView) v.findViewById(R.id.drag_handle);
        drag_handle.setImageDrawable(dragHandleIcon);

        CheckBox checkBox = (CheckBox) v.findViewById(R.id.checkBox);
        checkBox.setChecked(overlay.showLabel);
        // The listener reads the index from this tag, and both are reset on each bind, so a
        // recycled row writes to the overlay it currently shows.
        checkBox.setTag(position);
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int i = (Integer) v.getTag();
                Overlay overlay = (Overlay) items.get(i);
                CheckBox checkBox = (CheckBox) v;
                // Writes straight into the Overlay, and nothing else is notified.
                overlay.showLabel = checkBox.isChecked();
            }
        });

        return v;
    }
}
