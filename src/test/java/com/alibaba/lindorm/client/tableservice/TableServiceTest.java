/*
 * Tests row operations and index DDL on a TableService against the server from the StandIn class
 * rule. One service is opened before all tests and closed after them. Each test creates its own
 * table, mostly through createUsers and addUsers, so no test sees another's rows. Helpers turn
 * results into comparable lists: ids collects the id column, contents renders each row as
 * id:name:age with null for an absent column, and assertFailsWith checks that a failure names the
 * server-side exception. Expected lists follow primary-key order unless a test sorts otherwise.
 */
package com.alibaba.lindorm.client.tableservice;

import com.alibaba.lindorm.client.LindormServiceProvider;
import com.alibaba.lindorm.client.TableService;
import com.alibaba.lindorm.client.core.utils.ConditionParser;
import com.alibaba.lindorm.client.dml.ColumnKey;
import com.alibaba.lindorm.client.dml.ColumnValue;
import com.alibaba.lindorm.client.dml.ConditionFactory.CompareOp;
import com.alibaba.lindorm.client.dml.ConditionFactory.RowExistenceCondition;
import com.alibaba.lindorm.client.dml.Hint;
import com.alibaba.lindorm.client.dml.OrderedColumnKey;
import com.alibaba.lindorm.client.dml.PagingContext;
import com.alibaba.lindorm.client.dml.QueryResults;
import com.alibaba.lindorm.client.dml.Row;
import com.alibaba.lindorm.client.dml.Select;
import com.alibaba.lindorm.client.exception.ColumnNotFoundException;
import com.alibaba.lindorm.client.exception.IllegalDataException;
import com.alibaba.lindorm.client.exception.LindormException;
import com.alibaba.lindorm.client.schema.ColumnSchema;
import com.alibaba.lindorm.client.schema.DataType;
import com.alibaba.lindorm.client.schema.IndexState;
import com.alibaba.lindorm.client.schema.IndexedColumnSchema;
import com.alibaba.lindorm.client.schema.LindormIndexDescriptor;
import com.alibaba.lindorm.client.schema.LindormSearchIndexDescriptor;
import com.alibaba.lindorm.client.schema.LindormTableDescriptor;
import com.alibaba.lindorm.client.schema.PrimaryKeySchema;
import com.alibaba.lindorm.client.schema.SortOrder;
import com.alibaba.lindorm.standin.StandIn;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

import static com.alibaba.lindorm.client.dml.ConditionFactory.compare;
import static com.alibaba.lindorm.client.dml.ConditionFactory.in;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/**
 * Rows and indexes through the table service (jobs A2 to A7): upsert, select, delete, aggregate,
 * increase/accumulate/append and index DDL, each on a table of its own in a stand-in server.
 */
public class TableServiceTest {

    /**
     * One server for the whole class; each test's table name keeps its rows apart.
     */
    @ClassRule
    public static StandIn        standIn = new StandIn();

    /**
     * Static because all tests share it; opened in setUp and closed in tearDown.
     */
    private static TableService service;

    @BeforeClass
    public static void setUp() throws Exception {
        service = LindormServiceProvider.TableServiceProvider.create(standIn.config());
    }

    @AfterClass
    public static void tearDown() {
        service.close();
    }

    /** A table of users: id INT primary key, name STRING, age INT. */
    private static void createUsers(String table) throws LindormException {
        LindormTableDescriptor users = new LindormTableDescriptor(table);
        users.addPkColumn(new PrimaryKeySchema("id", DataType.INT));
        users.addNonPkcolumn(new ColumnSchema("name", DataType.STRING));
        users.addNonPkcolumn(new ColumnSchema("age", DataType.INT));
        service.createTable(users);
    }

    private static Row user(int id, String name, int age) throws LindormException {
        // The column names match the schema createUsers builds.
        return new Row().add("id", id).add("name", name).add("age", age);
    }

    /** Users id = first..last, named "u" + id, aged 20 + id. */
    private static void addUsers(String table, int first, int last) throws LindormException {
        List<Row> rows = new ArrayList<Row>();
        for (int id = first; id <= last; id++) {
            // For example, addUsers(t, 1, 3) writes 1:u1:21, 2:u2:22 and 3:u3:23 in one upsert.
            rows.add(user(id, "u" + id, 20 + id));
        }
        service.upsert().into(table).setRows(rows).execute();
    }

    private static List<Integer> ids(QueryResults results) throws LindormException {
        List<Integer> ids = new ArrayList<Integer>();
        // Reads until next returns null, so the list keeps the order in which the server returns
        // rows.
        for (Row row = results.next(); row != null; row = results.next()) {
            ids.add(row.getColumnValue("id").asInt());
        }
        return ids;
    }

    /** Every row of the table as "id:name:age". */
    private static List<String> contents(String table) throws LindormException {
        List<String> rows = new ArrayList<String>();
        QueryResults results = service.select().from(table).execute();
        for (Row row = results.next(); row != null; row = results.next()) {
            ColumnValue name = row.getColumnValue("name");
            ColumnValue age = row.getColumnValue("age");
            // A deleted or never-written column is null from getColumnValue and is rendered as
            // null, as in 3:null:23.
            rows.add(row.getColumnValue("id").asInt() + ":" + (name == null ? null : name.asString()) + ":"
                     + (age == null ? null : age.asInt()));
        }
        return rows;
    }

    /** The job fails with a LindormException caused, on the server, by the given exception. */
    private static void assertFailsWith(Class<? extends Exception> cause, ThrowingRunnable job) {
        // assertThrows fails unless the job throws a LindormException. The server's exception
        // appears only as message text, matched as "caused by" plus the full class name.
        LindormException e = assertThrows(LindormException.class, job);
        assertTrue(e.getMessage(), e.getMessage().contains("caused by " + cause.getName()));
    }

    @Test
    public void upsertWritesRowsAndAConditionDecidesPerRow() throws Exception {
        createUsers("up_t");
        // execute returns the number of rows written, here 2.
        assertEquals(2, service.upsert().into("up_t").add(user(1, "ann", 30)).add(user(2, "bob", 25)).execute());

        // The condition is tested against the stored row. Ann has age 30, so age = 99 fails and
        // nothing is written (0), while age = 30 holds and the row becomes age 31 (1).
        assertEquals(0, service.upsert().into("up_t").add(user(1, "ann", 31)).where(compare("age", CompareOp.EQUAL, 99))
            .execute());
        assertEquals(1, service.upsert().into("up_t").add(user(1, "ann", 31)).where(compare("age", CompareOp.EQUAL, 30))
            .execute());
        // EXPECT_NOT_EXIST rejects the write because row 2 exists, so bob stays at 25.
        assertEquals(0, service.upsert().into("up_t").add(user(2, "bob", 26))
            .check(null, RowExistenceCondition.EXPECT_NOT_EXIST).execute());
        assertEquals(Arrays.asList("1:ann:31", "2:bob:25"), contents("up_t"));
    }

    @Test
    public void selectFindsRowsByConditionsFromFactoryAndParser() throws Exception {
        createUsers("cond_t");
        // Ids 1 to 6 with ages 21 to 26.
        addUsers("cond_t", 1, 6);

        // age > 23 matches ages 24, 25 and 26, which are ids 4, 5 and 6.
        assertEquals(Arrays.asList(4, 5, 6), ids(service.select().from("cond_t")
            .where(compare("age", CompareOp.GREATER, 23)).execute()));
        // The parser reads a condition from text: age < 23 gives ids 1 and 2 (ages 21 and 22), and
        // OR name = 'u5' adds id 5.
        assertEquals(Arrays.asList(1, 2, 5), ids(service.select().from("cond_t")
            .where(new ConditionParser().parse("age < 23 OR name = 'u5'")).execute()));
    }

    @Test
    public void selectOrdersLimitsAndGetsByKeys() throws Exception {
        createUsers("order_t");
        addUsers("order_t", 1, 6);

        // Descending by id gives 6, 5, 4, 3, 2, 1; limit(1, 3) skips one row and takes three,
        // leaving 5, 4, 3.
        assertEquals(Arrays.asList(5, 4, 3), ids(service.select().from("order_t")
            .orderBy(Collections.singletonList(new OrderedColumnKey("id", SortOrder.DESC))).limit(1, 3).execute()));
        // in on the key returns the rows in key order, 2 before 5; id 9 does not exist and adds
        // nothing.
        assertEquals(Arrays.asList(2, 5), ids(service.select().from("order_t").where(in("id", 5, 2, 9)).execute()));
        // the same row read twice is one element of a hash set
        assertEquals(1, new HashSet<Row>(Arrays.asList(service.select().from("order_t").where(in("id", 2)).execute()
            .next(), service.select().from("order_t").where(in("id", 2)).execute().next())).size());
    }

    private static Select over22(String table) throws LindormException {
        // age > 22 matches ids 3 to 10 of a 1-to-10 table. setBatchReturnCount(3) makes a page
        // three rows, so the first page is ids 3, 4 and 5.
        return service.select().from(table).where(compare("age", CompareOp.GREATER, 22)).setBatchReturnCount(3);
    }

    @Test
    public void selectCarriesOnFromWhereTheLastPageStopped() throws Exception {
        createUsers("page_t");
        addUsers("page_t", 1, 10);

        QueryResults first = over22("page_t").execute();
        // Reads exactly the first page before asking for the paging context, so the context marks
        // where that page stopped.
        assertEquals(Arrays.asList(3, 4, 5), Arrays.asList(first.next().getColumnValue("id").asInt(), first.next()
            .getColumnValue("id").asInt(), first.next().getColumnValue("id").asInt()));
        PagingContext stoppedAt = first.getPagingContext();

        Select rest = over22("page_t");
        // A new Select with the same condition resumes from that context and returns only ids 6 to
        // 10.
        rest.setPagingContext(stoppedAt);
        assertEquals(Arrays.asList(6, 7, 8, 9, 10), ids(rest.execute()));
    }

    @Test
    public void pagingReturnsEveryMatchingRowOnce() throws Exception {
        createUsers("every_t");
        List<Row> rows = new ArrayList<Row>();
        final List<Integer> expected = new ArrayList<Integer>();
        for (int id = 1; id <= 23; id++) {
            // Ages are 20 + id % 5, cycling 21, 22, 23, 24, 20. Id 7 is left out of the expected
            // list to match the NOT_EQUAL condition below.
            rows.add(user(id, "u" + id, 20 + id % 5));
            if (id != 7) {
                expected.add(id);
            }
        }
        service.upsert().into("every_t").setRows(rows).execute();

        // in key order, pages of 4 up to the limit
        assertEquals(expected.subList(0, 10), ids(service.select().from("every_t")
            .where(compare("id", CompareOp.NOT_EQUAL, 7)).setBatchReturnCount(4).limit(10).execute()));
        // sorted by age (ties by key), pages of 4
        Collections.sort(expected, new Comparator<Integer>() {
            @Override
            public int compare(Integer a, Integer b) {
                // Sorts by id % 5 descending, which is age descending, then by id ascending. Ids
                // 4, 9, 14 and 19 (age 24) come first, and ids 5, 10, 15 and 20 (age 20) come
                // last.
                return a % 5 != b % 5 ? b % 5 - a % 5 : a - b;
            }
        });
        // With no limit, all 22 matching rows must come back exactly once across pages of 4, with
        // none lost or repeated where one page ends and the next begins.
        assertEquals(expected, ids(service.select().from("every_t").where(compare("id", CompareOp.NOT_EQUAL, 7))
            .orderBy(Collections.singletonList(new OrderedColumnKey("age", SortOrder.DESC))).setBatchReturnCount(4)
            .execute()));
    }

    @Test
    public void deleteRemovesMatchingRowsOrTheirColumns() throws Exception {
        createUsers("del_t");
        addUsers("del_t", 1, 4);

        // age < 23 matches ids 1 and 2 (ages 21 and 22), so two whole rows go.
        assertEquals(2, service.delete().from("del_t").where(compare("age", CompareOp.LESS, 23)).execute());
        // columns("name") removes only the name of row 3 and keeps the row, which is rendered as
        // 3:null:23.
        assertEquals(1, service.delete().from("del_t").columns("name").where(compare("id", CompareOp.EQUAL, 3))
            .execute());
        assertEquals(Arrays.asList("3:null:23", "4:u4:24"), contents("del_t"));
    }

    @Test
    public void aggregateComputesOverMatchingRows() throws Exception {
        createUsers("agg_t");
        addUsers("agg_t", 1, 5);

        // Rows 2 to 5 have ages 22 to 25: count 4, sum 94, average 23.5, minimum 22, and maximum
        // 25 under the alias oldest. Results without an alias are keyed like COUNT(*) and
        // SUM(age).
        Row result = service.aggregate().from("agg_t").where(compare("id", CompareOp.GREATER, 1)).count()
            .sum("age").avg("age").min("age").maxAs("age", "oldest").execute();
        assertEquals(Long.valueOf(4), result.getColumnValue("COUNT(*)").asLong());
        assertEquals(Long.valueOf(94), result.getColumnValue("SUM(age)").asLong());
        assertEquals(23.5, result.getColumnValue("AVG(age)").asDouble(), 0.0);
        assertEquals(Integer.valueOf(22), result.getColumnValue("MIN(age)").asInt());
        assertEquals(Integer.valueOf(25), result.getColumnValue("oldest").asInt());
    }

    @Test
    public void increaseAccumulateAndAppendBuildOnStoredValues() throws Exception {
        LindormTableDescriptor counters = new LindormTableDescriptor("count_t");
        counters.addPkColumn(new PrimaryKeySchema("id", DataType.INT));
        counters.addNonPkcolumn(new ColumnSchema("visits", DataType.LONG));
        counters.addNonPkcolumn(new ColumnSchema("total", DataType.ACC_LONG));
        counters.addNonPkcolumn(new ColumnSchema("log", DataType.STRING));
        service.createTable(counters);

        // Row 1 does not exist yet, so the first increase leaves visits at 2; the second adds 3
        // and returns the row with visits at 5.
        service.increase().into("count_t").where(compare("id", CompareOp.EQUAL, 1)).addColumn("visits", 2).execute();
        Row increased = service.increase().into("count_t").where(compare("id", CompareOp.EQUAL, 1))
            .addColumn("visits", 3).execute();
        assertEquals(Long.valueOf(5), increased.getColumnValue("visits").asLong());

        // On an ACC_LONG column each accumulate adds to the stored total: 10 + 7 = 17.
        service.accumulate().into("count_t").add(new Row().add("id", 1).add("total", 10L)).execute();
        service.accumulate().into("count_t").add(new Row().add("id", 1).add("total", 7L)).execute();

        // append concatenates onto the stored string; setReturnResults(true) makes execute return
        // the updated row, holding "ab".
        service.append().into("count_t").where(compare("id", CompareOp.EQUAL, 1)).add("log", "a").execute();
        Row appended = service.append().into("count_t").where(compare("id", CompareOp.EQUAL, 1)).add("log", "b")
            .setReturnResults(true).execute();
        assertEquals("ab", appended.getColumnValue("log").asString());

        // All three operations act on row 1, so the table's only row holds all of their results.
        Row stored = service.select().from("count_t").execute().next();
        assertEquals(Long.valueOf(5), stored.getColumnValue("visits").asLong());
        assertEquals(Long.valueOf(17), stored.getColumnValue("total").asLong());
        assertEquals("ab", stored.getColumnValue("log").asString());
    }

    @Test
    public void indexDdlKeepsIndexesInTheDataTableMeta() throws Exception {
        createUsers("idx_t");
        for (int id = 1; id <= 4; id++) {
            // Ids 1 to 4 get ages 24, 23, 22 and 21, so ascending age order is the reverse of key
            // order.
            service.upsert().into("idx_t").add(user(id, "u" + id, 25 - id)).execute();
        }
        // A local secondary index on age that covers name and stores primary-key timestamps; it is
        // checked to start in state BUILDING.
        LindormIndexDescriptor byAge = new LindormIndexDescriptor("by_age", "idx_t");
        byAge.addIndexedColumns(new IndexedColumnSchema(new ColumnKey("age"), SortOrder.ASC));
        byAge.addCoveredColumn(new ColumnKey("name"));
        byAge.setStorePkTS(true);
        service.createLocalIndex(byAge);

        assertEquals("by_age", service.describeTable("idx_t").getIndexes().get(0).getIndexName());
        // BasicDDLService takes the index name first here
        assertEquals(new ColumnKey("age"), service.describeIndex("by_age", "idx_t").getIndexedColumns().get(0)
            .getColumnKey());
        assertNotNull(service.listIndexes("idx_t").getSecondaryIndexDescriptor("by_age"));
        assertTrue(service.listIndexes("idx_t").getSecondaryIndexDescriptor("by_age").isStorePkTS());
        assertTrue(service.describeIndex("by_age", "idx_t").isLocalIndex());
        assertEquals(IndexState.BUILDING, service.getIndexState("by_age", "idx_t"));

        // BasicDDLService takes (namespace, table, index) here
        service.buildIndex("default", "idx_t", "by_age");
        assertTrue(service.isBuildIndexSuccess("by_age", "idx_t"));
        // With the index hint, age < 24 returns ids 4, 3, 2 (ages 21, 22, 23), in the index's age
        // order, not key order.
        assertEquals(Arrays.asList(4, 3, 2), ids(service.select().from("idx_t").hint(Hint.USE_INDEX, "by_age")
            .where(compare("age", CompareOp.LESS, 24)).execute()));

        // The state set here is the one getIndexState reads back.
        service.alterIndexState("by_age", "idx_t", IndexState.DISABLED);
        assertEquals(IndexState.DISABLED, service.getIndexState("by_age", "idx_t"));

        // A search index starts on name. addSearchIndexColumn, which takes the table before the
        // index, appends age, and listIndexes keeps the order name, age.
        LindormSearchIndexDescriptor byText = new LindormSearchIndexDescriptor("by_text", "idx_t");
        byText.addIndexedColumn(new ColumnKey("name"));
        service.createIndex(byText);
        service.addSearchIndexColumn("idx_t", "by_text", new ColumnKey("age"));
        assertEquals(Arrays.asList(new ColumnKey("name"), new ColumnKey("age")), service.listIndexes("idx_t")
            .getSearchIndexDescriptor("by_text").getIndexedColumns());

        // After the delete, listIndexes no longer returns the secondary index.
        service.deleteIndex("by_age", "idx_t");
        assertNull(service.listIndexes("idx_t").getSecondaryIndexDescriptor("by_age"));
    }

    @Test
    public void conditionOnAColumnTheTableLacksFails() throws Exception {
        createUsers("miss_t");
        // The job includes next(), so the check also covers fetching the first row.
        assertFailsWith(ColumnNotFoundException.class, () -> service.select().from("miss_t")
            .where(compare("nosuch", CompareOp.EQUAL, 1)).execute().next());
    }

    @Test
    public void valueOfTheWrongTypeFails() throws Exception {
        createUsers("type_t");
        // A STRING value for the INT column age must fail both in a write and as a condition
        // value. The failed upsert leaves the table empty.
        assertFailsWith(IllegalDataException.class, () -> service.upsert().into("type_t")
            .add(new Row().add("id", 1).add("age", "old")).execute());
        assertFailsWith(IllegalDataException.class, () -> service.select().from("type_t")
            .where(compare("age", CompareOp.EQUAL, "old")).execute().next());
        assertEquals(Collections.emptyList(), contents("type_t"));
    }
}
