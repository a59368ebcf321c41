package tornetia.javaagent.bootstrap;

/**
 * Named logger of the SDK: print always writes to stdout, debug only when HT_DEBUG=true.
 */
public class HtLogger {
    private final String name;

    private HtLogger(String name) {
        this.name = name;
    }

    public static HtLogger getLogger(String name) {
        return new HtLogger(name);
    }

    public void print(String message) {
        System.out.println("[" + name + "] " + message);
    }

    public void debug(String message) {
        if (SdkLogger.isDebugEnabled()) {
            print(message);
        }
    }
}
