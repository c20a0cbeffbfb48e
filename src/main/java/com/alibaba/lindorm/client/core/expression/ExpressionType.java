package com.alibaba.lindorm.client.core.expression;

import java.io.IOException;

/**
 * The kinds of expression that go over the wire. A condition is written as the ordinal of its
 * kind (a VInt) followed by its own writeTo; the reader creates the class from the ordinal with
 * its no-argument constructor and calls readFrom. The ordinals are part of the wire format, so new
 * kinds may only be added at the end.
 */
public enum ExpressionType {
    AND(AndExpression.class),
    OR(OrExpression.class),
    COMPARISON(ComparisonExpression.class),
    ROW_COMPARISON(RowComparisonExpression.class),
    IN(InExpression.class),
    NOT_IN(NotInExpression.class),
    EXIST(ExistExpression.class),
    NOT_EXIST(NotExistExpression.class),
    LIKE(LikeExpression.class),
    NOT_LIKE(NotLikeExpression.class);

    /**
     * Written in place of an ordinal when there is no condition; fromOrdinal gives null for it.
     */
    public static final int NONE_EXPRESSION_ORDINAL = -1;

    private final Class<? extends Expression> clazz;

    ExpressionType(Class<? extends Expression> clazz) {
        this.clazz = clazz;
    }

    /**
     * The ordinal of the given expression's kind.
     *
     * @throws IllegalArgumentException for null or for a class that is not a wire kind
     */
    public static int getOrdinal(Expression expression) {
        if (expression != null) {
            for (ExpressionType type : values()) {
                if (type.clazz == expression.getClass()) {
                    return type.ordinal();
                }
            }
        }
        throw new IllegalArgumentException("No expression type for "
                                           + (expression == null ? null : expression.getClass()));
    }

    /**
     * A new, empty expression of the kind with the given ordinal, to be filled by readFrom; null
     * for {@link #NONE_EXPRESSION_ORDINAL}.
     *
     * @throws IOException for an unknown ordinal
     */
    public static Expression fromOrdinal(int ordinal) throws IOException {
        if (ordinal == NONE_EXPRESSION_ORDINAL) {
            return null;
        }
        ExpressionType[] types = values();
        if (ordinal < 0 || ordinal >= types.length) {
            throw new IOException("Unknown expression type ordinal " + ordinal);
        }
        try {
            return types[ordinal].clazz.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IOException("Cannot create expression " + types[ordinal].clazz.getName(), e);
        }
    }
}
