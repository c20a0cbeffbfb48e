/*
 * Sends raw protobuf requests through the ClientService interface that ClusterConnection.getClient
 * returns, built with HBase's RequestConverter and ProtobufUtil. connect swaps in
 * AliHBaseUEClusterConnection so that the cast to ClusterConnection holds, and region turns a
 * table into the RegionSpecifier that both tests put in their requests. multi sends a put with a
 * get, then a put with a failing delete, and checks the results for each action. bulkLoad gets a
 * token from prepareBulkLoad and loads hfiles for a family the table has and one it lacks.
 */
package com.alibaba.hbase.client;

import static com.alibaba.hbase.client.HBaseUE.F;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alibaba.lindorm.standin.StandIn;

import java.util.Collections;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.ServerName;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.AliHBaseUEClusterConnection;
import org.apache.hadoop.hbase.client.ClusterConnection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.shaded.protobuf.ProtobufUtil;
import org.apache.hadoop.hbase.shaded.protobuf.RequestConverter;
import org.apache.hadoop.hbase.shaded.protobuf.generated.ClientProtos;
import org.apache.hadoop.hbase.shaded.protobuf.generated.HBaseProtos;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.Pair;
import org.apache.hbase.thirdparty.com.google.protobuf.ServiceException;
import org.junit.ClassRule;
import org.junit.Test;

/**
 * B9: bulk load and multi through ClusterConnection.getClient(server).
 */
public class ClientServiceTest {

    @ClassRule
    public static StandIn standIn = new StandIn();

    /**
     * Overrides the connection class set by HBaseUE.conf with AliHBaseUEClusterConnection, the
     * class the cast below expects.
     */
    private static ClusterConnection connect() throws Exception {
        Configuration conf = HBaseUE.conf(standIn);
        conf.set("hbase.client.connection.impl", AliHBaseUEClusterConnection.class.getName());
        return (ClusterConnection) ConnectionFactory.createConnection(conf);
    }

    /**
     * Locates the region holding the empty row key, which is the table's first region, and wraps
     * its name as a REGION_NAME specifier. HBaseUE.createTable passes no split keys, so every row
     * the tests touch is looked up through this one specifier.
     */
    private static HBaseProtos.RegionSpecifier region(ClusterConnection connection, TableName name) throws Exception {
        byte[] regionName = connection.locateRegion(name, new byte[0]).getRegion().getRegionName();
        return RequestConverter.buildRegionSpecifier(HBaseProtos.RegionSpecifier.RegionSpecifierType.REGION_NAME,
                regionName);
    }

    @Test
    public void multi() throws Exception {
        try (ClusterConnection connection = connect()) {
            TableName name = HBaseUE.createTable(connection, "multi");
            try (Table table = connection.getTable(name)) {
                table.put(new Put(Bytes.toBytes("old")).addColumn(F, Bytes.toBytes("q"), Bytes.toBytes("1")));
            }
            ClientProtos.RegionAction.Builder actions = ClientProtos.RegionAction.newBuilder()
                    .setRegion(region(connection, name));
            // Indexes are set by the caller and echoed back in each ResultOrException. The gap, 0
            // then 2, lets the asserts check that a result carries the index it was sent with, not
            // just its position.
            actions.addAction(ClientProtos.Action.newBuilder().setIndex(0).setMutation(ProtobufUtil.toMutation(
                    ClientProtos.MutationProto.MutationType.PUT,
                    new Put(Bytes.toBytes("new")).addColumn(F, Bytes.toBytes("q"), Bytes.toBytes("2")))));
            actions.addAction(ClientProtos.Action.newBuilder().setIndex(2)
                    .setGet(ProtobufUtil.toGet(new Get(Bytes.toBytes("old")))));

            // The RpcController is null, and the request holds one RegionAction, so its result is
            // read at position 0.
            ClientProtos.MultiResponse response = connection.getClient(ServerName.valueOf("localhost", 0, 0L))
                    .multi(null, ClientProtos.MultiRequest.newBuilder().addRegionAction(actions).build());

            ClientProtos.RegionActionResult result = response.getRegionActionResult(0);
            assertEquals(2, result.getResultOrExceptionCount());
            // The put's result carries no exception. The get's result is matched by its index, 2.
            assertFalse(result.getResultOrException(0).hasException());
            assertEquals(2, result.getResultOrException(1).getIndex());
            // The get reads row old, written with value 1 before the multi was sent.
            assertEquals("1", Bytes.toString(ProtobufUtil.toResult(result.getResultOrException(1).getResult())
                    .getValue(F, Bytes.toBytes("q"))));
            try (Table table = connection.getTable(name)) {
                assertTrue(table.exists(new Get(Bytes.toBytes("new"))));
            }

            // one action fails: the put that was stored is still reported as done
            ClientProtos.RegionAction.Builder mixed = ClientProtos.RegionAction.newBuilder()
                    .setRegion(region(connection, name));
            // The put on row more succeeds and the delete fails, because it names family nope,
            // which the table lacks. Results stay per action: index 0 has no exception and the
            // second one does.
            mixed.addAction(ClientProtos.Action.newBuilder().setIndex(0).setMutation(ProtobufUtil.toMutation(
                    ClientProtos.MutationProto.MutationType.PUT,
                    new Put(Bytes.toBytes("more")).addColumn(F, Bytes.toBytes("q"), Bytes.toBytes("3")))));
            mixed.addAction(ClientProtos.Action.newBuilder().setIndex(1).setMutation(ProtobufUtil.toMutation(
                    ClientProtos.MutationProto.MutationType.DELETE,
                    new Delete(Bytes.toBytes("old")).addFamily(Bytes.toBytes("nope")))));
            ClientProtos.RegionActionResult mixedResult = connection.getClient(ServerName.valueOf("localhost", 0, 0L))
                    .multi(null, ClientProtos.MultiRequest.newBuilder().addRegionAction(mixed).build())
                    .getRegionActionResult(0);
            assertEquals(2, mixedResult.getResultOrExceptionCount());
            assertEquals(0, mixedResult.getResultOrException(0).getIndex());
            assertFalse(mixedResult.getResultOrException(0).hasException());
            assertTrue(mixedResult.getResultOrException(1).hasException());
        }
    }

    @Test
    public void bulkLoad() throws Exception {
        try (ClusterConnection connection = connect()) {
            TableName name = HBaseUE.createTable(connection, "loaded");
            ClientProtos.ClientService.BlockingInterface client =
                    connection.getClient(ServerName.valueOf("localhost", 0, 0L));
            // The token returned here is passed back with every bulkLoadHFile call for this table.
            String token = client.prepareBulkLoad(null, ClientProtos.PrepareBulkLoadRequest.newBuilder()
                    .setTableName(ProtobufUtil.toProtoTableName(name)).build()).getBulkToken();
            // The specifier's value is the region name bytes that buildBulkLoadHFileRequest takes.
            byte[] regionName = region(connection, name).getValue().toByteArray();

            // One family and path pair per request. The false and null arguments ask for no
            // sequence-id assignment and send no user token; the bulk token comes last.
            assertTrue(client.bulkLoadHFile(null, RequestConverter.buildBulkLoadHFileRequest(
                    Collections.singletonList(new Pair<>(F, "/staging/f/hfile1")), regionName, false, null, token))
                    .getLoaded());
            try {
                // A family the table lacks must be refused with a ServiceException, not answered
                // with a false getLoaded.
                client.bulkLoadHFile(null, RequestConverter.buildBulkLoadHFileRequest(
                        Collections.singletonList(new Pair<>(Bytes.toBytes("nofamily"), "/staging/x/hfile1")),
                        regionName, false, null, token));
                fail("a family the table lacks can't be loaded");
            } catch (ServiceException expected) {
            }
        }
    }
}
