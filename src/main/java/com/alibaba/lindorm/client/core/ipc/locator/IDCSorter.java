package com.alibaba.lindorm.client.core.ipc.locator;

import com.alibaba.lindorm.client.LindormClientConfig;
import com.alibaba.lindorm.client.core.ipc.LDServerList;
import com.alibaba.lindorm.client.core.ipc.LDServerLocator;

import java.util.List;

/**
 * Orders the IDCs of a locator from the best to the worst for requests.
 */
public abstract class IDCSorter {

    protected LindormClientConfig config;

    protected final LDServerLocator locator;

    public IDCSorter(LindormClientConfig config, LDServerLocator locator) {
        this.config = config;
        this.locator = locator;
    }

    public void onConfigChange(LindormClientConfig config) {
        this.config = config;
    }

    public abstract void sortIDCs(LDServerList serverList, String priorityIDC);

    /**
     * The reachable IDCs, best first.
     */
    public abstract List<String> getAvailableIDCList();

    /**
     * The IDCs near the priority IDC, best first.
     */
    public abstract List<String> getNearbySortedIDCList();

    public abstract String getSorterType();

    /**
     * Asks for the IDCs to be checked again soon.
     */
    public abstract void triggerDetection();

    public abstract void close();
}
