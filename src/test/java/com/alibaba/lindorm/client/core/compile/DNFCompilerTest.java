/*
 * Checks that DNFCompiler turns a WHERE clause on table t into row key ranges to read, and that
 * CompilerUtils.getQueryType classifies the result. Each case parses text with ConditionParser,
 * converts it to disjunctive normal form against the table meta, and compiles it into
 * IntervalQuery objects. Each IntervalQuery holds an Interval and, where needed, filters. intKey
 * and stringKey build the expected key bytes, and assertRange fixes the shape of a scan range:
 * lower bound included, upper bound excluded.
 */
package com.alibaba.lindorm.client.core.compile;

import com.alibaba.lindorm.client.core.meta.TableMeta;
import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.CompilerUtils;
import com.alibaba.lindorm.client.core.utils.ConditionParser;
import com.alibaba.lindorm.client.dml.ColumnKey;
import com.alibaba.lindorm.client.dml.Condition;
import com.alibaba.lindorm.client.dml.ConditionFactory;
import com.alibaba.lindorm.client.dml.Row;
import com.alibaba.lindorm.client.schema.ColumnSchema;
import com.alibaba.lindorm.client.schema.DataType;
import com.alibaba.lindorm.client.schema.LindormTableDescriptor;
import com.alibaba.lindorm.client.schema.PrimaryKeySchema;
import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * A WHERE clause on the primary key (id1 INT, id2 STRING) compiles into the row key ranges that
 * hold exactly the matching rows. Key bytes: an INT is big-endian with the sign bit flipped, a
 * STRING is its UTF-8 bytes followed by a 0x00 separator.
 */
public class DNFCompilerTest {

    /**
     * Built for each test instance, with key columns id1 INT then id2 STRING plus the non-key
     * column c.
     */
    private final TableMeta table = createTable();

    private static TableMeta createTable() {
        LindormTableDescriptor desc = new LindormTableDescriptor("t");
        desc.addPkColumn(new PrimaryKeySchema("id1", DataType.INT));
        desc.addPkColumn(new PrimaryKeySchema("id2", DataType.STRING));
        desc.addNonPkcolumn(new ColumnSchema("c", DataType.STRING));
        return new TableMeta("ns", desc);
    }

    private static byte[] intKey(int v) {
        // XOR with Integer.MIN_VALUE flips the sign bit, so -1 becomes 0x7FFFFFFF and 0 becomes
        // 0x80000000. Byte order then matches signed order.
        return Bytes.toBytes(v ^ Integer.MIN_VALUE);
    }

    private static byte[] stringKey(String s) {
        // The trailing 0x00 keeps a string ahead of any longer string it prefixes: 'a',0x00 sorts
        // before 'a','b',0x00 because 0x00 < 'b'.
        return Bytes.add(Bytes.toBytes(s), new byte[] { 0 });
    }

    private List<IntervalQuery> compile(String where) throws Exception {
        Condition condition = new ConditionParser().parse(where);
        // The table is needed to resolve which columns are key columns; compile returns null when
        // no row can match.
        return new DNFCompiler(table, CompilerUtils.transformIntoDNF(table, condition)).compile();
    }

    private static void assertRange(byte[] lower, byte[] upper, Interval interval) {
        // The failure message is the printable form of the actual bound.
        assertArrayEquals(Bytes.toStringBinary(interval.getLower()), lower, interval.getLower());
        assertArrayEquals(Bytes.toStringBinary(interval.getUpper()), upper, interval.getUpper());
        assertTrue(interval.isLowerInclusive());
        assertFalse(interval.isUpperInclusive());
    }

    @Test
    public void fullKeyIsPointLookup() throws Exception {
        List<IntervalQuery> queries = compile("id1 = 1 AND id2 = 'a'");
        assertEquals(1, queries.size());
        Interval interval = queries.get(0).getInterval();
        assertTrue(interval.isSingleValue());
        assertArrayEquals(Bytes.add(intKey(1), stringKey("a")), interval.getLower());
        // The key uses up every condition, so no filter remains.
        assertNull(queries.get(0).getFilters());
        assertEquals(CompilerUtils.QueryType.POINT_LOOK_UP, CompilerUtils.getQueryType(queries));
    }

    @Test
    public void rangeOnFirstKeyColumn() throws Exception {
        List<IntervalQuery> queries = compile("id1 >= 5 AND id1 < 10");
        assertEquals(1, queries.size());
        // The bounds already have the lower-inclusive, upper-exclusive shape, so they map
        // directly.
        assertRange(intKey(5), intKey(10), queries.get(0).getInterval());
        assertNull(queries.get(0).getFilters());
        assertEquals(CompilerUtils.QueryType.SCAN, CompilerUtils.getQueryType(queries));

        // negative values sort before positive ones
        queries = compile("id1 > -3 AND id1 <= 2");
        assertEquals(1, queries.size());
        // > -3 becomes an inclusive -2 and <= 2 becomes an exclusive 3, since no integer lies
        // between those values.
        assertRange(intKey(-2), intKey(3), queries.get(0).getInterval());
    }

    @Test
    public void orOfTwoPointsGivesTwoPoints() throws Exception {
        List<IntervalQuery> queries = compile("(id1 = 2 AND id2 = 'b') OR (id1 = 1 AND id2 = 'a')");
        assertEquals(2, queries.size());
        // The text names 2 first, but the points come back in key order, (1,'a') before (2,'b').
        assertArrayEquals(Bytes.add(intKey(1), stringKey("a")), queries.get(0).getInterval().getLower());
        assertArrayEquals(Bytes.add(intKey(2), stringKey("b")), queries.get(1).getInterval().getLower());
        for (IntervalQuery query : queries) {
            assertTrue(query.getInterval().isSingleValue());
        }
        assertEquals(CompilerUtils.QueryType.POINT_LOOK_UP, CompilerUtils.getQueryType(queries));
    }

    @Test
    public void prefixOfCompositeKey() throws Exception {
        List<IntervalQuery> queries = compile("id1 = 3");
        assertEquals(1, queries.size());
        // Equality on id1 alone scans every id2 under it, from intKey(3) up to but not including
        // intKey(4).
        assertRange(intKey(3), intKey(4), queries.get(0).getInterval());

        // a LIKE prefix on the second key column narrows the range and stays a filter
        queries = compile("id1 = 3 AND id2 LIKE 'ab%'");
        assertEquals(1, queries.size());
        // The upper bound raises the prefix's last character from b to c; the query still expects
        // exactly one filter.
        assertRange(Bytes.add(intKey(3), stringKey("ab")), Bytes.add(intKey(3), stringKey("ac")),
            queries.get(0).getInterval());
        assertEquals(1, queries.get(0).getFilters().size());

        // a condition on a non-key column becomes the filter of the prefix range
        queries = compile("id1 = 3 AND c = 'x'");
        assertEquals(1, queries.size());
        assertRange(intKey(3), intKey(4), queries.get(0).getInterval());
        // The filter's single column slot names c, the non-key column.
        List<ColumnSlot> slots = queries.get(0).getFilters().get(0).getColumnSlots();
        assertEquals(1, slots.size());
        assertEquals(new ColumnKey("c"), new ColumnKey(slots.get(0).getColumn().getColumnName()));
    }

    @Test
    public void rowNotEqualKeepsRowsDifferingInOneColumn() throws Exception {
        // A single NOT_EQUAL compares the whole key tuple (id1, id2) with (1, 'a').
        Condition notEqual = ConditionFactory.compare(new Row().add("id1", 1).add("id2", "a"),
            ConditionFactory.CompareOp.NOT_EQUAL);
        List<IntervalQuery> queries = new DNFCompiler(table, CompilerUtils.transformIntoDNF(table, notEqual))
            .compile();
        // (1, 'b') differs from (1, 'a') in id2 alone, so the range of id1 = 1 is scanned
        assertEquals(3, queries.size());
        // Three ranges are expected, and the middle one, at index 1, covers id1 = 1 from intKey(1)
        // to intKey(2).
        assertRange(intKey(1), intKey(2), queries.get(1).getInterval());
    }

    @Test
    public void contradictionGivesNoRange() throws Exception {
        // id1 can't equal both 1 and 2, so compile returns null rather than an empty list.
        assertNull(compile("id1 = 1 AND id1 = 2"));
        // a form with no condition set is no contradiction: it scans the whole table
        List<IntervalQuery> all = new DNFCompiler(table, CompilerUtils.convertToDNF(null)).compile();
        // assertSame requires the shared EVERYTHING_RANGE instance itself, not an equal copy.
        assertSame(Interval.EVERYTHING_RANGE, all.get(0).getInterval());
    }
}
