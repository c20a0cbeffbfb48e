package com.alibaba.lindorm.client.core.expression;

import com.alibaba.lindorm.client.core.ipc.LindormObject;
import com.alibaba.lindorm.client.core.meta.Tuple;
import com.alibaba.lindorm.client.core.utils.ImmutableBytesPtr;
import com.alibaba.lindorm.client.exception.LindormException;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Root of the condition tree. An expression is evaluated on one row at a time, walked by an
 * {@link ExpressionVisitor}, and sent over the wire behind its {@link ExpressionType} ordinal.
 * The base class has no fields of its own, so writeTo and readFrom write and read nothing;
 * subclasses call them first and then handle their own fields.
 */
public abstract class Expression implements LindormObject {

    /**
     * Evaluates this expression on the given row.
     *
     * @param tuple the row
     * @param ptr on a true return, points at the result encoded as LBoolean bytes
     * @return true when the result is decided; false when the row does not (yet) hold a value
     *         the expression needs
     */
    public abstract boolean evaluate(Tuple tuple, ImmutableBytesPtr ptr) throws LindormException;

    public abstract <T> T accept(ExpressionVisitor<T> visitor) throws LindormException;

    /**
     * Clears the state kept while evaluating one row, before the next row is evaluated.
     */
    public void reset() {
    }

    /**
     * Clears all evaluation state, including that of the children.
     */
    public void resetAll() {
        reset();
    }

    @Override
    public void writeTo(DataOutput out) throws IOException {
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
    }
}
