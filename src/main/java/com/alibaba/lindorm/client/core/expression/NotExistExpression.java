package com.alibaba.lindorm.client.core.expression;

import com.alibaba.lindorm.client.core.meta.LColumn;
import com.alibaba.lindorm.client.exception.LindormException;

/**
 * The column does not exist in the row.
 */
public class NotExistExpression extends ExistenceExpression {

    /** For the wire. */
    public NotExistExpression() {
    }

    public NotExistExpression(byte[] columnName) {
        super(null, columnName);
    }

    public NotExistExpression(byte[] familyName, byte[] columnName) {
        super(familyName, columnName);
    }

    public NotExistExpression(LColumn column) {
        super(column);
    }

    @Override
    protected boolean resultIfExists() {
        return false;
    }

    @Override
    public <T> T accept(ExpressionVisitor<T> visitor) throws LindormException {
        return visitor.visit(this);
    }

    /**
     * The condition syntax has no way to say that a column is absent.
     *
     * @throws UnsupportedOperationException always
     */
    @Override
    public String toParseableString() {
        throw new UnsupportedOperationException("NOT EXIST on " + columnKey
                                                + " has no form in the condition syntax");
    }

    @Override
    public String toString() {
        return "(" + columnKey.getFullNameAsString() + " not exist)";
    }
}
