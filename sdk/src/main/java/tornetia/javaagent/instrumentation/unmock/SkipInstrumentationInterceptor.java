package tornetia.javaagent.instrumentation.unmock;

import tornetia.javaagent.bootstrap.annotation.HtSkipInstrumentation;

import java.lang.reflect.Method;
import java.util.concurrent.Callable;

/**
 * A method annotated @HtSkipInstrumentation runs while its named instrumentations pass through.
 */
public class SkipInstrumentationInterceptor {

    public static Object intercept(Callable<?> superCall, Object[] args, Object target, Method method) throws Exception {
        return SkipInstrumentationHelper.skipInstrumentations(superCall, method.getAnnotation(HtSkipInstrumentation.class).value());
    }
}
