package com.alibaba.lindorm.client.core.meta;

import com.alibaba.lindorm.client.core.utils.FeedStreamUtils;

/**
 * Categories used to classify tables; ALL_TABLES is never returned by getByTableMeta.
 */
public enum TableCategory {
    /** Indicate all type of table. */
    ALL_TABLES,
    /** Indicate type of base table. */
    DATA_TABLES,
    /** Indicate type of stream table. */
    STREAM_TABLES,
    /** Indicate type of index table. */
    GLOBAL_INDEX_TABLES;

    /**
     * The index check comes first, so an index table is never reported as a stream table.
     */
    public static TableCategory getByTableMeta(TableMeta meta) {
        if (meta.isIndex()) {
            return TableCategory.GLOBAL_INDEX_TABLES;
        } else if (FeedStreamUtils.isFeedStreamTable(meta.getTableAttributes())) {
            return TableCategory.STREAM_TABLES;
        } else {
            return TableCategory.DATA_TABLES;
        }
    }
}
