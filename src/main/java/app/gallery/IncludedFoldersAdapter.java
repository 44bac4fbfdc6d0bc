/*
 * Shows folder paths in a RecyclerView, one row per FolderItem built from a path string. Each row
 * shows the File's name as its title and the full path as its description. The row's menu button
 * opens a popup whose delete entry removes the item from folders and notifies at the holder's
 * position. addFolder appends without notifying, while setFolders rebuilds the list from
 * PhotoDatabase.IdName names and refreshes the whole view.
 */
package app.gallery;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.evsario.photo.R;
import com.evsario.photo.activity.IncludedExcludedFoldersActivity;

import app.database.PhotoDatabase;
import app.viewholder.FolderItemHolder;

import java.io.File;
import java.util.ArrayList;

public class IncludedFoldersAdapter extends RecyclerView.Adapter<FolderItemHolder> {
    /**
     * Shared with the click and delete listeners in this package, which remove entries from it
     * directly.
     */
    ArrayList<FolderItem> folders = new ArrayList<FolderItem>();
    private Drawable placeholder;
    IncludedExcludedFoldersActivity activity;

    public IncludedFoldersAdapter(IncludedExcludedFoldersActivity activity) {
        this.activity = activity;
    }

    public void addFolder(String folder) {
        if (folder == null)
            return;
        folders.add(new FolderItem(folder));
    }

    @Override
    public void onBindViewHolder(FolderItemHolder holder, int position) {
        bindFolderItem(holder, position);
    }

    /**
     * Returns the live list, not a copy.
     */
    public ArrayList getFolders() {
        return folders;
    }

    public void bindFolderItem(final FolderItemHolder holder, int pos) {
        // Indexes folders by the holder's current adapter position rather than the pos argument.
        final int position = holder.getAdapterPosition();
        final FolderItem folderItem = folders.get(position);

        holder.folderImageView.setImageDrawable(placeholder);
        holder.titleView.setText(folderItem.file.getName());
        holder.descriptionView.setText(folderItem.path);
        holder.menuView.setOnClickListener(new FolderClickListener(this, holder, folderItem));
    }

    @Override
    public int getItemCount() {
        return folders.size();
    }

    @Override
    public FolderItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.included_folders_adapter_item_new, parent, false);
        FolderItemHolder holder = new FolderItemHolder(row);
        return holder;
    }

    public void setPlaceholder(Drawable newPlaceholder) {
        placeholder = newPlaceholder;
    }

    public void setFolders(ArrayList folders) {
        this.folders.clear();

        // Expects every element to be a PhotoDatabase.IdName, and keeps only its name as the
        // folder path.
        for (PhotoDatabase.IdName folder : (ArrayList<PhotoDatabase.IdName>) folders) {
            this.folders.add(new FolderItem(folder.name));
        }

        notifyDataSetChanged();
    }

    public class FolderItem {
        File file;
        public String path;

        FolderItem(String folderPath) {
            path = folderPath;
            file = new File(path);
        }
    }
}
