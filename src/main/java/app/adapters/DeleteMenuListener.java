/*
 * Handles the folder row's popup menu: choosing the delete item removes that row's entry from the
 * adapter's list and reports the row at the holder's adapter position as removed.
 */
package app.adapters;

import android.view.MenuItem;

import androidx.appcompat.widget.PopupMenu;

import com.evsario.photo.R;

class DeleteMenuListener implements PopupMenu.OnMenuItemClickListener {
    final ItemMenuListener itemMenu;

    DeleteMenuListener(ItemMenuListener itemMenuListener) {
        itemMenu = itemMenuListener;
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.deleteMenuItem) {
            itemMenu.adapter.entries.remove(itemMenu.entry);
            itemMenu.adapter.notifyItemRemoved(itemMenu.holder.getAdapterPosition());
        }
        // Returns true for every item, so any click counts as handled.
        return true;
    }
}
