package com.alibaba.lindorm.client.tracer;

import com.alibaba.lindorm.client.core.ipc.OperationContext;
import com.alibaba.lindorm.client.core.ipc.RetryingCaller;

/**
 * Hooks called around each operation a service sends. A synchronous operation is started and
 * ended on the same thread; an asynchronous one carries the context returned by
 * {@link #startOperationAsync} to the thread that ends it.
 */
public interface Tracer {

    void startOperation(String tableName, OperationContext.OperationType operationType);

    void endOperationSuccessfully(String tableName, RetryingCaller caller);

    void endOperationExceptionally(String tableName, RetryingCaller caller, Throwable t);

    /**
     * Returns the context to pass to the matching end call; may be null.
     */
    Object startOperationAsync(String tableName, OperationContext.OperationType operationType);

    void endOperationAsyncSuccessfully(Object context, String tableName, RetryingCaller caller);

    void endOperationAsyncExceptionally(Object context, String tableName, RetryingCaller caller,
                                        Throwable t);
}
