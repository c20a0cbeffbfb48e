/*
 * Fills a five-row table once and then compares the row keys each scan returns, collected by rows.
 * The shared connection names RowsFromConvertor in the ExtendedElementConvertor setting, so one
 * connection serves both built-in filters and the application's RowsFromFilter. Scans, filters and
 * a get with no counterpart must fail with DoNotRetryIOException, which refused checks.
 */
package com.alibaba.hbase.client;

import static com.alibaba.hbase.client.HBaseUE.F;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.alibaba.lindorm.standin.StandIn;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CompareOperator;
import org.apache.hadoop.hbase.DoNotRetryIOException;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.filter.BinaryComparator;
import org.apache.hadoop.hbase.filter.ColumnPaginationFilter;
import org.apache.hadoop.hbase.filter.FilterBase;
import org.apache.hadoop.hbase.filter.FilterList;
import org.apache.hadoop.hbase.filter.PrefixFilter;
import org.apache.hadoop.hbase.filter.SingleColumnValueFilter;
import org.apache.hadoop.hbase.filter.SubstringComparator;
import org.apache.hadoop.hbase.filter.ValueFilter;
import org.apache.hadoop.hbase.filter.WhileMatchFilter;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

/**
 * Scans with HBase filters, the filters and scans that have no counterpart in the database, and
 * B11: an application's own filter converted by a configured ExtendedElementConvertor.
 */
public class FilterScanTest {

    @ClassRule
    public static StandIn standIn = new StandIn();

    /**
     * The only qualifier written; every row has one cell, f:q.
     */
    private static final byte[] Q = Bytes.toBytes("q");

    private static Connection connection;
    private static Table      table;

    @BeforeClass
    public static void fill() throws Exception {
        Configuration conf = HBaseUE.conf(standIn);
        // This setting must be in the configuration before the connection is created;
        // ownFilterThroughConfiguredConvertor depends on it.
        conf.set(ExtendedElementConvertor.EXTENDED_ELEMENT_CONVERTOR_CLASS, RowsFromConvertor.class.getName());
        connection = ConnectionFactory.createConnection(conf);
        TableName name = HBaseUE.createTable(connection, "filtered");
        table = connection.getTable(name);
        // Rows ending in 2 hold even and the rest hold odd: a1 odd, a2 even, a3 odd, b1 odd, b2
        // even. Every expected list below rests on these values and on the byte order of the keys.
        for (String row : new String[] {"a1", "a2", "a3", "b1", "b2"}) {
            table.put(new Put(Bytes.toBytes(row)).addColumn(F, Q, Bytes.toBytes(row.endsWith("2") ? "even" : "odd")));
        }
    }

    @AfterClass
    public static void close() throws Exception {
        table.close();
        connection.close();
    }

    /**
     * Collects row keys in scanner order and closes the scanner even when iteration throws; any
     * exception reaches the caller, which refused relies on.
     */
    private static List<String> rows(Scan scan) throws IOException {
        List<String> rows = new ArrayList<>();
        try (ResultScanner scanner = table.getScanner(scan)) {
            for (Result result : scanner) {
                rows.add(Bytes.toString(result.getRow()));
            }
        }
        return rows;
    }

    @Test
    public void scansWithFiltersAndBounds() throws Exception {
        // FilterList defaults to MUST_PASS_ALL, so a row needs prefix a and q equal to odd, which
        // leaves a1 and a3.
        assertEquals(Arrays.asList("a1", "a3"), rows(new Scan().setFilter(new FilterList(
                new PrefixFilter(Bytes.toBytes("a")),
                new SingleColumnValueFilter(F, Q, CompareOperator.EQUAL, Bytes.toBytes("odd"))))));
        assertEquals(Arrays.asList("a2", "b2"), rows(new Scan().setFilter(
                new ValueFilter(CompareOperator.EQUAL, new BinaryComparator(Bytes.toBytes("even"))))));
        // WhileMatchFilter ends the whole scan at the first row that fails. a1 passes, then a2
        // (even) stops the scan, so a3 and b1 are never reached.
        assertEquals(Arrays.asList("a1"), rows(new Scan().setFilter(new WhileMatchFilter(
                new ValueFilter(CompareOperator.EQUAL, new BinaryComparator(Bytes.toBytes("odd")))))));
        // an exclusive start row and an inclusive stop row
        assertEquals(Arrays.asList("a2", "a3", "b1"), rows(new Scan().withStartRow(Bytes.toBytes("a1"), false)
                .withStopRow(Bytes.toBytes("b1"), true)));
        // A reversed scan starts from the last row, and the limit of 2 keeps b2 then b1.
        assertEquals(Arrays.asList("b2", "b1"), rows(new Scan().setReversed(true).setLimit(2)));
    }

    @Test
    public void ownFilterThroughConfiguredConvertor() throws Exception {
        // The convertor turns the filter into a row filter for keys at or above a3, so a1 and a2
        // drop out. RowsFromFilter's own filterCell includes every cell, so only the converted
        // filter can remove them.
        assertEquals(Arrays.asList("a3", "b1", "b2"),
                rows(new Scan().setFilter(new RowsFromConvertor.RowsFromFilter(Bytes.toBytes("a3")))));
    }

    @Test
    public void refusedFiltersAndScans() throws Exception {
        // A substring comparator, column pagination and a list holding a filter no convertor knows
        // all lack a counterpart. The whole list is refused, not just its unknown member.
        refused(new Scan().setFilter(new ValueFilter(CompareOperator.EQUAL, new SubstringComparator("ev"))));
        refused(new Scan().setFilter(new ColumnPaginationFilter(1, Bytes.toBytes("q"))));
        refused(new Scan().setFilter(new FilterList(new PrefixFilter(Bytes.toBytes("a")), new FilterBase() {
            // a filter no convertor knows
            @Override
            public ReturnCode filterCell(Cell cell) {
                return ReturnCode.INCLUDE;
            }
        })));
        // Scan settings refused as well: batch, per-family result limits, per-family time ranges,
        // and a reversed scan with an inclusive stop row.
        refused(new Scan().setBatch(1));
        refused(new Scan().setMaxResultsPerColumnFamily(1));
        refused(new Scan().setColumnFamilyTimeRange(F, 0, 10));
        refused(new Scan().setReversed(true).withStopRow(Bytes.toBytes("a"), true));
        try {
            // A get with a row offset per family goes through table.get, not through a scanner, so
            // it is checked here directly.
            table.get(new Get(Bytes.toBytes("a1")).setRowOffsetPerColumnFamily(1));
            fail("a row offset per family has no counterpart");
        } catch (DoNotRetryIOException expected) {
        }
    }

    /**
     * Passes only when running the scan throws DoNotRetryIOException. Any other IOException
     * escapes and fails the test, and a scan that runs to the end reaches fail.
     */
    private static void refused(Scan scan) throws IOException {
        try {
            rows(scan);
            fail("the scan has no counterpart: " + scan);
        } catch (DoNotRetryIOException expected) {
        }
    }
}
