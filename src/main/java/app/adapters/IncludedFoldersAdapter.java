/*
 * Lists folders in a RecyclerView. Each row shows a placeholder icon, the folder's last path
 * segment, its full path, and a menu button that opens a delete popup. Entries are FolderEntry
 * objects wrapping a path string and a File built from it. setFolders replaces the list from
 * database ID/name pairs, using each name as the path, and refreshes the view. addFolder appends
 * without notifying. getEntries returns the live list, which the delete menu also edits directly.
 */
package app.adapters;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.evsario.photo.R;
import com.evsario.photo.activity.IncludedExcludedFoldersActivity;

import app.database.ImageDatabaseHelper;
import app.viewholder.FolderItemHolder;

import java.io.File;
import java.util.ArrayList;

public class IncludedFoldersAdapter extends RecyclerView.Adapter<FolderItemHolder> { // IncludedFoldersAdapter
    /**
     * Shared with ItemMenuListener and DeleteMenuListener, which remove entries from it in place.
     */
    ArrayList<FolderEntry> entries = new ArrayList<>();
    IncludedExcludedFoldersActivity activity;
    private Drawable placeholderIcon;

    public IncludedFoldersAdapter(IncludedExcludedFoldersActivity activity) {
        this.activity = activity;
    }

    public void addFolder(String path) {
        // Null paths are dropped silently; duplicates are not checked, so the same folder can
        // appear twice.
        if (path == null)
            return;

        entries.add(new FolderEntry(path));
    }

    public ArrayList getEntries() {
        return entries;
    }

    public void bindItem(final FolderItemHolder holder, int position) {

        position = holder.getAdapterPosition();

        FolderEntry folderEntry = entries.get(position);

        // Until setPlaceholderIcon is called this is null, which leaves the row without an icon.
        holder.folderImageView.setImageDrawable(placeholderIcon);
        // File.getName gives the last path segment, e.g. "/sdcard/DCIM" shows as "DCIM".
        holder.titleView.setText(folderEntry.file.getName());
        holder.descriptionView.setText(folderEntry.path);

        // A new listener per bind captures this row's holder and entry.
        holder.menuView.setOnClickListener(new ItemMenuListener(IncludedFoldersAdapter.this, holder, folderEntry));

    }

    @Override
    public FolderItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        final View view = inflater.inflate(R.layout.included_folders_adapter_item_new, parent, false);
        final FolderItemHolder holder = new FolderItemHolder(view);

        return holder;
    }

    public void setPlaceholderIcon(Drawable placeholderIcon) {
        this.placeholderIcon = placeholderIcon;
    }

    public void setFolders(ArrayList idNames) {
        entries.clear();
        // Each element must be an IdNamePair; the unchecked cast throws during iteration
        // otherwise.
        for (ImageDatabaseHelper.IdNamePair idNamePair : (ArrayList<ImageDatabaseHelper.IdNamePair>) idNames)
            entries.add(new FolderEntry(idNamePair.name));
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return entries.size();
    }

    @Override
    public void onBindViewHolder(FolderItemHolder holder, int position) {
        bindItem(holder, position);
    }

    public class FolderEntry {
        public String path;
        File file;

        FolderEntry(String path) {
            this.path = path;
            this.file = new File(this.path);
        }

    }
}
