/*
 * Carries a single-column value test to the server as a filter: family, qualifier, an operator and
 * a comparator. On the wire the family and qualifier bytes follow the base filter's fields, then
 * the operator by its enum name, then the comparator with its class name, and readFrom takes them
 * back in the same order.
 */
package com.alibaba.lindorm.client.core.widecolumnservice.filter;

import com.alibaba.lindorm.client.core.utils.Bytes;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Passes only the cells of the column family:qualifier whose value compares with the comparator as
 * the operator says; unlike {@link WSingleColumnValueFilter} it returns the matching cells alone,
 * not their whole rows.
 */
public class WColumnValueFilter extends WFilter {

    private byte[]                   family;
    private byte[]                   qualifier;
    /**
     * Goes on the wire by constant name, so both sides must know the same CompareOp names; a name
     * the reader lacks makes valueOf in readFrom throw IllegalArgumentException.
     */
    private WCompareFilter.CompareOp compareOp;
    /**
     * May be any WByteArrayComparable subclass; it travels with its class name, so readFrom
     * rebuilds the same subclass, and a null comparator is written and read back as null.
     */
    private WByteArrayComparable     comparator;

    public WColumnValueFilter() {
        super();
    }

    /**
     * Wraps the raw value in a WBinaryComparator.
     */
    public WColumnValueFilter(final byte[] family, final byte[] qualifier,
                              final WCompareFilter.CompareOp compareOp, final byte[] value) {
        this(family, qualifier, compareOp, new WBinaryComparator(value));
    }

    /**
     * Fields are stored as given, with no null checks.
     */
    public WColumnValueFilter(final byte[] family, final byte[] qualifier,
                              final WCompareFilter.CompareOp compareOp,
                              final WByteArrayComparable comparator) {
        this.family = family;
        this.qualifier = qualifier;
        this.compareOp = compareOp;
        this.comparator = comparator;
    }

    public byte[] getFamily() {
        return family;
    }

    public byte[] getQualifier() {
        return qualifier;
    }

    public WCompareFilter.CompareOp getOperator() {
        return compareOp;
    }

    public WByteArrayComparable getComparator() {
        return comparator;
    }

    @Override
    public void writeTo(DataOutput out) throws IOException {
        super.writeTo(out);
        Bytes.writeByteArray(out, family);
        Bytes.writeByteArray(out, qualifier);
        out.writeUTF(compareOp.name());
        WByteArrayComparable.write(out, comparator);
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        super.readFrom(in);
        this.family = Bytes.readByteArray(in);
        this.qualifier = Bytes.readByteArray(in);
        this.compareOp = WCompareFilter.CompareOp.valueOf(in.readUTF());
        this.comparator = WByteArrayComparable.read(in);
    }

    @Override
    public Type getType() {
        return Type.WColumnValueFilter;
    }

    @Override
    public String toString() {
        // A null comparator prints as the word null rather than calling getValue on it.
        return String.format("%s (%s, %s, %s, %s)", getClass().getSimpleName(),
            Bytes.toStringBinary(family), Bytes.toStringBinary(qualifier),
            WCompareFilter.getReadableOperator(compareOp),
            comparator == null ? "null" : Bytes.toStringBinary(comparator.getValue()));
    }
}
