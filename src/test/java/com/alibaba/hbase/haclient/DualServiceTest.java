/*
 * Tests a multi-cluster connection with the dual service on, against two StandInServer instances:
 * A, named active, and B, named standby, in one ZooKeeper's connect info. Each test starts both
 * servers fresh, creates the same tables on both with row r1 holding "a" on A and "b" on B, and
 * then closes A. The value read back shows which cluster answered. The tests check dual-table
 * reads, the trace metrics collected by ClusterSwitcher, and auto switch at connection level and
 * at table level.
 */
package com.alibaba.hbase.haclient;

import static com.alibaba.hbase.haclient.MultiClusterStandInTest.CF;
import static com.alibaba.hbase.haclient.MultiClusterStandInTest.Q;
import static com.alibaba.hbase.haclient.MultiClusterStandInTest.descriptor;
import static com.alibaba.hbase.haclient.MultiClusterStandInTest.put;
import static com.alibaba.hbase.haclient.MultiClusterStandInTest.valueOn;
import static com.alibaba.hbase.haclient.MultiClusterStandInTest.waitFor;
import static org.junit.Assert.assertEquals;

import com.alibaba.lindorm.standin.StandInServer;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;

/**
 * C3: dual tables, dual trace and auto switch of a multi-cluster connection with the dual service
 * over two stand-in servers, after the active one goes down.
 */
public class DualServiceTest {
    @ClassRule
    public static ZooKeeperRule zk = new ZooKeeperRule();

    /**
     * New servers for every test, closed in stopServers, so one test's closed A never affects the
     * next.
     */
    private StandInServer serverA;
    private StandInServer serverB;
    private String keyA;
    private String keyB;

    @Before
    public void startServers() throws IOException {
        serverA = new StandInServer("default");
        // Started on port 0 and then asked for the port, so each run gets free ports for keyA and
        // keyB.
        serverA.start(0);
        serverB = new StandInServer("default");
        serverB.start(0);
        keyA = "127.0.0.1:" + serverA.getPort();
        keyB = "127.0.0.1:" + serverB.getPort();
    }

    @After
    public void stopServers() throws IOException {
        serverA.close();
        serverB.close();
    }

    private ConnectInfo connectInfo() {
        // The one ZooKeeper is both the connect-node and the master watch ZooKeeper, with no
        // slaves. A is active and B is standby.
        return new ConnectInfo(zk.clusterKey(), zk.clusterKey(), Collections.<String>emptyList(), keyA, keyB);
    }

    private Configuration dualConf(String clusterId) throws IOException {
        Configuration conf = HBaseConfiguration.create();
        conf.set("hbase.client.connection.impl", AliHBaseMultiClusterConnectionImpl.class.getName());
        conf.set("hbase.client.endpoint", zk.endpoint());
        conf.set("hbase.hacluster.id", clusterId);
        conf.setBoolean("hbase.dualservice.enable", true);
        // A short glitch timeout, trace period and operation timeout keep each failover step below
        // quick.
        conf.setInt("hbase.dualservice.glitchtimeout", 1000);
        conf.setLong("hbase.dualservice.trace.period", 200);
        conf.setInt("hbase.client.operation.timeout", 3000);
        // Writes the connect info to ZooKeeper before any connection is made from this
        // configuration.
        ConnectInfoUtil.flushConnectInfo(connectInfo(), conf);
        return conf;
    }

    /** Table t with row r1 = "a" on A and "b" on B. */
    private void createOnBoth(TableName t) throws IOException {
        for (String key : new String[] {keyA, keyB}) {
            Configuration conf = HBaseConfiguration.create();
            // A plain single-cluster connection to each server, so that A and B each get their own
            // value for r1.
            conf.set("hbase.client.connection.impl", "com.alibaba.hbase.client.AliHBaseUEConnection");
            conf.set("hbase.client.endpoint", key);
            try (Connection direct = ConnectionFactory.createConnection(conf);
                 Admin admin = direct.getAdmin()) {
                admin.createTable(descriptor(t));
                try (Table table = direct.getTable(t)) {
                    table.put(put("r1", key.equals(keyA) ? "a" : "b"));
                }
            }
        }
    }

    private static String get(Table table, String row) throws IOException {
        return Bytes.toString(table.get(new Get(Bytes.toBytes(row))).getValue(CF, Q));
    }

    @Test
    public void dualTablesAreReadFromTheStandbyWhenTheActiveFails() throws Exception {
        Configuration conf = dualConf("c3dual");
        conf.setBoolean("hbase.dualservice.table.enable", true);
        final TableName dual = TableName.valueOf("dual");
        final TableName single = TableName.valueOf("single");
        createOnBoth(dual);
        createOnBoth(single);
        try (ClusterSwitcher switcher = new ClusterSwitcher(connectInfo(), conf);
             final Connection connection = ConnectionFactory.createConnection(conf);
             Table dualTable = connection.getTable(dual);
             Table singleTable = connection.getTable(single)) {
            // Only "dual" becomes a dual table. The connection picks this up asynchronously, hence
            // the waitFor below.
            switcher.setDualTables(Collections.singletonList("dual"));
            assertEquals(Collections.singletonList("dual"), switcher.getDualTables());
            final AliHBaseMultiClusterConnectionImpl impl = (AliHBaseMultiClusterConnectionImpl) connection;
            waitFor("dual tables", () -> impl.getDualExecutor().isDualTable(dual));
            // Before the failure, the active answers with "a".
            assertEquals("a", get(dualTable, "r1"));

            serverA.close();
            // With A closed, the dual table falls back to B and returns "b".
            assertEquals("b", get(dualTable, "r1"));
            try {
                get(singleTable, "r1");
                throw new AssertionError("a table that is not dual is read from the active only");
            } catch (IOException expected) {
                // the active is down
            }

            // Trace metrics arrive on the 200 trace period. The test waits for one entry that
            // records the standby success from the read above.
            waitFor("dual trace", () -> {
                Map<String, JsonObject> trace = switcher.getDualTrace();
                return trace != null && trace.size() == 1
                    && trace.values().iterator().next().get("standbySuccess").getAsLong() == 1;
            });
            JsonObject metrics = switcher.getDualTrace().values().iterator().next();
            // Two dual reads so far: the first answered by the active, the second by the standby.
            assertEquals(2, metrics.get("total").getAsLong());
            assertEquals(1, metrics.get("activeSuccess").getAsLong());
            assertEquals(keyA, metrics.get("activeCluster").getAsString());
        }
    }

    @Test
    public void autoSwitchMovesTheConnectionToTheStandby() throws Exception {
        Configuration conf = dualConf("c3auto");
        conf.setBoolean("hbase.autoswitch.enable", true);
        conf.set("hbase.autoswitch.switch.level", "CONNECTION");
        // With both limits at 2, the connection switches after two active failures paired with two
        // standby answers.
        conf.setInt("connection.autoswitch.active.fail.limit", 2);
        conf.setInt("connection.autoswitch.standby.success.limit", 2);
        TableName t = TableName.valueOf("auto");
        createOnBoth(t);
        try (Connection connection = ConnectionFactory.createConnection(conf);
             Table table = connection.getTable(t)) {
            AliHBaseMultiClusterConnectionImpl impl = (AliHBaseMultiClusterConnectionImpl) connection;
            assertEquals("a", get(table, "r1"));
            serverA.close();
            // The first failure of A is answered by B, but one failure is below the limit, so the
            // active key stays A.
            assertEquals("b", get(table, "r1"));
            assertEquals(keyA, impl.getActiveConnectKey());
            assertEquals("b", get(table, "r1"));
            // two failures of the active and two answers of the standby: the connection switched
            assertEquals(keyB, impl.getActiveConnectKey());
            // This write should go to B. After the connection closes, it is checked with a direct
            // read on keyB.
            table.put(put("r2", "written after the switch"));
        }
        assertEquals("written after the switch", valueOn(keyB, t, "r2"));
    }

    @Test
    public void autoSwitchAtTableLevelAsksTheStandbyFirstForThatTableOnly() throws Exception {
        Configuration conf = dualConf("c3table");
        conf.setBoolean("hbase.autoswitch.enable", true);
        conf.set("hbase.autoswitch.switch.level", "TABLE");
        // The same limits of 2, applied to each table separately.
        conf.setInt("table.autoswitch.active.fail.limit", 2);
        conf.setInt("table.autoswitch.standby.success.limit", 2);
        TableName switched = TableName.valueOf("switched");
        TableName other = TableName.valueOf("other");
        createOnBoth(switched);
        createOnBoth(other);
        try (Connection connection = ConnectionFactory.createConnection(conf);
             Table switchedTable = connection.getTable(switched);
             Table otherTable = connection.getTable(other)) {
            AliHBaseMultiClusterConnectionImpl impl = (AliHBaseMultiClusterConnectionImpl) connection;
            serverA.close();
            assertEquals("b", get(switchedTable, "r1"));
            // The second failed-over read reaches the limits for "switched" only.
            assertEquals("b", get(switchedTable, "r1"));
            // the table now asks the standby first: answered by the first cluster asked, no glitch
            JsonObject before = impl.getDualExecutor().getMetrics();
            assertEquals("b", get(switchedTable, "r1"));
            JsonObject after = impl.getDualExecutor().getMetrics();
            // activeSuccess rises by one, because the first cluster asked, now B for this table,
            // answered. glitch stays the same.
            assertEquals(before.get("activeSuccess").getAsLong() + 1, after.get("activeSuccess").getAsLong());
            assertEquals(before.get("glitch").getAsLong(), after.get("glitch").getAsLong());
            // another table still asks the active first, and the connection didn't switch
            assertEquals("b", get(otherTable, "r1"));
            // "other" still asks A first, so its read adds one glitch.
            assertEquals(before.get("glitch").getAsLong() + 1,
                impl.getDualExecutor().getMetrics().get("glitch").getAsLong());
            // Table-level switching leaves the connection's active key on A.
            assertEquals(keyA, impl.getActiveConnectKey());
        }
    }
}
