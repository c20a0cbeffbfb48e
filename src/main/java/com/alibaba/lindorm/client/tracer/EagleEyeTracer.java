/*
 * Traces client operations by recording a start context and logging one summary line at the end.
 * Synchronous calls keep the context in a per-thread slot of this tracer instance, so start and
 * end must run on the same thread. Asynchronous calls get the context back as an opaque object and
 * must pass it to the matching end call. Both paths meet in end, which builds the line and logs it
 * at info on success and at warn on failure.
 */
package com.alibaba.lindorm.client.tracer;

import com.alibaba.lindorm.client.core.ipc.OperationContext;
import com.alibaba.lindorm.client.core.ipc.RetryingCaller;

import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The tracer turned on by "lindorm.client.eagleeye.enabled": it gives each operation a trace id and
 * logs one line when it ends, with the table, the operation type, the time taken, the outcome and
 * the caller's trace message.
 */
public class EagleEyeTracer implements Tracer {

    public static final Log                    LOG       = LogFactory.getLog(EagleEyeTracer.class);

    /**
     * Shared by all instances, so each new context takes the next counter value.
     */
    private static final AtomicLong            TRACE_IDS = new AtomicLong(0);

    /**
     * Holds at most one context per thread; a second startOperation on the same thread before an
     * end replaces the first.
     */
    private final ThreadLocal<TraceContext>    current   = new ThreadLocal<TraceContext>();

    /**
     * What is known about an operation between its start and its end.
     */
    public static class TraceContext {
        private final String                         traceId;
        private final String                         tableName;
        private final OperationContext.OperationType operationType;
        private final long                           startTime;

        TraceContext(String tableName, OperationContext.OperationType operationType) {
            // The id is the start time in millis as hex, a dash, then the counter; for example,
            // millis 1000 with counter 5 gives 3e8-5.
            this.traceId = Long.toHexString(System.currentTimeMillis()) + "-"
                           + TRACE_IDS.incrementAndGet();
            this.tableName = tableName;
            this.operationType = operationType;
            this.startTime = System.currentTimeMillis();
        }

        public String getTraceId() {
            return traceId;
        }

        public String getTableName() {
            return tableName;
        }

        public OperationContext.OperationType getOperationType() {
            return operationType;
        }

        public long getStartTime() {
            return startTime;
        }
    }

    @Override
    public void startOperation(String tableName, OperationContext.OperationType operationType) {
        current.set(new TraceContext(tableName, operationType));
    }

    @Override
    public void endOperationSuccessfully(String tableName, RetryingCaller caller) {
        TraceContext context = current.get();
        // The slot is cleared before logging, so the thread's next operation starts with an empty
        // slot.
        current.remove();
        end(context, tableName, caller, null);
    }

    @Override
    public void endOperationExceptionally(String tableName, RetryingCaller caller, Throwable t) {
        TraceContext context = current.get();
        current.remove();
        end(context, tableName, caller, t);
    }

    @Override
    public Object startOperationAsync(String tableName, OperationContext.OperationType operationType) {
        // Nothing is stored in the thread slot; the caller keeps this object and passes it to an
        // async end method, which may run on any thread.
        return new TraceContext(tableName, operationType);
    }

    @Override
    public void endOperationAsyncSuccessfully(Object context, String tableName, RetryingCaller caller) {
        // Any object that is not a TraceContext, null included, is logged as an end without a
        // known start.
        end(context instanceof TraceContext ? (TraceContext) context : null, tableName, caller, null);
    }

    @Override
    public void endOperationAsyncExceptionally(Object context, String tableName,
                                               RetryingCaller caller, Throwable t) {
        end(context instanceof TraceContext ? (TraceContext) context : null, tableName, caller, t);
    }

    /**
     * An end without a known start (for example a sync end on another thread) is logged without
     * trace id and time.
     */
    private void end(TraceContext context, String tableName, RetryingCaller caller, Throwable t) {
        StringBuilder sb = new StringBuilder("trace");
        if (context != null) {
            sb.append(" id=").append(context.getTraceId());
            sb.append(", operation=").append(context.getOperationType());
            // Elapsed wall-clock millis since the context was built. The table printed next is the
            // one passed to end, not the one given at start.
            sb.append(", time=").append(System.currentTimeMillis() - context.getStartTime()).append("ms");
        }
        sb.append(", table=").append(tableName);
        sb.append(", result=").append(t == null ? "success" : "error: " + t);
        if (caller != null) {
            sb.append(", caller=").append(caller.getTraceMessage());
        }
        if (t == null) {
            LOG.info(sb.toString());
        } else {
            LOG.warn(sb.toString());
        }
    }
}
