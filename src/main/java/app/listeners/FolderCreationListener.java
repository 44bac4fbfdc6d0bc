package app.listeners;

/**
 * An activity told by NewFolderDialog of the folder it created.
 */
public interface FolderCreationListener {
    void onFolderCreated(String path);
}
