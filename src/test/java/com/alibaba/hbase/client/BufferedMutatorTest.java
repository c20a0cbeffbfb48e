/*
 * Checks that a BufferedMutator holds a small put until flush, sends at once a put whose value
 * alone fills a 4096-byte write buffer, and sends a pending delete on close. A separate Table
 * handle on the same connection reads the table after each step, so it sees only what the mutator
 * has already sent.
 */
package com.alibaba.hbase.client;

import static com.alibaba.hbase.client.HBaseUE.F;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.lindorm.standin.StandIn;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.BufferedMutator;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.ClassRule;
import org.junit.Test;

/**
 * B7: BufferedMutator, which sends its mutations when the buffer is full, on flush and on close.
 */
public class BufferedMutatorTest {

    @ClassRule
    public static StandIn standIn = new StandIn();

    @Test
    public void buffersUntilFullFlushOrClose() throws Exception {
        Configuration conf = HBaseUE.conf(standIn);
        // This limit is small enough that the 4096-byte value put below overflows the buffer by
        // itself, while the one-byte put stays buffered.
        conf.setLong("hbase.client.write.buffer", 4096);
        try (Connection connection = ConnectionFactory.createConnection(conf)) {
            TableName name = HBaseUE.createTable(connection, "mutated");
            try (Table table = connection.getTable(name)) {
                BufferedMutator mutator = connection.getBufferedMutator(name);
                mutator.mutate(new Put(Bytes.toBytes("a")).addColumn(F, Bytes.toBytes("q"), Bytes.toBytes("1")));
                // The one-byte put is still in the client buffer, so the row is not visible yet.
                assertFalse(table.exists(new Get(Bytes.toBytes("a"))));
                mutator.flush();
                assertTrue(table.exists(new Get(Bytes.toBytes("a"))));

                // a full buffer is sent at once
                mutator.mutate(new Put(Bytes.toBytes("b")).addColumn(F, Bytes.toBytes("q"), new byte[4096]));
                // No flush comes before this check, so the row is visible only if the mutator sent
                // the put when the buffer filled.
                assertTrue(table.exists(new Get(Bytes.toBytes("b"))));

                // This delete is never flushed, so only close can send it before the check below.
                mutator.mutate(new Delete(Bytes.toBytes("a")));
                mutator.close();
                assertFalse(table.exists(new Get(Bytes.toBytes("a"))));
                // The 4096-byte value reads back at full length, after close and the delete of row
                // a.
                assertEquals(4096, table.get(new Get(Bytes.toBytes("b"))).getValue(F, Bytes.toBytes("q")).length);
            }
        }
    }
}
