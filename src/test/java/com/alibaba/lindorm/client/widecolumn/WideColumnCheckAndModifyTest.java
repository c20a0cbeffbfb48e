/*
 * Tests increment, append and the check-then-modify calls against one shared table, wc_modify,
 * which has a single family f. The table is created once before all tests and reached through one
 * static service that is closed after them. Each test writes its own rows (i, j, a, c, k, d), so
 * no test depends on another's data or on the order they run in. Results are checked either by
 * decoding a counter cell as a long, or by rendering a whole row with the shared cells helper, so
 * cells a failed mutation must not touch are compared too.
 */
package com.alibaba.lindorm.client.widecolumn;

import com.alibaba.lindorm.client.LindormServiceProvider;
import com.alibaba.lindorm.client.WideColumnService;
import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.widecolumnservice.WAppend;
import com.alibaba.lindorm.client.core.widecolumnservice.WDelete;
import com.alibaba.lindorm.client.core.widecolumnservice.WGet;
import com.alibaba.lindorm.client.core.widecolumnservice.WIncrement;
import com.alibaba.lindorm.client.core.widecolumnservice.WPut;
import com.alibaba.lindorm.client.core.widecolumnservice.WResult;
import com.alibaba.lindorm.client.core.widecolumnservice.WRowMutations;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WCompareFilter.CompareOp;
import com.alibaba.lindorm.client.exception.LindormException;
import com.alibaba.lindorm.client.schema.ColumnFamilyDescriptor;
import com.alibaba.lindorm.client.schema.LindormTableDescriptor;
import com.alibaba.lindorm.standin.StandIn;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

import static com.alibaba.lindorm.client.widecolumn.WideColumnCells.b;
import static com.alibaba.lindorm.client.widecolumn.WideColumnCells.cells;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * A11: increment and append; checkAndPut, checkAndDelete and checkAndMutate.
 */
public class WideColumnCheckAndModifyTest {

    /**
     * JUnit applies a class rule around the BeforeClass method, so the rule's config is ready when
     * setUp builds the service.
     */
    @ClassRule
    public static StandIn standIn = new StandIn();

    /**
     * Shared by every test; it is assigned in setUp and closed in tearDown.
     */
    private static WideColumnService service;

    @BeforeClass
    public static void setUp() throws Exception {
        service = LindormServiceProvider.WideColumnServiceProvider.create(standIn.config());
        LindormTableDescriptor desc = new LindormTableDescriptor("wc_modify");
        desc.addFamily(new ColumnFamilyDescriptor("f"));
        // The table must exist before any test runs, since every call names wc_modify.
        service.createTable(desc);
    }

    @AfterClass
    public static void tearDown() throws Exception {
        service.close();
    }

    /**
     * Reads the whole row and decodes the first cell of family f as an 8-byte long, so it relies
     * on the row holding just one cell in f, the counter n.
     */
    private static long counter(String row) throws Exception {
        return Bytes.toLong(service.get("wc_modify", new WGet(b(row))).getFamilyMap().get(b("f")).get(0).getValue());
    }

    @Test
    public void incrementsAndAppends() throws Exception {
        // 5 is added to a cell that does not exist yet, so the count starts from zero and the
        // returned row already carries 5.
        WResult first = service.increment("wc_modify", new WIncrement(b("i")).addColumn(b("f"), b("n"), 5));
        assertEquals(5, Bytes.toLong(first.getFamilyMap().get(b("f")).get(0).getValue()));
        // The async call is awaited for at most 10 seconds so its -2 lands before the batch,
        // leaving the counter at 3.
        service.incrementAsync("wc_modify", new WIncrement(b("i")).addColumn(b("f"), b("n"), -2))
            .get(10, TimeUnit.SECONDS);
        // One batch touches two rows: i goes from 3 + 10 to 13, and j is created at 1.
        service.batchIncrement("wc_modify", Arrays.asList(new WIncrement(b("i")).addColumn(b("f"), b("n"), 10),
            new WIncrement(b("j")).addColumn(b("f"), b("n"), 1)));
        assertEquals(13, counter("i"));
        assertEquals(1, counter("j"));

        // Appending to a missing cell stores the bytes as given; the next append concatenates
        // them, ab + cd = abcd.
        assertEquals("[f:s=ab]", cells(service.append("wc_modify", new WAppend(b("a")).add(b("f"), b("s"), b("ab")))));
        assertEquals("[f:s=abcd]", cells(service.append("wc_modify", new WAppend(b("a")).add(b("f"), b("s"), b("cd")))));
        // batchAppend returns one result per append, in input order; element 0 shows abcd + ! =
        // abcd!.
        assertEquals("[f:s=abcd!]", cells(service.batchAppend("wc_modify",
            Arrays.asList(new WAppend(b("a")).add(b("f"), b("s"), b("!"))))[0]));
        assertEquals("[f:s=abcd!]", cells(service.get("wc_modify", new WGet(b("a")))));

        // The cell holds the five text bytes abcd!, not an 8-byte long, so the increment must
        // throw and the stored value must stay as it was.
        try {
            service.increment("wc_modify", new WIncrement(b("a")).addColumn(b("f"), b("s"), 1));
            fail("incremented a value that is not a long");
        } catch (LindormException e) {
            assertEquals("[f:s=abcd!]", cells(service.get("wc_modify", new WGet(b("a")))));
        }
    }

    @Test
    public void checkAndPutAppliesOnlyWhenTheCheckHolds() throws Exception {
        // an empty value checks that the cell is missing
        assertTrue(service.checkAndPut("wc_modify", b("c"), b("f"), b("v"), null,
            new WPut(b("c")).add(b("f"), b("v"), b("1"))));
        // The cell now exists with value 1, so the same missing-cell check fails and x is not
        // written.
        assertFalse(service.checkAndPut("wc_modify", b("c"), b("f"), b("v"), null,
            new WPut(b("c")).add(b("f"), b("v"), b("x"))));
        // A check with a value and no operator tests equality: stored 1 equals expected 1, so 2 is
        // written.
        assertTrue(service.checkAndPut("wc_modify", b("c"), b("f"), b("v"), b("1"),
            new WPut(b("c")).add(b("f"), b("v"), b("2"))));
        // stored "2" > "1" holds
        assertTrue(service.checkAndPutAsync("wc_modify", b("c"), b("f"), b("v"), CompareOp.GREATER, b("1"),
            new WPut(b("c")).add(b("f"), b("w"), b("w"))).get(10, TimeUnit.SECONDS));
        // Row c ends with v=2 from the equality check and w=w from the GREATER check; x never
        // landed.
        assertEquals("[f:v=2, f:w=w]", cells(service.get("wc_modify", new WGet(b("c")))));
    }

    @Test
    public void aFailedCheckAndPutLeavesTheRowAsItWas() throws Exception {
        // Seeds k with two cells so the check below can fail against a known row.
        service.put("wc_modify", new WPut(b("k")).add(b("f"), b("v"), b("1")).add(b("f"), b("w"), b("a")));
        // Stored 1 GREATER 5 is false, so no part of the put applies, neither the new v=9 nor the
        // new column x.
        assertFalse(service.checkAndPut("wc_modify", b("k"), b("f"), b("v"), CompareOp.GREATER, b("5"),
            new WPut(b("k")).add(b("f"), b("v"), b("9")).add(b("f"), b("x"), b("new"))));
        // Comparing the whole row shows the put was dropped as one unit.
        assertEquals("[f:v=1, f:w=a]", cells(service.get("wc_modify", new WGet(b("k")))));
    }

    @Test
    public void checkAndDeleteAndCheckAndMutate() throws Exception {
        service.put("wc_modify", new WPut(b("d")).add(b("f"), b("v"), b("1")).add(b("f"), b("w"), b("a")));
        // Without an operator the check is equality; stored 1 is not 2, so f:w is kept.
        assertFalse(service.checkAndDelete("wc_modify", b("d"), b("f"), b("v"), b("2"),
            new WDelete(b("d")).deleteColumns(b("f"), b("w"))));
        // Stored 1 LESS 2 holds, so f:w is deleted and only f:v is left.
        assertTrue(service.checkAndDelete("wc_modify", b("d"), b("f"), b("v"), CompareOp.LESS, b("2"),
            new WDelete(b("d")).deleteColumns(b("f"), b("w"))));
        assertEquals("[f:v=1]", cells(service.get("wc_modify", new WGet(b("d")))));

        // Both mutations belong to row d and are applied together: x is added and v is removed.
        WRowMutations mutations = new WRowMutations(b("d"));
        mutations.add(new WPut(b("d")).add(b("f"), b("x"), b("new")));
        mutations.add(new WDelete(b("d")).deleteColumns(b("f"), b("v")));
        // Stored 1 NOT_EQUAL 1 is false, so neither mutation applies.
        assertFalse(service.checkAndMutate("wc_modify", b("d"), b("f"), b("v"), CompareOp.NOT_EQUAL, b("1"),
            mutations));
        assertEquals("[f:v=1]", cells(service.get("wc_modify", new WGet(b("d")))));
        // The same mutations object is reused; with EQUAL the check holds and both apply, which
        // leaves only x.
        assertTrue(service.checkAndMutate("wc_modify", b("d"), b("f"), b("v"), CompareOp.EQUAL, b("1"), mutations));
        assertEquals("[f:x=new]", cells(service.get("wc_modify", new WGet(b("d")))));
    }
}
