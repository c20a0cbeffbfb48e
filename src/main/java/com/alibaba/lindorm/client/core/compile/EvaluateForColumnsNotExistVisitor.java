/*
 * Decides whether a condition tree can hold only when its columns are absent. NotExist leaves give
 * true and comparisons give false. An AND is true only if each of its evaluated children is true,
 * and an OR is true if any evaluated child is true. Children whose bit is set in the node's
 * partial-eval BitSet are ignored in both cases.
 */
package com.alibaba.lindorm.client.core.compile;

import com.alibaba.lindorm.client.core.expression.AndExpression;
import com.alibaba.lindorm.client.core.expression.ComparisonExpression;
import com.alibaba.lindorm.client.core.expression.NotExistExpression;
import com.alibaba.lindorm.client.core.expression.OrExpression;
import com.alibaba.lindorm.client.exception.LindormException;

import java.util.BitSet;
import java.util.List;

/**
 * 判断Expression树中的列是否一定都处于不存在状态，处理与、或操作以及not exist表达式，比较表达式返回false.
 *
 */
public class EvaluateForColumnsNotExistVisitor extends BaseExpressionVisitor<Boolean> {
    @Override
    public Boolean visitLeave(AndExpression node, List<Boolean> results) throws LindormException {
        BitSet partialEvalState = node.getPartialEvalState();
        int size = node.getConditions().size();
        for (int i = 0; i < size; i++) {
            // A child with its bit set is skipped; an AND whose children are all skipped yields
            // true.
            if (!partialEvalState.get(i)) {
                if (!results.get(i)) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public Boolean visitLeave(OrExpression node, List<Boolean> results) throws LindormException {
        BitSet partialEvalState = node.getPartialEvalState();
        int size = node.getConditions().size();
        for (int i = 0; i < size; i++) {
            if (!partialEvalState.get(i)) {
                // An OR yields false when no unskipped child is true, including when every child
                // is skipped.
                if (results.get(i)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public Boolean visit(ComparisonExpression node) throws LindormException {
        return false;
    }

    @Override
    public Boolean visit(NotExistExpression node) throws LindormException {
        return true;
    }
}
