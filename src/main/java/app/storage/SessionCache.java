/*
 * Caches SMB connections in a static list so that repeated requests with the same host, share,
 * user and password share one connection. getSession holds the class lock while findSession scans
 * for a match. A cached connection gets ensureConnectionIsAlive called on it before it is
 * returned; otherwise a new connection is built and appended. Entries are only ever added; nothing
 * here removes or replaces one.
 */
package app.storage;

import ch.swaechter.smbjwrapper.SmbConnection;
import com.hierynomus.smbj.auth.AuthenticationContext;

import java.io.IOException;
import java.util.ArrayList;

public abstract class SessionCache {
    /**
     * One cache record: the four strings form the lookup key, and getSession sets session right
     * after construction.
     */
    public static class CacheEntry {
        String host;
        String share;
        String user;
        String password;
        SmbConnection session;

        CacheEntry(String host, String share, String user, String password) {
            this.host = host;
            this.share = share;
            this.user = user;
            this.password = password;
        }
    }

    static ArrayList<CacheEntry> sessions = new ArrayList<>();

    /**
     * Returns the first entry whose four fields all equal the arguments, or null. It reads the
     * shared list without its own locking, so it is reached through the synchronized getSession.
     */
    static SmbConnection findSession(String host,
                                  String share,
                                  String user,
                                  String password) {
        for (CacheEntry e : sessions) {
            if (e.user.equals(user)
                    && e.password.equals(password)
                    && e.host.equals(host)
                    && e.share.equals(share)) {
                return e.session;
            }
        }
        return null;
    }

    public static synchronized SmbConnection getSession(String host,
                                        String share,
                                        String user,
                                        String password
    ) throws IOException {
        SmbConnection session = findSession(host, share, user, password);
        if (session != null) {
            session.ensureConnectionIsAlive();
            return session;
        }

        // create new
        AuthenticationContext auth = new AuthenticationContext(user, password.toCharArray(), "");
        // The domain is passed as an empty string. A password that differs in any character misses
        // the cache and adds a second entry rather than updating the first.
        session = new SmbConnection(host, share, auth);

        // store it in cache
        CacheEntry e = new CacheEntry(host, share, user, password);
        e.session = session;
        sessions.add(e);

        return session;
    }
}
