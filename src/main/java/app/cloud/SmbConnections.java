/*
 * Keeps one SMB connection per distinct host, share, domain and password combination in a
 * process-wide list, so callers reuse a connection instead of reconnecting. getConnection is
 * synchronized and searches the list through findConnection. A hit is revived with
 * ensureConnectionIsAlive; a miss authenticates, creates and appends a new entry, and entries are
 * never removed.
 */
package app.cloud;

import ch.swaechter.smbjwrapper.SmbConnection;
import com.hierynomus.smbj.auth.AuthenticationContext;

import java.io.IOException;
import java.util.ArrayList;

public abstract class SmbConnections {
    /**
     * Pairs a cached connection with the four strings it was opened with; all four must match
     * before it is reused.
     */
    public static class ConnectionEntry {
        SmbConnection connection;
        String host, share, domain, password;

        ConnectionEntry(final String host, final String share, final String domain, final String password) {
            this.host = host;
            this.share = share;
            this.domain = domain;
            this.password = password;
        }
    }

    static ArrayList connections = new ArrayList();

    static SmbConnection findConnection(final String host, final String share, final String domain, final String password) {
        for (final Object connection : connections) {
            final ConnectionEntry c = (ConnectionEntry) connection;
            // Matching is exact and case-sensitive, so "Photos" and "photos" as share names give
            // two separate connections.
            if (c.domain.equals(domain) && c.password.equals(password) && c.host.equals(host)
                    && c.share.equals(share)) {
                return c.connection;
            }
        }
        return null;
    }

    public static synchronized SmbConnection getConnection(final String host, final String share, final String domain, final String password)
            throws IOException {
        final SmbConnection connection = findConnection(host, share, domain, password);

        if (connection != null) {
            connection.ensureConnectionIsAlive();
            return connection;
        }

        // The value passed as domain goes in as the smbj user name, with an empty string as the
        // smbj domain.
        final AuthenticationContext basicKeys = new AuthenticationContext(domain, password.toCharArray(), "");

        final SmbConnection connection2 = new SmbConnection(host, share, basicKeys);
        final ConnectionEntry h = new ConnectionEntry(host, share, domain, password);
        h.connection = connection2;
        connections.add(h);
        return connection2;
    }
}
