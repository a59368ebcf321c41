/*
 * Checks that parsing five comma-separated arguments, the fourth being the exporter URL and the
 * fifth a main class name, sets the exporter URL and scans the main class's package first,
 * followed by the basePackages of its @HtComponentScan in declared order.
 */
package tornetia.javaagent.bootstrap.config;

import org.junit.jupiter.api.Test;
import tornetia.javaagent.bootstrap.annotation.HtComponentScan;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class AppConfigTest {

    @HtComponentScan(basePackages = {"com.example.shared", "com.example.jobs"})
    static class ScannedApp {
    }

    @Test
    void scansApplicationPackageThenComponentScanPackages() {
        AppConfig.parseCommandLineArgs("id,svc,key,http://localhost:1,".concat(ScannedApp.class.getName()).split(","));
        assertEquals(List.of("tornetia.javaagent.bootstrap.config", "com.example.shared", "com.example.jobs"),
                AppConfig.getApplicationPackagesToScan());
        assertEquals("http://localhost:1", AppConfig.getExporterUrl());

        // A second parse with an unannotated main class must replace the earlier list rather than
        // extend it, leaving only the class's own package.
        AppConfig.parseCommandLineArgs(new String[]{"id", "svc", "key", "url", AppConfigTest.class.getName()});
        assertEquals(List.of("tornetia.javaagent.bootstrap.config"), AppConfig.getApplicationPackagesToScan());
    }
}
