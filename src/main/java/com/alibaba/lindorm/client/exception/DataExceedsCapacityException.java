package com.alibaba.lindorm.client.exception;

import com.alibaba.lindorm.client.schema.DataType;

/**
 * Thrown when an encoded value is longer than the maximum length of its fixed-width column.
 */
public class DataExceedsCapacityException extends IllegalDataException {

    private static final long serialVersionUID = 4514468745393471537L;

    public DataExceedsCapacityException(String message) {
        super(message);
    }

    /**
     * @param type the type of the column
     * @param maxLength the maximum length of the column, in bytes
     * @param actualLength the length of the encoded value, in bytes
     */
    public DataExceedsCapacityException(DataType type, Integer maxLength, int actualLength) {
        super("The value of type " + type + " has " + actualLength
              + " bytes, which exceeds the maximum length " + maxLength);
    }
}
