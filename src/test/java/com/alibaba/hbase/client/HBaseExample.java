/*
 * Runs the HBase client API end to end from main. It points ConnectionFactory at
 * AliHBaseUEConnection and at the endpoint given as the first argument, creates a table with one
 * family, prints the table list, writes two rows, reads one back, and scans all rows, printing
 * each result.
 */
package com.alibaba.hbase.client;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.ColumnFamilyDescriptorBuilder;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.client.TableDescriptorBuilder;
import org.apache.hadoop.hbase.util.Bytes;

/**
 * The README's HBase example: {@code HBaseExample <host:port>}, an HBase application run against
 * a server through the adapter.
 */
public class HBaseExample {

    public static void main(String[] args) throws Exception {
        Configuration conf = HBaseConfiguration.create();
        conf.set("hbase.client.connection.impl", "com.alibaba.hbase.client.AliHBaseUEConnection");
        conf.set("hbase.client.endpoint", args.length > 0 ? args[0] : "127.0.0.1:30020");

        byte[] f = Bytes.toBytes("f");
        TableName name = TableName.valueOf("hbase_events");
        try (Connection connection = ConnectionFactory.createConnection(conf)) {
            try (Admin admin = connection.getAdmin()) {
                // The table is created on every run and is not dropped at the end of main.
                admin.createTable(TableDescriptorBuilder.newBuilder(name)
                    .setColumnFamily(ColumnFamilyDescriptorBuilder.of(f)).build());
                System.out.println("tables: " + java.util.Arrays.toString(admin.listTableNames()));
            }
            try (Table table = connection.getTable(name)) {
                table.put(new Put(Bytes.toBytes("e1")).addColumn(f, Bytes.toBytes("type"), Bytes.toBytes("click")));
                table.put(new Put(Bytes.toBytes("e2")).addColumn(f, Bytes.toBytes("type"), Bytes.toBytes("view")));
                // Reads one row by key; e1 prints click.
                Result e1 = table.get(new Get(Bytes.toBytes("e1")));
                System.out.println("get e1: " + Bytes.toString(e1.getValue(f, Bytes.toBytes("type"))));
                // An empty Scan covers every row in key order, so it prints e1 click, then e2
                // view.
                try (ResultScanner scanner = table.getScanner(new Scan())) {
                    for (Result row : scanner) {
                        System.out.println("scan: " + Bytes.toString(row.getRow()) + " "
                                           + Bytes.toString(row.getValue(f, Bytes.toBytes("type"))));
                    }
                }
            }
        }
    }
}
