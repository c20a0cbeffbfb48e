/*
 * Enumerates schema-change kinds sent as ordinals, decodes an ordinal back to its constant, and
 * answers for each kind whether metadata must be updated, regions reopened, or the data table's
 * index information refreshed.
 */
package com.alibaba.lindorm.client.core.utils;

/**
 * The values for delType of ModifySchemaRequest, any rs and gs
 * will use the value, so ordinal() should not change except new
 * value added at the end.
 */
public enum ModifySchemaOperation {
    MODIFY_TABLE_ATTRIBUTES,
    ADD_COLUMN,
    DEL_COLUMN,
    ADD_INDEX,
    DEL_INDEX,
    ALTER_INDEX_TABLE_META,
    ALTER_INDEX_ON_DATA_TABLE,
    MODIFY_INDEX_ATTRIBUTES,
    ADD_COLUMN_OPEN_REGION,  // 添加列后需要Region级别重新打开表
    MODIFY_TABLE_CONSISTENCY,
    DELETE_FAMILY,
    BUILD_INDEX;
    
    private static ModifySchemaOperation[] codeArray;
    
    static {
        // Filled once at class load; values() is in declaration order, so codeArray[i] equals
        // values()[i], and fromOrdinal avoids the array copy each values() call makes.
        codeArray = new ModifySchemaOperation[values().length];
        for (ModifySchemaOperation v : values()) {
            codeArray[v.ordinal()] = v;
        }
    }

    public static ModifySchemaOperation fromOrdinal(int ordinal) {
        // Out-of-range ordinals, such as -1 or 12 with the twelve constants here, raise
        // IllegalArgumentException rather than an array index error.
        if (ordinal < 0 || ordinal >= codeArray.length) {
            throw new IllegalArgumentException("Undefined ModifySchemaOperation value: " + ordinal);
        }
        return codeArray[ordinal];
    }
    
    // update meta information
    public static boolean needUpdateMeta(ModifySchemaOperation operation) {
        // Only BUILD_INDEX returns false; ADD_COLUMN_OPEN_REGION is not listed and reaches
        // default, so it also updates meta. A null operation throws NullPointerException at the
        // switch.
        switch (operation) {
        case DEL_COLUMN:
        case ADD_COLUMN:
        case ADD_INDEX:
        case DEL_INDEX:
        case ALTER_INDEX_TABLE_META:
        case ALTER_INDEX_ON_DATA_TABLE:
        case MODIFY_TABLE_ATTRIBUTES:
        case MODIFY_INDEX_ATTRIBUTES:
        case MODIFY_TABLE_CONSISTENCY:
        case DELETE_FAMILY:
            return true;
        case BUILD_INDEX:
            return false;
        default:
            return true;
        }
    }
    
    /**
     * rs reopen region
     */
    public static boolean needReopenRegion(ModifySchemaOperation operation) {
        // DEL_COLUMN, ADD_COLUMN, ALTER_INDEX_TABLE_META and BUILD_INDEX skip the reopen; every
        // other kind reopens, ADD_INDEX by way of default.
        switch (operation) {
        case DEL_COLUMN:
        case ADD_COLUMN:
        case ALTER_INDEX_TABLE_META:
        case BUILD_INDEX:
            return false;
        case DEL_INDEX:
        case ALTER_INDEX_ON_DATA_TABLE:
        case MODIFY_TABLE_ATTRIBUTES:
        case MODIFY_INDEX_ATTRIBUTES:
        case MODIFY_TABLE_CONSISTENCY:
        case DELETE_FAMILY:
        case ADD_COLUMN_OPEN_REGION:
            return true;
        default:
            return true;
        }
    }
    
    public static boolean needRefreshIndexOfDataTable(ModifySchemaOperation operation) {
        // Only ALTER_INDEX_ON_DATA_TABLE triggers this refresh.
        switch (operation) {
        case ALTER_INDEX_ON_DATA_TABLE:
            return true;
        default:
            return false;
        }
    }
}
