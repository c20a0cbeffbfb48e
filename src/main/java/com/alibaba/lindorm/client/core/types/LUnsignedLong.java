/*
 * Reads and writes the UNSIGNED_LONG column type through one shared instance. toBytes writes eight
 * bytes through DataTypeUtils.encodeUnsignedLong. The byte-reading toObject checks the length,
 * decodes, and refuses a negative result. Other client types pass through LLong's conversion and
 * then only a sign check, because any non-negative long already fits.
 */
package com.alibaba.lindorm.client.core.types;

import com.alibaba.lindorm.client.core.utils.DataGenerator;
import com.alibaba.lindorm.client.core.utils.DataTypeUtils;
import com.alibaba.lindorm.client.exception.IllegalDataException;
import com.alibaba.lindorm.client.schema.DataType;
import com.alibaba.lindorm.client.schema.SortOrder;

/**
 * Eight-byte whole number limited to 0..2^63-1, stored big-endian without the sign flip, so the
 * bytes sort like the values. Negative values are refused both ways.
 */
public class LUnsignedLong extends LWholeNumberType<Long> {
    /**
     * The constructor is private, so this is the only instance, and isCastableTo refers to it by
     * this reference.
     */
    public static final LUnsignedLong INSTANCE = new LUnsignedLong();

    private LUnsignedLong() {
        super(DataType.UNSIGNED_LONG, Long.class);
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
        // Itself, and the targets LONG allows.
        if (targetType instanceof LWholeNumberType) {
            // Only this type and LLong are accepted among whole numbers; narrower targets such as
            // LInteger are refused.
            return DataTypeUtils.equalsAny(targetType, INSTANCE, LLong.INSTANCE);
        }
        return targetType instanceof LRealNumberType;
    }

    @Override
    public byte[] toBytes(Object value) throws IllegalDataException {
        return toBytes(value, SortOrder.getDefault());
    }

    @Override
    public byte[] toBytes(Object value, SortOrder sortOrder) throws IllegalDataException {
        byte[] ret = new byte[getByteSize()];
        // refuses negative values
        DataTypeUtils.encodeUnsignedLong(((Number) value).longValue(), ret, 0, sortOrder);
        return ret;
    }

    @Override
    public Object toObject(Object value, LDataType actualType) throws IllegalDataException {
        if (value == null) {
            return null;
        }
        long v;
        try {
            // Any source that LLong can read as a long is accepted; its failure is rethrown with
            // this type's clientType as the target.
            v = (Long) LLong.INSTANCE.toObject(value, actualType);
        } catch (IllegalDataException e) {
            throw new IllegalDataException(actualType.getClientType(), value, clientType);
        }
        // No upper bound is needed: Long.MAX_VALUE passes and -1L fails.
        if (v < 0) {
            throw new IllegalDataException(actualType.getClientType(), value, clientType);
        }
        return v;
    }

    @Override
    public Object toObject(byte[] value) throws IllegalDataException {
        return toObject(value, 0, value.length, SortOrder.getDefault());
    }

    @Override
    public Object toObject(byte[] value, int offset, int length, SortOrder sortOrder) throws IllegalDataException {
        // Fails before decoding when fewer than eight bytes are available.
        DataTypeUtils.checkForSufficientLength(length, getByteSize(), clientType);
        long v = DataTypeUtils.decodeUnsignedLong(value, offset, sortOrder);
        // A stored value with its top bit set decodes as negative and is refused.
        if (v < 0) {
            throw new IllegalDataException("Cannot decode negative value for UNSIGNED_LONG type, actual value=" + v);
        }
        return v;
    }

    @Override
    public byte[] getNullValue() {
        return DataTypeUtils.ZERO_LONG_ARRAY;
    }

    @Override
    public Long randomData(DataGenerator dataGenerator) {
        // Values come from nextInt with an exclusive bound, so they fall in 0..2147483646 and
        // never use the upper part of the long range.
        return (long) dataGenerator.getRandom().nextInt(Integer.MAX_VALUE);
    }
}
