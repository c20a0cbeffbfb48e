/*
 * Records success and error counters per table and per operation type, and runs the expiry and
 * logging pass from inside those same recording calls. A recording call first looks up or creates
 * the table's entry under the key "namespace.table", stamping its last-use time. It then looks up
 * or creates the entry for the operation type, updates that entry's atomic counters, and finally
 * lets maybeSweep decide whether a period has passed. The table map and the last-sweep time are
 * shared by all threads and are changed only through concurrent or compare-and-set operations, so
 * recording needs no lock.
 */
package com.alibaba.lindorm.client.core.metrics;

import com.alibaba.lindorm.client.LindormClientConfig;
import com.alibaba.lindorm.client.LindormClientConstants;
import com.alibaba.lindorm.client.core.ipc.OperationContext.OperationType;
import com.alibaba.lindorm.client.exception.LindormException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Per-table, per-operation counters of a connection: successes, errors, rows and latency.
 * Settings: "lindorm.client.metrics.enabled" turns recording on; every
 * "lindorm.client.metrics.period" ms the tables not used for "lindorm.client.metrics.expire.time"
 * ms are dropped and, with "lindorm.client.metrics.print.enabled", the counters are logged. That
 * check runs inside the recording calls, so no thread is started.
 */
public class TableMetricsManager {

    public static final Log                         LOG        = LogFactory.getLog(TableMetricsManager.class);

    /**
     * Fixed at construction: when false, both recording methods return at once, so no table entry
     * is ever created and no sweep runs.
     */
    private final boolean                           enabled;
    private final boolean                           printEnabled;
    private final long                              period;
    private final long                              expireTime;

    private final ConcurrentMap<String, TableMetrics> tables   = new ConcurrentHashMap<String, TableMetrics>();
    /**
     * Starts at construction time, so the first sweep comes no earlier than one period later; with
     * a period of 60000 it runs on the first record made at least 60 s after construction.
     */
    private final AtomicLong                        lastSweep  = new AtomicLong(System.currentTimeMillis());

    public TableMetricsManager(LindormClientConfig config) {
        // Each setting falls back to its constant default when the config lacks it.
        this(config.getBoolean(LindormClientConstants.CLIENT_METRICS_ENABLED,
            LindormClientConstants.CLIENT_METRICS_ENABLED_DEFAULT), config.getBoolean(
            LindormClientConstants.CLIENT_METRICS_PRINT_ENABLED,
            LindormClientConstants.CLIENT_METRICS_PRINT_ENABLED_DEFAULT), config.getLong(
            LindormClientConstants.CLIENT_METRICS_PERIOD,
            LindormClientConstants.CLIENT_METRICS_PERIOD_DEFAULT), config.getLong(
            LindormClientConstants.CLIENT_METRICS_EXPIRE_TIME,
            LindormClientConstants.CLIENT_METRICS_EXPIRE_TIME_DEFAULT));
    }

    public TableMetricsManager(boolean enabled, boolean printEnabled, long period, long expireTime) {
        this.enabled = enabled;
        this.printEnabled = printEnabled;
        this.period = period;
        this.expireTime = expireTime;
    }

    public void onOperationSuccess(String namespace, String tableName, OperationType operationType,
                                   long latency, int rows) {
        if (!enabled) {
            return;
        }
        getOrCreate(namespace, tableName).getOperationMetrics(operationType).onSuccess(latency, rows);
        maybeSweep();
    }

    public void onOperationError(String namespace, String tableName, OperationType operationType,
                                 LindormException error) {
        if (!enabled) {
            return;
        }
        // The exception itself is not kept; only the operation's error count grows.
        getOrCreate(namespace, tableName).getOperationMetrics(operationType).onError();
        maybeSweep();
    }

    private static String key(String namespace, String tableName) {
        // A null namespace becomes the text "null" through string concatenation, e.g. "null.t1".
        return namespace + "." + tableName;
    }

    private TableMetrics getOrCreate(String namespace, String tableName) {
        String key = key(namespace, tableName);
        // The plain get avoids allocating on the common path; when two threads race to create an
        // entry, putIfAbsent hands both the winner's instance and the loser's new object is
        // dropped, so every thread records into one TableMetrics.
        TableMetrics metrics = tables.get(key);
        if (metrics == null) {
            TableMetrics created = new TableMetrics();
            metrics = tables.putIfAbsent(key, created);
            if (metrics == null) {
                metrics = created;
            }
        }
        // Stamped on every record, and this stamp alone is what keeps a table from being dropped
        // by the sweep.
        metrics.lastUpdate = System.currentTimeMillis();
        return metrics;
    }

    /**
     * Only the one thread that moves lastSweep on does the work of a period.
     */
    private void maybeSweep() {
        long now = System.currentTimeMillis();
        long last = lastSweep.get();
        // The cheap time check comes first; after it, only the compare-and-set winner sweeps. With
        // last=1000, period=500 and two threads at now=1600, both pass the time check, one moves
        // lastSweep to 1600 and the other sees the CAS fail and returns.
        if (now - last < period || !lastSweep.compareAndSet(last, now)) {
            return;
        }
        for (Map.Entry<String, TableMetrics> e : tables.entrySet()) {
            // With expireTime 300000, a table last used 400 s ago is removed and its counters are
            // lost; its next use starts a fresh entry from zero.
            if (now - e.getValue().lastUpdate > expireTime) {
                // The two-argument remove deletes only if the key still maps to this same object,
                // so an entry replaced under the key in the meantime stays.
                tables.remove(e.getKey(), e.getValue());
            } else if (printEnabled) {
                // Only tables that survive this sweep are logged.
                LOG.info("Metrics of table " + e.getKey() + ": " + e.getValue());
            }
        }
    }

    /**
     * Counters of one table, one entry per operation type used on it.
     */
    public static class TableMetrics {
        private final ConcurrentMap<OperationType, OperationMetrics> operations = new ConcurrentHashMap<OperationType, OperationMetrics>();
        /**
         * Volatile so the sweeping thread reads the stamp that recording threads wrote.
         */
        private volatile long                                         lastUpdate;

        public OperationMetrics getOperationMetrics(OperationType operationType) {
            OperationMetrics metrics = operations.get(operationType);
            if (metrics == null) {
                OperationMetrics created = new OperationMetrics();
                metrics = operations.putIfAbsent(operationType, created);
                if (metrics == null) {
                    metrics = created;
                }
            }
            return metrics;
        }

        @Override
        public String toString() {
            return operations.toString();
        }
    }

    /**
     * The five counters are separate atomics and are not updated as one unit, so a concurrent
     * reader can see a success counted before its latency has been added.
     */
    public static class OperationMetrics {
        private final AtomicLong successes    = new AtomicLong();
        private final AtomicLong errors       = new AtomicLong();
        private final AtomicLong rows         = new AtomicLong();
        private final AtomicLong totalLatency = new AtomicLong();
        private final AtomicLong maxLatency   = new AtomicLong();

        void onSuccess(long latency, int affectedRows) {
            successes.incrementAndGet();
            // The int row count is widened and summed into a long.
            rows.addAndGet(affectedRows);
            totalLatency.addAndGet(latency);
            long max = maxLatency.get();
            // Retries only while the new latency still beats the stored maximum. With max 50,
            // latency 80 and another thread setting 90 first, the CAS fails, 90 is reread, 80 > 90
            // is false and 90 stays.
            while (latency > max && !maxLatency.compareAndSet(max, latency)) {
                max = maxLatency.get();
            }
        }

        void onError() {
            errors.incrementAndGet();
        }

        /**
         * Mean latency in ms of the successful operations; 0 when there are none.
         */
        public double getAverageLatency() {
            // Errors add no latency, so the mean is over successes only: a total of 300 ms over 4
            // successes gives 75.0.
            long n = successes.get();
            return n == 0 ? 0 : (double) totalLatency.get() / n;
        }

        @Override
        public String toString() {
            return "{successes=" + successes + ", errors=" + errors + ", rows=" + rows
                   + ", avgLatency=" + getAverageLatency() + ", maxLatency=" + maxLatency + "}";
        }
    }
}
