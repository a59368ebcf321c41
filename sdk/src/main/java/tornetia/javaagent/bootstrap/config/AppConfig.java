/*
 * Holds the agent's process-wide settings in static fields, filled by two separate steps.
 * parseCommandLineArgs reads five positional arguments and then derives the packages to scan.
 * getCliServerHostAndPort reads the CLI server host and port from environment variables. A missing
 * or malformed argument or variable stops the JVM with System.exit(1), while an unloadable
 * application class is rethrown as a RuntimeException. The getters return whatever was stored, so
 * they yield null or 0 until the matching step has run.
 */
package tornetia.javaagent.bootstrap.config;

import tornetia.javaagent.bootstrap.AgentClassLoader;
import tornetia.javaagent.bootstrap.SdkLogger;
import tornetia.javaagent.bootstrap.annotation.HtComponentScan;
import tornetia.javaagent.bootstrap.util.StringConstantsUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

public class AppConfig {

    public static String exporterUrl;

    // application const
    private static String serviceId;
    private static String serviceName;
    private static String apiKey;

    private static String htCliServerHost;
    private static int htCliServerPort;
    private static String port;
    public static String applicationClass;
    public static ArrayList<String> applicationPackagesToScan;

    /**
     * Only the first five entries are read and any extra ones are ignored; with fewer than five
     * the process ends before any field is assigned. Example: ["s1","shop","k","exp","shop.App"]
     * sets serviceName to shop and applicationClass to shop.App.
     */
    public static void parseCommandLineArgs(String[] args) {
        // "serviceId,serviceName,apiKey,exporterUrl,<applicationClass>"
        if (args.length < 5) {
            SdkLogger.err("Invalid arguments. Usage: <serviceId>,<serviceName>,<apiKey>,<exporterUrl>,<applicationClass>");
            System.exit(1);
        }

        serviceId = args[0];
        serviceName = args[1];
        apiKey = args[2];
        exporterUrl = args[3];
        applicationClass = args[4];

        // Must come after applicationClass is assigned, because the scan list is built by loading
        // that class.
        setApplicationPackagesToScan();
    }

    /**
     * Builds a new list on each call: the application class's own package first, then any
     * HtComponentScan basePackages in their declared order, with duplicates kept. Example:
     * shop.App annotated with basePackages {"lib.a"} gives ["shop", "lib.a"].
     */
    public static void setApplicationPackagesToScan() {
        applicationPackagesToScan = new ArrayList<>();
        Class<?> applicationClazz;
        try {
            // Records the calling thread's context class loader as
            // AgentClassLoader.applicationClassLoader before the lookup, so calling this method
            // also changes that shared field.
            AgentClassLoader.applicationClassLoader = Thread.currentThread().getContextClassLoader();
            applicationClazz = AgentClassLoader.loadApplicationClass(applicationClass);
        } catch (ClassNotFoundException ex) {
            SdkLogger.err("Application class not found. Please provide a valid application class.");
            throw new RuntimeException(ex);
        }
        applicationPackagesToScan.add(applicationClazz.getPackageName());
        if (applicationClazz.isAnnotationPresent(HtComponentScan.class)) {
            HtComponentScan htComponentScan = applicationClazz.getAnnotation(HtComponentScan.class);
            applicationPackagesToScan.addAll(Arrays.asList(htComponentScan.basePackages()));
        }
    }

    public static String getServiceId() {
        return serviceId;
    }

    public static String getApiKey() {
        return apiKey;
    }


    public static String getHtCliServerHost() {
        return htCliServerHost;
    }

    public static int getHtCliServerPort() {
        return htCliServerPort;
    }


    public static String getExporterUrl() {
        return exporterUrl;
    }

    public static String getApplicationClass() {
        return applicationClass;
    }

    public static ArrayList<String> getApplicationPackagesToScan() {
        return applicationPackagesToScan;
    }

    /**
     * Returns nothing; it fills htCliServerHost and htCliServerPort from the environment and reads
     * the HT_MOCK_ variables when instrumentation testing is enabled. Each failed check exits the
     * process, so when the method returns both values are set. Example: "8080" becomes 8080, while
     * "80a" exits.
     */
    public static void getCliServerHostAndPort() {
        Map<String, String> env = System.getenv();
        if (StringConstantsUtils.IS_INSTRUMENTATION_TESTING_ENABLED) {
            htCliServerHost = env.get("HT_MOCK_CLI_SERVER_HOST");
            port = env.get("HT_MOCK_CLI_SERVER_PORT");
        } else {
            htCliServerHost = env.get("HT_CLI_SERVER_HOST");
            port = env.get("HT_CLI_SERVER_PORT");
        }
        if (htCliServerHost == null) {
            SdkLogger.err("Please set env var HT_CLI_SERVER_HOST(don't include protocol)");
            System.exit(1);
        }

        if (port == null) {
            SdkLogger.err("Please set env var HT_CLI_SERVER_PORT");
            System.exit(1);
        }
        try {
            htCliServerPort = Integer.parseInt(port);
        } catch (NumberFormatException e) {
            SdkLogger.err("Please set a valid port number for env var HT_CLI_SERVER_PORT.");
            System.exit(1);
        }
    }

    public static String getServiceName() {
        return serviceName;
    }

    public static void setServiceName(String serviceName) {
        AppConfig.serviceName = serviceName;
    }

}
