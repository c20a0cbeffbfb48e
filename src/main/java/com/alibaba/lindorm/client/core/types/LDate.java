/*
 * Maps java.sql.Date values to the DATE type by storing their epoch milliseconds through LLong, so
 * width, byte order and sort-order handling all follow LLong. Conversions from other types also go
 * through a long, and decoding rebuilds a Date from the decoded long.
 */
package com.alibaba.lindorm.client.core.types;

import com.alibaba.lindorm.client.core.utils.DataGenerator;
import com.alibaba.lindorm.client.core.utils.DataTypeUtils;
import com.alibaba.lindorm.client.exception.IllegalDataException;
import com.alibaba.lindorm.client.schema.DataType;
import com.alibaba.lindorm.client.schema.SortOrder;

import java.sql.Date;

public class LDate extends LDataType<Date> {
    public static final LDate INSTANCE = new LDate();

    private LDate() {
        super(DataType.DATE, Date.class);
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
        // DATE can be cast to DATE, to TIMESTAMP, or to any type that LONG can be cast to.
        if (DataTypeUtils.equalsAny(targetType, LDate.INSTANCE, LTimestamp.INSTANCE)) {
            return true;
        }
        if (LLong.INSTANCE.isCastableTo(targetType)) {
            return true;
        }
        return false;
    }

    @Override
    public byte[] toBytes(Object object) throws IllegalDataException {
        return toBytes(object, SortOrder.getDefault());
    }

    @Override
    public byte[] toBytes(Object object, SortOrder sortOrder) throws IllegalDataException {
        // Only the millisecond value is kept; any object that is not a Date fails the cast.
        long v = ((Date) object).getTime();
        return LLong.INSTANCE.toBytes(v, sortOrder);
    }

    @Override
    public Object toObject(Object object, LDataType type) throws IllegalDataException {
        if (object == null) {
            return null;
        } else if (DataTypeUtils.equalsAny(type, LDate.INSTANCE, LUnsignedDate.INSTANCE)) {
            return object;
        } else {
            // Any other type is read as a long of milliseconds. For example, a Long of 86400000
            // becomes the Date one day after the epoch. A failed conversion is rethrown naming the
            // source and target types.
            long v;
            try {
                v = (Long) LLong.INSTANCE.toObject(object, type);
            } catch (IllegalDataException t) {
                throw new IllegalDataException(type.getClientType(), object, this.clientType);
            }
            return new Date(v);
        }
    }

    @Override
    public Object toObject(byte[] bytes) throws IllegalDataException {
        return toObject(bytes, 0, bytes.length, SortOrder.getDefault());
    }

    @Override
    public Object toObject(byte[] bytes, int offset, int length, SortOrder sortOrder) throws IllegalDataException {
        long v;
        try {
            v = (Long) LLong.INSTANCE.toObject(bytes, offset, length, sortOrder);
        } catch (IllegalDataException e) {
            throw new IllegalDataException("Cannot convert byte[] to Date, because it's not a long value", e);
        }
        return new Date(v);
    }

    @Override
    public byte[] getNullValue() {
        // The shared zero-long constant from DataTypeUtils, used by getDefaultNullValue as a null
        // DATE key.
        return DataTypeUtils.ZERO_LONG_ARRAY;
    }

    @Override
    public Date randomData(DataGenerator dataGenerator) {
        // Yields milliseconds in [0, Integer.MAX_VALUE), which is roughly the first 24.8 days
        // after the epoch.
        return new Date(dataGenerator.getRandom().nextInt(Integer.MAX_VALUE));
    }
}
