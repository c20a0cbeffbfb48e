/*
 * Describes a list column type through the type of its elements. It can be built from an element
 * type, from a schema ListType, or from a serialized type descriptor, and asBytes writes the same
 * layout that the byte constructor reads. Values are encoded by the generic collection helpers
 * inherited from LCollectionType, which receive this elementType. Equality and hash code depend
 * only on the element type, so two lists with equal element types are interchangeable.
 */
package com.alibaba.lindorm.client.core.types;

import com.alibaba.lindorm.client.core.utils.DataGenerator;
import com.alibaba.lindorm.client.exception.IllegalDataException;
import com.alibaba.lindorm.client.schema.CollectionDataType;
import com.alibaba.lindorm.client.schema.DataType;
import com.alibaba.lindorm.client.schema.ListType;

import java.util.ArrayList;
import java.util.List;

public class LList<K> extends LCollectionType<List<K>> {

    /**
     * The two header bytes are the LIST ordinal and the length of the element descriptor, and they
     * come before the element descriptor bytes.
     */
    private static final int HEADER_SIZE = 2;

    // BYTE -- DATA TYPE
    // BYTE -- ELEMENT DATA TYPE SIZE
    // ELEMENT DATA TYPE BYTES
    // K[] ...

    private final LDataType<K> elementType;

    public LList(LDataType<K> elementType) {
        super(DataType.LIST, List.class);
        this.elementType = elementType;
    }

    /**
     * A nested collection element type takes precedence. The scalar data type is used only when
     * getCollectionDataType is null.
     */
    public LList(ListType listType) {
        super(DataType.LIST, List.class);
        if (listType.getCollectionDataType() != null) {
            this.elementType = LDataTypeFactory.INSTANCE.getTypeInstance(listType.getCollectionDataType());
        } else {
            this.elementType = LDataTypeFactory.INSTANCE.getTypeInstance(listType.getDataType());
        }
    }

    public LList(byte[] bytes, int offset, int length) throws IllegalDataException {
        super(DataType.LIST, List.class);

        // The assertions are checked only when assertions are enabled. The descriptor length is a
        // single signed byte, so lengths of 128 or more would be read back as negative.
        assert bytes[offset] == DataType.LIST.ordinal();
        int elementTypeBytesLength = (int) bytes[offset + 1];
        assert elementTypeBytesLength > 0;

        // The element descriptor starts right after the two header bytes and can itself be a
        // nested collection descriptor.
        this.elementType = LDataType.fromBytes(bytes, offset + 2, elementTypeBytesLength);
    }

    public LDataType<K> getElementType() {
        return this.elementType;
    }

    @Override
    public byte[] asBytes() {
        byte[] elementTypeBytes = LDataType.asBytes(this.elementType);
        // Each length is stored in one byte, so the total must stay below 127. For example, a
        // 5-byte element descriptor gives 7 bytes in total.
        int length = elementTypeBytes.length + HEADER_SIZE;
        assert length < Byte.MAX_VALUE;
        byte[] result = new byte[length];
        result[0] = (byte) DataType.LIST.ordinal();
        result[1] = (byte) elementTypeBytes.length;
        System.arraycopy(elementTypeBytes, 0, result, 2, elementTypeBytes.length);
        return result;
    }

    @Override
    public CollectionDataType getCollectionDataType() {
        if (this.elementType instanceof LCollectionType) {
            // A collection element produces a nested CollectionDataType, such as a list of sets. A
            // scalar element produces a list of its client DataType.
            return DataType.list(((LCollectionType) this.elementType).getCollectionDataType());
        } else {
            return DataType.list(this.elementType.getClientType());
        }
    }

    @Override
    public LDataType getValueType() {
        return getElementType();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        LList<?> lList = (LList<?>) o;

        return this.elementType != null
                ? this.elementType.equals(lList.elementType)
                : lList.elementType == null;
    }

    @Override
    public int hashCode() {
        return this.elementType != null ? this.elementType.hashCode() : 0;
    }

    @Override
    public List<K> randomData(DataGenerator dataGen) {
        List<K> result = new ArrayList<K>();
        // The generated list always has at least 10 elements, or the generator's count if that is
        // larger.
        int count = Math.max(10, dataGen.getCount());
        for (int i = 0; i < count; i++) {
            result.add(this.elementType.randomData(dataGen));
        }
        return result;
    }

    @Override
    public byte[] toTransferBytes(Object data) throws IllegalDataException {
        // This is an unchecked cast: data must be a List, or a ClassCastException follows.
        return toTransferBytes((List<Object>) data, this.elementType);
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<K> fromTransferBytes(byte[] bytes, int offset, int length) throws IllegalDataException {
        List<K> result = new ArrayList<K>();
        fromTransferBytes(bytes, offset, length, this.elementType, result);
        return result;
    }

    @Override
    public void validate(Object data) throws IllegalDataException {
        // The base check runs first, and then each element goes to the element type's validate,
        // including null elements.
        super.validate(data);
        for (Object item : (List<Object>) data) {
            this.elementType.validate(item);
        }
    }

    @Override
    public int getByteSize(Object o) {
        // This adds up the sizes of non-null elements only and leaves out any header or length
        // framing, so an empty list gives 0.
        List<Object> list = (List<Object>) o;
        int result = 0;
        for (Object item : list) {
            if (item != null) {
                result += this.elementType.getByteSize(item);
            }
        }
        return result;
    }

    @Override
    public String toString() {
        return String.format("List<%s>", this.elementType);
    }

}
