/*
 * Abstract storage entry plus a factory: create maps type 0 to a FileEntry and type 3 to a
 * DocumentEntry, which takes fullPathHash as its slot, and returns null for any other type.
 */
package app.storage;

import java.io.FileNotFoundException;
import java.io.OutputStream;

public abstract class StorageEntry
{
	// Common base for plain files and document-backed entries
	public abstract boolean exists();
	public abstract String getAbsolutePath();
	/**
	 * DocumentEntry does not override this, so writing through one yields null.
	 */
	public OutputStream openOutputStream() throws FileNotFoundException {
		return null;
	}
	public abstract long getLength();
	public abstract Long getLastModified();

	public String path;

	public static StorageEntry create(int type, String fullPath, int fullPathHash) {
		if (type == 0) {
			return new FileEntry(fullPath);
		}
		if (type == 3) {
			return new DocumentEntry(fullPath, fullPathHash);
		}
		return null;
	}
}
