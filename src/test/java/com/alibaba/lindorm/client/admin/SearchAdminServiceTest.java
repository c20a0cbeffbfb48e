/*
 * Tests the search admin service against one table created for the whole class. setUp uses a
 * short-lived wide-column client to create srch_t with family f, then opens the search admin
 * client that the tests share; tearDown closes it. One test walks schema elements and config
 * elements through add, modify, describe and delete, checking the JSON and XML renderings after
 * each change. The other test shows that a user holding only READ on the table is refused a schema
 * change until ADMIN is granted.
 */
package com.alibaba.lindorm.client.admin;

import com.alibaba.lindorm.client.LindormClientConfig;
import com.alibaba.lindorm.client.LindormServiceProvider;
import com.alibaba.lindorm.client.AdminService;
import com.alibaba.lindorm.client.WideColumnService;
import com.alibaba.lindorm.client.acl.Action;
import com.alibaba.lindorm.client.core.LindormSearchAdminService;
import com.alibaba.lindorm.client.core.search.SearchFileType;
import com.alibaba.lindorm.client.exception.LindormException;
import com.alibaba.lindorm.client.schema.ColumnFamilyDescriptor;
import com.alibaba.lindorm.client.schema.LindormTableDescriptor;
import com.alibaba.lindorm.standin.StandIn;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/**
 * Search index schemas and configs through the search admin service (job A19).
 */
public class SearchAdminServiceTest {

    @ClassRule
    public static StandIn standIn = new StandIn();

    /**
     * Shared by both tests; it is opened only after the table exists and is closed in tearDown.
     */
    private static LindormSearchAdminService search;

    @BeforeClass
    public static void setUp() throws Exception {
        WideColumnService wideColumn = LindormServiceProvider.WideColumnServiceProvider.create(standIn.config());
        LindormTableDescriptor table = new LindormTableDescriptor("srch_t");
        table.addFamily(new ColumnFamilyDescriptor("f"));
        wideColumn.createTable(table);
        // This client is needed only to create the table, so it is closed before the search client
        // opens.
        wideColumn.close();
        search = new LindormSearchAdminService(standIn.config());
    }

    @AfterClass
    public static void tearDown() throws Exception {
        search.close();
    }

    @Test
    public void schemaAndConfig() throws Exception {
        search.addSearchIndexSchema("srch_t", "idx", "fields/title", "{\"type\":\"text\"}");
        // This element is added without a value, and the JSON description below shows it as null.
        search.addSearchIndexSchema("srch_t", "idx", "fields/body");
        search.modifySearchIndexSchema("srch_t", "idx", "fields/title", "{\"type\":\"string\"}");
        // The expected keys come out as fields/body then fields/title, not in the order they were
        // added. Each value is held as a string, so its quotes are escaped inside the outer JSON.
        assertEquals("{\"fields/body\":null,\"fields/title\":\"{\\\"type\\\":\\\"string\\\"}\"}",
            search.describeSearchIndexSchema("srch_t", "idx", SearchFileType.JSON));
        search.deleteSearchIndexSchema("srch_t", "idx", "fields/body");
        // In XML each element carries its path as an attribute and its value as text, with quotes
        // written as &quot;. Only title remains after the delete.
        assertEquals("<schema><element path=\"fields/title\">{&quot;type&quot;:&quot;string&quot;}</element></schema>",
            search.describeSearchIndexSchema("srch_t", "idx", SearchFileType.XML));

        search.addSearchIndexConfig("srch_t", "idx", "autoCommit", "{\"maxTime\":1000}");
        search.modifySearchIndexConfig("srch_t", "idx", "autoCommit", "{\"maxTime\":5000}");
        // The reload sits between the modify and the describe, and the describe still shows the
        // modified value 5000.
        search.reloadSearchIndex("srch_t", "idx");
        assertEquals("{\"autoCommit\":\"{\\\"maxTime\\\":5000}\"}",
            search.describeSearchIndexConfig("srch_t", "idx", SearchFileType.JSON));
        search.deleteSearchIndexConfig("srch_t", "idx", "autoCommit");
        // Deleting the last config element leaves an empty JSON object, not an error.
        assertEquals("{}", search.describeSearchIndexConfig("srch_t", "idx", SearchFileType.JSON));
        try {
            // A second delete of the same element must throw LindormException.
            search.deleteSearchIndexConfig("srch_t", "idx", "autoCommit");
            fail("a missing element was deleted");
        } catch (LindormException expected) {
        }
    }

    @Test
    public void userWithoutAdminOnTheTableIsRefused() throws Exception {
        AdminService admin = LindormServiceProvider.AdminServiceProvider.create(standIn.config());
        admin.createUser("reader", "pw");
        // READ alone on default.srch_t must not be enough to change a search index.
        admin.grant("reader", "default", "srch_t", Action.READ);
        LindormClientConfig config = standIn.config();
        // The config is switched to the reader's credentials so that this client acts as that
        // user.
        config.setUser("reader", "pw");
        LindormSearchAdminService reader = new LindormSearchAdminService(config);
        try {
            reader.addSearchIndexSchema("srch_t", "idx2", "fields/x");
            fail("a user without ADMIN on the table changed its search index");
        } catch (LindormException expected) {
        }

        // Once ADMIN is granted, the same client succeeds with the same call without reopening.
        admin.grant("reader", "default", "srch_t", Action.ADMIN);
        reader.addSearchIndexSchema("srch_t", "idx2", "fields/x");
        reader.close();
        admin.close();
    }
}
