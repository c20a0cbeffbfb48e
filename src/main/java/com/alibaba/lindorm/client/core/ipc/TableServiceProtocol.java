package com.alibaba.lindorm.client.core.ipc;

import com.alibaba.lindorm.client.core.AsyncDDLType;
import com.alibaba.lindorm.client.core.meta.TableMeta;
import com.alibaba.lindorm.client.core.meta.TableState;
import com.alibaba.lindorm.client.core.tableservice.LAggregate;
import com.alibaba.lindorm.client.core.tableservice.LAggregateResult;
import com.alibaba.lindorm.client.core.tableservice.LAppend;
import com.alibaba.lindorm.client.core.tableservice.LDelete;
import com.alibaba.lindorm.client.core.tableservice.LIncrease;
import com.alibaba.lindorm.client.core.tableservice.LIndexDescriptor;
import com.alibaba.lindorm.client.core.tableservice.LModifyTableRequest;
import com.alibaba.lindorm.client.core.tableservice.LMutationResult;
import com.alibaba.lindorm.client.core.tableservice.LQueryResults;
import com.alibaba.lindorm.client.core.tableservice.LSelect;
import com.alibaba.lindorm.client.core.tableservice.LUpsert;
import com.alibaba.lindorm.client.core.tableservice.index.LSearchIndexDescriptor;
import com.alibaba.lindorm.client.core.utils.Pair;
import com.alibaba.lindorm.client.dml.ColumnKey;
import com.alibaba.lindorm.client.schema.IndexState;

import java.io.IOException;
import java.util.List;

/**
 * 负责和ldserver端通讯，是表格服务相关的协议定义
 */
public interface TableServiceProtocol {
    /** 协议版本号 */
    public static final long      VERSION = 29L;

    /*============异步方法============*/

    /**
     * 异步创建表
     * 
     * @param tableMeta
     * @param splitKeys
     * @throws IOException
     */
    void createTableAsync(TableMeta tableMeta, byte[][] splitKeys) throws IOException;

    /**
     * 异步删除表
     * 
     * @param namespace
     * @param tableName
     * @throws IOException
     */
    void deleteTable(String namespace, byte[] tableName) throws IOException;

    /**
     * Creates an index local to the table's regions; the descriptor carries namespace, table and
     * index names, so no separate identifiers are passed.
     */
    void createLocalIndex(LIndexDescriptor lIndexDescriptor) throws IOException;

    /**
     * Kept for callers that do not supply split keys; the overload with splitKeys lets the index
     * table be pre-split.
     */
    @Deprecated
    void createIndex(LIndexDescriptor lIndexDescriptor) throws IOException;

    /**
     * splitKeys pre-splits the index table the same way createTableAsync pre-splits a data table.
     */
    void createIndex(LIndexDescriptor lIndexDescriptor, byte[][] splitKeys) throws IOException;

    /**
     * Switches an existing index to the given IndexState; the index is addressed by namespace,
     * table name and index name as raw bytes.
     */
    void alterIndexState(String namespace, byte[] tableName, byte[] indexName, IndexState state)
                                                                                                throws IOException;

    /**
     * Drops the named index of the table; table and index names are passed as bytes, like
     * deleteTable.
     */
    void deleteIndex(String namespace, byte[] tableName, byte[] indexName) throws IOException;

    /**
     * 异步使表可用
     * 
     * @param namespace
     * @param tableName
     * @throws IOException
     */
    void enableTableAsync(String namespace, byte[] tableName) throws IOException;

    /**
     * 异步去使表不可用
     * 
     * @param namespace
     * @param tableName
     * @throws IOException
     */
    void disableTableAsync(String namespace, byte[] tableName) throws IOException;

    /**
     * 异步清空表数据（只保留schema,恢复成建表时的状态）
     * 
     * @param namespace
     * @param tableName
     * @throws IOException
     */
    void truncateTableAsync(String namespace, byte[] tableName) throws IOException;

    /**
     * 异步清空表数据（只保留schema,恢复成建表时的状态）
     * 
     * @param namespace
     * @param tableName
     * @param preserveSplits 是否保留splits
     * @throws IOException
     */
    void truncateTableAsync(String namespace, byte[] tableName, boolean preserveSplits)
                                                                                       throws IOException;

    /**
     * 异步修改表元信息
     * 
     * @param newTableMeta
     * @throws IOException
     */
    @Deprecated
    void modifyTableAsync(TableMeta newTableMeta) throws IOException;

    /**
     * 异步修改表元信息，可指定 archiverEnable属性值
     * 
     * @param newTableMeta
     * @param archiverEnableStatus
     * @throws IOException
     */
    @Deprecated
    void modifyTableAsync(TableMeta newTableMeta, int archiverEnableStatus) throws IOException;

    /**
     * Preferred way to change table metadata: only what the request carries is sent, instead of a
     * whole new TableMeta as in the deprecated overloads.
     */
    void modifyTableAsync(String namespace, String tableName, LModifyTableRequest request)
                                                                                          throws IOException;

    /**
     * UDT，直接disable表写入ldservr
     *
     * @param namespace
     * @param tableName
     * @throws IOException
     */
    void disableWritePermissionAndForceSync(String namespace, byte[] tableName) throws IOException;

    /**
     * UDT，禁止读服务
     * 
     * @param namespace
     * @param tableName
     * @param isForbid
     * @param forceSync 是否修改meta后立刻同步到client
     * @throws IOException
     */
    void alterReadPermission(String namespace, byte[] tableName, boolean isForbid, boolean forceSync)
                                                                                                     throws IOException;

    /**
     * UDT，禁止写服务
     * 
     * @param namespace
     * @param tableName
     * @param isForbid
     * @param forceSync 是否修改meta后立刻同步到client
     * @throws IOException
     */
    void alterWritePermission(String namespace, byte[] tableName, boolean isForbid, boolean forceSync)
                                                                                                      throws IOException;

    /**
     * 获取表meta信息
     * 
     * @param namespace
     * @param tableName
     * @return
     * @throws IOException
     */
    TableMeta getTableMeta(String namespace, byte[] tableName) throws IOException;

    /**
     * 是否表格是offline的
     * 
     * @param namespace
     * @param tableName
     * @return
     * @throws IOException
     */
    boolean isTableOffline(String namespace, String tableName) throws IOException;

    /**
     * 判断hbase表 在leader kernel上是否online
     *
     * @param namespace
     * @param tableName
     * @return
     * @throws IOException
     */
    boolean isTableOnline(String namespace, String tableName) throws IOException;

    /**
     * 获取表的用户态和leader region状态信息
     * 
     * @param namespace
     * @param tableName
     * @return
     * @throws IOException
     */
    TableState getTableState(String namespace, String tableName) throws IOException;

    /**
     * 获取某类异步OP操作的执行进度
     * 
     * @param namespace
     * @param tableName
     * @param opCode
     * @return
     * @throws IOException
     */
    Pair<Integer, Integer> getOperationStatus(String namespace, byte[] tableName, AsyncDDLType opCode)
                                                                                                      throws IOException;

    /**
     * 通过scan进行查询
     * 
     * @param lSelect
     * @return
     */
    LQueryResults.PartialResult select(LSelect lSelect) throws IOException;

    /**
     * online写接口
     * 
     * @param lUpsert
     * @return
     */
    LMutationResult upsert(LUpsert lUpsert) throws IOException;

    /**
     * delete操作，包括已经deprecated的ldelete
     * 
     * @param lDelete
     * @return
     */
    LMutationResult delete(LDelete lDelete) throws IOException;

    /**
     * 自增操作
     * 
     * @param lIncrease
     * @return
     */
    LMutationResult increase(LIncrease lIncrease) throws IOException;

    /**
     * 追加操作
     *
     * @param lAppend
     * @return
     */
    LMutationResult append(LAppend lAppend) throws IOException;

    /**
     * 执行aggregate请求
     *
     * @param lAggregate
     * @return
     * @throws IOException
     */
    LAggregateResult aggregate(LAggregate lAggregate) throws IOException;

    /*============搜索索引方法===========*/

    void buildIndex(String namespace, String tableName, String indexName) throws IOException;

    /**
     * Lets callers poll whether a build started by buildIndex has finished successfully.
     */
    boolean isBuildIndexSuccess(String namespace, String tableName, String indexName)
                                                                                     throws IOException;

    /**
     * Stops a build started by buildIndex for the same namespace, table and index.
     */
    void cancelBuildIndex(String namespace, String tableName, String indexName) throws IOException;

    /**
     * Search-index overload of createIndex; unlike the LIndexDescriptor versions it takes no split
     * keys.
     */
    void createIndex(LSearchIndexDescriptor searchIndexDescriptor) throws IOException;

    /**
     * Adds the given columns to an existing index named by strings, unlike the byte[] names of the
     * secondary index methods.
     */
    void addIndexColumns(String namespace, String tableName, String indexName,
                         List<ColumnKey> columns) throws IOException;

    /**
     * Removes the given columns from an existing index; the counterpart of addIndexColumns.
     */
    void deleteIndexColumns(String namespace, String tableName, String indexName,
                            List<ColumnKey> columns) throws IOException;

    /**
     * Reads the current IndexState, the same enum that alterIndexState sets.
     */
    IndexState getIndexState(String namespace, String tableName, String indexName)
                                                                                  throws IOException;

    /**
     * Superseded by addIndexColumns, which takes the same arguments.
     */
    @Deprecated
    void addSearchIndexColumns(String namespace, String tableName, String indexName,
                               List<ColumnKey> columns) throws IOException;

    /**
     * Superseded by deleteIndexColumns, which takes the same arguments.
     */
    @Deprecated
    void removeSearchIndexColumns(String namespace, String tableName, String indexName,
                                  List<ColumnKey> columns) throws IOException;

    /**
     * Returns the index description as a String rather than a structured object.
     */
    public String describeIndexInfo(String namespace, String tableName, String indexName)
                                                                                         throws IOException;
}
