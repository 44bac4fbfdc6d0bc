package app.storage;

import app.document.DocumentFile;
import app.drive.DocumentFiles;

public class DocumentEntry extends StorageEntry {
	DocumentFile document = null;
	int slot;
	private String title;
	String kind;

	public DocumentEntry(String path, int slot) {
		this.path = path;
		this.slot = slot;
		// Title and kind are taken from the path once, at construction.
		this.title = DocumentFiles.getTitle(path);
		this.kind = DocumentFiles.getKind(path);
	}

	@Override
	public boolean exists() {
		return getDocument().exists();
	}

	@Override
	public String getAbsolutePath() {
		return this.path;
	}

	@Override
	public long getLength() {
		return getDocument().length();
	}

	@Override
	public Long getLastModified() {
		// Needs a document whose metadata has a modified date.
		return getDocument().getMetadata().getModifiedDate().getTime();
	}

	public DocumentFile getDocument()
	{
		// Looked up once on first use
		if (document == null) {
			// A null result is not kept, so the lookup runs again on the next call.
			document = DocumentFiles.findDocument(path, slot);
		}
		return document;
	}

}
