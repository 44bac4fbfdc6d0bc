/*
 * Runs a local HTTP server that streams video from registered sources, each stored under an
 * integer hash. addRemote and addEncrypted register a remote URL with a bearer token, or an SMB
 * share file read through EncryptedStream. buildUrl produces the address a player asks for. serve
 * reads the hash back from the query, looks up the source, and sends the whole body or a byte
 * range, depending on whether a "range" header is present. Each encrypted source opens its
 * SmbConnection on first use and keeps it until stop closes it.
 */
package video;

import android.util.Log;
import android.webkit.MimeTypeMap;

import app.cloud.SmbFileOps;

import app.storage.EncryptedStream;

import ch.swaechter.smbjwrapper.SmbConnection;

import com.hierynomus.smbj.auth.AuthenticationContext;

import server.HttpServer;
import server.Request;

import http.Response;
import http.ResponseStatus;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class VideoServer extends HttpServer {
    /**
     * volatile so the double-checked locking in getInstance publishes a fully built server to
     * other threads.
     */
    private static volatile VideoServer instance;

    /**
     * Maps Integer hash to Source. Every read and write, including iteration in stop, synchronizes
     * on this map, since the register methods and the request threads can touch it at the same
     * time.
     */
    private final Map sources = new HashMap<>();
    /**
     * The first registration for a hash wins: a later call with the same hash is ignored, even if
     * its url or token differ.
     */
    public void addRemote(final String url, final String token, final int hash) {
        synchronized (sources) {
            if (!sources.containsKey(hash)) {
                final RemoteSource remoteSource = new RemoteSource();
                remoteSource.url = url;
                remoteSource.token = token;

                sources.put(hash, remoteSource);
            }
        }
    }
    /**
     * The share name and the file path inside the share are both taken from path with SmbFileOps
     * and kept for openStream and EncryptedStream. A repeated hash is ignored, as in addRemote.
     */
    public void addEncrypted(final String file, final String path, final String user, final String password, final int hash) {
        synchronized (sources) {
            if (!sources.containsKey(hash)) {
                final EncryptedSource encryptedSource = new EncryptedSource();
                encryptedSource.file = file;
                encryptedSource.user = user;
                encryptedSource.password = password;
                encryptedSource.path = path;
                encryptedSource.name = SmbFileOps.getShareName(path);
                encryptedSource.fileName = SmbFileOps.getSharePath(path);

                sources.put(hash, encryptedSource);
            }
        }
    }

    abstract static class Source {

    }

    static class RemoteSource extends Source {
        String url;
        String token;
    }

    static class EncryptedSource extends Source {
        String path;
        String file;
        String name;

        String user;
        String password;
        String fileName;

        /**
         * Cached connection: null until openStream connects, reused by later requests, and set
         * back to null by stop.
         */
        SmbConnection archive;
    }

    public VideoServer(String host, int port) {
        super(host, port);
    }

    public static String getHost() {
        return "127.0.0.1";
    }

    public static int getPort() {
        return 12315;
    }

    private HashMap cache = new HashMap();

    /**
     * Stops the HTTP server first, then closes each cached SMB connection. A close failure is only
     * printed, and archive is still cleared, so the next openStream makes a new connection.
     */
    @Override
    public void stop()
    {
        super.stop();

        synchronized (sources) {
        for (final Map.Entry sink_entry : (Set<Map.Entry>) sources.entrySet()) {
            final Object value = sink_entry.getValue();

            if (!(value instanceof VideoServer.EncryptedSource)) continue;
            final VideoServer.EncryptedSource encryptedSource = (VideoServer.EncryptedSource) value;
            SmbConnection archive = encryptedSource.archive;

            if (archive == null) continue;
            try {
                archive.close();
            } catch (IOException iOException) {
                iOException.printStackTrace();
            }

            encryptedSource.archive = null;
        }
        }
    }

    /**
     * Any exception from super.start() is printed and swallowed, so a caller cannot tell that the
     * server failed to start.
     */
    @Override
    public void start()
    {
        try {
            super.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when the query has no hash, when the hash is not registered, or when the source
     * is of neither type. Only the first "hash" value is used.
     */
    @Override
    public Response serve(final Request request)
    {
        Source source = null;
        Integer integer;

        final Map headers = request.getHeaders();
        final Map parseParams = request.getParameters();
        String range = null;

        if (parseParams.containsKey("hash")) {
            integer = Integer.parseInt((String) ((List) parseParams.get("hash")).get(0));
            synchronized (sources) {
                source = (Source) this.sources.get(integer);
            }
            if (source == null) {
                return null;
            }
        }

        // Only a header key spelled exactly "range", in lower case, selects a partial response.
        for (final String headerName : (Set<String>) headers.keySet()) {
            if ("range".equals(headerName)) {
                range = (String) headers.get(headerName);
            }
        }

        if (source instanceof VideoServer.RemoteSource) {
            Log.i("BI", "ababababaabababababababababaab");
            if (range == null) {
                Log.i("BI", "ababababaabababababababababaab1111111111111111");
                return serveRemote((VideoServer.RemoteSource) source);
            } else {
                Log.i("BI", "ababababaabababababababababaab2222222222222222222");
                return serveRemoteRange((VideoServer.RemoteSource) source, range);
            }
        } else if (source instanceof VideoServer.EncryptedSource) {
            if (range == null) {
                return serveEncrypted((VideoServer.EncryptedSource) source);
            } else {
                return serveEncryptedRange((VideoServer.EncryptedSource) source, range);
            }
        } else {
            return null;
        }
    }

    /**
     * Fetches the whole remote body with the bearer token and 20-second timeouts. It returns null
     * for any status other than 200 or on any exception. The length comes from the Content-Length
     * header; getContentLengthLong gives -1 when that header is absent.
     */
    private Response serveRemote(final RemoteSource remoteSource) {
        try {
            final URL url = new URL(remoteSource.url);
            final HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
            httpURLConnection.setRequestProperty("Authorization", "Bearer " + remoteSource.token);

            httpURLConnection.setConnectTimeout(20000);
            httpURLConnection.setReadTimeout(20000);
            httpURLConnection.setRequestMethod("GET");

            httpURLConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");

            final int status = httpURLConnection.getResponseCode();

            if (status == 200) {
                final InputStream inputStream = httpURLConnection.getInputStream();

                return Response.newFixedLengthResponse(ResponseStatus.OK, "video/mp4", inputStream, httpURLConnection.getContentLengthLong());
            }
        } catch (final Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Opens or reuses the source's connection, reads the file through EncryptedStream, and sends
     * its full length. The MIME type comes from the file extension, with video/mp4 as the
     * fallback. Any exception gives null.
     */
    private Response serveEncrypted(final EncryptedSource source) {
        try {
            final SmbConnection archive = openStream(source);
            final EncryptedStream encryptedStream = new EncryptedStream(archive, source.fileName);
            final InputStream inputStream = encryptedStream.getInputStream();
            String mimeType = getMimeType(source.fileName);

            if(mimeType == null)
            {
                mimeType = "video/mp4";
            }
            long length = encryptedStream.length();
            return Response.newFixedLengthResponse(ResponseStatus.OK, mimeType, inputStream, length);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * getMimeTypeFromExtension returns null for an extension it does not know, and both callers
     * replace that with video/mp4.
     */
    public static String getMimeType(String url) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        return null;
    }

    // The total length of a remote source is the length of its full GET response.
    private Response serveRemoteRange(final RemoteSource remoteSource, final String range) {
        // No Range header goes upstream: the full body is requested, and the bytes before the
        // start are skipped here.
        try {
            final URL url = new URL(remoteSource.url);
            final HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();

            httpURLConnection.setRequestProperty("Authorization", "Bearer " + remoteSource.token);
            httpURLConnection.setConnectTimeout(20000);
            httpURLConnection.setReadTimeout(20000);
            httpURLConnection.setRequestMethod("GET");

            httpURLConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");

            final int status = httpURLConnection.getResponseCode();

            if (status == 200) {
                final long length = httpURLConnection.getContentLengthLong();
                long endRange = length - 1L;
                long startRange;

                String rangeSpec = range.trim();
                // Drops the six-character "bytes=" prefix, so "bytes=100-199" becomes "100-199".
                // The header has to begin with that prefix.
                rangeSpec = rangeSpec.substring(6);

                if (rangeSpec.startsWith("-")) {
                    // "bytes=-N" asks for the last N bytes
                    startRange = length - Long.parseLong(rangeSpec.substring(1));
                } else {
                    // For "100-199" with a length of 1000, start is 100, end is 199 and the
                    // content length is 100. For "100-", split drops the trailing empty part, so
                    // end stays at 999.
                    final String[] parts = rangeSpec.split("-");

                    startRange = Long.parseLong(parts[0]);

                    if (parts.length > 1) {
                        endRange = Long.parseLong(parts[1]);
                    }
                }

                if (endRange > length - 1L) {
                    endRange = length - 1L;
                }

                // A start past the clamped end, such as "bytes=1000-" with a length of 1000, gives
                // null.
                if (startRange > endRange) {
                    return null;
                }

                long contentLength = endRange - startRange + 1;

                final InputStream inputStream = httpURLConnection.getInputStream();
                Log.i("BI", "skiping start " + startRange);
                long skipped = 0;
                // skip may move fewer bytes than asked, or none. When it moves none, one byte is
                // read to tell a stall from end of stream, and reaching the end before start gives
                // null.
                while (skipped < startRange) {
                    long n = inputStream.skip(startRange - skipped);
                    if (n <= 0) {
                        if (inputStream.read() == -1) {
                            return null;
                        }
                        n = 1;
                    }
                    skipped += n;
                }
                Log.i("BI", "skiping end");

                // The status is 206 and the stream is positioned at start. Content-Length is set
                // to the requested span, and Content-Range states start, end and the full length,
                // for example "bytes 100-199/1000".
                final Response response = new Response(ResponseStatus.PARTIAL_CONTENT, "video/mp4", inputStream, length);
                response.addHeader("Content-Length", "" + contentLength);
                response.addHeader("Content-Range", "bytes " + startRange + "-" + endRange + "/" + length);
                response.addHeader("Content-Type", "video/mp4");

                return response;
            }
        } catch (final IOException ex) {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Same range parsing as serveRemoteRange, but the total length is EncryptedStream.length() and
     * the MIME type follows the file extension. Parsing happens before the try block, so only
     * IOException from reading or skipping turns into null.
     */
    private Response serveEncryptedRange(final EncryptedSource source, final String range) {
        final SmbConnection archive = openStream(source);
        if (archive == null) {
            return null;
        }

        final EncryptedStream encryptedStream = new EncryptedStream(archive, source.fileName);

        final long len = encryptedStream.length();

        long end;
        long start;

        final String rangeSpec = range.trim().substring(6);

        if (rangeSpec.startsWith("-")) {
            // "bytes=-N" asks for the last N bytes
            end = len - 1L;
            start = len - Long.parseLong(rangeSpec.substring(1));
        } else {
            final String[] parts = rangeSpec.split("-");

            start = Long.parseLong(parts[0]);

            // An open-ended range such as "100-" runs to the last byte, len - 1.
            if (parts.length <= 1) {
                end = len - 1L;
            } else {
                end = Long.parseLong(parts[1]);
            }
        }

        if (end > len - 1L) {
            end = len - 1L;
        }

        if (start > end) {
            return null;
        }

        long contentLength = end - start + 1;

        try {
            final InputStream inputStream = encryptedStream.getInputStream();

            String mimeType = getMimeType(source.fileName);

            if(mimeType == null)
            {
                mimeType = "video/mp4";
            }

            // Skips to start the same way as serveRemoteRange: zero-byte skips fall back to a
            // single read, and end of stream before start gives null.
            long skipped = 0;
            while (skipped < start) {
                long n = inputStream.skip(start - skipped);
                if (n <= 0) {
                    if (inputStream.read() == -1) {
                        return null;
                    }
                    n = 1;
                }
                skipped += n;
            }
            Response response = new Response(ResponseStatus.PARTIAL_CONTENT, mimeType, inputStream, len);
            response.addHeader("Content-Length", "" + contentLength);
            response.addHeader("Content-Range", "bytes " + start + "-" + end + "/" + len);
            response.addHeader("Content-Type", mimeType);
            return response;
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Connects at most once per source and caches the connection in source.archive. A failed
     * connection is printed and null is returned, so the next call tries again.
     */
    SmbConnection openStream(final EncryptedSource source) {
        if (source.archive == null) {
            AuthenticationContext cipherKeys = new AuthenticationContext(source.user, source.password.toCharArray(), "");
            try {
                source.archive = new SmbConnection(source.file, source.name, cipherKeys);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return source.archive;
    }
    public static String buildUrl(int stream) {
        return "http://" + getHost() + ":" + getPort() + "?hash=" + stream;
    }

    /**
     * Creates the singleton on the fixed host and port on first call. It does not call start().
     */
    public static VideoServer getInstance() {
        if (instance == null) {
            synchronized (VideoServer.class) {
                if (instance == null) {
                    instance = new VideoServer(VideoServer.getHost(), VideoServer.getPort());
                }
            }
        }

        return instance;
    }
}
