package tornetia.javaagent.mock.helper;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * What one request gathers (mocks, tags) until it is sent, and in REPLAY the recording's mocks.
 */
public class MemoryStore {
    private static final MemoryStore instance = new MemoryStore();

    public static class RequestData {
        public final List<Map<String, Object>> mocks = new CopyOnWriteArrayList<>();
        public final List<Map<String, Object>> tags = new CopyOnWriteArrayList<>();
        public final List<Map<String, Object>> replayMocks = new CopyOnWriteArrayList<>();
    }

    private final Map<String, RequestData> requests = new ConcurrentHashMap<>();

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

    public RequestData remove(String requestId) {
        RequestData data = requests.remove(requestId);
        return data == null ? new RequestData() : data;
    }
}
