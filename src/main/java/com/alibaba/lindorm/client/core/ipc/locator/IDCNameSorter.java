/*
 * Orders IDC names alphabetically on each sortIDCs call, moving the priority IDC to the front when
 * the server list has it and making it the only nearby IDC. Each call replaces both volatile lists
 * whole, and the getters hand out copies.
 */
package com.alibaba.lindorm.client.core.ipc.locator;

import com.alibaba.lindorm.client.LindormClientConfig;
import com.alibaba.lindorm.client.core.ipc.LDServerList;
import com.alibaba.lindorm.client.core.ipc.LDServerLocator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Orders the IDCs by name, the priority IDC first; it checks nothing over the network.
 */
public class IDCNameSorter extends IDCSorter {

    private volatile List<String> availableIDCList = new ArrayList<String>();
    private volatile List<String> nearbyIDCList    = new ArrayList<String>();

    public IDCNameSorter(LindormClientConfig config, LDServerLocator locator) {
        super(config, locator);
    }

    @Override
    public void sortIDCs(LDServerList serverList, String priorityIDC) {
        List<String> idcs = serverList.getAllIDCNames();
        Collections.sort(idcs);
        List<String> nearby = new ArrayList<String>();
        // Example: names [b, a, c] with priority c sort to [a, b, c] and become [c, a, b], nearby
        // [c]. A null priority, or one absent from the list, leaves the alphabetical order and an
        // empty nearby list.
        if (priorityIDC != null && idcs.remove(priorityIDC)) {
            idcs.add(0, priorityIDC);
            nearby.add(priorityIDC);
        }
        // Both lists are built fully before they are assigned, so no reader sees a list mid-sort.
        availableIDCList = idcs;
        nearbyIDCList = nearby;
    }

    @Override
    public List<String> getAvailableIDCList() {
        // A copy, so callers cannot change the published list.
        return new ArrayList<String>(availableIDCList);
    }

    @Override
    public List<String> getNearbySortedIDCList() {
        return new ArrayList<String>(nearbyIDCList);
    }

    @Override
    public String getSorterType() {
        return "NAMESORTER";
    }

    @Override
    public void triggerDetection() {
    }

    @Override
    public void close() {
    }
}
