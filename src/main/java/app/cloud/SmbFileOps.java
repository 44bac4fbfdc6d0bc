package app.cloud;

import app.database.PhotoDatabase.ImageSummary;
import com.evsario.photo.AppGlobals;
import com.evsario.photo.AppUtils;
import streams.StreamHandle;
import streams.StreamPair;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Static helpers that move data between local files and SMB shares. Remote paths have the form
 * /share/folder/file: the first segment names the share and the rest is the path inside it.
 */
public abstract class SmbFileOps {
    public static boolean uploadToRemote(String from, String to, int dbIndex) {
        try {
            InputStream in = null;

            // Reads ask for b.length - 1 bytes, so each chunk is at most 50000 bytes.
            byte[] b = new byte[50001];
            int numRead;

            // Null means there is no summary for dbIndex or the stream could not be opened, and
            // the local file is never read.
            final StreamPair pair = openWriteStream(to, dbIndex);

            if (pair == null) {
                return false;
            }

            in = new FileInputStream(new File(from));

            while ((numRead = in.read(b, 0, b.length - 1)) != -1) {
                pair.stream.write(b, 0, numRead);
            }
            in.close();
            pair.stream.close();

            // True only after both streams have closed without an IOException.
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    public static boolean downloadFile(String fullPath, int id, int dbIndex) {
        OutputStream out = null;
        String toPath = AppUtils.buildLocalPath(fullPath, id, dbIndex, true);
        // Data goes to a .tmp sibling first and is renamed to toPath only after the whole copy, so
        // a failed transfer never leaves a partial file under toPath.
        String toTmpPath = AppUtils.buildLocalPath(fullPath, id, dbIndex, true) + ".tmp";
        final StreamHandle handle = openReadStream(fullPath, dbIndex);

        if (handle == null) {
            return false;
        }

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

        // The search starts at 1 to skip the leading '/'. For "/share/folder/file" it finds index
        // 6 and yields "folder/file".
        int slashPos = fullPath.indexOf("/", 1);

        // "/share" and "/share/" both give "", the share root.
        if (slashPos == -1) {
            return "";
        }

        if (slashPos == fullPath.length() - 1) {
            return "";
        }

        res = fullPath.substring(slashPos + 1, fullPath.length());

        return res;
    }

    /**
     * Same as getSharePath, but the last character is dropped, so "/share/folder/" gives "folder".
     */
    private static String getSharePathTrimmed(String fullPath) {
        // fullPath will be something like /share/folder/file
        // we want to extract from the 2nd '/'
        String res = null;

        if (fullPath == null || fullPath.isEmpty()) {
            return null;
        }

        int slashPos = fullPath.indexOf("/", 1);

        if (slashPos == -1) {
            return "";
        }

        if (slashPos == fullPath.length() - 1) {
            return "";
        }

        res = fullPath.substring(slashPos + 1, fullPath.length() - 1);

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

        // For "/share/folder/file", startPos is 1, the slash is at 6 and the result is "share".
        int slashPos = fullPath.indexOf('/', startPos + 1);

        if (slashPos == -1) {
            slashPos = fullPath.length() - 1;
        }

        share = fullPath.substring(startPos, slashPos);

        return share;
    }

    public static String getRootPath(ImageSummary is) {
        if (is == null) {
            return "";
        }

        // A missing or empty cameraMake means the share root "/".
        if (is.cameraMake == null || is.cameraMake.equals("")) {
            return "/";
        } else {
            return is.cameraMake;
        }
    }

    public static StreamHandle openReadStream(String fullPath, int dbIndex) {
        // The summary's cameraModel, folder and imageName are passed as host, domain and password.
        // Every method here uses the same mapping.
        final ImageSummary is = AppGlobals.databaseHelper.getImageSummary(dbIndex);

        if (is == null) {
            return null;
        }

        String share = getShareName(fullPath);

        String path = getSharePath(fullPath);
        // Returns null on IOException. The caller owns the returned handle and closes it, as
        // downloadFile does.
        try {
            e2.a_2 connection = SmbConnections.getConnection(is.cameraModel, share, is.folder, is.imageName);
            InputStream stream = new e2.c_2(connection, path).p();

            final StreamHandle h = new StreamHandle();
            h.owner = connection;
            h.stream = stream;

            return h;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    public static StreamPair openWriteStream(String fullPath, int dbIndex) {
        final ImageSummary is = AppGlobals.databaseHelper.getImageSummary(dbIndex);

        if (is == null) {
            return null;
        }

        String share = getShareName(fullPath);

        String path = getSharePath(fullPath);
        try {
            e2.a_2 connection = SmbConnections.getConnection(is.cameraModel, share, is.folder, is.imageName);
            OutputStream stream = new e2.c_2(connection, path).q();

            final StreamPair p = new StreamPair();
            p.owner = connection;
            p.stream = stream;

            return p;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static ArrayList listShares(String userName, String password, String server) throws IOException {
        ArrayList entries = new ArrayList();

        b8.c_2 client = new b8.c_2();

        // try-with-resources closes the connection even when listing fails, and the IOException
        // still reaches the caller.
        try (e8.a_2 connection = client.a(server)) {
            i8.c_2 session = connection.q(new c8.b_2(userName, password.toCharArray(), ""));

            b9.a_2 binding = b9.c_2.SRVSVC.a(session);
            v8.a_2 srvsvcService = new v8.a_2(binding);

            final List<w8.a_2> shareInfo = (List<w8.a_2>) srvsvcService.g();

            for (final w8.a_2 s : shareInfo) {
                // Callers cast these elements to String.
                entries.add(s.b());
            }
        }

        return entries;
    }

    public static e2.c_2 getSmbFile(String fullPath, int dbIndex) {
        final ImageSummary is = AppGlobals.databaseHelper.getImageSummary(dbIndex);

        if (is == null) {
            return null;
        }

        final e2.c_2 file = openSmbFile(is.cameraModel, fullPath, is.folder, is.imageName);

        return file;
    }

    public static e2.c_2 openSmbFile(String url, String filePath, String userName, String password) {

        String share = null;


        if (filePath == null) {
            return null;
        }

        share = getShareName(filePath);

        final String odataPath = getSharePath(filePath);

        try {
            final e2.a_2 connection = SmbConnections.getConnection(url, share, userName, password);
            final e2.c_2 file = new e2.c_2(connection, odataPath);

            return file;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    public static ArrayList listFiles(String path, int dbIndex) throws IOException {
        ArrayList ass = new ArrayList();

        final ImageSummary is = AppGlobals.databaseHelper.getImageSummary(dbIndex);


        // "" or "/" lists the shares instead of files. Each share becomes a folder entry (type 2),
        // with any trailing '/' removed.
        if (path == null || path.isEmpty() || path.equals("/")) {
            final ArrayList shares = listShares(is.folder, is.imageName, is.cameraModel);

            for (final Object share : shares) {
                final CloudEntry e = new CloudEntry();
                ass.add(e);
                e.name = (String) share;
                if (e.name.charAt(e.name.length() - 1) == '/') {
                    e.name = e.name.substring(0, e.name.length() - 1);
                }
                e.type = 2;
                e.path = path.toLowerCase();
            }
            return ass;
        }

        String share = getShareName(path);

        // The last character is dropped, as for "/share/folder/"; see getSharePathTrimmed.
        String prefix = getSharePathTrimmed(path);


        try {
            final e2.a_2 connection = SmbConnections.getConnection(is.cameraModel, share, is.folder, is.imageName);

            final e2.b_2 folder = new e2.b_2(connection, prefix);

            final List<e2.d_2> entries = (List<e2.d_2>) folder.m();

            // Each entry is added to the result before its fields are filled. Type 1 is a file and
            // type 2 is a folder.
            for (final e2.d_2 e : entries) {
                final CloudEntry file = new CloudEntry();
                ass.add(file);
                final String name = e.d();
                file.name = name;
                file.type = 1;

                if (e instanceof e2.b_2) {
                    if (name.charAt(name.length() - 1) == '/') {
                        file.name = file.name.substring(0, file.name.length() - 1);
                    }
                    file.type = 2;
                }
                file.path = path.toLowerCase();

                if (e instanceof e2.c_2) {
                    file.size = path.length();
                    file.clientModified = new Date();
                    file.serverModified = new Date();
                }
            }
        } catch (IOException e) {
            // An IOException ends the listing, which returns whatever was collected so far,
            // possibly nothing.
            e.printStackTrace();
        }

        return ass;
    }

    public static void checkConnection(String url, String domain, String user, String password) throws IOException {
        listShares(url, domain, user);
    }

    public static boolean uploadFile(String remoteFullPath, int id, int dbIndex) {
        // This reads the same local path that downloadFile writes to, so an upload sends the
        // cached copy.
        final String localPath = AppUtils.buildLocalPath(remoteFullPath, id, dbIndex, true);

        return uploadToRemote(localPath, remoteFullPath, dbIndex);
    }
}
