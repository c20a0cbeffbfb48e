/*
 * Maps java.sql.Time to and from the UNSIGNED_LONG byte form through one shared instance. Writing
 * reads the epoch milliseconds and hands them to LUnsignedLong, which refuses a negative count.
 * Reading bytes decodes through LUnsignedLong and wraps the result in a new Time. Values of other
 * client types are widened by LLong's conversion and then sign-checked.
 */
package com.alibaba.lindorm.client.core.types;

import com.alibaba.lindorm.client.core.utils.DataGenerator;
import com.alibaba.lindorm.client.core.utils.DataTypeUtils;
import com.alibaba.lindorm.client.exception.IllegalDataException;
import com.alibaba.lindorm.client.schema.DataType;
import com.alibaba.lindorm.client.schema.SortOrder;

import java.sql.Time;

/**
 * TIME stored as its epoch milliseconds in the UNSIGNED_LONG encoding; times before the epoch
 * are refused.
 */
public class LUnsignedTime extends LDataType<Time> {
    public static final LUnsignedTime INSTANCE = new LUnsignedTime();

    private LUnsignedTime() {
        super(DataType.UNSIGNED_TIME, Time.class);
    }

    @Override
    public int getByteSize() {
        return 8;
    }

    @Override
    public boolean isFixedWidth() {
        return true;
    }

    @Override
    public boolean isCastableTo(LDataType targetType) {
        // Itself, and the targets TIME allows.
        return targetType == INSTANCE || LTime.INSTANCE.isCastableTo(targetType);
    }

    @Override
    public byte[] toBytes(Object value) throws IllegalDataException {
        return toBytes(value, SortOrder.getDefault());
    }

    @Override
    public byte[] toBytes(Object value, SortOrder sortOrder) throws IllegalDataException {
        // getTime gives epoch milliseconds, so a time one second before the epoch yields -1000,
        // which the encoder refuses.
        long v = ((Time) value).getTime();
        // refuses negative values
        return LUnsignedLong.INSTANCE.toBytes(v, sortOrder);
    }

    @Override
    public Object toObject(Object value, LDataType actualType) throws IllegalDataException {
        if (value == null) {
            return null;
        }
        // A value already of this type is returned as it is and skips the sign check below.
        if (actualType == INSTANCE) {
            return value;
        }
        long v;
        try {
            // Any source that LLong can read as a long is accepted; its failure is rethrown with
            // UNSIGNED_TIME's clientType as the target.
            v = (Long) LLong.INSTANCE.toObject(value, actualType);
        } catch (IllegalDataException t) {
            throw new IllegalDataException(actualType.getClientType(), value, clientType);
        }
        if (v < 0) {
            throw new IllegalDataException("Cannot set negative value to UNSIGNED_TIME type, actual value=" + v);
        }
        // a signed TIME keeps its own instance
        return actualType == LTime.INSTANCE ? value : new Time(v);
    }

    @Override
    public Object toObject(byte[] value) throws IllegalDataException {
        return toObject(value, 0, value.length, SortOrder.getDefault());
    }

    @Override
    public Object toObject(byte[] value, int offset, int length, SortOrder sortOrder) throws IllegalDataException {
        long v;
        try {
            // The length and sign checks come from LUnsignedLong; its failure is rethrown here
            // with the original exception as the cause.
            v = (Long) LUnsignedLong.INSTANCE.toObject(value, offset, length, sortOrder);
        } catch (IllegalDataException e) {
            throw new IllegalDataException("Cannot convert byte[] to Time, because it's not an unsigned long value", e);
        }
        // Each call builds a new Time from the decoded milliseconds.
        return new Time(v);
    }

    @Override
    public byte[] getNullValue() {
        // Uses the same null placeholder constant as UNSIGNED_LONG, since both share the
        // eight-byte encoding.
        return DataTypeUtils.ZERO_LONG_ARRAY;
    }

    @Override
    public Time randomData(DataGenerator dataGenerator) {
        return LTime.INSTANCE.randomData(dataGenerator);
    }
}
