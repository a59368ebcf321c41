/*
 * Keeps a per-thread set of instrumentations to pass through, and widens it only for the length of
 * one callable. skipInstrumentations installs a copy of the current set plus the given names.
 * isSkipped is what instrumentations such as the servlet interceptor check.
 */
package tornetia.javaagent.instrumentation.unmock;

import tornetia.javaagent.bootstrap.EnumManager.InstrumentationName;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * Runs a callable while the named instrumentations pass calls on this thread through untouched.
 */
public class SkipInstrumentationHelper {
    private static final ThreadLocal<Set<InstrumentationName>> skipped =
            ThreadLocal.withInitial(() -> EnumSet.noneOf(InstrumentationName.class));

    public static Object skipInstrumentations(Callable<?> callable, InstrumentationName[] instrumentationNames) throws Exception {
        Set<InstrumentationName> outer = skipped.get();
        Set<InstrumentationName> inner = EnumSet.noneOf(InstrumentationName.class);
        inner.addAll(outer);
        inner.addAll(Arrays.asList(instrumentationNames));
        // A new set is installed and the outer one is restored in finally, so nested calls unwind
        // in order and an exception does not leave names skipped.
        skipped.set(inner);
        try {
            return callable.call();
        } finally {
            skipped.set(outer);
        }
    }

    public static boolean isSkipped(InstrumentationName instrumentationName) {
        return skipped.get().contains(instrumentationName);
    }
}
