/*
 * Exercises wide-column DDL through a WideColumnService against the server from the StandIn class
 * rule. Tables here are built from column families, not typed columns. The tests add, modify and
 * delete families, change table attributes, and truncate and drop a table. They also check that a
 * table's last family cannot be removed. A new service is opened before each test and closed after
 * it.
 */
package com.alibaba.lindorm.client.ddl;

import com.alibaba.lindorm.client.LindormServiceProvider;
import com.alibaba.lindorm.client.WideColumnService;
import com.alibaba.lindorm.client.exception.LindormException;
import com.alibaba.lindorm.client.schema.ColumnFamilyDescriptor;
import com.alibaba.lindorm.client.schema.LindormAttribute;
import com.alibaba.lindorm.client.schema.LindormFamilyAttributes;
import com.alibaba.lindorm.client.schema.LindormTableDescriptor;
import com.alibaba.lindorm.standin.StandIn;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Wide-column table DDL through a WideColumnService: tables and their families.
 */
public class WideColumnDdlTest {

    @ClassRule
    public static StandIn standIn = new StandIn();

    private WideColumnService service;

    @Before
    public void setUp() throws Exception {
        service = LindormServiceProvider.WideColumnServiceProvider.create(standIn.config());
    }

    @After
    public void tearDown() throws Exception {
        service.close();
    }

    /**
     * Creates a table whose only family is f.
     */
    private void create(String name) throws Exception {
        LindormTableDescriptor desc = new LindormTableDescriptor(name);
        desc.addFamily(new ColumnFamilyDescriptor("f"));
        service.createTable(desc);
    }

    @Test
    public void managesTablesAndFamilies() throws Exception {
        create("wd_events");
        assertTrue(service.listTables().contains("wd_events"));

        // Family g is added so it can be changed and later deleted while f keeps the table in
        // place.
        service.addFamily("wd_events", new ColumnFamilyDescriptor("g"));
        // VERSIONS is read back through getMaxVersions, and DEFERRED_LOG_FLUSH through
        // isDeferredLogFlush.
        service.modifyFamilyAttributes("wd_events", Collections.singletonList(
            new LindormFamilyAttributes("g", Collections.singletonList(new LindormAttribute("VERSIONS", "3")))));
        service.modifyTableAttributes("wd_events",
            Collections.singletonList(new LindormAttribute("DEFERRED_LOG_FLUSH", "true")));
        LindormTableDescriptor desc = service.describeTable("wd_events");
        assertEquals(3, desc.getFamily("g").getMaxVersions());
        assertTrue(desc.isDeferredLogFlush());
        // a descriptor built by name, without columns, prints
        assertTrue(new LindormTableDescriptor("wd_new").toString().contains(", PK:0[], nonPK:0[], "));

        // After the delete, getFamily returns null for g.
        service.deleteFamily("wd_events", "g");
        assertNull(service.describeTable("wd_events").getFamily("g"));

        service.truncateTable("wd_events");
        assertTrue(service.isTruncateSuccess("wd_events"));
        // The table is taken offline before it is deleted.
        service.offlineTable("wd_events");
        service.deleteTable("wd_events");
        assertFalse(service.listTables().contains("wd_events"));
    }

    @Test
    public void theLastFamilyCanNotBeDeleted() throws Exception {
        create("wd_single");
        try {
            // f is the table's only family, so the delete must fail and the table must still have
            // exactly one family.
            service.deleteFamily("wd_single", "f");
            fail("deleted the only family");
        } catch (LindormException expected) {
            assertEquals(1, service.describeTable("wd_single").getFamilies().size());
        }
    }
}
