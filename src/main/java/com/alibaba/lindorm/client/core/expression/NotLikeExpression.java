/*
 * Negated LIKE built on SimilarityExpression: it names itself NOT LIKE and expects a false match
 * result. Its text form and equality come from static helpers in LikeExpression, so both classes
 * share one rendering and one comparison. toString wraps that parseable text in parentheses.
 */
package com.alibaba.lindorm.client.core.expression;

import com.alibaba.lindorm.client.exception.LindormException;

/**
 * {@code column NOT LIKE pattern [ESCAPE c]}: the value does not match the LIKE pattern.
 */
public class NotLikeExpression extends SimilarityExpression {

    /** For the wire. */
    public NotLikeExpression() {
    }

    public NotLikeExpression(byte[] columnName, String pattern) {
        super(columnName, pattern);
    }

    public NotLikeExpression(byte[] columnName, String pattern, Character escapeCharacter) {
        super(columnName, pattern, escapeCharacter);
    }

    public NotLikeExpression(byte[] familyName, byte[] columnName, String pattern) {
        super(familyName, columnName, pattern);
    }

    public NotLikeExpression(byte[] familyName, byte[] columnName, String pattern,
                             Character escapeCharacter) {
        super(familyName, columnName, pattern, escapeCharacter);
    }

    @Override
    protected String getName() {
        return "NOT LIKE";
    }

    @Override
    protected boolean getExpectedResult() {
        // The expected match result is false: the condition holds when the pattern does not match
        // the value.
        return false;
    }

    @Override
    public <T> T accept(ExpressionVisitor<T> visitor) throws LindormException {
        return visitor.visit(this);
    }

    @Override
    public String toParseableString() {
        return LikeExpression.toParseableString(this);
    }

    @Override
    public String toString() {
        return "(" + toParseableString() + ")";
    }

    @Override
    public boolean equals(Object obj) {
        return LikeExpression.equals(this, obj);
    }

    @Override
    public int hashCode() {
        // The hash stays the parent's while equals goes through LikeExpression.equals. Two objects
        // that helper calls equal must still get the same hash from the parent.
        return super.hashCode();
    }
}
