package com.alibaba.lindorm.client.core.expression;

import com.alibaba.lindorm.client.exception.LindormException;

import java.util.List;

/**
 * Walks an expression tree. Leaves are handed to visit; AND/OR nodes first have their children
 * visited, each child's result collected with addElement, and then get visitLeave with those
 * results.
 *
 * @param <T> the result of visiting a node
 */
public interface ExpressionVisitor<T> {

    T visitLeave(AndExpression node, List<T> results) throws LindormException;

    T visitLeave(OrExpression node, List<T> results) throws LindormException;

    T visit(ComparisonExpression node) throws LindormException;

    T visit(RowComparisonExpression node) throws LindormException;

    T visit(InExpression node) throws LindormException;

    T visit(NotInExpression node) throws LindormException;

    T visit(ExistExpression node) throws LindormException;

    T visit(NotExistExpression node) throws LindormException;

    T visit(LikeExpression node) throws LindormException;

    T visit(NotLikeExpression node) throws LindormException;

    /**
     * Adds the result of one child to the results of its parent.
     */
    void addElement(List<T> results, T element);
}
