/*
 * Tests ClusterSwitcher both as a command-line program and through its Java API, using two
 * ZooKeeper instances from ZooKeeperRule. run writes an hbase-site.xml with the connect settings
 * into a temp directory, puts it on the classpath of a fresh JVM running ClusterSwitcher, and
 * returns the combined output followed by "exit N". switcherOn instead builds a ClusterSwitcher in
 * process that watches zk1 as master and any further keys as slaves. This lets tests push switch
 * commands with chosen timestamps to each ZooKeeper and see how a switcher watching both resolves
 * them.
 */
package com.alibaba.hbase.haclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.junit.ClassRule;
import org.junit.Test;

/**
 * C1: the ClusterSwitcher program on two ZooKeepers (the master's, also holding the connect node,
 * and a slave's), and the rules for choosing among their switch commands.
 */
public class ClusterSwitcherTest {
    /**
     * Connect keys written into the connect info as the active and standby clusters.
     */
    private static final String ACTIVE = "127.0.0.1:30020";
    private static final String STANDBY = "127.0.0.1:30021";

    /**
     * zk1 holds the connect node and is the master watch ZooKeeper. zk2 is the only slave watch
     * ZooKeeper.
     */
    @ClassRule
    public static ZooKeeperRule zk1 = new ZooKeeperRule();
    @ClassRule
    public static ZooKeeperRule zk2 = new ZooKeeperRule();

    /** Runs the program with an hbase-site.xml holding the connect info on its classpath. */
    private static String run(String clusterId, String... args) throws Exception {
        // A new directory for each call, so each child JVM sees only this call's settings.
        File confDir = Files.createTempDirectory("haclient-conf").toFile();
        String xml = "<?xml version=\"1.0\"?>\n<configuration>\n"
            + property("hbase.hacluster.id", clusterId)
            + property(ConnectInfoUtil.ZK_CLUSTER_KEY, zk1.clusterKey())
            + property(ConnectInfoUtil.MASTER_WATCH_ZK, zk1.clusterKey())
            + property(ConnectInfoUtil.SLAVE_WATCH_ZK, zk2.clusterKey())
            + property(ConnectInfoUtil.ACTIVE_CONNECT_KEY, ACTIVE)
            + property(ConnectInfoUtil.STANDBY_CONNECT_KEY, STANDBY)
            + "</configuration>\n";
        Files.write(new File(confDir, "hbase-site.xml").toPath(), xml.getBytes(StandardCharsets.UTF_8));
        // confDir goes ahead of the test classpath, so its hbase-site.xml is the first one the
        // configuration loader finds.
        List<String> command = new ArrayList<String>(Arrays.asList(
            new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
            confDir + File.pathSeparator + System.getProperty("java.class.path"),
            ClusterSwitcher.class.getName()));
        command.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Reads all output until the child closes its stream. The 60-second wait below only bounds
        // the time after that.
        String out = IOUtils.toString(process.getInputStream(), StandardCharsets.UTF_8);
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        // Appending the exit code lets tests check the result with endsWith("exit 0") or "exit 1".
        return out + "exit " + process.exitValue();
    }

    private static String property(String name, String value) {
        return "  <property><name>" + name + "</name><value>" + value + "</value></property>\n";
    }

    @Test
    public void commandsOfTheProgram() throws Exception {
        // Writes the connect info that the later commands in this test read.
        assertTrue(run("c1", "-setConnectNode").endsWith("exit 0"));
        String info = run("c1", "-getConnectNode");
        assertTrue(info, info.contains("activeConnectKey=" + ACTIVE + ", standbyConnectKey=" + STANDBY));

        assertTrue(run("c1", "-getCurrentActive").contains("Current Active cluster is: " + ACTIVE));
        // Two clusters here means the master watch ZooKeeper plus the one slave, zk2.
        assertTrue(run("c1", "-switchTo", STANDBY).contains("successfully pushed to all 2 clusters"));
        assertTrue(run("c1", "-getCurrentActive").contains("Current Active cluster is: " + STANDBY));

        // a cluster key is checked for an HBase cluster under it, unless -skipCheck
        String noHBase = zk2.clusterKey();
        // Nothing HBase lives under zk2's key, so without -skipCheck the switch is refused and the
        // program exits with 1.
        String refused = run("c1", "-switchTo", noHBase);
        assertTrue(refused, refused.contains("is not a valid cluster") && refused.endsWith("exit 1"));
        assertTrue(run("c1", "-switchTo", noHBase, "-skipCheck").contains("successfully pushed to all 2"));
        assertTrue(run("c1", "-getCurrentActive").contains("Current Active cluster is: " + noHBase));
        // an empty target switches back to the master
        run("c1", "-switchTo", "");
        assertTrue(run("c1", "-getCurrentActive").contains("Current Active cluster is: " + ACTIVE));

        // Both configured clusters are listed, each with link count 0.
        String links = run("c1", "-getLinkCount");
        assertTrue(links, links.contains("Cluster : " + ACTIVE + " with link count 0")
            && links.contains("Cluster : " + STANDBY + " with link count 0"));
    }

    /** A switcher that writes to the given ZooKeeper only. */
    private static ClusterSwitcher switcherOn(String clusterId, String... watchZKs) throws IOException {
        Configuration conf = HBaseConfiguration.create();
        conf.set("hbase.hacluster.id", clusterId);
        // Sets the command wait time to 100 for these in-process switchers.
        conf.setInt("hbase.cluster.switcher.command.waittime", 100);
        // The first key is the master watch ZooKeeper and the rest are slaves. With one key,
        // subList(1, 1) gives an empty slave list.
        List<String> slaves = new ArrayList<String>(Arrays.asList(watchZKs).subList(1, watchZKs.length));
        // zk1 stays the connect-node ZooKeeper in every case.
        return new ClusterSwitcher(new ConnectInfo(zk1.clusterKey(), watchZKs[0], slaves, ACTIVE, STANDBY), conf);
    }

    @Test
    public void newestCommandAmongTheZooKeepersWins() throws Exception {
        try (ClusterSwitcher onZk1 = switcherOn("newest", zk1.clusterKey());
             ClusterSwitcher onZk2 = switcherOn("newest", zk2.clusterKey());
             ClusterSwitcher onBoth = switcherOn("newest", zk1.clusterKey(), zk2.clusterKey())) {
            // STANDBY at 2000 on zk1 beats the empty target at 1000 on zk2. Then 3000 on zk2 beats
            // 2000, and the empty target resolves to ACTIVE.
            onZk1.switchTo(STANDBY, 2000, true);
            onZk2.switchTo("", 1000, true);
            assertEquals(STANDBY, onBoth.getCurrentActiveCluster());
            onZk2.switchTo("", 3000, true);
            assertEquals(ACTIVE, onBoth.getCurrentActiveCluster());
        }
    }

    @Test
    public void equalTimestampsWithDifferentTargetsFail() throws Exception {
        try (ClusterSwitcher onZk1 = switcherOn("equal", zk1.clusterKey());
             ClusterSwitcher onZk2 = switcherOn("equal", zk2.clusterKey());
             ClusterSwitcher onBoth = switcherOn("equal", zk1.clusterKey(), zk2.clusterKey())) {
            // The same target at the same timestamp on both ZooKeepers still resolves. Only a
            // different target at 5000 is rejected below.
            onZk1.switchTo(STANDBY, 5000, true);
            onZk2.switchTo(STANDBY, 5000, true);
            assertEquals(STANDBY, onBoth.getCurrentActiveCluster());
            onZk2.switchTo("", 5000, true);
            try {
                onBoth.getCurrentActiveCluster();
                fail("two targets with one timestamp must not resolve");
            } catch (IOException e) {
                assertTrue(e.getMessage().contains("same timestamp"));
            }
        }
    }
}
