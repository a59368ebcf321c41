/*
 * Registers HTTP request hooks through Hooks.HttpServer.Request.v1 and checks what HooksManager
 * reports. reset clears APP_STATUS and the hook after each test, so this static state does not
 * leak into other tests.
 */
package tornetia.javaagent.bootstrap;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import tornetia.javaagent.bootstrap.hooks.HookHttpRequestData;
import tornetia.javaagent.bootstrap.hooks.Hooks;
import tornetia.javaagent.bootstrap.hooks.HooksManager;
import tornetia.javaagent.bootstrap.hooks.HttpRequestHooks;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class HooksManagerTest {

    /**
     * Overrides only beforeRecord, so registering it leaves the replay flag false.
     */
    static class RecordOnly implements HttpRequestHooks {
        @Override
        public HookHttpRequestData beforeRecord(HookHttpRequestData req) {
            return req;
        }
    }

    /**
     * Overrides beforeReplay, which is what makes isHttpReplayRequestHookRegistered return true.
     */
    static class ReplayToo implements HttpRequestHooks {
        @Override
        public HookHttpRequestData beforeReplay(HookHttpRequestData req) {
            return req;
        }
    }

    @AfterEach
    void reset() {
        System.clearProperty("APP_STATUS");
        HooksManager.setHttpReqHook(null);
    }

    @Test
    void registersUntilSystemIsUp() throws Exception {
        assertFalse(HooksManager.isHttpReplayRequestHookRegistered());
        RecordOnly recordOnly = new RecordOnly();
        Hooks.HttpServer.Request.v1(recordOnly);
        assertSame(recordOnly, HooksManager.getHttpReqHook());
        // Registering also adds the hook interface's class name to
        // AgentClassLoader.providedOrHiddenClasses.
        assertTrue(AgentClassLoader.providedOrHiddenClasses.contains(HttpRequestHooks.class.getName()));
        assertFalse(HooksManager.isHttpReplayRequestHookRegistered());

        Hooks.HttpServer.Request.v1(new ReplayToo());
        assertTrue(HooksManager.isHttpReplayRequestHookRegistered());

        // Once APP_STATUS is UP, any further registration is refused with IllegalStateException.
        System.setProperty("APP_STATUS", "UP");
        assertThrows(IllegalStateException.class, () -> Hooks.HttpServer.Request.v1(new RecordOnly()));
    }
}
