/*
 * Registers a header-masking hook, builds the agent with a sampling rule for GET /greeting and a
 * blocking rule for /health, then starts embedded Tomcat with the two servlets and blocks the main
 * thread, in that order. A greeting request has its name cleaned and its root case tagged. It
 * counts the visit before asking QuoteService for a quote. It answers with JSON, either 200 with
 * greeting, quote and visit, or 400 with the message of the IllegalArgumentException that quoteFor
 * throws.
 */
package com.example;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import tornetia.javaagent.TornetiaAgent;
import tornetia.javaagent.bootstrap.TornetiaAgentBuilder;
import tornetia.javaagent.bootstrap.hooks.HookHttpRequestData;
import tornetia.javaagent.bootstrap.hooks.Hooks;
import tornetia.javaagent.bootstrap.hooks.HttpRequestHooks;

import java.io.IOException;
import java.nio.file.Files;

/**
 * An application on embedded Tomcat that starts the SDK and serves GET /greeting?name=... as JSON,
 * with a quote from QuoteService (manually mocked) and a visit count (always live).
 * Usage: java com.example.App [port] [exporterUrl]
 */
public class App {

    /**
     * Keeps the caller's credentials out of recordings.
     */
    static class MaskAuthorization implements HttpRequestHooks {
        @Override
        public HookHttpRequestData beforeRecord(HookHttpRequestData req) {
            // Only an existing entry under the exact lower-case key "authorization" is replaced,
            // so a request without that header is recorded unchanged.
            req.getReadableInput().getHeaders().computeIfPresent("authorization", (name, value) -> "***");
            return req;
        }
    }

    static class GreetingServlet extends HttpServlet {
        private final QuoteService quotes = new QuoteService();

        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            // A missing parameter becomes "world", while "name=" gives an empty string, and every
            // character outside letters, digits and spaces is dropped, so "a-da!" becomes "ada"
            // and "!!" becomes "".
            String name = req.getParameter("name") == null ? "world" : req.getParameter("name").replaceAll("[^A-Za-z0-9 ]", "");
            // Tags the request's root case with endpoint=greeting, which shows up as a tag of type
            // "case" in the recording.
            TornetiaAgent.addRootCase("endpoint", "greeting");
            resp.setContentType("application/json");
            resp.setCharacterEncoding("UTF-8");
            // Counted before the quote is requested, so the count still advances when quoteFor
            // throws.
            int visit = quotes.countVisit();
            try {
                String quote = quotes.quoteFor(name);
                // The name filter keeps quotes and backslashes out of this hand-built JSON; the
                // quote is whatever quoteFor returned, live or replayed.
                resp.getWriter().write("{\"greeting\":\"hello, " + name + "\",\"quote\":\"" + quote + "\",\"visit\":" + visit + "}");
            } catch (IllegalArgumentException e) {
                // An empty name reaches here, and the exception's message, including its number,
                // becomes the error body.
                resp.setStatus(400);
                resp.getWriter().write("{\"error\":\"" + e.getMessage() + "\"}");
            }
        }
    }

    static class HealthServlet extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            resp.setContentType("text/plain");
            resp.getWriter().write("UP");
        }
    }

    public static void main(String[] args) throws Exception {
        // A non-numeric first argument makes parseInt throw NumberFormatException before anything
        // starts.
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        String exporterUrl = args.length > 1 ? args[1] : "http://localhost:8090";

        Hooks.HttpServer.Request.v1(new MaskAuthorization());
        // Blocking /health for every method keeps the readiness polls out of the exported
        // recordings.
        new TornetiaAgentBuilder("0b6a3c2e-5f4d-4e8a-9c1b-2d3e4f5a6b7c", "example", "example-api-key", exporterUrl, App.class)
                .addHttpSamplingConfig("/greeting", "GET", 1.0, 5000, 30000)
                .addHttpBlockRequestsConfig("/health", "*")
                .build();

        Tomcat tomcat = new Tomcat();
        // Tomcat needs a writable base directory, so a fresh temporary one is made each run.
        tomcat.setBaseDir(Files.createTempDirectory("example-tomcat").toString());
        tomcat.setPort(port);
        // getConnector creates the default connector on the port set above; without it the server
        // would start with no listener.
        tomcat.getConnector();
        // An empty context path mounts the servlets at the root, with no document base.
        Context context = tomcat.addContext("", null);
        Tomcat.addServlet(context, "greeting", new GreetingServlet());
        context.addServletMappingDecoded("/greeting", "greeting");
        Tomcat.addServlet(context, "health", new HealthServlet());
        context.addServletMappingDecoded("/health", "health");
        tomcat.start();
        System.out.println("example listening on http://localhost:" + port);
        // Blocks until the server is shut down, which keeps the JVM alive to serve requests.
        tomcat.getServer().await();
    }
}
