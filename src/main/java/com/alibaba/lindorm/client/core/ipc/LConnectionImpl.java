/*
 * Ties together everything one shared client connection needs: an RpcClient whose per-server
 * proxies are cached here, a locator that picks servers and caches regions, a ConfigUpdater that
 * polls seed servers, table meta and metrics, and a scheduler for delayed retries. Calls reach a
 * server through LServerCallable.connect, which asks this object to locate a server and then for
 * its proxy. Seed-server replies come in through applyDynamicConfig, which updates the config,
 * tells the locator and every registered service, and refreshes the server list. Closing only
 * counts down a shared reference until the last holder, when shutdown stops every part.
 */
package com.alibaba.lindorm.client.core.ipc;

import com.alibaba.lindorm.client.LindormClientConfig;
import com.alibaba.lindorm.client.LindormClientConstants;
import com.alibaba.lindorm.client.core.LindormBasicService;
import com.alibaba.lindorm.client.core.meta.LDRegionLocation;
import com.alibaba.lindorm.client.core.meta.TableMeta;
import com.alibaba.lindorm.client.core.meta.TableMetaCache;
import com.alibaba.lindorm.client.core.metrics.PassiveMetrics;
import com.alibaba.lindorm.client.core.metrics.TableMetricsManager;
import com.alibaba.lindorm.client.core.tableservice.DmlOperation;
import com.alibaba.lindorm.client.core.utils.SchemaUtils;
import com.alibaba.lindorm.client.exception.LindormException;

import io.netty.util.concurrent.DefaultThreadFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The connection that the services of one seed server list and user share: the RPC client, the
 * locator of servers, the config updater and the caches. It is got from
 * {@link LConnectionManager} and really closes when the last service that got it closes it.
 */
public class LConnectionImpl implements LConnection {

    private static final Log LOG = LogFactory.getLog(LConnectionImpl.class);

    /**
     * The sharing key that LConnectionManager built; release uses it to find this connection's
     * reference count.
     */
    private final String                                         key;
    private final LindormClientConfig                            config;
    private final RpcClient                                      rpcClient;
    private final ConfigUpdater                                  configUpdater;
    private final TableMetaCache                                 tableMetaCache;
    private final TableMetricsManager                            tableMetricsManager;
    private final PassiveMetrics                                 passiveMetrics;
    /**
     * Its threads are daemons named lindorm-client-pool, so they do not keep the JVM alive; its
     * size comes from the config.
     */
    private final ScheduledExecutorService                       delayRetryPool;
    /**
     * Services by name; onConfigChange passes every config change on to each of them.
     */
    private final ConcurrentHashMap<String, LindormBasicService> services    =
        new ConcurrentHashMap<String, LindormBasicService>();
    /**
     * One proxy per server; since LDServerAddress equality ignores the IDC, a host and port listed
     * in two IDCs share one entry.
     */
    private final ConcurrentHashMap<LDServerAddress, LindormClientProtocol> proxies =
        new ConcurrentHashMap<LDServerAddress, LindormClientProtocol>();
    /**
     * Volatile because setLdServerLocator can swap it while other threads locate servers through
     * it.
     */
    private volatile LDServerLocator                             locator;
    private volatile boolean                                     closed      = false;

    LConnectionImpl(LindormClientConfig config, String key) throws IOException {
        this.key = key;
        this.config = config;
        this.rpcClient = new RpcClient(config);
        this.tableMetaCache = new TableMetaCache();
        this.tableMetricsManager = new TableMetricsManager(config);
        this.passiveMetrics = new PassiveMetrics();
        this.delayRetryPool = Executors.newScheduledThreadPool(config.getInt(
            LindormClientConstants.CLIENT_DELAY_RETRY_THREAD_POOL_SIZE,
            LindormClientConstants.CLIENT_DELAY_RETRY_THREAD_POOL_SIZE_DEFAULT), new DefaultThreadFactory(
            "lindorm-client-pool", true));
        // If building or starting the updater or locator fails, shutdown stops the RPC client and
        // retry pool already made before the error is rethrown; the null checks in shutdown cover
        // the fields not yet set.
        try {
            this.configUpdater = new ConfigUpdater(this, config);
            if (config.getBoolean(LindormClientConstants.LINDOM_RPC_ONLY_USE_SEEDSERVER,
                LindormClientConstants.LINDOM_RPC_ONLY_USE_SEEDSERVER_DEFAULT)) {
                // This locator takes its servers from the updater, so the updater has to be built
                // first.
                this.locator = new OnlySeedServerLDServerLocator(config, this, configUpdater.getSeedServers());
            } else {
                this.locator = new DefaultLDServerLocator(config, this);
            }
            // Started last, once the locator exists, with its refresh interval taken from the
            // config.
            configUpdater.start(config.getInt(LindormClientConstants.SERVERLIST_REFRESH_SLEEP,
                LindormClientConstants.SERVERLIST_REFRESH_SLEEP_DEFAULT));
        } catch (IOException e) {
            shutdown();
            throw e;
        }
    }

    String getKey() {
        return key;
    }

    /**
     * Takes the settings and the servers that a seed server sent.
     */
    void applyDynamicConfig(DynamicConfig dynamicConfig, LDServerAddress fromServer) throws IOException {
        // Only settings whose value differs from the current one are written, and onConfigChange
        // runs once however many changed; for example, receiving a=1 when the config already has
        // a=1 changes nothing and notifies no one.
        boolean changed = false;
        for (Map.Entry<String, String> e : dynamicConfig.getConfigs().entrySet()) {
            if (!e.getValue().equals(config.get(e.getKey()))) {
                config.set(e.getKey(), e.getValue());
                changed = true;
            }
        }
        if (changed) {
            onConfigChange(config);
        }
        // The server list is updated on every call, whether settings changed or not; the list the
        // locator returns is not used.
        locator.updateServerList(dynamicConfig, dynamicConfig.getServers(), fromServer);
    }

    @Override
    public void onConfigChange(LindormClientConfig config) throws LindormException {
        // The locator hears of the change before the services do.
        locator.onConfigChange(config);
        for (LindormBasicService service : services.values()) {
            service.onConfigChange(config);
        }
    }

    @Override
    public String getUserName() {
        return config.getUser();
    }

    @Override
    public String getPassword() {
        return config.get(LindormClientConstants.PASSWORD);
    }

    @Override
    public LDServerLocator getLdServerLocator() {
        return locator;
    }

    @Override
    public void setLdServerLocator(LDServerLocator locator) {
        this.locator = locator;
    }

    @Override
    public LDServerAddress locateServer(String idc, DmlOperation operation, boolean useCache) throws IOException {
        return locator.locateServer(idc, operation, useCache);
    }

    @Override
    public LindormClientProtocol getLdServerConnection(LDServerAddress address) throws IOException {
        // Once shutdown has begun, no new proxies are handed out.
        if (closed) {
            throw new LindormException("Connection already closed");
        }
        LindormClientProtocol proxy = proxies.get(address);
        // Two threads may both build a proxy for a new address; putIfAbsent keeps the first one
        // stored, and both callers get that one.
        if (proxy == null) {
            proxy = rpcClient.getProxy(LindormClientProtocol.class, address, getUserName(), getPassword());
            LindormClientProtocol old = proxies.putIfAbsent(address, proxy);
            if (old != null) {
                proxy = old;
            }
        }
        return proxy;
    }

    @Override
    public LindormClientConfig getConfig() {
        return config;
    }

    @Override
    public List<String> getAvailableIDCs() {
        return locator.getAvailableIDCs(false);
    }

    @Override
    public List<String> getAllIDC() {
        return locator.getAllIDC();
    }

    @Override
    public String getSingleRequestIDC() {
        return locator.getSingleRequestIDC();
    }

    @Override
    public IDCRequestSequence getIDCRequestSequence(DmlOperation operation, String tableName) {
        String single = getSingleRequestIDC();
        // A configured single request IDC makes a one-element sequence; otherwise the sequence
        // walks the available IDCs as the locator lists them.
        return new IDCRequestSequence(single != null ? Collections.singletonList(single) : getAvailableIDCs());
    }

    @Override
    public TableMetaCache getTableMetaCache() {
        return tableMetaCache;
    }

    @Override
    public <T> RetryingCaller<T> getDDLRetryingCaller(int timeout, String doAsUser) throws LindormException {
        // DDL calls run as doAsUser and are not pinned to an IDC.
        return new RetryingCaller<T>(this, timeout, doAsUser, null);
    }

    @Override
    public <T> RetryingCaller<T> getDMLRetryingCaller(int timeout, int glitchTimeout, String doAsUser)
        throws LindormException {
        // DML calls are pinned to the single request IDC when one is set, and otherwise are not
        // pinned.
        return new RetryingCaller<T>(this, timeout, doAsUser, getSingleRequestIDC());
    }

    @Override
    public <T> RetryingCaller<T> getExporterRetryingCaller(int timeout, String idc) throws LindormException {
        // Pinned to the given IDC, with no doAsUser.
        return new RetryingCaller<T>(this, timeout, null, idc);
    }

    @Override
    public <T> RetryingCaller<T> getIdcSpecifiedRetryingCaller(int timeout, String idc) throws LindormException {
        return new RetryingCaller<T>(this, timeout, null, idc);
    }

    /**
     * Caches the table meta that a server sent back with a response.
     */
    @Override
    public void handleAttributes(LDServerAddress ldServerAddress, Object attributes) {
        // Anything but Attributes is ignored, and bad table meta is only logged, so it does not
        // fail the response it came with.
        if (attributes instanceof Attributes) {
            try {
                TableMeta meta = SchemaUtils.getTableMetaFromAttributes((Attributes) attributes);
                if (meta != null) {
                    tableMetaCache.addTable(meta);
                }
            } catch (LindormException e) {
                LOG.warn("Bad table meta from " + ldServerAddress, e);
            }
        }
    }

    /**
     * Learns the regions of a table, or of every table of the namespace when table is null, in
     * every IDC.
     */
    @Override
    public void prefetchRouteCache(String namespace, String table) throws IOException {
        List<String> tables;
        // With a table given, only that table is prefetched; with none, the namespace's tables are
        // listed first through a DDL call.
        if (table != null) {
            tables = Collections.singletonList(table);
        } else {
            final String ns = namespace;
            // The system timeout key defaults to 60000 ms here and below.
            tables = getDDLRetryingCaller(config.getInt("lindorm.client.system.timeout", 60000), null)
                .withRetries(new LServerCallable<List<String>>(OperationContext.OperationType.LOCATE) {
                    @Override
                    public List<String> call() throws Exception {
                        return server.listTablesByNamespace(ns);
                    }
                });
        }
        // One location call is made per IDC and table, pinned to that IDC: 2 IDCs and 3 tables
        // make 6 calls.
        for (final String idc : getAllIDC()) {
            for (final String t : tables) {
                // A final copy for the anonymous callable to capture.
                final String ns = namespace;
                List<LDRegionLocation> regions = getIdcSpecifiedRetryingCaller(
                    config.getInt("lindorm.client.system.timeout", 60000), idc).withRetries(
                    new LServerCallable<List<LDRegionLocation>>(OperationContext.OperationType.LOCATE) {
                        @Override
                        public List<LDRegionLocation> call() throws Exception {
                            return server.getZoneTableRegionLocations(idc, ns, t);
                        }
                    });
                for (LDRegionLocation region : regions) {
                    // Each region is cached under its namespace, table and start and end keys,
                    // together with the server that holds it.
                    locator.cacheLocation(new LocationCache.Location(namespace, t, region.getRegionInfo()
                        .getStartKey(), region.getRegionInfo().getEndKey(), region.getServerAddress()));
                }
            }
        }
    }

    @Override
    public void updateConfigNow() {
        configUpdater.updateNow();
    }

    @Override
    public ConfigUpdater getConfigUpdater() {
        return configUpdater;
    }

    @Override
    public void closeConnection(LDServerAddress address) {
        // The cached proxy is removed first so the next getLdServerConnection makes a new one; the
        // RPC connection is then looked up by address, protocol, user and password and closed.
        proxies.remove(address);
        Connection connection = rpcClient.getConnection(new RpcClient.ConnectionId(address,
            LindormClientProtocol.class, getUserName(), getPassword()));
        connection.close("closed by the client");
    }

    @Override
    public TableMetricsManager getTableMetricsManager() {
        return tableMetricsManager;
    }

    @Override
    public boolean registerService(String name, LindormBasicService lindormBasicService) {
        // A name already registered returns false and keeps the earlier service.
        return services.putIfAbsent(name, lindormBasicService) == null;
    }

    @Override
    public boolean unregisterService(String name) {
        return services.remove(name) != null;
    }

    @Override
    public ScheduledExecutorService getDelayRetryPool() {
        return delayRetryPool;
    }

    @Override
    public PassiveMetrics getPassiveMetrics() {
        return passiveMetrics;
    }

    @Override
    public boolean isClosed() {
        return closed;
    }

    /**
     * Closes the connection once every service that got it has closed it.
     */
    @Override
    public void close() {
        // LConnectionManager decides: the connection shuts down only when this call drops the last
        // reference, and other holders keep using it until then.
        if (LConnectionManager.release(this)) {
            shutdown();
        }
    }

    private void shutdown() {
        // Set first so that getLdServerConnection refuses new proxies while the parts below stop.
        closed = true;
        if (configUpdater != null) {
            configUpdater.close();
        }
        if (locator != null) {
            locator.close();
        }
        rpcClient.close();
        // shutdown takes no new retry tasks but does not interrupt ones already running.
        delayRetryPool.shutdown();
        LOG.info("Connection to " + config.getSeedServer() + " closed");
    }

    @Override
    public String toString() {
        // Lists every IDC the locator knows, copied into a new list.
        return "LConnection{" + config.getSeedServer() + ", idcs=" + new ArrayList<String>(getAllIDC()) + "}";
    }
}
