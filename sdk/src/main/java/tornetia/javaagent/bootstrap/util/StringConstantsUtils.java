package tornetia.javaagent.bootstrap.util;

import tornetia.io.opentelemetry.context.ContextKey;

/**
 * Settings read once from the environment, and the flags the coverage setup sets at start.
 */
public class StringConstantsUtils {
    /**
     * Name of the system property holding the time the application started the SDK.
     */
    public static final String appBootTimeInMs = "appBootTimeInMs";

    /**
     * HT_MODE: RECORD or REPLAY (EnumManager.HT_MODES); null when unset.
     */
    public static final String MODE = System.getenv("HT_MODE");

    public static final boolean IS_INSTRUMENTATION_TESTING_ENABLED = "true".equalsIgnoreCase(System.getenv("HT_INSTRUMENTATION_TESTING"));

    /**
     * SHOULD_CAPTURE_COVERAGE=no, in any case, turns coverage off.
     */
    public static final boolean SHOULD_CAPTURE_COVERAGE_FLG = !"no".equalsIgnoreCase(System.getenv("SHOULD_CAPTURE_COVERAGE"));

    /**
     * Set by TornetiaAgent once its probe listener is registered with the coverage agent.
     */
    public static boolean IS_JACOCO_ENABLED = false;

    /**
     * The colon-separated class file locations that coverage reads, as TornetiaAgent found them.
     */
    public static String CLASS_FILES_LOCATIONS = null;

    /**
     * "yes" in the current context: nothing in this request is mocked, recorded or counted.
     */
    public static final ContextKey<String> HT_DO_NOT_MOCK = ContextKey.named("ht-do-not-mock");
}
