package com.alibaba.lindorm.client;

/**
 * Callers subclass this and receive exactly one of onComplete or onError for each operation.
 */
public abstract class AsyncCallback<T> {
    /** The callee has completed the operation. */
    public abstract void onComplete(T operation);

    /** The callee has encountered an error. */
    public abstract void onError(Throwable t);

    /** If false, the callback is never called from a user thread pool. */
    public boolean shouldProcessResultInPool() { return true; }

    /** Whether the operation is being retried. */
    public boolean isRetrying() {
        // Subclasses override this to report a retry in progress.
        return false;
    }

    /**
     * Defaults to true; subclasses may override to return false.
     */
    public boolean isBlockable() {
        return true;
    }
}
