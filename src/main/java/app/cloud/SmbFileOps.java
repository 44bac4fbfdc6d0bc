/*
 * Moves files between local storage and SMB shares, and lists remote folders, for a cloud provider
 * account chosen by dbIndex. Each operation looks up the provider record, splits a
 * "/share/folder/file" path into a share name and an in-share path with getShareName and
 * getSharePath, and takes a cached connection from SmbConnections. Uploads copy a local file into
 * the stream from openWriteStream. Downloads copy from openReadStream into a .tmp file that is
 * then renamed. listFiles turns share or directory listings into CloudEntry records for the sync
 * code.
 */
package app.cloud;

import app.database.ImageDatabaseHelper.PhotoInfo;
import com.evsario.photo.AppGlobals;
import com.evsario.photo.AppUtils;
import app.storage.StreamHandle;
import app.storage.StreamPair;
import ch.swaechter.smbjwrapper.SmbConnection;
import ch.swaechter.smbjwrapper.SmbDirectory;
import ch.swaechter.smbjwrapper.SmbFile;
import ch.swaechter.smbjwrapper.SmbItem;
import com.hierynomus.smbj.SMBClient;
import com.hierynomus.smbj.auth.AuthenticationContext;
import com.hierynomus.smbj.connection.Connection;
import com.hierynomus.smbj.session.Session;
import com.rapid7.client.dcerpc.mssrvs.ServerService;
import com.rapid7.client.dcerpc.mssrvs.dto.NetShareInfo0;
import com.rapid7.client.dcerpc.transport.RPCTransport;
import com.rapid7.client.dcerpc.transport.SMBTransportFactories;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public abstract class SmbFileOps {
    /**
     * Copies the local file at from into the remote file at to, chunk by chunk. It returns false
     * when no write stream can be opened or an IOException occurs; a RuntimeException is rethrown
     * to the caller after both streams are closed.
     */
    public static boolean uploadToRemote(String from, String to, int dbIndex) {
        try {
            InputStream in = null;

            byte[] b = new byte[50001];
            int numRead;

            final StreamPair pair = openWriteStream(to, dbIndex);

            if (pair == null) {
                return false;
            }

            try {
                in = new FileInputStream(new File(from));

                // Reads at most b.length - 1 bytes, that is 50000, per pass, and the loop ends
                // when read returns -1 at end of file.
                while ((numRead = in.read(b, 0, b.length - 1)) != -1) {
                    pair.stream.write(b, 0, numRead);
                }
                in.close();
                pair.stream.close();
            } catch (IOException | RuntimeException e) {
                // closeQuietly skips a stream that is still null, such as in when the
                // FileInputStream constructor itself failed.
                closeQuietly(in);
                closeQuietly(pair.stream);
                throw e;
            }

            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Downloads the remote file into the local cache path built for id and dbIndex. Data first
     * lands in a ".tmp" sibling, and the rename to the final name happens only after the whole
     * stream was copied and both streams were closed.
     */
    public static boolean downloadFile(String fullPath, int id, int dbIndex) {
        OutputStream out = null;
        String toPath = AppUtils.buildLocalPath(fullPath, id, dbIndex, true);
        String toTmpPath = AppUtils.buildLocalPath(fullPath, id, dbIndex, true) + ".tmp";
        final StreamHandle handle = openReadStream(fullPath, dbIndex);

        if (handle == null) {
            return false;
        }

        // A handle without a stream also counts as failure, and nothing has been written locally
        // at this point.
        if (handle.stream == null) {
            return false;
        }

        try {
            byte[] b = new byte[50001];
            int numRead;

            out = new FileOutputStream(new File(toTmpPath));

            while ((numRead = handle.stream.read(b, 0, b.length - 1)) != -1) {
                out.write(b, 0, numRead);
            }
            handle.closeStream();
            out.close();
            new File(toTmpPath).renameTo(new File(toPath));
        } catch (IOException e) {
            e.printStackTrace();
            closeQuietly(handle.stream);
            closeQuietly(out);
            return false;
        }

        return true;
    }

    public static String getSharePath(String fullPath) {
        // fullPath will be something like /share/folder/file
        // we want to extract from the 2nd '/'
        String res = null;

        if (fullPath == null || fullPath.isEmpty()) {
            return null;
        }

        // The search starts at index 1 to step past the leading slash. For "/photos/2019/a.jpg"
        // the slash is found at 7, so the result is "2019/a.jpg"; "/photos" and "/photos/" both
        // give "", the share root.
        int slashPos = fullPath.indexOf("/", 1);

        if (slashPos == -1) {
            return "";
        }

        if (slashPos == fullPath.length() - 1) {
            return "";
        }

        res = fullPath.substring(slashPos + 1, fullPath.length());

        return res;
    }

    public static String getShareName(String fullPath) {
        // fullPath will be something like /share/folder/file
        String share = null;

        if (fullPath == null || fullPath.isEmpty()) {
            return null;
        }

        int startPos = 0;

        if (fullPath.charAt(0) == '/') {
            startPos = 1;
        }

        // For "/photos/2019/a.jpg", startPos is 1 and the next slash is at 7, giving "photos";
        // "/photos" has no further slash, so the name runs to the end.
        int slashPos = fullPath.indexOf('/', startPos + 1);

        if (slashPos == -1) {
            slashPos = fullPath.length();
        }

        share = fullPath.substring(startPos, slashPos);

        return share;
    }

    public static String getRootPath(PhotoInfo is) {
        // A null record yields "", which differs from the "/" returned for a record that has no
        // location.
        if (is == null) {
            return "";
        }

        // A missing or empty location (the provider Folder) means the share root "/".
        if (is.location == null || is.location.equals("")) {
            return "/";
        } else {
            return is.location;
        }
    }

    public static StreamHandle openReadStream(String fullPath, int dbIndex) {
        // The provider record's description, cameraMake and title (Host, Username and Password)
        // are passed as host, domain and password. Every method here uses the same mapping.
        final PhotoInfo is = AppGlobals.databaseHelper.getCloudProvider(dbIndex);

        if (is == null) {
            return null;
        }

        String share = getShareName(fullPath);

        String path = getSharePath(fullPath);
        try {
            // The connection comes from the shared cache, and the handle records it as owner next
            // to the stream; an IOException is printed and turns into a null return.
            SmbConnection connection = SmbConnections.getConnection(is.description, share, is.cameraMake, is.title);
            InputStream stream = new SmbFile(connection, path).getInputStream();

            final StreamHandle h = new StreamHandle();
            h.owner = connection;
            h.stream = stream;

            return h;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Works like openReadStream but for writing: the SmbFile output stream and its connection go
     * into a StreamPair. A missing provider or an IOException gives null.
     */
    public static StreamPair openWriteStream(String fullPath, int dbIndex) {
        final PhotoInfo is = AppGlobals.databaseHelper.getCloudProvider(dbIndex);

        if (is == null) {
            return null;
        }

        String share = getShareName(fullPath);

        String path = getSharePath(fullPath);
        try {
            SmbConnection connection = SmbConnections.getConnection(is.description, share, is.cameraMake, is.title);
            OutputStream stream = new SmbFile(connection, path).getOutputStream();

            final StreamPair p = new StreamPair();
            p.owner = connection;
            p.stream = stream;

            return p;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Opens its own SMBClient connection outside the connection cache, authenticates, and asks the
     * server service over the SRVSVC pipe for its shares. It returns their names as plain strings,
     * closes the connection through try-with-resources and lets authentication or RPC failures
     * reach the caller.
     */
    public static ArrayList listShares(String userName, String password, String server) throws IOException {
        ArrayList entries = new ArrayList();

        SMBClient client = new SMBClient();

        try (Connection connection = client.connect(server)) {
            Session session = connection.authenticate(new AuthenticationContext(userName, password.toCharArray(), ""));

            RPCTransport binding = SMBTransportFactories.SRVSVC.getTransport(session);
            ServerService srvsvcService = new ServerService(binding);

            final List<NetShareInfo0> shareInfo = (List<NetShareInfo0>) srvsvcService.getShares0();

            for (final NetShareInfo0 s : shareInfo) {
                entries.add(s.getNetName());
            }
        }

        return entries;
    }

    /**
     * Resolves the provider by dbIndex and hands its host, domain and password fields to
     * openSmbFile; returns null when the record is missing or the connection fails.
     */
    public static SmbFile getSmbFile(String fullPath, int dbIndex) {
        final PhotoInfo is = AppGlobals.databaseHelper.getCloudProvider(dbIndex);

        if (is == null) {
            return null;
        }

        final SmbFile file = openSmbFile(is.description, fullPath, is.cameraMake, is.title);

        return file;
    }

    /**
     * url is used as the host, userName fills the domain slot of getConnection, and the in-share
     * path comes from getSharePath. A null filePath or an IOException yields null.
     */
    public static SmbFile openSmbFile(String url, String filePath, String userName, String password) {

        String share = null;


        if (filePath == null) {
            return null;
        }

        share = getShareName(filePath);

        final String odataPath = getSharePath(filePath);

        try {
            final SmbConnection connection = SmbConnections.getConnection(url, share, userName, password);
            final SmbFile file = new SmbFile(connection, odataPath);

            return file;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Returns CloudEntry records for one remote folder. For "", null or "/" it gives one type 2
     * entry per share; otherwise it gives one entry per item in the share directory, type 2 for
     * directories and 1 for everything else.
     */
    public static ArrayList listFiles(String path, int dbIndex) throws IOException {
        ArrayList ass = new ArrayList();

        final PhotoInfo is = AppGlobals.databaseHelper.getCloudProvider(dbIndex);

        // An unknown account is an error, not an empty folder: an empty list would make the sync
        // remove the folder's rows.
        if (is == null) {
            throw new IOException("No cloud provider " + dbIndex);
        }


        if (path == null || path.isEmpty() || path.equals("/")) {
            final ArrayList shares = listShares(is.cameraMake, is.title, is.description);

            for (final Object share : shares) {
                final CloudEntry e = new CloudEntry();
                ass.add(e);
                e.name = (String) share;
                // One trailing slash is trimmed, so a share listed as "photos/" becomes "photos".
                if (e.name.charAt(e.name.length() - 1) == '/') {
                    e.name = e.name.substring(0, e.name.length() - 1);
                }
                e.type = 2;
                // Each share entry stores the requested path lowercased as its parent path, or ""
                // when the path is null.
                e.path = path == null ? "" : path.toLowerCase();
            }
            return ass;
        }

        String share = getShareName(path);

        // The path comes normalized (CloudScannerService.scanProvider), without a trailing '/',
        // so nothing is trimmed: "/share/folder" lists "folder".
        String prefix = getSharePath(path);


        try {
            final SmbConnection connection = SmbConnections.getConnection(is.description, share, is.cameraMake, is.title);

            final SmbDirectory folder = new SmbDirectory(connection, prefix);

            final List<SmbItem> entries = (List<SmbItem>) folder.listItems();

            for (final SmbItem e : entries) {
                final CloudEntry file = new CloudEntry();
                ass.add(file);
                final String name = e.getName();
                file.name = name;
                file.type = 1;

                if (e instanceof SmbDirectory) {
                    if (name.charAt(name.length() - 1) == '/') {
                        file.name = file.name.substring(0, file.name.length() - 1);
                    }
                    file.type = 2;
                }
                // The parent path is stored lowercased while names keep their case, so listing
                // "/Photos/Trip" gives path "/photos/trip".
                file.path = path.toLowerCase();

                if (e instanceof SmbFile) {
                    file.size = ((SmbFile) e).getFileSize();
                    // Only files get a size. Both timestamps are set to the time of listing, and
                    // syncLocalEntries stores serverModified for newly inserted rows.
                    file.clientModified = new Date();
                    file.serverModified = new Date();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return ass;
    }

    /**
     * Deletes the file on the share and the locally cached copy downloadFile wrote for it.
     * Returns false when the share file could not be reached or deleted.
     */
    public static boolean deleteFile(String fullPath, int id, int dbIndex) {
        final SmbFile file = getSmbFile(fullPath, dbIndex);

        if (file == null) {
            return false;
        }

        try {
            file.deleteFile();
        } catch (RuntimeException e) {
            e.printStackTrace();
            return false;
        }

        // The local copy is removed only after the remote delete went through, and the result of
        // File.delete is ignored, so a missing cache file still returns true.
        new File(AppUtils.buildLocalPath(fullPath, id, dbIndex, true)).delete();
        return true;
    }

    /**
     * Checks credentials by listing the server's shares; success means returning without an
     * exception.
     */
    public static void checkConnection(String url, String domain, String user, String password) throws IOException {
        listShares(user, password, url);
    }

    /**
     * Uploads the locally cached copy for id and dbIndex back to remoteFullPath; this is the same
     * local path that downloadFile writes to.
     */
    public static boolean uploadFile(String remoteFullPath, int id, int dbIndex) {
        final String localPath = AppUtils.buildLocalPath(remoteFullPath, id, dbIndex, true);

        return uploadToRemote(localPath, remoteFullPath, dbIndex);
    }

    /**
     * Swallows an IOException from close, so cleanup does not replace the exception that the
     * caller is about to rethrow.
     */
    private static void closeQuietly(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (IOException ignored) {
        }
    }
}
