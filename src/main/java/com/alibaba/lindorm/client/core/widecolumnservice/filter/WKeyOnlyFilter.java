package com.alibaba.lindorm.client.core.widecolumnservice.filter;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Passes every cell but strips its value: the value becomes empty, or, with lenAsVal, the 4-byte
 * int length of the original value.
 */
public class WKeyOnlyFilter extends WFilter {

    private boolean lenAsVal;

    public WKeyOnlyFilter() {
        this(false);
    }

    public WKeyOnlyFilter(boolean lenAsVal) {
        this.lenAsVal = lenAsVal;
    }

    public boolean isLenAsVal() {
        return lenAsVal;
    }

    @Override
    public void writeTo(DataOutput out) throws IOException {
        super.writeTo(out);
        out.writeBoolean(lenAsVal);
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        super.readFrom(in);
        this.lenAsVal = in.readBoolean();
    }

    @Override
    public Type getType() {
        return Type.WKeyOnlyFilter;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " " + lenAsVal;
    }
}
