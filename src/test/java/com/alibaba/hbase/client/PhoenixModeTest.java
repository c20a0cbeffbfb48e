/*
 * Opens a connection with IN_PHOENIX_ON_LINDORM set, creates namespace SYSTEM, and then creates,
 * modifies, lists and writes to the table named SYSTEM.CATALOG through the HBase Admin and Table.
 * A second client, the database's WideColumnService, then reads the row back from table CATALOG in
 * namespace SYSTEM. This shows that the dotted HBase name and the namespace table are the same
 * table.
 */
package com.alibaba.hbase.client;

import static com.alibaba.hbase.client.HBaseUE.F;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.lindorm.client.LindormServiceProvider;
import com.alibaba.lindorm.client.WideColumnService;
import com.alibaba.lindorm.client.core.widecolumnservice.WGet;
import com.alibaba.lindorm.standin.StandIn;

import java.util.Collections;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.NamespaceDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.ColumnFamilyDescriptorBuilder;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.client.TableDescriptorBuilder;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.ClassRule;
import org.junit.Test;

/**
 * B12: with Phoenix mode on, Phoenix's system table "SYSTEM.CATALOG" is table CATALOG of namespace
 * SYSTEM, for DDL and data alike.
 */
public class PhoenixModeTest {

    @ClassRule
    public static StandIn standIn = new StandIn();

    @Test
    public void systemTablesLiveInNamespaceSystem() throws Exception {
        Configuration conf = HBaseUE.conf(standIn);
        conf.setBoolean(AliHBaseConstants.IN_PHOENIX_ON_LINDORM, true);
        try (Connection connection = ConnectionFactory.createConnection(conf); Admin admin = connection.getAdmin()) {
            // The namespace must exist before a table inside it is created.
            admin.createNamespace(NamespaceDescriptor.create("SYSTEM").build());
            // With no colon, plain HBase keeps the dot in the table name and uses the default
            // namespace. The Phoenix flag is what maps this name to namespace SYSTEM.
            TableName catalog = TableName.valueOf("SYSTEM.CATALOG");
            admin.createTable(TableDescriptorBuilder.newBuilder(catalog)
                    .setColumnFamily(ColumnFamilyDescriptorBuilder.of(F)).build());
            assertTrue(admin.tableExists(catalog));
            admin.modifyTable(TableDescriptorBuilder.newBuilder(catalog)
                    .setColumnFamily(ColumnFamilyDescriptorBuilder.newBuilder(F).setMaxVersions(5).build()).build());
            // The 5 set by modifyTable reads back from the descriptor, so modifyTable resolves the
            // dotted name the same way.
            assertEquals(5, admin.getDescriptor(catalog).getColumnFamily(F).getMaxVersions());
            // The listing returns the two-part name, namespace SYSTEM and table CATALOG, not the
            // dotted one.
            assertEquals(Collections.singletonList(TableName.valueOf("SYSTEM", "CATALOG")),
                    java.util.Arrays.asList(admin.listTableNamesByNamespace("SYSTEM")));
            try (Table table = connection.getTable(catalog)) {
                table.put(new Put(Bytes.toBytes("r")).addColumn(F, Bytes.toBytes("q"), Bytes.toBytes("v")));
            }
        }
        // This client picks the namespace with useNamespace and then names the table CATALOG
        // alone.
        try (WideColumnService service = LindormServiceProvider.WideColumnServiceProvider.create(standIn.config())) {
            service.useNamespace("SYSTEM");
            // v, written through the dotted name, is the first cell of family f in row r.
            assertEquals("v", Bytes.toString(service.get("CATALOG", new WGet(Bytes.toBytes("r")))
                    .getFamilyMap().get(F).get(0).getValue()));
        }
    }
}
