/*
 * Reads and writes the UNSIGNED_SHORT column type through one shared instance. toBytes narrows its
 * input with shortValue and encodes two bytes. The byte-reading toObject checks the length,
 * decodes, and refuses a negative short. Other client types are widened by LLong's conversion,
 * then checked against 0..Short.MAX_VALUE before being narrowed.
 */
package com.alibaba.lindorm.client.core.types;

import com.alibaba.lindorm.client.core.utils.DataGenerator;
import com.alibaba.lindorm.client.core.utils.DataTypeUtils;
import com.alibaba.lindorm.client.exception.IllegalDataException;
import com.alibaba.lindorm.client.schema.DataType;
import com.alibaba.lindorm.client.schema.SortOrder;

/**
 * Two-byte whole number limited to 0..32767, stored big-endian without the sign flip, so the bytes
 * sort like the values. Negative values are refused both ways.
 */
public class LUnsignedShort extends LWholeNumberType<Short> {
    /**
     * The constructor is private, so this is the only instance, and isCastableTo compares against
     * it.
     */
    public static final LUnsignedShort INSTANCE = new LUnsignedShort();

    private LUnsignedShort() {
        super(DataType.UNSIGNED_SHORT, Short.class);
    }

    @Override
    public int getByteSize() {
        return 2;
    }

    @Override
    public boolean isFixedWidth() {
        return true;
    }

    @Override
    public boolean isCastableTo(LDataType targetType) {
        // Itself, and the targets SHORT allows.
        if (targetType instanceof LWholeNumberType
                && DataTypeUtils.equalsAny(targetType, INSTANCE, LShort.INSTANCE, LInteger.INSTANCE, LLong.INSTANCE)) {
            // Reached only for the four listed types; any other whole-number target falls through
            // to the real-number check below.
            return true;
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
        DataTypeUtils.encodeUnsignedShort(((Number) value).shortValue(), ret, 0, sortOrder);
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
        // 32767L passes and narrows without loss, while 32768L and -1L fail.
        if (v < 0 || v > Short.MAX_VALUE) {
            throw new IllegalDataException(actualType.getClientType(), value, clientType);
        }
        return (short) v;
    }

    @Override
    public Object toObject(byte[] value) throws IllegalDataException {
        return toObject(value, 0, value.length, SortOrder.getDefault());
    }

    @Override
    public Object toObject(byte[] value, int offset, int length, SortOrder sortOrder) throws IllegalDataException {
        // Fails before decoding when fewer than two bytes are available.
        DataTypeUtils.checkForSufficientLength(length, getByteSize(), clientType);
        short v = DataTypeUtils.decodeUnsignedShort(value, offset, sortOrder);
        // A stored value with its top bit set decodes as a negative short and is refused.
        if (v < 0) {
            throw new IllegalDataException("Cannot decode negative value for UNSIGNED_SHORT type, actual value=" + v);
        }
        return v;
    }

    @Override
    public byte[] getNullValue() {
        return DataTypeUtils.ZERO_SHORT_ARRAY;
    }

    @Override
    public Short randomData(DataGenerator dataGenerator) {
        // Short.MAX_VALUE + 1 is computed as the int 32768, and the bound is exclusive, so values
        // span the whole range 0..32767.
        return (short) dataGenerator.getRandom().nextInt(Short.MAX_VALUE + 1);
    }
}
