/*
 * One handler on the /v1/ context serves everything: a GET of /v1/mocks looks up the requestId
 * query parameter, any POST is logged and, for /v1/requests, stored under its requestId, and all
 * else gets 404 with an empty JSON object.
 */
package tornetia.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the servers the SDK talks to: the exporter endpoint (RECORD) and the CLI server
 * (REPLAY), in one small process. It stores what /v1/requests receives, answers /v1/mocks from the
 * stored recording of that id, and prints each body it receives on stdout.
 * Usage: java tornetia.stubs.ServerStub PORT
 */
public class ServerStub {
    /**
     * Recordings by requestId.
     */
    public final Map<String, JsonObject> recordings = new ConcurrentHashMap<>();
    /**
     * Every body received, as "METHOD PATH BODY", in the order received.
     */
    public final List<String> received = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public ServerStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/v1/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        ServerStub stub = new ServerStub(Integer.parseInt(args[0]));
        System.out.println("server stub listening on http://localhost:" + stub.getPort());
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String answer = "{}";
        int status = 200;
        if ("GET".equals(exchange.getRequestMethod()) && "/v1/mocks".equals(path)) {
            JsonObject recording = recordings.get(queryParameter(exchange, "requestId"));
            if (recording == null) {
                status = 404;
            } else {
                JsonElement mocks = recording.get("mocks");
                answer = (mocks == null ? new JsonArray() : mocks).toString();
            }
        } else if ("POST".equals(exchange.getRequestMethod())) {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            received.add("POST " + path + " " + body);
            System.out.println("POST " + path + " " + body);
            if ("/v1/requests".equals(path)) {
                JsonObject recording = JsonParser.parseString(body).getAsJsonObject();
                recordings.put(recording.get("requestId").getAsString(), recording);
            }
        } else {
            status = 404;
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("content-type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String queryParameter(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] parts = pair.split("=", 2);
                if (parts[0].equals(name) && parts.length == 2) {
                    return URLDecoder.decode(parts[1], StandardCharsets.UTF_8);
                }
            }
        }
        return "";
    }
}
