package org.jacoco.agent.rt.internal.core.data;

/**
 * Stand-in for the coverage agent's per-probe listener: told of each probe its instrumented code
 * hits, with the class id, the probe id, the JVM class name (com/example/Foo) and the probe array.
 */
public interface ProbeUpdateListener {
    void listener(Long classId, Integer probeId, String className, boolean[] probes);
}
