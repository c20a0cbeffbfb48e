package com.alibaba.hbase.haclient;

import com.alibaba.hbase.client.AliHBaseConstants;
import com.alibaba.hbase.client.AliHBaseConstants.ClusterType;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.lang3.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.zookeeper.ZKConfig;

/**
 * Keys, znode names and conversions shared by the switcher, the trackers and the connection.
 * <p>
 * Every node lives under {@code <haclient.base.node>_<cluster id>} of a ZooKeeper. A cluster is
 * named by its connect key: {@code host:port} (an endpoint: an HBASEUE cluster reached through
 * {@code hbase.client.endpoint}) or {@code quorum:port:/znode} (a ZooKeeper cluster key: an HBASE
 * cluster). ZooKeepers are named the same way.
 */
public class ClusterSwitchUtil {

    /** Node holding the current SwitchCommand; pushed to every watched ZooKeeper. */
    public static final String ZOOKEEPER_REDIRECT_NODE = "haclient.redirect.node";
    public static final String ZOOKEEPER_REDIRECT_NODE_DEFAULT = "redirect";
    /** Node holding the ConnectInfo. */
    public static final String ZOOKEEPER_CONNECT_NODE = "haclient.connect.node";
    public static final String ZOOKEEPER_CONNECT_NODE_DEFAULT = "connect";
    /** Node holding the list of tables that are served by both clusters. */
    public static final String ZOOKEEPER_DUAL_TABLE_NODE = "haclient.dualtable.node";
    public static final String ZOOKEEPER_DUAL_TABLE_NODE_DEFAULT = "dualtable";
    /** Parent of one ephemeral child a client, holding that client's dual service metrics. */
    public static final String ZOOKEEPER_DUAL_TRACE_NODE = "haclient.dualtrace.node";
    public static final String ZOOKEEPER_DUAL_TRACE_NODE_DEFAULT = "dualtrace";
    /** Parent of one ephemeral child a client that currently uses the cluster of this ZooKeeper. */
    public static final String ZOOKEEPER_LINK_NODE = "haclient.link.node";
    public static final String ZOOKEEPER_LINK_NODE_DEFAULT = "link";
    /** Parent of the recorded createTable requests. */
    public static final String ZOOKEEPER_CREATE_NODE = "haclient.create.node";
    public static final String ZOOKEEPER_CREATE_NODE_DEFAULT = "create";
    /** Parent of the recorded modifyTable requests. */
    public static final String ZOOKEEPER_MODIFY_NODE = "haclient.modify.node";
    public static final String ZOOKEEPER_MODIFY_NODE_DEFAULT = "modify";

    private static final String KEY_FIELD = "clusterKey";
    private static final String TS_FIELD = "ts";

    /**
     * The node of one HA cluster id: the base node suffixed with "_" and the id, e.g.
     * "/haclient_demo". It stays one level deep, so its parent (the root for the default base
     * node) always exists and writers only create the node itself and its children.
     */
    public static String getBaseNode(String baseNode, String clusterId) {
        if (StringUtils.isBlank(clusterId)) {
            return baseNode;
        }
        return baseNode + "_" + clusterId.trim();
    }

    /**
     * A copy of conf (of the default configuration when conf is null) pointed at the cluster the
     * key names: an endpoint sets {@code hbase.client.endpoint} (and the ZooKeeper quorum and port,
     * so a ZooKeeper given as host:port can be reached too) and type HBASEUE; a cluster key sets
     * quorum, port and znode parent, drops the endpoint and sets type HBASE.
     */
    public static Configuration createConfWithConnectKey(String connectKey, Configuration conf)
        throws IOException {
        Configuration result = conf == null ? HBaseConfiguration.create() : new Configuration(conf);
        if (connectKey == null) {
            throw new IOException("Connect key is null");
        }
        String key = connectKey.trim();
        if (isValidEndpoint(key)) {
            String[] parts = key.split(":");
            result.set(AliHBaseConstants.ALIHBASE_SERVER_NAME, key);
            result.set(HConstants.ZOOKEEPER_QUORUM, parts[0]);
            result.set(HConstants.ZOOKEEPER_CLIENT_PORT, parts[1]);
            result.set(AliHBaseConstants.ALIHBASE_CLUSTER_TYPE, ClusterType.HBASEUE.name());
        } else if (isValidClusterKey(key)) {
            applyClusterKeyToConf(result, key);
            result.unset(AliHBaseConstants.ALIHBASE_SERVER_NAME);
            result.set(AliHBaseConstants.ALIHBASE_CLUSTER_TYPE, ClusterType.HBASE.name());
        } else {
            throw new IOException(connectKey
                + " is neither an endpoint (host:port) nor a cluster key (host1,host2:port:/znode)");
        }
        return result;
    }

    /**
     * Sets the ZooKeeper quorum, client port and znode parent of conf from a cluster key.
     */
    public static void applyClusterKeyToConf(Configuration conf, String clusterKey)
        throws IOException {
        ZKConfig.ZKClusterKey zkClusterKey = ZKConfig.transformClusterKey(clusterKey.trim());
        conf.set(HConstants.ZOOKEEPER_QUORUM, zkClusterKey.getQuorumString());
        conf.setInt(HConstants.ZOOKEEPER_CLIENT_PORT, zkClusterKey.getClientPort());
        conf.set(HConstants.ZOOKEEPER_ZNODE_PARENT, zkClusterKey.getZnodeParent());
    }

    /**
     * The connect key of the cluster a configuration made by createConfWithConnectKey points at.
     */
    public static String getConnectKey(Configuration conf) {
        if (ClusterType.HBASEUE.name().equals(conf.get(AliHBaseConstants.ALIHBASE_CLUSTER_TYPE))) {
            return conf.get(AliHBaseConstants.ALIHBASE_SERVER_NAME);
        }
        return getZooKeeperClusterKey(conf);
    }

    /**
     * quorum:port:/znode of the ZooKeeper that conf points at.
     */
    public static String getZooKeeperClusterKey(Configuration conf) {
        return ZKConfig.getZooKeeperClusterKey(conf);
    }

    /**
     * True for quorum:port:/znode, e.g. "zk1,zk2:2181:/hbase".
     */
    public static boolean isValidClusterKey(String clusterKey) {
        if (StringUtils.isBlank(clusterKey)) {
            return false;
        }
        try {
            ZKConfig.validateClusterKey(clusterKey.trim());
            return true;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    /**
     * True for a single hostname:port, e.g. "zk1:2181".
     */
    public static boolean isValidEndpoint(String endpoint) {
        if (StringUtils.isBlank(endpoint)) {
            return false;
        }
        String[] parts = endpoint.trim().split(":", -1);
        if (parts.length != 2 || parts[0].isEmpty() || parts[0].contains(",")
            || !StringUtils.isNumeric(parts[1]) || parts[1].length() > 5) {
            return false;
        }
        int port = Integer.parseInt(parts[1]);
        return port > 0 && port < 65536;
    }

    /**
     * Reads what toSwitchCommandBytes wrote.
     */
    public static SwitchCommand toSwitchCommand(byte[] data) throws IOException {
        try {
            JsonObject json = JsonParser.parseString(new String(data, StandardCharsets.UTF_8))
                .getAsJsonObject();
            return new SwitchCommand(json.get(KEY_FIELD).getAsString(), json.get(TS_FIELD).getAsLong());
        } catch (RuntimeException e) {
            throw new IOException("Invalid switch command: "
                + new String(data, StandardCharsets.UTF_8), e);
        }
    }

    /**
     * The redirect node's data: a JSON object {"clusterKey": key, "ts": ts} in UTF-8.
     */
    public static byte[] toSwitchCommandBytes(String clusterKey, long ts) {
        JsonObject json = new JsonObject();
        json.addProperty(KEY_FIELD, clusterKey == null ? "" : clusterKey);
        json.addProperty(TS_FIELD, ts);
        return json.toString().getBytes(StandardCharsets.UTF_8);
    }
}
