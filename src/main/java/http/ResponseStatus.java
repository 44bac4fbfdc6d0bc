/*
 * Status codes and reason phrases that Response.send writes as the HTTP status line.
 */
package http;

/**
 * HTTP status lines that server.HttpServer sends.
 */
public enum ResponseStatus {
    OK(200, "OK"),
    PARTIAL_CONTENT(206, "Partial Content"),
    NOT_FOUND(404, "Not Found");

    public final int code;
    public final String description;

    ResponseStatus(int code, String description) {
        this.code = code;
        this.description = description;
    }
}
