package com.alibaba.lindorm.client.schema;

/**
 * LIST column type. The element is either a scalar {@link DataType} or another collection; exactly
 * one of the two is set.
 */
public class ListType extends ElementCollectionType {

    public ListType(DataType dataType) {
        super(LIST_ID, dataType);
    }

    public ListType(CollectionDataType collectionDataType) {
        super(LIST_ID, collectionDataType);
    }

    @Override
    public DataType getDataTypeEnum() {
        return DataType.LIST;
    }

    @Override
    public String toString() {
        return toString("List");
    }
}
