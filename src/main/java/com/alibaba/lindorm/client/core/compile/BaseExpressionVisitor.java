/*
 * Gives expression visitors a default that rejects row comparison, IN, NOT IN, EXIST, NOT EXIST,
 * LIKE and NOT LIKE nodes by throwing LindormException, so a subclass overrides only the node
 * kinds it can handle and any of these it leaves alone fails at once instead of yielding a partial
 * result. addElement skips null results, letting a visit return null to add nothing to the
 * collected list.
 */
package com.alibaba.lindorm.client.core.compile;

import com.alibaba.lindorm.client.core.expression.ExistExpression;
import com.alibaba.lindorm.client.core.expression.ExpressionVisitor;
import com.alibaba.lindorm.client.core.expression.InExpression;
import com.alibaba.lindorm.client.core.expression.LikeExpression;
import com.alibaba.lindorm.client.core.expression.NotExistExpression;
import com.alibaba.lindorm.client.core.expression.NotInExpression;
import com.alibaba.lindorm.client.core.expression.NotLikeExpression;
import com.alibaba.lindorm.client.core.expression.RowComparisonExpression;
import com.alibaba.lindorm.client.exception.LindormException;

import java.util.List;

public abstract class BaseExpressionVisitor<T> implements ExpressionVisitor<T> {

    @Override
    public T visit(RowComparisonExpression node) throws LindormException {
        throw new LindormException("the visitor should not visit row comparison expression");
    }

    @Override
    public T visit(InExpression node) throws LindormException {
        throw new LindormException("the visitor should not visit IN expression");
    }

    @Override
    public T visit(NotInExpression node) throws LindormException {
        throw new LindormException("the visitor should not visit NOT IN expression");
    }

    @Override
    public T visit(NotExistExpression node) throws LindormException {
        throw new LindormException("the visitor should not visit NOT EXIST expression");
    }

    @Override
    public T visit(ExistExpression node) throws LindormException {
        throw new LindormException("the visitor should not visit EXIST expression");
    }

    @Override
    public T visit(LikeExpression node) throws LindormException {
        throw new LindormException("the visitor should not visit LIKE expression");
    }

    @Override
    public T visit(NotLikeExpression node) throws LindormException {
        throw new LindormException("the visitor should not visit NOT LIKE expression");
    }

    /**
     * A null element is dropped rather than added, so the list holds only the results that visits
     * actually produced.
     */
    @Override
    public void addElement(List<T> results, T element) {
        if (element != null) {
            results.add(element);
        }
    }

}
