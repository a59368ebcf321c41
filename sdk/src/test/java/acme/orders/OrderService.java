package acme.orders;

import tornetia.javaagent.TornetiaAgent;
import tornetia.javaagent.bootstrap.EnumManager;
import tornetia.javaagent.bootstrap.annotation.HtManualMock;
import tornetia.javaagent.bootstrap.annotation.HtSkipInstrumentation;
import tornetia.javaagent.bootstrap.annotation.HtUnmock;
import tornetia.javaagent.bootstrap.htinterface.HtManualMockConfig;

/**
 * Annotated application code that the agent instruments in AnnotationInterceptorsTest.
 */
public class OrderService {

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

    @HtManualMock(configClass = PriceMock.class)
    public Integer price(String item) {
        if (item.isEmpty()) {
            throw new IllegalStateException("no item");
        }
        TornetiaAgent.addTag("source", "catalog", EnumManager.TagType.LABEL);
        return item.length() * 100;
    }

    @HtSkipInstrumentation(EnumManager.InstrumentationName.MANUAL_MOCK)
    public Integer priceWithoutMocks(String item) {
        return price(item);
    }

    @HtUnmock
    public Integer priceUnmocked(String item) {
        TornetiaAgent.addRootCase("unmocked", item);
        return price(item);
    }
}
