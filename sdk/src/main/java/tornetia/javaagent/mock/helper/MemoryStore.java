package tornetia.javaagent.mock.helper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * What one request gathers (mocks, tags, probes) until it is sent, and in REPLAY the recording's
 * mocks.
 */
public class MemoryStore {
    private static final MemoryStore instance = new MemoryStore();

    public static class RequestData {
        public final List<Map<String, Object>> mocks = new CopyOnWriteArrayList<>();
        public final List<Map<String, Object>> tags = new CopyOnWriteArrayList<>();
        public final List<Map<String, Object>> replayMocks = new CopyOnWriteArrayList<>();
    }

    /**
     * One probe hit: the JVM class name and JaCoCo's probe id.
     */
    public static class ProbeHit {
        public final String className;
        public final int probeId;

        ProbeHit(String className, int probeId) {
            this.className = className;
            this.probeId = probeId;
        }
    }

    private final Map<String, RequestData> requests = new ConcurrentHashMap<>();

    /**
     * Probe hits by request, kept apart from RequestData because they are sent by the coverage
     * poller, after the request itself may have been sent.
     */
    private final Map<String, List<ProbeHit>> executionOrder = new ConcurrentHashMap<>();

    public static MemoryStore getInstance() {
        return instance;
    }

    public RequestData get(String requestId) {
        return requests.computeIfAbsent(requestId, id -> new RequestData());
    }

    /**
     * Takes the next unused manual mock with this identifier from the request's recording.
     */
    public synchronized Map<String, Object> takeReplayMock(String requestId, String identifier) {
        List<Map<String, Object>> replayMocks = get(requestId).replayMocks;
        for (Map<String, Object> mock : replayMocks) {
            if ("MANUAL_MOCK".equals(mock.get("type")) && identifier.equals(mock.get("identifier"))) {
                replayMocks.remove(mock);
                return mock;
            }
        }
        return null;
    }

    /**
     * Keeps a request's probes in the order they were hit.
     */
    public void addProbeIdToExecutionOrder(String requestId, String className, int probeId, long classId, int probeCount) {
        executionOrder.computeIfAbsent(requestId, id -> new CopyOnWriteArrayList<>()).add(new ProbeHit(className, probeId));
    }

    /**
     * Takes every request's probes gathered so far, dropping them from the store.
     */
    public Map<String, List<ProbeHit>> takeProbes() {
        Map<String, List<ProbeHit>> taken = new LinkedHashMap<>();
        for (String requestId : executionOrder.keySet()) {
            taken.put(requestId, executionOrder.remove(requestId));
        }
        return taken;
    }

    public RequestData remove(String requestId) {
        RequestData data = requests.remove(requestId);
        return data == null ? new RequestData() : data;
    }
}
