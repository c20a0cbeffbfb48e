/*
 * Defines what a server locator must offer: choosing a server for an IDC and operation, tracking
 * servers by IDC, caching region locations, and marking or banning servers that fail.
 * LConnectionImpl builds either a seed-server-only locator or the default one, depending on a
 * config flag, passes config changes to it as a ConfigObserver, and closes it on shutdown.
 */
package com.alibaba.lindorm.client.core.ipc;

import com.alibaba.lindorm.client.core.tableservice.DmlOperation;

import java.io.IOException;
import java.util.List;

/**
 * Picks the server that a request goes to, and keeps what it learns of servers and regions.
 */
public abstract class LDServerLocator implements ConfigObserver {

    public abstract LocatorType getLocatorType();

    public abstract LDServerAddress locateServer(String idc, DmlOperation operation, boolean useCache)
        throws IOException;

    public abstract LDServerList getServerList();

    public abstract List<LDServerAddress> getServersOfIDC(String idc);

    /**
     * LConnectionImpl calls this with each seed-server reply and the server that sent it, and
     * ignores the returned list.
     */
    public abstract List<LDServerAddress> updateServerList(DynamicConfig dynamicConfig,
                                                           List<LDServerAddress> newServers,
                                                           LDServerAddress fromServer) throws IOException;

    public abstract List<String> getAllIDC();

    /**
     * LConnectionImpl passes false here and builds its IDC request sequences from the result.
     */
    public abstract List<String> getAvailableIDCs(boolean pickNearby);

    public abstract String getPriorityIDC();

    public abstract String getSingleRequestIDC();

    public abstract LocationCache getLocationCacheOfIDC(String idc);

    public abstract LocationCache.Location getCachedLocation(String idc, DmlOperation operation);

    /**
     * prefetchRouteCache feeds this with one entry per region it learns.
     */
    public abstract void cacheLocation(LocationCache.Location location) throws IOException;

    public abstract void deleteCachedLocation(String idc, DmlOperation op);

    public abstract void deleteServerCache(LDServerAddress server);

    public abstract void removeLDServer(LDServerAddress address);

    public abstract void markLocationError(LDServerAddress address);

    public abstract void cleanErrorLocation(LDServerAddress address);

    public abstract void cleanExpiredErrorLocations();

    public abstract void banServer(LDServerAddress server);

    public abstract void unbanServer(LDServerAddress server);

    public abstract boolean isServerBanned(LDServerAddress server);

    public abstract void close();
}
