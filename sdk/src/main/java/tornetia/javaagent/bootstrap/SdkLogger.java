package tornetia.javaagent.bootstrap;

/**
 * Static logging for the SDK's own code: err always writes to stderr, debug only when HT_DEBUG=true.
 */
public class SdkLogger {
    private static final boolean DEBUG = "true".equalsIgnoreCase(System.getenv("HT_DEBUG"));

    static boolean isDebugEnabled() {
        return DEBUG;
    }

    public static void debug(String message) {
        if (DEBUG) {
            System.out.println("[HT-AGENT] " + message);
        }
    }

    public static void err(String message) {
        System.err.println("[HT-AGENT] " + message);
    }
}
