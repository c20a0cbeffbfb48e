/*
 * Treats byte arrays as their own encoding: an ascending write passes the array through, and a
 * descending write or read inverts into a new array. Conversion accepts any client type
 * DataTypeUtils counts as direct bytes, plus a single BYTE wrapped in a one-element array.
 * validate refuses empty arrays, so a missing value has to be null.
 */
package com.alibaba.lindorm.client.core.types;

import com.alibaba.lindorm.client.core.utils.DataGenerator;
import com.alibaba.lindorm.client.core.utils.DataTypeUtils;
import com.alibaba.lindorm.client.exception.IllegalDataException;
import com.alibaba.lindorm.client.schema.DataType;
import com.alibaba.lindorm.client.schema.SortOrder;

public class LVarbinary extends LDataType<byte[]> {

    public static final LVarbinary INSTANCE = new LVarbinary();
    /**
     * A single zero byte serves as the null value.
     */
    private static byte[] DEFAULT_NULL_VALUE = new byte[] { 0 };

    private LVarbinary() {
        super(DataType.VARBINARY, byte[].class);
    }

    @Override
    public int getByteSize() {
        throw new UnsupportedOperationException("Please call LDataType#estimateByteSize() for variable length data types");
    }

    @Override
    public int getByteSize(Object obj) {
        return obj == null ? 0 : ((byte[]) obj).length;
    }

    @Override
    public boolean isFixedWidth() {
        return false;
    }

    @Override
    public boolean isCastableTo(LDataType targetType) {
        // Castable only to itself, LEncodedVarbinary and LBinary.
        return targetType == INSTANCE || targetType == LEncodedVarbinary.INSTANCE || targetType == LBinary.INSTANCE;
    }

    @Override
    public byte[] toBytes(Object value) throws IllegalDataException {
        // The caller's array is returned as the same reference, so later changes to it show up in
        // the encoded bytes.
        return (byte[]) value;
    }

    @Override
    public byte[] toBytes(Object value, SortOrder sortOrder) throws IllegalDataException {
        byte[] v = toBytes(value);
        if (sortOrder == SortOrder.DESC) {
            // Inverting into a new array keeps the caller's array unchanged under DESC.
            byte[] descValue = new byte[v.length];
            DataTypeUtils.invert(v, 0, descValue, 0, v.length);
            return descValue;
        }

        return v;
    }

    @Override
    public Object toObject(Object value, LDataType actualType) throws IllegalDataException {
        if (value == null) {
            return null;
        }
        if (DataTypeUtils.isDirectBytesType(actualType.getClientType())) {
            return (byte[]) value;
        }
        if (actualType.getClientType() == DataType.BYTE) {
            byte actualValue = (Byte) value;
            return new byte[]{actualValue};
        }

        throw new IllegalDataException("Cannot convert " + actualType.getClientType().toString()
                + " to binary/varbinary, value = " + value);
    }

    @Override
    public Object toObject(byte[] value) throws IllegalDataException {
        // The whole-array read returns the input itself, while the ranged overload below always
        // copies.
        return value;
    }

    @Override
    public Object toObject(byte[] value, int offset, int length, SortOrder sortOrder) throws IllegalDataException {
        // Copying or inverting the slice into a new array detaches the result from the source
        // buffer.
        byte[] ret = new byte[length];
        if (sortOrder == SortOrder.DESC) {
            DataTypeUtils.invert(value, offset, ret, 0, length);
        } else {
            System.arraycopy(value, offset, ret, 0, length);
        }
        return ret;
    }

    @Override
    public byte[] getNullValue() {
        return DEFAULT_NULL_VALUE;
    }

    @Override
    public byte[] randomData(DataGenerator dataGenerator) {
        return LBinary.INSTANCE.randomData(dataGenerator);
    }

    @Override
    public void validate(Object data) throws IllegalDataException {
        // The base check runs first; after it, an empty array is refused, so callers pass null for
        // a missing value.
        super.validate(data);
        byte[] bytes = (byte[]) data;
        if (bytes.length == 0) {
            throw new IllegalDataException("Must not use byte[0] for VARBINARY, please use null instead");
        }
    }
}
