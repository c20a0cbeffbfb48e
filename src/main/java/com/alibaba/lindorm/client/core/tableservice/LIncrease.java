/*
 * Builds and runs one numeric increment against a Lindorm table row: the fluent setters collect
 * the table, a WHERE condition and per-column amounts. Both execute paths validate first and
 * short-circuit with a null result when no columns were added. They then derive a routing key from
 * the condition and send the request through a DML retrying caller whose callable invokes the
 * server's increase on this object. The synchronous path records metrics, closes the operation and
 * wraps failures itself, while the async path delegates that to a result handler. writeTo and
 * readFrom must stay in step, since they define the wire layout.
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
import com.alibaba.lindorm.client.core.utils.CompilerUtils;
import com.alibaba.lindorm.client.core.utils.DataTypeUtils;
import com.alibaba.lindorm.client.core.utils.WritableUtils;
import com.alibaba.lindorm.client.dml.ColumnValue;
import com.alibaba.lindorm.client.dml.Condition;
import com.alibaba.lindorm.client.dml.Increase;
import com.alibaba.lindorm.client.dml.Row;
import com.alibaba.lindorm.client.exception.IllegalRequestException;
import com.alibaba.lindorm.client.exception.LindormException;
import com.alibaba.lindorm.client.exception.TableNotFoundException;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.concurrent.Future;

public class LIncrease extends DmlOperation implements Increase {

    private Condition where;
    /**
     * Gains one ColumnValue per addColumn call and is replaced by a fresh Row when the request is
     * deserialized.
     */
    private Row       values = new Row(3);

    public LIncrease() {
    }

    public LIncrease(LindormTableService service) {
        super(service);
    }

    @Override
    public Increase into(String tableName) throws LindormException {
        // The namespace is copied only when a service is attached; an instance built with the
        // no-arg constructor keeps whatever namespace it already had.
        if (service != null) {
            this.namespace = service.getNamespace();
        }
        this.tableName = tableName;
        return this;
    }

    @Override
    public Increase where(Condition where) {
        this.where = where;
        return this;
    }

    @Override
    public Increase addColumn(String columnName, Number amount) throws LindormException {
        this.values.add(new ColumnValue(columnName, amount));
        return this;
    }

    @Override
    public Increase addColumn(byte[] columnName, Number amount) throws LindormException {
        this.values.add(new ColumnValue(columnName, amount));
        return this;
    }

    @Override
    public Increase addColumn(String familyName, String columnName, Number amount)
                                                                                  throws LindormException {
        this.values.add(new ColumnValue(familyName, columnName, amount));
        return this;
    }

    @Override
    public Increase addColumn(byte[] familyName, byte[] columnName, Number amount)
                                                                                  throws LindormException {
        this.values.add(new ColumnValue(familyName, columnName, amount));
        return this;
    }

    /**
     * Bridges the retrying caller's async completion to the user callback, supplying only how the
     * Row is extracted from the server response.
     */
    private class AsyncIncreaseHandler extends AsyncLMutationResultHandler<Row> {

        public AsyncIncreaseHandler(AsyncCallback<Row> callback,
                                    OperationType operationType,
                                    long startTime,
                                    Object traceContext,
                                    RetryingCaller<LMutationResult> caller) {
            super(callback, operationType, startTime, traceContext, caller);
        }

        @Override
        protected Row getReturnValue(LMutationResult result) {
            // Like the synchronous path, only the first element of the result array is used, cast
            // to Row.
            return (Row) (result.getResults())[0];
        }

    }

    @Override
    public Future<Row> executeAsync() throws LindormException {
        final ClientCompletableFuture<Row> future = new ClientCompletableFuture<Row>();
        // Adapts the callback API to a Future: success completes it with the row, and any error
        // completes it exceptionally.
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
                // Returns false because the callbacks do nothing beyond completing the future.
                return false;
            }
        });
        return future;
    }

    @Override
    public Increase setTTL(long ttl) {
        super.internalSetTTL(ttl);
        return this;
    }

    @Override
    public void executeAsync(AsyncCallback<Row> callback) throws LindormException {
        // Validation runs before the emptiness check, so a missing table name or WHERE clause
        // still throws even when no columns were added.
        validate(this);
        if (isEmpty()) {
            // With no columns, the callback completes with null right away; no server call is made
            // and no trace is started.
            callback.onComplete(null);
            return;
        }
        // The route key must be set before the callable is built and dispatched. Here a failure
        // throws straight to the caller instead of reaching the handler.
        setupRouteKey();

        OperationType operationType = OperationType.INCREASE;
        RetryingCaller<LMutationResult> caller = service.getLConnection().getDMLRetryingCaller(
                super.getOperationTimeout(), super.getGlitchTimeout(), service.getDoAsUser());
        LServerCallable<LMutationResult> callable = buildIncreaseCallable();

        // The trace context goes to the handler so the operation begun here can be ended when the
        // async call finishes.
        Object traceContext = service.startOperationAsync(this.tableName, operationType);

        AsyncIncreaseHandler handler = new AsyncIncreaseHandler(callback, operationType,
            System.currentTimeMillis(), traceContext, caller);
        caller.withRetriesAsync(callable, handler);
    }

    private LServerCallable<LMutationResult> buildIncreaseCallable() {
        LServerCallable<LMutationResult> callable = new LServerCallable<LMutationResult>(this,
                OperationType.INCREASE) {

            @Override
            public LMutationResult call() throws Exception {
                // The callable hands this whole object to the server stub, so the request
                // serializes through writeTo.
                return server.increase(LIncrease.this);
            }

        };
        return callable;
    }

    @Override
    public Row execute() throws LindormException {
        validate(this);
        if (isEmpty()) {
            return null;
        }
        // This start time feeds both the success latency metric and the elapsed time in the error
        // message.
        long start = System.currentTimeMillis();
        service.startOperation(tableName, OperationType.INCREASE);

        RetryingCaller<LMutationResult> caller = service.getLConnection().getDMLRetryingCaller(
                super.getOperationTimeout(), super.getGlitchTimeout(), service.getDoAsUser());
        LServerCallable<LMutationResult> callable = buildIncreaseCallable();
        try {
            // Unlike the async path, routing happens inside the try, so a routing failure is
            // recorded as an operation error and wrapped.
            setupRouteKey();
            LMutationResult response = caller.withRetries(callable);
            super.handleResultAttributes(this, response);

            Object[] results = response.getResults();
            Row ret = (Row) results[0];

            service.getLConnection().getTableMetricsManager()
                .onOperationSuccess(namespace, tableName, OperationType.INCREASE,
                    System.currentTimeMillis() - start, 1);
            service.endOperationSuccessfully(tableName, caller);
            return ret;
        } catch (Throwable t) {
            if (t instanceof TableNotFoundException) {
                // Evicts cached metadata for the table so later operations do not reuse stale
                // metadata for a missing table.
                service.getLConnection().getTableMetaCache().removeTable(namespace, tableName);
            }

            String msg = buildErrorMsg(OperationType.INCREASE, t,
                System.currentTimeMillis() - start);
            LindormException finalError = new LindormException(msg);
            // The original throwable is attached as the cause only when the service enables it;
            // otherwise only the built message carries its details.
            if (service.isInitCauseBy()) {
                finalError.initCause(t);
            }

            service.getLConnection().getTableMetricsManager()
                .onOperationError(namespace, tableName, OperationType.INCREASE, finalError);
            service.endOperationExceptionally(tableName, caller, t);
            throw finalError;
        }
    }

    public Condition getWhere() {
        return where;
    }

    public Row getValues() {
        return values;
    }

    @Override
    protected byte[] computeRowKey(TableMeta meta) throws LindormException {
        try {
            // Any failure while deriving the key from the condition yields null instead of
            // propagating an exception.
            return CompilerUtils.getRowKeyForRouting(meta, this.where);
        } catch (Throwable t) {
            return null;
        }
    }

    @Override
    public void writeTo(DataOutput out) throws IOException {
        // These checks only run with assertions enabled. execute paths ensure them through
        // validate and isEmpty, but direct callers of writeTo must supply a WHERE clause and at
        // least one column.
        assert this.where != null;
        assert this.values != null;
        assert !this.values.getColumnValues().isEmpty();

        try {
            super.writeTo(out);
            // The condition's type ordinal is written before its body so readFrom can instantiate
            // the matching Condition class before reading its fields.
            WritableUtils.writeVInt(out, ExpressionType.getOrdinal(this.where));
            this.where.writeTo(out);
            this.values.writeTo(out);
            // A trailing zero vint ends the record; readFrom reads one vint here and discards it.
            WritableUtils.writeVInt(out, 0);
        } catch (Throwable t) {
            throw new IllegalRequestException(t);
        }
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        super.readFrom(in);
        this.where = (Condition) ExpressionType.fromOrdinal(WritableUtils.readVInt(in));
        assert this.where != null;
        this.where.readFrom(in);
        this.values = new Row();
        this.values.readFrom(in);
        WritableUtils.readVInt(in);
    }

    @Override
    public String toString() {
        StringBuilder str = new StringBuilder();
        str.append("INCREASE ");
        // Each column renders as key+=value followed by a comma. For two columns on table t this
        // gives "INCREASE k1+=v1,k2+=v2 into t" once the last comma is trimmed.
        for (ColumnValue cv : this.values.getColumnValues()) {
            str.append(cv.getColumnKey().toString());
            str.append("+=");
            str.append(DataTypeUtils.valueToString(cv.getType(), cv.getValueObject()));
            str.append(",");
        }
        // Trimming is skipped when there are no columns, which would otherwise cut the trailing
        // space of "INCREASE ".
        if (!this.values.getColumnValues().isEmpty()) {
            str.setLength(str.length() - 1);
        }
        str.append(" into ");
        str.append(this.tableName);
        return str.toString();
    }

    @Override
    public boolean equals(Object obj) {
        // Base-class state is compared first, then the column values, then the condition, treating
        // two null conditions as equal.
        if (!super.equals(obj)) {
            return false;
        }
        if (!(obj instanceof LIncrease)) {
            return false;
        }

        LIncrease other = (LIncrease) obj;
        if (!this.values.equals(other.values)) {
            return false;
        }

        if ((this.where == null) != (other.where == null)) {
            return false;
        }
        if (this.where != null && !this.where.equals(other.where)) {
            return false;
        }

        return true;
    }

    private boolean isEmpty() {
        // Treats a null row the same as a row with no columns.
        return this.values == null || this.values.getColumnValues().isEmpty();
    }

    private static void validate(LIncrease increase) throws LindormException {
        // An empty table name is rejected like a null one. WHERE must be present because it both
        // picks the row and supplies the routing key.
        if (increase.getTableName() == null || increase.getTableName().isEmpty()) {
            throw new IllegalRequestException("Table name must not be null or empty.");
        }
        if (increase.getWhere() == null) {
            throw new IllegalRequestException(
                "WHERE clause must not be null or empty for INCREASE.");
        }
    }

}
