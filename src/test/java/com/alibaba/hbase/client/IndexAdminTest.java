/*
 * Shares one connection, and its admin cast to AliHBaseAdminInterface, across three tests. The
 * first creates, describes, takes offline and deletes a secondary index, checking its state
 * through the database's own TableService. The second registers and unregisters Solr, ES and BDS
 * clusters. The third adds, describes, builds and removes an external index through the API proxy
 * the connection hands out for a table.
 */
package com.alibaba.hbase.client;

import static com.alibaba.hbase.client.HBaseUE.F;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alibaba.lindorm.client.LindormServiceProvider;
import com.alibaba.lindorm.client.TableService;
import com.alibaba.lindorm.client.core.meta.ExternalIndexConfig;
import com.alibaba.lindorm.client.core.meta.ExternalIndexField;
import com.alibaba.lindorm.client.core.meta.ExternalIndexRowFormatterType;
import com.alibaba.lindorm.client.core.meta.ExternalIndexType;
import com.alibaba.lindorm.client.schema.IndexState;
import com.alibaba.lindorm.standin.StandIn;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.AliHBaseAdminInterface;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.index.AliHBaseColumn;
import org.apache.hadoop.hbase.client.index.AliHBaseIndexDescriptor;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

/**
 * B3: secondary indexes through the admin, B4: external clusters, B5: the external index through
 * the connection's table proxy.
 */
public class IndexAdminTest {

    @ClassRule
    public static StandIn standIn = new StandIn();

    private static Connection             connection;
    private static AliHBaseAdminInterface admin;

    @BeforeClass
    public static void connect() throws Exception {
        connection = HBaseUE.connect(standIn);
        // The cast relies on the admin from HBaseUE.connect's connection implementing
        // AliHBaseAdminInterface.
        admin = (AliHBaseAdminInterface) connection.getAdmin();
    }

    @AfterClass
    public static void close() throws Exception {
        admin.close();
        connection.close();
    }

    @Test
    public void secondaryIndexLifecycle() throws Exception {
        TableName name = HBaseUE.createTable(connection, "indexed");
        AliHBaseIndexDescriptor index = new AliHBaseIndexDescriptor("idx", name);
        // Indexes f:q in DESC order; the covered-all-columns flag set next is checked again after
        // describe.
        index.addIndexedColumn(F, Bytes.toBytes("q"), AliHBaseColumn.SortOrder.DESC);
        index.setCoveredAllColumns();
        admin.createIndex(index);

        List<AliHBaseIndexDescriptor> indexes = admin.describeIndex(name);
        // The table is new to this test, so idx is the only index it has.
        assertEquals(1, indexes.size());
        AliHBaseIndexDescriptor described = indexes.get(0);
        assertEquals("idx", described.getIndexName());
        assertEquals(name, described.getDataTable());
        // the index key is the indexed column, then the data table's row key
        assertEquals(index.getIndexedColumns().get(0), described.getIndexedColumns().get(0));
        assertTrue(described.isCoveredAllColumns());

        // TableService looks up an index by its name and the data table's name, both as strings.
        // offlineIndex must move the state from ACTIVE to DISABLED.
        try (TableService tableService = LindormServiceProvider.TableServiceProvider.create(standIn.config())) {
            assertEquals(IndexState.ACTIVE, tableService.getIndexState("idx", "indexed"));
            admin.offlineIndex("idx", name);
            assertEquals(IndexState.DISABLED, tableService.getIndexState("idx", "indexed"));
        }
        admin.deleteIndex("idx", name);
        // Once the index is deleted, describeIndex returns an empty list rather than failing.
        assertEquals(Collections.emptyList(), admin.describeIndex(name));
    }

    @Test
    public void externalClusters() throws Exception {
        admin.registerSolrCluster("solr", "zk1:2181/solr");
        admin.registerESCluster("es", "es1:9200", "user", "password");
        // The BDS cluster is given this test's own server address.
        admin.registerBDSCluster("bds", "bds-key", "127.0.0.1:" + standIn.port(), "user", "password");
        // Registering the same Solr cluster a second time must be refused with an IOException.
        refused(() -> admin.registerSolrCluster("solr", "zk1:2181/solr"));

        admin.unregisterSolrCluster(true);
        admin.unregisterESCluster(true);
        admin.unregisterBDSCluster(true);
        // Each kind unregisters once; a second ES unregister, with none registered, must be
        // refused.
        refused(() -> admin.unregisterESCluster(true));
    }

    @Test
    public void externalIndexThroughTheProxy() throws Exception {
        TableName name = HBaseUE.createTable(connection, "searched");
        // getAPIProxy belongs to AliHBaseUEConnection, not Connection, hence the cast.
        AliHBaseAPIProxy proxy = ((AliHBaseUEConnection) connection).getAPIProxy(name);
        // Maps column f:q to the index field q_s as a string; the describe text must then name
        // q_s, and the assert uses that text as its message.
        proxy.addExternalIndex(new ExternalIndexConfig("search_idx", ExternalIndexType.SOLR,
                ExternalIndexRowFormatterType.STRING), Arrays.asList(
                new ExternalIndexField("f", "q", "q_s", ExternalIndexField.ValueType.STRING)));
        assertTrue(proxy.describeExternalIndex(), proxy.describeExternalIndex().contains("q_s"));
        proxy.buildExternalIndex();
        proxy.cancelBuildExternalIndex();
        proxy.removeExternalIndex(Collections.singletonList("q_s"));
        // After the only field is removed, the description is the text {}.
        assertEquals("{}", proxy.describeExternalIndex());
        proxy.close();
    }

    /**
     * Lets lambdas that throw IOException be passed to refused.
     */
    interface Call {
        void run() throws IOException;
    }

    /**
     * Passes only when the call throws IOException; a call that returns normally reaches fail.
     */
    private static void refused(Call call) {
        try {
            call.run();
            fail("the call must be refused");
        } catch (IOException expected) {
        }
    }
}
