package com.alibaba.lindorm.client.core.expression;

import com.alibaba.lindorm.client.exception.LindormException;

/**
 * The column exists in the row, whatever its value.
 */
public class ExistExpression extends ExistenceExpression {

    /** For the wire. */
    public ExistExpression() {
    }

    public ExistExpression(byte[] columnName) {
        super(null, columnName);
    }

    public ExistExpression(byte[] familyName, byte[] columnName) {
        super(familyName, columnName);
    }

    @Override
    protected boolean resultIfExists() {
        return true;
    }

    @Override
    public <T> T accept(ExpressionVisitor<T> visitor) throws LindormException {
        return visitor.visit(this);
    }

    /**
     * The condition syntax has no EXIST; it is written as the equivalent the compiler also uses,
     * {@code (c IS NOT null OR c IS null)}.
     */
    @Override
    public String toParseableString() {
        String name = columnKey.getFullNameAsString();
        return "(" + name + " IS NOT null OR " + name + " IS null)";
    }

    @Override
    public String toString() {
        return "(" + columnKey.getFullNameAsString() + " exist)";
    }
}
