package app.storage;

import java.net.UnknownHostException;
import java.util.ArrayList;

/**
 * Reuses one session per host, share, user and password.
 */
public abstract class SessionCache {
    public static class CacheEntry {
        String host;
        String share;
        String user;
        String password;
        shares.Archive session;

        CacheEntry(String host, String share, String user, String password) {
            this.host = host;
            this.share = share;
            this.user = user;
            this.password = password;
        }
    }

    static ArrayList<CacheEntry> sessions = new ArrayList<>();

    /**
     * Needs all four values to match exactly. In this class it runs only under getSession's lock.
     */
    static shares.Archive findSession(String host,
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

    /**
     * The class-wide lock makes lookup and insert atomic, so concurrent callers never create
     * duplicate sessions for the same key.
     */
    public static synchronized shares.Archive getSession(String host,
                                        String share,
                                        String user,
                                        String password
    ) throws UnknownHostException {
        shares.Archive session = findSession(host, share, user, password);
        // A cached session is refreshed before it is reused.
        if (session != null) {
            session.refresh();
            return session;
        }

        // create new
        credentials.CipherKeys auth = new credentials.CipherKeys(user, password.toCharArray(), "");
        session = new shares.Archive(host, share, auth);

        // store it in cache
        CacheEntry e = new CacheEntry(host, share, user, password);
        e.session = session;
        // The password is kept in plain form in the cache so later lookups can match it.
        sessions.add(e);

        return session;
    }
}
