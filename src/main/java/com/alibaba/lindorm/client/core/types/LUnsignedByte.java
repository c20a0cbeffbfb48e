/*
 * Converts UNSIGNED_BYTE values between Java objects and their one-byte stored form through a
 * single shared instance. toBytes narrows any Number to a byte and refuses a negative result,
 * toObject from an object goes through LONG conversion and keeps only 0 to 127, and toObject from
 * bytes checks the width and refuses a set top bit.
 */
package com.alibaba.lindorm.client.core.types;

import com.alibaba.lindorm.client.core.utils.DataGenerator;
import com.alibaba.lindorm.client.core.utils.DataTypeUtils;
import com.alibaba.lindorm.client.exception.IllegalDataException;
import com.alibaba.lindorm.client.schema.DataType;
import com.alibaba.lindorm.client.schema.SortOrder;

/**
 * One-byte whole number limited to 0..127, stored as the plain byte (no sign flip), so the bytes
 * sort like the values. Negative values are refused both ways.
 */
public class LUnsignedByte extends LWholeNumberType<Byte> {
    public static final LUnsignedByte INSTANCE = new LUnsignedByte();

    private LUnsignedByte() {
        super(DataType.UNSIGNED_BYTE, Byte.class);
    }

    @Override
    public int getByteSize() {
        return 1;
    }

    @Override
    public boolean isFixedWidth() {
        return true;
    }

    @Override
    public boolean isCastableTo(LDataType targetType) {
        // Every value fits in any numeric type, as for BYTE.
        return targetType instanceof LNumericType;
    }

    @Override
    public byte[] toBytes(Object value) throws IllegalDataException {
        return toBytes(value, SortOrder.getDefault());
    }

    @Override
    public byte[] toBytes(Object value, SortOrder sortOrder) throws IllegalDataException {
        // Narrowing keeps only the low eight bits, so an Integer 200 becomes -56 and is refused
        // below.
        byte v = ((Number) value).byteValue();
        if (v < 0) {
            throw new IllegalDataException("Cannot encode negative value to UNSIGNED_BYTE, value=" + v);
        }
        byte[] ret = new byte[getByteSize()];
        DataTypeUtils.encodeUnsignedByte(v, ret, 0, sortOrder);
        return ret;
    }

    @Override
    public Object toObject(Object value, LDataType actualType) throws IllegalDataException {
        if (value == null) {
            return null;
        }
        long v;
        try {
            // Any type that LONG can read is accepted here; on failure the error is rethrown so
            // that its message names UNSIGNED_BYTE as the target.
            v = (Long) LLong.INSTANCE.toObject(value, actualType);
        } catch (IllegalDataException e) {
            throw new IllegalDataException(actualType.getClientType(), value, clientType);
        }
        // For example a LONG 200 gives v = 200, above Byte.MAX_VALUE, and is refused, while 5
        // returns the byte 5.
        if (v < 0 || v > Byte.MAX_VALUE) {
            throw new IllegalDataException(actualType.getClientType(), value, clientType);
        }
        return (byte) v;
    }

    @Override
    public Object toObject(byte[] value) throws IllegalDataException {
        return toObject(value, 0, value.length, SortOrder.getDefault());
    }

    @Override
    public Object toObject(byte[] value, int offset, int length, SortOrder sortOrder) throws IllegalDataException {
        // The length is checked against the one-byte width before the byte at offset is read.
        DataTypeUtils.checkForSufficientLength(length, getByteSize(), clientType);
        byte v = DataTypeUtils.decodeUnsignedByte(value, offset, sortOrder);
        // A set top bit was not written by this type.
        if (v < 0) {
            throw new IllegalDataException("Cannot decode negative value for UNSIGNED_BYTE type, actual value=" + v);
        }
        return v;
    }

    @Override
    public byte[] getNullValue() {
        return DataTypeUtils.ZERO_BYTE_ARRAY;
    }

    @Override
    public Byte randomData(DataGenerator dataGenerator) {
        // nextInt(128) yields 0 through 127, exactly the range the conversions accept.
        return (byte) dataGenerator.getRandom().nextInt(Byte.MAX_VALUE + 1);
    }
}
