package tornetia.javaagent.bootstrap;

import java.io.File;
import java.net.MalformedURLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One AgentClassLoader per agent jar, made on first use. Without a jar (a classes folder, as in
 * unit tests) names load through this class's own loader.
 */
public class AgentClassLoaderWrapper {
    private static final Map<String, AgentClassLoader> loaders = new ConcurrentHashMap<>();

    public static Class<?> loadClass(File agentJar, String name) throws ClassNotFoundException {
        if (agentJar == null || !agentJar.isFile() || !agentJar.getName().endsWith(".jar")) {
            return Class.forName(name, false, AgentClassLoaderWrapper.class.getClassLoader());
        }
        AgentClassLoader loader = loaders.computeIfAbsent(agentJar.getAbsolutePath(), path -> {
            try {
                return new AgentClassLoader(agentJar);
            } catch (MalformedURLException e) {
                throw new IllegalStateException(e);
            }
        });
        return Class.forName(name, false, loader);
    }
}
