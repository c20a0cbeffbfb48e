/*
 * Builds and runs an aggregate request against one table. Each count, sum, avg, min or max call
 * appends an AggregateOperation to the operation list, where() stores one Condition, and explain,
 * parallel-execution, hot-only and allow-filtering settings are carried along. execute() and
 * executeAsync() both require a table name and at least one operation, call setupRouteKey, and
 * pass a callable to a DML RetryingCaller that sends this whole object to server.aggregate,
 * yielding the single Row inside an LAggregateResult. The object itself is the wire request:
 * writeTo first copies allowFiltering into the attribute map, and readFrom reads the fields back
 * in the same order, then restores allowFiltering from that map. from() must be called before
 * executing, since validate rejects a missing table name.
 */
package com.alibaba.lindorm.client.core.tableservice;

import com.alibaba.lindorm.client.AsyncCallback;
import com.alibaba.lindorm.client.core.LindormTableService;
import com.alibaba.lindorm.client.core.expression.ExpressionType;
import com.alibaba.lindorm.client.core.ipc.ClientCompletableFuture;
import com.alibaba.lindorm.client.core.ipc.LServerCallable;
import com.alibaba.lindorm.client.core.ipc.OperationContext;
import com.alibaba.lindorm.client.core.ipc.RetryingCaller;
import com.alibaba.lindorm.client.core.meta.TableMeta;
import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.CollectionUtils;
import com.alibaba.lindorm.client.core.utils.CompilerUtils;
import com.alibaba.lindorm.client.core.utils.WritableUtils;
import com.alibaba.lindorm.client.dml.Aggregate;
import com.alibaba.lindorm.client.dml.ColumnKey;
import com.alibaba.lindorm.client.dml.Condition;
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

public class LAggregate extends DmlOperation implements Aggregate {

    /**
     * Attribute key that carries the allowFiltering setting through serialization; setupAttributes
     * writes it and initFromAttributes reads it back.
     */
    public static final String ALLOW_FILTERING_ATTR = "ALLOW_FILTERING";

    private boolean                 isExplain   = false;
    /**
     * Defaults to true and changes only through setParallelExe; it is written right after
     * isExplain.
     */
    private boolean                 parallelExe = true;
    private Condition               where;
    /**
     * Only the service constructor and readFrom create this list, so the builder methods need an
     * instance made one of those two ways.
     */
    private List<AggregateOperation> operations = null;
    /**
     * Three states: null means never set, so setupAttributes removes the attribute instead of
     * writing false, and isAllowFiltering treats null as false.
     */
    private Boolean                 allowFiltering = null;

    /** FOR DESERIALIZATION */
    public LAggregate() {
    }

    /**
     * Starts with an empty operation list so the count, sum, avg, min and max methods can append
     * to it.
     */
    public LAggregate(LindormTableService service) {
        super(service);
        operations = CollectionUtils.newArrayList();
    }

    @Override
    public Aggregate from(String table) throws LindormException {
        // The namespace is taken from the service only when one is attached; without a service,
        // whatever namespace is already held is kept.
        if (service != null) {
            this.namespace = service.getNamespace();
        }
        this.tableName = table;
        return this;
    }

    @Override
    public Aggregate where(Condition where) {
        this.where = where;
        return this;
    }

    @Override
    public Aggregate count() throws LindormException {
        operations.add(AggregateOperation.count());
        return this;
    }

    @Override
    public Aggregate count(String columnName) throws LindormException {
        operations.add(AggregateOperation.count(new ColumnKey(columnName)));
        return this;
    }

    @Override
    public Aggregate count(String familyName, String columnName) throws LindormException {
        operations.add(AggregateOperation.count(new ColumnKey(familyName, columnName)));
        return this;
    }

    @Override
    public Aggregate countAs(String aliasedName) throws LindormException {
        // Passes a null ColumnKey, the column-less form of count, together with an alias.
        operations.add(AggregateOperation.count(null, aliasedName));
        return this;
    }

    @Override
    public Aggregate countAs(String columnName, String aliasedName) throws LindormException {
        operations.add(AggregateOperation.count(new ColumnKey(columnName), aliasedName));
        return this;
    }

    @Override
    public Aggregate countAs(String familyName, String columnName, String aliasedName)
                                                                                      throws LindormException {
        operations.add(AggregateOperation.count(new ColumnKey(familyName, columnName), aliasedName));
        return this;
    }

    @Override
    public Aggregate sum(String columnName) throws LindormException {
        operations.add(AggregateOperation.sum(new ColumnKey(columnName)));
        return this;
    }

    @Override
    public Aggregate sum(String familyName, String columnName) throws LindormException {
        operations.add(AggregateOperation.sum(new ColumnKey(familyName, columnName)));
        return this;
    }

    @Override
    public Aggregate sumAs(String columnName, String aliasedName) throws LindormException {
        operations.add(AggregateOperation.sum(new ColumnKey(columnName), aliasedName));
        return this;
    }

    @Override
    public Aggregate sumAs(String familyName, String columnName, String aliasedName)
                                                                                    throws LindormException {
        operations.add(AggregateOperation.sum(new ColumnKey(familyName, columnName), aliasedName));
        return this;
    }

    @Override
    public Aggregate sumAs(String familyName, String columnName, String aliasedName,
                           DataType interpreterDatatype) throws LindormException {
        // The interpreter DataType is set on the newly built operation, and the value
        // setInterpreterDatatype returns is what gets added to the list.
        operations.add(AggregateOperation.sum(new ColumnKey(familyName, columnName), aliasedName)
            .setInterpreterDatatype(interpreterDatatype));
        return this;
    }

    @Override
    public Aggregate avg(String columnName) throws LindormException {
        operations.add(AggregateOperation.avg(new ColumnKey(columnName)));
        return this;
    }

    @Override
    public Aggregate avg(String familyName, String columnName) throws LindormException {
        operations.add(AggregateOperation.avg(new ColumnKey(familyName, columnName)));
        return this;
    }

    @Override
    public Aggregate avgAs(String columnName, String aliasedName) throws LindormException {
        operations.add(AggregateOperation.avg(new ColumnKey(columnName), aliasedName));
        return this;
    }

    @Override
    public Aggregate avgAs(String familyName, String columnName, String aliasedName)
                                                                                    throws LindormException {
        operations.add(AggregateOperation.avg(new ColumnKey(familyName, columnName), aliasedName));
        return this;
    }

    @Override
    public Aggregate avgAs(String familyName, String columnName, String aliasedName,
                           DataType interpreterDatatype) throws LindormException {
        operations.add(AggregateOperation.avg(new ColumnKey(familyName, columnName), aliasedName)
            .setInterpreterDatatype(interpreterDatatype));
        return this;
    }

    @Override
    public Aggregate min(String columnName) throws LindormException {
        operations.add(AggregateOperation.min(new ColumnKey(columnName)));
        return this;
    }

    @Override
    public Aggregate min(String familyName, String columnName) throws LindormException {
        operations.add(AggregateOperation.min(new ColumnKey(familyName, columnName)));
        return this;
    }

    @Override
    public Aggregate minAs(String columnName, String aliasedName) throws LindormException {
        operations.add(AggregateOperation.min(new ColumnKey(columnName), aliasedName));
        return this;
    }

    @Override
    public Aggregate minAs(String familyName, String columnName, String aliasedName)
                                                                                    throws LindormException {
        operations.add(AggregateOperation.min(new ColumnKey(familyName, columnName), aliasedName));
        return this;
    }

    @Override
    public Aggregate max(String columnName) throws LindormException {
        operations.add(AggregateOperation.max(new ColumnKey(columnName)));
        return this;
    }

    @Override
    public Aggregate max(String familyName, String columnName) throws LindormException {
        operations.add(AggregateOperation.max(new ColumnKey(familyName, columnName)));
        return this;
    }

    @Override
    public Aggregate maxAs(String columnName, String aliasedName) throws LindormException {
        operations.add(AggregateOperation.max(new ColumnKey(columnName), aliasedName));
        return this;
    }

    @Override
    public Aggregate maxAs(String familyName, String columnName, String aliasedName)
                                                                                    throws LindormException {
        operations.add(AggregateOperation.max(new ColumnKey(familyName, columnName), aliasedName));
        return this;
    }

    @Override
    public Aggregate explain() {
        isExplain = true;
        return this;
    }

    @Override
    public Aggregate explain(boolean isExplain) {
        this.isExplain = isExplain;
        return this;
    }

    public boolean isAllowFiltering() {
        return allowFiltering != null && allowFiltering;
    }

    @Override
    public Aggregate allowFiltering(boolean value) {
        this.allowFiltering = value;
        return this;
    }

    @Override
    public Aggregate setQueryHotOnly(Boolean hotOnly) {
        // Null clears the HOT_ONLY attribute entirely, so isQueryHotOnly then reports false; true
        // or false is stored as its byte encoding.
        if (hotOnly == null) {
            removeAttribute("HOT_ONLY");
        } else {
            setAttribute("HOT_ONLY", Bytes.toBytes(hotOnly.booleanValue()));
        }
        return this;
    }

    @Override
    public void internalSetTTL(long ttl) {
        // Aggregates carry no TTL, so any attempt to set one is rejected immediately.
        throw new UnsupportedOperationException(
            "Setting TTLs on Aggregate is not supported");
    }

    @Override
    public boolean isQueryHotOnly() {
        byte[] value = getAttribute("HOT_ONLY");
        // A missing attribute reads as false.
        return value != null && Bytes.toBoolean(value);
    }

    public boolean isParallelExe() {
        return parallelExe;
    }

    public void setParallelExe(boolean isParallelExe) {
        this.parallelExe = isParallelExe;
    }

    public boolean isExplain() {
        return isExplain;
    }

    public Condition getWhere() {
        return where;
    }

    public List<AggregateOperation> getAggregateOperations() {
        return operations;
    }

    /**
     * Delivers the aggregated row of an asynchronous aggregate to the callback.
     */
    private class AsyncLAggregateResultHandler extends AsyncMutationHandler<Row, LAggregateResult> {

        /**
         * Receives the callback plus the operation type, start time, trace context and retrying
         * caller gathered by executeAsync.
         */
        public AsyncLAggregateResultHandler(AsyncCallback<Row> callback,
                                             OperationContext.OperationType operationType, long startTime,
                                             Object traceContext, RetryingCaller retryingCaller) {
            super(callback, operationType, startTime, traceContext, retryingCaller);
        }

        @Override
        protected int getAffectedRows(LAggregateResult result) {
            // An aggregate always produces one result row, so one affected row is reported.
            return 1;
        }

        @Override
        protected Row getReturnValue(LAggregateResult result) {
            return result.getResult();
        }
    }

    private LServerCallable<LAggregateResult> buildAggregateCallable() {
        // A fresh callable is built for each execution, and call() hands the enclosing LAggregate
        // itself to the callable's server, so what is sent is this object's state at call time.
        return new LServerCallable<LAggregateResult>(this, OperationContext.OperationType.AGGREGATE) {

            @Override
            public LAggregateResult call() throws Exception {
                return this.server.aggregate(LAggregate.this);
            }
        };
    }

    @Override
    public Future<Row> executeAsync() throws LindormException {
        final ClientCompletableFuture<Row> future = new ClientCompletableFuture<Row>();
        // Turns the callback form into a Future: onComplete and onError complete the returned
        // future normally or exceptionally, and shouldProcessResultInPool returns false.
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
        // Validation runs first, so a missing table or an empty operation list throws
        // synchronously, before a trace is started or anything is dispatched.
        validate();
        setupRouteKey();
        final OperationContext.OperationType operationType = OperationContext.OperationType.AGGREGATE;
        final LServerCallable<LAggregateResult> aggregateCallable = buildAggregateCallable();
        @SuppressWarnings("unchecked")
        RetryingCaller<LAggregateResult> retryingCaller = service.getLConnection().getDMLRetryingCaller(
            getOperationTimeout(), getGlitchTimeout(), service.getDoAsUser());
        // The trace context is handed to the handler together with the current time taken on the
        // next line.
        final Object traceContext = service.startOperationAsync(tableName, operationType);
        final AsyncLAggregateResultHandler asyncAggregateHandler = new AsyncLAggregateResultHandler(
            callback, operationType, System.currentTimeMillis(), traceContext, retryingCaller);
        // The outcome reaches the caller through asyncAggregateHandler and is not returned from
        // this method.
        retryingCaller.withRetriesAsync(aggregateCallable, asyncAggregateHandler);
    }

    @Override
    public Row execute() throws LindormException {
        // Validation comes before startOperation, so an invalid request throws
        // IllegalRequestException without beginning or ending an operation.
        validate();
        service.startOperation(tableName, OperationContext.OperationType.AGGREGATE);
        @SuppressWarnings("unchecked")
        RetryingCaller<LAggregateResult> retryingCaller = service.getLConnection().getDMLRetryingCaller(
            getOperationTimeout(), getGlitchTimeout(), service.getDoAsUser());
        try {
            // setupRouteKey sits inside the try, so its failures are also counted as errors and
            // end the operation exceptionally.
            setupRouteKey();
            LServerCallable<LAggregateResult> aggregateCallable = buildAggregateCallable();
            // Timing starts after setup, so the reported latency covers the retried server call
            // and the result-attribute handling.
            long start = System.currentTimeMillis();
            LAggregateResult result = retryingCaller.withRetries(aggregateCallable);
            handleResultAttributes(this, result);
            service.getLConnection().getTableMetricsManager()
                .onOperationSuccess(namespace, tableName, OperationContext.OperationType.AGGREGATE,
                    System.currentTimeMillis() - start, 1);
            service.endOperationSuccessfully(tableName, retryingCaller);

            return result.getResult();
        } catch (Throwable t) {
            // A missing table evicts its cached metadata, so the cache no longer holds an entry
            // for that table.
            if (t instanceof TableNotFoundException) {
                service.getLConnection().getTableMetaCache().removeTable(namespace, tableName);
            }
            // Every failure is wrapped in a new LindormException before it is recorded and
            // rethrown, so callers only ever see LindormException.
            LindormException e = new LindormException(t);
            service.getLConnection().getTableMetricsManager()
                .onOperationError(namespace, tableName, OperationContext.OperationType.AGGREGATE, e);
            service.endOperationExceptionally(tableName, retryingCaller, t);
            throw e;
        }
    }

    @Override
    protected byte[] computeRowKey(TableMeta tableMeta) throws LindormException {
        // The where condition is passed as it is, including null, when the routing row key is
        // derived from the table metadata.
        return CompilerUtils.getRowKeyForRouting(tableMeta, where);
    }

    @Override
    public boolean equals(Object obj) {
        // Compares the where condition and the ordered operation list on top of the superclass
        // check; isExplain, parallelExe and allowFiltering are not compared.
        if (this == obj) {
            return true;
        }
        if (!super.equals(obj)) {
            return false;
        }
        if (!(obj instanceof LAggregate)) {
            return false;
        }
        LAggregate other = (LAggregate) obj;
        // XOR is true when exactly one side has a condition, and that alone makes the two unequal.
        if (where == null ^ other.where == null) {
            return false;
        }
        if (where != null && !where.equals(other.where)) {
            return false;
        }
        // List equality depends on order: count() then sum("a") is not equal to sum("a") then
        // count().
        if (!operations.equals(other.operations)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // Example: a count and a sum on table t with no where clause give "AGGREGATE ", the two
        // operation strings joined by a comma, then " from t".
        StringBuilder str = new StringBuilder();
        str.append("AGGREGATE ");
        for (AggregateOperation op : operations) {
            str.append(op.toString());
            str.append(",");
        }
        // Drops the trailing comma left by the loop; the guard keeps an empty list from cutting
        // the space after AGGREGATE.
        if (!operations.isEmpty()) {
            str.setLength(str.length() - 1);
        }
        str.append(" from ");
        str.append(tableName);
        if (where != null) {
            str.append(" where ");
            str.append(where.toString());
        }
        return str.toString();
    }

    @Override
    public void writeTo(DataOutput out) throws IOException {
        // Runs before super.writeTo so the attribute change is in place before the superclass part
        // is written. Layout after that part: explain flag, parallel flag, a presence flag for
        // where followed by its expression ordinal and body, then a VInt count and each operation;
        // readFrom must read in exactly this order.
        setupAttributes();
        super.writeTo(out);
        // Checked only when assertions are enabled; otherwise an empty list is written as a zero
        // count.
        assert !operations.isEmpty();
        out.writeBoolean(isExplain);
        out.writeBoolean(parallelExe);
        if (where != null) {
            out.writeBoolean(true);
            // The ordinal records the concrete Condition type so readFrom can create an instance
            // of that type before reading its body.
            WritableUtils.writeVInt(out, ExpressionType.getOrdinal(where));
            where.writeTo(out);
        } else {
            out.writeBoolean(false);
        }
        WritableUtils.writeVInt(out, operations.size());
        for (AggregateOperation op : operations) {
            op.writeTo(out);
        }
    }

    private void setupAttributes() throws LindormException {
        // Set when known and removed when null, so an earlier value cannot linger; any failure is
        // rethrown as LindormException.
        try {
            if (allowFiltering != null) {
                setAttribute(ALLOW_FILTERING_ATTR, Bytes.toBytes(allowFiltering.booleanValue()));
            } else {
                removeAttribute(ALLOW_FILTERING_ATTR);
            }
        } catch (Throwable t) {
            throw new LindormException(t);
        }
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        super.readFrom(in);
        isExplain = in.readBoolean();
        parallelExe = in.readBoolean();
        boolean hasWhere = in.readBoolean();
        if (hasWhere) {
            where = (Condition) ExpressionType.fromOrdinal(WritableUtils.readVInt(in));
            where.readFrom(in);
        } else {
            where = null;
        }
        int functionNumber = WritableUtils.readVInt(in);
        // Replaces the list, presized from the count just read, so any operations held earlier are
        // discarded.
        operations = CollectionUtils.newArrayListWithCapacity(functionNumber);
        for (int i = 0; i < functionNumber; ++i) {
            AggregateOperation op = new AggregateOperation();
            op.readFrom(in);
            operations.add(op);
        }
        // Restores allowFiltering once the rest has been read.
        initFromAttributes();
    }

    private void initFromAttributes() throws LindormException {
        try {
            byte[] allowFilteringBytes = getAttribute(ALLOW_FILTERING_ATTR);
            // Without the attribute the field keeps its prior value, which is null for a fresh
            // instance, instead of being reset.
            if (allowFilteringBytes != null) {
                allowFiltering = Bytes.toBoolean(allowFilteringBytes);
            }
        } catch (Throwable t) {
            throw new LindormException(t);
        }
    }

    private void validate() throws LindormException {
        // Checks only the table name and the operation count; the where condition may be absent.
        if (tableName == null || tableName.isEmpty()) {
            throw new IllegalRequestException("Table name must not be null or empty.");
        }

        if (operations == null || operations.isEmpty()) {
            throw new IllegalRequestException("Must specify at least one aggregate operation.");
        }
    }
}
