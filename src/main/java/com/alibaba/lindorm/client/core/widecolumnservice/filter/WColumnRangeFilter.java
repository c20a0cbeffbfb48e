/*
 * Carries a qualifier range to the server as a filter. Each bound goes on the wire as a presence
 * flag, then its bytes when present, followed by its inclusive flag; readFrom takes the same four
 * items in the same order, so a null bound survives the round trip as null.
 */
package com.alibaba.lindorm.client.core.widecolumnservice.filter;

import com.alibaba.lindorm.client.core.utils.Bytes;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Passes the columns whose qualifier lies between minColumn and maxColumn, each bound inclusive or
 * not as given. A null bound is open: no lower, or no upper, limit.
 */
public class WColumnRangeFilter extends WFilter {

    /**
     * Defaults are no bounds, lower inclusive and upper exclusive; the no-arg constructor keeps
     * them until readFrom overwrites all four fields.
     */
    protected byte[]  minColumn          = null;
    protected boolean minColumnInclusive = true;
    protected byte[]  maxColumn          = null;
    protected boolean maxColumnInclusive = false;

    public WColumnRangeFilter() {
        super();
    }

    public WColumnRangeFilter(final byte[] minColumn, boolean minColumnInclusive,
                              final byte[] maxColumn, boolean maxColumnInclusive) {
        this.minColumn = minColumn;
        this.minColumnInclusive = minColumnInclusive;
        this.maxColumn = maxColumn;
        this.maxColumnInclusive = maxColumnInclusive;
    }

    public byte[] getMinColumn() {
        return minColumn;
    }

    public boolean isMinColumnInclusive() {
        return minColumnInclusive;
    }

    public byte[] getMaxColumn() {
        return maxColumn;
    }

    public boolean isMaxColumnInclusive() {
        return maxColumnInclusive;
    }

    @Override
    public void writeTo(DataOutput out) throws IOException {
        super.writeTo(out);
        writeBound(out, minColumn);
        out.writeBoolean(minColumnInclusive);
        writeBound(out, maxColumn);
        out.writeBoolean(maxColumnInclusive);
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        super.readFrom(in);
        this.minColumn = readBound(in);
        this.minColumnInclusive = in.readBoolean();
        this.maxColumn = readBound(in);
        this.maxColumnInclusive = in.readBoolean();
    }

    /**
     * A presence flag first, so an open bound comes back as null.
     */
    private static void writeBound(DataOutput out, byte[] bound) throws IOException {
        // For example a null bound writes a single false byte, while a 2-byte bound writes a true
        // byte and then the array as Bytes.writeByteArray encodes it.
        out.writeBoolean(bound != null);
        if (bound != null) {
            Bytes.writeByteArray(out, bound);
        }
    }

    private static byte[] readBound(DataInput in) throws IOException {
        // A false flag means no bytes follow, so nothing more is read for this bound.
        return in.readBoolean() ? Bytes.readByteArray(in) : null;
    }

    @Override
    public Type getType() {
        return Type.WColumnRangeFilter;
    }

    @Override
    public String toString() {
        // Brackets show the flags: min "a" inclusive and max "c" exclusive print as
        // WColumnRangeFilter [a, c).
        return getClass().getSimpleName() + " " + (minColumnInclusive ? "[" : "(")
               + Bytes.toStringBinary(minColumn) + ", " + Bytes.toStringBinary(maxColumn)
               + (maxColumnInclusive ? "]" : ")");
    }
}
