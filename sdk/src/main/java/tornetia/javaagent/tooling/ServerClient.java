/*
 * Sends JSON with an API key header to the exporter and the CLI server. postAsync serializes the
 * body on the caller's thread and queues the send on one daemon thread, so posts leave in queue
 * order and their failures are only logged. get blocks and throws on any status of 300 or more.
 * cliServerUrl builds the CLI server's base URL from config.
 */
package tornetia.javaagent.tooling;

import tornetia.com.google.gson.Gson;
import tornetia.javaagent.bootstrap.SdkLogger;
import tornetia.javaagent.bootstrap.config.AppConfig;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * JSON over HTTP to the exporter and the CLI server. Posts go out in order on one background
 * thread, so the application's response does not wait for them.
 */
public class ServerClient {
    private static final Gson gson = new Gson();
    /**
     * One shared client; the 5-second limit covers opening a connection, while request sets a
     * 10-second limit for each call.
     */
    private static final HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();
    /**
     * A single thread keeps posts in the order they were queued; as a daemon, it does not hold the
     * JVM open at exit.
     */
    private static final ExecutorService sender = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "ht-exporter");
        thread.setDaemon(true);
        return thread;
    });

    public static String cliServerUrl() {
        return "http://" + AppConfig.getHtCliServerHost() + ":" + AppConfig.getHtCliServerPort();
    }

    public static void postAsync(String url, Object body) {
        // The body is serialized before queuing, so changes the caller makes to it afterwards do
        // not reach the post.
        String json = gson.toJson(body);
        sender.execute(() -> {
            try {
                HttpResponse<String> response = client.send(request(url).POST(HttpRequest.BodyPublishers.ofString(json)).build(),
                        HttpResponse.BodyHandlers.ofString());
                // Any status of 300 or more is logged, and the post is not retried.
                if (response.statusCode() >= 300) {
                    SdkLogger.err("POST " + url + " answered " + response.statusCode());
                }
            } catch (Exception e) {
                SdkLogger.err("POST " + url + " failed: " + e);
            }
        });
    }

    public static String get(String url) throws Exception {
        HttpResponse<String> response = client.send(request(url).GET().build(), HttpResponse.BodyHandlers.ofString());
        // Unlike postAsync, a status of 300 or more throws here, so the caller sees the failure.
        if (response.statusCode() >= 300) {
            throw new IllegalStateException("GET " + url + " answered " + response.statusCode());
        }
        return response.body();
    }

    private static HttpRequest.Builder request(String url) {
        return HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(10))
                .header("content-type", "application/json")
                .header("x-api-key", String.valueOf(AppConfig.getApiKey()));
    }
}
