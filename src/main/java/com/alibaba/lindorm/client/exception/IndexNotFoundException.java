package com.alibaba.lindorm.client.exception;

/**
 * Thrown when an index does not exist. Not retried.
 */
public class IndexNotFoundException extends DoNotRetryIOException {

    private static final long serialVersionUID = -5817530149721467360L;

    public IndexNotFoundException(String message) {
        super(message);
    }
}
