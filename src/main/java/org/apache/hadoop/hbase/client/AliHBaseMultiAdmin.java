/*
 * Presents one Admin over a connection whose active cluster can change, by forwarding calls to a
 * wrapped HBaseAdmin. Most methods reach that admin through getCurrentHBaseAdmin(), which compares
 * a saved switch counter with the connection's counter. When the connection has switched, that
 * method may take a fresh admin from the connection and close the old one. A handful of methods
 * read the field directly, so they do not process a switch. Some methods work locally on top of
 * the delegations: the pattern and string overloads of the table listings filter client-side, and
 * createTable with a key range builds split keys. createTable and modifyTable also record the
 * change through AdminUtil with the connection's original configuration. Index and
 * cluster-registration methods run only when the held admin is an AliHBaseUEAdmin and the
 * configured cluster type is HBASEUE; otherwise they throw UnsupportedOperationException.
 */
package org.apache.hadoop.hbase.client;

import com.alibaba.hbase.client.AliHBaseConstants;
import com.alibaba.hbase.haclient.AdminUtil;

import java.io.IOException;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.CacheEvictionStats;
import org.apache.hadoop.hbase.ClusterMetrics;
import org.apache.hadoop.hbase.HRegionInfo;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.NamespaceDescriptor;
import org.apache.hadoop.hbase.NamespaceNotFoundException;
import org.apache.hadoop.hbase.RegionMetrics;
import org.apache.hadoop.hbase.ServerName;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.TableNotFoundException;
import org.apache.hadoop.hbase.client.index.AliHBaseIndexDescriptor;
import org.apache.hadoop.hbase.client.replication.TableCFs;
import org.apache.hadoop.hbase.client.security.SecurityCapability;
import org.apache.hadoop.hbase.ipc.CoprocessorRpcChannel;
import org.apache.hadoop.hbase.quotas.QuotaFilter;
import org.apache.hadoop.hbase.quotas.QuotaRetriever;
import org.apache.hadoop.hbase.quotas.QuotaSettings;
import org.apache.hadoop.hbase.replication.ReplicationException;
import org.apache.hadoop.hbase.replication.ReplicationPeerConfig;
import org.apache.hadoop.hbase.replication.ReplicationPeerDescription;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.Pair;

/**
 * Admin that forwards calls to the admin of the currently active cluster
 * and replaces that admin when the connection switches clusters.
 * Index and search-cluster operations are only supported on HBaseUE.
 **/
public class AliHBaseMultiAdmin extends HBaseAdmin implements AliHBaseAdminInterface {

  /**
   * Used only for two things: a warning when closing a replaced admin fails, and errors from the
   * coprocessorService overloads.
   */
  private static final Log LOG = LogFactory.getLog(AliHBaseMultiAdmin.class);

  /**
   * The admin that calls are forwarded to. It is written in the constructor and inside the
   * synchronized getCurrentHBaseAdmin(). It is volatile because several methods read it without
   * that lock, such as getOperationTimeout(), close() and the index methods, and they must see the
   * latest replacement.
   */
  private volatile HBaseAdmin currentHBaseAdmin = null;

  /**
   * The connection's switch count as of the last check. Only a connection count strictly greater
   * than this value is treated as a switch. It is read and written only in the constructor and in
   * the synchronized getCurrentHBaseAdmin().
   */
  private long switchCount = 0;

  /**
   *  multi-cluster connection that tracks cluster switches
   */
  private AliHBaseMultiClusterConnection connection;

  /**
   * Stores the given admin as the current one and snapshots the connection's switch count. Because
   * of that snapshot, the first forwarded call reuses hbaseAdmin unless the connection switches
   * afterwards. super(conn) runs the HBaseAdmin constructor on the same connection, but the
   * overrides below send their work to the wrapped admin instead.
   */
  public AliHBaseMultiAdmin  (final AliHBaseMultiClusterConnection conn,
                              final  HBaseAdmin hbaseAdmin) throws IOException {
    super(conn);
    this.currentHBaseAdmin = hbaseAdmin;
    connection = conn;
    this.switchCount = conn.getSwitchCount();
  }

  /**
   * Returns the admin of the active cluster, fetching a new one from the
   * connection if the cluster has switched since the last call.
   */
  private synchronized HBaseAdmin getCurrentHBaseAdmin() throws IOException {
    // With equal counts the cached admin is returned untouched. The branch runs only when the
    // connection reports more switches than this object has seen.
    if (this.switchCount < connection.getSwitchCount()) {
      // The cluster type is read from the hbase.cluster.type key of the connection's configuration
      // each time a switch is seen. Enum.valueOf throws IllegalArgumentException for a value that
      // names no ClusterType constant, and NullPointerException if the key is unset. Either
      // exception escapes before any admin is replaced and before the counter moves, so the next
      // call tries again.
      AliHBaseConstants.ClusterType clusterType = AliHBaseConstants.ClusterType.valueOf(connection.getConfiguration().get("hbase.cluster.type"));
      // The field's declared type is HBaseAdmin, so the instanceof test is false only when the
      // field is null. A new admin is therefore taken when none is held, or when the cluster type
      // is anything but HBASE. For an HBASE cluster that already has an admin, the old admin stays
      // and only the counter is updated.
      if (!(this.currentHBaseAdmin instanceof HBaseAdmin) || (clusterType != AliHBaseConstants.ClusterType.HBASE)) {
        HBaseAdmin newHBaseAdmin = connection.getHBaseAdmin();
        HBaseAdmin lastHBaseAdmin = this.currentHBaseAdmin;
        // The field points at the new admin before the old one is closed. Any later read of the
        // field gets the new admin, not the one being shut down.
        this.currentHBaseAdmin = newHBaseAdmin;
        //close last adminImpl
        if (null != lastHBaseAdmin) {
          try {
            // A failed close is only logged. The switch still completes and the new admin is
            // returned.
            lastHBaseAdmin.close();
          } catch (IOException e) {
            LOG.warn("last hbaseAdmin close failed" + e);
          }
        }
      }
      // The counter is refreshed in both branches. So the cluster-type check and any replacement
      // happen once per observed switch, not on every later call.
      this.switchCount = connection.getSwitchCount();
    }
    return this.currentHBaseAdmin;
  }

  @Override
  public int getOperationTimeout() {
    // Reads the field directly instead of calling getCurrentHBaseAdmin(), so the answer comes from
    // the admin held now even if the connection has switched since the last forwarded call. abort,
    // isAborted, close and getConfiguration below work the same way.
    return this.currentHBaseAdmin.getOperationTimeout();
  }

  @Override
  public void abort(String why, Throwable e) {
    this.currentHBaseAdmin.abort(why, e);
  }

  @Override
  public boolean isAborted() {
    return this.currentHBaseAdmin.isAborted();
  }

  @Override
  public void close() throws IOException {
    // Closes only the admin held at this moment. An admin that was replaced earlier was already
    // closed when the switch was processed.
    this.currentHBaseAdmin.close();
  }

  @Override
  public Configuration getConfiguration() {
    // This is the wrapped admin's configuration. It is not the connection's original configuration
    // that createTable and modifyTable pass to AdminUtil.
    return this.currentHBaseAdmin.getConfiguration();
  }

  @Override
  public boolean tableExists(TableName tableName) throws IOException {
    // Like nearly every method below, this first lets getCurrentHBaseAdmin() swap in a new admin
    // if the connection has switched, then asks that admin.
    return getCurrentHBaseAdmin().tableExists(tableName);
  }

  @Override
  public Connection getConnection() {
    // Returns the multi-cluster connection given to the constructor, not the wrapped admin's own
    // connection.
    return this.connection;
  }

  @Override
  public HTableDescriptor[] listTables() throws IOException {
    return getCurrentHBaseAdmin().listTables();
  }

  @Override
  public List<TableDescriptor> listTableDescriptors() throws IOException {
    return getCurrentHBaseAdmin().listTableDescriptors();
  }

  @Override
  public HTableDescriptor[] listTables(Pattern pattern) throws IOException {
    // Filtering happens here on the full list from the active cluster. A null pattern keeps every
    // table. matches() needs the whole name string to match: with pattern "t.*", a table whose
    // getNameAsString is "t1" is kept, but "ns:t1" is dropped because the namespace prefix is part
    // of the string.
    HTableDescriptor[] allTable = listTables();
    return Arrays.stream(allTable)
            .filter(t -> pattern == null || pattern.matcher(t.getTableName().getNameAsString()).matches())
            .toArray(HTableDescriptor[]::new);
  }

  public List<TableDescriptor> listTableDescriptors(Pattern pattern) throws IOException {
    // Same client-side filtering as listTables(Pattern), applied to the descriptor list and
    // collected into a new list. A null pattern returns every descriptor.
    List<TableDescriptor> allTable = listTableDescriptors();
    return allTable.stream()
            .filter(t -> pattern == null || pattern.matcher(t.getTableName().getNameAsString()).matches())
            .collect(Collectors.toList());
  }

  public HTableDescriptor[] listTables(String regex) throws IOException {
    // Pattern.compile throws PatternSyntaxException on a malformed regex before the cluster is
    // contacted. A null regex throws NullPointerException, unlike a null Pattern, which means all
    // tables.
    return listTables(Pattern.compile(regex));
  }

  @Override
  public HTableDescriptor[] listTables(Pattern pattern, boolean includeSysTables) throws IOException {
    // includeSysTables is not consulted. The result equals listTables(pattern), so whether system
    // tables appear depends only on what the wrapped admin's listTables() returns.
    return listTables(pattern);
  }

  public List<TableDescriptor> listTableDescriptors(Pattern pattern, boolean includeSysTables) throws IOException {
    // As with listTables, the includeSysTables flag does not change the result.
    return listTableDescriptors(pattern);
  }

  public HTableDescriptor[] listTables(String regex, boolean includeSysTables) throws IOException {
    // The includeSysTables flag is dropped here too. The regex is compiled and filtered exactly as
    // in listTables(String).
    return listTables(Pattern.compile(regex));
  }

  @Override
  public TableName[] listTableNames() throws IOException {
    return getCurrentHBaseAdmin().listTableNames();
  }

  public TableName[] listTableNames(Pattern pattern) throws IOException {
    // Filters the names with the same whole-string match as listTables(Pattern). getNameAsString
    // includes the namespace for tables outside the default namespace.
    TableName[] allTable = listTableNames();
    return Arrays.stream(allTable)
            .filter(t -> pattern == null || pattern.matcher(t.getNameAsString()).matches())
            .toArray(TableName[]::new);
  }

  public TableName[] listTableNames(String regex) throws IOException {
    return listTableNames(Pattern.compile(regex));
  }

  public TableName[] listTableNames(Pattern pattern, boolean includeSysTables) throws IOException {
    // includeSysTables is not used; the answer is the same as listTableNames(pattern).
    return listTableNames(pattern);
  }

  public TableName[] listTableNames(String regex, boolean includeSysTables) throws IOException {
    return listTableNames(Pattern.compile(regex));
  }

  @Override
  public HTableDescriptor getTableDescriptor(TableName tableName) throws TableNotFoundException, IOException {
    // Goes through getDescriptor, so the switch check happens once, then wraps the returned
    // TableDescriptor in an HTableDescriptor.
    TableDescriptor tableDescriptor = getDescriptor(tableName);
    return new HTableDescriptor(tableDescriptor);
  }

  @Override
  public TableDescriptor getDescriptor(TableName tableName) throws TableNotFoundException, IOException {
    return getCurrentHBaseAdmin().getDescriptor(tableName);
  }

  @Override
  public HTableDescriptor[] listTableDescriptorsByNamespace(String name) throws IOException {
    return getCurrentHBaseAdmin().listTableDescriptorsByNamespace(name);
  }

  @Override
  public List<TableDescriptor> listTableDescriptorsByNamespace(final byte[] name) throws IOException {
    return getCurrentHBaseAdmin().listTableDescriptorsByNamespace(name);
  }

  @Override
  public TableName[] listTableNamesByNamespace(String name) throws IOException {
    return getCurrentHBaseAdmin().listTableNamesByNamespace(name);
  }

  @Override
  public HTableDescriptor[] getTableDescriptorsByTableName(List<TableName> tableNames) throws IOException {
    return getCurrentHBaseAdmin().getTableDescriptorsByTableName(tableNames);
  }

  @Override
  public List<TableDescriptor> listTableDescriptors(List<TableName> tableNames) throws IOException {
    return getCurrentHBaseAdmin().listTableDescriptors(tableNames);
  }

  public HTableDescriptor[] getTableDescriptors(List<String> names)
          throws IOException {
    // Each string is parsed by TableName.valueOf. So "ns:t" selects table t in namespace ns, and
    // an invalid name throws IllegalArgumentException before the cluster is asked.
    List<TableName> tableNameList = names.stream().map(s -> { return TableName.valueOf(s); }).collect(Collectors.toList());
    return getTableDescriptorsByTableName(tableNameList);
  }

  @Override
  public void createTable(TableDescriptor desc) throws IOException {
    // A null split-key array requests a table without pre-split keys. It goes through the
    // two-argument overload, so the creation is also recorded through AdminUtil.
    createTable(desc, (byte[][]) null);
  }

  public void createTable(TableDescriptor desc, byte[] startKey,
                          byte[] endKey, int numRegions) throws IOException {
    // At least three regions are needed because startKey and endKey both become split points. That
    // leaves one region before startKey, one from endKey onward, and at least one between them.
    if (numRegions < 3) {
      throw new IllegalArgumentException("Must create at least three regions");
    } else if (Bytes.compareTo(startKey, endKey) >= 0) {
      throw new IllegalArgumentException("Start key must be smaller than end key");
    } else if (numRegions == 3) {
      // Exactly three regions need no interpolated keys. The two bounds alone give the region
      // before startKey, the range from startKey to endKey, and the region from endKey on.
      createTable(desc, new byte[][]{startKey, endKey});
    } else {
      // Bytes.split returns the two bounds plus the requested number of keys between them. Asking
      // for numRegions - 3 inner keys therefore yields numRegions - 1 split keys. For example,
      // numRegions = 5 calls split(startKey, endKey, 2), which gives four keys and five regions.
      byte[][] splitKeys = Bytes.split(startKey, endKey, numRegions - 3);
      // The result is checked for null and for the expected length. Any other outcome is reported
      // as IllegalArgumentException and no table is created.
      if (splitKeys == null || splitKeys.length != numRegions - 1) {
        throw new IllegalArgumentException("Unable to split key range into enough regions");
      } else {
        this.createTable(desc, splitKeys);
      }
    }
  }

  @Override
  public void createTable(TableDescriptor desc, byte[][] splitKeys)
          throws IOException {
    // The table is created on the active cluster first. The creation is recorded through AdminUtil
    // only after that call returns, so a failed creation records nothing.
    getCurrentHBaseAdmin().createTable(desc, splitKeys);
    try {
      // The record is written with the connection's original configuration, not the wrapped
      // admin's.
      AdminUtil.setCreateInfoNode(connection.getOriginalConf(), desc, splitKeys);
    }catch(Exception e) {
      // Any exception from recording, checked or unchecked, is wrapped in IOException. By then the
      // table already exists on the active cluster, so a caller that catches this cannot assume
      // the creation was undone.
      throw new IOException(e);
    }
  }

  @Override
  public void deleteTable(TableName tableName) throws IOException {
    // Table lifecycle calls from here on are plain delegations to the admin chosen by
    // getCurrentHBaseAdmin(). Unlike createTable and modifyTable, none of them writes an AdminUtil
    // record.
    getCurrentHBaseAdmin().deleteTable(tableName);
  }

  @Override
  public void truncateTable(TableName tableName, boolean preserveSplits)
          throws IOException {
    getCurrentHBaseAdmin().truncateTable(tableName, preserveSplits);
  }

  @Override
  public void enableTable(TableName tableName) throws IOException {
    getCurrentHBaseAdmin().enableTable(tableName);
  }

  @Override
  public void disableTable(TableName tableName) throws IOException {
    getCurrentHBaseAdmin().disableTable(tableName);
  }

  @Override
  public boolean isTableEnabled(TableName tableName) throws IOException {
    return getCurrentHBaseAdmin().isTableEnabled(tableName);
  }

  @Override
  public boolean isTableDisabled(TableName tableName) throws IOException {
    return getCurrentHBaseAdmin().isTableDisabled(tableName);
  }

  @Override
  public boolean isTableAvailable(TableName tableName) throws IOException {
    // Availability is answered by isTableEnabled alone, with no per-region check in this method.
    // The overload that takes splitKeys is forwarded to the wrapped admin instead.
    return isTableEnabled(tableName);
  }

  @Override
  public boolean isTableAvailable(TableName tableName, byte[][] splitKeys)
          throws IOException {
    return getCurrentHBaseAdmin().isTableAvailable(tableName, splitKeys);
  }

  @Override
  public void addColumnFamily(TableName tableName, ColumnFamilyDescriptor columnFamily)
          throws IOException {
    getCurrentHBaseAdmin().addColumnFamily(tableName, columnFamily);
  }

  public void deleteColumn(TableName tableName, byte[] columnFamily)
          throws IOException {
    // Routed through deleteColumnFamily, so the switch check and delegation stay in one place.
    this.deleteColumnFamily(tableName, columnFamily);
  }

  @Override
  public void deleteColumnFamily(TableName tableName, byte[] columnFamily)
          throws IOException {
    getCurrentHBaseAdmin().deleteColumnFamily(tableName, columnFamily);
  }

  @Override
  public void modifyColumnFamily(TableName tableName, ColumnFamilyDescriptor columnFamily)
          throws IOException {
    getCurrentHBaseAdmin().modifyColumnFamily(tableName, columnFamily);
  }

  public void modifyTable(TableName tableName, TableDescriptor td) throws IOException {
    // tableName is not passed on. The table to change is the one named inside td, and going
    // through modifyTable(td) means the change is also recorded.
    modifyTable(td);
  }

  @Override
  public void modifyTable(TableDescriptor td) throws IOException {
    // The table is modified on the active cluster first, then recorded via
    // AdminUtil.setModifyInfoNode with the original configuration.
    getCurrentHBaseAdmin().modifyTable(td);
    try {
      AdminUtil.setModifyInfoNode(connection.getOriginalConf(), td);
    }catch(Exception e) {
      // A recording failure surfaces as IOException after the modification has already been
      // applied.
      throw new IOException(e);
    }
  }

  @Override
  public void modifyNamespace(NamespaceDescriptor descriptor)
          throws IOException {
    // Namespace operations are forwarded unchanged. None of them is recorded through AdminUtil.
    getCurrentHBaseAdmin().modifyNamespace(descriptor);
  }

  @Override
  public void deleteNamespace(String name) throws IOException {
    getCurrentHBaseAdmin().deleteNamespace(name);
  }

  @Override
  public NamespaceDescriptor getNamespaceDescriptor(String name) throws NamespaceNotFoundException, IOException {
    return getCurrentHBaseAdmin().getNamespaceDescriptor(name);
  }

  @Override
  public NamespaceDescriptor[] listNamespaceDescriptors() throws IOException {
    return getCurrentHBaseAdmin().listNamespaceDescriptors();
  }

  @Override
  public void createNamespace(NamespaceDescriptor descriptor)
          throws IOException {
    getCurrentHBaseAdmin().createNamespace(descriptor);
  }

  @Override
  public void flush(TableName tableNameOrRegionName) throws IOException {
    // Flush and compaction requests below go to the admin of whichever cluster is active when each
    // call is made.
    getCurrentHBaseAdmin().flush(tableNameOrRegionName);
  }

  @Override
  public void flushRegion(byte[] regionName) throws IOException {
    getCurrentHBaseAdmin().flushRegion(regionName);
  }

  @Override
  public void compact(TableName tableNameOrRegionName) throws IOException {
    getCurrentHBaseAdmin().compact(tableNameOrRegionName);
  }

  @Override
  public void compactRegion(byte[] regionName) throws IOException {
    getCurrentHBaseAdmin().compactRegion(regionName);
  }

  @Override
  public void compact(TableName tableName, byte[] columnFamily)
          throws IOException {
    getCurrentHBaseAdmin().compact(tableName, columnFamily);
  }

  @Override
  public void compactRegion(byte[] regionName, byte[] columnFamily)
          throws IOException {
    getCurrentHBaseAdmin().compactRegion(regionName, columnFamily);
  }

  @Override
  public void compact(TableName tableName, CompactType compactType)
          throws IOException, InterruptedException {
                            // InterruptedException from the wrapped admin passes through to the
                            // caller unchanged, as in the other CompactType overloads.
                            getCurrentHBaseAdmin().compact(tableName, compactType);
  }

  @Override
  public void compact(TableName tableName, byte[] columnFamily,
                      CompactType compactType) throws IOException, InterruptedException {
    getCurrentHBaseAdmin().compact(tableName, columnFamily, compactType);
  }

  @Override
  public void majorCompact(TableName tableNameOrRegionName) throws IOException {
    getCurrentHBaseAdmin().majorCompact(tableNameOrRegionName);
  }

  @Override
  public void majorCompactRegion(byte[] regionName) throws IOException {
    getCurrentHBaseAdmin().majorCompactRegion(regionName);
  }

  @Override
  public void majorCompact(TableName tableName, byte[] columnFamily)
          throws IOException {
    getCurrentHBaseAdmin().majorCompact(tableName, columnFamily);
  }

  @Override
  public void majorCompactRegion(byte[] regionName, byte[] columnFamily)
          throws IOException {
    getCurrentHBaseAdmin().majorCompactRegion(regionName, columnFamily);
  }

  @Override
  public void majorCompact(TableName tableName, CompactType compactType)
          throws IOException, InterruptedException {
    getCurrentHBaseAdmin().majorCompact(tableName, compactType);
  }

  @Override
  public void majorCompact(TableName tableName, byte[] columnFamily,
                           CompactType compactType) throws IOException, InterruptedException {
    getCurrentHBaseAdmin().majorCompact(tableName, columnFamily, compactType);
  }

  @Override
  public HTableDescriptor[] disableTables(String regex) throws IOException {
    // Unlike listTables(String), the regex here is not matched locally. The wrapped admin selects
    // and disables the tables.
    return getCurrentHBaseAdmin().disableTables(regex);
  }

  @Override
  public HTableDescriptor[] disableTables(Pattern pattern) throws IOException {
    return getCurrentHBaseAdmin().disableTables(pattern);
  }

  @Override
  public HTableDescriptor[] enableTables(String regex) throws IOException {
    return getCurrentHBaseAdmin().enableTables(regex);
  }

  @Override
  public HTableDescriptor[] enableTables(Pattern pattern) throws IOException {
    return getCurrentHBaseAdmin().enableTables(pattern);
  }

  @Override
  public HTableDescriptor[] deleteTables(String regex) throws IOException {
    return getCurrentHBaseAdmin().deleteTables(regex);
  }

  @Override
  public HTableDescriptor[] deleteTables(Pattern pattern) throws IOException {
    return getCurrentHBaseAdmin().deleteTables(pattern);
  }

  @Override
  public void closeRegion(String regionname, String serverName)
          throws IOException {
    // Region and server names are handed to the active cluster's admin exactly as given. Nothing
    // here translates names between clusters after a switch.
    getCurrentHBaseAdmin().closeRegion(regionname, serverName);
  }

  @Override
  public void closeRegion(byte[] regionname, String serverName)
          throws IOException {
    getCurrentHBaseAdmin().closeRegion(regionname, serverName);
  }

  @Override
  public boolean closeRegionWithEncodedRegionName(String encodedRegionName,
                                                  String serverName) throws IOException {
    return getCurrentHBaseAdmin().closeRegionWithEncodedRegionName(encodedRegionName, serverName);
  }

  @Override
  public void closeRegion(ServerName sn, HRegionInfo hri)
          throws IOException {
    getCurrentHBaseAdmin().closeRegion(sn, hri);
  }

  @Override
  public List<HRegionInfo> getOnlineRegions(ServerName sn)
          throws IOException {
    // Returns the list produced by the wrapped admin. This class adds no filtering or copying.
    return getCurrentHBaseAdmin().getOnlineRegions(sn);
  }

  @Override
  public List<RegionInfo> getRegions(ServerName serverName) throws IOException {
    return getCurrentHBaseAdmin().getRegions(serverName);
  }

  @Override
  public void flushRegionServer(ServerName sn) throws IOException {
    getCurrentHBaseAdmin().flushRegionServer(sn);
  }

  @Override
  public void compactRegionServer(ServerName sn) throws IOException {
    getCurrentHBaseAdmin().compactRegionServer(sn);
  }

  @Override
  public void majorCompactRegionServer(ServerName sn) throws IOException {
    getCurrentHBaseAdmin().majorCompactRegionServer(sn);
  }

  @Override
  public void assign(byte[] regionName)
          throws IOException {
    // Region assignment calls are plain delegations. force in unassign is passed through without
    // interpretation.
    getCurrentHBaseAdmin().assign(regionName);
  }

  @Override
  public void unassign(byte[] regionName, boolean force)
          throws IOException {
    getCurrentHBaseAdmin().unassign(regionName, force);
  }

  @Override
  public void offline(byte[] regionName)
          throws IOException {
    getCurrentHBaseAdmin().offline(regionName);
  }

  @Override
  public boolean balancerSwitch(boolean onOrOff, boolean sync)
          throws IOException {
    // Balancer, normalizer, catalog janitor and cleaner chore switches act on the cluster active
    // at call time. Each returns whatever the wrapped admin reports.
    return getCurrentHBaseAdmin().balancerSwitch(onOrOff, sync);
  }

  @Override
  public boolean balance() throws IOException {
    return getCurrentHBaseAdmin().balance();
  }

  @Override
  public boolean balance(boolean force) throws IOException {
    return getCurrentHBaseAdmin().balance(force);
  }

  @Override
  public boolean isBalancerEnabled() throws IOException {
    return getCurrentHBaseAdmin().isBalancerEnabled();
  }

  @Override
  public CacheEvictionStats clearBlockCache(TableName tableName) throws IOException {
    // Block cache statistics come from the active cluster only.
    return getCurrentHBaseAdmin().clearBlockCache(tableName);
  }

  @Override
  public boolean normalize() throws IOException {
    return getCurrentHBaseAdmin().normalize();
  }

  @Override
  public boolean isNormalizerEnabled() throws IOException {
    return getCurrentHBaseAdmin().isNormalizerEnabled();
  }

  @Override
  public boolean normalizerSwitch(boolean on) throws IOException {
    return getCurrentHBaseAdmin().normalizerSwitch(on);
  }

  @Override
  public boolean catalogJanitorSwitch(boolean onOrOff) throws IOException {
    return getCurrentHBaseAdmin().catalogJanitorSwitch(onOrOff);
  }

  @Override
  public int runCatalogJanitor() throws IOException {
    // The count is returned exactly as the wrapped admin reports it.
    return getCurrentHBaseAdmin().runCatalogJanitor();
  }

  @Override
  public boolean isCatalogJanitorEnabled() throws IOException {
    return getCurrentHBaseAdmin().isCatalogJanitorEnabled();
  }

  @Override
  public boolean cleanerChoreSwitch(boolean onOrOff) throws IOException {
    return getCurrentHBaseAdmin().cleanerChoreSwitch(onOrOff);
  }

  @Override
  public boolean runCleanerChore() throws IOException {
    return getCurrentHBaseAdmin().runCleanerChore();
  }

  @Override
  public boolean isCleanerChoreEnabled() throws IOException {
    return getCurrentHBaseAdmin().isCleanerChoreEnabled();
  }

  @Override
  public void mergeRegions(byte[] nameOfRegionA, byte[] nameOfRegionB, boolean forcible)
          throws IOException {
    // The merge variants pass forcible and the region names through unchanged. The
    // Future-returning forms hand back the wrapped admin's Future as is.
    getCurrentHBaseAdmin().mergeRegions(nameOfRegionA, nameOfRegionB, forcible);
  }

  @Override
  public Future<Void> mergeRegionsAsync(byte[] nameOfRegionA, byte[] nameOfRegionB, boolean forcible)
          throws IOException {
    return getCurrentHBaseAdmin().mergeRegionsAsync(nameOfRegionA, nameOfRegionB, forcible);
  }

  @Override
  public Future<Void> mergeRegionsAsync(byte[][] nameofRegionsToMerge,
                                        boolean forcible) throws IOException {
    return getCurrentHBaseAdmin().mergeRegionsAsync(nameofRegionsToMerge, forcible);
  }

  @Override
  public void split(TableName tableNameOrRegionName) throws IOException {
    // Split calls, with or without a split point, are forwarded to the admin of the active
    // cluster.
    getCurrentHBaseAdmin().split(tableNameOrRegionName);
  }

  @Override
  public void splitRegion(byte[] regionName) throws IOException {
    getCurrentHBaseAdmin().splitRegion(regionName);
  }

  @Override
  public void split(TableName tableNameOrRegionName, byte[] splitPoint)
          throws IOException {
    getCurrentHBaseAdmin().split(tableNameOrRegionName, splitPoint);
  }

  @Override
  public void splitRegion(byte[] regionName, byte[] splitPoint)
          throws IOException {
    getCurrentHBaseAdmin().splitRegion(regionName, splitPoint);
  }

  @Override
  public Future<Void> splitRegionAsync(byte[] regionName, byte[] splitPoint)
          throws IOException {
    return getCurrentHBaseAdmin().splitRegionAsync(regionName, splitPoint);
  }

  @Override
  public Future<Void> modifyTableAsync(TableName tableName, TableDescriptor td)
          throws IOException {
    // Unlike modifyTable(td), both async forms go straight to the wrapped admin and write no
    // AdminUtil record.
    return getCurrentHBaseAdmin().modifyTableAsync(tableName, td);
  }

  @Override
  public Future<Void> modifyTableAsync(TableDescriptor td) throws IOException {
    return getCurrentHBaseAdmin().modifyTableAsync(td);
  }

  @Override
  public void shutdown() throws IOException {
    // Shuts down whichever cluster is active when this is called.
    getCurrentHBaseAdmin().shutdown();
  }

  @Override
  public void stopMaster() throws IOException {
    getCurrentHBaseAdmin().stopMaster();
  }

  @Override
  public boolean isMasterInMaintenanceMode() throws IOException {
    return getCurrentHBaseAdmin().isMasterInMaintenanceMode();
  }

  @Override
  public void stopRegionServer(String hostnamePort) throws IOException {
    getCurrentHBaseAdmin().stopRegionServer(hostnamePort);
  }

  @Override
  public ClusterMetrics getClusterMetrics(EnumSet<ClusterMetrics.Option> options) throws IOException {
    // options is passed through, so which metrics are filled in depends on the wrapped admin.
    return getCurrentHBaseAdmin().getClusterMetrics(options);
  }

  @Override
  public List<RegionMetrics> getRegionMetrics(ServerName serverName, TableName tableName) throws IOException {
    return getCurrentHBaseAdmin().getRegionMetrics(serverName, tableName);
  }

  @Override
  public Future<Void> createNamespaceAsync(NamespaceDescriptor nd)
          throws IOException {
    // The async namespace forms return the wrapped admin's Future and add no waiting of their own.
    return getCurrentHBaseAdmin().createNamespaceAsync(nd);
  }

  @Override
  public Future<Void> modifyNamespaceAsync(NamespaceDescriptor nd)
          throws IOException {
    return getCurrentHBaseAdmin().modifyNamespaceAsync(nd);
  }

  @Override
  public List<HRegionInfo> getTableRegions(TableName tableName) throws IOException {
    return getCurrentHBaseAdmin().getTableRegions(tableName);
  }

  @Override
  public List<RegionInfo> getRegions(TableName tableName) throws IOException {
    return getCurrentHBaseAdmin().getRegions(tableName);
  }

  @Override
  public boolean abortProcedure(long procId, boolean mayInterruptIfRunning) throws IOException {
    // Procedure ids are sent as given to the active cluster's admin. An id obtained before a
    // switch is still sent to the admin now in use.
    return getCurrentHBaseAdmin().abortProcedure(procId, mayInterruptIfRunning);
  }

  @Override
  public Future<Boolean> abortProcedureAsync(long procId, boolean mayInterruptIfRunning) throws IOException {
    return getCurrentHBaseAdmin().abortProcedureAsync(procId, mayInterruptIfRunning);
  }

  @Override
  public String getProcedures() throws IOException {
    // The string is whatever the wrapped admin returns. No parsing or reformatting happens here.
    return getCurrentHBaseAdmin().getProcedures();
  }

  @Override
  public String getLocks() throws IOException {
    return getCurrentHBaseAdmin().getLocks();
  }

  @Override
  public void rollWALWriter(ServerName serverName)
          throws IOException {
    getCurrentHBaseAdmin().rollWALWriter(serverName);
  }

  @Override
  public CompactionState getCompactionState(TableName tableNameOrRegionName)
          throws IOException {
    // Compaction state and last-major-compaction timestamps are read from the active cluster.
    return getCurrentHBaseAdmin().getCompactionState(tableNameOrRegionName);
  }

  @Override
  public CompactionState getCompactionState(TableName tableNameOrRegionName,
                                            CompactType compactType) throws IOException {
    return getCurrentHBaseAdmin().getCompactionState(tableNameOrRegionName, compactType);
  }

  @Override
  public CompactionState getCompactionStateForRegion(byte[] regionName)
          throws IOException {
    return getCurrentHBaseAdmin().getCompactionStateForRegion(regionName);
  }

  @Override
  public long getLastMajorCompactionTimestamp(TableName tableName)
          throws IOException {
    return getCurrentHBaseAdmin().getLastMajorCompactionTimestamp(tableName);
  }

  @Override
  public long getLastMajorCompactionTimestampForRegion(byte[] regionName)
          throws IOException {
    return getCurrentHBaseAdmin().getLastMajorCompactionTimestampForRegion(regionName);
  }

  @Override
  public void snapshot(String snapshotNameString, TableName tableNameString)
          throws IOException {
    // Snapshot names are resolved by the admin of the cluster active at the time of each call.
    getCurrentHBaseAdmin().snapshot(snapshotNameString, tableNameString);
  }

  @Override
  public void snapshot(byte[] snapshotName, TableName tableName)
          throws IOException {
    getCurrentHBaseAdmin().snapshot(snapshotName, tableName);
  }

  @Override
  public void snapshot(String snapshotName, TableName tableName, SnapshotType type)
          throws IOException {
    getCurrentHBaseAdmin().snapshot(snapshotName, tableName, type);
  }

  @Override
  public void snapshot(SnapshotDescription snapshot) throws IOException {
    getCurrentHBaseAdmin().snapshot(snapshot);
  }

  @Override
  public void snapshotAsync(SnapshotDescription snapshot) throws IOException {
    // Returns once the wrapped admin has accepted the request. Use isSnapshotFinished to poll for
    // completion.
    getCurrentHBaseAdmin().snapshotAsync(snapshot);
  }

  @Override
  public boolean isSnapshotFinished(SnapshotDescription snapshot) throws IOException {
    return getCurrentHBaseAdmin().isSnapshotFinished(snapshot);
  }

  @Override
  public void restoreSnapshot(byte[] snapshotName) throws IOException {
    getCurrentHBaseAdmin().restoreSnapshot(snapshotName);
  }

  @Override
  public void restoreSnapshot(String snapshotName) throws IOException {
    getCurrentHBaseAdmin().restoreSnapshot(snapshotName);
  }

  @Override
  public Future<Void> restoreSnapshotAsync(String snapshotName) throws IOException {
    return getCurrentHBaseAdmin().restoreSnapshotAsync(snapshotName);
  }

  @Override
  public void restoreSnapshot(byte[] snapshotName, boolean takeFailSafeSnapshot) throws IOException {
    // takeFailSafeSnapshot and restoreAcl are passed through without interpretation here.
    getCurrentHBaseAdmin().restoreSnapshot(snapshotName, takeFailSafeSnapshot);
  }

  @Override
  public void restoreSnapshot(String snapshotName, boolean takeFailSafeSnapshot) throws IOException {
    getCurrentHBaseAdmin().restoreSnapshot(snapshotName, takeFailSafeSnapshot);
  }

  @Override
  public void restoreSnapshot(String snapshotName, boolean takeFailSafeSnapshot, boolean restoreAcl) throws IOException {
    getCurrentHBaseAdmin().restoreSnapshot(snapshotName, takeFailSafeSnapshot, restoreAcl);
  }

  @Override
  public void cloneSnapshot(byte[] snapshotName, TableName tableName) throws IOException {
    // Clones are created through the wrapped admin, so no AdminUtil record is written for the new
    // table.
    getCurrentHBaseAdmin().cloneSnapshot(snapshotName, tableName);
  }

  @Override
  public void cloneSnapshot(String snapshotName, TableName tableName, boolean restoreAcl) throws IOException {
    getCurrentHBaseAdmin().cloneSnapshot(snapshotName, tableName, restoreAcl);
  }

  @Override
  public void cloneSnapshot(String snapshotName, TableName tableName) throws IOException {
    getCurrentHBaseAdmin().cloneSnapshot(snapshotName, tableName);
  }

  @Override
  public Future<Void> cloneSnapshotAsync(String snapshotName, TableName tableName) throws IOException {
    return getCurrentHBaseAdmin().cloneSnapshotAsync(snapshotName, tableName);
  }

  @Override
  public void execProcedure(String signature, String instance,
                            Map<String, String> props) throws IOException {
    // signature, instance and props are forwarded unchanged, and so is the returned byte array in
    // execProcedureWithReturn.
    getCurrentHBaseAdmin().execProcedure(signature, instance, props);
  }

  @Override
  public byte[] execProcedureWithReturn(String signature, String instance,
                                        Map<String, String> props) throws IOException {
    return getCurrentHBaseAdmin().execProcedureWithReturn(signature, instance, props);
  }

  @Override
  public boolean isProcedureFinished(String signature, String instance,
                                     Map<String, String> props) throws IOException {
    return getCurrentHBaseAdmin().isProcedureFinished(signature, instance, props);
  }

  @Override
  public List<SnapshotDescription> listSnapshots() throws IOException {
    return getCurrentHBaseAdmin().listSnapshots();
  }

  @Override
  public List<SnapshotDescription> listSnapshots(String regex) throws IOException {
    // Regex matching for snapshot listing and deletion is done by the wrapped admin, not by the
    // local filtering used for tables.
    return getCurrentHBaseAdmin().listSnapshots(regex);
  }

  @Override
  public List<SnapshotDescription> listSnapshots(Pattern pattern) throws IOException {
    return getCurrentHBaseAdmin().listSnapshots(pattern);
  }

  @Override
  public List<SnapshotDescription> listTableSnapshots(String tableNameRegex,
                                                      String snapshotNameRegex) throws IOException {
    return getCurrentHBaseAdmin().listTableSnapshots(tableNameRegex, snapshotNameRegex);
  }

  @Override
  public List<SnapshotDescription> listTableSnapshots(Pattern tableNamePattern, Pattern snapshotNamePattern) throws IOException {
    return getCurrentHBaseAdmin().listTableSnapshots(tableNamePattern, snapshotNamePattern);
  }

  @Override
  public void deleteSnapshot(byte[] snapshotName) throws IOException {
    getCurrentHBaseAdmin().deleteSnapshot(snapshotName);
  }

  @Override
  public void deleteSnapshot(String snapshotName) throws IOException {
    getCurrentHBaseAdmin().deleteSnapshot(snapshotName);
  }

  @Override
  public void deleteSnapshots(String regex) throws IOException {
    getCurrentHBaseAdmin().deleteSnapshots(regex);
  }

  @Override
  public void deleteSnapshots(Pattern pattern) throws IOException {
    getCurrentHBaseAdmin().deleteSnapshots(pattern);
  }

  @Override
  public void deleteTableSnapshots(String tableNameRegex, String snapshotNameRegex) throws IOException {
    getCurrentHBaseAdmin().deleteTableSnapshots(tableNameRegex, snapshotNameRegex);
  }

  @Override
  public void deleteTableSnapshots(Pattern tableNamePattern, Pattern snapshotNamePattern) throws IOException {
    getCurrentHBaseAdmin().deleteTableSnapshots(tableNamePattern, snapshotNamePattern);
  }

  @Override
  public void setQuota(QuotaSettings quota) throws IOException {
    // Quota settings and lookups act on the active cluster only.
    getCurrentHBaseAdmin().setQuota(quota);
  }

  @Override
  public QuotaRetriever getQuotaRetriever(QuotaFilter filter) throws IOException {
    return getCurrentHBaseAdmin().getQuotaRetriever(filter);
  }

  @Override
  public List<QuotaSettings> getQuota(QuotaFilter filter) throws IOException {
    return getCurrentHBaseAdmin().getQuota(filter);
  }

  @Override
  public CoprocessorRpcChannel coprocessorService() {
    // This override declares no checked exception, so an IOException from getCurrentHBaseAdmin()
    // or the call is caught here.
    try {
      return (getCurrentHBaseAdmin().coprocessorService());
    } catch (IOException e) {
      LOG.error("coprocessorService failed : " + e);
    }
    // After the error is logged the method returns null. Callers must handle null as well as a
    // channel.
    return null;
  }

  @Override
  public CoprocessorRpcChannel coprocessorService(ServerName sn) {
    try {
      // Same handling as the no-argument form. A failure is logged and yields null instead of an
      // exception.
      return (getCurrentHBaseAdmin().coprocessorService(sn));
    } catch (IOException e) {
      LOG.error("coprocessorService failed : " + e);
    }
    return null;
  }

  @Override
  public void updateConfiguration(ServerName server)
          throws IOException {
    // Both forms ask the active cluster to reload configuration. They do not touch the
    // configuration this class reads hbase.cluster.type from.
    getCurrentHBaseAdmin().updateConfiguration(server);
  }

  @Override
  public void updateConfiguration() throws IOException {
    getCurrentHBaseAdmin().updateConfiguration();
  }

  @Override
  public List<SecurityCapability> getSecurityCapabilities() throws IOException {
    return getCurrentHBaseAdmin().getSecurityCapabilities();
  }

  @Override
  public boolean splitSwitch(boolean enabled, boolean synchronous) throws IOException {
    // Each switch returns whatever previous state the wrapped admin reports.
    return getCurrentHBaseAdmin().splitSwitch(enabled, synchronous);
  }

  @Override
  public boolean mergeSwitch(boolean enabled, boolean synchronous) throws IOException {
    return getCurrentHBaseAdmin().mergeSwitch(enabled, synchronous);
  }

  @Override
  public boolean isSplitEnabled() throws IOException {
    return getCurrentHBaseAdmin().isSplitEnabled();
  }

  @Override
  public boolean isMergeEnabled() throws IOException {
    return getCurrentHBaseAdmin().isMergeEnabled();
  }

  @Override
  public void addReplicationPeer(String peerId, ReplicationPeerConfig peerConfig, boolean enabled) throws IOException {
    // Replication peer calls change peers on the active cluster only.
    getCurrentHBaseAdmin().addReplicationPeer(peerId, peerConfig, enabled);
  }

  @Override
  public void removeReplicationPeer(String peerId) throws IOException {
    getCurrentHBaseAdmin().removeReplicationPeer(peerId);
  }

  @Override
  public void enableReplicationPeer(String peerId) throws IOException {
    getCurrentHBaseAdmin().enableReplicationPeer(peerId);
  }

  @Override
  public void disableReplicationPeer(String peerId) throws IOException {
    getCurrentHBaseAdmin().disableReplicationPeer(peerId);
  }

  @Override
  public ReplicationPeerConfig getReplicationPeerConfig(String peerId) throws IOException {
    return getCurrentHBaseAdmin().getReplicationPeerConfig(peerId);
  }

  @Override
  public void updateReplicationPeerConfig(String peerId, ReplicationPeerConfig peerConfig) throws IOException {
    getCurrentHBaseAdmin().updateReplicationPeerConfig(peerId, peerConfig);
  }

  @Override
  public void appendReplicationPeerTableCFs(String id, Map<TableName, List<String>> tableCfs) throws ReplicationException, IOException {
    // ReplicationException from the wrapped admin reaches the caller unchanged, alongside
    // IOException.
    getCurrentHBaseAdmin().appendReplicationPeerTableCFs(id, tableCfs);
  }

  @Override
  public void removeReplicationPeerTableCFs(String id, Map<TableName, List<String>> tableCfs) throws ReplicationException, IOException {
    getCurrentHBaseAdmin().removeReplicationPeerTableCFs(id, tableCfs);
  }

  @Override
  public List<ReplicationPeerDescription> listReplicationPeers() throws IOException {
    return getCurrentHBaseAdmin().listReplicationPeers();
  }

  @Override
  public List<ReplicationPeerDescription> listReplicationPeers(Pattern pattern) throws IOException {
    return getCurrentHBaseAdmin().listReplicationPeers(pattern);
  }

  @Override
  public void decommissionRegionServers(List<ServerName> servers, boolean offload)
          throws IOException {
    // servers and offload are forwarded unchanged. The recommission call likewise passes
    // encodedRegionNames as given.
    getCurrentHBaseAdmin().decommissionRegionServers(servers, offload);
  }

  @Override
  public List<ServerName> listDecommissionedRegionServers() throws IOException {
    return getCurrentHBaseAdmin().listDecommissionedRegionServers();
  }

  @Override
  public void recommissionRegionServer(ServerName server, List<byte[]> encodedRegionNames)
          throws IOException {
    getCurrentHBaseAdmin().recommissionRegionServer(server, encodedRegionNames);
  }

  @Override
  public List<TableCFs> listReplicatedTableCFs() throws IOException {
    return getCurrentHBaseAdmin().listReplicatedTableCFs();
  }

  @Override
  public void enableTableReplication(TableName tableName) throws IOException {
    // Table replication is enabled or disabled through the wrapped admin without local checks on
    // the table.
    getCurrentHBaseAdmin().enableTableReplication(tableName);
  }

  @Override
  public void disableTableReplication(TableName tableName) throws IOException {
    getCurrentHBaseAdmin().disableTableReplication(tableName);
  }

  @Override
  public void clearCompactionQueues(ServerName serverName, Set<String> queues) throws IOException, InterruptedException {
    // queues is passed through unchanged, and InterruptedException propagates to the caller.
    getCurrentHBaseAdmin().clearCompactionQueues(serverName, queues);
  }

  @Override
  public List<ServerName> clearDeadServers(List<ServerName> servers)
          throws IOException {
    // Returns the list from the wrapped admin.
    return getCurrentHBaseAdmin().clearDeadServers(servers);
  }

  @Override
  public Future<Void> createTableAsync(TableDescriptor desc, byte[][] splitKeys)
          throws IOException {
    // Goes straight to the wrapped admin. Unlike createTable(desc, splitKeys), no AdminUtil record
    // is written.
    return getCurrentHBaseAdmin().createTableAsync(desc, splitKeys);
  }

  @Override
  public Future<Void> deleteTableAsync(TableName tn)
          throws IOException {
    return getCurrentHBaseAdmin().deleteTableAsync(tn);
  }

  @Override
  public Future<Void> truncateTableAsync(TableName tn,
                                         boolean preserveSplits) throws IOException {
    // preserveSplits is passed through unchanged.
    return getCurrentHBaseAdmin().truncateTableAsync(tn, preserveSplits);
  }

  @Override
  public Future<Void> enableTableAsync(TableName tn)
          throws IOException {
    return getCurrentHBaseAdmin().enableTableAsync(tn);
  }

  @Override
  public Future<Void> disableTableAsync(TableName tn)
          throws IOException {
    return getCurrentHBaseAdmin().disableTableAsync(tn);
  }

  @Override
  public Pair<Integer, Integer> getAlterStatus(TableName tableName)
          throws IOException {
    // The pair is returned exactly as the wrapped admin computes it for the active cluster.
    return getCurrentHBaseAdmin().getAlterStatus(tableName);
  }

  @Override
  public Pair<Integer, Integer> getAlterStatus(byte[] tableName)
          throws IOException {
    return getCurrentHBaseAdmin().getAlterStatus(tableName);
  }

  @Override
  public Future<Void> deleteColumnFamilyAsync(TableName tableName,
                                              byte[] columnFamily) throws IOException {
    // The async column-family forms return the wrapped admin's Future and do not wait for it.
    return getCurrentHBaseAdmin().deleteColumnFamilyAsync(tableName, columnFamily);
  }

  @Override
  public Future<Void> addColumnFamilyAsync(TableName tableName,
                                           ColumnFamilyDescriptor columnFamily) throws IOException {
    return getCurrentHBaseAdmin().addColumnFamilyAsync(tableName, columnFamily);
  }

  @Override
  public Future<Void> modifyColumnFamilyAsync(TableName tableName,
                                              ColumnFamilyDescriptor columnFamily) throws IOException {
    return getCurrentHBaseAdmin().modifyColumnFamilyAsync(tableName, columnFamily);
  }

  @Override
  public Future<Void> deleteNamespaceAsync(String name)
          throws IOException {
    return getCurrentHBaseAdmin().deleteNamespaceAsync(name);
  }

  @Override
  public void move(byte[] encodedRegionName, byte[] destServerName) throws IOException {
    // encodedRegionName and destServerName go to the active cluster's admin unchanged.
    getCurrentHBaseAdmin().move(encodedRegionName,destServerName);
  }

  @Override
  public void splitRegionSync(byte[] regionName, byte[] splitPoint) throws IOException {
    getCurrentHBaseAdmin().splitRegionSync(regionName,splitPoint);
  }

  @Override
  public void splitRegionSync(byte[] regionName, byte[] splitPoint, long timeout, TimeUnit units) throws IOException {
    // timeout and units are passed through, so any waiting happens inside the wrapped admin.
    getCurrentHBaseAdmin().splitRegionSync(regionName,splitPoint,timeout,units);
  }

  @Override
  public byte[][] rollHLogWriter(String serverName) throws IOException {
    // Returns the byte arrays from the wrapped admin without copying them.
    return getCurrentHBaseAdmin().rollHLogWriter(serverName);
  }

  @Override
  public void mergeRegionsSync(byte[] nameOfRegionA, byte[] nameOfRegionB, boolean forcible) throws IOException {
    getCurrentHBaseAdmin().mergeRegionsSync(nameOfRegionA,nameOfRegionB,forcible);
  }

  @Override
  Future<Void> splitRegionAsync(RegionInfo hri, byte[] splitRow) throws IOException {
    // These package-private HBaseAdmin methods are overridden as well. Calls to them on this
    // object therefore reach the wrapped admin and not the state inherited from super(conn).
    return getCurrentHBaseAdmin().splitRegionAsync(hri,splitRow);
  }

  @Override
  Pair<RegionInfo, ServerName> getRegion(byte[] regionName) throws IOException {
    // Returns the wrapped admin's pair for the region name.
    return getCurrentHBaseAdmin().getRegion(regionName);
  }

  @Override
  public List<AliHBaseIndexDescriptor> describeIndex(TableName tableName) throws IOException {
    // Reads the field as it stands instead of calling getCurrentHBaseAdmin(), so no pending switch
    // is processed here. The cast is reached only after isHBaseUE() has seen an AliHBaseUEAdmin.
    if (isHBaseUE()) {
      return ((AliHBaseUEAdmin)currentHBaseAdmin).describeIndex(tableName);
    }
    // Fails with the unchecked UnsupportedOperationException, not IOException, whenever either
    // condition in isHBaseUE() is false.
    throw new UnsupportedOperationException("describeIndex not supported by HBase, please use HBaseUE instead.");
  }

  @Override
  public void createIndex(AliHBaseIndexDescriptor indexDesc) throws IOException {
    // Same guard as describeIndex. The early return means the throw below is reached only when the
    // guard fails.
    if (isHBaseUE()) {
      ((AliHBaseUEAdmin)currentHBaseAdmin).createIndex(indexDesc);
      return;
    }
    throw new UnsupportedOperationException("createIndex not supported by HBase, please use HBaseUE instead.");
  }

  @Override
  public void createIndex(AliHBaseIndexDescriptor indexDesc, byte[][] splitKeys) throws IOException {
    // splitKeys is passed through unchanged to the wrapped admin.
    if (isHBaseUE()) {
      ((AliHBaseUEAdmin)currentHBaseAdmin).createIndex(indexDesc, splitKeys);
      return;
    }
    throw new UnsupportedOperationException("createIndex not supported by HBase, please use HBaseUE instead.");
  }

  @Override
  public void createIndex(AliHBaseIndexDescriptor indexDesc, byte[] startKey, byte[] endKey, int numRegions) throws IOException {
    // The range arguments are not validated here, unlike createTable with a key range. Any checks
    // are left to the wrapped admin.
    if (isHBaseUE()) {
      ((AliHBaseUEAdmin)currentHBaseAdmin).createIndex(indexDesc, startKey, endKey, numRegions);
      return;
    }
    throw new UnsupportedOperationException("createIndex not supported by HBase, please use HBaseUE instead.");
  }

  @Override
  public void deleteIndex(String indexName, TableName tableName) throws IOException {
    // Same guard and failure mode as the other index methods.
    if (isHBaseUE()) {
      ((AliHBaseUEAdmin)currentHBaseAdmin).deleteIndex(indexName, tableName);
      return;
    }
    throw new UnsupportedOperationException("deleteIndex not supported by HBase, please use HBaseUE instead.");
  }

  @Override
  public void offlineIndex(String indexName, TableName tableName) throws IOException {
    // Same guard. The index is taken offline through the held admin without processing a pending
    // switch.
    if (isHBaseUE()) {
      ((AliHBaseUEAdmin)currentHBaseAdmin).offlineIndex(indexName, tableName);
      return;
    }
    throw new UnsupportedOperationException("offlineIndex not supported by HBase, please use HBaseUE instead.");
  }

  private boolean isHBaseUE() {
    // The type is read fresh from hbase.cluster.type in connection.getConfiguration() on every
    // call, not from the original configuration given to AdminUtil. Enum.valueOf throws on an
    // unset or unknown value, so callers then see that exception instead of
    // UnsupportedOperationException.
    AliHBaseConstants.ClusterType clusterType = AliHBaseConstants.ClusterType.valueOf(connection.getConfiguration().get("hbase.cluster.type"));
    // Both conditions must hold. The held admin must be an AliHBaseUEAdmin and the configured type
    // must be HBASEUE, so an HBASEUE setting alone does not enable the index and registration
    // methods.
    return ((currentHBaseAdmin instanceof AliHBaseUEAdmin) && (clusterType == AliHBaseConstants.ClusterType.HBASEUE));
  }

  @Override
  public void registerBDSCluster(String hbaseSourceName, String bdsClusterkey, String hbaseConnectionString, String username, String password) throws IOException {
    // The connection string and credentials are handed to the wrapped admin unchanged. This class
    // does not store or log them.
    if (isHBaseUE()) {
      ((AliHBaseUEAdmin)currentHBaseAdmin).registerBDSCluster(hbaseSourceName, bdsClusterkey, hbaseConnectionString, username, password);
      return;
    }
    throw new UnsupportedOperationException("registerBDSCluster not supported by HBase, please use HBaseUE instead.");
  }

  @Override
  public void registerSolrCluster(String solrSourceName, String solrConnectionStr) throws IOException {
    // Same guard. The source name and connection string go to the wrapped admin as given.
    if (isHBaseUE()) {
      ((AliHBaseUEAdmin)currentHBaseAdmin).registerSolrCluster(solrSourceName, solrConnectionStr);
      return;
    }
    throw new UnsupportedOperationException("registerSolrCluster not supported by HBase, please use HBaseUE instead.");
  }

  @Override
  public void registerESCluster(String esSourceName, String esConnectionStr, String userName, String password) throws IOException {
    // Same guard. userName and password are forwarded without being kept here.
    if (isHBaseUE()) {
      ((AliHBaseUEAdmin)currentHBaseAdmin).registerESCluster(esSourceName, esConnectionStr, userName, password);
      return;
    }
    throw new UnsupportedOperationException("registerESCluster not supported by HBase, please use HBaseUE instead.");
  }

  @Override
  public void unregisterSolrCluster(boolean force) throws IOException {
    // force is passed through unchanged. Its effect is decided by the wrapped admin.
    if (isHBaseUE()) {
      ((AliHBaseUEAdmin)currentHBaseAdmin).unregisterSolrCluster(force);
      return;
    }
    throw new UnsupportedOperationException("unregisterSolrCluster not supported by HBase, please use HBaseUE instead.");
  }

  @Override
  public void unregisterESCluster(boolean force) throws IOException {
    // Same guard and pass-through of force as unregisterSolrCluster.
    if (isHBaseUE()) {
      ((AliHBaseUEAdmin)currentHBaseAdmin).unregisterESCluster(force);
      return;
    }
    throw new UnsupportedOperationException("unregisterESCluster not supported by HBase, please use HBaseUE instead.");
  }

  @Override
  public void unregisterBDSCluster(boolean force) throws IOException {
    // Last of the guarded methods. It behaves like the other unregister calls and throws
    // UnsupportedOperationException when the guard fails.
    if (isHBaseUE()) {
      ((AliHBaseUEAdmin)currentHBaseAdmin).unregisterBDSCluster(force);
      return;
    }
    throw new UnsupportedOperationException("unregisterBDSCluster not supported by HBase, please use HBaseUE instead.");
  }
}
