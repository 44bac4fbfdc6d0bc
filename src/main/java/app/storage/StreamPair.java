package app.storage;

import java.io.OutputStream;

/**
 * An open write stream on a share file, with the connection it came from.
 */
public class StreamPair {
	public Object owner;
	public OutputStream stream;
}
