package com.alibaba.lindorm.client.exception;

/**
 * Thrown when a request does not fit the schema of its table. Not retried.
 */
public class SchemaMismatchException extends DoNotRetryIOException {

    private static final long serialVersionUID = -7271658094381541213L;

    public SchemaMismatchException(String message) {
        super(message);
    }
}
