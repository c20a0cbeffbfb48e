/*
 * A JUnit rule that starts an in-process ZooKeeper in a new temporary directory before the tests
 * and afterwards shuts it down and deletes that directory. The client port returned by startup is
 * kept, so endpoint and clusterKey can build the host:port and quorum:port:/hbase strings that
 * tests hand to clients.
 */
package com.alibaba.hbase.haclient;

import java.io.File;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.zookeeper.MiniZooKeeperCluster;
import org.junit.rules.ExternalResource;

/**
 * An in-process ZooKeeper on a free loopback port for the tests of a class.
 */
public class ZooKeeperRule extends ExternalResource {
    private MiniZooKeeperCluster cluster;
    private File dir;
    private int port;

    @Override
    protected void before() throws Throwable {
        dir = Files.createTempDirectory("haclient-zk").toFile();
        cluster = new MiniZooKeeperCluster(new Configuration());
        // startup returns the client port that the ZooKeeper bound to.
        port = cluster.startup(dir);
    }

    @Override
    protected void after() {
        // The directory is deleted only after shutdown has returned; an exception from shutdown
        // skips the delete and is rethrown unchecked, because after() cannot declare checked
        // exceptions.
        try {
            cluster.shutdown();
            FileUtils.deleteQuietly(dir);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public int port() {
        return port;
    }

    /** host:port of this ZooKeeper. */
    public String endpoint() {
        return "127.0.0.1:" + port;
    }

    /** quorum:port:/znode of this ZooKeeper. */
    public String clusterKey() {
        return "127.0.0.1:" + port + ":/hbase";
    }
}
