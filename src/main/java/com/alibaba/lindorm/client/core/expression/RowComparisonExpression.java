package com.alibaba.lindorm.client.core.expression;

import com.alibaba.lindorm.client.core.compile.RowComparisonExpressionVisitor;
import com.alibaba.lindorm.client.core.meta.LColumn;
import com.alibaba.lindorm.client.core.meta.Tuple;
import com.alibaba.lindorm.client.core.types.LDataType;
import com.alibaba.lindorm.client.core.utils.CompilerUtils;
import com.alibaba.lindorm.client.core.utils.DataTypeUtils;
import com.alibaba.lindorm.client.core.utils.ImmutableBytesPtr;
import com.alibaba.lindorm.client.core.utils.SchemaUtils;
import com.alibaba.lindorm.client.core.utils.WritableUtils;
import com.alibaba.lindorm.client.dml.ColumnValue;
import com.alibaba.lindorm.client.dml.Condition;
import com.alibaba.lindorm.client.dml.ConditionFactory.CompareOp;
import com.alibaba.lindorm.client.dml.Row;
import com.alibaba.lindorm.client.exception.LindormException;
import com.alibaba.lindorm.client.schema.SortOrder;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * {@code (c1, c2, ...) op (v1, v2, ...)}: the columns of a Row compared with its values in
 * lexicographic order, e.g. {@code (c1, c2) > (v1, v2)} is {@code c1 > v1 OR (c1 = v1 AND c2 > v2)}.
 * <p>
 * Evaluation walks the columns in row order until one differs; a null on either side before that
 * point makes every ordinary operator false, while IS and IS_NOT test whether all columns are
 * equal, nulls equal to nulls.
 * <p>
 * Wire layout after the (empty) Expression part: the row, VInt operator ordinal, VInt number of
 * bound columns (-1 for none) and the columns.
 */
public class RowComparisonExpression extends Condition {

    private Row           row;
    private CompareOp     op;
    /** The columns of the row's values, in the same order, for evaluation. */
    private List<LColumn> columns;

    /** The row's values in stored form, computed on first evaluation. */
    private transient List<byte[]> storedValues;

    /** For the wire. */
    public RowComparisonExpression() {
    }

    public RowComparisonExpression(Row row, CompareOp op) {
        this.row = row;
        this.op = op;
    }

    public Row getRow() {
        return row;
    }

    public CompareOp getOp() {
        return op;
    }

    /**
     * Sets the columns this expression is evaluated against: one for each value of the row, in the
     * row's order.
     */
    public void setColumns(List<LColumn> columns) {
        this.columns = columns;
        this.storedValues = null;
    }

    @Override
    public boolean evaluate(Tuple tuple, ImmutableBytesPtr ptr) throws LindormException {
        List<ColumnValue> values = row.getColumnValues();
        assert (columns != null && columns.size() == values.size());
        if (storedValues == null) {
            List<byte[]> encoded = new ArrayList<byte[]>(values.size());
            for (int i = 0; i < values.size(); i++) {
                LColumn column = columns.get(i);
                ColumnValue value = values.get(i);
                encoded.add(value.isNotNull() ? ComparisonExpression.toStoredForm(column,
                    LDataType.toBytes(column, value)) : null);
            }
            storedValues = encoded;
        }

        int compareResult = 0;
        boolean hasNull = false;
        ImmutableBytesPtr stored = new ImmutableBytesPtr();
        for (int i = 0; i < columns.size() && compareResult == 0; i++) {
            LColumn column = columns.get(i);
            if (!ComparisonExpression.readStoredValue(column, tuple, stored)) {
                return false;
            }
            boolean storedNull = ComparisonExpression.isNullStored(column, stored);
            byte[] rhs = storedValues.get(i);
            if (storedNull || rhs == null) {
                hasNull = true;
                compareResult = storedNull == (rhs == null) ? 0 : (storedNull ? -1 : 1);
            } else {
                // Compare in value order: descending columns store inverted bytes.
                compareResult = ComparisonExpression.compareBytes(stored, rhs);
                if (column.getSortOrder() != SortOrder.ASC) {
                    compareResult = -compareResult;
                }
            }
        }
        boolean result = CompilerUtils.compare(op, compareResult, hasNull);
        ptr.set(result ? DataTypeUtils.TRUE_BYTES : DataTypeUtils.FALSE_BYTES);
        return true;
    }

    @Override
    public <T> T accept(ExpressionVisitor<T> visitor) throws LindormException {
        return visitor.visit(this);
    }

    /**
     * The condition syntax has no row values, so the comparison is written in its expanded form
     * of column comparisons.
     *
     * @throws UnsupportedOperationException for IS and IS_NOT, which have no expansion
     */
    @Override
    public String toParseableString() {
        if (CompareOp.isNullValueOp(op)) {
            throw new UnsupportedOperationException("Row comparison with " + op
                                                    + " has no form in the condition syntax");
        }
        try {
            return ((Condition) new RowComparisonExpressionVisitor().visit(this)).toParseableString();
        } catch (LindormException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        StringBuilder names = new StringBuilder("(");
        StringBuilder values = new StringBuilder("(");
        List<ColumnValue> columnValues = row.getColumnValues();
        for (int i = 0; i < columnValues.size(); i++) {
            if (i > 0) {
                names.append(", ");
                values.append(", ");
            }
            names.append(columnValues.get(i).getFullNameAsString());
            values.append(ComparisonExpression.toParseableValue(columnValues.get(i).getValueObject()));
        }
        return names + ") " + SchemaUtils.getReadableOperator(op) + " " + values + ")";
    }

    @Override
    public void writeTo(DataOutput out) throws IOException {
        super.writeTo(out);
        row.writeTo(out);
        WritableUtils.writeVInt(out, op.ordinal());
        WritableUtils.writeVInt(out, columns == null ? -1 : columns.size());
        if (columns != null) {
            for (LColumn column : columns) {
                column.writeTo(out);
            }
        }
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        super.readFrom(in);
        row = new Row();
        row.readFrom(in);
        op = CompareOp.valueOf(WritableUtils.readVInt(in));
        int size = WritableUtils.readVInt(in);
        columns = null;
        if (size >= 0) {
            columns = new ArrayList<LColumn>(size);
            for (int i = 0; i < size; i++) {
                LColumn column = new LColumn();
                column.readFrom(in);
                columns.add(column);
            }
        }
        storedValues = null;
    }

    /**
     * Equal for the same operator and row values; bound columns are not compared.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof RowComparisonExpression)) {
            return false;
        }
        RowComparisonExpression other = (RowComparisonExpression) obj;
        return op == other.op && row.equals(other.row);
    }

    @Override
    public int hashCode() {
        int result = op.hashCode();
        for (ColumnValue value : row.getColumnValues()) {
            result = 31 * result + value.getColumnKey().hashCode();
        }
        return result;
    }
}
