/*
 * Rewrites row comparisons such as (c1, c2) >= (l1, l2) into plain per-column conditions joined by
 * AND and OR, and leaves other comparisons unchanged. It walks the expression tree: AND and OR
 * nodes are rebuilt from their already rewritten children, single comparisons pass through, and
 * each row comparison is expanded according to its operator. Greater and less operators use the
 * lexicographic expansion built by generateMultipleConditions, and the inclusive forms add an
 * all-columns-equal branch first.
 */
package com.alibaba.lindorm.client.core.compile;

import com.alibaba.lindorm.client.core.expression.AndExpression;
import com.alibaba.lindorm.client.core.expression.ComparisonExpression;
import com.alibaba.lindorm.client.core.expression.Expression;
import com.alibaba.lindorm.client.core.expression.OrExpression;
import com.alibaba.lindorm.client.core.expression.RowComparisonExpression;
import com.alibaba.lindorm.client.dml.ColumnValue;
import com.alibaba.lindorm.client.dml.Condition;
import com.alibaba.lindorm.client.dml.ConditionFactory;
import com.alibaba.lindorm.client.dml.ConditionFactory.CompareOp;
import com.alibaba.lindorm.client.dml.ConditionList;
import com.alibaba.lindorm.client.dml.Row;
import com.alibaba.lindorm.client.exception.IllegalRequestException;
import com.alibaba.lindorm.client.exception.LindormException;

import java.util.List;

/**
 * 简单转换row对象，做逻辑运算
 */
public class RowComparisonExpressionVisitor extends BaseExpressionVisitor<Expression> {

    @Override
    public Expression visitLeave(AndExpression node, List<Expression> results)
                                                                              throws LindormException {
        // results holds the rewritten children, so the new node reflects every row comparison
        // expanded beneath it.
        return new AndExpression(results);
    }

    @Override
    public Expression visitLeave(OrExpression node, List<Expression> results)
                                                                             throws LindormException {
        return new OrExpression(results);
    }

    @Override
    public Expression visit(ComparisonExpression node) throws LindormException {
        return node;
    }

    /**
     * (c1, c2) >= (l1, l2)
     * => (c1 > l1 or (c1 = l1 and c2 >= l2))
     * =(gt1 or (eq1 and ge2)
     * @param node
     * @return
     * @throws LindormException
     */
    @Override
    public Expression visit(RowComparisonExpression node) throws LindormException {
        // An empty row is rejected before any branch runs, so the helpers below can assume at
        // least one column.
        validateRow(node.getRow());
        CompareOp op = node.getOp();
        ConditionList conditionList = ConditionFactory.or();
        switch (op) {
            case EQUAL:
            case NOT_EQUAL:
                // Row equality needs every column to be equal, while row inequality needs only one
                // column to differ.
                return generateSingleCondition(node.getRow().getColumnValues(), op);
            case GREATER:
            case GREATER_OR_EQUAL:
                // Example for (c1, c2) >= (l1, l2): the list first gets (c1 = l1 AND c2 = l2),
                // then (c1 > l1 OR (c1 = l1 AND c2 > l2)).
                if (op == CompareOp.GREATER_OR_EQUAL) {
                    conditionList.add(generateSingleCondition(node.getRow().getColumnValues(),
                            CompareOp.EQUAL));
                }
                conditionList.add(generateMultipleConditions(node.getRow().getColumnValues(),
                        CompareOp.GREATER));
                // For a strict operator, the OR holds a single condition, which is returned
                // unwrapped.
                return (conditionList.getConditions().size() == 1) ? conditionList.getConditions()
                        .get(0) : conditionList;
            case LESS:
            case LESS_OR_EQUAL:
                if (op == CompareOp.LESS_OR_EQUAL) {
                    conditionList.add(generateSingleCondition(node.getRow().getColumnValues(),
                            CompareOp.EQUAL));
                }
                conditionList.add(generateMultipleConditions(node.getRow().getColumnValues(),
                        CompareOp.LESS));
                return (conditionList.getConditions().size() == 1) ? conditionList.getConditions()
                        .get(0) : conditionList;
            // Operators without a case here are returned as the original node, not expanded.
            default:
                return node;
        }
    }

    private void validateRow(Row row) throws IllegalRequestException {
        List<ColumnValue> columnValues = row.getColumnValues();
        if (columnValues.size() <= 0) {
            throw new IllegalRequestException(
                "Found empty columns in row comparison expression, you should add at least one column.");
        }
    }

    private Condition generateSingleCondition(List<ColumnValue> columnValues, CompareOp op)
                                                                                           throws LindormException {
        // One column gives a bare comparison; more columns are combined with OR for NOT_EQUAL and
        // with AND otherwise.
        if (columnValues.size() == 1) {
            return ConditionFactory.compare(columnValues.get(0), op);
        } else {
            // 行不等于：任意一列不等即可
            ConditionList conditionList = op == CompareOp.NOT_EQUAL ? ConditionFactory.or()
                    : ConditionFactory.and();
            for (ColumnValue columnValue : columnValues) {
                conditionList.add(ConditionFactory.compare(columnValue, op));
            }
            return conditionList;
        }
    }

    private Condition generateMultipleConditions(List<ColumnValue> columnValues, CompareOp op)
                                                                                              throws LindormException {
        // Builds one disjunct per column, in which column i is compared with op and every earlier
        // column must be equal. Three columns with GREATER give c1 > l1 OR (c1 = l1 AND c2 > l2)
        // OR (c1 = l1 AND c2 = l2 AND c3 > l3), and a single column gives the bare comparison.
        int numColumnValues = columnValues.size();
        if (numColumnValues == 1) {
            return ConditionFactory.compare(columnValues.get(0), op);
        } else {
            ConditionList conditionList = ConditionFactory.or();
            for (int i = 0; i < numColumnValues; i++) {
                if (i == 0) {
                    conditionList.add(ConditionFactory.compare(columnValues.get(i), op));
                } else {
                    ConditionList subConditionList = ConditionFactory.and();
                    for (int j = 0; j < i; j++) {
                        subConditionList.add(ConditionFactory.compare(columnValues.get(j),
                            CompareOp.EQUAL));
                    }
                    subConditionList.add(ConditionFactory.compare(columnValues.get(i), op));
                    conditionList.add(subConditionList);
                }
            }
            return conditionList;
        }
    }
}
