/*
 * Keeps a set of qualifier prefixes sorted and unique by content, and serializes it as a count
 * followed by each prefix's bytes in that sorted order.
 */
package com.alibaba.lindorm.client.core.widecolumnservice.filter;

import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.WritableUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.TreeSet;

/**
 * Passes the columns whose qualifier starts with any of the prefixes.
 */
public class WMultipleColumnPrefixFilter extends WFilter {

    protected TreeSet<byte[]> sortedPrefixes = new TreeSet<byte[]>(Bytes.BYTES_COMPARATOR);

    public WMultipleColumnPrefixFilter() {
        super();
    }

    public WMultipleColumnPrefixFilter(final byte[][] prefixes) {
        // A null array leaves the set empty rather than failing.
        if (prefixes != null) {
            for (byte[] prefix : prefixes) {
                // TreeSet.add returns false when an equal array is already present, so {"ab",
                // "ab"} is rejected even though the two arrays are different objects.
                if (!sortedPrefixes.add(prefix)) {
                    throw new IllegalArgumentException("prefixes must be distinct");
                }
            }
        }
    }

    /**
     * @return the prefixes, sorted by their bytes
     */
    public byte[][] getPrefix() {
        // Builds a new outer array on each call, in comparator order, but the prefix arrays inside
        // are the stored ones.
        return sortedPrefixes.toArray(new byte[sortedPrefixes.size()][]);
    }

    @Override
    public void writeTo(DataOutput out) throws IOException {
        super.writeTo(out);
        WritableUtils.writeVInt(out, sortedPrefixes.size());
        for (byte[] prefix : sortedPrefixes) {
            Bytes.writeByteArray(out, prefix);
        }
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        super.readFrom(in);
        int size = WritableUtils.readVInt(in);
        // Prefixes read here are not checked for being distinct; a repeated one just collapses
        // into the set.
        this.sortedPrefixes = new TreeSet<byte[]>(Bytes.BYTES_COMPARATOR);
        for (int i = 0; i < size; i++) {
            this.sortedPrefixes.add(Bytes.readByteArray(in));
        }
    }

    @Override
    public Type getType() {
        return Type.WMultipleColumnPrefixFilter;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder(getClass().getSimpleName()).append(" [");
        int count = 0;
        for (byte[] prefix : sortedPrefixes) {
            // Checked before count is bumped, so exactly DEFAULT_MAX_COLS prefixes are printed
            // before a single ", ..." and the loop stops.
            if (count >= DEFAULT_MAX_COLS) {
                builder.append(", ...");
                break;
            }
            if (count++ > 0) {
                builder.append(", ");
            }
            builder.append(Bytes.toStringBinary(prefix));
        }
        return builder.append("]").toString();
    }
}
