/*
 * Collects mutations in a list guarded by the object's monitor and hands the whole list to the
 * table's proxy in one batch call. That call happens once the summed heap sizes reach the
 * configured limit, or when flush or close is called. close flushes first, then marks the mutator
 * closed and closes the proxy even if that flush threw, so any later mutate call fails with
 * IllegalStateException.
 */
package com.alibaba.hbase.client;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.BufferedMutator;
import org.apache.hadoop.hbase.client.ConnectionConfiguration;
import org.apache.hadoop.hbase.client.Mutation;

/**
 * Buffers the mutations of one table and sends them as one batch when their size reaches the
 * write buffer size ("hbase.client.write.buffer"), on flush and on close. Failed mutations are
 * thrown together as a RetriesExhaustedWithDetailsException and not kept.
 */
public class AliHBaseUEBufferedMutator implements BufferedMutator {

    private final AliHBaseUEConnection connection;
    private final TableName            tableName;
    private final AliHBaseAPIProxy     proxy;
    private final long                 writeBufferSize;
    /**
     * Replaced rather than cleared in flush, before the batch call, so a failing batch still
     * leaves an empty buffer behind.
     */
    private List<Mutation>             buffer      = new ArrayList<>();
    /**
     * Running sum of Mutation.heapSize over the buffered mutations; only flush sets it back to 0.
     */
    private long                       bufferSize  = 0;
    private boolean                    closed      = false;

    public AliHBaseUEBufferedMutator(AliHBaseUEConnection connection, TableName tableName) throws IOException {
        this.connection = connection;
        this.tableName = tableName;
        // This mutator owns the proxy: close() closes it.
        this.proxy = connection.getAPIProxy(tableName);
        this.writeBufferSize = connection.getConfiguration().getLong(
                ConnectionConfiguration.WRITE_BUFFER_SIZE_KEY, ConnectionConfiguration.WRITE_BUFFER_SIZE_DEFAULT);
    }

    @Override
    public TableName getName() {
        return tableName;
    }

    @Override
    public Configuration getConfiguration() {
        return connection.getConfiguration();
    }

    @Override
    public void mutate(Mutation mutation) throws IOException {
        // Wrapped in a list so that the single-mutation path goes through the same closed check
        // and threshold test.
        List<Mutation> mutations = new ArrayList<>(1);
        mutations.add(mutation);
        mutate(mutations);
    }

    @Override
    public synchronized void mutate(List<? extends Mutation> mutations) throws IOException {
        if (closed) {
            throw new IllegalStateException("Cannot put when the BufferedMutator is closed.");
        }
        for (Mutation mutation : mutations) {
            buffer.add(mutation);
            bufferSize += mutation.heapSize();
        }
        // Tested once, after the whole list is added, so one large list can overshoot the limit
        // before it is sent; e.g. with a 2 MB limit, 1.5 MB already buffered plus a 1 MB list
        // sends 2.5 MB in one batch.
        if (bufferSize >= writeBufferSize) {
            flush();
        }
    }

    @Override
    public synchronized void flush() throws IOException {
        // Flushing an empty mutator makes no call to the proxy.
        if (buffer.isEmpty()) {
            return;
        }
        List<Mutation> mutations = buffer;
        buffer = new ArrayList<>();
        bufferSize = 0;
        // The results array is sized to the batch and then dropped; only an exception from batch
        // reaches the caller.
        proxy.batch(mutations, new Object[mutations.size()]);
    }

    @Override
    public synchronized void close() throws IOException {
        if (closed) {
            return;
        }
        try {
            flush();
        } finally {
            closed = true;
            proxy.close();
        }
    }

    @Override
    public long getWriteBufferSize() {
        return writeBufferSize;
    }

    /**
     * The connection's timeouts apply; these change nothing.
     */
    @Override
    public void setRpcTimeout(int timeout) {
    }

    @Override
    public void setOperationTimeout(int timeout) {
    }
}
