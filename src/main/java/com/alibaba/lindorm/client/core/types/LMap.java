/*
 * Represents a map column type through a key type and a value type. It builds them from explicit
 * types, from a schema MapType, or from a serialized descriptor that asBytes and the byte
 * constructor both describe. Unlike the list and set types, it writes its own transfer encoding: a
 * descriptor length byte, the descriptor, a 4-byte entry count, and then for each entry a 4-byte
 * key length, the key bytes, a 4-byte value length and the value bytes. A length of zero stands
 * for null. fromTransferBytes reads these fields back in the same order.
 */
package com.alibaba.lindorm.client.core.types;

import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.DataGenerator;
import com.alibaba.lindorm.client.exception.IllegalDataException;
import com.alibaba.lindorm.client.schema.CollectionDataType;
import com.alibaba.lindorm.client.schema.DataType;
import com.alibaba.lindorm.client.schema.MapType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LMap<K, V> extends LCollectionType<Map<K, V>> {

    /**
     * The three header bytes are the MAP ordinal, the key descriptor length and the value
     * descriptor length.
     */
    private static final int HEADER_SIZE = 3;

    // BYTE -- DATA TYPE
    // BYTE -- KEY DATA TYPE SIZE
    // BYTE -- VALUE DATA TYPE SIZE
    // KEY DATA TYPE BYTES
    // VALUE DATA TYPE BYTES
    // K -> V

    private LDataType<K> keyType;
    private LDataType<V> valueType;

    public LMap(LDataType<K> keyType, LDataType<V> valueType) {
        super(DataType.MAP, Map.class);
        this.keyType = keyType;
        this.valueType = valueType;
    }

    /**
     * For the key and for the value alike, the scalar data type is used when it is present.
     * Otherwise the collection data type is used, which allows nested maps, lists or sets.
     */
    public LMap(MapType mapType) {
        super(DataType.MAP, Map.class);
        if (mapType.getKeyDataType() != null) {
            this.keyType = LDataTypeFactory.INSTANCE.getTypeInstance(mapType.getKeyDataType());
        } else {
            this.keyType = LDataTypeFactory.INSTANCE.getTypeInstance(mapType.getKeyCollectionDataType());
        }

        if (mapType.getValueDataType() != null) {
            this.valueType = LDataTypeFactory.INSTANCE.getTypeInstance(mapType.getValueDataType());
        } else {
            this.valueType = LDataTypeFactory.INSTANCE.getTypeInstance(mapType.getValueCollectionDataType());
        }
    }

    public LMap(byte[] bytes, int offset, int length) throws IllegalDataException {
        super(DataType.MAP, Map.class);

        assert bytes[offset] == DataType.MAP.ordinal();
        int keyTypeBytesLength = (int) bytes[offset + 1];
        int valueTypeBytesLength = (int) bytes[offset + 2];
        assert keyTypeBytesLength > 0;
        assert valueTypeBytesLength > 0;

        // The value descriptor comes directly after the key descriptor, so its offset depends on
        // the key length read from the header.
        this.keyType = LDataType.fromBytes(bytes, offset + 3, keyTypeBytesLength);
        this.valueType = LDataType.fromBytes(bytes, offset + 3 + keyTypeBytesLength, valueTypeBytesLength);
    }

    public LDataType getKeyType() {
        return this.keyType;
    }

    @Override
    public LDataType getValueType() {
        return this.valueType;
    }

    @Override
    public byte[] asBytes() {
        byte[] keyTypeBytes = LDataType.asBytes(this.keyType);
        byte[] valueTypeBytes = LDataType.asBytes(this.valueType);
        int length = keyTypeBytes.length + valueTypeBytes.length + HEADER_SIZE;
        // Both lengths are stored in single bytes, and the total must stay below 127. For example,
        // descriptors of 1 and 5 bytes give 9 bytes in total.
        assert length < Byte.MAX_VALUE;
        byte[] result = new byte[length];
        result[0] = (byte) DataType.MAP.ordinal();
        result[1] = (byte) keyTypeBytes.length;
        result[2] = (byte) valueTypeBytes.length;
        System.arraycopy(keyTypeBytes, 0, result, 3, keyTypeBytes.length);
        System.arraycopy(valueTypeBytes, 0, result, 3 + keyTypeBytes.length, valueTypeBytes.length);
        return result;
    }

    @Override
    public CollectionDataType getCollectionDataType() {
        // Four combinations are covered, since the key and the value can each be a nested
        // collection or a scalar client type.
        CollectionDataType keyCollectionDataType;
        if (this.keyType instanceof LCollectionType) {
            keyCollectionDataType = ((LCollectionType) this.keyType).getCollectionDataType();
            if (this.valueType instanceof LCollectionType) {
                return DataType.map(keyCollectionDataType, ((LCollectionType) this.valueType).getCollectionDataType());
            } else {
                return DataType.map(keyCollectionDataType, this.valueType.getClientType());
            }
        } else {
            DataType keyDataType = this.keyType.getClientType();
            if (this.valueType instanceof LCollectionType) {
                return DataType.map(keyDataType, ((LCollectionType) this.valueType).getCollectionDataType());
            } else {
                return DataType.map(keyDataType, this.valueType.getClientType());
            }
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        LMap<?, ?> lMap = (LMap<?, ?>) o;

        if (this.keyType != null ? !this.keyType.equals(lMap.keyType) : lMap.keyType != null) {
            return false;
        }
        return this.valueType != null ? this.valueType.equals(lMap.valueType) : lMap.valueType == null;
    }

    @Override
    public int hashCode() {
        int result = this.keyType != null ? this.keyType.hashCode() : 0;
        result = 31 * result + (this.valueType != null ? this.valueType.hashCode() : 0);
        return result;
    }

    @Override
    public Map<K, V> randomData(DataGenerator dataGen) {
        Map<K, V> result = new HashMap<K, V>();
        // Random keys go into a HashMap, so a duplicate key overwrites the earlier entry and the
        // result can hold fewer than count entries.
        int count = Math.max(10, dataGen.getCount());
        for (int i = 0; i < count; i++) {
            result.put(this.keyType.randomData(dataGen), this.valueType.randomData(dataGen));
        }
        return result;
    }

    @Override
    public byte[] toTransferBytes(Object map) throws IllegalDataException {
        Map<K, V> data = (Map<K, V>) map;

        // The fixed part is 1 descriptor-length byte, the descriptor, a 4-byte count and 8 bytes
        // of length fields per entry. For one entry with a 5-byte descriptor, a 4-byte key and an
        // 8-byte value, that gives 1+5+4+8 = 18, plus 12 = 30.
        byte[] typeBytes = asBytes();
        // Type bytes header
        int length = 1 + typeBytes.length + 4 + // Size
                (4 + 4) * data.size(); // Key length and value length for each key value pair
        // Both lists are filled in the same entrySet iteration, so index i in each list belongs to
        // the same entry when the second loop writes them.
        List<byte[]> keyList = new ArrayList<byte[]>();
        List<byte[]> valueList = new ArrayList<byte[]>();
        // Calculate the real bytes needed
        for (Map.Entry<K, V> item : data.entrySet()) {
            // A null key or value is kept as null, adds no bytes and is written with length 0.
            byte[] bytes = item.getKey() == null ? null : this.keyType.toTransferBytes(item.getKey());
            length += bytes == null ? 0 : bytes.length;
            keyList.add(bytes);
            bytes = item.getValue() == null ? null : this.valueType.toTransferBytes(item.getValue());
            length += bytes == null ? 0 : bytes.length;
            valueList.add(bytes);
        }

        // The buffer is sized exactly in advance, so every write below has to match the length
        // computed above.
        byte[] result = new byte[length];
        int offset = 0;

        // Type size
        result[offset++] = (byte) typeBytes.length;
        // Type bytes
        offset = Bytes.putBytes(result, offset, typeBytes, 0, typeBytes.length);
        // Element size
        offset = Bytes.putInt(result, offset, data.size());

        // The loop walks the lists by index instead of iterating the map again, which keeps each
        // key next to its value.
        for (int i = 0; i < data.size(); i++) {
            byte[] keyBytes = keyList.get(i);
            byte[] valueBytes = valueList.get(i);

            int keyBytesLength = keyBytes == null ? 0 : keyBytes.length;
            int valueBytesLength = valueBytes == null ? 0 : valueBytes.length;

            offset = Bytes.putInt(result, offset, keyBytesLength);
            // A zero length has no payload bytes after it, so the next length field follows
            // immediately.
            if (keyBytesLength != 0) {
                offset = Bytes.putBytes(result, offset, keyBytes, 0, keyBytesLength);
            }
            offset = Bytes.putInt(result, offset, valueBytesLength);
            if (valueBytesLength != 0) {
                offset = Bytes.putBytes(result, offset, valueBytes, 0, valueBytesLength);
            }
        }
        return result;
    }

    @Override
    public Map<K, V> fromTransferBytes(byte[] bytes, int offset, int length) throws IllegalDataException {
        // Type size
        int typeBytesLength = (int) bytes[offset++];
        // The embedded type is parsed, but it is compared with this type only when assertions are
        // enabled. Otherwise decoding continues with this map's own key and value types.
        LDataType typeFromBytes = LDataType.fromBytes(bytes, offset, typeBytesLength);
        assert equals(typeFromBytes);
        offset += typeBytesLength;

        // Element size
        int size = Bytes.toInt(bytes, offset, 4);
        offset += 4;

        // A LinkedHashMap keeps entries in the order they were written.
        Map<K, V> result = new LinkedHashMap<K, V>(size);

        for (int i = 0; i < size; i++) {
            int keyLength = Bytes.toInt(bytes, offset, 4);
            offset += 4;
            // A zero key length decodes as null without calling the key type. The offset moves
            // past the payload either way.
            K key = keyLength == 0 ? null : (K) this.keyType.fromTransferBytes(bytes, offset, keyLength);
            offset += keyLength;

            int valueLength = Bytes.toInt(bytes, offset, 4);
            offset += 4;
            V value = valueLength == 0 ? null : (V) this.valueType.fromTransferBytes(bytes, offset, valueLength);
            offset += valueLength;

            // Null keys are inserted as they are, and a repeated key keeps the last value read.
            result.put(key, value);
        }

        return result;
    }

    @Override
    public void validate(Object data) throws IllegalDataException {
        super.validate(data);
        Map<Object, Object> map = (Map<Object, Object>) data;
        for (Map.Entry<Object, Object> entry : map.entrySet()) {
            // Every key and every value is validated, including nulls, by its own element type.
            this.keyType.validate(entry.getKey());
            this.valueType.validate(entry.getValue());
        }
    }

    @Override
    public int getByteSize(Object o) {
        // This adds up the sizes of non-null keys and values only and leaves out the descriptor,
        // the count and the length fields.
        Map<Object, Object> map = (Map<Object, Object>) o;

        int result = 0;
        for (Map.Entry<Object, Object> item : map.entrySet()) {
            if (item.getKey() != null) {
                result += this.keyType.getByteSize(item.getKey());
            }
            if (item.getValue() != null) {
                result += this.valueType.getByteSize(item.getValue());
            }
        }
        return result;
    }

    @Override
    public String toString() {
        return String.format("Map<%s, %s>", this.keyType, this.valueType);
    }

}
