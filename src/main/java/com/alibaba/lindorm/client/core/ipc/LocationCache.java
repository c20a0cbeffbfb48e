/*
 * Keeps a concurrent map from region start key to Location for each table, keyed by
 * namespace.tableName. cacheLocation fills the maps and getCachedLocation looks regions up by row
 * key. A lookup takes the region with the greatest start key not above the key and accepts it only
 * if the key falls inside its range. Entries are dropped one region at a time or for all regions
 * on one server; the per-table maps are created on first use and never removed.
 */
package com.alibaba.lindorm.client.core.ipc;

import com.alibaba.lindorm.client.core.utils.Bytes;

import java.util.Iterator;
import java.util.Map;
import java.util.NavigableMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * The regions of the tables of one IDC and the servers that hold them, by start key.
 */
public class LocationCache {

    /**
     * One region: its table, key range [startKey, endKey) and server. An empty end key is the end
     * of the table.
     */
    public static class Location {
        private final String          namespace;
        private final String          tableName;
        private final byte[]          startKey;
        private final byte[]          endKey;
        private final LDServerAddress address;

        public Location(String namespace, String tableName, byte[] startKey, byte[] endKey,
                        LDServerAddress address) {
            this.namespace = namespace;
            this.tableName = tableName;
            // A null key is stored as empty, so contains and the map comparator never see null,
            // and an empty end key means the range has no upper bound.
            this.startKey = startKey == null ? Bytes.EMPTY_BYTE_ARRAY : startKey;
            this.endKey = endKey == null ? Bytes.EMPTY_BYTE_ARRAY : endKey;
            this.address = address;
        }

        public String getNamespace() {
            return namespace;
        }

        public String getTableName() {
            return tableName;
        }

        public byte[] getStartKey() {
            return startKey;
        }

        public byte[] getEndKey() {
            return endKey;
        }

        public LDServerAddress getAddress() {
            return address;
        }

        /**
         * Example: region [b, d) contains b and c but not d; a region with an empty end key
         * contains every key from its start onward.
         */
        boolean contains(byte[] key) {
            return Bytes.compareTo(startKey, key) <= 0
                   && (endKey.length == 0 || Bytes.compareTo(key, endKey) < 0);
        }

        @Override
        public String toString() {
            return namespace + "." + tableName + "[" + Bytes.toStringBinary(startKey) + ","
                   + Bytes.toStringBinary(endKey) + ")@" + address;
        }
    }

    /**
     * One skip-list per table, ordered by Bytes.BYTES_COMPARATOR so floorEntry can search by row
     * key.
     */
    private final ConcurrentHashMap<String, ConcurrentSkipListMap<byte[], Location>> tables =
        new ConcurrentHashMap<String, ConcurrentSkipListMap<byte[], Location>>();

    private static String tableKey(String namespace, String tableName) {
        return namespace + "." + tableName;
    }

    private ConcurrentSkipListMap<byte[], Location> locationsOf(String namespace, String tableName) {
        String key = tableKey(namespace, tableName);
        ConcurrentSkipListMap<byte[], Location> locations = tables.get(key);
        if (locations == null) {
            locations = new ConcurrentSkipListMap<byte[], Location>(Bytes.BYTES_COMPARATOR);
            // putIfAbsent settles a race: when two threads create a map for the same table, both
            // end up with the one stored first.
            ConcurrentSkipListMap<byte[], Location> old = tables.putIfAbsent(key, locations);
            if (old != null) {
                locations = old;
            }
        }
        return locations;
    }

    public void cacheLocation(Location location) {
        // Replaces any entry with the same start key; entries with other start keys stay, even if
        // the new region overlaps them.
        locationsOf(location.getNamespace(), location.getTableName()).put(location.getStartKey(), location);
    }

    public Location getCachedLocation(String namespace, String tableName, byte[] key) {
        NavigableMap<byte[], Location> locations = tables.get(tableKey(namespace, tableName));
        if (locations == null) {
            return null;
        }
        // Example: with start keys "" and "m" and the first region ending at "m", key "k" floors
        // to "" and is contained; if that region ended at "f" instead, "k" still floors to it but
        // lies outside, giving null.
        Map.Entry<byte[], Location> entry = locations.floorEntry(key);
        return entry != null && entry.getValue().contains(key) ? entry.getValue() : null;
    }

    /**
     * The regions of a table, ordered by start key.
     */
    public Map<byte[], Location> getTableLocations(String namespace, String tableName) {
        // Returns the live map, creating an empty one for an unknown table, so later caching or
        // removal shows in the caller's view.
        return locationsOf(namespace, tableName);
    }

    public void deleteCachedLocation(String namespace, byte[] tableName, byte[] key) {
        // The byte table name is turned into a string to match the keys built by the string-based
        // methods.
        String table = Bytes.toString(tableName);
        Location location = getCachedLocation(namespace, table, key);
        if (location != null) {
            // Removal uses the found region's start key, because key usually lies inside the
            // region rather than at its start.
            locationsOf(namespace, table).remove(location.getStartKey());
        }
    }

    public void deleteCachedLocationForServer(LDServerAddress server) {
        for (ConcurrentSkipListMap<byte[], Location> locations : tables.values()) {
            // Skip-list iterators are weakly consistent, so removing while iterating is allowed,
            // and changes made concurrently may or may not be seen.
            Iterator<Location> it = locations.values().iterator();
            while (it.hasNext()) {
                if (server.equals(it.next().getAddress())) {
                    it.remove();
                }
            }
        }
    }
}
