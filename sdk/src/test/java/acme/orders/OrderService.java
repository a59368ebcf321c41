/*
 * Annotated methods for the interceptor tests. price and listPrice are manual mocks named by
 * PriceMock, and priceLater is the same with the ASYNC type. priceWithoutMocks and priceUnmocked
 * call price with manual mocks, or all recording, switched off. Each result is derived from the
 * item's length, so the tests can tell the calls apart.
 */
package acme.orders;

import tornetia.javaagent.TornetiaAgent;
import tornetia.javaagent.bootstrap.EnumManager;
import tornetia.javaagent.bootstrap.annotation.HtManualMock;
import tornetia.javaagent.bootstrap.annotation.HtSkipInstrumentation;
import tornetia.javaagent.bootstrap.annotation.HtUnmock;
import tornetia.javaagent.bootstrap.htinterface.HtManualMockConfig;

import java.util.concurrent.CompletableFuture;

/**
 * Annotated application code that the agent instruments in AnnotationInterceptorsTest.
 */
public class OrderService {

    /**
     * The identifier is price: followed by the first argument, so price and listPrice with the
     * same item share an identifier.
     */
    public static class PriceMock implements HtManualMockConfig {
        @Override
        public String generateIdentifier(Object... args) {
            return "price:" + args[0];
        }

        @Override
        public EnumManager.FunctionTypeEnum getFunctionType() {
            return EnumManager.FunctionTypeEnum.SYNC;
        }
    }

    /**
     * Inherits the identifier rule and changes only the function type.
     */
    public static class LaterPriceMock extends PriceMock {
        @Override
        public EnumManager.FunctionTypeEnum getFunctionType() {
            return EnumManager.FunctionTypeEnum.ASYNC;
        }
    }

    @HtManualMock(configClass = LaterPriceMock.class)
    public CompletableFuture<Integer> priceLater(String item) {
        return CompletableFuture.completedFuture(item.length() * 100);
    }

    @HtManualMock(configClass = PriceMock.class)
    public Integer price(String item) {
        // Throws before the tag is added, so a thrown call's mock carries no tag.
        if (item.isEmpty()) {
            throw new IllegalStateException("no item");
        }
        // Runs while price's own mock is open, so the tag goes to that mock rather than to the
        // request.
        TornetiaAgent.addTag("source", "catalog", EnumManager.TagType.LABEL);
        return item.length() * 100;
    }

    @HtManualMock(configClass = PriceMock.class)
    public static Integer listPrice(String item) {
        return item.length() * 10;
    }

    @HtSkipInstrumentation(EnumManager.InstrumentationName.MANUAL_MOCK)
    public Integer priceWithoutMocks(String item) {
        // The inner call to price is still intercepted; the annotation here keeps it from being
        // recorded as a manual mock.
        return price(item);
    }

    @HtUnmock
    public Integer priceUnmocked(String item) {
        // Kept as a root case only when recording; under @HtUnmock both it and price's mock are
        // dropped.
        TornetiaAgent.addRootCase("unmocked", item);
        return price(item);
    }
}
