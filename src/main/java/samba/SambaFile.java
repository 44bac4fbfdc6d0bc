package samba;

import app.cloud.SmbConnections;
import app.cloud.SmbFileOps;

import ch.swaechter.smbjwrapper.SmbConnection;
import ch.swaechter.smbjwrapper.SmbDirectory;
import ch.swaechter.smbjwrapper.SmbItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A place on an SMB server that the folder picker browses, named by its URL
 * smb://server/share/folder/ (folders end with '/'). At the server itself (smb://server/) the
 * entries are the shares; inside a share they are its files and folders. Listing goes through
 * the program's SMB connections (SmbConnections, SmbFileOps.listShares).
 */
public class SambaFile {
    private final String server;
    /** The part after smb://server/, e.g. "" or "share/folder/". */
    private final String path;
    private final String username;
    private final String password;

    /**
     * path is either a full smb:// URL or the part after the server, e.g. "share/folder/"; only
     * a folder's ends with '/'.
     */
    public SambaFile(String server, String path, String username, String password) {
        this.server = server;
        this.username = username;
        this.password = password;
        String p = path == null ? "" : path;
        String prefix = "smb://" + server + "/";
        if (p.startsWith(prefix)) {
            p = p.substring(prefix.length());
        } else if (p.startsWith("smb://")) {
            p = "";
        }
        while (p.startsWith("/")) {
            p = p.substring(1);
        }
        this.path = p;
    }

    public String getPath() {
        return "smb://" + server + "/" + path;
    }

    /**
     * The last part of the URL, with its trailing '/' for a folder, e.g. "folder/" or
     * "garden.jpg"; "server/" at the server.
     */
    public String getName() {
        if (path.isEmpty()) {
            return server + "/";
        }
        return path.substring(path.lastIndexOf('/', path.length() - 2) + 1);
    }

    /**
     * The URL one level up; "smb://" for the server itself.
     */
    public String getParent() {
        if (path.isEmpty()) {
            return "smb://";
        }
        return "smb://" + server + "/" + path.substring(0, path.lastIndexOf('/', path.length() - 2) + 1);
    }

    public SambaFile[] listFiles() throws IOException {
        ArrayList<SambaFile> result = new ArrayList<>();
        if (path.isEmpty()) {
            for (Object share : SmbFileOps.listShares(username, password, server)) {
                result.add(new SambaFile(server, share + "/", username, password));
            }
        } else {
            int slash = path.indexOf('/');
            String share = path.substring(0, slash);
            String folder = path.substring(slash + 1);
            SmbConnection connection = SmbConnections.getConnection(server, share, username, password);
            SmbDirectory directory = folder.isEmpty() ? new SmbDirectory(connection) : new SmbDirectory(connection, folder.substring(0, folder.length() - 1));
            List<SmbItem> items = directory.listItems();
            for (SmbItem item : items) {
                result.add(new SambaFile(server, path + item.getName() + (item.isDirectory() ? "/" : ""), username, password));
            }
        }
        return result.toArray(new SambaFile[0]);
    }
}
