/*
 * Accepts TCP connections on a background thread and handles each one on its own daemon thread.
 * handle reads the request line and headers, parses the query string of the target into
 * parameters, passes them to the subclass's serve, writes the Response it returns and then closes
 * the socket. stop closes the listening socket, which ends the accept loop.
 */
package server;

import http.Response;
import http.ResponseStatus;

import net.ServerSocketMaker;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A small HTTP/1.1 server on a ServerSocket: each connection gets its own thread, one request is
 * read from it and answered with what serve returns (404 when serve returns null), and the
 * connection is closed.
 */
public abstract class HttpServer {
    private final String host;
    private final int port;
    private ServerSocket serverSocket;
    private Thread listenThread;

    public HttpServer(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public abstract Response serve(Request request);

    public void start() throws IOException {
        serverSocket = new ServerSocketMaker().create();
        // Set before bind, because Java leaves the effect of this option unspecified once the
        // socket is bound.
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(host, port));
        // The lambda captures this local copy, so the loop keeps testing the socket it began with
        // even after stop sets the field to null.
        final ServerSocket socket = serverSocket;
        listenThread = new Thread(() -> {
            while (!socket.isClosed()) {
                try {
                    // accept throws once stop closes the socket. The catch swallows that, and
                    // isClosed then ends the loop.
                    final Socket client = socket.accept();
                    Thread t = new Thread(() -> handle(client));
                    t.setDaemon(true);
                    t.start();
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        });
        listenThread.setDaemon(true);
        listenThread.start();
    }

    public void stop() {
        try {
            // The null check lets stop run before start, or twice, without throwing.
            if (serverSocket != null) {
                serverSocket.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // With both fields cleared, start can build and bind a new socket later.
        serverSocket = null;
        listenThread = null;
    }

    private void handle(Socket client) {
        try {
            InputStream in = new BufferedInputStream(client.getInputStream());
            OutputStream out = client.getOutputStream();
            String requestLine = readLine(in);
            if (requestLine == null || requestLine.isEmpty()) {
                return;
            }
            // For "GET /a?x=1 HTTP/1.1" the target is "/a?x=1", and a line with a single token
            // falls back to "/". The method and path are not passed on to serve.
            String[] parts = requestLine.split(" ");
            String target = parts.length > 1 ? parts[1] : "/";
            Map<String, String> headers = new HashMap<>();
            String line;
            // Stops at the blank line that ends the headers, or at end of stream, and no body is
            // read. A repeated name keeps its last value, and a line with no colon after its first
            // character is dropped.
            while ((line = readLine(in)) != null && !line.isEmpty()) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
                }
            }
            Map<String, List<String>> parameters = new HashMap<>();
            int q = target.indexOf('?');
            if (q != -1) {
                // For "?a=1&a=2&b" this gives a -> [1, 2] and b -> [""], and the empty pieces that
                // "&&" makes are skipped.
                for (String pair : target.substring(q + 1).split("&")) {
                    if (pair.isEmpty()) continue;
                    int eq = pair.indexOf('=');
                    String name = decode(eq == -1 ? pair : pair.substring(0, eq));
                    String value = eq == -1 ? "" : decode(pair.substring(eq + 1));
                    List<String> values = parameters.get(name);
                    if (values == null) {
                        values = new ArrayList<>();
                        parameters.put(name, values);
                    }
                    values.add(value);
                }
            }
            Response response = null;
            // A RuntimeException from serve is printed and turned into the 404 below, so the
            // client still gets a reply.
            try {
                response = serve(new Request(headers, parameters));
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            if (response == null) {
                response = Response.newFixedLengthResponse(ResponseStatus.NOT_FOUND, "text/plain", null, 0);
            }
            response.send(out);
        } catch (IOException e) {
            // the client went away
        } finally {
            try {
                client.close();
            } catch (IOException e) {
            }
        }
    }

    private static String decode(String s) throws UnsupportedEncodingException {
        // URLDecoder also turns '+' into a space.
        return URLDecoder.decode(s, "UTF-8");
    }

    /**
     * One header line without its CRLF, or null at the end of the stream.
     */
    private static String readLine(InputStream in) throws IOException {
        // Reads one byte at a time, so the next call on the same buffered stream starts exactly at
        // the following line.
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1) {
            if (c == '\n') {
                break;
            }
            // Every CR is dropped, not just one before LF, so "a\rb\r\n" gives "ab".
            if (c != '\r') {
                buf.write(c);
            }
        }
        // A final line with no LF is still returned. The result is null only when the stream ended
        // before any byte was read.
        if (c == -1 && buf.size() == 0) {
            return null;
        }
        // ISO-8859-1 maps each byte to one char, so no byte sequence can fail to decode.
        return buf.toString("ISO-8859-1");
    }
}
