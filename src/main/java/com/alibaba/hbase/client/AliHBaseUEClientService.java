/*
 * Serves the HBase client RPC interface in-process by translating protobuf requests into calls on
 * the Lindorm client. Of the overridden calls, multi, bulkLoadHFile, prepareBulkLoad and
 * cleanupBulkLoad return responses, while get, mutate, scan and the two coprocessor calls throw
 * UnsupportedOperationException. A multi request flows from multi to doNonAtomicRegionMutation.
 * There, each region's actions become HBase Rows that run as one Table.batch on a table from the
 * shared AliHBaseUEConnection, and each action's result or error is written back under its action
 * index. Bulk loads parse the region name and hand the family/path pairs to
 * SystemService.bulkLoadLdFiles on the cluster's first IDC.
 */
package com.alibaba.hbase.client;

import com.alibaba.lindorm.client.SystemService;
import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.Pair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.hbase.CellScannable;
import org.apache.hadoop.hbase.CellScanner;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.DoNotRetryIOException;
import org.apache.hadoop.hbase.HBaseIOException;
import org.apache.hadoop.hbase.HRegionInfo;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Append;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Increment;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Row;
import org.apache.hadoop.hbase.exceptions.UnknownProtocolException;
import org.apache.hadoop.hbase.ipc.HBaseRpcController;
import org.apache.hadoop.hbase.ipc.RpcCallContext;
import org.apache.hadoop.hbase.ipc.RpcServer;
import org.apache.hadoop.hbase.shaded.protobuf.ProtobufUtil;
import org.apache.hadoop.hbase.shaded.protobuf.ResponseConverter;
import org.apache.hadoop.hbase.shaded.protobuf.generated.ClientProtos;
import org.apache.hadoop.hbase.shaded.protobuf.generated.HBaseProtos;
import org.apache.hadoop.hbase.util.CollectionUtils;
import org.apache.hbase.thirdparty.com.google.protobuf.RpcController;
import org.apache.hbase.thirdparty.com.google.protobuf.ServiceException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AliHBaseUEClientService implements ClientProtos.ClientService.BlockingInterface {

    private static final Logger LOG = LoggerFactory.getLogger(AliHBaseUEClientService.class);

    /**
     * Total action count across a multi request above which checkBatchSizeAndLogLargeSize logs a
     * warning; it is read once from hbase.rpc.rows.warning.threshold, with a default of 5000.
     */
    private final int rowSizeWarnThreshold;
    private SystemService systemService;
    private AliHBaseUEConnection connection;
    /**
     * When true, checkBulkLoadSupported skips its single-IDC check; the field is static, so
     * setting it affects every instance at once.
     */
    public static boolean isTest = false;

    /**
     * The connection's factory must be an AliHBaseDirectImplFactory, or the cast throws
     * ClassCastException before the try. An IOException from getSystemService is rethrown
     * unchecked as UnsupportedOperationException.
     */
    public AliHBaseUEClientService(AliHBaseUEConnection connection) {

        AliHBaseDirectImplFactory factory = (AliHBaseDirectImplFactory) connection.getFactory();
        try {
            this.connection = connection;
            this.systemService = factory.getSystemService();
            this.rowSizeWarnThreshold = connection.getConfiguration().getInt(
                    "hbase.rpc.rows.warning.threshold", 5000);
        } catch (IOException e) {
            throw new UnsupportedOperationException("Create systemService exception ", e);
        }
    }

    @Override public ClientProtos.GetResponse get(RpcController rpcController, ClientProtos.GetRequest getRequest)
            throws ServiceException {
        throw new UnsupportedOperationException("get(rpcController,getRequest) not supported");
    }

    @Override public ClientProtos.MutateResponse mutate(RpcController rpcController, ClientProtos.MutateRequest mutateRequest)
            throws ServiceException {
        throw new UnsupportedOperationException("mutate(rpcController,mutateRequest) not supported");
    }

    @Override public ClientProtos.ScanResponse scan(RpcController rpcController, ClientProtos.ScanRequest scanRequest)
            throws ServiceException {
        throw new UnsupportedOperationException("scan(rpcController,scanRequest) not supported");
    }

    /**
     * Checks the request, converts each FamilyPath to a Lindorm Pair of family bytes and path,
     * then calls bulkLoadLdFiles with the namespace, qualifier and the region's start key. Any
     * exception, including the IOException raised here for a false result, is logged at info and
     * wrapped in ServiceException. So loaded=true is returned only when the call reported success.
     */
    @Override public ClientProtos.BulkLoadHFileResponse bulkLoadHFile(RpcController rpcController,
        ClientProtos.BulkLoadHFileRequest bulkLoadHFileRequest) throws ServiceException {
        checkBulkLoadSupported(bulkLoadHFileRequest);
        List<ClientProtos.BulkLoadHFileRequest.FamilyPath> paths = bulkLoadHFileRequest.getFamilyPathList();
        List<Pair<byte[], String>> familyPaths = new ArrayList<Pair<byte[], String>>(paths.size());
        for (ClientProtos.BulkLoadHFileRequest.FamilyPath family : paths) {
            familyPaths.add(new com.alibaba.lindorm.client.core.utils.Pair<byte[], String>(
                    family.getFamily().toByteArray(), family.getPath()));
        }
        try {
            // parseRegionName splits the region name into the table name at index 0 and the start
            // key at index 1; a malformed name throws, and the catch turns that into
            // ServiceException.
            byte[][] regionInfos = HRegionInfo.parseRegionName(bulkLoadHFileRequest.getRegion().getValue().toByteArray());
            TableName tb = TableName.valueOf(regionInfos[0]);
            // Targets the first IDC only, since checkBulkLoadSupported has already rejected
            // clusters with more than one unless isTest is set. With no IDCs, get(0) throws
            // IndexOutOfBoundsException, which is wrapped as well.
            boolean bulkloadResult = systemService.bulkLoadLdFiles(systemService.getLConnection().getAllIDC().get(0),
                    tb.getNamespaceAsString(), tb.getQualifierAsString(), regionInfos[1], familyPaths);
            if (!bulkloadResult) {
                throw new IOException(
                        "Bulkload region fail: " + Bytes.toStringBinary(bulkLoadHFileRequest.getRegion().getValue().toByteArray()));
            }
        } catch (Exception e) {
            LOG.info("BulkLoad failed, it can be retried later ", e);
            throw new ServiceException("BulkLoad exception ", e);
        }
        ClientProtos.BulkLoadHFileResponse.Builder builder = ClientProtos.BulkLoadHFileResponse.newBuilder();
        builder.setLoaded(true);
        return builder.build();
    }

    /**
     * Rejects requests that ask for the files to be copied and clusters with more than one IDC.
     * Both fail with unchecked exceptions, and bulkLoadHFile calls this before its try, so they
     * reach the caller unwrapped rather than as ServiceException.
     */
    private void checkBulkLoadSupported(ClientProtos.BulkLoadHFileRequest bulkLoadHFileRequest) {
        if (bulkLoadHFileRequest.getCopyFile()) {
            throw new UnsupportedOperationException("BulkLoad with copyFile = true unsupported ");
        }

        List<String> allIdcs = systemService.getLConnection().getAllIDC();
        if (allIdcs.size() > 1 && !isTest) {
            throw new IllegalStateException("BulkLoad only support single idc now , current cluster idc count : " + allIdcs.size());
        }
    }

    /**
     * Returns a fixed bulk token and stages nothing; bulkLoadHFile does not read any token from
     * its request.
     */
    @Override public ClientProtos.PrepareBulkLoadResponse prepareBulkLoad(RpcController rpcController,
            ClientProtos.PrepareBulkLoadRequest prepareBulkLoadRequest) throws ServiceException {
        ClientProtos.PrepareBulkLoadResponse.Builder builder = ClientProtos.PrepareBulkLoadResponse.newBuilder();
        builder.setBulkToken("mock_token");
        return builder.build();
    }

    /**
     * prepareBulkLoad stages nothing, so cleanup just returns an empty response.
     */
    @Override
    public ClientProtos.CleanupBulkLoadResponse cleanupBulkLoad(RpcController controller,
                                                                ClientProtos.CleanupBulkLoadRequest request)
            throws ServiceException {
        return ClientProtos.CleanupBulkLoadResponse.newBuilder().build();
    }

    @Override public ClientProtos.CoprocessorServiceResponse execService(RpcController rpcController,
            ClientProtos.CoprocessorServiceRequest coprocessorServiceRequest) throws ServiceException {
        throw new UnsupportedOperationException("execService(rpcController,coprocessorServiceRequest) not supported");
    }

    @Override public ClientProtos.CoprocessorServiceResponse execRegionServerService(RpcController rpcController,
            ClientProtos.CoprocessorServiceRequest coprocessorServiceRequest) throws ServiceException {
        throw new UnsupportedOperationException(
                "execRegionServerService(rpcController,coprocessorServiceRequest) not supported");
    }

    /**
     * Only logs; the request is never rejected. firstRegionName is taken while sum is still 0, so
     * if a leading region has no actions, the next region's name is used. Example: with threshold
     * 5000 and two regions holding 3000 and 2500 actions, sum is 5500, which logs one warning
     * naming the first region.
     */
    private void checkBatchSizeAndLogLargeSize(ClientProtos.MultiRequest request) {
        int sum = 0;
        String firstRegionName = null;
        for (ClientProtos.RegionAction regionAction : request.getRegionActionList()) {
            if (sum == 0) {
                firstRegionName = org.apache.hadoop.hbase.util.Bytes.toStringBinary(
                        regionAction.getRegion().getValue().toByteArray());
            }
            sum += regionAction.getActionCount();
        }
        if (sum > rowSizeWarnThreshold) {
            // The request user and remote address are Optionals that are empty outside an RPC
            // call, so orElse(null) makes them print as null in that case.
            LOG.warn("Large batch operation detected (greater than " + rowSizeWarnThreshold
                    + ") (HBASE-18023)." + " Requested Number of Rows: " + sum + " Client: "
                    + RpcServer.getRequestUserName().orElse(null) + "/" + RpcServer.getRemoteAddress().orElse(null)
                    + " first region in multi=" + firstRegionName);
        }
    }

    /**
     * Returns one RegionActionResult per region action, in request order. An atomic region action
     * throws UnsupportedOperationException, which stops the whole request rather than failing one
     * region. An unparsable region name aborts the request with ServiceException. Failures of
     * single actions are reported inside the results instead.
     */
    @Override public ClientProtos.MultiResponse multi(RpcController rpcc, ClientProtos.MultiRequest request)
            throws ServiceException {
        checkBatchSizeAndLogLargeSize(request);
        // A non-null controller must be an HBaseRpcController for this cast. A null controller
        // means there is no cell block, so mutations must carry their cells inside the protobuf.
        HBaseRpcController controller = rpcc != null ? (HBaseRpcController) rpcc : null;
        CellScanner cellScanner = controller != null ? controller.cellScanner() : null;
        // Takes the request's cell block and then clears it from the controller, so those request
        // cells are not left on it as the response payload.
        if (controller != null) {
            controller.setCellScanner(null);
        }
        List<CellScannable> cellsToReturn = null;
        ClientProtos.MultiResponse.Builder responseBuilder = ClientProtos.MultiResponse.newBuilder();
        // One builder is reused for every region; the clear() below empties it before each region
        // so results do not carry over.
        ClientProtos.RegionActionResult.Builder regionActionResultBuilder = ClientProtos.RegionActionResult.newBuilder();
        // Null when not inside an RPC call; doNonAtomicRegionMutation then skips exception-size
        // accounting.
        RpcCallContext context = RpcServer.getCurrentCall().orElse(null);

        for (ClientProtos.RegionAction regionAction : request.getRegionActionList()) {
            if (regionAction.hasAtomic() && regionAction.getAtomic()) {
                throw new UnsupportedOperationException("Atomic action unsupported ");
            }

            regionActionResultBuilder.clear();
            HBaseProtos.RegionSpecifier regionSpecifier = regionAction.getRegion();
            try {
                byte[][] regionInfos = HRegionInfo.parseRegionName(regionSpecifier.getValue().toByteArray());
                TableName tb = TableName.valueOf(regionInfos[0]);
                cellsToReturn = doNonAtomicRegionMutation(tb, regionAction, cellScanner, regionActionResultBuilder,
                        cellsToReturn, context);
            } catch (IOException e) {
                throw new ServiceException("Multi exception ", e);
            }

            responseBuilder.addRegionActionResult(regionActionResultBuilder.build());
        }

        // Cells are returned through the controller only when some were collected and a controller
        // exists.
        if (cellsToReturn != null && !cellsToReturn.isEmpty() && controller != null) {
            controller.setCellScanner(CellUtil.createCellScanner(cellsToReturn));
        }

        return responseBuilder.build();
    }

    /**
     * Converts a region's actions to Rows, runs them as one batch on the table, and adds results
     * to builder. Conversion errors and batch results alike are reported at action.getIndex().
     */
    private List<CellScannable> doNonAtomicRegionMutation(TableName tb, ClientProtos.RegionAction actions,
            CellScanner cellScanner, ClientProtos.RegionActionResult.Builder builder, List<CellScannable> cellsToReturn,
            RpcCallContext context) {
        // Reused across actions; it is cleared before each action and before each batch result is
        // built.
        ClientProtos.ResultOrException.Builder resultOrExceptionBuilder = ClientProtos.ResultOrException.newBuilder();
        // rows and indexes stay parallel, because an action's index is added only when its Row was
        // added, so rows.get(i) came from action indexes.get(i). Example: actions 0, 1 and 2 where
        // action 1 fails conversion give rows [r0, r2] and indexes [0, 2], so results[1] is
        // reported at index 2.
        List<Row> rows = new ArrayList<Row>();
        List<Integer> indexes = new ArrayList<Integer>();

        for (ClientProtos.Action action : actions.getActionList()) {
            boolean hasResultOrException = false;
            resultOrExceptionBuilder.clear();
            try {
                Result r = null;
                if (action.hasGet()) {
                    ClientProtos.Get pbGet = action.getGet();
                    // A Get asking for the closest row before is refused with an IOException, so
                    // it becomes an error for that action only instead of failing the request.
                    if (pbGet.hasClosestRowBefore() && pbGet.getClosestRowBefore()) {
                        throw new UnknownProtocolException(
                                "Is this a pre-hbase-1.0.0 or asynchbase client? Client is invoking getClosestRowBefore"
                                        + " removed in hbase-2.0.0 replaced by reverse Scan.");
                    }
                    Get get = ProtobufUtil.toGet(pbGet);
                    rows.add(get);
                } else if (action.hasServiceCall()) {
                    // This is not an IOException, so a service call escapes the catch below and
                    // fails the whole multi request.
                    throw new UnsupportedOperationException("Service call in multi unsupported !");
                } else if (action.hasMutation()) {
                    ClientProtos.MutationProto.MutationType type = action.getMutation().getMutateType();
                    switch (type) {
                    case APPEND:
                        // Mutations pull their cells from the one cellScanner shared across all
                        // regions, in action order, so actions must be converted in the order the
                        // client wrote their cells.
                        Append append = ProtobufUtil.toAppend(action.getMutation(), cellScanner);
                        rows.add(append);
                        break;
                    case INCREMENT:
                        Increment increment = ProtobufUtil.toIncrement(action.getMutation(), cellScanner);
                        rows.add(increment);
                        break;
                    case PUT:
                        Put put = ProtobufUtil.toPut(action.getMutation(), cellScanner);
                        rows.add(put);
                        break;
                    case DELETE:
                        Delete delete = ProtobufUtil.toDelete(action.getMutation(), cellScanner);
                        rows.add(delete);
                        break;
                    default:
                        // Mutation types other than the four cases above become a non-retryable
                        // error for that action.
                        throw new DoNotRetryIOException("Unsupported mutate type: " + type.name());
                    }
                } else {
                    throw new HBaseIOException("Unexpected Action type");
                }
            } catch (IOException ie) {
                hasResultOrException = true;
                // The exception is serialized to a name/bytes pair, and its serialized size is
                // added to the call's response-exception total.
                HBaseProtos.NameBytesPair pair = ResponseConverter.buildException(ie);
                resultOrExceptionBuilder.setException(pair);
                // there is no current call when invoked outside an RPC server
                if (context != null) {
                    context.incrementResponseExceptionSize(pair.getSerializedSize());
                }
            }
            if (hasResultOrException) {
                resultOrExceptionBuilder.setIndex(action.getIndex());
                builder.addResultOrException(resultOrExceptionBuilder.build());
            } else {
                indexes.add(action.getIndex());
            }
        }
        // Skipped when every action failed conversion, which leaves only exception entries for
        // this region.
        if (!CollectionUtils.isEmpty(rows)) {
            Object[] results = new Object[rows.size()];
            try {
                // Table.batch fills results with a Result or a Throwable per row, at that row's
                // position; the loops below map position i back to action index indexes.get(i).
                connection.getTable(tb).batch(rows, results);
                // batch the mutation into table database
                for (int i = 0; i < rows.size(); i++) {
                    Object r = results[i];
                    // A failed row is reported as an exception entry wrapping its Throwable, not
                    // as a Result.
                    if (r instanceof Throwable) {
                        Throwable throwable = (Throwable) r;
                        builder.addResultOrException(
                                getResultOrException(new Exception("Action exception ", throwable), indexes.get(i)));
                    } else {
                        // Any slot that is not a Throwable is cast to Result and converted to its
                        // protobuf form.
                        ClientProtos.Result pbResult = ProtobufUtil.toResult((Result) r);
                        resultOrExceptionBuilder.clear();
                        resultOrExceptionBuilder.setResult(pbResult);
                        resultOrExceptionBuilder.setIndex(indexes.get(i));
                        builder.addResultOrException(resultOrExceptionBuilder.build());
                    }
                }
            } catch (Exception e) {
                // On a batch failure each slot gets an entry: its own Throwable or Result if filled,
                // else the batch exception. Entries already added before the failure are not removed.
                for (int i = 0; i < results.length; i++) {
                    Object r = results[i];
                    if (r instanceof Throwable) {
                        ((Throwable) r).printStackTrace();
                        builder.addResultOrException(
                                getResultOrException(new Exception("Action exception ", (Throwable) r), indexes.get(i)));
                    } else if (r instanceof Result) {
                        resultOrExceptionBuilder.clear();
                        resultOrExceptionBuilder.setResult(ProtobufUtil.toResult((Result) r));
                        resultOrExceptionBuilder.setIndex(indexes.get(i));
                        builder.addResultOrException(resultOrExceptionBuilder.build());
                    } else {
                        // A null slot means the row has no outcome of its own, so it is reported
                        // with the batch exception.
                        builder.addResultOrException(getResultOrException(e, indexes.get(i)));
                    }
                }
            }
        }
        return cellsToReturn;
    }

    /**
     * Builds an exception entry through ResponseConverter.buildActionResult and stamps it with the
     * client's action index.
     */
    private static ClientProtos.ResultOrException getResultOrException(final Exception e, final int index) {
        return getResultOrException(ResponseConverter.buildActionResult(e), index);
    }

    private static ClientProtos.ResultOrException getResultOrException(
            final ClientProtos.ResultOrException.Builder builder, final int index) {
        return builder.setIndex(index).build();
    }
}
