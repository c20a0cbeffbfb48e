package com.alibaba.lindorm.client.schema;

/**
 * A collection of one element type, as LIST and SET are. The element is either a scalar
 * {@link DataType} or another collection; exactly one of the two is set.
 */
public abstract class ElementCollectionType extends CollectionDataType {
    private final DataType dataType;
    private final CollectionDataType collectionDataType;

    protected ElementCollectionType(int id, DataType dataType) {
        super(id);
        this.dataType = dataType;
        this.collectionDataType = null;
    }

    protected ElementCollectionType(int id, CollectionDataType collectionDataType) {
        super(id);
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
        ElementCollectionType o = (ElementCollectionType) other;
        return compare(collectionDataType, dataType, o.collectionDataType, o.dataType);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        ElementCollectionType o = (ElementCollectionType) obj;
        return dataType == o.dataType
                && (collectionDataType == null ? o.collectionDataType == null
                        : collectionDataType.equals(o.collectionDataType));
    }

    @Override
    public int hashCode() {
        return 31 * id + (dataType != null ? dataType.hashCode()
                : collectionDataType != null ? collectionDataType.hashCode() : 0);
    }

    /**
     * The element type in angle brackets after the given name, e.g. "List&lt;INT&gt;".
     */
    protected String toString(String name) {
        return name + "<" + (dataType != null ? dataType : collectionDataType) + ">";
    }
}
