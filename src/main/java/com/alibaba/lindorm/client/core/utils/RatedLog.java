/*
 * Wraps a commons-logging Log so that calls at every level share one message quota per time
 * window. Each trace-to-fatal method asks isLoggable and forwards to the delegate only when the
 * quota allows, while the isXxxEnabled checks pass straight through. The window state is a
 * volatile end time plus an atomic counter, both reset by the first call after the window expires.
 */
package com.alibaba.lindorm.client.core.utils;

import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.logging.Log;

/**
 * A rate-limiting facade around a {@link Log} implementation. Messages are logged up to
 * a configurable rate per time slice, across all logging statements using that facade.
 */
public class RatedLog implements Log {
    /**
     * 3-second window; with the two-argument constructor, maxRate 10 gives 10 * (3000 / 1000) = 30
     * messages per window.
     */
    private static final long DEFAULT_TIME_SLICE = 3000L;

    private final Log         log;
    private final long        timeSlice;
    /**
     * -1 makes the very first call open a window, since any current time exceeds it.
     */
    private volatile long     sliceEndTime       = -1L;
    private long              maxMessagesPerSlice;
    private AtomicInteger     messageCount       = new AtomicInteger(0);

    /**
     * Constructs a rated log which logs messages up to {@code maxRate} per second.
     */
    public RatedLog(Log log, int maxRate) {
        this(log, maxRate, DEFAULT_TIME_SLICE);
    }

    /**
     * Constructs a rated log which logs messages up to <code>maxRate * (timeSlice / 1000)</code>
     * per time slice. Specify timeSlice in ms.
     */
    public RatedLog(Log log, int maxRate, long timeSlice) {
        this.timeSlice = timeSlice;
        // Integer division: timeSlice 2500 gives 2, so maxRate 10 allows 20; any timeSlice under
        // 1000 gives 0, leaving only the message that opens each window.
        this.maxMessagesPerSlice = maxRate * (timeSlice / 1000L);
        this.log = log;
    }

    /**
     * Level checks are not rate-limited and do not count against the quota.
     */
    @Override
    public boolean isDebugEnabled() {
        return log.isDebugEnabled();
    }

    @Override
    public boolean isErrorEnabled() {
        return log.isErrorEnabled();
    }

    @Override
    public boolean isFatalEnabled() {
        return log.isFatalEnabled();
    }

    @Override
    public boolean isInfoEnabled() {
        return log.isInfoEnabled();
    }

    @Override
    public boolean isTraceEnabled() {
        return log.isTraceEnabled();
    }

    @Override
    public boolean isWarnEnabled() {
        return log.isWarnEnabled();
    }

    @Override
    public void trace(Object message) {
        // The quota is taken before the delegate's level is consulted, so a call the delegate
        // drops still uses up a slot shared with all other levels.
        if (isLoggable()) {
            log.trace(message);
        }
    }

    @Override
    public void trace(Object message, Throwable t) {
        if (isLoggable()) {
            log.trace(message, t);
        }
    }

    @Override
    public void debug(Object message) {
        if (isLoggable()) {
            log.debug(message);
        }
    }

    @Override
    public void debug(Object message, Throwable t) {
        if (isLoggable()) {
            log.debug(message, t);
        }
    }

    @Override
    public void info(Object message) {
        if (isLoggable()) {
            log.info(message);
        }
    }

    @Override
    public void info(Object message, Throwable t) {
        if (isLoggable()) {
            log.info(message, t);
        }
    }

    @Override
    public void warn(Object message) {
        if (isLoggable()) {
            log.warn(message);
        }
    }

    @Override
    public void warn(Object message, Throwable t) {
        if (isLoggable()) {
            log.warn(message, t);
        }
    }

    @Override
    public void error(Object message) {
        if (isLoggable()) {
            log.error(message);
        }
    }

    @Override
    public void error(Object message, Throwable t) {
        if (isLoggable()) {
            log.error(message, t);
        }
    }

    @Override
    public void fatal(Object message) {
        if (isLoggable()) {
            log.fatal(message);
        }
    }

    @Override
    public void fatal(Object message, Throwable t) {
        if (isLoggable()) {
            log.fatal(message, t);
        }
    }

    public boolean isLoggable() {
        long now = System.currentTimeMillis();
        // Once the window has passed, this call opens a new one ending timeSlice ms later and
        // counts itself as message 1.
        if (now > sliceEndTime) {
            sliceEndTime = now + timeSlice;
            messageCount.set(1);
            return true;
        }
        // short-circuit unnecessary quantities of messages
        if (messageCount.incrementAndGet() <= maxMessagesPerSlice) {
            return true;
        }
        return false;
    }
}
