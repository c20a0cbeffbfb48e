/*
 * Describes one column of an index as a ColumnKey of family and column name, plus a sort order and
 * a hashed flag. Every constructor chains down to the ColumnKey form. The forms without a family
 * pass a null family, and the forms without an order use SortOrder.getDefault(). The hashed flag
 * starts false and changes only through setHashed.
 */
package com.alibaba.lindorm.client.schema;

import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.dml.ColumnKey;

/**
 *
 * the definition of indexed columns
 *
 */
public class IndexedColumnSchema {
    private ColumnKey columnKey;
    private SortOrder sortOrder;
    private boolean   hashed = false;

    public IndexedColumnSchema(String columnName) {
        // The column name is turned into bytes by Bytes.toBytes, and the family stays null.
        this(null, Bytes.toBytes(columnName), SortOrder.getDefault());
    }

    public IndexedColumnSchema(String columnName, SortOrder sortOrder) {
        this(null, Bytes.toBytes(columnName), sortOrder);
    }

    public IndexedColumnSchema(byte[] columnName) {
        this(null, columnName, SortOrder.getDefault());
    }

    public IndexedColumnSchema(byte[] columnName, SortOrder sortOrder) {
        this(null, columnName, sortOrder);
    }

    public IndexedColumnSchema(String familyName, String columnName) {
        this(familyName, columnName, SortOrder.getDefault());
    }

    public IndexedColumnSchema(String familyName, String columnName, SortOrder sortOrder) {
        this(Bytes.toBytes(familyName), Bytes.toBytes(columnName), sortOrder);
    }

    public IndexedColumnSchema(byte[] familyName, byte[] columnName) {
        this(familyName, columnName, SortOrder.getDefault());
    }

    public IndexedColumnSchema(byte[] familyName, byte[] columnName, SortOrder sortOrder) {
        this(new ColumnKey(familyName, columnName), sortOrder);
    }

    public IndexedColumnSchema(ColumnKey columnKey, SortOrder sortOrder) {
        this.columnKey = columnKey;
        this.sortOrder = sortOrder;
    }

    public ColumnKey getColumnKey() {
        return columnKey;
    }

    public SortOrder getSortOrder() {
        return sortOrder;
    }

    public void setHashed(boolean hashed) {
        this.hashed = hashed;
    }

    public boolean isHashed() {
        return hashed;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // Reference comparison with the default order keeps the order out of the text, so a
        // default-ordered, unhashed column prints as just its key.
        if (sortOrder == SortOrder.getDefault()) {
            builder.append(columnKey.toString());
        } else {
            builder.append(columnKey + " " + sortOrder);
        }
        // Appends " hashed:true" only when hashed is true; otherwise it appends nothing.
        builder.append((hashed) ? " hashed:" + hashed : "");
        return builder.toString();
    }
}
