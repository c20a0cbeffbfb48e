/*
 * Starts a stand-in host for the HBase-API adapter's thrift path; it is not project code. It runs a
 * standalone HBase 2.2.6 (an in-process ZooKeeper, one master, one region server, data in a temporary
 * directory) and HBase's own thrift2 server in front of it twice: in plain-socket mode and in HTTP mode.
 */
package com.alibaba.lindorm.standin.thrift;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.LocalHBaseCluster;
import org.apache.hadoop.hbase.master.HMaster;
import org.apache.hadoop.hbase.thrift.Constants;
import org.apache.hadoop.hbase.thrift2.ThriftServer;
import org.apache.hadoop.hbase.zookeeper.MiniZooKeeperCluster;
import org.apache.hadoop.metrics2.lib.DefaultMetricsSystem;
import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Usage: {@code ThriftServerHost <socket port> <http port>}. Prints a line starting with
 * {@code Thrift server host ready} once both servers take requests, and runs until stopped.
 */
public class ThriftServerHost {

    private static final long START_TIMEOUT_MS = 180_000;

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: ThriftServerHost <socket port> <http port>");
            System.exit(2);
        }
        int socketPort = Integer.parseInt(args[0]);
        int httpPort = Integer.parseInt(args[1]);
        BasicConfigurator.configure();
        Logger.getRootLogger().setLevel(Level.WARN);
        // two thrift servers in one JVM register the same metrics source, which mini-cluster mode allows
        DefaultMetricsSystem.setMiniClusterMode(true);

        Path dir = Files.createTempDirectory("thrift-server-host");
        Configuration conf = HBaseConfiguration.create();
        conf.set("hbase.tmp.dir", dir.toString());
        conf.set("hbase.rootdir", dir.resolve("hbase").toUri().toString());
        // the local file system has no hflush/hsync, which HBase 2.2 checks for unless told not to
        conf.setBoolean("hbase.unsafe.stream.capability.enforce", false);
        conf.setInt("hbase.master.port", 0);
        conf.setInt("hbase.regionserver.port", 0);
        conf.setInt("hbase.master.info.port", -1);
        conf.setInt("hbase.regionserver.info.port", -1);

        MiniZooKeeperCluster zk = new MiniZooKeeperCluster(conf);
        int zkPort = zk.startup(dir.resolve("zk").toFile());
        conf.set("hbase.zookeeper.quorum", "localhost");
        conf.setInt("hbase.zookeeper.property.clientPort", zkPort);

        LocalHBaseCluster cluster = new LocalHBaseCluster(conf, 1, 1);
        cluster.startup();
        ThriftServer socketServer = new ThriftServer(serverConf(conf, socketPort, false));
        ThriftServer httpServer = new ThriftServer(serverConf(conf, httpPort, true));
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            quietly(socketServer::stop);
            quietly(httpServer::stop);
            quietly(cluster::shutdown);
            quietly(cluster::join);
            quietly(zk::shutdown);
            delete(dir);
        }));

        long deadline = System.currentTimeMillis() + START_TIMEOUT_MS;
        waitForMaster(cluster, deadline);
        start(socketServer, "socket");
        start(httpServer, "http");
        waitForPort(socketPort, deadline);
        waitForPort(httpPort, deadline);
        System.out.println("Thrift server host ready: socket 127.0.0.1:" + socketPort
                + ", http http://127.0.0.1:" + httpPort);
        cluster.join();
    }

    private static Configuration serverConf(Configuration conf, int port, boolean http) {
        Configuration serverConf = new Configuration(conf);
        serverConf.set(Constants.BIND_CONF_KEY, "127.0.0.1");
        serverConf.setInt(Constants.PORT_CONF_KEY, port);
        serverConf.setBoolean(Constants.USE_HTTP_CONF_KEY, http);
        serverConf.setInt(Constants.THRIFT_INFO_SERVER_PORT, -1);
        return serverConf;
    }

    /** run() serves until stop(), so each server gets its own thread. */
    private static void start(ThriftServer server, String mode) {
        Thread thread = new Thread(() -> {
            try {
                server.run(new String[] {"start"});
            } catch (Exception e) {
                System.err.println("thrift server (" + mode + ") failed: " + e);
                e.printStackTrace();
                System.exit(1);
            }
        }, "thrift-" + mode);
        thread.setDaemon(true);
        thread.start();
    }

    private static void waitForMaster(LocalHBaseCluster cluster, long deadline) throws Exception {
        while (true) {
            HMaster master = cluster.getActiveMaster();
            if (master != null && master.isInitialized()) {
                return;
            }
            check(deadline, "HBase master");
        }
    }

    private static void waitForPort(int port, long deadline) throws Exception {
        while (true) {
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress("127.0.0.1", port), 1000);
                return;
            } catch (IOException notYet) {
                check(deadline, "thrift server on port " + port);
            }
        }
    }

    private static void check(long deadline, String what) throws InterruptedException {
        if (System.currentTimeMillis() > deadline) {
            System.err.println(what + " did not start in " + START_TIMEOUT_MS + " ms");
            System.exit(1);
        }
        Thread.sleep(200);
    }

    private interface Step {
        void run() throws Exception;
    }

    /** On the way out: a step that fails (e.g. a server that never started) doesn't stop the rest. */
    private static void quietly(Step step) {
        try {
            step.run();
        } catch (Exception | Error e) {
            System.err.println("while stopping: " + e);
        }
    }

    private static void delete(Path dir) {
        try (Stream<Path> paths = Files.walk(dir)) {
            paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        } catch (IOException e) {
            // a temporary directory left behind
        }
    }
}
