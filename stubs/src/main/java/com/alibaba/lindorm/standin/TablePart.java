/*
 * Part of the stand-in for the database server (see StandInServer).
 */
package com.alibaba.lindorm.standin;

import com.alibaba.lindorm.client.core.ipc.VersionedObjectWithAttributes;
import com.alibaba.lindorm.client.core.meta.LColumn;
import com.alibaba.lindorm.client.core.meta.SearchIndexMeta;
import com.alibaba.lindorm.client.core.meta.TableMeta;
import com.alibaba.lindorm.client.core.meta.TableState;
import com.alibaba.lindorm.client.core.meta.TableType;
import com.alibaba.lindorm.client.core.tableservice.AggregateOperation;
import com.alibaba.lindorm.client.core.tableservice.DmlOperation;
import com.alibaba.lindorm.client.core.tableservice.EmptyResult;
import com.alibaba.lindorm.client.core.tableservice.HintInfo;
import com.alibaba.lindorm.client.core.tableservice.LAggregate;
import com.alibaba.lindorm.client.core.tableservice.LAggregateResult;
import com.alibaba.lindorm.client.core.tableservice.LAppend;
import com.alibaba.lindorm.client.core.tableservice.LDelete;
import com.alibaba.lindorm.client.core.tableservice.LIncrease;
import com.alibaba.lindorm.client.core.tableservice.LIndexDescriptor;
import com.alibaba.lindorm.client.core.tableservice.LMutationResult;
import com.alibaba.lindorm.client.core.tableservice.LQueryResults;
import com.alibaba.lindorm.client.core.tableservice.LSelect;
import com.alibaba.lindorm.client.core.tableservice.LUpsert;
import com.alibaba.lindorm.client.core.tableservice.index.IndexList;
import com.alibaba.lindorm.client.core.tableservice.index.LSearchIndexDescriptor;
import com.alibaba.lindorm.client.core.types.LDataType;
import com.alibaba.lindorm.client.core.types.LDataTypeFactory;
import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.CompilerUtils;
import com.alibaba.lindorm.client.core.utils.IndexUtils;
import com.alibaba.lindorm.client.core.utils.LindormObjectUtils;
import com.alibaba.lindorm.client.core.utils.SchemaUtils;
import com.alibaba.lindorm.client.dml.ColumnKey;
import com.alibaba.lindorm.client.dml.ColumnValue;
import com.alibaba.lindorm.client.dml.Condition;
import com.alibaba.lindorm.client.dml.ConditionFactory.RowExistenceCondition;
import com.alibaba.lindorm.client.dml.Hint;
import com.alibaba.lindorm.client.dml.OrderedColumnKey;
import com.alibaba.lindorm.client.dml.Row;
import com.alibaba.lindorm.client.exception.DoNotRetryIOException;
import com.alibaba.lindorm.client.exception.IllegalDataException;
import com.alibaba.lindorm.client.schema.DataType;
import com.alibaba.lindorm.client.schema.IndexState;
import com.alibaba.lindorm.client.schema.LindormIndexDescriptor;
import com.alibaba.lindorm.client.schema.SortOrder;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;

/**
 * Rows of the table service and the indexes of its tables. Rows are kept in the table's CellStore
 * as {@link TableRows} lays them out, in row key order; the WHERE of a request is evaluated on
 * each stored row with the client's expression classes ({@link TableConditions}). A select pages
 * by the key of the next matching row; aggregates are computed over the matching rows. A request
 * that asks for the table meta (or holds an older version of it) gets it back in its result.
 */
public class TablePart {

    /** Rows in one page of a select that sets no batch return count. */
    static final int DEFAULT_PAGE_ROWS = 1000;

    private final StandInServer server;

    TablePart(StandInServer server) {
        this.server = server;
    }

    /* ============ rows ============ */

    /**
     * Writes the rows. With a condition (where, and the row existence of check) each row is
     * written only if the stored row of its primary key meets it; the result counts the rows
     * written and has one EmptyResult per row. Accumulator columns add the value to the stored
     * one; a null value is skipped, or deletes the cell when the request asks for that.
     */
    public LMutationResult upsert(final LUpsert upsert) throws IOException {
        return settle(() -> {
            DdlPart.TableEntry entry = entry(upsert, true);
            TableMeta meta = entry.meta;
            Condition where = upsert.getWhere();
            TableConditions.bind(meta, where);
            List<Row> rows = upsert.getRows();
            List<RowWrite> writes = new ArrayList<RowWrite>(rows.size());
            Object[] results = new Object[rows.size()];
            long now = System.currentTimeMillis();
            for (int i = 0; i < rows.size(); i++) {
                try {
                    writes.add(new RowWrite(meta, rows.get(i), now));
                    results[i] = new EmptyResult();
                } catch (IOException e) {
                    if (!upsert.getReturnExceptionInResults()) {
                        throw e;
                    }
                    writes.add(null);
                    results[i] = e;
                }
            }
            int written = 0;
            synchronized (entry.cells) {
                for (RowWrite write : writes) {
                    if (write != null && meets(meta, entry.cells, write.key, where, upsert.getRowExistenceCondition())) {
                        write.apply(entry.cells, upsert.isDeleteWhenValueIsNull(), now);
                        written++;
                    }
                }
            }
            return answer(upsert, meta, new LMutationResult(written, results));
        });
    }

    private static boolean meets(TableMeta meta, CellStore cells, byte[] key, Condition where,
                                 RowExistenceCondition existence) throws IOException {
        CellStore.StoredRow row = cells.rows().get(key);
        boolean exists = row != null && !row.isEmpty();
        if ((existence == RowExistenceCondition.EXPECT_EXIST && !exists)
            || (existence == RowExistenceCondition.EXPECT_NOT_EXIST && exists)) {
            return false;
        }
        return TableConditions.matches(where, new TableRows.TableTuple(meta, key, row));
    }

    /** One row of an upsert, encoded for the table before anything is written. */
    private static final class RowWrite {
        final byte[]       key;
        final List<LColumn> columns = new ArrayList<LColumn>();
        final List<byte[]> values  = new ArrayList<byte[]>();
        final List<Long>   stamps  = new ArrayList<Long>();
        final TableMeta    meta;

        RowWrite(TableMeta meta, Row row, long now) throws IOException {
            this.meta = meta;
            List<LColumn> pks = meta.getPkColumns();
            byte[][] parts = new byte[pks.size()][];
            for (ColumnValue cv : row.getColumnValues()) {
                LColumn column = meta.resolveColumn(cv.getColumnKey());
                if (cv.getType().isCollection() || column.isCollectionType()) {
                    throw new DoNotRetryIOException("The stand-in does not keep collection columns: "
                                                    + column.getColumnKey());
                }
                if (column.isPrimaryKey()) {
                    parts[column.getPosition()] = LDataType.toBytes(column, cv);
                } else {
                    columns.add(column);
                    values.add(LDataType.toBytes(column, cv));
                    stamps.add(cv.getTimestamp() == Long.MAX_VALUE ? now : cv.getTimestamp());
                }
            }
            for (int i = 0; i < parts.length; i++) {
                if (parts[i] == null) {
                    // fails unless the column stores nulls
                    parts[i] = LDataType.toBytes(pks.get(i), null, pks.get(i).getDataType());
                }
            }
            this.key = TableRows.rowKey(parts);
        }

        void apply(CellStore cells, boolean deleteWhenNull, long now) throws IOException {
            for (int i = 0; i < columns.size(); i++) {
                LColumn column = columns.get(i);
                byte[] value = values.get(i);
                if (value == null) {
                    if (deleteWhenNull) {
                        cells.delete(key, TableRows.family(column), column.getColumnName(), stamps.get(i), false);
                    }
                    continue;
                }
                if (SchemaUtils.isAccumulatorType(column.getDataType())) {
                    Object old = TableRows.value(new TableRows.TableTuple(meta, key, cells.rows().get(key)), column);
                    if (old != null) {
                        Object sum = add(old, LDataType.toObject(column, value));
                        value = LDataType.toBytes(column, sum, typeOf(sum));
                    }
                }
                cells.put(key, TableRows.family(column), column.getColumnName(), stamps.get(i), value);
            }
            cells.put(key, TableRows.MARKER_FAMILY, TableRows.MARKER_QUALIFIER, now, new byte[0]);
        }
    }

    /**
     * One page of the rows that meet the WHERE, from the context's next start key on, after
     * skipping the context's offset; at most the batch return count of rows (or
     * {@link #DEFAULT_PAGE_ROWS}) and the context's limit. The returned context has the key of
     * the next matching row (null when there is none or the limit is reached) and the limit left.
     * Rows come in key order, reversed for an ORDER BY the reversed key serves, sorted for any
     * other ORDER BY, and in index key order for a USE_INDEX hint.
     */
    public LQueryResults.PartialResult select(final LSelect select) throws IOException {
        return settle(() -> {
            DdlPart.TableEntry entry = entry(select, false);
            TableMeta meta = entry.meta;
            if (select.getSearchQuery() != null || select.isSearchIndexQuery()) {
                throw new DoNotRetryIOException("Search queries need a search engine, which the stand-in does not have");
            }
            Condition where = select.getWhere();
            TableConditions.bind(meta, where);
            List<LColumn> columns = TableRows.selectedColumns(meta, select.getColumns(), select.getFamilies());
            List<LColumn> orderColumns = new ArrayList<LColumn>();
            List<SortOrder> orders = new ArrayList<SortOrder>();
            CompilerUtils.QuerySortType sortType = sortType(meta, select, orderColumns, orders);

            LQueryResults.SelectContext context = select.getContext();
            byte[] start = context == null ? null : context.getNextStartPrimaryKey();
            int offset = context == null ? 0 : context.getOffset();
            int limit = context == null ? -1 : context.getLimit();
            int take = select.hasBatchReturnCount() ? select.getBatchReturnCount() : DEFAULT_PAGE_ROWS;
            if (limit >= 0) {
                take = Math.min(take, limit);
            }
            long minStamp = select.getMinTimestamp();
            long maxStamp = select.getMaxTimestamp();

            LinkedList<Row> rows = new LinkedList<Row>();
            byte[] next;
            synchronized (entry.cells) {
                NavigableMap<byte[], CellStore.StoredRow> stored = entry.cells.rows();
                if (sortType == CompilerUtils.QuerySortType.REVERSE) {
                    stored = (start == null ? stored : stored.headMap(start, true)).descendingMap();
                } else if (sortType != CompilerUtils.QuerySortType.EXTRA && start != null) {
                    stored = stored.tailMap(start, true);
                }
                List<TableRows.TableTuple> matching = new ArrayList<TableRows.TableTuple>();
                for (Map.Entry<byte[], CellStore.StoredRow> e : stored.entrySet()) {
                    if (!TableRows.visible(e.getValue(), minStamp, maxStamp)) {
                        continue;
                    }
                    TableRows.TableTuple tuple = new TableRows.TableTuple(meta, e.getKey(), e.getValue(),
                        minStamp, maxStamp);
                    if (TableConditions.matches(where, tuple)) {
                        matching.add(tuple);
                        // the page and the next matching row are enough in key order
                        if (sortType != CompilerUtils.QuerySortType.EXTRA && matching.size() > offset + take) {
                            break;
                        }
                    }
                }
                if (sortType == CompilerUtils.QuerySortType.EXTRA) {
                    Collections.sort(matching, TableRows.comparator(orderColumns, orders));
                    if (start != null) {
                        matching = matching.subList(position(matching, start), matching.size());
                    }
                }
                int from = Math.min(offset, matching.size());
                int to = Math.min(matching.size(), from + take);
                for (TableRows.TableTuple tuple : matching.subList(from, to)) {
                    rows.add(TableRows.toRow(tuple, columns, select.getMaxVersions()));
                }
                boolean limitReached = limit >= 0 && rows.size() >= limit;
                next = !limitReached && to < matching.size() ? matching.get(to).key : null;
            }
            LQueryResults.SelectContext answer = new LQueryResults.SelectContext();
            answer.setLimit(limit < 0 ? -1 : limit - rows.size());
            answer.setNextStartPrimaryKey(next);
            return answer(select, meta, new LQueryResults.PartialResult(rows, answer));
        });
    }

    /** How the rows of a select are ordered; fills the columns of a sort. */
    private static CompilerUtils.QuerySortType sortType(TableMeta meta, LSelect select, List<LColumn> columns,
                                                        List<SortOrder> orders) throws IOException {
        List<OrderedColumnKey> orderBy = select.getOrderByColumns();
        if (orderBy != null && !orderBy.isEmpty()) {
            CompilerUtils.QuerySortType type = CompilerUtils.getQuerySortType(meta, orderBy);
            LColumn first = meta.resolveColumnNoThrow(orderBy.get(0).getColumnKey());
            // key order serves only an ORDER BY that starts at the first primary key column
            if (first == null || !first.isPrimaryKey() || first.getPosition() != 0) {
                type = CompilerUtils.QuerySortType.EXTRA;
            }
            if (type == CompilerUtils.QuerySortType.EXTRA) {
                for (OrderedColumnKey key : orderBy) {
                    columns.add(meta.resolveColumn(key.getColumnKey()));
                    orders.add(key.getSortOrder());
                }
            }
            return type;
        }
        HintInfo hint = select.getHint();
        if (hint != null && hint.getHint() == Hint.USE_INDEX && hint.getDetail() != null) {
            TableMeta index = TableIndexes.secondaryIndex(meta, hint.getDetail());
            if (index.getIndexState() != IndexState.ACTIVE) {
                throw new DoNotRetryIOException("Index " + hint.getDetail() + " on " + meta.getTableName() + " is "
                                                + index.getIndexState() + ", not ACTIVE");
            }
            TableIndexes.keyOrder(meta, index, columns, orders);
            return CompilerUtils.QuerySortType.EXTRA;
        }
        return CompilerUtils.QuerySortType.FORWARD;
    }

    private static int position(List<TableRows.TableTuple> sorted, byte[] key) throws IOException {
        for (int i = 0; i < sorted.size(); i++) {
            if (Bytes.equals(sorted.get(i).key, key)) {
                return i;
            }
        }
        throw new DoNotRetryIOException("The row a sorted select stopped at is gone; start the select again");
    }

    /**
     * Deletes the rows that meet the WHERE, or only the named columns (or the column range) of
     * them; only cell versions up to the timestamp (inclusive or not) go. The result counts the
     * rows.
     */
    public LMutationResult delete(final LDelete delete) throws IOException {
        return settle(() -> {
            DdlPart.TableEntry entry = entry(delete, true);
            TableMeta meta = entry.meta;
            Condition where = delete.getWhere();
            TableConditions.bind(meta, where);
            List<LColumn> columns = new ArrayList<LColumn>();
            for (ColumnKey ck : delete.getColumns()) {
                LColumn column = meta.resolveColumn(ck);
                if (column.isPrimaryKey()) {
                    throw new DoNotRetryIOException("Cannot delete primary key column " + ck + " of a row");
                }
                columns.add(column);
            }
            long ts = delete.getTimestamp();
            if (!delete.isTimestampInclusive()) {
                ts--;
            }
            int deleted = 0;
            synchronized (entry.cells) {
                List<byte[]> keys = new ArrayList<byte[]>();
                for (Map.Entry<byte[], CellStore.StoredRow> e : entry.cells.rows().entrySet()) {
                    if (TableConditions.matches(where, new TableRows.TableTuple(meta, e.getKey(), e.getValue()))) {
                        keys.add(e.getKey());
                    }
                }
                for (byte[] key : keys) {
                    if (!columns.isEmpty()) {
                        for (LColumn column : columns) {
                            entry.cells.delete(key, TableRows.family(column), column.getColumnName(), ts, false);
                        }
                    } else if (delete.hasColumnRange()) {
                        for (byte[][] cell : cellsInRange(entry.cells.rows().get(key), delete)) {
                            entry.cells.delete(key, cell[0], cell[1], ts, false);
                        }
                    } else {
                        entry.cells.delete(key, null, null, ts, false);
                    }
                    deleted++;
                }
            }
            return answer(delete, meta, new LMutationResult(deleted, new Object[0]));
        });
    }

    private static List<byte[][]> cellsInRange(CellStore.StoredRow row, LDelete delete) {
        List<byte[][]> cells = new ArrayList<byte[][]>();
        if (row == null) {
            return cells;
        }
        for (Map.Entry<byte[], NavigableMap<byte[], NavigableMap<Long, byte[]>>> family : row.entrySet()) {
            for (byte[] qualifier : family.getValue().keySet()) {
                if (TableRows.isMarker(family.getKey(), qualifier)) {
                    continue;
                }
                ColumnKey start = delete.getStartColumn();
                ColumnKey end = delete.getEndColumn();
                int toStart = start == null ? 1 : compare(family.getKey(), qualifier, start);
                int toEnd = end == null ? -1 : compare(family.getKey(), qualifier, end);
                if ((toStart > 0 || (toStart == 0 && delete.isStartInclusive()))
                    && (toEnd < 0 || (toEnd == 0 && delete.isEndInclusive()))) {
                    cells.add(new byte[][] { family.getKey(), qualifier });
                }
            }
        }
        return cells;
    }

    /** Orders a cell against a column key, a key without a family being in the default family. */
    private static int compare(byte[] family, byte[] qualifier, ColumnKey key) {
        byte[] keyFamily = key.getFamily() == null ? SchemaUtils.DEFAULT_FAMILY_NAME_BYTES : key.getFamily();
        int c = Bytes.compareTo(family, keyFamily);
        return c != 0 ? c : Bytes.compareTo(qualifier, key.getQualifier());
    }

    /**
     * COUNT, SUM, AVG, MIN and MAX over the rows that meet the WHERE, as one row. A value is
     * named by its alias, or by the function and column, e.g. "COUNT(*)" or "SUM(age)". COUNT is
     * a LONG; SUM is a LONG over whole numbers, a DOUBLE over real ones, a DECIMAL over decimals;
     * AVG a DOUBLE; MIN and MAX have the column's type; SUM and AVG are converted to the
     * interpreter type when one is given. Nulls are left out; over no values SUM, AVG, MIN and
     * MAX are null.
     */
    public LAggregateResult aggregate(final LAggregate aggregate) throws IOException {
        return settle(() -> {
            DdlPart.TableEntry entry = entry(aggregate, false);
            TableMeta meta = entry.meta;
            Condition where = aggregate.getWhere();
            TableConditions.bind(meta, where);
            List<AggregateOperation> operations = aggregate.getAggregateOperations();
            int n = operations.size();
            LColumn[] columns = new LColumn[n];
            for (int i = 0; i < n; i++) {
                AggregateOperation op = operations.get(i);
                if (op.getColumn() != null) {
                    columns[i] = meta.resolveColumn(op.getColumn());
                } else if (op.getFunction() != AggregateOperation.Function.COUNT) {
                    throw new DoNotRetryIOException(op.getFunction() + " needs a column");
                }
                boolean numeric = op.getFunction() == AggregateOperation.Function.SUM
                                  || op.getFunction() == AggregateOperation.Function.AVG;
                if (numeric && !Number.class.isAssignableFrom(columns[i].getDataType().getJavaClass())
                    && !(op.getInterpreterDatatype() != null && columns[i].getDataType().getClientType() == DataType.VARBINARY)) {
                    throw new IllegalDataException(op.getFunction() + " needs a numeric column, but "
                                                   + columns[i].getColumnKey() + " is "
                                                   + columns[i].getDataType().getClientType());
                }
            }
            long[] counts = new long[n];
            Object[] values = new Object[n];
            synchronized (entry.cells) {
                for (Map.Entry<byte[], CellStore.StoredRow> e : entry.cells.rows().entrySet()) {
                    TableRows.TableTuple tuple = new TableRows.TableTuple(meta, e.getKey(), e.getValue());
                    if (!TableConditions.matches(where, tuple)) {
                        continue;
                    }
                    for (int i = 0; i < n; i++) {
                        Object value = columns[i] == null ? null : TableRows.value(tuple, columns[i]);
                        if (value instanceof byte[] && operations.get(i).getInterpreterDatatype() != null) {
                            // raw cell bytes, written by HBase's Bytes as the interpreter's type
                            value = interpreted(operations.get(i).getInterpreterDatatype(), (byte[]) value);
                        }
                        if (columns[i] != null && value == null) {
                            continue;
                        }
                        counts[i]++;
                        switch (operations.get(i).getFunction()) {
                            case SUM:
                            case AVG:
                                values[i] = values[i] == null ? widen(value) : add(values[i], value);
                                break;
                            case MIN:
                                values[i] = values[i] == null || compareValues(value, values[i]) < 0 ? value : values[i];
                                break;
                            case MAX:
                                values[i] = values[i] == null || compareValues(value, values[i]) > 0 ? value : values[i];
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
            Row result = new Row(n);
            for (int i = 0; i < n; i++) {
                result.add(aggregateValue(operations.get(i), columns[i], counts[i], values[i]));
            }
            return answer(aggregate, meta, new LAggregateResult(result));
        });
    }

    private static Object interpreted(DataType type, byte[] bytes) {
        switch (type) {
            case LONG:
                return Bytes.toLong(bytes);
            case DOUBLE:
                return Bytes.toDouble(bytes);
            default:
                return Bytes.toBigDecimal(bytes);
        }
    }

    private static ColumnValue aggregateValue(AggregateOperation op, LColumn column, long count, Object value)
                                                                                                             throws IOException {
        String name = op.getAlias() != null ? op.getAlias() : op.getFunction() + "("
                                                              + (op.getColumn() == null ? "*" : op.getColumn()
                                                                  .getFullNameAsString()) + ")";
        DataType type;
        switch (op.getFunction()) {
            case COUNT:
                value = count;
                type = DataType.LONG;
                break;
            case AVG:
                value = value == null ? null : ((Number) value).doubleValue() / count;
                type = DataType.DOUBLE;
                break;
            case SUM:
                type = value == null ? DataType.LONG : typeOf(value).getClientType();
                break;
            default:
                type = column.getDataType().getClientType();
                break;
        }
        DataType interpreter = op.getInterpreterDatatype();
        boolean numeric = op.getFunction() == AggregateOperation.Function.SUM
                          || op.getFunction() == AggregateOperation.Function.AVG;
        if (numeric && interpreter != null) {
            if (value != null) {
                value = LDataTypeFactory.INSTANCE.getTypeInstance(interpreter).toObject(value, typeOf(value));
            }
            type = interpreter;
        }
        return new ColumnValue(new ColumnKey(name), value, type, Long.MAX_VALUE);
    }

    /** Adds the amount to the row's numeric columns (0 for a missing value) and returns them. */
    public LMutationResult increase(final LIncrease increase) throws IOException {
        return settle(() -> changeColumns(increase, increase.getWhere(), increase.getValues(), true, true));
    }

    /**
     * Appends to the row's STRING or VARBINARY columns; returns the new values when the request
     * asks for results.
     */
    public LMutationResult append(final LAppend append) throws IOException {
        return settle(() -> changeColumns(append, append.getWhere(), append.getValues(), false,
            append.isReturnResults()));
    }

    /**
     * Increases or appends to columns of the one row whose whole primary key the WHERE gives; the
     * row is written if it did not exist. Nothing is done when the row does not meet the rest of
     * the WHERE. The one result slot is the row of new values if asked for, else null.
     */
    private LMutationResult changeColumns(DmlOperation op, Condition where, Row amounts, boolean increase,
                                          boolean returnRow) throws IOException {
        DdlPart.TableEntry entry = entry(op, true);
        TableMeta meta = entry.meta;
        TableConditions.bind(meta, where);
        byte[] key = TableConditions.pinnedRowKey(meta, where);
        List<LColumn> columns = new ArrayList<LColumn>();
        for (ColumnValue cv : amounts.getColumnValues()) {
            LColumn column = meta.resolveColumn(cv.getColumnKey());
            Class<?> javaClass = column.getDataType().getJavaClass();
            DataType type = column.getDataType().getClientType();
            boolean fits = increase ? !column.isPrimaryKey() && Number.class.isAssignableFrom(javaClass)
                && cv.getValueObject() instanceof Number : !column.isPrimaryKey()
                && (type == DataType.STRING ? cv.getValueObject() instanceof String
                    : type == DataType.VARBINARY && cv.getValueObject() instanceof byte[]);
            if (!fits) {
                throw new IllegalDataException((increase ? "INCREASE" : "APPEND") + " cannot change column "
                                               + column.getColumnKey() + " of type " + type + " by "
                                               + cv.getType());
            }
            columns.add(column);
        }
        long now = System.currentTimeMillis();
        Row result = new Row(columns.size());
        synchronized (entry.cells) {
            if (!TableConditions.matches(where, new TableRows.TableTuple(meta, key, entry.cells.rows().get(key)))) {
                return answer(op, meta, new LMutationResult(0, new Object[] { null }));
            }
            for (int i = 0; i < columns.size(); i++) {
                LColumn column = columns.get(i);
                Object amount = amounts.getColumnValues().get(i).getValueObject();
                Object old = TableRows.value(new TableRows.TableTuple(meta, key, entry.cells.rows().get(key)), column);
                Object value;
                if (increase) {
                    value = old == null ? amount : add(old, amount);
                } else if (amount instanceof String) {
                    value = old == null ? amount : old + (String) amount;
                } else {
                    value = old == null ? amount : Bytes.add((byte[]) old, (byte[]) amount);
                }
                byte[] bytes = LDataType.toBytes(column, value, typeOf(value));
                entry.cells.put(key, TableRows.family(column), column.getColumnName(), now, bytes);
                result.add(new ColumnValue(TableRows.resultKey(column), LDataType.toObject(column, bytes), column
                    .getDataType().getClientType(), now));
            }
            entry.cells.put(key, TableRows.MARKER_FAMILY, TableRows.MARKER_QUALIFIER, now, new byte[0]);
        }
        return answer(op, meta, new LMutationResult(1, new Object[] { returnRow ? result : null }));
    }

    /* ============ values ============ */

    private static LDataType typeOf(Object value) throws IOException {
        return LDataTypeFactory.INSTANCE.getTypeByClass(value.getClass());
    }

    /** A number as a sum keeps it: BigDecimal, Double for reals, Long for whole numbers. */
    private static Object widen(Object value) {
        if (value instanceof BigDecimal) {
            return value;
        }
        if (value instanceof Double || value instanceof Float) {
            return ((Number) value).doubleValue();
        }
        return ((Number) value).longValue();
    }

    private static Object add(Object a, Object b) {
        if (a instanceof BigDecimal || b instanceof BigDecimal) {
            return new BigDecimal(a.toString()).add(new BigDecimal(b.toString()));
        }
        if (a instanceof Double || a instanceof Float || b instanceof Double || b instanceof Float) {
            return ((Number) a).doubleValue() + ((Number) b).doubleValue();
        }
        return ((Number) a).longValue() + ((Number) b).longValue();
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static int compareValues(Object a, Object b) {
        if (a instanceof byte[]) {
            return Bytes.compareTo((byte[]) a, (byte[]) b);
        }
        return ((Comparable) a).compareTo(b);
    }

    /* ============ common ============ */

    /** The table of the operation, refused when it is offline or forbids the access. */
    private DdlPart.TableEntry entry(DmlOperation op, boolean write) throws IOException {
        DdlPart.TableEntry entry = server.getParts().ddl.table(op.getNamespace(), op.getTableName());
        String name = op.getNamespace() + ":" + op.getTableName();
        if (entry.state == TableState.OFFLINE) {
            throw new DoNotRetryIOException("Table " + name + " is offline");
        }
        if (write ? entry.writeForbidden : entry.readForbidden) {
            throw new DoNotRetryIOException((write ? "Writing" : "Reading") + " table " + name + " is forbidden");
        }
        return entry;
    }

    /**
     * Puts the table meta into the result's attributes when the request asks for it or holds
     * another version of it.
     */
    private static <T extends VersionedObjectWithAttributes> T answer(DmlOperation op, TableMeta meta, T result)
                                                                                                         throws IOException {
        if (op.getAttribute(SchemaUtils.TABLE_META_ATTR_KEY) != null
            || op.getClientMetaVersion() != meta.getMetaVersion()) {
            result.setAttribute(SchemaUtils.TABLE_META_ATTR_KEY, LindormObjectUtils.getBytes(meta));
        }
        return result;
    }

    private interface Work<T> {
        T run() throws IOException;
    }

    /**
     * Runs the work; an error that the client would retry (a plain LindormException from the
     * client's classes) is sent as one it won't, since no retry heals it.
     */
    private static <T> T settle(Work<T> work) throws IOException {
        try {
            return work.run();
        } catch (DoNotRetryIOException e) {
            throw e;
        } catch (IOException e) {
            throw new DoNotRetryIOException(e.getMessage(), e);
        }
    }

    /* ============ indexes ============ */

    private interface MetaChange {
        void apply(TableMeta meta) throws IOException;
    }

    /**
     * Changes a copy of the data table's meta and puts it in place, one version on.
     */
    private void changeMeta(String namespace, String table, MetaChange change) throws IOException {
        DdlPart ddl = server.getParts().ddl;
        synchronized (ddl) {
            DdlPart.TableEntry entry = ddl.table(namespace, table);
            TableMeta meta = TableMeta.deepCopy(entry.meta);
            change.apply(meta);
            meta.setMetaVersion(entry.meta.getMetaVersion() + 1);
            entry.meta = meta;
        }
    }

    private TableMeta meta(String namespace, String table) throws IOException {
        return server.getParts().ddl.table(namespace, table).meta;
    }

    @Deprecated
    public void createIndex(LIndexDescriptor index) throws IOException {
        createIndex(index, (byte[][]) null);
    }

    /**
     * Adds the index meta to the data table's meta; it starts in the state the descriptor gives,
     * BUILDING if none. Split keys are accepted and not needed.
     */
    public void createIndex(LIndexDescriptor index, byte[][] splitKeys) throws IOException {
        addSecondaryIndex(index, false);
    }

    public void createLocalIndex(LIndexDescriptor index) throws IOException {
        addSecondaryIndex(index, true);
    }

    private void addSecondaryIndex(final LIndexDescriptor index, boolean local) throws IOException {
        final LindormIndexDescriptor desc = TableIndexes.toDescriptor(index, local);
        settle(() -> {
            changeMeta(index.getNamespace(), index.getDataTableName(), meta -> {
                if (meta.getType() != TableType.DATA_TABLE) {
                    throw new DoNotRetryIOException("Cannot create index " + index.getIndexName() + " on "
                                                    + meta.getTableName() + ", a " + meta.getType());
                }
                if (meta.getIndexMeta(index.getIndexName()) != null
                    || meta.getSearchIndexMeta(index.getIndexName()) != null) {
                    throw new DoNotRetryIOException("Index exists: " + index.getIndexName());
                }
                meta.addIndex(new TableMeta(index.getNamespace(), IndexUtils.getIndexTableName(
                    index.getDataTableName(), index.getIndexName()), desc, meta));
            });
            return null;
        });
    }

    /** Adds a search index (a SearchIndexMeta) to the data table's meta. */
    public void createIndex(final LSearchIndexDescriptor index) throws IOException {
        settle(() -> {
            changeMeta(index.getNamespace(), index.getDataTableName(), meta -> {
                if (meta.getIndexMeta(index.getIndexName()) != null
                    || meta.getSearchIndexMeta(index.getIndexName()) != null) {
                    throw new DoNotRetryIOException("Index exists: " + index.getIndexName());
                }
                meta.addSearchIndex(new SearchIndexMeta(index, meta));
            });
            return null;
        });
    }

    /**
     * The client (BasicDDLService) sends the index name before the table name, whatever the
     * protocol's parameter names say.
     */
    public void alterIndexState(String namespace, byte[] indexName, byte[] tableName, final IndexState state)
                                                                                                        throws IOException {
        final String index = Bytes.toString(indexName);
        settle(() -> {
            changeMeta(namespace, Bytes.toString(tableName), meta -> setState(meta, index, state));
            return null;
        });
    }

    private static void setState(TableMeta meta, String index, IndexState state) throws IOException {
        SearchIndexMeta search = meta.getSearchIndexMeta(index);
        if (search != null) {
            search.setIndexState(state);
            meta.addSearchIndex(search);
            return;
        }
        TableMeta secondary = TableIndexes.secondaryIndex(meta, index);
        secondary.setIndexState(state);
        meta.addIndex(secondary);
    }

    /**
     * Removes the index from the data table's meta; as for alterIndexState, the client sends the
     * index name first.
     */
    public void deleteIndex(String namespace, byte[] indexName, byte[] tableName) throws IOException {
        final String index = Bytes.toString(indexName);
        settle(() -> {
            changeMeta(namespace, Bytes.toString(tableName), meta -> {
                if (meta.getSearchIndexMeta(index) != null) {
                    meta.removeSearchIndex(index);
                } else {
                    meta.removeIndexMeta(index, null);
                }
            });
            return null;
        });
    }

    /**
     * Fills the index from the data table: the stand-in keeps no index rows, so the build is done
     * at once and the index is ACTIVE.
     */
    public void buildIndex(String namespace, String tableName, final String indexName) throws IOException {
        settle(() -> {
            changeMeta(namespace, tableName, meta -> setState(meta, indexName, IndexState.ACTIVE));
            return null;
        });
    }

    public boolean isBuildIndexSuccess(String namespace, String tableName, String indexName) throws IOException {
        return getIndexState(namespace, tableName, indexName) == IndexState.ACTIVE;
    }

    /** Builds finish at once, so there is never one to stop. */
    public void cancelBuildIndex(String namespace, String tableName, String indexName) throws IOException {
        getIndexState(namespace, tableName, indexName);
    }

    public IndexState getIndexState(String namespace, String tableName, String indexName) throws IOException {
        TableMeta meta = meta(namespace, tableName);
        SearchIndexMeta search = meta.getSearchIndexMeta(indexName);
        return search != null ? search.getIndexState() : TableIndexes.secondaryIndex(meta, indexName)
            .getIndexState();
    }

    public IndexList listIndexes(String namespace, String tableName) throws IOException {
        return TableIndexes.list(namespace, meta(namespace, tableName));
    }

    /** The index's descriptor as text. */
    public String describeIndexInfo(String namespace, String tableName, String indexName) throws IOException {
        TableMeta meta = meta(namespace, tableName);
        SearchIndexMeta search = meta.getSearchIndexMeta(indexName);
        if (search != null) {
            return TableIndexes.wireDescriptor(namespace, search).toString();
        }
        return TableIndexes.wireDescriptor(TableIndexes.secondaryIndex(meta, indexName)).toString();
    }

    /**
     * Adds indexed columns to a search index, or covered columns (not primary key columns) to a
     * secondary index.
     */
    public void addIndexColumns(String namespace, String tableName, String indexName, List<ColumnKey> columns)
                                                                                                            throws IOException {
        changeIndexColumns(namespace, tableName, indexName, columns, true);
    }

    public void deleteIndexColumns(String namespace, String tableName, String indexName, List<ColumnKey> columns)
                                                                                                               throws IOException {
        changeIndexColumns(namespace, tableName, indexName, columns, false);
    }

    @Deprecated
    public void addSearchIndexColumns(String namespace, String tableName, String indexName, List<ColumnKey> columns)
                                                                                                                  throws IOException {
        changeIndexColumns(namespace, tableName, indexName, columns, true);
    }

    @Deprecated
    public void removeSearchIndexColumns(String namespace, String tableName, String indexName,
                                         List<ColumnKey> columns) throws IOException {
        changeIndexColumns(namespace, tableName, indexName, columns, false);
    }

    private void changeIndexColumns(final String namespace, String tableName, final String indexName,
                                    final List<ColumnKey> columns, final boolean add) throws IOException {
        settle(() -> {
            changeMeta(namespace, tableName, meta -> {
                SearchIndexMeta search = meta.getSearchIndexMeta(indexName);
                if (search != null) {
                    List<ColumnKey> indexed = new ArrayList<ColumnKey>(search.getIndexedColumns());
                    changeList(indexed, columns, add, indexName);
                    search.setIndexedColumns(indexed);
                    meta.addSearchIndex(search);
                    return;
                }
                TableMeta secondary = TableIndexes.secondaryIndex(meta, indexName);
                for (ColumnKey column : columns) {
                    if (meta.resolveColumn(column).isPrimaryKey()) {
                        throw new DoNotRetryIOException("Cannot cover primary key " + column + " in index " + indexName);
                    }
                }
                LindormIndexDescriptor desc = TableMeta.buildLindormIndexDescriptor(secondary);
                List<ColumnKey> covered = new ArrayList<ColumnKey>(desc.getCoveredColumns());
                changeList(covered, columns, add, indexName);
                desc.setCoveredColumns(covered);
                meta.addIndex(new TableMeta(namespace, secondary.getTableName(), desc, meta));
            });
            return null;
        });
    }

    private static void changeList(List<ColumnKey> list, List<ColumnKey> columns, boolean add, String indexName)
                                                                                                             throws IOException {
        for (ColumnKey column : columns) {
            if (add && !list.contains(column)) {
                list.add(column);
            } else if (!add && !list.remove(column)) {
                throw new DoNotRetryIOException("Index " + indexName + " has no column " + column);
            }
        }
    }

}
