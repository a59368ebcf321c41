package org.jacoco.agent.rt;

import org.jacoco.agent.rt.internal.Agent;

/**
 * Stand-in for the runtime of the coverage agent that the SDK looks for (a JaCoCo agent whose
 * runtime adds a per-probe event emitter, which upstream JaCoCo does not have). It only gives
 * TornetiaAgent the running agent; it instruments and computes nothing of its own.
 */
public final class RT {
    private static final Agent agent = new Agent();

    private RT() {
    }

    public static Agent getAgent() {
        return agent;
    }
}
