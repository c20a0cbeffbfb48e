/*
 * Maps BOOLEAN values to a single byte, with descending order choosing the opposite byte so that
 * sorted encodings reverse. The single-argument forms call the sort-order-aware overloads with the
 * default order. Values stored as varbinary are decoded from their bytes, and any other source
 * type is refused.
 */
package com.alibaba.lindorm.client.core.types;

import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.DataGenerator;
import com.alibaba.lindorm.client.core.utils.DataTypeUtils;
import com.alibaba.lindorm.client.exception.IllegalDataException;
import com.alibaba.lindorm.client.schema.DataType;
import com.alibaba.lindorm.client.schema.SortOrder;

public class LBoolean extends LDataType<Boolean> {
    /**
     * isCastableTo and toObject compare types by identity with this instance.
     */
    public static LBoolean INSTANCE = new LBoolean();

    public LBoolean() {
        super(DataType.BOOLEAN, Boolean.class);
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
        return targetType == INSTANCE;
    }

    @Override
    public byte[] toBytes(Object value) throws IllegalDataException {
        return toBytes(value, SortOrder.getDefault());
    }
    
    @Override
    public byte[] toBytes(Object value, SortOrder sortOrder) throws IllegalDataException {
        // XOR with ASC picks the output: true under ASC gives true^true=false, so TRUE_BYTES,
        // while true under DESC gives true^false=true, so FALSE_BYTES.
        return (((Boolean) value) ^ (sortOrder == SortOrder.ASC)) ? DataTypeUtils.FALSE_BYTES : DataTypeUtils.TRUE_BYTES;
    }

    @Override
    public Object toObject(Object value, LDataType actualType) throws IllegalDataException {
        // Null passes through, and a value already of this type is returned unchanged.
        if (value == null || actualType == this) {
            return value;
        }
        if (actualType == LVarbinary.INSTANCE) {
            return toObject((byte[]) value);
        }
        throw new IllegalDataException(actualType.clientType, value, this.clientType);
    }
    
    @Override
    public Object toObject(byte[] value) throws IllegalDataException {
        return toObject(value, 0, value.length, SortOrder.getDefault());
    }

    @Override
    public Object toObject(byte[] value, int offset, int length, SortOrder sortOrder) throws IllegalDataException {
        if (value == null || length == 0) {
            return null;
        }
        if (length > 1) {
            throw new IllegalDataException("Boolean type must contain only one byte, actual="
                    + Bytes.toStringBinary(value));
        }
        // Under ASC a zero byte decodes to false and any nonzero byte to true; DESC flips both
        // outcomes.
        return ((value[offset] == 0) ^ (sortOrder == SortOrder.DESC)) ? Boolean.FALSE : Boolean.TRUE;
    }
    
    @Override
    public byte[] getNullValue() {
    	return DataTypeUtils.FALSE_BYTES;
    }
    
    @Override
    public Boolean randomData(DataGenerator dataGenerator) {
    	return dataGenerator.getRandom().nextBoolean();
    }
}
