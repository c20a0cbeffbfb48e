package com.alibaba.hbase.haclient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * How an HA cluster pair is reached.
 * <ul>
 * <li>zkClusterKey: the ZooKeeper holding the connect, dual table and dual trace nodes;</li>
 * <li>masterWatchZK, slaveWatchZKList: the ZooKeepers of the master and the slave clusters;
 * switch commands are pushed to all of them and clients watch all of them;</li>
 * <li>activeConnectKey, standbyConnectKey: the connect keys of the master (normally active)
 * cluster and of the standby cluster.</li>
 * </ul>
 * The master cluster's ZooKeeper is masterWatchZK; the first slave's is that of the standby.
 */
public class ConnectInfo {
    private final String zkClusterKey;
    private final String masterWatchZK;
    private final List<String> slaveWatchZKList;
    private final String activeConnectKey;
    private final String standbyConnectKey;

    public ConnectInfo(String zkClusterKey, String masterWatchZK, List<String> slaveWatchZKList,
        String activeConnectKey, String standbyConnectKey) {
        this.zkClusterKey = zkClusterKey;
        this.masterWatchZK = masterWatchZK;
        this.slaveWatchZKList = slaveWatchZKList == null ? Collections.<String>emptyList()
            : Collections.unmodifiableList(new ArrayList<String>(slaveWatchZKList));
        this.activeConnectKey = activeConnectKey;
        this.standbyConnectKey = standbyConnectKey;
    }

    public String getZkClusterKey() {
        return zkClusterKey;
    }

    public String getMasterWatchZK() {
        return masterWatchZK;
    }

    public List<String> getSlaveWatchZKList() {
        return slaveWatchZKList;
    }

    public String getActiveConnectKey() {
        return activeConnectKey;
    }

    public String getStandbyConnectKey() {
        return standbyConnectKey;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ConnectInfo)) {
            return false;
        }
        ConnectInfo that = (ConnectInfo) o;
        return Objects.equals(zkClusterKey, that.zkClusterKey)
            && Objects.equals(masterWatchZK, that.masterWatchZK)
            && slaveWatchZKList.equals(that.slaveWatchZKList)
            && Objects.equals(activeConnectKey, that.activeConnectKey)
            && Objects.equals(standbyConnectKey, that.standbyConnectKey);
    }

    @Override
    public int hashCode() {
        return Objects.hash(zkClusterKey, masterWatchZK, slaveWatchZKList, activeConnectKey,
            standbyConnectKey);
    }

    @Override
    public String toString() {
        return "ConnectInfo{zkClusterKey=" + zkClusterKey + ", masterWatchZK=" + masterWatchZK
            + ", slaveWatchZKList=" + slaveWatchZKList + ", activeConnectKey=" + activeConnectKey
            + ", standbyConnectKey=" + standbyConnectKey + "}";
    }
}
