/*
 * Checks that scans and gets apply each filter kind on the server, against one table, wc_filter,
 * whose rows are all written in setUp. Timestamps are given explicitly where a filter depends on
 * them. The scan helper reads the row range from r to t, which covers r1, r2, r3 and s1 but not
 * the n rows. It renders each row as its key followed by its cells, so one string shows both which
 * rows and which cells passed, and rowsOf strips the cells when only keys matter. The nested
 * RowByteFilter shows a server filter serialized by the client and rebuilt from its class name and
 * bytes.
 */
package com.alibaba.lindorm.client.widecolumn;

import com.alibaba.lindorm.client.LindormServiceProvider;
import com.alibaba.lindorm.client.WideColumnService;
import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.Pair;
import com.alibaba.lindorm.client.core.widecolumnservice.WGet;
import com.alibaba.lindorm.client.core.widecolumnservice.WPut;
import com.alibaba.lindorm.client.core.widecolumnservice.WResult;
import com.alibaba.lindorm.client.core.widecolumnservice.WScan;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WBinaryComparator;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WColumnCountGetFilter;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WColumnPaginationFilter;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WColumnPrefixFilter;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WColumnRangeFilter;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WColumnValueFilter;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WCompareFilter.CompareOp;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WDependentColumnFilter;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WFamilyFilter;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WFilter;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WFilterList;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WFirstKeyOnlyFilter;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WFirstKeyValueMatchingQualifiersFilter;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WFuzzyRowFilter;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WInclusiveStopFilter;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WKeyOnlyFilter;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WMultiRowRangeFilter;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WMultipleColumnPrefixFilter;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WNonPrefixFilter;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WPageFilter;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WPrefixFilter;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WQualifierFilter;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WRandomRowFilter;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WRowFilter;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WSingleColumnTimestampFilter;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WSingleColumnValueExcludeFilter;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WSingleColumnValueFilter;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WSingleColumnValueNumFilter;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WSkipFilter;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WTimestampsFilter;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WUserDefinedFilter;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WValueFilter;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WWhileMatchFilter;
import com.alibaba.lindorm.client.exception.LindormException;
import com.alibaba.lindorm.client.schema.ColumnFamilyDescriptor;
import com.alibaba.lindorm.client.schema.LindormTableDescriptor;
import com.alibaba.lindorm.server.KeyValue;
import com.alibaba.lindorm.server.filter.FilterBase;
import com.alibaba.lindorm.standin.StandIn;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

import static com.alibaba.lindorm.client.widecolumn.WideColumnCells.b;
import static com.alibaba.lindorm.client.widecolumn.WideColumnCells.cells;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * A10: scans with the filters that WFilter.Type names, applied by the server.
 * <p>
 * Rows r1..s1 (timestamps after @):
 * r1 f:a=1@100 f:b=2@100 g:c=3@100; r2 f:a=5@200 f:b=6@100 g:c=7@200; r3 f:b=9@300 g:d=8@300;
 * s1 f:a=4@100. Rows n1..n3 hold 8-byte longs in f:n: 10, -3, 300.
 */
public class WideColumnFilterTest {

    @ClassRule
    public static StandIn standIn = new StandIn();

    private static WideColumnService service;

    /**
     * Every expected string below depends on these exact cells and timestamps, so setUp must
     * finish before any test runs.
     */
    @BeforeClass
    public static void setUp() throws Exception {
        service = LindormServiceProvider.WideColumnServiceProvider.create(standIn.config());
        LindormTableDescriptor desc = new LindormTableDescriptor("wc_filter");
        desc.addFamily(new ColumnFamilyDescriptor("f"));
        desc.addFamily(new ColumnFamilyDescriptor("g"));
        service.createTable(desc);
        // All seven rows go in one batch; the n rows hold 8-byte longs so the number filter can
        // compare them as numbers.
        service.batchPut("wc_filter", Arrays.asList(
            new WPut(b("r1")).add(b("f"), b("a"), 100, b("1")).add(b("f"), b("b"), 100, b("2"))
                .add(b("g"), b("c"), 100, b("3")),
            new WPut(b("r2")).add(b("f"), b("a"), 200, b("5")).add(b("f"), b("b"), 100, b("6"))
                .add(b("g"), b("c"), 200, b("7")),
            new WPut(b("r3")).add(b("f"), b("b"), 300, b("9")).add(b("g"), b("d"), 300, b("8")),
            new WPut(b("s1")).add(b("f"), b("a"), 100, b("4")),
            new WPut(b("n1")).add(b("f"), b("n"), Bytes.toBytes(10L)),
            new WPut(b("n2")).add(b("f"), b("n"), Bytes.toBytes(-3L)),
            new WPut(b("n3")).add(b("f"), b("n"), Bytes.toBytes(300L))));
    }

    @AfterClass
    public static void tearDown() throws Exception {
        service.close();
    }

    /** The rows r1..s1 that pass, as "row[cells] ...". */
    private static String scan(WFilter filter) throws Exception {
        // The range from r to t selects r1 through s1 and keeps the n rows out.
        return scan(new WScan(b("r"), b("t")).setFilter(filter));
    }

    private static String scan(WScan scan) throws Exception {
        List<String> rows = new ArrayList<String>();
        for (WResult result : service.getScanner("wc_filter", scan)) {
            // Each row renders as key plus cells, for example r1[f:a=1, f:b=2, g:c=3], and rows
            // are joined by single spaces, so no rows gives an empty string.
            rows.add(Bytes.toString(result.getRowKey()) + cells(result));
        }
        return String.join(" ", rows);
    }

    /**
     * Values are compared as bytes, so single digit values order the same as their numbers.
     */
    private static WBinaryComparator cmp(String value) {
        return new WBinaryComparator(b(value));
    }

    @Test
    public void comparisonFilters() throws Exception {
        // Row keys compare as bytes: r2, r3 and s1 are all at or above r2.
        assertEquals("r2[f:a=5, f:b=6, g:c=7] r3[f:b=9, g:d=8] s1[f:a=4]",
            scan(new WRowFilter(CompareOp.GREATER_OR_EQUAL, cmp("r2"))));
        // Only g cells are kept; s1 has none, so it drops out.
        assertEquals("r1[g:c=3] r2[g:c=7] r3[g:d=8]", scan(new WFamilyFilter(CompareOp.EQUAL, cmp("g"))));
        // Qualifier a sorts before b, so only the f:a cells remain.
        assertEquals("r1[f:a=1] r2[f:a=5] s1[f:a=4]", scan(new WQualifierFilter(CompareOp.LESS, cmp("b"))));
        // As bytes, 6, 7, 9 and 8 are above 5, while 1, 2, 3 and 4 are not.
        assertEquals("r2[f:b=6, g:c=7] r3[f:b=9, g:d=8]", scan(new WValueFilter(CompareOp.GREATER, cmp("5"))));

        WSingleColumnValueFilter value = new WSingleColumnValueFilter(b("f"), b("a"), CompareOp.LESS, b("5"));
        // r2 fails because its f:a is 5, but r3, which has no f:a, still passes while
        // filterIfMissing is off.
        assertEquals("r1[f:a=1, f:b=2, g:c=3] r3[f:b=9, g:d=8] s1[f:a=4]", scan(value));
        value.setFilterIfMissing(true);
        // With filterIfMissing set, r3 is dropped because it has no f:a.
        assertEquals("r1[f:a=1, f:b=2, g:c=3] s1[f:a=4]", scan(value));
        WSingleColumnValueExcludeFilter exclude =
            new WSingleColumnValueExcludeFilter(b("f"), b("a"), CompareOp.EQUAL, b("5"));
        exclude.setFilterIfMissing(true);
        // r2 passes because its f:a equals 5, yet that tested cell is left out of the result.
        assertEquals("r2[f:b=6, g:c=7]", scan(exclude));
        WSingleColumnTimestampFilter timestamp =
            new WSingleColumnTimestampFilter(b("f"), b("a"), CompareOp.GREATER, 150);
        // The timestamp of f:a decides: r2 at 200 passes, r1 and s1 at 100 fail, and r3, which has
        // no f:a, passes.
        assertEquals("r2[f:a=5, f:b=6, g:c=7] r3[f:b=9, g:d=8]", scan(timestamp));
        // -3 sorts last as bytes but first as a number
        WSingleColumnValueNumFilter number = new WSingleColumnValueNumFilter(b("f"), b("n"), CompareOp.GREATER,
            Bytes.toBytes(0L), WSingleColumnValueNumFilter.NumberType.LONG);
        // As LONG values, 10 and 300 are above 0 and -3 is not; the range from n to o selects just
        // the three n rows.
        assertEquals("n1 n3", scan(new WScan(b("n"), b("o")).setFilter(number)).replaceAll("\\[.*?\\]", ""));

        // Only the tested column is returned: f:b of r2 (6) and of r3 (9), while r1's 2 fails.
        assertEquals("r2[f:b=6] r3[f:b=9]",
            scan(new WColumnValueFilter(b("f"), b("b"), CompareOp.GREATER_OR_EQUAL, b("6"))));
        // The timestamp of f:a decides which cells are kept: r2 loses f:b@100 because its f:a is
        // at 200, and r3, which has no f:a, returns nothing.
        assertEquals("r1[f:a=1, f:b=2, g:c=3] r2[f:a=5, g:c=7] s1[f:a=4]",
            scan(new WDependentColumnFilter(b("f"), b("a"))));
        // With the drop flag, f:a itself is left out: r1 keeps f:b and g:c, r2 keeps g:c, and s1
        // has nothing left, so it drops out.
        assertEquals("r1[f:b=2, g:c=3] r2[g:c=7]", scan(new WDependentColumnFilter(b("f"), b("a"), true)));
    }

    @Test
    public void filterListPassesAllOrOne() throws Exception {
        WFilter qualifierA = new WQualifierFilter(CompareOp.EQUAL, cmp("a"));
        // MUST_PASS_ALL needs both tests to pass, qualifier a and a value above 1, which leaves
        // r2's 5 and s1's 4.
        assertEquals("r2[f:a=5] s1[f:a=4]", scan(new WFilterList(WFilterList.Operator.MUST_PASS_ALL,
            qualifierA, new WValueFilter(CompareOp.GREATER, cmp("1")))));
        // MUST_PASS_ONE keeps a cell that passes either test: every f:a, plus r3's f:b=9.
        assertEquals("r1[f:a=1] r2[f:a=5] r3[f:b=9] s1[f:a=4]", scan(new WFilterList(
            WFilterList.Operator.MUST_PASS_ONE, qualifierA, new WValueFilter(CompareOp.EQUAL, cmp("9")))));
        // row filters nest: (row r1 or prefix s) and first cell only
        WFilterList rows = new WFilterList(WFilterList.Operator.MUST_PASS_ONE,
            new WRowFilter(CompareOp.EQUAL, cmp("r1")), new WPrefixFilter(b("s")));
        assertEquals("r1[f:a=1] s1[f:a=4]", scan(new WFilterList(rows, new WFirstKeyOnlyFilter())));
    }

    @Test
    public void rowFilters() throws Exception {
        // Prefix r keeps the three r rows.
        assertEquals("r1 r2 r3", rowsOf(new WPrefixFilter(b("r"))));
        // The non-prefix filter keeps the rest: s1 only.
        assertEquals("s1", rowsOf(new WNonPrefixFilter(b("r"))));
        // The scan stops after r2, and r2 itself is included.
        assertEquals("r1 r2", rowsOf(new WInclusiveStopFilter(b("r2"))));
        // In the mask, 1 lets any byte through and 0 needs the key's byte to match, so ?1 matches
        // r1 and s1.
        assertEquals("r1 s1", rowsOf(new WFuzzyRowFilter(Collections.singletonList(
            new Pair<byte[], byte[]>(b("?1"), new byte[] { 1, 0 })))));
        // Each range gives two bounds and whether each is inclusive: [r1, r1] and [r3, s1), so the
        // open end leaves s1 out.
        assertEquals("r1 r3", rowsOf(new WMultiRowRangeFilter(Arrays.asList(
            new WMultiRowRangeFilter.RowRange("r1", true, "r1", true),
            new WMultiRowRangeFilter.RowRange("r3", true, "s1", false)))));
        // Chance 1 keeps every row and chance 0 keeps none.
        assertEquals("r1 r2 r3 s1", rowsOf(new WRandomRowFilter(1f)));
        assertEquals("", rowsOf(new WRandomRowFilter(0f)));
        // A page of 2 stops after two rows.
        assertEquals("r1 r2", rowsOf(new WPageFilter(2)));
        // the scan ends at r2, though r3 and s1 would pass
        assertEquals("r1", rowsOf(new WWhileMatchFilter(new WRowFilter(CompareOp.NOT_EQUAL, cmp("r2")))));
        // rows holding a cell of value 5 are dropped whole
        assertEquals("r1 r3 s1", rowsOf(new WSkipFilter(new WValueFilter(CompareOp.NOT_EQUAL, cmp("5")))));
    }

    /**
     * The lazy .*? removes each bracketed cell list on its own, leaving the row keys joined by
     * spaces.
     */
    private static String rowsOf(WFilter filter) throws Exception {
        return scan(filter).replaceAll("\\[.*?\\]", "");
    }

    @Test
    public void columnFilters() throws Exception {
        // Qualifier prefix a keeps each f:a; r3 has none, so it drops out.
        assertEquals("r1[f:a=1] r2[f:a=5] s1[f:a=4]", scan(new WColumnPrefixFilter(b("a"))));
        // Either prefix passes, so r3's g:d comes back alongside the f:a cells.
        assertEquals("r1[f:a=1] r2[f:a=5] r3[g:d=8] s1[f:a=4]",
            scan(new WMultipleColumnPrefixFilter(new byte[][] { b("a"), b("d") })));
        // The qualifier range b to c, both ends inclusive, keeps f:b and g:c; s1 drops out.
        assertEquals("r1[f:b=2, g:c=3] r2[f:b=6, g:c=7] r3[f:b=9]",
            scan(new WColumnRangeFilter(b("b"), true, b("c"), true)));
        // A limit of 1 from offset 1 returns each row's second cell; s1 has only one cell, so it
        // drops out.
        assertEquals("r1[f:b=2] r2[f:b=6] r3[g:d=8]", scan(new WColumnPaginationFilter(1, 1)));
        // Only the first cell of each row is returned.
        assertEquals("r1[f:a=1] r2[f:a=5] r3[f:b=9] s1[f:a=4]", scan(new WFirstKeyOnlyFilter()));
        // Cells are returned up to and including the first one whose qualifier is b; s1 has no b
        // and keeps its single cell.
        assertEquals("r1[f:a=1, f:b=2] r2[f:a=5, f:b=6] r3[f:b=9] s1[f:a=4]", scan(
            new WFirstKeyValueMatchingQualifiersFilter(Collections.singleton(b("b")))));
        // Only cells at timestamp 100 or 300 pass, so r2 keeps f:b@100 alone.
        assertEquals("r1[f:a=1, f:b=2, g:c=3] r2[f:b=6] r3[f:b=9, g:d=8] s1[f:a=4]",
            scan(new WTimestampsFilter(Arrays.asList(100L, 300L))));
        // Every value is emptied while the keys are kept.
        assertEquals("[f:a=, f:b=, g:c=]", cells(service.get("wc_filter",
            new WGet(b("r1")).setFilter(new WKeyOnlyFilter()))));
        // With true, each value becomes its length as a 4-byte int: the one-byte value 4 gives
        // \x00\x00\x00\x01.
        assertEquals("[f:a=\\x00\\x00\\x00\\x01]", cells(service.get("wc_filter",
            new WGet(b("s1")).setFilter(new WKeyOnlyFilter(true)))));
        // A count of 2 keeps the first two cells of the row.
        assertEquals("[f:a=1, f:b=2]", cells(service.get("wc_filter",
            new WGet(b("r1")).setFilter(new WColumnCountGetFilter(2)))));
    }

    /**
     * A filter of the server's filter API: keeps the cells whose row holds the given byte at the
     * given place.
     */
    public static class RowByteFilter extends FilterBase {
        /**
         * Index into the row key, counted from the start of the key.
         */
        private int  offset;
        private byte value;

        /**
         * A public no-argument constructor is needed to create the filter from its class name;
         * readFields then fills the fields.
         */
        public RowByteFilter() {
        }

        /**
         * Used by the tests to build the filter before it is serialized.
         */
        RowByteFilter(int offset, byte value) {
            this.offset = offset;
            this.value = value;
        }

        @Override
        public ReturnCode filterKeyValue(KeyValue v) {
            // at indexes the shared backing array, so the row's offset is added first; the bound
            // check skips rows too short for the offset instead of reading past the key. For
            // example, offset 1 on r2 reads '2'.
            int at = v.getRowOffset() + offset;
            return at < v.getRowOffset() + v.getRowLength() && v.getRowArray()[at] == value ? ReturnCode.INCLUDE
                : ReturnCode.SKIP;
        }

        @Override
        public void write(DataOutput out) throws IOException {
            // Writes the int offset, then the byte as a one-element array; readFields reads the
            // two back in the same order and takes element 0.
            out.writeInt(offset);
            com.alibaba.lindorm.server.util.Bytes.writeByteArray(out, new byte[] { value });
        }

        @Override
        public void readFields(DataInput in) throws IOException {
            offset = in.readInt();
            value = com.alibaba.lindorm.server.util.Bytes.readByteArray(in)[0];
        }

        /**
         * Serializes the fields through write and pairs the bytes with this class's name, the form
         * the client sends to the server.
         */
        WUserDefinedFilter toClientFilter() throws IOException {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            write(new DataOutputStream(bytes));
            return new WUserDefinedFilter(RowByteFilter.class.getName(), bytes.toByteArray());
        }
    }

    @Test
    public void userDefinedFilterIsLoadedByNameAndReadFromItsBytes() throws Exception {
        // Byte 1 of r2 is '2', so only r2 passes, with all its cells.
        assertEquals("r2[f:a=5, f:b=6, g:c=7]", scan(new RowByteFilter(1, (byte) '2').toClientFilter()));
        // Both filters must pass: r1 and s1 have '1' at offset 1, and each keeps only f:a.
        assertEquals("r1[f:a=1] s1[f:a=4]", scan(new WFilterList(new RowByteFilter(1, (byte) '1').toClientFilter(),
            new WColumnPrefixFilter(b("a")))));
        // An unknown class name surfaces as a RuntimeException while scanning, and its cause is a
        // LindormException that names the class.
        try {
            scan(new WUserDefinedFilter("no.such.ServerFilter", new byte[0]));
            fail("scanned with a filter class that doesn't exist");
        } catch (RuntimeException e) {
            assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof LindormException
                                                     && e.getCause().getMessage().contains("no.such.ServerFilter"));
        }
    }
}
