/*
 * Encodes and decodes 16-bit signed integers as fixed 2-byte values, leaving the byte layout and
 * sort-order handling to DataTypeUtils. Values of other client types are first converted through
 * LLong and then range-checked, so anything LLong accepts can become a short if it fits.
 */
package com.alibaba.lindorm.client.core.types;

import com.alibaba.lindorm.client.core.utils.DataGenerator;
import com.alibaba.lindorm.client.core.utils.DataTypeUtils;
import com.alibaba.lindorm.client.exception.IllegalDataException;
import com.alibaba.lindorm.client.schema.DataType;
import com.alibaba.lindorm.client.schema.SortOrder;

public class LShort extends LWholeNumberType<Short> {

    public static final LShort INSTANCE = new LShort();

    private LShort() {
        super(DataType.SHORT, Short.class);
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
        // A short widens without loss to itself, LInteger or LLong, and any LRealNumberType target
        // is also accepted; other whole-number types are refused.
        if (targetType instanceof LWholeNumberType &&
                DataTypeUtils.equalsAny(targetType, INSTANCE, LInteger.INSTANCE, LLong.INSTANCE)) {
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
        DataTypeUtils.encodeShort(((Number) value).shortValue(), ret, 0, sortOrder);
        return ret;
    }

    @Override
    public Object toObject(Object value, LDataType actualType) throws IllegalDataException {
        if (value == null) {
            return null;
        }

        long v;
        try {
            // Widening to long first lets one range check cover every source type; a conversion
            // failure is rethrown naming both the actual client type and the short type.
            v = (Long) LLong.INSTANCE.toObject(value, actualType);
        } catch (IllegalDataException e) {
            throw new IllegalDataException(actualType.getClientType(), value, clientType);
        }

        // For example, 40000 exceeds 32767 and is rejected, while -5 passes and comes back as the
        // short -5.
        if (v < Short.MIN_VALUE || v > Short.MAX_VALUE) {
            throw new IllegalDataException(actualType.getClientType(), value, clientType);
        }
        return ((Long)v).shortValue();
    }

    @Override
    public Object toObject(byte[] value) throws IllegalDataException {
        return toObject(value, 0, value.length, SortOrder.getDefault());
    }

    @Override
    public Object toObject(byte[] value, int offset, int length, SortOrder sortOrder) throws IllegalDataException {
        // The slice length is checked against the 2-byte size before decoding.
        DataTypeUtils.checkForSufficientLength(length, getByteSize(), clientType);
        return DataTypeUtils.decodeShort(value, offset, sortOrder);
    }

    @Override
    public byte[] getNullValue() {
        return DataTypeUtils.ZERO_SHORT_ARRAY;
    }

    @Override
    public Short randomData(DataGenerator dataGenerator) {
        // The cast keeps only the low 16 bits of the non-negative int, so results also cover
        // negative shorts; for example, 70000 becomes 4464.
        return (short) dataGenerator.getRandom().nextInt(Integer.MAX_VALUE);
    }

}
