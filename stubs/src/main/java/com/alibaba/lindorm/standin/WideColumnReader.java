/*
 * Part of the stand-in for the database server (see StandInServer).
 */
package com.alibaba.lindorm.standin;

import com.alibaba.lindorm.client.core.meta.TableMeta;
import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.widecolumnservice.WColumn;
import com.alibaba.lindorm.client.core.widecolumnservice.WResult;
import com.alibaba.lindorm.client.core.widecolumnservice.WRow;
import com.alibaba.lindorm.client.core.widecolumnservice.WTimeRange;
import com.alibaba.lindorm.client.exception.NoSuchColumnFamilyException;
import com.alibaba.lindorm.client.schema.ColumnFamilyDescriptor;
import com.alibaba.lindorm.server.KeyValue;
import com.alibaba.lindorm.server.filter.Filter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.NavigableSet;

/**
 * Reads the cells of rows for a get or a scan: the families and columns asked for (all when none
 * is named), the versions in the time range (newest first, at most as many as asked for and as the
 * family keeps), and the filter, run as {@link Filter} describes. One reader serves the rows of
 * one request in order, as the filter keeps state from row to row.
 */
final class WideColumnReader {

    /** Where the row lies in the key array that filters see. */
    private static final int ROW_OFFSET = 2;

    private final TableMeta                         meta;
    private final Map<byte[], NavigableSet<byte[]>> familyMap;
    private final WTimeRange                        timeRange;
    private final int                               maxVersions;
    private final Filter                            filter;
    private boolean                                 done;

    /**
     * @throws NoSuchColumnFamilyException if a family asked for is not one of the table's
     */
    WideColumnReader(TableMeta meta, Map<byte[], NavigableSet<byte[]>> familyMap, WTimeRange timeRange,
                     int maxVersions, Filter filter) throws NoSuchColumnFamilyException {
        this.meta = meta;
        this.familyMap = familyMap;
        this.timeRange = timeRange == null ? new WTimeRange() : timeRange;
        this.maxVersions = maxVersions <= 0 ? 1 : maxVersions;
        this.filter = filter;
        if (familyMap != null) {
            for (byte[] family : familyMap.keySet()) {
                if (meta.getFamilyDescriptorByName(family) == null) {
                    throw new NoSuchColumnFamilyException("Column family " + Bytes.toString(family)
                                                          + " does not exist in table " + meta.getTableName());
                }
            }
        }
    }

    /**
     * @return true once the filter has ended the read: no later row can pass
     */
    boolean isDone() {
        return done;
    }

    /**
     * @return the row's cells that pass, or null when the row is left out or has none
     */
    List<KeyValue> read(byte[] row, CellStore.StoredRow stored) throws IOException {
        // as in a server's key layout the row lies after its 2-byte length, not at offset 0
        byte[] key = new byte[ROW_OFFSET + row.length];
        Bytes.putShort(key, 0, (short) row.length);
        System.arraycopy(row, 0, key, ROW_OFFSET, row.length);
        if (filter != null) {
            if (filter.filterAllRemaining()) {
                done = true;
                return null;
            }
            if (filter.filterRowKey(key, ROW_OFFSET, row.length)) {
                endRow();
                return null;
            }
        }
        List<KeyValue> kvs = new ArrayList<KeyValue>();
        families:
        for (Map.Entry<byte[], NavigableMap<byte[], NavigableMap<Long, byte[]>>> family : stored.entrySet()) {
            NavigableSet<byte[]> wanted = null;
            if (familyMap != null && !familyMap.isEmpty()) {
                if (!familyMap.containsKey(family.getKey())) {
                    continue;
                }
                wanted = familyMap.get(family.getKey());
                if (wanted != null && wanted.isEmpty()) {
                    wanted = null;
                }
            }
            int versions = versionsOf(family.getKey());
            columns:
            for (Map.Entry<byte[], NavigableMap<Long, byte[]>> column : family.getValue().entrySet()) {
                if (wanted != null && !wanted.contains(column.getKey())) {
                    continue;
                }
                int seen = 0;
                for (Map.Entry<Long, byte[]> version : column.getValue().entrySet()) {
                    long ts = version.getKey();
                    if (!timeRange.withinTimeRange(ts)) {
                        // newest first: below the range every later version is older still
                        if (ts < timeRange.getMin()) {
                            break;
                        }
                        continue;
                    }
                    if (seen++ >= versions) {
                        break;
                    }
                    KeyValue kv = new KeyValue(key, ROW_OFFSET, row.length, family.getKey(), column.getKey(), ts,
                        version.getValue());
                    if (filter == null) {
                        kvs.add(kv);
                        continue;
                    }
                    if (filter.filterAllRemaining()) {
                        done = true;
                        break families;
                    }
                    switch (filter.filterKeyValue(kv)) {
                        case INCLUDE:
                            kvs.add(filter.transform(kv));
                            break;
                        case INCLUDE_AND_NEXT_COL:
                            kvs.add(filter.transform(kv));
                            continue columns;
                        case SKIP:
                            break;
                        case NEXT_COL:
                            continue columns;
                        default:
                            // NEXT_ROW: the rest of this family's cells
                            continue families;
                    }
                }
            }
        }
        if (filter != null) {
            if (filter.hasFilterRow()) {
                filter.filterRow(kvs);
            }
            if (!kvs.isEmpty() && filter.filterRow()) {
                kvs.clear();
            }
            endRow();
        }
        return kvs.isEmpty() ? null : kvs;
    }

    private void endRow() throws IOException {
        filter.reset();
        if (filter.filterAllRemaining()) {
            done = true;
        }
    }

    private int versionsOf(byte[] family) {
        ColumnFamilyDescriptor descriptor = meta.getFamilyDescriptorByName(family);
        return descriptor == null ? maxVersions : Math.min(maxVersions, Math.max(1, descriptor.getMaxVersions()));
    }

    /**
     * The row's cells as a result, in family, qualifier and timestamp order.
     */
    static WResult toResult(byte[] row, List<KeyValue> kvs) {
        List<WColumn> columns = new ArrayList<WColumn>();
        if (kvs != null) {
            for (KeyValue kv : kvs) {
                columns.add(new WColumn(kv.getFamily(), kv.getQualifier(), kv.getTimestamp(), kv.getValue()));
            }
        }
        return new WResult(new WRow(row, columns));
    }
}
