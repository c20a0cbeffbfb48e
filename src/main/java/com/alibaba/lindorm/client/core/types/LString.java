/*
 * Maps Java strings to variable-width byte arrays through Bytes.toBytes and Bytes.toString, and
 * handles descending sort order by inverting every byte on write and again on read. Only
 * LString.INSTANCE counts as a compatible source or cast target. The protected constructor lets
 * subclasses reuse the same codec under another DataType.
 */
package com.alibaba.lindorm.client.core.types;

import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.DataGenerator;
import com.alibaba.lindorm.client.core.utils.DataTypeUtils;
import com.alibaba.lindorm.client.core.utils.SchemaUtils;
import com.alibaba.lindorm.client.core.utils.StringUtils;
import com.alibaba.lindorm.client.exception.IllegalDataException;
import com.alibaba.lindorm.client.schema.DataType;
import com.alibaba.lindorm.client.schema.SortOrder;

public class LString extends LDataType<String> {

    public static final LString INSTANCE = new LString();

    private LString() {
        super(DataType.STRING, String.class);
    }

    protected LString(DataType dataType) {
        super(dataType, String.class);
    }

    @Override
    public int getByteSize() {
        // Strings have no single width, so any size has to come from the value itself.
        throw new UnsupportedOperationException("Please call LDataType#estimateByteSize() for variable length data types");
    }

    @Override
    public int getByteSize(Object obj) {
        String value = (String) obj;
        // A null string counts as size zero; otherwise the char count from String.length() is
        // returned.
        return value == null ? 0 : value.length();
    }

    @Override
    public boolean isFixedWidth() {
        return false;
    }

    @Override
    public boolean isCastableTo(LDataType targetType) {
        return targetType == INSTANCE;
    }

    @Override
    public byte[] toBytes(Object value) throws IllegalDataException {
        return toBytes(value, SortOrder.getDefault());
    }

    @Override
    public byte[] toBytes(Object value, SortOrder sortOrder) throws IllegalDataException {
        byte[] ret = Bytes.toBytes((String) value);
        // Inverting the encoded bytes in place reverses their unsigned byte order for descending
        // keys, while ascending leaves them untouched.
        if (sortOrder == SortOrder.DESC) {
            DataTypeUtils.invert(ret, 0, ret, 0, ret.length);
        }
        return ret;
    }

    @Override
    public Object toObject(Object value, LDataType actualType) throws IllegalDataException {
        if (value == null) {
            return null;
        }

        // Identity comparison means that a non-null value whose actual type is any other instance,
        // including a subclass instance, is rejected.
        if (actualType == INSTANCE) {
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
            // Inverting into a fresh copy undoes the write-side inversion without changing the
            // caller's buffer.
            byte[] copy = new byte[length];
            DataTypeUtils.invert(value, offset, copy, 0, length);
            return Bytes.toString(copy);
        } else {
            return Bytes.toString(value, offset, length);
        }
    }

    public static boolean isEmptyString(byte[] value, int offset, int length) {
        // This is true only for a slice of exactly one byte that SchemaUtils treats as a
        // separator.
        return length == 1 && SchemaUtils.isSeparatorByte(value[offset]);
    }

    @Override
    public byte[] getNullValue() {
        return DataTypeUtils.ZERO_STRING_ARRAY;
    }

    @Override
    public String randomData(DataGenerator dataGenerator) {
        return StringUtils.random(dataGenerator.getRandom(), dataGenerator.getMaxLength());
    }

}
