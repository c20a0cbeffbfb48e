package com.alibaba.hbase.haclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.lindorm.standin.StandInServer;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Pattern;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.AliHBaseAdminInterface;
import org.apache.hadoop.hbase.client.BufferedMutator;
import org.apache.hadoop.hbase.client.ColumnFamilyDescriptorBuilder;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.client.TableDescriptor;
import org.apache.hadoop.hbase.client.TableDescriptorBuilder;
import org.apache.hadoop.hbase.client.index.AliHBaseIndexDescriptor;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.Pair;
import org.apache.hadoop.hbase.zookeeper.ZKUtil;
import org.apache.hadoop.hbase.zookeeper.ZKWatcher;
import org.apache.hadoop.hbase.zookeeper.ZNodePaths;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

/**
 * C2 (type HBASEUE) and C4: a multi-cluster connection over two stand-in servers, following the
 * switch commands that a ClusterSwitcher pushes to the master's and the slave's ZooKeeper.
 */
public class MultiClusterStandInTest {
    /**
     * The one family and qualifier used by every put and read in both multi-cluster tests.
     */
    static final byte[] CF = Bytes.toBytes("f");
    static final byte[] Q = Bytes.toBytes("q");

    @ClassRule
    public static ZooKeeperRule zk1 = new ZooKeeperRule();
    @ClassRule
    public static ZooKeeperRule zk2 = new ZooKeeperRule();

    static StandInServer serverA;
    static StandInServer serverB;

    @BeforeClass
    public static void startServers() throws IOException {
        // start(0) lets each server take a free port, which keyA and keyB read back.
        serverA = new StandInServer("default");
        serverA.start(0);
        serverB = new StandInServer("default");
        serverB.start(0);
    }

    @AfterClass
    public static void stopServers() throws IOException {
        serverA.close();
        serverB.close();
    }

    static String keyA() {
        return "127.0.0.1:" + serverA.getPort();
    }

    static String keyB() {
        return "127.0.0.1:" + serverB.getPort();
    }

    static ConnectInfo connectInfo() {
        return new ConnectInfo(zk1.clusterKey(), zk1.clusterKey(), Arrays.asList(zk2.clusterKey()),
            keyA(), keyB());
    }

    /** The configuration of an application: the HA endpoint and id; the connect node is written. */
    static Configuration clientConf(String clusterId) throws IOException {
        Configuration conf = HBaseConfiguration.create();
        conf.set("hbase.client.connection.impl", AliHBaseMultiClusterConnectionImpl.class.getName());
        conf.set("hbase.client.endpoint", zk1.endpoint());
        conf.set("hbase.hacluster.id", clusterId);
        conf.setInt("hbase.cluster.switcher.command.waittime", 100);
        // Written before the connection is created, so the first active key is known at creation.
        ConnectInfoUtil.flushConnectInfo(connectInfo(), conf);
        return conf;
    }

    /**
     * Polls every 50 ms and throws an AssertionError once 30 s have passed; the condition is
     * called before each deadline check, so a condition that never holds runs at most about 600
     * times (30000 / 50) before the failure.
     */
    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    /**
     * The cast means any connection other than the multi-cluster class fails on the first poll
     * instead of timing out.
     */
    static void waitForActive(final Connection connection, final String key) throws Exception {
        waitFor("switch to " + key, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return key.equals(((AliHBaseMultiClusterConnectionImpl) connection).getActiveConnectKey());
            }
        });
    }

    /** The value of row r in table t read straight from one server. */
    static String valueOn(String serverKey, TableName t, String row) throws IOException {
        Configuration conf = HBaseConfiguration.create();
        conf.set("hbase.client.connection.impl", "com.alibaba.hbase.client.AliHBaseUEConnection");
        conf.set("hbase.client.endpoint", serverKey);
        try (Connection direct = ConnectionFactory.createConnection(conf);
             Table table = direct.getTable(t)) {
            return Bytes.toString(table.get(new Get(Bytes.toBytes(row))).getValue(CF, Q));
        }
    }

    static Put put(String row, String value) {
        return new Put(Bytes.toBytes(row)).addColumn(CF, Q, Bytes.toBytes(value));
    }

    static TableDescriptor descriptor(TableName t) {
        return TableDescriptorBuilder.newBuilder(t).setColumnFamily(ColumnFamilyDescriptorBuilder.of(CF)).build();
    }

    @Test
    public void tableAdminAndMutatorFollowTheSwitch() throws Exception {
        Configuration conf = clientConf("c2ue");
        TableName t = TableName.valueOf("c2ue");
        try (ClusterSwitcher switcher = new ClusterSwitcher(connectInfo(), conf);
             Connection connection = ConnectionFactory.createConnection(conf);
             Admin admin = connection.getAdmin();
             Table table = connection.getTable(t);
             BufferedMutator mutator = connection.getBufferedMutator(t)) {
            // Setting hbase.client.connection.impl makes ConnectionFactory build the multi-cluster
            // class instead of the default connection.
            assertTrue(connection instanceof AliHBaseMultiClusterConnectionImpl);
            assertEquals(keyA(), ((AliHBaseMultiClusterConnectionImpl) connection).getActiveConnectKey());
            admin.createTable(descriptor(t));
            // Set on the Table opened while A was active, so the later check shows the value
            // survives the switch to B.
            table.setOperationTimeout(12345);
            table.put(put("r1", "a"));
            mutator.mutate(put("r2", "a"));
            mutator.flush();

            switcher.switchTo(keyB());
            waitForActive(connection, keyB());
            assertFalse(admin.tableExists(t));
            admin.createTable(descriptor(t));
            table.put(put("r1", "b"));
            // the caller's timeout carries over to the table of the new cluster
            assertEquals(12345, table.getOperationTimeout());
            assertEquals("b", Bytes.toString(table.get(new Get(Bytes.toBytes("r1"))).getValue(CF, Q)));
            mutator.mutate(put("r3", "b"));
            mutator.flush();

            // These reads run inside the try, while the multi-cluster connection is still open: A
            // keeps r1 and r2 from before the switch, and B gets r1 and r3 from after it.
            assertEquals("a", valueOn(keyA(), t, "r1"));
            assertEquals("a", valueOn(keyA(), t, "r2"));
            assertNull(valueOn(keyA(), t, "r3"));
            assertEquals("b", valueOn(keyB(), t, "r1"));
            assertNull(valueOn(keyB(), t, "r2"));
            assertEquals("b", valueOn(keyB(), t, "r3"));

            // the connection is linked to the cluster it uses
            waitFor("link on B", () -> Integer.valueOf(1).equals(switcher.getCurrentLinkCount().get(keyB()))
                && Integer.valueOf(0).equals(switcher.getCurrentLinkCount().get(keyA())));
        }
    }

    @Test
    public void olderOrConflictingCommandDoesNotWin() throws Exception {
        Configuration conf = clientConf("older");
        // The same server keys but an empty ZooKeeper list, so this switcher's commands go to zk1
        // alone while the first switcher's go to both.
        ConnectInfo zk1Only = new ConnectInfo(zk1.clusterKey(), zk1.clusterKey(),
            Collections.<String>emptyList(), keyA(), keyB());
        try (ClusterSwitcher switcher = new ClusterSwitcher(connectInfo(), conf);
             ClusterSwitcher switcherOnZk1 = new ClusterSwitcher(zk1Only, conf);
             Connection connection = ConnectionFactory.createConnection(conf)) {
            AliHBaseMultiClusterConnectionImpl impl = (AliHBaseMultiClusterConnectionImpl) connection;
            // Taken once, so the later commands can carry exactly this timestamp or one 1000 ms
            // older.
            long now = System.currentTimeMillis();
            switcher.switchTo(keyB(), now, false);
            waitForActive(connection, keyB());
            // Taken after the first switch, so the final check shows that neither later command
            // caused any switch, not even a switch back.
            long switches = impl.getSwitchCount();
            // A command 1000 ms older than the one already applied must not move the connection
            // off B.
            switcher.switchTo("", now - 1000, false);
            // Nothing is expected to change, so there is no condition to poll for; a fixed 500 ms
            // pause gives a wrong switch time to show before the key is checked.
            Thread.sleep(500);
            assertEquals(keyB(), impl.getActiveConnectKey());
            // the same timestamp with another target, on one of the two ZooKeepers
            switcherOnZk1.switchTo("", now, false);
            Thread.sleep(500);
            assertEquals(keyB(), impl.getActiveConnectKey());
            assertEquals(switches, impl.getSwitchCount());
        }
    }

    @Test
    public void adminRecordsCreateAndModifyInZooKeeper() throws Exception {
        Configuration conf = clientConf("c4");
        TableName t = TableName.valueOf("c4");
        byte[][] splits = {Bytes.toBytes("g"), Bytes.toBytes("p")};
        try (Connection connection = ConnectionFactory.createConnection(conf);
             Admin admin = connection.getAdmin()) {
            // The table is created with two split keys ("g" and "p"), which must come back from
            // the create record unchanged.
            admin.createTable(descriptor(t), splits);
            TableDescriptor modified = TableDescriptorBuilder.newBuilder(descriptor(t))
                .setColumnFamily(ColumnFamilyDescriptorBuilder.of("g")).build();
            admin.modifyTable(modified);
        }
        // The records are read from zk1 after the connection has closed; each of create and modify
        // must hold exactly one child for the table of this test's id.
        String base = ClusterSwitchUtil.getBaseNode("/haclient", "c4");
        List<String> creates = children(ZNodePaths.joinZNode(base, "create"));
        assertEquals(1, creates.size());
        Pair<TableDescriptor, byte[][]> created = AdminUtil.getCreateInfoFromZk(zk1.clusterKey(), conf,
            ZNodePaths.joinZNode(base, "create/" + creates.get(0)));
        // A comparator result of 0 means the stored create descriptor equals the original one,
        // without the "g" family added later.
        assertEquals(0, TableDescriptor.COMPARATOR.compare(descriptor(t), created.getFirst()));
        assertArrayEquals(splits, created.getSecond());

        List<String> modifies = children(ZNodePaths.joinZNode(base, "modify"));
        assertEquals(1, modifies.size());
        TableDescriptor modifyInfo = AdminUtil.getModifyInfoFromZk(zk1.clusterKey(), conf,
            ZNodePaths.joinZNode(base, "modify/" + modifies.get(0)));
        // The modify record must hold the descriptor as changed, with family "g".
        assertTrue(modifyInfo.hasColumnFamily(Bytes.toBytes("g")));
        assertTrue(modifies.get(0).startsWith(AdminUtil.NODE_PREFIX));
    }

    @Test
    public void indexAdminGoesToTheActiveCluster() throws Exception {
        Configuration conf = clientConf("index");
        TableName t = TableName.valueOf("indexed");
        try (Connection connection = ConnectionFactory.createConnection(conf);
             Admin admin = connection.getAdmin()) {
            // The admin of a multi-cluster connection is cast to the index admin interface, so the
            // same object serves table and index calls.
            AliHBaseAdminInterface indexAdmin = (AliHBaseAdminInterface) admin;
            admin.createTable(descriptor(t));
            // a pattern or regex lists only the tables it matches
            assertEquals(0, admin.listTableNames(Pattern.compile("no-such-.*")).length);
            assertEquals(0, admin.listTableNames("no-such-.*").length);
            AliHBaseIndexDescriptor index = new AliHBaseIndexDescriptor("idx", t);
            index.addIndexedColumn(CF, Q);
            // Index "idx" covers CF:Q of the table; describeIndex returns a list, with this index
            // first, and the list must be empty after deleteIndex.
            indexAdmin.createIndex(index);
            assertEquals("idx", indexAdmin.describeIndex(t).get(0).getIndexName());
            indexAdmin.deleteIndex("idx", t);
            assertTrue(indexAdmin.describeIndex(t).isEmpty());
        }
    }

    /**
     * Opens a watcher on zk1 only, from a configuration built from zk1's cluster key, for one
     * listing; listChildrenNoWatch leaves no watch on the node.
     */
    private static List<String> children(String node) throws Exception {
        Configuration conf = ClusterSwitchUtil.createConfWithConnectKey(zk1.clusterKey(), null);
        try (ZKWatcher zk = new ZKWatcher(conf, "test", null, false)) {
            return ZKUtil.listChildrenNoWatch(zk, node);
        }
    }
}
