/*
 * Part of the stand-in for the app's backend (see BackendServer): one call the app made, as the stand-in
 * received it, for test assertions. WebSocket text frames the app sends are recorded with method "WS".
 */
package standin.backend;

public final class Recorded {
    public final String method;
    /** Host the call was addressed to (Host header without port), e.g. "pos-sync.example". */
    public final String host;
    /** Full path as sent, e.g. "/pos_api/api/SalesBundle". */
    public final String path;
    /** Raw query string, or "" when there was none. */
    public final String query;
    /** Body as text (UTF-8). Multipart bodies are given as a JSON object of their parts (files as "<N bytes>"). */
    public final String body;

    Recorded(String method, String host, String path, String query, String body) {
        this.method = method;
        this.host = host;
        this.path = path;
        this.query = query == null ? "" : query;
        this.body = body == null ? "" : body;
    }

    @Override
    public String toString() {
        return method + " " + host + path + (query.isEmpty() ? "" : "?" + query) + " " + body;
    }
}
