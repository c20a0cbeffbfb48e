/*
 * Declares the remote calls a client can make beyond those of TableServiceProtocol and
 * WideColumnServiceProtocol. The calls are grouped by concern: namespaces and tables, users and
 * grants, quotas, cipher keys, the log exporter, search index schemas and configs, server groups,
 * and split, merge, flush and compaction. Further groups cover leader switching between IDCs,
 * cluster topology and external data sources. Every method declares IOException as its only
 * checked exception, so a failed call of any kind reaches the caller as that one type. Overloads
 * differ only by an extra flag, a key range or a different way of naming the target.
 */
package com.alibaba.lindorm.client.core.ipc;

import com.alibaba.lindorm.client.core.AsyncDDLType;
import com.alibaba.lindorm.client.core.meta.LDRegionLocation;
import com.alibaba.lindorm.client.core.meta.TableCategory;
import com.alibaba.lindorm.client.core.search.SearchFileType;
import com.alibaba.lindorm.client.core.tableservice.index.IndexList;
import com.alibaba.lindorm.client.core.utils.Pair;
import com.alibaba.lindorm.client.exporter.ExporterConsumer;
import com.alibaba.lindorm.client.exporter.ExporterLogFile;
import com.alibaba.lindorm.client.exporter.FileSystemInfo;
import com.alibaba.lindorm.client.quota.QuotaConfig;
import com.alibaba.lindorm.client.quota.QuotaLevel;
import com.alibaba.lindorm.client.schema.LindormTableInfoOptions;

import java.io.IOException;
import java.util.List;

/**
 * The whole protocol a client speaks with an ldserver: the table and wide column protocols plus
 * the namespace, user, quota, cipher key, exporter, search index and system calls. Every call made
 * on it becomes one RPC carrying the method name, the declared parameter types and the arguments.
 */
public interface LindormClientProtocol extends TableServiceProtocol, WideColumnServiceProtocol {
    /** 协议版本号, the same as the protocols it extends; sent with getProtocolVersion on connect */
    public static final long VERSION = 29L;

    /*============协议与配置============*/

    /**
     * First call on every new connection; protocol is the protocol class name, clientVersion its
     * VERSION.
     */
    long getProtocolVersion(String protocol, long clientVersion) throws IOException;

    /**
     * The seed server's settings for its clients and the servers of every IDC.
     */
    DynamicConfig getDynamicConfig() throws IOException;

    /*============命名空间============*/

    void createNamespace(String namespace) throws IOException;

    /**
     * The attribute key is a plain string, but the value travels as raw bytes, so its encoding is
     * agreed between caller and server, not by this interface.
     */
    void modifyNamespace(String namespace, String attributeKey, byte[] attributeValue) throws IOException;

    void removeNamespace(String namespace) throws IOException;

    List<String> listNamespaces() throws IOException;

    /** Only the namespaces the calling user may see. */
    List<String> listUserNamespaces() throws IOException;

    List<String> listNamespacesByPrefix(String prefix) throws IOException;

    /**
     * Each attribute comes back as a pair of its key and its raw value, the same two parts that
     * modifyNamespace takes separately.
     */
    List<Pair<String, byte[]>> listAttributesByNamespace(String namespace) throws IOException;

    /**
     * Same listing with an extra highAvailable flag; the one-argument overload above carries no
     * such flag.
     */
    List<Pair<String, byte[]>> listAttributesByNamespace(String namespace, boolean highAvailable)
                                                                                                throws IOException;

    List<String> listTablesByNamespace(String namespace) throws IOException;

    /**
     * Narrows listTablesByNamespace to the tables of one TableCategory.
     */
    List<String> listTablesWithCategoryByNamespace(String namespace, TableCategory category)
                                                                                           throws IOException;

    List<String> listTableNamesByPrefix(String prefix) throws IOException;

    /**
     * Returns an IndexList object rather than plain names, so that type has to be one the RPC
     * serializer can read back.
     */
    IndexList listIndexes(String namespace, String tableName) throws IOException;

    /*============用户与权限============*/

    /** encodedPassword is the password as stored, never the raw one. */
    void createUser(String user, byte[] encodedPassword) throws IOException;

    void removeUser(String user) throws IOException;

    /** oldEncodedPassword may be null. */
    void modifyPassword(String user, byte[] oldEncodedPassword, byte[] newEncodedPassword)
                                                                                          throws IOException;

    boolean isUserExists(String user) throws IOException;

    List<String> listUsers() throws IOException;

    /** actions is the string form of the granted actions. */
    void grant(String user, String namespace, String table, String actions) throws IOException;

    /** actions is the string form of the revoked actions. */
    void revoke(String user, String namespace, String table, String actions) throws IOException;

    /**
     * The whole ACL of the user comes back as one string, not as a structure.
     */
    String listACL(String user) throws IOException;

    /**
     * The method returns nothing, so a failed check of the token, timestamp and uniqueId can only
     * reach the caller as the thrown IOException.
     */
    void checkAuthentication(String userName, byte[] token, long timestamp, String uniqueId)
                                                                                           throws IOException;

    /*============配额============*/

    void upsertQuota(QuotaConfig quotaConfig) throws IOException;

    /**
     * Table-level quotas are not named by one string; they go through deleteTableQuota, which
     * takes namespace and table separately.
     */
    void deleteQuota(QuotaLevel level, String name) throws IOException;

    void deleteTableQuota(QuotaLevel level, String namespace, String tableName) throws IOException;

    /**
     * Reads back what upsertQuota stored for the same level and name; getTableQuota is the
     * matching table form.
     */
    QuotaConfig getQuota(QuotaLevel level, String name) throws IOException;

    QuotaConfig getTableQuota(QuotaLevel level, String namespace, String tableName) throws IOException;

    /**
     * listQuotas covers a whole level, while listTableQuotas below is limited to the tables of one
     * namespace.
     */
    List<QuotaConfig> listQuotas(QuotaLevel level) throws IOException;

    List<QuotaConfig> listTableQuotas(QuotaLevel level, String namespace) throws IOException;

    /*============加密密钥============*/

    /** encodedPassword is the hashed key password. */
    void createCipherKey(String alias, byte[] encodedPassword, String encryptionType) throws IOException;

    /**
     * Both passwords are given in the same encoded form that createCipherKey takes.
     */
    void modifyCipherKeyPassword(String alias, byte[] oldEncodedPassword, byte[] newEncodedPassword)
                                                                                                    throws IOException;

    void removeCipherKey(String alias) throws IOException;

    boolean isCipherKeyExists(String alias) throws IOException;

    List<String> listKeyAliases() throws IOException;

    /*============日志导出============*/

    void registerLogConsumer(String userName, ExporterConsumer consumer) throws IOException;

    /**
     * Registers a consumer from its id and name instead of a whole ExporterConsumer; the later
     * exporter calls name the consumer by that same consumerId.
     */
    void registerLogConsumer(String userName, String consumerId, String consumerName) throws IOException;

    /**
     * extInfo is passed as an opaque string here and in getAllLogs and completeLog.
     */
    void unregisterLogConsumer(String consumerId, String extInfo) throws IOException;

    /** The consumers registered in the given IDC. */
    List<ExporterConsumer> listConsumers(String idc) throws IOException;

    /**
     * Takes both the consumer and the IDC, so file system details are read for one IDC at a time.
     */
    FileSystemInfo getFileSystemInfo(String consumerId, String idc) throws IOException;

    List<ExporterLogFile> getAllLogs(String consumerId, String extInfo) throws IOException;

    /** Marks the given logs, all of one IDC, as consumed. */
    void completeLog(String consumerId, List<ExporterLogFile> logs, String extInfo) throws IOException;

    /**
     * turnOnExporter and turnOffExporter take no arguments and act on the exporter as a whole,
     * while exporterStatus below reports on one IDC.
     */
    void turnOnExporter() throws IOException;

    void turnOffExporter() throws IOException;

    String exporterStatus(String idc) throws IOException;

    /** Same as getOperationStatus, for an exporter operation named by key. */
    Pair<Integer, Integer> getExporterOperationStatus(String key, AsyncDDLType type) throws IOException;

    /*============搜索索引============*/

    void addSearchIndexSchema(String namespace, String tableName, String indexName, String elementPath,
                              String jsonMap) throws IOException;

    /**
     * Unlike addSearchIndexSchema, removal names only the element path and carries no JSON body.
     */
    void deleteSearchIndexSchema(String namespace, String tableName, String indexName, String elementPath)
                                                                                                         throws IOException;

    /**
     * value is a plain string for the element at elementPath, whereas addSearchIndexSchema takes a
     * JSON map.
     */
    void modifySearchIndexSchema(String namespace, String tableName, String indexName, String elementPath,
                                 String value) throws IOException;

    /**
     * type picks which kind of search file is described; its content comes back as one string.
     */
    String describeSearchIndexSchema(String namespace, String tableName, String indexName,
                                     SearchFileType type) throws IOException;

    /**
     * The config calls mirror the schema calls above with the same arguments, differing only in
     * what they change.
     */
    void addSearchIndexConfig(String namespace, String tableName, String indexName, String elementPath,
                              String jsonMap) throws IOException;

    void deleteSearchIndexConfig(String namespace, String tableName, String indexName, String elementPath)
                                                                                                         throws IOException;

    void modifySearchIndexConfig(String namespace, String tableName, String indexName, String elementPath,
                                 String value) throws IOException;

    String describeSearchIndexConfig(String namespace, String tableName, String indexName,
                                     SearchFileType type) throws IOException;

    void reloadSearchIndex(String namespace, String tableName, String indexName) throws IOException;

    /** Same as getOperationStatus, for a search index operation named by its full name. */
    Pair<Integer, Integer> getSearchIndexOperationStatus(String collection, AsyncDDLType type)
                                                                                             throws IOException;

    /*============分组============*/

    void addGroup(String groupName) throws IOException;

    void removeGroup(String groupName) throws IOException;

    /**
     * The table is named by namespace and table separately; getGroupNameOfTable reads back the
     * group it belongs to.
     */
    void moveTable(String namespace, String table, String targetGroup) throws IOException;

    List<String> listTablesOfGroup(String groupName) throws IOException;

    List<String> listServersOfGroup(String groupName) throws IOException;

    List<String> listGroups() throws IOException;

    boolean isGroupExists(String groupName) throws IOException;

    String getGroupNameOfTable(String namespace, String table) throws IOException;

    /*============分裂、合并、flush与compact============*/

    void split(String tableName, String splitPoint) throws IOException;

    /**
     * Overload taking a table or region name with a binary split point; the form above takes a
     * table name and a string split point.
     */
    void split(String tableNameOrRegionName, byte[] splitPoint) throws IOException;

    /**
     * All five thresholds are plain ints with no defaults in this interface, so every caller
     * supplies each one.
     */
    void mergeTable(String tableName, int tableMinimumRegion, int tableDaysThreshold,
                    int tableMinimumRegionAfterMerge, int regionSizeLimit, int maximumRegionAction)
                                                                                                   throws IOException;

    /**
     * Both regions are named by their encoded names, not by their full region names.
     */
    void mergeRegions(String tableName, String region1EncodedName, String region2EncodedName)
                                                                                              throws IOException;

    /**
     * The split and merge switches name the table by namespace and table separately, unlike split
     * and mergeTable, which take one name.
     */
    void disableSplit(String namespace, String table) throws IOException;

    void enableSplit(String namespace, String table) throws IOException;

    void disableMerge(String namespace, String table) throws IOException;

    void enableMerge(String namespace, String table) throws IOException;

    /**
     * flush, compact and majorCompact each take a single full name that may denote either a table
     * or a region.
     */
    void flush(String tableOrRegionFullName) throws IOException;

    void compact(String tableOrRegionFullName) throws IOException;

    void majorCompact(String tableOrRegionFullName) throws IOException;

    long estimateRowCount(String tableFullName) throws IOException;

    /**
     * Takes the encoded region name, while estimateRowCount takes the full table name; both
     * results are estimates, not exact counts.
     */
    long estimateRegionRowCount(String encodedName) throws IOException;

    /*============主备切换============*/

    void switchRegionLeader(byte[] regionName, String idc, String destIdc, boolean skipSync)
                                                                                            throws IOException;

    String getRegionLeadingZone(String tableName, String idc, String regionName) throws IOException;

    /**
     * Table form of switchRegionLeader, with source and target IDC both given explicitly.
     */
    void switchTableLeader(String namespace, String table, String srcIdc, String destIdc, boolean skipSync)
                                                                                                           throws IOException;

    void switchLeadingZone(String srcIdc, String destIdc, boolean skipSync) throws IOException;

    void balanceTable(String namespace, String tableName) throws IOException;

    String getAuthState(byte[] regionName) throws IOException;

    /**
     * The no-argument form returns a SyncState object, while the two-IDC overload below returns a
     * single boxed Long.
     */
    SyncState getReplicaconsensusSyncTime() throws IOException;

    /** May be null when no sync time is known between the two IDCs. */
    Long getReplicaconsensusSyncTime(String srcIdc, String sinkIdc) throws IOException;

    /*============集群信息============*/

    LDServerAddress getActiveGlobalMaster() throws IOException;

    List<LDServerAddress> getBackUpGlobalMaster() throws IOException;

    List<LDServerAddress> getBackUpLocalMaster(String idc) throws IOException;

    List<LDServerAddress> getActiveLocalMasters() throws IOException;

    List<LDServerAddress> getActiveLDServers(String idcName) throws IOException;

    List<Pair<String, String>> getZoneFSConfiguration(String idcName) throws IOException;

    /**
     * Same as the one-argument form plus a canonicalHostName flag; getZoneConfiguration takes the
     * same flag.
     */
    List<Pair<String, String>> getZoneFSConfiguration(String idcName, boolean canonicalHostName)
                                                                                               throws IOException;

    List<Pair<String, String>> getZoneConfiguration(String idcName, boolean canonicalHostName)
                                                                                             throws IOException;

    List<Pair<String, String>> getLTSConfiguration(String idcName) throws IOException;

    List<LDRegionLocation> getZoneTableRegionLocations(String idcName, String namespace, String tableName)
                                                                                                         throws IOException;

    /**
     * Overload that limits the result to the key range from startKey to endKey.
     */
    List<LDRegionLocation> getZoneTableRegionLocations(String idcName, String namespace, String tableName,
                                                       byte[] startKey, byte[] endKey) throws IOException;

    /**
     * The region is named by its encoded name as bytes, and dest is the server it is to move to.
     */
    void moveRegionLocation(String idcName, byte[] encodedName, LDServerAddress dest) throws IOException;

    /** familyPaths pairs each family with the path of the file to load into it. */
    boolean bulkLoadLDFiles(String idcName, String namespace, String tableName, byte[] startKey,
                            List<Pair<byte[], String>> familyPaths) throws IOException;

    /**
     * Deprecated in favour of the overload below that takes a LindormTableInfoOptions.
     */
    @Deprecated
    LindormTableInfo getLindormTableInfo(String idcName, String namespace, String tableName)
                                                                                           throws IOException;

    LindormTableInfo getLindormTableInfo(LindormTableInfoOptions tableInfoOptions) throws IOException;

    /*============外部数据源============*/

    void registerBDSCluster(String sourceName, String clusterKey, String lindormSeedServer, String username,
                            String password) throws IOException;

    /**
     * force comes first in every unregister call; unregisterESCluster names no source at all,
     * unlike the BDS and Solr forms.
     */
    void unregisterBDSCluster(boolean force, String sourceName) throws IOException;

    void registerSolrCluster(String solrSourceName, String solrConnectionStr) throws IOException;

    void unregisterSolrCluster(boolean force, String solrSourceName) throws IOException;

    /**
     * The password is sent as a plain String argument of the call.
     */
    void registerESCluster(String esSourceName, String esConnectionStr, String userName, String password)
                                                                                                        throws IOException;

    void unregisterESCluster(boolean force) throws IOException;
}
