/*
 * Describes a one-column timestamp test and serializes it in a fixed order: family, qualifier,
 * operator name, timestamp through writeVLong, then the filterIfMissing and latestVersionOnly
 * flags. readFrom must read the same six fields in the same order, since nothing on the wire
 * labels them. The two flags have no constructor parameters and change only through their setters
 * or readFrom.
 */
package com.alibaba.lindorm.client.core.widecolumnservice.filter;

import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.WritableUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Matches rows on the timestamp of one column: a row passes when "column timestamp OP timestamp"
 * holds. As with {@link WSingleColumnValueFilter}, a row without the column passes unless
 * filterIfMissing is true, and only the latest version of the column is tested unless
 * latestVersionOnly is false.
 */
public class WSingleColumnTimestampFilter extends WFilter {

    protected byte[]                 columnFamily;
    protected byte[]                 columnQualifier;
    private WCompareFilter.CompareOp compareOp;
    private long                     timestamp;
    /**
     * These defaults hold unless a setter or readFrom changes them. writeTo always sends both
     * flags, so the reader never falls back on its own defaults.
     */
    private boolean                  filterIfMissing   = false;
    private boolean                  latestVersionOnly = true;

    public WSingleColumnTimestampFilter() {
    }

    public WSingleColumnTimestampFilter(final byte[] family, final byte[] qualifier,
                                        final WCompareFilter.CompareOp compareOp,
                                        final long timestamp) {
        this.columnFamily = family;
        this.columnQualifier = qualifier;
        this.compareOp = compareOp;
        this.timestamp = timestamp;
    }

    public byte[] getFamily() {
        return columnFamily;
    }

    public byte[] getQualifier() {
        return columnQualifier;
    }

    public WCompareFilter.CompareOp getOperator() {
        return compareOp;
    }

    public long getTimestamp() {
        return timestamp;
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
        // name() is called on the operator, so it must be set before writing; a filter built with
        // the no-arg constructor has none until readFrom.
        out.writeUTF(compareOp.name());
        WritableUtils.writeVLong(out, timestamp);
        out.writeBoolean(filterIfMissing);
        out.writeBoolean(latestVersionOnly);
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        super.readFrom(in);
        this.columnFamily = Bytes.readByteArray(in);
        this.columnQualifier = Bytes.readByteArray(in);
        // valueOf throws IllegalArgumentException for a name that is not a CompareOp constant, so
        // writer and reader must share the same constants.
        this.compareOp = WCompareFilter.CompareOp.valueOf(in.readUTF());
        this.timestamp = WritableUtils.readVLong(in);
        this.filterIfMissing = in.readBoolean();
        this.latestVersionOnly = in.readBoolean();
    }

    @Override
    public Type getType() {
        return Type.WSingleColumnTimestampFilter;
    }

    @Override
    public String toString() {
        // No separator goes between qualifier, operator and timestamp. Family "f", qualifier "q",
        // GREATER_OR_EQUAL and 100 print as "(f:q>=100)", and NO_OP, which maps to "", gives
        // "(f:q100)".
        return getClass().getSimpleName() + " (" + Bytes.toStringBinary(columnFamily) + ":"
               + Bytes.toStringBinary(columnQualifier)
               + WCompareFilter.getReadableOperator(compareOp) + timestamp + ")";
    }
}
