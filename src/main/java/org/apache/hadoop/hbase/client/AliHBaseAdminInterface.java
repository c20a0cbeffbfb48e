/*
 * Declares an HBase Admin extension that adds secondary-index management and the registering and
 * unregistering of external clusters. An index is created with no split information, with explicit
 * split keys, or with a key range and a region count, and is later described, taken offline or
 * deleted through its base table.
 */
package org.apache.hadoop.hbase.client;

import java.io.IOException;
import java.util.List;

import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.index.AliHBaseIndexDescriptor;

public interface AliHBaseAdminInterface extends Admin {
  public List<AliHBaseIndexDescriptor> describeIndex(TableName tableName) throws IOException;

  public void createIndex(AliHBaseIndexDescriptor indexDescriptor) throws IOException;

  public void createIndex(AliHBaseIndexDescriptor indexDescriptor, byte[][] splitKeys)
      throws IOException;

  /**
   * Takes a start key, an end key and a region count in place of an explicit split-key array.
   */
  public void createIndex(AliHBaseIndexDescriptor indexDescriptor, byte[] startKey, byte[] endKey,
      int numRegions) throws IOException;

  /**
   * The base table is passed as a String while the index is named by a TableName.
   */
  public void deleteIndex(String tableName, TableName indexName) throws IOException;

  public void offlineIndex(String tableName, TableName indexName) throws IOException;

  public void registerBDSCluster(String zkHosts, String port, String user, String password,
      String rootDir) throws IOException;

  public void registerSolrCluster(String parameterId, String solrZkHost) throws IOException;

  public void registerESCluster(String instanceId, String instanceHost, String instanceUser,
      String instancePassword) throws IOException;

  public void unregisterSolrCluster(boolean regionzookeeper) throws IOException;

  public void unregisterESCluster(boolean regionzookeeper) throws IOException;

  public void unregisterBDSCluster(boolean regionzookeeper) throws IOException;
}
