package com.alibaba.lindorm.client.exception;

/**
 * Thrown when a table does not exist. Not retried; callers drop the table from their meta cache.
 */
public class TableNotFoundException extends DoNotRetryIOException {

    private static final long serialVersionUID = 8390173647290216512L;

    public TableNotFoundException(String message) {
        super(message);
    }
}
