/*
 * Part of the stand-in for the database server (see StandInServer).
 */
package com.alibaba.lindorm.standin;

import com.alibaba.lindorm.client.core.compile.EvaluateForColumnsNotExistVisitor;
import com.alibaba.lindorm.client.core.expression.AndExpression;
import com.alibaba.lindorm.client.core.expression.ComparisonExpression;
import com.alibaba.lindorm.client.core.expression.ExistExpression;
import com.alibaba.lindorm.client.core.expression.ExpressionVisitor;
import com.alibaba.lindorm.client.core.expression.InExpression;
import com.alibaba.lindorm.client.core.expression.LikeExpression;
import com.alibaba.lindorm.client.core.expression.NotExistExpression;
import com.alibaba.lindorm.client.core.expression.NotInExpression;
import com.alibaba.lindorm.client.core.expression.NotLikeExpression;
import com.alibaba.lindorm.client.core.expression.OrExpression;
import com.alibaba.lindorm.client.core.expression.RowComparisonExpression;
import com.alibaba.lindorm.client.core.expression.SimilarityExpression;
import com.alibaba.lindorm.client.core.meta.LColumn;
import com.alibaba.lindorm.client.core.meta.TableMeta;
import com.alibaba.lindorm.client.core.meta.Tuple;
import com.alibaba.lindorm.client.core.types.LBoolean;
import com.alibaba.lindorm.client.core.types.LDataType;
import com.alibaba.lindorm.client.core.types.LDataTypeFactory;
import com.alibaba.lindorm.client.core.utils.ImmutableBytesPtr;
import com.alibaba.lindorm.client.dml.ColumnValue;
import com.alibaba.lindorm.client.dml.Condition;
import com.alibaba.lindorm.client.dml.ConditionFactory.CompareOp;
import com.alibaba.lindorm.client.exception.DoNotRetryIOException;
import com.alibaba.lindorm.client.exception.LindormException;
import com.alibaba.lindorm.client.schema.DataType;
import com.alibaba.lindorm.client.schema.SortOrder;

import java.util.ArrayList;
import java.util.List;

/**
 * The WHERE of a request, evaluated with the client's own expression classes: each column of the
 * condition is bound to the table's LColumn as the client's compiler resolves it, then the
 * condition is evaluated on one stored row at a time.
 */
final class TableConditions {

    private TableConditions() {
    }

    /**
     * Binds every column of the condition to the table's column. A column the table lacks fails
     * with ColumnNotFoundException, a value the column cannot take with IllegalDataException.
     */
    static void bind(final TableMeta meta, Condition where) throws LindormException {
        if (where == null) {
            return;
        }
        where.accept(new ExpressionVisitor<Void>() {
            @Override
            public Void visitLeave(AndExpression node, List<Void> results) {
                return null;
            }

            @Override
            public Void visitLeave(OrExpression node, List<Void> results) {
                return null;
            }

            @Override
            public Void visit(ComparisonExpression node) throws LindormException {
                LColumn column = meta.resolveColumn(node.getColumnKey(), node.getDataType());
                node.setColumn(column);
                node.evaluateRHS(column);
                return null;
            }

            @Override
            public Void visit(RowComparisonExpression node) throws LindormException {
                List<LColumn> columns = new ArrayList<LColumn>();
                for (ColumnValue value : node.getRow().getColumnValues()) {
                    LColumn column = meta.resolveColumn(value.getColumnKey());
                    LDataType.toBytes(column, value);
                    columns.add(column);
                }
                node.setColumns(columns);
                return null;
            }

            @Override
            public Void visit(InExpression node) throws LindormException {
                LColumn column = meta.resolveColumn(node.getColumnKey());
                checkValues(column, node.getValues());
                node.setColumn(column);
                return null;
            }

            @Override
            public Void visit(NotInExpression node) throws LindormException {
                LColumn column = meta.resolveColumn(node.getColumnKey());
                checkValues(column, node.getValues());
                node.setColumn(column);
                return null;
            }

            @Override
            public Void visit(ExistExpression node) throws LindormException {
                node.setColumn(meta.resolveColumn(node.getColumnKey()));
                return null;
            }

            @Override
            public Void visit(NotExistExpression node) throws LindormException {
                node.setColumn(meta.resolveColumn(node.getColumnKey()));
                return null;
            }

            @Override
            public Void visit(LikeExpression node) throws LindormException {
                bindSimilarity(meta, node);
                return null;
            }

            @Override
            public Void visit(NotLikeExpression node) throws LindormException {
                bindSimilarity(meta, node);
                return null;
            }

            @Override
            public void addElement(List<Void> results, Void element) {
            }
        });
    }

    private static void checkValues(LColumn column, List<Object> values) throws LindormException {
        if (values == null || values.isEmpty()) {
            throw new DoNotRetryIOException("IN/NOT IN on " + column.getColumnKey() + " has no values");
        }
        for (Object value : values) {
            if (value != null) {
                LDataType.toBytes(column, value, LDataTypeFactory.INSTANCE.getTypeByClass(value.getClass()));
            }
        }
    }

    private static void bindSimilarity(TableMeta meta, SimilarityExpression node) throws LindormException {
        LColumn column = meta.resolveColumn(node.getColumnKey());
        DataType type = column.getDataType().getClientType();
        if (type != DataType.STRING && type != DataType.VARBINARY) {
            throw new DoNotRetryIOException("The type of the column [" + column.getColumnKey()
                                            + "] can not be used in a LIKE condition");
        }
        node.setColumn(column);
    }

    /**
     * Whether the row meets the bound condition. A part the row cannot decide because a cell is
     * missing is decided as for a missing (null) value: NOT EXIST and IS NULL hold, the rest not.
     */
    static boolean matches(Condition where, Tuple tuple) throws LindormException {
        if (where == null) {
            return true;
        }
        where.reset();
        ImmutableBytesPtr ptr = new ImmutableBytesPtr();
        if (where.evaluate(tuple, ptr)) {
            return (Boolean) LBoolean.INSTANCE.toObject(ptr.get(), ptr.getOffset(), ptr.getLength(),
                SortOrder.getDefault());
        }
        return where.accept(new MissingCells());
    }

    /** Decides the undecided parts of a condition for cells that the row does not have. */
    private static class MissingCells extends EvaluateForColumnsNotExistVisitor {
        @Override
        public Boolean visit(ComparisonExpression node) {
            return node.getOp() == CompareOp.IS && node.getValue() == null;
        }

        @Override
        public Boolean visit(RowComparisonExpression node) {
            return false;
        }

        @Override
        public Boolean visit(InExpression node) {
            return false;
        }

        @Override
        public Boolean visit(NotInExpression node) {
            return false;
        }

        @Override
        public Boolean visit(ExistExpression node) {
            return false;
        }

        @Override
        public Boolean visit(LikeExpression node) {
            return false;
        }

        @Override
        public Boolean visit(NotLikeExpression node) {
            return false;
        }
    }

    /**
     * The row key a bound condition pins with an equality on every primary key column (alone or
     * in an AND), as increase and append need it.
     */
    static byte[] pinnedRowKey(TableMeta meta, Condition where) throws LindormException {
        List<LColumn> pks = meta.getPkColumns();
        byte[][] parts = new byte[pks.size()][];
        collectKeyParts(where, parts);
        for (int i = 0; i < parts.length; i++) {
            if (parts[i] == null) {
                throw new DoNotRetryIOException("The WHERE clause must give every primary key column with '=', "
                                                + "but has none for " + pks.get(i).getColumnKey() + ": " + where);
            }
        }
        return TableRows.rowKey(parts);
    }

    private static void collectKeyParts(Condition condition, byte[][] parts) throws LindormException {
        if (condition instanceof AndExpression) {
            for (Condition child : ((AndExpression) condition).getConditions()) {
                collectKeyParts(child, parts);
            }
        } else if (condition instanceof ComparisonExpression) {
            ComparisonExpression comparison = (ComparisonExpression) condition;
            LColumn column = comparison.getColumn();
            if (comparison.getOp() == CompareOp.EQUAL && column.isPrimaryKey()) {
                parts[column.getPosition()] = comparison.evaluateRHS(column);
            }
        }
    }
}
