/*
 * Configures blocking and sampling through TornetiaAgentBuilder and checks SamplingHelper's
 * decision for each request. The cases are a blocked route, rates of 0 and 1, a header that forces
 * a mode, and latency-based blocking. Route statuses are fed in with
 * considerHttpRequestForSampling and read back with getHttpRequestSamplingMode.
 */
package tornetia.javaagent.bootstrap;

import org.junit.jupiter.api.Test;
import tornetia.javaagent.bootstrap.blockrequests.SamplingHelper;
import tornetia.javaagent.bootstrap.blockrequests.SamplingHelper.SamplingMode;

import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SamplingDecisionTest {

    @Test
    void decidesFromTheBuildersConfigs() {
        // addHttpSamplingConfig takes a path pattern, a method, a rate and then a latency
        // threshold and cool-off length, with null where unused; a rate of 0.0 never records and
        // 1.0 always does.
        new TornetiaAgentBuilder("id", "svc", "key", "http://localhost", SamplingDecisionTest.class)
                .addHttpBlockRequestsConfig("/health", "get")
                .addHttpSamplingConfig("/never/{id}", "*", 0.0, null, null)
                .addHttpSamplingConfig("/always", "POST", 1.0, null, null)
                .addHttpSamplingConfig("/slow", "GET", null, 100, 60000);

        // /health is blocked only for GET; POST falls through to the default, RECORD_LOCAL.
        assertEquals(SamplingMode.BLOCK_LOCAL, SamplingHelper.getHttpRequestSamplingMode(null, "GET", "/health"));
        assertEquals(SamplingMode.RECORD_LOCAL, SamplingHelper.getHttpRequestSamplingMode(null, "POST", "/health"));
        // /never/{id} matches /never/5 for any method, given *, and with a rate of 0.0 it is
        // blocked.
        assertEquals(SamplingMode.BLOCK_LOCAL, SamplingHelper.getHttpRequestSamplingMode(null, "GET", "/never/5"));
        // The tornetia-sampling-mode header overrides the path's rate-0 config.
        assertEquals(SamplingMode.RECORD_TRACE, SamplingHelper.getHttpRequestSamplingMode(
                Map.of("tornetia-sampling-mode", "RECORD_TRACE"), "GET", "/never/5"));
        assertEquals(SamplingMode.RECORD_LOCAL, SamplingHelper.getHttpRequestSamplingMode(null, "POST", "/always"));

        // a slow response blocks its path until a fast one is seen or the cool-off ends
        SamplingHelper.considerHttpRequestForSampling("GET_::_/slow", 500);
        // The key is METHOD_::_path; a latency of 500 exceeds the threshold of 100, while 5 stays
        // below it and lifts the block.
        assertEquals(SamplingMode.BLOCK_LOCAL, SamplingHelper.getHttpRequestSamplingMode(null, "GET", "/slow"));
        SamplingHelper.considerHttpRequestForSampling("GET_::_/slow", 5);
        assertEquals(SamplingMode.RECORD_LOCAL, SamplingHelper.getHttpRequestSamplingMode(null, "GET", "/slow"));
    }

    @Test
    void coolOffOverManyRoutes() {
        new TornetiaAgentBuilder("id", "svc", "key", "http://localhost", SamplingDecisionTest.class)
                .addHttpSamplingConfig("/bulk/{key}", "GET", null, 100, 60000);
        // enough statuses, blocked and recording, with equal parameter counts for the sort to check its order
        for (int i = 0; i < 100; i++) {
            // Even i get 500 and are blocked, odd i get 5 and keep recording; for example, k0 is
            // blocked and k1 records.
            SamplingHelper.considerHttpRequestForSampling("GET_::_/bulk/k" + i, i % 2 == 0 ? 500 : 5);
        }
        assertEquals(SamplingMode.BLOCK_LOCAL, SamplingHelper.getHttpRequestSamplingMode(null, "GET", "/bulk/k0"));
        assertEquals(SamplingMode.RECORD_LOCAL, SamplingHelper.getHttpRequestSamplingMode(null, "GET", "/bulk/k1"));

        // cool-off timers must not keep the JVM alive
        assertTrue(Thread.getAllStackTraces().keySet().stream()
                .noneMatch(thread -> thread.getName().startsWith("Timer-") && !thread.isDaemon()));
    }
}
