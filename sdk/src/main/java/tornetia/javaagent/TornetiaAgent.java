package tornetia.javaagent;

import tornetia.io.opentelemetry.context.Context;
import tornetia.io.opentelemetry.context.Scope;
import tornetia.javaagent.bootstrap.AgentClassLoaderWrapper;
import tornetia.javaagent.bootstrap.AgentInitializer;
import tornetia.javaagent.bootstrap.AgentJar;
import tornetia.javaagent.bootstrap.EnumManager;
import tornetia.javaagent.bootstrap.GitInfo;
import tornetia.javaagent.bootstrap.HtLogger;
import tornetia.javaagent.bootstrap.ProbeUpdationListener;
import tornetia.javaagent.bootstrap.blockrequests.SamplingHelper;
import tornetia.javaagent.bootstrap.util.CommonMethods;
import tornetia.javaagent.bootstrap.util.HtFileVisitor;
import tornetia.javaagent.bootstrap.util.StringConstantsUtils;
import tornetia.javaagent.bootstrap.util.UnmockedContext;
import tornetia.net.bytebuddy.agent.ByteBuddyAgent;

import java.io.File;
import java.io.IOException;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.jar.JarFile;

/**
 * Agent entry point for applications: start() attaches once per JVM, and the static helpers
 * forward tag and instrumentation calls to classes loaded from the agent jar.
 */
public class TornetiaAgent {

    /**
     * Stays null until start() installs the bootstrap jar, so the reflective helpers below pass
     * null to AgentClassLoaderWrapper.loadClass if called earlier.
     */
    static File javaagentFile;

    /**
     * Once true it is never reset, so start attaches at most once.
     */
    private static boolean agentStarted = false;
    
    private static final HtLogger logger = HtLogger.getLogger("ht-agent");

    public static final String JACOCO_AGENT_RT_CLASS_NAME = "org.jacoco.agent.rt.RT";

    //try and find if there is an active jacoco agent running
    private static String findActiveJacocoAgentPackageName() {
        try {
            // Class.forName uses this class's loader, so the agent is found only when its RT class
            // is visible from it. Any failure, including a null package, yields null.
            Class<?> rtClass = Class.forName(JACOCO_AGENT_RT_CLASS_NAME);
            Method getAgentMethod = rtClass.getMethod("getAgent");
            Object agentInstance = getAgentMethod.invoke(null);

            if (agentInstance == null) {
                return null;
            }

            // The emitter and listener class names are built from this package rather than a fixed
            // one.
            return agentInstance.getClass().getPackage().getName();

        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Entries are colon-separated, and relative ones resolve against the git project root. For
     * example, "target/classes:/opt/x" checks gitRoot/target/classes and /opt/x. The first missing
     * path throws and stops the coverage setup.
     */
    private static void validatePaths(String pathsEnv) {
        if (pathsEnv == null || pathsEnv.isEmpty()) {
            // Paths are null or empty, skip validation
            return;
        }

        String[] paths = pathsEnv.split(":");

        String gitProjectRoot = CommonMethods.getGitProjectRoot();
        for (String path : paths) {
            File file = new File(path);

            File targetFile;

            if (file.isAbsolute()) {
                // If it's already absolute, use it as is
                targetFile = file;
            } else {
                // If it's relative, resolve it against your git root
                targetFile = new File(gitProjectRoot, path);
            }

            if (!targetFile.exists()) {
                throw new RuntimeException("[WARNING] Path specified for coverage does not exist: " + targetFile.getAbsolutePath());
            }
        }
    }
    /**
     * The caller must pass a non-null value. Unlike validatePaths, this also requires each entry
     * to be a directory, and every file under each tree goes to HtFileVisitor.
     */
    private static void generateFilesToFilePathsMap(String sourceFilesLocationsEnvVar) {
        String[] parsedSourceFilesLocations = sourceFilesLocationsEnvVar.split(":");
        String gitProjectRoot = CommonMethods.getGitProjectRoot();
        try {
            for (String sourceFileLocation : parsedSourceFilesLocations) {
                File file = new File(sourceFileLocation);
                Path sourceFileLocationAbs;

                if (file.isAbsolute()) {
                    // If it's already absolute, use it as is
                    sourceFileLocationAbs = file.toPath();
                } else {
                    // If it's relative, resolve it against your git root
                    sourceFileLocationAbs = Paths.get(gitProjectRoot, sourceFileLocation);
                }
                if (!Files.isDirectory(sourceFileLocationAbs)) {
                    throw new RuntimeException("Error: Provided path is not a directory: " + sourceFileLocationAbs);
                }
                // Use Files.walkFileTree() to start the recursive traversal.
                // This single call handles all the recursion for you.
                Files.walkFileTree(sourceFileLocationAbs, new HtFileVisitor());
            }

        } catch (IOException e) {
            // Handle file system errors, e.g., permission denied
            throw new RuntimeException("Error: Unable to generate files to paths map", e);
        }

    }

    /**
     * The poller is loaded from the agent jar through AgentClassLoaderWrapper. Failures are
     * printed and not rethrown, so start still returns normally.
     */
    private static void startCoveragePollerViaReflection() {
        try {
            Class<?> pollerClass =
                    AgentClassLoaderWrapper.loadClass(
                            javaagentFile,
                            "tornetia.javaagent.tooling.CoveragePollerService"
                    );

            // static method → instance = null
            Method startMethod = pollerClass.getMethod("start");
            startMethod.invoke(null);

        } catch (Exception e) {
            System.err.println("[Tornetia] Failed to start CoveragePollerService via reflection: " + e.getMessage());
            e.printStackTrace();
        }
    }

    public static void start(String serviceId, String serviceName, String apiKey, String exporterUrl, Class<?> applicationClass) {
        // This is set on every call, including repeat calls that return at the started guard.
        System.setProperty(StringConstantsUtils.appBootTimeInMs, String.valueOf(System.currentTimeMillis()));
        if (serviceId == null || serviceId.isEmpty() ||
                serviceName == null || serviceName.isEmpty() ||
                apiKey == null || apiKey.isEmpty() ||
                exporterUrl == null || exporterUrl.isEmpty() ||
                applicationClass == null) {
            throw new IllegalArgumentException("Invalid Tornetia agent arguments. Please provide serviceId, serviceName, apiKey, exporterUrl and applicationClass.");
        }

        // --- Step: Validate and Set Commit Hash --- //
        String commit_hash = GitInfo.getOrFallback("HT_COMMIT_ID", "git rev-parse HEAD");
        // Rejects values shorter than 8 characters or containing "unknown" in any case. For
        // example, "abc1234" (7 characters) fails, while a full 40-character SHA passes.
        if (commit_hash == null || commit_hash.toLowerCase().contains("unknown") || commit_hash.length() < 8) {
            throw new IllegalArgumentException("Invalid commitId. Please provide the current commitId (at least 8 characters) as HT_COMMIT_ID env var or have git available to automatically fetch it.");
        }
        System.setProperty("commit_hash", commit_hash);

        // --- Step: Validate and Set Branch Name --- //
        String branch = GitInfo.getOrFallback("HT_BRANCH_NAME", "git rev-parse --abbrev-ref HEAD");
        // isBlank also rejects whitespace-only names.
        if (branch == null || branch.toLowerCase().contains("unknown") || branch.isBlank()) {
            throw new IllegalArgumentException("Invalid branch name. Please provide the current branch as HT_BRANCH_NAME env var or have git available to automatically fetch it.");
        }
        System.setProperty("branch", branch);

        // -- step : Validate and set the serviceId
        try {
            // Only the parse result matters here. ht-serviceId is set only when serviceId parses
            // as a UUID.
            UUID.fromString(serviceId);
            System.setProperty("ht-serviceId", serviceId);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("Invalid serviceId. Please provide a valid UUID.");
        }

        // The order is fixed: serviceId, serviceName, apiKey, exporterUrl, application class name.
        // Fields are joined with commas and not escaped.
        String agentArgs = serviceId + ","
                + serviceName + ","
                + apiKey + ","
                + exporterUrl + ","
                + applicationClass.getName();
        
        // This guard comes after argument validation, so bad arguments always throw, even after
        // the agent has started.
        if (agentStarted) {
            // already started, nothing to do
            return;
        }
        // The flag is set before install, so a failure later in attach or initialization still
        // blocks any later call from attaching again.
        agentStarted = true; // mark started before actual attach

        //add the default http sampling configuration
        SamplingHelper.addDefaultHttpConfig();

        // The attach happens even when the mode check below then disables the agent.
        Instrumentation inst = ByteBuddyAgent.install();

        // Any Throwable from these steps is printed and swallowed, so the coverage setup below
        // still runs after a failed bootstrap or initialization. Only the disabled-mode return
        // skips it.
        try {
            // --- Install Bootstrap JAR ---
            // This comes before anything reads StringConstantsUtils: classes the application's
            // loader defines before the append would stand beside the bootstrap copies of the same
            // names (ContextKey beside Context), which breaks linking between them.
            javaagentFile = installBootstrapJar(inst);

            // --- Check Mode ---
            if (StringConstantsUtils.MODE == null || !StringConstantsUtils.MODE.equals("RECORD")
                    && !StringConstantsUtils.MODE.equals("REPLAY")
                    && !StringConstantsUtils.IS_INSTRUMENTATION_TESTING_ENABLED) {
                // Because && binds tighter than ||, this path is taken when MODE is null, or when
                // MODE is neither RECORD nor REPLAY and instrumentation testing is off. Returning
                // here also skips the coverage setup.
                logger.print("Tornetia is disabled");
                return;
            }

            logger.print("Starting Tornetia java agent");
            logger.print("Tornetia SDK Version: 0.0.11");

            // --- Overwrite Application Properties ---
            // It sets the following properties:
            // - spring.flyway.enabled
            // - ht_jpa_instrumentation
            overwriteApplicationProperties();

            // --- Initialize Components via Reflection (AFTER configuring) --- //
            AgentInitializer.initialize(inst, javaagentFile, agentArgs);

        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }

        // -- step : Initialize the code coverage feature if enabled
        if (StringConstantsUtils.SHOULD_CAPTURE_COVERAGE_FLG) {
            // Add a probe updation event listener
            addProbeUpdationListener();

            // start polling for coverage via the agent's CoveragePollerService
            startCoveragePollerViaReflection();
        }
    }
    /**
     * Adds a ProbeUpdationListener to JaCoCo instance of service.
     *
     * <p>This method first searches for an active JaCoCo agent. If none is found, it returns immediately.
     * Otherwise, it resolves the class and source file locations, maps source files to their paths and
     * registers a dynamic proxy listener with JaCoCo's ProbeUpdationEventEmitter.
     */
    private static void addProbeUpdationListener() {
        // nothing to do unless coverage capturing is enabled
        if (!StringConstantsUtils.SHOULD_CAPTURE_COVERAGE_FLG) {
            // This repeats the caller's flag check, so the method is a no-op when coverage is off.
            return;
        }

        // First, check if an active JaCoCo agent is already running.
        String jacocoPackageName = findActiveJacocoAgentPackageName();
        // This is checked before any path validation, so without a running JaCoCo agent a missing
        // path is never reported.
        if (jacocoPackageName == null) {
            System.out.println("[WARNING] Couldn't find an active JaCoCo agent, code coverage features are not working");
            return;
        }

        // class files locations can be set explicitly via environment variable
        String classFilesLocationsEnvVar = System.getenv("CLASS_FILES_LOCATIONS");

        // A layout is auto-detected only when the variable is unset. The checks run in order
        // (Maven, Gradle Java, Gradle Kotlin, older Gradle), and the first that exists wins. If
        // none exists, the RuntimeException escapes start, which calls this outside its try block.
        if (classFilesLocationsEnvVar == null) {
            // Smart Detection Logic
            String gitRoot = CommonMethods.getGitProjectRoot();
            // Check for Standard Maven
            if (new File(gitRoot, "target/classes").exists()) {
                logger.debug("[INFO] Auto-detected Maven structure: target/classes");
                classFilesLocationsEnvVar = "target/classes";
            }
            // Check for Gradle (Java)
            else if (new File(gitRoot, "build/classes/java/main").exists()) {
                logger.debug("[INFO] Auto-detected Gradle (Java) structure: build/classes/java/main");
                classFilesLocationsEnvVar = "build/classes/java/main";
            }
            // Check for Gradle (Kotlin Source)
            else if (new File(gitRoot, "build/classes/kotlin/main").exists()) {
                logger.debug("[INFO] Auto-detected Gradle (Kotlin) structure: build/classes/kotlin/main");
                classFilesLocationsEnvVar = "build/classes/kotlin/main";
            }
            // Check for Gradle (Legacy/Common)
            else if (new File(gitRoot, "build/classes/main").exists()) {
                logger.debug("[INFO] Auto-detected Legacy Gradle structure: build/classes/main");
                classFilesLocationsEnvVar = "build/classes/main";
            } else {
                // Fail if standard paths aren't found
                throw new RuntimeException("Class files locations not set and no standard Maven/Gradle paths found.\n" +
                        "If you are using a Multi-Module project or Bazel, please set CLASS_FILES_LOCATIONS manually.");
            }
        }

        // validate if the path exists
        validatePaths(classFilesLocationsEnvVar);

        String sourceFilesLocationsEnvVar = System.getenv("SOURCE_FILES_LOCATIONS");

        // Only src/main/java is auto-detected for sources, so other layouts need
        // SOURCE_FILES_LOCATIONS.
        if (sourceFilesLocationsEnvVar == null) {
            File standardMavenSources = new File(CommonMethods.getGitProjectRoot(), "src/main/java");
            // Check if the standard Maven source directory exists
            if (standardMavenSources.exists()) {
                logger.debug("[INFO] SOURCE_FILES_LOCATIONS not set. Auto-detecting standard Maven structure: " + "src/main/java");
                sourceFilesLocationsEnvVar = "src/main/java";
            } else {
                // If Maven structure is not found, we cannot proceed.
                throw new RuntimeException("Source files locations not set and 'src/main/java' not found.\n" +
                        "To use code coverage features, set environment variable SOURCE_FILES_LOCATIONS\n" +
                        "Example: SOURCE_FILES_LOCATIONS=service1/src/main/java:service2/src/main/java");
            }
        }

        validatePaths(sourceFilesLocationsEnvVar);

        //  generate filename to filepath mapping and cache it so we don't need to do it again
        generateFilesToFilePathsMap(sourceFilesLocationsEnvVar);

        // Now that we know the package, we can construct the full, dynamic class and method names.
        String className = jacocoPackageName + ".core.data.ProbeUpdationEventEmitter";
        String listenerInterfaceName = jacocoPackageName + ".core.data.ProbeUpdateListener";
        String methodName = "addListener";

        // Register the listener using the dynamic names.
        try {
            // The fields set below belong to the StringConstantsUtils loaded from the agent jar,
            // not necessarily the class referenced directly here.
            Class<?> stringConstantsUtilsClass = AgentClassLoaderWrapper.loadClass(AgentJar.get(), StringConstantsUtils.class.getCanonicalName());

            Field isJacocoEnabledField = stringConstantsUtilsClass.getDeclaredField("IS_JACOCO_ENABLED");
            Field classFilesLocationsField = stringConstantsUtilsClass.getDeclaredField("CLASS_FILES_LOCATIONS");
            // Load the class and method dynamically
            Class<?> probeUpdationEventEmitterClass = Class.forName(className);
            Class<?> listenerInterfaceClass = Class.forName(listenerInterfaceName);
            Class<?>[] parameterTypes = {listenerInterfaceClass};
            Method addListenerMethod = probeUpdationEventEmitterClass.getMethod(methodName, parameterTypes);

            // Create a dynamic proxy implementing JaCoCo's listener interface
            InvocationHandler handler = (proxy, method, args) -> {
                // We only care about the 'listener' method, others are likely from Object (toString, etc.)
                if (method.getName().equals("listener") && args != null && args.length == 4) {
                    // The args are (Long, Integer, String, boolean[] probes)
                    // Cast them to the correct types for our static listener method.
                    if (args[0] instanceof Long && args[1] instanceof Integer && args[2] instanceof String && args[3] instanceof boolean[]) {
                        // Call the actual static listener method
                        // Only a four-argument "listener" call typed (Long, Integer, String,
                        // boolean[]) reaches ProbeUpdationListener. Any other shape falls through
                        // to the checks below and returns null.
                        ProbeUpdationListener.listener((Long) args[0], (Integer) args[1], (String) args[2], (boolean[]) args[3]);

                        return null; // Return null for void methods
                    }
                }

                // Handle methods from the Object class (like toString, hashCode, equals) gracefully
                if (method.getDeclaringClass().equals(Object.class)) {
                    if ("toString".equals(method.getName())) {
                        // Gives the proxy a readable name without forwarding to the interface.
                        return "DynamicProxyFor" + listenerInterfaceClass.getSimpleName() + "@" + System.identityHashCode(proxy);
                    }
                    return null; // For hashCode(), equals(), etc., return null
                }

                // If an unexpected method is called on the interface, print an error
                System.err.println("Warning: Unexpected method called on JaCoCo ProbeUpdateListener proxy: " + method.getName());
                return null;
            };

            // The proxy is defined in the listener interface's own loader, so that interface is
            // always visible to it.
            Object dynamicProxyListenerInstance = Proxy.newProxyInstance(listenerInterfaceClass.getClassLoader(), new Class[]{listenerInterfaceClass}, handler);
            // Invoke the addListener method with the dynamic proxy
            addListenerMethod.invoke(null, dynamicProxyListenerInstance);
            // Both fields are set only after addListener succeeds, and any exception leaves them
            // untouched. CLASS_FILES_LOCATIONS gets the raw, possibly relative, colon-separated
            // string, not resolved paths.
            isJacocoEnabledField.set(null, true);
            classFilesLocationsField.set(null, classFilesLocationsEnvVar);
        } catch (final ClassNotFoundException e) {
            // Class.forName failing for the emitter or listener class lands here.
            System.err.println("The app has not been started with jacoco, coverage data will not be collected");
        } catch (final NoSuchMethodException e) {
            System.err.println("Could not find the method '" + methodName + "' in class " + className);
            e.printStackTrace();
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This is called only after start's mode check, where a null MODE has already returned. Flyway
     * is turned off only in REPLAY.
     */
    private static void overwriteApplicationProperties() {
        // Flyway
        if (StringConstantsUtils.MODE.equals("REPLAY")) {
            System.setProperty("spring.flyway.enabled", "false");
        }

        // JPA instrumentation stays on only when the system property or the environment variable
        // is "true" in any case. Any other value, or none, sets the property to "false".
        if (!"true".equalsIgnoreCase(System.getProperty("ht_jpa_instrumentation")) &&
                !"true".equalsIgnoreCase(System.getenv("ht_jpa_instrumentation"))) {
            System.setProperty("ht_jpa_instrumentation", "false");
        }
    }

    /**
     * Installs the agent JAR into the bootstrap class loader.
     * This is necessary so that the application classes can see the agent's classes.
     *
     * @param inst The instrumentation instance.
     * @throws IOException If the agent JAR cannot be read.
     */
    private static synchronized File installBootstrapJar(Instrumentation inst) throws IOException, URISyntaxException {
        File javaagentFile = AgentJar.get();
        // false turns off signature verification of the agent jar.
        JarFile agentJar = new JarFile(javaagentFile, false);
        inst.appendToBootstrapClassLoaderSearch(agentJar);
        return javaagentFile;
    }

    /**
     * Adds a tag to the Tornetia tracing system.
     *
     * @param key  The key of the tag.
     * @param value The value of the tag.
     * @param tagType The type of the tag (e.g., Annotation, Case).
     */
    public static void addTag(String key, String value, EnumManager.TagType tagType) {
        // HtTags is resolved reflectively on every call. Unlike the addRoot methods, this logs
        // before rethrowing wrapped in RuntimeException.
        try {
            Class<?> htTagClass = AgentClassLoaderWrapper.loadClass(javaagentFile, "tornetia.javaagent.tooling.htTags.HtTags");
            Method addTagMethod = htTagClass.getMethod("addTag", String.class, String.class, EnumManager.TagType.class);
            addTagMethod.invoke(null, key, value, tagType);
        } catch (Exception e) {
            System.err.println("Failed to add tag: " + tagType + " with key-value as: " + key + ", " + value);
            throw new RuntimeException(e);
        }
    }

    /**
     * addRootCase, addRootAnnotation and addRootLabel differ only in the TagType passed to
     * HtTags.addRootTag.
     */
    public static void addRootCase(String key, String value) {
        try {
            Class<?> htTagClass = AgentClassLoaderWrapper.loadClass(javaagentFile, "tornetia.javaagent.tooling.htTags.HtTags");
            Method addTagMethod = htTagClass.getMethod("addRootTag", String.class, String.class, EnumManager.TagType.class);
            addTagMethod.invoke(null, key, value, EnumManager.TagType.CASE);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static void addRootAnnotation(String key, String value) {
        try {
            Class<?> htTagClass = AgentClassLoaderWrapper.loadClass(javaagentFile, "tornetia.javaagent.tooling.htTags.HtTags");
            Method addTagMethod = htTagClass.getMethod("addRootTag", String.class, String.class, EnumManager.TagType.class);
            addTagMethod.invoke(null, key, value, EnumManager.TagType.ANNOTATION);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static void addRootLabel(String key, String value) {
        try {
            Class<?> htTagClass = AgentClassLoaderWrapper.loadClass(javaagentFile, "tornetia.javaagent.tooling.htTags.HtTags");
            Method addTagMethod = htTagClass.getMethod("addRootTag", String.class, String.class, EnumManager.TagType.class);
            addTagMethod.invoke(null, key, value, EnumManager.TagType.LABEL);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * An exception thrown by the callable arrives wrapped in InvocationTargetException, which is
     * then wrapped again in RuntimeException.
     */
    public static Object skipInstrumentations(Callable<?> callable, EnumManager.InstrumentationName... instrumentationNames) {
        try {
            Class<?> skipInstrumentationClass = AgentClassLoaderWrapper.loadClass(javaagentFile, "tornetia.javaagent.instrumentation.unmock.SkipInstrumentationHelper");
            Method method = skipInstrumentationClass.getMethod("skipInstrumentations", Callable.class, EnumManager.InstrumentationName[].class);
            return method.invoke(null, callable, instrumentationNames);
        } catch (Exception e) {
            logger.debug("Failed to execute unmocked callable");
            throw new RuntimeException(e);
        }
    }

    /**
     * This runs without reflection, in the caller's loader. The scope closes before the finally
     * block clears the unmocked state. Every Exception, including RuntimeException, is rethrown
     * wrapped in RuntimeException.
     */
    public static Object executeUnmocked(Callable<?> callable) {
        Context unmockedContext = UnmockedContext.createUnmockedContext();
        try (Scope scope = unmockedContext.makeCurrent()) {
            return callable.call();
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            UnmockedContext.clearUnmockedState();
        }
    }
}
