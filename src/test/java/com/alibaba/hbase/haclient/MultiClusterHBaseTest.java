/*
 * Starts two HBase mini clusters, each with its own ZooKeeper, and checks that one multi-cluster
 * connection moves from the first to the second when a ClusterSwitcher switches. The same admin,
 * table and buffered mutator are used on both sides of the switch. Connect info built from the two
 * cluster keys is written to the first cluster's ZooKeeper before the connection is made. Writes
 * made before the switch must land only on cluster1 and writes made after it only on cluster2. The
 * test reads these back through each mini cluster's own connection once the multi-cluster
 * resources are closed.
 */
package com.alibaba.hbase.haclient;

import static com.alibaba.hbase.haclient.MultiClusterStandInTest.CF;
import static com.alibaba.hbase.haclient.MultiClusterStandInTest.Q;
import static com.alibaba.hbase.haclient.MultiClusterStandInTest.descriptor;
import static com.alibaba.hbase.haclient.MultiClusterStandInTest.put;
import static com.alibaba.hbase.haclient.MultiClusterStandInTest.waitForActive;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.IOException;
import java.util.Arrays;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.BufferedMutator;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * C2 (type HBASE): a multi-cluster connection over two HBase mini clusters, each with its own
 * ZooKeeper, following a switch pushed by a ClusterSwitcher.
 */
public class MultiClusterHBaseTest {
    private static HBaseTestingUtility cluster1;
    private static HBaseTestingUtility cluster2;

    /**
     * Port 0 lets each mini cluster take a free port and -1 turns the info servers off, so the two
     * clusters started in one JVM do not ask for the same ports.
     */
    private static HBaseTestingUtility startCluster() throws Exception {
        Configuration conf = HBaseConfiguration.create();
        conf.setInt("hbase.master.port", 0);
        conf.setInt("hbase.master.info.port", -1);
        conf.setInt("hbase.regionserver.port", 0);
        conf.setInt("hbase.regionserver.info.port", -1);
        conf.setBoolean("hbase.unsafe.stream.capability.enforce", false);
        conf.set("hbase.wal.provider", "filesystem");
        HBaseTestingUtility util = new HBaseTestingUtility(conf);
        // ZooKeeper is started first so that the HBase mini cluster uses it, and each utility gets
        // its own quorum; startMiniHBaseCluster(1, 1) then starts one master and one region
        // server.
        util.startMiniZKCluster();
        util.startMiniHBaseCluster(1, 1);
        return util;
    }

    @BeforeClass
    public static void startClusters() throws Exception {
        cluster1 = startCluster();
        cluster2 = startCluster();
    }

    @AfterClass
    public static void stopClusters() throws Exception {
        // An entry is null when its start threw, so the check lets the other cluster still shut
        // down.
        for (HBaseTestingUtility util : Arrays.asList(cluster1, cluster2)) {
            if (util != null) {
                util.shutdownMiniCluster();
            }
        }
    }

    /**
     * Built fresh on each call from the cluster keys, and the test expects a connection made from
     * it to start on cluster1's key.
     */
    private static ConnectInfo connectInfo() {
        return new ConnectInfo(cluster1.getClusterKey(), cluster1.getClusterKey(),
            Arrays.asList(cluster2.getClusterKey()), cluster1.getClusterKey(), cluster2.getClusterKey());
    }

    /**
     * Reads through the mini cluster's own connection, not the multi-cluster one, so the value
     * shows what really landed on that cluster; it is null when the cell is absent.
     */
    private static String valueOn(HBaseTestingUtility cluster, TableName t, String row) throws IOException {
        try (Table table = cluster.getConnection().getTable(t)) {
            return Bytes.toString(table.get(new Get(Bytes.toBytes(row))).getValue(CF, Q));
        }
    }

    @Test
    public void tableAdminAndMutatorFollowTheSwitch() throws Exception {
        Configuration conf = HBaseConfiguration.create();
        conf.set("hbase.client.connection.impl", AliHBaseMultiClusterConnectionImpl.class.getName());
        // The endpoint is cluster1's ZooKeeper client port, the same ZooKeeper that
        // flushConnectInfo writes the connect info to below.
        conf.set("hbase.client.endpoint", "localhost:" + cluster1.getZkCluster().getClientPort());
        conf.set("hbase.hacluster.id", "c2hbase");
        conf.setInt("hbase.cluster.switcher.command.waittime", 100);
        conf.setInt("hbase.client.retries.number", 3);
        // Written before the connection is created, which must already see cluster1 as active when
        // the assertion right after creation runs.
        ConnectInfoUtil.flushConnectInfo(connectInfo(), conf);
        TableName t = TableName.valueOf("c2hbase");
        String key1 = cluster1.getClusterKey();
        String key2 = cluster2.getClusterKey();
        try (ClusterSwitcher switcher = new ClusterSwitcher(connectInfo(), conf);
             Connection connection = ConnectionFactory.createConnection(conf);
             Admin admin = connection.getAdmin();
             Table table = connection.getTable(t);
             BufferedMutator mutator = connection.getBufferedMutator(t)) {
            assertEquals(key1, ((AliHBaseMultiClusterConnectionImpl) connection).getActiveConnectKey());
            admin.createTable(descriptor(t));
            table.put(put("r1", "a"));
            mutator.mutate(put("r2", "a"));
            mutator.flush();

            // the switcher checks that the target is an HBase cluster
            switcher.switchTo(key2);
            // The switch takes effect on the connection asynchronously, so the test polls for the
            // new key instead of checking it at once.
            waitForActive(connection, key2);
            // The table was created only on cluster1, so after the switch the admin reports it
            // missing and it has to be created on cluster2.
            assertFalse(admin.tableExists(t));
            admin.createTable(descriptor(t));
            // The Table and BufferedMutator opened before the switch are reused here, and their
            // writes must now reach cluster2.
            table.put(put("r1", "b"));
            assertEquals("b", Bytes.toString(table.get(new Get(Bytes.toBytes("r1"))).getValue(CF, Q)));
            mutator.mutate(put("r3", "b"));
            mutator.flush();
        }
        // Expected split: r1 is "a" on cluster1 and "b" on cluster2, r2 (flushed before the
        // switch) is only on cluster1, and r3 (flushed after it) is only on cluster2.
        assertEquals("a", valueOn(cluster1, t, "r1"));
        assertEquals("a", valueOn(cluster1, t, "r2"));
        assertNull(valueOn(cluster1, t, "r3"));
        assertEquals("b", valueOn(cluster2, t, "r1"));
        assertNull(valueOn(cluster2, t, "r2"));
        assertEquals("b", valueOn(cluster2, t, "r3"));
    }
}
