/*
 * Shared base for AND and OR condition nodes. It holds the logical operator, the ordered child
 * conditions, and a bit set marking children already evaluated to a non-deciding value.
 * Evaluation, reset, visitor traversal, both string forms and serialization all walk the children
 * in list order. Subclasses only say which boolean decides the node. writeTo emits the operator
 * ordinal, the child count, and each child's type ordinal followed by its payload; readFrom reads
 * them back in that same order.
 */
package com.alibaba.lindorm.client.core.expression;

import com.alibaba.lindorm.client.core.meta.Tuple;
import com.alibaba.lindorm.client.core.types.LBoolean;
import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.CollectionUtils;
import com.alibaba.lindorm.client.core.utils.ConditionParseConstants;
import com.alibaba.lindorm.client.core.utils.ImmutableBytesPtr;
import com.alibaba.lindorm.client.core.utils.WritableUtils;
import com.alibaba.lindorm.client.dml.Condition;
import com.alibaba.lindorm.client.dml.ConditionList;
import com.alibaba.lindorm.client.exception.IllegalRequestException;
import com.alibaba.lindorm.client.exception.LindormException;
import com.alibaba.lindorm.client.schema.SortOrder;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.BitSet;
import java.util.Collections;
import java.util.List;

/**
 * 逻辑运算与或的基类
 */
public abstract class AndOrExpression extends ConditionList {

    /**
     * Set by the constructor and overwritten by readFrom from the serialized ordinal.
     */
    protected ConditionList.LogicalOp operator;
    /**
     * The index list of the children that can be skipped because of the partial evaluation.
     * A child's bit is set once it has been evaluated without yielding the stop value.
     */
    private BitSet                    partialEvalState = new BitSet();
    /**
     * Stays null until a constructor or add fills it; evaluate, reset and resetAll require it to
     * be non-null.
     */
    protected List<Condition>         conditions;

    protected AndOrExpression(ConditionList.LogicalOp op) {
        operator = op;
    }

    @Override
    public ConditionList.LogicalOp getOp() {
        return operator;
    }

    @Override
    public List<Condition> getConditions() {
        return conditions;
    }

    public BitSet getPartialEvalState() {
        return partialEvalState;
    }

    /** 
     * Append c to the end of {@link #conditions}
     * @param c
     * @throws IllegalRequestException 
     * @see com.alibaba.lindorm.client.dml.ConditionList#add(com.alibaba.lindorm.client.dml.Condition)
     */
    @Override
    public ConditionList add(Condition c) throws IllegalRequestException {
        // A null child is refused before the list is created, so the list never holds null.
        validateChildrenCondition(c);

        // Lazily created, which lets the no-arg constructors start with no list.
        if (conditions == null) {
            conditions = CollectionUtils.newArrayList();
        }
        conditions.add(c);
        return this;
    }

    /**
     * Validate the children conditions list was not empty.
     * @param childrenConditions
     * @throws IllegalRequestException
     *             If childrenConditions is null or empty.
     */
    protected static void validateChildrenConditions(List<? extends Expression> childrenConditions)
                                                                                                  throws IllegalRequestException {
        // Passes only a non-null, non-empty list; everything else throws.
        if (childrenConditions != null && childrenConditions.size() != 0) {
            return;
        }
        throw new IllegalRequestException(
            "Found empty AND/OR condition list, you should add at least one condition.");
    }

    /**
     * Validate the children conditions array was not empty.
     * @param childrenConditions
     * @throws IllegalRequestException
     *             If childrenConditions is null or empty.
     */
    protected static void validateChildrenConditions(Condition[] childrenConditions)
                                                                                    throws IllegalRequestException {
        if (childrenConditions != null && childrenConditions.length != 0) {
            return;
        }
        throw new IllegalRequestException(
            "Found empty AND/OR condition list, you should add at least one condition.");
    }

    /**
     * Per-child check used by add and both subclass constructors.
     */
    protected static void validateChildrenCondition(Expression child)
                                                                     throws IllegalRequestException {
        if (child == null) {
            throw new IllegalRequestException("Cannot add a null condition into AND/OR condition list.");
        }
    }

    /**
     * Notice: This class can be partially evaluated. It means the evaluation will return immediately 
     * when meeting a condition with specific result. And the state will also be recorded in the
     * {@link #partialEvalState}.
     * @see com.alibaba.lindorm.client.core.expression.Expression#evaluate(com.alibaba.lindorm.client.core.meta.Tuple, com.alibaba.lindorm.client.core.utils.ImmutableBytesPtr)
     */
    @Override
    public boolean evaluate(Tuple tuple, ImmutableBytesPtr result) throws LindormException {
        // Returns true when a stop value is found or when every pending child could be evaluated.
        // For an AND over [x,y], x true sets bit 0, and y unable to evaluate makes this return
        // false. The next call skips x; if y is then false, it returns true with false left in
        // result.
        boolean isEvaluated = true;
        for (int i = 0; i < conditions.size(); ++i) {
            Expression child = conditions.get(i);
            if (partialEvalState.get(i) == true) {
                // If the point bit's state has been set, we can skip the evaluation.
                continue;
            }
            if (child.evaluate(tuple, result)) {
                // The child left its boolean in result; it is decoded with the default sort order.
                boolean tmp = (Boolean) LBoolean.INSTANCE.toObject(result.get(),
                    result.getOffset(), result.getLength(), SortOrder.getDefault());
                if (isStopValue(tmp)) {
                    // Later children are not evaluated; the stop value the child left in result is
                    // the value of the whole node.
                    return true;
                } else {
                    // Marks this child as settled so later calls before reset skip it.
                    partialEvalState.set(i);
                }
            } else {
                isEvaluated = false;
            }
        }
        return isEvaluated;
    }

    /**
     * Returns true for the boolean that alone decides the node, as AndExpression does for false.
     */
    protected abstract boolean isStopValue(boolean value);

    @Override
    public void reset() {
        // Recreates the bit set if the field is null, and otherwise clears it so the next tuple
        // starts with no children settled.
        if (null == partialEvalState) {
            partialEvalState = new BitSet(conditions.size());
        } else {
            partialEvalState.clear();
        }
        // reset all the children
        for (Expression expr: conditions) {
            // Children are reset too, so nested AND/OR nodes also drop their settled bits.
            expr.reset();
        }
    }

    @Override
    public void resetAll() {
        // reset already resets the children; resetAll is then applied to each child as well.
        reset();
        for (Expression expr: conditions) {
            expr.resetAll();
        }
    }

    protected <T> List<T> acceptChildren(ExpressionVisitor<T> visitor,
                                         List<? extends Expression> children)
                                                                             throws LindormException {
        // Starts as the shared empty list and is swapped for a sized list on the first child.
        // addElement lets the visitor decide how each child's result is stored.
        List<T> results = Collections.emptyList();
        for (Expression child : children) {
            T r = child.accept(visitor);
            if (results.isEmpty()) {
                results = CollectionUtils.newArrayListWithCapacity(children.size());
            }
            visitor.addElement(results, r);
        }
        return results;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        // Gives "(c1 OP c2 OP c3)" using each child's toString; a null list gives "()".
        StringBuilder ret = new StringBuilder();
        ret.append("(");
        if (conditions != null) {
            for (int i = 0; i < conditions.size(); i++) {
                Condition c = conditions.get(i);
                ret.append(c.toString());
                // The operator is appended only between children, never after the last one.
                if (i != conditions.size() - 1) {
                    ret.append(" ");
                    ret.append(operator.toString());
                    ret.append(" ");
                }
            }
        }
        ret.append(")");
        return ret.toString();
    }

    @Override
    public void writeTo(DataOutput out) throws IOException {
        // Refuses an empty node before writing anything, so no partial record reaches the output.
        validateChildrenConditions(conditions);

        // The parent's fields come first; readFrom reads them back in the same position.
        super.writeTo(out);
        WritableUtils.writeVInt(out, operator.ordinal());
        WritableUtils.writeVInt(out, conditions.size());
        for (Condition c : conditions) {
            // Each child's type ordinal precedes its payload so readFrom can create the matching
            // class before reading it.
            WritableUtils.writeVInt(out, ExpressionType.getOrdinal(c));
            c.writeTo(out);
        }
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        super.readFrom(in);
        // The operator is stored by ordinal, so writer and reader need the same LogicalOp order.
        operator = ConditionList.LogicalOp.values()[WritableUtils.readVInt(in)];

        int numOfChildren = WritableUtils.readVInt(in);
        // The list is rebuilt in serialized order, which keeps the order that evaluation and
        // equality depend on.
        conditions = CollectionUtils.newArrayListWithCapacity(numOfChildren);
        for (int i = 0; i < numOfChildren; ++i) {
            Condition child = (Condition) ExpressionType.fromOrdinal(WritableUtils.readVInt(in));
            child.readFrom(in);
            conditions.add(child);
        }
    }

    @Override
    public int hashCode() {
        // Combines the child list and the operator; the list hash is order-sensitive, like equals.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((conditions == null) ? 0 : conditions.hashCode());
        result = prime * result + operator.hashCode();
        return result;
    }

    @Override
    public String toParseableString() {
        // Only AND and OR have a parse token; any other operator throws IllegalArgumentException.
        // A null or empty list yields an empty string, not "()" as toString does.
        String opString = null;
        if (ConditionList.LogicalOp.AND.equals(getOp())) {
            opString = Bytes.toString(ConditionParseConstants.AND);
        } else if (ConditionList.LogicalOp.OR.equals(getOp())) {
            opString = Bytes.toString(ConditionParseConstants.OR);
        } else {
            throw new IllegalArgumentException("Unexpected LogicalOp:" + getOp());
        }
        StringBuilder paseableString = new StringBuilder();
        if (conditions != null && !conditions.isEmpty()) {
            paseableString.append("(");
            paseableString.append(conditions.get(0).toParseableString());
            for (int i = 1; i < conditions.size(); ++i) {
                paseableString.append(" ");
                paseableString.append(opString);
                paseableString.append(" ");
                paseableString.append(conditions.get(i).toParseableString());
            }
            paseableString.append(")");
        }
        return paseableString.toString();
    }
}
