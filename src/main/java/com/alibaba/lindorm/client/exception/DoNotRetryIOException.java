package com.alibaba.lindorm.client.exception;

/**
 * A failure that retrying cannot fix, so the retrying callers give up at once.
 */
public class DoNotRetryIOException extends LindormException {

    private static final long serialVersionUID = 1197446454511704139L;

    public DoNotRetryIOException() {
        super();
    }

    public DoNotRetryIOException(String message) {
        super(message);
    }

    public DoNotRetryIOException(String message, Throwable cause) {
        super(message, cause);
    }
}
