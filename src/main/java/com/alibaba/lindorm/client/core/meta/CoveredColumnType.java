package com.alibaba.lindorm.client.core.meta;

/**
 * Which data table columns an index table carries besides its keys. Sent as its ordinal, so the
 * order of the constants must not change.
 */
public enum CoveredColumnType {
    /** No covered column. */
    NONE,
    /** The columns listed in the index descriptor. */
    SPECIFIC,
    /** Every column in the data table schema. */
    ALL,
    /** Every column, dynamic columns included; index qualifiers then hold the family name. */
    DYNAMIC
}
