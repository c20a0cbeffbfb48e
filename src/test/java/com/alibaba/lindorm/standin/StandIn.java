package com.alibaba.lindorm.standin;

import com.alibaba.lindorm.client.LindormClientConfig;

import org.junit.rules.ExternalResource;

/**
 * A stand-in server on a free loopback port for the tests of a class, and client configs for it.
 */
public class StandIn extends ExternalResource {

    private StandInServer server;

    @Override
    protected void before() throws Throwable {
        server = new StandInServer("default");
        server.start(0);
    }

    @Override
    protected void after() {
        try {
            server.close();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public StandInServer server() {
        return server;
    }

    public int port() {
        return server.getPort();
    }

    /**
     * A config for the namespace "default" of this stand-in, with short DDL polls.
     */
    public LindormClientConfig config() {
        LindormClientConfig config = new LindormClientConfig();
        config.setSeedServer("127.0.0.1:" + server.getPort());
        config.setNamespace("default");
        config.set("lindorm.client.sorter.type", "NAMESORTER");
        config.setInt("lindorm.client.ddl.query.pause", 50);
        return config;
    }
}
