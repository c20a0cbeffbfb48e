/*
 * Encodes CHAR values as the string's bytes, inverting each byte for descending order; decoding
 * inverts a copy back before building the string. Width is per value, so the no-argument
 * getByteSize is refused in favour of getByteSize(Object). Short encodings are padded to a fixed
 * length with blanks, or inverted blanks under DESC. Only CHAR and STRING sources convert, and
 * only to CHAR or STRING can it cast.
 */
package com.alibaba.lindorm.client.core.types;

import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.DataGenerator;
import com.alibaba.lindorm.client.core.utils.DataTypeUtils;
import com.alibaba.lindorm.client.exception.IllegalDataException;
import com.alibaba.lindorm.client.schema.DataType;
import com.alibaba.lindorm.client.schema.SortOrder;

import java.util.Arrays;

public class LChar extends LDataType<String> {
    public static final LChar INSTANCE = new LChar();
    
    public static final byte BLANK_BYTE = (byte) 0x20;  // blank
    /**
     * Serves as the DESC padding byte, matching bytes that toBytes inverted.
     */
    public static final byte BLANK_BYTE_DESC = DataTypeUtils.invert(BLANK_BYTE);

    private LChar() {
        super(DataType.CHAR, String.class);
    }

    @Override
    public int getByteSize() {
        throw new UnsupportedOperationException("Please call LChar#getByteSize(Object) instead.");
    }
    
    @Override
    public int getByteSize(Object obj) {
    	String value = (String) obj;
    	// Counts the string's UTF-16 chars, giving 0 for null.
    	return value == null ? 0 : value.length();
    }

    @Override
    public boolean isFixedWidth() {
        return true;
    }

    @Override
    public boolean isCastableTo(LDataType targetType) {
        return targetType == INSTANCE || targetType == LString.INSTANCE;
    }
    
    @Override
    public byte[] toBytes(Object value) throws IllegalDataException {
        return toBytes(value, SortOrder.getDefault());
    }
    
    @Override
    public byte[] toBytes(Object value, SortOrder sortOrder) throws IllegalDataException {
        byte[] ret = Bytes.toBytes((String)value);
        if (sortOrder == SortOrder.DESC) {
            // Inverts the encoded array in place, since source and target are the same array.
            DataTypeUtils.invert(ret, 0, ret, 0, ret.length);
        }
        return ret;
    }

    @Override
    public Object toObject(Object value, LDataType actualType) throws IllegalDataException {
        if (value == null) {
            return null;
        }
        if (actualType == INSTANCE || actualType == LString.INSTANCE){
            return value;
        }
        throw new IllegalDataException(actualType.getClientType(), value, clientType);
    }

    @Override
    public Object toObject(byte[] value) throws IllegalDataException {
        return toObject(value, 0, value.length, SortOrder.getDefault());
    }

    @Override
    public Object toObject(byte[] value, int offset, int length, SortOrder sortOrder) throws IllegalDataException {
    	if (sortOrder == SortOrder.DESC) {
            // DESC bytes are inverted into a copy, so the caller's buffer is left unchanged.
            byte[] copy = new byte[length];
            DataTypeUtils.invert(value, offset, copy, 0, copy.length);
            return Bytes.toString(copy);
        }
        return Bytes.toString(value, offset, length);
    }

    @Override
    public byte[] pad(byte[] value, int maxLength, SortOrder sortOrder) {
        if (value == null || value.length >= maxLength) {
            return value;
        }
        byte[] ret = new byte[maxLength];
        System.arraycopy(value, 0, ret, 0, value.length);
        // For example, a 2-byte value padded to 4 keeps its first two bytes and gets two 0x20
        // bytes under ASC, or two BLANK_BYTE_DESC bytes under DESC.
        if (sortOrder == SortOrder.ASC) {
            Arrays.fill(ret, value.length, maxLength, BLANK_BYTE);
        }
        else {
            Arrays.fill(ret, value.length, maxLength, BLANK_BYTE_DESC);
        }
        return ret;
    }
    
    @Override
    public byte[] getNullValue() {
    	return DataTypeUtils.ZERO_STRING_ARRAY;
    }
    
    @Override
    public String randomData(DataGenerator dataGenerator) {
    	// Reuses LString's generator, so random CHAR values follow the same rules.
    	return LString.INSTANCE.randomData(dataGenerator);
    }
}
