package com.alibaba.lindorm.client.core.expression;

import com.alibaba.lindorm.client.core.meta.LColumn;
import com.alibaba.lindorm.client.core.meta.Tuple;
import com.alibaba.lindorm.client.core.utils.DataTypeUtils;
import com.alibaba.lindorm.client.core.utils.ImmutableBytesPtr;
import com.alibaba.lindorm.client.dml.ColumnKey;
import com.alibaba.lindorm.client.dml.Condition;
import com.alibaba.lindorm.client.exception.LindormException;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Base of EXIST and NOT EXIST on one column. A key column always exists. For other columns a
 * present cell decides the result at once; a missing cell leaves it undecided (evaluate returns
 * false), since the cell may still come, and the caller settles it when the row is complete.
 * <p>
 * Wire layout after the (empty) Expression part: column key, boolean "has column" and the column.
 */
abstract class ExistenceExpression extends Condition {

    protected ColumnKey columnKey;
    protected LColumn   column;

    ExistenceExpression() {
    }

    ExistenceExpression(byte[] familyName, byte[] columnName) {
        this.columnKey = new ColumnKey(familyName, columnName);
    }

    ExistenceExpression(LColumn column) {
        this.columnKey = column.getColumnKey();
        this.column = column;
    }

    public ColumnKey getColumnKey() {
        return columnKey;
    }

    /**
     * Sets the column this expression is evaluated against.
     */
    public void setColumn(LColumn column) {
        this.column = column;
    }

    /** The result when the column exists: true for EXIST, false for NOT EXIST. */
    protected abstract boolean resultIfExists();

    @Override
    public boolean evaluate(Tuple tuple, ImmutableBytesPtr ptr) throws LindormException {
        assert (this.column != null);
        ImmutableBytesPtr stored = new ImmutableBytesPtr();
        if (!ComparisonExpression.readStoredValue(column, tuple, stored)) {
            return false;
        }
        ptr.set(resultIfExists() ? DataTypeUtils.TRUE_BYTES : DataTypeUtils.FALSE_BYTES);
        return true;
    }

    @Override
    public void writeTo(DataOutput out) throws IOException {
        super.writeTo(out);
        columnKey.writeTo(out);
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
        column = null;
        if (in.readBoolean()) {
            column = new LColumn();
            column.readFrom(in);
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        return columnKey.equals(((ExistenceExpression) obj).columnKey);
    }

    @Override
    public int hashCode() {
        return 31 * getClass().getName().hashCode() + columnKey.hashCode();
    }
}
