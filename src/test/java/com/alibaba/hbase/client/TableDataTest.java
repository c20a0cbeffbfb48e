/*
 * Runs reads and writes through one Connection opened once for the class; each test makes its own
 * new table, so their rows never meet. It covers put, get, exists, scan and delete, Table.batch
 * with every row type and with a failing action, append and increment, checkAndMutate and
 * mutateRow, and the HBase exception types raised for a missing or a disabled table.
 */
package com.alibaba.hbase.client;

import static com.alibaba.hbase.client.HBaseUE.F;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alibaba.lindorm.standin.StandIn;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.hbase.CompareOperator;
import org.apache.hadoop.hbase.DoNotRetryIOException;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.TableNotFoundException;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.Append;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Increment;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.RetriesExhaustedWithDetailsException;
import org.apache.hadoop.hbase.client.Row;
import org.apache.hadoop.hbase.client.RowMutations;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

/**
 * B1: table data through an HBase Connection.
 */
public class TableDataTest {

    /**
     * Static as JUnit requires for a class rule, so one server serves every test in the class.
     */
    @ClassRule
    public static StandIn standIn = new StandIn();

    private static Connection connection;

    @BeforeClass
    public static void connect() throws Exception {
        connection = HBaseUE.connect(standIn);
    }

    @AfterClass
    public static void close() throws Exception {
        connection.close();
    }

    /**
     * Short form of Bytes.toBytes for the many keys and values below.
     */
    private static byte[] b(String s) {
        return Bytes.toBytes(s);
    }

    @Test
    public void putGetScanDelete() throws Exception {
        TableName name = HBaseUE.createTable(connection, "data_basic");
        try (Table table = connection.getTable(name)) {
            table.put(new Put(b("r1")).addColumn(F, b("q"), b("v1")));
            table.put(Arrays.asList(new Put(b("r2")).addColumn(F, b("q"), b("v2")),
                    new Put(b("r3")).addColumn(F, b("q"), b("v3"))));
            assertEquals("v1", Bytes.toString(table.get(new Get(b("r1"))).getValue(F, b("q"))));
            assertTrue(table.exists(new Get(b("r2"))));
            assertFalse(table.exists(new Get(b("nope"))));

            List<String> rows = new ArrayList<>();
            // withStartRow is inclusive by default, so r2 is returned; r1 sorts before it and is
            // skipped.
            try (ResultScanner scanner = table.getScanner(new Scan().withStartRow(b("r2")))) {
                for (Result r : scanner) {
                    rows.add(Bytes.toString(r.getRow()));
                }
            }
            assertEquals(Arrays.asList("r2", "r3"), rows);

            table.delete(new Delete(b("r1")));
            // A deleted row reads as an empty Result, not null.
            assertTrue(table.get(new Get(b("r1"))).isEmpty());
            // Copied into an ArrayList because the call removes entries from the list; a list from
            // Arrays.asList has a fixed size and cannot shrink.
            List<Delete> deletes = new ArrayList<>(Arrays.asList(new Delete(b("r2")), new Delete(b("r3"))));
            table.delete(deletes);
            // as in HBase, the list keeps only the deletes that failed
            assertTrue(deletes.isEmpty());
            assertFalse(table.exists(new Get(b("r3"))));
        }
    }

    @Test
    public void batchOfEveryKind() throws Exception {
        TableName name = HBaseUE.createTable(connection, "data_batch");
        try (Table table = connection.getTable(name)) {
            // n is stored as an 8-byte long so that Increment can add to it: 5 plus 2 gives 7 in
            // the batch, then plus 3 gives 10.
            table.put(new Put(b("a")).addColumn(F, b("s"), b("x")).addColumn(F, b("n"), Bytes.toBytes(5L)));
            List<Row> actions = Arrays.asList(new Get(b("a")),
                    new Put(b("b")).addColumn(F, b("s"), b("y")),
                    new Append(b("a")).addColumn(F, b("s"), b("z")),
                    new Increment(b("a")).addColumn(F, b("n"), 2L),
                    new Delete(b("c")));
            // One slot per action, in the same order as actions.
            Object[] results = new Object[actions.size()];
            table.batch(actions, results);
            assertEquals("x", Bytes.toString(((Result) results[0]).getValue(F, b("s"))));
            // A put leaves an empty Result in its slot; the delete's slot is not checked.
            assertTrue(((Result) results[1]).isEmpty());
            // The append's result holds the new value, x followed by z; the later append adds w,
            // giving xzw.
            assertEquals("xz", Bytes.toString(((Result) results[2]).getValue(F, b("s"))));
            assertEquals(7L, Bytes.toLong(((Result) results[3]).getValue(F, b("n"))));
            assertEquals("y", Bytes.toString(table.get(new Get(b("b"))).getValue(F, b("s"))));

            assertEquals("xzw", Bytes.toString(table.append(new Append(b("a")).addColumn(F, b("s"), b("w")))
                    .getValue(F, b("s"))));
            // incrementColumnValue returns the new total: 7 from the batch plus 3.
            assertEquals(10L, table.incrementColumnValue(b("a"), F, b("n"), 3L));
        }
    }

    @Test
    public void batchReportsFailedActions() throws Exception {
        TableName name = HBaseUE.createTable(connection, "data_batch_fail");
        try (Table table = connection.getTable(name)) {
            List<Row> actions = Arrays.asList(new Put(b("a")).addColumn(F, b("q"), b("v")),
                    new Put(b("b")).addColumn(b("nofamily"), b("q"), b("v")));
            Object[] results = new Object[2];
            try {
                table.batch(actions, results);
                fail("a put into a missing family must fail");
            } catch (RetriesExhaustedWithDetailsException e) {
                // The exception counts only the failed action and names its row, b.
                assertEquals(1, e.getNumExceptions());
                assertArrayEquals(b("b"), e.getRow(0).getRow());
            }
            // Both slots are filled even though batch threw: a Result for the stored put and a
            // Throwable for the failed one.
            assertTrue(results[0] instanceof Result);
            assertTrue(results[1] instanceof Throwable);
        }
    }

    @Test
    public void checkAndMutateAndMutateRow() throws Exception {
        TableName name = HBaseUE.createTable(connection, "data_check");
        try (Table table = connection.getTable(name)) {
            Put put = new Put(b("r")).addColumn(F, b("q"), b("1"));
            // ifNotExists passes the first time and writes q=1. The same check then sees q and
            // returns false without writing.
            assertTrue(table.checkAndMutate(b("r"), F).qualifier(b("q")).ifNotExists().thenPut(put));
            assertFalse(table.checkAndMutate(b("r"), F).qualifier(b("q")).ifNotExists().thenPut(put));

            RowMutations mutations = new RowMutations(b("r"));
            mutations.add(new Put(b("r")).addColumn(F, b("p"), b("2")));
            mutations.add(new Delete(b("r")).addColumns(F, b("q")));
            // The compare with 0 fails because q holds 1, so none of the mutations apply. The
            // compare with 1 then applies both together: p=2 is added and every version of q is
            // removed.
            assertFalse(table.checkAndMutate(b("r"), F).qualifier(b("q"))
                    .ifMatches(CompareOperator.EQUAL, b("0")).thenMutate(mutations));
            assertTrue(table.checkAndMutate(b("r"), F).qualifier(b("q"))
                    .ifMatches(CompareOperator.EQUAL, b("1")).thenMutate(mutations));
            Result row = table.get(new Get(b("r")));
            assertEquals("2", Bytes.toString(row.getValue(F, b("p"))));
            assertFalse(row.containsColumn(F, b("q")));

            RowMutations back = new RowMutations(b("r"));
            back.add(new Delete(b("r")).addColumns(F, b("p")));
            back.add(new Put(b("r")).addColumn(F, b("q"), b("3")));
            // mutateRow applies the delete of p and the put of q=3 as one unit, with no condition.
            table.mutateRow(back);
            row = table.get(new Get(b("r")));
            assertEquals("3", Bytes.toString(row.getValue(F, b("q"))));
            assertFalse(row.containsColumn(F, b("p")));
        }
    }

    @Test
    public void failuresAsHBaseExceptions() throws Exception {
        // A missing table must surface as TableNotFoundException, whether from getTable or from
        // the get.
        try (Table table = connection.getTable(TableName.valueOf("no_such_table"))) {
            table.get(new Get(b("r")));
            fail("the table does not exist");
        } catch (TableNotFoundException expected) {
        }
        TableName name = HBaseUE.createTable(connection, "data_offline");
        try (Admin admin = connection.getAdmin(); Table table = connection.getTable(name)) {
            // After disableTable, a put must fail with DoNotRetryIOException, the type that tells
            // HBase's client not to retry.
            admin.disableTable(name);
            table.put(new Put(b("r")).addColumn(F, b("q"), b("v")));
            fail("a disabled table takes no writes");
        } catch (DoNotRetryIOException expected) {
        }
    }
}
