package com.alibaba.lindorm.client.exception;

import com.alibaba.lindorm.client.schema.DataType;

/**
 * Thrown when a value cannot be encoded or decoded as the type of its column. Not retried.
 */
public class IllegalDataException extends DoNotRetryIOException {

    private static final long serialVersionUID = -2962485873497465113L;

    public IllegalDataException(String message) {
        super(message);
    }

    public IllegalDataException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * @param actualType the type the value was given as
     * @param value the value
     * @param expectedType the type of the column
     */
    public IllegalDataException(DataType actualType, Object value, DataType expectedType) {
        super("Cannot convert value " + value + " of type " + actualType + " to type " + expectedType);
    }
}
