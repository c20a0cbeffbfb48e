/*
 * Filter that compares one column's value, identified by family and qualifier, using a compare op
 * and a comparator, plus two flags. The byte-array constructor wraps the value in a
 * WBinaryComparator. writeTo sends the family, the qualifier, the op name as a UTF string, the
 * comparator and the two booleans. readFrom mirrors that order and maps an empty family or
 * qualifier back to null.
 */
package com.alibaba.lindorm.client.core.widecolumnservice.filter;

import com.alibaba.lindorm.client.core.utils.Bytes;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class WSingleColumnValueFilter extends WFilter {

    protected byte[]       columnFamily;
    protected byte[]       columnQualifier;
    private WCompareFilter.CompareOp compareOp;
    private WByteArrayComparable comparator;
    /**
     * The defaults, false here and true below, are written to the wire whenever the setters are
     * not called.
     */
    private boolean        filterIfMissing      = false;
    private boolean        latestVersionOnly    = true;

    public WSingleColumnValueFilter() {
    }

    public WSingleColumnValueFilter(final byte[] family, final byte[] qualifier, final WCompareFilter.CompareOp compareOp,
                                    final byte[] value) {
        this(family, qualifier, compareOp, new WBinaryComparator(value));
    }

    public WSingleColumnValueFilter(final byte[] family, final byte[] qualifier, final WCompareFilter.CompareOp compareOp,
                                    final WByteArrayComparable comparator) {
        this.columnFamily = family;
        this.columnQualifier = qualifier;
        this.compareOp = compareOp;
        this.comparator = comparator;
    }

    public WCompareFilter.CompareOp getOperator() {
        return compareOp;
    }

    public WByteArrayComparable getComparator() {
        return comparator;
    }

    public byte[] getFamily() {
        return columnFamily;
    }

    public byte[] getQualifier() {
        return columnQualifier;
    }

    public boolean getFilterIfMissing() {
        return filterIfMissing;
    }

    public void setFilterIfMissing(boolean filterIfMissing) {
        this.filterIfMissing = filterIfMissing;
    }

    public boolean getLatestVersionOnly() {
        return latestVersionOnly;
    }

    public void setLatestVersionOnly(boolean latestVersionOnly) {
        this.latestVersionOnly = latestVersionOnly;
    }

    @Override
    public void writeTo(DataOutput out) throws IOException {
        super.writeTo(out);
        Bytes.writeByteArray(out, columnFamily);
        Bytes.writeByteArray(out, columnQualifier);
        // The op travels by enum name, so renaming a constant breaks decoding. On the reading
        // side, valueOf throws IllegalArgumentException for an unknown name.
        out.writeUTF(compareOp.name());
        WByteArrayComparable.write(out, comparator);
        out.writeBoolean(filterIfMissing);
        out.writeBoolean(latestVersionOnly);
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        super.readFrom(in);
        this.columnFamily = Bytes.readByteArray(in);
        // An empty array read back becomes null, so a filter built with an empty family arrives as
        // one with a null family.
        if (this.columnFamily.length == 0) {
            this.columnFamily = null;
        }
        this.columnQualifier = Bytes.readByteArray(in);
        if (this.columnQualifier.length == 0) {
            this.columnQualifier = null;
        }
        this.compareOp = WCompareFilter.CompareOp.valueOf(in.readUTF());
        this.comparator = WByteArrayComparable.read(in);
        this.filterIfMissing = in.readBoolean();
        this.latestVersionOnly = in.readBoolean();
    }

    @Override
    public Type getType() {
        return Type.WSingleColumnValueFilter;
    }

    @Override
    public String toString() {
        StringBuilder ret = new StringBuilder();
        ret.append(getClass().getSimpleName());
        ret.append(" (");
        ret.append(Bytes.toStringBinary(this.columnFamily));
        ret.append(":");
        ret.append(Bytes.toStringBinary(this.columnQualifier));
        // The operator text follows the qualifier directly, and the comparator's value follows it,
        // with no separators added.
        ret.append(WCompareFilter.getReadableOperator(this.compareOp));
        ret.append(Bytes.toStringBinary(this.comparator.getValue()));
        ret.append(")");
        return ret.toString();
    }
}
