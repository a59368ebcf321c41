package tornetia.javaagent.mock.helper;

import tornetia.io.opentelemetry.context.ContextKey;

public class MockConstantsHelper {
    /**
     * The id of the request being recorded or replayed.
     */
    public static final ContextKey<String> HT_REQUEST_ID = ContextKey.named("ht-request-id");

    /**
     * Header by which the CLI names the recording that a replayed request stands for.
     */
    public static final String REQUEST_ID_HEADER = "tornetia-request-id";
}
