package com.alibaba.lindorm.client.schema;

/**
 * State of a secondary or search index. Secondary index descriptors send the ordinal, search
 * indexes the name, so neither the order nor the names may change.
 */
public enum IndexState {
    /** Created and still being filled from the data table. */
    BUILDING,
    /** Filled and used by queries. */
    ACTIVE,
    /** Taken offline; not used by queries. */
    DISABLED
}
