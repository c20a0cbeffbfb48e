package com.alibaba.lindorm.client.schema;

/**
 * SET column type. The element is either a scalar {@link DataType} or another collection; exactly
 * one of the two is set.
 */
public class SetType extends ElementCollectionType {

    public SetType(DataType dataType) {
        super(SET_ID, dataType);
    }

    public SetType(CollectionDataType collectionDataType) {
        super(SET_ID, collectionDataType);
    }

    @Override
    public DataType getDataTypeEnum() {
        return DataType.SET;
    }

    @Override
    public String toString() {
        return toString("Set");
    }
}
