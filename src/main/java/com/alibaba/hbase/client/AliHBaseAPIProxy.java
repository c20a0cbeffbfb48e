/*
 * Declares one contract that the client programs against for both administration and data access:
 * tables, column families, namespaces, regions, row reads and writes, coprocessor calls, external
 * and secondary indexes, and registration of search clusters. Only signatures are declared, so all
 * behaviour comes from the implementing class. Most methods report failure through IOException.
 * The region and table flush, compact, split and merge calls, checkAndMutate and the single-row
 * coprocessorService declare no checked exception. The two range coprocessor calls may throw any
 * Throwable. Arguments use the standard HBase client types, so callers build descriptors, Gets,
 * Puts and Scans with that API before calling.
 */
package com.alibaba.hbase.client;

import com.alibaba.lindorm.client.core.meta.ExternalIndexConfig;
import com.alibaba.lindorm.client.core.meta.ExternalIndexField;
import com.google.protobuf.Service;
import com.google.protobuf.ServiceException;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.hbase.CompareOperator;
import org.apache.hadoop.hbase.HRegionLocation;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.NamespaceDescriptor;
import org.apache.hadoop.hbase.NamespaceNotFoundException;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Append;
import org.apache.hadoop.hbase.client.ColumnFamilyDescriptor;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Increment;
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
import org.apache.hadoop.hbase.ipc.CoprocessorRpcChannel;
import org.apache.hadoop.hbase.util.Pair;

public interface AliHBaseAPIProxy {
    //Table level
    boolean tableExists(TableName tableName) throws IOException;

    List<TableDescriptor> listTableDescriptors() throws IOException;

    TableName[] listTableNames() throws IOException;

	/**
	 * Returns the older HTableDescriptor type, while the listing methods return TableDescriptor,
	 * so callers may have to handle both descriptor types.
	 */
	HTableDescriptor getDescriptor(TableName tableName) throws IOException;

    /**
     * The namespace is passed as a String here but as a byte array to
     * listTableDescriptorsByNamespace.
     */
    TableName[] listTableNamesByNamespace(String namespace) throws IOException;

    List<TableDescriptor> listTableDescriptorsByNamespace(byte[] namespace) throws IOException;

    /**
     * Each inner array of splitKeys is one split key, following the HBase createTable convention
     * of a two-dimensional key array.
     */
    void createTable(TableDescriptor tableDescriptor, byte[][] splitKeys) throws IOException;

    void deleteTable(TableName tableName) throws IOException;

    /**
     * The preserveSplits flag follows HBase truncateTable and chooses whether existing region
     * boundaries are kept.
     */
    void truncateTable(TableName tableName, boolean preserveSplits) throws IOException;

    void enableTable(TableName tableName) throws IOException;

    void disableTable(TableName tableName) throws IOException;

    boolean isTableEnabled(TableName tableName) throws IOException;

    boolean isTableDisabled(TableName tableName) throws IOException;

    boolean isTableAvailable(TableName tableName) throws IOException;

    //Column Family level
    void addColumnFamily(TableName tableName, ColumnFamilyDescriptor family) throws IOException;

    void deleteColumnFamily(TableName tableName, byte[] family) throws IOException;

    void modifyColumnFamily(TableName tableName, ColumnFamilyDescriptor family) throws IOException;

    //Table-level AlterTable
    void modifyTable(TableDescriptor tableDesc) throws IOException;

    //Namespace Level
    void deleteNamespace(String namespace) throws IOException ;

    /**
     * NamespaceNotFoundException is a subclass of IOException in HBase, so naming it lets callers
     * handle a missing namespace apart from other I/O failures.
     */
    NamespaceDescriptor getNamespaceDescriptor(String namespace) throws NamespaceNotFoundException, IOException;

    NamespaceDescriptor[] listNamespaceDescriptors() throws IOException ;

    void createNamespace(NamespaceDescriptor descriptor) throws IOException ;

    //Region level
    void flushRegion(String regionName);

    void compactRegion(String regionName);

    void majorCompactRegion(String regionName);

	/**
	 * The table-level flush and compact variants, like the region-level ones above, declare no
	 * checked exception, so failures can only surface as unchecked exceptions.
	 */
	void flushTable(TableName tableName);
	
	void compactTable(TableName tableName);
		
	void majorCompactTable(TableName tableName);

    /**
     * One string carries either a table name or a region name, and the implementation has to tell
     * which it got.
     */
    void split(String tableNameOrRegionName, byte[] splitPoint);

    /**
     * The two source regions are named by their encoded names, and a third string identifies the
     * merge target.
     */
    void mergeRegions ( final String encodedNameOfRegionA, final String encodedNameOfRegionB,
            final String targetRegionIdentifier );

    HRegionLocation getRegionLocation(byte[] row)  throws IOException;

    List<HRegionLocation> getAllRegionLocations() throws IOException;

    /**
     * Following HBase, the first array of the Pair holds region start keys and the second holds
     * end keys, paired by index.
     */
    Pair<byte[][], byte[][]> getStartEndKeys() throws IOException;

    //Data level CRUD
    boolean exists(Get get) throws IOException;

    /**
     * Follows HBase Table.exists for lists, giving one flag per Get in the order of the input
     * list.
     */
    boolean[] exists(List<Get> gets) throws IOException;

    /**
     * Following HBase, results is filled by position to match actions, so the caller allocates it
     * with the same length as the list.
     */
    void batch(List<? extends Row> actions, Object[] results) throws IOException;

    Result get(Get get) throws IOException;

    Result[] get(List<Get> gets) throws IOException;

    ResultScanner getScanner(Scan scan) throws IOException;

    void put(Put put) throws IOException;

    void put(List<Put> puts) throws IOException;

    void delete(Delete delete) throws IOException;

    void delete(List<Delete> deletes) throws IOException;

    /**
     * Returns a builder and throws nothing itself; the check-and-mutate request and its I/O errors
     * happen when the builder is completed.
     */
    Table.CheckAndMutateBuilder checkAndMutate(byte[] row, byte[] family);

    /**
     * compareOp compares value against the stored cell at row, family and qualifier, and the put
     * is applied only if that comparison holds.
     */
    boolean checkAndPut(byte[] row, byte[] family, byte[] qualifier, CompareOperator compareOp, byte[] value, Put put)
            throws IOException;

    boolean checkAndDelete(byte[] row, byte[] family, byte[] qualifier, CompareOperator compareOp, byte[] value,
            Delete delete) throws IOException;

    /**
     * All mutations in a RowMutations target a single row and are submitted together.
     */
    void mutateRow(RowMutations rm) throws IOException;

    Result append(Append append) throws IOException;

    Result increment(Increment increment) throws IOException;

    /**
     * Related to ExternalIndex
     */
    void addExternalIndex(ExternalIndexConfig indexConfig, List<ExternalIndexField> indexFields) throws IOException;

    /**
     * Overloaded by alterExternalIndex(String), which takes a data table name instead of a config
     * object.
     */
    void alterExternalIndex(ExternalIndexConfig indexConfig) throws IOException;

    void removeExternalIndex(List<String> indexNames) throws IOException;

    /**
     * Neither this method nor cancelBuildExternalIndex takes a table or index argument, so their
     * target comes from state the implementation already holds.
     */
    void buildExternalIndex() throws IOException;

    void cancelBuildExternalIndex() throws IOException;

    //Coprocessor related
    CoprocessorRpcChannel coprocessorService(byte[] row);

    <T extends Service, R> Map<byte[], R> coprocessorService(Class<T> service, byte[] startKey, byte[] endKey,
            Batch.Call<T, R> callable) throws ServiceException, Throwable;

    <T extends Service, R> void coprocessorService(Class<T> service, byte[] startKey, byte[] endKey,
            Batch.Call<T, R> callable, Batch.Callback<R> callback) throws ServiceException, Throwable;

    void close() throws IOException;

    /**
     * Index and search cluster management
     */

    List<AliHBaseIndexDescriptor> describeIndex(TableName tableName)throws IOException;

    void createIndex(AliHBaseIndexDescriptor desc) throws IOException;

    /**
     * The three createIndex overloads differ only in pre-splitting: none, explicit split keys, or
     * a key range divided into numRegions.
     */
    void createIndex(AliHBaseIndexDescriptor desc, byte[][] splitKeys) throws IOException;

    void createIndex(AliHBaseIndexDescriptor desc, byte[] startKey, byte[] endKey, int numRegions) throws IOException;

    void deleteIndex(String indexName, TableName tableName) throws IOException;

    void offlineIndex(String indexName, TableName tableName) throws IOException;

    /**
     * Registers an external cluster under clusterName, with zk giving its coordination address.
     */
    void registerBDSCluster(String clusterName, String zk, String dir, String user, String password) throws IOException;

    void registerSolrCluster(String clusterName, String zk) throws IOException;

    void registerESCluster(String clusterName, String nodes, String token, String serverTimeout) throws IOException;

    /**
     * The unregister methods take only keepData and no cluster name, so they act on whatever
     * cluster the implementation has registered.
     */
    void unregisterSolrCluster(boolean keepData) throws IOException;

    void unregisterESCluster(boolean keepData) throws IOException;

    void unregisterBDSCluster(boolean keepData) throws IOException;

    public void alterExternalIndex(String dataTableName) throws IOException;

    /**
     * Returns the external index description as one String rather than a structured object.
     */
    public String describeExternalIndex() throws IOException;

}
