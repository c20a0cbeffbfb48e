/*
 * Exercises put, get, exists and delete, single, batch and async, on one table, wc_data. Family f
 * keeps up to three versions, and family g is created without a version setting. setUp creates the
 * table once through a service built from the StandIn rule's config, and tearDown closes that
 * service. Each test uses its own row keys, and rows are read back with the shared cells helper so
 * whole rows compare as text. Failures are checked by catching LindormException and, for a batch,
 * by reading the per-operation results array.
 */
package com.alibaba.lindorm.client.widecolumn;

import com.alibaba.lindorm.client.LindormServiceProvider;
import com.alibaba.lindorm.client.WideColumnService;
import com.alibaba.lindorm.client.core.widecolumnservice.WDelete;
import com.alibaba.lindorm.client.core.widecolumnservice.WGet;
import com.alibaba.lindorm.client.core.widecolumnservice.WPut;
import com.alibaba.lindorm.client.core.widecolumnservice.WResult;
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
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * A9: put, get, exists and delete, single and batch, sync and async.
 */
public class WideColumnDataTest {

    @ClassRule
    public static StandIn standIn = new StandIn();

    private static WideColumnService service;

    @BeforeClass
    public static void setUp() throws Exception {
        service = LindormServiceProvider.WideColumnServiceProvider.create(standIn.config());
        LindormTableDescriptor desc = new LindormTableDescriptor("wc_data");
        // f keeps three versions so deletesVersionsAsTheirMarkersSay can write and read back three
        // timestamps of f:a.
        desc.addFamily(new ColumnFamilyDescriptor("f").setMaxVersions(3));
        desc.addFamily(new ColumnFamilyDescriptor("g"));
        service.createTable(desc);
    }

    @AfterClass
    public static void tearDown() throws Exception {
        service.close();
    }

    @Test
    public void putGetExistsDelete() throws Exception {
        service.put("wc_data", new WPut(b("r1")).add(b("f"), b("a"), b("1")).add(b("g"), b("b"), b("2")));

        WResult row = service.get("wc_data", new WGet(b("r1")));
        assertEquals("[f:a=1, g:b=2]", cells(row));
        assertArrayEquals(b("r1"), row.getRowKey());
        // addFamily narrows the get to g, so f:a is left out.
        assertEquals("[g:b=2]", cells(service.get("wc_data", new WGet(b("r1")).addFamily(b("g")))));
        assertTrue(service.exists("wc_data", new WGet(b("r1"))));
        // A missing row makes exists false and get return an empty result rather than null.
        assertFalse(service.exists("wc_data", new WGet(b("r0"))));
        assertTrue(service.get("wc_data", new WGet(b("r0"))).isEmpty());

        // deleteColumns removes f:a only; g:b stays.
        service.delete("wc_data", new WDelete(b("r1")).deleteColumns(b("f"), b("a")));
        assertEquals("[g:b=2]", cells(service.get("wc_data", new WGet(b("r1")))));
        // A WDelete holding only a row key removes the whole row.
        service.delete("wc_data", new WDelete(b("r1")));
        assertFalse(service.exists("wc_data", new WGet(b("r1"))));

        // A put to a family the table does not declare must be rejected, and the error message
        // must name that family.
        try {
            service.put("wc_data", new WPut(b("r1")).add(b("nope"), b("a"), b("1")));
            fail("put into a family the table hasn't");
        } catch (LindormException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("nope"));
        }
    }

    @Test
    public void deletesVersionsAsTheirMarkersSay() throws Exception {
        // Writes three versions of f:a, at timestamps 10, 20 and 30, and one version of f:b at 20.
        service.put("wc_data", new WPut(b("v")).add(b("f"), b("a"), 10, b("x10")).add(b("f"), b("a"), 20, b("x20"))
            .add(b("f"), b("a"), 30, b("x30")).add(b("f"), b("b"), 20, b("y20")));
        // setMaxVersions(3) makes each get return every kept version, newest first, and the
        // expected strings rely on that order.
        WGet all = new WGet(b("v")).setMaxVersions(3);

        // deleteColumn with no timestamp removes only the newest version of f:a, the one at 30.
        service.delete("wc_data", new WDelete(b("v")).deleteColumn(b("f"), b("a")));
        assertEquals("[f:a@20=x20, f:a@10=x10, f:b@20=y20]", cells(service.get("wc_data", all), true));
        // deleteFamilyVersion removes every cell of f at exactly timestamp 20, both a@20 and b@20,
        // which leaves a@10.
        service.delete("wc_data", new WDelete(b("v")).deleteFamilyVersion(b("f"), 20));
        assertEquals("[f:a@10=x10]", cells(service.get("wc_data", all), true));
        // deleteFamily with timestamp 10 removes a@10, the last cell left, so the row no longer
        // exists.
        service.delete("wc_data", new WDelete(b("v")).deleteFamily(b("f"), 10));
        assertFalse(service.exists("wc_data", all));
    }

    @Test
    public void batchAndAsync() throws Exception {
        // batchPut writes two rows in one call; putAsync is awaited for at most 10 seconds so b3
        // exists before the reads.
        service.batchPut("wc_data", Arrays.asList(new WPut(b("b1")).add(b("f"), b("a"), b("1")),
            new WPut(b("b2")).add(b("f"), b("a"), b("2"))));
        service.putAsync("wc_data", new WPut(b("b3")).add(b("f"), b("a"), b("3"))).get(10, TimeUnit.SECONDS);

        // batchGet returns one result per get, in input order; the missing b9 yields an empty
        // result at index 1 rather than a gap.
        WResult[] rows = service.batchGet("wc_data", Arrays.asList(new WGet(b("b1")), new WGet(b("b9")),
            new WGet(b("b3"))));
        assertEquals("[f:a=1]", cells(rows[0]));
        assertTrue(rows[1].isEmpty());
        assertEquals("[f:a=3]", cells(rows[2]));
        assertEquals("[f:a=2]", cells(service.getAsync("wc_data", new WGet(b("b2"))).get(10, TimeUnit.SECONDS)));
        assertTrue(service.existsAsync("wc_data", new WGet(b("b2"))).get(10, TimeUnit.SECONDS));
        // The async batch yields three results for three gets.
        assertEquals(3, service.batchGetAsync("wc_data", Arrays.asList(new WGet(b("b1")), new WGet(b("b2")),
            new WGet(b("b3")))).get(10, TimeUnit.SECONDS).length);

        // Removes b1 and b2 by batch and b3 by async call; the loop then checks that none of the
        // three rows is left.
        service.batchDelete("wc_data", Arrays.asList(new WDelete(b("b1")), new WDelete(b("b2"))));
        service.deleteAsync("wc_data", new WDelete(b("b3"))).get(10, TimeUnit.SECONDS);
        for (String row : new String[] { "b1", "b2", "b3" }) {
            assertFalse(row, service.exists("wc_data", new WGet(b(row))));
        }

        // batchPut fills this array with one entry per put, in the same order; an entry is a
        // Throwable when that put failed.
        Object[] results = new Object[2];
        try {
            // b4 is valid and b5 names a missing family, so the call as a whole throws.
            service.batchPut("wc_data", Arrays.asList(new WPut(b("b4")).add(b("f"), b("a"), b("4")),
                new WPut(b("b5")).add(b("nope"), b("a"), b("5"))), results);
            fail("a put into a missing family passed");
        } catch (LindormException e) {
            assertFalse(results[0] instanceof Throwable);
            assertTrue(String.valueOf(results[1]), results[1] instanceof Throwable);
        }
        // b5's failure does not undo b4, whose put is still stored.
        assertTrue(service.exists("wc_data", new WGet(b("b4"))));
    }
}
