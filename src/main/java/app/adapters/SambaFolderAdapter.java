/*
 * Browses folders on an SMB server through SambaFile for a folder picker. connect stores the
 * server and credentials and opens the initial folder. loadFolders lists the current folder on the
 * calling thread, sorts the names ignoring case and refreshes the list. Tapping a row opens that
 * entry as the new current folder and then tells the listener, and navigateUp moves to the parent.
 * currentFolder and the stored credentials are shared across these calls, so connect must run
 * before navigateUp or a row tap.
 */
package app.adapters;

import android.os.StrictMode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evsario.photo.R;

import samba.SambaFile;

import java.util.ArrayList;
import java.util.Collections;

public class SambaFolderAdapter extends RecyclerView.Adapter  {
    ArrayList<String> folderNames = new ArrayList<>();
    FolderSelectListener folderSelectListener;
    /**
     * Null until connect is called; loadFolders does nothing while it is null.
     */
    public SambaFile currentFolder = null;
    String initialFolder;
    String username;
    String password;
    String server;

    public SambaFolderAdapter(FolderSelectListener folderSelectListener) {
        this.folderSelectListener = folderSelectListener;
    }

    private static int compareNamesIgnoreCase(String a, String b)
    {
        return a.compareToIgnoreCase(b);
    }

    public void loadFolders() {
        if (currentFolder == null)
            return;

        // Replaces the calling thread's StrictMode policy with one that allows everything, so the
        // network listing below is not stopped by StrictMode on the main thread. The policy stays
        // in effect after the method returns.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        // The previous names are cleared first, so if the listing throws, the list is left empty.
        folderNames.clear();
        try {
            SambaFile[] list = currentFolder.listFiles();
            // Every entry that listFiles returns is added by name, with no filter on entry type.
            for (SambaFile file : list) {
                folderNames.add(file.getName());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Sorted with String.compareToIgnoreCase, so "b" follows "A".
        Collections.sort(folderNames, (a, b) -> compareNamesIgnoreCase(a, b));

        notifyDataSetChanged();
    }

    /**
     * Requires connect to have run, because currentFolder is read at once. Returns false and keeps
     * the current folder when there is no parent or the parent path has six characters or fewer.
     * Otherwise it opens the parent with the stored credentials and reloads.
     */
    public boolean navigateUp() {
        String previousPath = currentFolder.getParent();

        if (previousPath == null || previousPath.length() <= 6) {
            return false;
        }

        currentFolder = new SambaFile(server, previousPath, username, password);
        loadFolders();

        return true;
    }

    public void connect(String server, String initialFolder, String username, String password) {
        this.server = server;
        this.initialFolder = initialFolder;
        this.username = username;
        this.password = password;
        currentFolder = new SambaFile(server, initialFolder, username, password);
        loadFolders();
    }

    public void bindViewHolder(FolderViewHolder holder, int position) {
        String item = folderNames.get(position);


        holder.folderNameView.setText(item);
        holder.containerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read again at click time because rows can move after binding; a
                // holder with NO_POSITION ignores the tap.
                int position = holder.getAdapterPosition(); // gets item position
                if (position == RecyclerView.NO_POSITION)
                    return;
                String item = folderNames.get(position);
                // The entry name is appended to the current path with no separator inserted.
                String fullPath = currentFolder.getPath() + item;
                currentFolder = new SambaFile(server, fullPath, username, password);
                // The folder is loaded before the listener is called, so the listener sees the new
                // folder with its names already listed.
                loadFolders();

                if (folderSelectListener != null)
                    folderSelectListener.onFolderSelected(position, currentFolder);
            }
        });
    }

    public class FolderViewHolder extends RecyclerView.ViewHolder {
        public TextView folderNameView;
        public LinearLayout containerView;

        public FolderViewHolder(View v) {
            super(v);
            folderNameView = v.findViewById(R.id.folderNameTextView);
            containerView = v.findViewById(R.id.mainContainer);
        }
    }

    @Override
    public FolderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View v = inflater.inflate(R.layout.pick_samba_folder_item, parent, false);
        FolderViewHolder holder = new FolderViewHolder(v);
        return holder;
    }

    @Override
    public int getItemCount() {
        return folderNames.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((FolderViewHolder) holder, position);
    }

    public interface FolderSelectListener {
        void onFolderSelected(int index, SambaFile folder);
    }
}
