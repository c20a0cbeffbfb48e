/*
 * Contract for a client connection to the servers. It exposes credentials, the server locator and
 * its routing helpers, per-server protocol connections, retrying callers for DDL, DML, export and
 * IDC-specific calls, metrics, registered services and a delayed-retry pool. As a ConfigObserver
 * it is also notified of config changes.
 */
package com.alibaba.lindorm.client.core.ipc;

import com.alibaba.lindorm.client.LindormClientConfig;
import com.alibaba.lindorm.client.core.LindormBasicService;
import com.alibaba.lindorm.client.core.meta.TableMetaCache;
import com.alibaba.lindorm.client.core.metrics.PassiveMetrics;
import com.alibaba.lindorm.client.core.metrics.TableMetricsManager;
import com.alibaba.lindorm.client.core.tableservice.DmlOperation;
import com.alibaba.lindorm.client.exception.LindormException;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;

public interface LConnection extends ConfigObserver {

    public String getUserName();

    public String getPassword();

    LDServerLocator getLdServerLocator();

    public void setLdServerLocator(LDServerLocator locator);

    /**
     * Resolves the server for an operation in the given IDC, optionally from the location cache.
     */
    public LDServerAddress locateServer(String idc, DmlOperation operation, boolean useCache) throws IOException;

    LindormClientProtocol getLdServerConnection(LDServerAddress ldServerAddress) throws IOException;

    LindormClientConfig getConfig();

    List<String> getAvailableIDCs();

    TableMetaCache getTableMetaCache();

    <T> RetryingCaller<T> getDDLRetryingCaller(int max, String tableName) throws LindormException;

    <T> RetryingCaller<T> getDMLRetryingCaller(int timeout, int max, String tableName) throws LindormException;

    <T> RetryingCaller<T> getExporterRetryingCaller(int timeout, String idc) throws LindormException;

    <T> RetryingCaller<T> getIdcSpecifiedRetryingCaller(int timeout, String idc) throws LindormException;

    void close();

    void handleAttributes(LDServerAddress ldServerAddress, Object attributes);

    void prefetchRouteCache(String idc, String userId) throws IOException;

    /**
     * DefaultLDServerLocator calls this when every server in an IDC is excluded, or when an IDC
     * drops below three servers.
     */
    void updateConfigNow();

    ConfigUpdater getConfigUpdater();

    void closeConnection(LDServerAddress ldServerAddress);

    TableMetricsManager getTableMetricsManager();

    String getSingleRequestIDC();

    /**
     * Gives the order in which IDCs are tried for the operation on the named table.
     */
    IDCRequestSequence getIDCRequestSequence(DmlOperation operation, String tableName);

    List<String> getAllIDC();

    /**
     * The returned boolean reports whether registration or removal under the name took effect.
     */
    boolean registerService(String name, LindormBasicService lindormBasicService);

    boolean unregisterService(String name);

    ScheduledExecutorService getDelayRetryPool();

    PassiveMetrics getPassiveMetrics();

    public boolean isClosed();

}
