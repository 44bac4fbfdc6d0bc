/*
 * Holds a user-defined folder order in static state and answers each folder's position in it,
 * loading the order from the database on the first lookup. Paths are stored with a "folder:"
 * prefix unless they already carry one, and indexByPath is rebuilt from folders whenever the list
 * is replaced.
 */
package app.image;

import app.gallery.CommonListAdapterItem;

import com.evsario.photo.AppGlobals;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class FolderIndex
{
	static ArrayList folders       = new ArrayList<String>();
	static HashMap   indexByPath   = new HashMap<String, Integer>();
	static boolean   loaded        = false;

	/**
	 * Positions are 1-based, so the first folder returns 1 and an unlisted path returns -1.
	 */
	public static int indexOf(String path)
	{
		if (!loaded)
			setFolderPaths(AppGlobals.databaseHelper.getFoldersCustomOrder());

		Integer defIndex = (Integer) indexByPath.get(normalizePath(path));
		if (defIndex != null) {
			return defIndex;
		} else {
			return -1;
		}
	}

	public static void rebuildIndex()
	{
		indexByPath.clear();
		Integer i = 0;

		// A path listed twice keeps the index of its last occurrence, because later puts overwrite
		// earlier ones.
		for (String path: (ArrayList<String>) folders)
			indexByPath.put(path, ++i);

		loaded = true;
	}

	private static String normalizePath(String path)
	{
		// Example: "/sdcard/DCIM" becomes "folder:/sdcard/DCIM"; null, empty and "virtual:" paths
		// are kept as they are.
		if (path != null && ! "".equals(path) && ! path.startsWith("folder:") && ! path.startsWith("virtual:")) {
			path = "folder:" + path;
		}
		return path;
	}

	public static void saveFolders()
	{
		AppGlobals.databaseHelper.saveFolderOrder(folders);
	}

	/**
	 * Keys from the items are stored without normalizePath, so they must already carry their
	 * prefix to match the normalized lookups in indexOf.
	 */
	public static void setFolderItems(ArrayList items)
	{
		ArrayList paths = new ArrayList<String>();

		for (CommonListAdapterItem item: (ArrayList<CommonListAdapterItem>) items)
			paths.add(item.getCustomOrderKey());

		folders.clear();
		folders.addAll(paths);
		rebuildIndex();
	}

	public static void setFolderPaths(ArrayList paths)
	{
		folders.clear();
		for (String path : (ArrayList<String>) paths) {
			folders.add(normalizePath(path));
		}
		rebuildIndex();
	}
}
