/*
 * Coordinates HA-client cluster switching by reading and writing small nodes in ZooKeeper on a
 * master cluster and its slave clusters, and exposes the same operations as a command-line tool.
 * Construction resolves a ConnectInfo, and init turns its watch keys into one Configuration per
 * cluster plus a bounded daemon thread pool. Multi-cluster operations submit one Runner per
 * cluster to that pool, wait on a CountDownLatch, then read each runner's result or captured
 * error. Single-cluster operations on the connect, dual-table and dual-trace nodes go straight to
 * the cluster named by the ConnectInfo's ZooKeeper key. The pool is shared by every call and is
 * released by close.
 */
package com.alibaba.hbase.haclient;

import com.alibaba.hbase.client.AliHBaseConstants;
import com.alibaba.hbase.haclient.dualservice.DualUtil;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.util.Pair;
import org.apache.hadoop.hbase.util.Threads;
import org.apache.hadoop.hbase.zookeeper.ZKUtil;
import org.apache.hadoop.hbase.zookeeper.ZKWatcher;
import org.apache.hadoop.hbase.zookeeper.ZNodePaths;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;

/**
 * Command line tool for cluster switch.
 */
public class ClusterSwitcher implements Closeable {
    static final Log LOG = LogFactory.getLog(ClusterSwitcher.class);
    private Configuration masterConf;
    private Configuration originalConf;
    private ConnectInfo connectInfo;
    /**
     * One Configuration per slave watch key, in the order getSlaveWatchZKList returns them; runner
     * lists put the master first and then these.
     */
    private List<Configuration> slaveConfs = new ArrayList<Configuration>();
    private ExecutorService executor;
    /**
     * Number of clusters including the master, so it is always the slave count plus one; switch
     * results and latch sizes are compared against it.
     */
    private int totalClusters;
    /**
     * This and the action flags below are set only by parseOptions and read only by run.
     */
    private boolean skipCheck = false;
    private boolean isListAction = false;
    private boolean isSwitchAction = false;
    private boolean isSetConnectAction = false;
    private boolean isGetConnectAction = false;
    private boolean isGetLinkCountAction = false;
    /**
     * Holds the already-trimmed value of the switchTo option; an empty string means switching back
     * to the master.
     */
    private String targetClusterKey = null;
    private Options options = new Options();

    /**
     * Resolves the HA endpoint from hbase.client.endpoint, or from hbase.zookeeper.quorum if that
     * is blank, and fails fast when both are blank or the HA cluster ID is blank.
     */
    public ClusterSwitcher(Configuration conf) throws IOException {
        // get endpoint from conf, falling back to the zookeeper quorum
        String endpoint = conf.get("hbase.client.endpoint");
        if(StringUtils.isBlank(endpoint)){
            endpoint = conf.get("hbase.zookeeper.quorum");
            if(StringUtils.isBlank(endpoint)){
                throw new IOException("hbase ha address can not be blank");
            }
        }

        if (StringUtils.isBlank(AliHBaseConstants.getHaClusterID(conf)))
            throw new IOException("haclient cluster id can not be blank");

        // Both the ZooKeeper read and the flush sit in one try, so a failure in either replaces
        // the info with the copy from the XML configuration.
        try{
            // get info from endpoint node on baseZNode
            connectInfo = ConnectInfoUtil.getConnectInfoFromZK(endpoint, conf);
            // flush to connect node on our cluster
            ConnectInfoUtil.flushConnectInfo(connectInfo, conf);
        } catch (Exception e) {
            LOG.warn("Get connect info from endpoint failed, " + e);
            connectInfo = ConnectInfoUtil.getConnectInfoFromXML(conf);
        }

        // Only the XML fallback can leave this null here, and every later operation dereferences
        // connectInfo.
        if(null == connectInfo){
            throw new IOException("Get connect info failed.");
        }
        // Must be assigned before init, which reads the pool size and builds every per-cluster
        // configuration from originalConf.
        originalConf = conf;
        addOptions();
        init();
    }

    /**
     * Uses the given ConnectInfo as-is, with no endpoint lookup or flush; init dereferences it
     * straight away.
     */
    public ClusterSwitcher(ConnectInfo connectInfo, Configuration conf) throws IOException {
        this.connectInfo = connectInfo;
        this.originalConf = conf;
        if (StringUtils.isBlank(AliHBaseConstants.getHaClusterID(conf)))
            throw new IOException("haclient cluster id can not be blank");
        addOptions();
        init();
    }

    /**
     * Builds masterConf and slaveConfs from the watch keys and sizes the pool. With two slave
     * keys, clusterCount ends at 3, so totalClusters is 3 and the default pool size is 3 * 8 = 24
     * threads.
     */
    private void init() throws IOException {
        String masterClusterKey = connectInfo.getMasterWatchZK();
        masterConf = ClusterSwitchUtil.createConfWithConnectKey(masterClusterKey, originalConf);
        LOG.info("Master cluster: " + masterClusterKey);
        List<String> slaveClusterKeys = connectInfo.getSlaveWatchZKList();
        // Starts at 1 to count the master before any slave is added.
        int clusterCount = 1;
        for (String slaveClusterKey : slaveClusterKeys) {
            Configuration slaveConf = ClusterSwitchUtil.createConfWithConnectKey(slaveClusterKey, originalConf);
            LOG.info("Slave cluster " + clusterCount + " : " + slaveClusterKey);
            slaveConfs.add(slaveConf);
            clusterCount++;
        }
        totalClusters = clusterCount;
        // hbase.cluster.switcher.pool.size overrides the default of eight threads per cluster.
        int threadCount = originalConf.getInt("hbase.cluster.switcher.pool.size", totalClusters * 8);
        executor = Threads.getBoundedCachedThreadPool(threadCount, 60, TimeUnit.SECONDS, Threads
            .newDaemonThreadFactory("ClusterSwitcher"));
        LOG.info("BoundedCachedThreadPool init with pool size " + threadCount);
    }

    /**
     * Returns true only when rootNode exists and has both a master and an rs child, which is the
     * test checkClusterKey uses to accept a target.
     */
    private boolean checkIfHBaseCluster(String rootNode, ZKWatcher zkw) throws KeeperException {
        if (ZKUtil.checkExists(zkw, rootNode) == -1) {
            return false;
        }
        List<String> hbaseNodes = ZKUtil.listChildrenNoWatch(zkw, rootNode);
        if (hbaseNodes.contains("master") && hbaseNodes.contains("rs")) {
            return true;
        }
        return false;
    }

    /**
     * A missing base node or redirect node yields NOCOMMAND rather than null, so callers can
     * compare its timestamp without a null check.
     */
    protected SwitchCommand getCommandFrom(Configuration conf) throws IOException, KeeperException, InterruptedException {
        String redirectNode = conf.get(ClusterSwitchUtil.ZOOKEEPER_REDIRECT_NODE,
            ClusterSwitchUtil.ZOOKEEPER_REDIRECT_NODE_DEFAULT);
        byte[] data = getDataFrom(conf, redirectNode);
        if (data == null) {
            return SwitchCommand.NOCOMMAND;
        } else {
            SwitchCommand ret = ClusterSwitchUtil.toSwitchCommand(data);
            LOG.debug("Get Command:" + ret +" from " + conf.get("hbase.zookeeper.quorum") + redirectNode);
            return ret;
        }
    }

    /**
     * Returns null when the base node or the connect node is absent, otherwise the decoded
     * ConnectInfo.
     */
    protected ConnectInfo getConnectInfoFrom(Configuration conf) throws IOException, KeeperException, InterruptedException {
        String connectNode = conf.get(ClusterSwitchUtil.ZOOKEEPER_CONNECT_NODE,
                ClusterSwitchUtil.ZOOKEEPER_CONNECT_NODE_DEFAULT);
        byte[] data = getDataFrom(conf, connectNode);
        if (data == null) {
            return null;
        } else {
            ConnectInfo result = ConnectInfoUtil.toConnectInfo(data);
            LOG.debug("Get ConnectInfo:" + result + " from " + conf.get("hbase.zookeeper.quorum") + connectNode);
            return result;
        }
    }

    /**
     * Returns null when the dual-table node or its base node is absent, otherwise the table names
     * decoded by DualUtil.
     */
    protected List<String> getDualTablesFrom(Configuration conf) throws IOException, KeeperException, InterruptedException {
        String dualTableNode = conf.get(ClusterSwitchUtil.ZOOKEEPER_DUAL_TABLE_NODE,
                ClusterSwitchUtil.ZOOKEEPER_DUAL_TABLE_NODE_DEFAULT);
        byte[] data = getDataFrom(conf, dualTableNode);
        if (data == null) {
            return null;
        } else {
            List<String> result = DualUtil.toDualTables(data);
            LOG.debug("Get dual tables:" + result + " from " + conf.get("hbase.zookeeper.quorum") + dualTableNode);
            return result;
        }
    }

    /**
     * Reads every child of the dual-trace node, keyed by child name. Each child's bytes pass
     * through DualUtil.getDualTraceMetrics and must parse as a JSON object, or the parse throws. A
     * missing node and a node with no non-empty children both give null.
     */
    protected Map<String, JsonObject> getDualTraceFrom(Configuration conf) throws IOException, KeeperException, InterruptedException {
        String dualTraceNode = conf.get(ClusterSwitchUtil.ZOOKEEPER_DUAL_TRACE_NODE,
                ClusterSwitchUtil.ZOOKEEPER_DUAL_TRACE_NODE_DEFAULT);
        Map<String, byte[]> data = getChildDataFrom(conf, dualTraceNode);
        if (data == null || data.isEmpty()) {
            return null;
        } else {
            Map<String, JsonObject> result = new HashMap<>();
            for (String key : data.keySet()) {
                result.put(key, new JsonParser().parse(DualUtil.getDualTraceMetrics(data.get(key))).getAsJsonObject());
            }
            return result;
        }
    }

    /**
     * Counts the children of the link node under this cluster's base node and returns 0 when the
     * base node or the link node is absent. It opens its own ZooKeeper watcher and closes it in
     * the finally block.
     */
    protected Integer getLinkCountFrom(Configuration conf) throws IOException, KeeperException, InterruptedException {
        String linkNode = conf.get(ClusterSwitchUtil.ZOOKEEPER_LINK_NODE,
                ClusterSwitchUtil.ZOOKEEPER_LINK_NODE_DEFAULT);
        ZKWatcher zk = new ZKWatcher(conf, "GetLinkCount", null, false);
        try {
            // The base-node prefix comes from the per-cluster conf, but the cluster ID always
            // comes from originalConf, so every cluster is addressed with the same HA cluster ID.
            String baseNode = ClusterSwitchUtil.getBaseNode(
                conf.get("haclient.base.node", "/haclient"),
                AliHBaseConstants.getHaClusterID(originalConf));
            if (ZKUtil.checkExists(zk, baseNode) == -1) {
                return 0;
            }

            String targetNode = ZNodePaths.joinZNode(baseNode, linkNode);
            if (ZKUtil.checkExists(zk, targetNode) == -1) {
                return 0;
            }
            int count = ZKUtil.getNumberOfChildren(zk, targetNode);
            LOG.debug("Get Link Count :" + count +" from " + conf.get("hbase.zookeeper.quorum") + linkNode);
            return count;
        } finally {
            if (zk != null) {
                zk.close();
            }
        }
    }

    /**
     * Shared reader for single-value nodes: it joins nodeName under the base node and returns its
     * raw bytes, or null if either node is missing. Each call opens and closes its own watcher.
     */
    private byte[] getDataFrom(Configuration conf, String nodeName) throws IOException, KeeperException, InterruptedException {
        ZKWatcher zk = new ZKWatcher(conf, "GetCommand", null, false);
        try {
            String baseNode = ClusterSwitchUtil.getBaseNode(
                conf.get("haclient.base.node", "/haclient"),
                AliHBaseConstants.getHaClusterID(originalConf));
            if (ZKUtil.checkExists(zk, baseNode) == -1) {
                return null;
            }

            String targetNode = ZNodePaths.joinZNode(baseNode, nodeName);
            if (ZKUtil.checkExists(zk, targetNode) == -1) {
                return null;
            }
            byte[] data = ZKUtil.getDataNoWatch(zk, targetNode, null);
            return data;
        } finally {
            if (zk != null) {
                zk.close();
            }
        }
    }

    /**
     * Like getDataFrom, but it reads each child of the target node. Children whose data is null or
     * empty are left out, so an existing node with only empty children gives an empty map, not
     * null.
     */
    private Map<String, byte[]> getChildDataFrom(Configuration conf, String nodeName) throws IOException, KeeperException, InterruptedException {
        ZKWatcher zk = new ZKWatcher(conf, "GetCommand", null, false);
        try {
            String baseNode = ClusterSwitchUtil.getBaseNode(
                    conf.get("haclient.base.node", "/haclient"),
                    AliHBaseConstants.getHaClusterID(originalConf));
            if (ZKUtil.checkExists(zk, baseNode) == -1) {
                return null;
            }

            String targetNode = ZNodePaths.joinZNode(baseNode, nodeName);
            if (ZKUtil.checkExists(zk, targetNode) == -1) {
                return null;
            }
            Map<String, byte[]> result = new HashMap<String, byte[]>();
            List<String> nodes = ZKUtil.listChildrenNoWatch(zk, targetNode);
            for (String node : nodes) {
                byte[] data = ZKUtil.getDataNoWatch(zk, ZNodePaths.joinZNode(targetNode, node), null);
                if (data != null && data.length > 0) {
                    result.put(node, data);
                }
            }
            return result;
        } finally {
            if (zk != null) {
                zk.close();
            }
        }
    }

    /**
     * Validates a switch target before it is sent. A blank key means switching back and is
     * accepted; a valid endpoint is accepted without contacting it. Any other value must parse as
     * a cluster key and reach a ZooKeeper whose znode parent holds master and rs nodes.
     */
    protected void checkClusterKey(String targetClusterKey) throws IOException, KeeperException {
        if (targetClusterKey == null) {
            throw new IOException("targetClusterKey should not b e null!");
        }
        // Trimming changes only this local copy, so the checks see the trimmed key while switchTo
        // still builds its command from the caller's string.
        targetClusterKey = targetClusterKey.trim();

        // switch back to branch master or branch none, bypass check
        if (targetClusterKey.length() == 0)
            return;

        // Is endpoint address
        if (ClusterSwitchUtil.isValidEndpoint(targetClusterKey))
            return;

        // Is clusterKey
        if (!ClusterSwitchUtil.isValidClusterKey(targetClusterKey)) {
            throw new IOException(
                targetClusterKey + " is not a valid clusterkey, should be host1,host2:port:/baseNode");
        }
        // Copies masterConf so that applying the target key for this check leaves the shared
        // master configuration unchanged.
        Configuration configuration = new Configuration(masterConf);
        ClusterSwitchUtil.applyClusterKeyToConf(configuration, targetClusterKey);
        ZKWatcher zk = new ZKWatcher(configuration, "checkCluster", null, false);
        try {
            if (!checkIfHBaseCluster(
                configuration.get("zookeeper.znode.parent", "/hbase"), zk)) {
                throw new IOException(
                    targetClusterKey
                        + " is not a valid cluster, a HBase cluster should have /master and /rs node under znode parent");
            }
        } finally {
            if (zk != null) {
                zk.close();
            }
        }

    }

    /**
     * Waits hbase.cluster.switcher.shutdown.wait seconds (default 1) for running tasks before
     * forcing shutdown; an interrupt during the wait also forces it.
     */
    @Override
    public void close() {
        executor.shutdown();
        try {
            if (!executor.awaitTermination(originalConf.getInt("hbase.cluster.switcher.shutdown.wait", 1), TimeUnit.SECONDS)) {
                executor.shutdownNow();
            }
        } catch (InterruptedException e) {
            executor.shutdownNow();
        }
    }

    /**
     * Writes one SwitchCommand with timestamp ts to every cluster and returns how many writes
     * succeeded, which run compares with totalClusters. With skipCheck set, the target is not
     * validated at all.
     */
    protected int switchTo(String targetClusterKey, long ts, boolean skipCheck) throws IOException, KeeperException,
                                                                                InterruptedException {
        if (!skipCheck) {
            checkClusterKey(targetClusterKey);
        }
        SwitchCommand command = new SwitchCommand(targetClusterKey, ts);
        // Push the command to every cluster; each runner warns if an existing command is newer
        CountDownLatch latch = new CountDownLatch(1);
        List<SendCommandRunner> runners = new ArrayList<SendCommandRunner>();
        SendCommandRunner runner = new SendCommandRunner(latch, masterConf, command);
        runners.add(runner);
        executor.submit(runner);
        for (Configuration slaveConf : slaveConfs) {
            runner = new SendCommandRunner(latch, slaveConf, command);
            runners.add(runner);
            executor.submit(runner);
        }
        latch.await();
        LOG.info("Finish await for send command");
        // Sleeps hbase.cluster.switcher.command.waittime milliseconds (default 200) before
        // counting. A runner still running at this point has a null result and no error, so it
        // counts as not successful.
        Thread.sleep(originalConf.getInt("hbase.cluster.switcher.command.waittime", 200));
        int totalSuccess = 0;
        for (SendCommandRunner sendCommandRunner : runners) {
            // A success needs both no captured error and a non-null result; SendCommandRunner sets
            // its result to true only after its write returns.
            if (!sendCommandRunner.hasError() && sendCommandRunner.getResult() != null) {
                totalSuccess++;
            } else {
                LOG.warn("Command " + command + " hasn't been set on cluster "
                         + ClusterSwitchUtil.getZooKeeperClusterKey(sendCommandRunner.getConf()) + " since ",
                    sendCommandRunner.getError());
            }
        }
        return totalSuccess;
    }

    /**
     * Returns one pair per cluster, master first, pairing the cluster's ZooKeeper key with the
     * command read there, or null if that read failed.
     */
    protected List<Pair<String, SwitchCommand>> listCurrentSwitchCommands() throws InterruptedException {
        // Unlike switchTo, the latch waits for every cluster's runner; clusters whose runner
        // failed get a null command in the result, which getCurrentActiveCluster skips.
        CountDownLatch latch = new CountDownLatch(totalClusters);
        List<GetCommandRunner> runners = new ArrayList<GetCommandRunner>();
        GetCommandRunner runner = new GetCommandRunner(latch, masterConf);
        runners.add(runner);
        executor.submit(runner);
        for (Configuration conf : slaveConfs) {
            runner = new GetCommandRunner(latch, conf);
            runners.add(runner);
            executor.submit(runner);
        }
        latch.await();
        LOG.info("Finish await for get command");
        // The same fixed pause as in switchTo runs here, even though every runner has already
        // counted down.
        Thread.sleep(originalConf.getInt("hbase.cluster.switcher.command.waittime", 200));
        List<Pair<String, SwitchCommand>> results = new ArrayList<Pair<String, SwitchCommand>>();
        for (GetCommandRunner getCommandRunner : runners) {
            String clusterKey = ClusterSwitchUtil.getZooKeeperClusterKey(getCommandRunner.getConf());
            if (getCommandRunner.hasError()) {
                LOG.warn("GetCommand failed on cluster " + clusterKey + " since ",
                    getCommandRunner.getError());
            }
            Pair<String, SwitchCommand> result = new Pair<String, SwitchCommand>(clusterKey,
                getCommandRunner.getResult());
            results.add(result);
        }
        return results;
    }

    /**
     * Returns one pair per cluster, master first, with the number of link-node children seen on
     * that cluster.
     */
    protected List<Pair<String, Integer>> listCurrentLinkCount() throws InterruptedException {
        // Like listCurrentSwitchCommands, the latch waits for every cluster's runner; a failed
        // runner yields a null count for its cluster.
        CountDownLatch latch = new CountDownLatch(totalClusters);
        List<GetLinkCountRunner> runners = new ArrayList<GetLinkCountRunner>();
        GetLinkCountRunner runner = new GetLinkCountRunner(latch, masterConf);
        runners.add(runner);
        executor.submit(runner);
        for (Configuration conf : slaveConfs) {
            runner = new GetLinkCountRunner(latch, conf);
            runners.add(runner);
            executor.submit(runner);
        }
        latch.await();
        LOG.info("Finish await for get command");
        Thread.sleep(originalConf.getInt("hbase.cluster.switcher.command.waittime", 200));
        List<Pair<String, Integer>> results = new ArrayList<Pair<String, Integer>>();
        for (GetLinkCountRunner getLinkCountRunner : runners) {
            String clusterKey = ClusterSwitchUtil.getZooKeeperClusterKey(getLinkCountRunner.getConf());
            if (getLinkCountRunner.hasError()) {
                LOG.warn("GetCommand failed on cluster " + clusterKey + " since ", getLinkCountRunner.getError());
            }
            Pair<String, Integer> result = new Pair<String, Integer>(clusterKey, getLinkCountRunner.getResult());
            results.add(result);
        }
        return results;
    }


    /**
     * Stamps the command with the current wall-clock time and always validates the target first.
     */
    public int switchTo(String targetClusterKey) throws IOException, KeeperException, InterruptedException {
        return switchTo(targetClusterKey, System.currentTimeMillis(), false);
    }

    /**
     * Switches to whichever ConnectInfo key is not the current active one, as worked out by
     * getCurrentStandbyCluster.
     */
    public int switchToStandby() throws IOException, KeeperException, InterruptedException {
        LOG.info("Switch to current standby cluster");
        String currentStandbyCluster = getCurrentStandbyCluster();
        return switchTo(currentStandbyCluster);
    }

    /**
     * Writes the whole ConnectInfo to the connect node of the cluster named by its ZooKeeper key,
     * not to the master or slave watch clusters. The configuration is built from that key alone,
     * with no base configuration.
     */
    public void setConnectNode() throws IOException, KeeperException {
        Configuration conf = ClusterSwitchUtil.createConfWithConnectKey(connectInfo.getZkClusterKey(), null);
        sendConnectInfo(conf, connectInfo);
    }

    public ConnectInfo getConnectNode() throws IOException, KeeperException, InterruptedException {
        Configuration conf = ClusterSwitchUtil.createConfWithConnectKey(connectInfo.getZkClusterKey(), null);
        return getConnectInfoFrom(conf);
    }

    /**
     * A null or empty list returns without writing, so this cannot clear the stored dual tables.
     */
    public void setDualTables(List<String> dualTables) throws IOException, KeeperException {
        Configuration conf = ClusterSwitchUtil.createConfWithConnectKey(connectInfo.getZkClusterKey(), null);
        sendDualTable(conf, dualTables);
    }

    public List<String> getDualTables() throws IOException, KeeperException, InterruptedException {
        Configuration conf = ClusterSwitchUtil.createConfWithConnectKey(connectInfo.getZkClusterKey(), null);
        return getDualTablesFrom(conf);
    }

    public Map<String, JsonObject> getDualTrace() throws IOException, KeeperException, InterruptedException {
        Configuration conf = ClusterSwitchUtil.createConfWithConnectKey(connectInfo.getZkClusterKey(), null);
        return getDualTraceFrom(conf);
    }

    /**
     * Takes the command with the largest timestamp across all clusters as the one in force;
     * clusters with a null command are skipped. For example, commands (A, ts 100) on the master
     * and (B, ts 200) on a slave give B. Two different commands with the same largest timestamp
     * cause an IOException.
     */
    public String getCurrentActiveCluster() throws InterruptedException, IOException {
        List<Pair<String, SwitchCommand>> results = listCurrentSwitchCommands();
        SwitchCommand commandWithMinTs = SwitchCommand.NOCOMMAND;
        for (Pair<String, SwitchCommand> result : results) {
            SwitchCommand current = result.getSecond();
            if (current == null) {
                continue;
            }
            // Despite the variable's name, this keeps the newest timestamp, not the oldest.
            if (current.getTs() > commandWithMinTs.getTs()) {
                commandWithMinTs = result.getSecond();
            } else if (current.getTs() == commandWithMinTs.getTs()) {
                // We have another command have same ts number, but with different target cluster. We should stop here.
                if (!current.equals(commandWithMinTs)) {
                    throw new IOException("There is two command have same timestamp but with different target cluster, one is "
                                          + current + ", the other one is " + commandWithMinTs
                                          + ", please issue a new switch command to fix this.");
                }
            }
        }
        // A winning switch-back command resolves to the ConnectInfo's active connect key rather
        // than to the empty key stored in the command.
        if (commandWithMinTs.isSwitchBackToMaster()) {
            return connectInfo.getActiveConnectKey();
        }
        return commandWithMinTs.getClusterKey();
    }

    /**
     * If the active cluster is the configured active key, the standby is the configured standby
     * key. In every other case, including a third cluster being active, the standby is the
     * configured active key.
     */
    public String getCurrentStandbyCluster() throws InterruptedException, IOException {
        String activeCluster = getCurrentActiveCluster();
        String currentStandbyCluster = null;
        if (activeCluster.equals(connectInfo.getActiveConnectKey())) {
            currentStandbyCluster = connectInfo.getStandbyConnectKey();
        } else {
            currentStandbyCluster = connectInfo.getActiveConnectKey();
        }
        LOG.info("Get current standby cluster " + currentStandbyCluster);
        return currentStandbyCluster;
    }

    /**
     * Turns each ZooKeeper key into a cluster key through ConnectInfoUtil before putting it in a
     * HashMap. If two ZooKeeper keys map to the same cluster key, the later pair replaces the
     * earlier one. Failed reads stay in the map as null counts.
     */
    public Map<String, Integer> getCurrentLinkCount() throws InterruptedException, IOException {
        List<Pair<String, Integer>> zkCountPairs = listCurrentLinkCount();
        Map<String, Integer> results = new HashMap<String, Integer>();
        for (Pair<String, Integer> zkCountPair : zkCountPairs) {
            String clusterKey = ConnectInfoUtil.getClusterKeyFromConnectInfo(connectInfo, zkCountPair.getFirst());
            results.put(clusterKey, zkCountPair.getSecond());
        }
        return results;
    }

    /**
     * Encodes the target key and timestamp into the redirect node's format and writes them to that
     * cluster.
     */
    private void sendCommand(Configuration conf, String targetClusterKey, long ts) throws IOException, KeeperException {
        String redirectNode = conf.get(ClusterSwitchUtil.ZOOKEEPER_REDIRECT_NODE,
            ClusterSwitchUtil.ZOOKEEPER_REDIRECT_NODE_DEFAULT);
        byte[] data = ClusterSwitchUtil.toSwitchCommandBytes(targetClusterKey, ts);
        sendCommand(conf, data, redirectNode);
        LOG.debug("Set targetClusterKey=" + targetClusterKey + ", ts=" + ts + " on " + redirectNode);
    }

    /**
     * Serializes the ConnectInfo and writes it under the connect node name from conf, or the
     * default name if none is set.
     */
    private void sendConnectInfo(Configuration conf, ConnectInfo connectInfo) throws IOException, KeeperException {
        String connectNode = conf.get(ClusterSwitchUtil.ZOOKEEPER_CONNECT_NODE,
                ClusterSwitchUtil.ZOOKEEPER_CONNECT_NODE_DEFAULT);
        byte[] data = ConnectInfoUtil.toConnectInfoBytes(connectInfo);
        sendCommand(conf, data, connectNode);
    }

    private void sendDualTable(Configuration conf, List<String> dualTables) throws IOException, KeeperException {
        if (dualTables == null || dualTables.isEmpty()) {
            return;
        }
        String dualTableNode = conf.get(ClusterSwitchUtil.ZOOKEEPER_DUAL_TABLE_NODE,
                ClusterSwitchUtil.ZOOKEEPER_DUAL_TABLE_NODE_DEFAULT);
        byte[] data = DualUtil.toDualTablesBytes(dualTables);
        sendCommand(conf, data, dualTableNode);
    }

    /**
     * Shared writer for every node type. It ensures the persistent base node exists, then creates
     * the target node with data if it is absent or overwrites its data if it exists. The watcher
     * is opened for this write only and closed in finally.
     */
    private void sendCommand(Configuration conf, byte[] data, String nodeName) throws IOException, KeeperException {
        ZKWatcher zk = new ZKWatcher(conf, "ClusterSwitcher", null, false);
        try {
            String baseNode = ClusterSwitchUtil.getBaseNode(
                conf.get("haclient.base.node", "/haclient"),
                AliHBaseConstants.getHaClusterID(originalConf));
            ZKUtil.createNodeIfNotExistsNoWatch(zk, baseNode, null, CreateMode.PERSISTENT);
            String targetNode = ZNodePaths.joinZNode(baseNode, nodeName);
            if (ZKUtil.checkExists(zk, targetNode) == -1) {
                ZKUtil.createNodeIfNotExistsNoWatch(zk, targetNode, data, CreateMode.PERSISTENT);
            } else {
                ZKUtil.setData(zk, targetNode, data);
            }
        } finally {
            if (zk != null) {
                zk.close();
            }
        }
    }

    /**
     * Reads the cluster's current command only to log a warning when that command's timestamp is
     * the same or newer. The new command is written either way.
     */
    private class SendCommandRunner extends Runner<Boolean> {
        private SwitchCommand command;

        public SendCommandRunner(CountDownLatch latch, Configuration conf, SwitchCommand command) {
            super(latch, conf);
            this.command = command;
        }

        @Override
        public Boolean task() throws IOException, KeeperException, InterruptedException {
            SwitchCommand oldCommand = getCommandFrom(configuration);
            if (oldCommand.getTs() >= command.getTs()) {
                LOG.warn("Old command " + oldCommand + " has a ts greater or equal than current command "
                         + command);
            }
            // Returns true only after the write returns; any exception instead goes into the
            // Runner's throwable through run.
            sendCommand(configuration, command.getClusterKey(), command.getTs());
            return true;
        }
    }

    /**
     * Reads the command currently stored on one cluster; an absent node gives NOCOMMAND rather
     * than an error.
     */
    private class GetCommandRunner extends Runner<SwitchCommand> {
        public GetCommandRunner(CountDownLatch latch, Configuration conf) {
            super(latch, conf);
        }

        @Override
        public SwitchCommand task() throws IOException, KeeperException, InterruptedException {
            return getCommandFrom(configuration);
        }
    }

    /**
     * Reads one cluster's link count; an absent base or link node gives 0 rather than an error.
     */
    private class GetLinkCountRunner extends Runner<Integer> {
        public GetLinkCountRunner(CountDownLatch latch, Configuration conf) {
            super(latch, conf);
        }

        @Override
        public Integer task() throws IOException, KeeperException, InterruptedException {
            return getLinkCountFrom(configuration);
        }
    }

    /**
     * Base for the per-cluster tasks. run stores either the task's return value or its Throwable
     * and always counts the shared latch down. Callers then read the result after await and the
     * fixed sleep.
     */
    private abstract class Runner<T> implements Runnable {
        private CountDownLatch latch;
        /**
         * Volatile because the submitting thread reads these after the pool thread writes them. In
         * switchTo this can happen for runners the latch did not wait for.
         */
        private volatile T result = null;
        private volatile Throwable throwable = null;
        protected Configuration configuration;

        public Runner(CountDownLatch latch, Configuration conf) {
            this.latch = latch;
            this.configuration = conf;
        }

        public Configuration getConf() {
            return configuration;
        }

        public boolean hasError() {
            return throwable != null;
        }

        public T getResult() {
            return result;
        }

        public Throwable getError() {
            return throwable;
        }

        public abstract T task() throws IOException, KeeperException, InterruptedException;

        @Override
        public void run() {
            // Catches Throwable, so any failure, including an Error, is recorded for the caller
            // instead of ending the pool thread's task silently.
            try {
                this.result = task();
            } catch (Throwable t) {
                this.throwable = t;
            } finally {
                // Counting down in finally releases the waiting caller even when the task throws;
                // without it, a failed cluster would block await in the list methods forever.
                latch.countDown();
            }
        }
    }

    /**
     * switchTo is the only option that takes a value; skipCheck changes how a switch runs, and the
     * rest each pick one action.
     */
    private void addOptions() {
        options.addOption("switchTo", "switchTo", true,
            "Switch to the giving cluster. Empty string means switch back to master cluster");
        options.addOption("skipCheck", "skipCheck", false,
            "Skip check when switch clusters.\nWARNING: Skip check may make client switch to a invalid cluster");
        options.addOption("getCurrentActive", "getCurrentActive", false, "Get current active cluster");
        options.addOption("setConnectNode", "setConnectNode", false, "set connent info to connect node");
        options.addOption("getConnectNode", "getConnectNode", false, "get connent info to connect node");
        options.addOption("getLinkCount", "getLinkCount", false, "Get current link count of each cluster");
    }

    private void printUsage() {
        HelpFormatter formatter = new HelpFormatter();
        formatter.printHelp("ClusterSwitch", options, true);
    }

    /**
     * Returns true only when exactly one action option is present. No arguments, two or more
     * actions, or no action prints the usage and returns false. skipCheck does not count as an
     * action, so -switchTo x -skipCheck passes while -switchTo x -getLinkCount is rejected with a
     * count of 2.
     */
    private boolean parseOptions(String[] args) throws ParseException, IOException {
        if (args.length == 0) {
            printUsage();
            return false;
        }
        CommandLineParser parser = new PosixParser();
        CommandLine cmd = null;
        cmd = parser.parse(options, args);

        int commandCount = 0;
        if (cmd.hasOption("switchTo")) {
            this.isSwitchAction = true;
            // Trimmed here so that an all-space value becomes empty and is treated as a switch
            // back to the master.
            targetClusterKey = cmd.getOptionValue("switchTo").trim();
            commandCount++;
        }

        if (cmd.hasOption("skipCheck")) {
            this.skipCheck = true;
        }

        if (cmd.hasOption("getCurrentActive")) {
            this.isListAction = true;
            commandCount++;
        }

        if (cmd.hasOption("setConnectNode")) {
            this.isSetConnectAction = true;
            commandCount++;
        }

        if (cmd.hasOption("getConnectNode")) {
            this.isGetConnectAction = true;
            commandCount++;
        }

        if (cmd.hasOption("getLinkCount")) {
            this.isGetLinkCountAction = true;
            commandCount++;
        }

        if (commandCount > 1) {
            System.out.println("Only one command can execute at the same time");
            printUsage();
            return false;
        }

        if (!this.isSwitchAction && !this.isListAction && !this.isSetConnectAction && !this.isGetConnectAction && !this.isGetLinkCountAction) {
            System.out.println("Please specify the command to execute.");
            printUsage();
            return false;
        }
        return true;
    }

    /**
     * Runs the single action chosen by parseOptions. It returns 1 for bad options and -1 when the
     * connect-node or link-count actions throw, otherwise 0. A switch returns 0 whatever the
     * success count; the count only chooses the message.
     */
    private int run(String[] args) throws Exception {
        if (!parseOptions(args)) {
            return 1;
        }
        if (isListAction) {
            String currentActive = getCurrentActiveCluster();
            System.out.println("Current Active cluster is: " + currentActive);
        } else if (isSwitchAction) {
            if (this.skipCheck) {
                System.out
                    .println("WARNING: skipCheck is set, target cluster won't be validated. Clients could be switched to a invalid cluster");
            }
            // Only a message: the empty key is still passed on, and checkClusterKey accepts it as
            // a switch back.
            if (targetClusterKey == null || targetClusterKey.isEmpty()) {
                System.out.println("Target cluster is not given, will switch to master cluster: "
                                   + this.connectInfo.getActiveConnectKey());
            }
            // Uses the current time as the timestamp, so getCurrentActiveCluster will prefer this
            // command over any older one on the clusters.
            int success = switchTo(targetClusterKey, System.currentTimeMillis(), this.skipCheck);
            if (success == totalClusters) {
                System.out.println("Switch to " + targetClusterKey + " is successfully pushed to all " + success + " clusters");
            } else if (success == 0) {
                System.out.println("Switch to " + targetClusterKey + " is failed on all " + totalClusters + "clusters, please refer to the log for more details.");
            } else {
                System.out.println("Switch to " + targetClusterKey + " is successfully pushed to " + success + " clusters, " + (totalClusters - success) +
                        " cluster(s) are failed, please refer to the log for more details.");
            }
        } else if (isSetConnectAction) {
            try {
                this.setConnectNode();
            } catch (Exception e) {
                System.out.println("Set connect info failed : " + e);
                return -1;
            }
        } else if (isGetConnectAction) {
            try {
                ConnectInfo connectInfo = this.getConnectNode();
                System.out.println("ConnectInfo is: " + connectInfo);
            } catch (Exception e) {
                System.out.println("Get connect info failed : " + e);
                return -1;
            }
        } else if (isGetLinkCountAction) {
            try {
                Map<String,Integer> linkCounts = this.getCurrentLinkCount();
                for(Map.Entry<String,Integer> linkCount : linkCounts.entrySet()){
                    System.out.println("Cluster : " + linkCount.getKey() + " with link count " + linkCount.getValue());
                }
            } catch (Exception e) {
                System.out.println("Get link count failed : " + e);
                return -1;
            }
        }
        return 0;
    }

    /**
     * Loads ConnectInfo from the hbase-site.xml resource and exits with -1 if it has no ZooKeeper
     * key. It then uses the constructor that skips the endpoint lookup and exits with run's return
     * code.
     */
    public static void main(String[] args) throws Exception {
        // load connectinfo config
        ConnectInfo connectInfo = ConnectInfoUtil.getConnectInfoFromXML("hbase-site.xml");
        if(connectInfo.getZkClusterKey() == null){
            System.out.println("ConnectInfo::zkClusterKey is null");
            System.exit(-1);
        }

        Configuration conf = HBaseConfiguration.create();
        ClusterSwitcher switcher = new ClusterSwitcher(connectInfo, conf);
        System.exit(switcher.run(args));
    }
}
