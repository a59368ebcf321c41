/*
 * Finds the jar or class file the agent class was loaded from and returns it as a File. get()
 * looks up that class's own resource URL and branches on its protocol: a jar on disk is returned
 * directly, a class file on disk is returned as itself, and a jar stored inside another jar is
 * copied out to a temporary file. Only the first two kinds of result are cached. get() is
 * synchronized, so concurrent first calls resolve one at a time.
 */
package tornetia.javaagent.bootstrap;

import tornetia.javaagent.TornetiaAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class AgentJar {
    /**
     * Once set, get() returns this without touching any class loader; the nested-jar path never
     * sets it.
     */
    private static volatile File agentJarCache;

    public static synchronized File get() throws URISyntaxException {
        if (agentJarCache != null) {
            return agentJarCache;
        }

        ClassLoader classLoader = TornetiaAgent.class.getClassLoader();
        // The bootstrap loader appears as null, so the system loader stands in to allow the
        // resource lookup.
        if (classLoader == null) {
            classLoader = ClassLoader.getSystemClassLoader();
        }
        // The class's own resource URL shows where the agent was loaded from, e.g.
        // "tornetia/javaagent/TornetiaAgent.class".
        URL resource = classLoader.getResource(TornetiaAgent.class.getName().replace('.', '/') + ".class");
        if (resource == null) {
            throw new IllegalStateException("Could not find TornetiaAgent class resource");
        }

        if ("jar".equals(resource.getProtocol())) {
            return handleJarProtocol(resource);
        }

        if ("file".equals(resource.getProtocol())) {
            return handleFileProtocol(resource);
        }

        throw new IllegalStateException("Unsupported protocol for agent location: " + resource.getProtocol());
    }

    private static File handleJarProtocol(URL resource) {
        try {
            // The connection separates the jar's own URL from the entry after the "!/" separator.
            JarURLConnection connection = (JarURLConnection) resource.openConnection();
            URL jarUrl = connection.getJarFileURL();

            // Handle nested JARs
            if (jarUrl.getPath().contains("!/") || jarUrl.getPath().contains("/!")) {
                return extractNestedJar(jarUrl);
            }

            File jarFile = new File(jarUrl.toURI());
            if (!jarFile.isFile()) {
                throw new IllegalStateException("Agent JAR is not a valid file: " + jarFile.getAbsolutePath());
            }
            agentJarCache = jarFile;
            return jarFile;
        } catch (Exception e) {
            // This also rewraps IOExceptions from extraction and the not-a-file error above,
            // keeping the original URL in the message.
            throw new IllegalStateException("Invalid JAR URL: " + resource, e);
        }
    }

    private static File handleFileProtocol(URL resource) throws URISyntaxException {
        // Here the result is the class file itself, not its directory.
        File file = new File(resource.toURI());
        if (!file.isFile()) {
            throw new IllegalStateException("Agent file does not exist: " + file.getAbsolutePath());
        }
        agentJarCache = file;
        return file;
    }

    public static File extractNestedJar(URL resource) throws IOException, URISyntaxException {
        // Example: file:/app/outer.jar!/lib/agent.jar gives the part
        // /app/outer.jar!/lib/agent.jar; the separator sits at index 14, so the outer jar is
        // /app/outer.jar and the nested entry is lib/agent.jar.
        String path = resource.toURI().getSchemeSpecificPart();

        // Split the path into outer JAR and nested JAR parts
        int nestedJarIndex = path.indexOf("!/");
        if (nestedJarIndex == -1) {
            nestedJarIndex = path.indexOf("/!");
        }

        if (nestedJarIndex == -1) {
            throw new IllegalArgumentException("Resource path does not contain a nested structure: " + path);
        }

        // Extract paths
        String outerJarPath = path.substring(0, nestedJarIndex);
        if (outerJarPath.startsWith("file:")) {
            outerJarPath = outerJarPath.substring(5); // Remove "file:" prefix
        }
        // Adding 2 skips the two-character separator.
        String nestedPath = path.substring(nestedJarIndex + 2);

        return extractNestedJar(outerJarPath, nestedPath);
    }

    public static File extractNestedJar(String outerJarPath, String nestedPath) throws IOException {
        try (JarFile outerJar = new JarFile(new File(outerJarPath))) {
            JarEntry nestedJarEntry = outerJar.getJarEntry(nestedPath);
            if (nestedJarEntry == null) {
                throw new IOException("Nested JAR not found: " + nestedPath);
            }

            // Extract nested JAR to a temporary file
            File tempFile = Files.createTempFile("nested-", ".jar").toFile();
            tempFile.deleteOnExit();

            try (InputStream inputStream = outerJar.getInputStream(nestedJarEntry);
                 FileOutputStream outputStream = new FileOutputStream(tempFile)) {
                byte[] buffer = new byte[8192];
                int bytesRead;
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    // Only bytesRead bytes are written, so a short final read adds no stale buffer
                    // data.
                    outputStream.write(buffer, 0, bytesRead);
                }
            }

            return tempFile;
        }
    }
}
