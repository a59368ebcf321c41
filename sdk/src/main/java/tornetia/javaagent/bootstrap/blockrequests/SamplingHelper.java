package tornetia.javaagent.bootstrap.blockrequests;

import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class SamplingHelper {

  public enum SamplingMode {
    BLOCK_LOCAL,
    RECORD_LOCAL,
    RECORD_TRACE
  }

  /**
   * Accepted values of the "tornetia-sampling-mode" header, compared by exact name.
   */
  public enum SAMPLING_MODE_HEADER_VALUES {
    BLOCK_LOCAL,
    RECORD_LOCAL,
    RECORD_TRACE
  }

  /**
   * Copy-on-write lets readers iterate while configs are added.
   */
  private static final List<HttpRequestSampleConfig> httpConfigs = new CopyOnWriteArrayList<>();
  // Map<verb_::_path, RequestStatus>
  private static final ConcurrentHashMap<String, RequestStatus> requestStatusMap = new ConcurrentHashMap<>();
  private static final ConcurrentHashMap<String, TimerTask> clearRequestTimers = new ConcurrentHashMap<>();
  // One daemon thread runs every cool-off task, so timers neither pile up nor keep the JVM alive.
  private static final Timer coolOffTimer = new Timer(true);

  public static List<HttpRequestSampleConfig> getHttpConfigs() {
    return httpConfigs;
  }

  public static void addHttpConfigs(HttpRequestSampleConfig httpConfig) {
    httpConfigs.add(httpConfig);
  }

  public static void addDefaultHttpConfig() {
    addHttpConfigs(new HttpRequestSampleConfig(".*", "*", 1.0, 10000, 60000));
  }

  public static Pattern updateRegexPath(String path) {
    //Check if Spring and convert
    if (path != null) {
      // Example: "/users/{id}" becomes "/users/:id" and then "/users/([^/]+)". A null path throws.
      String standardPath = path.replaceAll("\\{([^}]+)}", ":$1");
      String regexPath = standardPath.replaceAll(":[^/]+", "([^/]+)");
      return Pattern.compile(regexPath);
    }
    throw new IllegalArgumentException("Path can't be null");
  }

  /**
   * The identifier must be "verb_::_path", for example "GET_::_/a/{id}/b/{x}", giving
   * pathParamsCount 2 and the regex "/a/[^/]+/b/[^/]+".
   */
  public static void considerHttpRequestForSampling(String nonStandardRequestIdentifier, long totalTimeElapsedMs) {

    if (getHttpConfigs().isEmpty()) {
      addDefaultHttpConfig();
    }
    String requestIdentifier = nonStandardRequestIdentifier.replaceAll("\\{([^}]+)}", ":$1");
    String[] identifierParts = requestIdentifier.split("_::_");
    String clusterPath = identifierParts[1];
    String regex = "/:([^/]+)";
    Pattern pattern = Pattern.compile(regex);
    Matcher matcher = pattern.matcher(clusterPath);
    int pathParamsCount = 0;
    while (matcher.find()) {
      pathParamsCount++;
    }
    Pattern clusterPathRegex = Pattern.compile(clusterPath.replaceAll(":[^/]+", "[^/]+"));

    Integer maxResponseTimeMs = null;
    Integer coolOffPeriodMs = null;
    // Only configs with both limits set are considered. The first match in insertion order wins,
    // and "*" matches any method.
    for (HttpRequestSampleConfig config : getHttpConfigs()) {
      if(config.getMaxResponseTimeMs() != null && config.getCoolOffPeriodMs() != null){
        if (config.getPath().matcher(clusterPath).matches() && (config.getMethod().equals("*") || config.getMethod().equalsIgnoreCase(identifierParts[0]))) {
          maxResponseTimeMs = config.getMaxResponseTimeMs();
          coolOffPeriodMs = config.getCoolOffPeriodMs();
          break;
        }
      }
    }


    // A slow response stops recording for this identifier until the cool-off elapses.
    if (totalTimeElapsedMs > maxResponseTimeMs){
      // set this clusterPath's status for recording on false and set timer to activate record on true after some time
      requestStatusMap.put(requestIdentifier, new RequestStatus(pathParamsCount, false, clusterPathRegex));
      // Schedule re-enabling recording after the configured cool-off period
      // Cancels the earlier timer so that only the latest cool-off re-enables recording.
      TimerTask earlierTimer = clearRequestTimers.get(requestIdentifier);
      if (earlierTimer != null) {
        earlierTimer.cancel();
      }
      int finalPathParamsCount = pathParamsCount;
      TimerTask newClearRequestTimer = new TimerTask() {
        @Override
        public void run() {
          requestStatusMap.put(requestIdentifier, new RequestStatus(finalPathParamsCount, true, clusterPathRegex));
          clearRequestTimers.remove(requestIdentifier);
        }
      };
      // Fires once, after coolOffPeriodMs.
      coolOffTimer.schedule(newClearRequestTimer, coolOffPeriodMs);
      clearRequestTimers.put(requestIdentifier, newClearRequestTimer);
    } else {
      // set this clusterPath's status for recording on true in the map.
      requestStatusMap.put(requestIdentifier, new RequestStatus(pathParamsCount, true, clusterPathRegex));
      TimerTask earlierTimer = clearRequestTimers.get(requestIdentifier);
      if (earlierTimer != null) {
        earlierTimer.cancel();
      }
    }
  }

  /**
   * Checks run in this order: block list, rate limit, header override, status map, sampling
   * config, then record by default.
   */
  public static SamplingMode getHttpRequestSamplingMode(Map<String, String> headers, String incomingRequestMethod, String incomingRequestPath) {
    if (getHttpConfigs().isEmpty()) {
      addDefaultHttpConfig();
    }

    if (BlockRequestsHelper.isIncomingHttpRequestBlocked(incomingRequestPath, incomingRequestMethod)) {
      return SamplingMode.BLOCK_LOCAL;
    }

    // Incoming rate limiting check
    if (!RequestRateLimiter.tryAcquire()) {
      // Silently block if rate limit exceeded
      return SamplingMode.BLOCK_LOCAL;
    }

    // Unknown header values fall through to the checks below.
    if (headers != null && headers.containsKey("tornetia-sampling-mode")) {
      String headerValue = headers.get("tornetia-sampling-mode");
      if (headerValue.equals(SAMPLING_MODE_HEADER_VALUES.BLOCK_LOCAL.toString())) {
        return SamplingMode.BLOCK_LOCAL;
      } else if (headerValue.equals(SAMPLING_MODE_HEADER_VALUES.RECORD_LOCAL.toString())) {
        return SamplingMode.RECORD_LOCAL;
      } else if (headerValue.equals(SAMPLING_MODE_HEADER_VALUES.RECORD_TRACE.toString())) {
        return SamplingMode.RECORD_TRACE;
      }
    }
    // 1. check requestStatusMap for max response time
    // Sort the requestStatusMap based on pathParamsCount and shouldRecord
    List<Map.Entry<String, RequestStatus>> sortedEntries = requestStatusMap.entrySet().stream()
        .sorted((a, b) -> {
          // Entries with fewer path parameters come first, and among equal counts, entries that
          // record come first.
          if (a.getValue().getPathParamsCount() < b.getValue().getPathParamsCount()) return -1;
          else if (a.getValue().getPathParamsCount() > b.getValue().getPathParamsCount()) return 1;
          else {
            if (a.getValue().isShouldRecord() == b.getValue().isShouldRecord()) return 0;
            else if (a.getValue().isShouldRecord()) return -1;
            else return 1;
          }
        })
        .collect(Collectors.toList());

    // Iterate through the sorted list
    for (Map.Entry<String, RequestStatus> entry : sortedEntries) {
      String requestIdentifier = entry.getKey();
      RequestStatus requestStatus = entry.getValue();
      String[] parts = requestIdentifier.split("_::_");
      String verb = parts[0];
      // The verb is compared case-sensitively here, unlike the config lookup.
      if (verb.equals(incomingRequestMethod) && requestStatus.getClusterPathRegex().matcher(incomingRequestPath).matches()) {
        // The first matching entry decides. A recording entry stops the scan and leaves the
        // decision to sampling.
        if (!requestStatus.isShouldRecord()) return SamplingMode.BLOCK_LOCAL; //block request
        else break; //record request
      }
    }

    // 2. check sampling config
    for (HttpRequestSampleConfig config : getHttpConfigs()) {
      if(config.getSamplingRate() != null){ // currently we are just checking for sampling rate.
        if ((config.getMethod().equals("*") || config.getMethod().equalsIgnoreCase(incomingRequestMethod)) && config.getPath().matcher(incomingRequestPath).matches()) {
          // Math.random() is in [0,1), so a rate of 1.0 always records and 0.25 records about one
          // request in four.
          if (Math.random() > config.getSamplingRate()) {
            return SamplingMode.BLOCK_LOCAL;
          } else {
            return SamplingMode.RECORD_LOCAL;
          }
        }
      }
    }

    // With no config matching, the request is recorded.
    return SamplingMode.RECORD_LOCAL;
  }
}
