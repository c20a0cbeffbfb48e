/*
 * Builds a delete request with fluent setters, checks it, and sends it through the connection's
 * DML retrying caller. The setters are from, columns, columnRange and its shortcuts, where and
 * timestamp, and from and where must be set before either execute path runs, since validate
 * refuses a request without them. execute blocks and returns the affected row count, reporting
 * success or failure to the table metrics and to the service's operation hooks. executeAsync hands
 * the same callable to an async handler that reads the count from the result. writeTo and readFrom
 * carry the same fields after the DmlOperation part, in mirrored order.
 */
package com.alibaba.lindorm.client.core.tableservice;

import com.alibaba.lindorm.client.AsyncCallback;
import com.alibaba.lindorm.client.LindormClientConstants;
import com.alibaba.lindorm.client.core.LindormTableService;
import com.alibaba.lindorm.client.core.expression.ExpressionType;
import com.alibaba.lindorm.client.core.ipc.ClientCompletableFuture;
import com.alibaba.lindorm.client.core.ipc.LServerCallable;
import com.alibaba.lindorm.client.core.ipc.OperationContext.OperationType;
import com.alibaba.lindorm.client.core.ipc.RetryingCaller;
import com.alibaba.lindorm.client.core.meta.TableMeta;
import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.CollectionUtils;
import com.alibaba.lindorm.client.core.utils.CompilerUtils;
import com.alibaba.lindorm.client.core.utils.SchemaUtils;
import com.alibaba.lindorm.client.core.utils.WritableUtils;
import com.alibaba.lindorm.client.dml.ColumnKey;
import com.alibaba.lindorm.client.dml.Condition;
import com.alibaba.lindorm.client.dml.Delete;
import com.alibaba.lindorm.client.exception.IllegalRequestException;
import com.alibaba.lindorm.client.exception.LindormException;
import com.alibaba.lindorm.client.exception.TableNotFoundException;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Future;

/**
 * Deletes the rows matching a where condition, or only some of their columns: the listed columns
 * and/or a range of columns. With a timestamp only the versions up to it are deleted (before it
 * when not inclusive). The result is the number of rows the server deleted.
 */
public class LDelete extends DmlOperation implements Delete {

    /**
     * Never null: the default and the setters always give a list, so size, isEmpty and equals need
     * no null check.
     */
    private List<ColumnKey> columns            = Collections.emptyList();
    private Condition       where;

    /**
     * A separate flag is needed because null start or end columns are valid open bounds and so
     * cannot themselves mean "no range".
     */
    private boolean         hasColumnRange     = false;
    private ColumnKey       startColumn;
    /**
     * Start inclusive and end exclusive are the defaults that columnRange(start, end) uses and
     * that readFrom restores when no range is present.
     */
    private boolean         startInclusive     = true;
    private ColumnKey       endColumn;
    private boolean         endInclusive       = false;

    /**
     * Left at LATEST_TIMESTAMP unless timestamp() is called; toString prints no timestamp clause
     * in that case.
     */
    private long            timestamp          = LindormClientConstants.LATEST_TIMESTAMP;
    private boolean         timestampInclusive = true;

    public LDelete() {
    }

    public LDelete(LindormTableService service) {
        super(service);
    }

    @Override
    public Delete from(String tableName) throws LindormException {
        // The namespace comes from the attached service; an LDelete made without one keeps
        // whatever namespace it already had.
        if (service != null) {
            this.namespace = service.getNamespace();
        }
        this.tableName = tableName;
        return this;
    }

    @Override
    public Delete columns(String... columns) {
        // Replaces any earlier column list rather than appending to it.
        this.columns = CollectionUtils.newArrayListWithCapacity(columns.length);
        for (String col : columns) {
            // Each string is turned into bytes by Bytes.toBytes and then wrapped as a column key.
            this.columns.add(new ColumnKey(Bytes.toBytes(col)));
        }
        return this;
    }

    @Override
    public Delete columns(byte[]... columns) {
        this.columns = CollectionUtils.newArrayListWithCapacity(columns.length);
        for (byte[] col : columns) {
            this.columns.add(new ColumnKey(col));
        }
        return this;
    }

    @Override
    public Delete columns(List<ColumnKey> columns) {
        // The given list is stored as is, not copied, so later changes the caller makes to it show
        // up in this delete.
        this.columns = columns == null ? Collections.<ColumnKey> emptyList() : columns;
        return this;
    }

    /**
     * A null start runs from the first column, a null end to the last.
     */
    @Override
    public Delete columnRange(ColumnKey start, boolean startInclusive, ColumnKey end,
                              boolean endInclusive) {
        // Every call overwrites all five range fields, since one delete holds a single range.
        this.hasColumnRange = true;
        this.startColumn = start;
        this.startInclusive = startInclusive;
        this.endColumn = end;
        this.endInclusive = endInclusive;
        return this;
    }

    /**
     * The start column is deleted, the end column is not.
     */
    @Override
    public Delete columnRange(ColumnKey start, ColumnKey end) {
        return columnRange(start, true, end, false);
    }

    @Override
    public Delete columnRangeStartFrom(ColumnKey startColumnKey, boolean inclusive) {
        // For example columnRangeStartFrom(c, false) gives the range (c, open end).
        return columnRange(startColumnKey, inclusive, null, false);
    }

    @Override
    public Delete columnRangeEndWith(ColumnKey endColumnKey, boolean inclusive) {
        // For example columnRangeEndWith(c, true) gives the range [open start, c].
        return columnRange(null, true, endColumnKey, inclusive);
    }

    @Override
    public Delete where(Condition expression) {
        this.where = expression;
        return this;
    }

    @Override
    public Delete timestamp(long timestamp) {
        return timestamp(timestamp, true);
    }

    @Override
    public Delete timestamp(long timestamp, boolean inclusive) {
        // Checked before either field changes, so if validation throws, the earlier timestamp and
        // flag stay.
        SchemaUtils.validateTimestamp(timestamp);
        this.timestamp = timestamp;
        this.timestampInclusive = inclusive;
        return this;
    }

    @Override
    public void internalSetTTL(long ttl) {
        // Always throws, whatever value is given.
        throw new UnsupportedOperationException("Setting TTLs on Delete is not supported");
    }

    public List<ColumnKey> getColumns() {
        return columns;
    }

    public Condition getWhere() {
        return where;
    }

    public boolean hasColumnRange() {
        return hasColumnRange;
    }

    public ColumnKey getStartColumn() {
        return startColumn;
    }

    public boolean isStartInclusive() {
        return startInclusive;
    }

    public ColumnKey getEndColumn() {
        return endColumn;
    }

    public boolean isEndInclusive() {
        return endInclusive;
    }

    /**
     * {@link LindormClientConstants#LATEST_TIMESTAMP} when no timestamp was set.
     */
    public long getTimestamp() {
        return timestamp;
    }

    public boolean isTimestampInclusive() {
        return timestampInclusive;
    }

    private LServerCallable<LMutationResult> buildDeleteCallable() {
        return new LServerCallable<LMutationResult>(this, OperationType.DELETE) {

            @Override
            public LMutationResult call() throws Exception {
                // The whole LDelete is handed to the server's delete; the result's affected-row
                // count is what both execute paths return.
                return server.delete(LDelete.this);
            }
        };
    }

    private class AsyncDeleteHandler extends AsyncLMutationResultHandler<Integer> {

        public AsyncDeleteHandler(AsyncCallback<Integer> callback, OperationType operationType,
                                  long startTime, Object traceContext,
                                  RetryingCaller<LMutationResult> caller) {
            super(callback, operationType, startTime, traceContext, caller);
        }

        @Override
        protected Integer getReturnValue(LMutationResult result) {
            // The affected-row count becomes the Integer passed to the callback.
            return result.getNumberOfRowsAffected();
        }
    }

    @Override
    public Future<Integer> executeAsync() throws LindormException {
        final ClientCompletableFuture<Integer> future = new ClientCompletableFuture<Integer>();
        // Wraps the future in a callback, so the future completes with the row count or
        // exceptionally with the callback's error.
        executeAsync(new AsyncCallback<Integer>() {

            @Override
            public void onComplete(Integer result) {
                future.complete(result);
            }

            @Override
            public void onError(Throwable exception) {
                future.completeExceptionally(exception);
            }

            @Override
            public boolean shouldProcessResultInPool() {
                return false;
            }
        });
        return future;
    }

    /**
     * A bad request throws here; errors of the call itself go to the callback.
     */
    @Override
    public void executeAsync(AsyncCallback<Integer> callback) throws LindormException {
        // Checked before routing and before any connection work, so a bad request throws to the
        // caller and never reaches the handler.
        validate(this);
        setupRouteKey();

        OperationType operationType = OperationType.DELETE;
        RetryingCaller<LMutationResult> caller = service.getLConnection().getDMLRetryingCaller(
            getOperationTimeout(), getGlitchTimeout(), service.getDoAsUser());
        LServerCallable<LMutationResult> callable = buildDeleteCallable();
        Object traceContext = service.startOperationAsync(tableName, operationType);
        AsyncDeleteHandler handler = new AsyncDeleteHandler(callback, operationType,
            System.currentTimeMillis(), traceContext, caller);
        // Returns at once; the outcome reaches the caller only through the handler and its
        // callback.
        caller.withRetriesAsync(callable, handler);
    }

    /**
     * Returns the number of rows deleted.
     */
    @Override
    public int execute() throws LindormException {
        // Validation comes before the start time and startOperation, so a refused request is
        // neither timed nor reported to the metrics.
        validate(this);
        long start = System.currentTimeMillis();
        service.startOperation(tableName, OperationType.DELETE);
        RetryingCaller<LMutationResult> caller = service.getLConnection().getDMLRetryingCaller(
            getOperationTimeout(), getGlitchTimeout(), service.getDoAsUser());
        try {
            LServerCallable<LMutationResult> callable = buildDeleteCallable();
            // Unlike the async path, routing runs inside the try here, so a failure while setting
            // up the route key is wrapped and counted as an error.
            setupRouteKey();
            LMutationResult response = caller.withRetries(callable);
            // Result attributes are applied to this delete before the row count is read.
            handleResultAttributes(this, response);
            int affectedRows = response.getNumberOfRowsAffected();
            // The latency is the wall time in ms since just after validation, retries included.
            service.getLConnection().getTableMetricsManager()
                .onOperationSuccess(namespace, tableName, OperationType.DELETE,
                    System.currentTimeMillis() - start, affectedRows);
            service.endOperationSuccessfully(tableName, caller);
            return affectedRows;
        } catch (Throwable t) {
            // A missing table drops its cached meta so the next call reloads it.
            if (t instanceof TableNotFoundException) {
                service.getLConnection().getTableMetaCache().removeTable(namespace, tableName);
            }
            // Every throwable, TableNotFoundException included, is rethrown as a plain
            // LindormException, so callers cannot catch the original type. The original is kept as
            // the cause only when the service's isInitCauseBy is set; otherwise only the message
            // built from it remains.
            String msg = buildErrorMsg(OperationType.DELETE, t, System.currentTimeMillis() - start);
            LindormException error = new LindormException(msg);
            if (service.isInitCauseBy()) {
                error.initCause(t);
            }
            service.getLConnection().getTableMetricsManager()
                .onOperationError(namespace, tableName, OperationType.DELETE, error);
            // The service hook receives the original throwable, not the wrapper.
            service.endOperationExceptionally(tableName, caller, t);
            throw error;
        }
    }

    /**
     * Routing is best effort: a row key that cannot be derived from the where condition gives
     * null.
     */
    @Override
    protected byte[] computeRowKey(TableMeta meta) throws LindormException {
        try {
            // Any throwable, not only a LindormException, gives null instead of failing the
            // delete.
            return CompilerUtils.getRowKeyForRouting(meta, where);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Layout after the DmlOperation fields: the columns, the where condition (type ordinal, then
     * body), the timestamp and its inclusive flag, then the column range behind a presence flag,
     * each end behind its own presence flag and followed by its inclusive flag.
     */
    @Override
    public void writeTo(DataOutput out) throws IOException {
        super.writeTo(out);
        // A count comes first so that readFrom knows how many keys follow.
        WritableUtils.writeVInt(out, columns.size());
        for (ColumnKey column : columns) {
            column.writeTo(out);
        }
        if (where != null) {
            // The ordinal lets readFrom create the right Condition type before reading its body;
            // the NONE ordinal marks a missing condition and has no body.
            WritableUtils.writeVInt(out, ExpressionType.getOrdinal(where));
            where.writeTo(out);
        } else {
            WritableUtils.writeVInt(out, ExpressionType.NONE_EXPRESSION_ORDINAL);
        }
        WritableUtils.writeVLong(out, timestamp);
        out.writeBoolean(timestampInclusive);
        out.writeBoolean(hasColumnRange);
        if (hasColumnRange) {
            // Each bound is written as a presence flag, the key if present, then its inclusive
            // flag.
            writeColumnBound(out, startColumn, startInclusive);
            writeColumnBound(out, endColumn, endInclusive);
        }
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        super.readFrom(in);
        int numberOfColumns = WritableUtils.readVInt(in);
        // A count of zero gives the empty list, the same as the field's default.
        if (numberOfColumns > 0) {
            columns = CollectionUtils.newArrayListWithCapacity(numberOfColumns);
            for (int i = 0; i < numberOfColumns; i++) {
                ColumnKey column = new ColumnKey();
                column.readFrom(in);
                columns.add(column);
            }
        } else {
            columns = Collections.emptyList();
        }
        where = (Condition) ExpressionType.fromOrdinal(WritableUtils.readVInt(in));
        // fromOrdinal gives null here for the NONE ordinal, in which case no body was written.
        if (where != null) {
            where.readFrom(in);
        }
        timestamp = WritableUtils.readVLong(in);
        timestampInclusive = in.readBoolean();
        hasColumnRange = in.readBoolean();
        // Reset to the defaults first so that a reused object does not keep stale bounds when no
        // range was written.
        startColumn = null;
        endColumn = null;
        startInclusive = true;
        endInclusive = false;
        if (hasColumnRange) {
            // The order is start key, start flag, end key, end flag, which matches
            // writeColumnBound; readColumnBound reads only the presence flag and key, and the
            // inclusive flag is read here.
            startColumn = readColumnBound(in);
            startInclusive = in.readBoolean();
            endColumn = readColumnBound(in);
            endInclusive = in.readBoolean();
        }
    }

    private static void writeColumnBound(DataOutput out, ColumnKey column, boolean inclusive)
                                                                                          throws IOException {
        out.writeBoolean(column != null);
        if (column != null) {
            column.writeTo(out);
        }
        out.writeBoolean(inclusive);
    }

    private static ColumnKey readColumnBound(DataInput in) throws IOException {
        if (!in.readBoolean()) {
            return null;
        }
        ColumnKey column = new ColumnKey();
        column.readFrom(in);
        return column;
    }

    @Override
    public String toString() {
        StringBuilder str = new StringBuilder();
        str.append("DELETE ");
        if (!columns.isEmpty()) {
            for (ColumnKey column : columns) {
                str.append(column.toString()).append(",");
            }
            // Drops the trailing comma, so columns a and b give "DELETE a,b FROM t".
            str.setLength(str.length() - 1);
            str.append(" ");
        }
        if (hasColumnRange) {
            // Interval notation: columnRange(s, e) prints "[s,e) " and an open end prints as
            // nothing, e.g. "[s,) ".
            str.append(startInclusive ? "[" : "(");
            str.append(startColumn == null ? "" : startColumn.toString());
            str.append(",");
            str.append(endColumn == null ? "" : endColumn.toString());
            str.append(endInclusive ? "]" : ")").append(" ");
        }
        str.append("FROM ").append(tableName);
        if (where != null) {
            str.append(" WHERE ").append(where.toString());
        }
        if (timestamp != LindormClientConstants.LATEST_TIMESTAMP) {
            // For example timestamp(100, false) adds " TIMESTAMP < 100".
            str.append(" TIMESTAMP ").append(timestampInclusive ? "<= " : "< ").append(timestamp);
        }
        return str.toString();
    }

    @Override
    public boolean equals(Object obj) {
        // The DmlOperation part is compared first by the parent's equals.
        if (!super.equals(obj)) {
            return false;
        }
        if (!(obj instanceof LDelete)) {
            return false;
        }
        LDelete other = (LDelete) obj;
        return columns.equals(other.columns) && Objects.equals(where, other.where)
               && timestamp == other.timestamp && timestampInclusive == other.timestampInclusive
               && hasColumnRange == other.hasColumnRange
               && Objects.equals(startColumn, other.startColumn)
               && startInclusive == other.startInclusive
               && Objects.equals(endColumn, other.endColumn) && endInclusive == other.endInclusive;
    }

    @Override
    public int hashCode() {
        // Hashes only namespace, table, columns and timestamp, so deletes that differ only in
        // where, range or flags share a hash while equals still tells them apart.
        return Objects.hash(namespace, tableName, columns, timestamp);
    }

    private static void validate(LDelete delete) throws LindormException {
        // Both a null and an empty table name are refused.
        if (delete.getTableName() == null || delete.getTableName().isEmpty()) {
            throw new IllegalRequestException(
                "Empty table name for DELETE, please call from() to set one.");
        }
        // A delete without a condition is refused here, so none can be sent.
        if (delete.getWhere() == null) {
            throw new IllegalRequestException("WHERE clause must not be null for DELETE.");
        }
    }
}
