package com.alibaba.lindorm.client.core.widecolumnservice;

/**
 * Bounds how many failed requests may be silenced: every request earns {@code ratio} of a credit,
 * every silenced failure spends a whole one, and at most {@code maxBuffered} credits are kept. In
 * the long run at most a {@code ratio} share of the requests is silenced, and no more than
 * {@code maxBuffered} failures in a row. A new limiter starts with no credit.
 */
public class SilenceRequestLimiter {

    private final double ratio;
    private final int    maxBuffered;
    private double       credits = 0;

    /**
     * @param ratio share of requests whose failure may be silenced, for example 0.01
     * @param maxBuffered most credits kept for a burst of failures
     */
    public SilenceRequestLimiter(double ratio, int maxBuffered) {
        this.ratio = ratio;
        this.maxBuffered = maxBuffered;
    }

    public double getRatio() {
        return ratio;
    }

    public int getMaxBuffered() {
        return maxBuffered;
    }

    /**
     * Called once for each request, whether it failed or not.
     */
    public synchronized void onRequest() {
        credits = Math.min(maxBuffered, credits + ratio);
    }

    /**
     * Called for a failed request: spends a credit if one is left.
     * 
     * @return true if the failure is to be silenced
     */
    public synchronized boolean shouldSilence() {
        if (credits >= 1) {
            credits -= 1;
            return true;
        }
        return false;
    }

    @Override
    public String toString() {
        return "SilenceRequestLimiter[ratio=" + ratio + ", maxBuffered=" + maxBuffered + "]";
    }
}
