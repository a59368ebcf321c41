/*
 * Plain mutable view of an incoming HTTP request that request hooks receive. It holds the headers,
 * path, cluster path, host, method, query, body type and body, plus a flag for a failed body
 * parse. The full constructor and the setters store references as given. The no-arg constructor
 * leaves every reference null and the flag false, so readers must handle missing values.
 */
package tornetia.javaagent.bootstrap.hooks.httpDto;

import tornetia.javaagent.bootstrap.EnumManager;

import java.util.Map;

public class ReadableInput {
    /**
     * Each header name maps to a single string.
     */
    private Map<String, String> headers;
    private String path;
    private String clusterPath;
    private String host;
    private EnumManager.HttpMethodEnum method;
    /**
     * Query values are typed Object, unlike header values, so readers must check each value's type
     * before using it.
     */
    private Map<String, Object> query;
    private EnumManager.HtHttpBodyType bodyType;
    /**
     * Typed Object so it can carry any parsed form; check bodyType before casting it.
     */
    private Object jsonBody;
    /**
     * Stored as given; nothing in this class links it to jsonBody or bodyType.
     */
    private boolean hasBodyParsingError;

    public ReadableInput(Map<String, String> headers, String path, String clusterPath, String host, EnumManager.HttpMethodEnum method, Map<String, Object> query, EnumManager.HtHttpBodyType bodyType, Object jsonBody, boolean hasBodyParsingError) {
        this.headers = headers;
        this.path = path;
        this.clusterPath = clusterPath;
        this.host = host;
        this.method = method;
        this.query = query;
        this.bodyType = bodyType;
        this.jsonBody = jsonBody;
        this.hasBodyParsingError = hasBodyParsingError;
    }

    /**
     * Leaves every field at its default, so a field stays null or false until its setter is
     * called.
     */
    public ReadableInput() {
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getClusterPath() {
        return clusterPath;
    }

    public void setClusterPath(String clusterPath) {
        this.clusterPath = clusterPath;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public EnumManager.HttpMethodEnum getMethod() {
        return method;
    }

    public void setMethod(EnumManager.HttpMethodEnum method) {
        this.method = method;
    }

    public Map<String, Object> getQuery() {
        return query;
    }

    public void setQuery(Map<String, Object> query) {
        this.query = query;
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
