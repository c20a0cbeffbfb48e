/*
 * Carries a client's table and admin calls to an HBase thrift2 server, converting each argument
 * and answer with HBase's ThriftUtilities. Every remote call passes through the synchronized call
 * method, which opens a client from the factory when none is open. On a broken connection that
 * method closes the transport and retries with backoff, and it maps the server's errors to
 * IOExceptions. Reads and writes also take capacity units from the factory, sized by the bytes of
 * the cells sent or received. The Scanner and the check-and-mutate builder are inner classes that
 * reach the server through the same call method and so share its client and lock.
 */
package com.alibaba.hbase.client;

import com.alibaba.hbase.exception.BatchExceptions;
import com.alibaba.lindorm.client.core.meta.ExternalIndexConfig;
import com.alibaba.lindorm.client.core.meta.ExternalIndexField;
import com.google.protobuf.Service;
import com.google.protobuf.ServiceException;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellScanner;
import org.apache.hadoop.hbase.CompareOperator;
import org.apache.hadoop.hbase.DoNotRetryIOException;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.HRegionInfo;
import org.apache.hadoop.hbase.HRegionLocation;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.NamespaceDescriptor;
import org.apache.hadoop.hbase.NamespaceNotFoundException;
import org.apache.hadoop.hbase.ServerName;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.TableNotFoundException;
import org.apache.hadoop.hbase.client.Append;
import org.apache.hadoop.hbase.client.ColumnFamilyDescriptor;
import org.apache.hadoop.hbase.client.ConnectionUtils;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Increment;
import org.apache.hadoop.hbase.client.Mutation;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Row;
import org.apache.hadoop.hbase.client.RowMutations;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.client.TableDescriptor;
import org.apache.hadoop.hbase.client.coprocessor.Batch;
import org.apache.hadoop.hbase.client.index.AliHBaseIndexDescriptor;
import org.apache.hadoop.hbase.client.metrics.ScanMetrics;
import org.apache.hadoop.hbase.io.TimeRange;
import org.apache.hadoop.hbase.ipc.CoprocessorRpcChannel;
import org.apache.hadoop.hbase.thrift2.ThriftUtilities;
import org.apache.hadoop.hbase.thrift2.generated.TAppend;
import org.apache.hadoop.hbase.thrift2.generated.THBaseService;
import org.apache.hadoop.hbase.thrift2.generated.THRegionInfo;
import org.apache.hadoop.hbase.thrift2.generated.THRegionLocation;
import org.apache.hadoop.hbase.thrift2.generated.TDelete;
import org.apache.hadoop.hbase.thrift2.generated.TGet;
import org.apache.hadoop.hbase.thrift2.generated.TIOError;
import org.apache.hadoop.hbase.thrift2.generated.TIncrement;
import org.apache.hadoop.hbase.thrift2.generated.TIllegalArgument;
import org.apache.hadoop.hbase.thrift2.generated.TResult;
import org.apache.hadoop.hbase.thrift2.generated.TScan;
import org.apache.hadoop.hbase.thrift2.generated.TServerName;
import org.apache.hadoop.hbase.thrift2.generated.TTableName;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.Pair;
import org.apache.thrift.TException;
import org.apache.thrift.transport.THttpClient;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The table proxy of the thrift path: every call goes to an HBase thrift2 server through its
 * {@link THBaseService.Client}, with HBase's own ThriftUtilities converting between HBase's and
 * thrift's types. What the thrift service has no call for (region commands, indexes, external
 * indexes, search clusters, coprocessors) is refused. Calls on one proxy are serialised, as a
 * thrift client serves one call at a time.
 */
public class AliHBaseAPIProxyThriftImpl implements AliHBaseAPIProxy {
    private static final Logger LOG = LoggerFactory.getLogger(AliHBaseAPIProxyThriftImpl.class);
    /**
     * Matches a first line of at least two dotted parts, then ": ", then the message. For
     * "org.apache.hadoop.hbase.TableNotFoundException: ns:t" group 1 is the class name and group 2
     * is "ns:t". A bare "IOException: x" does not match, because one dot is needed.
     */
    private static final Pattern NAMED_ERROR = Pattern.compile("([\\w$]+(?:\\.[\\w$]+)+): (.*)");

    /** A call on the thrift client. */
    private interface ThriftCall<T> {
        /**
         * Any TException thrown here is sorted by call(ThriftCall, boolean) into a retry, a mapped
         * server error or a failure that is not retried.
         */
        T call(THBaseService.Client client) throws TException;
    }

    /**
     * Source of new clients after a connection breaks, of the host named in error messages and of
     * the capacity-unit permits.
     */
    private final AliHBaseThriftImplFactory factory;
    /** The table's "namespace:qualifier" bytes, null for a proxy that serves no table (the admin's). */
    private final byte[] tableNameBytes;
    /**
     * The configured scanner caching, capped at ALIHBASE_CLIENT_SCANNER_CACHING_MAX; a scan that
     * sets its own caching overrides it.
     */
    private final int defaultScannerCaching;
    /**
     * Retry limits for broken connections: the retry count, the base pause for HBase's backoff and
     * the total time in milliseconds, measured from the first attempt of a call.
     */
    private final int maxRetries;
    private final long pause;
    private final int operationTimeout;
    /**
     * Bytes per capacity unit, kept at 1 or more so the division in acquireCU cannot divide by
     * zero.
     */
    private final int cuInBytes;
    /**
     * A socket breaks for good and is opened again; the HTTP client retries its requests itself
     * (DelayRetryHandler), so over HTTP a broken call is not sent again here.
     */
    private final boolean reconnects;
    /**
     * Both are set to null by closeTransport and reopened together inside call, so they are read
     * and replaced only while this proxy's lock is held.
     */
    private THBaseService.Client client;
    private TTransport transport;

    public AliHBaseAPIProxyThriftImpl(Configuration conf, THBaseService.Client client, TTransport transport,
                                      TableName tableName, AliHBaseThriftImplFactory factory) {
        this.factory = factory;
        this.client = client;
        this.transport = transport;
        this.tableNameBytes = tableName == null ? null : tableName.getName();
        // Example: a configured 5000 with a maximum of 1000 gives 1000 rows per fetch.
        this.defaultScannerCaching = Math.min(
                conf.getInt(AliHBaseConstants.ALIHBASE_CLIENT_SCANNER_CACHING,
                        AliHBaseConstants.ALIHBASE_CLIENT_SCANNER_CACHING_DEFAULT),
                AliHBaseConstants.ALIHBASE_CLIENT_SCANNER_CACHING_MAX);
        // Defaults are 15 retries, a 5 ms base pause and a 1,200,000 ms operation timeout.
        this.maxRetries = conf.getInt(HConstants.HBASE_CLIENT_RETRIES_NUMBER, 15);
        this.pause = conf.getLong(HConstants.HBASE_CLIENT_PAUSE, 5L);
        this.operationTimeout = conf.getInt(HConstants.HBASE_CLIENT_OPERATION_TIMEOUT, 1200000);
        this.cuInBytes = Math.max(1, conf.getInt(AliHBaseConstants.HBASE_CU_IN_BYTES,
                AliHBaseConstants.DEFAULT_HBASE_CU_IN_BYTES));
        // For an HTTP transport this is false, so retryOrThrow throws at the first transport
        // failure instead of reconnecting.
        this.reconnects = !(transport instanceof THttpClient);
    }

    /* ============ calls ============ */

    /**
     * Makes the call. A call whose connection broke is sent again over a new one, after HBase's
     * backoff, until hbase.client.retries.number retries or the operation timeout; an error the
     * server answered with is not retried (the server's own HBase client has retried it).
     */
    private synchronized <T> T call(ThriftCall<T> call) throws IOException {
        // Every call that has no flag of its own counts as retriable; only the scanner's row fetch
        // passes false.
        return call(call, true);
    }

    /** As {@link #call(ThriftCall)}; a call that is not retriable is not sent again once sent. */
    private synchronized <T> T call(ThriftCall<T> call, boolean retriable) throws IOException {
        // The RetryContext is kept per thread in the factory's RETRYCONTEXTS and is made on a
        // thread's first call. start() runs once per call, before the loop, and retried() runs
        // once per retry, so getRetries and getStartTime in retryOrThrow refer to this call.
        RetryContext context = AliHBaseThriftImplFactory.RETRYCONTEXTS.get();
        if (context == null) {
            context = new RetryContext();
            AliHBaseThriftImplFactory.RETRYCONTEXTS.set(context);
        }
        context.start();
        // The loop ends only by returning the answer or by throwing; each pass after a transport
        // failure starts with a fresh client.
        while (true) {
            boolean sent = false;
            try {
                // The client is null after a transport failure or after close(), so the next
                // attempt opens a new pair from the factory's client builder.
                if (client == null) {
                    Pair<THBaseService.Client, TTransport> opened = factory.getClientBuilder().getClient();
                    client = opened.getFirst();
                    transport = opened.getSecond();
                }
                // Set only after the client is open: a failure while opening (sent still false)
                // may be retried even for a non-retriable call, since no request was written.
                sent = true;
                return call.call(client);
            } catch (TTransportException | IOException e) {
                // The broken transport is dropped before deciding, so whether this call retries or
                // throws, the next call opens a new connection.
                closeTransport();
                if (sent && !retriable) {
                    throw new IOException("Lost the connection to the thrift server " + factory.getHost(), e);
                }
                retryOrThrow(context, e);
            } catch (TIOError e) {
                throw toIOException(e);
            } catch (TIllegalArgument e) {
                throw new DoNotRetryIOException(e.getMessage(), e);
            } catch (TException e) {
                // the server failed outside HBase (e.g. an argument it can't take) or the client
                // could not write the request: the same request would fail again
                throw new DoNotRetryIOException(e.getMessage(), e);
            }
        }
    }

    /**
     * The server sends an error of its HBase as text: "the.exception.Class: message", then the
     * remote stack. An IOException class named there is made again through its (String)
     * constructor, so that e.g. a TableNotFoundException arrives as one; other errors become an
     * IOException with the server's text.
     */
    private static IOException toIOException(TIOError e) {
        // String.valueOf turns a null message into the text "null", so the matching below always
        // has a string to work on.
        String text = String.valueOf(e.getMessage());
        int lineEnd = text.indexOf('\n');
        // Only the first line is matched; the remote stack trace after it would stop the pattern's
        // greedy message group from matching the whole text.
        Matcher named = NAMED_ERROR.matcher(lineEnd < 0 ? text : text.substring(0, lineEnd));
        if (named.matches()) {
            try {
                // initialize is false, so the class's static initialisers do not run just to test
                // its type.
                Class<?> errorClass = Class.forName(named.group(1), false,
                        AliHBaseAPIProxyThriftImpl.class.getClassLoader());
                // Only IOException types are rebuilt. Example:
                // "org.apache.hadoop.hbase.TableNotFoundException: ns:t" becomes new
                // TableNotFoundException("ns:t") with the TIOError as its cause.
                if (IOException.class.isAssignableFrom(errorClass)) {
                    IOException error = (IOException) errorClass.getConstructor(String.class)
                            .newInstance(named.group(2));
                    error.initCause(e);
                    return error;
                }
            } catch (ReflectiveOperationException | LinkageError notKnownHere) {
                // a class the client doesn't have, or can't make from a message
            }
        }
        return new IOException(text, e);
    }

    /**
     * Throws when reconnecting is off, when maxRetries retries are used up or when the operation
     * timeout has passed; otherwise it sleeps and counts one retry.
     */
    private void retryOrThrow(RetryContext context, Exception e) throws IOException {
        long elapsed = System.currentTimeMillis() - context.getStartTime();
        if (!reconnects || context.getRetries() >= maxRetries || elapsed >= operationTimeout) {
            // The attempt count is retries plus one, as the first try is not a retry: with
            // maxRetries 15 the message reports 16 attempts.
            throw new IOException("Failed to reach the thrift server " + factory.getHost() + " after "
                    + (context.getRetries() + 1) + " attempts in " + elapsed + " ms", e);
        }
        LOG.debug("Thrift call failed, connecting again", e);
        try {
            // HBase's backoff grows with the retry number; with pause 5 and retry 2 its table
            // gives about 15 ms, plus a small jitter. The sleep is capped at the time left, which
            // is positive because elapsed was checked above.
            Thread.sleep(Math.min(ConnectionUtils.getPauseTime(pause, context.getRetries()),
                    operationTimeout - elapsed));
        } catch (InterruptedException ie) {
            // The interrupt flag is restored before the InterruptedIOException is thrown, so
            // callers further up still see the interrupt.
            Thread.currentThread().interrupt();
            throw (InterruptedIOException) new InterruptedIOException("Interrupted while retrying").initCause(e);
        }
        context.retried();
    }

    /**
     * Clears both fields even when there is no transport to close, so the next call always opens a
     * new pair.
     */
    private void closeTransport() {
        if (transport != null) {
            transport.close();
        }
        client = null;
        transport = null;
    }

    private ByteBuffer table() {
        // Wrapped anew for every request, so no ByteBuffer is shared between calls. For the
        // admin's proxy it gives null, and a data call on that proxy sends a null table.
        return tableNameBytes == null ? null : ByteBuffer.wrap(tableNameBytes);
    }

    private static TTableName tTableName(TableName tableName) {
        return ThriftUtilities.tableNameFromHBase(tableName);
    }

    private static DoNotRetryIOException notSupported(String what) {
        return new DoNotRetryIOException(what + " is not supported through the thrift server");
    }

    /* ============ capacity units ============ */

    /** Takes the capacity units of so many bytes (at least one) from the factory's limit. */
    private void acquireCU(long bytes) {
        // Rounds up to whole units, with at least one. Example: cuInBytes 1024 and 2500 bytes give
        // (2500+1023)/1024 = 3 units; 0 bytes give 1 unit. Large sizes are capped at
        // Integer.MAX_VALUE before the cast.
        factory.acquirePermitInCU((int) Math.min(Integer.MAX_VALUE, Math.max(1, (bytes + cuInBytes - 1) / cuInBytes)));
    }

    /**
     * Counts row, family, qualifier and value lengths only; timestamps, types and tags add
     * nothing. The scanner is advanced to its end.
     */
    private static long sizeOf(CellScanner cells) throws IOException {
        long size = 0;
        while (cells.advance()) {
            Cell cell = cells.current();
            size += cell.getRowLength() + cell.getFamilyLength() + cell.getQualifierLength()
                    + cell.getValueLength();
        }
        return size;
    }

    /**
     * Each mutation's row is counted once more on top of its cells. Example: a put with a 10-byte
     * row and one cell with a 2-byte family, a 3-byte qualifier and a 20-byte value costs 10 +
     * (10+2+3+20) = 45 bytes. Units are taken before the call is made, so a failed write has still
     * used them.
     */
    private void acquireWriteCU(List<? extends Mutation> mutations) throws IOException {
        long size = 0;
        for (Mutation mutation : mutations) {
            size += mutation.getRow().length + sizeOf(mutation.cellScanner());
        }
        acquireCU(size);
    }

    /**
     * Charged after the read from the cells received; an empty result still costs one unit through
     * acquireCU.
     */
    private void acquireReadCU(Result... results) throws IOException {
        long size = 0;
        for (Result result : results) {
            size += sizeOf(result.cellScanner());
        }
        acquireCU(size);
    }

    /* ============ tables ============ */

    @Override
    public boolean tableExists(TableName tableName) throws IOException {
        // Table-level calls take a TableName argument and do not use this proxy's own table.
        return call(c -> c.tableExists(tTableName(tableName)));
    }

    @Override
    public List<TableDescriptor> listTableDescriptors() throws IOException {
        // no pattern: every table but the system ones
        return ThriftUtilities.tableDescriptorsFromThrift(call(c -> c.getTableDescriptorsByPattern(null, false)));
    }

    @Override
    public TableName[] listTableNames() throws IOException {
        return ThriftUtilities.tableNamesArrayFromThrift(call(c -> c.getTableNamesByPattern(null, false)));
    }

    /**
     * For a missing table the server sends only its name, so the table is looked up when the call
     * fails, to throw TableNotFoundException as HBase does.
     */
    @Override
    public HTableDescriptor getDescriptor(TableName tableName) throws IOException {
        try {
            // The lambda's answer is converted only after call returns, outside the lock.
            return ThriftUtilities.hTableDescriptorFromThrift(call(c -> c.getTableDescriptor(tTableName(tableName))));
        } catch (IOException e) {
            // Argument errors (DoNotRetryIOException) are rethrown as they are. Other failures
            // cost a second round trip to tableExists, and if that call fails its own exception is
            // thrown instead.
            if (!(e instanceof DoNotRetryIOException) && !tableExists(tableName)) {
                throw (IOException) new TableNotFoundException(tableName).initCause(e);
            }
            throw e;
        }
    }

    @Override
    public TableName[] listTableNamesByNamespace(String namespace) throws IOException {
        return ThriftUtilities.tableNamesArrayFromThrift(call(c -> c.getTableNamesByNamespace(namespace)));
    }

    @Override
    public List<TableDescriptor> listTableDescriptorsByNamespace(byte[] namespace) throws IOException {
        // Namespace bytes are decoded as UTF-8 by Bytes.toString.
        return ThriftUtilities.tableDescriptorsFromThrift(
                call(c -> c.getTableDescriptorsByNamespace(Bytes.toString(namespace))));
    }

    @Override
    public void createTable(TableDescriptor tableDescriptor, byte[][] splitKeys) throws IOException {
        // Calls with no answer return null from the lambda to fit ThriftCall's result type.
        call(c -> {
            c.createTable(ThriftUtilities.tableDescriptorFromHBase(tableDescriptor),
                    ThriftUtilities.splitKeyFromHBase(splitKeys));
            return null;
        });
    }

    @Override
    public void deleteTable(TableName tableName) throws IOException {
        call(c -> {
            c.deleteTable(tTableName(tableName));
            return null;
        });
    }

    @Override
    public void truncateTable(TableName tableName, boolean preserveSplits) throws IOException {
        call(c -> {
            c.truncateTable(tTableName(tableName), preserveSplits);
            return null;
        });
    }

    @Override
    public void enableTable(TableName tableName) throws IOException {
        call(c -> {
            c.enableTable(tTableName(tableName));
            return null;
        });
    }

    @Override
    public void disableTable(TableName tableName) throws IOException {
        call(c -> {
            c.disableTable(tTableName(tableName));
            return null;
        });
    }

    @Override
    public boolean isTableEnabled(TableName tableName) throws IOException {
        return call(c -> c.isTableEnabled(tTableName(tableName)));
    }

    @Override
    public boolean isTableDisabled(TableName tableName) throws IOException {
        return call(c -> c.isTableDisabled(tTableName(tableName)));
    }

    @Override
    public boolean isTableAvailable(TableName tableName) throws IOException {
        return call(c -> c.isTableAvailable(tTableName(tableName)));
    }

    /* ============ families ============ */

    @Override
    public void addColumnFamily(TableName tableName, ColumnFamilyDescriptor family) throws IOException {
        call(c -> {
            c.addColumnFamily(tTableName(tableName), ThriftUtilities.columnFamilyDescriptorFromHBase(family));
            return null;
        });
    }

    @Override
    public void deleteColumnFamily(TableName tableName, byte[] family) throws IOException {
        call(c -> {
            c.deleteColumnFamily(tTableName(tableName), ByteBuffer.wrap(family));
            return null;
        });
    }

    @Override
    public void modifyColumnFamily(TableName tableName, ColumnFamilyDescriptor family) throws IOException {
        call(c -> {
            c.modifyColumnFamily(tTableName(tableName), ThriftUtilities.columnFamilyDescriptorFromHBase(family));
            return null;
        });
    }

    @Override
    public void modifyTable(TableDescriptor tableDesc) throws IOException {
        call(c -> {
            c.modifyTable(ThriftUtilities.tableDescriptorFromHBase(tableDesc));
            return null;
        });
    }

    /* ============ namespaces ============ */

    @Override
    public void deleteNamespace(String namespace) throws IOException {
        call(c -> {
            c.deleteNamespace(namespace);
            return null;
        });
    }

    @Override
    public NamespaceDescriptor getNamespaceDescriptor(String namespace)
            throws NamespaceNotFoundException, IOException {
        return ThriftUtilities.namespaceDescriptorFromThrift(call(c -> c.getNamespaceDescriptor(namespace)));
    }

    @Override
    public NamespaceDescriptor[] listNamespaceDescriptors() throws IOException {
        return ThriftUtilities.namespaceDescriptorsFromThrift(call(c -> c.listNamespaceDescriptors()));
    }

    @Override
    public void createNamespace(NamespaceDescriptor descriptor) throws IOException {
        call(c -> {
            c.createNamespace(ThriftUtilities.namespaceDescriptorFromHBase(descriptor));
            return null;
        });
    }

    /* ============ regions ============ */

    @Override
    public void flushRegion(String regionName) {
        // Region and table maintenance commands throw an unchecked UnsupportedOperationException,
        // unlike the index commands below, which throw a DoNotRetryIOException.
        throw new UnsupportedOperationException("flushRegion is not supported through the thrift server");
    }

    @Override
    public void compactRegion(String regionName) {
        throw new UnsupportedOperationException("compactRegion is not supported through the thrift server");
    }

    @Override
    public void majorCompactRegion(String regionName) {
        throw new UnsupportedOperationException("majorCompactRegion is not supported through the thrift server");
    }

    @Override
    public void flushTable(TableName tableName) {
        throw new UnsupportedOperationException("flushTable is not supported through the thrift server");
    }

    @Override
    public void compactTable(TableName tableName) {
        throw new UnsupportedOperationException("compactTable is not supported through the thrift server");
    }

    @Override
    public void majorCompactTable(TableName tableName) {
        throw new UnsupportedOperationException("majorCompactTable is not supported through the thrift server");
    }

    @Override
    public void split(String tableNameOrRegionName, byte[] splitPoint) {
        throw new UnsupportedOperationException("split is not supported through the thrift server");
    }

    @Override
    public void mergeRegions(String encodedNameOfRegionA, String encodedNameOfRegionB,
                             String targetRegionIdentifier) {
        throw new UnsupportedOperationException("mergeRegions is not supported through the thrift server");
    }

    private static HRegionLocation toHRegionLocation(THRegionLocation location) {
        THRegionInfo info = location.getRegionInfo();
        // A null key becomes HBase's empty array, which marks the table's first start key or last
        // end key.
        byte[] startKey = info.getStartKey() == null ? HConstants.EMPTY_START_ROW : info.getStartKey();
        byte[] endKey = info.getEndKey() == null ? HConstants.EMPTY_END_ROW : info.getEndKey();
        HRegionInfo regionInfo = new HRegionInfo(TableName.valueOf(info.getTableName()), startKey, endKey,
                info.isSplit(), info.getRegionId(), info.getReplicaId());
        // The offline flag has no constructor parameter, so it is set after construction.
        regionInfo.setOffline(info.isOffline());
        TServerName server = location.getServerName();
        return new HRegionLocation(regionInfo,
                ServerName.valueOf(server.getHostName(), server.getPort(), server.getStartCode()));
    }

    @Override
    public HRegionLocation getRegionLocation(byte[] row) throws IOException {
        // The false argument asks the server not to reload the location.
        return toHRegionLocation(call(c -> c.getRegionLocation(table(), ByteBuffer.wrap(row), false)));
    }

    @Override
    public List<HRegionLocation> getAllRegionLocations() throws IOException {
        List<HRegionLocation> locations = new ArrayList<>();
        for (THRegionLocation location : call(c -> c.getAllRegionLocations(table()))) {
            locations.add(toHRegionLocation(location));
        }
        return locations;
    }

    @Override
    public Pair<byte[][], byte[][]> getStartEndKeys() throws IOException {
        // Keys keep the order in which the server listed the regions; index i of both arrays
        // belongs to the same region.
        List<HRegionLocation> locations = getAllRegionLocations();
        byte[][] startKeys = new byte[locations.size()][];
        byte[][] endKeys = new byte[locations.size()][];
        for (int i = 0; i < locations.size(); i++) {
            startKeys[i] = locations.get(i).getRegionInfo().getStartKey();
            endKeys[i] = locations.get(i).getRegionInfo().getEndKey();
        }
        return new Pair<>(startKeys, endKeys);
    }

    /* ============ data ============ */

    /**
     * The server answers an existence-only get with an empty result, so such a get is sent as a
     * plain one and {@link #toResult} turns its row into the answer. TGet has no field for a time
     * range per column family: such a get is refused.
     */
    private static TGet toTGet(Get get) throws IOException {
        // Refused before anything is sent, so no call is made and no units are taken.
        if (!get.getColumnFamilyTimeRange().isEmpty()) {
            throw notSupported("A get with a time range per column family");
        }
        TGet tGet = ThriftUtilities.getFromHBase(get);
        // Cleared after conversion so the server returns the row itself; toResult then derives the
        // existence answer from it.
        tGet.unsetExistence_only();
        return tGet;
    }

    private static List<TGet> toTGets(List<Get> gets) throws IOException {
        List<TGet> tGets = new ArrayList<>(gets.size());
        for (Get get : gets) {
            tGets.add(toTGet(get));
        }
        return tGets;
    }

    private static Result toResult(Get get, TResult tResult) {
        Result result = ThriftUtilities.resultFromThrift(tResult);
        if (get.isCheckExistenceOnly()) {
            // An existence-only get gets a result with no cells: exists is true when the server's
            // row had any cell, and stale is false.
            return Result.create((Cell[]) null, !result.isEmpty(), false);
        }
        return result;
    }

    @Override
    public boolean exists(Get get) throws IOException {
        TGet tGet = toTGet(get);
        // The answer is only a flag and has no size, so one unit is charged up front; the list
        // form below is also charged one unit in total.
        acquireCU(0);
        return call(c -> c.exists(table(), tGet));
    }

    @Override
    public boolean[] exists(List<Get> gets) throws IOException {
        List<TGet> tGets = toTGets(gets);
        acquireCU(0);
        List<Boolean> exists = call(c -> c.existsAll(table(), tGets));
        boolean[] result = new boolean[exists.size()];
        for (int i = 0; i < result.length; i++) {
            // Unboxing fails on a null element, so the server's list must hold no nulls.
            result[i] = exists.get(i);
        }
        return result;
    }

    @Override
    public Result get(Get get) throws IOException {
        TGet tGet = toTGet(get);
        Result result = toResult(get, call(c -> c.get(table(), tGet)));
        acquireReadCU(result);
        return result;
    }

    @Override
    public Result[] get(List<Get> gets) throws IOException {
        List<TGet> tGets = toTGets(gets);
        List<TResult> tResults = call(c -> c.getMultiple(table(), tGets));
        Result[] results = new Result[tResults.size()];
        // Results are paired with gets by position, so the server's list must follow the order of
        // the gets it was sent.
        for (int i = 0; i < results.length; i++) {
            results[i] = toResult(gets.get(i), tResults.get(i));
        }
        acquireReadCU(results);
        return results;
    }

    /**
     * Sends the actions in groups, one call a group: gets, puts, deletes, then each append and
     * each increment on its own. Slot i of results gets the outcome of action i: a Result (empty
     * for a put or delete) or the error of its group. When any failed, a
     * RetriesExhaustedWithDetailsException lists them after all slots are filled.
     */
    @Override
    public void batch(List<? extends Row> actions, Object[] results) throws IOException {
        // Each group keeps its actions beside their indexes in the original list, so outcomes can
        // be put back in the caller's order.
        List<Get> gets = new ArrayList<>();
        List<Integer> getIndexes = new ArrayList<>();
        List<Put> puts = new ArrayList<>();
        List<Integer> putIndexes = new ArrayList<>();
        List<Delete> deletes = new ArrayList<>();
        List<Integer> deleteIndexes = new ArrayList<>();
        for (int i = 0; i < actions.size(); i++) {
            Row action = actions.get(i);
            if (action instanceof Get) {
                gets.add((Get) action);
                getIndexes.add(i);
            } else if (action instanceof Put) {
                puts.add((Put) action);
                putIndexes.add(i);
            } else if (action instanceof Delete) {
                deletes.add((Delete) action);
                deleteIndexes.add(i);
            } else if (!(action instanceof Append) && !(action instanceof Increment)) {
                throw new UnsupportedOperationException("Unsupported type "
                        + action.getClass().getName() + " in batch operation.");
            }
        }
        // Outcomes are collected apart from results, because results may be null and the exception
        // is built from outcomes alone.
        Object[] outcomes = new Object[actions.size()];
        if (!gets.isEmpty()) {
            try {
                // One failed group call gives every action in that group the same exception.
                fill(outcomes, getIndexes, get(gets));
            } catch (IOException e) {
                fill(outcomes, getIndexes, e);
            }
        }
        if (!puts.isEmpty()) {
            try {
                put(puts);
                // A put or delete returns nothing, so each of its slots gets an empty Result.
                fill(outcomes, putIndexes, emptyResults(puts.size()));
            } catch (IOException e) {
                fill(outcomes, putIndexes, e);
            }
        }
        if (!deletes.isEmpty()) {
            try {
                delete(deletes);
                fill(outcomes, deleteIndexes, emptyResults(deletes.size()));
            } catch (IOException e) {
                fill(outcomes, deleteIndexes, e);
            }
        }
        // Runs in the actions' order, after the gets, puts and deletes, so an append or increment
        // sees the writes of those groups when they succeed.
        for (int i = 0; i < actions.size(); i++) {
            Row action = actions.get(i);
            try {
                if (action instanceof Append) {
                    outcomes[i] = append((Append) action);
                } else if (action instanceof Increment) {
                    outcomes[i] = increment((Increment) action);
                }
            } catch (IOException e) {
                outcomes[i] = e;
            }
        }
        BatchExceptions batchExceptions = new BatchExceptions();
        for (int i = 0; i < outcomes.length; i++) {
            // When results is given it must have at least actions.size() slots; failed slots hold
            // the exception itself.
            if (results != null) {
                results[i] = outcomes[i];
            }
            if (outcomes[i] instanceof Throwable) {
                // Each failure is recorded with the action it belongs to.
                batchExceptions.add((Throwable) outcomes[i], actions.get(i), null);
            }
        }
        if (batchExceptions.hasErrors()) {
            throw batchExceptions.makeException();
        }
    }

    /**
     * values must have one entry for each index, in the same order as the indexes.
     */
    private static void fill(Object[] outcomes, List<Integer> indexes, Object[] values) {
        for (int i = 0; i < indexes.size(); i++) {
            outcomes[indexes.get(i)] = values[i];
        }
    }

    private static void fill(Object[] outcomes, List<Integer> indexes, Throwable error) {
        for (int index : indexes) {
            outcomes[index] = error;
        }
    }

    /**
     * A fresh Result for each slot, so no slot shares an instance with another.
     */
    private static Result[] emptyResults(int count) {
        Result[] results = new Result[count];
        for (int i = 0; i < count; i++) {
            results[i] = new Result();
        }
        return results;
    }

    /**
     * TScan has no field for the row bounds' inclusiveness, per-family limits or raw: an exclusive
     * start row or an inclusive stop row of a forward scan is sent as the next row key (the row
     * with a 0x00 byte added), the rest is refused.
     */
    private static TScan toTScan(Scan scan) throws IOException {
        // An empty start or stop row means the table's edge, where inclusiveness changes nothing,
        // so those cases are left as they are.
        boolean exclusiveStart = !scan.includeStartRow() && scan.getStartRow().length > 0;
        boolean inclusiveStop = scan.includeStopRow() && scan.getStopRow().length > 0;
        // Adding a 0x00 byte gives the next key in forward order only, so a reversed scan with
        // such bounds is refused.
        if (scan.isReversed() && (exclusiveStart || inclusiveStop)) {
            throw notSupported("A reversed scan with an exclusive start row or an inclusive stop row");
        }
        // getMaxResultsPerColumnFamily is -1 when unset, so the test is ">= 0".
        if (scan.getMaxResultsPerColumnFamily() >= 0 || scan.getRowOffsetPerColumnFamily() > 0 || scan.isRaw()) {
            throw notSupported("A raw scan or one with max results or row offset per column family");
        }
        // Example: an exclusive start "r1" is sent as "r1" plus 0x00, the smallest key after "r1".
        // An inclusive stop "r9" is sent as "r9" plus 0x00, so "r9" falls below the now exclusive
        // stop.
        return ThriftUtilities.scanFromHBase(scan)
                .setStartRow(exclusiveStart ? Bytes.add(scan.getStartRow(), new byte[1]) : scan.getStartRow())
                .setStopRow(inclusiveStop ? Bytes.add(scan.getStopRow(), new byte[1]) : scan.getStopRow());
    }

    /**
     * Reads through a scanner that the server keeps, caching rows at a time (the scan's caching, or
     * alihbase.client.scanner.caching, at most 1000). The server applies the scan's limit.
     */
    private class Scanner implements ResultScanner {
        /**
         * The server's handle for this scan, valid until closeScanner or until the server drops
         * it.
         */
        private final int scannerId;
        private final int caching;
        private final Queue<Result> cache = new ArrayDeque<>();
        private boolean exhausted = false;
        /**
         * Once set, next() no longer fetches and only drains what is cached, then returns null,
         * the ResultScanner sign of the end.
         */
        private boolean closed = false;

        Scanner(Scan scan) throws IOException {
            this.caching = scan.getCaching() > 0 ? scan.getCaching() : defaultScannerCaching;
            TScan tScan = toTScan(scan);
            // Written into the TScan so the server's first batch uses the same size as later
            // fetches.
            tScan.setCaching(caching);
            this.scannerId = call(c -> c.openScanner(table(), tScan));
        }

        @Override
        public Result next() throws IOException {
            // A fetch happens only when the cache is empty, so each call to the server brings up
            // to caching rows.
            if (cache.isEmpty() && !exhausted && !closed) {
                // Not retriable: a fetch that may have reached the server and moved its scanner on
                // is not sent again, which would lose or repeat rows.
                List<TResult> rows = call(c -> c.getScannerRows(scannerId, caching), false);
                // An empty batch marks the end; the server-side scanner is closed at once instead
                // of waiting for close().
                if (rows.isEmpty()) {
                    exhausted = true;
                    close();
                } else {
                    Result[] results = ThriftUtilities.resultsFromThrift(rows);
                    cache.addAll(Arrays.asList(results));
                    // Units are charged per fetched batch, by the rows received.
                    acquireReadCU(results);
                }
            }
            return cache.poll();
        }

        @Override
        public void close() {
            if (closed) {
                return;
            }
            // Set before the call so that a close which fails is not attempted again by a later
            // close().
            closed = true;
            try {
                call(c -> {
                    c.closeScanner(scannerId);
                    return null;
                });
            } catch (IOException e) {
                // the server drops idle scanners by itself
                LOG.debug("Failed to close scanner " + scannerId, e);
            }
        }

        /** The server keeps the scanner alive while it is read; there is no lease to renew. */
        @Override
        public boolean renewLease() {
            return false;
        }

        @Override
        public ScanMetrics getScanMetrics() {
            // A new, empty ScanMetrics each time; no counts are collected over the thrift path.
            return new ScanMetrics();
        }
    }

    @Override
    public ResultScanner getScanner(Scan scan) throws IOException {
        return new Scanner(scan);
    }

    @Override
    public void put(Put put) throws IOException {
        // Units are taken before the write is sent, using the same sizing as acquireWriteCU.
        acquireWriteCU(Arrays.asList(put));
        call(c -> {
            c.put(table(), ThriftUtilities.putFromHBase(put));
            return null;
        });
    }

    @Override
    public void put(List<Put> puts) throws IOException {
        acquireWriteCU(puts);
        call(c -> {
            c.putMultiple(table(), ThriftUtilities.putsFromHBase(puts));
            return null;
        });
    }

    @Override
    public void delete(Delete delete) throws IOException {
        acquireWriteCU(Arrays.asList(delete));
        call(c -> {
            c.deleteSingle(table(), ThriftUtilities.deleteFromHBase(delete));
            return null;
        });
    }

    @Override
    public void delete(List<Delete> deletes) throws IOException {
        acquireWriteCU(deletes);
        // The server returns the deletes it did not apply; only their number is reported, not
        // which they were.
        List<TDelete> failed = call(c -> c.deleteMultiple(table(), ThriftUtilities.deletesFromHBase(deletes)));
        if (!failed.isEmpty()) {
            throw new IOException(failed.size() + " of " + deletes.size() + " deletes were not applied");
        }
    }

    /**
     * The thrift service checks a value for equality with checkAndPut/checkAndDelete, where a null
     * value means "no such cell", and with any operator through checkAndMutate, which needs a value.
     */
    private class CheckAndMutateBuilderImpl implements Table.CheckAndMutateBuilder {
        private final byte[] row;
        private final byte[] family;
        /**
         * Empty until qualifier() is called, and null is turned into empty, so an empty qualifier
         * is sent instead of null.
         */
        private byte[] qualifier = HConstants.EMPTY_BYTE_ARRAY;
        private CompareOperator op;
        private byte[] value;

        CheckAndMutateBuilderImpl(byte[] row, byte[] family) {
            this.row = row;
            this.family = family;
        }

        @Override
        public Table.CheckAndMutateBuilder qualifier(byte[] qualifier) {
            this.qualifier = qualifier == null ? HConstants.EMPTY_BYTE_ARRAY : qualifier;
            return this;
        }

        @Override
        public Table.CheckAndMutateBuilder timeRange(TimeRange timeRange) {
            throw new UnsupportedOperationException("timeRange is not supported through the thrift server");
        }

        @Override
        public Table.CheckAndMutateBuilder ifNotExists() {
            // Equality with a null value goes to checkAndPut/checkAndDelete, where null means the
            // cell must be missing.
            this.op = CompareOperator.EQUAL;
            this.value = null;
            return this;
        }

        @Override
        public Table.CheckAndMutateBuilder ifMatches(CompareOperator compareOp, byte[] value) {
            this.op = compareOp;
            this.value = value;
            return this;
        }

        /**
         * Called first by every then-method, so a missing condition fails before any units are
         * taken or any call is made.
         */
        private void preCheck() {
            if (op == null) {
                throw new IllegalStateException(
                        "condition is null. You need to specify the condition by calling ifNotExists/ifEquals/ifMatches before executing the request");
            }
        }

        private boolean byEquality() {
            return op == CompareOperator.EQUAL;
        }

        @Override
        public boolean thenPut(Put put) throws IOException {
            preCheck();
            // Any operator other than EQUAL is sent through thenMutate as a one-mutation
            // RowMutations. Example: ifMatches(GREATER, v).thenPut(p) becomes checkAndMutate with
            // GREATER and v.
            if (!byEquality()) {
                return thenMutate(rowMutations(put));
            }
            acquireWriteCU(Arrays.asList(put));
            return call(c -> c.checkAndPut(table(), ByteBuffer.wrap(row), ByteBuffer.wrap(family),
                    wrap(qualifier), wrap(value), ThriftUtilities.putFromHBase(put)));
        }

        @Override
        public boolean thenDelete(Delete delete) throws IOException {
            preCheck();
            if (!byEquality()) {
                return thenMutate(rowMutations(delete));
            }
            acquireWriteCU(Arrays.asList(delete));
            return call(c -> c.checkAndDelete(table(), ByteBuffer.wrap(row), ByteBuffer.wrap(family),
                    wrap(qualifier), wrap(value), ThriftUtilities.deleteFromHBase(delete)));
        }

        @Override
        public boolean thenMutate(RowMutations rowMutations) throws IOException {
            preCheck();
            // checkAndMutate needs a value, so a null value with a non-EQUAL operator is refused
            // here.
            if (value == null) {
                throw notSupported("A check for a missing cell before mutating a row");
            }
            acquireWriteCU(rowMutations.getMutations());
            return call(c -> c.checkAndMutate(table(), ByteBuffer.wrap(row), ByteBuffer.wrap(family),
                    wrap(qualifier), ThriftUtilities.compareOpFromHBase(op), ByteBuffer.wrap(value),
                    ThriftUtilities.rowMutationsFromHBase(rowMutations)));
        }

        /**
         * Only thenPut and thenDelete call this, so a mutation that is not a Put is a Delete.
         * RowMutations.add may throw an IOException.
         */
        private RowMutations rowMutations(Mutation mutation) throws IOException {
            RowMutations rowMutations = new RowMutations(mutation.getRow());
            if (mutation instanceof Put) {
                rowMutations.add((Put) mutation);
            } else {
                rowMutations.add((Delete) mutation);
            }
            return rowMutations;
        }
    }

    /** Null, as for a missing value, stays null. */
    private static ByteBuffer wrap(byte[] bytes) {
        return bytes == null ? null : ByteBuffer.wrap(bytes);
    }

    @Override
    public Table.CheckAndMutateBuilder checkAndMutate(byte[] row, byte[] family) {
        return new CheckAndMutateBuilderImpl(row, family);
    }

    @Override
    public boolean checkAndPut(byte[] row, byte[] family, byte[] qualifier, CompareOperator compareOp,
                               byte[] value, Put put) throws IOException {
        // An EQUAL operator takes the checkAndPut route, where a null value asks that the cell be
        // missing.
        return checkAndMutate(row, family).qualifier(qualifier).ifMatches(compareOp, value).thenPut(put);
    }

    @Override
    public boolean checkAndDelete(byte[] row, byte[] family, byte[] qualifier, CompareOperator compareOp,
                                  byte[] value, Delete delete) throws IOException {
        // As checkAndPut, but ends in thenDelete, so the same operator rules apply.
        return checkAndMutate(row, family).qualifier(qualifier).ifMatches(compareOp, value).thenDelete(delete);
    }

    /** One atomic call, as in HBase. */
    @Override
    public void mutateRow(RowMutations rm) throws IOException {
        // The whole RowMutations is sized and charged before the single call.
        acquireWriteCU(rm.getMutations());
        call(c -> {
            c.mutateRow(table(), ThriftUtilities.rowMutationsFromHBase(rm));
            return null;
        });
    }

    @Override
    public Result append(Append append) throws IOException {
        // Units are charged on the append sent; the result returned by the server is not charged.
        acquireWriteCU(Arrays.asList(append));
        TAppend tAppend = ThriftUtilities.appendFromHBase(append);
        return ThriftUtilities.resultFromThrift(call(c -> c.append(table(), tAppend)));
    }

    @Override
    public Result increment(Increment increment) throws IOException {
        // As append: charged by the increment's own cells, not by the result.
        acquireWriteCU(Arrays.asList(increment));
        TIncrement tIncrement = ThriftUtilities.incrementFromHBase(increment);
        return ThriftUtilities.resultFromThrift(call(c -> c.increment(table(), tIncrement)));
    }

    /* ============ external indexes, coprocessors, indexes, search clusters ============ */

    @Override
    public void addExternalIndex(ExternalIndexConfig indexConfig, List<ExternalIndexField> indexFields)
            throws IOException {
        // External index commands throw a checked DoNotRetryIOException, so HBase-style retry
        // logic gives up on them at once.
        throw notSupported("addExternalIndex");
    }

    @Override
    public void alterExternalIndex(ExternalIndexConfig indexConfig) throws IOException {
        throw notSupported("alterExternalIndex");
    }

    @Override
    public void removeExternalIndex(List<String> indexNames) throws IOException {
        throw notSupported("removeExternalIndex");
    }

    @Override
    public void buildExternalIndex() throws IOException {
        throw notSupported("buildExternalIndex");
    }

    @Override
    public void cancelBuildExternalIndex() throws IOException {
        throw notSupported("cancelBuildExternalIndex");
    }

    @Override
    public CoprocessorRpcChannel coprocessorService(byte[] row) {
        // All coprocessor entry points throw unchecked UnsupportedOperationException.
        throw new UnsupportedOperationException("coprocessorService is not supported through the thrift server");
    }

    @Override
    public <T extends Service, R> Map<byte[], R> coprocessorService(Class<T> service, byte[] startKey,
            byte[] endKey, Batch.Call<T, R> callable) throws ServiceException, Throwable {
        throw new UnsupportedOperationException("coprocessorService is not supported through the thrift server");
    }

    @Override
    public <T extends Service, R> void coprocessorService(Class<T> service, byte[] startKey, byte[] endKey,
            Batch.Call<T, R> callable, Batch.Callback<R> callback) throws ServiceException, Throwable {
        throw new UnsupportedOperationException("coprocessorService is not supported through the thrift server");
    }

    @Override
    public synchronized void close() throws IOException {
        // Synchronized, so a running call finishes first. A later call on this proxy opens a new
        // client through the factory, because call() reopens whenever client is null.
        closeTransport();
    }

    @Override
    public List<AliHBaseIndexDescriptor> describeIndex(TableName tableName) throws IOException {
        // Secondary index commands are refused with the same checked exception as the external
        // index ones.
        throw notSupported("describeIndex");
    }

    @Override
    public void createIndex(AliHBaseIndexDescriptor desc) throws IOException {
        throw notSupported("createIndex");
    }

    @Override
    public void createIndex(AliHBaseIndexDescriptor desc, byte[][] splitKeys) throws IOException {
        throw notSupported("createIndex");
    }

    @Override
    public void createIndex(AliHBaseIndexDescriptor desc, byte[] startKey, byte[] endKey, int numRegions)
            throws IOException {
        throw notSupported("createIndex");
    }

    @Override
    public void deleteIndex(String indexName, TableName tableName) throws IOException {
        throw notSupported("deleteIndex");
    }

    @Override
    public void offlineIndex(String indexName, TableName tableName) throws IOException {
        throw notSupported("offlineIndex");
    }

    @Override
    public void registerBDSCluster(String clusterName, String zk, String dir, String user, String password)
            throws IOException {
        // Search cluster registration has no thrift call; every register and unregister form is
        // refused before anything is sent.
        throw notSupported("registerBDSCluster");
    }

    @Override
    public void registerSolrCluster(String clusterName, String zk) throws IOException {
        throw notSupported("registerSolrCluster");
    }

    @Override
    public void registerESCluster(String clusterName, String nodes, String token, String serverTimeout)
            throws IOException {
        throw notSupported("registerESCluster");
    }

    @Override
    public void unregisterSolrCluster(boolean keepData) throws IOException {
        throw notSupported("unregisterSolrCluster");
    }

    @Override
    public void unregisterESCluster(boolean keepData) throws IOException {
        throw notSupported("unregisterESCluster");
    }

    @Override
    public void unregisterBDSCluster(boolean keepData) throws IOException {
        throw notSupported("unregisterBDSCluster");
    }

    @Override
    public void alterExternalIndex(String dataTableName) throws IOException {
        // This overload, which takes a table name, is refused in the same way as the
        // ExternalIndexConfig form above.
        throw notSupported("alterExternalIndex");
    }

    @Override
    public String describeExternalIndex() throws IOException {
        // Nothing is sent, so no string is returned.
        throw notSupported("describeExternalIndex");
    }
}
