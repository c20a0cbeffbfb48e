package com.alibaba.lindorm.client.schema;

/**
 * Order of a key column. ASC keys are stored so their bytes sort like the values; DESC keys have
 * every byte inverted, which reverses that order. The ordinal is what goes over the wire.
 */
public enum SortOrder {
    ASC,
    DESC;

    public static SortOrder getDefault() {
        return ASC;
    }
}
