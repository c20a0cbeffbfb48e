package com.alibaba.hbase.haclient;

import com.alibaba.hbase.client.AliHBaseConstants;
import com.alibaba.hbase.haclient.dualservice.AutoSwitch;
import com.alibaba.hbase.haclient.dualservice.DualExecutor;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.client.AliHBaseMultiClusterConnection;
import org.apache.hadoop.hbase.security.User;
import org.apache.hadoop.hbase.util.Threads;
import org.apache.hadoop.hbase.zookeeper.RecoverableZooKeeper;
import org.apache.hadoop.hbase.zookeeper.ZNodePaths;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.ZooDefs;

/**
 * The multi-cluster connection that {@code hbase.client.connection.impl} names.
 * <p>
 * It reads the ConnectInfo from the connect node of the ZooKeeper at {@code hbase.client.endpoint}
 * (falling back to the connect info keys of the configuration), watches the redirect node of the
 * master's and every slave's ZooKeeper with a ClusterSwitchTracker, and follows the newest switch
 * command among them: a command older than the one applied is ignored, and one with the same
 * timestamp but another target is refused. An empty target means the master (active connect
 * key). While connected to a cluster whose ZooKeeper it watches, it keeps an ephemeral node
 * under that ZooKeeper's link node (what {@code ClusterSwitcher -getLinkCount} counts).
 * <p>
 * With {@code hbase.dualservice.enable} it keeps a connection to the standby cluster too, switches
 * only between the two (by exchanging them), and serves reads of dual tables from both through a
 * DualExecutor; {@code hbase.autoswitch.enable} adds an AutoSwitch.
 */
public class AliHBaseMultiClusterConnectionImpl extends AliHBaseMultiClusterConnection {
    private static final Log LOG = LogFactory.getLog(AliHBaseMultiClusterConnectionImpl.class);

    /** How long the constructor waits for the first reading of every tracker, in ms. */
    private static final long TRACKER_INIT_WAIT = 10000;

    private final Configuration originalConf;
    private final ConnectInfo connectInfo;
    private final String clientId;
    private final List<String> watchZKs = new ArrayList<String>();
    private final List<ClusterSwitchTracker> trackers = new ArrayList<ClusterSwitchTracker>();
    private final ExecutorService linkExecutor;

    /** Before the constructor has applied the first command, trackers only collect commands. */
    private boolean started = false;
    private boolean stopping = false;
    private SwitchCommand pendingCommand = null;
    private SwitchCommand currentCommand = null;
    private volatile String activeConnectKey = null;
    private volatile String standbyConnectKey = null;

    /** Only touched by the link thread. */
    private RecoverableZooKeeper linkZooKeeper = null;
    private String linkPath = null;
    private volatile long linkSessionId = 0;

    protected AliHBaseMultiClusterConnectionImpl(Configuration conf, ExecutorService pool, User user)
        throws IOException {
        super(conf, pool, user);
        this.originalConf = conf;
        this.clientId = ManagementFactory.getRuntimeMXBean().getName().replace('@', '_') + "_"
            + StrUtil.generateRandomString(5);
        this.connectInfo = loadConnectInfo(conf);
        LOG.info("Multi-cluster connection " + clientId + " with " + connectInfo);
        this.linkExecutor = Executors.newSingleThreadExecutor(
            Threads.newDaemonThreadFactory("haclient-link-" + clientId));
        try {
            if (dualServiceEnable) {
                if (conf.getBoolean(AliHBaseConstants.AUTOSWITCH_ENABLE,
                    AliHBaseConstants.DEFAULT_AUTOSWITCH_ENABLE)) {
                    autoSwitch = new AutoSwitch(conf, this);
                }
                dualExecutor = new DualExecutor(conf, connectInfo, autoSwitch, this, clientId);
            }
            startTrackers();
        } catch (IOException | RuntimeException e) {
            close();
            throw e;
        }
    }

    private static ConnectInfo loadConnectInfo(Configuration conf) throws IOException {
        String endpoint = conf.get(AliHBaseConstants.ALIHBASE_SERVER_NAME);
        if (StringUtils.isBlank(endpoint)) {
            endpoint = conf.get("hbase.zookeeper.quorum");
        }
        ConnectInfo info = null;
        if (!StringUtils.isBlank(endpoint)) {
            try {
                info = ConnectInfoUtil.getConnectInfoFromZK(endpoint.trim(), conf);
            } catch (Exception e) {
                LOG.warn("Get connect info from endpoint " + endpoint + " failed, " + e);
            }
        }
        if (info == null) {
            info = ConnectInfoUtil.getConnectInfoFromXML(conf);
        }
        if (info.getMasterWatchZK() == null || info.getActiveConnectKey() == null) {
            throw new IOException("Get connect info failed: no connect node at " + endpoint
                + " and no " + ConnectInfoUtil.MASTER_WATCH_ZK + " and "
                + ConnectInfoUtil.ACTIVE_CONNECT_KEY + " in the configuration");
        }
        return info;
    }

    private void startTrackers() throws IOException {
        List<String> zks = new ArrayList<String>();
        zks.add(connectInfo.getMasterWatchZK());
        zks.addAll(connectInfo.getSlaveWatchZKList());
        for (String zk : zks) {
            boolean seen = false;
            for (String watched : watchZKs) {
                seen |= ConnectInfoUtil.sameZooKeeper(watched, zk);
            }
            if (!seen) {
                watchZKs.add(zk);
            }
        }
        CountDownLatch latch = new CountDownLatch(watchZKs.size());
        for (int i = 0; i < watchZKs.size(); i++) {
            Configuration trackerConf = ClusterSwitchUtil.createConfWithConnectKey(watchZKs.get(i), originalConf);
            TrackerSwitchable switchable = new TrackerSwitchable(i);
            ClusterSwitchTracker tracker = new ClusterSwitchTracker(trackerConf, switchable, latch);
            synchronized (this) {
                trackers.add(tracker);
            }
        }
        try {
            if (!latch.await(TRACKER_INIT_WAIT, TimeUnit.MILLISECONDS)) {
                LOG.warn("Not every watched ZooKeeper answered in time, going on with what was read");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while waiting for the cluster switch trackers", e);
        }
        synchronized (this) {
            SwitchCommand first = pendingCommand == null ? SwitchCommand.NOCOMMAND : pendingCommand;
            pendingCommand = null;
            applyCommand(first);
            started = true;
        }
    }

    /**
     * Called by the trackers with the data of their redirect node.
     */
    private synchronized void onCommand(SwitchCommand command, int trackerIndex) {
        if (stopping) {
            return;
        }
        if (!started) {
            if (pendingCommand == null || command.getTs() > pendingCommand.getTs()) {
                pendingCommand = command;
            } else if (command.getTs() == pendingCommand.getTs() && !command.equals(pendingCommand)) {
                LOG.error("Two switch commands with the same timestamp but different targets: " + command
                    + " from " + watchZKs.get(trackerIndex) + " and " + pendingCommand
                    + "; keeping the first, issue a new switch command to fix this");
            }
            return;
        }
        try {
            applyCommand(command);
        } catch (IOException e) {
            LOG.error("Switch to " + command + " from " + watchZKs.get(trackerIndex) + " failed", e);
        }
    }

    /**
     * Applies command unless it is older than the current one or conflicts with it.
     *
     * @return whether the command became the current one
     */
    private synchronized boolean applyCommand(SwitchCommand command) throws IOException {
        if (currentCommand != null) {
            if (command.getTs() < currentCommand.getTs()) {
                LOG.info("Ignore " + command + ", older than the current " + currentCommand);
                return false;
            }
            if (command.getTs() == currentCommand.getTs()) {
                if (!command.equals(currentCommand)) {
                    LOG.error("Refuse " + command + ": same timestamp as the current " + currentCommand
                        + " but another target; issue a new switch command to fix this");
                }
                return false;
            }
        }
        String master = connectInfo.getActiveConnectKey();
        String target = command.isSwitchBackToMaster() ? master : command.getClusterKey();
        String standby = target.equals(master) ? connectInfo.getStandbyConnectKey() : master;
        LOG.info("Apply " + command + ": active " + target + ", standby " + standby);
        switchTo(target, standby);
        currentCommand = command;
        return true;
    }

    private synchronized void switchTo(String target, String standby) throws IOException {
        boolean dual = dualServiceEnable && !StringUtils.isBlank(standby);
        if (target.equals(activeConnectKey) && (!dual || standby.equals(standbyConnectKey))) {
            return;
        }
        if (dual && activeConnectKey != null
            && !(target.equals(standbyConnectKey) && standby.equals(activeConnectKey))) {
            throw new IOException("With dual service the connection only switches between "
                + activeConnectKey + " and " + standbyConnectKey + ", not to " + target);
        }
        Configuration activeConf = ClusterSwitchUtil.createConfWithConnectKey(target, originalConf);
        if (dual) {
            onChangeCluster(activeConf,
                ClusterSwitchUtil.createConfWithConnectKey(standby, originalConf));
        } else {
            onChangeCluster(activeConf, null);
        }
        // onChangeCluster falls back to the standby when the active can't be reached
        activeConnectKey = ClusterSwitchUtil.getConnectKey(getConfiguration());
        standbyConnectKey = !dual ? null
            : activeConnectKey.equals(target) ? standby : target;
        LOG.info("Connected to " + activeConnectKey
            + (standbyConnectKey == null ? "" : ", standby " + standbyConnectKey));
        updateLink();
    }

    /**
     * Exchanges the active and the standby cluster; used by AutoSwitch at connection level. The
     * switch is local to this connection: the redirect nodes keep their command, and a newer
     * command still wins.
     */
    public synchronized void switchActiveAndStandby() throws IOException {
        if (stopping || standbyConnectKey == null) {
            return;
        }
        LOG.warn("Auto switch from " + activeConnectKey + " to " + standbyConnectKey);
        switchTo(standbyConnectKey, activeConnectKey);
    }

    public String getActiveConnectKey() {
        return activeConnectKey;
    }

    public String getStandbyConnectKey() {
        return standbyConnectKey;
    }

    /**
     * The configuration this connection was created with (the one naming the HA endpoint and
     * cluster id), not the active cluster's.
     */
    @Override
    public Configuration getOriginalConf() {
        return originalConf;
    }

    /**
     * The index of the watched ZooKeeper of the cluster with this connect key, or -1.
     */
    private int watchIndexOf(String connectKey) {
        for (int i = 0; i < watchZKs.size(); i++) {
            if (connectKey.equals(ConnectInfoUtil.getClusterKeyFromConnectInfo(connectInfo, watchZKs.get(i)))
                || ConnectInfoUtil.sameZooKeeper(connectKey, watchZKs.get(i))) {
                return i;
            }
        }
        return -1;
    }

    private synchronized void updateLink() {
        final int index = activeConnectKey == null ? -1 : watchIndexOf(activeConnectKey);
        if (!linkExecutor.isShutdown()) {
            linkExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    registerLink(index);
                }
            });
        }
    }

    /**
     * Moves this client's link node to the link node of the watched ZooKeeper at index (none for
     * -1). Runs on the link thread only.
     */
    private void registerLink(int index) {
        if (linkPath != null && linkZooKeeper != null) {
            try {
                linkZooKeeper.delete(linkPath, -1);
            } catch (KeeperException.NoNodeException e) {
                // gone with its session
            } catch (Exception e) {
                LOG.warn("Remove link node " + linkPath + " failed", e);
            }
        }
        linkPath = null;
        linkZooKeeper = null;
        ClusterSwitchTracker tracker;
        synchronized (this) {
            if (index < 0 || stopping || index >= trackers.size()) {
                return;
            }
            tracker = trackers.get(index);
        }
        RecoverableZooKeeper zk = tracker.getZooKeeper();
        if (zk == null) {
            return;
        }
        String baseNode = ConnectInfoUtil.getHaBaseNode(originalConf);
        String linkNode = ZNodePaths.joinZNode(baseNode, originalConf.get(
            ClusterSwitchUtil.ZOOKEEPER_LINK_NODE, ClusterSwitchUtil.ZOOKEEPER_LINK_NODE_DEFAULT));
        try {
            createIfAbsent(zk, baseNode);
            createIfAbsent(zk, linkNode);
            linkPath = zk.create(ZNodePaths.joinZNode(linkNode, clientId + "-"), new byte[0],
                ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.EPHEMERAL_SEQUENTIAL);
            linkZooKeeper = zk;
            linkSessionId = zk.getSessionId();
            LOG.debug("Link node " + linkPath + " on " + watchZKs.get(index));
        } catch (Exception e) {
            LOG.warn("Create link node under " + linkNode + " on " + watchZKs.get(index) + " failed", e);
        }
    }

    private static void createIfAbsent(RecoverableZooKeeper zk, String node)
        throws KeeperException, InterruptedException {
        try {
            zk.create(node, new byte[0], ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
        } catch (KeeperException.NodeExistsException e) {
            // already there
        }
    }

    /**
     * A tracker reconnected after its session expired: its ephemeral link node went with the old
     * session.
     */
    private void checkLink(int trackerIndex) {
        ClusterSwitchTracker tracker;
        synchronized (this) {
            if (stopping || activeConnectKey == null || trackerIndex >= trackers.size()
                || watchIndexOf(activeConnectKey) != trackerIndex) {
                return;
            }
            tracker = trackers.get(trackerIndex);
        }
        RecoverableZooKeeper zk = tracker.getZooKeeper();
        if (zk != null && zk.getSessionId() != linkSessionId) {
            updateLink();
        }
    }

    @Override
    public void close() throws IOException {
        if (isClosed()) {
            return;
        }
        List<ClusterSwitchTracker> toStop;
        synchronized (this) {
            stopping = true;
            toStop = new ArrayList<ClusterSwitchTracker>(trackers);
        }
        linkExecutor.shutdownNow();
        // closing the trackers' sessions also removes the link node
        for (ClusterSwitchTracker tracker : toStop) {
            tracker.stop();
        }
        super.close();
    }

    private class TrackerSwitchable implements Switchable {
        private final int index;

        TrackerSwitchable(int index) {
            this.index = index;
        }

        @Override
        public void onNodeChange(byte[] data) {
            SwitchCommand command;
            if (data == null || data.length == 0) {
                command = SwitchCommand.NOCOMMAND;
            } else {
                try {
                    command = ClusterSwitchUtil.toSwitchCommand(data);
                } catch (IOException e) {
                    LOG.error("Unreadable switch command on " + watchZKs.get(index), e);
                    return;
                }
            }
            onCommand(command, index);
            checkLink(index);
        }
    }
}
