/*
 * Holds one row-key prefix and writes it after the base filter fields as a single byte array.
 * readFrom reads it back from the same place.
 */
package com.alibaba.lindorm.client.core.widecolumnservice.filter;

import com.alibaba.lindorm.client.core.utils.Bytes;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Passes the rows whose key starts with the prefix.
 */
public class WPrefixFilter extends WFilter {

    /**
     * Null until the constructor or readFrom sets it.
     */
    protected byte[] prefix = null;

    public WPrefixFilter() {
        super();
    }

    public WPrefixFilter(final byte[] prefix) {
        // Kept as given, not copied, so later edits to the caller's array change what is written.
        this.prefix = prefix;
    }

    public byte[] getPrefix() {
        return prefix;
    }

    @Override
    public void writeTo(DataOutput out) throws IOException {
        super.writeTo(out);
        Bytes.writeByteArray(out, prefix);
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        super.readFrom(in);
        this.prefix = Bytes.readByteArray(in);
    }

    @Override
    public Type getType() {
        return Type.WPrefixFilter;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " " + Bytes.toStringBinary(prefix);
    }
}
