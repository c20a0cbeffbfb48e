/*
 * Exposes HBase-style table, admin, index and cluster-registration calls on top of Lindorm
 * services. Each call converts HBase objects with ElementConvertor, forwards them to a
 * wide-column, table, admin or system service from the factory, converts the answer back, and
 * passes caught IOExceptions through ElementConvertor.toHBaseIOException. Per-table data calls use
 * the wide-column service and bare table name fixed by the constructor. Admin calls instead look
 * up a service for the namespace of the TableName they receive. Mixed batches are split by action
 * type, sent one group at a time and put back into the caller's order, with per-action failures
 * gathered into one BatchExceptions.
 */
package com.alibaba.hbase.client;

import com.alibaba.hbase.exception.BatchExceptions;
import com.alibaba.lindorm.client.TableService;
import com.alibaba.lindorm.client.WideColumnService;
import com.alibaba.lindorm.client.core.meta.ExternalIndexConfig;
import com.alibaba.lindorm.client.core.meta.ExternalIndexField;
import com.alibaba.lindorm.client.core.meta.TableAttributes;
import com.alibaba.lindorm.client.core.meta.TableState;
import com.alibaba.lindorm.client.core.tableservice.EmptyResult;
import com.alibaba.lindorm.client.core.widecolumnservice.WAppend;
import com.alibaba.lindorm.client.core.widecolumnservice.WDelete;
import com.alibaba.lindorm.client.core.widecolumnservice.WGet;
import com.alibaba.lindorm.client.core.widecolumnservice.WIncrement;
import com.alibaba.lindorm.client.core.widecolumnservice.WPut;
import com.alibaba.lindorm.client.core.widecolumnservice.WResult;
import com.alibaba.lindorm.client.core.widecolumnservice.WRowMutations;
import com.alibaba.lindorm.client.core.widecolumnservice.WScan;
import com.alibaba.lindorm.client.core.widecolumnservice.WScanner;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WCompareFilter;
import com.alibaba.lindorm.client.schema.IndexState;
import com.alibaba.lindorm.client.schema.LindormFamilyAttributes;
import com.alibaba.lindorm.client.schema.LindormIndexDescriptor;
import com.alibaba.lindorm.client.schema.LindormTableDescriptor;
import com.google.protobuf.Service;
import com.google.protobuf.ServiceException;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import org.apache.hadoop.hbase.CompareOperator;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.HRegionInfo;
import org.apache.hadoop.hbase.HRegionLocation;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.NamespaceDescriptor;
import org.apache.hadoop.hbase.NamespaceNotFoundException;
import org.apache.hadoop.hbase.ServerName;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Append;
import org.apache.hadoop.hbase.client.ColumnFamilyDescriptor;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Increment;
import org.apache.hadoop.hbase.client.Mutation;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Row;
import org.apache.hadoop.hbase.client.RowMutations;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.client.TableDescriptor;
import org.apache.hadoop.hbase.client.coprocessor.Batch;
import org.apache.hadoop.hbase.client.index.AliHBaseIndexDescriptor;
import org.apache.hadoop.hbase.client.metrics.ScanMetrics;
import org.apache.hadoop.hbase.io.TimeRange;
import org.apache.hadoop.hbase.ipc.CoprocessorRpcChannel;
import org.apache.hadoop.hbase.protobuf.generated.AggregateProtos;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.Pair;

public class AliHBaseAPIProxyDirectImpl implements AliHBaseAPIProxy {
    private boolean inPhoenixOnLindorm = false; //if run with phoenix engine
    /**
     * Starts true and is set to false only by isNotSupportAppendCrementError, never back, so after
     * the first such error every later batched append or increment through this instance goes one
     * action at a time.
     */
    private boolean isSupportBatchAppendIncrement = true;
    protected AliHBaseDirectImplFactory factory;
    protected TableName myTableName;
    /**
     * Taken from hbase.client.scanner.caching with a default of 1000 and capped at 1000 by the
     * constructor. The Scanner uses it whenever a Scan arrives with caching zero or below.
     */
    protected int defaultScannerCaching;
    /**
     * Both this service and tableNameWithoutNamespace are set only when the constructor gets a
     * non-null TableName. The per-table data methods (get, put, scan, batch, getStartEndKeys,
     * external index calls) depend on them, while admin methods look up services per namespace and
     * do not.
     */
    protected WideColumnService wideColumnService;
    protected String tableNameWithoutNamespace;
    /**
     * Read from hbase.client.merge.enabled with default true. When false, mergeRegions returns at
     * once without contacting the system service.
     */
    private boolean isMergeEnabled = false;

    /**
     * Reads configuration once, so later changes to the factory's configuration do not reach an
     * existing instance. For example, hbase.client.scanner.caching=5000 yields 1000, while 200
     * stays 200. The Phoenix flag defaults to false and only changes how createTable treats table
     * names.
     */
    public AliHBaseAPIProxyDirectImpl(AliHBaseDirectImplFactory factory, TableName tableName)
            throws IOException {
        this.factory = factory;
        this.myTableName = tableName;
        this.defaultScannerCaching = factory.getConf().getInt("hbase.client.scanner.caching", 1000);
        if (this.defaultScannerCaching > 1000) {
            this.defaultScannerCaching = 1000;
        }
        if (myTableName != null) {
            this.wideColumnService = factory.getWideColumnService(myTableName.getNamespaceAsString());
            this.tableNameWithoutNamespace = myTableName.getQualifierAsString();
        }
        isMergeEnabled = factory.getConf().getBoolean("hbase.client.merge.enabled",
                true);
        inPhoenixOnLindorm = factory.getConf().getBoolean("hbase.hbaseue.phoenix.enabled", false);
    }

    /**
     * Hands back the factory's table service for the given namespace with no conversion and no
     * exception rewrapping.
     */
    public TableService getTableService(String namesapce) throws IOException {
        return factory.getTableServiceService(namesapce);
    }

    @Override
    public boolean tableExists(TableName tableName) throws IOException {
        // Any state the service reports other than TABLE_NOT_EXIST counts as existing, so a table
        // that is present but not online still returns true.
        try {
            return !TableState.TABLE_NOT_EXIST.equals(
                    factory.getWideColumnService(tableName.getNamespaceAsString())
                            .getTableState(tableName.getQualifierAsString()));
        } catch (IOException t) {
            throw ElementConvertor.toHBaseIOException(t);
        }
    }

    @Override
    public List<TableDescriptor> listTableDescriptors() throws IOException {
        // Makes one describeTable round trip per listed name. A failure on any single table aborts
        // the whole listing instead of skipping that table.
        try {
            TableName[] tableNames = listTableNames();
            List<TableDescriptor> tableDescriptors = new ArrayList<>();
            for (TableName tableName : tableNames) {
                TableDescriptor tableDescriptor = getDescriptor(tableName);
                tableDescriptors.add(tableDescriptor);
            }
            return tableDescriptors;
        } catch (IOException t) {
            throw ElementConvertor.toHBaseIOException(t);
        }
    }

    @Override
    public TableName[] listTableNames() throws IOException {
        try {
            // Each returned string is turned into a TableName by
            // ElementConvertor.toHBaseTableName, not by TableName.valueOf. The namespace is
            // therefore taken from the string itself, unlike listTableNamesByNamespace where the
            // caller supplies it.
            List<String> tables = factory.getAdminService().listTableNamesByPrefix("");
            TableName[] tableNames = new TableName[tables.size()];
            for (int i = 0; i < tables.size(); ++i) {
                tableNames[i] = ElementConvertor.toHBaseTableName(tables.get(i));
            }
            return tableNames;
        } catch (IOException t) {
            throw ElementConvertor.toHBaseIOException(t);
        }
    }

    @Override
    public HTableDescriptor getDescriptor(TableName tableName) throws IOException {
        try {
            // The Lindorm descriptor is fetched by bare qualifier from the namespace's service, so
            // the namespace has to be passed to the converter separately to rebuild a fully
            // qualified HBase descriptor.
            LindormTableDescriptor lindormTableDescriptor =
                    factory.getWideColumnService(tableName.getNamespaceAsString()).describeTable(tableName.getQualifierAsString());
            return ElementConvertor
                    .toHbaseTableDescriptor(tableName.getNamespaceAsString(), lindormTableDescriptor);
        } catch (IOException t) {
            throw ElementConvertor.toHBaseIOException(t);
        }
    }

    @Override
    public TableName[] listTableNamesByNamespace(String name) throws IOException {
        try {
            List<String> tables = factory.getWideColumnService(name).listTables();
            TableName[] tableNames = new TableName[tables.size()];
            for (int i = 0; i < tables.size(); ++i) {
                tableNames[i] = TableName.valueOf(name, tables.get(i));
            }
            return tableNames;
        } catch (IOException t) {
            throw ElementConvertor.toHBaseIOException(t);
        }
    }

    @Override
    public List<TableDescriptor> listTableDescriptorsByNamespace(byte[] name) throws IOException {
        try {
            // The namespace bytes are decoded with Bytes.toString before the lookup. Each table
            // then costs one getDescriptor call, and any failure ends the whole call.
            TableName[] tableNames = listTableNamesByNamespace(Bytes.toString(name));
            List<TableDescriptor> descriptors = new ArrayList<>();
            for (TableName tableName : tableNames) {
                descriptors.add(getDescriptor(tableName));
            }
            return descriptors;
        } catch (IOException t) {
            throw ElementConvertor.toHBaseIOException(t);
        }
    }

    @Override
    public void createTable(TableDescriptor desc, byte[][] splitKeys) throws IOException {
        try {
            // The descriptor is converted before any Phoenix adjustment, so the name rewrite below
            // has to patch the already built Lindorm descriptor as well as the local variables.
            LindormTableDescriptor lindormTableDescriptor =
                    ElementConvertor.toLindormTableDescripter(desc, false);
            String namespace = desc.getTableName().getNamespaceAsString();
            if (inPhoenixOnLindorm) {
                String tableName = desc.getTableName().getQualifierAsString();
                // substring(7) drops the seven characters of "SYSTEM.". For example, qualifier
                // "SYSTEM.CATALOG" becomes table "CATALOG" in namespace "SYSTEM", and the
                // descriptor name is reset to match.
                if (tableName.startsWith("SYSTEM.")) {
                    // translate SYSTEM.SEQUENCE to SYSTEM as namespace
                    tableName = tableName.substring(7);
                    namespace = "SYSTEM";
                    lindormTableDescriptor.setName(tableName);
                }
                // The comparison ignores case, so a table created directly in namespace "system"
                // or "System" also gets strong consistency, not only the rewritten "SYSTEM."
                // tables.
                if (namespace.equalsIgnoreCase("SYSTEM")) {
                    lindormTableDescriptor.setConsistencyType(TableAttributes.ConsistencyType.Strong);
                }
            }
            // The service is chosen by the possibly rewritten namespace, so under Phoenix a
            // "SYSTEM.X" table is created in namespace SYSTEM rather than in its original
            // namespace.
            factory.getWideColumnService(namespace).createTable(lindormTableDescriptor, splitKeys);
        } catch (IOException t) {
            throw ElementConvertor.toHBaseIOException(t);
        }
    }

    @Override
    public void deleteTable(TableName tableName) throws IOException {
        try {
            factory.getWideColumnService(tableName.getNamespaceAsString())
                    .deleteTable(tableName.getQualifierAsString());
        } catch (IOException t) {
            throw ElementConvertor.toHBaseIOException(t);
        }
    }

    @Override
    public void truncateTable(TableName tableName, boolean preserveSplits) throws IOException {
        // The two-argument truncate is tried first. If the error message mentions
        // NoSuchMethodException, the call is repeated with the one-argument form, which does not
        // take preserveSplits. Any other error, or a failure of the retry, is converted and
        // thrown.
        try {
            factory.getWideColumnService(tableName.getNamespaceAsString())
                    .truncateTable(tableName.getQualifierAsString(), preserveSplits);
        } catch (IOException t) {
            if (t.getMessage().contains("NoSuchMethodException")) {
                try {
                    factory.getWideColumnService(tableName.getNamespaceAsString())
                            .truncateTable(tableName.getQualifierAsString());
                } catch (IOException ioE) {
                    throw ElementConvertor.toHBaseIOException(ioE);
                }
            } else {
                throw ElementConvertor.toHBaseIOException(t);
            }
        }
    }

    @Override
    public void enableTable(TableName tableName) throws IOException {
        try {
            factory.getWideColumnService(tableName.getNamespaceAsString())
                    .onlineTable(tableName.getQualifierAsString());
        } catch (IOException t) {
            throw ElementConvertor.toHBaseIOException(t);
        }
    }

    @Override
    public void disableTable(TableName tableName) throws IOException {
        try {
            factory.getWideColumnService(tableName.getNamespaceAsString())
                    .offlineTable(tableName.getQualifierAsString());
        } catch (IOException t) {
            throw ElementConvertor.toHBaseIOException(t);
        }
    }

    @Override
    public boolean isTableEnabled(TableName tableName) throws IOException {
        try {
            return factory.getWideColumnService(tableName.getNamespaceAsString())
                    .isTableOnline(tableName.getQualifierAsString());
        } catch (IOException t) {
            throw ElementConvertor.toHBaseIOException(t);
        }
    }

    @Override
    public boolean isTableDisabled(TableName tableName) throws IOException {
        try {
            return factory.getWideColumnService(tableName.getNamespaceAsString())
                    .isTableOffline(tableName.getQualifierAsString());
        } catch (IOException t) {
            throw ElementConvertor.toHBaseIOException(t);
        }
    }

    @Override
    public boolean isTableAvailable(TableName tableName) throws IOException {
        // Availability is equated with isTableEnabled. No region-level check is made.
        try {
            return isTableEnabled(tableName);
        } catch (IOException t) {
            throw ElementConvertor.toHBaseIOException(t);
        }
    }

    @Override
    public void addColumnFamily(TableName tableName, ColumnFamilyDescriptor columnFamily)
            throws IOException {
        // Only the converted family descriptor is sent. The boolean passed to the converter is the
        // same false used by modifyColumnFamily and createTable.
        try {
            factory.getWideColumnService(tableName.getNamespaceAsString()).addFamily(
                    tableName.getQualifierAsString(), ElementConvertor.toLindormcolumnFamilyDescriptor(
                            columnFamily, false));
        } catch (IOException t) {
            throw ElementConvertor.toHBaseIOException(t);
        }
    }

    @Override
    public void deleteColumnFamily(TableName tableName, byte[] columnFamily) throws IOException {
        try {
            factory.getWideColumnService(tableName.getNamespaceAsString())
                    .deleteFamily(tableName.getQualifierAsString(), Bytes.toString(columnFamily));
        } catch (IOException t) {
            throw ElementConvertor.toHBaseIOException(t);
        }
    }

    @Override
    public void modifyColumnFamily(TableName tableName, ColumnFamilyDescriptor columnFamily)
            throws IOException {
        try {
            // A single HBase family descriptor converts into a list of Lindorm family attributes,
            // which is sent in one modifyFamilyAttributes call.
            List<LindormFamilyAttributes> lindormFamilyAttributes =
                    ElementConvertor.toLindormFamilyAttributes(columnFamily, false);
            factory.getWideColumnService(tableName.getNamespaceAsString()).modifyFamilyAttributes(
                    tableName.getQualifierAsString(), lindormFamilyAttributes);
        } catch (IOException t) {
            throw ElementConvertor.toHBaseIOException(t);
        }
    }

    @Override
    public void modifyTable(TableDescriptor td) throws IOException {
        try {
            // The TABLESERVICE attribute, decoded with Bytes.toBoolean when present, decides which
            // service receives the change. If it is absent or false, the change goes to the
            // wide-column service. If it is true, it goes to the table service of the same
            // namespace.
            byte[] isTableServiceBytes =
                    td.getValue(AliHBaseConstants.TABLESERVICE_ATTRIBUTES_KEY_BYTES);
            boolean isTableService = false;
            if (isTableServiceBytes != null) {
                isTableService = Bytes.toBoolean(isTableServiceBytes);
            }
            LindormTableDescriptor lindormTableDescriptor =
                    ElementConvertor.toLindormTableDescripter(td, false);
            if (isTableService) {
                factory.getTableServiceService(td.getTableName().getNamespaceAsString())
                        .modifyTableAttributes(lindormTableDescriptor);
            } else {
                factory.getWideColumnService(td.getTableName().getNamespaceAsString())
                        .modifyTableAttributes(lindormTableDescriptor);
            }
        } catch (IOException t) {
            throw ElementConvertor.toHBaseIOException(t);
        }
    }

    @Override
    public void deleteNamespace(String name) throws IOException {
        try {
            factory.getAdminService().removeNamespace(name);
        } catch (IOException t) {
            throw ElementConvertor.toHBaseIOException(t);
        }
    }

    @Override
    public NamespaceDescriptor getNamespaceDescriptor(String name)
            throws NamespaceNotFoundException, IOException {
        try {
            // The namespace list is fetched in full and searched by exact, case-sensitive string
            // match. NamespaceNotFoundException is itself an IOException, so it also passes
            // through the converter in the catch block below.
            if (!factory.getAdminService().listNamespaces().contains(name)) {
                throw new NamespaceNotFoundException(name + " is not found");
            }
            // The descriptor carries only the name; no namespace configuration is read from the
            // service.
            return NamespaceDescriptor.create(name).build();
        } catch (IOException t) {
            throw ElementConvertor.toHBaseIOException(t);
        }
    }

    @Override
    public NamespaceDescriptor[] listNamespaceDescriptors() throws IOException {
        try {
            // Order follows whatever the admin service returns, and each entry becomes a
            // descriptor holding just its name.
            List<String> namespaces = factory.getAdminService().listNamespaces();
            NamespaceDescriptor[] namespaceDescriptors = new NamespaceDescriptor[namespaces.size()];
            for (int i = 0; i < namespaces.size(); ++i) {
                namespaceDescriptors[i] = NamespaceDescriptor.create(namespaces.get(i)).build();
            }
            return namespaceDescriptors;
        } catch (IOException t) {
            throw ElementConvertor.toHBaseIOException(t);
        }
    }

    @Override
    public void createNamespace(NamespaceDescriptor descriptor) throws IOException {
        try {
            // Only descriptor.getName() reaches the admin service, so any configuration set on the
            // NamespaceDescriptor is not sent.
            factory.getAdminService().createNamespace(descriptor.getName());
        } catch (IOException t) {
            throw ElementConvertor.toHBaseIOException(t);
        }
    }

    @Override
    public void flushRegion(String regionName) {
        try {
            // The same region operation is issued once per IDC that the system service's
            // connection reports, in that order. The first failure stops the loop, so IDCs after
            // it are not contacted, and the Throwable is wrapped in an unchecked
            // IllegalArgumentException because this method declares no checked exceptions.
            for (String idc : factory.getSystemService().getLConnection().getAllIDC()) {
                factory.getSystemService().flush(regionName, idc);
            }
        } catch (Throwable t) {
            throw new IllegalArgumentException(t);
        }
    }

    @Override
    public void compactRegion(String regionName) {
        try {
            // Same per-IDC loop and IllegalArgumentException wrapping as flushRegion, issuing a
            // minor compaction.
            for (String idc : factory.getSystemService().getLConnection().getAllIDC()) {
                factory.getSystemService().compact(regionName, idc);
            }
        } catch (Throwable t) {
            throw new IllegalArgumentException(t);
        }
    }

    @Override
    public void majorCompactRegion(String regionName) {
        try {
            // Same per-IDC loop as flushRegion, issuing a major compaction.
            for (String idc : factory.getSystemService().getLConnection().getAllIDC()) {
                factory.getSystemService().majorCompact(regionName, idc);
            }
        } catch (Throwable t) {
            throw new IllegalArgumentException(t);
        }
    }

    @Override
    public void flushTable(TableName tableName) {
        // The table name is converted to Lindorm's full-name form outside the try block, so a
        // conversion failure is not wrapped in IllegalArgumentException. Only the per-IDC flush
        // calls are wrapped.
        String table = ElementConvertor.toLindormTableFullName(tableName);
        try {
            for (String idc : factory.getSystemService().getLConnection().getAllIDC()) {
                factory.getSystemService().flush(table, idc);
            }
        } catch (Throwable t) {
            throw new IllegalArgumentException(t);
        }
    }

    @Override
    public void compactTable(TableName tableName) {
        // Same pattern as flushTable, with compact instead of flush.
        String table = ElementConvertor.toLindormTableFullName(tableName);
        try {
            for (String idc : factory.getSystemService().getLConnection().getAllIDC()) {
                factory.getSystemService().compact(table, idc);
            }
        } catch (Throwable t) {
            throw new IllegalArgumentException(t);
        }
    }

    @Override
    public void majorCompactTable(TableName tableName) {
        // Same pattern as flushTable, with majorCompact instead of flush.
        String table = ElementConvertor.toLindormTableFullName(tableName);
        try {
            for (String idc : factory.getSystemService().getLConnection().getAllIDC()) {
                factory.getSystemService().majorCompact(table, idc);
            }
        } catch (Throwable t) {
            throw new IllegalArgumentException(t);
        }
    }

    @Override
    public void split(String tableNameOrRegionName, byte[] splitPoint) {
        try {
            // The single string argument may name either a table or a region and is forwarded
            // unchanged with the split point to every IDC in turn.
            for (String idc : factory.getSystemService().getLConnection().getAllIDC()) {
                factory.getSystemService().splitTableOrRegion(tableNameOrRegionName, splitPoint, idc);
            }
        } catch (Throwable t) {
            throw new IllegalArgumentException(t);
        }
    }

    @Override
    public void mergeRegions(String tableNameA, String shortNameA, String shortNameB) {
        // When merging is turned off by configuration, the request is dropped silently and no
        // exception is raised.
        if (!isMergeEnabled) {
            return;
        }
        try {
            for (String idc : factory.getSystemService().getLConnection().getAllIDC()) {
                factory.getSystemService().mergeRegions(tableNameA, shortNameA, shortNameB, idc);
            }
        } catch (Throwable t) {
            throw new IllegalArgumentException(t);
        }
    }

    /**
     * Builds an HRegionLocation from this proxy's table name and the given key bounds. Callers get
     * correct start and end keys, while the server name carries no information.
     */
    private HRegionLocation createFakeRegionLocation(byte[] startKey, byte[] endKey) {
        HRegionInfo regionInfo = new HRegionInfo(myTableName, startKey, endKey);
        ServerName serverName = ServerName.valueOf("localhost", 0, 0L); //no meaning for the value
        return new HRegionLocation(regionInfo, serverName);
    }

    /**
     * Derives the region holding a row from the end-key list alone. Trace with endKeys
     * ["b","d",""]: row "a" is below "b" and gives ("", "b"); row "c" passes "b", is below "d" and
     * gives ("b", "d"); row "e" is above "b" and "d" and, being non-empty, also compares above the
     * empty last key, so it reaches the final return and gets ("d", "").
     */
    private Pair<byte[], byte[]> getStartEndKey(byte[] row) throws IOException {
        byte[][] endKeys = getStartEndKeys().getSecond();

        // A single end key means one region covering the whole table, so both bounds are the empty
        // row whatever the row is.
        if (endKeys.length == 1) {
            return new Pair<>(HConstants.EMPTY_START_ROW, HConstants.EMPTY_START_ROW);
        }

        byte[] preStartKey = HConstants.EMPTY_START_ROW;
        for (byte[] endKey : endKeys) {
            if (Bytes.compareTo(row, endKey) < 0) {
                return new Pair<>(preStartKey, endKey);
            } else {
                preStartKey = endKey;
            }
        }
        // Reached when the row compares at or above every end key, which is how rows in the last
        // region end up here. The second-to-last end key becomes the start and the end stays
        // empty. This needs at least two end keys, which the single-key check above guarantees.
        return new Pair<>(endKeys[endKeys.length - 2], HConstants.EMPTY_START_ROW);
    }

    @Override
    public HRegionLocation getRegionLocation(byte[] row) throws IOException {
        try {
            Pair<byte[], byte[]> startEndKey = getStartEndKey(row);
            return createFakeRegionLocation(startEndKey.getFirst(), startEndKey.getSecond());
        } catch (IOException t) {
            throw ElementConvertor.toHBaseIOException(t);
        }
    }

    @Override
    public List<HRegionLocation> getAllRegionLocations() throws IOException {
        // Chains the end keys: each region starts where the previous one ended. With endKeys
        // ["b",""], the result is [("", "b"), ("b", "")]. Only the second half of the key pair is
        // used.
        try {
            List<HRegionLocation> fakeRegionLocations = new ArrayList<>();
            byte[] preStartKey = HConstants.EMPTY_START_ROW;
            byte[][] endKeys = getStartEndKeys().getSecond();
            for (int i = 0; i < endKeys.length; ++i) {
                byte[] endKey = endKeys[i];
                fakeRegionLocations.add(createFakeRegionLocation(preStartKey, endKey));
                preStartKey = endKey;
            }
            return fakeRegionLocations;
        } catch (IOException t) {
            throw ElementConvertor.toHBaseIOException(t);
        }
    }

    @Override
    public Pair<byte[][], byte[][]> getStartEndKeys() throws IOException {
        try {
            // Uses the per-table service set by the constructor, so this works only on an instance
            // built with a table name. The Lindorm pair is rewrapped as an HBase Pair with the
            // same two arrays.
            com.alibaba.lindorm.client.core.utils.Pair<byte[][], byte[][]> pair =
                    wideColumnService.getStartEndKeys(tableNameWithoutNamespace);
            return new Pair<>(pair.getFirst(), pair.getSecond());
        } catch (IOException t) {
            throw ElementConvertor.toHBaseIOException(t);
        }
    }

    @Override
    public boolean exists(Get get) throws IOException {
        try {
            // Existence is decided by the service's own exists call, not by fetching the row.
            WGet wGet = ElementConvertor.toLindormGet(get);
            return wideColumnService.exists(tableNameWithoutNamespace, wGet);
        } catch (IOException t) {
            throw ElementConvertor.toHBaseIOException(t);
        }
    }

    @Override
    public boolean[] exists(List<Get> gets) throws IOException {
        try {
            // Unlike exists(Get), this fetches full rows in one batchGet and treats a Result whose
            // getRow() is null as absent. The answer array keeps the order of the input list.
            Result[] results = get(gets);
            boolean[] existResult = new boolean[results.length];
            for (int i = 0; i < results.length; i++) {
                existResult[i] = results[i].getRow() != null;
            }
            return existResult;
        } catch (IOException t) {
            throw ElementConvertor.toHBaseIOException(t);
        }
    }

    @Override
    public void batch(List<? extends Row> actions, Object[] results)
            throws IOException {
        // Converting in the input order keeps index i of tactions aligned with index i of actions
        // and of results. An unsupported Row type throws before anything is sent, so nothing in
        // the batch is applied.
        List<Object> tactions = new ArrayList<Object>(actions.size());
        for (Row action : actions) {
            if (action instanceof Get) {
                tactions.add(ElementConvertor.toLindormGet((Get) action));
            } else if (action instanceof Put) {
                tactions.add(ElementConvertor.toLindormPut((Put) action));
            } else if (action instanceof Delete) {
                tactions.add(ElementConvertor.toLindormDelete((Delete) action));
            } else if (action instanceof Append) {
                tactions.add(ElementConvertor.toLindormAppend((Append) action));
            } else if (action instanceof Increment) {
                tactions.add(ElementConvertor.toLindormIncrement((Increment) action));
            } else {
                throw new UnsupportedOperationException("Unsupported type "
                        + action.getClass().getName() + " in batch operation.");
            }
        }
        // hbaseResults holds one entry per action: a WResult, an HBase Result, a Throwable or
        // null. batchExceptions gathers every per-action Throwable so they can be raised together
        // once all slots are filled.
        Object[] hbaseResults = null;
        BatchExceptions batchExceptions = new BatchExceptions();
        try {
            hbaseResults = batch(tactions);
        } catch (Throwable t) {
            for (int i = 0; i < hbaseResults.length; ++i) {
                if (results != null) {
                    if (hbaseResults[i] == null) {
                        results[i] = null;
                    } else if (hbaseResults[i] instanceof WResult) {
                        if (actions.get(i) instanceof Get) {
                            results[i] = ElementConvertor.toHBaseResult((WResult) hbaseResults[i],
                                    ((Get) actions.get(i)).isCheckExistenceOnly());
                        } else {
                            results[i] = ElementConvertor.toHBaseResult((WResult) hbaseResults[i]);
                        }
                    } else if (hbaseResults[i] instanceof Result) {
                        results[i] = hbaseResults[i];
                    } else if (hbaseResults[i] instanceof Throwable) {
                        results[i] = hbaseResults[i];
                        batchExceptions.add((Throwable) hbaseResults[i], actions.get(i), null);
                    } else {
                        throw new IOException("Not unsupported result type " + hbaseResults[i]);
                    }
                } else if (hbaseResults[i] != null && hbaseResults[i] instanceof Throwable) {
                    batchExceptions.add((Throwable) hbaseResults[i], actions.get(i), null);
                }
            }
            if (batchExceptions.hasErrors()) {
                throw batchExceptions.makeException();
            }
            throw t;
        }
        // In NORMAL case, there should be no exception, but the results contain
        // exception object. Convert the result to HBase result and throw all these exceptions.
        for (int i = 0; i < hbaseResults.length; ++i) {
            // When the caller passes no results array, converted values are discarded and only
            // failures are collected.
            if (results != null) {
                if (hbaseResults[i] == null) {
                    results[i] = null;
                } else if (hbaseResults[i] instanceof WResult) {
                    // A Get keeps its check-existence-only flag through conversion, so an
                    // existence-only get yields the same form as from get(Get). Other WResults,
                    // from appends and increments, use the plain conversion.
                    if (actions.get(i) instanceof Get) {
                        results[i] = ElementConvertor.toHBaseResult((WResult) hbaseResults[i],
                                ((Get) actions.get(i)).isCheckExistenceOnly());
                    } else {
                        results[i] = ElementConvertor.toHBaseResult((WResult) hbaseResults[i]);
                    }
                } else if (hbaseResults[i] instanceof Result) {
                    results[i] = hbaseResults[i];
                } else if (hbaseResults[i] instanceof Throwable) {
                    results[i] = hbaseResults[i];
                    batchExceptions.add((Throwable) hbaseResults[i], actions.get(i), null);
                } else {
                    throw new IOException("Not unsupported result type " + hbaseResults[i]);
                }
            } else if (hbaseResults[i] != null && hbaseResults[i] instanceof Throwable) {
                batchExceptions.add((Throwable) hbaseResults[i], actions.get(i), null);
            }
        }
        // Raised only after the loop so that every successful slot in results has been filled even
        // when some actions failed.
        if (batchExceptions.hasErrors()) {
            throw batchExceptions.makeException();
        }
    }

    private boolean isNotSupportAppendCrementError(Throwable t) {
        // Support is detected purely from the error message text. Because one flag serves both
        // operations, a missing batchAppend also switches batchIncrement to single calls, and the
        // reverse.
        if (t.getMessage().contains("NoSuchMethodException")) {
            //server lacks batch append/increment, fall back to single calls from now on
            isSupportBatchAppendIncrement = false;
            return true;
        }
        return false;
    }

    private WResult[] doBatchAppend(List<WAppend> appendActions) throws IOException {
        // The batched call is tried only while the flag holds. An IOException that does not
        // mention NoSuchMethodException is rethrown unchanged, while a match falls through to the
        // single-call loop below.
        if (isSupportBatchAppendIncrement) {
            try {
                return wideColumnService.batchAppend(tableNameWithoutNamespace, appendActions);
            } catch (IOException ioE) {
                boolean notSupported = isNotSupportAppendCrementError(ioE);
                if (!notSupported) {
                    throw ioE;
                }
            }
        }
        //try one by one
        WResult[] results = new WResult[appendActions.size()];
        // Single calls run in list order, and the first failure propagates out. Appends before it
        // have already been applied and their results are lost to the caller, because the partly
        // filled array is not returned.
        for (int i = 0; i < appendActions.size(); ++i) {
            results[i] = wideColumnService.append(tableNameWithoutNamespace, appendActions.get(i));
        }
        return results;
    }

    private WResult[] doBatchIncrement(List<WIncrement> incActions) throws IOException {
        // Mirrors doBatchAppend for increments, sharing the same support flag and the same
        // one-at-a-time fallback.
        if (isSupportBatchAppendIncrement) {
            try {
                return wideColumnService.batchIncrement(tableNameWithoutNamespace, incActions);
            } catch (IOException ioE) {
                boolean notSupported = isNotSupportAppendCrementError(ioE);
                if (!notSupported) {
                    throw ioE;
                }
            }
        }
        //try one by one
        WResult[] results = new WResult[incActions.size()];
        for (int i = 0; i < incActions.size(); ++i) {
            results[i] = wideColumnService.increment(tableNameWithoutNamespace, incActions.get(i));
        }
        return results;
    }

    private Object[] batch(List<Object> actions) throws IOException {
        // finalResults is indexed by the caller's original positions. Each action type gets its
        // own list plus a parallel list of original indices, so results can be put back after the
        // per-type calls.
        Object[] finalResults = new Object[actions.size()];

        List<WGet> getActions = new ArrayList<>();
        List<Integer> getActionsIndex = new ArrayList<>();

        List<WPut> putActions = new ArrayList<>();
        List<Integer> putActionsIndex = new ArrayList<>();

        List<WDelete> delActions = new ArrayList<>();
        List<Integer> delActionsIndex = new ArrayList<>();

        List<WAppend> appendActions = new ArrayList<>();
        List<Integer> appendActionsIndex = new ArrayList<>();

        List<WIncrement> incActions = new ArrayList<>();
        List<Integer> incActionsIndex = new ArrayList<>();

        //separate by type
        for (int i = 0; i < actions.size(); ++i) {
            // For example, actions [Put, Get, Put] give putActions [p0, p2] with putActionsIndex
            // [0, 2] and getActionsIndex [1]. The groups then run in a fixed order (gets, puts,
            // deletes, appends, increments) whatever their order in the input, so a get never sees
            // a put from the same batch.
            Object action = actions.get(i);
            if (action instanceof WGet) {
                getActions.add((WGet) action);
                getActionsIndex.add(i);
            } else if (action instanceof WPut) {
                putActions.add((WPut) action);
                putActionsIndex.add(i);
            } else if (action instanceof WDelete) {
                delActions.add((WDelete) action);
                delActionsIndex.add(i);
            } else if (action instanceof WAppend) {
                appendActions.add((WAppend) action);
                appendActionsIndex.add(i);
            } else if (action instanceof WIncrement) {
                incActions.add((WIncrement) action);
                incActionsIndex.add(i);
            } else {
                throw new UnsupportedOperationException(
                        "Not supported action " + action.getClass().getName());
            }
        }

        // One batchGet covers all gets, and result i belongs to original position
        // getActionsIndex.get(i). If the call throws, every get position receives the same
        // Throwable, and the remaining groups still run.
        if (!getActions.isEmpty()) {
            try {
                WResult[] getResult =
                        wideColumnService.batchGet(tableNameWithoutNamespace, getActions);
                for (int i = 0; i < getActions.size(); ++i) {
                    int index = getActionsIndex.get(i);
                    finalResults[index] = getResult[i];
                }
            } catch (Throwable t) {
                for (int index : getActionsIndex) {
                    finalResults[index] = t;
                }
            }
        }

        if (!putActions.isEmpty()) {
            // putResults is passed into batchPut to be filled per action. EmptyResult entries are
            // turned into an empty HBase Result, so the public batch sees them as plain Results.
            Object[] putResults = new Object[putActions.size()];
            try {
                wideColumnService.batchPut(tableNameWithoutNamespace, putActions, putResults);
                int resultIndex = 0;
                for (int index : putActionsIndex) {
                    if (putResults[resultIndex] instanceof EmptyResult) {
                        finalResults[index] = new Result();
                    } else {
                        finalResults[index] = putResults[resultIndex];
                    }
                    ++resultIndex;
                }
            } catch (Throwable t) {
                // After a failure, positions the service left null take the thrown Throwable,
                // while those it already filled keep their outcome. For example, putResults
                // [EmptyResult, null] after an error gives [empty Result, t].
                int resultIndex = 0;
                for (int index : putActionsIndex) {
                    if (putResults[resultIndex] == null) {
                        finalResults[index] = t;
                    } else if (putResults[resultIndex] instanceof EmptyResult) {
                        finalResults[index] = new Result();
                    } else {
                        finalResults[index] = putResults[resultIndex];
                    }
                    ++resultIndex;
                }
            }
        }

        if (!delActions.isEmpty()) {
            // batchDelete returns nothing per action, so success writes an empty Result to every
            // delete position and a failure writes the same Throwable to all of them.
            try {
                wideColumnService.batchDelete(tableNameWithoutNamespace, delActions);
                for (int index : delActionsIndex) {
                    finalResults[index] = new Result();
                }
            } catch (Throwable t) {
                for (int index : delActionsIndex) {
                    finalResults[index] = t;
                }
            }
        }

        if (!appendActions.isEmpty()) {
            // Appends go through doBatchAppend, so they may be sent singly. Any failure, including
            // one part-way through the single-call loop, marks every append position with that
            // Throwable.
            try {
                WResult[] appendResults = doBatchAppend(appendActions);
                for (int i = 0; i < appendActions.size(); ++i) {
                    int index = appendActionsIndex.get(i);
                    finalResults[index] = appendResults[i];
                }
            } catch (Throwable t) {
                for (int index : appendActionsIndex) {
                    finalResults[index] = t;
                }
            }
        }

        if (!incActions.isEmpty()) {
            // Same as the append group, with doBatchIncrement and the increment positions.
            try {
                WResult[] incResults = doBatchIncrement(incActions);
                for (int i = 0; i < incActions.size(); ++i) {
                    int index = incActionsIndex.get(i);
                    finalResults[index] = incResults[i];
                }
            } catch (Throwable t) {
                for (int index : incActionsIndex) {
                    finalResults[index] = t;
                }
            }
        }

        return finalResults;
    }

    @Override
    public Result get(Get get) throws IOException {
        try {
            // The check-existence-only flag of the Get is carried into the conversion, so an
            // existence-only request yields the existence form of Result.
            WResult result = wideColumnService.get(tableNameWithoutNamespace,
                    ElementConvertor.toLindormGet(get));
            return ElementConvertor.toHBaseResult(result, get.isCheckExistenceOnly());
        } catch (IOException t) {
            throw ElementConvertor.toHBaseIOException(t);
        }
    }

    @Override
    public Result[] get(List<Get> gets) throws IOException {
        try {
            // All gets go in one batchGet. The original Get list is passed to toHBaseResults
            // alongside the answers so each result can be converted with its own Get's settings.
            WResult[] results = wideColumnService.batchGet(tableNameWithoutNamespace,
                    ElementConvertor.toLindormGets(gets));
            return ElementConvertor.toHBaseResults(results, gets);
        } catch (IOException t) {
            throw ElementConvertor.toHBaseIOException(t);
        }
    }

    /**
     * Wraps a WScanner as an HBase ResultScanner and enforces Scan.getLimit on the client side.
     * The count of returned rows is shared between next() and every iterator, so mixing them still
     * stops at the same total.
     */
    private class Scanner implements ResultScanner {

        private final WScanner wScanner;
        protected Result lastResult = null;
        protected final Queue<Result> cache = new ArrayDeque<>();
        private int limit = -1;
        private int returned = 0;

        public Scanner(Scan scan) throws IOException {
            try {
                // Caching of zero or below is replaced by the configured default, and a reversed
                // scan with caching exactly 1 is sent with 2. These changes are made on the
                // caller's Scan object itself.
                if (scan.getCaching() <= 0) {
                    scan.setCaching(defaultScannerCaching);
                } else if (scan.getCaching() == 1 && scan.isReversed()) {
                    scan.setCaching(scan.getCaching() + 1);
                }
                WScan wScan = ElementConvertor.toLindormScan(scan);
                // The limit is read after the caching adjustment. A value of zero or below means
                // unlimited, as isLimitReached only counts when limit is positive.
                limit = scan.getLimit();
                this.wScanner = wideColumnService.getScanner(tableNameWithoutNamespace, wScan);
            } catch (IOException t) {
                throw ElementConvertor.toHBaseIOException(t);
            }
        }

        @Override
        public Iterator<Result> iterator() {
            return new Iterator<Result>() {

                // The iterator reads from the same WScanner as next(), so rows taken through one
                // are not seen through the other.
                private Iterator<WResult> it = wScanner.iterator();

                @Override
                public boolean hasNext() {
                    // Once the limit is reached, hasNext reports false even if the underlying
                    // scanner has more rows.
                    if (isLimitReached()) {
                        return false;
                    }
                    return it.hasNext();
                }

                @Override
                public Result next() {
                    // Returns null rather than throwing once the limit is reached or the
                    // underlying iterator yields null. Only non-null rows increase the returned
                    // count.
                    if (isLimitReached()) {
                        return null;
                    }
                    WResult wResult = it.next();
                    if (wResult == null) {
                        return null;
                    }
                    ++returned;
                    return ElementConvertor.toHBaseResult(wResult);
                }
            };
        }

        /**
         * For example, with limit 3 the fourth call sees returned == 3 and stops. With limit -1 or
         * 0 this always returns false.
         */
        private boolean isLimitReached() {
            if (limit > 0 && returned >= limit) {
                return true;
            }
            return false;
        }

        @Override
        public Result next() throws IOException {
            try {
                if (isLimitReached()) {
                    return null;
                }
                WResult r = wScanner.next();
                if (r == null) {
                    return null;
                }
                ++returned;
                return ElementConvertor.toHBaseResult(r);
            } catch (IOException t) {
                throw ElementConvertor.toHBaseIOException(t);
            }
        }

        @Override
        public void close() {

        }

        /**
         * Any call fails with an unchecked exception instead of returning false.
         */
        public boolean renewLease() {
            throw new RuntimeException("renewLease() not supported");
        }

        @Override
        public ScanMetrics getScanMetrics() {
            return new ScanMetrics();
        }
    }

    @Override
    public ResultScanner getScanner(Scan scan) throws IOException {
        return new Scanner(scan);
    }

    @Override
    public void put(Put put) throws IOException {
        try {
            // A single put is sent directly to the wide-column service, bypassing the batch
            // grouping path.
            WPut wPut = ElementConvertor.toLindormPut(put);
            wideColumnService.put(tableNameWithoutNamespace, wPut);
        } catch (IOException t) {
            throw ElementConvertor.toHBaseIOException(t);
        }
    }

    @Override
    public void put(List<Put> puts) throws IOException {
        try {
            // Uses the batchPut overload without a results array, so per-put outcomes are not
            // reported; only a thrown IOException signals failure.
            List<WPut> wPuts = ElementConvertor.toLindormPuts(puts);
            wideColumnService.batchPut(tableNameWithoutNamespace, wPuts);
        } catch (IOException t) {
            throw ElementConvertor.toHBaseIOException(t);
        }
    }

    @Override
    public void delete(Delete delete) throws IOException {
        try {
            // A single delete is sent directly to the wide-column service.
            WDelete wDelete = ElementConvertor.toLindormDelete(delete);
            wideColumnService.delete(tableNameWithoutNamespace, wDelete);
        } catch (IOException t) {
            throw ElementConvertor.toHBaseIOException(t);
        }

    }

    @Override
    public void delete(List<Delete> deletes) throws IOException {
        try {
            // All deletes go in one batchDelete call, and a failure is reported for the call as a
            // whole.
            List<WDelete> wDeletes = ElementConvertor.toLindormDeleteList(deletes);
            wideColumnService.batchDelete(tableNameWithoutNamespace, wDeletes);
        } catch (IOException t) {
            throw ElementConvertor.toHBaseIOException(t);
        }
    }

    /**
     * Collects the condition through fluent calls and runs it with one then* call. Row and family
     * are fixed at creation, and qualifier, operator and value start null until set.
     */
    private class CheckAndMutateBuilderImpl implements Table.CheckAndMutateBuilder {
        private final byte[] row;
        private final byte[] family;
        private byte[] qualifier;
        private CompareOperator op;
        private byte[] value;

        CheckAndMutateBuilderImpl(byte[] row, byte[] family) {
            this.row = row;
            this.family = family;
        }

        @Override
        public Table.CheckAndMutateBuilder qualifier(byte[] qualifier) {
            this.qualifier = qualifier;
            return this;
        }

        /**
         * Time-range conditions cannot be expressed, so this throws instead of returning the
         * builder.
         */
        public Table.CheckAndMutateBuilder timeRange(TimeRange timeRange) {
            throw new UnsupportedOperationException("timeRange not supported");
        }

        public Table.CheckAndMutateBuilder ifNotExists() {
            // A not-exists check is expressed as EQUAL against a null value and sent to the
            // service in that form.
            op = CompareOperator.EQUAL;
            this.value = null;
            return this;
        }

        @Override
        public Table.CheckAndMutateBuilder ifMatches(CompareOperator compareOp, byte[] value) {
            this.op = compareOp;
            this.value = value;
            return this;
        }

        /**
         * Only the operator is checked. A missing qualifier is passed to the service as null.
         */
        private void preCheck() {
            if (op == null) {
                throw new RuntimeException(
                        "condition is null. You need to specify the condition by calling ifNotExists/ifEquals/ifMatches before executing the request");
            }
        }

        public boolean thenPut(Put put) throws IOException {
            // preCheck runs before any conversion, so a builder without a condition fails with an
            // unchecked exception and nothing is sent.
            try {
                preCheck();
                WPut wPut = ElementConvertor.toLindormPut(put);
                WCompareFilter.CompareOp wOp = ElementConvertor.toLindormCompareOp(op);
                return wideColumnService.checkAndPut(tableNameWithoutNamespace, row, family,
                        qualifier, wOp, value, wPut);
            } catch (IOException t) {
                throw ElementConvertor.toHBaseIOException(t);
            }
        }

        public boolean thenDelete(Delete delete) throws IOException {
            try {
                // Same flow as thenPut, with the delete converted and sent through checkAndDelete.
                preCheck();
                WDelete wDelete = ElementConvertor.toLindormDelete(delete);
                WCompareFilter.CompareOp wOp = ElementConvertor.toLindormCompareOp(op);
                return wideColumnService.checkAndDelete(tableNameWithoutNamespace, row, family,
                        qualifier, wOp, value, wDelete);
            } catch (IOException t) {
                throw ElementConvertor.toHBaseIOException(t);
            }
        }

        @Override
        public boolean thenMutate(RowMutations rowMutations) throws IOException {
            try {
                // The whole RowMutations is converted to one WRowMutations and sent in a single
                // checkAndMutate call with the same condition.
                preCheck();
                WRowMutations wRowMutations = ElementConvertor.toLindormWRowMutation(rowMutations);
                WCompareFilter.CompareOp wOp = ElementConvertor.toLindormCompareOp(op);
                return wideColumnService.checkAndMutate(tableNameWithoutNamespace, row, family,
                        qualifier, wOp, value, wRowMutations);
            } catch (IOException t) {
                throw ElementConvertor.toHBaseIOException(t);
            }
        }
    }

    @Override
    public Table.CheckAndMutateBuilder checkAndMutate(byte[] row, byte[] family) {
        // A fresh builder is returned per call, so conditions set on one builder never leak into
        // another.
        return new CheckAndMutateBuilderImpl(row, family);
    }

    @Override
    public boolean checkAndPut(byte[] row, byte[] family, byte[] qualifier, CompareOperator op,
                               byte[] value, Put put) throws IOException {
        try {
            // Unlike the builder, this path does not check that op is set; the converter receives
            // whatever operator the caller passed.
            WPut wPut = ElementConvertor.toLindormPut(put);
            WCompareFilter.CompareOp wOp = ElementConvertor.toLindormCompareOp(op);
            return wideColumnService.checkAndPut(tableNameWithoutNamespace, row, family, qualifier,
                    wOp, value, wPut);
        } catch (IOException t) {
            throw ElementConvertor.toHBaseIOException(t);
        }
    }

    @Override
    public boolean checkAndDelete(byte[] row, byte[] family, byte[] qualifier, CompareOperator op,
                                  byte[] value, Delete delete) throws IOException {
        try {
            // Same conversion as checkAndPut, sent through checkAndDelete.
            WDelete wDelete = ElementConvertor.toLindormDelete(delete);
            WCompareFilter.CompareOp wOp = ElementConvertor.toLindormCompareOp(op);
            return wideColumnService.checkAndDelete(tableNameWithoutNamespace, row, family,
                    qualifier, wOp, value, wDelete);
        } catch (IOException t) {
            throw ElementConvertor.toHBaseIOException(t);
        }
    }

    @Override
    public void mutateRow(RowMutations rm) throws IOException {
        try {
            // Splits the mutations into puts and deletes. Any other mutation type throws an
            // IOException, which the catch below passes through the converter, and nothing is
            // sent.
            List<Put> puts = new ArrayList<>();
            List<Delete> deletes = new ArrayList<>();
            for (Mutation mutation : rm.getMutations()) {
                if (mutation instanceof Put) {
                    puts.add((Put) mutation);
                } else if (mutation instanceof Delete) {
                    deletes.add((Delete) mutation);
                } else {
                    throw new IOException(
                            "mutateRow not supported, use put(List<Put> puts), get(List<Get> gets) or delete(List<Delete> deletes) respectively");
                }
            }
            // All deletes are sent before all puts, whatever their order in the RowMutations, and
            // as two separate calls. A failure in the delete call stops the puts from being sent.
            if (!deletes.isEmpty()) {
                delete(deletes);
            }
            if (!puts.isEmpty()) {
                put(puts);
            }
        } catch (IOException t) {
            throw ElementConvertor.toHBaseIOException(t);
        }
    }

    @Override
    public Result append(Append append) throws IOException {
        try {
            // The returned Result is converted from the service's WResult for this single append.
            WAppend wAppend = ElementConvertor.toLindormAppend(append);
            WResult wResult = wideColumnService.append(tableNameWithoutNamespace, wAppend);
            return ElementConvertor.toHBaseResult(wResult);
        } catch (IOException t) {
            throw ElementConvertor.toHBaseIOException(t);
        }
    }

    @Override
    public Result increment(Increment increment) throws IOException {
        try {
            // The returned Result is converted from the service's WResult for this single
            // increment.
            WIncrement wIncrement = ElementConvertor.toLindormIncrement(increment);
            WResult wResult = wideColumnService.increment(tableNameWithoutNamespace, wIncrement);
            return ElementConvertor.toHBaseResult(wResult);
        } catch (IOException t) {
            throw ElementConvertor.toHBaseIOException(t);
        }
    }

    @Override
    public CoprocessorRpcChannel coprocessorService(byte[] row) {
        // Row-targeted coprocessor channels are not offered, and the call always throws.
        throw new UnsupportedOperationException("coprocessorService not supported");
    }

    @Override
    public <T extends Service, R> Map<byte[], R> coprocessorService(Class<T> service,
                                                                    byte[] startKey, byte[] endKey, Batch.Call<T, R> callable)
            throws ServiceException, Throwable {
        // Map-returning coprocessor calls are refused for every service type.
        throw new UnsupportedOperationException("coprocessorService " + service + " not supported");
    }


    @Override
    public <T extends Service, R> void coprocessorService(Class<T> service, byte[] startKey,
                                                          byte[] endKey, Batch.Call<T, R> callable, Batch.Callback<R> callback) throws ServiceException, Throwable {
        // Only the Aggregate protocol is accepted. Any other service class throws before any
        // remote call.
        if (service != AggregateProtos.AggregateService.class) {
            throw new UnsupportedOperationException(
                    "coprocessorService " + service + " not supported");
        }
        // The unchecked cast stands in an AliHBaseUEAggregateService bound to this table's
        // namespace and bare name for the requested service type. It needs the constructor to have
        // had a table name.
        T instance = (T) new AliHBaseUEAggregateService<>(
                factory.getTableServiceService(myTableName.getNamespaceAsString()),
                tableNameWithoutNamespace);
        // The callable runs once against that single instance, not once per region.
        R result = callable.call(instance);
        if (callback != null) {
            // The callback gets null for both region name and row, and is skipped when none is
            // supplied.
            callback.update(null, null, result);
        }
    }

    @Override
    public void addExternalIndex(ExternalIndexConfig config, List<ExternalIndexField> fields)
            throws IOException {
        try {
            // External index operations all target this proxy's table through the wide-column
            // service and only convert exceptions.
            wideColumnService.addExternalIndex(tableNameWithoutNamespace, config, fields);
        } catch (IOException t) {
            throw ElementConvertor.toHBaseIOException(t);
        }
    }

    @Override
    public void alterExternalIndex(ExternalIndexConfig config) throws IOException {
        try {
            wideColumnService.alterExternalIndex(tableNameWithoutNamespace, config);
        } catch (IOException t) {
            throw ElementConvertor.toHBaseIOException(t);
        }

    }

    @Override
    public void removeExternalIndex(List<String> fields) throws IOException {
        try {
            wideColumnService.removeExternalIndex(tableNameWithoutNamespace, fields);
        } catch (IOException t) {
            throw ElementConvertor.toHBaseIOException(t);
        }

    }

    @Override
    public void buildExternalIndex() throws IOException {
        try {
            wideColumnService.buildExternalIndex(tableNameWithoutNamespace);
        } catch (IOException t) {
            throw ElementConvertor.toHBaseIOException(t);
        }
    }

    @Override
    public void cancelBuildExternalIndex() throws IOException {
        try {
            wideColumnService.cancelBuildExternalIndex(tableNameWithoutNamespace);
        } catch (IOException t) {
            throw ElementConvertor.toHBaseIOException(t);
        }

    }

    @Override
    public void close() throws IOException {

    }

    //table index api

    @Override
    public List<AliHBaseIndexDescriptor> describeIndex(TableName dataTableName) throws IOException {
        // Reads indexes from the data table's own descriptor, fetched from its namespace's
        // wide-column service rather than the per-instance one, so it works for any table name
        // passed in.
        try {
            LindormTableDescriptor desc = factory.getWideColumnService(dataTableName.getNamespaceAsString())
                    .describeTable(dataTableName.getQualifierAsString());
            List<LindormIndexDescriptor> indexDescriptors = desc.getIndexes();
            // With no indexes, the shared immutable empty list is returned; a mutable list is
            // built only when there is at least one index.
            List<AliHBaseIndexDescriptor> ret = Collections.emptyList();
            if (indexDescriptors != null && !indexDescriptors.isEmpty()) {
                ret = new ArrayList<>(indexDescriptors.size());
                for (LindormIndexDescriptor lid : indexDescriptors) {
                    ret.add(ElementConvertor.toAliHBaseIndexDescriptor(dataTableName.getNamespaceAsString(), lid));
                }
            }
            return ret;
        } catch (IOException t) {
            throw ElementConvertor.toHBaseIOException(t);
        }
    }

    @Override
    public void createIndex(AliHBaseIndexDescriptor indexDescriptor) throws IOException {
        try {
            // Creates the index through the table service and then blocks in buildIndexSync until
            // it is active and the change reports success. An exception from either step reaches
            // the caller.
            LindormIndexDescriptor lid = ElementConvertor.toLindormIndexDescriptor(indexDescriptor);
            TableName tableName = indexDescriptor.getDataTable();
            factory.getTableServiceService(tableName.getNamespaceAsString()).createIndex(lid);
            buildIndexSync(indexDescriptor.getIndexName(), indexDescriptor.getDataTable());
        } catch (IOException t) {
            throw ElementConvertor.toHBaseIOException(t);
        }
    }

    @Override
    public void createIndex(AliHBaseIndexDescriptor indexDescriptor, byte[][] splitKeys) throws IOException {
        try {
            LindormIndexDescriptor lid = ElementConvertor.toLindormIndexDescriptor(indexDescriptor);
            TableName tableName = indexDescriptor.getDataTable();
            // Same as the plain createIndex but pre-splits the index by the given keys before
            // building and waiting.
            factory.getTableServiceService(tableName.getNamespaceAsString()).createIndex(lid, splitKeys);
            buildIndexSync(indexDescriptor.getIndexName(), indexDescriptor.getDataTable());
        } catch (IOException t) {
            throw ElementConvertor.toHBaseIOException(t);
        }

    }

    @Override
    public void createIndex(AliHBaseIndexDescriptor indexDescriptor, byte[] startKey, byte[] endKey, int numRegions) throws IOException {
        try {
            LindormIndexDescriptor lid = ElementConvertor.toLindormIndexDescriptor(indexDescriptor);
            TableName tableName = indexDescriptor.getDataTable();
            // Same flow as the other overloads, with the region layout given as a key range and
            // region count.
            factory.getTableServiceService(tableName.getNamespaceAsString()).createIndex(lid, startKey, endKey, numRegions);
            buildIndexSync(indexDescriptor.getIndexName(), indexDescriptor.getDataTable());
        } catch (IOException t) {
            throw ElementConvertor.toHBaseIOException(t);
        }
    }

    @Override
    public void deleteIndex(String indexName, TableName dataTable) throws IOException {
        try {
            // Removes the index by name from the data table's bare qualifier in that table's
            // namespace.
            factory.getTableServiceService(dataTable.getNamespaceAsString()).deleteIndex(indexName, dataTable.getQualifierAsString());
        } catch (IOException t) {
            throw ElementConvertor.toHBaseIOException(t);
        }
    }

    @Override
    public void offlineIndex(String indexName, TableName dataTable) throws IOException {
        try {
            // Offlining sets the index state to DISABLED and does not wait for the change to take
            // effect.
            factory.getTableServiceService(dataTable.getNamespaceAsString())
                    .alterIndexState(indexName, dataTable.getQualifierAsString(), IndexState.DISABLED);
        } catch (IOException t) {
            throw ElementConvertor.toHBaseIOException(t);
        }
    }

    @Override
    public void registerBDSCluster(String hbaseSourceName,
                                   String bdsClusterkey, String hbaseConnectionString, String username, String password)
            throws IOException {
        // The system service's exceptions propagate unchanged, since this and the other register
        // and unregister calls below do not pass them through toHBaseIOException.
        factory.getSystemService().registerBDSCluster(hbaseSourceName,
                bdsClusterkey, hbaseConnectionString, username, password);
    }

    @Override
    public void registerSolrCluster(String solrSourceName, String solrConnectionStr) throws IOException {
        factory.getSystemService().registerSolrCluster(solrSourceName, solrConnectionStr);
    }

    @Override
    public void registerESCluster(String esSourceName, String esConnectionStr, String userName, String password) throws IOException {
        factory.getSystemService().registerESCluster(esSourceName, esConnectionStr, userName, password);
    }

    @Override
    public void unregisterSolrCluster(boolean force) throws IOException {
        factory.getSystemService().unregisterSolrCluster(force);
    }

    @Override
    public void unregisterESCluster(boolean force) throws IOException {
        factory.getSystemService().unregisterESCluster(force);
    }

    @Override
    public void unregisterBDSCluster(boolean force) throws IOException {
        factory.getSystemService().unregisterBDSCluster(force);
    }

    private void buildIndexSync(String indexName, TableName dataTable) throws IOException {
        try {
            // Starts the build asynchronously and then polls until done, so callers of createIndex
            // get a synchronous result. Namespace and qualifier are passed separately to
            // buildIndexAsync.
            TableService tableService = factory.getTableServiceService(dataTable.getNamespaceAsString());
            tableService.buildIndexAsync(dataTable.getNamespaceAsString(), dataTable.getQualifierAsString(), indexName);
            blockingAndWaitIndexAvailable(indexName, dataTable);
        } catch (IOException t) {
            throw ElementConvertor.toHBaseIOException(t);
        }
    }

    @Override
    public void alterExternalIndex(String json) throws IOException {
        try {
            // Sends the index change as a raw string, with no conversion or validation here.
            wideColumnService.alterExternalIndex(tableNameWithoutNamespace, json);
        } catch (IOException t) {
            throw ElementConvertor.toHBaseIOException(t);
        }
    }

    @Override
    public String describeExternalIndex() throws IOException {
        try {
            // The description comes back as the service's string and is returned unchanged.
            return wideColumnService.describeExternalIndex(tableNameWithoutNamespace);
        } catch (IOException t) {
            throw ElementConvertor.toHBaseIOException(t);
        }
    }

    /**
     * Polls in two phases. First the index state is read until it becomes ACTIVE; from then on
     * only isModifySuccess is polled until it returns true. Each loop sleeps even on the pass that
     * sees ACTIVE, so success is noticed at least one pause later.
     */
    private void blockingAndWaitIndexAvailable(String indexName, TableName dataTable) throws IOException {
        long startTime = System.currentTimeMillis();
        // The deadline is Integer.MAX_VALUE milliseconds from the start, about 24.8 days, so in
        // practice the wait ends by success or interruption.
        long blockTimeInMs = Integer.MAX_VALUE;
        long deadlineTs = startTime + blockTimeInMs;
        long remainingBlockTime = deadlineTs - System.currentTimeMillis();
        long pauseTime = 1000;
        int loopCnt = 0;
        IndexState expectedIndexState = IndexState.ACTIVE;
        IndexState currIndexState = null;
        while (remainingBlockTime >= 0) {
            if (currIndexState != expectedIndexState) {
                currIndexState = factory.getTableServiceService(dataTable.getNamespaceAsString()).getIndexState(indexName, dataTable.getQualifierAsString());
            } else {
                boolean done = factory.getTableServiceService(dataTable.getNamespaceAsString()).isModifySuccess(dataTable.getQualifierAsString());
                if (done) {
                    return;
                }
            }

            loopCnt++;
            long sleepTime = pauseTime;
            // The first 60 loops sleep 1000 ms each, about one minute, and every later loop sleeps
            // 10000 ms.
            if (loopCnt > 60) {
                sleepTime = pauseTime * 10;
            }
            try {
                Thread.sleep(sleepTime);
            } catch (InterruptedException e) {
                throw new IOException("Failed to wait index state of " + indexName + " to:" + expectedIndexState + ", current index state is:" + currIndexState, e);
            }
            remainingBlockTime = deadlineTs - System.currentTimeMillis();
        }
        // Reached only when the deadline passes. The message reports the last state read, which is
        // null if no check has completed yet.
        throw new IOException("Timed out waiting for index state of " + indexName + " to:" + expectedIndexState + ", current index state is:" + currIndexState);
    }

}
