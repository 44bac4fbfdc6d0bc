/*
 * Indexes path entries by folder, then by name, so find resolves a full path with two hash
 * lookups; the maps are filled once in the constructor.
 */
package com.evsario.photo;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FileIndex {
	private final Map index = new HashMap();

	public FileIndex(List entries) {
		Iterator iterator = entries.iterator();
		while (iterator.hasNext()) {
			PathEntry pathEntry = (PathEntry) iterator.next();
			Map folderMap = (Map) index.get(pathEntry.folder);
			if (folderMap == null) {
				folderMap = new HashMap();
				index.put(pathEntry.folder, folderMap);
			}
			folderMap.put(pathEntry.name, pathEntry);
		}
	}

	public PathEntry find(String path) {
		// Splits at the last slash: "a/b/c.jpg" looks up folder "a/b" and name "c.jpg"; a path
		// without any slash returns null.
		int slashPosition = path.lastIndexOf('/');
		if (slashPosition < 0)
			return null;
		Map folderMap = (Map) index.get(path.substring(0, slashPosition));
		if (folderMap == null)
			return null;
		return (PathEntry) folderMap.get(path.substring(slashPosition + 1));
	}

	public boolean contains(String path) {
		return find(path) != null;
	}
}
