package com.alibaba.lindorm.client.exception;

/**
 * Thrown when an operation runs out of its time budget; the retries are over, so it is not retried.
 */
public class OperationTimeoutException extends DoNotRetryIOException {

    private static final long serialVersionUID = 6205962853712085671L;

    public OperationTimeoutException(String message) {
        super(message);
    }

    public OperationTimeoutException(String message, Throwable cause) {
        super(message, cause);
    }
}
