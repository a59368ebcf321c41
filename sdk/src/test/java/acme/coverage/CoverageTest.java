package acme.coverage;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.jacoco.agent.rt.internal.core.data.ProbeUpdationEventEmitter;
import org.junit.jupiter.api.Test;
import tornetia.io.opentelemetry.context.Context;
import tornetia.io.opentelemetry.context.Scope;
import tornetia.javaagent.TornetiaAgent;
import tornetia.javaagent.bootstrap.config.AppConfig;
import tornetia.javaagent.mock.helper.MockConstantsHelper;
import tornetia.javaagent.tooling.CoverageHelper;
import tornetia.stubs.ServerStub;

import java.util.List;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Runs with HT_MODE=RECORD and this package's class and source folders as coverage locations
 * (see the pom), so that TornetiaAgent.start registers its listener with the stand-in emitter and
 * starts the poller.
 */
class CoverageTest {

    static void inRequest(String requestId, Runnable probeHit) {
        try (Scope ignored = Context.current().with(MockConstantsHelper.HT_REQUEST_ID, requestId).makeCurrent()) {
            probeHit.run();
        }
    }

    @Test
    void probeHitInsideRequestReachesTheServerAsSourceLines() throws Exception {
        ServerStub stub = new ServerStub(0);
        String[] args = {"3f1c8a52-8d0e-4b7a-9a57-1f2a3b4c5d6e", "svc", "key", "http://localhost:" + stub.getPort(), CoverageTest.class.getName()};
        // from a classes folder start cannot append a jar to the bootstrap path, so AgentInstaller
        // does not run: the settings it would parse are parsed here
        AppConfig.parseCommandLineArgs(args);
        TornetiaAgent.start(args[0], args[1], args[2], args[3], CoverageTest.class);
        for (int i = 0; i < 300 && CoverageHelper.probesToLineNumbersMap == null; i++) {
            Thread.sleep(100);
        }
        String discount = "acme/coverage/Discount";
        boolean[] probes = new boolean[2];

        // not gathered: outside a request, inside an unmocked call, a class missing from the map
        ProbeUpdationEventEmitter.probeHit(7L, 1, discount, probes);
        inRequest("unmocked", () -> TornetiaAgent.executeUnmocked(() -> {
            ProbeUpdationEventEmitter.probeHit(7L, 1, discount, probes);
            return null;
        }));
        inRequest("missing", () -> ProbeUpdationEventEmitter.probeHit(8L, 0, "acme/coverage/Unknown", new boolean[1]));

        inRequest("covered", () -> ProbeUpdationEventEmitter.probeHit(7L, 1, discount, probes));
        for (int i = 0; i < 100 && coveragePosts(stub).isEmpty(); i++) {
            Thread.sleep(100);
        }
        Thread.sleep(500);
        List<String> posts = coveragePosts(stub);
        assertEquals(1, posts.size(), "only the request's probe is sent: " + posts);
        JsonObject coverage = JsonParser.parseString(posts.get(0).substring("POST /v1/coverage ".length())).getAsJsonObject();
        assertEquals("covered", coverage.get("requestId").getAsString());
        assertEquals(1, coverage.getAsJsonArray("lines").size());
        JsonObject line = coverage.getAsJsonArray("lines").get(0).getAsJsonObject();
        assertTrue(line.get("file").getAsString().endsWith("src/test/java/acme/coverage/Discount.java"), line.toString());
        assertEquals(5, line.get("line").getAsInt());
        assertTrue(probes[1]);
        stub.stop();
    }

    static List<String> coveragePosts(ServerStub stub) {
        return stub.received.stream().filter(body -> body.startsWith("POST /v1/coverage ")).collect(Collectors.toList());
    }
}
