package com.alibaba.hbase.haclient;

/**
 * Receives the content of the redirect node from a ClusterSwitchTracker.
 */
public interface Switchable {

    /**
     * Called on connect and on every change of the redirect node.
     *
     * @param data the node's data, as written by ClusterSwitchUtil.toSwitchCommandBytes, or null
     *             when the node does not exist
     */
    void onNodeChange(byte[] data);
}
