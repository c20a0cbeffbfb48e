/*
 * Adapts an AliHBaseUEConnection to HBase's ClusterConnection interface, so code written against
 * the cluster-level client API can run on top of it. Table, mutator, locator, admin, configuration
 * and lifecycle calls are forwarded to the wrapped connection, which is the only state this class
 * holds. Region lookups open a table from that connection, cast it to AliHBaseUETable and ask it
 * for locations. No location cache is kept, so the cache-maintenance methods do nothing. Several
 * RPC-level accessors return null, false or zero instead of real objects.
 */
package org.apache.hadoop.hbase.client;

import com.alibaba.hbase.client.AliHBaseUEClientService;
import com.alibaba.hbase.client.AliHBaseUEConnection;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutorService;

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

public class AliHBaseUEClusterConnection implements ClusterConnection {
    /**
     * The single delegate: every forwarded call and every region lookup goes through it, and close
     * and abort act on it directly.
     */
    private AliHBaseUEConnection connection;

    /**
     * Builds and owns a new underlying connection from the configuration, executor and user; any
     * IOException from that construction propagates to the caller.
     */
    public AliHBaseUEClusterConnection(Configuration conf, ExecutorService executor, User userProvider) throws IOException {
        this.connection = new AliHBaseUEConnection(conf, executor, userProvider);
    }

    /**
     * Wraps an existing connection as given, so closing this wrapper also closes that shared
     * instance.
     */
    public AliHBaseUEClusterConnection(AliHBaseUEConnection connection) {
        this.connection = connection;
    }

    public AliHBaseUEConnection getAliHBaseUEConnection() {
        return connection;
    }

    /**
     * Passes the limit straight to the wrapped connection; this wrapper keeps no copy of it.
     */
    public void setCULimit(int cuLimit) {
        connection.setCULimit(cuLimit);
    }

    @Override
    public boolean isMasterRunning() throws MasterNotRunningException, ZooKeeperConnectionException {
        // Reports a running master unconditionally, without contacting anything.
        return true;
    }

    @Override
    public boolean isTableAvailable(TableName tableName, byte[][] bytes) throws IOException {
        // Each call opens a fresh Admin and closes it through try-with-resources, so no Admin
        // outlives the query.
        try (Admin admin = getAdmin()) {
            return admin.isTableAvailable(tableName, bytes);
        }
    }

    @Override
    public boolean isTableEnabled(TableName tableName) throws IOException {
        try (Admin admin = getAdmin()) {
            return admin.isTableAvailable(tableName);
        }
    }

    @Override
    public boolean isTableDisabled(TableName tableName) throws IOException {
        try (Admin admin = getAdmin()) {
            return admin.isTableDisabled(tableName);
        }
    }

    @Override
    public TableState getTableState(TableName tableName) throws IOException {
        try (Admin admin = getAdmin()) {
            // Enabled is checked first, then disabled; a table that is neither falls through to
            // DISABLING, so this method never reports ENABLING or any other state.
            if (isTableEnabled(tableName)) {
                return new TableState(tableName, TableState.State.ENABLED);
            } else if (isTableDisabled(tableName)) {
                return new TableState(tableName, TableState.State.DISABLED);
            } else {
                return new TableState(tableName, TableState.State.DISABLING);
            }
        }
    }

    @Override
    public HRegionLocation locateRegion(TableName tableName, byte[] bytes) throws IOException {
        // The cast requires getTable to return an AliHBaseUETable, and any other Table type fails
        // with ClassCastException; the table is closed once the location has been read.
        try (AliHBaseUETable table = (AliHBaseUETable) getTable(tableName)) {
            return table.getRegionLocation(bytes);
        }
    }

    /**
     * With no location cache here, this and the following cache operations have nothing to clear
     * or store.
     */
    @Override
    public void clearRegionCache() {
    }

    @Override
    public void cacheLocation(final TableName tableName, final RegionLocations location) {
    }

    @Override
    public void clearRegionCache(TableName tableName) {
    }

    @Override
    public void deleteCachedRegionLocation(HRegionLocation hRegionLocation) {
    }

    @Override
    public HRegionLocation relocateRegion(TableName tableName, byte[] bytes) throws IOException {
        // Without a cache there is nothing to bypass, so relocating is the same fresh lookup as
        // locateRegion.
        return locateRegion(tableName, bytes);
    }

    @Override
    public RegionLocations relocateRegion(TableName tableName, byte[] bytes, int replicaId) throws IOException {
        // The replicaId is ignored; the result wraps only the single location found for the row.
        RegionLocations regionLocations = new RegionLocations(locateRegion(tableName, bytes));
        return regionLocations;
    }

    @Override
    public void updateCachedLocations(TableName tableName, byte[] regionName, byte[] rowkey, Object exception, ServerName serverName) {
        // Failure reports are dropped, since there are no cached locations to invalidate.
        return;
    }

    @Override
    public HRegionLocation locateRegion(byte[] bytes) throws IOException {
        // A region name alone gives no table to open, so this lookup is rejected.
        throw new UnsupportedOperationException("locateRegion by region name is not supported");
    }

    @Override
    public List<HRegionLocation> locateRegions(TableName tableName) throws IOException {
        return locateRegions(tableName, false, false);
    }

    @Override
    public List<HRegionLocation> locateRegions(TableName tableName, boolean useCache, boolean offlined) throws IOException {
        // useCache and offlined are ignored; all locations are read from the table on each call.
        try (AliHBaseUETable table = (AliHBaseUETable) getTable(tableName)) {
            return table.getAllRegionLocations();
        }
    }

    @Override
    public RegionLocations locateRegion(TableName tableName, byte[] bytes, boolean useCache, boolean retry) throws IOException {
        // useCache and retry have no effect; the result holds the one location returned by the
        // two-argument lookup.
        RegionLocations regionLocations = new RegionLocations(locateRegion(tableName, bytes));
        return regionLocations;
    }

    @Override
    public RegionLocations locateRegion(TableName tableName, byte[] bytes, boolean useCache, boolean retry, int replicaId) throws IOException {
        // replicaId is dropped and the four-argument overload does the work.
        return locateRegion(tableName, bytes, useCache, retry);
    }

    @Override
    public MasterKeepAliveConnection getMaster() throws IOException {
        // No master stub is provided, so callers receive null.
        return null;
    }

    @Override
    public AdminProtos.AdminService.BlockingInterface getAdminForMaster() throws IOException {
        return null;
    }

    @Override
    public AdminProtos.AdminService.BlockingInterface getAdmin(ServerName serverName) throws IOException {
        return null;
    }

    @Override
    public ClientProtos.ClientService.BlockingInterface getClient(ServerName serverName) throws IOException {
        // A new client-service object is built on each call over the shared connection; the server
        // name is not used.
        return new AliHBaseUEClientService(connection);
    }

    @Override
    public HRegionLocation getRegionLocation(TableName tableName, byte[] bytes, boolean reload) throws IOException {
        return locateRegion(tableName, bytes);
    }

    @Override
    public void clearCaches(ServerName sn) {
    }

    @Override
    public NonceGenerator getNonceGenerator() {
        return null;
    }

    public AsyncProcess getAsyncProcess() {
        return null;
    }

    @Override
    public RpcRetryingCallerFactory getNewRpcRetryingCallerFactory(Configuration configuration) {
        return null;
    }

    @Override
    public RpcRetryingCallerFactory getRpcRetryingCallerFactory() {
        return null;
    }

    @Override
    public RpcControllerFactory getRpcControllerFactory() {
        return null;
    }

    @Override
    public ConnectionConfiguration getConnectionConfiguration() {
        // A new ConnectionConfiguration is derived from the delegate's Configuration on every
        // call.
        return new ConnectionConfiguration(connection.getConfiguration());
    }

    @Override
    public ServerStatisticTracker getStatisticsTracker() {
        return null;
    }

    @Override
    public ClientBackoffPolicy getBackoffPolicy() {
        return null;
    }

    @Override
    public MetricsConnection getConnectionMetrics() {
        return null;
    }

    @Override
    public boolean hasCellBlockSupport() {
        // Reports that cell blocks are not supported.
        return false;
    }

    @Override
    public int getCurrentNrHRS() throws IOException {
        // Reports zero region servers regardless of the cluster.
        return 0;
    }

    @Override
    public Table getTable(TableName tableName) throws IOException {
        return connection.getTable(tableName);
    }

    @Override
    public Table getTable(TableName tableName, ExecutorService executorService) throws IOException {
        return connection.getTable(tableName, executorService);
    }

    @Override
    public Configuration getConfiguration() {
        return connection.getConfiguration();
    }

    @Override
    public BufferedMutator getBufferedMutator(TableName tableName) throws IOException {
        return connection.getBufferedMutator(tableName);
    }

    @Override
    public BufferedMutator getBufferedMutator(BufferedMutatorParams bufferedMutatorParams) throws IOException {
        return connection.getBufferedMutator(bufferedMutatorParams);
    }

    @Override
    public RegionLocator getRegionLocator(TableName tableName) throws IOException {
        return connection.getRegionLocator(tableName);
    }

    @Override
    public Admin getAdmin() throws IOException {
        // Returns the delegate's Admin; the table-state helpers above close each one they obtain.
        return connection.getAdmin();
    }

    @Override
    public void close() throws IOException {
        connection.close();
    }

    @Override
    public boolean isClosed() {
        return connection.isClosed();
    }

    @Override
    public TableBuilder getTableBuilder(TableName tableName, ExecutorService executorService) {
        return connection.getTableBuilder(tableName, executorService);
    }

    @Override
    public void abort(String why, Throwable throwable) {
        // Abort state lives in the delegate, so isAborted reflects this call.
        connection.abort(why, throwable);
    }

    @Override
    public boolean isAborted() {
        return connection.isAborted();
    }
}
