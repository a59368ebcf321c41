/*
 * Runs one end-to-end test in two phases against a ServerStub shared by the class. First it
 * launches App in RECORD mode in a child JVM, sends greetings, and checks what the stub received
 * as recordings. Then it launches App in REPLAY mode pointed at the same stub, resends the
 * recorded request ids in a header, and checks the replays the stub received. startApp blocks
 * until /health answers 200, and each child process is destroyed in a finally block so a failed
 * assertion does not leave it running.
 */
package com.example;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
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
    /**
     * One client is shared by the readiness polls and the test's requests.
     */
    private static final HttpClient client = HttpClient.newHttpClient();
    private static ServerStub stub;

    @BeforeAll
    static void startStub() throws Exception {
        // Port 0 lets the stub bind any free port, which getPort reports for the child's exporter
        // URL and, in replay, its server port.
        stub = new ServerStub(0);
    }

    @AfterAll
    static void stopStub() {
        stub.stop();
    }

    /**
     * Asks the OS for a free port and closes the socket so the child JVM can bind it.
     */
    static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    static Process startApp(String mode, int port, Map<String, String> env) throws Exception {
        // Uses the same java binary and classpath as the test, so the child loads App and the SDK
        // built with it, and it exports to the stub.
        ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"), App.class.getName(),
                String.valueOf(port), "http://localhost:" + stub.getPort());
        // HT_MODE is read once by StringConstantsUtils when the class loads, so it must be in the
        // environment before the JVM starts.
        builder.environment().put("HT_MODE", mode);
        // the stand-in coverage agent is on this classpath too: coverage of the example's classes
        builder.environment().put("CLASS_FILES_LOCATIONS", new File("target/classes").getAbsolutePath());
        builder.environment().put("SOURCE_FILES_LOCATIONS", new File("src/main/java").getAbsolutePath());
        // Applied after the defaults, so a caller's entries override them.
        builder.environment().putAll(env);
        // Output goes to a log per mode, for example target/app-RECORD.log.
        builder.redirectErrorStream(true).redirectOutput(new File("target/app-" + mode + ".log"));
        Process app = builder.start();
        // Until the server listens, the request throws and counts as not ready.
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
        // HttpRequest.Builder.headers rejects an empty array, so it is called only when name/value
        // pairs were given.
        if (headers.length > 0) {
            request.headers(headers);
        }
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    static void await(Supplier<Boolean> condition, String what) throws InterruptedException {
        // 600 polls 100 ms apart give up after about 60 seconds.
        for (int i = 0; i < 600; i++) {
            if (condition.get()) {
                return;
            }
            Thread.sleep(100);
        }
        fail("timed out waiting for " + what);
    }

    static List<String> replaysPosted() {
        // The stub stores each request as text starting with its request line, so the prefix
        // selects replay posts.
        return stub.received.stream().filter(body -> body.startsWith("POST /v1/replays ")).collect(Collectors.toList());
    }

    static JsonObject recordingFor(String name) {
        // Matches on the recorded query's name, so "" finds the recording of "/greeting?name=". It
        // throws NoSuchElementException when no recording matches.
        return stub.recordings.values().stream()
                .filter(r -> r.getAsJsonObject("input").getAsJsonObject("query").get("name").getAsString().equals(name))
                .findFirst().orElseThrow();
    }

    static JsonObject body(HttpResponse<String> response) {
        return JsonParser.parseString(response.body()).getAsJsonObject();
    }

    @Test
    void recordsThenReplaysThroughTheStandIn() throws Exception {
        int recordPort = freePort();
        Process recorder = startApp("RECORD", recordPort, Map.of());
        JsonObject recordedAnswer;
        try {
            // Sends a credential so the recording can show the hook's mask.
            recordedAnswer = body(get(recordPort, "/greeting?name=ada", "Authorization", "secret"));
            assertEquals("hello, ada", recordedAnswer.get("greeting").getAsString());
            assertEquals("UP", get(recordPort, "/health").body());
            // An empty name is still recorded, which with "ada" makes the two recordings awaited
            // below; /health adds none.
            assertEquals(400, get(recordPort, "/greeting?name=").statusCode());
            // Recordings reach the stub only after the response is sent, so the test waits instead
            // of checking at once.
            await(() -> stub.recordings.size() == 2, "two recordings");
        } finally {
            recorder.destroy();
        }
        JsonObject recording = recordingFor("ada");
        JsonObject input = recording.getAsJsonObject("input");
        assertEquals("/greeting", input.get("path").getAsString());
        assertEquals("***", input.getAsJsonObject("headers").get("authorization").getAsString(), "the hook's change is recorded");
        assertEquals(recordedAnswer, recording.getAsJsonObject("output").getAsJsonObject("jsonBody"));
        // QuoteMockConfig builds the identifier "quote:" plus the argument, so "ada" gives
        // "quote:ada".
        assertEquals("quote:ada", recording.getAsJsonArray("mocks").get(0).getAsJsonObject().get("identifier").getAsString());
        assertEquals("case", recording.getAsJsonArray("tags").get(0).getAsJsonObject().get("type").getAsString());
        assertTrue(stub.recordings.values().stream().noneMatch(r -> r.toString().contains("/health")), "a blocked path is not exported");

        // This id, sent as the tornetia-request-id header, selects which recording the replay
        // answers from.
        String requestId = recording.get("requestId").getAsString();
        JsonObject failed = recordingFor("");
        int replayPort = freePort();
        Process replayer = startApp("REPLAY", replayPort,
                Map.of("HT_CLI_SERVER_HOST", "localhost", "HT_CLI_SERVER_PORT", String.valueOf(stub.getPort())));
        try {
            JsonObject replayedAnswer = body(get(replayPort, "/greeting?name=ada", "tornetia-request-id", requestId));
            // The quote is random in each live run, so equality shows the recorded value was used.
            assertEquals(recordedAnswer.get("quote"), replayedAnswer.get("quote"), "the recorded value is replayed");
            HttpResponse<String> replayedFailure = get(replayPort, "/greeting?name=", "tornetia-request-id", failed.get("requestId").getAsString());
            assertEquals(400, replayedFailure.statusCode());
            // The rebuilt exception keeps the recorded message, number included, so the error
            // bodies match exactly.
            assertEquals(failed.getAsJsonObject("output").getAsJsonObject("jsonBody"), body(replayedFailure), "the recorded exception is replayed");
            // Without the header the request runs live; "carl" is non-empty, so it succeeds.
            assertEquals(200, get(replayPort, "/greeting?name=carl").statusCode());
            get(replayPort, "/greeting?name=ada", "tornetia-request-id", requestId);
            await(() -> replaysPosted().size() >= 3, "three replays");
        } finally {
            replayer.destroy();
        }
        // The three posts are ada, the failure and ada again; carl adds none.
        assertEquals(3, replaysPosted().size(), "a replay without the header runs untouched");
        // Strips the request line to leave the JSON body of the first replay.
        JsonObject replayed = JsonParser.parseString(replaysPosted().get(0).substring("POST /v1/replays ".length())).getAsJsonObject();
        assertEquals(requestId, replayed.get("requestId").getAsString());
        assertEquals(recordedAnswer.get("quote"), replayed.getAsJsonObject("output").getAsJsonObject("jsonBody").get("quote"));
    }
}
