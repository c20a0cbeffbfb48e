package com.alibaba.hbase.haclient;

import com.alibaba.hbase.client.AliHBaseConstants;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.zookeeper.ZKUtil;
import org.apache.hadoop.hbase.zookeeper.ZKWatcher;
import org.apache.hadoop.hbase.zookeeper.ZNodePaths;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;

/**
 * Reads a ConnectInfo from the configuration (hbase-site.xml) or from the connect node, and writes
 * it to the connect node.
 */
public class ConnectInfoUtil {
    /** Configuration keys of the connect info. */
    public static final String ZK_CLUSTER_KEY = "haclient.zk.clusterkey";
    public static final String MASTER_WATCH_ZK = "haclient.master.watch.zk";
    /** Slave ZooKeepers, separated by ';' (cluster keys contain ','). */
    public static final String SLAVE_WATCH_ZK = "haclient.slave.watch.zk";
    public static final String ACTIVE_CONNECT_KEY = "haclient.active.connect.key";
    public static final String STANDBY_CONNECT_KEY = "haclient.standby.connect.key";

    /**
     * The connect info held by conf; a key that is not set gives a null field (the slave list is
     * empty then).
     */
    public static ConnectInfo getConnectInfoFromXML(Configuration conf) {
        List<String> slaves = new ArrayList<String>();
        String slaveString = conf.get(SLAVE_WATCH_ZK);
        if (slaveString != null) {
            for (String slave : slaveString.split(";")) {
                if (!slave.trim().isEmpty()) {
                    slaves.add(slave.trim());
                }
            }
        }
        return new ConnectInfo(trimToNull(conf.get(ZK_CLUSTER_KEY)), trimToNull(conf.get(MASTER_WATCH_ZK)),
            slaves, trimToNull(conf.get(ACTIVE_CONNECT_KEY)), trimToNull(conf.get(STANDBY_CONNECT_KEY)));
    }

    /**
     * The connect info held by the named configuration resource (looked up on the classpath).
     */
    public static ConnectInfo getConnectInfoFromXML(String resource) {
        Configuration conf = new Configuration(false);
        conf.addResource(resource);
        return getConnectInfoFromXML(conf);
    }

    /**
     * Reads the connect node of the ZooKeeper at endpoint (host:port or a cluster key).
     *
     * @throws IOException when the node does not exist or can't be read
     */
    public static ConnectInfo getConnectInfoFromZK(String endpoint, Configuration conf)
        throws IOException {
        Configuration zkConf = ClusterSwitchUtil.createConfWithConnectKey(endpoint, conf);
        String node = getConnectNode(conf);
        ZKWatcher zk = new ZKWatcher(zkConf, "GetConnectInfo", null, false);
        try {
            if (ZKUtil.checkExists(zk, node) == -1) {
                throw new IOException("No connect info at " + endpoint + node);
            }
            byte[] data = ZKUtil.getDataNoWatch(zk, node, null);
            if (data == null || data.length == 0) {
                throw new IOException("Empty connect info at " + endpoint + node);
            }
            return toConnectInfo(data);
        } catch (KeeperException e) {
            throw new IOException(e);
        } finally {
            zk.close();
        }
    }

    /**
     * Writes connectInfo to the connect node of its own ZooKeeper (getZkClusterKey).
     */
    public static void flushConnectInfo(ConnectInfo connectInfo, Configuration conf)
        throws IOException {
        if (connectInfo.getZkClusterKey() == null) {
            throw new IOException("ConnectInfo has no zkClusterKey to flush to");
        }
        Configuration zkConf = ClusterSwitchUtil.createConfWithConnectKey(
            connectInfo.getZkClusterKey(), conf);
        String baseNode = getHaBaseNode(conf);
        String node = getConnectNode(conf);
        ZKWatcher zk = new ZKWatcher(zkConf, "FlushConnectInfo", null, false);
        try {
            ZKUtil.createWithParents(zk, baseNode);
            byte[] data = toConnectInfoBytes(connectInfo);
            if (ZKUtil.checkExists(zk, node) == -1) {
                ZKUtil.createNodeIfNotExistsNoWatch(zk, node, data, CreateMode.PERSISTENT);
            } else {
                ZKUtil.setData(zk, node, data);
            }
        } catch (KeeperException e) {
            throw new IOException(e);
        } finally {
            zk.close();
        }
    }

    /**
     * Reads what toConnectInfoBytes wrote.
     */
    public static ConnectInfo toConnectInfo(byte[] data) throws IOException {
        try {
            JsonObject json = JsonParser.parseString(new String(data, StandardCharsets.UTF_8))
                .getAsJsonObject();
            List<String> slaves = new ArrayList<String>();
            JsonElement slaveArray = json.get("slaveWatchZKList");
            if (slaveArray != null && slaveArray.isJsonArray()) {
                for (JsonElement slave : slaveArray.getAsJsonArray()) {
                    slaves.add(slave.getAsString());
                }
            }
            return new ConnectInfo(getString(json, "zkClusterKey"), getString(json, "masterWatchZK"),
                slaves, getString(json, "activeConnectKey"), getString(json, "standbyConnectKey"));
        } catch (RuntimeException e) {
            throw new IOException("Invalid connect info: " + new String(data, StandardCharsets.UTF_8), e);
        }
    }

    /**
     * The connect node's data: a JSON object with the ConnectInfo's fields, in UTF-8.
     */
    public static byte[] toConnectInfoBytes(ConnectInfo connectInfo) {
        JsonObject json = new JsonObject();
        json.addProperty("zkClusterKey", connectInfo.getZkClusterKey());
        json.addProperty("masterWatchZK", connectInfo.getMasterWatchZK());
        JsonArray slaves = new JsonArray();
        for (String slave : connectInfo.getSlaveWatchZKList()) {
            slaves.add(slave);
        }
        json.add("slaveWatchZKList", slaves);
        json.addProperty("activeConnectKey", connectInfo.getActiveConnectKey());
        json.addProperty("standbyConnectKey", connectInfo.getStandbyConnectKey());
        return json.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * The connect key of the cluster whose ZooKeeper is watchZK: the active connect key for the
     * master's, the standby connect key for a slave's; watchZK itself when it is neither.
     */
    public static String getClusterKeyFromConnectInfo(ConnectInfo connectInfo, String watchZK) {
        if (sameZooKeeper(connectInfo.getMasterWatchZK(), watchZK)) {
            return connectInfo.getActiveConnectKey();
        }
        for (String slave : connectInfo.getSlaveWatchZKList()) {
            if (sameZooKeeper(slave, watchZK) && connectInfo.getStandbyConnectKey() != null) {
                return connectInfo.getStandbyConnectKey();
            }
        }
        return watchZK;
    }

    /**
     * Whether two ZooKeeper names (host:port or cluster key) name the same quorum, port and parent.
     */
    static boolean sameZooKeeper(String a, String b) {
        if (a == null || b == null) {
            return false;
        }
        if (a.trim().equals(b.trim())) {
            return true;
        }
        try {
            return ClusterSwitchUtil.getZooKeeperClusterKey(ClusterSwitchUtil.createConfWithConnectKey(a, null))
                .equals(ClusterSwitchUtil.getZooKeeperClusterKey(ClusterSwitchUtil.createConfWithConnectKey(b, null)));
        } catch (IOException e) {
            return false;
        }
    }

    static String getHaBaseNode(Configuration conf) {
        return ClusterSwitchUtil.getBaseNode(
            conf.get(AliHBaseConstants.HACLIENT_BASE_NODE, AliHBaseConstants.HACLIENT_BASE_NODE_DEFAULT),
            AliHBaseConstants.getHaClusterID(conf));
    }

    private static String getConnectNode(Configuration conf) {
        return ZNodePaths.joinZNode(getHaBaseNode(conf), conf.get(ClusterSwitchUtil.ZOOKEEPER_CONNECT_NODE,
            ClusterSwitchUtil.ZOOKEEPER_CONNECT_NODE_DEFAULT));
    }

    private static String getString(JsonObject json, String field) {
        JsonElement element = json.get(field);
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }

    private static String trimToNull(String s) {
        return StringUtils.trimToNull(s);
    }
}
