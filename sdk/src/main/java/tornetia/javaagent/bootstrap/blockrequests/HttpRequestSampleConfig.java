/*
 * Holds one immutable sampling rule: a compiled path pattern, an HTTP method, a rate and two
 * millisecond limits, read through getters only. The two constructors differ only in how the path
 * arrives: the String form converts it and delegates to the Pattern form. No argument is checked,
 * and the boxed number fields may hold null.
 */
package tornetia.javaagent.bootstrap.blockrequests;

import java.util.regex.Pattern;

/**
 * A sampling rule for incoming HTTP requests. A String path goes through
 * SamplingHelper.updateRegexPath; a Pattern is kept as given.
 */
public class HttpRequestSampleConfig {
    private final Pattern path;
    private final String method;
    private final Double samplingRate;
    private final Integer maxResponseTimeMs;
    private final Integer coolOffPeriodMs;

    public HttpRequestSampleConfig(String path, String method, Double samplingRate, Integer maxResponseTimeMs, Integer coolOffPeriodMs) {
        // The String path is turned into a Pattern by SamplingHelper.updateRegexPath before
        // delegating.
        this(SamplingHelper.updateRegexPath(path), method, samplingRate, maxResponseTimeMs, coolOffPeriodMs);
    }

    public HttpRequestSampleConfig(Pattern path, String method, Double samplingRate, Integer maxResponseTimeMs, Integer coolOffPeriodMs) {
        this.path = path;
        this.method = method;
        this.samplingRate = samplingRate;
        this.maxResponseTimeMs = maxResponseTimeMs;
        this.coolOffPeriodMs = coolOffPeriodMs;
    }

    public Pattern getPath() {
        return path;
    }

    public String getMethod() {
        return method;
    }

    public Double getSamplingRate() {
        return samplingRate;
    }

    public Integer getMaxResponseTimeMs() {
        return maxResponseTimeMs;
    }

    public Integer getCoolOffPeriodMs() {
        return coolOffPeriodMs;
    }
}
