/*
 * Lists toolbar entries in a drag-and-drop RecyclerView built on DragDropSwipeAdapter, so the user
 * can reorder them and choose how each one shows. Each bind sets the title, the cached item icon,
 * a drag handle and a status icon picked from item.type, and attaches a VisibilityMenuOpener to
 * the status icon. That opener shows a popup whose VisibilityMenuItemListener changes the item's
 * type and calls notifyDataSetChanged here, which rebinds the rows with the new icons. Dragging
 * starts from the drag handle, and swiping is off.
 */
package app.gallery;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.ernestoyaquello.dragdropswiperecyclerview.DragDropSwipeAdapter;

import menu.MenuItemModel;
import app.viewholder.ItemHolderWithIcons;
import com.evsario.photo.AppGlobals;
import com.evsario.photo.IconDrawables;
import com.evsario.photo.R;

import java.util.ArrayList;
import java.util.HashMap;

public class ToolbarVisibilityAdapter extends DragDropSwipeAdapter<MenuItemModel, ItemHolderWithIcons>
{
    Context context;

    private Drawable visibleIcon;
    private Drawable dragIcon;
    private Drawable menuIcon;
    private Drawable hiddenIcon;

    //for purpose of optimization
    private HashMap<Integer, BitmapDrawable> iconCache = new HashMap<>();

    /**
     * When true, the settings entry can't be hidden; VisibilityMenuItemListener reads this field.
     */
    boolean settingsLocked;
    private ArrayList<MenuItemModel> items = new ArrayList<>();

    public ToolbarVisibilityAdapter(Context context, ArrayList<MenuItemModel> visibleItems, boolean settingsLocked)
    {
        this.settingsLocked = settingsLocked;

        this.context = context;
        // The list is copied, so the row count does not follow later changes to the caller's list.
        // The MenuItemModel objects themselves are shared, so visibility changes reach the caller's
        // items.
        items.addAll(visibleItems);

        dragIcon = IconDrawables.loadTintedIconDrawable(this.context, R.raw.svg_drag, 0xff555555);
        hiddenIcon = IconDrawables.loadTintedIconDrawable(this.context, R.raw.svg_eye_off, 0xff555555);
        visibleIcon = IconDrawables.loadTintedIconDrawable(this.context, R.raw.svg_image, 0xff555555);
        menuIcon = IconDrawables.loadTintedIconDrawable(this.context, R.raw.svg_dots, 0xff555555);

        // Hands the internal copy, not the caller's list, to the library as its data set.
        setDataSet(items);
    }

    public boolean isItemEnabled(MenuItemModel item, ItemHolderWithIcons holder, int position)
    {
        // Always false, so canBeSwiped is false for every row.
        return false;
    }

    @Override
    protected ItemHolderWithIcons getViewHolder(View v) {
        return new ItemHolderWithIcons(v);
    }

    /**
     * The drag handle is the view the library watches to start a drag.
     */
    protected View getPlaceholderView(MenuItemModel item, ItemHolderWithIcons holder, int position)
    {
        return holder.dragIconView;
    }

    protected void bindToolbarItem(MenuItemModel item, ItemHolderWithIcons holder, int position)
    {
        // item.title is a string resource id, resolved through AppGlobals.
        holder.titleView.setText(AppGlobals.getStringById(item.title));
        holder.dragIconView.setImageDrawable(dragIcon);
        // Each icon resource is decoded and tinted once, keyed by icon, and then reused on
        // every later bind.
        if (iconCache.get(item.icon) == null)
        {
            BitmapDrawable bitmapDrawable = IconDrawables.loadTintedIconDrawable(context, item.icon, 0xff555555);
            iconCache.put(item.icon, bitmapDrawable);
        }
        holder.titleIconView.setImageDrawable(iconCache.get(item.icon));

        // Types 1, 2 and 3 select the status icon; any other value leaves whatever image a
        // recycled holder had before.
        switch (item.type)
        {
            case 1: // as icon
                holder.visibilityStatusView.setImageDrawable(visibleIcon);
                break;
            case 2: // as menu item
                holder.visibilityStatusView.setImageDrawable(menuIcon);
                break;
            case 3: // hide
                holder.visibilityStatusView.setImageDrawable(hiddenIcon);
                break;
        }

        // A new opener on each bind ties the click to the item and holder bound now.
        holder.visibilityStatusView.setOnClickListener(new VisibilityMenuOpener(this, holder, item));
    }

    @Override
    public boolean canBeSwiped(MenuItemModel item, ItemHolderWithIcons holder, int position)
    {
        return isItemEnabled(item, holder, position);
    }


    @Override
    public int getItemCount()
    {
        return items.size();
    }

    @Override
    protected View getViewToTouchToStartDraggingItem(MenuItemModel v, ItemHolderWithIcons item, int position)
    {
        return getPlaceholderView(v, item, position);
    }

    @Override
    protected void onBindViewHolder(MenuItemModel v, ItemHolderWithIcons item, int position)
    {
        bindToolbarItem(v, item, position);
    }
}
