/*
 * Describes the BINARY column type, whose values are raw byte arrays. Plain serialization hands
 * back the caller's array, while the sort-order-aware encoding and decoding delegate to the
 * LVarbinary singleton. Width is reported per value, and pad widens a short value to a fixed
 * length. Empty arrays fail validation, so absence must be null.
 */
package com.alibaba.lindorm.client.core.types;

import com.alibaba.lindorm.client.core.utils.DataGenerator;
import com.alibaba.lindorm.client.core.utils.DataTypeUtils;
import com.alibaba.lindorm.client.core.utils.SchemaUtils;
import com.alibaba.lindorm.client.exception.IllegalDataException;
import com.alibaba.lindorm.client.schema.DataType;
import com.alibaba.lindorm.client.schema.SortOrder;

import java.util.Arrays;

public class LBinary extends LDataType<byte[]> {
   
    public static final LBinary INSTANCE = new LBinary();
   
    private LBinary() {
        super(DataType.BINARY, byte[].class);
    }
    
    @Override
    public int getByteSize() {
        // Width varies per value here, so callers must use getByteSize(Object), which returns the
        // array length.
        throw new UnsupportedOperationException("Please call LBinary#getByteSize(Object) instead.");
    }
    
	@Override
	public void validate(Object data) throws IllegalDataException {
		super.validate(data);
		byte[] bytes = (byte[]) data;
        // The cast relies on super.validate having accepted the value first.
        if (bytes.length == 0) {
			throw new IllegalDataException("Must not use byte[0] for BINARY, please use null instead");
		}
	}
  
    @Override
    public int getByteSize(Object obj) {
    	return obj == null ? 0 : ((byte[]) obj).length;
    }

    @Override
    public boolean isFixedWidth() {
        return true;
    }
    
    @Override
    public boolean isCastableTo(LDataType targetType) {
        return targetType == INSTANCE
                || targetType == LEncodedVarbinary.INSTANCE
                || targetType == LVarbinary.INSTANCE;
    }

    @Override
    public byte[] toBytes(Object value) throws IllegalDataException {
    	// Returns the same reference, not a copy, so later changes to the array change the encoded
    	// bytes.
    	return (byte[]) value;
    }

    @Override
    public byte[] toBytes(Object value, SortOrder sortOrder) throws IllegalDataException {
    	return LVarbinary.INSTANCE.toBytes(value, sortOrder);
    }

    @Override
    public Object toObject(Object value, LDataType actualType) throws IllegalDataException {
    	return LVarbinary.INSTANCE.toObject(value, actualType);
    }

    @Override
    public Object toObject(byte[] value) throws IllegalDataException {
        return value;
    }

    @Override
    public Object toObject(byte[] value, int offset, int length, SortOrder sortOrder) throws IllegalDataException {
    	return LVarbinary.INSTANCE.toObject(value, offset, length, sortOrder);
    }
    
    @Override
    public byte[] pad(byte[] value, int maxLength, SortOrder sortOrder) {
        // For example, a 3-byte value with maxLength 5 becomes 5 bytes whose last 2 stay zero
        // under ASC or become SEPARATOR_BYTE_DESC under DESC.
        if (value == null || value.length >= maxLength) {
            return value;
        }
        byte[] ret = new byte[maxLength];
        System.arraycopy(value, 0, ret, 0, value.length);
        if (sortOrder == SortOrder.DESC) {
            Arrays.fill(ret, value.length, maxLength, SchemaUtils.SEPARATOR_BYTE_DESC);
        }
        return ret;
    }
    
    @Override
    public byte[] getNullValue() {
    	return DataTypeUtils.ZERO_BYTE_ARRAY;
    }
    
    @Override
    public byte[] randomData(DataGenerator dataGenerator) {
    	// nextInt(max) yields 0..max-1, so lengths fall in 1..max and never give the empty array
    	// that validate rejects; getMaxLength must be positive or nextInt throws.
    	int length = dataGenerator.getRandom().nextInt(dataGenerator.getMaxLength()) + 1;
    	byte[] result = new byte[length];
    	dataGenerator.getRandom().nextBytes(result);
    	return result;
    }
}
