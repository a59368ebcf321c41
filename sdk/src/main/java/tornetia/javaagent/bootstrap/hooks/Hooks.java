/*
 * Registration entry point for hooks. HttpServer.Request.v1 and HttpServer.Response.v1 only pass
 * the given hook to HooksManager, which refuses it once the application is marked up.
 */
package tornetia.javaagent.bootstrap.hooks;

public class Hooks {

    public static class HttpServer {

        public static class Request {

            public static void v1(HttpRequestHooks httpRequestHooks) {
                HooksManager.setHttpRequestHook(httpRequestHooks);
            }
        }

        public static class Response {

            public static void v1(HttpResponseHooks httpResponseHooks) {
                HooksManager.setHttpResponseHook(httpResponseHooks);
            }

        }
    }
}
