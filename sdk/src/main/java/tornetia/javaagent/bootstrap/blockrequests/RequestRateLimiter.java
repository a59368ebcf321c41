package tornetia.javaagent.bootstrap.blockrequests;

import java.util.concurrent.atomic.AtomicLong;

public class RequestRateLimiter {
    private static final long MAX_RPM;
    private static final long CAPACITY;
    private static final AtomicLong lastRefillTime = new AtomicLong(System.currentTimeMillis());
    private static final AtomicLong currentTokens = new AtomicLong(0);

    static {
        // A missing or non-numeric HT_MAX_RPM falls back to 30 requests per minute.
        String rpmEnv = System.getenv("HT_MAX_RPM");
        long rpm = 30; // Default
        if (rpmEnv != null) {
            try {
                rpm = Long.parseLong(rpmEnv);
            } catch (NumberFormatException ignored) {}
        }
        MAX_RPM = rpm;
        // Capacity = MAX_RPM means we can burst up to 1 minute's worth of requests at once.
        CAPACITY = rpm;
        // The bucket starts full.
        currentTokens.set(rpm);
    }

    public static boolean tryAcquire() {
        // A limit of zero or below blocks every request.
        if (MAX_RPM <= 0) return false;

        long now = System.currentTimeMillis();
        long last = lastRefillTime.get();

        long elapsed = now - last;
        if (elapsed > 0) {
            // tokensToAdd = elapsed * MAX_RPM / 60000
            // This handles floating point/integer division by calculating from total elapsed time.
            long tokensToAdd = (elapsed * MAX_RPM) / 60000;
            if (tokensToAdd > 0) {
                // How much time does it take to earn tokensToAdd?
                // timeToAdvance = (tokensToAdd * 60000) / MAX_RPM
                long timeToAdvance = (tokensToAdd * 60000) / MAX_RPM;
                // Only the thread that wins this swap adds the tokens, so an interval is never
                // credited twice.
                if (lastRefillTime.compareAndSet(last, last + timeToAdvance)) {
                    // Successfully updated lastRefillTime, now update currentTokens
                    long current, next;
                    do {
                        current = currentTokens.get();
                        // Tokens are capped at CAPACITY.
                        next = Math.min(CAPACITY, current + tokensToAdd);
                    } while (!currentTokens.compareAndSet(current, next));
                }
            }
        }

        // Try to consume a token
        long current;
        do {
            current = currentTokens.get();
            // An empty bucket refuses without waiting.
            if (current <= 0) {
                return false;
            }
        } while (!currentTokens.compareAndSet(current, current - 1));

        return true;
    }
}
