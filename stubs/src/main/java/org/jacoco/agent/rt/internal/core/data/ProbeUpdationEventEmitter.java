package org.jacoco.agent.rt.internal.core.data;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the coverage agent's per-probe event emitter. The real agent's instrumented code
 * calls probeHit for each probe it hits; here whoever stands in for that code calls it.
 */
public class ProbeUpdationEventEmitter {
    private static final List<ProbeUpdateListener> listeners = new CopyOnWriteArrayList<>();

    public static void addListener(ProbeUpdateListener listener) {
        listeners.add(listener);
        System.out.println("[coverage stand-in] probe listener registered: " + listener);
    }

    public static void probeHit(long classId, int probeId, String className, boolean[] probes) {
        for (ProbeUpdateListener listener : listeners) {
            listener.listener(classId, probeId, className, probes);
        }
    }
}
