package com.alibaba.lindorm.client.core.widecolumnservice.filter;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Base of the filters that compare one part of each cell (the row key, family, qualifier or
 * value, as the subclass says) with a comparator, under an operator: a cell passes when
 * "cell part OP comparator value" holds.
 */
public abstract class WCompareFilter extends WFilter {

    /**
     * Comparison operators. The operator goes on the wire by its name.
     */
    public enum CompareOp {
        /** less than */
        LESS,
        /** less than or equal to */
        LESS_OR_EQUAL,
        /** equals */
        EQUAL,
        /** not equal */
        NOT_EQUAL,
        /** greater than or equal to */
        GREATER_OR_EQUAL,
        /** greater than */
        GREATER,
        /** no operation: nothing is compared */
        NO_OP,
    }

    protected CompareOp            compareOp;
    protected WByteArrayComparable comparator;

    public WCompareFilter() {
    }

    /**
     * @param compareOp the operator
     * @param comparator the comparator holding the value to compare with
     */
    public WCompareFilter(final CompareOp compareOp, final WByteArrayComparable comparator) {
        this.compareOp = compareOp;
        this.comparator = comparator;
    }

    public CompareOp getOperator() {
        return compareOp;
    }

    public WByteArrayComparable getComparator() {
        return comparator;
    }

    /**
     * @return the operator as a symbol, for example "<=" for LESS_OR_EQUAL; "" for NO_OP
     */
    public static String getReadableOperator(final CompareOp op) {
        if (op == null) {
            return "";
        }
        switch (op) {
            case LESS:
                return "<";
            case LESS_OR_EQUAL:
                return "<=";
            case EQUAL:
                return "=";
            case NOT_EQUAL:
                return "!=";
            case GREATER_OR_EQUAL:
                return ">=";
            case GREATER:
                return ">";
            default:
                return "";
        }
    }

    @Override
    public void writeTo(DataOutput out) throws IOException {
        super.writeTo(out);
        out.writeUTF(compareOp.name());
        WByteArrayComparable.write(out, comparator);
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        super.readFrom(in);
        this.compareOp = CompareOp.valueOf(in.readUTF());
        this.comparator = WByteArrayComparable.read(in);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " (" + getReadableOperator(compareOp) + ", "
               + (comparator == null ? "null" : comparator.toString()) + ")";
    }
}
