package tornetia.javaagent.instrumentation.unmock;

import tornetia.io.opentelemetry.context.Scope;
import tornetia.javaagent.bootstrap.util.UnmockedContext;

import java.lang.reflect.Method;
import java.util.concurrent.Callable;

/**
 * A method annotated @HtUnmock runs in UnmockedContext: nothing inside is mocked, recorded or
 * counted for coverage.
 */
public class UnmockInterceptor {

    public static Object intercept(Callable<?> superCall, Object[] args, Object target, Method method) throws Exception {
        try (Scope ignored = UnmockedContext.createUnmockedContext().makeCurrent()) {
            return superCall.call();
        } finally {
            UnmockedContext.clearUnmockedState();
        }
    }
}
