/*
 * Immutable result for one request identifier: how many path parameters it has, whether it is
 * recorded, and the regex its path matches. All three are set once in the constructor and only
 * read afterwards.
 */
package tornetia.javaagent.bootstrap.blockrequests;

import java.util.regex.Pattern;

/**
 * Whether requests of one "verb_::_path" identifier are recorded, with the regex its path matches.
 */
public class RequestStatus {
    private final int pathParamsCount;
    private final boolean shouldRecord;
    private final Pattern clusterPathRegex;

    public RequestStatus(int pathParamsCount, boolean shouldRecord, Pattern clusterPathRegex) {
        this.pathParamsCount = pathParamsCount;
        this.shouldRecord = shouldRecord;
        this.clusterPathRegex = clusterPathRegex;
    }

    public int getPathParamsCount() {
        return pathParamsCount;
    }

    public boolean isShouldRecord() {
        return shouldRecord;
    }

    public Pattern getClusterPathRegex() {
        return clusterPathRegex;
    }
}
