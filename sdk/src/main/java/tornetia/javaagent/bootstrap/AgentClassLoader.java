/*
 * loadClass sends each name one of two ways. Names under an agent package that are not listed in
 * providedOrHiddenClasses are found in the jar and defined here under a per-name lock. Every other
 * name goes to loadApplicationClass, which uses applicationClassLoader once set and the calling
 * thread's context loader before that. The null parent given to URLClassLoader is never consulted,
 * because loadClass is fully overridden.
 */
package tornetia.javaagent.bootstrap;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Loads the agent's own packages child-first from the agent jar. Every other name, and every name
 * in providedOrHiddenClasses, comes from the application's loader, so the agent shares the
 * application's classes and their static state.
 */
public class AgentClassLoader extends URLClassLoader {
    private static final String[] AGENT_PACKAGES = {
            "tornetia.javaagent.tooling.",
            "tornetia.javaagent.instrumentation.",
            "tornetia.javaagent.mock."
    };

    public static volatile ClassLoader applicationClassLoader;

    public static final Set<String> providedOrHiddenClasses = ConcurrentHashMap.newKeySet();

    public AgentClassLoader(File agentJar) throws MalformedURLException {
        super(new URL[]{agentJar.toURI().toURL()}, null);
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (!isAgentClass(name)) {
            return loadApplicationClass(name);
        }
        // The lock makes concurrent requests for one name check and define it only once.
        synchronized (getClassLoadingLock(name)) {
            Class<?> loaded = findLoadedClass(name);
            if (loaded == null) {
                // findClass searches only the agent jar and throws ClassNotFoundException if the
                // name is not there.
                loaded = findClass(name);
            }
            if (resolve) {
                resolveClass(loaded);
            }
            return loaded;
        }
    }

    private static boolean isAgentClass(String name) {
        // Checked before the prefixes, so listing a name overrides its package.
        if (providedOrHiddenClasses.contains(name)) {
            return false;
        }
        for (String agentPackage : AGENT_PACKAGES) {
            if (name.startsWith(agentPackage)) {
                return true;
            }
        }
        return false;
    }

    public static Class<?> loadApplicationClass(String name) throws ClassNotFoundException {
        ClassLoader loader = applicationClassLoader;
        // Before applicationClassLoader is set, the result depends on the thread's context loader.
        if (loader == null) {
            loader = Thread.currentThread().getContextClassLoader();
        }
        // Passing false defers static initializers until the class is first used.
        return Class.forName(name, false, loader);
    }
}
