/*
 * With coverage capture turned off, ProbeUpdationListener.listener keeps nothing and leaves the
 * probe array untouched. This holds even though jacoco is enabled, the class is mapped and a
 * request id is in context.
 */
package acme.coverage;

import org.junit.jupiter.api.Test;
import tornetia.io.opentelemetry.context.Context;
import tornetia.io.opentelemetry.context.Scope;
import tornetia.javaagent.bootstrap.ProbeUpdationListener;
import tornetia.javaagent.bootstrap.util.StringConstantsUtils;
import tornetia.javaagent.mock.helper.MemoryStore;
import tornetia.javaagent.mock.helper.MockConstantsHelper;
import tornetia.javaagent.tooling.CoverageHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Runs with SHOULD_CAPTURE_COVERAGE=no (see the pom).
 */
class CoverageOffTest {

    @Test
    void listenerGathersNothingWhenCoverageIsOff() {
        StringConstantsUtils.IS_JACOCO_ENABLED = true;
        CoverageHelper.probesToLineNumbersMap = new HashMap<>(Map.of("acme/coverage/Discount", new HashMap<>(Map.of(1, Set.of(5)))));
        boolean[] probes = new boolean[2];
        try (Scope ignored = Context.current().with(MockConstantsHelper.HT_REQUEST_ID, "off").makeCurrent()) {
            ProbeUpdationListener.listener(7L, 1, "acme/coverage/Discount", probes);
        }
        assertTrue(MemoryStore.getInstance().takeProbes().isEmpty());
        // probes[1] stays false, so the listener did not mark the probe as hit either.
        assertFalse(probes[1]);
    }
}
