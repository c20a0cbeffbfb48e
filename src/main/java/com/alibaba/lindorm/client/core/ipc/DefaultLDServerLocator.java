/*
 * Routes client operations to servers grouped by IDC (data centre), keeping the current server
 * list, a per-IDC cache of key locations, per-IDC ban sets, a map of when each server last failed,
 * and an IDC sorter that orders IDCs. locateServer first tries the location cache for the
 * operation's key, otherwise it picks a random server in that IDC that is neither banned nor
 * recently failed. Server list updates arrive through updateServerList, which re-sorts IDCs and
 * drops cached locations of expired servers. When an IDC runs short of servers, the locator asks
 * its LConnection for an immediate config refresh.
 */
package com.alibaba.lindorm.client.core.ipc;

import com.alibaba.lindorm.client.LindormClientConfig;
import com.alibaba.lindorm.client.LindormClientConstants;
import com.alibaba.lindorm.client.core.ipc.locator.IDCConfigSorter;
import com.alibaba.lindorm.client.core.ipc.locator.IDCNameSorter;
import com.alibaba.lindorm.client.core.ipc.locator.IDCPingSorter;
import com.alibaba.lindorm.client.core.ipc.locator.IDCSorter;
import com.alibaba.lindorm.client.core.tableservice.DmlOperation;
import com.alibaba.lindorm.client.exception.LindormException;
import com.alibaba.lindorm.client.exception.NoServerFoundInIDCException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Default implement of ServerLocator
 *
 */
public class DefaultLDServerLocator extends LDServerLocator {

    private static final Log                                            LOG               = LogFactory.getLog(OnlySeedServerLDServerLocator.class
                                                                                              .getName());
    private Random                                                      random            = new Random();
    private LConnection                                                 lConnection;
    /**
     * One LocationCache per IDC name, created lazily by cacheLocation.
     */
    private ConcurrentHashMap<String, LocationCache>                    cacheMap          = new ConcurrentHashMap<String, LocationCache>();

    private volatile LDServerList                                       serverList        = new LDServerList();
    /**
     * Per-IDC sets of servers excluded from random selection; sets are created lazily by
     * getBannedServersForIDC.
     */
    private ConcurrentHashMap<String, Set<LDServerAddress>>             bannedServers     = new ConcurrentHashMap<String, Set<LDServerAddress>>();
    /**
     * Server address to the millisecond time of its last recorded error, across all IDCs; entries
     * are only written while skipErrorLocation is on.
     */
    private ConcurrentHashMap<LDServerAddress, Long>                    serverLastErrorTime = new ConcurrentHashMap<LDServerAddress, Long>();

    private IDCSorter                                                   idcSorter;
    private LindormClientConfig                                         config;
    private String                                                      requestMode;

    private volatile String                                             priorityIDC       = null;

    private boolean                                                     skipErrorLocation;
    private long                                                        errorLocationExpireTime;

    /**
     * The sorter does not exist yet, so onConfigChange creates it here instead of replacing one.
     */
    public DefaultLDServerLocator(LindormClientConfig config, LConnection lConnection) throws LindormException {
        this.lConnection = lConnection;
        onConfigChange(config);
    }

    /**
     * Mode and priority IDC are validated before either field is assigned, so a rejected config
     * leaves the previous values in place; SINGLE mode needs a priority IDC because it sends every
     * request there.
     */
    @Override
    public void onConfigChange(LindormClientConfig config) throws LindormException {
        this.config = config;
        String tmpPriorityIDC = config.get("lindorm.client.priority.idc");
        String tmpRequestMode = this.config.get("lindorm.client.requestmode",
            "MULTI").toUpperCase();
        if (!LindormClientConstants.AVAILABLEMODE.contains(tmpRequestMode)) {
            throw new LindormException("Request mode " + tmpRequestMode + " is not supported!");
        }
        if ("SINGLE".equals(tmpRequestMode) && tmpPriorityIDC == null) {
            throw new LindormException("Must specify priority idc when Request mode SINGLE!");
        }

        requestMode = tmpRequestMode;
        this.priorityIDC = tmpPriorityIDC;

        if (idcSorter == null) {
            idcSorter = createIDCSorter(config, this);
        } else {
            String sorterType = config.getString("lindorm.client.sorter.type",
                "PINGSORTER");
            // On a sorter type change, the new sorter sorts the current list before it replaces
            // the old one, which is closed only afterwards, so readers always see a sorter that
            // has sorted.
            if (!sorterType.equals(this.idcSorter.getSorterType())) {
                IDCSorter newIdcSorter = createIDCSorter(config, this);
                newIdcSorter.sortIDCs(this.serverList, priorityIDC);
                IDCSorter oldSorter = this.idcSorter;
                this.idcSorter = newIdcSorter;
                oldSorter.close();
            } else {
                idcSorter.onConfigChange(config);
                idcSorter.sortIDCs(this.serverList, priorityIDC);
            }
        }

        // Defaults: skip erroring servers is on, and an error record expires after 30000 ms.
        skipErrorLocation = config.getBoolean("lindorm.rpc.skip.error.location",
            true);
        errorLocationExpireTime = config.getLong("lindorm.rpc.error.location.time",
            30000L);
    }

    @Override
    public LocatorType getLocatorType() {
        return LocatorType.DEFAULT;
    }

    /**
     * Matching is exact and case-sensitive; the default type is PINGSORTER and any other unlisted
     * string is rejected.
     */
    public static IDCSorter createIDCSorter(LindormClientConfig config, LDServerLocator locator)
                                                                                                throws LindormException {
        String sorterType = config.getString("lindorm.client.sorter.type",
            "PINGSORTER");
        if (sorterType.equals("PINGSORTER")) {
            return new IDCPingSorter(config, locator);
        } else if (sorterType.equals("CONFIGSORTER")) {
            return new IDCConfigSorter(config, locator);
        } else if (sorterType.equals("NAMESORTER")) {
            return new IDCNameSorter(config, locator);
        } else {
            throw new LindormException("Unrecoginized sorter type: " + sorterType);
        }
    }

    private void updateServerListNow() {
        lConnection.updateConfigNow();
    }

    @Override
    public void cacheLocation(LocationCache.Location location) throws IOException {
        String idc = location.getAddress().getIdc();
        if (idc == null) {
            return;
        }

        serverList.addLDServerAddress(location.getAddress());
        LocationCache locationCache = cacheMap.get(idc);
        if (locationCache == null) {
            locationCache = new LocationCache();
            // If another thread stored a cache for this IDC first, its cache is used so no
            // locations are lost.
            LocationCache oldLocationCache = cacheMap.putIfAbsent(idc, locationCache);
            if (oldLocationCache != null) {
                locationCache = oldLocationCache;
            }
        }
        locationCache.cacheLocation(location);
    }

    @Override
    public List<String> getAllIDC() {
        return serverList.getAllIDCNames();
    }

    @Override
    public String getSingleRequestIDC() {
        if (requestMode.equals("SINGLE")) {
            return priorityIDC;
        } else {
            return null;
        }
    }

    @Override
    public String getPriorityIDC() {
        return priorityIDC;
    }

    @Override
    public List<String> getAvailableIDCs(boolean pickNearby) {
        List<String> idcs;
        if (requestMode.equals("SINGLE")) {
            idcs = new ArrayList<String>();
            idcs.add(priorityIDC);
            return idcs;
        } else if (!pickNearby) {
            idcs = idcSorter.getAvailableIDCList();
        } else {
            idcs = idcSorter.getNearbySortedIDCList();
        }

        if (idcs.isEmpty()) {
            idcs = serverList.getAllIDCNames();
        }

        if (requestMode.equals("RANDOM")) {
            Collections.shuffle(idcs);
        }
        return idcs;
    }

    @Override
    public List<LDServerAddress> updateServerList(DynamicConfig dynamicConfig, List<LDServerAddress> newServers,
                                                  LDServerAddress fromServer) throws IOException {
        List<LDServerAddress> expiredServers = new ArrayList<LDServerAddress>();
        if (newServers != null) {
            serverList.updateFromSeedServer(newServers, expiredServers);
        }
        idcSorter.sortIDCs(this.serverList, priorityIDC);
        for (LDServerAddress expiredServer : expiredServers) {
            this.deleteServerCache(expiredServer);
        }

        return expiredServers;
    }

    @Override
    public List<LDServerAddress> getServersOfIDC(String idc) {
        return serverList.getLDServerByIDC(idc);
    }

    @Override
    public LDServerList getServerList() {
        return serverList;
    }

    @Override
    public LocationCache getLocationCacheOfIDC(String idc) {
        return cacheMap.get(idc);
    }

    @Override
    public LocationCache.Location getCachedLocation(String idc, DmlOperation operation) {
        if (operation == null || operation.getKey() == null) {
            return null;
        }
        LocationCache cache = cacheMap.get(idc);
        if (cache == null) {
            return null;
        }
        return cache.getCachedLocation(operation.getNamespace(), operation.getTableName(), operation.getKey());
    }

    @Override
    public LDServerAddress locateServer(String idc, DmlOperation operation, boolean useCache) throws IOException {
        LDServerAddress addressToReturn = null;
        LocationCache.Location location = null;
        if (useCache && operation != null) {
            byte[] key = operation.getKey();
            if (key != null) {
                LocationCache cache = cacheMap.get(idc);
                if (cache != null) {
                    location = cache.getCachedLocation(operation.getNamespace(), operation.getTableName(), key);
                    if (location != null) {
                        addressToReturn = location.getAddress();
                    }
                }
            }
        }
        if (operation != null && (!useCache || addressToReturn == null)) {
            operation.setAttribute(Attributes.NEEDROUTE, Attributes.EMPTYVALUE);
        } else if (operation != null) {
            operation.removeAttribute(Attributes.NEEDROUTE);
        }

        if (location != null) {
            operation.setLocation(location);
        }

        if (addressToReturn != null) {
            return addressToReturn;
        }

        return randomActiveServer(idc);
    }

    /**
     * Throws when the IDC has no servers. Example: servers {A,B,C} with A banned and B erroring
     * leave only C. If all are excluded, an immediate refresh is requested, this IDC's bans and
     * every error record are cleared, and the pick is made from all of {A,B,C}.
     */
    private LDServerAddress randomActiveServer(String idc) throws NoServerFoundInIDCException {
        List<LDServerAddress> servers = this.getServersOfIDC(idc);
        Set<LDServerAddress> serverSet = null;
        if (servers == null || servers.isEmpty()) {
            String msg = "No active server found in IDC " + idc + this;
            throw new NoServerFoundInIDCException(msg);
        }

        serverSet = new HashSet<LDServerAddress>(servers);
        // Fetching the ban set creates an empty one for the IDC if none exists.
        serverSet.removeAll(getBannedServersForIDC(idc));
        if (skipErrorLocation) {
            serverSet.removeAll(serverLastErrorTime.keySet());
        }
        // every server is banned or erroneous: refresh and fall back to all servers
        if (serverSet == null || serverSet.isEmpty()) {
            updateServerListNow();
            bannedServers.remove(idc);
            serverLastErrorTime.clear();
            serverSet.addAll(servers);
        }

        return (LDServerAddress) (serverSet.toArray())[random.nextInt(serverSet.size())];
    }

    @Override
    public void removeLDServer(LDServerAddress address) {
        if (address == null || address.getIdc() == null) {
            return;
        }
        serverList.removeLDServerAddress(address);
        markLocationError(address);
        if (serverList.getLDServerByIDC(address.getIdc()).size() < 3) {
            updateServerListNow();
        }
    }

    @Override
    public void markLocationError(LDServerAddress address) {
        if (address == null || address.getIdc() == null) {
            return;
        }

        if (skipErrorLocation) {
            if (serverLastErrorTime.get(address) != null) {
                deleteServerCache(address);
            }
            serverLastErrorTime.put(address, System.currentTimeMillis());
            if (serverLastErrorTime.size() > 3) {
                this.idcSorter.triggerDetection();
            }
        }
    }

    @Override
    public void cleanErrorLocation(LDServerAddress address) {
        if (address == null || address.getIdc() == null) {
            return;
        }

        if (skipErrorLocation) {
            serverLastErrorTime.remove(address);
        }
    }

    @Override
    public void cleanExpiredErrorLocations() {
        long now = System.currentTimeMillis();
        Iterator<Map.Entry<LDServerAddress, Long>> iterator = serverLastErrorTime.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<LDServerAddress, Long> entry = iterator.next();
            if (entry.getValue() + errorLocationExpireTime < now) {
                iterator.remove();
            }
        }
    }

    @Override
    public void deleteCachedLocation(String idc, DmlOperation op) {
        if (idc == null) {
            return;
        }
        LocationCache cache = cacheMap.get(idc);
        if (cache != null && op != null && op.getKey() != null) {
            cache.deleteCachedLocation(op.getNamespace(), op.getTableName().getBytes(), op.getKey());
        }
    }

    @Override
    public void deleteServerCache(LDServerAddress server) {
        if (server.getIdc() != null) {
            LocationCache cache = cacheMap.get(server.getIdc());
            if (cache != null) {
                cache.deleteCachedLocationForServer(server);
            }
        }
    }

    /**
     * idc must be non-null because ConcurrentHashMap rejects null keys. The set is backed by a
     * ConcurrentHashMap so threads can add and remove bans concurrently, and putIfAbsent keeps one
     * set per IDC when two threads race.
     */
    private Set<LDServerAddress> getBannedServersForIDC(String idc) {
        Set<LDServerAddress> servers = bannedServers.get(idc);
        if (servers == null) {
            servers = Collections.newSetFromMap(new ConcurrentHashMap<LDServerAddress, Boolean>());
            Set<LDServerAddress> exist = bannedServers.putIfAbsent(idc, servers);
            if (exist != null) {
                servers = exist;
            }
        }
        return servers;
    }

    @Override
    public void banServer(LDServerAddress server) {
        if (server != null) {
            getBannedServersForIDC(server.getIdc()).add(server);
            deleteServerCache(server);
        }
    }

    @Override
    public void unbanServer(LDServerAddress server) {
        getBannedServersForIDC(server.getIdc()).remove(server);
    }

    @Override
    public boolean isServerBanned(LDServerAddress server) {
        return getBannedServersForIDC(server.getIdc()).contains(server);
    }

    @Override
    public void close() {
        idcSorter.close();
        LOG.info(this.toString() + " closed.");
    }

    /**
     * Only location caches are dropped; the server list, bans and error records stay.
     */
    public void clearAllCache() {
        cacheMap.clear();
    }

}
