/*
 * Tracks one client operation: its type, start time, timeout budget, user to act as,
 * consistency-check flag, optional callback and a concurrent log of timed steps. Code handling the
 * request records each step with markOperationPoint and asks getRemainingTime how much of the
 * budget is left. When time runs out, getOperationTimeoutException builds an exception whose
 * message carries elapsed time, VM pause time, accumulated pre-send time and a short list of the
 * slowest recorded steps. The two static sets sort operation types into user reads and user
 * writes, and a ThreadLocal slot can hold a context per thread.
 */
package com.alibaba.lindorm.client.core.ipc;

import com.alibaba.lindorm.client.AsyncCallback;
import com.alibaba.lindorm.client.core.utils.VMPauseGuard;
import com.alibaba.lindorm.client.exception.OperationTimeoutException;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumSet;
import java.util.LinkedList;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * 一次操作的上下文信息
 */
public class OperationContext {

    /**
     * Per-thread holder for a context; nothing in this class sets or reads it, so it stays empty
     * unless other code fills it.
     */
    public static final ThreadLocal<OperationContext> curOperationContext = new ThreadLocal<OperationContext>();

    public enum OperationType {
        SELECT,
        UPSERT,
        DELETE,
        WPUT,
        WMULTIPUT,
        WGET,
        WMULTIGET,
        WDELETE,
        WMULTIDELETE,
        WSCAN,
        WINCREMENT,
        WAPPEND,
        WEXIST,

        // ddl
        CREATE,
        DROP,
        TRUNCATE,
        CHECKSTATE,
        ENABLE,
        DISABLE,
        MODIFY,
        PERMISSION,
        DESCRIBE,
        NAMESPACE,
        USER,
        ACL,
        PING,
        GROUP,
        INCREASE,
        SYSTEM,
        CONDITIONAL_UPSERT,

        BATCH,
        BATCHGET,
        PUT,
        GET,
        CHECKANDPUT,
        SCAN,
        CHECKANDDELETE,
        APPEND,
        AGGREGATE,

        // other operation
        EXPORTER,
        GETEXPLOGS,
        COMPLETEEXPLOG,
        LEADERSWITCH,
        SPLIT,
        PREWARM,
        CONCENSUS,
        CONCENSUS_LOCAL,
        QUOTA,
        CIPHER,
        LOCATE,
        CHECKANDMUTATE,
        UPDATECONFIG,
        MERGE,
        WEXEC,
        EXEC,
        FLUSH,
        COMPACT,
        INDEXMULTI,
        INDEXBUILD,
        RELOAD,
    }

    /**
     * 是否为用户有数据写入/删除的操作
     */
    private static final Set<OperationType> writeOpSet = Collections.unmodifiableSet(
            EnumSet.of(
                    OperationType.UPSERT, OperationType.DELETE, OperationType.CONDITIONAL_UPSERT,
                    OperationType.INCREASE, OperationType.APPEND, OperationType.BATCH, OperationType.WPUT,
                    OperationType.WMULTIDELETE, OperationType.WMULTIPUT, OperationType.WDELETE,
                    OperationType.WINCREMENT, OperationType.WAPPEND,
                    OperationType.CHECKANDPUT, OperationType.CHECKANDDELETE, OperationType.CHECKANDMUTATE, OperationType.PUT
            ));
    /**
     * 是否为用户select操作
     */
    private static final Set<OperationType> readOpSet = Collections.unmodifiableSet(
            EnumSet.of(
                    OperationType.SELECT, OperationType.BATCHGET, OperationType.AGGREGATE, OperationType.WMULTIGET,
                    OperationType.WGET, OperationType.WSCAN, OperationType.WEXIST,
                    OperationType.GET, OperationType.SCAN
            ));

    /**
     * Answers by membership in writeOpSet; types in neither set, such as CREATE or PING, return
     * false here and from isUserReadOperation, and a null type also returns false because
     * EnumSet.contains accepts null.
     */
    public static boolean isUserWriteOperation(OperationType operationType) {
        return writeOpSet.contains(operationType);
    }

    public static boolean isUserReadOperation(OperationType operationType) {
        return readOpSet.contains(operationType);
    }

    /**
     * 本操作起始时间
     */
    private long startTime;
    /**
     * 整个操作的超时控制的按照绝对时间,不包括vm暂停时间
     */
    private int operationTimeout;
    /**
     * 最大容忍vm暂停时间
     */
    private final int maxVMPauseDelay;
    /**
     * 整个操作中需要临时记录的key、value或者message
     */
    private ConcurrentLinkedQueue<OperationPoint> operationPointList;
    /**
     * 操作类型
     */
    private OperationType operationType;

    private AsyncCallback callBack;

    private final VMPauseGuard vmPauseGuard;

    private String doAsUser = null;
    
    /**
     * 跳过consistency检查
     */
    private boolean skipConsistencyCheck;

    public OperationContext(OperationType operationType, int operationTimeout, String doAsUser) {
        // Passes a maxVMPauseDelay of 0, so no VMPauseGuard is created and getVMPauseDelayTime
        // always returns 0 for contexts built this way.
        this(operationType, operationTimeout, 0, doAsUser, false);
    }
    
    public OperationContext(OperationType operationType, int operationTimeout, String doAsUser, boolean skipConsistencyCheck) {
        this(operationType, operationTimeout, 0, doAsUser, skipConsistencyCheck);
    }

    public OperationContext(OperationType operationType, int operationTimeout, int maxVMPauseDelay, String doAsUser,
            boolean skipConsistencyCheck) {
        this.operationType = operationType;
        this.startTime = System.currentTimeMillis();
        this.operationTimeout = operationTimeout;
        this.operationPointList = new ConcurrentLinkedQueue<OperationPoint>();
        // A negative limit is clamped to 0, and the guard exists only for a positive limit, so
        // zero or negative input turns pause tracking off.
        this.maxVMPauseDelay = Math.max(maxVMPauseDelay, 0);
        this.vmPauseGuard = maxVMPauseDelay > 0 ? new VMPauseGuard() : null;
        this.doAsUser = doAsUser;
        this.skipConsistencyCheck = skipConsistencyCheck;
    }

    public long getStartTime() {
        return startTime;
    }

    public OperationType getOperationType() {
        return operationType;
    }

    /**
     * 记录操作中的关键点
     *
     * @param pointTookTime 这步关键点耗时，ms
     * @param pointType     这步完成的操作
     * @param pointMessages 操作相关的一些信息，比如这步操作中的key，value，ip
     */
    public void markOperationPoint(long pointTookTime, OperationPointType pointType, Object... pointMessages) {
        operationPointList.add(new OperationPoint(pointTookTime, pointType, pointMessages));
    }

    /**
     * 返回本次操作剩余的时间
     */
    public long getRemainingTime(long now) {
        // Uses wall-clock time since construction, so VM pauses are not subtracted here; for
        // example, a 3000 ms timeout started at 1000 gives 1500 at now=2500 and 0, never a
        // negative value, at now=5000.
        return getRemainingTime(operationTimeout, now, startTime);
    }

    /**
     * vm暂停时间
     */
    public int getVMPauseDelayTime() {
        if (vmPauseGuard != null) {
            // Bounds the measured pause to the range from 0 to maxVMPauseDelay; with a limit of
            // 500, a measured 800 gives 500 and a measured 120 gives 120, and the int cast is safe
            // because the limit is an int.
            return (int) Math.max(Math.min(maxVMPauseDelay, vmPauseGuard.pauseTime()), 0);
        }
        return 0;
    }

    public static long getRemainingTime(int operationTimeout, long now, long startTime) {
        // The subtraction is done in long, so a large gap between now and startTime cannot wrap
        // the int timeout.
        return Math.max(0, operationTimeout - (now - startTime));
    }

    public OperationTimeoutException getOperationTimeoutException(long now, String exceptionMsg, Throwable cause) {
        StringBuilder msgPrefix = new StringBuilder();
        // The message always starts with elapsed ms and the configured timeout; the optional parts
        // follow only when they carry information.
        msgPrefix.append("Failed after ").append(now - startTime).append("ms, ")
                .append("operationTimeout=").append(operationTimeout);
        if (vmPauseGuard != null) {
            msgPrefix.append(", vmPauseTime=").append(vmPauseGuard.pauseTime());
        }
        // Pre-send time appears only when something was added through addPendingSendingTime and
        // the sum is positive.
        if (pendingSendingTime > 0) {
            msgPrefix.append(", beforeSentRequestTime=").append(pendingSendingTime);
        }
        if (exceptionMsg != null) {
            msgPrefix.append(", exceptions=").append(exceptionMsg);
        }
        // Appends the short step summary rather than toString, which limits the message to at most
        // six slow steps.
        msgPrefix.append(", ").append(toSimpleString());
        if (cause != null) {
            return new OperationTimeoutException(msgPrefix.toString(), cause);
        }
        return new OperationTimeoutException(msgPrefix.toString());
    }

    @Override
    public String toString() {
        // A new formatter on each call avoids sharing SimpleDateFormat, which is not thread-safe;
        // it formats in the JVM default time zone.
        SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        StringBuilder buffer = new StringBuilder(256);
        buffer.append("{" + timeFormat.format(new Date(startTime)) + "(" + startTime + ") "
                + operationType + "}");
        // Each step prints as its offset from startTime at recording, then its took time, type and
        // all its messages.
        Collection<OperationPoint> toPrintPoints = trimOperationPointForPrint(20);
        for (OperationPoint operationPoint : toPrintPoints) {
            Object[] messages = operationPoint.getMessages();
            buffer.append(",{" + (operationPoint.ts - startTime)
                    + "-" + operationPoint.getTookTime()
                    + ":" + operationPoint.getType()
                    + (messages != null ? "," + Arrays.asList(messages) : "") + "}");
        }
        return buffer.toString();
    }

    /**
     * 记录前n个耗时最高的operation point
     */
    private Collection<OperationPoint> trimOperationPointForPrint(int maxOutputNum) {
        // At or under the limit the live queue itself is returned, so steps print in recording
        // order; above it, only the slowest steps are kept.
        if (operationPointList.size() <= maxOutputNum) {
            return operationPointList;
        }
        // Min-heap on tookTime sized N+1: each add that pushes the size past N polls the fastest,
        // leaving the N largest took times.
        PriorityQueue<OperationPoint> topNPoints =
                new PriorityQueue<OperationPoint>(maxOutputNum + 1, new Comparator<OperationPoint>() {
                    @Override
                    public int compare(OperationPoint o1, OperationPoint o2) {
                        return (int) o1.tookTime - (int) o2.tookTime;
                    }
                });
        for (OperationPoint operationPoint : operationPointList) {
            topNPoints.add(operationPoint);
            if (topNPoints.size() > maxOutputNum) {
                topNPoints.poll();
            }
        }
        // Polling the min-heap yields ascending took times and addFirst reverses them; for took
        // times 5, 1, 9 with N=2 the heap keeps 5 and 9 and the result is 9 then 5.
        LinkedList<OperationPoint> toReturnPoints = new LinkedList<OperationPoint>();
        while (!topNPoints.isEmpty()) {
            toReturnPoints.addFirst(topNPoints.poll());
        }
        return toReturnPoints;
    }

    public String toSimpleString() {
        SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        StringBuilder buffer = new StringBuilder(256);
        buffer.append("{" + timeFormat.format(new Date(startTime)) + "(" + startTime + ") "
                + operationType + "}");
        // 只保留 maxPrintOperationPoints 个点range在限制里面
        int i = 0;
        final int maxPrintOperationPoints = 6;
        Collection<OperationPoint> toPrintPoints = trimOperationPointForPrint(20);
        for (OperationPoint operationPoint : toPrintPoints) {
            // Steps of 2 ms or less are skipped, and each printed step shows at most its first two
            // messages.
            if (operationPoint.getTookTime() <= 2) {
                continue;
            }
            Object[] messages = operationPoint.getMessages();
            buffer.append(",{" + (operationPoint.ts - startTime)
                    + "-" + operationPoint.getTookTime()
                    + ":" + operationPoint.getType() + (messages != null ? "," + Arrays.asList(messages).subList(0, Math.min(messages.length, 2)) : "") + "}");
            // Stops after six printed steps, counting only those that passed the 2 ms filter.
            if (++i == maxPrintOperationPoints) {
                break;
            }
        }
        // The total counts every recorded step, including skipped fast ones, so it can appear even
        // when fewer than six were printed.
        int opCount = operationPointList.size();
        if (opCount > maxPrintOperationPoints) {
            buffer.append(",{...TotalOpPoint=" + opCount + "}");
        }
        return buffer.toString();
    }

    /**
     * One recorded step; ts is taken when the point is created, so printed offsets show when a
     * step was recorded, not when it began.
     */
    private static class OperationPoint {
        private long tookTime;
        private OperationPointType pointType;
        private Object[] messages;
        private long ts;

        OperationPoint(long tookTime, OperationPointType pointType, Object... messages) {
            this.tookTime = tookTime;
            this.pointType = pointType;
            this.messages = messages;
            this.ts = System.currentTimeMillis();
        }

        long getTookTime() {
            return tookTime;
        }

        OperationPointType getType() {
            return pointType;
        }

        Object[] getMessages() {
            return messages;
        }
    }

    public enum OperationPointType {
        UPDATE_ROOT, LOCATE_REGION, GET_CONNECTION, SEND_CALL, WAIT_RESPONSE;
    }

    public AsyncCallback getCallBack() {
        return callBack;
    }

    public void setCallBack(AsyncCallback callBack) {
        this.callBack = callBack;
    }

    public String getDoAsUser() {
        return doAsUser;
    }

    public boolean isSkipConsistencyCheck() {
        return skipConsistencyCheck;
    }

    /**
     * Running total of time reported before a request was sent; it is only read when building the
     * timeout message.
     */
    private volatile long pendingSendingTime = 0;

    public void addPendingSendingTime(long pendingSendingTime) {
        // Adds each amount to the existing sum instead of replacing it.
        this.pendingSendingTime += pendingSendingTime;
    }

}
