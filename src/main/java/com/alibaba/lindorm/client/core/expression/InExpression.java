/*
 * IN condition on one column: it supplies EQUAL as the per-value operator and "IN" as the keyword
 * to InListExpression, which encodes the values for the bound column on first evaluation and
 * yields true at the first equal value. accept dispatches to the visitor's visit(InExpression)
 * overload.
 */
package com.alibaba.lindorm.client.core.expression;

import com.alibaba.lindorm.client.dml.ConditionFactory.CompareOp;
import com.alibaba.lindorm.client.exception.LindormException;

import java.util.List;

/**
 * {@code column IN (v1, v2, ...)}: the column equals one of the values.
 */
public class InExpression extends InListExpression {

    /** For the wire. */
    public InExpression() {
    }

    /**
     * Without a family, null goes to the ColumnKey; a null value array leaves the list null, which
     * writeTo sends as count -1.
     */
    public InExpression(byte[] columnName, Object[] values) {
        super(null, columnName, values);
    }

    public InExpression(byte[] columnName, List<Object> values) {
        super(null, columnName, values);
    }

    public InExpression(byte[] familyName, byte[] columnName, Object[] values) {
        super(familyName, columnName, values);
    }

    public InExpression(byte[] familyName, byte[] columnName, List<Object> values) {
        super(familyName, columnName, values);
    }

    @Override
    protected CompareOp getElementOp() {
        return CompareOp.EQUAL;
    }

    @Override
    protected String getKeyword() {
        return "IN";
    }

    @Override
    public <T> T accept(ExpressionVisitor<T> visitor) throws LindormException {
        return visitor.visit(this);
    }
}
