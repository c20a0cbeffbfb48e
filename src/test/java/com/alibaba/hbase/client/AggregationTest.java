/*
 * Tests aggregation through HBase's AggregationClient against a four-row table filled once before
 * all tests. Rows r1 to r4 hold 10, 20, 30 and 40 as 8-byte longs, so the expected totals follow
 * from those numbers. The first test checks count, sum, max, min and average over full, bounded,
 * reversed and filtered scans. The second checks which filters, version settings and functions are
 * refused, and that one row filter is accepted.
 */
package com.alibaba.hbase.client;

import static com.alibaba.hbase.client.HBaseUE.F;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.alibaba.lindorm.standin.StandIn;

import java.io.IOException;

import org.apache.hadoop.hbase.CompareOperator;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.client.coprocessor.AggregationClient;
import org.apache.hadoop.hbase.client.coprocessor.LongColumnInterpreter;
import org.apache.hadoop.hbase.filter.BinaryComparator;
import org.apache.hadoop.hbase.filter.PrefixFilter;
import org.apache.hadoop.hbase.filter.RowFilter;
import org.apache.hadoop.hbase.filter.SingleColumnValueFilter;
import org.apache.hadoop.hbase.filter.SubstringComparator;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

/**
 * B6: aggregation through HBase's AggregationClient, and the scans the aggregation refuses.
 */
public class AggregationTest {

    @ClassRule
    public static StandIn standIn = new StandIn();

    private static final byte[] N = Bytes.toBytes("n");

    private static Connection        connection;
    private static AggregationClient aggregation;
    private static TableName         name;

    @BeforeClass
    public static void fill() throws Exception {
        connection = HBaseUE.connect(standIn);
        // Built from the configuration rather than the shared connection, so it is closed on its
        // own in close().
        aggregation = new AggregationClient(HBaseUE.conf(standIn));
        name = HBaseUE.createTable(connection, "numbers");
        try (Table table = connection.getTable(name)) {
            for (long i = 1; i <= 4; i++) {
                // Row ri holds i * 10 encoded as an 8-byte long, which LongColumnInterpreter reads
                // back; the sum is 100 and the average 25.
                table.put(new Put(Bytes.toBytes("r" + i)).addColumn(F, N, Bytes.toBytes(i * 10)));
            }
        }
    }

    @AfterClass
    public static void close() throws Exception {
        aggregation.close();
        connection.close();
    }

    private static Scan column() {
        return new Scan().addColumn(F, N);
    }

    @Test
    public void aggregates() throws Throwable {
        LongColumnInterpreter ci = new LongColumnInterpreter();
        assertEquals(4L, aggregation.rowCount(name, ci, column()));
        assertEquals(100L, (long) aggregation.sum(name, ci, column()));
        assertEquals(40L, (long) aggregation.max(name, ci, column()));
        assertEquals(10L, (long) aggregation.min(name, ci, column()));
        assertEquals(25.0, aggregation.avg(name, ci, column()), 0.0);
        // rows r1 to r3: an odd count of HBase-encoded values
        assertEquals(60L, (long) aggregation.sum(name, ci, column().withStopRow(Bytes.toBytes("r4"))));
        // rows r2 and r3, and values of at least 30
        assertEquals(50L, (long) aggregation.sum(name, ci, column().withStartRow(Bytes.toBytes("r2"))
                .withStopRow(Bytes.toBytes("r4"))));
        // a reversed scan starts at its high end: rows r2 down to r1
        assertEquals(30L, (long) aggregation.sum(name, ci, column().withStartRow(Bytes.toBytes("r2"))
                .setReversed(true)));
        // Values of at least 30 are r3 and r4, so 30 + 40 = 70. Eight-byte big-endian encodings of
        // non-negative longs compare in numeric order, which the filter relies on.
        assertEquals(70L, (long) aggregation.sum(name, ci, column().setFilter(new SingleColumnValueFilter(F, N,
                CompareOperator.GREATER_OR_EQUAL, Bytes.toBytes(30L)))));
    }

    @Test
    public void refusedScans() throws Throwable {
        LongColumnInterpreter ci = new LongColumnInterpreter();
        // A prefix row filter, a substring row filter, a multi-version read and the
        // standard-deviation function are each expected to be refused.
        refused(() -> aggregation.sum(name, ci, column().setFilter(new PrefixFilter(Bytes.toBytes("r")))));
        refused(() -> aggregation.sum(name, ci, column().setFilter(
                new RowFilter(CompareOperator.EQUAL, new SubstringComparator("r")))));
        refused(() -> aggregation.sum(name, ci, column().readVersions(2)));
        refused(() -> aggregation.std(name, ci, column()));
        // A RowFilter comparing row keys with LESS and a BinaryComparator is accepted: rows r1 to
        // r3 match, so the max is 30.
        assertEquals(30L, (long) aggregation.max(name, ci, column().setFilter(
                new RowFilter(CompareOperator.LESS, new BinaryComparator(Bytes.toBytes("r4"))))));
    }

    /**
     * The aggregation methods declare Throwable, so the lambdas need an interface that allows it.
     */
    interface Call {
        Object run() throws Throwable;
    }

    /**
     * Passes only when the call throws IOException or UnsupportedOperationException. The
     * AssertionError from fail is not caught, so a call that returns normally fails the test, and
     * any other exception propagates.
     */
    private static void refused(Call call) throws Throwable {
        try {
            call.run();
            fail("the aggregation must be refused");
        } catch (IOException | UnsupportedOperationException expected) {
        }
    }
}
