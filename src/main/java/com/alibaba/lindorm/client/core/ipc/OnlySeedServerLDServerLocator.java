package com.alibaba.lindorm.client.core.ipc;

import com.alibaba.lindorm.client.LindormClientConfig;
import com.alibaba.lindorm.client.exception.LindormException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Sends every request to the seed servers, for clients that can reach no other server (over the
 * internet, say). The seed servers stand in the priority IDC, or in {@link #DEFAULT_IDC}.
 */
public class OnlySeedServerLDServerLocator extends DefaultLDServerLocator {

    public static final String DEFAULT_IDC = "default";

    public OnlySeedServerLDServerLocator(LindormClientConfig config, LConnection lConnection,
                                         List<LDServerAddress> seedServers) throws LindormException {
        super(config, lConnection);
        String idc = config.get("lindorm.client.priority.idc", DEFAULT_IDC);
        List<LDServerAddress> servers = new ArrayList<LDServerAddress>();
        for (LDServerAddress seed : seedServers) {
            servers.add(new LDServerAddress(seed.getHostname(), seed.getPort(), idc));
        }
        try {
            super.updateServerList(null, servers, null);
        } catch (IOException e) {
            throw new LindormException(e);
        }
    }

    @Override
    public LocatorType getLocatorType() {
        return LocatorType.ONLY_SEED_SERVER;
    }

    /**
     * The servers that a seed server reports are not used.
     */
    @Override
    public List<LDServerAddress> updateServerList(DynamicConfig dynamicConfig, List<LDServerAddress> newServers,
                                                  LDServerAddress fromServer) {
        return new ArrayList<LDServerAddress>();
    }
}
