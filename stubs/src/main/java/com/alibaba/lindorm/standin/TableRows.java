/*
 * Part of the stand-in for the database server (see StandInServer).
 */
package com.alibaba.lindorm.standin;

import com.alibaba.lindorm.client.core.meta.LColumn;
import com.alibaba.lindorm.client.core.meta.PrimaryKeyValueAccessor;
import com.alibaba.lindorm.client.core.meta.TableMeta;
import com.alibaba.lindorm.client.core.meta.Tuple;
import com.alibaba.lindorm.client.core.types.LDataType;
import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.ImmutableBytesPtr;
import com.alibaba.lindorm.client.core.utils.SchemaUtils;
import com.alibaba.lindorm.client.dml.ColumnKey;
import com.alibaba.lindorm.client.dml.ColumnValue;
import com.alibaba.lindorm.client.dml.Row;
import com.alibaba.lindorm.client.exception.ColumnNotFoundException;
import com.alibaba.lindorm.client.exception.LindormException;
import com.alibaba.lindorm.client.schema.SortOrder;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;

/**
 * How a table of the table service lies in its CellStore. The row key is the primary key values
 * encoded by the client's LDataType, in primary key order; every other column is one cell, family
 * and qualifier of its LColumn, holding the value LDataType encodes for that column. Every written
 * row also gets the table's default column (f:0, empty), so a row of primary key values alone
 * exists.
 */
final class TableRows {

    /** The cell that marks a row as existing. */
    static final byte[] MARKER_FAMILY    = SchemaUtils.DEFAULT_COLUMN_META.getFamilyName();
    static final byte[] MARKER_QUALIFIER = SchemaUtils.DEFAULT_COLUMN_META.getColumnName();

    private TableRows() {
    }

    /** The row key made of the encoded primary key values, in primary key order. */
    static byte[] rowKey(byte[][] pkParts) {
        int length = 0;
        for (byte[] part : pkParts) {
            length += part.length;
        }
        byte[] key = new byte[length];
        int offset = 0;
        for (byte[] part : pkParts) {
            System.arraycopy(part, 0, key, offset, part.length);
            offset += part.length;
        }
        return key;
    }

    /** The family a column's cells are in: a column without one is in the default family. */
    static byte[] family(LColumn column) {
        return family(column.getFamilyName());
    }

    static byte[] family(byte[] family) {
        return family == null ? SchemaUtils.DEFAULT_FAMILY_NAME_BYTES : family;
    }

    /** Whether a cell (family, qualifier) is the row marker. */
    static boolean isMarker(byte[] family, byte[] qualifier) {
        return Bytes.equals(family, MARKER_FAMILY) && Bytes.equals(qualifier, MARKER_QUALIFIER);
    }

    /** The newest value of the cell written in [minStamp, maxStamp), or null. */
    static byte[] cell(CellStore.StoredRow row, byte[] family, byte[] qualifier, long minStamp, long maxStamp) {
        if (row == null) {
            return null;
        }
        NavigableMap<Long, byte[]> versions = row.versions(family(family), qualifier);
        if (versions == null) {
            return null;
        }
        for (Map.Entry<Long, byte[]> version : versions.entrySet()) {
            if (version.getKey() < maxStamp && version.getKey() >= minStamp) {
                return version.getValue();
            }
        }
        return null;
    }

    /** Whether the row has any cell written in [minStamp, maxStamp). */
    static boolean visible(CellStore.StoredRow row, long minStamp, long maxStamp) {
        if (row == null) {
            return false;
        }
        for (NavigableMap<byte[], NavigableMap<Long, byte[]>> columns : row.values()) {
            for (NavigableMap<Long, byte[]> versions : columns.values()) {
                for (Long ts : versions.keySet()) {
                    if (ts < maxStamp && ts >= minStamp) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** The key a column has in result rows: without the family for the default family. */
    static ColumnKey resultKey(LColumn column) {
        if (column.isPrimaryKey() || column.getFamilyName() == null
            || SchemaUtils.isDefaultFamily(column.getFamilyName())) {
            return new ColumnKey(column.getColumnName());
        }
        return new ColumnKey(column.getFamilyName(), column.getColumnName());
    }

    /**
     * The columns a select returns: the named ones, or every column of the table (of the given
     * families only, if any, besides the primary key).
     */
    static List<LColumn> selectedColumns(TableMeta meta, List<ColumnKey> columns, List<byte[]> families)
                                                                                                       throws ColumnNotFoundException {
        List<LColumn> selected = new ArrayList<LColumn>();
        if (columns != null && !columns.isEmpty()) {
            for (ColumnKey ck : columns) {
                selected.add(meta.resolveColumn(ck));
            }
            return selected;
        }
        for (LColumn column : meta.getAllColumns()) {
            if (column.isPrimaryKey() || families == null || hasFamily(families, family(column))) {
                selected.add(column);
            }
        }
        return selected;
    }

    private static boolean hasFamily(List<byte[]> families, byte[] family) {
        for (byte[] f : families) {
            if (Bytes.equals(f, family)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The stored bytes of a column in a row: the primary key part (without any hash) or the newest
     * cell in the time range; null when the row has no such cell.
     */
    static byte[] storedValue(Tuple tuple, LColumn column) {
        ImmutableBytesPtr ptr = new ImmutableBytesPtr();
        if (column.isPrimaryKey()) {
            tuple.getPrimaryKeys().getPKValue(column.getPosition(), ptr);
        } else {
            tuple.getKeyValue(column.getFamilyName(), column.getColumnName(), ptr);
            if (ptr.get() == Bytes.EMPTY_BYTE_ARRAY) {
                return null;
            }
        }
        return ptr.copyBytes();
    }

    /** The value a column has in a row, decoded; null when absent. */
    static Object value(Tuple tuple, LColumn column) throws LindormException {
        byte[] stored = storedValue(tuple, column);
        return stored == null ? null : LDataType.toObject(column, stored);
    }

    /**
     * The row as a select returns it: one value per selected column that the row has, up to
     * maxVersions versions of each cell in the time range, newest first.
     */
    static Row toRow(TableTuple tuple, List<LColumn> columns, int maxVersions) throws LindormException {
        Row row = new Row(columns.size());
        for (LColumn column : columns) {
            ColumnKey key = resultKey(column);
            if (column.isPrimaryKey()) {
                row.add(new ColumnValue(key, value(tuple, column), column.getDataType().getClientType(),
                    Long.MAX_VALUE));
                continue;
            }
            NavigableMap<Long, byte[]> versions = tuple.row == null ? null : tuple.row.versions(
                family(column), column.getColumnName());
            if (versions == null) {
                continue;
            }
            int taken = 0;
            for (Map.Entry<Long, byte[]> version : versions.entrySet()) {
                if (taken >= maxVersions) {
                    break;
                }
                if (version.getKey() >= tuple.maxStamp || version.getKey() < tuple.minStamp) {
                    continue;
                }
                row.add(new ColumnValue(key, LDataType.toObject(column, version.getValue()), column
                    .getDataType().getClientType(), version.getKey()));
                taken++;
            }
        }
        return row;
    }

    /**
     * Orders rows by the values of the given columns, each ascending or descending, with nulls
     * first in ascending order; ties go by row key.
     */
    static Comparator<TableTuple> comparator(final List<LColumn> columns, final List<SortOrder> orders) {
        return new Comparator<TableTuple>() {
            @Override
            public int compare(TableTuple t1, TableTuple t2) {
                for (int i = 0; i < columns.size(); i++) {
                    LColumn column = columns.get(i);
                    byte[] v1 = storedValue(t1, column);
                    byte[] v2 = storedValue(t2, column);
                    int c;
                    if (v1 == null || v2 == null) {
                        c = v1 == null ? (v2 == null ? 0 : -1) : 1;
                    } else {
                        c = Bytes.compareTo(v1, v2);
                        // descending key columns store inverted bytes
                        if (column.isPrimaryKey() && column.getSortOrder() == SortOrder.DESC) {
                            c = -c;
                        }
                    }
                    if (orders.get(i) == SortOrder.DESC) {
                        c = -c;
                    }
                    if (c != 0) {
                        return c;
                    }
                }
                return Bytes.compareTo(t1.key, t2.key);
            }
        };
    }

    /**
     * One stored row as a condition sees it: its primary key values and the newest version of
     * each cell written in [minStamp, maxStamp).
     */
    static final class TableTuple implements Tuple {

        final byte[]                                          key;
        final CellStore.StoredRow                             row;
        final long                                            minStamp;
        final long                                            maxStamp;
        private final PrimaryKeyValueAccessor.ParsedPKValueAccessor primaryKeys;

        TableTuple(TableMeta meta, byte[] key, CellStore.StoredRow row, long minStamp, long maxStamp)
                                                                                                       throws LindormException {
            this.key = key;
            this.row = row;
            this.minStamp = minStamp;
            this.maxStamp = maxStamp;
            this.primaryKeys = meta.getPKAccessor().parseRowKey(key);
        }

        TableTuple(TableMeta meta, byte[] key, CellStore.StoredRow row) throws LindormException {
            this(meta, key, row, 0, Long.MAX_VALUE);
        }

        @Override
        public PrimaryKeyValueAccessor.ParsedPKValueAccessor getPrimaryKeys() {
            return primaryKeys;
        }

        @Override
        public void getKeyValue(byte[] family, byte[] qualifier, ImmutableBytesPtr ptr) {
            byte[] value = cell(row, family, qualifier, minStamp, maxStamp);
            ptr.set(value == null ? Bytes.EMPTY_BYTE_ARRAY : value);
        }
    }
}
