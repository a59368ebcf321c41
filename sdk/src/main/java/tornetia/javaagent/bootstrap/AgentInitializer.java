/*
 * Finds the installer class through AgentClassLoaderWrapper, from the agent jar or, without one,
 * from this class's loader, and reflectively calls its static install method.
 */
package tornetia.javaagent.bootstrap;

import java.io.File;
import java.lang.instrument.Instrumentation;

/**
 * Starts the agent's tooling from its jar: AgentInstaller.install(Instrumentation, String).
 */
public class AgentInitializer {

    public static void initialize(Instrumentation inst, File javaagentFile, String agentArgs) throws Exception {
        Class<?> installerClass = AgentClassLoaderWrapper.loadClass(javaagentFile, "tornetia.javaagent.tooling.AgentInstaller");
        // Null target for a static method; anything install throws arrives wrapped in
        // InvocationTargetException.
        installerClass.getMethod("install", Instrumentation.class, String.class).invoke(null, inst, agentArgs);
    }
}
