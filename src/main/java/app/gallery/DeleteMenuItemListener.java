/*
 * Handles the folder row's popup menu: choosing the delete entry removes that row's FolderItem
 * from the adapter list and reports the removal at the holder's position.
 */
package app.gallery;

import android.view.MenuItem;

import androidx.appcompat.widget.PopupMenu;

import com.evsario.photo.R;

class DeleteMenuItemListener implements PopupMenu.OnMenuItemClickListener {
    final FolderClickListener folderClickListener;

    DeleteMenuItemListener(FolderClickListener folderClickListener) {
        this.folderClickListener = folderClickListener;
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.deleteMenuItem) {
            folderClickListener.adapter.folders.remove(folderClickListener.folderItem);
            folderClickListener.adapter.notifyItemRemoved(folderClickListener.holder.getAdapterPosition());
        }

        // Returns true for every item, so each click counts as handled, not only delete.
        return true;
    }
}
