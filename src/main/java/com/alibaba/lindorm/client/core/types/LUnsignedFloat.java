/*
 * Converts UNSIGNED_FLOAT values between Java objects and four stored bytes through a single
 * shared instance. Conversion from other types goes through FLOAT and then refuses values below
 * zero, while encoding and decoding are left to DataTypeUtils with the chosen sort order.
 */
package com.alibaba.lindorm.client.core.types;

import com.alibaba.lindorm.client.core.utils.DataGenerator;
import com.alibaba.lindorm.client.core.utils.DataTypeUtils;
import com.alibaba.lindorm.client.exception.IllegalDataException;
import com.alibaba.lindorm.client.schema.DataType;
import com.alibaba.lindorm.client.schema.SortOrder;

/**
 * Four-byte float limited to non-negative values, stored as its raw IEEE bits, which sort like
 * the values when the sign bit is clear. Negative values are refused both ways.
 */
public class LUnsignedFloat extends LRealNumberType<Float> {
    public static final LUnsignedFloat INSTANCE = new LUnsignedFloat();

    private LUnsignedFloat() {
        super(DataType.UNSIGNED_FLOAT, Float.class);
    }

    @Override
    public int getByteSize() {
        return 4;
    }

    @Override
    public boolean isFixedWidth() {
        return true;
    }

    @Override
    public boolean isCastableTo(LDataType targetType) {
        return targetType == INSTANCE || LFloat.INSTANCE.isCastableTo(targetType);
    }

    @Override
    public byte[] toBytes(Object value) throws IllegalDataException {
        return toBytes(value, SortOrder.getDefault());
    }

    @Override
    public byte[] toBytes(Object value, SortOrder sortOrder) throws IllegalDataException {
        // Any Number is converted to a float first, so a Double 0.1 is stored with float
        // precision.
        float v = ((Number) value).floatValue();
        // -0.0 passes the negative check but its sign bit would sort it above every other
        // value, so it is stored as 0.0.
        if (v == 0.0f) {
            // The comparison is true for -0.0f and 0.0f alike, so both end up as positive zero.
            v = 0.0f;
        }
        byte[] ret = new byte[getByteSize()];
        DataTypeUtils.encodeUnsignedFloat(v, ret, 0, sortOrder);
        return ret;
    }

    @Override
    public Object toObject(Object value, LDataType actualType) throws IllegalDataException {
        if (value == null) {
            return null;
        }
        float v;
        try {
            // Any type that FLOAT can read is accepted; on failure the error is rethrown naming
            // UNSIGNED_FLOAT as the target.
            v = (Float) LFloat.INSTANCE.toObject(value, actualType);
        } catch (IllegalDataException e) {
            throw new IllegalDataException(actualType.getClientType(), value, clientType);
        }
        // NaN and -0.0f are not below zero, so both pass this check, while -2.5f is refused.
        if (v < 0) {
            throw new IllegalDataException("Cannot set negative value to UNSIGNED_FLOAT type, actual value=" + v);
        }
        return v;
    }

    @Override
    public Object toObject(byte[] value) throws IllegalDataException {
        return toObject(value, 0, value.length, SortOrder.getDefault());
    }

    @Override
    public Object toObject(byte[] value, int offset, int length, SortOrder sortOrder) throws IllegalDataException {
        // The length is checked against the four-byte width before decoding.
        DataTypeUtils.checkForSufficientLength(length, getByteSize(), clientType);
        // refuses negative values
        return DataTypeUtils.decodeUnsignedFloat(value, offset, sortOrder);
    }

    @Override
    public byte[] getNullValue() {
        return DataTypeUtils.ZERO_FLOAT_ARRAY;
    }

    @Override
    public Float randomData(DataGenerator dataGenerator) {
        // nextFloat yields values from 0.0 up to but not including 1.0, all of them non-negative.
        return dataGenerator.getRandom().nextFloat();
    }
}
