/*
 * Wraps an HTable behind the Table interface and, on each call that goes through getCurrentTable,
 * compares the connection's switch count with the one it last saw; after a switch it may build a
 * new table, copy the caller's saved timeouts onto it, close the old one and drop the standby
 * table. Single and listed gets and exists calls go through read, which hands the connection's
 * DualExecutor one callable per cluster. Most other operations go straight to the current table.
 * Timeout setters write to the current table and record the value, so replacement and standby
 * tables receive it too.
 */
package org.apache.hadoop.hbase.client;

import com.alibaba.hbase.client.AliHBaseConstants.ClusterType;
import com.alibaba.hbase.haclient.dualservice.DualExecutor;
import com.google.protobuf.Descriptors;
import com.google.protobuf.Message;
import com.google.protobuf.Service;
import com.google.protobuf.ServiceException;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.CompareOperator;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.coprocessor.Batch;
import org.apache.hadoop.hbase.filter.CompareFilter;
import org.apache.hadoop.hbase.ipc.CoprocessorRpcChannel;

/**
 * Table of a multi-cluster connection: forwards every call to a table of the active cluster and
 * replaces that table when the connection has switched clusters (an HBASE table is built on the
 * multi-cluster connection itself and follows it, so it is kept when both the old and the new
 * cluster are HBASE). With the connection's dual service, gets and exists of dual tables are run
 * on the active and the standby cluster by the DualExecutor.
 */
public class AliHBaseMultiTable implements Table {
    private static final Log LOG = LogFactory.getLog(AliHBaseMultiTable.class);

    private final TableName tableName;
    private final AliHBaseMultiClusterConnection connection;
    /**
     * Volatile because getters such as getConfiguration and getRpcTimeout read it without the
     * lock, while getCurrentTable and close change or close it under the lock of this object.
     */
    private volatile HTable currentTable;
    /**
     * Built lazily by getStandbyTable; null until then, after every observed switch and after
     * close.
     */
    private volatile HTable standbyTable = null;
    /**
     * The cluster type read from the configuration at the last switch check; it decides whether
     * the table must be rebuilt at the next switch.
     */
    private ClusterType currentType;
    /**
     * The connection's switch count at which currentTable was last brought up to date; a larger
     * count on the connection means it has switched since.
     */
    private long switchCount;
    /**
     * Each caller timeout is null until the matching setter runs, and applyTimeouts leaves a
     * table's own value wherever it is still null.
     */
    private Integer callerRpcTimeout = null;
    private Integer callerReadRpcTimeout = null;
    private Integer callerWriteRpcTimeout = null;
    private Integer callerOperationTimeout = null;

    public AliHBaseMultiTable(TableName tableName, AliHBaseMultiClusterConnection connection,
        HTable htable) {
        this.tableName = tableName;
        this.connection = connection;
        this.currentTable = htable;
        // The configuration must hold the name of a ClusterType constant under hbase.cluster.type;
        // Enum.valueOf throws for a null or unknown name.
        this.currentType = ClusterType.valueOf(connection.getConfiguration().get("hbase.cluster.type"));
        // Taking the count now makes the given htable count as current; only switches after
        // construction cause a replacement.
        this.switchCount = connection.getSwitchCount();
    }

    /**
     * The table of the active cluster, replaced first if the connection switched since the last
     * call.
     */
    private synchronized HTable getCurrentTable() throws IOException {
        if (switchCount < connection.getSwitchCount()) {
            // switchCount is written only at the end of this block, so when the new table cannot
            // be had and the exception below is thrown, the old state stays and the next call
            // tries the switch again.
            long count = connection.getSwitchCount();
            ClusterType clusterType =
                ClusterType.valueOf(connection.getConfiguration().get("hbase.cluster.type"));
            // Only an HBASE to HBASE switch keeps the table, since such a table follows the
            // connection; if either the old or the new type is not HBASE, a new table is fetched
            // for the active cluster.
            if (currentType != ClusterType.HBASE || clusterType != ClusterType.HBASE) {
                HTable newTable = connection.getHTable(tableName);
                if (newTable == null) {
                    throw new IOException("No table " + tableName + " on the active cluster");
                }
                // Timeouts go on before the table is stored, so code reading the volatile field
                // never gets it with only its default timeouts.
                applyTimeouts(newTable);
                // The new table is published before the old one is closed, so currentTable never
                // refers to a closed table.
                HTable lastTable = currentTable;
                currentTable = newTable;
                closeQuietly(lastTable);
            }
            // The standby table was paired with the clusters before the switch; clearing it makes
            // the next dual read ask the connection again.
            closeQuietly(standbyTable);
            standbyTable = null;
            // Type and count are updated even when the table was kept, so the same switch is not
            // handled twice.
            currentType = clusterType;
            switchCount = count;
        }
        return currentTable;
    }

    /**
     * The table of the standby cluster, or null when there is none.
     */
    private synchronized HTable getStandbyTable() throws IOException {
        // Called first so a pending switch drops the old standby table before it could be
        // returned; the lock is reentrant, so the nested synchronized call does not block.
        getCurrentTable();
        if (standbyTable == null) {
            // When the connection has no standby table this stays null (applyTimeouts ignores
            // null), and every later dual read asks the connection again.
            standbyTable = connection.getHTableWithStandbyConnection(tableName);
            applyTimeouts(standbyTable);
        }
        return standbyTable;
    }

    /**
     * Only timeouts the caller has set are copied; the others keep whatever the table already had.
     */
    private synchronized void applyTimeouts(HTable table) {
        if (table == null) {
            return;
        }
        if (callerRpcTimeout != null) {
            table.setRpcTimeout(callerRpcTimeout);
        }
        if (callerReadRpcTimeout != null) {
            table.setReadRpcTimeout(callerReadRpcTimeout);
        }
        if (callerWriteRpcTimeout != null) {
            table.setWriteRpcTimeout(callerWriteRpcTimeout);
        }
        if (callerOperationTimeout != null) {
            table.setOperationTimeout(callerOperationTimeout);
        }
    }

    private static void closeQuietly(Table table) {
        if (table != null) {
            try {
                table.close();
            } catch (IOException e) {
                // The exception is joined into the message text rather than passed as a throwable,
                // so no stack trace is logged and the close failure is not rethrown.
                LOG.warn("last table close failed" + e);
            }
        }
    }

    /**
     * Runs a read through the dual service when it is on for this table and a standby exists.
     */
    private <T> T read(byte[] row, final ReadCall<T> call) throws IOException {
        // The active table is fetched before the executor is consulted, so a pending switch is
        // handled before either path runs.
        final HTable active = getCurrentTable();
        DualExecutor dualExecutor = connection.getDualExecutor();
        // Without a dual executor, or for a table it does not treat as dual, the read runs once on
        // the active table only.
        if (dualExecutor == null || !dualExecutor.isDualTable(tableName)) {
            return call.call(active);
        }
        final HTable standby = getStandbyTable();
        // The executor gets the row and both callables; when there is no standby table its second
        // callable is null.
        return dualExecutor.execute(tableName, row, new Callable<T>() {
            @Override
            public T call() throws Exception {
                return call.call(active);
            }
        }, standby == null ? null : new Callable<T>() {
            @Override
            public T call() throws Exception {
                return call.call(standby);
            }
        });
    }

    /**
     * Lets each read method describe its call once and have it run on either the active or the
     * standby table.
     */
    private interface ReadCall<T> {
        T call(Table table) throws IOException;
    }

    /**
     * The row handed to the executor for a list read: the first get's row, e.g. gets for r1 and r2
     * give r1, and an empty list gives an empty array instead of null.
     */
    private static byte[] firstRow(List<Get> gets) {
        return gets.isEmpty() ? new byte[0] : gets.get(0).getRow();
    }

    @Override
    public TableName getName() {
        return tableName;
    }

    @Override
    public Configuration getConfiguration() {
        // Reads the field without a switch check, so it reflects the table as of the last call
        // that went through getCurrentTable.
        return currentTable.getConfiguration();
    }

    @Override
    @Deprecated
    public HTableDescriptor getTableDescriptor() throws IOException {
        return getCurrentTable().getTableDescriptor();
    }

    @Override
    public TableDescriptor getDescriptor() throws IOException {
        return getCurrentTable().getDescriptor();
    }

    @Override
    public boolean exists(final Get get) throws IOException {
        return read(get.getRow(), new ReadCall<Boolean>() {
            @Override
            public Boolean call(Table table) throws IOException {
                return table.exists(get);
            }
        });
    }

    @Override
    public boolean[] exists(final List<Get> gets) throws IOException {
        return read(firstRow(gets), new ReadCall<boolean[]>() {
            @Override
            public boolean[] call(Table table) throws IOException {
                return table.exists(gets);
            }
        });
    }

    @Override
    public boolean[] existsAll(List<Get> gets) throws IOException {
        // Same as exists on the list, so it takes the same dual-read path.
        return exists(gets);
    }

    @Override
    public Result get(final Get get) throws IOException {
        return read(get.getRow(), new ReadCall<Result>() {
            @Override
            public Result call(Table table) throws IOException {
                return table.get(get);
            }
        });
    }

    @Override
    public Result[] get(final List<Get> gets) throws IOException {
        return read(firstRow(gets), new ReadCall<Result[]>() {
            @Override
            public Result[] call(Table table) throws IOException {
                return table.get(gets);
            }
        });
    }

    @Override
    public void batch(List<? extends Row> actions, Object[] results)
        throws IOException, InterruptedException {
        // Batches, writes and scans go to the active cluster's table only; the standby table is
        // used by the dual reads alone.
        getCurrentTable().batch(actions, results);
    }

    @Override
    public <R> void batchCallback(List<? extends Row> actions, Object[] results,
        Batch.Callback<R> callback) throws IOException, InterruptedException {
        getCurrentTable().batchCallback(actions, results, callback);
    }

    @Override
    public ResultScanner getScanner(Scan scan) throws IOException {
        return getCurrentTable().getScanner(scan);
    }

    @Override
    public ResultScanner getScanner(byte[] family) throws IOException {
        return getCurrentTable().getScanner(family);
    }

    @Override
    public ResultScanner getScanner(byte[] family, byte[] qualifier) throws IOException {
        return getCurrentTable().getScanner(family, qualifier);
    }

    @Override
    public void put(Put put) throws IOException {
        getCurrentTable().put(put);
    }

    @Override
    public void put(List<Put> puts) throws IOException {
        getCurrentTable().put(puts);
    }

    @Override
    @Deprecated
    public boolean checkAndPut(byte[] row, byte[] family, byte[] qualifier, byte[] value, Put put)
        throws IOException {
        return getCurrentTable().checkAndPut(row, family, qualifier, value, put);
    }

    @Override
    @Deprecated
    public boolean checkAndPut(byte[] row, byte[] family, byte[] qualifier,
        CompareFilter.CompareOp compareOp, byte[] value, Put put) throws IOException {
        return getCurrentTable().checkAndPut(row, family, qualifier, compareOp, value, put);
    }

    @Override
    @Deprecated
    public boolean checkAndPut(byte[] row, byte[] family, byte[] qualifier, CompareOperator op,
        byte[] value, Put put) throws IOException {
        return getCurrentTable().checkAndPut(row, family, qualifier, op, value, put);
    }

    @Override
    public void delete(Delete delete) throws IOException {
        getCurrentTable().delete(delete);
    }

    @Override
    public void delete(List<Delete> deletes) throws IOException {
        getCurrentTable().delete(deletes);
    }

    @Override
    @Deprecated
    public boolean checkAndDelete(byte[] row, byte[] family, byte[] qualifier, byte[] value,
        Delete delete) throws IOException {
        return getCurrentTable().checkAndDelete(row, family, qualifier, value, delete);
    }

    @Override
    @Deprecated
    public boolean checkAndDelete(byte[] row, byte[] family, byte[] qualifier,
        CompareFilter.CompareOp compareOp, byte[] value, Delete delete) throws IOException {
        return getCurrentTable().checkAndDelete(row, family, qualifier, compareOp, value, delete);
    }

    @Override
    @Deprecated
    public boolean checkAndDelete(byte[] row, byte[] family, byte[] qualifier, CompareOperator op,
        byte[] value, Delete delete) throws IOException {
        return getCurrentTable().checkAndDelete(row, family, qualifier, op, value, delete);
    }

    /**
     * The builder belongs to the table active when it is made.
     */
    @Override
    public CheckAndMutateBuilder checkAndMutate(byte[] row, byte[] family) {
        // The Table method declares no IOException, so a failure while switching tables is
        // rethrown wrapped in IllegalStateException.
        try {
            return getCurrentTable().checkAndMutate(row, family);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void mutateRow(RowMutations rm) throws IOException {
        getCurrentTable().mutateRow(rm);
    }

    @Override
    public Result append(Append append) throws IOException {
        return getCurrentTable().append(append);
    }

    @Override
    public Result increment(Increment increment) throws IOException {
        return getCurrentTable().increment(increment);
    }

    @Override
    public long incrementColumnValue(byte[] row, byte[] family, byte[] qualifier, long amount)
        throws IOException {
        return getCurrentTable().incrementColumnValue(row, family, qualifier, amount);
    }

    @Override
    public long incrementColumnValue(byte[] row, byte[] family, byte[] qualifier, long amount,
        Durability durability) throws IOException {
        return getCurrentTable().incrementColumnValue(row, family, qualifier, amount, durability);
    }

    /**
     * Closes the current table (and the standby table of dual reads).
     */
    @Override
    public synchronized void close() throws IOException {
        // The standby is closed quietly first; an IOException from closing the current table
        // reaches the caller. No switch check is made, so whatever table the field holds is
        // closed.
        closeQuietly(standbyTable);
        standbyTable = null;
        currentTable.close();
    }

    @Override
    public CoprocessorRpcChannel coprocessorService(byte[] row) {
        try {
            return getCurrentTable().coprocessorService(row);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public <T extends Service, R> Map<byte[], R> coprocessorService(Class<T> service, byte[] startKey,
        byte[] endKey, Batch.Call<T, R> callable) throws ServiceException, Throwable {
        return getCurrentTable().coprocessorService(service, startKey, endKey, callable);
    }

    @Override
    public <T extends Service, R> void coprocessorService(Class<T> service, byte[] startKey,
        byte[] endKey, Batch.Call<T, R> callable, Batch.Callback<R> callback)
        throws ServiceException, Throwable {
        getCurrentTable().coprocessorService(service, startKey, endKey, callable, callback);
    }

    @Override
    public <R extends Message> Map<byte[], R> batchCoprocessorService(
        Descriptors.MethodDescriptor methodDescriptor, Message request, byte[] startKey,
        byte[] endKey, R responsePrototype) throws ServiceException, Throwable {
        return getCurrentTable().batchCoprocessorService(methodDescriptor, request, startKey, endKey,
            responsePrototype);
    }

    @Override
    public <R extends Message> void batchCoprocessorService(
        Descriptors.MethodDescriptor methodDescriptor, Message request, byte[] startKey,
        byte[] endKey, R responsePrototype, Batch.Callback<R> callback)
        throws ServiceException, Throwable {
        getCurrentTable().batchCoprocessorService(methodDescriptor, request, startKey, endKey,
            responsePrototype, callback);
    }

    @Override
    @Deprecated
    public boolean checkAndMutate(byte[] row, byte[] family, byte[] qualifier,
        CompareFilter.CompareOp compareOp, byte[] value, RowMutations mutation) throws IOException {
        return getCurrentTable().checkAndMutate(row, family, qualifier, compareOp, value, mutation);
    }

    @Override
    public boolean checkAndMutate(byte[] row, byte[] family, byte[] qualifier, CompareOperator op,
        byte[] value, RowMutations mutation) throws IOException {
        return getCurrentTable().checkAndMutate(row, family, qualifier, op, value, mutation);
    }

    @Override
    public long getRpcTimeout(TimeUnit unit) {
        // The timeout getters read the field directly and do not trigger a switch.
        return currentTable.getRpcTimeout(unit);
    }

    @Override
    @Deprecated
    public int getRpcTimeout() {
        return currentTable.getRpcTimeout();
    }

    @Override
    @Deprecated
    public synchronized void setRpcTimeout(int rpcTimeout) {
        currentTable.setRpcTimeout(rpcTimeout);
        callerRpcTimeout = rpcTimeout;
        // The read and write timeouts are copied back from the table after the set, so later
        // tables receive whatever values the current table holds at that point.
        callerReadRpcTimeout = currentTable.getReadRpcTimeout();
        callerWriteRpcTimeout = currentTable.getWriteRpcTimeout();
        // The standby table gets the new values now; a table built at a later switch gets them in
        // getCurrentTable.
        applyTimeouts(standbyTable);
    }

    @Override
    public long getReadRpcTimeout(TimeUnit unit) {
        return currentTable.getReadRpcTimeout(unit);
    }

    @Override
    @Deprecated
    public int getReadRpcTimeout() {
        return currentTable.getReadRpcTimeout();
    }

    @Override
    @Deprecated
    public synchronized void setReadRpcTimeout(int readRpcTimeout) {
        currentTable.setReadRpcTimeout(readRpcTimeout);
        // Only the read timeout is recorded here; the other saved values are unchanged.
        callerReadRpcTimeout = readRpcTimeout;
        applyTimeouts(standbyTable);
    }

    @Override
    public long getWriteRpcTimeout(TimeUnit unit) {
        return currentTable.getWriteRpcTimeout(unit);
    }

    @Override
    @Deprecated
    public int getWriteRpcTimeout() {
        return currentTable.getWriteRpcTimeout();
    }

    @Override
    @Deprecated
    public synchronized void setWriteRpcTimeout(int writeRpcTimeout) {
        currentTable.setWriteRpcTimeout(writeRpcTimeout);
        callerWriteRpcTimeout = writeRpcTimeout;
        applyTimeouts(standbyTable);
    }

    @Override
    public long getOperationTimeout(TimeUnit unit) {
        return currentTable.getOperationTimeout(unit);
    }

    @Override
    @Deprecated
    public int getOperationTimeout() {
        return currentTable.getOperationTimeout();
    }

    @Override
    @Deprecated
    public synchronized void setOperationTimeout(int operationTimeout) {
        currentTable.setOperationTimeout(operationTimeout);
        callerOperationTimeout = operationTimeout;
        applyTimeouts(standbyTable);
    }
}
