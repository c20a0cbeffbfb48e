/*
 * Serves an HBase Table and RegionLocator whose data operations go to one AliHBaseAPIProxy,
 * fetched from the connection for the table's name, rather than through HTable's own request path.
 * The HTable superclass is built only so inherited helpers such as getName and validatePut work.
 * Reads, writes, check-and-mutate calls, coprocessor calls and region lookups are each passed to
 * the proxy, with some overloads first filling in a default compare operator or durability. Batch
 * helpers read the per-action outcome array the proxy fills, index by index, to call callbacks or
 * trim lists. Closing releases the proxy first and then the HTable state.
 */
package org.apache.hadoop.hbase.client;

import com.alibaba.hbase.client.AliHBaseAPIProxy;
import com.alibaba.hbase.client.AliHBaseUEConnection;
import com.google.protobuf.Descriptors;
import com.google.protobuf.Message;
import com.google.protobuf.Service;
import com.google.protobuf.ServiceException;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.hbase.CompareOperator;
import org.apache.hadoop.hbase.HRegionLocation;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.coprocessor.Batch;
import org.apache.hadoop.hbase.filter.CompareFilter;
import org.apache.hadoop.hbase.ipc.CoprocessorRpcChannel;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.Pair;

/**
 * A table of an {@link AliHBaseUEConnection}: every operation goes to the connection's
 * {@link AliHBaseAPIProxy} for the table instead of to HBase region servers. It is its own
 * region locator.
 */
public class AliHBaseUETable extends HTable implements RegionLocator {

    /**
     * Obtained once per table in the constructor; every data, descriptor and location call below
     * goes through it, and close() closes it.
     */
    private final AliHBaseAPIProxy proxy;

    public AliHBaseUETable(TableName tableName, AliHBaseUEConnection connection) throws IOException {
        // The anonymous builder only carries the table name and a connection configuration into
        // HTable's constructor; its build() throws, so it cannot be used to create another table.
        super(new AliHBaseUEClusterConnection(connection),
                new TableBuilderBase(tableName, new ConnectionConfiguration(connection.getConfiguration())) {
                    @Override
                    public Table build() {
                        throw new UnsupportedOperationException();
                    }
                }, null, null, null);
        this.proxy = connection.getAPIProxy(tableName);
    }

    @Override
    public HTableDescriptor getTableDescriptor() throws IOException {
        // Fetched from the proxy on every call, so a descriptor changed through Admin shows up
        // without reopening the table.
        return proxy.getDescriptor(getName());
    }

    @Override
    public TableDescriptor getDescriptor() throws IOException {
        return proxy.getDescriptor(getName());
    }

    @Override
    public ResultScanner getScanner(Scan scan) throws IOException {
        return proxy.getScanner(scan);
    }

    @Override
    public ResultScanner getScanner(byte[] family) throws IOException {
        // Goes through getScanner(Scan) rather than straight to the proxy, so an override of that
        // method also covers this overload.
        return getScanner(new Scan().addFamily(family));
    }

    @Override
    public ResultScanner getScanner(byte[] family, byte[] qualifier) throws IOException {
        return getScanner(new Scan().addColumn(family, qualifier));
    }

    @Override
    public Result get(Get get) throws IOException {
        return proxy.get(get);
    }

    @Override
    public Result[] get(List<Get> gets) throws IOException {
        return proxy.get(gets);
    }

    @Override
    public boolean exists(Get get) throws IOException {
        return proxy.exists(get);
    }

    @Override
    public boolean[] exists(List<Get> gets) throws IOException {
        return proxy.exists(gets);
    }

    @Override
    public void batch(List<? extends Row> actions, Object[] results) throws IOException {
        proxy.batch(actions, results);
    }

    @Override
    public void batch(List<? extends Row> actions, Object[] results, int rpcTimeout) throws IOException {
        proxy.batch(actions, results);
    }

    /**
     * The callback gets every action that succeeded, also when others failed.
     */
    @Override
    public <R> void batchCallback(List<? extends Row> actions, Object[] results, Batch.Callback<R> callback)
            throws IOException {
        // A local array stands in when the caller passes no results array, so outcomes can still
        // be read after the batch.
        Object[] outcomes = results != null ? results : new Object[actions.size()];
        try {
            // The finally block runs even when the batch throws, so actions that succeeded before
            // or beside a failure still reach the callback.
            proxy.batch(actions, outcomes);
        } finally {
            for (int i = 0; i < outcomes.length; i++) {
                // Null slots, which have no outcome, and slots holding an exception are skipped.
                // For example, actions [p0, p1, p2] with outcomes [Result, IOException, null] give
                // one callback, for p0's row.
                if (outcomes[i] != null && !(outcomes[i] instanceof Throwable)) {
                    @SuppressWarnings("unchecked")
                    R result = (R) outcomes[i];
                    // Relies on the outcomes lining up with the actions by index; no region name
                    // is available, so null is passed.
                    callback.update(null, actions.get(i).getRow(), result);
                }
            }
        }
    }

    @Override
    public <R> void processBatchCallback(List<? extends Row> actions, Object[] results,
                                         Batch.Callback<R> callback) throws IOException {
        batchCallback(actions, results, callback);
    }

    @Override
    public void put(Put put) throws IOException {
        // The inherited HTable check runs before anything is sent, so an invalid put throws
        // without reaching the proxy.
        validatePut(put);
        proxy.put(put);
    }

    @Override
    public void put(List<Put> puts) throws IOException {
        // Every put is checked before the list is sent, so one invalid put means none of them are
        // written.
        for (Put put : puts) {
            validatePut(put);
        }
        proxy.put(puts);
    }

    @Override
    public void delete(Delete delete) throws IOException {
        proxy.delete(delete);
    }

    /**
     * As in HBase, the deletes that succeeded are taken out of the list, so it holds only the
     * failed ones afterwards.
     */
    @Override
    public void delete(List<Delete> deletes) throws IOException {
        // The list must be mutable, since entries are removed from it; removing from a fixed-size
        // list such as one from Arrays.asList throws UnsupportedOperationException.
        Object[] results = new Object[deletes.size()];
        try {
            proxy.batch(deletes, results);
        } finally {
            // Walks backwards so that removing index i does not shift the lower indexes still to
            // be checked. For example, results [Result, IOException, Result] remove index 2 and
            // then 0, leaving only the second delete. Slots that are null or hold an exception
            // stay in the list.
            for (int i = results.length - 1; i >= 0; i--) {
                if (results[i] instanceof Result) {
                    deletes.remove(i);
                }
            }
        }
    }

    @Override
    public boolean checkAndPut(byte[] row, byte[] family, byte[] qualifier, byte[] value, Put put)
            throws IOException {
        // With no operator given, the stored value must equal the given value.
        return checkAndPut(row, family, qualifier, CompareOperator.EQUAL, value, put);
    }

    @Override
    public boolean checkAndPut(byte[] row, byte[] family, byte[] qualifier, CompareFilter.CompareOp compareOp,
                               byte[] value, Put put) throws IOException {
        // The legacy enum is mapped by constant name, so each CompareOp constant needs a
        // CompareOperator of the same name; valueOf throws IllegalArgumentException otherwise.
        return checkAndPut(row, family, qualifier, CompareOperator.valueOf(compareOp.name()), value, put);
    }

    @Override
    public boolean checkAndPut(byte[] row, byte[] family, byte[] qualifier, CompareOperator op, byte[] value,
                               Put put) throws IOException {
        return proxy.checkAndPut(row, family, qualifier, op, value, put);
    }

    @Override
    public boolean checkAndDelete(byte[] row, byte[] family, byte[] qualifier, byte[] value, Delete delete)
            throws IOException {
        return checkAndDelete(row, family, qualifier, CompareOperator.EQUAL, value, delete);
    }

    @Override
    public boolean checkAndDelete(byte[] row, byte[] family, byte[] qualifier,
                                  CompareFilter.CompareOp compareOp, byte[] value, Delete delete)
            throws IOException {
        return checkAndDelete(row, family, qualifier, CompareOperator.valueOf(compareOp.name()), value, delete);
    }

    @Override
    public boolean checkAndDelete(byte[] row, byte[] family, byte[] qualifier, CompareOperator op,
                                  byte[] value, Delete delete) throws IOException {
        return proxy.checkAndDelete(row, family, qualifier, op, value, delete);
    }

    @Override
    public CheckAndMutateBuilder checkAndMutate(byte[] row, byte[] family) {
        return proxy.checkAndMutate(row, family);
    }

    @Override
    public boolean checkAndMutate(byte[] row, byte[] family, byte[] qualifier,
                                  CompareFilter.CompareOp compareOp, byte[] value, RowMutations rm)
            throws IOException {
        return checkAndMutate(row, family, qualifier, CompareOperator.valueOf(compareOp.name()), value, rm);
    }

    @Override
    public boolean checkAndMutate(byte[] row, byte[] family, byte[] qualifier, CompareOperator op,
                                  byte[] value, RowMutations rm) throws IOException {
        // Uses the same proxy builder that checkAndMutate(row, family) returns, so both forms
        // behave alike.
        return proxy.checkAndMutate(row, family).qualifier(qualifier).ifMatches(op, value).thenMutate(rm);
    }

    @Override
    public void mutateRow(RowMutations rm) throws IOException {
        proxy.mutateRow(rm);
    }

    @Override
    public Result append(Append append) throws IOException {
        return proxy.append(append);
    }

    @Override
    public Result increment(Increment increment) throws IOException {
        return proxy.increment(increment);
    }

    @Override
    public long incrementColumnValue(byte[] row, byte[] family, byte[] qualifier, long amount)
            throws IOException {
        // Defaults to SYNC_WAL durability.
        return incrementColumnValue(row, family, qualifier, amount, Durability.SYNC_WAL);
    }

    @Override
    public long incrementColumnValue(byte[] row, byte[] family, byte[] qualifier, long amount,
                                     Durability durability) throws IOException {
        // Builds a single-column increment and returns the new value read from the proxy's result.
        // Bytes.toLong needs an 8-byte value there, so a column holding a value of another length
        // fails here rather than in the proxy.
        Increment increment = new Increment(row);
        increment.addColumn(family, qualifier, amount);
        increment.setDurability(durability);
        Result result = proxy.increment(increment);
        return Bytes.toLong(result.getValue(family, qualifier));
    }

    @Override
    public CoprocessorRpcChannel coprocessorService(byte[] row) {
        return proxy.coprocessorService(row);
    }

    @Override
    public <T extends Service, R> Map<byte[], R> coprocessorService(Class<T> service, byte[] startKey,
                                                                    byte[] endKey, Batch.Call<T, R> callable)
            throws ServiceException, Throwable {
        return proxy.coprocessorService(service, startKey, endKey, callable);
    }

    @Override
    public <T extends Service, R> void coprocessorService(Class<T> service, byte[] startKey, byte[] endKey,
                                                          Batch.Call<T, R> callable, Batch.Callback<R> callback)
            throws ServiceException, Throwable {
        proxy.coprocessorService(service, startKey, endKey, callable, callback);
    }

    @Override
    public <R extends Message> Map<byte[], R> batchCoprocessorService(
            Descriptors.MethodDescriptor methodDescriptor, Message request, byte[] startKey, byte[] endKey,
            R responsePrototype) throws ServiceException, Throwable {
        // Both batchCoprocessorService forms throw, while the coprocessorService forms above go to
        // the proxy.
        throw new UnsupportedOperationException("batchCoprocessorService not supported");
    }

    @Override
    public <R extends Message> void batchCoprocessorService(Descriptors.MethodDescriptor methodDescriptor,
                                                            Message request, byte[] startKey, byte[] endKey,
                                                            R responsePrototype, Batch.Callback<R> callback)
            throws ServiceException, Throwable {
        throw new UnsupportedOperationException("batchCoprocessorService not supported");
    }

    @Override
    public RegionLocator getRegionLocator() {
        // The table is its own locator, so closing the returned locator runs this class's close()
        // and shuts the table and its proxy too.
        return this;
    }

    @Override
    public void close() throws IOException {
        // The finally block makes sure HTable's close still runs when closing the proxy throws.
        try {
            proxy.close();
        } finally {
            super.close();
        }
    }

    /* ============ RegionLocator ============ */

    @Override
    public HRegionLocation getRegionLocation(byte[] row) throws IOException {
        return proxy.getRegionLocation(row);
    }

    @Override
    public HRegionLocation getRegionLocation(byte[] row, boolean reload) throws IOException {
        return proxy.getRegionLocation(row);
    }

    @Override
    public List<HRegionLocation> getAllRegionLocations() throws IOException {
        return proxy.getAllRegionLocations();
    }

    @Override
    public byte[][] getStartKeys() throws IOException {
        // Each call fetches the whole start and end key pair from the proxy and keeps only one
        // half, so getStartEndKeys is cheaper when both halves are needed.
        return proxy.getStartEndKeys().getFirst();
    }

    @Override
    public byte[][] getEndKeys() throws IOException {
        return proxy.getStartEndKeys().getSecond();
    }

    @Override
    public Pair<byte[][], byte[][]> getStartEndKeys() throws IOException {
        return proxy.getStartEndKeys();
    }
}
