/*
 * Represents a set column type through the type of its elements, in the same layout as the list
 * type but holding a Set. It can be built from an element type, from a schema SetType, or from a
 * serialized type descriptor, and asBytes writes the same layout that the byte constructor reads.
 * Encoding and decoding go through the collection helpers inherited from LCollectionType, with
 * this elementType. Equality and hash code depend only on the element type.
 */
package com.alibaba.lindorm.client.core.types;

import com.alibaba.lindorm.client.core.utils.DataGenerator;
import com.alibaba.lindorm.client.exception.IllegalDataException;
import com.alibaba.lindorm.client.schema.CollectionDataType;
import com.alibaba.lindorm.client.schema.DataType;
import com.alibaba.lindorm.client.schema.SetType;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

public class LSet<K> extends LCollectionType<Set<K>> {

    /**
     * The two header bytes are the SET ordinal and the length of the element descriptor, and they
     * come before the element descriptor bytes.
     */
    private static final int HEADER_SIZE = 2;

    // BYTE -- DATA TYPE
    // BYTE -- ELEMENT DATA TYPE SIZE
    // ELEMENT DATA TYPE BYTES
    // K[] ...

    private final LDataType<K> elementType;

    public LSet(LDataType<K> elementType) {
        super(DataType.SET, Set.class);
        this.elementType = elementType;
    }

    /**
     * A nested collection element type takes precedence. The scalar data type is used only when
     * getCollectionDataType is null.
     */
    public LSet(SetType setType) {
        super(DataType.SET, Set.class);
        if (setType.getCollectionDataType() != null) {
            this.elementType = LDataTypeFactory.INSTANCE.getTypeInstance(setType.getCollectionDataType());
        } else {
            this.elementType = LDataTypeFactory.INSTANCE.getTypeInstance(setType.getDataType());
        }
    }

    public LSet(byte[] bytes, int offset, int length) throws IllegalDataException {
        super(DataType.SET, Set.class);

        // The assertions are checked only when assertions are enabled. The descriptor length is a
        // single signed byte, so lengths of 128 or more would be read back as negative.
        assert bytes[offset] == DataType.SET.ordinal();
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
        result[0] = (byte) DataType.SET.ordinal();
        result[1] = (byte) elementTypeBytes.length;
        System.arraycopy(elementTypeBytes, 0, result, 2, elementTypeBytes.length);
        return result;
    }

    @Override
    public CollectionDataType getCollectionDataType() {
        if (this.elementType instanceof LCollectionType) {
            // A collection element produces a nested CollectionDataType. A scalar element produces
            // a set of its client DataType.
            return DataType.set(((LCollectionType) this.elementType).getCollectionDataType());
        } else {
            return DataType.set(this.elementType.getClientType());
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

        LSet<?> lSet = (LSet<?>) o;

        return this.elementType != null
                ? this.elementType.equals(lSet.elementType)
                : lSet.elementType == null;
    }

    @Override
    public int hashCode() {
        return this.elementType != null ? this.elementType.hashCode() : 0;
    }

    @Override
    public Set<K> randomData(DataGenerator dataGen) {
        // Random elements go into a HashSet, so duplicates collapse and the set can end up with
        // fewer than count elements even though at least 10 are generated.
        Set<K> result = new HashSet<K>();
        int count = Math.max(10, dataGen.getCount());
        for (int i = 0; i < count; i++) {
            result.add(this.elementType.randomData(dataGen));
        }
        return result;
    }

    @Override
    public byte[] toTransferBytes(Object data) throws IllegalDataException {
        // This is an unchecked cast: data must be a Set, or a ClassCastException follows.
        return toTransferBytes((Set<Object>) data, this.elementType);
    }

    @SuppressWarnings("unchecked")
    @Override
    public Set<K> fromTransferBytes(byte[] bytes, int offset, int length) throws IllegalDataException {
        // A LinkedHashSet keeps elements in the order they were decoded, and a repeated decoded
        // element is stored only once.
        Set<K> result = new LinkedHashSet<K>();
        fromTransferBytes(bytes, offset, length, this.elementType, result);
        return result;
    }

    @Override
    public void validate(Object data) throws IllegalDataException {
        // The base check runs first, and then each element goes to the element type's validate,
        // including a null element.
        super.validate(data);
        for (Object item : (Set<Object>) data) {
            this.elementType.validate(item);
        }
    }

    @Override
    public int getByteSize(Object o) {
        // This adds up the sizes of non-null elements only and leaves out any header or length
        // framing, so an empty set gives 0.
        Set<Object> set = (Set<Object>) o;
        int result = 0;
        for (Object item : set) {
            if (item != null) {
                result += this.elementType.getByteSize(item);
            }
        }
        return result;
    }

    @Override
    public String toString() {
        return String.format("Set<%s>", this.elementType);
    }

}
