/*
 * TornetiaAgent.start throws IllegalArgumentException in each of these cases: a null id, an empty
 * service name, a null main class, or a serviceId that is not a UUID.
 */
package tornetia.javaagent;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TornetiaAgentTest {

    @Test
    void startRejectsMissingOrInvalidArguments() {
        String id = "3f1c8a52-8d0e-4b7a-9a57-1f2a3b4c5d6e";
        assertThrows(IllegalArgumentException.class, () -> TornetiaAgent.start(null, "svc", "key", "http://localhost", TornetiaAgentTest.class));
        assertThrows(IllegalArgumentException.class, () -> TornetiaAgent.start(id, "", "key", "http://localhost", TornetiaAgentTest.class));
        assertThrows(IllegalArgumentException.class, () -> TornetiaAgent.start(id, "svc", "key", "http://localhost", null));
        // The message names serviceId, so the caller can tell which argument was rejected.
        IllegalArgumentException notUuid = assertThrows(IllegalArgumentException.class,
                () -> TornetiaAgent.start("not-a-uuid", "svc", "key", "http://localhost", TornetiaAgentTest.class));
        assertTrue(notUuid.getMessage().contains("serviceId"));
    }
}
