package com.alibaba.lindorm.client.schema;

/**
 * SET column type. The element is either a scalar {@link DataType} or another collection; exactly
 * one of the two is set.
 */
public class SetType extends CollectionDataType {
    private final DataType dataType;
    private final CollectionDataType collectionDataType;

    public SetType(DataType dataType) {
        super(SET_ID);
        this.dataType = dataType;
        this.collectionDataType = null;
    }

    public SetType(CollectionDataType collectionDataType) {
        super(SET_ID);
        this.dataType = null;
        this.collectionDataType = collectionDataType;
    }

    /**
     * @return the scalar element type, or null when the element is a collection
     */
    public DataType getDataType() {
        return dataType;
    }

    /**
     * @return the collection element type, or null when the element is scalar
     */
    public CollectionDataType getCollectionDataType() {
        return collectionDataType;
    }

    @Override
    public DataType getDataTypeEnum() {
        return DataType.SET;
    }

    /**
     * Orders by collection kind first, then by element type; null sorts first.
     */
    @Override
    public int compareTo(CollectionDataType other) {
        if (other == null) {
            return 1;
        }
        if (id != other.id) {
            return id < other.id ? -1 : 1;
        }
        SetType o = (SetType) other;
        return compare(collectionDataType, dataType, o.collectionDataType, o.dataType);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SetType)) {
            return false;
        }
        SetType o = (SetType) obj;
        return dataType == o.dataType
                && (collectionDataType == null ? o.collectionDataType == null
                        : collectionDataType.equals(o.collectionDataType));
    }

    @Override
    public int hashCode() {
        return 31 * id + (dataType != null ? dataType.hashCode()
                : collectionDataType != null ? collectionDataType.hashCode() : 0);
    }

    @Override
    public String toString() {
        return "Set<" + (dataType != null ? dataType : collectionDataType) + ">";
    }
}
