package app.storage;

import ch.swaechter.smbjwrapper.SmbConnection;
import ch.swaechter.smbjwrapper.SmbFile;

import java.io.InputStream;

/**
 * A file on an SMB share together with the share connection (from SessionCache) it is reached
 * through.
 */
public class EncryptedStream {
	private final SmbConnection session;
	private final SmbFile file;

	public EncryptedStream(SmbConnection session, String path) {
		this.session = session;
		this.file = new SmbFile(session, path);
	}

	/** The share connection. */
	public SmbConnection getStream() {
		return session;
	}

	public SmbFile getInfo() {
		return file;
	}

	public InputStream getInputStream() {
		return file.getInputStream();
	}

	public void delete() {
		file.deleteFile();
	}

	public boolean exists() {
		return file.isExisting();
	}

	public long length() {
		return file.getFileSize();
	}
}
