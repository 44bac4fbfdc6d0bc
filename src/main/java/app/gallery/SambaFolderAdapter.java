/*
 * Lists the subfolders of an SMB location and lets the user walk down the tree. connect stores the
 * credentials and opens the start location. reloadFolders lists that location on the calling
 * thread, sorts the names case-insensitively and redraws the list. Tapping a row appends its name
 * to the current path, replaces connection, reloads, and then tells the listener. The fields
 * connection and folderNames are shared by all of these methods. reconnect dereferences
 * connection, so it needs connect to have been called first.
 */
package app.gallery;

import android.content.Context;
import android.os.StrictMode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evsario.photo.AppUtils;
import com.evsario.photo.R;

import samba.EncryptedStream;
import samba.RemoteEntry;

import java.util.ArrayList;
import java.util.Collections;

public class SambaFolderAdapter extends RecyclerView.Adapter {
    public EncryptedStream connection = null;
    ArrayList<String> folderNames = new ArrayList<String>();
    String host;
    String user;
    String password;
    String domain;
    FolderSelectListener selectListener;

    public SambaFolderAdapter(FolderSelectListener selectListener) {
        this.selectListener = selectListener;
    }

    /**
     * Orders names alphabetically with case ignored, so "beta" sorts before "Gamma".
     */
    private static int compareNames(String a, String b) {
        return a.compareToIgnoreCase(b);
    }

    public void reloadFolders() {
        if (connection == null) {
            return;
        }
        // the folder listing runs on the calling thread
        StrictMode.ThreadPolicy newPolicy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        // permitAll turns off every StrictMode check for this thread, so the network listing is
        // not flagged on the main thread. The policy stays in force after the method returns.
        StrictMode.setThreadPolicy(newPolicy);

        // The list is cleared before listing, so on failure no names from the previous
        // connection remain to be sorted and redrawn below.
        folderNames.clear();
        try {
            EncryptedStream[] shareFolders = connection.listFiles();

            for (RemoteEntry folder : shareFolders)
                folderNames.add(folder.getName());
        } catch (Exception e) {
            // A failure is only printed. Names added before it stay in the list and are still
            // sorted and shown.
            e.printStackTrace();
        }

        Collections.sort(folderNames, (a, b) -> compareNames(a, b));

        notifyDataSetChanged();
    }

    /**
     * Returns false when the parent path is null or has at most six characters. Otherwise it
     * reopens the connection at the parent, passing the parent where connect passes the user, and
     * then reloads the list.
     */
    public boolean reconnect() {
        String workgroup = connection.getParent();
        if (workgroup == null || workgroup.length() <= 6) return (false);
        connection = AppUtils.createSambaFile(host, workgroup, password, domain);
        reloadFolders();
        return (true);
    }

    public void connect(String host, String user, String password, String domain) {
        this.host = host;
        this.user = user;
        this.password = password;
        this.domain = domain;

        connection = AppUtils.createSambaFile(host, user, password, domain);
        reloadFolders();
    }

    /**
     * The click handler reads the position at the time of the click instead of keeping the bound
     * one. After a reload the bound index can be stale, and NO_POSITION means the row is being
     * removed.
     */
    public void bindFolder(FolderViewHolder holder, int position) {
        final String folderName = folderNames.get(position);
        holder.folderNameView.setText(folderName);

        holder.containerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) return;
                String folderName = folderNames.get(position);
                // Plain string joining, so the current path must already end with whatever
                // separator is needed before the name.
                String nextPath = connection.getPath() + folderName;

                connection = AppUtils.createSambaFile(host, nextPath, password, domain);
                // The reload replaces folderNames before the listener runs. The position passed to
                // the listener therefore indexes the listing that was tapped, not the new one.
                reloadFolders();

                if (selectListener != null)
                    selectListener.onFolderSelected(position, connection);
            }
        });
    }

    @Override
    public FolderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);

        // Passing the parent with attachToRoot set to false applies the RecyclerView's layout
        // parameters without adding the view twice.
        View contactView = inflater.inflate(R.layout.pick_samba_folder_item, parent, false);

        FolderViewHolder viewHolder = new FolderViewHolder(contactView);
        return viewHolder;
    }

    @Override
    public int getItemCount() {
        return folderNames.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindFolder((FolderViewHolder) holder, position);
    }

    /**
     * Receives the tapped index from the previous listing and the connection that now points at
     * the chosen folder.
     */
    public interface FolderSelectListener {
        public void onFolderSelected(int position, EncryptedStream stream);
    }

    /**
     * Looks up the name text and the clickable container once per holder, so each bind reuses
     * them.
     */
    public class FolderViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout containerView;
        public TextView folderNameView;

        public FolderViewHolder(View itemView) {
            super(itemView);
            folderNameView = (TextView) itemView.findViewById(R.id.folderNameTextView);
            containerView = (LinearLayout) itemView.findViewById(R.id.mainContainer);
        }
    }
}
