package tornetia.javaagent.tooling.htTags;

import tornetia.io.opentelemetry.context.Context;
import tornetia.javaagent.bootstrap.EnumManager;
import tornetia.javaagent.bootstrap.SdkLogger;
import tornetia.javaagent.bootstrap.util.StringConstantsUtils;
import tornetia.javaagent.bootstrap.util.UnmockedContext;
import tornetia.javaagent.mock.helper.MemoryStore;
import tornetia.javaagent.mock.helper.MockConstantsHelper;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Tags of the request being recorded or replayed, and of the manual mocks inside it.
 */
public class HtTags {
    /**
     * The tag lists of the manual mocks being recorded on this thread, innermost first.
     */
    private static final ThreadLocal<Deque<List<Map<String, Object>>>> openMockTags = ThreadLocal.withInitial(ArrayDeque::new);

    /**
     * The id of the request that the current code records or replays, or null when nothing is to
     * be recorded here (outside a request, unmocked, or a request that is not captured).
     */
    public static String currentRequestId() {
        Context context = Context.current();
        if (UnmockedContext.isUnmockedContext() || "yes".equals(context.get(StringConstantsUtils.HT_DO_NOT_MOCK))) {
            return null;
        }
        return context.get(MockConstantsHelper.HT_REQUEST_ID);
    }

    public static void openMock(List<Map<String, Object>> mockTags) {
        openMockTags.get().push(mockTags);
    }

    public static void closeMock() {
        openMockTags.get().pop();
    }

    /**
     * Adds the tag to the innermost manual mock being recorded, or to the request outside one.
     */
    public static void addTag(String key, String value, EnumManager.TagType tagType) {
        String requestId = currentRequestId();
        if (requestId == null) {
            SdkLogger.debug("Tag " + key + " not recorded: no request is being recorded here");
            return;
        }
        List<Map<String, Object>> mockTags = openMockTags.get().peek();
        (mockTags == null ? MemoryStore.getInstance().get(requestId).tags : mockTags).add(tag(key, value, tagType));
    }

    public static void addRootTag(String key, String value, EnumManager.TagType tagType) {
        String requestId = currentRequestId();
        if (requestId == null) {
            SdkLogger.debug("Root tag " + key + " not recorded: no request is being recorded here");
            return;
        }
        MemoryStore.getInstance().get(requestId).tags.add(tag(key, value, tagType));
    }

    private static Map<String, Object> tag(String key, String value, EnumManager.TagType tagType) {
        Map<String, Object> tag = new LinkedHashMap<>();
        tag.put("key", key);
        tag.put("value", value);
        tag.put("type", tagType.getValue());
        return tag;
    }
}
