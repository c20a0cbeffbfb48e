/*
 * An AND node in a condition tree. The constructors reject a null or empty child list and any null
 * child, then copy the children into a new list. accept visits every child first and hands their
 * results, in order, to the visitor's visitLeave. Treating false as the stop value makes the base
 * class's partial evaluation end at the first false child.
 */
package com.alibaba.lindorm.client.core.expression;

import com.alibaba.lindorm.client.core.utils.CollectionUtils;
import com.alibaba.lindorm.client.dml.Condition;
import com.alibaba.lindorm.client.dml.ConditionList;
import com.alibaba.lindorm.client.exception.IllegalRequestException;
import com.alibaba.lindorm.client.exception.LindormException;

import java.util.List;

public class AndExpression extends AndOrExpression {

    /**
     * Leaves conditions null; children are expected through add, and accept and writeTo refuse the
     * node while it is still empty.
     */
    public AndExpression() {
        super(ConditionList.LogicalOp.AND);
    }

    /**
     * The array as a whole is checked before allocation, then each element is null-checked while
     * being copied.
     */
    public AndExpression(Condition... conditions) throws IllegalRequestException {
        super(ConditionList.LogicalOp.AND);

        // validate parameters
        validateChildrenConditions(conditions);

        // add to children list for future evaluate
        this.conditions = CollectionUtils.newArrayListWithCapacity(conditions.length);
        for (Expression expr : conditions) {
            validateChildrenCondition(expr);
            this.conditions.add((Condition) expr);
        }
    }

    /**
     * Each element is cast to Condition, so a list holding a non-Condition expression fails with
     * ClassCastException.
     */
    public AndExpression(List<Expression> conditions) throws IllegalRequestException {
        super(ConditionList.LogicalOp.AND);

        // validate parameters
        validateChildrenConditions(conditions);

        // add to children list for future evaluate
        this.conditions = CollectionUtils.newArrayListWithCapacity(conditions.size());
        for (Expression expr : conditions) {
            validateChildrenCondition(expr);
            this.conditions.add((Condition) expr);
        }
    }

    /** 
     * @see com.alibaba.lindorm.client.core.expression.AndOrExpression#accept(com.alibaba.lindorm.client.core.expression.ExpressionVisitor)
     */
    @Override
    public <T> T accept(ExpressionVisitor<T> visitor) throws LindormException {
        // Re-checked here because the no-arg constructor can leave the list null or empty. Results
        // come back in child order, which visitLeave relies on.
        validateChildrenConditions(conditions);
        List<T> results = acceptChildren(visitor, conditions);
        return visitor.visitLeave(this, results);
    }

    /** 
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;

        // instanceof also admits subclasses of AndExpression.
        if (!(obj instanceof AndExpression)) {
            return false;
        }

        AndExpression c = (AndExpression) obj;
        // Null-safe list comparison; list equality is order-sensitive, so (a AND b) does not equal
        // (b AND a).
        if (this.conditions == null ? c.conditions != null : !this.conditions.equals(c.conditions)) {
            return false;
        }
        return true;
    }

    /** 
     * @see com.alibaba.lindorm.client.core.expression.AndOrExpression#isStopValue(boolean)
     */
    @Override
    protected boolean isStopValue(boolean value) {
        // An AND is decided once any child is false, so false is the value that stops evaluation.
        return !value;
    }
}
