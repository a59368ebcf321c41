package com.example;

import tornetia.javaagent.bootstrap.EnumManager;
import tornetia.javaagent.bootstrap.annotation.HtManualMock;
import tornetia.javaagent.bootstrap.annotation.HtUnmock;
import tornetia.javaagent.bootstrap.htinterface.HtManualMockConfig;

import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stands for a call to another system: its answer changes from run to run, so a replay shows the
 * recorded one.
 */
public class QuoteService {
    private final AtomicInteger visits = new AtomicInteger();

    public static class QuoteMockConfig implements HtManualMockConfig {
        @Override
        public String generateIdentifier(Object... args) {
            return "quote:" + args[0];
        }

        @Override
        public EnumManager.FunctionTypeEnum getFunctionType() {
            return EnumManager.FunctionTypeEnum.SYNC;
        }
    }

    @HtManualMock(configClass = QuoteMockConfig.class)
    public String quoteFor(String name) {
        int luckyNumber = ThreadLocalRandom.current().nextInt(1_000_000);
        if (name.isEmpty()) {
            throw new IllegalArgumentException("no quote without a name (" + luckyNumber + ")");
        }
        return "lucky number " + luckyNumber;
    }

    /**
     * Always runs live, in RECORD and in REPLAY alike.
     */
    @HtUnmock
    public int countVisit() {
        return visits.incrementAndGet();
    }
}
