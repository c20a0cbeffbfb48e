/*
 * Exercises table DDL on a TableService against the server from the StandIn class rule, with each
 * test on its own td_-prefixed tables. A new service is created before each test and closed after
 * it, while the server and its tables last for the whole class. Each test makes a sequence of DDL
 * calls and then checks the outcome through describeTable, listTables, the isXxxSuccess checks,
 * getTableState, region end keys read through a WideColumnService, or the server's own cell store.
 */
package com.alibaba.lindorm.client.ddl;

import com.alibaba.lindorm.client.LindormServiceProvider;
import com.alibaba.lindorm.client.TableService;
import com.alibaba.lindorm.client.WideColumnService;
import com.alibaba.lindorm.client.core.meta.TableState;
import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.schema.ColumnSchema;
import com.alibaba.lindorm.client.schema.CreateTableLikeOptions;
import com.alibaba.lindorm.client.schema.DataType;
import com.alibaba.lindorm.client.schema.LindormAttribute;
import com.alibaba.lindorm.client.schema.LindormFamilyAttributes;
import com.alibaba.lindorm.client.schema.LindormTableDescriptor;
import com.alibaba.lindorm.client.schema.PrimaryKeySchema;
import com.alibaba.lindorm.standin.CellStore;
import com.alibaba.lindorm.standin.StandIn;

import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Table DDL through a TableService: create, create-like, describe, list, modify, truncate,
 * online/offline and delete, with the async forms and their success checks.
 */
public class TableDdlTest {

    /**
     * One server for the class; tests stay apart by using different table names.
     */
    @ClassRule
    public static StandIn standIn = new StandIn();

    private TableService tableService;

    @Before
    public void setUp() throws Exception {
        tableService = LindormServiceProvider.TableServiceProvider.create(standIn.config());
    }

    @After
    public void tearDown() {
        tableService.close();
    }

    /**
     * An INT primary key id and one STRING column, name. Every test uses this schema, so copies
     * and descriptions can be checked against known columns.
     */
    private static LindormTableDescriptor users(String name) {
        LindormTableDescriptor desc = new LindormTableDescriptor(name);
        desc.addPkColumn(new PrimaryKeySchema("id", DataType.INT));
        desc.addNonPkcolumn(new ColumnSchema("name", DataType.STRING));
        return desc;
    }

    @Test
    public void createsDescribesListsAndCopiesTables() throws Exception {
        tableService.createTable(users("td_users"));
        // The async create is confirmed through isCreateSuccess instead of by waiting on the call.
        tableService.createTableAsync(users("td_async"), null);
        assertTrue(tableService.isCreateSuccess("td_async"));
        // Copies td_users' schema under a new name; the describe below shows the key name and
        // column type came across.
        tableService.createTableLike("td_copy", "td_users");

        assertTrue(tableService.listTables().containsAll(Arrays.asList("td_users", "td_async", "td_copy")));
        LindormTableDescriptor copy = tableService.describeTable("td_copy");
        assertEquals("td_copy", copy.getName());
        assertEquals("id", copy.getPkColumns().get(0).getNameAsString());
        assertEquals(DataType.STRING, copy.getNonPkColumns().get(0).getDataType());
    }

    @Test
    public void createLikeWithSplitCopiesTheRegions() throws Exception {
        // The 4 here gives the source table four regions, which the end-key count below confirms.
        tableService.createTable(users("td_split"), 4, 30);
        CreateTableLikeOptions options = new CreateTableLikeOptions();
        // With withSplit the copy takes the source's region boundaries; deepEquals compares the
        // two end-key arrays byte by byte.
        options.setWithSplit(true);
        tableService.createTableLike("td_split_copy", "td_split", options);

        // Region end keys are read through a WideColumnService, which is closed in the finally
        // block.
        WideColumnService regions = LindormServiceProvider.WideColumnServiceProvider.create(standIn.config());
        try {
            byte[][] sourceEnds = regions.getEndKeys("td_split");
            assertEquals(4, sourceEnds.length);
            assertTrue(Arrays.deepEquals(sourceEnds, regions.getEndKeys("td_split_copy")));
        } finally {
            regions.close();
        }
    }

    @Test
    public void modifiesTableAndFamilyAttributes() throws Exception {
        tableService.createTable(users("td_modify"));
        // DYNAMIC_COLUMNS is read back through isDynamicColumnsEnabled.
        tableService.modifyTableAttributes("td_modify",
            Collections.singletonList(new LindormAttribute("DYNAMIC_COLUMNS", "true")));
        // A family attribute on family f, read back through getCompression.
        tableService.modifyFamilyAttributes("td_modify", Collections.singletonList(
            new LindormFamilyAttributes("f", Collections.singletonList(new LindormAttribute("COMPRESSION", "ZSTD")))));
        // The async modify is confirmed by isModifySuccess before the describe, so all three
        // changes appear in one descriptor.
        tableService.modifyTableAttributesAsync("td_modify",
            Collections.singletonList(new LindormAttribute("MAX_PK_LEN", "100")));
        assertTrue(tableService.isModifySuccess("td_modify"));

        LindormTableDescriptor desc = tableService.describeTable("td_modify");
        assertTrue(desc.isDynamicColumnsEnabled());
        assertEquals("ZSTD", desc.getCompression());
        assertEquals(100, desc.getMaxPkColumnLength());
    }

    @Test
    public void truncatesTakesOfflineBringsOnlineAndDeletes() throws Exception {
        tableService.createTable(users("td_state"));
        // Reaches into the server's metadata for td_state in namespace default to get its cell
        // store, so the truncate is checked against stored cells and not through a query.
        CellStore cells = standIn.server().getParts().ddl.table("default", "td_state").cells;
        // One cell: key 1, family f, qualifier name, timestamp 1, value a. After the truncate the
        // store size must be 0.
        cells.put(Bytes.toBytes(1), Bytes.toBytes("f"), Bytes.toBytes("name"), 1L, Bytes.toBytes("a"));
        tableService.truncateTable("td_state");
        assertTrue(tableService.isTruncateSuccess("td_state"));
        assertEquals(0, cells.size());

        // After an offline, isOfflineSuccess is true and isOnlineSuccess is false; onlineTable
        // below reverses both.
        tableService.offlineTableAsync("td_state");
        assertTrue(tableService.isOfflineSuccess("td_state"));
        assertFalse(tableService.isOnlineSuccess("td_state"));
        assertTrue(tableService.isTableOffline("td_state"));
        assertEquals(TableState.OFFLINE, tableService.getTableState("td_state"));

        tableService.onlineTable("td_state");
        assertTrue(tableService.isOnlineSuccess("td_state"));
        assertFalse(tableService.isOfflineSuccess("td_state"));
        assertTrue(tableService.isTableOnline("td_state"));

        // The table is taken offline before it is deleted. After the delete, getTableState reports
        // TABLE_NOT_EXIST instead of failing.
        tableService.offlineTable("td_state");
        tableService.deleteTable("td_state");
        assertFalse(tableService.listTables().contains("td_state"));
        assertEquals(TableState.TABLE_NOT_EXIST, tableService.getTableState("td_state"));
    }
}
