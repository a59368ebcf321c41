/*
 * Installs the SDK's instrumentation into the running JVM, then calls OrderService's annotated
 * methods inside and outside a request context. It reads back what MemoryStore gathered under each
 * request id. Each test uses its own request ids and removes them with MemoryStore.remove while
 * checking, so one test's records do not show up in another. Recorded outputs are parsed back
 * through JsonSchemaParser and compared with the real values.
 */
package acme.orders;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import tornetia.io.opentelemetry.context.Context;
import tornetia.io.opentelemetry.context.Scope;
import tornetia.javaagent.TornetiaAgent;
import tornetia.javaagent.bootstrap.EnumManager;
import tornetia.javaagent.bootstrap.jsonschema.JsonSchemaParser;
import tornetia.javaagent.mock.helper.MemoryStore;
import tornetia.javaagent.mock.helper.MockConstantsHelper;
import tornetia.javaagent.tooling.AgentInstaller;
import tornetia.net.bytebuddy.agent.ByteBuddyAgent;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The annotations' interceptors, installed on this JVM by AgentInstaller as the SDK installs them.
 * OrderService must load after the install, so no method of this class names it in its signature
 * (lambdas create their own instance instead of capturing one).
 */
class AnnotationInterceptorsTest {

    @BeforeAll
    static void installAgent() {
        // @BeforeAll runs this once, before any test's lambda first loads OrderService, so the
        // class is transformed on its first load.
        AgentInstaller.install(ByteBuddyAgent.install(), "id,svc,key,http://localhost:1," + AnnotationInterceptorsTest.class.getName());
    }

    /**
     * Sets HT_REQUEST_ID to requestId only for the call; closing the scope restores the previous
     * context whether the call returns or throws.
     */
    static <T> T inRequest(String requestId, Callable<T> call) throws Exception {
        try (Scope ignored = Context.current().with(MockConstantsHelper.HT_REQUEST_ID, requestId).makeCurrent()) {
            return call.call();
        }
    }

    /**
     * Recorded outputs are schema text; parsing rebuilds the value or the exception, so the
     * assertions compare real objects.
     */
    static Object parse(Object schemaText) throws Exception {
        return new JsonSchemaParser().generateObjectFromJsonSchema((String) schemaText);
    }

    @Test
    void manualMockRecordsValueOrThrownException() throws Exception {
        // 540 is price of apple, 5 letters times 100 = 500, plus listPrice of plum, 4 letters
        // times 10 = 40.
        assertEquals(540, inRequest("value", () -> new OrderService().price("apple") + OrderService.listPrice("plum")));
        List<Map<String, Object>> mocks = MemoryStore.getInstance().remove("value").mocks;
        assertEquals(2, mocks.size());
        // The identifier comes from PriceMock.generateIdentifier: price: followed by the first
        // argument.
        assertEquals("price:apple", mocks.get(0).get("identifier"));
        assertEquals(false, mocks.get(0).get("thrown"));
        assertEquals(500, parse(mocks.get(0).get("output")));
        assertEquals("price:plum", mocks.get(1).get("identifier"), "a static method is recorded beside the instance one");
        assertEquals(40, parse(mocks.get(1).get("output")));

        // An empty item makes price throw; the mock is still recorded, with thrown set to true and
        // the exception as its output.
        assertThrows(IllegalStateException.class, () -> inRequest("thrown", () -> new OrderService().price("")));
        Map<String, Object> thrown = MemoryStore.getInstance().remove("thrown").mocks.get(0);
        assertEquals(true, thrown.get("thrown"));
        assertEquals("no item", ((IllegalStateException) parse(thrown.get("output"))).getMessage());

        // fig gives 3 times 100 = 300; LaterPriceMock marks the call ASYNC, and the recorded
        // output is the future's value rather than the future itself.
        assertEquals(300, inRequest("async", () -> new OrderService().priceLater("fig").join()));
        Map<String, Object> async = MemoryStore.getInstance().remove("async").mocks.get(0);
        assertEquals(EnumManager.FunctionTypeEnum.ASYNC, async.get("functionType"));
        assertEquals(300, parse(async.get("output")), "an async method is recorded by its value");

        // pear gives 4 times 100 = 400; with no request id in context, the interceptor lets the
        // method run normally.
        assertEquals(400, new OrderService().price("pear"), "outside a request the method just runs");
    }

    @Test
    void skippedInstrumentationPassesCallsThrough() throws Exception {
        // Skipping MANUAL_MOCK by annotation on the caller, or with skipInstrumentations around
        // the call, lets price run while recording no mock under skip.
        assertEquals(500, inRequest("skip", () -> new OrderService().priceWithoutMocks("apple")));
        assertEquals(500, inRequest("skip", () -> TornetiaAgent.skipInstrumentations(() -> new OrderService().price("apple"),
                EnumManager.InstrumentationName.MANUAL_MOCK)));
        assertTrue(MemoryStore.getInstance().remove("skip").mocks.isEmpty());
    }

    @Test
    void unmockedCallsRecordNothing() throws Exception {
        // Unmocking by annotation and by executeUnmocked must both drop the mocks, and also the
        // root case and tag added inside the call.
        assertEquals(500, inRequest("unmocked", () -> new OrderService().priceUnmocked("apple")));
        assertEquals(500, inRequest("unmocked", () -> TornetiaAgent.executeUnmocked(() -> new OrderService().price("apple"))));
        MemoryStore.RequestData gathered = MemoryStore.getInstance().remove("unmocked");
        assertTrue(gathered.mocks.isEmpty());
        assertTrue(gathered.tags.isEmpty());
    }

    @Test
    void tagsGoToTheInnermostMockOrTheRequest() throws Exception {
        inRequest("tags", () -> {
            // The root case goes to the request's tags whether or not a mock is open, and is
            // stored with type case.
            TornetiaAgent.addRootCase("case", "checkout");
            new OrderService().price("apple");
            // price has returned by now, so no mock is open and the tag falls to the request.
            TornetiaAgent.addTag("after", "price", EnumManager.TagType.ANNOTATION);
            return null;
        });
        MemoryStore.RequestData gathered = MemoryStore.getInstance().remove("tags");
        assertEquals(List.of(Map.of("key", "case", "value", "checkout", "type", "case"),
                Map.of("key", "after", "value", "price", "type", "annotation")), gathered.tags);
        // The LABEL tag that price adds while its own mock is open lands on that mock's record,
        // not on the request.
        assertEquals(List.of(Map.of("key", "source", "value", "catalog", "type", "label")), gathered.mocks.get(0).get("tags"));

        // With no request id, addRootCase only logs, so a second remove of tags finds an empty
        // list.
        TornetiaAgent.addRootCase("outside", "request");
        assertTrue(MemoryStore.getInstance().remove("tags").tags.isEmpty());
    }
}
