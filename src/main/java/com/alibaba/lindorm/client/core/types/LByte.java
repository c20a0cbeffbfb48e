/*
 * Handles the one-byte BYTE numeric type. Conversion from another type first goes through LLong's
 * conversion and then range-checks the result against Byte limits, rethrowing any failure with
 * this type as the target. Byte encoding and decoding defer to DataTypeUtils with the requested
 * sort order, and the single-argument forms use the default order.
 */
package com.alibaba.lindorm.client.core.types;

import com.alibaba.lindorm.client.core.utils.DataGenerator;
import com.alibaba.lindorm.client.core.utils.DataTypeUtils;
import com.alibaba.lindorm.client.exception.IllegalDataException;
import com.alibaba.lindorm.client.schema.DataType;
import com.alibaba.lindorm.client.schema.SortOrder;

public class LByte extends LWholeNumberType<Byte> {
    public static final LByte INSTANCE = new LByte();

    private LByte() {
        super(DataType.BYTE, Byte.class);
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
        // Accepts any LNumericType as a target.
        return targetType instanceof LNumericType;
    }
    
    @Override
    public byte[] toBytes(Object value) throws IllegalDataException {
        return toBytes(value, SortOrder.getDefault());
    }
    
    @Override
    public byte[] toBytes(Object value, SortOrder sortOrder) throws IllegalDataException {
        byte[] ret = new byte[getByteSize()];
        // byteValue truncates wider numbers, so 300 is stored as 44; range checking happens only
        // in toObject(Object, LDataType).
        DataTypeUtils.encodeByte(((Number) value).byteValue(), ret, 0, sortOrder);
        return ret;
    }

    @Override
    public Object toObject(Object value, LDataType actualType) throws IllegalDataException {
        if (value == null) {
            return null;
        }
        long v = 0;
        try {
        	// Its exception is replaced so that the message names this type's client type as the
        	// target.
        	v = (long) LLong.INSTANCE.toObject(value, actualType);
        } catch (IllegalDataException e) {
        	throw new IllegalDataException(actualType.getClientType(), value, clientType);
        }
        // For example, a long of 200 exceeds Byte.MAX_VALUE of 127 and is refused rather than
        // wrapping to -56.
        if (v < Byte.MIN_VALUE || v > Byte.MAX_VALUE) {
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
        // Guards the length against getByteSize() before decoding the byte at offset.
        DataTypeUtils.checkForSufficientLength(length, getByteSize(), clientType);
        return DataTypeUtils.decodeByte(value, offset, sortOrder);
    }

    @Override
    public byte[] getNullValue() {
    	return DataTypeUtils.ZERO_BYTE_ARRAY;
    }
    
    @Override
    public Byte randomData(DataGenerator dataGenerator) {
    	// One random byte covers the full range from -128 to 127.
    	byte [] tmp = new byte[1];
    	dataGenerator.getRandom().nextBytes(tmp);
    	return tmp[0];
    }
}
