/*
 * Presents one HBase client connection that is backed by an active cluster connection and an
 * optional standby connection, and forwards almost every call to whichever is active at that
 * moment. onChangeCluster builds and swaps the underlying connections; the value of
 * "hbase.cluster.type" picks a plain ConnectionImplementation (HBASE) or an
 * AliHBaseUEClusterConnection (HBASEUE). The table, buffered-mutator, admin and region-locator
 * factories also branch on that type and wrap their results in the AliHBaseMulti* classes. The
 * constructor creates no connection, so onChangeCluster must run before any forwarding method is
 * used. Worker pools are created lazily, and close shuts a pool down only if this class created
 * it.
 */
package org.apache.hadoop.hbase.client;

import com.alibaba.hbase.client.AliHBaseConstants.ClusterType;
import com.alibaba.hbase.haclient.ClusterSwitchUtil;
import com.alibaba.hbase.haclient.dualservice.AutoSwitch;
import com.alibaba.hbase.haclient.dualservice.DualExecutor;

import java.io.Closeable;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HRegionLocation;
import org.apache.hadoop.hbase.MasterNotRunningException;
import org.apache.hadoop.hbase.RegionLocations;
import org.apache.hadoop.hbase.ServerName;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.ZooKeeperConnectionException;
import org.apache.hadoop.hbase.client.backoff.ClientBackoffPolicy;
import org.apache.hadoop.hbase.ipc.RpcControllerFactory;
import org.apache.hadoop.hbase.security.User;
import org.apache.hadoop.hbase.shaded.protobuf.generated.AdminProtos;
import org.apache.hadoop.hbase.shaded.protobuf.generated.ClientProtos;
import org.apache.hadoop.hbase.util.Threads;

public class AliHBaseMultiClusterConnection implements ClusterConnection, Closeable {
  private static final Log LOG = LogFactory.getLog(AliHBaseMultiClusterConnection.class);

  /**
   * Target of nearly every forwarding method. It is replaced inside onChangeCluster, and volatile
   * makes a swap visible to threads that are already forwarding calls.
   */
  private volatile ClusterConnection activeConnectionImpl;
  /**
   * Trades places with activeConnectionImpl on each two-cluster switch. It stays null until a
   * standby configuration has been supplied or if creating it failed.
   */
  private volatile ClusterConnection standbyConnectionImpl;

  /**
   * Incremented at the end of each onChangeCluster. A failed active creation recurses into a
   * single-cluster switch first, so that path adds 2 instead of 1.
   */
  protected volatile long switchCount = 0;
  protected volatile Configuration conf;  // Active Configuration
  protected volatile Configuration standbyConf;  // Standby Configuration
  protected User user;
  protected volatile boolean closed = false;
  protected volatile boolean aborted = false;
  /**
   * Set only when getBatchPool builds the pool itself. A pool passed to the constructor leaves it
   * false, so close never shuts down a caller's executor.
   */
  protected volatile boolean cleanupPool = false;
  protected volatile boolean cleanupStandbyPool = false;

  private ExecutorService batchPool = null;
  private ExecutorService standbyBatchPool = null;
  // Created lazily and shared by this connection
  private volatile AsyncProcess asyncProcess = null;
  // Cluster type
  private ClusterType activeClusterType = null;
  private ClusterType standbyClusterType = null;

  /**
   * Read once from the constructor's configuration and not updated by later cluster switches.
   */
  protected boolean dualServiceEnable;
  protected DualExecutor dualExecutor;
  protected AutoSwitch autoSwitch;

  /**
   * Only stores state. No connection exists until onChangeCluster is called.
   */
  protected AliHBaseMultiClusterConnection(Configuration conf,
                                   ExecutorService pool,
                                   User user) throws IOException {
    this.conf = conf;
    this.user = user;
    this.batchPool = pool;
    this.dualServiceEnable = conf.getBoolean("hbase.dualservice.enable", false);
  }

  /**
   * Chooses the implementation from the configuration's cluster type. A missing key makes
   * Enum.valueOf throw NullPointerException and an unknown name throws IllegalArgumentException,
   * so the default branch is reached only for any other constant of the enum.
   */
  protected ClusterConnection createConnection(Configuration conf,
                                               User user,
                                               ExecutorService pool) throws IOException {
    ClusterType clusterType = getClusterTypeFromConf(conf);
    ClusterConnection newClusterConnection = null;
    switch (clusterType){
      case HBASE:
        newClusterConnection = new ConnectionImplementation(conf, pool, user);
        break;
      case HBASEUE:
        newClusterConnection = new AliHBaseUEClusterConnection(conf, pool, user);
        break;
      default:
        throw new IOException("Cluster is null, can not create connection");
    }
    return newClusterConnection;
  }

  /**
   * Passes this wrapper as the connection, so requests from the process go through the active
   * delegate. Returns null for HBASEUE, and getAsyncProcess does not cache a null, so it calls
   * this again each time.
   */
  protected AsyncProcess createAsyncProcess() {
    ClusterType clusterType;
    clusterType = ClusterType.valueOf(conf.get("hbase.cluster.type"));
    if (clusterType == ClusterType.HBASE) {
      return new AsyncProcess(this, conf, RpcRetryingCallerFactory.instantiate(conf,
          getStatisticsTracker()), RpcControllerFactory.instantiate(conf));
    }
    return null;
  }

  /**
   * A zero for either thread count becomes eight per available processor; with 4 processors, 0
   * gives 32. The default queue holds maxThreads times "hbase.client.max.total.tasks", for example
   * 256 * 100 = 25600 tasks.
   */
  protected ExecutorService getThreadPool(int maxThreads, int coreThreads, String nameHint,
                                       BlockingQueue<Runnable> passedWorkQueue) {
    if (maxThreads == 0) {
      maxThreads = Runtime.getRuntime().availableProcessors() * 8;
    }
    if (coreThreads == 0) {
      coreThreads = Runtime.getRuntime().availableProcessors() * 8;
    }
    long keepAliveTime = conf.getLong("hbase.hconnection.threads.keepalivetime", 60);
    BlockingQueue<Runnable> workQueue = passedWorkQueue;
    if (workQueue == null) {
      workQueue =
          new LinkedBlockingQueue<Runnable>(maxThreads *
              conf.getInt("hbase.client.max.total.tasks", 100));
    }
    ThreadPoolExecutor tpe = new ThreadPoolExecutor(
        coreThreads,
        maxThreads,
        keepAliveTime,
        TimeUnit.SECONDS,
        workQueue,
        Threads.newDaemonThreadFactory(this.toString() + nameHint));
    // Lets even core threads exit after keepAliveTime seconds of idleness (60 by default), so an
    // idle connection holds no threads.
    tpe.allowCoreThreadTimeOut(true);
    return tpe;
  }

  /**
   * Creates the shared active pool at most once under the object lock, with 256 core and max
   * threads by default, and records that close must shut it down.
   */
  private ExecutorService getBatchPool() {
    if (this.batchPool == null) {
      synchronized (this) {
        if (this.batchPool == null) {
          this.batchPool = getThreadPool(this.conf.getInt("hbase.hconnection.threads.max", 256),
              this.conf.getInt("hbase.hconnection.threads.core", 256), "-shared-", null);
          this.cleanupPool = true;
        }
      }
    }
    return this.batchPool;
  }

  /**
   * Reads its sizes from standbyConf, so it needs a two-cluster onChangeCluster to have stored
   * standbyConf first.
   */
  private ExecutorService getStandbyBatchPool() {
    if (this.standbyBatchPool == null) {
      synchronized (this) {
        if (this.standbyBatchPool == null) {
          this.standbyBatchPool = getThreadPool(this.standbyConf.getInt("hbase.hconnection.threads.max", 256),
              this.standbyConf.getInt("hbase.hconnection.threads.core", 256), "-shared-", null);
          this.cleanupStandbyPool = true;
        }
      }
    }
    return this.standbyBatchPool;
  }

  /**
   * With a null standbyConf it always creates a fresh active connection. Otherwise it swaps the
   * two existing connections and rebuilds only the one that is null or closed. The swap does not
   * compare the connections with the passed configurations; it assumes the new active target is
   * the one the old standby pointed to.
   */
  protected synchronized void onChangeCluster(final Configuration activeConf,
                                              final Configuration standbyConf) throws IOException {
    // Synchronized to prevent multiple cluster changes at the same time
    this.conf = new Configuration(activeConf);
    final String activeConnectKey = ClusterSwitchUtil.getConnectKey(activeConf);
    // Derived from the private copy stored in conf, which has the same cluster type as activeConf.
    ClusterType localActiveType = getClusterTypeFromConf(conf);
    if (standbyConf == null) {
      ClusterType lastClusterType = activeClusterType;
      // On the first switch no type is recorded yet, so the new type stands in for deciding
      // whether to close the previous connection.
      if (lastClusterType == null) {
        lastClusterType = localActiveType;
      }
      // Get last connection
      Connection lastConnection = activeConnectionImpl;
      LOG.info("Creating new connection to " + activeConnectKey);
      // The replacement is installed before the old connection is closed, so concurrent callers
      // always find a connection to forward to.
      activeConnectionImpl = createConnection(activeConf, user, getBatchPool());
      activeClusterType = localActiveType;
      // Only a previous HBASE connection is closed here; an HBASEUE connection that is replaced
      // stays open.
      if (lastConnection != null &&
              !lastConnection.isClosed() &&
              lastClusterType == ClusterType.HBASE) {
        LOG.info("Closing old connection on " +
            ClusterSwitchUtil.getConnectKey(lastConnection.getConfiguration()) +
            " since destination cluster is changed");
        lastConnection.close();
      }
    } else {
      // Kept as a copy so later changes to the caller's object do not change pool sizing in
      // getStandbyBatchPool.
      this.standbyConf = new Configuration(standbyConf);
      final String standbyConnectKey = ClusterSwitchUtil.getConnectKey(standbyConf);
      ClusterType localStandbyType = getClusterTypeFromConf(standbyConf);

      // High available client, keep two connections
      // Exchange connection
      ClusterConnection tempConnection = activeConnectionImpl;
      // After the swap, the former standby serves traffic, and the former active connection is
      // kept warm as the new standby.
      activeConnectionImpl = standbyConnectionImpl;
      standbyConnectionImpl = tempConnection;

      if (activeConnectionImpl == null ||
              activeConnectionImpl.isClosed()) {
        LOG.info("Creating new active connection to " + activeConnectKey);
        // On failure this turns dual service off on the caller's standbyConf object itself. It
        // then re-enters this synchronized method through the single-cluster path, so the standby
        // cluster becomes the sole active connection and conf becomes a copy of standbyConf.
        try {
          activeConnectionImpl = createConnection(activeConf, user, getBatchPool());
        } catch (Throwable t) {
          // Switch to standby cluster to continue work
          LOG.warn("Create active connection failed with error : " + t);
          LOG.warn("Disable dual service, try connect standby cluster");
          standbyConf.setBoolean("hbase.dualservice.enable", false);
          onChangeCluster(standbyConf, null);
          localActiveType = getClusterTypeFromConf(standbyConf);
        }
      }

      if (standbyConnectionImpl == null ||
              standbyConnectionImpl.isClosed()) {
        LOG.info("Creating new standby connection to " + standbyConnectKey);
        // A failure here is only logged, so standbyConnectionImpl may stay null or closed.
        // getHTableWithStandbyConnection then yields null for HBASEUE.
        try {
          standbyConnectionImpl = createConnection(standbyConf, user, getStandbyBatchPool());
        } catch (Throwable t) {
          LOG.warn("Create standby connection failed with error : " + t);
        }
      }
      activeClusterType = localActiveType;
      standbyClusterType = localStandbyType;
      // Resetting happens only on two-cluster switches; the single-cluster path leaves autoSwitch
      // untouched.
      if (autoSwitch != null) {
        autoSwitch.reset();
      }
    }

    switchCount ++;
    return;
  }

  private ClusterType getClusterTypeFromConf(Configuration conf) {
    // Throws NullPointerException if the key is absent and IllegalArgumentException for a name
    // that is not a ClusterType constant.
    return ClusterType.valueOf(conf.get("hbase.cluster.type"));
  }

  public long getSwitchCount() {
    return switchCount;
  }

  @Override
  @Deprecated
  public boolean isMasterRunning() throws MasterNotRunningException, ZooKeeperConnectionException {
    // Like the other one-line delegating methods, this reads activeConnectionImpl once per call. A
    // call racing a switch reaches either the old or the new connection, and a call made before
    // any switch throws NullPointerException.
    return activeConnectionImpl.isMasterRunning();
  }

  @Override
  public boolean isTableAvailable(final TableName tableName, final byte[][] splitKeys)
      throws IOException {
    return activeConnectionImpl.isTableAvailable(tableName, splitKeys);
  }

  @Override
  public HRegionLocation locateRegion(final TableName tableName,
      final byte[] row) throws IOException{
    return activeConnectionImpl.locateRegion(tableName, row);
  }

  @Override
  public void clearRegionCache() {
    activeConnectionImpl.clearRegionCache();
  }

  @Override
  public void cacheLocation(final TableName tableName, final RegionLocations location) {
    activeConnectionImpl.cacheLocation(tableName, location);
  }

  @Override
  public void clearRegionCache(final TableName tableName) {
    activeConnectionImpl.clearRegionCache(tableName);
  }

  @Override
  public void deleteCachedRegionLocation(final HRegionLocation location) {
    activeConnectionImpl.deleteCachedRegionLocation(location);
  }

  @Override
  public HRegionLocation relocateRegion(final TableName tableName,
      final byte[] row) throws IOException{
    return activeConnectionImpl.relocateRegion(tableName, row);
  }

  @Override
  public RegionLocations relocateRegion(final TableName tableName,
      final byte[] row, int replicaId) throws IOException{
    return activeConnectionImpl.relocateRegion(tableName, row, replicaId);
  }

  @Override
  public void updateCachedLocations(final TableName tableName, byte[] regionName, byte[] rowkey,
      final Object exception, final ServerName source) {
    activeConnectionImpl.updateCachedLocations(tableName, regionName, rowkey, exception, source);
  }

  @Override
  public HRegionLocation locateRegion(final byte[] regionName) throws IOException {
    return activeConnectionImpl.locateRegion(regionName);
  }

  @Override
  public List<HRegionLocation> locateRegions(final TableName tableName) throws IOException {
    return activeConnectionImpl.locateRegions(tableName);
  }

  @Override
  public List<HRegionLocation> locateRegions(final TableName tableName,
      final boolean useCache, final boolean offlined) throws IOException{
    return activeConnectionImpl.locateRegions(tableName, useCache, offlined);
  }

  @Override
  public RegionLocations locateRegion(final TableName tableName,
      final byte[] row, boolean useCache, boolean retry) throws IOException {
    // Fills in the default replica id and goes through the five-argument overload, which forwards
    // to the active connection.
    return locateRegion(tableName, row, useCache, retry, RegionReplicaUtil.DEFAULT_REPLICA_ID);
  }

  @Override
  public RegionLocations locateRegion(final TableName tableName,
      final byte[] row, boolean useCache, boolean retry, int replicaId) throws IOException {
    return activeConnectionImpl.locateRegion(tableName, row, useCache, retry, replicaId);
  }

  @Override
  public MasterKeepAliveConnection getMaster() throws IOException {
    return activeConnectionImpl.getMaster();
  }

  @Override
  public AdminProtos.AdminService.BlockingInterface getAdmin(ServerName serverName) throws IOException {
    return activeConnectionImpl.getAdmin(serverName);
  }

  @Override
  public ClientProtos.ClientService.BlockingInterface getClient(ServerName serverName) throws IOException {
    return activeConnectionImpl.getClient(serverName);
  }

  @Override
  public HRegionLocation getRegionLocation(TableName tableName, byte[] row, boolean reload)
      throws IOException {
    return activeConnectionImpl.getRegionLocation(tableName, row, reload);
  }

  @Override
  public void clearCaches(ServerName sn) {
    activeConnectionImpl.clearCaches(sn);
  }

  @Override
  public NonceGenerator getNonceGenerator() {
    return activeConnectionImpl.getNonceGenerator();
  }

  /**
   * Double-checked creation under the object lock, so concurrent first calls share one
   * AsyncProcess. The result is kept across cluster switches.
   */
  public AsyncProcess getAsyncProcess() {
    if (asyncProcess != null) {
      return asyncProcess;
    }
    synchronized (this) {
      if (asyncProcess != null) {
        return asyncProcess;
      }
      asyncProcess = createAsyncProcess();
      return asyncProcess;
    }
  }

  @Override
  public RpcRetryingCallerFactory getNewRpcRetryingCallerFactory(Configuration conf) {
    return activeConnectionImpl.getNewRpcRetryingCallerFactory(conf);
  }

  @Override
  public RpcRetryingCallerFactory getRpcRetryingCallerFactory() {
    return activeConnectionImpl.getRpcRetryingCallerFactory();
  }

  @Override
  public RpcControllerFactory getRpcControllerFactory() {
    return activeConnectionImpl.getRpcControllerFactory();
  }

  @Override
  public ConnectionConfiguration getConnectionConfiguration() {
    return activeConnectionImpl.getConnectionConfiguration();
  }

  @Override
  public ServerStatisticTracker getStatisticsTracker() {
    return activeConnectionImpl.getStatisticsTracker();
  }

  @Override
  public ClientBackoffPolicy getBackoffPolicy() {
    return activeConnectionImpl.getBackoffPolicy();
  }

  @Override
  public MetricsConnection getConnectionMetrics() {
    return activeConnectionImpl.getConnectionMetrics();
  }

  @Override
  public boolean hasCellBlockSupport() {
    return activeConnectionImpl.hasCellBlockSupport();
  }

  @Override
  public Configuration getConfiguration() {
    // Returns the private copy of the active configuration made by the latest switch, or the
    // constructor's object before any switch.
    return conf;
  }

  @Override
  public Table getTable(TableName tableName) throws IOException {
    // Uses the shared active pool, creating it on first use.
    return getTableBuilder(tableName, getBatchPool()).build();
  }

  @Override
  public TableState getTableState(TableName tableName) throws IOException {
    return activeConnectionImpl.getTableState(tableName);
  }

  @Override
  public AdminProtos.AdminService.BlockingInterface getAdminForMaster()
      throws IOException {
    return activeConnectionImpl.getAdminForMaster();
  }

  public HTable getHTable(TableName tableName) {
    // Passes this wrapper rather than the delegate, so an HBASE HTable keeps following whichever
    // connection is active later.
    return getHTable(tableName, getBatchPool(), activeClusterType, this, false);
  }

  public HTable getHTableWithStandbyConnection(TableName tableName) {
    // Hands over the standby delegate directly, together with the pool sized from standbyConf.
    return getHTable(tableName, getStandbyBatchPool(), standbyClusterType, standbyConnectionImpl, true);
  }

  /**
   * Returns null when the cluster type matches neither constant, or for an HBASEUE standby request
   * while the standby connection is null or closed.
   */
  public HTable getHTable(TableName tableName,
                          ExecutorService pool,
                          ClusterType clusterType,
                          ClusterConnection connection,
                          boolean isStandby) {
    if (clusterType == ClusterType.HBASE) {
      // The anonymous builder's build returns null; it exists only to carry the table name and
      // connection configuration into the HTable constructor. The retrying and controller
      // factories come from the active connection even when connection is the standby one.
      return new HTable(connection, new TableBuilderBase(tableName, connection.getConnectionConfiguration()) {
        @Override
        public Table build() {
          return null;
        }
      }, getRpcRetryingCallerFactory(), getRpcControllerFactory(), pool);
    } else if (clusterType == ClusterType.HBASEUE) {
      if(!isStandby) {
        return (HTable)(activeConnectionImpl.getTableBuilder(tableName, pool).build());
      } else {
        // get table by standby connection
        if (standbyConnectionImpl != null && !standbyConnectionImpl.isClosed()) {
          return (HTable)(standbyConnectionImpl.getTableBuilder(tableName, pool).build());
        }
      }
    } else {
      LOG.error("getHTable can not get cluster type, return null");
      return null;
    }
    return null;
  }

  @Override
  public TableBuilder getTableBuilder(final TableName tableName, final ExecutorService pool) {
    // Reads the type from the current configuration on each call instead of using
    // activeClusterType. After a failed switch, conf already holds the standby copy, so both
    // agree.
    ClusterType clusterType = ClusterType.valueOf(conf.get("hbase.cluster.type"));
    if (clusterType == ClusterType.HBASE) {
      return new TableBuilderBase(tableName, getConnectionConfiguration()) {
        @Override
        public Table build() {
          // Passing this builder gives the HTable its table name and connection configuration.
          // Wrapping it in AliHBaseMultiTable ties the table to this multi-cluster connection.
          HTable htable = new HTable(AliHBaseMultiClusterConnection.this,
              this, getRpcRetryingCallerFactory(), getRpcControllerFactory(), pool);
          return new AliHBaseMultiTable(tableName, AliHBaseMultiClusterConnection.this, htable);
        }
      };
    } else if (clusterType == ClusterType.HBASEUE) {
      return new TableBuilderBase(tableName, getConnectionConfiguration()) {
        @Override
        public Table build() {
          // activeConnectionImpl is read when build runs, not when the builder is made. A builder
          // kept across a switch therefore builds against the newer active connection.
          HTable htable = (HTable)AliHBaseMultiClusterConnection.this.activeConnectionImpl.
            getTableBuilder(tableName, pool).build();
          return new AliHBaseMultiTable(tableName, AliHBaseMultiClusterConnection.this, htable);
        }
      };
    } else {
      LOG.error("getTableBuilder can not get cluster type, return null");
      return null;
    }
  }

  // Delegates to getTableBuilder, which reads the cluster type again
  @Override
  public Table getTable(TableName tableName, ExecutorService pool) throws IOException {
    return getTableBuilder(tableName, pool).build();
  }

  @Override
  public RegionLocator getRegionLocator(TableName tableName) throws IOException {
    // An HBASE locator is built on this wrapper so its lookups go to the current active
    // connection. An HBASEUE locator belongs to the delegate that was active when it was created.
    ClusterType clusterType = ClusterType.valueOf(conf.get("hbase.cluster.type"));
    if (clusterType == ClusterType.HBASE) {
      return new HRegionLocator(tableName, this);
    } else if (clusterType == ClusterType.HBASEUE) {
      return activeConnectionImpl.getRegionLocator(tableName);
    } else {
      LOG.error("getRegionLocator ClusterType is null , return null");
      return null;
    }
  }

  @Override
  public Admin getAdmin() throws IOException {
    // Every returned Admin is wrapped in AliHBaseMultiAdmin, whichever cluster type produced the
    // inner HBaseAdmin.
    HBaseAdmin hbaseAdmin = getHBaseAdmin();
    return new AliHBaseMultiAdmin(this, hbaseAdmin);
  }

  public HBaseAdmin getHBaseAdmin() throws IOException {
    ClusterType clusterType = ClusterType.valueOf(conf.get("hbase.cluster.type"));
    if (clusterType == ClusterType.HBASE) {
      return new HBaseAdmin(this);
    } else if (clusterType == ClusterType.HBASEUE) {
      // Relies on an HBASEUE delegate returning an AliHBaseUEAdmin; any other Admin type would
      // make this cast throw ClassCastException.
      return (AliHBaseUEAdmin)(activeConnectionImpl.getAdmin());
    } else {
      LOG.error("getHBaseAdmin ClusterType is null , return null");
      return null;
    }
  }

  @Override
  public boolean isTableEnabled(TableName tableName) throws IOException {
    return activeConnectionImpl.isTableEnabled(tableName);
  }

  @Override
  public boolean isTableDisabled(TableName tableName) throws IOException {
    return activeConnectionImpl.isTableDisabled(tableName);
  }

  @Override
  public int getCurrentNrHRS() throws IOException {
    return activeConnectionImpl.getCurrentNrHRS();
  }

  @Override
  public BufferedMutator getBufferedMutator(TableName tableName) throws IOException {
    return getBufferedMutator(new BufferedMutatorParams(tableName));
  }

  @Override
  public BufferedMutator getBufferedMutator(BufferedMutatorParams params)
      throws IOException {
    BufferedMutator bufferedMutator = getBufferedMutatorByType(params);
    bufferedMutator = new AliHBaseMultiBufferedMutator(this, bufferedMutator, params);
    return bufferedMutator;
  }

  public BufferedMutator getBufferedMutatorByType(BufferedMutatorParams params)
          throws IOException {
    ClusterType clusterType = ClusterType.valueOf(conf.get("hbase.cluster.type"));
    if (clusterType == ClusterType.HBASE) {
      // Fills unset fields in the caller's params object itself. For example, a writeBufferSize
      // left at UNSET is replaced by the active connection's configured write buffer size before
      // the mutator is built.
      if (params.getTableName() == null) {
        throw new IllegalArgumentException("TableName cannot be null.");
      }
      if (params.getPool() == null) {
        // Without a caller-supplied pool, the mutator gets HTable's default executor built from
        // the current active configuration.
        params.pool(HTable.getDefaultExecutor(getConfiguration()));
      }
      if (params.getWriteBufferSize() == BufferedMutatorParams.UNSET) {
        params.writeBufferSize(getConnectionConfiguration().getWriteBufferSize());
      }
      if (params.getMaxKeyValueSize() == BufferedMutatorParams.UNSET) {
        params.maxKeyValueSize(getConnectionConfiguration().getMaxKeyValueSize());
      }
      // For HBase, use BufferedMutatorImpl
      return new BufferedMutatorImpl(this, getRpcRetryingCallerFactory(), getRpcControllerFactory(), params);

    } else if (clusterType == ClusterType.HBASEUE) {
      // For HBASEUE the delegate fills in the params defaults itself.
      return this.activeConnectionImpl.getBufferedMutator(params);
    } else {
      LOG.error("getBufferedMutator ClusterType is null , return null");
      return null;
    }
  }

  @Override
  public void close() throws IOException {
    // Makes close idempotent. closed is set only after every step succeeds, so an exception
    // partway leaves closed false and lets close be tried again.
    if (this.closed) {
      return;
    }

    if (activeConnectionImpl != null) {
      activeConnectionImpl.close();
    }
    if (standbyConnectionImpl != null) {
      standbyConnectionImpl.close();
    }
    // Pools are shut down after the connections are closed

    shutdownBatchPool(this.batchPool, this.cleanupPool);
    // The standby pool is passed even when it was never created; cleanupStandbyPool is then false
    // and shutdownBatchPool does nothing with the null reference.
    shutdownBatchPool(this.standbyBatchPool, this.cleanupStandbyPool);
    if (dualExecutor != null) {
      dualExecutor.close();
    }
    closed = true;
  }

  @Override
  public boolean isClosed() {
    return closed;
  }

  @Override
  public void abort(String why, Throwable throwable) {
    // Aborts the standby connection too when one exists. The aborted flag set below is not what
    // isAborted reports.
    activeConnectionImpl.abort(why, throwable);
    if (standbyConnectionImpl != null) {
      standbyConnectionImpl.abort(why, throwable);
    }
    this.aborted = true;
  }

  @Override
  public boolean isAborted() {
    // Reports only the active delegate's state, so it ignores an abort of a connection that has
    // since been swapped out.
    return activeConnectionImpl.isAborted();
  }

  /**
   * Waits up to 10 seconds for queued and running tasks, then forces shutdown. An interrupt while
   * waiting also forces an immediate shutdown.
   */
  private void shutdownBatchPool(ExecutorService pool, boolean cleanupPool) {
    if (cleanupPool && !pool.isShutdown()) {
      pool.shutdown();
      try {
        if (!pool.awaitTermination(10, TimeUnit.SECONDS)) {
          pool.shutdownNow();
        }
      } catch (InterruptedException e) {
        pool.shutdownNow();
      }
    }
  }

  /**
   * Returns the same field as getConfiguration: the copy of the active configuration taken at the
   * latest switch.
   */
  public Configuration getOriginalConf() {
    return conf;
  }

  public DualExecutor getDualExecutor() {
    return dualExecutor;
  }

}
