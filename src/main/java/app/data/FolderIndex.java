/*
 * Keeps a static, shared, ordered list of folder keys and a map from each key to its 1-based
 * position in that list. setFolders and setFoldersFromItems replace the list and then rebuild the
 * map. getFolderIndex first loads the saved custom order if no list has been set yet, then
 * normalizes its argument and looks it up. saveFolders writes the current list back.
 */
package app.data;

import app.adapters.ListItem;

import com.evsario.photo.AppSettings;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class FolderIndex {
    static ArrayList folders = new ArrayList();
    static HashMap indexByFolder = new HashMap();

    static boolean indexLoaded = false;

    // returns the 1-based position of the folder, or -1 if it is not in the list
    public static int getFolderIndex(String folder) {
        if (indexLoaded == false) {
            setFolders(AppSettings.storageHelper.getFoldersCustomOrder());
        }

        String normalizedKey = normalizeFolderPath(folder);

        final Integer mapResult = (Integer) indexByFolder.get(normalizedKey);
        return mapResult != null ? mapResult : -1;
    }

    public static void rebuildIndex() {
        indexByFolder.clear();
        int folderIndex = 0;
        for (String folderName : (ArrayList<String>) folders) {
            folderIndex++;
            // A key listed twice keeps its later position; for [a, b, a], a maps to 3.
            indexByFolder.put(folderName, folderIndex);
        }
        indexLoaded = true;
    }

    // plain folder paths get the "folder:" prefix
    private static String normalizeFolderPath(String folder) {
        if (folder == null || folder.equals("") || folder.startsWith("folder:") || folder.startsWith("virtual:")) {
            return folder;
        }
        return "folder:" + folder;
    }

    public static void saveFolders() {
        AppSettings.storageHelper.saveFolderOrder(folders);
    }

    public static void setFoldersFromItems(ArrayList<ListItem> items) {
        ArrayList<String> tempFolders = new ArrayList<>();
        for (ListItem f : items) {
            // These keys are stored unchanged, without the prefix normalization that setFolders
            // applies.
            tempFolders.add(f.getCustomOrderKey());
        }

        folders.clear();
        folders.addAll(tempFolders);

        rebuildIndex();
    }

    public static void setFolders(ArrayList<String> folders_) {
        folders.clear();
        for (String folder : folders_) {
            folders.add(normalizeFolderPath(folder));
        }
        rebuildIndex();
    }
}
