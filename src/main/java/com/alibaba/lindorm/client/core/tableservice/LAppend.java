/*
 * Builds an APPEND mutation and sends it to a server with retries, either blocking or through a
 * callback. The mutation concatenates STRING, VARBINARY or BINARY values onto columns of the row
 * matched by a WHERE condition. Callers chain into, add and where, then call execute or
 * executeAsync. Both first require a table name and a condition, and skip the server entirely when
 * no column was added. Otherwise they derive a routing key from the condition, call server.append
 * through a retrying caller, and return the first element of the result array as a Row. writeTo
 * and readFrom handle the parent fields, the return flag, the condition and the column values, in
 * that order.
 */
package com.alibaba.lindorm.client.core.tableservice;

import com.alibaba.lindorm.client.AsyncCallback;
import com.alibaba.lindorm.client.core.LindormTableService;
import com.alibaba.lindorm.client.core.expression.ExpressionType;
import com.alibaba.lindorm.client.core.ipc.ClientCompletableFuture;
import com.alibaba.lindorm.client.core.ipc.LServerCallable;
import com.alibaba.lindorm.client.core.ipc.OperationContext.OperationType;
import com.alibaba.lindorm.client.core.ipc.RetryingCaller;
import com.alibaba.lindorm.client.core.meta.TableMeta;
import com.alibaba.lindorm.client.core.types.LDataTypeFactory;
import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.CompilerUtils;
import com.alibaba.lindorm.client.core.utils.DataTypeUtils;
import com.alibaba.lindorm.client.core.utils.StringUtils;
import com.alibaba.lindorm.client.core.utils.WritableUtils;
import com.alibaba.lindorm.client.dml.Append;
import com.alibaba.lindorm.client.dml.ColumnValue;
import com.alibaba.lindorm.client.dml.Condition;
import com.alibaba.lindorm.client.dml.LTag;
import com.alibaba.lindorm.client.dml.Row;
import com.alibaba.lindorm.client.exception.IllegalRequestException;
import com.alibaba.lindorm.client.exception.LindormException;
import com.alibaba.lindorm.client.exception.TableNotFoundException;
import com.alibaba.lindorm.client.schema.DataType;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.Future;

public class LAppend extends DmlOperation
        implements
            Append {

    /**
     * Serialized right after the parent fields; changed only through setReturnResults or readFrom.
     */
    private boolean returnResults = false;

    private Condition where;
    /**
     * Holds every column added through the add overloads; readFrom replaces it with a fresh Row.
     */
    private Row      values = new Row(3);

    public LAppend() {
    }

    public LAppend(LindormTableService service) {
        super(service);
    }

    @Override
    public Append into(String tableName) throws LindormException {
        // With the no-argument constructor there is no service, so the namespace keeps whatever
        // value it already had.
        if (service != null) {
            this.namespace = service.getNamespace();
        }
        this.tableName = tableName;
        return this;
    }

    @Override
    public Append add(String columnName, Object value) throws LindormException {
        // Converts the name to bytes and delegates with no family; unlike the two-name overload,
        // it does not test for an empty name.
        return add(null, Bytes.toBytes(columnName), value);
    }

    @Override
    public Append add(String familyName, String columnName, Object value) throws LindormException {
        if (StringUtils.isNullOrEmpty(columnName)) {
            throw new IllegalRequestException("Column name cannot be null or empty.");
        }
        return add(familyName != null ? Bytes.toBytes(familyName) : null, Bytes.toBytes(columnName),
                value);
    }

    @Override
    public Append add(byte[] columnName, Object value) throws LindormException {
        return add(null, columnName, value);
    }

    @Override
    public Append add(byte[] familyName, byte[] columnName, Object value) throws LindormException {
        if (value == null) {
            throw new IllegalRequestException("Cannot append null values.");
        }
        // The client type comes from the value's Java class. Only the three string-like types
        // pass; any other type throws before the row is touched, so earlier columns stay as they
        // were.
        DataType type = LDataTypeFactory.INSTANCE.getTypeByClass(value.getClass()).getClientType();
        if (type != DataType.STRING && type != DataType.VARBINARY && type != DataType.BINARY) {
            throw new IllegalRequestException(
                    "APPEND supports STRING/VARBINARY types only, but has " + type);
        }
        // Each appended cell uses Long.MAX_VALUE as its timestamp argument.
        values.add(new ColumnValue(familyName, columnName, value, type, Long.MAX_VALUE));
        return this;
    }

    @Override
    public Append add(byte[] familyName, byte[] columnName, Object value, List<LTag> tags)
            throws LindormException {
        if (value == null) {
            throw new IllegalRequestException("Cannot append null values.");
        }
        DataType type = LDataTypeFactory.INSTANCE.getTypeByClass(value.getClass()).getClientType();
        if (type != DataType.STRING && type != DataType.VARBINARY && type != DataType.BINARY) {
            throw new IllegalRequestException(
                    "APPEND supports STRING/VARBINARY types only, but has " + type);
        }
        // Same null and type checks as the overload above; the tags are attached to the cell
        // before it joins the row.
        ColumnValue cv = new ColumnValue(familyName, columnName, value, type, Long.MAX_VALUE);
        cv.setTags(tags);
        values.add(cv);
        return this;
    }

    @Override
    public Append add(ColumnValue cv) throws LindormException {
        // The type is read from the given ColumnValue rather than derived from its value, so the
        // caller's declared type decides acceptance.
        DataType type = cv.getType();
        if (type != DataType.STRING && type != DataType.VARBINARY && type != DataType.BINARY) {
            throw new IllegalRequestException(
                    "APPEND supports STRING/VARBINARY types only, but has " + type);
        }
        values.add(cv);
        return this;
    }

    @Override
    public Append where(Condition where) throws LindormException {
        this.where = where;
        return this;
    }

    @Override
    public Append setReturnResults(boolean returnResults) {
        this.returnResults = returnResults;
        return this;
    }

    @Override
    public boolean isReturnResults() {
        return this.returnResults;
    }

    @Override
    public Append setTTL(long ttl) {
        super.internalSetTTL(ttl);
        return this;
    }

    public Condition getWhere() {
        return where;
    }

    public Row getValues() {
        return values;
    }

    private LServerCallable<LMutationResult> buildAppendCall() {

        // The retrying caller may invoke call() once per attempt, and each attempt sends this
        // whole LAppend to the server that the callable holds.
        return new LServerCallable<LMutationResult>(this, OperationType.APPEND) {
            @Override
            public LMutationResult call() throws Exception {
                return server.append(LAppend.this);
            }
        };
    }

    private class AsyncAppendHandler extends AsyncLMutationResultHandler<Row> {

        public AsyncAppendHandler(AsyncCallback<Row> callback, OperationType operationType,
                                  long startTime, Object traceContext,
                                  RetryingCaller<LMutationResult> caller) {
            super(callback, operationType, startTime, traceContext, caller);
        }

        @Override
        protected Row getReturnValue(LMutationResult result) {
            // Mirrors the synchronous path: the first result slot is taken as the returned Row.
            return (Row) result.getResults()[0];
        }

    }

    @Override
    public Future<Row> executeAsync() throws LindormException {
        // Adapts the callback API to a Future. Success completes the future with the Row, or with
        // null when nothing was added, and errors complete it exceptionally.
        ClientCompletableFuture<Row> future = new ClientCompletableFuture<>();
        executeAsync(new AsyncCallback<Row>() {
            @Override
            public void onComplete(Row result) {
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
    public void executeAsync(AsyncCallback<Row> callback) throws LindormException {
        // Validation runs before the emptiness check, so a missing table name or condition throws
        // even when no column was added.
        validate(this);
        if (isEmpty()) {
            callback.onComplete(null);
            return;
        }
        // Resolves routing before the request is dispatched. computeRowKey yields null rather than
        // throwing when the key cannot be derived.
        setupRouteKey();

        OperationType operationType = OperationType.APPEND;

        RetryingCaller<LMutationResult> retryingCaller = service.getLConnection()
                .<LMutationResult> getDMLRetryingCaller(this.getOperationTimeout(),
                        this.getGlitchTimeout(), service.getDoAsUser());
        LServerCallable<LMutationResult> appendCallable = buildAppendCall();

        // The trace context and the start time travel with the handler, which reports the outcome
        // once the retries finish.
        Object traceContext = service.startOperationAsync(tableName, operationType);
        AsyncAppendHandler asyncUpsertHandler = new AsyncAppendHandler(callback, operationType,
                System.currentTimeMillis(), traceContext, retryingCaller);
        retryingCaller.withRetriesAsync(appendCallable, asyncUpsertHandler);
    }

    @Override
    public Row execute() throws LindormException {
        validate(this);
        if (isEmpty()) {
            return null;
        }

        // Start time feeds both the success metric and the elapsed time in any error message.
        long start = System.currentTimeMillis();
        service.startOperation(tableName, OperationType.APPEND);
        RetryingCaller<LMutationResult> retryingCaller = service.getLConnection()
                .<LMutationResult> getDMLRetryingCaller(this.getOperationTimeout(),
                        this.getGlitchTimeout(), service.getDoAsUser());
        try {
            LServerCallable<LMutationResult> appendCallable = buildAppendCall();
            setupRouteKey();
            LMutationResult response = retryingCaller.withRetries(appendCallable);
            handleResultAttributes(this, response);
            Object[] results = response.getResults();
            // The server's result array is expected to carry the row in slot zero.
            Row ret = (Row) results[0];
            service.getLConnection()
                    .getTableMetricsManager()
                    .onOperationSuccess(namespace, tableName, OperationType.APPEND,
                        (System.currentTimeMillis() - start), 1);
            service.endOperationSuccessfully(tableName, retryingCaller);
            return ret;
        } catch (Throwable t) {
            // Drops the cached table metadata so later operations look the table up again instead
            // of reusing the cached entry.
            if (t instanceof TableNotFoundException) {
                service.getLConnection().getTableMetaCache().removeTable(namespace, tableName);
            }
            String msg = buildErrorMsg(OperationType.APPEND, t,
                (System.currentTimeMillis() - start));
            // Every failure, including runtime errors, is rethrown as a LindormException. The
            // original cause is attached only when the service enables it, but metrics and the
            // operation end hook always receive their error.
            LindormException finalError = new LindormException(msg);
            if (service.isInitCauseBy()) {
                finalError.initCause(t);
            }
            service.getLConnection()
                    .getTableMetricsManager()
                    .onOperationError(namespace, tableName, OperationType.APPEND, finalError);
            service.endOperationExceptionally(tableName, retryingCaller, t);
            throw finalError;
        }
    }

    @Override
    protected byte[] computeRowKey(TableMeta meta) throws LindormException {
        try {
            // The routing key is computed from the condition. Any exception, for example from a
            // condition that does not pin the full key, results in null.
            return CompilerUtils.getRowKeyForRouting(meta, this.where);
        } catch (Throwable t) {
            return null;
        }
    }

    @Override
    public String toString() {
        StringBuilder str = new StringBuilder();
        str.append("APPEND ");

        for (ColumnValue cv : this.values.getColumnValues()) {
            str.append(cv.getColumnKey().toString());
            str.append(" <= ");
            str.append(DataTypeUtils.valueToString(cv.getType(), cv.getValueObject()));
            str.append(",");
        }
        if (!this.values.getColumnValues().isEmpty()) {
            // Removes the trailing comma. For example, two columns c1 and c2 give "APPEND c1 <=
            // a,c2 <= b into t".
            str.setLength(str.length() - 1);
        }

        str.append(" into ").append(tableName);
        return str.toString();
    }

    @Override
    public boolean equals(Object obj) {
        // The parent comparison runs first, so instances that differ in inherited fields are
        // unequal before the columns are compared.
        if (!super.equals(obj)) {
            return false;
        }

        if (!(obj instanceof LAppend)) {
            return false;
        }
        LAppend other = (LAppend) obj;
        if (!this.values.equals(other.values)) {
            return false;
        }
        // True when exactly one side has a condition; both null counts as equal.
        if (this.where == null ^ other.where == null) {
            return false;
        }
        if (this.where != null && !this.where.equals(other.where)) {
            return false;
        }
        return true;
    }

    @Override
    public void writeTo(DataOutput out) throws IOException {
        // These asserts act only when assertions are enabled. Otherwise a null condition fails
        // below and is wrapped like any other error.
        assert where != null;
        assert values != null;
        assert !values.getColumnValues().isEmpty();
        try {
            super.writeTo(out);
            out.writeBoolean(returnResults);
            // The expression ordinal is written before the condition's own fields so that readFrom
            // can build the matching Condition instance before reading into it.
            WritableUtils.writeVInt(out, ExpressionType.getOrdinal(where));
            where.writeTo(out);
            values.writeTo(out);
        } catch (Throwable t) {
            throw new IllegalRequestException(t);
        }
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        super.readFrom(in);
        this.returnResults = in.readBoolean();
        where = (Condition) ExpressionType.fromOrdinal(WritableUtils.readVInt(in));
        assert where != null;
        where.readFrom(in);
        // Replaces any existing columns instead of merging the read ones into them.
        values = new Row();
        values.readFrom(in);
    }

    private boolean isEmpty() {
        // A null row counts as empty, so execute returns null and executeAsync calls the callback
        // with null.
        return this.values == null || this.values.getColumnValues().isEmpty();
    }

    private static void validate(LAppend append) throws LindormException {
        if (append.getTableName() == null || append.getTableName().isEmpty()) {
            throw new IllegalRequestException("Table name must not be null or empty.");
        }
        if (append.getWhere() == null) {
            throw new IllegalRequestException("WHERE clause must not be null or empty for INCREASE.");
        }
    }

}
