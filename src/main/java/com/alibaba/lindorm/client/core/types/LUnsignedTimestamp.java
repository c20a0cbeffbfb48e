/*
 * Uses the same 12-byte layout as LTimestamp, milliseconds then sub-millisecond nanos, but writes
 * and reads the millisecond part as an unsigned long. Negative milliseconds are refused on both
 * the conversion path and the decode path. Values from LTimestamp are accepted after a sign check;
 * other types go through LLong, are sign-checked, and are wrapped in a new Timestamp. Random data
 * is borrowed from LTimestamp.
 */
package com.alibaba.lindorm.client.core.types;

import com.alibaba.lindorm.client.core.utils.DataGenerator;
import com.alibaba.lindorm.client.core.utils.DataTypeUtils;
import com.alibaba.lindorm.client.exception.IllegalDataException;
import com.alibaba.lindorm.client.schema.DataType;
import com.alibaba.lindorm.client.schema.SortOrder;

import java.sql.Timestamp;

public class LUnsignedTimestamp extends LDataType<Timestamp> {
    public static final LUnsignedTimestamp INSTANCE = new LUnsignedTimestamp();

    private LUnsignedTimestamp() {
        super(DataType.UNSIGNED_TIMESTAMP, Timestamp.class);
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
        DataTypeUtils.encodeUnsignedLong(ts.getTime(), ret, 0, sortOrder);
        // only the sub-millisecond part of the nanos is stored
        DataTypeUtils.encodeUnsignedInt(ts.getNanos() % LTimestamp.MAX_NANO_VALUE, ret, 8, sortOrder);
        return ret;
    }

    @Override
    public Object toObject(Object value, LDataType actualType) throws IllegalDataException {
        if (value == null) {
            return null;
        }
        if (actualType == INSTANCE) {
            return value;
        }

        // A signed timestamp keeps its object, but it is refused when its millisecond value is
        // below zero, as for any time before the epoch.
        if (actualType == LTimestamp.INSTANCE) {
            long v = ((Timestamp) value).getTime();
            if (v < 0) {
                throw new IllegalDataException("Cannot set negative value to UNSIGNED_TIMESTAMP type, actual value=" + v);
            }
            return value;
        }

        long v;
        try {
            v = (Long) LLong.INSTANCE.toObject(value, actualType);
        } catch (IllegalDataException t) {
            throw new IllegalDataException(actualType.getClientType(), value, clientType);
        }

        // The same sign rule applies to values converted through LLong, so -1 fails while 0 yields
        // the epoch.
        if (v < 0) {
            throw new IllegalDataException("Cannot set negative value to UNSIGNED_TIMESTAMP type, actual value=" + v);
        }
        return new Timestamp(v);
    }

    @Override
    public Object toObject(byte[] value) throws IllegalDataException {
        return toObject(value, 0, value.length, SortOrder.getDefault());
    }

    @Override
    public Object toObject(byte[] value, int offset, int length, SortOrder sortOrder) throws IllegalDataException {
        long ms = DataTypeUtils.decodeUnsignedLong(value, offset, sortOrder);
        int nanos = DataTypeUtils.decodeUnsignedInt(value, offset + 8, sortOrder);
        // Java longs are signed, so a decoded value with its top bit set reads as negative and is
        // rejected here.
        if (ms < 0) {
            throw new IllegalDataException("Cannot set negative value to UNSIGNED_TIMESTAMP type, actual value=" + ms);
        }
        Timestamp ts = new Timestamp(ms);
        // Nanos are restored as in LTimestamp: they are added to the sub-second part the
        // millisecond constructor already set, unless the stored value is a million or more.
        if (nanos < LTimestamp.MAX_NANO_VALUE) {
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
        // LTimestamp's random milliseconds come from a non-negative nextInt, so they meet this
        // type's sign rule.
        return LTimestamp.INSTANCE.randomData(dataGenerator);
    }
}
