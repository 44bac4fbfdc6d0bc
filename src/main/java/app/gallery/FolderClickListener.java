/*
 * Opens the popup menu for one folder row, anchored at the row's menu view, and passes the row's
 * adapter, holder and item to the delete handler through this listener's fields.
 */
package app.gallery;

import android.view.View;

import androidx.appcompat.widget.PopupMenu;

import com.evsario.photo.R;

import app.viewholder.FolderItemHolder;

class FolderClickListener implements View.OnClickListener {
    final IncludedFoldersAdapter adapter;
    final FolderItemHolder holder;
    final IncludedFoldersAdapter.FolderItem folderItem;

    FolderClickListener(IncludedFoldersAdapter adapter, FolderItemHolder holder, IncludedFoldersAdapter.FolderItem folderItem) {
        this.adapter = adapter;
        this.holder = holder;
        this.folderItem = folderItem;
    }

    @Override
    public void onClick(View view) {
        PopupMenu popupMenu = new PopupMenu(adapter.activity, holder.menuView);
        popupMenu.inflate(R.menu.included_folders_adapter_item_menu);
        // Passing this listener gives DeleteMenuItemListener the adapter, holder and FolderItem it
        // needs to remove the row.
        popupMenu.setOnMenuItemClickListener(new DeleteMenuItemListener(this));
        popupMenu.show();
    }
}
