/*
 * Row filter carrying a single stop row key. The key is written as a byte array after the base
 * filter fields, and readFrom reads it back in that same order.
 */
package com.alibaba.lindorm.client.core.widecolumnservice.filter;

import com.alibaba.lindorm.client.core.utils.Bytes;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class WInclusiveStopFilter extends WFilter {

    /**
     * Stays null when the no-argument constructor is used, until readFrom sets it.
     */
    private byte[] stopRowKey;

    public WInclusiveStopFilter() {
        super();
    }

    public WInclusiveStopFilter(final byte[] stopRowKey) {
        this.stopRowKey = stopRowKey;
    }

    public byte[] getStopRowKey() {
        return this.stopRowKey;
    }

    @Override
    public void writeTo(DataOutput out) throws IOException {
        super.writeTo(out);
        Bytes.writeByteArray(out, this.stopRowKey);
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        super.readFrom(in);
        this.stopRowKey = Bytes.readByteArray(in);
    }

    @Override
    public Type getType() {
        return Type.WInclusiveStopFilter;
    }

    @Override
    public String toString() {
        // The key is rendered with toStringBinary so that non-printable bytes still show in the
        // output.
        return this.getClass().getSimpleName() + " " + Bytes.toStringBinary(this.stopRowKey);
    }
}
