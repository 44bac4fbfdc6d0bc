/*
 * Represents a file on an SMB share, addressed by a path whose first segment names the share and
 * whose remainder is the path inside it. Metadata queries, deletion and reads from the network all
 * go through one EncryptedStream that getSession opens on first use via openSession and
 * SessionCache, then keeps in a field. close2 closes that object's underlying stream. Reading
 * first looks for a local cached copy through AppUtils before falling back to the network stream.
 */
package app.storage;

import com.evsario.photo.AppUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import ch.swaechter.smbjwrapper.SmbConnection;
import com.hierynomus.mssmb2.SMBApiException;

public class NetworkFile extends StorageFile {
    String path;
    String server;
    String password;
    String username;
    EncryptedStream encryptedStream = null;
    /**
     * Passed to AppUtils.getCachedFilePath to locate a local cached copy; it plays no part in
     * network access.
     */
    int index = 0;
    private String root;
    String relativePath;


    public NetworkFile(String path, String server, String username, String password, int index) {
        this.path = path;
        this.server = server;
        this.password = password;
        this.username = username;
        this.root = getRootName(path);
        this.relativePath = getRelativePath(path);
        this.index = index;
    }

    /**
     * Everything after the first '/' found from position 1 on, so a leading slash is skipped. For
     * example "/photos/2020/a.jpg" gives "2020/a.jpg", while "/photos" and "/photos/" give an
     * empty string, meaning the share root.
     */
    public static String getRelativePath(String path) {
        if (path == null || path.isEmpty()) return null;
        int index = path.indexOf("/", 1);
        if (index == -1) return "";
        if (index == path.length() - 1) return "";
        return path.substring(index + 1, path.length());
    }

    /**
     * First path segment, with one leading slash removed. For "/photos/2020/a.jpg" start is 1 and
     * end is 7, giving "photos"; a path with no further slash returns the rest of the string.
     */
    public static String getRootName(String path) {
        if (path == null || path.isEmpty()) return null;
        int start = 0;
        if (path.charAt(0) == '/') {
            start = 1;
        }

        int end = path.indexOf('/', start + 1);
        if (end == -1) end = path.length();

        return path.substring(start, end);
    }

    public static EncryptedStream openSession(String server, String path, String username, String password) {
        if (path == null) return null;
        String root = getRootName(path);
        String relativePath = getRelativePath(path);

        try {
            // The connection is requested from SessionCache with server, share and credentials; an
            // IOException is logged and turned into a null result.
            SmbConnection session = SessionCache.getSession(server, root, username, password);
            return new EncryptedStream(session, relativePath);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void close2() {
        try {
            if (encryptedStream != null) {
                encryptedStream.getStream().close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean delete() {
        try {
            // Returns false both when no session could be opened and when the server rejects the
            // delete with an SMBApiException.
            EncryptedStream session = getSession();
            if (session == null) return false;
            session.delete();
            return true;
        } catch (SMBApiException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public boolean exists2() {
        EncryptedStream session = getSession();
        return session != null && session.exists();
    }

    @Override
    public String getPath() {
        return path;
    }

    @Override
    public InputStream openInputStream2() throws FileNotFoundException {
        // Prefer a locally cached copy when there is one
        String fullPath = AppUtils.getCachedFilePath(relativePath,
                index, 3, false);
        // A null cache path or a missing cached file falls through to the network stream.
        if (fullPath != null) {
            File file = new File(fullPath);
            if (file.exists()) {
                var inputStream = new FileInputStream(file);
                return inputStream;
            }
        }

        // Only the input stream is returned; it reads from the session kept in encryptedStream,
        // whose underlying stream close2 closes.
        StreamHandle streamHandle = getFileInfo();
        if (streamHandle != null) {
            return streamHandle.stream;
        }

        return null;
    }

    @Override
    public String getName2() {
        return new File(path).getName();
    }

    @Override
    public String getParent2() {
        return new File(path).getParent();
    }

    @Override
    public long getLength() {
        EncryptedStream session = getSession();
        // Without a session, length is reported as 0 rather than throwing.
        if (session == null) return 0L;
        return session.length();
    }

    @Override
    public Long getLastModified() {
        EncryptedStream session = getSession();
        if (session == null) return 0L;
        // Converts the SMB last-write time to milliseconds since the epoch.
        return session.getInfo().getLastWriteTime().toEpochMillis();
    }

    @Override
    public boolean renameTo(StorageFile storageFile) {
        return true;
    }

    public StreamHandle getFileInfo() {
        EncryptedStream session = getSession();
        if (session == null) return null;
        // Pairs the session's underlying stream with an input stream over it, so a caller can read
        // through one and close the other.
        StreamHandle streamHandle = new StreamHandle();
        streamHandle.owner = session.getStream();
        streamHandle.stream = session.getInputStream();
        return streamHandle;
    }

    public EncryptedStream getSession() {
        // Opened lazily; if openSession returned null the field stays null and the next call tries
        // again.
        if (encryptedStream == null) {
            encryptedStream = openSession(server, path, username, password);
        }
        return encryptedStream;
    }
}
