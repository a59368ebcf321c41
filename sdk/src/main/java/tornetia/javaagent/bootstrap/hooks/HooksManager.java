/*
 * Keeps one request hook and one response hook in static fields shared across the agent.
 * setHttpRequestHook and setHttpResponseHook refuse to run once APP_STATUS is UP, and they record
 * the hook's interface name in AgentClassLoader.providedOrHiddenClasses. The plain setters skip
 * both of those steps.
 */
package tornetia.javaagent.bootstrap.hooks;

import tornetia.javaagent.bootstrap.AgentClassLoader;

import java.lang.reflect.Method;

public class HooksManager {
    private static HttpRequestHooks httpReqHook;
    private static HttpResponseHooks httpRespHook;

    public static HttpRequestHooks getHttpReqHook() {
        return httpReqHook;
    }

    public static void setHttpReqHook(HttpRequestHooks httpReqHook) {
        HooksManager.httpReqHook = httpReqHook;
    }

    public static HttpResponseHooks getHttpRespHook() {
        return httpRespHook;
    }

    public static void setHttpRespHook(HttpResponseHooks httpRespHook) {
        HooksManager.httpRespHook = httpRespHook;
    }

    /**
     * Method to check if replay request hook is registered
     * */
    public static boolean isHttpReplayRequestHookRegistered() throws ClassNotFoundException {
        if(httpReqHook==null){
            return false;
        }
        try {
            // getMethod also finds the inherited interface default. The result is true only when
            // the declaring class differs from HttpRequestHooks as loaded through the application
            // loader.
            Method method = httpReqHook.getClass().getMethod("beforeReplay", HookHttpRequestData.class);
            Class<?> appHttpHooks = AgentClassLoader.loadApplicationClass("tornetia.javaagent.bootstrap.hooks.HttpRequestHooks");
            return !method.getDeclaringClass().equals(appHttpHooks);
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    public static void setHttpRequestHook(HttpRequestHooks httpRequestHooks) {
        if (isSystemUp()) {
            throw new IllegalStateException("Hooks can only be used with before system up");
        }
        // getInterfaces()[0] reads only the interfaces that the hook's own class declares. A class
        // that declares none of its own, such as a subclass of an implementing class, makes this
        // index throw.
        AgentClassLoader.providedOrHiddenClasses.add(httpRequestHooks.getClass().getInterfaces()[0].getName());
        httpReqHook = httpRequestHooks;
    }

    public static void setHttpResponseHook(HttpResponseHooks httpResponseHooks) {
        if (isSystemUp()) {
            throw new IllegalStateException("Hooks can only be used with before system up");
        }
        AgentClassLoader.providedOrHiddenClasses.add(httpResponseHooks.getClass().getInterfaces()[0].getName());
        httpRespHook = httpResponseHooks;
    }

    /**
     * An unset property counts as not up, and only the exact, case-sensitive value UP counts as
     * up.
     */
    private static boolean isSystemUp() {
        if (System.getProperty("APP_STATUS") == null) {
            return false;
        }
        return System.getProperty("APP_STATUS").equals("UP");
    }

}
