package com.alibaba.lindorm.client.core.expression;

import com.alibaba.lindorm.client.core.meta.LColumn;
import com.alibaba.lindorm.client.core.meta.Tuple;
import com.alibaba.lindorm.client.core.utils.DataTypeUtils;
import com.alibaba.lindorm.client.core.utils.ImmutableBytesPtr;
import com.alibaba.lindorm.client.core.utils.WritableUtils;
import com.alibaba.lindorm.client.dml.ColumnKey;
import com.alibaba.lindorm.client.dml.Condition;
import com.alibaba.lindorm.client.dml.ConditionFactory.CompareOp;
import com.alibaba.lindorm.client.exception.LindormException;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Base of IN and NOT IN: a column and a list of plain values. IN holds when the column equals one
 * of the values (an OR of EQUAL comparisons), NOT IN when it differs from all of them (an AND of
 * NOT_EQUAL comparisons), with the null rules of ComparisonExpression.
 * <p>
 * Wire layout after the (empty) Expression part: column key, VInt count (-1 for no list), each
 * value as written by ComparisonExpression.writeValue, boolean "has column" and the column.
 */
abstract class InListExpression extends Condition {

    protected ColumnKey    columnKey;
    protected List<Object> values;
    protected LColumn      column;

    /** The values in stored form for the bound column, computed on first evaluation. */
    private transient List<byte[]> storedValues;

    InListExpression() {
    }

    InListExpression(byte[] familyName, byte[] columnName, List<Object> values) {
        this.columnKey = new ColumnKey(familyName, columnName);
        this.values = values == null ? null : new ArrayList<Object>(values);
    }

    InListExpression(byte[] familyName, byte[] columnName, Object[] values) {
        this(familyName, columnName, values == null ? null : Arrays.asList(values));
    }

    public ColumnKey getColumnKey() {
        return columnKey;
    }

    public List<Object> getValues() {
        return values;
    }

    /**
     * Sets the column this expression is evaluated against.
     */
    public void setColumn(LColumn column) {
        this.column = column;
        this.storedValues = null;
    }

    /** EQUAL for IN, NOT_EQUAL for NOT IN. */
    protected abstract CompareOp getElementOp();

    /** The operator keyword of the parseable form. */
    protected abstract String getKeyword();

    @Override
    public boolean evaluate(Tuple tuple, ImmutableBytesPtr ptr) throws LindormException {
        assert (this.column != null);
        ImmutableBytesPtr stored = new ImmutableBytesPtr();
        if (!ComparisonExpression.readStoredValue(column, tuple, stored)) {
            return false;
        }
        if (storedValues == null) {
            List<byte[]> encoded = new ArrayList<byte[]>(values.size());
            for (Object value : values) {
                encoded.add(ComparisonExpression.encodeForColumn(column, value));
            }
            storedValues = encoded;
        }
        CompareOp op = getElementOp();
        // IN stops at the first match, NOT IN at the first value the column equals.
        boolean stopValue = op == CompareOp.EQUAL;
        boolean result = !stopValue;
        for (byte[] rhs : storedValues) {
            if (ComparisonExpression.compare(column, op, stored, rhs) == stopValue) {
                result = stopValue;
                break;
            }
        }
        ptr.set(result ? DataTypeUtils.TRUE_BYTES : DataTypeUtils.FALSE_BYTES);
        return true;
    }

    @Override
    public String toParseableString() {
        return columnKey.getFullNameAsString() + " " + getKeyword() + " "
               + ComparisonExpression.toParseableValues(values);
    }

    @Override
    public String toString() {
        return "(" + toParseableString() + ")";
    }

    @Override
    public void writeTo(DataOutput out) throws IOException {
        super.writeTo(out);
        columnKey.writeTo(out);
        WritableUtils.writeVInt(out, values == null ? -1 : values.size());
        if (values != null) {
            for (Object value : values) {
                ComparisonExpression.writeValue(out, value);
            }
        }
        out.writeBoolean(column != null);
        if (column != null) {
            column.writeTo(out);
        }
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        super.readFrom(in);
        columnKey = new ColumnKey();
        columnKey.readFrom(in);
        int size = WritableUtils.readVInt(in);
        values = null;
        if (size >= 0) {
            values = new ArrayList<Object>(size);
            for (int i = 0; i < size; i++) {
                values.add(ComparisonExpression.readValue(in));
            }
        }
        column = null;
        if (in.readBoolean()) {
            column = new LColumn();
            column.readFrom(in);
        }
        storedValues = null;
    }

    /**
     * Equal for the same class, column key and values in order (byte arrays by content).
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        InListExpression other = (InListExpression) obj;
        return columnKey.equals(other.columnKey)
               && ComparisonExpression.valuesEqual(values, other.values);
    }

    @Override
    public int hashCode() {
        return 31 * columnKey.hashCode() + ComparisonExpression.valuesHashCode(values);
    }
}
