/*
 * Encodes java.sql.Timestamp in 12 bytes: a signed 8-byte millisecond count, followed by a 4-byte
 * unsigned count of the nanoseconds below one millisecond, both in the requested sort order.
 * Decoding rebuilds the timestamp from the milliseconds and adds the stored nanos back, so
 * nanosecond precision survives a round trip. Inputs of other types are converted through LLong
 * and treated as milliseconds.
 */
package com.alibaba.lindorm.client.core.types;

import com.alibaba.lindorm.client.core.utils.DataGenerator;
import com.alibaba.lindorm.client.core.utils.DataTypeUtils;
import com.alibaba.lindorm.client.exception.IllegalDataException;
import com.alibaba.lindorm.client.schema.DataType;
import com.alibaba.lindorm.client.schema.SortOrder;

import java.sql.Timestamp;

public class LTimestamp extends LDataType<Timestamp> {

    /**
     * This is the divisor that splits nanos into whole milliseconds, which getTime() already
     * carries, and the remainder that is written to bytes 8 to 11.
     */
    public static final int MAX_NANO_VALUE = 1000000;
    public static final LTimestamp INSTANCE = new LTimestamp();

    private LTimestamp() {
        super(DataType.TIMESTAMP, Timestamp.class);
    }

    @Override
    public int getByteSize() {
        return 12;
    }

    @Override
    public boolean isFixedWidth() {
        return true;
    }

    @Override
    public boolean isCastableTo(LDataType targetType) {
        return targetType == INSTANCE;
    }

    @Override
    public byte[] toBytes(Object value) throws IllegalDataException {
        return toBytes(value, SortOrder.getDefault());
    }

    @Override
    public byte[] toBytes(Object value, SortOrder sortOrder) throws IllegalDataException {
        Timestamp ts = (Timestamp) value;

        byte[] ret = new byte[getByteSize()];
        DataTypeUtils.encodeLong(ts.getTime(), ret, 0, sortOrder);
        // only the sub-millisecond part of the nanos is stored
        DataTypeUtils.encodeUnsignedInt(ts.getNanos() % MAX_NANO_VALUE, ret, 8, sortOrder);
        return ret;
    }

    @Override
    public Object toObject(Object value, LDataType actualType) throws IllegalDataException {
        if (value == null) {
            return null;
        }
        // Values of either timestamp type are returned unchanged.
        if (DataTypeUtils.equalsAny(actualType, INSTANCE, LUnsignedTimestamp.INSTANCE)) {
            return value;
        }
        long v;
        try {
            v = (Long) LLong.INSTANCE.toObject(value, actualType);
        } catch (IllegalDataException t) {
            throw new IllegalDataException(actualType.getClientType(), value, clientType);
        }
        return new Timestamp(v);
    }

    @Override
    public Object toObject(byte[] value) throws IllegalDataException {
        return toObject(value, 0, value.length, SortOrder.getDefault());
    }

    @Override
    public Object toObject(byte[] value, int offset, int length, SortOrder sortOrder) throws IllegalDataException {
        long ms = DataTypeUtils.decodeLong(value, offset, sortOrder);
        int nanos = DataTypeUtils.decodeUnsignedInt(value, offset + 8, sortOrder);
        Timestamp ts = new Timestamp(ms);
        // For example, getTime() 1500 with nanos 500123456 stores 123456; new Timestamp(1500)
        // already has nanos 500000000, and adding 123456 restores 500123456. A stored value of a
        // million or more replaces the nanos outright.
        if (nanos < MAX_NANO_VALUE) {
            ts.setNanos(ts.getNanos() + nanos);
        } else {
            ts.setNanos(nanos);
        }
        return ts;
    }

    @Override
    public byte[] getNullValue() {
        return DataTypeUtils.ZERO_TIMESTAMP_ARRAY;
    }

    @Override
    public Timestamp randomData(DataGenerator dataGenerator) {
        // The non-negative int is taken as milliseconds, so the sub-millisecond part is always
        // zero.
        return new Timestamp(dataGenerator.getRandom().nextInt(Integer.MAX_VALUE));
    }

}
