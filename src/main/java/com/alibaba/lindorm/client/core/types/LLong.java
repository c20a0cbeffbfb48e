/*
 * Represents the 64-bit signed long column type with a fixed 8-byte encoding, sharing one instance
 * for LONG and letting subclasses reuse the encoding under another DataType. toObject converts
 * values from the integer, floating-point, decimal, date and time types into a long and rejects
 * anything it cannot represent exactly or in range. LInteger calls this conversion before it
 * checks its narrower range.
 */
package com.alibaba.lindorm.client.core.types;

import com.alibaba.lindorm.client.core.utils.DataGenerator;
import com.alibaba.lindorm.client.core.utils.DataTypeUtils;
import com.alibaba.lindorm.client.exception.IllegalDataException;
import com.alibaba.lindorm.client.schema.DataType;
import com.alibaba.lindorm.client.schema.SortOrder;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;

public class LLong extends LWholeNumberType<Long> {

    public static final LLong INSTANCE = new LLong();

    /**
     * This lets a subclass keep the 8-byte encoding and conversions while reporting a different
     * DataType.
     */
    protected LLong(DataType accLong) {
        super(accLong, Long.class);
    }

    private LLong() {
        super(DataType.LONG, Long.class);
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
        if (targetType instanceof LWholeNumberType) {
            // Among whole-number targets, only one equal to INSTANCE is castable. Every
            // real-number target is castable.
            if (DataTypeUtils.equalsAny(targetType, INSTANCE)) {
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
        DataTypeUtils.encodeLong(((Number) value).longValue(), ret, 0, sortOrder);
        return ret;
    }

    @Override
    public Object toObject(Object value, LDataType actualType) throws IllegalDataException {
        if (value == null) {
            return null;
        }
        // These source types already hold Long values, so the object is returned unchanged.
        if (DataTypeUtils.equalsAny(actualType, INSTANCE, LUnsignedLong.INSTANCE, LAccLong.INSTANCE)) {
            return value;
        }
        long ret;
        // Integer, short and byte sources widen to long without loss.
        if (DataTypeUtils.equalsAny(actualType, LInteger.INSTANCE, LUnsignedInteger.INSTANCE)) {
            ret = ((Integer) value).intValue();
        } else if (DataTypeUtils.equalsAny(actualType, LShort.INSTANCE, LUnsignedShort.INSTANCE)) {
            ret = ((Short) value).shortValue();
        } else if (DataTypeUtils.equalsAny(actualType, LByte.INSTANCE, LUnsignedByte.INSTANCE)) {
            ret = ((Byte) value).byteValue();
        } else if (DataTypeUtils.equalsAny(actualType, LDouble.INSTANCE, LUnsignedDouble.INSTANCE, LAccDouble.INSTANCE)) {
            Double v = (Double) value;
            // The bound comparison promotes Long.MIN_VALUE and MAX_VALUE to floating point, where
            // MAX_VALUE rounds up to 2^63, so the upper bound is exclusive. A NaN fails every
            // comparison, so it is rejected separately.
            if (v.isNaN() || v < Long.MIN_VALUE || v >= (double) Long.MAX_VALUE) {
                throw new IllegalDataException(actualType.getClientType(), value, clientType);
            }
            // longValue truncates toward zero, so -2.7 becomes -2 and 3.9 becomes 3.
            ret = v.longValue();
        } else if (DataTypeUtils.equalsAny(actualType, LFloat.INSTANCE, LUnsignedFloat.INSTANCE)) {
            Float v = (Float) value;
            // The same bounds apply as for double: (float) Long.MAX_VALUE is also 2^63, so the
            // upper bound is exclusive and NaN is rejected explicitly.
            if (v.isNaN() || v < Long.MIN_VALUE || v >= (float) Long.MAX_VALUE) {
                throw new IllegalDataException(actualType.getClientType(), value, clientType);
            }
            ret = v.longValue();
        } else if (actualType == LDecimal.INSTANCE || actualType == LDecimalV2.INSTANCE) {
            BigDecimal bd = (BigDecimal) value;
            try {
                // 2.00 converts to 2, while 1.5 or any value outside the long range throws and is
                // reported as illegal data.
                ret = bd.longValueExact();
            } catch (ArithmeticException e) {// Fractional part or outside the long range
                throw new IllegalDataException(actualType.getClientType(), value, clientType);
            }
        } else if (DataTypeUtils.equalsAny(actualType, LDate.INSTANCE, LUnsignedDate.INSTANCE)) {
            // Dates and times become their epoch millisecond value.
            ret = ((Date) value).getTime();
        }  else if (DataTypeUtils.equalsAny(actualType, LTime.INSTANCE, LUnsignedTime.INSTANCE)) {
            ret = ((Time) value).getTime();
        } else {
            // Any source type not listed above cannot be converted to a long.
            throw new IllegalDataException(actualType.getClientType(), value, clientType);
        }
        return ret;
    }

    @Override
    public Object toObject(byte[] value) throws IllegalDataException {
        return toObject(value, 0, value.length, SortOrder.getDefault());
    }

    @Override
    public Object toObject(byte[] value, int offset, int length, SortOrder sortOrder) throws IllegalDataException {
        // This requires at least 8 bytes and decodes only the 8 bytes starting at offset.
        DataTypeUtils.checkForSufficientLength(length, getByteSize(), clientType);
        return DataTypeUtils.decodeLong(value, offset, sortOrder);
    }

    @Override
    public byte[] getNullValue() {
        return DataTypeUtils.ZERO_LONG_ARRAY;
    }

    @Override
    public Long randomData(DataGenerator dataGenerator) {
        // The generated values range from 0 to Integer.MAX_VALUE-1, so they are never negative and
        // never exceed the int range.
        return (long) dataGenerator.getRandom().nextInt(Integer.MAX_VALUE);
    }

}
