package app.storage;

import java.io.IOException;
import java.io.InputStream;

/**
 * An open read stream on a share file, with the connection or file it came from.
 */
public class StreamHandle {
	public Object owner;
	public InputStream stream;

	public void closeStream() throws IOException {
		if (stream != null) stream.close();
	}
}
