/*
 * Represents the 32-bit signed integer column type as one shared instance with a fixed 4-byte
 * encoding. toBytes and the byte-array toObject methods hand the value to DataTypeUtils together
 * with a SortOrder, which is the default one when none is given. Converting a value of another
 * type first goes through LLong's conversion to a long and then checks the int range. Casting is
 * allowed to this type, LLong, LAccLong and any LRealNumberType.
 */
package com.alibaba.lindorm.client.core.types;

import com.alibaba.lindorm.client.core.utils.DataGenerator;
import com.alibaba.lindorm.client.core.utils.DataTypeUtils;
import com.alibaba.lindorm.client.exception.IllegalDataException;
import com.alibaba.lindorm.client.schema.DataType;
import com.alibaba.lindorm.client.schema.SortOrder;

public class LInteger extends LWholeNumberType<Integer> {

    public static final LInteger INSTANCE = new LInteger();

    private LInteger() {
        super(DataType.INT, Integer.class);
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
        if (targetType instanceof LWholeNumberType) {
            // Of the whole-number targets, only these three return true; any other whole-number
            // target falls through to false.
            if (DataTypeUtils.equalsAny(targetType, INSTANCE, LLong.INSTANCE, LAccLong.INSTANCE)) {
                return true;
            }
        } else if (targetType instanceof LRealNumberType) {
            return true;
        }
        return false;
    }

    @Override
    public byte[] toBytes(Object value) throws IllegalDataException {
        return toBytes(value, SortOrder.getDefault());
    }

    @Override
    public byte[] toBytes(Object value, SortOrder sortOrder) throws IllegalDataException {
        byte[] ret = new byte[getByteSize()];
        // The value must be a Number. intValue narrows it without a range check, so a Long of
        // 4294967297 would encode as 1; range checking belongs to toObject.
        DataTypeUtils.encodeInt(((Number) value).intValue(), ret, 0, sortOrder);
        return ret;
    }

    @Override
    public Object toObject(Object value, LDataType actualType) throws IllegalDataException {
        if (value == null) {
            return null;
        }
        long v = 0;
        try {
            // LLong's conversion widens every source type it supports to a long. If it fails, the
            // exception is thrown again here so that it names INT as the target instead of LONG.
            v = (Long) LLong.INSTANCE.toObject(value, actualType);
        } catch (IllegalDataException e) {
            throw new IllegalDataException(actualType.getClientType(), value, clientType);
        }

        // Narrowing needs this check: 3000000000L is above 2147483647 and is rejected here rather
        // than wrapping to a negative int.
        if (v < Integer.MIN_VALUE || v > Integer.MAX_VALUE) {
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
        // This throws when fewer than 4 bytes are available. Only the 4 bytes starting at offset
        // are decoded, even if length is larger.
        DataTypeUtils.checkForSufficientLength(length, getByteSize(), clientType);
        return DataTypeUtils.decodeInt(value, offset, sortOrder);
    }

    @Override
    public byte[] getNullValue() {
        return DataTypeUtils.ZERO_INT_ARRAY;
    }

    @Override
    public Integer randomData(DataGenerator dataGenerator) {
        // nextInt(MAX_VALUE) returns 0 to MAX_VALUE-1, and half the results are negated, so
        // Integer.MIN_VALUE is never generated.
        int ret = dataGenerator.getRandom().nextInt(Integer.MAX_VALUE);
        if (dataGenerator.getRandom().nextBoolean()) {
            ret = -ret;
        }
        return ret;
    }

}
