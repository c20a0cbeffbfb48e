/*
 * Enumerates the column value types of a schema, each carrying a numeric id and flags for whether
 * it may serve as a primary-key or index column and whether it is a collection. The three
 * collection constants use the four-argument constructor, and every other constant uses the
 * three-argument one, which sets isCollection to false. Static factories build SetType, ListType
 * and MapType descriptors from element types. Passing a CollectionDataType instead of a plain
 * DataType lets collections nest inside each other.
 */
package com.alibaba.lindorm.client.schema;

import com.alibaba.lindorm.client.core.types.LCollectionType;
import com.alibaba.lindorm.client.core.types.LDataType;

public enum DataType {
    BYTE(0, true, true),
    BOOLEAN(1, true, true),
    SHORT(2, true, true),
    INT(3, true, true),
    LONG(4, true, true),
    FLOAT(5, true, true),
    DOUBLE(6, true, true),
    STRING(7, true, true),
    VARBINARY(8, true, true),
    BINARY(9, true, true),
    DECIMAL(10, true, true),
    UNSIGNED_BYTE(11, true, true),
    UNSIGNED_SHORT(12, true, true),
    UNSIGNED_INTEGER(13, true, true),
    UNSIGNED_LONG(14, true, true),
    UNSIGNED_FLOAT(15, true, true),
    UNSIGNED_DOUBLE(16, true, true),
    ENCODED_VARBINARY(17, true, true),
    /**
     * Accumulator types, like NESTED and the collections below, are excluded from both primary
     * keys and indexes.
     */
    ACC_LONG(18, false, false),
    ACC_DOUBLE(19, false, false),
    DATE(20, true, true),
    UNSIGNED_DATE(21, true, true),
    TIME(22, true, true),
    UNSIGNED_TIME(23, true, true),
    TIMESTAMP(24, true, true),
    UNSIGNED_TIMESTAMP(25, true, true),
    CHAR(26, true, true),
    UUID(27, true, true),
    DECIMAL_V2(28, true, true),
    NESTED(29, false, false),

    /**
     * Collection ids sit well apart from the scalar range of 0 to 29.
     */
    SET(4029, false, false, true),
    MAP(4030, false, false, true),
    LIST(4031, false, false, true);

    private final int id;
    private final boolean pkSupported;
    private final boolean indexSupported;
    private final boolean isCollection;

    /**
     * Delegates with isCollection false, so only SET, MAP and LIST report true from
     * isCollection().
     */
    DataType(int id, boolean pkSupported, boolean indexSupported) {
        this(id, pkSupported, indexSupported, false);
    }

    DataType(int id, boolean pkSupported, boolean indexSupported, boolean isCollection) {
        this.id = id;
        this.pkSupported = pkSupported;
        this.indexSupported = indexSupported;
        this.isCollection = isCollection;
    }

    public boolean isCollection() {
        return isCollection;
    }

    public boolean pkSupported() {
        return pkSupported;
    }

    public boolean indexSupported() {
        return indexSupported;
    }

    public static SetType set(DataType elementType) {
        return new SetType(elementType);
    }

    public static SetType set(CollectionDataType elementType) {
        return new SetType(elementType);
    }

    /**
     * Unwraps a client-side type. A collection type becomes the element of the new set through its
     * CollectionDataType, giving a nested set. Any other type is mapped to its client DataType
     * first.
     */
    public static SetType set(LDataType lDataType) {
        if (lDataType instanceof LCollectionType) {
            return set(((LCollectionType) lDataType).getCollectionDataType());
        } else {
            return set(lDataType.getClientType());
        }
    }

    public static ListType list(DataType elementType) {
        return new ListType(elementType);
    }

    public static ListType list(CollectionDataType elementType) {
        return new ListType(elementType);
    }

    /**
     * The four map overloads cover each pairing of plain and collection key and value types.
     */
    public static MapType map(DataType keyType, DataType valueType) {
        return new MapType(keyType, valueType);
    }

    public static MapType map(CollectionDataType keyType, CollectionDataType valueType) {
        return new MapType(keyType, valueType);
    }

    public static MapType map(DataType keyType, CollectionDataType valueType) {
        return new MapType(keyType, valueType);
    }

    public static MapType map(CollectionDataType keyType, DataType valueType) {
        return new MapType(keyType, valueType);
    }
}
