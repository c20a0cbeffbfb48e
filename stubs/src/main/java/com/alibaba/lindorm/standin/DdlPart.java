/*
 * Part of the stand-in for the database server (see StandInServer).
 */
package com.alibaba.lindorm.standin;

import com.alibaba.lindorm.client.core.AsyncDDLType;
import com.alibaba.lindorm.client.core.ipc.DynamicConfig;
import com.alibaba.lindorm.client.core.ipc.LDServerAddress;
import com.alibaba.lindorm.client.core.meta.FamilyAttributes;
import com.alibaba.lindorm.client.core.meta.LDRegionLocation;
import com.alibaba.lindorm.client.core.meta.TableAttributes;
import com.alibaba.lindorm.client.core.meta.TableCategory;
import com.alibaba.lindorm.client.core.meta.TableMeta;
import com.alibaba.lindorm.client.core.meta.TableState;
import com.alibaba.lindorm.client.core.tableservice.LModifyTableRequest;
import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.Pair;
import com.alibaba.lindorm.client.core.utils.SchemaUtils;
import com.alibaba.lindorm.client.exception.DoNotRetryIOException;
import com.alibaba.lindorm.client.exception.IllegalDataException;
import com.alibaba.lindorm.client.exception.NoSuchColumnFamilyException;
import com.alibaba.lindorm.client.exception.TableNotFoundException;
import com.alibaba.lindorm.client.schema.ColumnFamilyDescriptor;
import com.alibaba.lindorm.client.schema.LindormAttribute;
import com.alibaba.lindorm.client.schema.LindormFamilyAttributes;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Namespaces and tables: their metas, states, split keys and cells. DDL is done at once, so an
 * operation status is done as soon as the table is in the state the operation leads to.
 */
public class DdlPart {

    public static final String DEFAULT_NAMESPACE = "default";

    /** A table: its meta, its state and its cells. */
    public static class TableEntry {
        public volatile TableMeta  meta;
        public volatile TableState state          = TableState.ONLINE;
        public volatile boolean    readForbidden;
        public volatile boolean    writeForbidden;
        /** The split keys given at creation, sorted; the table has one region more. */
        public volatile byte[][]   splitKeys      = new byte[0][];
        public final CellStore     cells          = new CellStore();

        TableEntry(TableMeta meta) {
            this.meta = meta;
        }
    }

    private final StandInServer                    server;
    private final Map<String, Map<String, byte[]>> namespaces = new TreeMap<String, Map<String, byte[]>>();
    private final Map<String, TableEntry>          tables     = new TreeMap<String, TableEntry>();

    DdlPart(StandInServer server) {
        this.server = server;
        namespaces.put(DEFAULT_NAMESPACE, new TreeMap<String, byte[]>());
    }

    private static String fullName(String namespace, String table) {
        return namespace + ":" + table;
    }

    /** The table, or TableNotFoundException. */
    public synchronized TableEntry table(String namespace, String table) throws TableNotFoundException {
        TableEntry entry = tables.get(fullName(namespace, table));
        if (entry == null) {
            throw new TableNotFoundException("Table " + fullName(namespace, table) + " does not exist");
        }
        return entry;
    }

    private void checkNamespace(String namespace) throws IOException {
        if (!namespaces.containsKey(namespace)) {
            throw new DoNotRetryIOException("Namespace " + namespace + " does not exist");
        }
    }

    public DynamicConfig getDynamicConfig() {
        List<LDServerAddress> servers = new ArrayList<LDServerAddress>();
        servers.add(new LDServerAddress("127.0.0.1", server.getPort(), server.getIdc()));
        return new DynamicConfig(new HashMap<String, String>(), servers);
    }

    /* ============ namespaces ============ */

    public synchronized void createNamespace(String namespace) throws IOException {
        if (namespaces.containsKey(namespace)) {
            throw new DoNotRetryIOException("Namespace " + namespace + " already exists");
        }
        namespaces.put(namespace, new TreeMap<String, byte[]>());
    }

    public synchronized void removeNamespace(String namespace) throws IOException {
        checkNamespace(namespace);
        if (!listTablesByNamespace(namespace).isEmpty()) {
            throw new DoNotRetryIOException("Namespace " + namespace + " still has tables");
        }
        namespaces.remove(namespace);
    }

    public synchronized void modifyNamespace(String namespace, String attributeKey, byte[] attributeValue)
        throws IOException {
        checkNamespace(namespace);
        if (attributeValue == null) {
            namespaces.get(namespace).remove(attributeKey);
        } else {
            namespaces.get(namespace).put(attributeKey, attributeValue);
        }
    }

    public synchronized List<String> listNamespaces() {
        return new ArrayList<String>(namespaces.keySet());
    }

    /** The namespaces the calling user holds a grant in (see AdminPart). */
    public List<String> listUserNamespaces() {
        return server.getParts().admin.visibleNamespaces(listNamespaces());
    }

    public synchronized List<String> listNamespacesByPrefix(String prefix) {
        List<String> result = new ArrayList<String>();
        for (String namespace : namespaces.keySet()) {
            if (namespace.startsWith(prefix)) {
                result.add(namespace);
            }
        }
        return result;
    }

    public synchronized List<Pair<String, byte[]>> listAttributesByNamespace(String namespace) throws IOException {
        checkNamespace(namespace);
        List<Pair<String, byte[]>> result = new ArrayList<Pair<String, byte[]>>();
        for (Map.Entry<String, byte[]> e : namespaces.get(namespace).entrySet()) {
            result.add(new Pair<String, byte[]>(e.getKey(), e.getValue()));
        }
        return result;
    }

    public List<Pair<String, byte[]>> listAttributesByNamespace(String namespace, boolean highAvailable)
        throws IOException {
        return listAttributesByNamespace(namespace);
    }

    /* ============ tables ============ */

    public synchronized void createTableAsync(TableMeta meta, byte[][] splitKeys) throws IOException {
        checkNamespace(meta.getNamespace());
        String name = fullName(meta.getNamespace(), meta.getTableName());
        if (tables.containsKey(name)) {
            throw new DoNotRetryIOException("Table " + name + " already exists");
        }
        // a new table starts at the first meta version, also when its meta was copied from another
        meta.setMetaVersion(0);
        TableEntry entry = new TableEntry(meta);
        if (splitKeys != null) {
            TreeSet<byte[]> sorted = new TreeSet<byte[]>(Bytes.BYTES_COMPARATOR);
            for (byte[] key : splitKeys) {
                if (key != null && key.length > 0) {
                    sorted.add(key);
                }
            }
            entry.splitKeys = sorted.toArray(new byte[sorted.size()][]);
        }
        tables.put(name, entry);
    }

    public TableMeta getTableMeta(String namespace, byte[] tableName) throws IOException {
        return table(namespace, Bytes.toString(tableName)).meta;
    }

    public synchronized List<String> listTablesByNamespace(String namespace) throws IOException {
        return listTablesWithCategoryByNamespace(namespace, TableCategory.ALL_TABLES);
    }

    public synchronized List<String> listTablesWithCategoryByNamespace(String namespace, TableCategory category)
        throws IOException {
        checkNamespace(namespace);
        List<String> result = new ArrayList<String>();
        for (TableEntry entry : tables.values()) {
            if (entry.meta.getNamespace().equals(namespace)
                && (category == TableCategory.ALL_TABLES || TableCategory.getByTableMeta(entry.meta) == category)) {
                result.add(entry.meta.getTableName());
            }
        }
        return result;
    }

    public synchronized List<String> listTableNamesByPrefix(String prefix) {
        List<String> result = new ArrayList<String>();
        for (TableEntry entry : tables.values()) {
            if (entry.meta.getTableName().startsWith(prefix)) {
                String namespace = entry.meta.getNamespace();
                result.add(DEFAULT_NAMESPACE.equals(namespace) ? entry.meta.getTableName()
                    : namespace + ":" + entry.meta.getTableName());
            }
        }
        return result;
    }

    public synchronized TableState getTableState(String namespace, String tableName) {
        TableEntry entry = tables.get(fullName(namespace, tableName));
        return entry == null ? TableState.TABLE_NOT_EXIST : entry.state;
    }

    public boolean isTableOnline(String namespace, String tableName) throws IOException {
        return table(namespace, tableName).state == TableState.ONLINE;
    }

    public boolean isTableOffline(String namespace, String tableName) throws IOException {
        return table(namespace, tableName).state == TableState.OFFLINE;
    }

    /**
     * Brings the table online; writes, stopped on the way offline, are allowed again.
     */
    public void enableTableAsync(String namespace, byte[] tableName) throws IOException {
        TableEntry entry = table(namespace, Bytes.toString(tableName));
        entry.writeForbidden = false;
        entry.state = TableState.ONLINE;
    }

    public void disableTableAsync(String namespace, byte[] tableName) throws IOException {
        table(namespace, Bytes.toString(tableName)).state = TableState.OFFLINE;
    }

    public void truncateTableAsync(String namespace, byte[] tableName) throws IOException {
        table(namespace, Bytes.toString(tableName)).cells.clear();
    }

    public void truncateTableAsync(String namespace, byte[] tableName, boolean preserveSplits) throws IOException {
        TableEntry entry = table(namespace, Bytes.toString(tableName));
        entry.cells.clear();
        if (!preserveSplits) {
            entry.splitKeys = new byte[0][];
        }
    }

    public synchronized void deleteTable(String namespace, byte[] tableName) throws IOException {
        TableEntry entry = table(namespace, Bytes.toString(tableName));
        if (entry.state != TableState.OFFLINE) {
            throw new DoNotRetryIOException("Table " + fullName(namespace, Bytes.toString(tableName))
                                            + " must be offline before it is deleted");
        }
        tables.remove(fullName(namespace, Bytes.toString(tableName)));
    }

    /**
     * Replaces the meta of the table with the one sent, one version on.
     */
    public void modifyTableAsync(TableMeta newTableMeta) throws IOException {
        TableEntry entry = table(newTableMeta.getNamespace(), newTableMeta.getTableName());
        newTableMeta.setMetaVersion(entry.meta.getMetaVersion() + 1);
        entry.meta = newTableMeta;
    }

    public void modifyTableAsync(TableMeta newTableMeta, int operation) throws IOException {
        modifyTableAsync(newTableMeta);
    }

    /**
     * Sets the table and family attributes of the request on the table's meta; a request made
     * against an older meta version is refused.
     */
    public synchronized void modifyTableAsync(String namespace, String tableName, LModifyTableRequest request)
        throws IOException {
        TableEntry entry = table(namespace, tableName);
        TableMeta meta = TableMeta.deepCopy(entry.meta);
        if (request.getMetaVersion() != meta.getMetaVersion()) {
            throw new DoNotRetryIOException("Table " + tableName + " has meta version " + meta.getMetaVersion()
                                            + ", not " + request.getMetaVersion());
        }
        if (request.getTableAttributes() != null) {
            for (LindormAttribute attribute : request.getTableAttributes()) {
                if (TableAttributes.isTableAttributes(attribute.getName())
                    || "USE_HASH_ENGINE".equals(attribute.getName())) {
                    setTableAttribute(meta, attribute.getName(), attribute.getValue());
                } else {
                    // a family attribute given for the table holds for the table's families
                    setFamilyAttribute(meta.getFamilyAttributes(), attribute);
                }
            }
        }
        if (request.getFamilyAttributes() != null) {
            for (LindormFamilyAttributes family : request.getFamilyAttributes()) {
                ColumnFamilyDescriptor descriptor = meta.getFamilyDescriptorByName(Bytes.toBytes(family.getFamilyName()));
                FamilyAttributes attributes;
                if (descriptor != null) {
                    attributes = descriptor.getFamilyAttributes();
                } else if (meta.getFamilies().isEmpty()
                           && SchemaUtils.isDefaultFamily(Bytes.toBytes(family.getFamilyName()))) {
                    // a table without family descriptors keeps its columns in the default family,
                    // whose attributes are the table's family attributes
                    attributes = meta.getFamilyAttributes();
                } else {
                    throw new NoSuchColumnFamilyException("Table " + tableName + " has no family "
                                                          + family.getFamilyName());
                }
                for (LindormAttribute attribute : family.getAttributes()) {
                    setFamilyAttribute(attributes, attribute);
                }
            }
        }
        meta.setMetaVersion(meta.getMetaVersion() + 1);
        entry.meta = meta;
    }

    /**
     * Table attributes are sent as text; those that the meta keeps in binary are stored so.
     */
    private static void setTableAttribute(TableMeta meta, String name, String value) throws IOException {
        TableAttributes attributes = meta.getTableAttributes();
        if (value == null) {
            attributes.removeAttribute(name);
            return;
        }
        try {
            if ("MAX_PK_LEN".equals(name)) {
                attributes.setMaxPkColumnLength(Integer.parseInt(value.trim()));
            } else if ("MAX_NONPK_LEN".equals(name)) {
                attributes.setMaxNonPkColumnLength(Integer.parseInt(value.trim()));
            } else if ("LEADER_BALANCE_ENABLED".equals(name)) {
                attributes.setLeaderBalance(Boolean.parseBoolean(value.trim()));
            } else if ("REF_SPLIT_ALLOWED".equals(name)) {
                attributes.setRefSplitAllowed(Boolean.parseBoolean(value.trim()));
            } else if ("ALLOW_FILTERING".equals(name)) {
                attributes.setAllowFiltering(Boolean.parseBoolean(value.trim()));
            } else if ("USE_HASH_ENGINE".equals(name)) {
                if (Boolean.parseBoolean(value.trim()) != attributes.isHashTable()) {
                    throw new IllegalDataException("Hash table and range table property can not be changed!");
                }
            } else if ("CONSISTENCY".equals(name)) {
                attributes.setConsistencyType(TableAttributes.ConsistencyType.getConsistencyType(value));
            } else if ("LEADER_BALANCE_TYPE".equals(name)) {
                attributes.setLeaderBalanceType(TableAttributes.LeaderBalanceType.getBalanceType(value));
            } else {
                attributes.setAttribute(name, value);
            }
        } catch (IllegalArgumentException e) {
            throw new IllegalDataException("Illegal value " + value + " of table attribute " + name + ": "
                                           + e.getMessage());
        }
    }

    private static void setFamilyAttribute(FamilyAttributes attributes, LindormAttribute attribute) {
        if (attribute.getValue() == null) {
            attributes.removeAttribute(attribute.getName());
        } else {
            attributes.setAttribute(attribute.getName(), attribute.getValue());
        }
    }

    /**
     * Undone and total IDCs of the last operation of a type on a table (the stand-in has one IDC).
     * Online and offline are done when the table is in that state; the others are done at once.
     * A name that is neither a table nor an index table is not found.
     */
    public synchronized Pair<Integer, Integer> getOperationStatus(String namespace, byte[] tableName,
                                                                  AsyncDDLType opCode) throws IOException {
        String name = Bytes.toString(tableName);
        boolean done;
        switch (opCode) {
            case CREATE:
            case TRUNCATE:
                table(namespace, name);
                done = true;
                break;
            case ONLINE:
                done = table(namespace, name).state == TableState.ONLINE;
                break;
            case OFFLINE:
                done = table(namespace, name).state == TableState.OFFLINE;
                break;
            case ALTER:
            case ALTER_CONSISTENCY:
                if (!tables.containsKey(fullName(namespace, name)) && !isIndexTable(namespace, name)) {
                    throw new TableNotFoundException("Table " + fullName(namespace, name) + " does not exist");
                }
                done = true;
                break;
            default:
                // index builds, search index and exporter operations are done when accepted
                done = true;
        }
        return new Pair<Integer, Integer>(done ? 0 : 1, 1);
    }

    private boolean isIndexTable(String namespace, String name) {
        for (TableEntry entry : tables.values()) {
            if (entry.meta.getNamespace().equals(namespace)) {
                for (TableMeta index : entry.meta.getIndexMetas().values()) {
                    if (name.equals(index.getTableName())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * The regions of a table, from its split keys, all on this server.
     */
    public List<LDRegionLocation> getZoneTableRegionLocations(String idcName, String namespace, String tableName)
        throws IOException {
        return getZoneTableRegionLocations(idcName, namespace, tableName, null, null);
    }

    /**
     * The regions of a table that overlap [startKey, endKey); a null or empty key is open.
     */
    public List<LDRegionLocation> getZoneTableRegionLocations(String idcName, String namespace, String tableName,
                                                              byte[] startKey, byte[] endKey) throws IOException {
        byte[][] splits = table(namespace, tableName).splitKeys;
        // Every region is placed on this one server, and idcName is not read here, whereas a real
        // cluster spreads a table's regions over its servers.
        LDServerAddress address = new LDServerAddress("127.0.0.1", server.getPort(), server.getIdc());
        List<LDRegionLocation> regions = new ArrayList<LDRegionLocation>();
        for (int i = 0; i <= splits.length; i++) {
            byte[] regionStart = i == 0 ? Bytes.EMPTY_BYTE_ARRAY : splits[i - 1];
            byte[] regionEnd = i == splits.length ? Bytes.EMPTY_BYTE_ARRAY : splits[i];
            boolean beforeEnd = endKey == null || endKey.length == 0 || Bytes.compareTo(regionStart, endKey) < 0;
            boolean afterStart = startKey == null || startKey.length == 0 || regionEnd.length == 0
                                 || Bytes.compareTo(regionEnd, startKey) > 0;
            if (beforeEnd && afterStart) {
                regions.add(new LDRegionLocation(new LDRegionLocation.RegionInfo(namespace, tableName, regionStart,
                    regionEnd, encodedName(namespace, tableName, regionStart)), address));
            }
        }
        return regions;
    }

    private static String encodedName(String namespace, String tableName, byte[] startKey) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(Bytes.toBytes(fullName(namespace, tableName) + ","));
            StringBuilder name = new StringBuilder();
            for (byte b : md5.digest(startKey)) {
                name.append(String.format("%02x", b & 0xff));
            }
            return name.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public void alterReadPermission(String namespace, byte[] tableName, boolean isForbid, boolean forceSync)
        throws IOException {
        table(namespace, Bytes.toString(tableName)).readForbidden = isForbid;
    }

    public void alterWritePermission(String namespace, byte[] tableName, boolean isForbid, boolean forceSync)
        throws IOException {
        table(namespace, Bytes.toString(tableName)).writeForbidden = isForbid;
    }

    public void disableWritePermissionAndForceSync(String namespace, byte[] tableName) throws IOException {
        table(namespace, Bytes.toString(tableName)).writeForbidden = true;
    }

    /** Every table, for the other parts. */
    public synchronized List<TableEntry> allTables() {
        return Collections.unmodifiableList(new ArrayList<TableEntry>(tables.values()));
    }
}
