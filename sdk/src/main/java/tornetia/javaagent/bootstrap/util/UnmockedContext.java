package tornetia.javaagent.bootstrap.util;

import tornetia.io.opentelemetry.context.Context;
import tornetia.io.opentelemetry.context.ContextKey;

/**
 * Marks code that runs unmocked: nothing inside is mocked, recorded or counted for coverage.
 */
public class UnmockedContext {
    private static final ContextKey<Boolean> HT_UNMOCKED = ContextKey.named("ht-unmocked");

    /**
     * Nesting depth of unmocked calls on this thread, so the state holds before and after the
     * returned context is made current.
     */
    private static final ThreadLocal<Integer> unmockedDepth = ThreadLocal.withInitial(() -> 0);

    public static Context createUnmockedContext() {
        unmockedDepth.set(unmockedDepth.get() + 1);
        return Context.current().with(HT_UNMOCKED, Boolean.TRUE);
    }

    public static boolean isUnmockedContext() {
        return unmockedDepth.get() > 0 || Boolean.TRUE.equals(Context.current().get(HT_UNMOCKED));
    }

    public static void clearUnmockedState() {
        int depth = unmockedDepth.get() - 1;
        if (depth > 0) {
            unmockedDepth.set(depth);
        } else {
            unmockedDepth.remove();
        }
    }
}
