package com.alibaba.lindorm.client.core.widecolumnservice.filter;

import com.alibaba.lindorm.client.core.utils.Bytes;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Passes, in each row, only the cells whose timestamp is one of the timestamps of the reference
 * column (family:qualifier). When an operator other than NO_OP and a comparator are given, only
 * the reference cells whose value matches them count. With dropDependentColumn the reference
 * column itself is left out of the result.
 */
public class WDependentColumnFilter extends WCompareFilter {

    protected byte[]  columnFamily;
    protected byte[]  columnQualifier;
    protected boolean dropDependentColumn;

    public WDependentColumnFilter() {
        super();
    }

    public WDependentColumnFilter(final byte[] family, final byte[] qualifier,
                                  final boolean dropDependentColumn, final CompareOp valueCompareOp,
                                  final WByteArrayComparable valueComparator) {
        super(valueCompareOp, valueComparator);
        this.columnFamily = family;
        this.columnQualifier = qualifier;
        this.dropDependentColumn = dropDependentColumn;
    }

    /**
     * Every timestamp of the reference column counts, and the column is kept.
     */
    public WDependentColumnFilter(final byte[] family, final byte[] qualifier) {
        this(family, qualifier, false);
    }

    /**
     * Every timestamp of the reference column counts.
     */
    public WDependentColumnFilter(final byte[] family, final byte[] qualifier,
                                  final boolean dropDependentColumn) {
        this(family, qualifier, dropDependentColumn, CompareOp.NO_OP, null);
    }

    public byte[] getFamily() {
        return columnFamily;
    }

    public byte[] getQualifier() {
        return columnQualifier;
    }

    public boolean getDropDependentColumn() {
        return dropDependentColumn;
    }

    @Override
    public void writeTo(DataOutput out) throws IOException {
        super.writeTo(out);
        Bytes.writeByteArray(out, columnFamily);
        Bytes.writeByteArray(out, columnQualifier);
        out.writeBoolean(dropDependentColumn);
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        super.readFrom(in);
        this.columnFamily = Bytes.readByteArray(in);
        this.columnQualifier = Bytes.readByteArray(in);
        this.dropDependentColumn = in.readBoolean();
    }

    @Override
    public Type getType() {
        return Type.WDependentColumnFilter;
    }

    @Override
    public String toString() {
        return String.format("%s (%s, %s, %s, %s, %s)", getClass().getSimpleName(),
            Bytes.toStringBinary(columnFamily), Bytes.toStringBinary(columnQualifier),
            dropDependentColumn, getReadableOperator(compareOp),
            comparator == null ? "null" : Bytes.toStringBinary(comparator.getValue()));
    }
}
