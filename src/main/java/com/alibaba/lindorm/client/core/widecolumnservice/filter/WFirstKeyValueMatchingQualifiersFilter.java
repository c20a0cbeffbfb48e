/*
 * Carries a set of qualifiers and serializes it as a count followed by each qualifier's bytes. The
 * set is rebuilt in sorted order on read.
 */
package com.alibaba.lindorm.client.core.widecolumnservice.filter;

import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.WritableUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Set;
import java.util.TreeSet;

/**
 * Passes the cells of each row up to and including the first one whose qualifier is one of the
 * given qualifiers.
 */
public class WFirstKeyValueMatchingQualifiersFilter extends WFirstKeyOnlyFilter {

    /**
     * A TreeSet with the byte comparator orders and dedupes qualifiers by content; byte arrays use
     * identity equality, so a hash set would keep two arrays holding the same bytes.
     */
    private Set<byte[]> qualifiers = new TreeSet<byte[]>(Bytes.BYTES_COMPARATOR);

    public WFirstKeyValueMatchingQualifiersFilter() {
        super();
    }

    /**
     * @param qualifiers the qualifiers to look for
     */
    public WFirstKeyValueMatchingQualifiersFilter(Set<byte[]> qualifiers) {
        this.qualifiers.addAll(qualifiers);
    }

    /**
     * @return the qualifiers, sorted by their bytes
     */
    public Set<byte[]> getQualifiers() {
        // Returns the live set, so qualifiers added through it are written too.
        return qualifiers;
    }

    @Override
    public void writeTo(DataOutput out) throws IOException {
        super.writeTo(out);
        WritableUtils.writeVInt(out, qualifiers.size());
        for (byte[] qualifier : qualifiers) {
            Bytes.writeByteArray(out, qualifier);
        }
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        super.readFrom(in);
        int size = WritableUtils.readVInt(in);
        // A new set replaces the old one, so reading into a reused instance drops earlier
        // qualifiers.
        this.qualifiers = new TreeSet<byte[]>(Bytes.BYTES_COMPARATOR);
        for (int i = 0; i < size; i++) {
            this.qualifiers.add(Bytes.readByteArray(in));
        }
    }

    @Override
    public Type getType() {
        return Type.WFirstKeyValueMatchingQualifiersFilter;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder(getClass().getSimpleName()).append(" [");
        for (byte[] qualifier : qualifiers) {
            // The separator is added only when the builder does not end with the opening '[', so
            // qualifiers "a" and "b" print as "[a, b]" with no leading comma.
            if (builder.charAt(builder.length() - 1) != '[') {
                builder.append(", ");
            }
            builder.append(Bytes.toStringBinary(qualifier));
        }
        return builder.append("]").toString();
    }
}
