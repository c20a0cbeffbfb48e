/*
 * Reads and writes the UNSIGNED_INTEGER column type through one shared instance. toBytes fills a
 * new four-byte array through DataTypeUtils.encodeUnsignedInt. The byte-reading toObject checks
 * the length, decodes, and refuses a negative result. Values of other client types are first
 * widened to a long by LLong's conversion, then range-checked before being narrowed to int.
 */
package com.alibaba.lindorm.client.core.types;

import com.alibaba.lindorm.client.core.utils.DataGenerator;
import com.alibaba.lindorm.client.core.utils.DataTypeUtils;
import com.alibaba.lindorm.client.exception.IllegalDataException;
import com.alibaba.lindorm.client.schema.DataType;
import com.alibaba.lindorm.client.schema.SortOrder;

/**
 * Four-byte whole number limited to 0..2^31-1, stored big-endian without the sign flip, so the
 * bytes sort like the values. Negative values are refused both ways.
 */
public class LUnsignedInteger extends LWholeNumberType<Integer> {
    /**
     * The constructor is private, so every caller shares this one object, and isCastableTo lists
     * it by this reference.
     */
    public static final LUnsignedInteger INSTANCE = new LUnsignedInteger();

    private LUnsignedInteger() {
        super(DataType.UNSIGNED_INTEGER, Integer.class);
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
        // Itself, and the targets INT allows.
        if (targetType instanceof LWholeNumberType) {
            // Whole-number targets not in this list, such as LShort or LUnsignedLong, return false
            // here and never reach the real-number check below.
            return DataTypeUtils.equalsAny(targetType, INSTANCE, LInteger.INSTANCE, LLong.INSTANCE, LAccLong.INSTANCE);
        }
        // Any real-number target is allowed; a non-numeric target is refused.
        return targetType instanceof LRealNumberType;
    }

    @Override
    public byte[] toBytes(Object value) throws IllegalDataException {
        return toBytes(value, SortOrder.getDefault());
    }

    @Override
    public byte[] toBytes(Object value, SortOrder sortOrder) throws IllegalDataException {
        // A value that is not a Number fails the cast with ClassCastException rather than
        // IllegalDataException.
        byte[] ret = new byte[getByteSize()];
        // refuses negative values
        DataTypeUtils.encodeUnsignedInt(((Number) value).intValue(), ret, 0, sortOrder);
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
        // The check runs on the widened long: 2147483648L (Integer.MAX_VALUE + 1) and -1L both
        // fail, while 2147483647L passes and narrows without loss.
        if (v < 0 || v > Integer.MAX_VALUE) {
            throw new IllegalDataException(actualType.getClientType(), value, clientType);
        }
        return (int) v;
    }

    @Override
    public Object toObject(byte[] value) throws IllegalDataException {
        return toObject(value, 0, value.length, SortOrder.getDefault());
    }

    @Override
    public Object toObject(byte[] value, int offset, int length, SortOrder sortOrder) throws IllegalDataException {
        // Fails before decoding when fewer than four bytes are available.
        DataTypeUtils.checkForSufficientLength(length, getByteSize(), clientType);
        int v = DataTypeUtils.decodeUnsignedInt(value, offset, sortOrder);
        // A stored value with its top bit set decodes as negative and is refused here rather than
        // returned.
        if (v < 0) {
            throw new IllegalDataException("Cannot decode negative value for UNSIGNED_INTEGER type, actual value=" + v);
        }
        return v;
    }

    @Override
    public byte[] getNullValue() {
        // Returns the shared DataTypeUtils constant itself, not a copy.
        return DataTypeUtils.ZERO_INT_ARRAY;
    }

    @Override
    public Integer randomData(DataGenerator dataGenerator) {
        // The bound passed to nextInt is exclusive, so values fall in 0..2147483646 and never
        // reach Integer.MAX_VALUE.
        return dataGenerator.getRandom().nextInt(Integer.MAX_VALUE);
    }
}
