package tornetia.javaagent.bootstrap.blockrequests;

import java.util.regex.Pattern;

/**
 * Incoming HTTP requests that are never recorded. A String path goes through
 * SamplingHelper.updateRegexPath; a Pattern is kept as given. The method "*" matches any method.
 */
public class HttpBlockRequestsConfig {
    private final Pattern path;
    private final String method;

    public HttpBlockRequestsConfig(String path, String method) {
        this(SamplingHelper.updateRegexPath(path), method);
    }

    public HttpBlockRequestsConfig(Pattern path, String method) {
        this.path = path;
        this.method = method;
    }

    public Pattern getPath() {
        return path;
    }

    public String getMethod() {
        return method;
    }
}
