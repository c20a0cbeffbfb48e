package com.alibaba.hbase.haclient.dualservice;

import com.alibaba.hbase.client.AliHBaseConstants;
import com.alibaba.hbase.haclient.AliHBaseMultiClusterConnectionImpl;

import java.io.IOException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.util.Bytes;

/**
 * Switches to the standby when the active keeps failing while the standby answers, judged from
 * the outcomes of dual reads.
 * <p>
 * Outcomes are counted per scope: the whole connection, a table or a row, as
 * {@code hbase.autoswitch.switch.level} (CONNECTION, TABLE, KEY) says. A scope switches once its
 * active has failed (or been beaten by the standby) at least the fail limit times and at least the
 * fail percentage of its requests, and its standby has answered at least the success limit times.
 * At CONNECTION level that exchanges the connection's active and standby clusters; at TABLE and
 * KEY level the scope's reads then ask the standby first (and switch back the same way). Counts
 * start anew every {@code autoswitch.interval} ms and after every switch of the connection.
 */
public class AutoSwitch {
    private static final Log LOG = LogFactory.getLog(AutoSwitch.class);

    public enum Level {
        CONNECTION, TABLE, KEY
    }

    private final AliHBaseMultiClusterConnectionImpl connection;
    private final Level level;
    private final long activeFailLimit;
    private final float activeFailPercentage;
    private final long standbySuccessLimit;
    private final long interval;
    private final ConcurrentHashMap<String, Counter> counters = new ConcurrentHashMap<String, Counter>();
    private final Set<String> switchedScopes = ConcurrentHashMap.newKeySet();

    public AutoSwitch(Configuration conf, AliHBaseMultiClusterConnectionImpl connection) {
        this.connection = connection;
        this.level = Level.valueOf(conf.get(AliHBaseConstants.AUTOSWITCH_SWITCH_LEVEL,
            AliHBaseConstants.DEFAULT_AUTOSWITCH_SWITCH_LEVEL).trim().toUpperCase());
        switch (level) {
            case CONNECTION:
                activeFailLimit = conf.getInt(AliHBaseConstants.CONNECTION_ACTIVE_FAIL_LIMIT,
                    AliHBaseConstants.DEFAULT_CONNECTION_ACTIVE_FAIL_LIMIT);
                activeFailPercentage = conf.getFloat(AliHBaseConstants.CONNECTION_ACTIVE_FAIL_LIMIT_PECENTAGE,
                    AliHBaseConstants.DEFAULT_CONNECTION_ACTIVE_FAIL_LIMIT_PECENTAGE);
                standbySuccessLimit = conf.getInt(AliHBaseConstants.CONNECTION_STANDBY_SUCCESS_LIMIT,
                    AliHBaseConstants.DEFAULT_CONNECTION_STANDBY_SUCCESS_LIMIT);
                break;
            case TABLE:
                activeFailLimit = conf.getInt(AliHBaseConstants.TABLE_ACTIVE_FAIL_LIMIT,
                    AliHBaseConstants.DEFAULT_TABLE_ACTIVE_FAIL_LIMIT);
                activeFailPercentage = conf.getFloat(AliHBaseConstants.TABLE_ACTIVE_FAIL_LIMIT_PECENTAGE,
                    AliHBaseConstants.DEFAULT_TABLE_ACTIVE_FAIL_LIMIT_PECENTAGE);
                standbySuccessLimit = conf.getInt(AliHBaseConstants.TABLE_STANDBY_SUCCESS_LIMIT,
                    AliHBaseConstants.DEFAULT_TABLE_STANDBY_SUCCESS_LIMIT);
                break;
            default:
                activeFailLimit = conf.getInt(AliHBaseConstants.KEY_ACTIVE_FAIL_LIMIT,
                    AliHBaseConstants.DEFAULT_KEY_ACTIVE_FAIL_LIMIT);
                activeFailPercentage = 0f;
                standbySuccessLimit = conf.getInt(AliHBaseConstants.KEY_STANDBY_SUCCESS_LIMIT,
                    AliHBaseConstants.DEFAULT_KEY_STANDBY_SUCCESS_LIMIT);
                break;
        }
        this.interval = conf.getLong(AliHBaseConstants.AUTOSWITCH_INTERVAL,
            AliHBaseConstants.DEFAULT_AUTOSWITCH_INTERVAL);
    }

    public Level getLevel() {
        return level;
    }

    private String scope(TableName tableName, byte[] row) {
        switch (level) {
            case CONNECTION:
                return "";
            case TABLE:
                return tableName.getNameAsString();
            default:
                return tableName.getNameAsString() + "/" + Bytes.toStringBinary(row);
        }
    }

    /**
     * Whether reads of this table and row should ask the standby first (TABLE and KEY level).
     */
    public boolean isSwitched(TableName tableName, byte[] row) {
        return level != Level.CONNECTION && !switchedScopes.isEmpty()
            && switchedScopes.contains(scope(tableName, row));
    }

    /**
     * Counts the outcome of one dual read.
     *
     * @param servedByFirst whether the cluster asked first answered it
     * @param servedBySecond whether the cluster asked second answered it
     */
    public void onResult(TableName tableName, byte[] row, boolean servedByFirst, boolean servedBySecond) {
        String scope = scope(tableName, row);
        long now = System.currentTimeMillis();
        Counter counter = counters.computeIfAbsent(scope, k -> new Counter(now));
        if (now - counter.start >= interval) {
            Counter fresh = new Counter(now);
            counter = counters.replace(scope, counter, fresh) ? fresh
                : counters.computeIfAbsent(scope, k -> new Counter(now));
        }
        long total = counter.total.incrementAndGet();
        long failed = servedByFirst ? counter.failed.get() : counter.failed.incrementAndGet();
        long standbySuccess = servedBySecond ? counter.standbySuccess.incrementAndGet() : counter.standbySuccess.get();
        if (failed >= activeFailLimit && failed >= activeFailPercentage * total
            && standbySuccess >= standbySuccessLimit && counters.remove(scope, counter)) {
            // one thread wins the remove, so a scope switches once per reached limit
            switchScope(scope, failed, total, standbySuccess);
        }
    }

    private void switchScope(String scope, long failed, long total, long standbySuccess) {
        String why = failed + " of " + total + " requests failed on the cluster asked first and "
            + standbySuccess + " were answered by the other";
        if (level == Level.CONNECTION) {
            LOG.warn("Auto switch of the connection: " + why);
            try {
                connection.switchActiveAndStandby();
            } catch (IOException e) {
                LOG.error("Auto switch failed", e);
            }
        } else if (switchedScopes.remove(scope)) {
            LOG.warn("Auto switch of " + scope + " back to the active cluster: " + why);
        } else {
            switchedScopes.add(scope);
            LOG.warn("Auto switch of " + scope + " to the standby cluster: " + why);
        }
    }

    /**
     * Forgets all counts and switched scopes; called when the connection switches.
     */
    public void reset() {
        counters.clear();
        switchedScopes.clear();
    }

    private static class Counter {
        final long start;
        final AtomicLong total = new AtomicLong();
        final AtomicLong failed = new AtomicLong();
        final AtomicLong standbySuccess = new AtomicLong();

        Counter(long start) {
            this.start = start;
        }
    }
}
