package tornetia.javaagent.mock.helper;

/**
 * Marks the stretches in which the agent's own code handles the incoming request on this thread
 * (building, hooking, exporting it), as opposed to the application's code.
 */
public class HtSpanUtils {
    private static final ThreadLocal<Boolean> rootTraceFn = ThreadLocal.withInitial(() -> Boolean.FALSE);

    public static boolean isRootTraceFn() {
        return rootTraceFn.get();
    }

    public static void setRootTraceFn(boolean value) {
        if (value) {
            rootTraceFn.set(Boolean.TRUE);
        } else {
            rootTraceFn.remove();
        }
    }
}
