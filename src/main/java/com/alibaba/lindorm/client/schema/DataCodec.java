package com.alibaba.lindorm.client.schema;

/**
 * How a table lays out its primary key bytes. The name is stored as the DATA_CODEC table
 * attribute and read back with valueOf.
 */
public enum DataCodec {
    /** The client's own key layout. */
    DEFAULT_CODEC,
    /** The key layout of tables shared with Phoenix. */
    PHOENIX
}
