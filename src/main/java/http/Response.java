package http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One HTTP response of server.HttpServer: a status, a MIME type and a body read from a stream.
 * The body is length bytes long unless a Content-Length header was added, which then gives the
 * number of bytes sent (a range response sends part of a longer stream).
 */
public class Response {
    private final ResponseStatus status;
    private final String mimeType;
    private final InputStream data;
    private final long length;
    private final Map<String, String> headers = new LinkedHashMap<>();

    public Response(ResponseStatus status, String mimeType, InputStream data, long length) {
        this.status = status;
        this.mimeType = mimeType;
        this.data = data;
        this.length = data == null ? 0 : length;
    }

    public static Response newFixedLengthResponse(ResponseStatus status, String mimeType, InputStream data, long length) {
        return new Response(status, mimeType, data, length);
    }

    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    private String findHeader(String name) {
        for (Map.Entry<String, String> e : headers.entrySet()) {
            if (e.getKey().equalsIgnoreCase(name)) {
                return e.getValue();
            }
        }
        return null;
    }

    /**
     * Writes the status line, the headers and the body, then closes the body stream.
     */
    public void send(OutputStream out) throws IOException {
        long pending = length;
        String contentLength = findHeader("Content-Length");
        if (contentLength != null) {
            pending = Long.parseLong(contentLength.trim());
        }
        StringBuilder sb = new StringBuilder();
        sb.append("HTTP/1.1 ").append(status.code).append(' ').append(status.description).append("\r\n");
        if (mimeType != null && findHeader("Content-Type") == null) {
            sb.append("Content-Type: ").append(mimeType).append("\r\n");
        }
        if (contentLength == null) {
            sb.append("Content-Length: ").append(pending).append("\r\n");
        }
        if (findHeader("Accept-Ranges") == null) {
            sb.append("Accept-Ranges: bytes\r\n");
        }
        sb.append("Connection: close\r\n");
        for (Map.Entry<String, String> e : headers.entrySet()) {
            sb.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
        }
        sb.append("\r\n");
        try {
            out.write(sb.toString().getBytes("UTF-8"));
        } catch (IOException e) {
            if (data != null) {
                data.close();
            }
            throw e;
        }
        if (data != null) {
            try {
                byte[] buffer = new byte[16384];
                while (pending > 0) {
                    int n = data.read(buffer, 0, (int) Math.min(buffer.length, pending));
                    if (n == -1) {
                        break;
                    }
                    out.write(buffer, 0, n);
                    pending -= n;
                }
            } finally {
                data.close();
            }
        }
        out.flush();
    }
}
