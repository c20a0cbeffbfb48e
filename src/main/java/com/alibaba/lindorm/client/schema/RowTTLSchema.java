package com.alibaba.lindorm.client.schema;

import com.alibaba.lindorm.client.core.meta.LColumn;
import com.alibaba.lindorm.client.core.meta.TableMeta;
import com.alibaba.lindorm.client.core.types.LWholeNumberType;
import com.alibaba.lindorm.client.dml.ColumnKey;
import com.alibaba.lindorm.client.exception.IllegalRequestException;

/**
 * Row-level TTL of a column family: a row expires the number of seconds held in its TTL column
 * after it was written, instead of after the family's fixed TTL. The text form, kept in the family
 * attribute ROWTTL_SCHEMA, is the TTL column's name: "qualifier" or "family:qualifier".
 */
public class RowTTLSchema {
    private final String ttlColumn;

    public RowTTLSchema(String ttlColumn) {
        this.ttlColumn = ttlColumn;
    }

    public String getTTLColumn() {
        return ttlColumn;
    }

    /**
     * Reverse of {@link #toString()}; surrounding blanks are dropped.
     */
    public static RowTTLSchema fromString(String text) {
        return new RowTTLSchema(text == null ? null : text.trim());
    }

    /**
     * The column key of the TTL column; a name with no family, or one starting with ':', is taken
     * whole as the qualifier, as in conditions.
     */
    private ColumnKey getTTLColumnKey() {
        int index = ttlColumn.indexOf(':');
        if (index <= 0) {
            return new ColumnKey(ttlColumn);
        }
        return new ColumnKey(ttlColumn.substring(0, index), ttlColumn.substring(index + 1));
    }

    /**
     * Checks every row TTL schema of the table, the table-wide one and each family's: the TTL
     * column must be named and be a declared non-key column of a whole-number type, or, on a
     * table that accepts dynamic columns, undeclared.
     */
    public static void validateRowTTLSchema(TableMeta meta) throws IllegalRequestException {
        validate(meta, meta.getFamilyAttributes() == null ? null : meta.getFamilyAttributes().getRowTTLSchema());
        if (meta.getFamilies() != null) {
            for (ColumnFamilyDescriptor family : meta.getFamilies()) {
                validate(meta, family.getRowTTLSchema());
            }
        }
    }

    private static void validate(TableMeta meta, RowTTLSchema schema) throws IllegalRequestException {
        if (schema == null) {
            return;
        }
        if (schema.ttlColumn == null || schema.ttlColumn.isEmpty()) {
            throw new IllegalRequestException("Row TTL schema of table " + meta.getTableName()
                    + " must name its TTL column");
        }
        LColumn column = meta.resolveColumnNoThrow(schema.getTTLColumnKey());
        if (column == null) {
            if (!meta.getTableAttributes().isDynamicColumnsEnabled()) {
                throw new IllegalRequestException("Row TTL column " + schema.ttlColumn + " is not a column of table "
                        + meta.getTableName());
            }
        } else if (column.isPrimaryKey() || !(column.getDataType() instanceof LWholeNumberType)) {
            throw new IllegalRequestException("Row TTL column " + schema.ttlColumn + " of table " + meta.getTableName()
                    + " must be a non primary key column of a whole number type, but is " + column.getDataType());
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof RowTTLSchema)) {
            return false;
        }
        RowTTLSchema o = (RowTTLSchema) obj;
        return ttlColumn == null ? o.ttlColumn == null : ttlColumn.equals(o.ttlColumn);
    }

    @Override
    public int hashCode() {
        return ttlColumn == null ? 0 : ttlColumn.hashCode();
    }

    @Override
    public String toString() {
        return ttlColumn;
    }
}
