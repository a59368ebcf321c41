package tornetia.javaagent;

import java.lang.instrument.Instrumentation;

// Premain is intentionally kept empty.
public class Premain {
    /**
     * Does nothing at JVM start, because TornetiaAgent.start attaches the agent later.
     */
    public static void premain(String agentArgs, Instrumentation inst) {
        // No-op
    }
}
