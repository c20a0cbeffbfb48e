package com.alibaba.lindorm.client.core.metrics;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Counts the requests that may be silenced (answered with an empty result instead of an error):
 * all of them, the failed ones and the failed ones that were silenced.
 */
public class PassiveMetrics {

    private final AtomicLong requests         = new AtomicLong();
    private final AtomicLong errors           = new AtomicLong();
    private final AtomicLong silencedErrors   = new AtomicLong();

    public void onSilenceRequest(boolean hasError, boolean silenceError) {
        requests.incrementAndGet();
        if (hasError) {
            errors.incrementAndGet();
        }
        if (silenceError) {
            silencedErrors.incrementAndGet();
        }
    }

    public long getRequests() {
        return requests.get();
    }

    public long getErrors() {
        return errors.get();
    }

    public long getSilencedErrors() {
        return silencedErrors.get();
    }

    @Override
    public String toString() {
        return "PassiveMetrics{requests=" + requests + ", errors=" + errors + ", silencedErrors="
               + silencedErrors + "}";
    }
}
