/*
 * Expresses a NOT IN test by reusing the in-list behaviour of InListExpression and supplying only
 * two hooks: the comparison applied to each listed value and the keyword used in its text form.
 * Visitors reach it through their own visit overload.
 */
package com.alibaba.lindorm.client.core.expression;

import com.alibaba.lindorm.client.dml.ConditionFactory.CompareOp;
import com.alibaba.lindorm.client.exception.LindormException;

import java.util.List;

/**
 * {@code column NOT IN (v1, v2, ...)}: the column differs from every value.
 */
public class NotInExpression extends InListExpression {

    /** For the wire. */
    public NotInExpression() {
    }

    /**
     * The forms without a family pass null as the family to the parent.
     */
    public NotInExpression(byte[] columnName, Object[] values) {
        super(null, columnName, values);
    }

    public NotInExpression(byte[] columnName, List<Object> values) {
        super(null, columnName, values);
    }

    public NotInExpression(byte[] familyName, byte[] columnName, Object[] values) {
        super(familyName, columnName, values);
    }

    public NotInExpression(byte[] familyName, byte[] columnName, List<Object> values) {
        super(familyName, columnName, values);
    }

    @Override
    protected CompareOp getElementOp() {
        // Each listed value is compared with NOT_EQUAL.
        return CompareOp.NOT_EQUAL;
    }

    @Override
    protected String getKeyword() {
        return "NOT IN";
    }

    @Override
    public <T> T accept(ExpressionVisitor<T> visitor) throws LindormException {
        return visitor.visit(this);
    }
}
