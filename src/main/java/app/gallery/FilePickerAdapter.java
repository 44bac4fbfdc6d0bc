/*
 * Browses the file system one folder at a time for a RecyclerView. navigateTo, goToParent and
 * folder taps all go through startLoading, which runs a FolderLoader thread. That thread lists the
 * folder, posts to the main thread to swap in the sorted entries and notify the view, then posts
 * an optional callback. The lock and the loaderThread field keep at most one load running, and new
 * loads and row taps are ignored while one is in progress. Tapping a file reports it to the
 * listener only when file selection is allowed; tapping a folder loads it and then reports the
 * folder.
 */
package app.gallery;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.viewholder.RelativeItemHolder;
import com.evsario.photo.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class FilePickerAdapter extends RecyclerView.Adapter {
    private Context context;
    private String currentPath;
    private Drawable folderIcon;
    private Drawable fileIcon;
    private boolean allowFileSelection;
    private ArrayList<FileEntry> entries = new ArrayList<FileEntry>();
    /**
     * A value of 0 means the theme attribute has not been resolved yet.
     */
    int selectableBackgroundRes = 0;

    FileSelectionListener listener = null;

    FolderLoader loaderThread = null;
    Object lock = new Object();

    public interface FileSelectionListener {
        void onFileSelected(File file);

        void onFolderSelected(File file);
    }

    public FilePickerAdapter(Context context, boolean allowFileSelection) {
        this.context = context;
        this.allowFileSelection = allowFileSelection;
    }

    // directories first, then by name
    private void sortEntries() {
        // Directories sort before files; within each group names compare with String.compareTo,
        // which is case-sensitive, so "B.jpg" comes before "a.jpg".
        Collections.sort(entries, new Comparator() {
            public int compareFileEntries(FileEntry a, FileEntry b) {
                if (a.isDirectory() && !b.isDirectory())
                    return -1;
                if (b.isDirectory() && !a.isDirectory())
                    return 1;

                return a.file.getName().compareTo(b.file.getName());
            }

            @Override
            public int compare(Object o1, Object o2) {
                return compareFileEntries((FileEntry) o1, (FileEntry) o2);
            }
        });
    }

    public String getCurrentPath() {
        return currentPath;
    }

    /**
     * Resolved lazily from the theme and cached, so each bind does not repeat the lookup.
     */
    int getSelectableBackground() {
        if (selectableBackgroundRes == 0) {
            TypedValue typedValue = new TypedValue();
            context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true);
            selectableBackgroundRes = typedValue.resourceId;
        }

        return selectableBackgroundRes;
    }

    public void goToParent() {
        // getParent returns null at the file system root, where the call does nothing.
        String parent = new File(currentPath).getParent();
        if (parent == null)
            return;

        navigateTo(parent);
    }

    public boolean navigateTo(String to) {
        // Returns false and does nothing when a load is already running.
        return startLoading(to, null);
    }

    public boolean startLoading(String to, Runnable runnable) {
        synchronized (lock) {
            // The check and the assignment happen under the same lock the loader uses to clear the
            // field, so two callers can't both start a loader.
            if (loaderThread != null)
                return false;

            loaderThread = new FolderLoader(to, runnable);
            loaderThread.start();
            return true;
        }
    }


    class FolderLoader extends Thread {
        String path;
        Runnable onLoaded;

        @Override
        public void run() {
            loadEntries(path);

            // Cleared before posting onLoaded, so the callback, and any tap after it, can start a
            // new load.
            synchronized (lock) {
                loaderThread = null;
            }
            if (onLoaded != null) {
                // Posted after loadEntries' own post to the same main looper, so the callback runs
                // only once the new entries are in place.
                new Handler(context.getMainLooper()).post(onLoaded);
            }
        }

        FolderLoader(String path, Runnable onLoaded) {
            this.path = path;
            this.onLoaded = onLoaded;
        }
    }

    public void loadEntries(String path) {
        // Set on the loader thread right away, before the entries are swapped in on the main
        // thread.
        currentPath = path;

        final ArrayList<FileEntry> loaded = new ArrayList<FileEntry>();
        // listFiles returns null for unreadable paths or non-directories; iterating that null
        // throws, which is caught here and leaves the folder empty.
        try {
            for (File f : new File(path).listFiles()) {
                FileEntry fe = new FileEntry(f);
                loaded.add(fe);
            }
        } catch (Exception err) {
            err.printStackTrace();
        }


        Handler handler = new Handler(context.getMainLooper());

        handler.post(new Runnable() {
            @Override
            public void run() {
                entries = loaded;
                sortEntries();
                notifyDataSetChanged();
            }
        });
    }

    class FileEntry {
        /**
         * Null until first asked, so sorting queries the file system at most once per entry.
         */
        Boolean isDirectoryCache = null;
        File file;

        public FileEntry(File file) {
            this.file = file;
        }

        boolean isDirectory() {
            if (isDirectoryCache == null) {
                isDirectoryCache = file.isDirectory();
            }

            return isDirectoryCache == null ? false : isDirectoryCache;
        }
    }

    public void bindEntry(final RelativeItemHolder view, int position) {
        final int pos = view.getAdapterPosition();
        final FileEntry entry = entries.get(pos);

        view.fileFolderImageView.setImageDrawable(entry.file.isDirectory() ? folderIcon : fileIcon);

        view.titleView.setText(entry.file.getName());

        // Folders are always tappable, and files only when file selection is allowed. Other rows
        // lose both the click handler and the ripple background, because the holder may be
        // recycled from a tappable row.
        if (entry.file.isDirectory() || allowFileSelection) {
            view.relativeLayout.setBackgroundResource(getSelectableBackground());
            view.relativeLayout.setOnClickListener(new View.OnClickListener() {
                private void selectFolder(FileEntry fileEntry) {
                    if (listener != null)
                        listener.onFolderSelected(fileEntry.file);
                }

                @Override
                public void onClick(View v) {
                    synchronized (lock) {
                        // Taps during a load are ignored, so a row from the list being replaced
                        // can't start a second navigation.
                        if (loaderThread != null) return;
                        if (allowFileSelection && !entry.file.isDirectory()) {
                            if (listener != null)
                                listener.onFileSelected(entry.file);
                            return;
                        }
                        // The folder is reported only after its contents are loaded and shown.
                        // Java monitors are reentrant, so startLoading can take the lock already
                        // held here.
                        startLoading(entry.file.getAbsolutePath(), () -> selectFolder(entry));
                    }
                }
            });

        } else {
            view.relativeLayout.setOnClickListener(null);
            view.relativeLayout.setBackground(null);
        }
    }

    @Override
    public RelativeItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.file_folder_picker_adapter_item, parent, false);
        return new RelativeItemHolder(v);
    }

    public void setFileIcon(Drawable fileIcon) {
        this.fileIcon = fileIcon;
    }

    public void setFolderIcon(Drawable folderIcon) {
        this.folderIcon = folderIcon;
    }

    public void setListener(FileSelectionListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return entries.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        bindEntry((RelativeItemHolder) viewHolder, i);
    }
}
