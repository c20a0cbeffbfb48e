/*
 * Builds and runs an upsert of one or more rows into a table, optionally guarded by a condition
 * and a row-existence check. Callers collect rows and options through the fluent methods, then run
 * it sync or async, with or without per-row results. Each execution path validates the table name,
 * sets the route key, and wraps the whole LUpsert in a server callable run by a RetryingCaller.
 * writeTo and readFrom carry the rows plus condition, existence check and null-delete flag as
 * encoded attributes. Routing derives a row key from the condition when possible, else from the
 * primary-key columns of one row.
 */
package com.alibaba.lindorm.client.core.tableservice;

import com.alibaba.lindorm.client.AsyncCallback;
import com.alibaba.lindorm.client.core.LindormTableService;
import com.alibaba.lindorm.client.core.expression.ExpressionType;
import com.alibaba.lindorm.client.core.ipc.ClientCompletableFuture;
import com.alibaba.lindorm.client.core.ipc.LServerCallable;
import com.alibaba.lindorm.client.core.ipc.OperationContext.OperationType;
import com.alibaba.lindorm.client.core.ipc.RetryingCaller;
import com.alibaba.lindorm.client.core.ipc.VersionedObjectWithAttributes;
import com.alibaba.lindorm.client.core.meta.LColumn;
import com.alibaba.lindorm.client.core.meta.TableMeta;
import com.alibaba.lindorm.client.core.types.LDataType;
import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.CollectionUtils;
import com.alibaba.lindorm.client.core.utils.CompilerUtils;
import com.alibaba.lindorm.client.core.utils.DataInputBuffer;
import com.alibaba.lindorm.client.core.utils.Threads;
import com.alibaba.lindorm.client.core.utils.WritableUtils;
import com.alibaba.lindorm.client.dml.ColumnValue;
import com.alibaba.lindorm.client.dml.Condition;
import com.alibaba.lindorm.client.dml.ConditionFactory.RowExistenceCondition;
import com.alibaba.lindorm.client.dml.Row;
import com.alibaba.lindorm.client.dml.Upsert;
import com.alibaba.lindorm.client.exception.DoNotRetryIOException;
import com.alibaba.lindorm.client.exception.LindormException;
import com.alibaba.lindorm.client.exception.TableNotFoundException;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Future;

public class LUpsert extends DmlOperation implements Upsert {

    /**
     * Attribute keys under which setAttributes stores the options and handleAttributes reads them
     * back; both sides must use the same strings.
     */
    private static final String  WHERE_ATTR                    = "CONDITION";
    private static final String  ROW_EXISTENCE_ATTR            = "ROW_CONDITION";
    private static final String  DELETE_WHEN_VALUE_IS_NULL     = "DELETE_WHEN_VALUE_IS_NULL";
    /**
     * The null-delete flag starts false, and an absent attribute on read also leaves it false.
     */
    private static final boolean DEFAULT_DELETE_WHEN_VALUE_IS_NULL = false;

    private List<Row>            rows;
    /**
     * Set by where() and by check(); its presence alone makes the operation a CONDITIONAL_UPSERT.
     */
    private Condition            where                         = null;
    private RowExistenceCondition rowExistenceCondition;
    private boolean              deleteWhenValueIsNull         = DEFAULT_DELETE_WHEN_VALUE_IS_NULL;

    public LUpsert() {
    }
    public LUpsert(LindormTableService service) {
        super(service);
    }

    @Override
    public Upsert into(String tableName) throws LindormException {
        if (this.service != null) {
            this.namespace = this.service.getNamespace();
        }
        this.tableName = tableName;
        return this;
    }

    @Override
    public Upsert add(Row row) {
        if (this.rows == null) {
            this.rows = CollectionUtils.newArrayList();
        }
        this.rows.add(row);
        return this;
    }

    @Override
    public Upsert setRows(List<Row> rows) {
        this.rows = rows;
        return this;
    }

    public List<Row> getRows() {
        return rows;
    }

    public Condition getWhere() {
        return where;
    }

    /**
     * Each call yields a fresh callable whose call() sends this entire LUpsert, rows and
     * attributes included, through server.upsert.
     */
    private LServerCallable<LMutationResult> buildUpsertCallable(OperationType operationType) {
        return new LServerCallable<LMutationResult>(this, operationType) {

            @Override
            public LMutationResult call() throws Exception {
                return server.upsert(LUpsert.this);
            }
        };
    }

    /**
     * Only where decides the type: check(null, cond) records a row-existence condition yet still
     * yields a plain UPSERT.
     */
    private OperationType getOperationType() {
        if (this.where != null) {
            return OperationType.CONDITIONAL_UPSERT;
        }
        return OperationType.UPSERT;
    }

    /**
     * Async handler for executeAsync; it reports the affected-row count and is given the row count
     * of the request.
     */
    private class AsyncUpsertHandler extends AsyncLMutationResultHandler<Integer> {

        public AsyncUpsertHandler(AsyncCallback<Integer> callback, OperationType operationType, long startTime, int rows,
                                  Object traceContext, RetryingCaller<LMutationResult> caller) {
            super(callback, operationType, startTime, rows, traceContext, caller);
        }

        @Override
        protected Integer getReturnValue(LMutationResult result) {
            return result.getNumberOfRowsAffected();
        }

        /**
         * Runs the result check first, so an incompatible result reaches the callback through
         * onError rather than as a success.
         */
        @Override
        public void onComplete(LMutationResult result) {
            try {
                checkResultCompatibility(result.getResults());
            } catch (Throwable t) {
                onError(t);
                return;
            }

            super.onComplete(result);
        }
    }

    /**
     * Async handler for executeWithResultsAsync; it hands back the raw result array as a list and
     * takes no row count.
     */
    private class AsyncUpsertWithResultsHandler extends AsyncLMutationResultHandler<List<Object>> {

        public AsyncUpsertWithResultsHandler(AsyncCallback<List<Object>> callback, OperationType operationType,
                                             long startTime, Object traceContext, RetryingCaller<LMutationResult> caller) {
            super(callback, operationType, startTime, traceContext, caller);
        }

        @Override
        protected List<Object> getReturnValue(LMutationResult result) {
            return Arrays.asList(result.getResults());
        }
    }

    /**
     * Walks the results from last to first and fails on the first one that is not a
     * VersionedObjectWithAttributes, with an exception type meant to stop retries. A null array
     * passes; an empty one passes too.
     */
    protected void checkResultCompatibility(Object[] results) throws IOException {
        if (results == null) {
            return;
        }

        int index = results.length - 1;
        while (index >= 0) {
            if (!(results[index] instanceof VersionedObjectWithAttributes)) {
                throw new DoNotRetryIOException("Some rows are not finished, maybe we are requesting LDServer with a older version?");
            }
            index--;
        }
    }

    @Override
    public Future<Integer> executeAsync() throws LindormException {
        final ClientCompletableFuture<Integer> future = new ClientCompletableFuture<Integer>();
        this.executeAsync(new AsyncCallback<Integer>() {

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
     * 异步提交的回调接口，当提交成功时，result里面包含提交的记录条数。否则通过onError表示失败
     */
    @Override
    public void executeAsync(AsyncCallback<Integer> callback) throws LindormException {
        // With no rows the callback gets 0 at once on the calling thread, and no server call or
        // metrics are recorded.
        if (isEmpty()) {
            callback.onComplete(0);
            return;
        }

        validate();
        // Here the route key is set before startOperationAsync, so a routing failure throws to the
        // caller before the operation is counted as started.
        setupRouteKey();
        OperationType operationType = getOperationType();

        RetryingCaller<LMutationResult> retryingCaller = this.service.getLConnection()
            .getDMLRetryingCaller(getOperationTimeout(), getGlitchTimeout(), service.getDoAsUser());
        LServerCallable<LMutationResult> upsertCallable = buildUpsertCallable(operationType);
        Object context = service.startOperationAsync(this.tableName, operationType);
        // The row count passed to the handler is read now; changing the row list after this call
        // does not change it.
        int rows = (getRows() == null ? 0 : getRows().size());
        AsyncUpsertHandler asyncUpsertHandler = new AsyncUpsertHandler(callback, operationType,
            System.currentTimeMillis(), rows, context, retryingCaller);
        retryingCaller.withRetriesAsync(upsertCallable, asyncUpsertHandler);
    }

    /**
     * 同步提交，返回受影响的行数
     */
    @Override
    public int execute() throws LindormException {
        // Returns 0 for an empty upsert without validating the table name.
        if (isEmpty()) {
            return 0;
        }

        validate();
        OperationType operationType = getOperationType();
        long start = System.currentTimeMillis();
        service.startOperation(this.tableName, operationType);
        RetryingCaller<LMutationResult> retryingCaller = service.getLConnection()
            .getDMLRetryingCaller(getOperationTimeout(), getGlitchTimeout(), service.getDoAsUser());
        try {
            LServerCallable<LMutationResult> upsertCallable = buildUpsertCallable(operationType);
            // setupRouteKey runs inside the try, unlike the async path, so a routing failure is
            // recorded through onOperationError and endOperationExceptionally.
            setupRouteKey();
            LMutationResult response = retryingCaller.withRetries(upsertCallable);
            handleResultAttributes(this, response);
            int affectedRows = response.getNumberOfRowsAffected();
            // The count is read before the check, but if any result is incompatible the check
            // throws and the catch block reports a failure instead of returning it.
            checkResultCompatibility(response.getResults());
            service.getLConnection().getTableMetricsManager()
                .onOperationSuccess(namespace, tableName, operationType,
                    System.currentTimeMillis() - start, affectedRows);
            service.endOperationSuccessfully(this.tableName, retryingCaller);
            return affectedRows;
        } catch (Throwable t) {
            // A missing table drops its cached metadata so a later call reloads it instead of
            // reusing stale schema.
            if (t instanceof TableNotFoundException) {
                service.getLConnection().getTableMetaCache().removeTable(namespace, tableName);
            }
            // Every failure, including the wrapped compatibility error, leaves as a new
            // LindormException whose message comes from buildErrorMsg with the elapsed time and
            // row count.
            String msg = buildErrorMsg(operationType, t, System.currentTimeMillis() - start,
                (getRows() == null ? 0 : getRows().size()));
            LindormException error = new LindormException(msg);
            service.getLConnection().getTableMetricsManager()
                .onOperationError(namespace, tableName, operationType, error);
            service.endOperationExceptionally(this.tableName, retryingCaller, t);
            throw error;
        }
    }

    @Override
    public List<Object> executeWithResults() throws LindormException {
        // Empty input yields an immutable empty list and skips all server work.
        if (isEmpty()) {
            return Collections.emptyList();
        }

        validate();
        OperationType operationType = getOperationType();
        long start = System.currentTimeMillis();

        service.startOperation(this.tableName, operationType);
        RetryingCaller<LMutationResult> retryingCaller = service.getLConnection()
            .getDMLRetryingCaller(getOperationTimeout(), getGlitchTimeout(), service.getDoAsUser());
        try {
            LServerCallable<LMutationResult> upsertCallable = buildUpsertCallable(operationType);
            setupRouteKey();
            // Unlike execute, this path does not call checkResultCompatibility, so the results are
            // returned whatever their types.
            LMutationResult response = retryingCaller.withRetries(upsertCallable);
            handleResultAttributes(this, response);
            service.getLConnection().getTableMetricsManager()
                .onOperationSuccess(namespace, tableName, operationType,
                    System.currentTimeMillis() - start, rows.size());
            service.endOperationSuccessfully(this.tableName, retryingCaller);
            // The list is a fixed-size view over the response array, so it cannot be added to or
            // removed from.
            return Arrays.asList(response.getResults());
        } catch (Throwable t) {
            if (t instanceof TableNotFoundException) {
                service.getLConnection().getTableMetaCache().removeTable(namespace, tableName);
            }
            String msg = buildErrorMsg(operationType, t, System.currentTimeMillis() - start,
                (getRows() == null ? 0 : getRows().size()));
            LindormException error = new LindormException(msg);
            service.getLConnection().getTableMetricsManager()
                .onOperationError(namespace, tableName, operationType, error);
            service.endOperationExceptionally(this.tableName, retryingCaller, t);
            throw error;
        }
    }

    @Override
    public Future<List<Object>> executeWithResultsAsync() throws LindormException {
        final ClientCompletableFuture<List<Object>> future = new ClientCompletableFuture<List<Object>>();
        this.executeWithResultsAsync(new AsyncCallback<List<Object>>() {

            @Override
            public void onComplete(List<Object> result) {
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

    @Override
    public void executeWithResultsAsync(AsyncCallback<List<Object>> callback) throws LindormException {
        if (isEmpty()) {
            // Empty input completes the callback immediately with an empty list.
            callback.onComplete(Collections.emptyList());
            return;
        }

        validate();
        setupRouteKey();
        OperationType operationType = getOperationType();
        RetryingCaller<LMutationResult> retryingCaller = service.getLConnection()
            .getDMLRetryingCaller(getOperationTimeout(), getGlitchTimeout(), service.getDoAsUser());
        LServerCallable<LMutationResult> upsertCallable = buildUpsertCallable(operationType);
        Object context = service.startOperationAsync(this.tableName, operationType);
        AsyncUpsertWithResultsHandler asyncUpsertHandler = new AsyncUpsertWithResultsHandler(callback, operationType,
            System.currentTimeMillis(), context, retryingCaller);
        retryingCaller.withRetriesAsync(upsertCallable, asyncUpsertHandler);
    }

    @Override
    public Upsert where(Condition condition) throws LindormException {
        this.where = condition;
        return this;
    }

    @Override
    public Upsert check(Condition condition, RowExistenceCondition rowExistenceCondition) throws LindormException {
        if (rowExistenceCondition == null) {
            throw new LindormException("The row existence condition must be specified");
        }

        this.where = condition;
        this.rowExistenceCondition = rowExistenceCondition;
        return this;
    }

    @Override
    public Upsert check(Condition condition) throws LindormException {
        // Uses IGNORE as the existence check, so only the condition is enforced.
        return check(condition, RowExistenceCondition.IGNORE);
    }

    public RowExistenceCondition getRowExistenceCondition() {
        return this.rowExistenceCondition;
    }

    @Override
    public void writeTo(DataOutput out) throws IOException {
        setAttributes();
        super.writeTo(out);
        WritableUtils.writeVInt(out, rows.size());
        for (Row row : rows) {
            row.writeTo(out);
        }
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        // Attributes are read by super.readFrom, but they are decoded only after the rows, through
        // handleAttributes.
        super.readFrom(in);
        int numberOfRows = WritableUtils.readVInt(in);
        // The list is sized from the count written by writeTo, so a stream with 3 rows is read
        // into a list of capacity 3.
        rows = CollectionUtils.newArrayListWithCapacity(numberOfRows);
        for (int i = 0; i < numberOfRows; i++) {
            Row r = new Row();
            r.readFrom(in);
            rows.add(r);
        }

        handleAttributes();
    }

    /**
     * Encodes the condition as a vint type ordinal followed by its own bytes, so the reader can
     * pick the concrete Condition class before reading its body.
     */
    private void setAttributes() throws IOException {
        if (where != null) {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(byteStream);
            WritableUtils.writeVInt(out, ExpressionType.getOrdinal(where));
            where.writeTo(out);
            setAttribute(WHERE_ATTR, byteStream.toByteArray());
        } else {
            // Writing a null WHERE_ATTR clears any condition an earlier serialization left in the
            // attribute map.
            setAttribute(WHERE_ATTR, (byte[]) null);
        }

        if (rowExistenceCondition != null) {
            // The existence check is sent as the enum ordinal encoded by Bytes.toBytes(int), so
            // its constant order must match on both sides.
            setAttribute(ROW_EXISTENCE_ATTR, Bytes.toBytes(rowExistenceCondition.ordinal()));
        } else {
            removeAttribute(ROW_EXISTENCE_ATTR);
        }

        // The flag is written only when true; otherwise the attribute is removed and the reader
        // falls back to false.
        if(deleteWhenValueIsNull){
            setAttribute(DELETE_WHEN_VALUE_IS_NULL, Bytes.toBytes(deleteWhenValueIsNull));
        }else {
            removeAttribute(DELETE_WHEN_VALUE_IS_NULL);
        }
    }

    @Override
    public Upsert setTTL(long ttl){
        this.internalSetTTL(ttl);
        return this;
    }

    /**
     * Reverses setAttributes: it reads the type ordinal, builds the matching expression, then lets
     * it read its own bytes. Absent attributes leave the current field values untouched.
     */
    private void handleAttributes() throws IOException {
        byte[] whereBytes = getAttribute(WHERE_ATTR);
        if (whereBytes != null) {
            DataInputBuffer in = new DataInputBuffer();
            in.reset(whereBytes, 0, whereBytes.length);
            where = (Condition) ExpressionType.fromOrdinal(WritableUtils.readVInt(in));
            where.readFrom(in);
        }

        byte[] rowConditionBytes = getAttribute(ROW_EXISTENCE_ATTR);
        if (rowConditionBytes != null) {
            // Maps the stored int back through values(), so a value outside the enum range throws
            // ArrayIndexOutOfBoundsException.
            rowExistenceCondition = RowExistenceCondition.values()[Bytes.toInt(rowConditionBytes)];
        }

        byte[] deleteWhenValueIsNullBytes = getAttribute(DELETE_WHEN_VALUE_IS_NULL);
        if(deleteWhenValueIsNullBytes != null){
            deleteWhenValueIsNull =  Bytes.toBoolean(deleteWhenValueIsNullBytes);
        }
    }

    @Override
    public String toString() {
        StringBuilder str = new StringBuilder();
        str.append("UPSERT INTO ");
        str.append(tableName);
        str.append(" VALUES ");
        // Prints the row count, then at most four rows: with 5 rows num reaches 4 on the fourth
        // row, the loop breaks before adding a comma, and the text is "VALUES 5(r1,r2,r3,r4)".
        int num = 0;
        if (rows != null && !rows.isEmpty()) {
            str.append(rows.size());
            str.append("(");
            for (Row r : rows) {
                num++;
                str.append(r.toString());
                if (num > 3) {
                    break;
                }
                str.append(",");
            }
            // only a completed loop leaves a trailing comma
            if (num <= 3) {
                str.setLength(str.length() - 1);
            }
            str.append(")");
        }
        return str.toString();
    }

    @Override
    public boolean equals(Object obj) {
        // Equality needs super.equals to hold, then compares the row lists and the where
        // condition; null and non-null conditions never match.
        if (!super.equals(obj)) {
            return false;
        }

        if (!(obj instanceof LUpsert)) {
            return false;
        }

        LUpsert other = (LUpsert) obj;
        if (rows == null ? other.rows != null : !rows.equals(other.rows)) {
            return false;
        }

        if ((where == null ? true : false) != (other.where == null ? true : false)) {
            return false;
        }

        if (where != null && !where.equals(other.where)) {
            return false;
        }

        return true;
    }

    @Override
    protected byte[] computeRowKey(TableMeta meta) throws LindormException {
        byte[] ret = computeRowKeyByCondition(meta);
        if (ret != null) {
            return ret;
        }
        return computeRowKeyByRows(meta);
    }

    /**
     * Any error from CompilerUtils is swallowed so routing can fall back to the row-based key.
     */
    private byte[] computeRowKeyByCondition(TableMeta meta) {
        if (where == null) {
            return null;
        }
        try {
            return CompilerUtils.getRowKeyForRouting(meta, where);
        } catch (Throwable t) {
            // ignore
        }
        return null;
    }

    private byte[] computeRowKeyByRows(TableMeta meta) {
        try {
            // Picks one row by an index from Threads.getFastRandom and routes on its primary-key
            // values alone; other rows do not affect the key.
            Row r = rows.get(Threads.getFastRandom(rows.size()));
            byte[][] pkBytes = new byte[meta.getPkColumns().size()][];
            for (ColumnValue cv : r.getColumnValues()) {
                LColumn c = meta.resolveColumnNoThrow(cv.getColumnKey());
                if (c != null && c.isPrimaryKey()) {
                    // Each primary-key value lands in the slot for its key position, and columns
                    // that do not resolve or are not key columns are skipped.
                    pkBytes[c.getPosition()] = LDataType.toBytes(c, cv);
                }
            }
            int rowkeySize = 0;
            // Only the leading run of present key parts counts: with key (a, b, c) and a row
            // holding a and c, the key is just the bytes of a, since the gap at b stops the scan.
            for (byte[] keyPart : pkBytes) {
                if (keyPart == null) {
                    break;
                }
                rowkeySize += keyPart.length;
            }

            // If the first key column is missing, no prefix exists and null is returned.
            if (rowkeySize == 0) {
                return null;
            }

            byte[] rowkey = new byte[rowkeySize];
            int offset = 0;
            // The copy stops at the same first gap as the size loop, so offset ends exactly at
            // rowkeySize.
            for (byte[] keyPart : pkBytes) {
                if (keyPart == null) {
                    break;
                }
                System.arraycopy(keyPart, 0, rowkey, offset, keyPart.length);
                offset = offset + keyPart.length;
            }

            return rowkey;
        } catch (Throwable t) {
            // ignore
        }
        return null;
    }

    private void validate() throws LindormException {
        // Only the table name is checked; rows are checked separately through isEmpty.
        if (tableName == null || tableName.isEmpty()) {
            throw new LindormException("Table name must not be null or empty.");
        }
    }

    private boolean isEmpty() {
        return rows == null || rows.isEmpty();
    }

    public boolean isDeleteWhenValueIsNull() {
        return deleteWhenValueIsNull;
    }

    /**
     * Takes effect at the next writeTo, where a true value is sent as the
     * DELETE_WHEN_VALUE_IS_NULL attribute.
     */
    public void setDeleteWhenValueIsNull(boolean deleteWhenValueIsNull) {
        this.deleteWhenValueIsNull = deleteWhenValueIsNull;
    }
}
