/*
 * Receives coverage probe hits from instrumented classes and, for requests being recorded, passes
 * each hit to a memory store found by reflection. The static block loads helper classes through
 * AgentClassLoaderWrapper from the agent jar and caches methods, context keys, the store instance
 * and the probe-to-line map in static fields. listener checks the coverage switch, the Jacoco
 * flag, the root-trace test and the class map in that order, then marks the probe. It forwards the
 * hit only when the current Context has a request id and the request is neither unmocked nor
 * flagged do-not-mock.
 */
package tornetia.javaagent.bootstrap;

import tornetia.io.opentelemetry.context.Context;
import tornetia.io.opentelemetry.context.ContextKey;
import tornetia.io.opentelemetry.context.ContextStorage;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Set;

public class ProbeUpdationListener{
    static Method isRootTraceFn = null;
    static Method isUnmockedContext = null;
    static ContextKey<String> HT_REQUEST_ID = null;
    static ContextKey<String> HT_DO_NOT_MOCK = null;
    static Object memoryStoreInst = null;
    static Method addProbeIdToExecutionOrder = null;
    /**
     * Keyed by class name; listener only checks whether a class appears as a key.
     */
    static HashMap<String, HashMap<Integer, Set<Integer>>> probesToLineNumbersMap = null;
    static Field isJacocoEnabledField = null;

    static {
        try {
            // All lookups share one try, so a failure stops every later one and leaves those
            // fields null; printStackTrace is the only record of it.
            Class<?> htSpanUtils = AgentClassLoaderWrapper.loadClass(AgentJar.get(), "tornetia.javaagent.mock.helper.HtSpanUtils");
            isRootTraceFn = htSpanUtils.getMethod("isRootTraceFn");

            Class<?> unmockedContextClass = AgentClassLoaderWrapper.loadClass(AgentJar.get(), "tornetia.javaagent.bootstrap.util.UnmockedContext");
            isUnmockedContext = unmockedContextClass.getMethod("isUnmockedContext");

            Class<?> mockConstantsHelper = AgentClassLoaderWrapper.loadClass(AgentJar.get(), "tornetia.javaagent.mock.helper.MockConstantsHelper");
            HT_REQUEST_ID = (ContextKey<String>) mockConstantsHelper.getField("HT_REQUEST_ID").get(null);

            Class<?> memoryStoreClass = AgentClassLoaderWrapper.loadClass(AgentJar.get(), "tornetia.javaagent.mock.helper.MemoryStore");
            Method getInstanceMethod = memoryStoreClass.getMethod("getInstance");
            memoryStoreInst = getInstanceMethod.invoke(null);
            addProbeIdToExecutionOrder = memoryStoreClass.getMethod("addProbeIdToExecutionOrder", String.class, String.class, int.class, long.class, int.class);

            Class<?> coverageHelperClass = AgentClassLoaderWrapper.loadClass(AgentJar.get(), "tornetia.javaagent.tooling.CoverageHelper");
            probesToLineNumbersMap = (HashMap<String, HashMap<Integer, Set<Integer>>>) coverageHelperClass.getField("probesToLineNumbersMap").get(null);

            // get from string constants utils class
            Class<?> stringConstantsUtilsClass = AgentClassLoaderWrapper.loadClass(AgentJar.get(), "tornetia.javaagent.bootstrap.util.StringConstantsUtils");
            HT_DO_NOT_MOCK = (ContextKey<String>) stringConstantsUtilsClass.getField("HT_DO_NOT_MOCK").get(null);
            isJacocoEnabledField = stringConstantsUtilsClass.getDeclaredField("IS_JACOCO_ENABLED");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Method to be called from instrumented class
    public static void listener(long classId , int probeId , String className , boolean[] probes) {
        try {
            // Any casing of no turns coverage capture off.
            String shouldCaptureCoverage = System.getenv("SHOULD_CAPTURE_COVERAGE");
            if (shouldCaptureCoverage != null && shouldCaptureCoverage.equalsIgnoreCase("no")) return;

            // if not jacoco enabled
            if (isJacocoEnabledField != null) {
                // Read on each call, so a change to the flag takes effect at once; if the field
                // was not found, this check is skipped and capture continues.
                boolean isEnabled = (boolean) isJacocoEnabledField.get(null);
                if (!isEnabled) return;
            }

            // Null when the static block failed at its first lookups, and then no probe is
            // handled.
            if (isRootTraceFn == null){
                return;
            }
            // probes hit inside the root trace function are not recorded
            if (!(boolean) isRootTraceFn.invoke(null)) {
                // Retried here because the static block may have stopped before it read the map.
                if(probesToLineNumbersMap == null) fetchMapFromCoverageHelper();
                if (probesToLineNumbersMap == null || !probesToLineNumbersMap.containsKey(className)) {
                    return;
                }
                // The probe is marked before the request checks, so the class's probes array
                // records hits even when none reach the store.
                probes[probeId] = true;
                String requestId = null;
                // Context.current() is consulted only when a context storage exists.
                if ( ContextStorage.get() != null) requestId = Context.current().get(HT_REQUEST_ID);

                if (requestId == null || requestId.isEmpty())
                    return;

                // checking if it is an unmocked trace when recording
                if (isUnmockedContext != null && (boolean) isUnmockedContext.invoke(null)) return;

                // Exact, case-sensitive match on yes; putting the literal first also covers an
                // absent value.
                if (HT_DO_NOT_MOCK != null && "yes".equals(Context.current().get(HT_DO_NOT_MOCK))) return; // checking if we want to not consider this request

                // Arguments follow the signature cached in the static block: request id, class
                // name, probe id, class id, then the probe count.
                if (addProbeIdToExecutionOrder != null) addProbeIdToExecutionOrder.invoke(memoryStoreInst, requestId, className, probeId, classId, probes.length);

            }
        } catch (Exception e) {
            // Failures are printed and swallowed, so instrumented code never sees an exception
            // from here.
            System.err.println("[HT-AGENT] Error in listener: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Any failure is ignored and leaves the map null, so the next listener call tries again.
     */
    private static void fetchMapFromCoverageHelper(){
        try {
            Class<?> coverageHelperClass = AgentClassLoaderWrapper.loadClass(AgentJar.get(), "tornetia.javaagent.tooling.CoverageHelper");
            probesToLineNumbersMap = (HashMap<String, HashMap<Integer, Set<Integer>>>) coverageHelperClass.getField("probesToLineNumbersMap").get(null);
        } catch (Exception ignored) {
        }
    }
}
