package com.alibaba.lindorm.client;

import com.alibaba.lindorm.client.core.meta.TableAttributes;
import com.alibaba.lindorm.client.core.meta.TableCategory;
import com.alibaba.lindorm.client.core.meta.TableMeta;
import com.alibaba.lindorm.client.core.meta.TableMetaChangeEventHandler;
import com.alibaba.lindorm.client.core.meta.TableState;
import com.alibaba.lindorm.client.core.tableservice.index.IndexList;
import com.alibaba.lindorm.client.dml.Accumulate;
import com.alibaba.lindorm.client.dml.Aggregate;
import com.alibaba.lindorm.client.dml.Append;
import com.alibaba.lindorm.client.dml.ColumnKey;
import com.alibaba.lindorm.client.dml.Delete;
import com.alibaba.lindorm.client.dml.Increase;
import com.alibaba.lindorm.client.dml.Select;
import com.alibaba.lindorm.client.dml.Upsert;
import com.alibaba.lindorm.client.exception.LindormException;
import com.alibaba.lindorm.client.schema.ColumnFamilyDescriptor;
import com.alibaba.lindorm.client.schema.ColumnSchema;
import com.alibaba.lindorm.client.schema.CreateTableLikeOptions;
import com.alibaba.lindorm.client.schema.DataType;
import com.alibaba.lindorm.client.schema.IndexState;
import com.alibaba.lindorm.client.schema.LindormAttribute;
import com.alibaba.lindorm.client.schema.LindormFamilyAttributes;
import com.alibaba.lindorm.client.schema.LindormIndexDescriptor;
import com.alibaba.lindorm.client.schema.LindormSearchIndexDescriptor;
import com.alibaba.lindorm.client.schema.LindormTableDescriptor;

import java.io.Closeable;
import java.io.IOException;
import java.util.List;

/**
 * The {@code TableService} is manage table of LindormTable
 */
public interface TableService extends Closeable {

    String getNamespace() throws LindormException;

    /**
     * Unlike getNamespace, this declares no checked exception, so it cannot report failure through
     * LindormException.
     */
    void useNamespace(String namespace);

    /**
     * set operation timeout
     */
    void setOperationTimeout(int operationTimeout);

    /**
     * Return select object to query data in speific table
     * The {@code select} object can be reused
     *
     * @return select object to execute query operation
     * @throws LindormException if the table state is offline.
     */
    Select select() throws LindormException;

    /**
     * Return upsert object to upsert data to specific table
     * The {@code upsert} object can be reused
     *
     * @return upsert object to execute upsert operation
     * @throws LindormException if the table state is offline
     */
    Upsert upsert() throws LindormException;

    /**
     * Return delete object to delete data in speifc table
     * The {@code delete} object can be reused
     *
     * @return delete object to execute delete operation
     * @throws LindormException if the table state is offline
     */
    Delete delete() throws LindormException;

    /**
     * Return increase object to do "ADD" operation in specific table
     * The {@code increase} object can be reused
     *
     * @return increase object to execute increase operation
     * @throws LindormException if the table state is offline
     */
    Increase increase() throws LindormException;

    /**
     * Return append object to do column append op
     */
    Append append() throws LindormException;

    /**
     * Return aggregate object to do region level aggregation
     */
    Aggregate aggregate() throws LindormException;

    /**
     * Return accumulate object to do accumulate operation
     */
    Accumulate accumulate() throws LindormException;

    /**
     * List all tables
     *
     * @return string list of table name
     */
    List<String> listTables() throws LindormException;

    /**
     * This overload takes a TableCategory, while the no-argument form takes none.
     */
    List<String> listTables(TableCategory tableCategory) throws LindormException;

    /**
     * Create table with descriptor
     * NOTE: the row key which was hashed as the region start and end
     *
     * @param tableDescriptor the table descriptor
     * @throws LindormException if created failed
     */
    void createTable(LindormTableDescriptor tableDescriptor) throws LindormException;

    /**
     * Create table with descriptor
     * NOTE: the row key which was hashed as the region start and end
     *
     * @param tableDescriptor the table descriptor
     * @throws LindormException if created failed
     */
    void createTable(LindormTableDescriptor tableDescriptor, int timeout) throws LindormException;

    /**
     * Create table with descriptor
     * NOTE: the row key which was hashed as the region start and end
     *
     * @param tableDescriptor the table descriptor
     * @throws LindormException if created failed
     */
    void createTable(LindormTableDescriptor tableDescriptor, int numRegions, int timeout)
            throws LindormException;

    /**
     * Create table with descriptor and {@code numRegions} region
     * NOTE: the table start and end was hashed
     *
     * @param tableDescriptor the table descriptor
     * @param startKey        the hased start row key
     * @param endKey          the hased end row key
     * @param numRegions      the number of regions that the table will be create
     */
    void createTable(LindormTableDescriptor tableDescriptor, byte[] startKey, byte[] endKey,
                     int numRegions) throws LindormException;

    /**
     * Create table with descriptor and {@code numRegions} region
     * NOTE: the table start and end was hashed
     *
     * @param tableDescriptor the table descriptor
     * @param startKey        the hased start row key
     * @param endKey          the hased end row key
     * @param numRegions      the number of regions that the table will be create
     * @param timeout         wait for timeout to check created
     */
    void createTable(LindormTableDescriptor tableDescriptor, byte[] startKey, byte[] endKey,
                     int numRegions, int timeout) throws LindormException;

    /**
     * This overload takes start and end keys as Object rather than byte[].
     */
    void createTable(LindormTableDescriptor tableDescriptor, Object startKey, Object endKey, int numRegions)
            throws LindormException;

    /**
     * This is the Object-keyed form with an added timeout argument.
     */
    void createTable(LindormTableDescriptor tableDescriptor, Object startKey, Object endKey, int numRegions,
                     int timeout) throws LindormException;

    /**
     * Create table with descriptor and supply splits
     *
     * @param tableDescriptor the table descriptor
     * @param splitKeys       the user specific region split
     */
    void createTable(LindormTableDescriptor tableDescriptor, List<Object> splitKeys)
            throws LindormException;

    /**
     * Create table with descriptor and supply splits
     *
     * @param tableDescriptor the table descriptor
     * @param splitKeys       the user specific region split
     * @param timeout         wait for timeout to check created
     */
    void createTable(LindormTableDescriptor tableDescriptor, List<Object> splitKeys,
                     int timeout) throws LindormException;

    /**
     * Create table with descriptor and supply splits
     *
     * @param tableDescriptor the table descriptor
     * @param splitKeys       the user specific region split
     */
    void createTable(LindormTableDescriptor tableDescriptor, byte[][] splitKeys)
            throws LindormException;

    /**
     * Create table with descriptor and supply splits
     *
     * @param tableDescriptor the table descriptor
     * @param splitKeys       the user specific region split
     * @param timeout         wait for timeout to check created
     */
    void createTable(LindormTableDescriptor tableDescriptor, byte[][] splitKeys,
                     int timeout) throws LindormException;

    /**
     * This is the asynchronous form of the byte[][] split-key create. It takes no timeout
     * argument.
     */
    void createTableAsync(LindormTableDescriptor tableDescriptor, byte[][] splitKeys)
            throws LindormException;

    /**
     * This overload takes no CreateTableLikeOptions; the next overload does.
     */
    void createTableLike(String src, String dest)
            throws LindormException;

    void createTableLike(String src, String dest, CreateTableLikeOptions options)
            throws LindormException;

    /**
     * The local-index methods take no split or key-range arguments, unlike createIndex.
     */
    void createLocalIndex(LindormIndexDescriptor indexDescriptor) throws LindormException;

    void createLocalIndex(LindormIndexDescriptor indexDescriptor, int timeout) throws LindormException;

    void createLocalIndexAsync(LindormIndexDescriptor indexDescriptor) throws LindormException;

    /**
     * The createIndex overloads below differ in how regions are given: explicit splits, a
     * start/end range plus a region count, or none. Each form has a variant with a trailing
     * timeout.
     */
    void createIndex(LindormIndexDescriptor indexDescriptor, byte[][] splits) throws LindormException;

    void createIndex(LindormIndexDescriptor indexDescriptor, byte[] startKey, byte[] endKey, int regions)
            throws LindormException;

    void createIndex(LindormIndexDescriptor indexDescriptor, byte[] startKey, byte[] endKey, int regions, int timeout)
            throws LindormException;

    void createIndex(LindormIndexDescriptor indexDescriptor, byte[][] splits, int timeout) throws LindormException;

    void createIndexAsync(LindormIndexDescriptor indexDescriptor, byte[][] splits) throws LindormException;

    void createIndex(LindormIndexDescriptor indexDescriptor) throws LindormException;

    void createIndex(LindormIndexDescriptor indexDescriptor, int timeout) throws LindormException;

    /**
     * This overload adds a limiter argument before the timeout.
     */
    void createIndex(LindormIndexDescriptor indexDescriptor, int limiter, int timeout) throws LindormException;

    /**
     * This overload adds a DataType argument before limiter and timeout.
     */
    void createIndex(LindormIndexDescriptor indexDescriptor, DataType type, int limiter, int timeout)
            throws LindormException;

    void createIndex(LindormIndexDescriptor indexDescriptor, DataType type, int timeout) throws LindormException;

    void createIndex(LindormIndexDescriptor indexDescriptor, Object startKey, Object endKey, int regions)
            throws LindormException;

    /**
     * The Object start and end keys are paired here with an explicit DataType.
     */
    void createIndex(LindormIndexDescriptor indexDescriptor, DataType type, Object startKey, Object endKey, int regions)
            throws LindormException;

    void createIndex(LindormIndexDescriptor indexDescriptor, DataType type, Object startKey, Object endKey, int regions,
                     int timeout) throws LindormException;

    void createIndex(LindormIndexDescriptor indexDescriptor, List<Object> splits) throws LindormException;

    void createIndex(LindormIndexDescriptor indexDescriptor, DataType type, List<Object> splits) throws LindormException;

    void createIndex(LindormIndexDescriptor indexDescriptor, DataType type, List<Object> splits, int timeout) throws LindormException;

    /**
     * This is the asynchronous form. It takes no splits and no timeout.
     */
    void createIndexAsync(LindormIndexDescriptor indexDescriptor) throws LindormException;

    /**
     * Delete table with {@code tableName}
     * The table must in offline state and throws TableNotOfflineException if table online
     *
     * @param tableName the table name
     */
    void deleteTable(String tableName) throws LindormException;

    /**
     * Indexes are addressed by both the main table name and the index table name.
     */
    void deleteIndex(String mainTable, String indexTable) throws LindormException;

    void deleteIndex(String mainTable, String indexTable, int timeout) throws LindormException;

    void deleteIndexAsync(String mainTable, String indexTable) throws LindormException;

    /**
     * This overload takes a LindormSearchIndexDescriptor rather than a LindormIndexDescriptor.
     */
    void createIndex(LindormSearchIndexDescriptor indexDescriptor) throws LindormException;

    void createIndex(LindormSearchIndexDescriptor indexDescriptor, int timeout) throws LindormException;

    void createIndexAsync(LindormSearchIndexDescriptor indexDescriptor) throws LindormException;

    /**
     * Online table, if the table not exists throws TableNotFoundException;
     *
     * @param tableName the table name
     */
    void onlineTable(String tableName) throws LindormException;

    /**
     * This is the same operation as onlineTable(String) with an added timeout argument.
     */
    void onlineTable(String tableName, int timeout) throws LindormException;

    void onlineTableAsync(String tableName) throws LindormException;

    /**
     * Offline table
     */
    void offlineTable(String tableName) throws LindormException;

    void offlineTable(String tableName, int timeout) throws LindormException;

    void offlineTableAsync(String tableName) throws LindormException;

    /**
     * Offline table
     */
    void offlineTableAsync(String tableName, boolean force) throws LindormException;

    /**
     * Truncate table
     */
    void truncateTable(String tableName) throws LindormException;

    /**
     * preserveSplits is passed as an explicit flag; the single-argument truncateTable takes none.
     */
    void truncateTable(String tableName, boolean preserveSplits) throws LindormException;

    void truncateTable(String tableName, int timeout) throws LindormException;

    void truncateTable(String tableName, boolean preserveSplits, int timeout) throws LindormException;

    void truncateTableAsync(String tableName) throws LindormException;

    void truncateTableAsync(String tableName, boolean preserveSplits) throws LindormException;

    /**
     * get table descriptor of {@code tableName}
     *
     * @param tableName the search table name
     * @return table descriptor of specific table
     */
    LindormTableDescriptor describeTable(String tableName) throws LindormException;

    /**
     * Unlike describeTable, this declares no checked exception, so it cannot report failure
     * through LindormException.
     */
    LindormTableDescriptor describeTableFromCache(String tableName);


    /**
     * The single-column and list forms each come in asynchronous, blocking and timeout variants.
     */
    void addColumnAsync(final String tableName, final ColumnSchema columnSchema)
            throws LindormException;

    void addColumnAsync(final String tableName, final List<ColumnSchema> columnSchemas)
            throws LindormException;

    void addColumn(final String tableName, final ColumnSchema columnSchema) throws LindormException;

    void addColumn(final String tableName, final List<ColumnSchema> columnSchemas)
            throws LindormException;

    void addColumn(final String tableName, final ColumnSchema columnSchema, int timeout)
            throws LindormException;

    void addColumn(final String tableName, final List<ColumnSchema> columnSchemas, int timeout)
            throws LindormException;

    void addFamily(final String tableName, final ColumnFamilyDescriptor family)
            throws LindormException;

    void addFamily(final String tableName, final ColumnFamilyDescriptor family, int timeout)
            throws LindormException;

    void addFamilyAsync(final String tableName, final ColumnFamilyDescriptor family)
            throws LindormException;

    /**
     * modify the table's meta
     *
     * @param tableName        tablename
     * @param tableAttributeKV kv attribute
     * @throws LindormException exception
     */
    void modifyTableAttributes(final String tableName, final List<LindormAttribute> tableAttributeKV)
            throws LindormException;

    /**
     * This variant adds a timeout argument to the list-of-attributes form.
     */
    void modifyTableAttributes(final String tableName, final List<LindormAttribute> tableAttributeKV, int timeout)
            throws LindormException;

    void modifyTableAttributesAsync(final String tableName, final List<LindormAttribute> tableAttributeKV)
            throws LindormException;

    void modifyFamilyAttributes(final String tableName, final List<LindormFamilyAttributes> familyAttributeKV)
            throws LindormException;

    void modifyFamilyAttributes(final String tableName, final List<LindormFamilyAttributes> familyAttributeKV, int timeout)
            throws LindormException;

    void modifyFamilyAttributesAsync(final String tableName, final List<LindormFamilyAttributes> familyAttributeKV)
            throws LindormException;

    /**
     * modify the index's meta
     *
     * @param tableName        tablename
     * @param indexAttributeKV kv attribute
     */
    void modifyIndexAttributes(final String tableName, final String indexName,
                               final List<LindormAttribute> indexAttributeKV) throws LindormException;

    /**
     * The index is named by the table and index name strings, not by a descriptor.
     */
    void modifyIndexAttributes(final String tableName, final String indexName,
                               final List<LindormAttribute> indexAttributeKV, int timeout) throws LindormException;

    /**
     * modify the table's consistency
     *
     * @param tableName   tablename
     * @param consistency consistency attribute
     * @throws LindormException exception
     */
    void modifyTableConsistency(final String tableName, final TableAttributes.ConsistencyType consistency)
            throws LindormException;

    /**
     * This variant adds a timeout argument to modifyTableConsistency.
     */
    void modifyTableConsistency(final String tableName, final TableAttributes.ConsistencyType consistency, int timeout)
            throws LindormException;

    void modifyTableConsistencyAsync(final String tableName, final TableAttributes.ConsistencyType consistency)
            throws LindormException;

    /**
     * These boolean queries take only names. They pair by name with the create, index, truncate,
     * online, offline and modify operations above.
     */
    boolean isCreateSuccess(String tableName) throws LindormException;

    boolean isCreateIndexSuccess(String tableName, String indexName) throws LindormException;

    boolean isBuildIndexSuccess(String tableName, String indexName) throws LindormException;

    boolean isDeleteIndexSuccess(String tableName, String indexName) throws LindormException;

    boolean isTruncateSuccess(String tableName) throws LindormException;

    boolean isOnlineSuccess(String tableName) throws LindormException;

    boolean isOfflineSuccess(String tableName) throws LindormException;

    boolean isModifySuccess(String tableName) throws LindormException;

    boolean isModifyConsistencySuccess(String tableName) throws LindormException;

    boolean isTableOffline(String tableName) throws LindormException;

    boolean isTableOnline(String tableName) throws LindormException;

    /**
     * This returns a TableState value, while isTableOffline and isTableOnline return booleans.
     */
    TableState getTableState(String tableName) throws LindormException;

    /**
     * Prefetch the route cache of the table
     */
    void prefetchRouteCache(String tableName) throws LindormException;

    /**
     * Redeclaring close() without a throws clause narrows Closeable.close(), so callers holding a
     * TableService need no IOException handling. Implementations must not throw checked exceptions
     * here.
     */
    @Override
    void close();

    /**
     * Here the index name comes before the table name, the reverse of deleteIndex and
     * describeIndex.
     */
    void alterIndexState(String indexName, String tableName, IndexState indexState) throws LindormException;

    void alterIndexStateAsync(String indexName, String tableName, IndexState indexState) throws LindormException;

    /**
     * The argument order is index name, then table name, the same as alterIndexState.
     */
    IndexState getIndexState(String indexName, String tableName) throws LindormException;

    LindormIndexDescriptor describeIndex(String mainTable, String indexName) throws LindormException;

    /**
     * This deprecated form takes a single ColumnFamilyDescriptor. The non-deprecated forms take a
     * List of LindormFamilyAttributes.
     */
    @Deprecated
    void modifyFamilyAttributes(String tableName, ColumnFamilyDescriptor family) throws LindormException;

    @Deprecated
    void modifyFamilyAttributes(String tableName, ColumnFamilyDescriptor family, int timeout)
            throws LindormException;

    @Deprecated
    void modifyFamilyAttributesAsync(String tableName, ColumnFamilyDescriptor family) throws LindormException;

    /**
     * This deprecated form takes a whole LindormTableDescriptor. The non-deprecated forms take a
     * table name and a List of LindormAttribute.
     */
    @Deprecated
    void modifyTableAttributes(final LindormTableDescriptor tableDescriptor) throws LindormException;

    @Deprecated
    void modifyTableAttributes(final LindormTableDescriptor tableDescriptor, int timeout) throws LindormException;

    @Deprecated
    void modifyTableAttributesAsync(final LindormTableDescriptor tableDescriptor) throws LindormException;

    @Deprecated
    void modifyIndexAttributes(final LindormIndexDescriptor indexDescriptor) throws LindormException;

    @Deprecated
    void modifyIndexAttributes(final LindormIndexDescriptor indexDescriptor, int timeout) throws LindormException;

    /**
     * options is passed as a single String.
     */
    void buildIndex(String tableName, String indexName, String options) throws LindormException;

    void buildIndexAsync(String tableName, String indexName, String options) throws LindormException;

    void cancelBuildIndex(String tableName, String indexName, String options) throws LindormException;

    /**
     * include lists the ColumnKey entries to add to the index named by table and index.
     */
    void addIndexColumns(String table, String index, List<ColumnKey> include) throws LindormException;

    void deleteIndexColumns(String table, String index, List<ColumnKey> include) throws LindormException;

    void doAsUser(String userName) throws LindormException;

    void registerTableMetaChangedEventHandler(TableMetaChangeEventHandler tableMetaChangeEventHandler) throws LindormException;

    /**
     * These deprecated methods take ColumnKey values, one at a time or as a List.
     */
    @Deprecated
    void addSearchIndexColumn(String table, String index, ColumnKey columnKey) throws LindormException;

    @Deprecated
    void addSearchIndexColumns(String table, String index, List<ColumnKey> columnKeys) throws LindormException;

    @Deprecated
    void removeSearchIndexColumn(String table, String index, ColumnKey columnKey) throws LindormException;

    @Deprecated
    void removeSearchIndexColumns(String table, String index, List<ColumnKey> columnKeys) throws LindormException;

    /**
     * This is the only query here declared with IOException instead of LindormException. Callers
     * must handle the broader checked type.
     */
    TableMeta getTableMeta(String tableName) throws IOException;

    String describeIndexInfo(String mainTable, String indexName) throws LindormException;

    /**
     * This returns an IndexList for the table, while describeIndexInfo returns a String for a
     * single index.
     */
    IndexList listIndexes(String tableName) throws LindormException;
}
