package com.alibaba.lindorm.client.example;

import com.alibaba.lindorm.client.LindormClientConfig;
import com.alibaba.lindorm.client.LindormServiceProvider;
import com.alibaba.lindorm.client.TableService;
import com.alibaba.lindorm.client.WideColumnService;
import com.alibaba.lindorm.client.dml.ConditionFactory;
import com.alibaba.lindorm.client.dml.QueryResults;
import com.alibaba.lindorm.client.dml.Row;
import com.alibaba.lindorm.client.schema.ColumnFamilyDescriptor;
import com.alibaba.lindorm.client.schema.ColumnSchema;
import com.alibaba.lindorm.client.schema.DataType;
import com.alibaba.lindorm.client.schema.LindormTableDescriptor;
import com.alibaba.lindorm.client.schema.PrimaryKeySchema;

/**
 * The README's example: {@code Example <host:port>} against a running server.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        LindormClientConfig config = new LindormClientConfig();
        // The first argument, when present, replaces the default seed address.
        config.setSeedServer(args.length > 0 ? args[0] : "127.0.0.1:30020");
        config.setNamespace("default");
        config.set("lindorm.client.sorter.type", "NAMESORTER");

        TableService tableService = LindormServiceProvider.TableServiceProvider.create(config);
        LindormTableDescriptor users = new LindormTableDescriptor("users");
        users.addPkColumn(new PrimaryKeySchema("id", DataType.INT));
        users.addNonPkcolumn(new ColumnSchema("name", DataType.STRING));
        users.addNonPkcolumn(new ColumnSchema("age", DataType.INT));
        tableService.createTable(users);
        System.out.println("table service tables: " + tableService.listTables());
        System.out.println("users: " + tableService.describeTable("users"));
        // Both rows go to the server in one upsert.
        tableService.upsert().into("users")
            .add(new Row().add("id", 1).add("name", "alice").add("age", 30))
            .add(new Row().add("id", 2).add("name", "bob").add("age", 25)).execute();
        // age >= 18 holds for both rows, aged 30 and 25, so both are printed.
        QueryResults adults = tableService.select().from("users")
            .where(ConditionFactory.compare("age", ConditionFactory.CompareOp.GREATER_OR_EQUAL, 18)).execute();
        // next returns null once the results run out, which ends the loop.
        for (Row row = adults.next(); row != null; row = adults.next()) {
            System.out.println("user " + row.getColumnValue("id").asInt() + ": "
                               + row.getColumnValue("name").asString() + ", " + row.getColumnValue("age").asInt());
        }

        // Built from the same config as the table service; the two services are closed separately
        // at the end.
        WideColumnService wideColumnService = LindormServiceProvider.WideColumnServiceProvider.create(config);
        LindormTableDescriptor events = new LindormTableDescriptor("events");
        events.addFamily(new ColumnFamilyDescriptor("f"));
        wideColumnService.createTable(events);
        System.out.println("wide column tables: " + wideColumnService.listTables());
        System.out.println("events: " + wideColumnService.describeTable("events"));

        wideColumnService.close();
        tableService.close();
    }
}
