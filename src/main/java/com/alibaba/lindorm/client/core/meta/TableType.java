package com.alibaba.lindorm.client.core.meta;

/**
 * The kind of a table. Data, wide column and stream tables hold user data; the index types tell
 * how an index table orders its rows: by data table primary keys only (PK_REORDER), by one
 * non-primary-key column followed by primary keys (SINGLE_COLUMN), or by several columns
 * (MULTI_COLUMN). Each comes as a global index, a local index stored beside the data, and an index
 * of a table whose every column is mutable (UDT).
 *
 * The code is what a {@link TableMeta} writes to its stream, so the codes of the existing types
 * must never change.
 */
public enum TableType {
    DATA_TABLE((byte) 0),
    PK_REORDER_INDEX((byte) 1),
    SINGLE_COLUMN_INDEX((byte) 2),
    MULTI_COLUMN_INDEX((byte) 3),
    PK_REORDER_UDT_INDEX((byte) 4),
    SINGLE_COLUMN_UDT_INDEX((byte) 5),
    MULTI_COLUMN_UDT_INDEX((byte) 6),
    PK_REORDER_LOCAL_INDEX((byte) 7),
    SINGLE_COLUMN_LOCAL_INDEX((byte) 8),
    MULTI_COLUMN_LOCAL_INDEX((byte) 9),
    WIDE_COLUMN_TABLE((byte) 10),
    STREAM_TABLE((byte) 11);

    private final byte code;

    TableType(byte code) {
        this.code = code;
    }

    public byte getCode() {
        return code;
    }

    /**
     * @throws IllegalArgumentException when no type has the code
     */
    public static TableType fromCode(byte code) {
        for (TableType type : values()) {
            if (type.code == code) {
                return type;
            }
        }
        throw new IllegalArgumentException("Unknown table type code " + code);
    }

    /**
     * Whether the type is an index kept in the regions of its data table. False for null.
     */
    public static boolean isLocalIndex(TableType type) {
        return type == PK_REORDER_LOCAL_INDEX || type == SINGLE_COLUMN_LOCAL_INDEX
               || type == MULTI_COLUMN_LOCAL_INDEX;
    }
}
