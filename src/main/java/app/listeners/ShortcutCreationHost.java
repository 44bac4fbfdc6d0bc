package app.listeners;

/**
 * Implemented by an activity that can put a home-screen shortcut for a list or item on the
 * launcher (ShortcutViewTypeDialogFragment hands each chosen shortcut to it).
 */
public interface ShortcutCreationHost {
    void addHomeShortcut(int category, String name, String filePath, String thumbPath, int kind, int subValue,
            int intentShortcutType, int extra, int viewMode);
}
