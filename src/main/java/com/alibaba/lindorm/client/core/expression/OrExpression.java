/*
 * Disjunction node over Condition children. It takes the child list and evaluation from
 * AndOrExpression and adds the OR operator, checks of the children at construction and again at
 * visit time, ordered equality and the stop rule. Accepting a visitor visits every child first and
 * then passes the collected results to visitLeave.
 */
package com.alibaba.lindorm.client.core.expression;

import com.alibaba.lindorm.client.core.utils.CollectionUtils;
import com.alibaba.lindorm.client.dml.Condition;
import com.alibaba.lindorm.client.dml.ConditionList;
import com.alibaba.lindorm.client.exception.IllegalRequestException;
import com.alibaba.lindorm.client.exception.LindormException;

import java.util.List;

/**
 * Disjunction of its children: true as soon as one child is true.
 */
public class OrExpression extends AndOrExpression {

    /**
     * Leaves conditions unset; accept validates the list before visiting, so it has to be filled
     * before use.
     */
    public OrExpression() {
        super(ConditionList.LogicalOp.OR);
    }

    /**
     * Both constructors reject a null or empty child set and each null child.
     */
    public OrExpression(Condition... conditions) throws IllegalRequestException {
        super(ConditionList.LogicalOp.OR);
        validateChildrenConditions(conditions);
        // Sized to the input. Each child is validated before the cast to Condition, so a null
        // child stops construction.
        this.conditions = CollectionUtils.newArrayListWithCapacity(conditions.length);
        for (Expression expr : conditions) {
            validateChildrenCondition(expr);
            this.conditions.add((Condition) expr);
        }
    }

    public OrExpression(List<Expression> conditions) throws IllegalRequestException {
        super(ConditionList.LogicalOp.OR);
        validateChildrenConditions(conditions);
        this.conditions = CollectionUtils.newArrayListWithCapacity(conditions.size());
        for (Expression expr : conditions) {
            validateChildrenCondition(expr);
            this.conditions.add((Condition) expr);
        }
    }

    @Override
    public <T> T accept(ExpressionVisitor<T> visitor) throws LindormException {
        // Checked again here because the no-argument constructor leaves the children unset.
        validateChildrenConditions(conditions);
        List<T> results = acceptChildren(visitor, conditions);
        return visitor.visitLeave(this, results);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof OrExpression)) {
            return false;
        }
        OrExpression c = (OrExpression) obj;
        // Children are compared in order through List.equals, so the same conditions in another
        // order are not equal.
        return this.conditions == null ? c.conditions == null : this.conditions.equals(c.conditions);
    }

    /**
     * For OR, a true child decides the result.
     */
    @Override
    protected boolean isStopValue(boolean value) {
        // The value itself is the stop value. For children false, true, false the second child is
        // the first one that stops.
        return value;
    }
}
