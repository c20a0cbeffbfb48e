package com.alibaba.lindorm.client.core.widecolumnservice.filter;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Wraps a filter and ends the whole scan at the first row the wrapped filter filters out (or any cell of it).
 */
public class WWhileMatchFilter extends WFilter {

    private WFilter filter;

    public WWhileMatchFilter() {
        super();
    }

    public WWhileMatchFilter(WFilter filter) {
        this.filter = filter;
    }

    public WFilter getFilter() {
        return filter;
    }

    @Override
    public void writeTo(DataOutput out) throws IOException {
        super.writeTo(out);
        WFilter.write(out, filter);
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        super.readFrom(in);
        this.filter = WFilter.read(in);
    }

    @Override
    public Type getType() {
        return Type.WWhileMatchFilter;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " " + filter;
    }
}
