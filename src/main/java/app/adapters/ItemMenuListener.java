/*
 * Opens the per-row popup menu for a folder entry, anchored on the row's menu button with the
 * adapter's activity as context. It keeps the adapter, holder and entry so the DeleteMenuListener
 * it installs knows which entry to remove and which position to report.
 */
package app.adapters;

import android.view.View;

import androidx.appcompat.widget.PopupMenu;

import com.evsario.photo.R;

import app.viewholder.FolderItemHolder;

class ItemMenuListener implements android.view.View.OnClickListener {
    final FolderItemHolder holder;
    final IncludedFoldersAdapter adapter;
    final IncludedFoldersAdapter.FolderEntry entry;

    ItemMenuListener(IncludedFoldersAdapter includedFoldersAdapter, FolderItemHolder includedFolderHolder,
                     IncludedFoldersAdapter.FolderEntry folderEntry) {
        adapter = includedFoldersAdapter;
        holder = includedFolderHolder;
        entry = folderEntry;
    }

    @Override
    public void onClick(View v) {
        final PopupMenu popupMenu = new PopupMenu(adapter.activity, holder.menuView);
        popupMenu.inflate(R.menu.included_folders_adapter_item_menu);
        popupMenu.setOnMenuItemClickListener(new DeleteMenuListener(this));
        popupMenu.show();
    }
}
