/*
 * Hedges reads across two clusters: the first callable goes to one pool, and when it fails or
 * stays silent past the glitch timeout the second goes to another pool, and the first success is
 * returned. Every hedged outcome updates this class's cumulative counters and, through AutoSwitch,
 * may swap which callable goes first for a table or row. A single-thread chore, scheduled only
 * when the connect info has a zkClusterKey, rereads the dual table set and publishes the counts;
 * watch events on the dual table node also queue a reread on that thread. One lazily opened
 * ZKWatcher serves both jobs, is dropped on session expiry and is closed by close().
 */
package com.alibaba.hbase.haclient.dualservice;

import com.alibaba.hbase.client.AliHBaseConstants;
import com.alibaba.hbase.haclient.AliHBaseMultiClusterConnectionImpl;
import com.alibaba.hbase.haclient.ClusterSwitchUtil;
import com.alibaba.hbase.haclient.ConnectInfo;
import com.google.gson.JsonObject;

import java.io.Closeable;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.util.Threads;
import org.apache.hadoop.hbase.zookeeper.ZKListener;
import org.apache.hadoop.hbase.zookeeper.ZKUtil;
import org.apache.hadoop.hbase.zookeeper.ZKWatcher;
import org.apache.hadoop.hbase.zookeeper.ZNodePaths;
import org.apache.zookeeper.KeeperException;

/**
 * Runs a read on the active cluster and, when no answer came within the glitch timeout
 * ({@code hbase.dualservice.glitchtimeout} ms) or the active failed, on the standby too; the first
 * answer wins. Which tables are read this way: all of them, or with
 * {@code hbase.dualservice.table.enable} only those in the dual table node (watched). Every
 * {@code hbase.dualservice.trace.period} ms it publishes its counts as JSON in its own ephemeral
 * child of the dual trace node (with {@code hbase.dualservice.trace.enable}). Both nodes are in
 * the ZooKeeper of the connect info (zkClusterKey).
 */
public class DualExecutor implements Closeable {
    private static final Log LOG = LogFactory.getLog(DualExecutor.class);

    private final AliHBaseMultiClusterConnectionImpl connection;
    private final AutoSwitch autoSwitch;
    private final String clientId;
    private final long glitchTimeout;
    private final boolean tableEnable;
    private final ThreadPoolExecutor activeExecutor;
    private final ThreadPoolExecutor standbyExecutor;
    private final ScheduledExecutorService chore;
    private final Configuration zkConf;
    private final String dualTableNode;
    private final String dualTraceNode;
    private final boolean traceEnable;
    /**
     * Replaced as a whole by an unmodifiable set, never changed in place, so readers see either
     * the old or the new set; it stays empty when there is no zkClusterKey.
     */
    private volatile Set<String> dualTables = Collections.emptySet();
    /**
     * Opened on first use under this object's lock, and set back to null after a session expiry or
     * on close.
     */
    private volatile ZKWatcher zk;
    private volatile boolean closed = false;

    /**
     * Cumulative and never reset; total counts only reads that reached the hedged path of execute.
     */
    private final AtomicLong total = new AtomicLong();
    private final AtomicLong activeSuccess = new AtomicLong();
    private final AtomicLong standbySuccess = new AtomicLong();
    /**
     * Counts reads whose first callable failed or had not answered within the glitch timeout.
     */
    private final AtomicLong glitch = new AtomicLong();
    private final AtomicLong failed = new AtomicLong();

    public DualExecutor(Configuration conf, ConnectInfo connectInfo, AutoSwitch autoSwitch,
        AliHBaseMultiClusterConnectionImpl connection, String clientId) throws IOException {
        this.connection = connection;
        this.autoSwitch = autoSwitch;
        this.clientId = clientId;
        this.glitchTimeout = conf.getLong(AliHBaseConstants.DUALSERVICE_GLITCHTIMEOUT,
            AliHBaseConstants.DEFAULT_DUALSERVICE_GLITCHTIMEOUT);
        this.tableEnable = conf.getBoolean(AliHBaseConstants.DUALSERVICE_TABLE_ENABLE,
            AliHBaseConstants.DEFAULT_DUALSERVICE_TABLE_ENABLE);
        // Pools are picked by order, not by cluster: when AutoSwitch swaps, the standby read runs
        // in the active pool.
        this.activeExecutor = newPool(conf.getInt(AliHBaseConstants.DUALSERVICE_ACTIVE_EXECUTOR_THREAD,
            AliHBaseConstants.DEFAULT_DUALSERVICE_ACTIVE_EXECUTOR_THREAD),
            conf.getInt(AliHBaseConstants.DUALSERVICE_ACTIVE_EXECUTOR_QUEUE,
                AliHBaseConstants.DEFAULT_DUALSERVICE_ACTIVE_EXECUTOR_QUEUE), "dual-active-" + clientId);
        this.standbyExecutor = newPool(conf.getInt(AliHBaseConstants.DUALSERVICE_STANDBY_EXECUTOR_THREAD,
            AliHBaseConstants.DEFAULT_DUALSERVICE_STANDBY_EXECUTOR_THREAD),
            conf.getInt(AliHBaseConstants.DUALSERVICE_STANDBY_EXECUTOR_QUEUE,
                AliHBaseConstants.DEFAULT_DUALSERVICE_STANDBY_EXECUTOR_QUEUE), "dual-standby-" + clientId);
        this.traceEnable = conf.getBoolean(AliHBaseConstants.DUALSERVICE_TRACE_ENABLE,
            AliHBaseConstants.DEFAULT_DUALSERVICE_TRACE_ENABLE);
        this.chore = new ScheduledThreadPoolExecutor(1, Threads.newDaemonThreadFactory("dual-chore-" + clientId));

        String baseNode = ClusterSwitchUtil.getBaseNode(
            conf.get(AliHBaseConstants.HACLIENT_BASE_NODE, AliHBaseConstants.HACLIENT_BASE_NODE_DEFAULT),
            AliHBaseConstants.getHaClusterID(conf));
        this.dualTableNode = ZNodePaths.joinZNode(baseNode, conf.get(
            ClusterSwitchUtil.ZOOKEEPER_DUAL_TABLE_NODE, ClusterSwitchUtil.ZOOKEEPER_DUAL_TABLE_NODE_DEFAULT));
        this.dualTraceNode = ZNodePaths.joinZNode(baseNode, conf.get(
            ClusterSwitchUtil.ZOOKEEPER_DUAL_TRACE_NODE, ClusterSwitchUtil.ZOOKEEPER_DUAL_TRACE_NODE_DEFAULT));
        // Without a zkClusterKey nothing is scheduled and dualTables stays empty, so with table
        // enable no table is dual.
        if (connectInfo.getZkClusterKey() == null) {
            LOG.warn("No zkClusterKey in connect info: no dual tables and no dual trace");
            this.zkConf = null;
            return;
        }
        this.zkConf = ClusterSwitchUtil.createConfWithConnectKey(connectInfo.getZkClusterKey(), conf);
        // first read now, so the dual tables are known once the connection is made
        refreshDualTables();
        long period = conf.getLong(AliHBaseConstants.DUALSERVICE_TRACE_PERIOD,
            AliHBaseConstants.DEFAULT_DUALSERVICE_TRACE_PERIOD);
        // Fixed delay: the next round starts period ms after the previous one ends, and on the
        // single chore thread refreshes and trace publishes never overlap.
        chore.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                refreshDualTables();
                if (traceEnable) {
                    publishTrace();
                }
            }
        }, period, period, TimeUnit.MILLISECONDS);
    }

    private static ThreadPoolExecutor newPool(int threads, int queue, String name) {
        // Core and maximum size are equal, so once all threads are busy and the queue is full
        // execute throws RejectedExecutionException; the queue is kept at one or more because
        // ArrayBlockingQueue rejects a zero capacity.
        ThreadPoolExecutor pool = new ThreadPoolExecutor(threads, threads, 60, TimeUnit.SECONDS,
            new ArrayBlockingQueue<Runnable>(Math.max(1, queue)), Threads.newDaemonThreadFactory(name));
        // Lets idle threads end after 60 seconds even below the core size.
        pool.allowCoreThreadTimeOut(true);
        return pool;
    }

    /**
     * Whether reads of the table go to both clusters.
     */
    public boolean isDualTable(TableName tableName) {
        // With table enable off every table is dual; with it on and the set {"t1"}, "t1" is dual
        // and "t2" is not, names compared as getNameAsString gives them.
        return !tableEnable || dualTables.contains(tableName.getNameAsString());
    }

    public Set<String> getDualTables() {
        return dualTables;
    }

    /**
     * Runs a read as described in the class comment.
     *
     * @param activeCall the read on the active cluster
     * @param standbyCall the same read on the standby cluster, or null to read the active only
     * @return the first answer
     * @throws IOException the active's failure when both failed
     */
    public <T> T execute(TableName tableName, byte[] row, Callable<T> activeCall, Callable<T> standbyCall)
        throws IOException {
        // Plain call on the caller's thread, with no counters and no AutoSwitch update.
        if (standbyCall == null || closed) {
            return call(activeCall);
        }
        boolean swap = autoSwitch != null && autoSwitch.isSwitched(tableName, row);
        Callable<T> first = swap ? standbyCall : activeCall;
        Callable<T> second = swap ? activeCall : standbyCall;
        total.incrementAndGet();

        // Each task adds itself here when it completes, successfully or not; the queue is
        // unbounded so add never blocks.
        final BlockingQueue<Future<T>> done = new LinkedBlockingQueue<Future<T>>();
        FutureTask<T> firstTask = newTask(first, done);
        try {
            activeExecutor.execute(firstTask);
        } catch (RejectedExecutionException e) {
            // The pool is full: the first read runs on the caller's thread, so it is already in
            // done and the poll below returns at once.
            firstTask.run();
        }
        Throwable firstError = null;
        Throwable secondError = null;
        boolean secondStarted = false;
        int pending = 1;
        try {
            // Null means a timeout; a failed first falls through to start the second at once
            // instead of waiting.
            Future<T> finished = done.poll(glitchTimeout, TimeUnit.MILLISECONDS);
            if (finished != null) {
                pending--;
                try {
                    return outcome(finished.get(), true, tableName, row);
                } catch (ExecutionException e) {
                    firstError = e.getCause();
                }
            }
            glitch.incrementAndGet();
            FutureTask<T> secondTask = newTask(second, done);
            try {
                standbyExecutor.execute(secondTask);
                secondStarted = true;
                pending++;
            } catch (RejectedExecutionException e) {
                // Nothing else is started, so the loop waits for the first only; if the first
                // already failed, pending is 0 and the failure path follows.
                LOG.debug("Standby executor is full, waiting for the first cluster only");
            }
            // Returns the first success in completion order; e.g. the first times out and the
            // second answers after 5 ms, the second's result is returned. The loser is not
            // cancelled and keeps its pool thread until it ends.
            while (pending > 0) {
                finished = done.take();
                pending--;
                // Identity comparison tells which error slot a failure fills.
                boolean isFirst = finished == firstTask;
                try {
                    return outcome(finished.get(), isFirst, tableName, row);
                } catch (ExecutionException e) {
                    if (isFirst) {
                        firstError = e.getCause();
                    } else {
                        secondError = e.getCause();
                    }
                }
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag; tasks already running are not stopped.
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("Interrupted while waiting for a dual read");
        }
        // The first task has always completed by here, so firstError is set and is the error
        // thrown.
        failed.incrementAndGet();
        if (autoSwitch != null) {
            // Counts a failure of the cluster asked first without a success of the other.
            autoSwitch.onResult(tableName, row, false, false);
        }
        Throwable error = firstError != null ? firstError : secondError;
        if (secondError != null && firstError != null && secondStarted) {
            LOG.debug("Dual read failed on both clusters, the second with " + secondError);
        }
        // Unlike call, a RuntimeException here is wrapped in an IOException too.
        throw error instanceof IOException ? (IOException) error : new IOException(error);
    }

    private <T> FutureTask<T> newTask(Callable<T> callable, final BlockingQueue<Future<T>> done) {
        return new FutureTask<T>(callable) {
            @Override
            protected void done() {
                // FutureTask calls done once after the task finished, failed or was cancelled.
                done.add(this);
            }
        };
    }

    private <T> T outcome(T result, boolean byFirst, TableName tableName, byte[] row) {
        (byFirst ? activeSuccess : standbySuccess).incrementAndGet();
        if (autoSwitch != null) {
            // A win by the second is passed as servedByFirst false and servedBySecond true, so it
            // counts both as a failure of the first and as a success of the other.
            autoSwitch.onResult(tableName, row, byFirst, !byFirst);
        }
        return result;
    }

    /**
     * Checked exceptions other than IOException are wrapped; IOException and RuntimeException pass
     * through unchanged.
     */
    private static <T> T call(Callable<T> callable) throws IOException {
        try {
            return callable.call();
        } catch (IOException | RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /**
     * This client's counts since it started, as published in the dual trace node.
     */
    public JsonObject getMetrics() {
        // Each counter is read on its own, so the values are not one consistent snapshot.
        JsonObject metrics = new JsonObject();
        metrics.addProperty("client", clientId);
        metrics.addProperty("time", System.currentTimeMillis());
        metrics.addProperty("activeCluster", connection.getActiveConnectKey());
        metrics.addProperty("standbyCluster", connection.getStandbyConnectKey());
        metrics.addProperty("total", total.get());
        metrics.addProperty("activeSuccess", activeSuccess.get());
        metrics.addProperty("standbySuccess", standbySuccess.get());
        metrics.addProperty("glitch", glitch.get());
        metrics.addProperty("failed", failed.get());
        return metrics;
    }

    /**
     * Synchronized so the chore thread and close never open or close the watcher at the same time.
     */
    private synchronized ZKWatcher getZooKeeper() throws IOException {
        if (zk == null && !closed) {
            zk = new ZKWatcher(zkConf, "DualExecutor-" + clientId, null, false);
            // The listener hears events for every path on this watcher; onDualTableEvent keeps
            // only the dual table node.
            zk.registerListener(new ZKListener(zk) {
                @Override
                public void nodeCreated(String path) {
                    onDualTableEvent(path);
                }

                @Override
                public void nodeDeleted(String path) {
                    onDualTableEvent(path);
                }

                @Override
                public void nodeDataChanged(String path) {
                    onDualTableEvent(path);
                }
            });
        }
        return zk;
    }

    private void onDualTableEvent(String path) {
        if (dualTableNode.equals(path) && !closed) {
            // Rereads run on the chore thread, not on the ZooKeeper event thread, and never at the
            // same time as a periodic round.
            chore.execute(new Runnable() {
                @Override
                public void run() {
                    refreshDualTables();
                }
            });
        }
    }

    /**
     * Reads the dual table node and watches it for changes.
     */
    private void refreshDualTables() {
        if (closed) {
            return;
        }
        try {
            ZKWatcher watcher = getZooKeeper();
            Set<String> tables = new HashSet<String>();
            // Sets a watch even when the node is missing, so its later creation fires nodeCreated;
            // ZooKeeper watches fire once, and this reread arms them again.
            if (ZKUtil.watchAndCheckExists(watcher, dualTableNode)) {
                byte[] data = ZKUtil.getDataAndWatch(watcher, dualTableNode);
                if (data != null && data.length > 0) {
                    List<String> list = DualUtil.toDualTables(data);
                    tables.addAll(list);
                }
            }
            // Logs only when the set changed.
            if (!tables.equals(dualTables)) {
                LOG.info("Dual tables: " + tables);
            }
            dualTables = Collections.unmodifiableSet(tables);
        } catch (Exception e) {
            onZooKeeperError("Read dual tables from " + dualTableNode, e);
        }
    }

    private void publishTrace() {
        if (closed) {
            return;
        }
        try {
            ZKWatcher watcher = getZooKeeper();
            // The trace parent is created as persistent if absent.
            ZKUtil.createWithParents(watcher, dualTraceNode);
            String node = ZNodePaths.joinZNode(dualTraceNode, clientId);
            byte[] data = DualUtil.toDualTraceBytes(getMetrics());
            // Returns false when the node already exists, which is then overwritten; being
            // ephemeral, the node disappears when the session ends and is created again by the
            // next round after a new session.
            if (!ZKUtil.createEphemeralNodeAndWatch(watcher, node, data)) {
                ZKUtil.setData(watcher, node, data);
            }
        } catch (Exception e) {
            onZooKeeperError("Publish dual trace to " + dualTraceNode, e);
        }
    }

    /**
     * An expired session is not renewed by ZKWatcher: drop it, the next round opens a new one.
     */
    private synchronized void onZooKeeperError(String what, Exception e) {
        LOG.warn(what + " failed: " + e);
        // Other errors keep the watcher and are retried on the next round.
        if (e instanceof KeeperException.SessionExpiredException && zk != null) {
            zk.close();
            zk = null;
        }
    }

    @Override
    public void close() {
        // Set first, so execute falls back to direct calls and refreshes and publishes stop;
        // shutdownNow interrupts reads that are still running.
        closed = true;
        chore.shutdownNow();
        activeExecutor.shutdownNow();
        standbyExecutor.shutdownNow();
        synchronized (this) {
            if (zk != null) {
                zk.close();
                zk = null;
            }
        }
    }
}
