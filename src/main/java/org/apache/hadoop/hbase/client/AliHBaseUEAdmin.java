/*
 * Implements the HBase admin calls on one unbound API proxy fetched at construction, running
 * user-given table names through name() so that Phoenix system tables are mapped when Phoenix mode
 * is on. The Async variants, except modifyNamespaceAsync which throws, do their work on the
 * calling thread and then return an already completed future, so a caller waiting on it returns at
 * once and failures arrive as thrown exceptions. Listings are filtered on the client and then
 * fetch each descriptor with a separate proxy call. Region listing opens and closes a table-bound
 * proxy per call, and split and merge pass table and region names to the proxy as strings.
 */
package org.apache.hadoop.hbase.client;

import com.alibaba.hbase.client.AliHBaseAPIProxy;
import com.alibaba.hbase.client.AliHBaseConstants;
import com.alibaba.hbase.client.AliHBaseUEConnection;
import com.alibaba.hbase.client.ElementConvertor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import java.util.regex.Pattern;

import org.apache.hadoop.hbase.HRegionInfo;
import org.apache.hadoop.hbase.HRegionLocation;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.NamespaceDescriptor;
import org.apache.hadoop.hbase.NamespaceNotFoundException;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.TableNotFoundException;
import org.apache.hadoop.hbase.client.index.AliHBaseIndexDescriptor;
import org.apache.hadoop.hbase.util.Bytes;

/**
 * The admin of an {@link AliHBaseUEConnection}: tables, families, namespaces, region commands and
 * secondary indexes go to the connection's {@link AliHBaseAPIProxy}. With Phoenix mode on, a table
 * "SYSTEM.X" is table X of namespace SYSTEM, as createTable makes it.
 */
public class AliHBaseUEAdmin extends HBaseAdmin implements AliHBaseAdminInterface {

    /**
     * Kept to open table-bound proxies for region listing; every other call uses the shared proxy.
     */
    private final AliHBaseUEConnection connection;
    /** Not bound to a table: it serves the calls that name their table or namespace. */
    private final AliHBaseAPIProxy     proxy;
    /**
     * Read once at construction; later changes to the configuration do not affect this admin.
     */
    private final boolean              inPhoenixOnLindorm;

    public AliHBaseUEAdmin(AliHBaseUEConnection connection) throws IOException {
        // The parent HBaseAdmin is built on a cluster connection that wraps this connection.
        super(new AliHBaseUEClusterConnection(connection));
        this.connection = connection;
        // A null table name gives a proxy not bound to any table; it is closed in close.
        this.proxy = connection.getAPIProxy(null);
        this.inPhoenixOnLindorm = connection.getConfiguration().getBoolean(
                AliHBaseConstants.IN_PHOENIX_ON_LINDORM, AliHBaseConstants.DEFAULT_IN_PHOENIX_ON_LINDORM);
    }

    /**
     * Each method that takes a table name from the caller passes it through here; names returned
     * by proxy listings are used as they are.
     */
    private TableName name(TableName tableName) {
        return inPhoenixOnLindorm ? ElementConvertor.handlePhoenixSystemTable(tableName) : tableName;
    }

    /**
     * Shared by the Async methods: the work has finished by the time this is returned, and the
     * future holds null.
     */
    private static Future<Void> done() {
        return CompletableFuture.completedFuture(null);
    }

    /* ============ tables ============ */

    @Override
    public boolean tableExists(TableName tableName) throws IOException {
        return proxy.tableExists(name(tableName));
    }

    @Override
    public TableName[] listTableNames() throws IOException {
        return proxy.listTableNames();
    }

    @Override
    public TableName[] listTableNames(Pattern pattern) throws IOException {
        return listTableNames(pattern, false);
    }

    @Override
    public TableName[] listTableNames(String regex) throws IOException {
        return listTableNames(Pattern.compile(regex), false);
    }

    /**
     * The database has no HBase system tables, so includeSysTables changes nothing.
     */
    @Override
    public TableName[] listTableNames(Pattern pattern, boolean includeSysTables) throws IOException {
        // Filtering happens here on the full string form of each name and needs a whole-string
        // match, so a pattern "t.*" matches "t1" but not "ns:t1".
        List<TableName> names = new ArrayList<>();
        for (TableName tableName : proxy.listTableNames()) {
            // A null pattern keeps every name; listTables() relies on this.
            if (pattern == null || pattern.matcher(tableName.getNameAsString()).matches()) {
                names.add(tableName);
            }
        }
        return names.toArray(new TableName[names.size()]);
    }

    @Override
    public TableName[] listTableNames(String regex, boolean includeSysTables) throws IOException {
        return listTableNames(Pattern.compile(regex), includeSysTables);
    }

    @Override
    public List<TableDescriptor> listTableDescriptors() throws IOException {
        return proxy.listTableDescriptors();
    }

    @Override
    public List<TableDescriptor> listTableDescriptors(Pattern pattern) throws IOException {
        return listTableDescriptors(pattern, false);
    }

    @Override
    public List<TableDescriptor> listTableDescriptors(Pattern pattern, boolean includeSysTables)
            throws IOException {
        List<TableDescriptor> descriptors = new ArrayList<>();
        // One proxy call per matching table follows the listing, so N tables cost N + 1 calls.
        for (TableName tableName : listTableNames(pattern, includeSysTables)) {
            descriptors.add(proxy.getDescriptor(tableName));
        }
        return descriptors;
    }

    @Override
    public List<TableDescriptor> listTableDescriptors(List<TableName> tableNames) throws IOException {
        List<TableDescriptor> descriptors = new ArrayList<>();
        for (TableName tableName : tableNames) {
            // Unlike the pattern listings, these names come from the caller and are mapped first.
            descriptors.add(proxy.getDescriptor(name(tableName)));
        }
        return descriptors;
    }

    @Override
    public HTableDescriptor[] listTables() throws IOException {
        // The cast selects the Pattern overload over the String one; a null pattern lists all
        // tables.
        return listTables((Pattern) null, false);
    }

    @Override
    public HTableDescriptor[] listTables(Pattern pattern) throws IOException {
        return listTables(pattern, false);
    }

    @Override
    public HTableDescriptor[] listTables(String regex) throws IOException {
        return listTables(Pattern.compile(regex), false);
    }

    @Override
    public HTableDescriptor[] listTables(Pattern pattern, boolean includeSysTables) throws IOException {
        TableName[] tableNames = listTableNames(pattern, includeSysTables);
        HTableDescriptor[] descriptors = new HTableDescriptor[tableNames.length];
        for (int i = 0; i < tableNames.length; i++) {
            descriptors[i] = proxy.getDescriptor(tableNames[i]);
        }
        return descriptors;
    }

    @Override
    public HTableDescriptor[] listTables(String regex, boolean includeSysTables) throws IOException {
        return listTables(Pattern.compile(regex), includeSysTables);
    }

    @Override
    public HTableDescriptor getTableDescriptor(TableName tableName) throws TableNotFoundException, IOException {
        return proxy.getDescriptor(name(tableName));
    }

    @Override
    public TableDescriptor getDescriptor(TableName tableName) throws TableNotFoundException, IOException {
        return proxy.getDescriptor(name(tableName));
    }

    @Override
    public HTableDescriptor[] getTableDescriptorsByTableName(List<TableName> tableNames) throws IOException {
        // The result keeps the order of the given names, one descriptor per name.
        HTableDescriptor[] descriptors = new HTableDescriptor[tableNames.size()];
        for (int i = 0; i < descriptors.length; i++) {
            descriptors[i] = proxy.getDescriptor(name(tableNames.get(i)));
        }
        return descriptors;
    }

    @Override
    public HTableDescriptor[] getTableDescriptors(List<String> names) throws IOException {
        List<TableName> tableNames = new ArrayList<>(names.size());
        for (String tableName : names) {
            // Each string is parsed by TableName.valueOf, so "ns:t" names namespace ns and an
            // invalid name throws before any proxy call.
            tableNames.add(TableName.valueOf(tableName));
        }
        return getTableDescriptorsByTableName(tableNames);
    }

    @Override
    public void createTable(TableDescriptor desc) throws IOException {
        // No split keys are given to the proxy in this form.
        createTable(desc, null);
    }

    /**
     * As in HBase: numRegions regions, the first ending at startKey and the last starting at endKey.
     */
    @Override
    public void createTable(TableDescriptor desc, byte[] startKey, byte[] endKey, int numRegions)
            throws IOException {
        // Both checks run before any split keys are made, so bad input never reaches the proxy.
        if (numRegions < 3) {
            throw new IllegalArgumentException("Must create at least three regions");
        } else if (Bytes.compareTo(startKey, endKey) >= 0) {
            throw new IllegalArgumentException("Start key must be smaller than end key");
        }
        byte[][] splitKeys;
        // With three regions the two keys are the split points themselves: regions end at
        // startKey, run from startKey to endKey, and start at endKey.
        if (numRegions == 3) {
            splitKeys = new byte[][] {startKey, endKey};
        } else {
            // Bytes.split adds numRegions - 3 keys between startKey and endKey and returns both
            // ends as well; e.g. numRegions 5 asks for 2 inner keys and returns 4 keys, which
            // gives 5 regions.
            splitKeys = Bytes.split(startKey, endKey, numRegions - 3);
            // A null or short result from Bytes.split becomes an IllegalArgumentException before
            // the proxy is called.
            if (splitKeys == null || splitKeys.length != numRegions - 1) {
                throw new IllegalArgumentException("Unable to split key range into enough regions");
            }
        }
        createTable(desc, splitKeys);
    }

    @Override
    public void createTable(TableDescriptor desc, byte[][] splitKeys) throws IOException {
        // A copy of the descriptor carries the mapped name, so the caller's descriptor is left as
        // it was.
        proxy.createTable(TableDescriptorBuilder.copy(name(desc.getTableName()), desc), splitKeys);
    }

    @Override
    public Future<Void> createTableAsync(TableDescriptor desc, byte[][] splitKeys) throws IOException {
        createTable(desc, splitKeys);
        return done();
    }

    @Override
    public void deleteTable(TableName tableName) throws IOException {
        proxy.deleteTable(name(tableName));
    }

    @Override
    public Future<Void> deleteTableAsync(TableName tableName) throws IOException {
        deleteTable(tableName);
        return done();
    }

    /**
     * As in HBase, the table is enabled afterwards.
     */
    @Override
    public void truncateTable(TableName tableName, boolean preserveSplits) throws IOException {
        // Truncation and the enable check each map the name again; the table is enabled only when
        // the proxy reports it disabled after the truncate.
        proxy.truncateTable(name(tableName), preserveSplits);
        if (proxy.isTableDisabled(name(tableName))) {
            proxy.enableTable(name(tableName));
        }
    }

    @Override
    public Future<Void> truncateTableAsync(TableName tableName, boolean preserveSplits) throws IOException {
        truncateTable(tableName, preserveSplits);
        return done();
    }

    @Override
    public void enableTable(TableName tableName) throws IOException {
        proxy.enableTable(name(tableName));
    }

    @Override
    public Future<Void> enableTableAsync(TableName tableName) throws IOException {
        enableTable(tableName);
        return done();
    }

    @Override
    public void disableTable(TableName tableName) throws IOException {
        proxy.disableTable(name(tableName));
    }

    @Override
    public Future<Void> disableTableAsync(TableName tableName) throws IOException {
        disableTable(tableName);
        return done();
    }

    @Override
    public boolean isTableEnabled(TableName tableName) throws IOException {
        return proxy.isTableEnabled(name(tableName));
    }

    @Override
    public boolean isTableDisabled(TableName tableName) throws IOException {
        return proxy.isTableDisabled(name(tableName));
    }

    @Override
    public boolean isTableAvailable(TableName tableName) throws IOException {
        return proxy.isTableAvailable(name(tableName));
    }

    @Override
    public boolean isTableAvailable(TableName tableName, byte[][] splitKeys) throws IOException {
        // splitKeys is not passed on, so this answers as the one-argument form does.
        return proxy.isTableAvailable(name(tableName));
    }

    @Override
    public void modifyTable(TableName tableName, TableDescriptor td) throws IOException {
        // The check compares the names as given, before either is mapped.
        if (!tableName.equals(td.getTableName())) {
            throw new IllegalArgumentException("the specified table name '" + tableName
                    + "' doesn't match with the HTD one: " + td.getTableName());
        }
        modifyTable(td);
    }

    @Override
    public void modifyTable(TableDescriptor td) throws IOException {
        // Modified through a copy with the mapped name, as in createTable.
        proxy.modifyTable(TableDescriptorBuilder.copy(name(td.getTableName()), td));
    }

    @Override
    public Future<Void> modifyTableAsync(TableName tableName, TableDescriptor td) throws IOException {
        modifyTable(tableName, td);
        return done();
    }

    @Override
    public Future<Void> modifyTableAsync(TableDescriptor td) throws IOException {
        modifyTable(td);
        return done();
    }

    /* ============ families ============ */

    @Override
    public void addColumnFamily(TableName tableName, ColumnFamilyDescriptor family) throws IOException {
        proxy.addColumnFamily(name(tableName), family);
    }

    @Override
    public Future<Void> addColumnFamilyAsync(TableName tableName, ColumnFamilyDescriptor family)
            throws IOException {
        addColumnFamily(tableName, family);
        return done();
    }

    @Override
    public void deleteColumn(TableName tableName, byte[] family) throws IOException {
        // Same as deleteColumnFamily.
        deleteColumnFamily(tableName, family);
    }

    @Override
    public void deleteColumnFamily(TableName tableName, byte[] family) throws IOException {
        proxy.deleteColumnFamily(name(tableName), family);
    }

    @Override
    public Future<Void> deleteColumnFamilyAsync(TableName tableName, byte[] family) throws IOException {
        deleteColumnFamily(tableName, family);
        return done();
    }

    @Override
    public void modifyColumnFamily(TableName tableName, ColumnFamilyDescriptor family) throws IOException {
        proxy.modifyColumnFamily(name(tableName), family);
    }

    @Override
    public Future<Void> modifyColumnFamilyAsync(TableName tableName, ColumnFamilyDescriptor family)
            throws IOException {
        modifyColumnFamily(tableName, family);
        return done();
    }

    /* ============ namespaces ============ */

    @Override
    public void createNamespace(NamespaceDescriptor descriptor) throws IOException {
        proxy.createNamespace(descriptor);
    }

    @Override
    public Future<Void> createNamespaceAsync(NamespaceDescriptor descriptor) throws IOException {
        createNamespace(descriptor);
        return done();
    }

    /**
     * A namespace of the database has only its name, so there is nothing to modify.
     */
    @Override
    public void modifyNamespace(NamespaceDescriptor descriptor) throws IOException {
        throw new UnsupportedOperationException("modifyNamespace not supported");
    }

    @Override
    public Future<Void> modifyNamespaceAsync(NamespaceDescriptor descriptor) throws IOException {
        throw new UnsupportedOperationException("modifyNamespace not supported");
    }

    @Override
    public void deleteNamespace(String namespace) throws IOException {
        proxy.deleteNamespace(namespace);
    }

    @Override
    public Future<Void> deleteNamespaceAsync(String namespace) throws IOException {
        deleteNamespace(namespace);
        return done();
    }

    @Override
    public NamespaceDescriptor getNamespaceDescriptor(String namespace)
            throws NamespaceNotFoundException, IOException {
        return proxy.getNamespaceDescriptor(namespace);
    }

    @Override
    public NamespaceDescriptor[] listNamespaceDescriptors() throws IOException {
        return proxy.listNamespaceDescriptors();
    }

    @Override
    public HTableDescriptor[] listTableDescriptorsByNamespace(String namespace) throws IOException {
        // The namespace string goes to the proxy unmapped, and each listed table costs one more
        // descriptor call.
        TableName[] tableNames = proxy.listTableNamesByNamespace(namespace);
        HTableDescriptor[] descriptors = new HTableDescriptor[tableNames.length];
        for (int i = 0; i < tableNames.length; i++) {
            descriptors[i] = proxy.getDescriptor(tableNames[i]);
        }
        return descriptors;
    }

    @Override
    public List<TableDescriptor> listTableDescriptorsByNamespace(byte[] namespace) throws IOException {
        return proxy.listTableDescriptorsByNamespace(namespace);
    }

    @Override
    public TableName[] listTableNamesByNamespace(String namespace) throws IOException {
        return proxy.listTableNamesByNamespace(namespace);
    }

    /* ============ regions ============ */

    @Override
    public List<RegionInfo> getRegions(TableName tableName) throws IOException {
        List<RegionInfo> regions = new ArrayList<>();
        // Each HRegionInfo is also a RegionInfo, so the list is copied into one of the wider type.
        for (HRegionInfo region : getTableRegions(tableName)) {
            regions.add(region);
        }
        return regions;
    }

    @Override
    public List<HRegionInfo> getTableRegions(TableName tableName) throws IOException {
        // A proxy bound to this table serves the region locations; the finally block closes it
        // even when the listing fails, while the shared proxy stays open.
        AliHBaseAPIProxy tableProxy = connection.getAPIProxy(name(tableName));
        try {
            List<HRegionInfo> regions = new ArrayList<>();
            for (HRegionLocation location : tableProxy.getAllRegionLocations()) {
                regions.add(location.getRegionInfo());
            }
            return regions;
        } finally {
            tableProxy.close();
        }
    }

    @Override
    public void flush(TableName tableName) throws IOException {
        proxy.flushTable(name(tableName));
    }

    @Override
    public void flushRegion(byte[] regionName) throws IOException {
        // The region name bytes are turned into a String with Bytes.toString (UTF-8) and sent to
        // the proxy as text.
        proxy.flushRegion(Bytes.toString(regionName));
    }

    @Override
    public void compact(TableName tableName) throws IOException {
        proxy.compactTable(name(tableName));
    }

    /**
     * The database compacts whole tables: a family's compaction compacts its table.
     */
    @Override
    public void compact(TableName tableName, byte[] family) throws IOException {
        compact(tableName);
    }

    @Override
    public void compactRegion(byte[] regionName) throws IOException {
        proxy.compactRegion(Bytes.toString(regionName));
    }

    @Override
    public void compactRegion(byte[] regionName, byte[] family) throws IOException {
        // The family is ignored, as in the table-level compact.
        compactRegion(regionName);
    }

    @Override
    public void majorCompact(TableName tableName) throws IOException {
        proxy.majorCompactTable(name(tableName));
    }

    @Override
    public void majorCompact(TableName tableName, byte[] family) throws IOException {
        // The family is ignored; the whole table is major compacted.
        majorCompact(tableName);
    }

    @Override
    public void majorCompactRegion(byte[] regionName) throws IOException {
        proxy.majorCompactRegion(Bytes.toString(regionName));
    }

    @Override
    public void majorCompactRegion(byte[] regionName, byte[] family) throws IOException {
        majorCompactRegion(regionName);
    }

    @Override
    public void split(TableName tableName) throws IOException {
        // A null split point is passed on; splitRegion does the same.
        split(tableName, null);
    }

    @Override
    public void split(TableName tableName, byte[] splitPoint) throws IOException {
        // The same proxy split call takes the full table name here and a region name in
        // splitRegion.
        proxy.split(ElementConvertor.toLindormTableFullName(name(tableName)), splitPoint);
    }

    @Override
    public void splitRegion(byte[] regionName) throws IOException {
        splitRegion(regionName, null);
    }

    @Override
    public void splitRegion(byte[] regionName, byte[] splitPoint) throws IOException {
        proxy.split(Bytes.toString(regionName), splitPoint);
    }

    @Override
    public Future<Void> splitRegionAsync(byte[] regionName, byte[] splitPoint) throws IOException {
        splitRegion(regionName, splitPoint);
        return done();
    }

    @Override
    public void mergeRegions(byte[] regionA, byte[] regionB, boolean forcible) throws IOException {
        // The returned future is already complete, so the merge has finished when this returns.
        mergeRegionsAsync(new byte[][] {regionA, regionB}, forcible);
    }

    @Override
    public Future<Void> mergeRegionsAsync(byte[] regionA, byte[] regionB, boolean forcible)
            throws IOException {
        return mergeRegionsAsync(new byte[][] {regionA, regionB}, forcible);
    }

    /**
     * Regions are given by full or encoded name; the database merges two at a time.
     */
    @Override
    public Future<Void> mergeRegionsAsync(byte[][] regions, boolean forcible) throws IOException {
        // Exactly two regions are required; any other count is rejected before anything is sent.
        if (regions.length != 2) {
            throw new IllegalArgumentException("Only two regions can be merged at a time");
        }
        // The table name can be derived only from full region names; if both are full names the
        // second one's table is used, and if both are encoded names the table stays null.
        String table = null;
        String[] encodedNames = new String[2];
        for (int i = 0; i < 2; i++) {
            // An encoded name is used as it is; a full name is turned into its encoded form after
            // its table has been read.
            if (RegionInfo.isEncodedRegionName(regions[i])) {
                encodedNames[i] = Bytes.toString(regions[i]);
            } else {
                table = ElementConvertor.toLindormTableFullName(RegionInfo.getTable(regions[i]));
                encodedNames[i] = RegionInfo.encodeRegionName(regions[i]);
            }
        }
        proxy.mergeRegions(table, encodedNames[0], encodedNames[1]);
        return done();
    }

    /* ============ secondary indexes and search clusters ============ */

    @Override
    public List<AliHBaseIndexDescriptor> describeIndex(TableName tableName) throws IOException {
        // Only the data table name is mapped; index names and descriptors go to the proxy
        // unchanged.
        return proxy.describeIndex(name(tableName));
    }

    @Override
    public void createIndex(AliHBaseIndexDescriptor indexDescriptor) throws IOException {
        // The index descriptor is passed as given, with no name mapping.
        proxy.createIndex(indexDescriptor);
    }

    @Override
    public void createIndex(AliHBaseIndexDescriptor indexDescriptor, byte[][] splitKeys) throws IOException {
        proxy.createIndex(indexDescriptor, splitKeys);
    }

    @Override
    public void createIndex(AliHBaseIndexDescriptor indexDescriptor, byte[] startKey, byte[] endKey,
                            int numRegions) throws IOException {
        proxy.createIndex(indexDescriptor, startKey, endKey, numRegions);
    }

    @Override
    public void deleteIndex(String indexName, TableName dataTable) throws IOException {
        // The index name is sent unchanged; only the data table name is mapped.
        proxy.deleteIndex(indexName, name(dataTable));
    }

    @Override
    public void offlineIndex(String indexName, TableName dataTable) throws IOException {
        proxy.offlineIndex(indexName, name(dataTable));
    }

    @Override
    public void registerBDSCluster(String hbaseSourceName, String bdsClusterkey, String hbaseConnectionString,
                                   String username, String password) throws IOException {
        // All five values, credentials included, go to the proxy unchanged.
        proxy.registerBDSCluster(hbaseSourceName, bdsClusterkey, hbaseConnectionString, username, password);
    }

    @Override
    public void registerSolrCluster(String solrSourceName, String solrConnectionStr) throws IOException {
        proxy.registerSolrCluster(solrSourceName, solrConnectionStr);
    }

    @Override
    public void registerESCluster(String esSourceName, String esConnectionStr, String userName,
                                  String password) throws IOException {
        proxy.registerESCluster(esSourceName, esConnectionStr, userName, password);
    }

    @Override
    public void unregisterSolrCluster(boolean force) throws IOException {
        proxy.unregisterSolrCluster(force);
    }

    @Override
    public void unregisterESCluster(boolean force) throws IOException {
        proxy.unregisterESCluster(force);
    }

    @Override
    public void unregisterBDSCluster(boolean force) throws IOException {
        proxy.unregisterBDSCluster(force);
    }

    @Override
    public synchronized void close() throws IOException {
        // Closes the proxy made at construction; the table-bound proxies from getTableRegions are
        // already closed by their own calls.
        proxy.close();
    }
}
