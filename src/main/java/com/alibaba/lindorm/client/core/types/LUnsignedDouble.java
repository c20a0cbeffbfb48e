/*
 * Converts UNSIGNED_DOUBLE values between Java objects and eight stored bytes through a single
 * shared instance. Conversion from other types goes through DOUBLE and then refuses values below
 * zero, while encoding and decoding are left to DataTypeUtils with the chosen sort order.
 */
package com.alibaba.lindorm.client.core.types;

import com.alibaba.lindorm.client.core.utils.DataGenerator;
import com.alibaba.lindorm.client.core.utils.DataTypeUtils;
import com.alibaba.lindorm.client.exception.IllegalDataException;
import com.alibaba.lindorm.client.schema.DataType;
import com.alibaba.lindorm.client.schema.SortOrder;

/**
 * Eight-byte double limited to non-negative values, stored as its raw IEEE bits, which sort like
 * the values when the sign bit is clear. Negative values are refused both ways.
 */
public class LUnsignedDouble extends LRealNumberType<Double> {
    public static final LUnsignedDouble INSTANCE = new LUnsignedDouble();

    private LUnsignedDouble() {
        super(DataType.UNSIGNED_DOUBLE, Double.class);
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
        return targetType == INSTANCE || LDouble.INSTANCE.isCastableTo(targetType);
    }

    @Override
    public byte[] toBytes(Object value) throws IllegalDataException {
        return toBytes(value, SortOrder.getDefault());
    }

    @Override
    public byte[] toBytes(Object value, SortOrder sortOrder) throws IllegalDataException {
        // Any Number is converted to a double first, so an Integer 3 is stored as 3.0.
        double v = ((Number) value).doubleValue();
        // -0.0 passes the negative check but its sign bit would sort it above every other
        // value, so it is stored as 0.0.
        if (v == 0.0d) {
            // The comparison is true for -0.0 and 0.0 alike, so both end up as positive zero.
            v = 0.0d;
        }
        byte[] ret = new byte[getByteSize()];
        DataTypeUtils.encodeUnsignedDouble(v, ret, 0, sortOrder);
        return ret;
    }

    @Override
    public Object toObject(Object value, LDataType actualType) throws IllegalDataException {
        if (value == null) {
            return null;
        }
        double v;
        try {
            // Any type that DOUBLE can read is accepted; on failure the error is rethrown naming
            // UNSIGNED_DOUBLE as the target.
            v = (Double) LDouble.INSTANCE.toObject(value, actualType);
        } catch (IllegalDataException e) {
            throw new IllegalDataException(actualType.getClientType(), value, clientType);
        }
        // NaN and -0.0 are not below zero, so both pass this check, while -1.5 is refused.
        if (v < 0) {
            throw new IllegalDataException("Cannot set negative value to UNSIGNED_DOUBLE type, actual value=" + v);
        }
        return v;
    }

    @Override
    public Object toObject(byte[] value) throws IllegalDataException {
        return toObject(value, 0, value.length, SortOrder.getDefault());
    }

    @Override
    public Object toObject(byte[] value, int offset, int length, SortOrder sortOrder) throws IllegalDataException {
        // The length is checked against the eight-byte width before decoding.
        DataTypeUtils.checkForSufficientLength(length, getByteSize(), clientType);
        // refuses negative values
        return DataTypeUtils.decodeUnsignedDouble(value, offset, sortOrder);
    }

    @Override
    public byte[] getNullValue() {
        return DataTypeUtils.ZERO_DOUBLE_ARRAY;
    }

    @Override
    public Double randomData(DataGenerator dataGenerator) {
        // nextDouble yields values from 0.0 up to but not including 1.0, all of them non-negative.
        return dataGenerator.getRandom().nextDouble();
    }
}
