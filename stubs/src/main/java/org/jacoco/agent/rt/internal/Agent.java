package org.jacoco.agent.rt.internal;

/**
 * Stand-in for the coverage agent's running instance: its package is where TornetiaAgent finds
 * core.data.ProbeUpdationEventEmitter and core.data.ProbeUpdateListener.
 */
public class Agent {
}
