package com.alibaba.lindorm.client.exception;

import com.alibaba.lindorm.client.dml.ColumnKey;

/**
 * Thrown when a column is not part of the schema of its table.
 */
public class ColumnNotFoundException extends SchemaMismatchException {

    private static final long serialVersionUID = 2364987235107146792L;

    public ColumnNotFoundException(String message) {
        super(message);
    }

    public ColumnNotFoundException(ColumnKey columnKey, String namespace, String tableName) {
        super("Column " + columnKey + " not found in table " + namespace + "." + tableName);
    }
}
