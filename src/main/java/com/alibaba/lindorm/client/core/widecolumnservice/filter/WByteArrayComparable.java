package com.alibaba.lindorm.client.core.widecolumnservice.filter;

import com.alibaba.lindorm.client.core.ipc.LindormRawObject;
import com.alibaba.lindorm.client.core.ipc.VersionedObjectWithAttributes;
import com.alibaba.lindorm.client.core.utils.Bytes;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Base of the comparators a filter compares cell bytes with. It holds the bytes to compare
 * against; a subclass decides how they compare.
 * <p>
 * A comparator goes on the wire through {@link #write(DataOutput, WByteArrayComparable)}: its class
 * name, then its fields, so the reader makes the same subclass.
 */
public abstract class WByteArrayComparable extends VersionedObjectWithAttributes {

    protected byte[] value;

    public WByteArrayComparable() {
    }

    public WByteArrayComparable(byte[] value) {
        this.value = value;
    }

    public byte[] getValue() {
        return value;
    }

    /**
     * Compares the held value with the given bytes.
     * 
     * @return 0 if equal, less than 0 if the held value sorts first, more than 0 if it sorts last
     */
    public abstract int compareTo(byte[] value, int offset, int length);

    public int compareTo(byte[] value) {
        return compareTo(value, 0, value.length);
    }

    @Override
    public void writeTo(DataOutput out) throws IOException {
        super.writeTo(out);
        Bytes.writeByteArray(out, value);
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        super.readFrom(in);
        this.value = Bytes.readByteArray(in);
    }

    /**
     * Writes the comparator, or null, with its class name.
     */
    public static void write(DataOutput out, WByteArrayComparable comparator) throws IOException {
        LindormRawObject.writeObject(out, comparator, WByteArrayComparable.class);
    }

    /**
     * Reads a comparator written by {@link #write(DataOutput, WByteArrayComparable)}.
     */
    public static WByteArrayComparable read(DataInput in) throws IOException {
        Object comparator = LindormRawObject.readObject(in);
        if (comparator != null && !(comparator instanceof WByteArrayComparable)) {
            throw new IOException("Not a comparator: " + comparator.getClass().getName());
        }
        return (WByteArrayComparable) comparator;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + Bytes.toStringBinary(value) + ")";
    }
}
