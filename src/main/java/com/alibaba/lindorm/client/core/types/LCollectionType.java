/*
 * Supplies the wire layout that collection types use to send a whole collection and to rebuild it.
 * toTransferBytes writes a one-byte length, the subclass's type descriptor, an element count, and
 * then each element as a four-byte length followed by the element type's own transfer bytes.
 * fromTransferBytes reads that layout back into a collection supplied by the caller. Null elements
 * and elements that encode to no bytes both travel as length zero and come back as null. The
 * single-value conversions inherited from LDataType throw instead.
 */
package com.alibaba.lindorm.client.core.types;

import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.exception.IllegalDataException;
import com.alibaba.lindorm.client.schema.CollectionDataType;
import com.alibaba.lindorm.client.schema.DataType;
import com.alibaba.lindorm.client.schema.SortOrder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class LCollectionType<T> extends LDataType<T> {
    LCollectionType(DataType clientType, Class clazz) {
        super(clientType, clazz);
    }

    
    /**
     * Serialized descriptor of this collection type; its length is read back from one signed byte,
     * so lengths up to 127 round-trip.
     */
    public abstract byte[] asBytes();

    public abstract CollectionDataType getCollectionDataType();

    protected byte[] toTransferBytes(Collection data, LDataType lDataType) throws IllegalDataException {
        byte[] typeBytes = asBytes();
        List<byte[]> list = new ArrayList<>();
        // Fixed part: 1 length byte, the descriptor, a 4-byte count, and 4 bytes per element; for
        // example, a 3-byte descriptor with 2 elements gives 1+3+4+8=16 before element bytes are
        // added.
        int length = 1 + typeBytes.length + 4 + 4 * data.size();
        for (Object k : data) {
            // Elements are encoded in this first pass so the exact total is known before
            // allocating the result.
            byte[] bytes = k == null ? null : lDataType.toTransferBytes(k);
            length += bytes == null ? 0 : bytes.length;
            list.add(bytes);
        }
        byte[] result = new byte[length];
        int offset = 0;
        result[offset++] = (byte) (typeBytes.length);
        offset = Bytes.putBytes(result, offset, typeBytes, 0, typeBytes.length);
        offset = Bytes.putInt(result, offset, data.size());
        for (byte[] item : list) {
            int byteLength = item == null ? 0 : item.length;
            offset = Bytes.putInt(result, offset, byteLength);
            // Length zero writes no payload, which is how null entries are marked.
            if (byteLength != 0) {
                offset = Bytes.putBytes(result, offset, item, 0, item.length);
            }
        }
        return result;

    }

    protected void fromTransferBytes(byte[] bytes, int offset, int length, LDataType lDataType, Collection result) throws IllegalDataException {
        // Reads the descriptor length as a signed byte, matching the cast in toTransferBytes.
        int typeBytesLength = bytes[offset++];
        LDataType typeFromBytes = LDataType.fromBytes(bytes, offset, typeBytesLength);
        // The descriptor is always parsed, but the match is checked only when assertions are
        // enabled.
        assert equals(typeFromBytes);
        offset += typeBytesLength;
        int size = Bytes.toInt(bytes, offset, 4);
        offset += 4;
        for (int i = 0; i < size; i++) {
            int itemLength = Bytes.toInt(bytes, offset, 4);
            offset += 4;
            if (itemLength != 0) {
                result.add(lDataType.fromTransferBytes(bytes, offset , itemLength));
            } else {
                result.add(null);
            }
            // For null entries this advances by zero, leaving the cursor on the next length field.
            offset += itemLength;

        }
    }
    
    /**
     * Element type of the collection, supplied by each subclass.
     */
    public abstract LDataType getValueType();
    
    @Override
    public int getByteSize() {
    	 // Collections have no single-value width, cast or encoding here; these overrides throw,
    	 // so only the transfer methods apply.
    	 throw new UnsupportedOperationException("no impl");
    }
    
    @Override
    public boolean isFixedWidth() {
    	throw new UnsupportedOperationException("no impl");
    }
    
    @Override
    public boolean isCastableTo(LDataType targetType) {
    	throw new UnsupportedOperationException("no impl");
    };
    
    @Override
    public byte[] toBytes(Object value) throws IllegalDataException {
	    throw new UnsupportedOperationException("no impl");
	};
	
	@Override
	public byte[] toBytes(Object value, SortOrder sortOrder) throws IllegalDataException {
		throw new UnsupportedOperationException("no impl");
	};
	
	@Override
	public Object toObject(Object value, LDataType actualType) throws IllegalDataException {
		throw new UnsupportedOperationException("no impl");
	};
	
	@Override
	public Object toObject(byte[] value) throws IllegalDataException {
		throw new UnsupportedOperationException("no impl");
	};
	
	@Override
	public Object toObject(byte[] value, int offset, int length, SortOrder sortOrder) throws IllegalDataException {
		throw new UnsupportedOperationException("no impl");
	};

}
