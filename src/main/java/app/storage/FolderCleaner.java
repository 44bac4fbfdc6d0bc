package app.storage;

import android.content.Context;

import java.io.File;
import java.io.IOException;

/**
 * Removes a folder whose media were deleted: the folder and its subfolders go once they are
 * empty; folders that still hold files stay.
 */
public class FolderCleaner {
	private final File folder;
	private final Context context;

	private FolderCleaner(File folder, Context context) {
		this.folder = folder;
		this.context = context;
	}

	public static FolderCleaner forPath(String path, Context context) {
		return new FolderCleaner(new File(path), context);
	}

	/**
	 * Throws IllegalArgumentException when the path is not a folder, IOException when an empty
	 * folder could not be removed.
	 */
	public void clean() throws IOException {
		if (!folder.exists())
			return;
		if (!folder.isDirectory())
			throw new IllegalArgumentException("Not a folder: " + folder.getAbsolutePath());
		removeIfEmpty(folder);
	}

	private static boolean removeIfEmpty(File dir) throws IOException {
		File[] children = dir.listFiles();
		boolean empty = true;
		if (children != null) {
			for (File child : children) {
				if (child.isDirectory()) {
					if (!removeIfEmpty(child))
						empty = false;
				} else {
					empty = false;
				}
			}
		}
		if (!empty)
			return false;
		if (!dir.delete())
			throw new IOException("Could not delete folder " + dir.getAbsolutePath());
		return true;
	}
}
