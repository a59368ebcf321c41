/*
 * Plain mutable view of an HTTP response that response hooks receive. It holds the headers, status
 * code, body type and body, plus a flag for a failed body parse. The constructor and setters store
 * values as given, with no checks.
 */
package tornetia.javaagent.bootstrap.hooks.httpDto;

import tornetia.javaagent.bootstrap.EnumManager;

import java.util.Map;

public class ReadableOutput {
    private Map<String, String> headers;
    /**
     * A plain int with no range check; the no-arg constructor leaves it at 0.
     */
    private int statusCode;
    private EnumManager.HtHttpBodyType bodyType;
    /**
     * Typed Object so it can carry any parsed form; check bodyType before casting it.
     */
    private Object jsonBody;
    private boolean hasBodyParsingError;

    public ReadableOutput(Map<String, String> headers, int statusCode, EnumManager.HtHttpBodyType bodyType, Object jsonBody, boolean hasBodyParsingError) {
        this.headers = headers;
        this.statusCode = statusCode;
        this.bodyType = bodyType;
        this.jsonBody = jsonBody;
        this.hasBodyParsingError = hasBodyParsingError;
    }

    /**
     * Leaves statusCode at 0, every reference null and the flag false until the setters are
     * called.
     */
    public ReadableOutput() {
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public EnumManager.HtHttpBodyType getBodyType() {
        return bodyType;
    }

    public void setBodyType(EnumManager.HtHttpBodyType bodyType) {
        this.bodyType = bodyType;
    }

    public Object getJsonBody() {
        return jsonBody;
    }

    public void setJsonBody(Object jsonBody) {
        this.jsonBody = jsonBody;
    }

    public boolean isHasBodyParsingError() {
        return hasBodyParsingError;
    }

    public void setHasBodyParsingError(boolean hasBodyParsingError) {
        this.hasBodyParsingError = hasBodyParsingError;
    }
}
