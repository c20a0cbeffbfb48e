/*
 * Gathers the helpers the tests use to reach the server run by a StandIn rule. conf builds the
 * Configuration, connect opens a Connection from it, and createTable adds a table through the
 * Admin. Tests that need extra settings take conf, add to it, and create the connection
 * themselves.
 */
package com.alibaba.hbase.client;

import com.alibaba.lindorm.standin.StandIn;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.ColumnFamilyDescriptorBuilder;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.TableDescriptorBuilder;
import org.apache.hadoop.hbase.util.Bytes;

/**
 * How the tests open an HBase connection on a stand-in server, as an application does.
 */
final class HBaseUE {

    /**
     * The default family, shared by static import across the tests.
     */
    static final byte[] F = Bytes.toBytes("f");

    private HBaseUE() {
    }

    /**
     * The configuration that points HBase's ConnectionFactory at the stand-in.
     */
    static Configuration conf(StandIn standIn) {
        Configuration conf = HBaseConfiguration.create();
        // ConnectionFactory creates an instance of the class named here instead of HBase's default
        // connection.
        conf.set("hbase.client.connection.impl", AliHBaseUEConnection.class.getName());
        // The port comes from the rule. Callers run from tests and @BeforeClass methods, which
        // JUnit runs inside the class rule.
        conf.set("hbase.client.endpoint", "127.0.0.1:" + standIn.port());
        // short DDL polls
        conf.setInt("lindorm.client.ddl.query.pause", 50);
        return conf;
    }

    static Connection connect(StandIn standIn) throws IOException {
        return ConnectionFactory.createConnection(conf(standIn));
    }

    /**
     * Creates a table with the families given (default "f").
     */
    static TableName createTable(Connection connection, String name, byte[]... families) throws IOException {
        TableName tableName = TableName.valueOf(name);
        TableDescriptorBuilder builder = TableDescriptorBuilder.newBuilder(tableName);
        // An empty varargs array means no families were given, so the table gets F alone.
        for (byte[] family : families.length == 0 ? new byte[][] {F} : families) {
            builder.setColumnFamily(ColumnFamilyDescriptorBuilder.of(family));
        }
        try (Admin admin = connection.getAdmin()) {
            admin.createTable(builder.build());
        }
        return tableName;
    }
}
