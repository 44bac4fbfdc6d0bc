/*
 * A StorageEntry backed by an SmbFile: exists, getLength and getLastModified all go through
 * getDocument, which fetches the SmbFile from SmbFileOps by path and slot once and then reuses it.
 */
package app.storage;

import app.cloud.SmbFileOps;
import ch.swaechter.smbjwrapper.SmbFile;

public class DocumentEntry extends StorageEntry {
	SmbFile document = null;
	int slot;
	private String title;
	String kind;

	public DocumentEntry(String path, int slot) {
		this.path = path;
		this.slot = slot;
		this.title = SmbFileOps.getShareName(path);
		this.kind = SmbFileOps.getSharePath(path);
	}

	@Override
	public boolean exists() {
		return getDocument().isExisting();
	}

	@Override
	public String getAbsolutePath() {
		return this.path;
	}

	@Override
	public long getLength() {
		return getDocument().getFileSize();
	}

	@Override
	public Long getLastModified() {
		// Converts the SMB write time to epoch milliseconds, the same unit FileEntry returns from
		// File.lastModified.
		return getDocument().getLastWriteTime().toEpochMillis();
	}

	public SmbFile getDocument()
	{
		// Looked up once on first use
		if (document == null) {
			document = SmbFileOps.getSmbFile(path, slot);
		}
		return document;
	}

}
