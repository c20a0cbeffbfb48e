/*
 * LIKE condition on one column: it gives SimilarityExpression the name "LIKE" and the expected
 * result true, and uses the static helpers below for its text form and equality. Those helpers
 * take any SimilarityExpression, reading only its column key, pattern and escape character, so
 * other subclasses can share the same output and comparison.
 */
package com.alibaba.lindorm.client.core.expression;

import com.alibaba.lindorm.client.exception.LindormException;

/**
 * {@code column LIKE pattern [ESCAPE c]}: '%' matches any run of characters, '_' one character.
 */
public class LikeExpression extends SimilarityExpression {

    /** For the wire. */
    public LikeExpression() {
    }

    public LikeExpression(byte[] columnName, String pattern) {
        super(columnName, pattern);
    }

    public LikeExpression(byte[] columnName, String pattern, Character escapeCharacter) {
        super(columnName, pattern, escapeCharacter);
    }

    public LikeExpression(byte[] familyName, byte[] columnName, String pattern) {
        super(familyName, columnName, pattern);
    }

    public LikeExpression(byte[] familyName, byte[] columnName, String pattern,
                          Character escapeCharacter) {
        super(familyName, columnName, pattern, escapeCharacter);
    }

    @Override
    protected String getName() {
        return "LIKE";
    }

    /**
     * True, paired with the non-negated keyword returned by getName.
     */
    @Override
    protected boolean getExpectedResult() {
        return true;
    }

    @Override
    public <T> T accept(ExpressionVisitor<T> visitor) throws LindormException {
        return visitor.visit(this);
    }

    @Override
    public String toParseableString() {
        return toParseableString(this);
    }

    @Override
    public String toString() {
        return "(" + toParseableString() + ")";
    }

    @Override
    public boolean equals(Object obj) {
        return equals(this, obj);
    }

    /**
     * The hash comes from SimilarityExpression, while equality is decided by the static helper
     * below.
     */
    @Override
    public int hashCode() {
        return super.hashCode();
    }

    /**
     * {@code column [NOT] LIKE 'pattern' [ESCAPE 'c']}, quotes doubled inside the literals.
     */
    static String toParseableString(SimilarityExpression e) {
        // For a column whose full name is c, pattern a!% and escape '!', this gives c LIKE 'a!%'
        // ESCAPE '!'; with no escape the ESCAPE part is left out, giving c LIKE 'a!%'.
        return e.getColumnKey().getFullNameAsString() + " " + e.getName() + " "
               + ComparisonExpression.quote(e.getPattern())
               + (e.getEscapeCharacter() == null ? "" : " ESCAPE "
                                                         + ComparisonExpression.quote(e
                                                             .getEscapeCharacter().toString()));
    }

    /**
     * Equal for the same class, column key, pattern and escape character; the bound column and
     * the compiled state are not compared.
     */
    static boolean equals(SimilarityExpression e, Object obj) {
        if (e == obj) {
            return true;
        }
        // An exact class match is required, so a LIKE never equals an instance of another
        // SimilarityExpression class even when column, pattern and escape are the same.
        if (obj == null || obj.getClass() != e.getClass()) {
            return false;
        }
        SimilarityExpression other = (SimilarityExpression) obj;
        // The escape character is optional: a null escape matches only another null, otherwise
        // Character.equals compares the two values.
        Character escape = e.getEscapeCharacter();
        return e.getColumnKey().equals(other.getColumnKey()) && e.getPattern().equals(other.getPattern())
               && (escape == null ? other.getEscapeCharacter() == null : escape.equals(other
                   .getEscapeCharacter()));
    }
}
