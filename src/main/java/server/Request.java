package server;

import java.util.List;
import java.util.Map;

/**
 * One request that server.HttpServer read: header names in lower case, query parameters by
 * name (a name may repeat).
 */
public class Request {
    private final Map<String, String> headers;
    private final Map<String, List<String>> parameters;

    public Request(Map<String, String> headers, Map<String, List<String>> parameters) {
        this.headers = headers;
        this.parameters = parameters;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public Map<String, List<String>> getParameters() {
        return parameters;
    }
}
