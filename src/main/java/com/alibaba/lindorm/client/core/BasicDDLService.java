/*
 * Client-side DDL service that creates, alters, truncates, enables, disables and describes tables
 * and their secondary and search indexes within a namespace. Almost every server call is wrapped
 * in an anonymous LServerCallable tagged with an operation type and run through the connection's
 * DDL retrying caller, and failures are rewrapped as LindormException. Long-running operations
 * come in pairs: an ...Async method submits the request, and a blocking variant calls it and then
 * polls getOperationStatus through blockingAndWaitForSuccess until no data centre still reports
 * the operation as undone, or time runs out. Split keys for new tables and indexes are derived
 * from a region count, a typed or byte range, or an explicit partition list before submission.
 * Most calls need a namespace set through useNamespace first, because getNamespace throws while it
 * is null.
 */
package com.alibaba.lindorm.client.core;

import com.alibaba.lindorm.client.LindormClientConfig;
import com.alibaba.lindorm.client.core.ipc.LDServerLocator;
import com.alibaba.lindorm.client.core.ipc.LServerCallable;
import com.alibaba.lindorm.client.core.ipc.LocationCache;
import com.alibaba.lindorm.client.core.ipc.OperationContext;
import com.alibaba.lindorm.client.core.meta.LColumn;
import com.alibaba.lindorm.client.core.meta.TableAttributes;
import com.alibaba.lindorm.client.core.meta.TableCategory;
import com.alibaba.lindorm.client.core.meta.TableMeta;
import com.alibaba.lindorm.client.core.meta.TableState;
import com.alibaba.lindorm.client.core.meta.TableType;
import com.alibaba.lindorm.client.core.tableservice.LIndexDescriptor;
import com.alibaba.lindorm.client.core.tableservice.LModifyTableRequest;
import com.alibaba.lindorm.client.core.tableservice.index.IndexList;
import com.alibaba.lindorm.client.core.tableservice.index.LSearchIndexDescriptor;
import com.alibaba.lindorm.client.core.types.LDataTypeFactory;
import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.CollectionUtils;
import com.alibaba.lindorm.client.core.utils.IndexUtils;
import com.alibaba.lindorm.client.core.utils.KeyHashFunction;
import com.alibaba.lindorm.client.core.utils.ModifySchemaOperation;
import com.alibaba.lindorm.client.core.utils.Pair;
import com.alibaba.lindorm.client.core.utils.SchemaUtils;
import com.alibaba.lindorm.client.core.utils.StringUtils;
import com.alibaba.lindorm.client.dml.ColumnKey;
import com.alibaba.lindorm.client.exception.IllegalDataException;
import com.alibaba.lindorm.client.exception.IllegalRequestException;
import com.alibaba.lindorm.client.exception.IndexNotFoundException;
import com.alibaba.lindorm.client.exception.LindormException;
import com.alibaba.lindorm.client.schema.ColumnFamilyDescriptor;
import com.alibaba.lindorm.client.schema.ColumnSchema;
import com.alibaba.lindorm.client.schema.CreateTableLikeOptions;
import com.alibaba.lindorm.client.schema.DataType;
import com.alibaba.lindorm.client.schema.IndexState;
import com.alibaba.lindorm.client.schema.IndexedColumnSchema;
import com.alibaba.lindorm.client.schema.LindormAttribute;
import com.alibaba.lindorm.client.schema.LindormFamilyAttributes;
import com.alibaba.lindorm.client.schema.LindormIndexDescriptor;
import com.alibaba.lindorm.client.schema.LindormSearchIndexDescriptor;
import com.alibaba.lindorm.client.schema.LindormTableDescriptor;
import com.alibaba.lindorm.client.schema.PrimaryKeySchema;
import com.alibaba.lindorm.client.schema.RowTTLSchema;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Connection, retry pause, retry count, timeouts, the acting user and the current namespace come
 * from LindormBasicService. Most methods here act on tables in that namespace, but buildIndex,
 * buildIndexAsync and cancelBuildIndex take an explicit namespace instead.
 */
public class BasicDDLService extends LindormBasicService {
    public static final Log LOG = LogFactory.getLog(BasicDDLService.class);

    /**
     * Converts the second-based timeouts accepted by the blocking methods into the millisecond
     * deadline used by blockingAndWaitForSuccess.
     */
    private static final int   millisInSeconds = 1000;

    public BasicDDLService() {
        super();
    }

    public BasicDDLService(LindormClientConfig config, String serviceName) throws LindormException {
        super(config, serviceName);
    }

    /**
     * Sets the namespace used by later calls. Nothing is validated here, so passing null makes the
     * next getNamespace call throw.
     */
    public void useNamespace(String namespace) {
        this.namespace = namespace;
    }

    /**
     * Acts as the guard for every namespace-scoped call: a LindormException here stops the
     * operation before any request is built.
     */
    public String getNamespace() throws LindormException {
        if (namespace == null) {
            throw new LindormException("Namespace is not specified!");
        }
        return namespace;
    }

    /**
     * Loads routing information for the table into the connection. createTableLike calls this
     * before reading region locations from the location cache, so those locations are present when
     * it builds split keys.
     */
    public void prefetchRouteCache(String table) throws LindormException {
        checkOpen();
        try {
            lconnection.prefetchRouteCache(getNamespace(), table);
        } catch (IOException ioe) {
            throw new LindormException("Failed to prefetchRouteCache for table " + table, ioe);
        }
    }

    /**
     * The namespace is read inside call(), so a missing namespace fails inside the retrying caller
     * and comes back wrapped like any server error. This path uses systemOperationTimeout rather
     * than ddlOperationTimeout.
     */
    public List<String> listTables() throws LindormException {
        try {
            LServerCallable<List<String>> listTablesByNamespaceCallable = new LServerCallable<List<String>>(
                    OperationContext.OperationType.NAMESPACE) {
                @Override
                public List<String> call() throws Exception {
                    return server.listTablesByNamespace(BasicDDLService.this.getNamespace());
                }
            };
            return lconnection.getDDLRetryingCaller(systemOperationTimeout, doAsUser).withRetries(
                    listTablesByNamespaceCallable);
        } catch (Exception e) {
            throw new LindormException(e);
        }
    }

    /**
     * Same as listTables but filtered on the server by the given category. The category is
     * captured by the anonymous callable, so it must not change while the call is retried.
     */
    public List<String> listTables(TableCategory category) throws LindormException {
        try {
            LServerCallable<List<String>> listTablesWithCategoryByNamespaceCallable = new LServerCallable<List<String>>(
                    OperationContext.OperationType.NAMESPACE) {
                @Override
                public List<String> call() throws Exception {
                    return server.listTablesWithCategoryByNamespace(BasicDDLService.this.getNamespace(), category);
                }
            };
            return lconnection.getDDLRetryingCaller(systemOperationTimeout, doAsUser).withRetries(
                    listTablesWithCategoryByNamespaceCallable);
        } catch (Exception e) {
            throw new LindormException(e);
        }
    }

    // create table //
    public void createTable(LindormTableDescriptor desc) throws LindormException {
        // Passing a null split-key array leaves the initial region layout to the server. The cast
        // selects the byte[][] overload over the List<Object> partitions overload, and that
        // overload waits with the unbounded Integer.MAX_VALUE timeout.
        checkOpen();
        createTable(desc, (byte[][]) null);
    }

    /**
     * Delegates with Integer.MAX_VALUE as the timeout; blockingAndWaitForSuccess uses that value
     * as milliseconds without multiplying it.
     */
    public void createTable(LindormTableDescriptor desc, int numRegions) throws LindormException {
        createTable(desc, numRegions, Integer.MAX_VALUE);
    }

    /**
     * Picks the split-key strategy from the table layout: hash tables split the hash space evenly,
     * a hashed first primary key is split as VARBINARY, and otherwise the range of the first
     * primary key's own data type is divided.
     */
    public void createTable(LindormTableDescriptor desc, int numRegions, int timeout) throws LindormException {
        checkOpen();
        // getFirstPkSchema reads element zero, so a descriptor without primary key columns fails
        // here with an IndexOutOfBoundsException.
        PrimaryKeySchema firstPK = getFirstPkSchema(desc);

        byte[][] splitKeys = null;
        if (desc.isHashTable()) {
            // Power-of-two test by clearing the lowest set bit: 8 & 7 is 0 and passes, while 6 & 5
            // is 4 and is rejected.
            if ((numRegions & (numRegions - 1)) != 0) {
                throw new LindormException("Number of initial regions in a hash table must be a power of 2!");
            }
            splitKeys = KeyHashFunction.evenSplit(numRegions);
        } else if (firstPK.isHashed()) {
            // A hashed first key is split over the VARBINARY type instead of the column's declared
            // type, so the column's own type plays no part in the boundaries here.
            splitKeys = SchemaUtils.getSplits(DataType.VARBINARY, numRegions);
        } else {
            splitKeys = SchemaUtils.getSplits(firstPK.getDataType(), numRegions);
        }
        // Every strategy converges on the split-key overload, which submits the request and waits
        // for the CREATE status.
        createTable(desc, splitKeys, timeout);
    }

    /**
     * Delegates with the unbounded Integer.MAX_VALUE timeout.
     */
    public void createTable(LindormTableDescriptor desc, byte[] startKey, byte[] endKey, int numRegions)
                                                                                                        throws LindormException {
        createTable(desc, startKey, endKey, numRegions, Integer.MAX_VALUE);
    }

    /**
     * Delegates with the unbounded Integer.MAX_VALUE timeout; minValue and maxValue must match the
     * first primary key's data type for SchemaUtils.getSplits.
     */
    public void createTable(LindormTableDescriptor desc, Object minValue, Object maxValue, int numRegions)
                                                                                                          throws LindormException {
        createTable(desc, minValue, maxValue, numRegions, Integer.MAX_VALUE);
    }

    /**
     * Divides the typed range between minValue and maxValue into numRegions pieces. Only plain
     * range tables are accepted, because a partial range has no meaning for a hash table or a
     * hashed first key.
     */
    public void createTable(LindormTableDescriptor desc, Object minValue, Object maxValue, int numRegions, int timeout)
                                                                                                                       throws LindormException {
        PrimaryKeySchema firstPK = getFirstPkSchema(desc);
        if (desc.isHashTable() || firstPK.isHashed()) {
            throw new LindormException("Hash table can not be created with partial range!");
        }
        // The bounds are interpreted with the first primary key's data type, so for an integer key
        // the values must be integers of that type.
        byte[][] splitKeys = SchemaUtils.getSplits(firstPK.getDataType(), minValue, maxValue, numRegions);

        createTable(desc, splitKeys, timeout);
    }

    /**
     * Byte-range variant: the caller gives raw start and end keys, which are compared and split as
     * bytes without regard to the column type.
     */
    public void createTable(LindormTableDescriptor desc, byte[] startKey, byte[] endKey, int numRegions, int timeout)
                                                                                                                     throws LindormException {
        checkOpen();
        PrimaryKeySchema firstPK = getFirstPkSchema(desc);
        if (desc.isHashTable() || firstPK.isHashed()) {
            throw new LindormException("Hash table can not be created with partial range!");
        }

        // The start key must sort strictly before the end key; equal keys are rejected as well as
        // reversed ones.
        if (Bytes.compareTo(startKey, endKey) >= 0) {
            throw new LindormException("Start key must be smaller than end key");
        }

        byte[][] splitKeys = SchemaUtils.getSplits(startKey, endKey, numRegions);
        // n regions need n - 1 boundaries, so numRegions 4 must yield exactly 3 split keys; any
        // other count from getSplits aborts before the table is submitted.
        if (splitKeys.length != numRegions - 1) {
            throw new LindormException("Unable to split key range into enough regions");
        }
        createTable(desc, splitKeys, timeout);
    }

    /**
     * Delegates with the unbounded Integer.MAX_VALUE timeout; each list element becomes one split
     * key.
     */
    public void createTable(LindormTableDescriptor desc, List<Object> partitions) throws LindormException {
        createTable(desc, partitions, Integer.MAX_VALUE);
    }

    /**
     * Turns caller-chosen partition values into split keys. Only range tables are accepted,
     * although a hashed first key is not rejected here.
     */
    public void createTable(LindormTableDescriptor desc, List<Object> partitions, int timeout) throws LindormException {
        checkOpen();
        PrimaryKeySchema firstPK = getFirstPkSchema(desc);
        if (desc.isHashTable()) {
            throw new LindormException("Hash table can not be created with user assigned partitions!");
        }

        // A null or empty list is rejected; a table with no explicit partitions should use the
        // overload taking only the descriptor.
        if (partitions == null || partitions.isEmpty()) {
            throw new LindormException("Partition list should not be null");
        }
        // Each value is encoded with the byte encoding of the first primary key's data type, so
        // the values must be of that type.
        byte[][] splitKeys = new byte[partitions.size()][];
        for (int i = 0; i < partitions.size(); i++) {
            splitKeys[i] = LDataTypeFactory.INSTANCE.getTypeInstance(firstPK.getDataType()).toBytes(partitions.get(i));
        }
        // Split keys must be strictly ascending by byte order: encoded values like 10, 20, 30
        // pass, while 20, 10 or a repeated 10 fails because the comparison result is at least
        // zero.
        for (int i = 1; i < splitKeys.length; i++) {
            if (Bytes.compareTo(splitKeys[i - 1], splitKeys[i]) >= 0) {
                throw new LindormException("Assigned partitions are not in order, please check");
            }
        }
        // k partition values give k split keys and therefore k + 1 regions.
        createTable(desc, splitKeys, timeout);
    }

    /**
     * Delegates with the unbounded Integer.MAX_VALUE timeout; null split keys are allowed and
     * leave the layout to the server.
     */
    public void createTable(LindormTableDescriptor desc, byte[][] splitKeys) throws LindormException {
        createTable(desc, splitKeys, Integer.MAX_VALUE);
    }

    /**
     * Blocking create: submit the request, then poll the CREATE status under the descriptor's
     * table name until it is done or the timeout in seconds expires.
     */
    public void createTable(LindormTableDescriptor desc, byte[][] splitKeys, int timeout) throws LindormException {
        checkOpen();
        createTableAsync(desc, splitKeys);
        blockingAndWaitForSuccess(desc.getName(), AsyncDDLType.CREATE, timeout);
    }

    /**
     * Validates the descriptor on the client, builds a TableMeta bound to the current namespace,
     * and submits it. Any Throwable, including a validation error, is rewrapped in a
     * LindormException.
     */
    public void createTableAsync(LindormTableDescriptor desc, byte[][] splitKeys) throws LindormException {
        checkOpen();
        try {
            SchemaUtils.validateTableDescriptor(desc);
            final TableMeta meta = new TableMeta(getNamespace(), desc);
            doCreateTableAsync(meta, splitKeys);
        } catch (Throwable t) {
            throw new LindormException(t);
        }
    }

    /**
     * Shared submission step for createTableAsync and createTableLike. It returns once the server
     * accepts the request, not when the table is ready, and runs with systemOperationTimeout.
     */
    private void doCreateTableAsync(final TableMeta meta, final byte[][] splitKeys) throws IOException {
        LServerCallable<Void> createTableCallable = new LServerCallable<Void>(OperationContext.OperationType.CREATE) {
            @Override
            public Void call() throws Exception {
                server.createTableAsync(meta, splitKeys);
                return null;
            }
        };
        lconnection.getDDLRetryingCaller(systemOperationTimeout, doAsUser).withRetries(createTableCallable);
    }

    /**
     * With null options both copy flags default to false, so only the column schema of the source
     * table is copied.
     */
    public void createTableLike(String newTable, String existedTable) throws LindormException {
        createTableLike(newTable, existedTable, null);
    }

    /**
     * Creates a new table with the schema of an existing one. Region boundaries and global indexes
     * are copied only when the options ask for them. The new table is created and waited for
     * first; indexes are then added one after another.
     */
    public void createTableLike(String newTable, String existedTable, CreateTableLikeOptions options)
                                                                                                    throws LindormException {
        checkOpen();
        try {
            // Both names are checked before any server call, so a bad argument never creates a
            // half-finished table.
            if (StringUtils.isNullOrEmpty(newTable)) {
                throw new LindormException("New table name must not be null or emtpy.");
            }
            if (StringUtils.isNullOrEmpty(existedTable)) {
                throw new LindormException("Existed table name must not be null or emtpy.");
            }

            // get existed table information
            final TableMeta existedTableMeta = getTableMeta(existedTable);
            // Only wide column and data tables can serve as a template; any other table type is
            // rejected before anything is created.
            if (existedTableMeta.getType() != TableType.WIDE_COLUMN_TABLE
                && existedTableMeta.getType() != TableType.DATA_TABLE) {
                throw new LindormException("Only support wide column table and data table now for create like");
            }
            // This check runs before the new table is created, so a source table with an external
            // index configuration fails early.
            boolean copyIndexes = isCopyIndexes(existedTableMeta, options);
            boolean copyRegions = isCopyRegions(options);

            // create table schema
            final TableMeta newTableMeta = TableMeta.deepCopyIgnoreIndex(existedTableMeta, newTable);

            // create table splitKeys
            byte[][] splitKeys = null;
            // Copying regions reuses the source table's boundaries. Routing is prefetched so that
            // the location cache of the first data centre holds the source table's regions.
            if (copyRegions) {
                // get regions of table
                prefetchRouteCache(existedTable);
                LDServerLocator ldServerLocator = lconnection.getLdServerLocator();
                // Only the first entry returned by getAllIDC is read, so the boundaries come from
                // that data centre's cache.
                String idc = ldServerLocator.getAllIDC().get(0);
                List<LocationCache.Location> alltableRegions = new ArrayList<LocationCache.Location>();
                LocationCache lcache = ldServerLocator.getLocationCacheOfIDC(idc);
                // The map is keyed by byte arrays, and only its values, the region locations, are
                // used.
                Map<byte[], LocationCache.Location> tableLocationsMap = lcache.getTableLocations(namespace,
                    existedTable);
                for (Map.Entry<byte[], LocationCache.Location> location : tableLocationsMap.entrySet()) {
                    alltableRegions.add(location.getValue());
                }
                // create splitkeys
                int splitKeyNum = alltableRegions.size() - 1;
                // n regions give n - 1 split keys, taken from the end keys of the first n - 1
                // locations in the map's iteration order; for example 3 regions give 2 split keys.
                // A single-region table leaves splitKeys null and lets the server decide.
                if (splitKeyNum > 0) { // has splitkey
                    splitKeys = new byte[splitKeyNum][];
                    Iterator<LocationCache.Location> hriIter = alltableRegions.iterator();
                    for (int i = 0; i < splitKeyNum && hriIter.hasNext(); i++) {
                        splitKeys[i] = hriIter.next().getEndKey();
                    }
                }
                LOG.info("Create table like another with its split keys");
            }

            // create table
            doCreateTableAsync(newTableMeta, splitKeys);
            // Indexes are added only after the new table's CREATE status reports done, waiting
            // under the unbounded Integer.MAX_VALUE timeout.
            blockingAndWaitForSuccess(newTable, AsyncDDLType.CREATE, Integer.MAX_VALUE);

            // create table index
            if (copyIndexes) {
                // Index descriptors are built from the source table's meta, then pointed at the
                // new table and forced ACTIVE. A local index throws at this point, after the new
                // table already exists.
                LindormTableDescriptor newTableDesc = TableMeta.buildLindormTableDescriptor(existedTableMeta);
                List<LindormIndexDescriptor> newIndexDes = newTableDesc.getIndexes();
                for (LindormIndexDescriptor desc : newIndexDes) {
                    if (desc.isLocalIndex()) {
                        throw new LindormException("Local index not support now");
                    }
                    desc.setDataTableName(newTable);
                    desc.setIndexState(IndexState.ACTIVE);
                    // Each createIndex waits for the new table's ALTER status, so the indexes are
                    // created one at a time in the descriptor's list order.
                    createIndex(desc);
                }
                LOG.info("Create table like another with its index");
            }
        } catch (Throwable t) {
            throw new LindormException(t);
        }
    }

    /**
     * Region copying is opt-in: null options mean the server chooses the layout.
     */
    private boolean isCopyRegions(CreateTableLikeOptions options) {
        if (options != null) {
            return options.getWithSplit();
        }
        return false;
    };

    /**
     * Returns false when the source has no index, regardless of options, so options asking for
     * indexes are ignored for an index-less table.
     */
    private boolean isCopyIndexes(TableMeta meta, CreateTableLikeOptions options) throws LindormException {
        if (!meta.hasIndex()) {
            return false;
        }
        // A non-empty external index configuration fails the whole copy rather than copying the
        // table without it.
        if (!StringUtils.isNullOrEmpty(meta.getExternalIndexConfig())) {
            throw new LindormException("Extern index not support now");
        }
        if (options != null) {
            return options.getWithIndex();
        }
        return false;
    }

    // create index
    public void createLocalIndex(LindormIndexDescriptor desc) throws LindormException {
        // Delegates with the unbounded Integer.MAX_VALUE timeout.
        createLocalIndex(desc, Integer.MAX_VALUE);
    }

    /**
     * A local index is tracked as an ALTER of its data table, so the wait polls the data table's
     * status rather than an index name.
     */
    public void createLocalIndex(LindormIndexDescriptor desc, int timeout) throws LindormException {
        checkOpen();
        try {
            createLocalIndexAsync(desc);
            blockingAndWaitForSuccess(desc.getDataTableName(), AsyncDDLType.ALTER, timeout);
        } catch (Throwable t) {
            throw new LindormException(t);
        }
    }

    /**
     * Validates the index descriptor, binds it to the current namespace and submits it; the
     * request runs with ddlOperationTimeout.
     */
    public void createLocalIndexAsync(LindormIndexDescriptor desc) throws LindormException {
        checkOpen();
        try {
            SchemaUtils.validateIndexTableDescriptor(desc);
            final String namespace = getNamespace();
            final LIndexDescriptor index = new LIndexDescriptor(namespace, desc);

            LServerCallable<Void> createLocalIndexCallable = new LServerCallable<Void>(OperationContext.OperationType.CREATE) {
                @Override
                public Void call() throws Exception {
                    server.createLocalIndex(index);
                    return null;
                }
            };
            lconnection.getDDLRetryingCaller(ddlOperationTimeout, doAsUser).withRetries(createLocalIndexCallable);
        } catch (Throwable t) {
            throw new LindormException(t);
        }
    }

    /**
     * Delegates with the unbounded Integer.MAX_VALUE timeout and no split keys.
     */
    public void createIndex(LindormIndexDescriptor desc) throws LindormException {
        createIndex(desc, Integer.MAX_VALUE);
    }

    /**
     * Starts an index build in the given namespace, ignoring the service's current namespace. It
     * then waits on a task named from the table and index through IndexUtils.getIndexTableName
     * under the BUILD_INDEX type.
     */
    public void buildIndex(final String namespace, final String tableName, final String indexName)
                                                                                                  throws LindormException {
        checkOpen();
        try {
            buildIndexAsync(namespace, tableName, indexName);
            String taskName = IndexUtils.getIndexTableName(tableName, indexName);
            blockingAndWaitForSuccess(taskName, AsyncDDLType.BUILD_INDEX, Integer.MAX_VALUE);
        } catch (Throwable t) {
            throw new LindormException(t);
        }
    }

    /**
     * Submit-only build request. The namespace, table and index names are captured by the callable
     * as passed, without checks for null or empty values.
     */
    public void buildIndexAsync(final String namespace, final String tableName, final String indexName)
                                                                                                       throws LindormException {
        checkOpen();
        try {
            LServerCallable<Void> buildIndexCallable = new LServerCallable<Void>(OperationContext.OperationType.MODIFY) {
                @Override
                public Void call() throws Exception {
                    server.buildIndex(namespace, tableName, indexName);
                    return null;
                }
            };
            lconnection.getDDLRetryingCaller(ddlOperationTimeout, doAsUser).withRetries(buildIndexCallable);
        } catch (Throwable t) {
            throw new LindormException(t);
        }
    }

    /**
     * Asks the server directly whether the build has finished, using the service's current
     * namespace.
     */
    public boolean isBuildIndexSuccess(final String indexName, final String tableName) throws LindormException {
        checkOpen();
        try {
            final String namespace = getNamespace();
            LServerCallable<Boolean> buildIndexCallable = new LServerCallable<Boolean>(
                    OperationContext.OperationType.CHECKSTATE) {
                @Override
                public Boolean call() throws Exception {
                    return server.isBuildIndexSuccess(namespace, tableName, indexName);
                }
            };
            return lconnection.getDDLRetryingCaller(ddlOperationTimeout, doAsUser).withRetries(buildIndexCallable);
        } catch (Throwable t) {
            // When the server rejects the call with NoSuchMethodException, the answer falls back
            // to the generic operation status for the BUILD_INDEX task, read the same way
            // buildIndex waits on it.
            if (t.getMessage() != null && t.getMessage().contains("NoSuchMethodException")) {
                String taskName = IndexUtils.getIndexTableName(tableName, indexName);
                Pair<Integer, Integer> pair = this.getOperationStatus(taskName, AsyncDDLType.BUILD_INDEX);
                // A first value of zero means no data centre still reports the build as undone.
                return pair.getFirst() == 0 ? true : false;
            }
            throw new LindormException(t);
        }
    }

    /**
     * Submit-only cancel in the explicit namespace; nothing here waits for the cancellation to
     * take effect.
     */
    public void cancelBuildIndex(final String namespace, final String tableName, final String indexName)
                                                                                                        throws LindormException {
        checkOpen();
        try {
            LServerCallable<Void> cancelBuildIndexCallable = new LServerCallable<Void>(
                    OperationContext.OperationType.CREATE) {
                @Override
                public Void call() throws Exception {
                    server.cancelBuildIndex(namespace, tableName, indexName);
                    return null;
                }
            };
            lconnection.getDDLRetryingCaller(ddlOperationTimeout, doAsUser).withRetries(cancelBuildIndexCallable);
        } catch (Throwable t) {
            throw new LindormException(t);
        }
    }

    /**
     * Looks up the indexed column's data type from the data table before splitting, which costs
     * one extra describeTable round trip.
     */
    public void createIndex(LindormIndexDescriptor desc, int numRegions, int timeout) throws LindormException {
        DataType indexColumnType = getIndexedDataType(desc);
        createIndex(desc, indexColumnType, numRegions, timeout);
    }

    /**
     * Uses the descriptor-only submission, so the server chooses the index regions; completion is
     * tracked as an ALTER of the data table.
     */
    public void createIndex(LindormIndexDescriptor desc, int timeout) throws LindormException {
        checkOpen();
        try {
            createIndexAsync(desc);
            blockingAndWaitForSuccess(desc.getDataTableName(), AsyncDDLType.ALTER, timeout);
        } catch (Throwable t) {
            throw new LindormException(t);
        }
    }

    /**
     * Delegates with the unbounded Integer.MAX_VALUE timeout; indexColumnType is used only when
     * the index is neither a hash table nor hashed on its first column.
     */
    public void createIndex(LindormIndexDescriptor desc, DataType indexColumnType, int numRegions)
                                                                                                  throws LindormException {
        createIndex(desc, indexColumnType, numRegions, Integer.MAX_VALUE);
    }

    /**
     * Same split-key choice as createTable, but keyed on the index: an even hash split, a
     * VARBINARY split for a hashed first indexed column, or a split over the indexed column's
     * type.
     */
    public void createIndex(LindormIndexDescriptor desc, DataType indexColumnType, int numRegions, int timeout)
                                                                                                               throws LindormException {
        byte[][] splitKeys = null;
        if (desc.isHashTable()) {
            // Same power-of-two rule as for hash data tables: 16 & 15 is 0 and passes, while 12 &
            // 11 is 8 and fails.
            if ((numRegions & (numRegions - 1)) != 0) {
                throw new LindormException("Number of initial regions in a hash table must be a power of 2!");
            }
            splitKeys = KeyHashFunction.evenSplit(numRegions);
        } else if (desc.getFirstIndexedColumn().isHashed()) {
            splitKeys = SchemaUtils.getSplits(DataType.VARBINARY, numRegions);
        } else {
            splitKeys = SchemaUtils.getSplits(indexColumnType, numRegions);
        }
        createIndex(desc, splitKeys, timeout);
    }

    /**
     * Looks up the indexed column type and delegates with the unbounded Integer.MAX_VALUE timeout.
     */
    public void createIndex(LindormIndexDescriptor desc, Object minValue, Object maxValue, int numRegions)
                                                                                                          throws LindormException {
        DataType columnType = getIndexedDataType(desc);
        createIndex(desc, columnType, minValue, maxValue, numRegions, Integer.MAX_VALUE);
    }

    /**
     * Resolves the data type of the first indexed column by matching its qualifier name against
     * the data table's primary key columns first and then its other columns.
     */
    private DataType getIndexedDataType(LindormIndexDescriptor desc) throws LindormException {
        IndexedColumnSchema index = desc.getFirstIndexedColumn();

        // describeTable is a server round trip, so the type reflects the table's current schema
        // rather than the descriptor passed in.
        LindormTableDescriptor ltd = describeTable(desc.getDataTableName());
        // find the index column in the data table.
        DataType indexColumnType = null;
        List<PrimaryKeySchema> pkSchemas = ltd.getPkColumns();
        // Neither loop breaks on a match, so if names repeat, the last match in each list wins.
        for (PrimaryKeySchema pkSchema : pkSchemas) {
            if (pkSchema.getNameAsString().equals(index.getColumnKey().getQualifierAsString())) {
                indexColumnType = pkSchema.getDataType();
            }
        }
        // not a primary key column, find it among the other columns concerned.
        if (indexColumnType == null) {
            List<ColumnSchema> columnSchemas = ltd.getNonPkColumns();
            for (ColumnSchema colSchema : columnSchemas) {
                if (colSchema.getColumnNameAsString().equals(index.getColumnKey().getQualifierAsString())) {
                    indexColumnType = colSchema.getDataType();
                }
            }
        }
        // can not find a valid index column.
        if (indexColumnType == null) {
            // Reached when the qualifier names neither a primary key nor a non-key column of the
            // data table.
            throw new LindormException("Find no valid index column for data table，index column: "
                                       + index.getColumnKey());
        }
        return indexColumnType;
    }

    /**
     * Delegates with the unbounded Integer.MAX_VALUE timeout.
     */
    public void createIndex(LindormIndexDescriptor desc, DataType indexColumnType, Object minValue, Object maxValue,
                            int numRegions) throws LindormException {
        createIndex(desc, indexColumnType, minValue, maxValue, numRegions, Integer.MAX_VALUE);
    }

    /**
     * Looks up the indexed column type and delegates, ending with the unbounded Integer.MAX_VALUE
     * timeout.
     */
    public void createIndex(LindormIndexDescriptor desc, List<Object> partitions) throws LindormException {
        DataType indexColumnType = getIndexedDataType(desc);
        createIndex(desc, indexColumnType, partitions);
    }

    /**
     * Delegates with the unbounded Integer.MAX_VALUE timeout.
     */
    public void createIndex(LindormIndexDescriptor desc, DataType indexColumnType, List<Object> partitions)
                                                                                                           throws LindormException {
        createIndex(desc, indexColumnType, partitions, Integer.MAX_VALUE);
    }

    /**
     * Turns caller-chosen partition values into index split keys. Hash index tables are rejected,
     * but a hashed first indexed column is not checked here.
     */
    public void createIndex(LindormIndexDescriptor desc, DataType indexColumnType, List<Object> partitions, int timeout)
                                                                                                                         throws LindormException {
        if (desc.isHashTable()) {
            throw new LindormException("Hash table can not be created with user assigned partitions!");
        }

        // A null or empty partition list is rejected before any encoding.
        if (partitions == null || partitions.isEmpty()) {
            throw new LindormException("Partition list should not be null");
        }
        // Values are encoded with the given indexColumnType, so they must match that type rather
        // than the data table's key type.
        byte[][] splitKeys = new byte[partitions.size()][];
        for (int i = 0; i < partitions.size(); i++) {
            splitKeys[i] = LDataTypeFactory.INSTANCE.getTypeInstance(indexColumnType).toBytes(partitions.get(i));
        }
        // Encoded keys must be strictly ascending, so repeated values are rejected as well as
        // out-of-order ones.
        for (int i = 1; i < splitKeys.length; i++) {
            if (Bytes.compareTo(splitKeys[i - 1], splitKeys[i]) >= 0) {
                throw new LindormException("Assigned partitions are not in order, please check");
            }
        }
        createIndex(desc, splitKeys, timeout);
    }

    /**
     * Divides a typed value range into numRegions index regions; hash layouts are rejected because
     * a range split does not apply to them.
     */
    public void createIndex(LindormIndexDescriptor desc, DataType indexColumnType, Object minValue, Object maxValue,
                            int numRegions, int timeout) throws LindormException {
        if (desc.isHashTable() || desc.getFirstIndexedColumn().isHashed()) {
            throw new LindormException("Hash table can not be created with partial range!");
        }
        // The bounds are interpreted with indexColumnType, so they must be values of that type.
        byte[][] splitKeys = SchemaUtils.getSplits(indexColumnType, minValue, maxValue, numRegions);
        createIndex(desc, splitKeys, timeout);
    }

    /**
     * Delegates with the unbounded Integer.MAX_VALUE timeout.
     */
    public void createIndex(LindormIndexDescriptor desc, byte[] startKey, byte[] endKey, int numRegions)
                                                                                                        throws LindormException {
        createIndex(desc, startKey, endKey, numRegions, Integer.MAX_VALUE);
    }

    /**
     * Raw byte-range variant. Unlike the data table variant, it does not check for hash layouts
     * before splitting.
     */
    public void createIndex(LindormIndexDescriptor desc, byte[] startKey, byte[] endKey, int numRegions, int timeout)
                                                                                                                     throws LindormException {
        // The start key must sort strictly before the end key.
        if (Bytes.compareTo(startKey, endKey) >= 0) {
            throw new LindormException("Start key must be smaller than end key");
        }

        byte[][] splitKeys = SchemaUtils.getSplits(startKey, endKey, numRegions);
        // numRegions regions need numRegions - 1 boundaries, so 5 regions need exactly 4 split
        // keys.
        if (splitKeys.length != numRegions - 1) {
            throw new LindormException("Unable to split key range into enough regions");
        }
        createIndex(desc, splitKeys, timeout);
    }

    /**
     * Delegates with the unbounded Integer.MAX_VALUE timeout.
     */
    public void createIndex(LindormIndexDescriptor desc, byte[][] splitKeys) throws LindormException {
        createIndex(desc, splitKeys, Integer.MAX_VALUE);
    }

    /**
     * Blocking create with explicit split keys; completion is tracked as an ALTER of the data
     * table named in the descriptor.
     */
    public void createIndex(LindormIndexDescriptor desc, byte[][] splitKeys, int timeout) throws LindormException {
        checkOpen();
        try {
            createIndexAsync(desc, splitKeys);
            blockingAndWaitForSuccess(desc.getDataTableName(), AsyncDDLType.ALTER, timeout);
        } catch (Throwable t) {
            throw new LindormException(t);
        }
    }

    /**
     * Validates the descriptor, optionally rewrites the split keys, and submits the index with
     * them under ddlOperationTimeout.
     */
    public void createIndexAsync(LindormIndexDescriptor desc, final byte[][] splitKeys) throws LindormException {
        checkOpen();
        try {
            SchemaUtils.validateIndexTableDescriptor(desc);
            byte[][] appendSplitKeys = null;
            // For a range-ordered index that stores rows with null primary key values, each split
            // key gets a null-value prefix built by SchemaUtils.appendNullValuePrefix from the
            // first indexed column's sort order. Hash layouts keep the keys unchanged.
            if (!desc.isHashTable() && !desc.getFirstIndexedColumn().isHashed() && desc.isStorePkNulls()) {
                appendSplitKeys = SchemaUtils.appendNullValuePrefix(desc.getFirstIndexedColumn().getSortOrder(),
                    splitKeys);
            }

            final String namespace = getNamespace();
            final LIndexDescriptor index = new LIndexDescriptor(namespace, desc);
            // The rewritten keys replace the caller's keys only when a rewrite happened; otherwise
            // the original array, which may be null, is sent.
            final byte[][] split = appendSplitKeys != null ? appendSplitKeys : splitKeys;
            LServerCallable<Void> createIndexCallable = new LServerCallable<Void>(OperationContext.OperationType.CREATE) {
                @Override
                public Void call() throws Exception {
                    server.createIndex(index, split);
                    return null;
                }
            };
            lconnection.getDDLRetryingCaller(ddlOperationTimeout, doAsUser).withRetries(createIndexCallable);
        } catch (Throwable t) {
            throw new LindormException(t);
        }
    }

    /**
     * Creates the index without user assigned split keys.
     */
    @Deprecated
    public void createIndexAsync(LindormIndexDescriptor desc) throws LindormException {
        // Validation and namespace lookup happen before the request. The single-argument server
        // call carries no split information.
        checkOpen();
        try {
            SchemaUtils.validateIndexTableDescriptor(desc);
            final String namespace = getNamespace();
            final LIndexDescriptor index = new LIndexDescriptor(namespace, desc);
            LServerCallable<Void> createIndexCallable = new LServerCallable<Void>(OperationContext.OperationType.CREATE) {
                @Override
                public Void call() throws Exception {
                    server.createIndex(index);
                    return null;
                }
            };
            lconnection.getDDLRetryingCaller(ddlOperationTimeout, doAsUser).withRetries(createIndexCallable);
        } catch (Throwable t) {
            throw new LindormException(t);
        }
    }

    /**
     * Delegates with the unbounded Integer.MAX_VALUE timeout.
     */
    public void deleteIndex(String indexName, String tableName) throws LindormException {
        deleteIndex(indexName, tableName, Integer.MAX_VALUE);
    }

    /**
     * Index removal is tracked as an ALTER of the data table, so the wait polls the table name
     * rather than the index name.
     */
    public void deleteIndex(String indexName, String tableName, int timeout) throws LindormException {
        checkOpen();
        try {
            deleteIndexAsync(indexName, tableName);
            blockingAndWaitForSuccess(tableName, AsyncDDLType.ALTER, timeout);
        } catch (Throwable t) {
            throw new LindormException(t);
        }
    }

    /**
     * Both names are checked for null or empty values before the DROP request, and they are sent
     * to the server as bytes.
     */
    public void deleteIndexAsync(final String indexName, final String tableName) throws LindormException {
        checkOpen();
        try {
            if (indexName == null || indexName.isEmpty()) {
                throw new LindormException("Index name must not be null or emtpy.");
            }
            if (tableName == null || tableName.isEmpty()) {
                throw new LindormException("Data table name must not be null or emtpy.");
            }
            final String namespace = getNamespace();
            LServerCallable<Void> deleteTableCallable = new LServerCallable<Void>(OperationContext.OperationType.DROP) {
                @Override
                public Void call() throws Exception {
                    server.deleteIndex(namespace, Bytes.toBytes(indexName), Bytes.toBytes(tableName));
                    return null;
                }
            };
            lconnection.getDDLRetryingCaller(ddlOperationTimeout, doAsUser).withRetries(deleteTableCallable);
        } catch (Throwable t) {
            throw new LindormException(t);
        }
    }

    /**
     * Delegates with the unbounded Integer.MAX_VALUE timeout.
     */
    public void createIndex(final LindormSearchIndexDescriptor desc) throws LindormException {
        createIndex(desc, Integer.MAX_VALUE);
    }

    /**
     * A search index is tracked as an ALTER of its data table, like a secondary index.
     */
    public void createIndex(LindormSearchIndexDescriptor desc, int timeout) throws LindormException {
        checkOpen();
        try {
            createIndexAsync(desc);
            blockingAndWaitForSuccess(desc.getDataTableName(), AsyncDDLType.ALTER, timeout);
        } catch (Throwable t) {
            throw new LindormException(t);
        }
    }

    /**
     * getNamespace is called only to fail fast when no namespace is set; the descriptor is then
     * built from the namespace field and validated before submission.
     */
    public void createIndexAsync(final LindormSearchIndexDescriptor desc) throws LindormException {
        checkOpen();
        try {
            this.getNamespace();
            final LSearchIndexDescriptor indexDesc = new LSearchIndexDescriptor(namespace, desc);
            SchemaUtils.validateSearchIndexDescriptor(indexDesc);

            LServerCallable<Void> createSearchIndexCallable = new LServerCallable<Void>(
                    OperationContext.OperationType.MODIFY) {
                @Override
                public Void call() throws Exception {
                    server.createIndex(indexDesc);
                    return null;
                }
            };
            lconnection.getDDLRetryingCaller(ddlOperationTimeout, doAsUser).withRetries(createSearchIndexCallable);
        } catch (Throwable t) {
            throw new LindormException(t);
        }
    }

    /**
     * Submit-only drop: it returns once the server accepts the request. Nothing here waits for
     * completion, unlike the index and truncate paths.
     */
    public void deleteTable(final String table) throws LindormException {
        checkOpen();

        try {
            if (table == null || table.isEmpty()) {
                throw new LindormException("Table name must not be null or emtpy.");
            }
            final String namespace = getNamespace();
            LServerCallable<Void> deleteTableCallable = new LServerCallable<Void>(OperationContext.OperationType.DROP) {
                @Override
                public Void call() throws Exception {
                    server.deleteTable(namespace, Bytes.toBytes(table));
                    return null;
                }
            };

            lconnection.getDDLRetryingCaller(ddlOperationTimeout, doAsUser).withRetries(deleteTableCallable);
        } catch (Throwable t) {
            throw new LindormException(t);
        }
    }

    /**
     * Delegates with the unbounded Integer.MAX_VALUE timeout.
     */
    public void onlineTable(final String table) throws LindormException {
        onlineTable(table, Integer.MAX_VALUE);
    }

    /**
     * Enables the table and waits on its ONLINE status.
     */
    public void onlineTable(final String table, int timeout) throws LindormException {
        checkOpen();

        onlineTableAsync(table);
        blockingAndWaitForSuccess(table, AsyncDDLType.ONLINE, timeout);
    }

    /**
     * The table name is checked before the namespace is read, and the enable request runs with
     * systemOperationTimeout.
     */
    public void onlineTableAsync(final String table) throws LindormException {
        checkOpen();

        try {
            if (table == null || table.isEmpty()) {
                throw new LindormException("Table name must be null or emtpy.");
            }
            final String namespace = getNamespace();
            LServerCallable<Void> onlineCallable = new LServerCallable<Void>(OperationContext.OperationType.ENABLE) {
                @Override
                public Void call() throws Exception {
                    server.enableTableAsync(namespace, Bytes.toBytes(table));
                    return null;
                }
            };
            lconnection.getDDLRetryingCaller(systemOperationTimeout, doAsUser).withRetries(onlineCallable);
        } catch (Throwable t) {
            throw new LindormException(t);
        }
    }

    /**
     * Delegates with the unbounded Integer.MAX_VALUE timeout.
     */
    public void offlineTable(final String tableName) throws LindormException {
        offlineTable(tableName, Integer.MAX_VALUE);
    }

    /**
     * Offlines with the write-disable and sync step included, then waits on the OFFLINE status.
     */
    public void offlineTable(final String tableName, int timeout) throws LindormException {
        checkOpen();

        offlineTableAsync(tableName);
        blockingAndWaitForSuccess(tableName, AsyncDDLType.OFFLINE, timeout);
    }

    /**
     * Defaults skipSync to false, so the sync step always runs through this overload.
     */
    public void offlineTableAsync(String tableName) throws LindormException {
        offlineTableAsync(tableName, false);
    }

    /**
     * Unless skipSync is set, writes are disabled and a sync is forced before the disable request,
     * so the table stops taking writes before it goes offline. The sync runs before the table name
     * is checked.
     */
    public void offlineTableAsync(final String tableName, boolean skipSync) throws LindormException {
        checkOpen();
        if (!skipSync) {
            disableWritingAndSync(tableName);
        }
        try {
            if (tableName == null || tableName.isEmpty()) {
                throw new LindormException("Table name must be null or emtpy.");
            }

            final String namespace = getNamespace();
            LServerCallable<Void> offlineCallable = new LServerCallable<Void>(OperationContext.OperationType.DISABLE) {
                @Override
                public Void call() throws Exception {
                    server.disableTableAsync(namespace, Bytes.toBytes(tableName));
                    return null;
                }
            };
            lconnection.getDDLRetryingCaller(systemOperationTimeout, doAsUser).withRetries(offlineCallable);
        } catch (Throwable t) {
            throw new LindormException(t);
        }
    }

    /**
     * Delegates with the unbounded Integer.MAX_VALUE timeout, going through truncateTableAsync's
     * default withSplit of true.
     */
    public void truncateTable(String tableName) throws LindormException {
        truncateTable(tableName, Integer.MAX_VALUE);
    }

    /**
     * Delegates with the unbounded Integer.MAX_VALUE timeout.
     */
    public void truncateTable(String tableName, boolean withSplit) throws LindormException {
        truncateTable(tableName, withSplit, Integer.MAX_VALUE);
    }

    /**
     * Truncates and waits on the TRUNCATE status, using the default withSplit of true.
     */
    public void truncateTable(final String tableName, int timeout) throws LindormException {
        checkOpen();
        truncateTableAsync(tableName);
        blockingAndWaitForSuccess(tableName, AsyncDDLType.TRUNCATE, timeout);
    }

    /**
     * Truncates with an explicit withSplit flag and waits on the TRUNCATE status.
     */
    public void truncateTable(final String tableName, final boolean withSplit, int timeout) throws LindormException {
        checkOpen();
        truncateTableAsync(tableName, withSplit);
        blockingAndWaitForSuccess(tableName, AsyncDDLType.TRUNCATE, timeout);
    }

    /**
     * Defaults withSplit to true.
     */
    public void truncateTableAsync(String table) throws LindormException {
        truncateTableAsync(table, true);
    }

    /**
     * Submits the truncate with systemOperationTimeout; the flag decides which server method is
     * called.
     */
    public void truncateTableAsync(final String table, final boolean withSplit) throws LindormException {
        checkOpen();
        try {
            if (StringUtils.isNullOrEmpty(table)) {
                throw new LindormException("Table name must not be null or emtpy.");
            }
            final String namespace = getNamespace();
            LServerCallable<Void> truncateTableCallable = new LServerCallable<Void>(
                    OperationContext.OperationType.TRUNCATE) {
                @Override
                public Void call() throws Exception {
                    // withSplit true uses the two-argument server call; false uses the
                    // three-argument call with the flag passed through.
                    if (withSplit) {
                        server.truncateTableAsync(namespace, Bytes.toBytes(table));
                    } else {
                        server.truncateTableAsync(namespace, Bytes.toBytes(table), withSplit);
                    }
                    return null;
                }
            };
            lconnection.getDDLRetryingCaller(systemOperationTimeout, doAsUser).withRetries(truncateTableCallable);
        } catch (Throwable t) {
            throw new LindormException(t);
        }
    }

    // add
    public void addFamily(final String tableName, final ColumnFamilyDescriptor col) throws LindormException {
        // Delegates with the unbounded Integer.MAX_VALUE timeout.
        addFamily(tableName, col, Integer.MAX_VALUE);
    }

    /**
     * Adds the family and waits for the table's ALTER status.
     */
    public void addFamily(final String tableName, final ColumnFamilyDescriptor col, int timeout)
                                                                                                throws LindormException {
        checkOpen();
        addFamilyAsync(tableName, col);
        blockingAndWaitForSuccess(tableName, AsyncDDLType.ALTER, timeout);
    }

    /**
     * The null check runs before checkOpen, so a null descriptor fails even on a closed service.
     */
    public void addFamilyAsync(String tableName, ColumnFamilyDescriptor col) throws LindormException {
        if (col == null) {
            throw new IllegalRequestException("There must be at least one ColumnFamilyDescriptor to add, but has none.");
        }

        checkOpen();
        try {
            // The current meta is fetched so that the whole updated meta, not just the new family,
            // can be sent back to the server.
            TableMeta meta = getTableMeta(tableName);

            // Index tables cannot gain families; the index name is reported in the error.
            if (meta.isIndex()) {
                throw new IllegalRequestException("Cannot add family to index table: " + meta.getIndexName());
            }
            // The default family name is reserved and cannot be added explicitly.
            if (SchemaUtils.isDefaultFamily(col.getName())) {
                throw new IllegalRequestException("Cannot add system family name:f");
            }

            // The new family is added to the family list obtained from the fetched meta before it
            // is validated and sent.
            meta.getFamilies().add(col);
            // Row TTL settings are rechecked against the extended family set before any request
            // leaves the client.
            RowTTLSchema.validateRowTTLSchema(meta);

            // call internal modify table async
            internalModifyTableAsync(meta, ModifySchemaOperation.MODIFY_TABLE_ATTRIBUTES);
        } catch (IOException e) {
            throw new LindormException(e);
        }
    }

    // add column
    public void addColumn(String tableName, ColumnSchema col) throws LindormException {
        // Delegates with the unbounded Integer.MAX_VALUE timeout.
        addColumn(tableName, col, Integer.MAX_VALUE);
    }

    /**
     * Delegates with the unbounded Integer.MAX_VALUE timeout.
     */
    public void addColumn(String tableName, List<ColumnSchema> columns) throws LindormException {
        addColumn(tableName, columns, Integer.MAX_VALUE);
    }

    /**
     * Adds one column and waits for the table's ALTER status.
     */
    public void addColumn(String tableName, ColumnSchema col, int timeout) throws LindormException {
        checkOpen();
        addColumnAsync(tableName, col);
        blockingAndWaitForSuccess(tableName, AsyncDDLType.ALTER, timeout);
    }

    /**
     * Adds the columns and waits for the table's ALTER status.
     */
    public void addColumn(String tableName, List<ColumnSchema> columns, int timeout) throws LindormException {
        checkOpen();
        addColumnAsync(tableName, columns);
        blockingAndWaitForSuccess(tableName, AsyncDDLType.ALTER, timeout);
    }

    /**
     * Wraps the single column in a one-element list so that both entry points share the same
     * validation and numbering.
     */
    public void addColumnAsync(String tableName, ColumnSchema col) throws LindormException {
        if (col == null) {
            throw new IllegalRequestException("New column schema must not be null.");
        }

        List<ColumnSchema> newSchema = CollectionUtils.<ColumnSchema> newArrayList(col);
        addColumnAsync(tableName, newSchema);
    }

    /**
     * Validates the new columns against a descriptor built from the current meta, then sends the
     * meta with the columns appended.
     */
    public void addColumnAsync(String tableName, List<ColumnSchema> columns) throws LindormException {
        if (columns == null || columns.isEmpty()) {
            throw new IllegalRequestException("There must be at least one ColumnSchema to add, but has none.");
        }

        checkOpen();
        try {
            TableMeta meta = getTableMeta(tableName);

            // Index tables cannot gain columns this way.
            if (meta.isIndex()) {
                throw new IllegalRequestException("Cannot add column to index table: " + meta.getIndexName());
            }

            // The descriptor is a working copy used only for validation; the request sent later is
            // built from the meta.
            LindormTableDescriptor desc = TableMeta.buildLindormTableDescriptor(meta);
            // Records whether the table currently lacks the default family, since columns without
            // a family would land there.
            boolean noDefaultFamily = !SchemaUtils.hasDefaultFamily(desc.getNonPkColumns()) ? true : false;
            for (ColumnSchema col : columns) {
                if (col == null) {
                    throw new IllegalRequestException("New column schema must not be null.");
                }

                // A null family name counts as the default family, so on a table without it such a
                // column is rejected, as is one naming the default family explicitly.
                byte[] familyName = col.getFamilyName();
                // noDefaultFamily means the original table has no default column family 'f'
                if (noDefaultFamily && (familyName == null || SchemaUtils.isDefaultFamily(familyName))) {
                    throw new IllegalDataException("Cannot add column to non-existed column family : default family.");
                }
                // Each column is added to the working descriptor so that validateColumnSchema sees
                // the whole new schema, including clashes between new columns.
                desc.addNonPkcolumn(col);
            }

            SchemaUtils.validateColumnSchema(desc);

            // New columns are numbered after the existing ones: with 5 columns present, two new
            // columns get positions 5 and 6.
            List<LColumn> allColumns = meta.getAllColumns();
            int position = allColumns.size();
            for (ColumnSchema col : columns) {
                allColumns.add(new LColumn(col, position++));
            }

            ModifySchemaOperation schemaOperation = ModifySchemaOperation.ADD_COLUMN;
            // SchemaUtils.needOpenRegion decides whether the variant that also opens regions is
            // sent instead of plain ADD_COLUMN.
            if (SchemaUtils.needOpenRegion(meta)) {
                schemaOperation = ModifySchemaOperation.ADD_COLUMN_OPEN_REGION;
            }
            // call internal modify table async
            internalModifyTableAsync(meta, schemaOperation);
        } catch (IOException e) {
            throw new LindormException(e);
        }
    }

    /**
     * Delegates with the unbounded Integer.MAX_VALUE timeout.
     */
    public void modifyTableAttributes(String tableName, List<LindormAttribute> attributes) throws LindormException {
        modifyTableAttributes(tableName, attributes, Integer.MAX_VALUE);
    }

    /**
     * Applies table attributes and waits for the table's ALTER status.
     */
    public void modifyTableAttributes(String tableName, List<LindormAttribute> attributes, int timeout)
                                                                                                       throws LindormException {
        checkOpen();

        modifyTableAttributesAsync(tableName, attributes);
        blockingAndWaitForSuccess(tableName, AsyncDDLType.ALTER, timeout);
    }

    public void modifyTableAttributesAsync(String tableName, List<LindormAttribute> attributes)
                                                                                               throws LindormException {
        checkOpen();

        // Passing -1 as the meta version makes internalModifyTableAttributeAsync fetch the table's
        // current version first.
        internalModifyTableAttributeAsync(tableName, attributes, null,
            ModifySchemaOperation.MODIFY_TABLE_ATTRIBUTES, -1);
    }

    /**
     * Delegates with the unbounded Integer.MAX_VALUE timeout.
     */
    public void modifyIndexAttributes(String indexName, String dataTableName, List<LindormAttribute> attributes)
                                                                                                                throws LindormException {
        modifyIndexAttributes(indexName, dataTableName, attributes, Integer.MAX_VALUE);
    }

    /**
     * Index attributes are sent against the index's own logical table name and its meta version,
     * both read from the data table's meta.
     */
    public void modifyIndexAttributes(String indexName, String dataTableName, List<LindormAttribute> attributes,
                                      int timeout) throws LindormException {
        checkOpen();

        String indexLogicalName;
        int indexMetaVersion;
        try {
            TableMeta dataTableMeta = getTableMeta(dataTableName);
            TableMeta oldIndexMeta = dataTableMeta.getIndexMeta(indexName);
            // A missing index is reported with both the index and data table names before any
            // modify request is sent.
            if (null == oldIndexMeta) {
                throw new IndexNotFoundException(indexName
                                                 + " on "
                                                 + dataTableName);
            }
            indexLogicalName = oldIndexMeta.getTableName();
            indexMetaVersion = oldIndexMeta.getMetaVersion();
        } catch (Throwable t) {
            throw new LindormException(t);
        }

        // The index meta version is passed through, so no extra meta fetch happens, and the wait
        // polls the index's logical name.
        internalModifyTableAttributeAsync(indexLogicalName, attributes, null,
            ModifySchemaOperation.MODIFY_INDEX_ATTRIBUTES, indexMetaVersion);
        blockingAndWaitForSuccess(indexLogicalName, AsyncDDLType.ALTER, timeout);
    }

    /**
     * Delegates with the unbounded Integer.MAX_VALUE timeout.
     */
    public void modifyFamilyAttributes(String tableName, List<LindormFamilyAttributes> attributes)
                                                                                                  throws LindormException {
        modifyFamilyAttributes(tableName, attributes, Integer.MAX_VALUE);
    }

    /**
     * Applies family attributes and waits for the table's ALTER status.
     */
    public void modifyFamilyAttributes(String tableName, List<LindormFamilyAttributes> attributes, int timeout)
                                                                                                               throws LindormException {
        checkOpen();
        modifyFamilyAttributesAsync(tableName, attributes);
        blockingAndWaitForSuccess(tableName, AsyncDDLType.ALTER, timeout);
    }

    public void modifyFamilyAttributesAsync(String tableName, List<LindormFamilyAttributes> attributes)
                                                                                                       throws LindormException {
        checkOpen();

        // Only family attributes are sent, so the table attribute list is null; -1 triggers a
        // fetch of the current meta version.
        internalModifyTableAttributeAsync(tableName, null, attributes,
            ModifySchemaOperation.MODIFY_TABLE_ATTRIBUTES, -1);
    }

    /**
     * Builds and sends an attribute-only modify request. The meta version is passed so the server
     * can tell which schema the change was made against.
     */
    private void internalModifyTableAttributeAsync(String tableName, List<LindormAttribute> tableAttributes,
                                                   List<LindormFamilyAttributes> familyAttributes,
                                                   ModifySchemaOperation operation, int metaVersion)
                                                                                                   throws LindormException {
        try {
            // A negative version means the caller did not supply one, so the current version is
            // read from the table meta.
            if (metaVersion < 0) {
                TableMeta meta = getTableMeta(tableName);
                metaVersion = meta.getMetaVersion();
            }
            // Duplicate attribute checks run on both lists; either list may be null depending on
            // the caller.
            LindormAttribute.checkDuplicateAttributes(tableAttributes);
            LindormFamilyAttributes.checkDuplicateAttributes(familyAttributes);

            final LModifyTableRequest request = new LModifyTableRequest(tableName, tableAttributes, familyAttributes);
            request.setMetaVersion(metaVersion);
            // The operation is sent as its enum ordinal, so the order of the ModifySchemaOperation
            // constants is part of the value the server receives.
            request.setOperation(operation.ordinal());
            request.validate();
            LOG.info("Start to modify table " + request.toString());

            LServerCallable<Void> modifyTableCallable = new LServerCallable<Void>(OperationContext.OperationType.MODIFY) {
                @Override
                public Void call() throws Exception {
                    // The namespace field is read when the call runs, not captured when the
                    // request is built.
                    server.modifyTableAsync(BasicDDLService.this.namespace, tableName, request);
                    return null;
                }
            };
            lconnection.getDDLRetryingCaller(systemOperationTimeout, doAsUser).withRetries(modifyTableCallable);
        } catch (Throwable t) {
            throw new LindormException(t);
        }
    }

    /**
     * Delegates with the unbounded Integer.MAX_VALUE timeout.
     */
    @Deprecated
    public void modifyTableAttributes(LindormTableDescriptor desc) throws LindormException {
        modifyTableAttributes(desc, Integer.MAX_VALUE);
    }

    /**
     * Applies the descriptor and waits for the table's ALTER status under its name.
     */
    @Deprecated
    public void modifyTableAttributes(LindormTableDescriptor desc, int timeout) throws LindormException {
        checkOpen();

        modifyTableAttributesAsync(desc);
        blockingAndWaitForSuccess(desc.getName(), AsyncDDLType.ALTER, timeout);
    }

    /**
     * Replaces the table's attributes from a full descriptor. The new meta is compared with the
     * stored one, and index-related TTL and max-version rules are checked before the whole meta is
     * sent.
     */
    @Deprecated
    public void modifyTableAttributesAsync(LindormTableDescriptor desc) throws LindormException {
        checkOpen();

        SchemaUtils.validateTableDescriptor(desc);
        // Descriptor validation and meta building run outside any try block, so their exceptions
        // reach the caller unwrapped.
        TableMeta meta = new TableMeta(getNamespace(), desc);

        TableMeta oldMeta = null;
        try {
            oldMeta = getTableMeta(desc.getName());
        } catch (IOException ioe) {
            throw new LindormException("Cannot get table meta :" + desc.getName());
        }

        // A table cannot switch between hash and range layout through an attribute change.
        if (oldMeta.getTableAttributes().isHashTable() != meta.getTableAttributes().isHashTable()) {
            throw new IllegalDataException("Hash table and range table property can not be changed!");
        }

        // In the old meta's column list, non-key columns of the default family get a null family
        // name; this runs only over the old meta, before its columns are resolved for the index
        // checks.
        List<LColumn> oldSchema = oldMeta.getAllColumns();
        for (LColumn col : oldSchema) {
            if (!col.isPrimaryKey() && SchemaUtils.isDefaultFamily(col.getFamilyName())) {
                col.setFamilyName(null);
            }
        }

        // Only tables with indexes are checked: the new TTL must be acceptable, and each data
        // column behind an index primary key must satisfy the max-version rule under the new meta.
        if (oldMeta.hasIndex()) {
            SchemaUtils.checkTTL(meta);

            for (TableMeta indexTable : oldMeta.getIndexMetas().values()) {
                for (LColumn pkColumn : indexTable.getPkColumns()) {
                    // Index key columns are mapped back to their data table columns through their
                    // data column key before the version check.
                    LColumn lColumn = oldMeta.resolveColumn(pkColumn.getDataColumnKey());
                    SchemaUtils.checkMaxVersion(lColumn, meta);
                }
            }
        }
        internalModifyTableAsync(meta, ModifySchemaOperation.MODIFY_TABLE_ATTRIBUTES);
    }

    @Deprecated
    public void modifyFamilyAttributes(String tableName, ColumnFamilyDescriptor descriptor) throws LindormException {
        modifyFamilyAttributes(tableName, descriptor, Integer.MAX_VALUE);
    }

    @Deprecated
    public void modifyFamilyAttributes(String tableName, ColumnFamilyDescriptor descriptor, int timeout)
                                                                                                        throws LindormException {
        // Replaces the family definition and waits for the table's ALTER status.
        checkOpen();

        modifyFamilyAttributesAsync(tableName, descriptor);
        blockingAndWaitForSuccess(tableName, AsyncDDLType.ALTER, timeout);
    }

    @Deprecated
    public void modifyFamilyAttributesAsync(String tableName, ColumnFamilyDescriptor descriptor)
                                                                                                    throws LindormException {
        // Swaps one family definition in the current descriptor and pushes the whole descriptor
        // through the deprecated table-attribute path.
        checkOpen();

        LindormTableDescriptor desc = describeTable(tableName);
        // The family must already exist; this path never creates one.
        if (!desc.hasFamily(descriptor.getName())) {
            throw new LindormException("Delete column family failure, Column family "
                                       + Bytes.toString(descriptor.getName()) + " not exist in table " + tableName);
        }

        // replace the existing column family with the new descriptor.
        desc.removeFamily(descriptor.getName());
        // The old family is removed first, so the new descriptor takes its place rather than being
        // added next to it.
        desc.addFamily(descriptor);
        modifyTableAttributesAsync(desc);
    }

    /**
     * Delegates with the unbounded Integer.MAX_VALUE timeout.
     */
    public void modifyTableConsistency(String tableName, TableAttributes.ConsistencyType target) throws LindormException {
        checkOpen();

        modifyTableConsistency(tableName, target, Integer.MAX_VALUE);
    }

    /**
     * Consistency changes have their own status type, so the wait polls ALTER_CONSISTENCY rather
     * than ALTER.
     */
    public void modifyTableConsistency(String tableName, TableAttributes.ConsistencyType target, int timeout)
                                                                                                             throws LindormException {
        checkOpen();

        modifyTableConsistencyAsync(tableName, target);
        blockingAndWaitForSuccess(tableName, AsyncDDLType.ALTER_CONSISTENCY, timeout);
    }

    public void modifyTableConsistencyAsync(String tableName, TableAttributes.ConsistencyType target)
                                                                                                      throws LindormException {
        checkOpen();

        // The change is sent as a single CONSISTENCY table attribute whose value is the target's
        // string form.
        internalModifyTableAttributeAsync(tableName,
            Collections.singletonList(new LindormAttribute("CONSISTENCY", target.toString())), null,
            ModifySchemaOperation.MODIFY_TABLE_CONSISTENCY, -1);
    }

    /**
     * Query create table operation's status.
     *
     * @param tableName
     * @return              Whether the create operation has finished.
     * @throws LindormException
     */
    public boolean isCreateSuccess(String tableName) throws LindormException {
        // A first value of zero means no data centre still reports the CREATE as undone.
        Pair<Integer, Integer> pair = this.getOperationStatus(tableName, AsyncDDLType.CREATE);
        return pair.getFirst() == 0 ? true : false;
    }

    /**
     * Query create index operation's status.
     *
     * @param tableName
     * @return              Whether the create operation has finished.
     * @throws LindormException
     */
    public boolean isCreateIndexSuccess(String indexName, String tableName) throws LindormException {
        // Index creation is tracked as an ALTER of the data table, so this reports on any pending
        // ALTER of that table, not only the named index.
        Pair<Integer, Integer> pair = this.getOperationStatus(tableName, AsyncDDLType.ALTER);
        return pair.getFirst() == 0 ? true : false;
    }

    public boolean isDeleteIndexSuccess(String indexName, String tableName) throws LindormException {
        // Index deletion shares the data table's ALTER status with every other alter of that
        // table.
        Pair<Integer, Integer> pair = this.getOperationStatus(tableName, AsyncDDLType.ALTER);
        return pair.getFirst() == 0 ? true : false;
    }

    public boolean isTruncateSuccess(String tableName) throws LindormException {
        // Reads the TRUNCATE status; zero undone data centres means done.
        Pair<Integer, Integer> pair = this.getOperationStatus(tableName, AsyncDDLType.TRUNCATE);
        return pair.getFirst() == 0 ? true : false;
    }

    public boolean isOnlineSuccess(String tableName) throws LindormException {
        // Reads the ONLINE status; zero undone data centres means done.
        Pair<Integer, Integer> pair = this.getOperationStatus(tableName, AsyncDDLType.ONLINE);
        return pair.getFirst() == 0 ? true : false;
    }

    public boolean isOfflineSuccess(String tableName) throws LindormException {
        // Reads the OFFLINE status; zero undone data centres means done.
        Pair<Integer, Integer> pair = this.getOperationStatus(tableName, AsyncDDLType.OFFLINE);
        return pair.getFirst() == 0 ? true : false;
    }

    public boolean isModifySuccess(String tableName) throws LindormException {
        // Reads the table's ALTER status, which covers column, family, attribute and index changes
        // alike.
        Pair<Integer, Integer> pair = this.getOperationStatus(tableName, AsyncDDLType.ALTER);
        return pair.getFirst() == 0 ? true : false;
    }

    public boolean isModifyConsistencySuccess(String tableName) throws LindormException {
        // Reads the separate ALTER_CONSISTENCY status used by modifyTableConsistency.
        Pair<Integer, Integer> pair = this.getOperationStatus(tableName, AsyncDDLType.ALTER_CONSISTENCY);
        return pair.getFirst() == 0 ? true : false;
    }

    /**
     * Asks the server for the table's offline flag in the current namespace under
     * systemOperationTimeout.
     */
    public boolean isTableOffline(final String tableName) throws LindormException {
        checkOpen();

        try {
            if (tableName == null || tableName.isEmpty()) {
                throw new LindormException("Table name must be null or emtpy.");
            }

            final String namespace = getNamespace();
            LServerCallable<Boolean> callable = new LServerCallable<Boolean>(OperationContext.OperationType.CHECKSTATE) {
                @Override
                public Boolean call() throws Exception {
                    return server.isTableOffline(namespace, tableName);
                }
            };
            return lconnection.getDDLRetryingCaller(systemOperationTimeout, doAsUser).withRetries(callable);
        } catch (Throwable t) {
            throw new LindormException(t);
        }
    }

    /**
     * Asks the server for the table's online flag in the current namespace under
     * systemOperationTimeout.
     */
    public boolean isTableOnline(final String tableName) throws LindormException {
        checkOpen();

        try {
            if (tableName == null || tableName.isEmpty()) {
                throw new LindormException("Table name must be null or emtpy.");
            }

            final String namespace = getNamespace();
            LServerCallable<Boolean> callable = new LServerCallable<Boolean>(OperationContext.OperationType.CHECKSTATE) {
                @Override
                public Boolean call() throws Exception {
                    return server.isTableOnline(namespace, tableName);
                }
            };
            return lconnection.getDDLRetryingCaller(systemOperationTimeout, doAsUser).withRetries(callable);
        } catch (Throwable t) {
            throw new LindormException(t);
        }
    }

    /**
     * Fetches the table's state from the server; a null or empty name is rejected before any call.
     */
    public TableState getTableState(final String tableName) throws LindormException {
        checkOpen();

        try {
            if (tableName == null || tableName.isEmpty()) {
                throw new LindormException("Table name must be null or emtpy.");
            }

            final String namespace = getNamespace();
            LServerCallable<TableState> callable = new LServerCallable<TableState>(
                    OperationContext.OperationType.CHECKSTATE) {
                @Override
                public TableState call() throws Exception {
                    return server.getTableState(namespace, tableName);
                }
            };
            return lconnection.getDDLRetryingCaller(systemOperationTimeout, doAsUser).withRetries(callable);
        } catch (Throwable t) {
            throw new LindormException(t);
        }
    }

    /**
     * Query operation's status.
     *
     * @param table
     * @param type
     * @return              Undone and total idc counts of the operation.
     * @throws LindormException
     */
    private Pair<Integer, Integer> getOperationStatus(final String table, final AsyncDDLType type)
                                                                                                  throws LindormException {
        // Every blocking wait and every is...Success check ends here. The first value of the
        // returned pair counts undone data centres and the second the total, so (0, 2) means
        // finished everywhere.
        checkOpen();

        try {
            if (table == null || table.isEmpty()) {
                throw new LindormException("Table name must be null or emtpy.");
            }

            final String namespace = getNamespace();
            LServerCallable<Pair<Integer, Integer>> getOperationStatusCallable = new LServerCallable<Pair<Integer, Integer>>(
                    OperationContext.OperationType.CHECKSTATE) {
                @Override
                public Pair<Integer, Integer> call() throws Exception {
                    // The table name is sent as bytes together with the operation type being
                    // tracked.
                    return server.getOperationStatus(namespace, Bytes.toBytes(table), type);
                }
            };
            return lconnection.getDDLRetryingCaller(systemOperationTimeout, doAsUser).withRetries(
                getOperationStatusCallable);
        } catch (Throwable t) {
            throw new LindormException(t);
        }
    }

    // describe table or index
    public LindormTableDescriptor describeTable(String table) throws LindormException {
        // Fetches the meta from the server and converts it into the public descriptor form.
        checkOpen();

        try {
            TableMeta meta = getTableMeta(table);
            return TableMeta.buildLindormTableDescriptor(meta);
        } catch (Throwable t) {
            throw new LindormException(t);
        }
    }

    /**
     * Reads only the connection's meta cache without a server call, so it returns null when the
     * table has not been cached.
     */
    public LindormTableDescriptor describeTableFromCache(String tableName) {
        TableMeta meta = getTableMetaFromCache(tableName);
        if (meta == null) {
            return null;
        }
        return TableMeta.buildLindormTableDescriptor(meta);
    }

    @Deprecated
    public void modifyIndexAttributes(LindormIndexDescriptor desc) throws LindormException {
        // Delegates with the unbounded Integer.MAX_VALUE timeout.
        checkOpen();

        modifyIndexAttributes(desc, Integer.MAX_VALUE);
    }

    @Deprecated
    public void modifyIndexAttributes(LindormIndexDescriptor desc, int timeout) throws LindormException {
        // Validation runs outside the try block, so its exceptions reach the caller unwrapped.
        checkOpen();
        SchemaUtils.validateIndexTableDescriptor(desc);
        String dataTable = desc.getDataTableName();
        String indexName = desc.getIndexName();
        try {
            LindormIndexDescriptor lid = null;
            TableMeta dataTableMeta = getTableMeta(dataTable);
            TableMeta oldIndexMeta = dataTableMeta.getIndexMeta(indexName);
            if (null == oldIndexMeta) {
                throw new IndexNotFoundException(indexName);
            }
            // Starts from the stored index definition and copies in only the caller's family and
            // table attributes, so other fields of the caller's descriptor are ignored.
            lid = TableMeta.buildLindormIndexDescriptor(oldIndexMeta);
            lid.setFamilyAttributes(desc.getFamilyAttributes());
            lid.setTableAttributes(desc.getTableAttributes());
            // The new index meta is tied to the data table meta and keeps the index's logical
            // table name, which is also the name the wait polls.
            TableMeta indexTableMeta = new TableMeta(getNamespace(), oldIndexMeta.getTableName(), lid, dataTableMeta);
            internalModifyTableAsync(indexTableMeta, ModifySchemaOperation.MODIFY_INDEX_ATTRIBUTES);
            blockingAndWaitForSuccess(oldIndexMeta.getTableName(), AsyncDDLType.ALTER, timeout);
        } catch (Throwable t) {
            throw new LindormException(t);
        }
    }

    /**
     * Index metas are reached through their data table's meta; an unknown index raises
     * IndexNotFoundException.
     */
    private TableMeta getIndexTableMeta(String index, String table) throws IOException {
        TableMeta dataTableMeta = getTableMeta(table);
        TableMeta indexTableMeta = dataTableMeta.getIndexMeta(index);
        if (indexTableMeta == null) {
            throw new IndexNotFoundException(index);
        }
        return indexTableMeta;
    }

    /**
     * Converts the stored index meta into the public index descriptor form.
     */
    public LindormIndexDescriptor describeIndex(String index, String table) throws LindormException {
        checkOpen();

        try {
            TableMeta indexTableMeta = getIndexTableMeta(index, table);
            return TableMeta.buildLindormIndexDescriptor(indexTableMeta);
        } catch (Throwable t) {
            throw new LindormException(t);
        }
    }

    /**
     * Uses the namespace field directly, so a missing namespace is passed to the cache instead of
     * raising the usual error; describeTableFromCache treats a null result as not cached.
     */
    public TableMeta getTableMetaFromCache(String tableName) {
        return getLConnection().getTableMetaCache().getTable(namespace, tableName);
    }

    /**
     * Server lookup of the full table meta used by most schema changes here; it runs under
     * ddlOperationTimeout with the name sent as bytes.
     */
    public TableMeta getTableMeta(final String tableName) throws IOException {
        if (tableName == null || tableName.isEmpty()) {
            throw new LindormException("Table name must be null or emtpy.");
        }

        final String namespace = getNamespace();
        LServerCallable<TableMeta> getTableDescriptorCallable = new LServerCallable<TableMeta>(
                OperationContext.OperationType.DESCRIBE) {
            @Override
            public TableMeta call() throws Exception {
                return server.getTableMeta(namespace, Bytes.toBytes(tableName));
            }
        };
        return lconnection.getDDLRetryingCaller(ddlOperationTimeout, doAsUser).withRetries(getTableDescriptorCallable);
    }

    /**
     * Sent with withoutRetries, so a failed permission change is reported after a single attempt.
     * The namespace is read inside the call.
     */
    public void alterReadPermission(final String tableName, final boolean enabled) throws LindormException {
        LServerCallable<Void> alterReadOperation = new LServerCallable<Void>(OperationContext.OperationType.PERMISSION) {
            @Override
            public Void call() throws Exception {
                server.alterReadPermission(BasicDDLService.this.getNamespace(), Bytes.toBytes(tableName), enabled, true);
                return null;
            }
        };

        try {
            lconnection.getDDLRetryingCaller(ddlOperationTimeout, doAsUser).withoutRetries(alterReadOperation);
        } catch (Throwable t) {
            throw new LindormException(t);
        }
    }

    /**
     * Like alterReadPermission: a single attempt, with the namespace read inside the call.
     */
    public void alterWritePermission(final String tableName, final boolean enabled) throws LindormException {
        LServerCallable<Void> alterWriteOperation = new LServerCallable<Void>(
                OperationContext.OperationType.PERMISSION) {
            @Override
            public Void call() throws Exception {
                server.alterWritePermission(BasicDDLService.this.getNamespace(), Bytes.toBytes(tableName), enabled,
                    true);
                return null;
            }
        };
        try {
            lconnection.getDDLRetryingCaller(ddlOperationTimeout, doAsUser).withoutRetries(alterWriteOperation);
        } catch (Throwable t) {
            throw new LindormException(t);
        }
    }

    /**
     * Disables writes and forces a sync; offlineTableAsync runs this before the disable request
     * unless skipSync is set. Unlike the permission calls it is retried.
     */
    private void disableWritingAndSync(final String tableName) throws LindormException {
        checkOpen();

        LServerCallable<Void> disableAndSyncCallable = new LServerCallable<Void>(
                OperationContext.OperationType.PERMISSION) {
            @Override
            public Void call() throws Exception {
                server.disableWritePermissionAndForceSync(BasicDDLService.this.getNamespace(), Bytes.toBytes(tableName));
                return null;
            }
        };
        try {
            lconnection.getDDLRetryingCaller(ddlOperationTimeout, doAsUser).withRetries(disableAndSyncCallable);
        } catch (Throwable t) {
            throw new LindormException(t);
        }
    }

    /**
     * Sends a full TableMeta with the operation as its enum ordinal, so the server receives the
     * complete new schema rather than a difference.
     */
    protected void internalModifyTableAsync(final TableMeta tableMeta, final ModifySchemaOperation operation)
                                                                                                             throws LindormException {
        LOG.info("Start to modify table, new table meta " + tableMeta);
        LServerCallable<Void> modifyTableCallable = new LServerCallable<Void>(OperationContext.OperationType.MODIFY) {
            @Override
            public Void call() throws Exception {
                server.modifyTableAsync(tableMeta, operation.ordinal());
                return null;
            }
        };
        try {
            lconnection.getDDLRetryingCaller(systemOperationTimeout, doAsUser).withRetries(modifyTableCallable);
        } catch (Throwable t) {
            throw new LindormException(t);
        }
    }

    /**
     * Alter the index state to the given state and wait for the operation to finish.
     *
     * @param indexName
     * @param tableName
     * @param indexState
     * @throws LindormException
     */
    public void alterIndexState(String indexName, String tableName, IndexState indexState) throws LindormException {
        // Changes the index state and waits without limit for the data table's ALTER status.
        checkOpen();

        alterIndexStateAsync(indexName, tableName, indexState);
        blockingAndWaitForSuccess(tableName, AsyncDDLType.ALTER, Integer.MAX_VALUE);
    }

    /**
     * Names are checked before the namespace is read; both are sent as bytes with the target
     * state.
     */
    public void alterIndexStateAsync(final String indexName, final String tableName, final IndexState indexState)
                                                                                                                 throws LindormException {
        checkOpen();

        try {
            if (indexName == null || indexName.isEmpty()) {
                throw new LindormException("Index name must not be null or empty.");
            }
            if (tableName == null || tableName.isEmpty()) {
                throw new LindormException("Data table name must not be null or empty.");
            }
            final String namespace = getNamespace();
            LServerCallable<Void> alterIndexCallable = new LServerCallable<Void>(OperationContext.OperationType.MODIFY) {
                @Override
                public Void call() throws Exception {
                    server.alterIndexState(namespace, Bytes.toBytes(indexName), Bytes.toBytes(tableName), indexState);
                    return null;
                }
            };
            lconnection.getDDLRetryingCaller(ddlOperationTimeout, doAsUser).withRetries(alterIndexCallable);
        } catch (Throwable t) {
            throw new LindormException(t);
        }
    }

    /**
     * Get the index state
     *
     * @param indexName
     * @param tableName
     * @throws LindormException
     */
    public IndexState getIndexState(final String indexName, final String tableName) throws LindormException {
        // The name checks and namespace lookup sit outside the try block, so those errors are
        // thrown directly rather than wrapped.
        checkOpen();

        if (tableName == null || tableName.isEmpty()) {
            throw new LindormException("Table name must be null or emtpy.");
        }
        if (indexName == null || indexName.isEmpty()) {
            throw new LindormException("Index name must be null or emtpy.");
        }

        final String namespace = getNamespace();
        try {
            LServerCallable<IndexState> indexState = new LServerCallable<IndexState>(
                    OperationContext.OperationType.DESCRIBE) {
                @Override
                public IndexState call() throws Exception {
                    return server.getIndexState(namespace, tableName, indexName);
                }
            };
            return lconnection.getDDLRetryingCaller(ddlOperationTimeout, doAsUser).withRetries(indexState);
        } catch (Throwable t) {
            // On a server without the getIndexState method, the state is read from the index meta
            // stored under the data table instead.
            if (t.getMessage() != null && t.getMessage().contains("NoSuchMethodException")) {
                try {
                    TableMeta indexTableMeta = getIndexTableMeta(indexName, tableName);
                    return indexTableMeta.getIndexState();
                } catch (IndexNotFoundException infe) {
                    // A missing index is wrapped on its own so that its cause stays an
                    // IndexNotFoundException.
                    throw new LindormException(infe);
                } catch (Throwable tt) {
                    throw new LindormException("Catch NoSuchMethodException getIndexState()", tt);
                }
            }
            throw new LindormException(t);
        }
    }

    /**
     * Adds columns to an index and waits without limit for the data table's ALTER status. The wait
     * sits outside the try block, so its exceptions are not rewrapped.
     */
    public void addIndexColumns(final String dataTableName, final String indexName, final List<ColumnKey> columns)
                                                                                                                  throws LindormException {
        checkOpen();

        try {
            LServerCallable<Void> addIndexedColumnCallable = new LServerCallable<Void>(
                    OperationContext.OperationType.MODIFY) {
                @Override
                public Void call() throws Exception {
                    server.addIndexColumns(BasicDDLService.this.namespace, dataTableName, indexName, columns);
                    return null;
                }
            };
            lconnection.getDDLRetryingCaller(ddlOperationTimeout, doAsUser).withRetries(addIndexedColumnCallable);
        } catch (Throwable t) {
            throw new LindormException(t);
        }
        blockingAndWaitForSuccess(dataTableName, AsyncDDLType.ALTER, Integer.MAX_VALUE);
    }

    /**
     * Removes columns from an index; the wait also sits outside the try block and runs without
     * limit.
     */
    public void deleteIndexColumns(final String dataTableName, final String indexName, final List<ColumnKey> columns)
                                                                                                                      throws LindormException {
        checkOpen();

        try {
            LServerCallable<Void> addIndexedColumnCallable = new LServerCallable<Void>(
                    OperationContext.OperationType.MODIFY) {
                @Override
                public Void call() throws Exception {
                    server.deleteIndexColumns(BasicDDLService.this.namespace, dataTableName, indexName, columns);
                    return null;
                }
            };
            lconnection.getDDLRetryingCaller(ddlOperationTimeout, doAsUser).withRetries(addIndexedColumnCallable);
        } catch (Throwable t) {
            throw new LindormException(t);
        }
        blockingAndWaitForSuccess(dataTableName, AsyncDDLType.ALTER, Integer.MAX_VALUE);
    }

    /**
     * Polls the operation status until no data centre reports it undone. It fails on the deadline,
     * on interruption, or when the retry budget runs out. Errors from the status call are logged
     * and retried, not thrown.
     */
    protected void blockingAndWaitForSuccess(String tableName, AsyncDDLType type, int blockTimeInSecond)
                                                                                                       throws LindormException {
        long startTime = System.currentTimeMillis();
        // Integer.MAX_VALUE is kept as a millisecond count, about 24.8 days; any other value is
        // treated as seconds, so 30 becomes 30000 ms.
        long blockTimeInMs = blockTimeInSecond;
        if (blockTimeInSecond != Integer.MAX_VALUE) {
            blockTimeInMs = (long) blockTimeInSecond * millisInSeconds;
        }

        // The attempt budget is the larger of maxRetryDDL and the number of pauses that fit in the
        // window: 30000 ms with a 1000 ms pause gives at least 30 attempts. A zero pause falls
        // back to maxRetryDDL alone.
        long retries = Math.max(maxRetryDDL, ddlPause == 0 ? 0 : (blockTimeInMs / ddlPause));

        long deadline = startTime + blockTimeInMs;

        for (int i = 0; i < retries; i++) {
            long remaining = deadline - System.currentTimeMillis();
            // The deadline is checked at the start of each attempt, so an operation that has
            // finished is only noticed if its status is read before time runs out.
            if (remaining <= 0) {
                throw new LindormException("Timed out when waiting for table: " + tableName
                                           + " to finish operation: " + type);
            }

            try {
                long sleepTime = ddlPause;
                // After the first 61 attempts each pause grows tenfold, which reduces polling
                // during long operations.
                if (i > 60) {
                    sleepTime = ddlPause * 10;
                }
                // The pause never runs past the deadline, so the last status check happens close
                // to the timeout.
                sleepTime = sleepTime < remaining ? sleepTime : remaining;

                Thread.sleep(sleepTime);

                // Status is read only after sleeping, so even an operation that is already done
                // costs one pause.
                Pair<Integer, Integer> status = getOperationStatus(tableName, type);
                if (status.getFirst() == 0) {
                    return;
                } else {
                    LOG.info("Progess of operation for : " + type + " " + tableName + ", undone idcs : "
                             + status.getFirst() + " total idcs : " + status.getSecond());
                }
            } catch (LindormException e) {
                // A failed status call uses up one attempt but does not end the wait.
                LOG.warn("failed to get table status for " + tableName + ", operation type: " + type + ", Retry count : "
                         + i, e);
            } catch (InterruptedException e) {
                // Interruption ends the wait at once with a LindormException carrying the
                // InterruptedException as its cause.
                throw new LindormException("Interrupt while waiting for " + tableName + " ddl operation to finish ", e);
            }
        }
        // Reached when every attempt saw undone data centres or failed status calls before the
        // deadline; the message reports the time actually spent in milliseconds.
        throw new LindormException("Retry exhausted for table operation " + tableName + " Max wait time : "
                                   + (System.currentTimeMillis() - startTime));
    }

    /**
     * Returns element zero, so the descriptor must have at least one primary key column.
     */
    protected PrimaryKeySchema getFirstPkSchema(LindormTableDescriptor descriptor) {
        return descriptor.getPkColumns().get(0);
    }

    /**
     * Delegates with the unbounded Integer.MAX_VALUE timeout.
     */
    public void addSearchIndexColumn(String dataTableName, final String indexName, ColumnKey column)
                                                                                                    throws LindormException {
        addSearchIndexColumn(dataTableName, indexName, column, Integer.MAX_VALUE);
    }

    private void addSearchIndexColumn(String dataTableName, final String indexName, ColumnKey column, int timeout)
                                                                                                                   throws LindormException {
        // A single column is wrapped in a one-element list, and completion is tracked as an ALTER
        // of the data table.
        addSearchIndexColumnsAsync(dataTableName, indexName, Collections.singletonList(column));
        blockingAndWaitForSuccess(dataTableName, AsyncDDLType.ALTER, timeout);
    }

    public void addSearchIndexColumns(String dataTableName, final String indexName, final List<ColumnKey> columns)
                                                                                                                  throws LindormException {
        // Delegates with the unbounded Integer.MAX_VALUE timeout.
        addSearchIndexColumns(dataTableName, indexName, columns, Integer.MAX_VALUE);
    }

    private void addSearchIndexColumns(String dataTableName, final String indexName, final List<ColumnKey> columns,
                                       int timeout) throws LindormException {
        // Submits the added columns and waits for the data table's ALTER status.
        addSearchIndexColumnsAsync(dataTableName, indexName, columns);
        blockingAndWaitForSuccess(dataTableName, AsyncDDLType.ALTER, timeout);
    }

    private void addSearchIndexColumnsAsync(final String dataTableName, final String indexName,
                                            final List<ColumnKey> columns) throws LindormException {
        // Names must be non-empty and the list non-null; an empty list still reaches the server.
        checkOpen();

        if (StringUtils.isNullOrEmpty(dataTableName)) {
            throw new IllegalRequestException("DataTable must be specified.");
        }
        if (StringUtils.isNullOrEmpty(indexName)) {
            throw new IllegalRequestException("Index must be specified.");
        }
        if (columns == null) {
            throw new IllegalRequestException("The columns to be added are null.");
        }

        try {
            LServerCallable<Void> addIndexedColumnCallable = new LServerCallable<Void>(
                    OperationContext.OperationType.MODIFY) {
                @Override
                public Void call() throws Exception {
                    server.addSearchIndexColumns(BasicDDLService.this.namespace, dataTableName, indexName, columns);
                    return null;
                }
            };
            lconnection.getDDLRetryingCaller(ddlOperationTimeout, doAsUser).withRetries(addIndexedColumnCallable);
        } catch (Throwable t) {
            throw new LindormException(t);
        }
    }

    public void removeSearchIndexColumn(String dataTableName, final String indexName, ColumnKey column)
                                                                                                       throws LindormException {
        // Delegates with the unbounded Integer.MAX_VALUE timeout.
        removeSearchIndexColumn(dataTableName, indexName, column, Integer.MAX_VALUE);
    }

    private void removeSearchIndexColumn(String dataTableName, final String indexName, ColumnKey column, int timeout)
                                                                                                                      throws LindormException {
        // A single column is wrapped in a one-element list, and the wait polls the data table's
        // ALTER status.
        removeSearchIndexColumnsAsync(dataTableName, indexName, Collections.singletonList(column));
        blockingAndWaitForSuccess(dataTableName, AsyncDDLType.ALTER, timeout);
    }

    public void removeSearchIndexColumns(String dataTableName, final String indexName, final List<ColumnKey> columns)
                                                                                                                      throws LindormException {
        // Delegates with the unbounded Integer.MAX_VALUE timeout.
        removeSearchIndexColumns(dataTableName, indexName, columns, Integer.MAX_VALUE);
    }

    private void removeSearchIndexColumns(String dataTableName, final String indexName, final List<ColumnKey> columns,
                                          int timeout) throws LindormException {
        // Submits the removal and waits for the data table's ALTER status.
        removeSearchIndexColumnsAsync(dataTableName, indexName, columns);
        blockingAndWaitForSuccess(dataTableName, AsyncDDLType.ALTER, timeout);
    }

    private void removeSearchIndexColumnsAsync(final String dataTableName, final String indexName,
                                               final List<ColumnKey> columns) throws LindormException {
        // Same argument checks as the add path; an empty column list is passed through.
        checkOpen();

        if (StringUtils.isNullOrEmpty(dataTableName)) {
            throw new IllegalRequestException("DataTable must be specified.");
        }
        if (StringUtils.isNullOrEmpty(indexName)) {
            throw new IllegalRequestException("Index must be specified.");
        }
        if (columns == null) {
            throw new IllegalRequestException("The columns to be removed are null.");
        }

        try {
            LServerCallable<Void> removeIndexedColumnCallable = new LServerCallable<Void>(
                    OperationContext.OperationType.MODIFY) {
                @Override
                public Void call() throws Exception {
                    server.removeSearchIndexColumns(BasicDDLService.this.namespace, dataTableName, indexName, columns);
                    return null;
                }
            };
            lconnection.getDDLRetryingCaller(ddlOperationTimeout, doAsUser).withRetries(removeIndexedColumnCallable);
        } catch (Throwable t) {
            throw new LindormException(t);
        }
    }

    /**
     * getNamespace is called only to fail fast when it is unset; the call itself reads the
     * namespace field. The server returns the index information as a string.
     */
    public String describeIndexInfo(final String tableName, final String indexName) throws LindormException {
        checkOpen();
        try {
            this.getNamespace();
            LServerCallable<String> indexInfoCallable = new LServerCallable<String>(
                    OperationContext.OperationType.DESCRIBE) {
                @Override
                public String call() throws Exception {
                    return server.describeIndexInfo(BasicDDLService.this.namespace, tableName, indexName);
                }
            };
            return lconnection.getDDLRetryingCaller(ddlOperationTimeout, doAsUser).withRetries(indexInfoCallable);
        } catch (Throwable t) {
            throw new LindormException(t);
        }

    }

    /**
     * Fails fast on a missing namespace or an empty table name, then asks the server for the
     * table's indexes under ddlOperationTimeout.
     */
    public IndexList listIndexes(final String tableName) throws LindormException {
        checkOpen();
        try {
            this.getNamespace();
            if (StringUtils.isNullOrEmpty(tableName)) {
                throw new IllegalRequestException("Table name is illegal:" + tableName);
            }
            LServerCallable<IndexList> listIndexCallable = new LServerCallable<IndexList>(
                    OperationContext.OperationType.DESCRIBE) {
                @Override
                public IndexList call() throws Exception {
                    return server.listIndexes(BasicDDLService.this.namespace, tableName);
                }
            };
            return lconnection.getDDLRetryingCaller(ddlOperationTimeout, doAsUser).withRetries(listIndexCallable);
        } catch (Throwable t) {
            throw new LindormException(t);
        }
    }
}
