/*
 * Turns a condition tree into a DisjunctiveNormalForm for one table. Comparison, NOT EXIST, LIKE
 * and NOT LIKE conditions are resolved against the table's metadata, checked, and wrapped in a
 * single-term form. AND and OR nodes fold their children's forms together with and/or. Row
 * comparisons, IN, NOT IN and EXIST are first rewritten into AND/OR trees of plain comparisons.
 * Those trees are then visited again with this same visitor, so every rewritten piece passes
 * through the comparison checks. The table metadata is the only state, and it is set once at
 * construction.
 */
package com.alibaba.lindorm.client.core.compile;

import com.alibaba.lindorm.client.core.expression.AndExpression;
import com.alibaba.lindorm.client.core.expression.ComparisonExpression;
import com.alibaba.lindorm.client.core.expression.ExistExpression;
import com.alibaba.lindorm.client.core.expression.Expression;
import com.alibaba.lindorm.client.core.expression.InExpression;
import com.alibaba.lindorm.client.core.expression.LikeExpression;
import com.alibaba.lindorm.client.core.expression.NotExistExpression;
import com.alibaba.lindorm.client.core.expression.NotInExpression;
import com.alibaba.lindorm.client.core.expression.NotLikeExpression;
import com.alibaba.lindorm.client.core.expression.OrExpression;
import com.alibaba.lindorm.client.core.expression.RowComparisonExpression;
import com.alibaba.lindorm.client.core.meta.LColumn;
import com.alibaba.lindorm.client.core.meta.TableMeta;
import com.alibaba.lindorm.client.core.utils.CompilerUtils;
import com.alibaba.lindorm.client.dml.ColumnKey;
import com.alibaba.lindorm.client.dml.ColumnValue;
import com.alibaba.lindorm.client.dml.Condition;
import com.alibaba.lindorm.client.dml.ConditionFactory;
import com.alibaba.lindorm.client.dml.ConditionFactory.CompareOp;
import com.alibaba.lindorm.client.dml.ConditionList;
import com.alibaba.lindorm.client.dml.Row;
import com.alibaba.lindorm.client.exception.IllegalRequestException;
import com.alibaba.lindorm.client.exception.LindormException;
import com.alibaba.lindorm.client.schema.DataType;

import java.util.List;

public class TransformIntoDNFVisitor
                                     extends BaseExpressionVisitor<DisjunctiveNormalForm> {

    /**
     * Table metadata used to resolve each condition's column and to validate it; it is never
     * reassigned.
     */
    private final TableMeta table;

    public TransformIntoDNFVisitor(TableMeta table) {
        this.table = table;
    }

    /**
     * {@inheritDoc}
     * 
     * @throws LindormException
     */
    @Override
    public DisjunctiveNormalForm visitLeave(AndExpression node,
                                            List<DisjunctiveNormalForm> logicalExpressionsInChildren)
                                                                                                     throws LindormException {
        // Starts from an empty form and folds each child's form into it in child order, so
        // children must already be visited before this runs.
        DisjunctiveNormalForm logicalExpression = new DisjunctiveNormalForm(); // default for AndExpression as conjunction
        for (DisjunctiveNormalForm expression : logicalExpressionsInChildren) {
            logicalExpression.and(expression);
        }
        return logicalExpression;
    }

    /**
     * {@inheritDoc}
     * 
     * @throws LindormException
     */
    @Override
    public DisjunctiveNormalForm visitLeave(OrExpression node,
                                            List<DisjunctiveNormalForm> logicalExpressionsInChildren)
                                                                                                     throws LindormException {
        // Same fold as the AND case, but children are combined with or, in the order the AND/OR
        // node supplied them.
        DisjunctiveNormalForm logicalExpression = new DisjunctiveNormalForm();
        for (DisjunctiveNormalForm expression : logicalExpressionsInChildren) {
            logicalExpression.or(expression);
        }
        return logicalExpression;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public DisjunctiveNormalForm visit(ComparisonExpression node) throws LindormException {
        // validate
        LColumn column = table.resolveColumn(node.getColumnKey(), node.getDataType());
        // Runs after the column is resolved and before the form is built, so a rejected comparison
        // produces no form at all.
        CompilerUtils.throwIfHashScan(table, column, node);
        return new DisjunctiveNormalForm(column, node);
    }

    /**
     * Expands a row comparison into column-wise conditions.
     */
    @Override
    public DisjunctiveNormalForm visit(RowComparisonExpression node) throws LindormException {
        // Rejects an empty row up front, so both generators below can rely on at least one column
        // value and on get(0).
        validateRow(node.getRow());

        boolean includeRow = false;
        CompareOp op = node.getOp();
        Expression expression;
        // LESS_OR_EQUAL and GREATER_OR_EQUAL set includeRow and fall through to the strict case,
        // so only the final column's operator differs. For example, (a,b) <= (1,2) becomes a < 1
        // OR (a = 1 AND b <= 2).
        switch (op) {
            case LESS_OR_EQUAL:
                includeRow = true;
            case LESS:
                expression = generateMultipleConditions(node.getRow().getColumnValues(),
                    CompareOp.LESS, includeRow);
                return expression.accept(this);
            // Equality and inequality need no lexicographic ordering, so they use the per-column
            // expansion below.
            case EQUAL:
            case NOT_EQUAL:
                expression = generateSingleCondition(node.getRow().getColumnValues(), op);
                return expression.accept(this);
            case GREATER_OR_EQUAL:
                includeRow = true;
            case GREATER:
                expression = generateMultipleConditions(node.getRow().getColumnValues(),
                    CompareOp.GREATER, includeRow);
                return expression.accept(this);
            default:
                // Any other operator, such as IS or IS_NOT, yields null rather than a form.
                return null;
        }

    }

    /**
     * Only the column count is checked here; the values themselves are left to the comparison
     * visit.
     */
    private void validateRow(Row row) throws IllegalRequestException {
        List<ColumnValue> columnValues = row.getColumnValues();
        if (columnValues.size() <= 0) {
            throw new IllegalRequestException(
                "Found empty columns in row comparison expression, you should add at least one column.");
        }
    }

    /**
     * For several columns this builds a flat list, e.g. (a,b) = (1,2) gives a = 1 AND b = 2, while
     * (a,b) != (1,2) gives a != 1 OR b != 2.
     */
    private Condition generateSingleCondition(List<ColumnValue> columnValues,
                                              CompareOp op) throws LindormException {
        if (columnValues.size() == 1) {
            // generate a ComparisionExpression
            return ConditionFactory.compare(columnValues.get(0), op);
        }
        // generate an AndExpression (an OrExpression for NOT_EQUAL) and add all the columns to it.
        ConditionList conditionList = op == CompareOp.NOT_EQUAL ? ConditionFactory.or()
            : ConditionFactory.and();
        for (ColumnValue columnValue : columnValues) {
            conditionList.add(ConditionFactory.compare(columnValue, op));
        }
        return conditionList;
    }

    private Condition generateMultipleConditions(List<ColumnValue> columnValues, CompareOp op,
                                                 boolean includeRow) throws LindormException {

        // lastOp is the inclusive form of op when the row bound itself should match, and otherwise
        // op unchanged; only the last column ever uses it.
        CompareOp lastOp = includeRow ? (op == CompareOp.LESS ? CompareOp.LESS_OR_EQUAL
            : CompareOp.GREATER_OR_EQUAL) : op;
        int numColumnValues = columnValues.size();
        // With one column there is nothing to chain, so the inclusive or strict operator applies
        // directly, e.g. (a) >= (5) becomes a >= 5.
        if (numColumnValues == 1) {
            // generate a ComparisionExpression
            return ConditionFactory.compare(columnValues.get(0), lastOp);
        }
        // Lexicographic expansion: term i requires equality on columns 0..i-1 and op on column i.
        // For (a,b,c) > (1,2,3) this gives a > 1 OR (a = 1 AND b > 2) OR (a = 1 AND b = 2 AND c >
        // 3). With n columns that makes n(n+1)/2 comparisons.
        ConditionList conditionList = ConditionFactory.or();
        for (int i = 0; i < numColumnValues; ++i) {
            if (i == 0) {
                // The first term has no equality prefix and is never the last one here (n > 1), so
                // it always uses the strict op.
                conditionList.add(ConditionFactory.compare(columnValues.get(i), op));
            } else {
                ConditionList subConditionList = ConditionFactory.and();
                for (int j = 0; j < i; ++j) {
                    subConditionList.add(ConditionFactory.compare(columnValues.get(j),
                        CompareOp.EQUAL));
                }
                // Only the final term's last comparison takes lastOp, so >= gives ... AND c >= 3
                // in the example above.
                subConditionList.add(ConditionFactory.compare(columnValues.get(i),
                    i != numColumnValues - 1 ? op : lastOp));
                conditionList.add(subConditionList);
            }
        }
        return conditionList;
    }

    @Override
    public DisjunctiveNormalForm visit(InExpression node) throws LindormException {
        // An IN with no values would become an empty OR, which AND/OR nodes reject, so it is
        // refused here with a specific message.
        List<Object> values = node.getValues();
        if (values == null || values.isEmpty()) {
            throw new IllegalRequestException(
                "Found null or empty values in IN expression, you should add at least one value.");
        }
        ColumnKey columnKey = node.getColumnKey();
        // a IN (1,2) becomes a = 1 OR a = 2. Visiting that OR sends each equality through the
        // comparison visit for column resolution and checks. Repeated values produce repeated
        // terms.
        ConditionList or = ConditionFactory.or();
        for (Object value : values) {
            or.add(ConditionFactory.compare(columnKey.getFamily(), columnKey.getQualifier(),
                CompareOp.EQUAL, value));
        }
        return or.accept(this);
    }

    @Override
    public DisjunctiveNormalForm visit(NotInExpression node) throws LindormException {
        List<Object> values = node.getValues();
        if (values == null || values.isEmpty()) {
            throw new IllegalRequestException(
                "Found null or empty values in NOT IN expression, you should add at least one value.");
        }
        ColumnKey columnKey = node.getColumnKey();
        // a NOT IN (1,2) becomes a != 1 AND a != 2, visited the same way as IN.
        ConditionList and = ConditionFactory.and();
        for (Object value : values) {
            and.add(ConditionFactory.compare(columnKey.getFamily(), columnKey.getQualifier(),
                CompareOp.NOT_EQUAL, value));
        }
        return and.accept(this);
    }

    @Override
    public DisjunctiveNormalForm visit(NotExistExpression node) throws LindormException {
        // Resolved without a data type, unlike comparisons, and not subject to the comparison
        // checks.
        LColumn column = table.resolveColumn(node.getColumnKey());
        return new DisjunctiveNormalForm(column, node);
    }

    @Override
    public DisjunctiveNormalForm visit(ExistExpression node) throws LindormException {
        ColumnKey columnKey = node.getColumnKey();
        // EXIST is rewritten as (column IS NOT null) OR (column IS null), so both halves go
        // through the comparison visit and its column checks.
        ConditionList or = ConditionFactory.or(
            ConditionFactory.compare(columnKey.getFamily(), columnKey.getQualifier(),
                CompareOp.IS_NOT, null),
            ConditionFactory.compare(columnKey.getFamily(), columnKey.getQualifier(), CompareOp.IS,
                null));
        return or.accept(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public DisjunctiveNormalForm visit(LikeExpression node) throws LindormException {
        LColumn column = table.resolveColumn(node.getColumnKey());
        // Only columns whose client type is STRING or VARBINARY accept LIKE; any other type throws
        // LindormException naming the column.
        DataType type = column.getDataType().getClientType();
        // 类型判断
        if (type.equals(DataType.STRING) || type.equals(DataType.VARBINARY)) {
            return new DisjunctiveNormalForm(column, node);
        }
        throw new LindormException("The type of the column [" + column.getColumnKey()
                                   + "] can not be used LIKE condition");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public DisjunctiveNormalForm visit(NotLikeExpression node) throws LindormException {
        LColumn column = table.resolveColumn(node.getColumnKey());
        // Same type rule as LIKE: only STRING or VARBINARY columns are accepted, and other types
        // throw.
        DataType type = column.getDataType().getClientType();
        // 类型判断
        if (type.equals(DataType.STRING) || type.equals(DataType.VARBINARY)) {
            return new DisjunctiveNormalForm(column, node);
        }
        throw new LindormException("The type of the column [" + column.getColumnKey()
                                   + "] can not be used NOT LIKE condition");
    }

}
