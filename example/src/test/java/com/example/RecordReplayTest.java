package com.example;

import com.google.gson.JsonObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import tornetia.stubs.ServerStub;

import java.io.File;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

/**
 * Starts the stand-in server here and the example in JVMs of its own, with the built SDK jar.
 */
class RecordReplayTest {
    private static final HttpClient client = HttpClient.newHttpClient();
    private static ServerStub stub;

    @BeforeAll
    static void startStub() throws Exception {
        stub = new ServerStub(0);
    }

    @AfterAll
    static void stopStub() {
        stub.stop();
    }

    static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    static Process startApp(String mode, int port, Map<String, String> env) throws Exception {
        ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"), App.class.getName(),
                String.valueOf(port), "http://localhost:" + stub.getPort());
        builder.environment().put("HT_MODE", mode);
        builder.environment().putAll(env);
        builder.redirectErrorStream(true).redirectOutput(new File("target/app-" + mode + ".log"));
        Process app = builder.start();
        await(() -> {
            try {
                return get(port, "/health").statusCode() == 200;
            } catch (Exception e) {
                return false;
            }
        }, "the example to serve on " + port);
        return app;
    }

    static HttpResponse<String> get(int port, String pathAndQuery, String... headers) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + port + pathAndQuery));
        if (headers.length > 0) {
            request.headers(headers);
        }
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    static void await(Supplier<Boolean> condition, String what) throws InterruptedException {
        for (int i = 0; i < 600; i++) {
            if (condition.get()) {
                return;
            }
            Thread.sleep(100);
        }
        fail("timed out waiting for " + what);
    }

    static List<String> replaysPosted() {
        return stub.received.stream().filter(body -> body.startsWith("POST /v1/replays ")).collect(Collectors.toList());
    }

    @Test
    void recordsThenReplaysThroughTheStandIn() throws Exception {
        int recordPort = freePort();
        Process recorder = startApp("RECORD", recordPort, Map.of());
        try {
            assertEquals("{\"greeting\":\"hello, ada\"}",
                    get(recordPort, "/greeting?name=ada", "Authorization", "secret").body());
            assertEquals("UP", get(recordPort, "/health").body());
            get(recordPort, "/greeting?name=bob");
            await(() -> stub.recordings.size() == 2, "two recordings");
        } finally {
            recorder.destroy();
        }
        JsonObject recording = stub.recordings.values().stream()
                .filter(r -> r.getAsJsonObject("input").getAsJsonObject("query").get("name").getAsString().equals("ada"))
                .findFirst().orElseThrow();
        JsonObject input = recording.getAsJsonObject("input");
        assertEquals("/greeting", input.get("path").getAsString());
        assertEquals("***", input.getAsJsonObject("headers").get("authorization").getAsString(), "the hook's change is recorded");
        assertEquals("hello, ada", recording.getAsJsonObject("output").getAsJsonObject("jsonBody").get("greeting").getAsString());
        assertTrue(stub.recordings.values().stream().noneMatch(r -> r.toString().contains("/health")), "a blocked path is not exported");

        String requestId = recording.get("requestId").getAsString();
        int replayPort = freePort();
        Process replayer = startApp("REPLAY", replayPort,
                Map.of("HT_CLI_SERVER_HOST", "localhost", "HT_CLI_SERVER_PORT", String.valueOf(stub.getPort())));
        try {
            get(replayPort, "/greeting?name=ada", "tornetia-request-id", requestId);
            assertEquals("{\"greeting\":\"hello, carl\"}", get(replayPort, "/greeting?name=carl").body());
            get(replayPort, "/greeting?name=ada", "tornetia-request-id", requestId);
            await(() -> replaysPosted().size() >= 2, "two replays");
        } finally {
            replayer.destroy();
        }
        assertEquals(2, replaysPosted().size(), "a replay without the header runs untouched");
        JsonObject replayed = com.google.gson.JsonParser.parseString(replaysPosted().get(0).substring("POST /v1/replays ".length())).getAsJsonObject();
        assertEquals(requestId, replayed.get("requestId").getAsString());
        assertEquals(recording.getAsJsonObject("output").get("jsonBody"), replayed.getAsJsonObject("output").get("jsonBody"));
    }
}
