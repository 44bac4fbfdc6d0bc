/*
 * Lets the user reorder navigation drawer entries and show or hide them, then writes the result
 * back to the shared media scanner. reloadItems copies the scanner's entries into the adapter's
 * own list. Each row shows an entry's title, a drag handle and a checkbox bound to its visible
 * flag. saveItems hands the edited list back.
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

import com.evsario.photo.AppState;
import com.evsario.photo.ThumbnailFactory;
import com.evsario.photo.NavigationItem;
import com.evsario.photo.R;

import java.util.ArrayList;

public class DrawerItemAdapter extends ArrayAdapter {
    /**
     * Raw list of NavigationItem objects. getCount, getItem and getView all read it, so the
     * ArrayAdapter's own storage stays empty.
     */
    ArrayList items = new ArrayList();
    Activity activity;
    BitmapDrawable dragHandle;

    public DrawerItemAdapter(Context context) {
        super(context, R.layout.customize_drawer_list_item);
        // The context must be an Activity, because getView inflates through its layout inflater;
        // any other context throws ClassCastException here.
        this.activity = (Activity) context;
        dragHandle = ThumbnailFactory.createTintedIcon(activity, R.raw.svg_reorder, 0xFFAAAAAA);
        reloadItems();
    }

    public void reloadItems() {
        // A new list on each reload, so reordering here leaves the scanner's list unchanged until
        // saveItems. Each copy takes its visible flag from the scanner's entry.
        items = new ArrayList();
        for (NavigationItem n : (ArrayList<NavigationItem>) AppState.mediaScanner.items) {
            NavigationItem r = AppState.mediaScanner.createItem(n.id, AppState.appContext);
            r.visible = n.visible;
            items.add(r);
        }
    }

    @Override
    public NavigationItem getItem(int position) {
        return (NavigationItem) items.get(position);
    }

    public void addItem(NavigationItem item, int location) {
        items.add(location, item);
    }

    public void removeItem(NavigationItem item) {
        items.remove(item);
    }

    public void saveItems() {
        // Installs this list object itself, not a copy, so later addItem or removeItem calls also
        // change the scanner's list until reloadItems replaces it.
        AppState.mediaScanner.items = items;
        AppState.mediaScanner.ensureOneChecked();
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
            view = inflater.inflate(R.layout.customize_drawer_list_item, parent, false);
        }

        NavigationItem item = (NavigationItem) items.get(position);

        TextView textView = (TextView) view.findViewById(R.id.textView);
        textView.setText(item.title);

        ImageView dragHandle = view.findViewById(R.id.drag_handle);
        dragHandle.setImageDrawable(this.dragHandle);
        CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkBox);

        checkBox.setChecked(item.visible);

        checkBox.setTag(position);
        checkBox.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The position is read from the tag at click time, so a recycled checkbox updates
                // the entry its row currently shows.
                int position = (Integer) v.getTag();
                NavigationItem item = (NavigationItem) items.get(position);
                item.visible = ((CheckBox) v).isChecked();
            }
        });

        return view;
    }
}
