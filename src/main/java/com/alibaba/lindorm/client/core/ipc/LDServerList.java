package com.alibaba.lindorm.client.core.ipc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The known servers, grouped by IDC.
 */
public class LDServerList {

    private final Map<String, List<LDServerAddress>> serversByIDC = new TreeMap<String, List<LDServerAddress>>();

    /**
     * Returns a new list, which the caller may sort or change.
     */
    public synchronized List<String> getAllIDCNames() {
        return new ArrayList<String>(serversByIDC.keySet());
    }

    public synchronized List<LDServerAddress> getLDServerByIDC(String idc) {
        List<LDServerAddress> servers = serversByIDC.get(idc);
        return servers == null ? Collections.<LDServerAddress>emptyList()
            : new ArrayList<LDServerAddress>(servers);
    }

    public synchronized void addLDServerAddress(LDServerAddress address) {
        // A server without an IDC can't be located, so it is left out, as the locator does.
        if (address.getIdc() == null) {
            return;
        }
        List<LDServerAddress> servers = serversByIDC.get(address.getIdc());
        if (servers == null) {
            servers = new ArrayList<LDServerAddress>();
            serversByIDC.put(address.getIdc(), servers);
        }
        if (!servers.contains(address)) {
            servers.add(address);
        }
    }

    public synchronized void removeLDServerAddress(LDServerAddress address) {
        List<LDServerAddress> servers = address.getIdc() == null ? null : serversByIDC.get(address.getIdc());
        if (servers != null) {
            servers.remove(address);
        }
    }

    /**
     * Replaces the list with the servers a seed server reported, and adds the servers that are
     * gone to expiredServers.
     */
    public synchronized void updateFromSeedServer(List<LDServerAddress> newServers,
                                                  List<LDServerAddress> expiredServers) {
        for (List<LDServerAddress> servers : serversByIDC.values()) {
            for (LDServerAddress server : servers) {
                if (!newServers.contains(server)) {
                    expiredServers.add(server);
                }
            }
        }
        serversByIDC.clear();
        for (LDServerAddress server : newServers) {
            addLDServerAddress(server);
        }
    }

    @Override
    public synchronized String toString() {
        return serversByIDC.toString();
    }
}
