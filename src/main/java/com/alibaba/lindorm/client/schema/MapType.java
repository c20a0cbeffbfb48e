/*
 * Describes a map column type by its key and its value. Each is held in a pair of fields, and
 * every public constructor fills exactly one field of each pair: a scalar DataType or a nested
 * CollectionDataType. All four constructors go through the private one, which sets the MAP_ID
 * kind. Ordering, equality, hashing and text form each look at the key side first and the value
 * side second, treating the unused field of each pair as null.
 */
package com.alibaba.lindorm.client.schema;

/**
 * MAP column type. The key and the value are each either a scalar {@link DataType} or another
 * collection; for each, exactly one of the two is set.
 */
public class MapType extends CollectionDataType {
    private final DataType keyDataType;
    private final CollectionDataType keyCollectionDataType;
    private final DataType valueDataType;
    private final CollectionDataType valueCollectionDataType;

    public MapType(DataType keyType, DataType valueType) {
        this(keyType, null, valueType, null);
    }

    public MapType(CollectionDataType keyType, CollectionDataType valueType) {
        this(null, keyType, null, valueType);
    }

    public MapType(DataType keyType, CollectionDataType valueType) {
        this(keyType, null, null, valueType);
    }

    public MapType(CollectionDataType keyType, DataType valueType) {
        this(null, keyType, valueType, null);
    }

    private MapType(DataType keyDataType, CollectionDataType keyCollectionDataType,
                    DataType valueDataType, CollectionDataType valueCollectionDataType) {
        super(MAP_ID);
        this.keyDataType = keyDataType;
        this.keyCollectionDataType = keyCollectionDataType;
        this.valueDataType = valueDataType;
        this.valueCollectionDataType = valueCollectionDataType;
    }

    /**
     * @return the scalar key type, or null when the key is a collection
     */
    public DataType getKeyDataType() {
        return keyDataType;
    }

    /**
     * Returns the nested key type, or null when the key is scalar.
     */
    public CollectionDataType getKeyCollectionDataType() {
        return keyCollectionDataType;
    }

    /**
     * @return the scalar value type, or null when the value is a collection
     */
    public DataType getValueDataType() {
        return valueDataType;
    }

    /**
     * Returns the nested value type, or null when the value is scalar.
     */
    public CollectionDataType getValueCollectionDataType() {
        return valueCollectionDataType;
    }

    @Override
    public DataType getDataTypeEnum() {
        return DataType.MAP;
    }

    /**
     * Orders by collection kind first, then by key type, then by value type; null sorts first.
     */
    @Override
    public int compareTo(CollectionDataType other) {
        if (other == null) {
            return 1;
        }
        // Different collection kinds are ordered by their ids alone; the cast below runs only once
        // the ids match.
        if (id != other.id) {
            return id < other.id ? -1 : 1;
        }
        MapType o = (MapType) other;
        int result = compare(keyCollectionDataType, keyDataType, o.keyCollectionDataType, o.keyDataType);
        // The value types are compared only when the key types tie.
        if (result == 0) {
            result = compare(valueCollectionDataType, valueDataType, o.valueCollectionDataType, o.valueDataType);
        }
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof MapType)) {
            return false;
        }
        MapType o = (MapType) obj;
        // Scalar types are compared by reference and nested types through their own equals, so two
        // maps built from equal parts are equal.
        return keyDataType == o.keyDataType && valueDataType == o.valueDataType
                && equalsNullable(keyCollectionDataType, o.keyCollectionDataType)
                && equalsNullable(valueCollectionDataType, o.valueCollectionDataType);
    }

    private static boolean equalsNullable(CollectionDataType a, CollectionDataType b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int hashCode() {
        // Starts from the kind id and folds in all four fields in turn; the unused field of each
        // pair adds 0.
        int h = id;
        h = 31 * h + (keyDataType != null ? keyDataType.hashCode() : 0);
        h = 31 * h + (keyCollectionDataType != null ? keyCollectionDataType.hashCode() : 0);
        h = 31 * h + (valueDataType != null ? valueDataType.hashCode() : 0);
        h = 31 * h + (valueCollectionDataType != null ? valueCollectionDataType.hashCode() : 0);
        return h;
    }

    @Override
    public String toString() {
        // Prints whichever field of each pair is set; for example, a key INT and a value List of
        // INT give Map<INT,List<INT>>.
        return "Map<" + (keyDataType != null ? keyDataType : keyCollectionDataType) + ","
                + (valueDataType != null ? valueDataType : valueCollectionDataType) + ">";
    }
}
