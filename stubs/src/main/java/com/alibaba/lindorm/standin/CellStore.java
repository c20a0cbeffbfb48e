/*
 * Part of the stand-in for the database server (see StandInServer).
 */
package com.alibaba.lindorm.standin;

import com.alibaba.lindorm.client.core.utils.Bytes;

import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * The cells of one table, sorted: row, family, qualifier, then timestamp, newest first. Every
 * service's data of a table is kept here.
 */
public class CellStore {

    /** Family -> qualifier -> timestamp (newest first) -> value. */
    public static class StoredRow extends TreeMap<byte[], NavigableMap<byte[], NavigableMap<Long, byte[]>>> {
        public StoredRow() {
            super(Bytes.BYTES_COMPARATOR);
        }

        /** The versions of a cell, newest first, or null. */
        public NavigableMap<Long, byte[]> versions(byte[] family, byte[] qualifier) {
            NavigableMap<byte[], NavigableMap<Long, byte[]>> columns = get(family);
            return columns == null ? null : columns.get(qualifier);
        }

        /** The newest value of a cell, or null. */
        public byte[] latest(byte[] family, byte[] qualifier) {
            NavigableMap<Long, byte[]> versions = versions(family, qualifier);
            return versions == null || versions.isEmpty() ? null : versions.firstEntry().getValue();
        }
    }

    private static final Comparator<Long> NEWEST_FIRST = Collections.reverseOrder();

    private final ConcurrentSkipListMap<byte[], StoredRow> rows =
        new ConcurrentSkipListMap<byte[], StoredRow>(Bytes.BYTES_COMPARATOR);

    /** The rows, in key order; callers lock the store while they change it. */
    public NavigableMap<byte[], StoredRow> rows() {
        return rows;
    }

    public synchronized void put(byte[] row, byte[] family, byte[] qualifier, long ts, byte[] value) {
        StoredRow stored = rows.get(row);
        if (stored == null) {
            stored = new StoredRow();
            rows.put(row, stored);
        }
        NavigableMap<byte[], NavigableMap<Long, byte[]>> columns = stored.get(family);
        if (columns == null) {
            columns = new TreeMap<byte[], NavigableMap<Long, byte[]>>(Bytes.BYTES_COMPARATOR);
            stored.put(family, columns);
        }
        NavigableMap<Long, byte[]> versions = columns.get(qualifier);
        if (versions == null) {
            versions = new TreeMap<Long, byte[]>(NEWEST_FIRST);
            columns.put(qualifier, versions);
        }
        versions.put(ts, value);
    }

    /**
     * Deletes the versions at or before ts of a cell, of every cell of a family (qualifier null),
     * or of the whole row (family null); with exactVersion only the version at ts.
     */
    public synchronized void delete(byte[] row, byte[] family, byte[] qualifier, long ts, boolean exactVersion) {
        StoredRow stored = rows.get(row);
        if (stored == null) {
            return;
        }
        for (Map.Entry<byte[], NavigableMap<byte[], NavigableMap<Long, byte[]>>> f : stored.entrySet()) {
            if (family != null && Bytes.compareTo(family, f.getKey()) != 0) {
                continue;
            }
            for (Map.Entry<byte[], NavigableMap<Long, byte[]>> q : f.getValue().entrySet()) {
                if (qualifier != null && Bytes.compareTo(qualifier, q.getKey()) != 0) {
                    continue;
                }
                if (exactVersion) {
                    q.getValue().remove(ts);
                } else {
                    q.getValue().tailMap(ts, true).clear();
                }
            }
        }
        prune(row, stored);
    }

    private void prune(byte[] row, StoredRow stored) {
        for (NavigableMap<byte[], NavigableMap<Long, byte[]>> columns : stored.values()) {
            columns.values().removeIf(versions -> versions.isEmpty());
        }
        stored.values().removeIf(columns -> columns.isEmpty());
        if (stored.isEmpty()) {
            rows.remove(row);
        }
    }

    public synchronized void clear() {
        rows.clear();
    }

    public long size() {
        return rows.size();
    }
}
