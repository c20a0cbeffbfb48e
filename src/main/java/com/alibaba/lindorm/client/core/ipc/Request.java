/*
 * Carries one RPC call from creation to result, holding the invocation, the callback, the timeout
 * and the timing figures that toString reports. The constructor captures the operation type from
 * the thread's current OperationContext, and isRead and isWrite answer from it. A caller sets the
 * id, calls enqueueTimeout to schedule a timer task against the connection, and then sends the
 * request. Whichever of response, error or timeout reaches callback first wins: the done flag
 * drops every later result, and the first result cancels the pending timer. The result runs on the
 * RpcClient's callback pool or on the delivering thread, as the AsyncCallback chooses.
 */
package com.alibaba.lindorm.client.core.ipc;

import com.alibaba.lindorm.client.AsyncCallback;

import io.netty.util.Timeout;
import io.netty.util.Timer;
import io.netty.util.TimerTask;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * One call on its way to a server and back: the invocation, the options that travel with it, and
 * the callback that gets its result exactly once, from the response, an error or the timeout.
 */
public class Request {

    private final RpcClient                      rpcClient;
    private final Invocation                     invocation;
    private final AsyncCallback<Object>          callback;
    private final int                            timeout;
    private final RpcOptionalParams              optionalParams = new RpcOptionalParams();
    private final OperationContext.OperationType operationType;
    /**
     * Flipped once by callback, so a response that arrives after the timeout has already failed
     * the request is dropped, and the reverse also holds.
     */
    private final AtomicBoolean                  done           = new AtomicBoolean(false);

    /**
     * -1 means no id has been set; the timeout task treats that case specially.
     */
    private volatile int     id = -1;
    private volatile Timeout timeoutTask;
    /**
     * Taken at construction; setWaitTime measures from here.
     */
    private long             createTime     = System.currentTimeMillis();
    private long             waitTime;
    private long             clientSendTime;
    private long             serverReceiveTimestamp;
    /**
     * Stays -1 in toString until setServerExecutionTime is called.
     */
    private int              serverExecutionTime = -1;

    @SuppressWarnings("unchecked")
    public Request(RpcClient rpcClient, Invocation invocation, AsyncCallback<?> callback, int timeout) {
        this.rpcClient = rpcClient;
        this.invocation = invocation;
        this.callback = (AsyncCallback<Object>) callback;
        this.timeout = timeout;
        // Read on the thread that builds the request. With no context both isRead and isWrite
        // return false.
        OperationContext context = OperationContext.curOperationContext.get();
        this.operationType = context == null ? null : context.getOperationType();
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Invocation getInvocation() {
        return invocation;
    }

    public RpcOptionalParams getOptionalParams() {
        return optionalParams;
    }

    public boolean isRead() {
        return operationType != null && OperationContext.isUserReadOperation(operationType);
    }

    public boolean isWrite() {
        return operationType != null && OperationContext.isUserWriteOperation(operationType);
    }

    public void setWaitTime() {
        // For example, a request created at 1000 ms that gets here at 1030 ms has a waitTime of
        // 30.
        this.waitTime = System.currentTimeMillis() - createTime;
    }

    public void setClientSendTime(long clientSendTime) {
        this.clientSendTime = clientSendTime;
    }

    public void setServerReceiveTimestamp(long serverReceiveTimestamp) {
        this.serverReceiveTimestamp = serverReceiveTimestamp;
    }

    public void setServerExecutionTime(int serverExecutionTime) {
        this.serverExecutionTime = serverExecutionTime;
    }

    /**
     * Fails the request with a timeout unless a result arrives within its timeout.
     */
    public void enqueueTimeout(final Connection connection, Timer timer) {
        timeoutTask = timer.newTimeout(new TimerTask() {
            @Override
            public void run(Timeout t) {
                // When no id was set, the request is failed directly. Otherwise it is failed only
                // when connection.removeRpc returns non-null. In either case a result that already
                // arrived still stops the timeout at the done flag.
                if (id == -1 || connection.removeRpc(Request.this) != null) {
                    callback(new IOException("Call " + invocation + " to " + connection.toSimpleString()
                                             + " timed out after " + timeout + " ms"));
                }
            }
        }, timeout, TimeUnit.MILLISECONDS);
    }

    /**
     * Hands the result, or the Throwable that ended the call, to the callback; only the first
     * result counts.
     */
    public void callback(final Object result) {
        // compareAndSet lets exactly one caller through even when a response and the timer fire on
        // different threads at once.
        if (!done.compareAndSet(false, true)) {
            return;
        }
        // The volatile field is read into a local once. It is still null if callback runs before
        // enqueueTimeout; the timer that is scheduled later then finds done set and does nothing.
        Timeout task = timeoutTask;
        if (task != null) {
            task.cancel();
        }
        Runnable run = new Runnable() {
            @Override
            public void run() {
                if (result instanceof Throwable) {
                    callback.onError((Throwable) result);
                } else {
                    callback.onComplete(result);
                }
            }
        };
        // RpcClient's BlockingCallback answers false, so synchronous calls complete on the thread
        // that delivers the result.
        if (callback.shouldProcessResultInPool()) {
            rpcClient.getCallbackPool().execute(run);
        } else {
            run.run();
        }
    }

    @Override
    public String toString() {
        return "Request{id=" + id + ", " + invocation + ", timeout=" + timeout + ", waitTime=" + waitTime
               + ", sentAt=" + clientSendTime + ", serverReceivedAt=" + serverReceiveTimestamp
               + ", serverExecutionTime=" + serverExecutionTime + "}";
    }
}
