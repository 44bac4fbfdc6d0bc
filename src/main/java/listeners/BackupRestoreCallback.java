package listeners;

/**
 * A settings host told of a folder picked for backup, restore or migration (MainPreferenceActivity).
 */
public interface BackupRestoreCallback {
    void onFolderPicked(String path);
}
