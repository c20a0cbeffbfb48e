/*
 * Tests table and namespace administration and region lookup through a Connection and its Admin.
 * One connection and one admin are opened before all tests and closed after them, so the three
 * tests share them and use different table names to keep apart. The first test walks a namespace
 * and a table through create, write, disable, truncate, delete and removal. The second changes
 * families and table settings and checks what the descriptor keeps. The third creates a table
 * split at "m" and checks region boundaries and lookups.
 */
package com.alibaba.hbase.client;

import static com.alibaba.hbase.client.HBaseUE.F;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alibaba.lindorm.standin.StandIn;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.apache.hadoop.hbase.HRegionLocation;
import org.apache.hadoop.hbase.NamespaceDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.TableNotFoundException;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.ColumnFamilyDescriptorBuilder;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.RegionLocator;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.client.TableDescriptor;
import org.apache.hadoop.hbase.client.TableDescriptorBuilder;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

/**
 * B2: admin DDL, and B8: region locations, through an HBase Connection.
 */
public class AdminTest {

    /**
     * One rule instance serves the whole class; connect() builds the shared connection from it.
     */
    @ClassRule
    public static StandIn standIn = new StandIn();

    private static Connection connection;
    private static Admin      admin;

    @BeforeClass
    public static void connect() throws Exception {
        connection = HBaseUE.connect(standIn);
        admin = connection.getAdmin();
    }

    @AfterClass
    public static void close() throws Exception {
        // The admin is closed before the connection it came from.
        admin.close();
        connection.close();
    }

    @Test
    public void namespacesAndTableLifecycle() throws Exception {
        admin.createNamespace(NamespaceDescriptor.create("ns1").build());
        assertEquals("ns1", admin.getNamespaceDescriptor("ns1").getName());
        TableName name = TableName.valueOf("ns1", "life");
        admin.createTable(TableDescriptorBuilder.newBuilder(name)
                .setColumnFamily(ColumnFamilyDescriptorBuilder.newBuilder(F).setMaxVersions(3).build()).build());
        assertTrue(admin.tableExists(name));
        // The namespace is expected to hold exactly this one table.
        assertEquals(Arrays.asList(name), Arrays.asList(admin.listTableNamesByNamespace("ns1")));
        assertTrue(Arrays.asList(admin.listTableNames()).contains(name));
        assertEquals(3, admin.getDescriptor(name).getColumnFamily(F).getMaxVersions());

        // The table handle opened before the disable is used again after the truncate. Truncating
        // with preserveSplits false is expected to leave the table enabled and the earlier row
        // gone.
        try (Table table = connection.getTable(name)) {
            table.put(new Put(Bytes.toBytes("r")).addColumn(F, Bytes.toBytes("q"), Bytes.toBytes("v")));
            admin.disableTable(name);
            assertTrue(admin.isTableDisabled(name));
            admin.truncateTable(name, false);
            assertTrue(admin.isTableEnabled(name));
            assertTrue(table.get(new Get(Bytes.toBytes("r"))).isEmpty());
        }
        // HBase requires a table to be disabled before it is deleted.
        admin.disableTable(name);
        admin.deleteTable(name);
        assertFalse(admin.tableExists(name));
        // Only TableNotFoundException is caught; any other exception propagates and fails the
        // test.
        try {
            admin.getDescriptor(name);
            fail("a deleted table has no descriptor");
        } catch (TableNotFoundException expected) {
        }
        // The namespace is removed only after its one table is deleted.
        admin.deleteNamespace("ns1");
        assertFalse(Arrays.asList(admin.listNamespaceDescriptors()).contains(NamespaceDescriptor.create("ns1").build()));
    }

    @Test
    public void modifyTableAndFamilies() throws Exception {
        TableName name = HBaseUE.createTable(connection, "modify");
        byte[] g = Bytes.toBytes("g");
        admin.addColumnFamily(name, ColumnFamilyDescriptorBuilder.of(g));
        // The replaced descriptor for g must keep both the TTL and the custom key/value pair, as
        // the next assertions check.
        admin.modifyColumnFamily(name, ColumnFamilyDescriptorBuilder.newBuilder(g).setTimeToLive(3600)
                .setValue("BF_OPTIMIZE_ON_MAJOR", "true").build());
        TableDescriptor desc = admin.getDescriptor(name);
        assertEquals("true", Bytes.toString(desc.getColumnFamily(g).getValue(Bytes.toBytes("BF_OPTIMIZE_ON_MAJOR"))));
        // After the add, the table's families must be exactly f and g.
        assertEquals(new HashSet<>(Arrays.asList("f", "g")), desc.getColumnFamilyNames().stream()
                .map(Bytes::toString).collect(java.util.stream.Collectors.toSet()));
        assertEquals(3600, desc.getColumnFamily(g).getTimeToLive());

        // The new descriptor is built from the fetched one, so family g's settings carry over; the
        // check on its TTL below confirms that.
        admin.modifyTable(TableDescriptorBuilder.newBuilder(desc)
                .modifyColumnFamily(ColumnFamilyDescriptorBuilder.newBuilder(desc.getColumnFamily(F))
                        .setMaxVersions(5).build()).build());
        desc = admin.getDescriptor(name);
        assertEquals(5, desc.getColumnFamily(F).getMaxVersions());
        assertEquals(3600, desc.getColumnFamily(g).getTimeToLive());

        admin.deleteColumnFamily(name, g);
        assertFalse(admin.getDescriptor(name).hasColumnFamily(g));
    }

    @Test
    public void regionCommandsAndLocations() throws Exception {
        TableName name = TableName.valueOf("regions");
        // One split key gives two regions, one ending at "m" and one starting there.
        admin.createTable(TableDescriptorBuilder.newBuilder(name).setColumnFamily(ColumnFamilyDescriptorBuilder.of(F))
                .build(), new byte[][] {Bytes.toBytes("m")});
        admin.flush(name);
        admin.compact(name);
        admin.majorCompact(name);
        // The assertions below still expect exactly two regions after this split request.
        admin.split(name, Bytes.toBytes("t"));

        try (RegionLocator locator = connection.getRegionLocator(name)) {
            List<HRegionLocation> locations = locator.getAllRegionLocations();
            assertEquals(2, locations.size());
            assertArrayEquals(Bytes.toBytes("m"), locations.get(0).getRegion().getEndKey());
            // Row "x" sorts after "m", so it falls in the second region, whose start key is "m".
            assertArrayEquals(Bytes.toBytes("m"), locator.getRegionLocation(Bytes.toBytes("x")).getRegion()
                    .getStartKey());
            // Row "a" falls in the first region, whose start key is empty.
            assertArrayEquals(new byte[0], locator.getRegionLocation(Bytes.toBytes("a")).getRegion().getStartKey());
        }
        assertEquals(2, admin.getRegions(name).size());
    }
}
