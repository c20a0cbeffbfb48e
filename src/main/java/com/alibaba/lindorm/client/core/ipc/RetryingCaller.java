/*
 * Runs an LServerCallable through connect then call, and on retryable failures tries again with a
 * growing pause, cycling through the IDCs. Each call builds a fresh OperationContext and installs
 * it as the thread's current context for its whole duration, so RpcClient.call caps each RPC
 * timeout to the time the operation has left. The previous context is put back afterwards. A
 * failure is translated, recorded in the context, and then rethrown, or marked as an error for
 * that server address in the connection's locator, or slept on before the next try. A success
 * clears the address's error mark. withRetriesAsync runs the same loop on the connection's
 * delay-retry pool.
 */
package com.alibaba.lindorm.client.core.ipc;

import com.alibaba.lindorm.client.AsyncCallback;
import com.alibaba.lindorm.client.LindormClientConstants;
import com.alibaba.lindorm.client.exception.ConnectionResetException;
import com.alibaba.lindorm.client.exception.DoNotRetryIOException;
import com.alibaba.lindorm.client.exception.LDRemoteException;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.UndeclaredThrowableException;
import java.net.ConnectException;
import java.util.Collections;
import java.util.List;

/**
 * Runs a call on a server, and tries again, on another server of the IDCs in turn, until it
 * succeeds, fails with a {@link DoNotRetryIOException}, runs out of tries or passes its deadline.
 * A remote error is turned back into the exception class that the server named.
 */
public class RetryingCaller<T> {

    private final LConnection connection;
    private final int         operationTimeout;
    private final String      doAsUser;
    private final String      idc;
    private final int         pause;
    private final int         maxRetries;
    private final long        createTs = System.currentTimeMillis();

    /**
     * Overwritten by each call, so getTraceMessage reports the latest operation. It is volatile so
     * that a reader on another thread sees it.
     */
    private volatile OperationContext context;

    /**
     * @param idc the only IDC to call, or null for the IDCs that the connection has available
     */
    public RetryingCaller(LConnection connection, int operationTimeout, String doAsUser, String idc) {
        this.connection = connection;
        this.operationTimeout = operationTimeout;
        this.doAsUser = doAsUser;
        this.idc = idc;
        this.pause = connection.getConfig().getInt(LindormClientConstants.RPC_PAUSE_TIME,
            LindormClientConstants.RPC_PAUSE_TIME_DEFAULT);
        this.maxRetries = connection.getConfig().getInt(LindormClientConstants.RETRIES_NUMBER,
            LindormClientConstants.RETRIES_NUMBER_DEFAULT);
    }

    public long getCreateTs() {
        return createTs;
    }

    public String getTraceMessage() {
        OperationContext c = context;
        return c == null ? "" : c.toString();
    }

    public <R> R withRetries(LServerCallable<R> callable) throws IOException {
        return call(callable, true);
    }

    public <R> R withoutRetries(LServerCallable<R> callable) throws IOException {
        return call(callable, false);
    }

    /**
     * Runs {@link #withRetries} on the connection's pool, and hands its result to the callback.
     */
    public <R> void withRetriesAsync(final LServerCallable<R> callable, final AsyncCallback<R> callback) {
        connection.getDelayRetryPool().execute(new Runnable() {
            @Override
            public void run() {
                R result;
                try {
                    // onComplete is called outside the try, so an exception thrown by the callback
                    // itself is not fed back into onError.
                    result = call(callable, true);
                } catch (Throwable t) {
                    callback.onError(t);
                    return;
                }
                callback.onComplete(result);
            }
        });
    }

    private <R> R call(LServerCallable<R> callable, boolean retry) throws IOException {
        OperationContext ctx = new OperationContext(callable.getOperationType(), operationTimeout, doAsUser);
        this.context = ctx;
        // The previous context is saved so that a nested call restores the outer operation's
        // context in finally.
        OperationContext previous = OperationContext.curOperationContext.get();
        OperationContext.curOperationContext.set(ctx);
        try {
            List<String> idcs = idc != null ? Collections.singletonList(idc) : connection.getAvailableIDCs();
            for (int tries = 0;; tries++) {
                // Round robin over the IDCs: with [a, b], tries 0, 1 and 2 go to a, b and a. An
                // empty list passes a null IDC.
                String targetIdc = idcs.isEmpty() ? null : idcs.get(tries % idcs.size());
                long start = System.currentTimeMillis();
                try {
                    // The last argument is true only on the first try.
                    callable.connect(connection, targetIdc, tries == 0);
                    R result = callable.call();
                    // Only reached on success, so the address's error mark is cleared once it
                    // answers again.
                    connection.getLdServerLocator().cleanErrorLocation(callable.getAddress());
                    return result;
                } catch (Throwable t) {
                    Throwable e = translate(t);
                    long now = System.currentTimeMillis();
                    ctx.markOperationPoint(now - start, OperationContext.OperationPointType.SEND_CALL,
                        callable.getAddress(), e.toString());
                    // Non-IO failures, such as runtime exceptions, are wrapped and never retried.
                    if (!(e instanceof IOException)) {
                        throw new IOException(e);
                    }
                    if (e instanceof DoNotRetryIOException || !retry) {
                        throw (IOException) e;
                    }
                    // Only connection resets and refused connects mark the address. Other
                    // IOExceptions are retried without marking it.
                    if (isConnectionError(e)) {
                        connection.getLdServerLocator().markLocationError(callable.getAddress());
                    }
                    long remaining = ctx.getRemainingTime(now);
                    // The loop makes at most maxRetries + 1 tries. It also stops when the time
                    // left cannot cover even one pause: with pause 100 and 80 ms left, the
                    // operation-timeout exception is thrown at once.
                    if (tries >= maxRetries || remaining <= pause) {
                        throw ctx.getOperationTimeoutException(now, e.toString(), e);
                    }
                    // The back-off grows linearly and is capped by the time left. With pause 100,
                    // tries 2 sleeps 300 ms, or less if less time remains.
                    Thread.sleep(Math.min(remaining, (long) pause * (tries + 1)));
                }
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag that sleep cleared, so callers further up can still see
            // it.
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while calling the server", e);
        } finally {
            OperationContext.curOperationContext.set(previous);
        }
    }

    private static boolean isConnectionError(Throwable e) {
        return e instanceof ConnectionResetException || e instanceof ConnectException;
    }

    /**
     * The exception that the call really ended with: reflection wrappers are taken off, and a
     * remote exception becomes the class it names.
     */
    static Throwable translate(Throwable t) {
        // Peels nested proxy and reflection wrappers one at a time, stopping at a wrapper with no
        // cause.
        while ((t instanceof UndeclaredThrowableException || t instanceof InvocationTargetException)
               && t.getCause() != null) {
            t = t.getCause();
        }
        if (t instanceof ConnectionResetException && t.getCause() instanceof LDRemoteException) {
            // the server refused the connection itself, as for a wrong password
            t = t.getCause();
        }
        if (t instanceof LDRemoteException) {
            return ((LDRemoteException) t).unwrapRemoteException();
        }
        return t;
    }
}
