package com.alibaba.lindorm.client.schema;

/**
 * DataType abstraction support SET and LIST type.
 */
public abstract class CollectionDataType {
    /**
     * Numeric tags for the collection kinds. Subclasses pass one of these to the constructor, so
     * changing a value changes the id every subclass carries.
     */
    protected static final int SET_ID = 1;
    protected static final int MAP_ID = 2;
    protected static final int LIST_ID = 3;

    /** the collection type. */
    protected final int id;

    /**
     * Construct with type id.
     *
     * @param id The collection type id
     */
    public CollectionDataType(int id) {
        this.id = id;
    }

    /**
     * Get specific {@link DataType}.
     *
     * @return {@link DataType} of current binary data
     */
    public abstract DataType getDataTypeEnum();

    /**
     * Compare with another collection data type.
     *
     * @param other The collection data type to compare with
     * @return The int type compare result
     */
    public abstract int compareTo(CollectionDataType other);

    /**
     * Compare between two {@link DataType} or {@link CollectionDataType} object.
     *
     * @param aCollection The collection data type for A
     * @param aType The data type for A
     * @param bCollection The collection data type for B
     * @param bType The data type for B
     * @return The int type compare result
     */
    protected int compare(CollectionDataType aCollection, DataType aType, CollectionDataType bCollection,
                          DataType bType) {
        // Scalar types take precedence: when both sides have a DataType, the collection arguments
        // are ignored.
        int result = 0;
        if (aType != null && bType != null) {
            result = aType.compareTo(bType);
        } else if (aCollection != null && bCollection != null) {
            result = aCollection.compareTo(bCollection);
        } else { // one of arguments is null, let non-null argument greater than null
            // Reached when at least one side lacks both kinds of type. A side with a non-null
            // DataType sorts after the other; in every other case the result is -1, including when
            // both sides are entirely null.
            result = aType != null ? 1 : -1;
        }
        return result;
    }
}
