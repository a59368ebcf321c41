/*
 * Turns the probe hits gathered for each request into file and line pairs, and posts one JSON body
 * per request to /v1/coverage from a single daemon thread. start first queues the build of
 * CoverageHelper's probe-to-line map on that thread. It then schedules sendCoverage every two
 * seconds. The executor has one thread, so the build finishes before the first send runs.
 * sendCoverage takes MemoryStore's probe hits and maps each hit through the map. It then hands
 * each body to ServerClient.postAsync, whose own thread does the HTTP work.
 */
package tornetia.javaagent.tooling;

import tornetia.javaagent.bootstrap.SdkLogger;
import tornetia.javaagent.bootstrap.config.AppConfig;
import tornetia.javaagent.bootstrap.util.CommonMethods;
import tornetia.javaagent.bootstrap.util.HtFileVisitor;
import tornetia.javaagent.bootstrap.util.StringConstantsUtils;
import tornetia.javaagent.mock.helper.MemoryStore;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Sends each request's covered source lines, as its probes were hit, to /v1/coverage of the
 * exporter (RECORD) or of the CLI server (REPLAY).
 */
public class CoveragePollerService {
    /**
     * The delay in milliseconds before the first send, and between the end of one send and the
     * start of the next.
     */
    private static final long POLL_INTERVAL_MS = 2000;
    /**
     * Null until start creates the executor; once it is set, later start calls return at once.
     */
    private static ScheduledExecutorService poller;

    /**
     * Synchronized so that two concurrent callers cannot both see a null poller and create two
     * executors.
     */
    public static synchronized void start() {
        // Does nothing when jacoco is disabled or the poller already exists, so calling start
        // again has no effect.
        if (poller != null || !StringConstantsUtils.IS_JACOCO_ENABLED) {
            return;
        }
        // A daemon thread, so the poller does not keep the JVM alive after the application ends.
        poller = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "ht-coverage-poller");
            thread.setDaemon(true);
            return thread;
        });
        // The map build is the executor's first task; with one thread, every scheduled send waits
        // until it is done, even if it takes longer than the first delay.
        poller.execute(() -> {
            CoverageHelper.build(StringConstantsUtils.CLASS_FILES_LOCATIONS);
            System.out.println("[HT-AGENT] Coverage poller running: probes of " + CoverageHelper.probesToLineNumbersMap.size() + " classes mapped");
        });
        // Fixed delay rather than fixed rate: a slow send postpones the next one instead of
        // letting runs pile up.
        poller.scheduleWithFixedDelay(CoveragePollerService::sendCoverage, POLL_INTERVAL_MS, POLL_INTERVAL_MS, TimeUnit.MILLISECONDS);
    }

    static void sendCoverage() {
        try {
            // REPLAY sends coverage to the CLI server; any other mode, RECORD included, sends it
            // to the exporter URL.
            String destination = "REPLAY".equals(StringConstantsUtils.MODE) ? ServerClient.cliServerUrl() : AppConfig.getExporterUrl();
            // An absolute, normalized root, so that sourcePath's startsWith and relativize compare
            // paths of the same form.
            Path root = Paths.get(CommonMethods.getGitProjectRoot()).toAbsolutePath().normalize();
            // One POST per entry of the map returned by takeProbes, keyed by request id.
            for (Map.Entry<String, List<MemoryStore.ProbeHit>> request : MemoryStore.getInstance().takeProbes().entrySet()) {
                Set<Map<String, Object>> lines = new LinkedHashSet<>();
                for (MemoryStore.ProbeHit probe : request.getValue()) {
                    String file = sourcePath(probe.className, root);
                    // A probe id with no entry for its class contributes no lines.
                    for (Integer line : CoverageHelper.probesToLineNumbersMap.get(probe.className).getOrDefault(probe.probeId, Set.of())) {
                        Map<String, Object> covered = new LinkedHashMap<>();
                        covered.put("file", file);
                        covered.put("line", line);
                        lines.add(covered);
                    }
                }
                Map<String, Object> coverage = new LinkedHashMap<>();
                coverage.put("requestId", request.getKey());
                // The body has the form {requestId, lines: [{file, line}, ...]}; LinkedHashMap
                // keeps that key order in the JSON.
                coverage.put("lines", new ArrayList<>(lines));
                // This only queues the post; the HTTP call and any failure happen later on
                // ServerClient's thread.
                ServerClient.postAsync(destination + "/v1/coverage", coverage);
            }
        } catch (RuntimeException e) {
            SdkLogger.err("Coverage not sent: " + e);
        }
    }

    /**
     * The source file of a class, found through HtFileVisitor's cache and given relative to the
     * git project root; the package path and file name when the cache has no such file.
     */
    private static String sourcePath(String className, Path root) {
        // Without an entry in sourceFiles, the class name plus .java is used; for example,
        // acme/coverage/Discount gives acme/coverage/Discount.java.
        String sourceFile = CoverageHelper.sourceFiles.getOrDefault(className, className + ".java");
        // Candidates are looked up by bare file name only, such as Discount.java, and the loop
        // then narrows them down.
        List<Path> candidates = HtFileVisitor.filesByName.getOrDefault(Paths.get(sourceFile).getFileName().toString(), List.of());
        for (Path candidate : candidates) {
            // Path.endsWith compares whole name elements, so a candidate matches only if it ends
            // with the full package path; this tells apart same-named files in different packages.
            if (candidate.endsWith(sourceFile)) {
                // Files under the root come back relative to it; files elsewhere keep their full
                // path.
                return candidate.startsWith(root) ? root.relativize(candidate).toString() : candidate.toString();
            }
        }
        return sourceFile;
    }
}
