/*
 * Stores java.sql.Time as its millisecond value in LLong's 8-byte encoding, so time bytes and long
 * bytes share one layout and one null value. Incoming values that are not already of this type or
 * LUnsignedTime pass through LLong's conversion and are wrapped as new Time objects. Castability
 * is whatever LDate allows.
 */
package com.alibaba.lindorm.client.core.types;

import com.alibaba.lindorm.client.core.utils.DataGenerator;
import com.alibaba.lindorm.client.core.utils.DataTypeUtils;
import com.alibaba.lindorm.client.exception.IllegalDataException;
import com.alibaba.lindorm.client.schema.DataType;
import com.alibaba.lindorm.client.schema.SortOrder;

import java.sql.Time;

public class LTime extends LDataType<Time> {

    public static final LTime INSTANCE = new LTime();

    private LTime() {
        super(DataType.TIME, Time.class);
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
        return LDate.INSTANCE.isCastableTo(targetType);
    }

    @Override
    public byte[] toBytes(Object value) throws IllegalDataException {
        return toBytes(value, SortOrder.getDefault());
    }

    @Override
    public byte[] toBytes(Object value, SortOrder sortOrder) throws IllegalDataException {
        long v = ((Time) value).getTime();
        // Only getTime() is kept: the millisecond count since the epoch goes through LLong with
        // the same sort order.
        return LLong.INSTANCE.toBytes(v, sortOrder);
    }

    @Override
    public Object toObject(Object value, LDataType actualType) throws IllegalDataException {
        if (value == null) {
            return null;
        }
        // Values whose actual type is this type or LUnsignedTime are returned unchanged, with no
        // sign or range check.
        if (DataTypeUtils.equalsAny(actualType, INSTANCE, LUnsignedTime.INSTANCE)) {
            return value;
        }
        long v;
        try {
            v = (Long) LLong.INSTANCE.toObject(value, actualType);
        } catch (IllegalDataException t) {
            throw new IllegalDataException(actualType.getClientType(), value, clientType);
        }

        return new Time(v);
    }

    @Override
    public Object toObject(byte[] value) throws IllegalDataException {
        return toObject(value, 0, value.length, SortOrder.getDefault());
    }

    @Override
    public Object toObject(byte[] value, int offset, int length, SortOrder sortOrder) throws IllegalDataException {
        long v;
        try {
            // Decoding is delegated to LLong, and an IllegalDataException from it is rewrapped
            // with this message while keeping the cause.
            v = (long) LLong.INSTANCE.toObject(value, offset, length, sortOrder);
        } catch (IllegalDataException e) {
            throw new IllegalDataException("Cannot convert byte[] to Date, because it's not a long value", e);
        }
        return new Time(v);
    }

    @Override
    public byte[] getNullValue() {
        // The long null value fits because the stored bytes are a long.
        return DataTypeUtils.ZERO_LONG_ARRAY;
    }

    @Override
    public Time randomData(DataGenerator dataGenerator) {
        // The non-negative int is taken as milliseconds, so random times fall within about the
        // first 24.8 days after the epoch.
        return new Time(dataGenerator.getRandom().nextInt(Integer.MAX_VALUE));
    }

}
